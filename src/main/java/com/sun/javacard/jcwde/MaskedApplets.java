/*
 * Reads the simulator's configuration file of masked applets and registers them in PackageMgr.
 * Each non-comment line holds a fully qualified applet class and an AID; readConfigFile records
 * the AID string in a per-package TempPkgTableEntry, stores the class name in the next applet slot
 * and parses the AID into the same slot of romAppAID. After every line is read, each package entry
 * is written to PackageMgr.f_pkgTable at its position in first-seen order, resolving each applet's
 * static install(byte[], short, byte) by reflection. All tables are static and hold at most 16
 * applets; install later calls a resolved method by slot index.
 */
package com.sun.javacard.jcwde;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.PackageEntry;
import com.sun.javacard.impl.PackageMgr;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javacard.framework.AID;

/**
 * Masked Applet functionality
 *
 */
public class MaskedApplets {
  /**
   * addApplet rejects a seventeenth applet, so slot indices, package count and package ids all
   * stay below 16.
   */
  private static final int MAX_APPS = 16;
  private static final int MAX_AID_LENGTH = 16;
  private static final int MAX_PARM_LENGTH = 32;
  private static final byte INSTALL_METHOD_ADDRESS = 1;
  private static final byte PACKAGE_ID     = 2;

  /**
   * Next free applet slot; it doubles as the count returned by getNumberOfROMApplets.
   */
  private static int   appIndex = 0;
  /**
   * Number of distinct package names stored in romAppPkgName.
   */
  private static int   pkgIndex = 0;

  private static String[] romAppPkgName = new String[MAX_APPS];
  private static String[] romAppClass = new String[MAX_APPS];
  /**
   * Filled by getInstallInstance, indexed by applet slot.
   */
  private static Method[] romAppInstallMethod = new Method[MAX_APPS];
  private static byte[][] romAppAID = new byte[MAX_APPS][];
  private static int maxAppNum = MAX_APPS-1;

  /**
   * Holds TempPkgTableEntry objects in first-seen package order; an entry's position becomes its
   * package id.
   */
  static Vector pkgTableVector;

    public static void readConfigFile(String configFile) {
        pkgTableVector = new Vector();
        // Sized by MAX_APPS because each package has at least one applet, so package ids stay
        // below 16.
        PackageMgr.packageContextTable = new byte[MAX_APPS];
        PackageMgr.f_pkgTable = new PackageEntry[33];

        try (BufferedReader in = new BufferedReader(new FileReader(configFile))) {
          String aString;
          while ((aString = in.readLine()) != null) {
              // Tabs become spaces so class and AID may be separated by either.
              aString = aString.trim ().replace ('\t',' ');

              // Lines starting with // and blank lines are skipped.
              if (aString.startsWith("//") || aString.length()==0)  continue;
              int spIndex = aString.indexOf(" ");
              int lastSpIndex = aString.lastIndexOf(" ");
              // Accepts exactly two words: the text between the first and last space must be
              // blank, so "pkg.App 0xA0:0x00:0x00:0x00:0x62" passes while a line with a third word
              // or no space at all is rejected.
              if(spIndex != -1 && aString.substring(spIndex,lastSpIndex).trim().length()==0) {
                  String classStr = aString.substring (0,spIndex);
                  String aidStr = aString.substring (lastSpIndex).trim ();
                  if (aidStr.indexOf (" ") != -1) {
                      System.err.println (Globals._messages.getString("BadCFG") + aString); //NoI18n
                      throw new SimulationException ();
                  }
                  // The local appIndex is the slot just allocated; storing its AID here, before
                  // the package loop below, is what lets getAppInstallMethod find it.
                  addAppletToPackageTable(classStr, aidStr);
                  int appIndex = addApplet(classStr);
                  setAppletAID(appIndex, aidStr);
              } else {
                  System.err.println (Globals._messages.getString("BadCFG") + aString); //NoI18n
                  throw new SimulationException ();
              }
          }

          // populate PackageMgr's data structures
          TempPkgTableEntry entry;
          // Runs only after every line is read, because getAppInstallMethod scans all romAppAID
          // slots.
          for (int i = 0; i < pkgTableVector.size(); i++) {
              entry = (TempPkgTableEntry) pkgTableVector.elementAt(i);
              entry.addToPackageTable((byte)i);
          }
        } catch (IOException e) {
            System.err.println (e);
            throw new SimulationException ();
        }

        // A file containing only comments or blank lines is an error.
        if ( getNumberOfROMApplets() == 0 ) {
            System.err.println(Globals._messages.getString("CFGError") +
              configFile);
            throw new SimulationException ();
        }
    }

