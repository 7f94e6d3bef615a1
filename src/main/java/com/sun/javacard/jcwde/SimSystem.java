package com.sun.javacard.jcwde;

import com.sun.javacard.impl.NativeMethods;

import java.util.Vector;

import javacard.framework.JCSystem;
import javacard.framework.SystemException;
import javacard.framework.TransactionException;

/**
 * JCAPI simulation code. 
 * This class contains code for JCSystem class API. 
 */
public class SimSystem {

  /**
   * Max number of applets in a card
   */
  private static byte MAX_NUM_APPLETS = 16;

  /**
   * Protocol Type T=0
   */
  public static final byte PROTOCOL_T0 = 0;

  /**
   * Protocol Type T=1
   */
  public static final byte PROTOCOL_T1 = 1;

  /**
   * Protocol Type TCL
   */
  public static final byte PROTOCOL_TCL = (byte) 0x91;
  
  /**
   * Vector holding CLEAR_ON_RESET transient objects
   */
  private static Vector clearOnResetTransientObjs = new Vector(0, 5);

  /**
   * Vector holding CLEAR_ON_DESELECT transient objects
   */
  private static Vector[] clearOnDeselectTransientObjs = new Vector[MAX_NUM_APPLETS];
  

  /**
   * Depth of current transaction
   */
  private static byte transDepth;

  
  private static byte transportProtocol;
  
  /**
   * init
   * @param protocol
   */
  public static void init(byte protocol) {
      // This must run before any transient array is registered, checked or cleared, because the
      // deselect slots start out null. There is one slot per package nibble, 16 in all.
      for (byte i = 0; i < MAX_NUM_APPLETS; i++) {
          clearOnDeselectTransientObjs[i] = new Vector(0, 5);
      }
      transportProtocol = protocol;
  }

  public static byte getCommProtocol(byte interfaceId) {
      // interface 0 is the contact interface
      if (interfaceId == 0) {
          // Interface 0 reports the protocol given to init; every other interface reports TCL.
          return transportProtocol;
      }
      return PROTOCOL_TCL;
  }
  /**
   * Returns the designated transient type of the specified object.
   * @param theObj the object.
   * @return byte the designated transient type of the specified object.
   * <BR>One of:<BR>
   * <code>NOT_A_TRANSIENT_OBJECT</code><BR>
   * <code>CLEAR_ON_RESET</code><BR>
   * <code>CLEAR_ON_DESELECT</code>
   */
  public static byte isTransient( Object theObj ) throws SystemException {
    if( theObj != null ) {
      // Vector.contains uses equals, which for arrays is identity, so only the very same array
      // matches, not an equal copy. A null object is never transient.
      if( clearOnResetTransientObjs.contains(theObj) ) {
        return JCSystem.CLEAR_ON_RESET;
      }
  
      for( byte i = 0; i < MAX_NUM_APPLETS; i++ ) {
        if ( clearOnDeselectTransientObjs[i].contains(theObj) ) {
          return JCSystem.CLEAR_ON_DESELECT;
        }
      }
    }  
    return JCSystem.NOT_A_TRANSIENT_OBJECT;
  }


