package com.sun.javacard.jcwde;

/**
 * This class provides a set of utility methods to manage channel specific details such as <p>
 *1. the current package context thats in use by a channel <p>
 *2. If an applet is still active in a channel. <p>
 * 3. If a package context is still in use in any of the channels <p>
 * 4.multiselection in same or different channels <p> 
 * 5.if shareable access is allowed on an object. <p>
 * 6.if applet selection is allowed when multiselectable is set to false in the calling applet package. <p>
 *
 */

public class SimChannelManager {
    
    /**Initial package context if none selected.  */
    public static final byte NULL_CONTEXTID = (byte) 0x0F;

    /**Logical channel array */
    private static ChannelInfo[] logicChannel = null;
    
    /** Maximum number of channels set by user */
    private static byte MAX_CHANNELS = -1;
    
    /** Offset where contactless ChannelInfo array starts */
    private static int CONTACTLESS_OFFSET;
    
    /** Total size of the ChannelInfo array for both interfaces */
    private static int ARRAY_SIZE; 
    
    /**
     * Initializes the channel tables.
     * 
     * @param maxChn sets MAX size of contact and contactless arrays
     */
    public static void init(byte maxChn) {
        MAX_CHANNELS = maxChn;
        CONTACTLESS_OFFSET = maxChn;
        // Layout is contact channels first, then contactless: index = channelID +
        // CONTACTLESS_OFFSET * interfaceID. With maxChn 4 the array has 8 slots, and contactless
        // channel 2 sits at index 6.
        ARRAY_SIZE = CONTACTLESS_OFFSET + MAX_CHANNELS;
        
        // create ChannelInfo arrays for both interfaces
        logicChannel = new ChannelInfo[ARRAY_SIZE];
        // Every slot starts closed, holding NULL_CONTEXTID and not multiselectable, so the scans
        // below find no active context until one is set.
        for (int i=0; i < ARRAY_SIZE; i++) {
            logicChannel[i] = new ChannelInfo();
            logicChannel[i].setChannelInfo(NULL_CONTEXTID, false);
            logicChannel[i].closeChannel();
        }
        // Channel 0 of each interface is open from the start. maxChn must therefore be at least 1,
        // or these indexes fall outside the array.
        logicChannel[0].openChannel();
        logicChannel[CONTACTLESS_OFFSET].openChannel();
    }
    
    /**
     *This method checks to see if an applet is still active in any of the
     * channels.
     * 
     * @param contextID  actual package context
     * @return boolean true if the applet with this context is still active in an open channel. 
     */
    public static boolean isAppletActive(int contextID) {
        // NULL_CONTEXTID never counts as active, even though every unselected slot holds it.
        if (contextID == NULL_CONTEXTID)  {
            return false;
        }
        boolean activeApp =  false;
        for (byte i = 0; i < ARRAY_SIZE; i++) {
            // Both the context and the open state must match. A closed channel that still holds
            // the context does not count.
            if (logicChannel[i].getActiveContext() == contextID) {
                if (logicChannel[i].isChannelOpen()) {
                    activeApp = true;
                }
            }
        }
        return activeApp;
    }
    
    /**
     *This method checks to see if an package context is active in any of the
     * channels.
     * 
     * @param contextID  targetpackage context
     * @return boolean true if package context is active in any of the channels. 
     */
    public static boolean isContextActive(byte contextID) {
        if (contextID == NULL_CONTEXTID)  {
            return false;
        }
        boolean activePkg = false;
        // The high nibble identifies the package, so applets of one package compare equal here
        // whatever their low nibble. For example, 0x21 and 0x23 both reduce to 0x20.
        byte tgtCtx = (byte) (contextID & (byte) 0xF0); 
        for (byte i = 0; i < ARRAY_SIZE; i++) {
            byte pkgCtx = logicChannel[i].getActiveContext();
            // Slots holding NULL_CONTEXTID are skipped. Its high nibble is 0, so masking it would
            // match package 0.
            if (pkgCtx != NULL_CONTEXTID) {
                pkgCtx = (byte) (pkgCtx & (byte) 0xF0); 
                if ((tgtCtx == pkgCtx) && 
                        logicChannel[i].isChannelOpen()) {
                    // found another app from same pkg
                    activePkg = true;  
                }
            }
        }
        return activePkg;
    }
    
