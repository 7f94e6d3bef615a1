package com.sun.javacard.impl;

import javacard.framework.AID;
import javacard.framework.Shareable;

/**
 * Privileged services that JCSystem asks of the runtime.
 */
public class PrivAccess {

    public AID getAID(byte appletId) {
        throw new UnsupportedOperationException("card runtime");
    }

    public AID getAID(byte[] buffer, short offset, byte length) {
        throw new UnsupportedOperationException("card runtime");
    }

    public static byte getCurrentAppID() {
        throw new UnsupportedOperationException("card runtime");
    }

    public Shareable getSharedObject(AID serverAID, byte parameter) {
        throw new UnsupportedOperationException("card runtime");
    }
}
