/*
 * Stands in for a user's applet: the sample that the README's example installs and talks to.
 */
package sample;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

/**
 * INS 10 answers "Hello"; INS 20 keeps the command data as a name; INS 30 answers the name.
 */
public class HelloApplet extends Applet {

    private static final byte[] HELLO = {'H', 'e', 'l', 'l', 'o'};

    private final byte[] name = new byte[64];
    private short nameLength;

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new HelloApplet().register(bArray, (short) (bOffset + 1), bArray[bOffset]);
    }

    public void process(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        if (selectingApplet()) {
            return;
        }
        switch (buffer[ISO7816.OFFSET_INS]) {
        case 0x10:
            Util.arrayCopy(HELLO, (short) 0, buffer, (short) 0, (short) HELLO.length);
            apdu.setOutgoingAndSend((short) 0, (short) HELLO.length);
            return;
        case 0x20:
            short n = apdu.setIncomingAndReceive();
            if (n > name.length) {
                ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
            }
            nameLength = Util.arrayCopy(buffer, ISO7816.OFFSET_CDATA, name, (short) 0, n);
            return;
        case 0x30:
            apdu.setOutgoing();
            apdu.setOutgoingLength(nameLength);
            apdu.sendBytesLong(name, (short) 0, nameLength);
            return;
        default:
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
    }
}