    /**
     *This method checks to see if applets belonging to the target package
     * context are active in more than one open channel.
     * 
     * @param contextID  packagecontext of the selecting applet 
     * @return boolean true if active in more than one channel. 
     */
    public static boolean isPkgMultiSelected(byte contextID) {
        boolean isMS = false;
        byte targetCount = 0;
        if (contextID == NULL_CONTEXTID)  {
            return false;
        }
        // Both sides are masked after sign extension from byte. A package nibble of 8 or more
        // gives the same negative value on each side, so the two still compare equal.
        int tgtCtx = contextID & (byte) 0xF0; 
        for (int i = 0; i < ARRAY_SIZE; i++) {
            int pkgCtx = (logicChannel[i].getActiveContext() & 0xff);
            if (pkgCtx != NULL_CONTEXTID) {
                pkgCtx = (byte) (pkgCtx & (byte) 0xF0); 
                if ((tgtCtx == pkgCtx) && 
                        logicChannel[i].isChannelOpen()) {
                    // found another app from same pkg
                    targetCount++;  
                }
            }
        }
        // One open channel is a single selection; only a second one makes the package
        // multiselected.
        if (targetCount > 1) {
            isMS = true;
        }
        return isMS;
    }
    
    /**
     *This method checks to see if an applet is selected in multiple channels.
     * 
     * @param contextID  actual package context
     * @return boolean true if active in more than one channel. 
     */
    public static boolean isAppletMultiSelected(byte contextID) {
        boolean isMS = false;
        int targetCount = 0;
        if (contextID == NULL_CONTEXTID)  {
            return false;
        }
        for (byte i = 0; i < ARRAY_SIZE; i++) {
            // The full byte is compared here, so only the same applet matches, not another applet
            // of its package.
            int pkgCtx = (byte) (logicChannel[i].getActiveContext() & 0xff );
            if (contextID == pkgCtx) {
                if (logicChannel[i].isChannelOpen()) {
                    // found the same applet in another channel
                    targetCount++;  
                }                 
            }
        }
        
        if (targetCount > 1) {
            isMS = true;
        }
        return isMS;
    }
    
    /**
     * This method checks if sharable access to objects of the package context is allowed.
     * If several applets of the package are active, the last matching channel decides.
     * 
     * @param contextID target package context 
     * @return boolean true if sharable access is allowed.
     */
    public static boolean isShareableAccessAllowed(byte contextID) {
        // With no applet of the package open, access is granted without looking at any flag. Past
        // this check at least one channel matches, so msFlag always comes from a channel.
        if (!isContextActive(contextID)) {
            return true;
        } 
        boolean msFlag = false;  
        byte tgtCtx = (byte) (contextID & (byte) 0xF0);
        for (byte i = 0; i < ARRAY_SIZE; i++) {
            int pkgCtx = logicChannel[i].getActiveContext();
            if (pkgCtx != NULL_CONTEXTID) {
                pkgCtx = (byte) (pkgCtx & 0xF0); 
                if ((tgtCtx == pkgCtx) && 
                        logicChannel[i].isChannelOpen()) {
                    // found another app from same pkg
                    msFlag = logicChannel[i].isPkgMultiSelectable();  
                }
            }
        }
        return msFlag;
    }
    
    /**
     * This method checks if applet selection is allowed. Selection is refused
     * if an applet of the same package is already active in an open channel
     * and that package is not multiselectable.
     * 
     * @param contextID package context of calling applet 
     * @return boolean true if applet selection is allowed 
     */
    public static boolean isAppletSelectionAllowed(int contextID) {
        int tgtCtx = contextID & 0xF0;
        // NULL_CONTEXTID has no package, so selection is never refused for it.
        if (contextID == NULL_CONTEXTID)  {
            return true;
        }
        for (byte i = 0; i < ARRAY_SIZE; i++) {
            int pkgCtx = logicChannel[i].getActiveContext();
            if (pkgCtx != NULL_CONTEXTID) {
                pkgCtx = pkgCtx & 0xF0;
                if ((tgtCtx == pkgCtx) && 
                        logicChannel[i].isChannelOpen()) {
                    // found another app from same pkg
                    if (!logicChannel[i].isPkgMultiSelectable()) {
                        return false;
                    } 
                }
            }
        }
        return true;
    }

