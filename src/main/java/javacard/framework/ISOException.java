package javacard.framework;

/**
 * Thrown by an applet to answer the command with the status word that is its reason.
 */
public class ISOException extends CardRuntimeException {

    public ISOException(short sw) {
        super(sw);
    }

    public static void throwIt(short sw) throws ISOException {
        throw new ISOException(sw);
    }
}
