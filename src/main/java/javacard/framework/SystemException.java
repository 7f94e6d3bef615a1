package javacard.framework;

/**
 * Thrown by JCSystem and the simulator's system services.
 */
public class SystemException extends CardRuntimeException {

    /** An argument has a value that is not allowed. */
    public static final short ILLEGAL_VALUE = 1;
    /** The object is already a transient array. */
    public static final short ILLEGAL_TRANSIENT = 3;

    public SystemException(short reason) {
        super(reason);
    }

    public static void throwIt(short reason) throws SystemException {
        throw new SystemException(reason);
    }
}
