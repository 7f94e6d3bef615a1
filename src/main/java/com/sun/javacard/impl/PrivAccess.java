package com.sun.javacard.impl;

import com.sun.javacard.jcwde.SimChannelManager;
import com.sun.javacard.jcwde.SimPrivAccess;

import javacard.framework.AID;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;

/**
 * Privileged services that JCSystem asks of the runtime.
 */
public class PrivAccess {

    /** The AID of the applet with this id, or null. */
    public AID getAID(byte appletId) {
        return AppletMgr.aids[appletId & 0x0F];
    }

    /** The AID object of the installed applet whose AID is these bytes, or null. */
    public AID getAID(byte[] buffer, short offset, byte length) {
        byte id = AppletMgr.find(buffer, offset, length);
        return id < 0 ? null : AppletMgr.aids[id];
    }

    /** The id of the applet whose context is current. */
    public static byte getCurrentAppID() {
        return (byte) (NativeMethods.getCurrentContext() & 0x0F);
    }

    /**
     * Asks the server applet, in its own context, for the object it shares with the calling
     * applet; null for an AID no applet has or when the server's package may not be reached now.
     */
    public Shareable getSharedObject(AID serverAID, byte parameter) {
        for (byte id = 0; id < AppletMgr.aids.length; id++) {
            if (serverAID.equals(AppletMgr.aids[id])) {
                byte serverContext = AppletMgr.contexts[id];
                if (!SimChannelManager.isShareableAccessAllowed(serverContext)) {
                    return null;
                }
                AID client = JCSystem.getAID();
                byte callerContext = NativeMethods.getCurrentContext();
                SimPrivAccess.setCurrentContext(serverContext);
                try {
                    return AppletMgr.applets[id].getShareableInterfaceObject(client, parameter);
                } finally {
                    SimPrivAccess.setCurrentContext(callerContext);
                }
            }
        }
        return null;
    }
}
