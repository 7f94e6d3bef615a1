package javacard.framework;

/**
 * The root of the runtime exceptions that the card API throws; each carries a reason code.
 */
public class CardRuntimeException extends RuntimeException {

    private short reason;

    public CardRuntimeException(short reason) {
        this.reason = reason;
    }

    public short getReason() {
        return reason;
    }

    public static void throwIt(short reason) throws CardRuntimeException {
        throw new CardRuntimeException(reason);
    }
}
