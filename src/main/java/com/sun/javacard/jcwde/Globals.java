/*
 * Holds process-wide constants and static state: version numbers, the default port Main uses when
 * -p is absent, a debug flag, counters, the line separator and the message bundle.
 */
package com.sun.javacard.jcwde;

import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Collect together globals in one class.
 *
 */
public class Globals {

    public final static int MAJOR_VERSION = 0;
    public final static int MINOR_VERSION = 18;

    public final static int DEFAULT_PORT = 9025;

    public static boolean debug = false;
    public static int errors   = 0;
    public static int warnings = 0;

    public static String eol = System.getProperty("line.separator", "\n");

    /**
     * Loaded during class initialisation, so a missing bundle makes getBundle throw
     * MissingResourceException on first use of Globals.
     */
    public static ResourceBundle _messages =
            PropertyResourceBundle.getBundle(
                    "com/sun/javacard/jcwde/MessagesBundle");
}
