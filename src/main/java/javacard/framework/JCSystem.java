package javacard.framework;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.jcwde.SimChannelManager;
import com.sun.javacard.jcwde.SimSystem;

/**
 * JavaCard Runtime Environment (JCRE) system service interface.
 * Provides a collection of methods which allow Applets to interact with
 * the JCRE.
 */

public final class JCSystem
{
  /**
   * Major 2 in the high byte and minor 2 in the low byte, packed as getVersion describes.
   */
  private static final short API_VERSION = 0x0202;
  /**
   * Constant indicating persistent memory type.
   */
  public static final byte MEMORY_TYPE_PERSISTENT = 0;
  /**
   * Constant indicating transient reset memory type.
   */
  public static final byte MEMORY_TYPE_TRANSIENT_RESET = 1;
  /**
   * Constant indicating transient deselect memory type.
   */
  public static final byte MEMORY_TYPE_TRANSIENT_DESELECT = 2;


  /** Reference of the PrivAccess object used to manipulate Applets,
   * their AID, and retrieve shareable interface objects.
   */
  static PrivAccess thePrivAccess;

  public static boolean installTransactionFlag = false;

  /**
   * Variable used to indicate whether the underlying card supports Object
   * deletion or not.
   */
  private static final boolean GC_SUPPORTED = true;

  /**
   * Constant indicating that the specified object is not a transient object.
   */
  public static final byte NOT_A_TRANSIENT_OBJECT = 0;

  /**
   * Constant indicating that the specified object is a CLEAR_ON_RESET
   * transient object.
   */
  public static final byte CLEAR_ON_RESET = 1;

  /**
   * Constant indicating that the specified object is a CLEAR_ON_DESELECT
   * transient object.
   */
  public static final byte CLEAR_ON_DESELECT = 2;

  /**
   * Package-private constructor.
   */
  JCSystem() {}

  /**
   * Tests if the specified object is a Transient Object.
   * @return Transient Object type or NOT_A_TRANSIENT_OBJECT
   *
   * @param theObj the object whose Transient Object reset type
   *        is desired
   */
  public static byte isTransient( Object theObj )
  {
    return SimSystem.isTransient( theObj );
  }


  /**
   * Allocates a boolean array for use as transient data.
   * @return reference to boolean array
   *
   * @param length the length of the boolean array
   *
   * @param event the period in card time for which this array is intended to persist
   *
   * @see JCSystem#CLEAR_ON_RESET
   * @see JCSystem#CLEAR_ON_DESELECT
   * @see JCSystem#NOT_A_TRANSIENT_OBJECT
   */
  public static boolean[] makeTransientBooleanArray( short length, byte event )
   throws NegativeArraySizeException, SystemException
  {
    return SimSystem.makeTransientBooleanArray( length, event );
  }


  /**
   * Allocates a byte array for use as transient data.
   * @return a byte array 
   *
   * @param length the length of the byte array
   *
   * @param event the period in card time for which this array is intended to persist
   *
   * @see JCSystem#CLEAR_ON_RESET
   * @see JCSystem#CLEAR_ON_DESELECT
   * @see JCSystem#NOT_A_TRANSIENT_OBJECT
   */
  public static byte[] makeTransientByteArray( short length, byte event )
   throws NegativeArraySizeException, SystemException
  {
    return SimSystem.makeTransientByteArray( length, event );
  }


  /**
   * Allocates a short array for use as transient data.
   * @return reference to short array
   *
   * @param length the length of the short array
   *
   * @param event the period in card time for which this array is intended to persist
   *
   * @see JCSystem#CLEAR_ON_RESET
   * @see JCSystem#CLEAR_ON_DESELECT
   * @see JCSystem#NOT_A_TRANSIENT_OBJECT
   */
  public static short[] makeTransientShortArray( short length, byte event )
   throws NegativeArraySizeException, SystemException
  {
     return SimSystem.makeTransientShortArray( length, event );
  }


  /**
   * Allocates an Object array for use as transient data.
   *
   * @return reference to array of Objects
   *
   * @param length the length of the array of objects
   *
   * @param event the period in card time for which this array is intended to persist
   *
   * @see JCSystem#CLEAR_ON_RESET
   * @see JCSystem#CLEAR_ON_DESELECT
   * @see JCSystem#NOT_A_TRANSIENT_OBJECT
   */
  public static Object[] makeTransientObjectArray( short length, byte event )
   throws NegativeArraySizeException, SystemException
  {
    return SimSystem.makeTransientObjectArray( length, event );
  }



  /**
   * Gets the version number of this API.
   *
   * <p>The 16-bit (unsigned short) integer is packed such that byte "major" is the high
   * byte of its 16-bit integer representation and byte "minor" is the low byte of
   * its 16-bit integer representation.
   *
   * @return version 0x0202.
   */
  public static short getVersion(){
    return API_VERSION;
  }

  /**
   * Returns <code>AID</code> of the calling <code>Applet</code>.
   * @return AID of the active Applet, or null in the JCRE context
   */
  public static AID getAID() {
    byte context = NativeMethods.getCurrentContext();

    // Context 0 is the JCRE context, which has no applet AID.
    if (context == 0) {
      return null;
    }

    return thePrivAccess.getAID(PrivAccess.getCurrentAppID());
  }

  /** 
   * Returns the AID object for the specified AID bytes.
   * @param buffer all AID bytes of an AID are contained in <code>buffer</code> 
   * @param offset offset to start of AID bytes
   * @param length length of the AID bytes
   * @return reference to an AID object
   */
  public static AID lookupAID( byte[] buffer, short offset, byte length) {
    // touch the buffer so a null buffer fails here
    byte test = buffer[0];
    return thePrivAccess.getAID(buffer, offset, length);
  }

