package com.sun.javacard.crypto;

import java.security.SecureRandom;

import javacard.security.RandomData;

/**
 * The ALG_SECURE_RANDOM generator: each call fills the range through
 * SecurityNativeMethods.generateRandomData with a seed fresh from SecureRandom.
 */
public class RandomDataImpl extends RandomData {

    private static final SecureRandom SEED_SOURCE = new SecureRandom();

    public void generateData(byte[] buffer, short offset, short length) {
        byte[] seed = new byte[32];
        SEED_SOURCE.nextBytes(seed);
        SecurityNativeMethods.generateRandomData(buffer, offset, length, seed, (short) 0, (short) seed.length);
    }
}
