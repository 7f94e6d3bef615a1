package com.sun.javacard.jcwde;

import com.sun.javacard.impl.NativeMethods;

/**
 * <p>This class provides a set of privileged system level services.
 */

public class SimPrivAccess {

    /**Calling package context */
    private static byte currentContextId;
    
    /**Channel ID */
    private static byte selectChannelId = 0;
    
    /** Interface ID */
    private static byte selectInterfaceId = 0;
    
    
    
    /** Set current context id */
    public static void setCurrentContext(byte contextId) {
        currentContextId = contextId;
    }

    /** Get current context id */
    public static byte getCurrentContext() {
        return currentContextId;
  }

  /** Get party that was the current context before the most recent JCRE entry.  */
  public static byte getPreviousContext() {
	    // This is not a saved value. It is the context currently held by the selected channel on
	    // the active interface.
	    return (SimPrivAccess.getChannelContext(SimPrivAccess.getCurrentlySelectedChannel(), 
	    		NativeMethods.getActiveInterface()));	  
  }
  
  /**
     * JCRE entry notification; does nothing in the simulator.
     * @param  callObj the receiver
     * @param  allowArrayAccess applet call 
     * or instance method of a shareable interface object or selectingAppletFlag
     */ 
    public static void setJCREentry( 
            Object callObj, 
            boolean allowArrayAccess ) {
    }

	/** set the channel that is currently selected.
	 */
	public static void setCurrentlySelectedChannel(byte theChannelId, byte interfaceID) {
		selectChannelId = theChannelId;
		selectInterfaceId = interfaceID;
		// Selecting a channel also switches the current context to whatever that channel holds, or
		// NULL_CONTEXTID if nothing is selected there.
		currentContextId = SimChannelManager.getActiveContext(theChannelId, 
			interfaceID);
	}
	
    /** get current channel id for the given interface
     */
    public static byte getCurrentlySelectedChannel() {
	    return selectChannelId;
    }
	
    /** Set the context for a channel and also the global currentcontextId
     * if the theChannelId is the selected channel.
     * @param theChannelId channel id
     * @param theContextId the context of the package owner ofthe selectingAppletContext
     * @param isMultiSelectable if this applet is multi selectable.
     */
   public static void setChannelContext(byte theChannelId, byte interfaceId,
                                        byte theContextId, boolean isMultiSelectable) {	
		SimChannelManager.setChannelInfo(theChannelId, interfaceId, theContextId, 
                                       isMultiSelectable);
		
        // keep the currentContextId field in synch with the current selected channel
		if (theChannelId == getCurrentlySelectedChannel() && interfaceId == selectInterfaceId) {
			// Only the selected channel of the selected interface updates the global. Other
			// channels just store their context in SimChannelManager.
			currentContextId = theContextId;
		}
    }

    /** Get the current context as the context of channel ID
     * @param channelId channel id
     * @return byte the context id
     */
    public static byte getChannelContext( byte channelId, byte interfaceId) {		
        return SimChannelManager.getActiveContext(channelId, interfaceId);
    }
    
   
     /** 
     * Call  the install method entry of another applet instance.
     * @param address of the instance in memory
     * @param contextId of the package context
     * @param bArray  byte array to be passed to the install method 
     * @param bOffset index in the bArray
     * @param bLength legth of data in bArray 
     */
     public static void callInstall( short address, byte contextId, byte[] bArray, short bOffset, byte bLength ) 
    { 
	    final byte myContextId = getCurrentContext();
	    try {
	        // The target applet's context is current while its install runs. The finally block
	        // restores the caller's context even when install throws.
	        setCurrentContext(contextId);        
	        // The address is narrowed to a byte before use.
	        MaskedApplets.install((byte)address, bArray, bOffset, bLength );
	    } finally {
	        setCurrentContext(myContextId);
	    }
    }

} // end of class SimPrivAccess