    /**
     * This method returns the active package context for the channel.
     * 
     * @param channelID 
     * @param interfaceID 
     * @return byte active context.If none is selected thenNULL_CONTEXTID is returned.
     */
    public static byte getActiveContext(byte channelID, byte interfaceID) {
        // interfaceID is expected to be 0 (contact) or 1 (contactless); see the layout in init.
        return logicChannel[channelID + (CONTACTLESS_OFFSET * interfaceID)].
                                                                getActiveContext(); 
    }

    /**
     * This method sets the Context ID and multi select option for the selected applet.
     * 
     * @param channelID 
     * @param interfaceID 
     * @param ContextID  package context of the applet.
     * @param isMultiSelect 
     */
    public static void setChannelInfo( byte channelID, byte interfaceID, 
                                        byte ContextID, boolean isMultiSelect) {
        logicChannel[channelID + (CONTACTLESS_OFFSET * interfaceID)].
                                            setChannelInfo(ContextID, isMultiSelect);
    }

    /**
     * This method checks to see if an applet belonging to a package allows multi-selection.
     * 
     * @param channelID 
     * @param interfaceID 
     * @return boolean 
     */
    public static boolean isPkgMultiSelectable(byte channelID, byte interfaceID) {
        return logicChannel[channelID + (CONTACTLESS_OFFSET * interfaceID)].
                                                                isPkgMultiSelectable();
    }

    /**
     *The method determines the state of  a channel id for that interface.
     * 
     * @param interfaceID 
     * @param channelID 
     * @return True if  channel open  
     */
    public static boolean isChannelOpen(byte channelID, byte interfaceID) {
        return logicChannel[channelID + (CONTACTLESS_OFFSET * interfaceID)].
                                                                isChannelOpen();
    }

    /**
     * This method opens the channel for the given channel id
     * 
     * @param interfaceID 
     * @param channelID 
     * @return result of opening the channel
     */
    public static boolean openChannel(byte channelID, byte interfaceID) {
        return logicChannel[channelID + (CONTACTLESS_OFFSET * interfaceID)].
                                                                openChannel();
    }

    /**
    * This method closes an open channel.
     * 
     * @param interfaceID 
     * @param channelID 
     * @return boolean result of closing the channel
     */
    public static boolean closeChannel(byte channelID, byte interfaceID) {
        return logicChannel[channelID + (CONTACTLESS_OFFSET * interfaceID)].
                                                                closeChannel();
    }
    
    /**
     * This method returns the maximum number of channels currently set by the user.
     *  
     * @return byte MAX_CHANNELS
     */
    public static byte getMaxChannels() {
        return MAX_CHANNELS;
    }
    
    /**
     * This method opens the available channel and returns the channel ID
     * 
     * @param  interfaceID
     * @return byte channelID
     */
    public static byte openAvailableChannel(byte interfaceID) {
       if (interfaceID == 0) { 
            // Starts at 1 because channel 0 is the basic channel opened in init. For the contact
            // interface the returned id is the array index itself.
            for (int i = 1; i < MAX_CHANNELS; i++) {
                if (!(logicChannel[i].isChannelOpen())) {
                    logicChannel[i].openChannel();
                    return (byte)i;
                }
            }   
        } else {
            // Starts at the slot of contactless channel 0. init opens that slot, so it is only
            // handed out again if that channel was closed since. The returned id is relative to
            // the interface.
            for (int i = CONTACTLESS_OFFSET; i < ARRAY_SIZE; i++) {
                if (!(logicChannel[i].isChannelOpen())) {
                    logicChannel[i].openChannel();
                    return (byte)(i - CONTACTLESS_OFFSET);
                }
            }               
        }
       // -1 tells the caller that every channel of the interface is open.
       return -1; // no available channel
    }
}