      /**
     * Add array to list of transient arrays.
     * 
     * @param theObj the object
     */
     public static void addTransientArray(Object theObj, byte theEvent)
                                                   throws SystemException {
                                                       
       // The slot is the high nibble of the current context: the channel's while an applet
       // processes a command, the installing applet's while its install runs. It is always 0 to 15
       // and fits the 16 deselect lists.
       byte arrayDTR = (byte) ((NativeMethods.getCurrentContext() >> 4) & 0x0F );
       
      // An array already registered under either event is refused before the event code is
      // checked.
      if( isTransient(theObj) != JCSystem.NOT_A_TRANSIENT_OBJECT ) {
          SystemException.throwIt(SystemException.ILLEGAL_TRANSIENT);
      }
    
      Vector vect = null;
  
      switch( theEvent ) {
        case JCSystem.CLEAR_ON_RESET:
          vect=clearOnResetTransientObjs;
          break;
  
        case JCSystem.CLEAR_ON_DESELECT:
          vect=clearOnDeselectTransientObjs[arrayDTR];
          break;
  
        default:
          // throwIt always throws, so vect is never null when addElement is reached.
          SystemException.throwIt(SystemException.ILLEGAL_VALUE);
      }
  
      vect.addElement(theObj);
    }


  
	/**
	 * The method cleans up the transient arrays.
     * on reset the CLEAR_ON_RESET objects from all channels are cleaned up.
     * on deselect the CLEAR_ON_DESELECT on on individual channel are cleaned.
   * 
    * @param channelId  the channel id.
    * @param interfaceId the interface id.
    * @param theEvent the transint event type.
    */
   public static void clearTransientObjs(byte channelId, byte interfaceId, byte theEvent) {
	  Vector vect = null;               
	  // The slot comes from the given channel's current context, so clearing has to happen while
	  // the channel still holds the deselected applet's context.
	  byte dtrToClean = (byte) ((
             SimChannelManager.getActiveContext(channelId, interfaceId)  >> 4) & 0x0F );
             
      Object obj;
      switch(theEvent) {
          case (JCSystem.CLEAR_ON_RESET):
              
              // clear on deselect objects for all temporary DTRs in the channel               
              for (byte i = 0; i < MAX_NUM_APPLETS; i++) {
                 // Each pass calls this method with i as the channel id on the same interface. The
                 // reset list itself is cleared below.
                 clearTransientObjs(i, interfaceId, JCSystem.CLEAR_ON_DESELECT);
              }
              vect = clearOnResetTransientObjs;
              break;

          case (JCSystem.CLEAR_ON_DESELECT):
               vect = clearOnDeselectTransientObjs[dtrToClean];
              break;

          default:
              // throwIt always throws, so the clearing loop never sees a null vector.
              SystemException.throwIt(SystemException.ILLEGAL_VALUE);
      } // end theEvent switch     
      
      int size = vect.size();
      // Entries are not removed; only their contents are reset. Each array therefore stays
      // registered with its transient type for later calls.
      for( int i = (size - 1); i >= 0; i--) {
          obj = vect.elementAt(i);
          if( obj instanceof boolean[] ) {
              final boolean[] array = (boolean[]) obj;
              for( int j = (array.length - 1); j >= 0; j--) {
                  array[j] = false;
              }  
          } else if( obj instanceof byte[] ) {
              final byte[] array = (byte[]) obj;
              for( int j = (array.length - 1); j >= 0; j--) {
                 array[j] = 0;
              }  
          } else if( obj instanceof short[] ) {
              final short[] array = (short[]) obj;
              for( int j = (array.length - 1); j >= 0; j--) {
                  array[j] = 0;
              }  
          } else if( obj instanceof int[] ) {
              final int[] array = (int[]) obj;
              for( int j = (array.length - 1); j >= 0; j--) {
                  array[j] = 0;
              }  
          } else if( obj instanceof Object[] ) {
              final Object[] array = (Object[])obj;
              for( int j = (array.length - 1); j >= 0; j--) {
                  array[j] = null;
              }  
          } else {
              // unhandled transiet array type
              System.err.println(Globals._messages.getString("ClearTrans"));     
              // Any other element type stops the pass, and entries at lower indexes keep their
              // contents.
              throw new SimulationException();
          }
      }
  }

  /**
   * Creates a temporary (CLEAR_ON_RESET or CLEAR_ON_DESELECT) array of
   * boolean elements, for use by applets within a single session.
   * @param length specifies the size of the array.
   * @param theEvent indicates whether the array's contents will be cleared to the default value 
   * on RESET or on DESELECT of the applet's context.<BR>
   * This parameter is one of:<BR>
   * CLEAR_ON_RESET
   * CLEAR_ON_DESELECT
   * @return boolean[] A reference to the array that was created.
   * @throws SystemException with the following reason codes:<BR>
   * ILLEGAL_TRANSIENT if the array is already registered as transient.<BR>
   * ILLEGAL_VALUE if an invalid event code is specified.<BR>
   */
  public static boolean[] makeTransientBooleanArray( short length, byte theEvent ) 
                                                         throws SystemException {
    final boolean[] array = new boolean[length];
    // A newly created array is never already registered, so the ILLEGAL_TRANSIENT check cannot
    // fire here.
    addTransientArray(array, theEvent);
    return array;
  }


