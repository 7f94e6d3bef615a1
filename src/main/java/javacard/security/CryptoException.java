package javacard.security;

import javacard.framework.CardRuntimeException;

/**
 * Thrown by the crypto helpers.
 */
public class CryptoException extends CardRuntimeException {

    /** An argument has a value that is not allowed. */
    public static final short ILLEGAL_VALUE = 1;
    /** The algorithm is not supported. */
    public static final short NO_SUCH_ALGORITHM = 3;
    /** The operation is not allowed in the current state. */
    public static final short ILLEGAL_USE = 5;

    public CryptoException(short reason) {
        super(reason);
    }

    public static void throwIt(short reason) {
        throw new CryptoException(reason);
    }
}
