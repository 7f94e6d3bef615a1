package javacard.framework;

import com.sun.javacard.impl.NativeMethods;

/**
 * The command being processed and the way to answer it. The command comes in through
 * NativeMethods in T=0 or T=1; the response an applet sends is kept here and goes out with the
 * status word when the command is complete: in T=0 straight for a case 2 command and by 61xx and
 * GET RESPONSE for a case 4 one, in T=1 in blocks of at most IFSD bytes.
 */
public final class APDU {

    /** Procedure byte choice for NativeMethods.t0SndData: the INS byte. */
    private static final byte ACK_INS = 0x01;

    /** Le when the command gives none, or gives 00. */
    private static final short MAX_LE = 256;

    private final byte[] buffer;

    /** The response data the applet sent, with room for the status word after it. */
    private final byte[] response = new byte[MAX_LE + 2];
    private short responseLength;

    private boolean t0;
    private boolean firstCommand = true;
    /** The header's P3 and CLA as received, before the applet may change the buffer. */
    private short p3;
    private byte cla;
    /** Nc, the data bytes received so far, and Ne. */
    private short lc;
    private short received;
    private short le;
    /** T=0: data came in, so P3 was Lc and the response goes by GET RESPONSE. */
    private boolean t0DataIn;
    /** Bytes of data the dispatcher received and gave back with undoReceive. */
    private short undone;

    APDU() {
        buffer = NativeMethods.initAPDUBuffer();
    }

    public byte[] getBuffer() {
        return buffer;
    }

    private static boolean isT0() {
        return getProtocol() == 0;
    }

    /** The protocol of the interface the command came from. */
    public static byte getProtocol() {
        return NativeMethods.getCommProtocol(NativeMethods.getActiveInterface());
    }

    /** IFSC in T=1; T=0 takes data one byte at a time. */
    public static short getInBlockSize() {
        return isT0() ? 1 : NativeMethods.t1GetIFSC();
    }

    /** IFSD in T=1; T=0 sends the whole response at once. */
    public static short getOutBlockSize() {
        return isT0() ? (short) (MAX_LE + 2) : NativeMethods.t1GetIFSD();
    }

    /** The NAD of the command's block in T=1, 0 in T=0. */
    public byte getNAD() {
        return isT0() ? 0 : NativeMethods.t1GetNAD();
    }

    /** Asks the terminal for more time. */
    public static void waitExtension() {
        if (isT0()) {
            NativeMethods.t0Wait();
        } else {
            NativeMethods.t1Wait();
        }
    }

    /** Receives the command data into the buffer at OFFSET_CDATA; the count of bytes read. */
    public short setIncomingAndReceive() {
        return receiveBytes(ISO7816.OFFSET_CDATA);
    }

    /** Receives as much of the rest of the command data as fits at bOff; the count of bytes read. */
    public short receiveBytes(short bOff) {
        if (undone != 0) {
            short n = undone;
            undone = 0;
            return n;
        }
        short want = (short) Math.min(buffer.length - bOff, lc - received);
        short got = 0;
        if (t0) {
            if (want > 0) {
                t0DataIn = true;
                got = NativeMethods.t0RcvData(bOff);
                if (got < 0) {
                    return 0;
                }
                NativeMethods.t0CopyToAPDUBuffer(bOff, got);
            }
        } else {
            while (got < want && !NativeMethods.t1LastBlockReceived()) {
                short n = NativeMethods.t1RcvBlock((short) (bOff + got), (short) (want - got));
                if (n < 0) {
                    break;
                }
                got += n;
            }
        }
        received += got;
        return got;
    }

    /** Starts the response; returns Le, 256 where the command gives none. */
    public short setOutgoing() {
        if (t0) {
            return t0DataIn ? MAX_LE : le;
        }
        if (!NativeMethods.t1LastBlockReceived()) {
            short r = NativeMethods.t1RcvAndDiscardData(lc, received);
            received = lc;
            le = r > 0 ? r : MAX_LE;
        }
        return le;
    }

    /** The response is kept here until the command completes, so its length is what was sent. */
    public void setOutgoingLength(short len) {
    }