  /**
   * Creates a temporary (CLEAR_ON_RESET or CLEAR_ON_DESELECT) array of
   * byte elements, for use by applets within a single session.
   * @param length specifies the size of the array.
   * @param theEvent indicates whether the array's contents will be cleared to the default value 
   * on RESET or on DESELECT of the applet's context.<BR>
   * This parameter is one of:<BR>
   * CLEAR_ON_RESET
   * CLEAR_ON_DESELECT
   * @return byte[] A reference to the array that was created.
   * @throws SystemException with the following reason codes:<BR>
   * ILLEGAL_TRANSIENT if the array is already registered as transient.<BR>
   * ILLEGAL_VALUE if an invalid event code is specified.<BR>
   */
  public static byte[] makeTransientByteArray( short length, byte theEvent ) 
                                                                  throws SystemException {
    final byte[] array = new byte[length];
    addTransientArray(array, theEvent);
    return array;
  }


  /**
   * Creates a temporary (CLEAR_ON_RESET or CLEAR_ON_DESELECT) array of
   * short elements, for use by applets within a single session.
   * @param length specifies the size of the array.
   * @param theEvent indicates whether the array's contents will be cleared to the default value 
   * on RESET or on DESELECT of the applet's context.<BR>
   * This parameter is one of:<BR>
   * CLEAR_ON_RESET
   * CLEAR_ON_DESELECT
   * @return short[] A reference to the array that was created.
   * @throws SystemException with the following reason codes:<BR>
   * ILLEGAL_TRANSIENT if the array is already registered as transient.<BR>
   * ILLEGAL_VALUE if an invalid event code is specified.<BR>
   */
  public static short[] makeTransientShortArray( short length, byte theEvent ) 
                                                                  throws SystemException {
    final short[] array = new short[length];
    addTransientArray(array, theEvent);
    return array;
  }


  /**
   * Creates a temporary (CLEAR_ON_RESET or CLEAR_ON_DESELECT) array of
   * Object elements, for use by applets within a single session.
   * @param length specifies the size of the array.
   * @param theEvent indicates whether the array's contents will be cleared to the default value 
   * on RESET or on DESELECT of the applet's context.<BR>
   * This parameter is one of:<BR>
   * CLEAR_ON_RESET
   * CLEAR_ON_DESELECT
   * @return Object[] A reference to the array that was created.
   * @throws SystemException with the following reason codes:<BR>
   * ILLEGAL_TRANSIENT if the array is already registered as transient.<BR>
   * ILLEGAL_VALUE if an invalid event code is specified.<BR>
   */
  public static Object[] makeTransientObjectArray(short length, byte theEvent) 
                                                                   throws SystemException {
    final Object[] array = new Object[length];
    addTransientArray(array, theEvent);
    return array;
  }




  /**
   * Initiates a transaction. 
   * @throws TransactionException  <OL><LI> An attempt was made to start more than one transaction.
   */

  public static void beginTransaction() throws TransactionException {
    // Depth is only ever 0 or 1, and a nested begin is refused with IN_PROGRESS.
    if( transDepth != 0 ) {
      TransactionException.throwIt(TransactionException.IN_PROGRESS);
    }
    transDepth = 1;
  }

  /**
   * Aborts the transaction in progress by resetting the transaction depth.
   * @throws TransactionException when no transaction is in progress.
   */
  public static void abortTransaction()  throws TransactionException {
    if( transDepth == 0 ) {
      TransactionException.throwIt(TransactionException.NOT_IN_PROGRESS);
    }
    // Only the depth is reset; no field written during the transaction is restored here.
    transDepth = 0;
  }


  /**
   * Ends the transaction in progress by resetting the transaction depth.
   * @throws TransactionException THROWS REASONS:<BR>
   * NOT_IN_PROGRESS to indicate that beginTransaction was not called previously.<BR>
   */
  public static void commitTransaction() throws TransactionException {
    if( transDepth == 0 ) {
      TransactionException.throwIt(TransactionException.NOT_IN_PROGRESS);
    }
    transDepth = 0;
  }


  /**
   * Returns the current transaction depth.  
   * @return the current transaction depth
   * @see #beginTransaction()
   */
  public static byte getTransactionDepth() {
    return transDepth;
  }


  /**
   * Returns number of bytes left in the commit buffer.
   * @return the number of bytes remaining in the commit buffer.
   */
  public static short getUnusedCommitCapacity() {
    // No commit buffer is modelled, so the largest short is always reported as free.
    return Short.MAX_VALUE;

  }


  /**
   * Returns the total number of bytes in the commit buffer. 
   * @return the total number of bytes in the commit buffer.
   */
  public static short getMaxCommitCapacity() {
    return Short.MAX_VALUE;
  }

}
