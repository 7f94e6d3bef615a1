package com.sun.javacard.apduio;

import java.net.Socket;

/**
 * The card side of T=1 (ISO 7816-3 blocks NAD PCB LEN INF LRC) on two interfaces: the contacted
 * one (interface 0, the socket given here) and the contactless one (interface 1, given later by
 * setContactlessSocket). IFSC and IFSD start at 32.
 */
public class CadT1Dual {

    public CadT1Dual(Socket contacted) {
        throw new UnsupportedOperationException("transport");
    }

    public void setContactedATR(byte[] atr) {
        throw new UnsupportedOperationException("transport");
    }

    public void setContactlessATR(byte[] atr) {
        throw new UnsupportedOperationException("transport");
    }

    public void setContactlessSocket(Socket sock) {
        throw new UnsupportedOperationException("transport");
    }

    public void addCadServerListener(CadServerListener l) {
        throw new UnsupportedOperationException("transport");
    }

    /**
     * Makes the next I-block's INF the current one: the rest of the current block if any is left,
     * else the next I-block from whichever interface sends first (acknowledging the previous one
     * with an R-block when it was chained). That interface becomes the active one. 0, or a negative
     * value when no block could be had.
     */
    public short t1RcvBlock(byte[] buf, short[] len, short off, short limit) throws T1Exception {
        throw new UnsupportedOperationException("transport");
    }

    /** Copies at most limit bytes of the current block into buf at off; len[0] is the count. */
    public static void placeDataInBuffer(CadT1Dual cad, byte[] buf, short[] len, short off, short limit) {
        throw new UnsupportedOperationException("transport");
    }

    /**
     * Consumes the rest of the current block: len[0] is its count; when it is the last block and
     * it ends one byte past expected, that byte is the Le (0 meaning 256) in len[1], else len[1]
     * is -1.
     */
    public static void discardIncomingGetLe(CadT1Dual cad, short[] len, short expected, short received) {
        throw new UnsupportedOperationException("transport");
    }

    /**
     * Sends len bytes of buf from off as an I-block to the active interface, chained unless it is
     * the last; a chained block waits for the terminal's R-block. 0 on success.
     */
    public short t1SndBlockRcvAck(byte[] buf, short off, short len, boolean isLastBlock,
                                  boolean switchInterfaces) throws T1Exception {
        throw new UnsupportedOperationException("transport");
    }

    /** Sends an ABORT request and waits for the response. */
    public boolean t1Abort() throws T1Exception {
        throw new UnsupportedOperationException("transport");
    }

    /** Sends a WTX request and waits for the response. */
    public boolean t1Wait() throws T1Exception {
        throw new UnsupportedOperationException("transport");
    }

    /** The NAD of the last block received. */
    public static byte t1GetNAD() {
        throw new UnsupportedOperationException("transport");
    }

    /** True when the current block is the last of its chain and none of it is left. */
    public boolean t1LastBlockReceived() {
        throw new UnsupportedOperationException("transport");
    }

    public short t1GetIFSC() {
        throw new UnsupportedOperationException("transport");
    }

    public short t1GetIFSD() {
        throw new UnsupportedOperationException("transport");
    }

    public byte getActiveInterface() {
        throw new UnsupportedOperationException("transport");
    }

    /** The contactless interface's power up (1) or down (2), reported once; 0 for none. */
    public byte getSecondaryInterfaceEvent() {
        throw new UnsupportedOperationException("transport");
    }
}