  /**
   * Indicates the start of an atomic transaction. Does nothing while
   * an applet is being installed.
   */

  public static void beginTransaction()
       throws TransactionException {

    // Begin, abort and commit all bypass the simulator while AppletMgr.installTransactionFlag is
    // set, so calls made during installation stay balanced among themselves.
    if (!AppletMgr.installTransactionFlag)
      SimSystem.beginTransaction();
  }

  /**
   * Aborts an atomic transaction. All updates of persistent objects since
   * the last call to beginTransaction are discarded. Does nothing while
   * an applet is being installed.
   */

  public static void abortTransaction()
         throws TransactionException {
    if (!AppletMgr.installTransactionFlag)
      SimSystem.abortTransaction();
  }

  /**
   * Completes an atomic transaction. All updates of persistent objects since
   * the last call to <code>beginTransaction</code> are committed. Does nothing
   * while an applet is being installed.
   */

  public static void commitTransaction()
         throws TransactionException {
    if (!AppletMgr.installTransactionFlag)
      SimSystem.commitTransaction();
  }

  /**
   * Gets the transaction depth. 
   * @return the current transaction nesting depth level.
   */
  public static byte getTransactionDepth(){
    return SimSystem.getTransactionDepth();
  }

  /**
   * Returns the number of bytes left in the commit buffer.
   * @return the number of available bytes in the commit buffer
   */

  public static short getUnusedCommitCapacity(){
    return SimSystem.getUnusedCommitCapacity();
  }

  /**
   * Returns the maximum number of bytes in the commit buffer.
   * @return the total commit buffer capacity
   */

  public static short getMaxCommitCapacity(){
    return SimSystem.getMaxCommitCapacity();
  }

  /**
   * Gets the AID of the previously active Applet.
   * Returns null if there was no previously active Applet.
   *
   * @return AID of previously active Applet
   */
  public static AID getPreviousContextAID(){

    byte prevCtx = NativeMethods.getPreviousContext();

    // A previous context of 0 means there was no previously active applet.
    if (prevCtx == 0) {
      return null;
    }

    // Only the low four bits of the previous context are passed as the applet ID; isAppletActive
    // masks channel contexts the same way.
    return thePrivAccess.getAID( (byte) (prevCtx & 0xf));
  }

  /**
   * Returns amount of memory not already used of specified memory type.
   *  
   * @param memoryType the type of memory to check on as defined by MEMORY_TYPE_xxx
   * @return the amount of available memory
   *
   * @exception SystemException with the following reason:
   *   <UL>
   *     <LI>SystemException.ILLEGAL_VALUE if memoryType is not one of the supported type
   *   </UL>
   */
  public static short getAvailableMemory(byte memoryType) throws SystemException {
    switch(memoryType) {
    case MEMORY_TYPE_PERSISTENT:
      return NativeMethods.E2P_Available();
    case MEMORY_TYPE_TRANSIENT_RESET:
      return NativeMethods.rtr_Available();
    case MEMORY_TYPE_TRANSIENT_DESELECT:
      return NativeMethods.dtr_Available();
    }

    // Any other memoryType throws SystemException.ILLEGAL_VALUE. The return below is never
    // reached, but the compiler needs it because throwIt is an ordinary method call.
    SystemException.throwIt(SystemException.ILLEGAL_VALUE);
    return 0;
  }

  /**
   * Returns the Shareable interface object for the specified server AID
   * and the authenticated client.
   *
   * @param serverAID the server AID.
   *
   * @param parameter optional parameter data if required by server
   *
   * @return the shareable interface object
   * 
   * @see Shareable
   */

  public static Shareable getAppletShareableInterfaceObject(AID serverAID, byte parameter) {

    return thePrivAccess.getSharedObject(serverAID, parameter);
  }
  
  /**
   * Requests the JCRE to perform an object deletion function.
   * This implementation does nothing.
   *
   * @see JCSystem#isObjectDeletionSupported
   */
  public static void requestObjectDeletion()
         throws SystemException {
  }

  /**
   *
   * @return true if the underlying card supports Object deletion, false otherwise.
   * @see JCSystem#requestObjectDeletion
   */
  public static boolean isObjectDeletionSupported() {
    return GC_SUPPORTED;
  }

  /**
   * Determines the channel number assigned to the Applet instance.
   *
   * @return The channel number assigned to the Applet instance.
   */
  public static byte getAssignedChannel() {
    return NativeMethods.getCurrentlySelectedChannel();
  }

  /**
   * Determines whether any channel on any card interface is currently
   * associated with a certain applet.
   * @param theApplet the AID of the Applet.
   */
  public static boolean isAppletActive(AID theApplet){
    byte maxChannels = NativeMethods.getMaxChannels();
    byte maxInterfaces = NativeMethods.getCardInterfaceCount();

    theApplet.equals(null); // fails early on a null AID

    // Every channel on every card interface is checked; the first whose applet AID equals
    // theApplet returns true.
    for(byte i=0; i<maxChannels; i++){
      for(byte j=0; j<maxInterfaces; j++){
        // get the context of the applet on this channel and interface
        byte appContextID = NativeMethods.getChannelContext(i,j);
        // A channel holding NULL_CONTEXTID is skipped, so it is never masked or passed to getAID.
        if(appContextID == SimChannelManager.NULL_CONTEXTID)
          continue;
        byte appID = (byte) (appContextID & 0xF);

        // get the AID of the currently selected Applet
        AID active = thePrivAccess.getAID(appID);
  
        if (active.equals(theApplet))
          return true;
      }
    }
    return false;
  }
}
