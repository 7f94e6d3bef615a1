package javacard.security;

/**
 * A source of random bytes.
 */
public abstract class RandomData {

    public static final byte ALG_SECURE_RANDOM = 2;

    /** Returns a generator for ALG_SECURE_RANDOM; another algorithm throws NO_SUCH_ALGORITHM. */
    public static RandomData getInstance(byte algorithm) throws CryptoException {
        if (algorithm != ALG_SECURE_RANDOM) {
            CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        }
        return new com.sun.javacard.crypto.RandomDataImpl();
    }

    public abstract void generateData(byte[] buffer, short offset, short length) throws CryptoException;
}
