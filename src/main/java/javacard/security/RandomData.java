package javacard.security;

/**
 * A source of random bytes.
 */
public abstract class RandomData {

    public static final byte ALG_SECURE_RANDOM = 2;

    public static RandomData getInstance(byte algorithm) throws CryptoException {
        throw new UnsupportedOperationException("crypto helpers");
    }

    public abstract void generateData(byte[] buffer, short offset, short length) throws CryptoException;
}