    /** This method will add the applet and package info to the vector temporarily.
     *  This information will be later transfered into PKM's data structures
     */
    static void addAppletToPackageTable(String pkgName, String aidStr) {
        boolean pkgFound = false;
        // The argument is the full class name; cutting at the last dot yields the package, e.g.
        // a.b.Wallet gives a.b, while a name with no dot makes substring throw
        // StringIndexOutOfBoundsException.
        pkgName = pkgName.substring (0,pkgName.lastIndexOf ('.'));
        // check if there was a previous applet in the same package
        for (int i = 0; i < pkgTableVector.size(); i++) {
            TempPkgTableEntry entry = (TempPkgTableEntry) pkgTableVector.elementAt(i);
            // Package names are unique in the vector, so at most one entry matches.
            if (entry.pkgName.equals(pkgName)) {
                pkgFound = true;
                entry.addApplet(aidStr);
            }
        }
        if (!pkgFound) {
            // There was no prior entry with this package name so add new entry in vector..
            TempPkgTableEntry entry = new TempPkgTableEntry(pkgName, aidStr);
            pkgTableVector.addElement(entry);
        }
    }

    public static int addApplet(String name) {
        // The package entry for this line was already added by addAppletToPackageTable before this
        // check throws.
        if ( appIndex >= MAX_APPS ) {
            System.err.println(Globals._messages.getString("MaxApp")); //NoI18n
            throw new RuntimeException();
        }
        romAppClass[appIndex] = name;
        String pkgName = name.substring(0, name.lastIndexOf ('.'));
        // Keeps romAppPkgName free of duplicates.
        int pkgIdx = pkgInTable(pkgName);
        if ( pkgIdx == -1 )  {
            romAppPkgName[pkgIndex] = pkgName;
            pkgIndex++;
        }
        // Returns the slot used, then advances the counter.
        return appIndex++;
    }
    
    private static int pkgInTable(String pkgName) {
        for (int i=0; i < pkgIndex; i++)
          if ( pkgName.equals(romAppPkgName[i])) return i;
        return -1;
    }

    public static int getNumberOfROMApplets() {
        return appIndex;
    }

    ///////////////////////////////////////////////////////////
    // PARSE DATA format dependent section
    ///////////////////////////////////////////////////////////

    private static byte[] convertStringToBytes(String aidString, int maxLength) {
        // Parses colon-separated numbers into at most maxLength bytes; each piece goes through
        // Integer.decode, so decimal, 0x or # hex and leading-zero octal are accepted, e.g.
        // "0xA0:10:0x01" gives A0 0A 01. Values wider than a byte keep their low eight bits, and
        // an empty or non-numeric piece throws NumberFormatException.
        byte [] bArray = new byte[maxLength];
        int digitNumber = 0;
        int beginOffset = 0;
        aidString = aidString.trim ();
        int endOffset = 0;
        Integer num = null;
        
        // Get each substring of the aidString until the end...
        while( beginOffset < aidString.length () ) {
            // scan for a colon (":")
            endOffset = aidString.indexOf (":", beginOffset);
            if(endOffset == -1) {
                // There were no more colon (":") delimiters, so it
                // should be the last number in the string.
                num = Integer.decode (aidString.substring (beginOffset));
            } else {
                // There were more colon (":") delimiters. Get the number
                num = Integer.decode (aidString.substring (beginOffset,
                                                        endOffset));
            }
            // Checked before storing, so a seventeenth number is rejected instead of written past
            // the buffer.
            if ( digitNumber >= maxLength ) {
                System.err.println (Globals._messages.getString("BadAID") + aidString); //NoI18n
                throw new SimulationException ();
            }
            // set array element to the numeric value of substring
            bArray[digitNumber++] = num.byteValue();

            // check if we have exhausted the string
            if(endOffset == -1) {
                // Stops after the last piece; continuing would set beginOffset to 0 and parse the
                // string again.
                break;
            }
            // set the next beginOffset
            beginOffset = endOffset + 1;
        }
        // Trims the buffer to the count of bytes actually parsed.
        byte[] returnArray = new byte [digitNumber];
        System.arraycopy(bArray, 0, returnArray, 0, returnArray.length); 

        return returnArray;
    }

    public static  void setAppletAID(int appIndex, String aidString) {
        romAppAID[appIndex] = getAppletAID(aidString);

    }

    private static byte[] getAppletAID (String aidString) {
        byte[] aidArray;
        aidString = aidString.trim ();
        // A quoted AID becomes the bytes of its characters in the platform default charset,
        // without the 16-byte limit; any other form goes through the colon parser.
        if(aidString.startsWith("\"") &&
                        aidString.endsWith("\"") ){
            aidString = aidString.substring (1, aidString.length () -1);
            aidArray = aidString.getBytes ();
        } else {
            aidArray = convertStringToBytes(aidString, MAX_AID_LENGTH);
        }

        // Either form must give at least 5 bytes, otherwise ShortAID is printed and a
        // RuntimeException thrown.
        if ( aidArray == null || aidArray.length < 5 ) {
            System.err.println (Globals._messages.getString("ShortAID") + aidString); //NoI18n
            throw new RuntimeException();
        }
        return aidArray;
    }

