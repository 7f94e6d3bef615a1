package javacard.framework;

/**
 * The card runtime's loop: installs the applets, then receives each command and hands it on.
 */
public class Dispatcher {

    protected static Dispatcher theDispatcher;

    public static void main() {
        throw new UnsupportedOperationException("card runtime");
    }

    protected void selectAPDU(APDU theAPDU) {
        throw new UnsupportedOperationException("card runtime");
    }

    protected void undoReceive() {
        throw new UnsupportedOperationException("card runtime");
    }
}
