package com.sun.javacard.apduio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The card side of T=0 over a byte stream (ISO 7816-3 TPDUs). Each call returns 0 on success
 * and a non-zero value on failure. The terminal closing the stream is a power down: the
 * listeners get powerDown.
 */
public class ServerT0Protocol {

    private static final int FAILED = -1;

    private final InputStream in;
    private final OutputStream out;
    private final List<CadServerListener> listeners = new ArrayList<>();

    public ServerT0Protocol(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public void addCadServerListener(CadServerListener l) {
        listeners.add(l);
    }

    /** Sends the ATR, which is the power up: the listeners get powerUp. */
    public void sendATR(byte[] atr) {
        try {
            out.write(atr);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (CadServerListener l : listeners) {
            l.powerUp(new CadEvent(this));
        }
    }

    /** Reads a 5-byte command header into buf[0..5). */
    public int t0RcvCommand(byte[] buf) {
        return read(buf, 0, 5);
    }

    /** Sends SW1 SW2 of status, then reads the next 5-byte command header into buf[0..5). */
    public int t0SndStatusRcvCommand(byte[] buf, short status) {
        return write(new byte[] {(byte) (status >> 8), (byte) status}, buf, 0, 0) != 0 ? FAILED : read(buf, 0, 5);
    }

    /** Sends the procedure byte, then reads len data bytes into buf at off. */
    public int t0RcvData(byte[] buf, short off, short len, byte procByte) {
        return write(new byte[] {procByte}, buf, 0, 0) != 0 ? FAILED : read(buf, off, len);
    }

    /** Sends the procedure byte, then len bytes of buf from off. */
    public int t0SndData(byte[] buf, short off, short len, byte procByte) {
        return write(new byte[] {procByte}, buf, off, len);
    }

    /** Sends len bytes of buf from off with no procedure byte. */
    public int t0SndData(byte[] buf, short off, short len) {
        return write(new byte[0], buf, off, len);
    }

    /** Sends head, then len bytes of buf from off. */
    private int write(byte[] head, byte[] buf, int off, int len) {
        try {
            out.write(head);
            out.write(buf, off, len);
            out.flush();
            return 0;
        } catch (IOException e) {
            return FAILED;
        }
    }

    /**
     * Reads len bytes into buf at off. The terminal gone (end of stream, or the connection
     * broken) is the power down.
     */
    private int read(byte[] buf, int off, int len) {
        try {
            for (int n; len > 0; off += n, len -= n) {
                if ((n = in.read(buf, off, len)) < 0) {
                    throw new EOFException();
                }
            }
            return 0;
        } catch (IOException e) {
            for (CadServerListener l : listeners) {
                l.powerDown(new CadEvent(this));
            }
            return FAILED;
        }
    }
}