    public void sendBytes(short bOff, short len) {
        sendBytesLong(buffer, bOff, len);
    }

    public void sendBytesLong(byte[] outData, short bOff, short len) {
        System.arraycopy(outData, bOff, response, responseLength, len);
        responseLength += len;
    }

    public void setOutgoingAndSend(short bOff, short len) {
        setOutgoing();
        setOutgoingLength(len);
        sendBytes(bOff, len);
    }

    /** The logical channel that CLA names: 0 to 3 first interindustry, 4 to 19 further. */
    byte getChannel() {
        return (byte) ((cla & 0x40) == 0 ? cla & 0x03 : 4 + (cla & 0x0F));
    }

    /** Gives back the data received so far, for the next setIncomingAndReceive. */
    void undoReceive() {
        undone = received;
    }

    /**
     * Receives the next command header into the buffer; the status of the previous command goes
     * out first in T=0. Returns the header's length, or -1 when no command can be had.
     */
    short receiveCommand() {
        t0 = NativeMethods.getCommProtocol((byte) 0) == 0;
        responseLength = 0;
        received = 0;
        undone = 0;
        t0DataIn = false;
        short n = 5;
        if (t0) {
            short status = firstCommand ? NativeMethods.t0RcvCommand() : NativeMethods.t0SndStatusRcvCommand();
            firstCommand = false;
            if (status != 0) {
                return -1;
            }
            NativeMethods.t0CopyToAPDUBuffer((short) 0, n);
        } else {
            n = NativeMethods.t1RcvBlock((short) 0, n);
            if (n == 4) {
                // case 1: no P3
                buffer[ISO7816.OFFSET_LC] = 0;
            }
        }
        cla = buffer[ISO7816.OFFSET_CLA];
        p3 = (short) (buffer[ISO7816.OFFSET_LC] & 0xFF);
        lc = 0;
        le = MAX_LE;
        if (t0 || n == 5 && NativeMethods.t1LastBlockReceived()) {
            // in T=0, P3 is Lc if the applet receives data, else Le; in T=1 a 5-byte command is case 2
            lc = t0 ? p3 : 0;
            le = p3 == 0 ? MAX_LE : p3;
        } else if (n == 5) {
            // case 3 or 4: the Le, if any, follows the data
            lc = p3;
        }
        return n;
    }

    /** Sends the response kept here and the status word. */
    void complete(short sw) {
        if (t0) {
            if (responseLength == 0) {
                NativeMethods.t0SetStatus(sw);
            } else if (!t0DataIn) {
                if (responseLength != (p3 == 0 ? MAX_LE : p3)) {
                    NativeMethods.t0SetStatus((short) (0x6C00 | (responseLength & 0xFF)));
                } else {
                    NativeMethods.t0SndData(response, (short) 0, responseLength, ACK_INS);
                    NativeMethods.t0SetStatus(sw);
                }
            } else {
                for (short off = 0; off < responseLength; ) {
                    short left = (short) (responseLength - off);
                    NativeMethods.t0SetStatus((short) (0x6100 | (left & 0xFF)));
                    short getLe = NativeMethods.t0SndGetResponse(getChannel());
                    if (getLe < 0) {
                        // not a GET RESPONSE: that command is the next one
                        return;
                    }
                    short n = (short) Math.min(getLe == 0 ? MAX_LE : getLe, left);
                    NativeMethods.t0SndData(response, off, n, ACK_INS);
                    off += n;
                }
                NativeMethods.t0SetStatus(sw);
            }
            return;
        }
        if (!NativeMethods.t1LastBlockReceived()) {
            NativeMethods.t1RcvAndDiscardData(lc, received);
        }
        response[responseLength] = (byte) (sw >> 8);
        response[responseLength + 1] = (byte) sw;
        short total = (short) (responseLength + 2);
        short max = (short) Math.min(NativeMethods.t1GetIFSD(), buffer.length);
        for (short off = 0; off < total; ) {
            short n = (short) Math.min(max, total - off);
            System.arraycopy(response, off, buffer, 0, n);
            off += n;
            if (NativeMethods.t1SndBlockRcvAck((short) 0, n, off == total, false) != 0) {
                return;
            }
        }
    }
}