    public static short getAppInstallMethod(byte[] bArray, short offset, byte length) {
        // Scans all 16 slots, skipping empty ones, for an AID equal in length and every byte to
        // bArray[offset..offset+length); the first match returns getInstallInstance's slot index,
        // and no match returns -1.
        byte index = -1;
        for(byte i=0; i< MAX_APPS; i++) {
            byte[] aidArray = romAppAID[i];
            if ( aidArray != null && aidArray.length == length ) {
                index = i;
                for ( byte j=0; j<length ; j++) {
                    if ( aidArray[j] != bArray[offset+j]) {
                        index = -1;
                        break;
                    }
                }
                if ( index != -1) {
                    return getInstallInstance(index);
                }
            }
        }
        return -1;
    }

    /**
     * Return index of installed class instance in romAppInstallMethod array, -1 if not found.
     */
    public static short getInstallInstance(byte index) {
        // Looks up the class of the slot by name and its public install(byte[], short, byte); a
        // missing class or method is printed and becomes SimulationException, while runtime
        // exceptions pass through unchanged.
        Method appInstall = null;
        try {
            Class myAppletClass = Class.forName(romAppClass[index]);

            Object[] installParms = new Object[3];
            installParms[0] = null;
            installParms[1] = new Short((short)0);
            installParms[2] = new Byte((byte)0);

            Class [] installParmsClass = new Class[3];
            // "[B" is the JVM class name of byte[].
            installParmsClass[0] = Class.forName("[B");
            installParmsClass[1] = Short.TYPE;
            installParmsClass[2] = Byte.TYPE;

            appInstall = myAppletClass.getMethod("install", installParmsClass);

        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            System.err.println (e);
            throw new SimulationException ();
        }
        if(appInstall == null) return -1;
        // Cached so install can call the method by slot index.
        romAppInstallMethod[index] = appInstall;
        return (short)index;
    }


    /**
     * Invoke the install method of "index" class
     */
    public static void install(byte index, byte[] bArray, short bOffset, byte bLength) {
        // getInstallInstance must already have run for this slot; the method is static, so it is
        // invoked with a null receiver.
        Object[] installParms = new Object[3];
        installParms[0] = bArray;
        installParms[1] = new Short(bOffset);
        installParms[2] = new Byte(bLength);

        try {
           // The flag is true only while the applet's install runs; finally clears it even when
           // install throws.
           AppletMgr.installTransactionFlag = true;
            romAppInstallMethod[index].invoke(null, installParms);
        } catch (InvocationTargetException ex) {
            // An exception thrown inside the applet's install arrives wrapped here and is reported
            // with the method signature.
            System.err.println (Globals._messages.getString("SickChd") + romAppInstallMethod[index]); //NoI18n
            throw new SimulationException ();
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            System.err.println (e);
            throw new SimulationException ();
        } finally {
            AppletMgr.installTransactionFlag = false;
        }
    }

    /**
     * Collects AID strings per package while the file is read; appletCount always equals the size
     * of appletAIDs.
     */
    static class TempPkgTableEntry {
        String pkgName;
        Vector appletAIDs;
        int appletCount;

        TempPkgTableEntry(String pkg, String app) {
            pkgName = pkg;
            appletAIDs = new Vector();
            appletAIDs.addElement(app);
            appletCount = 1;
        }

        void addApplet(String app) {
            appletAIDs.addElement(app);
            appletCount++;
        }

        void addToPackageTable(byte pkgId) {
            AID aidObject;
            short installMethodAddress;

            // Creates the package entry with room for all its applets, then parses each AID again,
            // finds its install slot and registers both; installMethodAddress is -1 if no slot
            // matches.
            PackageMgr.f_pkgTable[pkgId] = new PackageEntry(null,(byte)0,(byte)0,(byte)0);
            PackageMgr.f_pkgTable[pkgId].initializeAppletArray((byte)appletCount);
            for (int i=0; i < appletCount; i++) {
                String aidStr = (String) appletAIDs.elementAt(i);
                byte[] aid = getAppletAID(aidStr);
                installMethodAddress = getAppInstallMethod(aid, (short) 0, (byte) aid.length);
                aidObject = new AID(aid, (short) 0, (byte) aid.length);
                PackageMgr.f_pkgTable[pkgId].addAppletInfo(aidObject, installMethodAddress);
            }
            // Each package's context entry is set to its own id.
            PackageMgr.packageContextTable[pkgId] = pkgId;
        }
    }

}
