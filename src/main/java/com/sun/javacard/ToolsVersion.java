package com.sun.javacard;

import com.sun.javacard.jcwde.Globals;

/**
 * Names and versions that the tools print in their banners.
 */
public class ToolsVersion {

    /** The tool number of the card simulator. */
    private static final int SIMULATOR = 9;

    public static String getProductName() {
        return "Security";
    }

    public static String getToolName(int tool) {
        return tool == SIMULATOR ? "Card Simulator" : "Tool " + tool;
    }

    public static String getVersionString() {
        return "Version";
    }

    public static String getVersion(int tool) {
        return Globals.MAJOR_VERSION + "." + Globals.MINOR_VERSION;
    }

    public static String getCopyrightBanner() {
        return "Copyright (c) the Security developers. All rights reserved.";
    }
}
