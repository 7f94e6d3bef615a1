package com.sun.javacard.impl;

import javacard.framework.AID;

/**
 * One package: the AIDs of its applets and the addresses of their install methods.
 */
public class PackageEntry {

    public AID[] appletAIDs;
    public short[] installMethodAddresses;
    public byte appletCount;

    /**
     * The simulator keeps no package AID, version or flags: MaskedApplets passes null and zeros.
     */
    public PackageEntry(AID packageAID, byte majorVersion, byte minorVersion, byte flags) {
    }

    public void initializeAppletArray(byte count) {
        appletAIDs = new AID[count];
        installMethodAddresses = new short[count];
        appletCount = 0;
    }

    public void addAppletInfo(AID aid, short installMethodAddress) {
        appletAIDs[appletCount] = aid;
        installMethodAddresses[appletCount] = installMethodAddress;
        appletCount++;
    }
}
