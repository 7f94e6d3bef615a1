/*
 * Dispatches on the INS byte so that tests can drive each APDU case, status word, transaction,
 * context and transient-array feature of the runtime and check the answers byte by byte. Data
 * received for INS 30, 40 and 0xA4 is kept in a field and echoed from there. Its AID comes from
 * the length-prefixed bytes at the start of its install parameters.
 */
package testapplets.alpha;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.TransactionException;
import javacard.framework.Util;

/**
 * A test applet that answers by INS. It registers with the AID in its install parameters; one
 * whose AID ends in 0x0F refuses to be selected.
 */
public class Echo extends Applet implements Shareable {

    /**
     * Holds the command data last received by INS 30, 40 or 0xA4, and dataLength gives its size.
     */
    private final byte[] data = new byte[256];
    private short dataLength;
    /**
     * Made during install, unlike madeInProcess, so INS 91 can compare the two after a deselect.
     */
    private final byte[] madeAtInstall = JCSystem.makeTransientByteArray((short) 1, JCSystem.CLEAR_ON_DESELECT);
    private byte[] madeInProcess;
    private final boolean refuses;

    /**
     * bLength here is the AID length. For the parameters 05 A0 00 00 00 0F, the byte at bOffset +
     * 5 is the AID's last byte 0F, so the applet refuses to be selected.
     */
    private Echo(byte[] bArray, short bOffset, byte bLength) {
        refuses = bArray[bOffset + bLength] == 0x0F;
        register(bArray, (short) (bOffset + 1), bArray[bOffset]);
    }

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        // Passes the AID length from bArray[bOffset] as bLength, not install's own bLength.
        new Echo(bArray, bOffset, bArray[bOffset]);
    }

    /**
     * Returning false makes the selection fail.
     */
    public boolean select() {
        return !refuses;
    }

    public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
        return this;
    }

    public void process(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        // The SELECT that chose this applet gets no data and 9000.
        if (selectingApplet()) {
            return;
        }
        switch (buffer[ISO7816.OFFSET_INS]) {
        case 0x10: // case 1
            return;
        case 0x20: // case 2: Le bytes 0, 1, 2, ... in chunks
            // Sends Le bytes in chunks of at most 100, reusing buffer offset 0. Le 255 gives
            // chunks of 100, 100 and 55, and the byte cast makes 256 bytes run 0 to 255.
            short le = apdu.setOutgoing();
            apdu.setOutgoingLength(le);
            for (short sent = 0; sent < le; ) {
                short n = (short) Math.min(le - sent, 100);
                for (short i = 0; i < n; i++) {
                    buffer[i] = (byte) (sent + i);
                }
                apdu.sendBytes((short) 0, n);
                sent += n;
            }
            return;
        case 0x30: // case 3: keep the data
        case 0x40: // case 4: echo the data
        case (byte) 0xA4: // a SELECT for no applet's AID comes here: echo its data
            dataLength = 0;
            // setIncomingAndReceive gives the first chunk, then receiveBytes is called until it
            // returns 0. Each chunk is appended to data.
            for (short n = apdu.setIncomingAndReceive(); n > 0; n = apdu.receiveBytes(ISO7816.OFFSET_CDATA)) {
                Util.arrayCopy(buffer, ISO7816.OFFSET_CDATA, data, dataLength, n);
                dataLength += n;
            }
            if (buffer[ISO7816.OFFSET_INS] != 0x30) {
                apdu.setOutgoing();
                apdu.setOutgoingLength(dataLength);
                apdu.sendBytesLong(data, (short) 0, dataLength);
            }
            return;
        case 0x50:
            // The mask stops P2's sign from spreading into the high byte: P1 6A and P2 82 give
            // 0x6A82. throwIt always throws, so control never reaches case 0x51.
            ISOException.throwIt((short) ((buffer[ISO7816.OFFSET_P1] << 8) | (buffer[ISO7816.OFFSET_P2] & 0xFF)));
        case 0x51:
            throw new IllegalStateException();
        case 0x60: // a nested transaction, left open
            // The outer transaction stays open. The SW is 0x6400 ORed with the
            // TransactionException's reason, from the inner begin.
            JCSystem.beginTransaction();
            try {
                JCSystem.beginTransaction();
            } catch (TransactionException e) {
                ISOException.throwIt((short) (0x6400 | e.getReason()));
            }
            return;
        case 0x61:
            buffer[0] = JCSystem.getTransactionDepth();
            apdu.setOutgoingAndSend((short) 0, (short) 1);
            return;
        // The answer holds the channel byte, this applet's AID (its length comes from getBytes),
        // then three flag bytes. With a 6-byte AID, that is 1 + 6 + 3 = 10 bytes.
        case (byte) 0x80: // channel, own AID, then for the AID in the data: looked up, active, shared
            byte length = (byte) apdu.setIncomingAndReceive();
            AID known = JCSystem.lookupAID(buffer, ISO7816.OFFSET_CDATA, length);
            boolean active = known != null && JCSystem.isAppletActive(known);
            AID server = new AID(buffer, ISO7816.OFFSET_CDATA, length);
            // Counter shares itself only when it is asked with parameter 7.
            boolean shared = JCSystem.getAppletShareableInterfaceObject(server, (byte) 7) != null;
            buffer[0] = JCSystem.getAssignedChannel();
            short at = (short) (1 + JCSystem.getAID().getBytes(buffer, (short) 1));
            buffer[at++] = (byte) (known != null ? 1 : 0);
            buffer[at++] = (byte) (active ? 1 : 0);
            buffer[at++] = (byte) (shared ? 1 : 0);
            apdu.setOutgoingAndSend((short) 0, at);
            return;
        case (byte) 0x90: // write P1 into the transient arrays, making one the first time
            // Created lazily on the first INS 90, so INS 91 answers 0 in its second byte until
            // then.
            if (madeInProcess == null) {
                madeInProcess = JCSystem.makeTransientByteArray((short) 1, JCSystem.CLEAR_ON_DESELECT);
            }
            madeAtInstall[0] = buffer[ISO7816.OFFSET_P1];
            madeInProcess[0] = buffer[ISO7816.OFFSET_P1];
            return;
        case (byte) 0x91:
            buffer[0] = madeAtInstall[0];
            buffer[1] = madeInProcess == null ? 0 : madeInProcess[0];
            apdu.setOutgoingAndSend((short) 0, (short) 2);
            return;
        case (byte) 0x95:
            // The protocol, the NAD and both block sizes are each cast to one byte.
            APDU.waitExtension();
            buffer[0] = APDU.getProtocol();
            buffer[1] = apdu.getNAD();
            buffer[2] = (byte) APDU.getInBlockSize();
            buffer[3] = (byte) APDU.getOutBlockSize();
            apdu.setOutgoingAndSend((short) 0, (short) 4);
            return;
        default:
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
    }
}
