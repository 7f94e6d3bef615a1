package javacard.framework;

/**
 * Thrown when a transaction is begun inside another or ended outside one.
 */
public class TransactionException extends CardRuntimeException {

    /** beginTransaction was called while a transaction was in progress. */
    public static final short IN_PROGRESS = 1;
    /** commitTransaction or abortTransaction was called with no transaction in progress. */
    public static final short NOT_IN_PROGRESS = 2;

    public TransactionException(short reason) {
        super(reason);
    }

    public static void throwIt(short reason) throws TransactionException {
        throw new TransactionException(reason);
    }
}
