package com.sun.javacard.impl;

/**
 * The installed applets.
 */
public class AppletMgr {

    /** True while an applet's install method runs; JCSystem's transaction calls do nothing then. */
    public static boolean installTransactionFlag = false;
}
