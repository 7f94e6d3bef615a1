package testapplets.beta;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.MultiSelectable;
import javacard.framework.Shareable;

/**
 * A multiselectable test applet that counts its selections and shares itself with any client.
 * It registers with register(), so under the AID it is installed with.
 */
public class Counter extends Applet implements MultiSelectable, Shareable {

    private byte selections;
    /** What the last select(boolean) or deselect(boolean) was told, 2 after a plain one. */
    private byte lastFlag = 2;
    private final short[] counter = JCSystem.makeTransientShortArray((short) 1, JCSystem.CLEAR_ON_DESELECT);
    private AID lastClient;

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new Counter().register();
    }

    public boolean select() {
        selections++;
        lastFlag = 2;
        return true;
    }

    public boolean select(boolean appInstAlreadyActive) {
        selections++;
        lastFlag = (byte) (appInstAlreadyActive ? 1 : 0);
        return true;
    }

    public void deselect(boolean appInstStillActive) {
        lastFlag = (byte) (appInstStillActive ? 1 : 0);
    }

    public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
        // runs in this applet's context, called from the client's
        lastClient = clientAID.equals(JCSystem.getPreviousContextAID()) ? clientAID : null;
        byte[] own = {(byte) 0xA0, 0, 0, 0, 0x62, 2};
        return parameter == 7 && JCSystem.getAID().equals(own, (short) 0, (byte) 6) ? this : null;
    }

    public void process(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        if (selectingApplet()) {
            return;
        }
        if (buffer[ISO7816.OFFSET_INS] != 0x01) {
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
        counter[0]++;
        buffer[0] = selections;
        buffer[1] = lastFlag;
        buffer[2] = (byte) counter[0];
        buffer[3] = JCSystem.isTransient(counter);
        short n = 4;
        if (lastClient != null) {
            n += lastClient.getBytes(buffer, n);
        }
        apdu.setOutgoingAndSend((short) 0, n);
    }
}
