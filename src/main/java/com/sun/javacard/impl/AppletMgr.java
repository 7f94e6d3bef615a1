package com.sun.javacard.impl;

import javacard.framework.AID;
import javacard.framework.Applet;

/**
 * The installed applets, by applet id: the low nibble of an applet's context.
 */
public class AppletMgr {

    /** True while an applet's install method runs; JCSystem's transaction calls do nothing then. */
    public static boolean installTransactionFlag = false;

    /** The AID of the applet being installed, which Applet.register() takes. */
    public static AID installingAID;

    public static final Applet[] applets = new Applet[16];
    public static final AID[] aids = new AID[16];
    public static final byte[] contexts = new byte[16];

    /** Registers an applet in the current context, which is its own while it is installed. */
    public static void register(Applet applet, AID aid) {
        byte context = NativeMethods.getCurrentContext();
        int id = context & 0x0F;
        applets[id] = applet;
        aids[id] = aid;
        contexts[id] = context;
    }

    /** The id of the applet whose AID is these bytes, or -1. */
    public static byte find(byte[] buffer, short offset, byte length) {
        for (byte id = 0; id < aids.length; id++) {
            if (aids[id] != null && aids[id].equals(buffer, offset, length)) {
                return id;
            }
        }
        return -1;
    }
}
