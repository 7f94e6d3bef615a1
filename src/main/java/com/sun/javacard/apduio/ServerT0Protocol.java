package com.sun.javacard.apduio;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The card side of T=0 over a byte stream (ISO 7816-3 TPDUs). Each call returns 0 on success
 * and a non-zero value on failure. The terminal closing the stream is a power down: the
 * listeners get powerDown.
 */
public class ServerT0Protocol {

    public ServerT0Protocol(InputStream in, OutputStream out) {
        throw new UnsupportedOperationException("transport");
    }

    public void addCadServerListener(CadServerListener l) {
        throw new UnsupportedOperationException("transport");
    }

    /** Sends the ATR, which is the power up: the listeners get powerUp. */
    public void sendATR(byte[] atr) {
        throw new UnsupportedOperationException("transport");
    }

    /** Reads a 5-byte command header into buf[0..5). */
    public int t0RcvCommand(byte[] buf) {
        throw new UnsupportedOperationException("transport");
    }

    /** Sends SW1 SW2 of status, then reads the next 5-byte command header into buf[0..5). */
    public int t0SndStatusRcvCommand(byte[] buf, short status) {
        throw new UnsupportedOperationException("transport");
    }

    /** Sends the procedure byte, then reads len data bytes into buf at off. */
    public int t0RcvData(byte[] buf, short off, short len, byte procByte) {
        throw new UnsupportedOperationException("transport");
    }

    /** Sends the procedure byte, then len bytes of buf from off. */
    public int t0SndData(byte[] buf, short off, short len, byte procByte) {
        throw new UnsupportedOperationException("transport");
    }

    /** Sends len bytes of buf from off with no procedure byte. */
    public int t0SndData(byte[] buf, short off, short len) {
        throw new UnsupportedOperationException("transport");
    }
}
