/*
 * Each test queues terminal bytes on one socket end before calling the card-side protocol method
 * on the other, then reads back exactly the bytes the card should have sent. Because queued bytes
 * are consumed in the order written, one thread can script whole exchanges, retransmissions and
 * S-blocks included. The test object registers itself as listener, so ups and downs count the
 * power events the protocol objects report. Blocks are built by block, put and expect, which
 * compute the LRC the same way.
 */
package com.sun.javacard.apduio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The card side of T=0 and T=1 over loopback sockets, the test playing the terminal with raw bytes. */
public class TransportTest implements CadServerListener {

    private static final byte[] ATR0 = {0x3B, (byte) 0xF0, 0x11, 0x00, (byte) 0xFF, 0x00};
    private static final byte[] ATR1 = {0x3B, (byte) 0xF0, 0x11, 0x00, (byte) 0xFF, 0x01};

    private ServerSocket server;
    private Socket term;
    private Socket card;
    private int ups;
    private int downs;

    public void powerUp(CadEvent evt) {
        ups++;
    }

    public void powerDown(CadEvent evt) {
        downs++;
    }

    /**
     * The terminal connects before accept is called; the connection waits in the server's backlog,
     * so one thread can set up both ends.
     */
    @Before
    public void connect() throws IOException {
        server = new ServerSocket(0);
        term = connect(server);
        card = server.accept();
    }

    @After
    public void close() throws IOException {
        term.close();
        card.close();
        server.close();
    }

    @Test(timeout = 10000)
    public void t0ExchangeAndPowerDown() throws Exception {
        ServerT0Protocol t0 = new ServerT0Protocol(card.getInputStream(), card.getOutputStream());
        t0.addCadServerListener(this);
        t0.sendATR(ATR0);
        assertArrayEquals(ATR0, read(term, 6));
        assertEquals(1, ups);

        byte[] buf = new byte[10];
        // Both commands are written at once: a header with Lc 3 and its three data bytes, then the
        // next command's five-byte header, which t0SndStatusRcvCommand reads later.
        term.getOutputStream().write(bytes(0x80, 0x10, 0, 0, 3, 0xAA, 0xBB, 0xCC, 0x00, 0xCA, 0, 0, 2));
        assertEquals(0, t0.t0RcvCommand(buf));
        // The procedure byte 0xEF is the complement of INS 0x10 and takes one byte; 0x10, INS
        // itself, takes the remaining two.
        assertEquals(0, t0.t0RcvData(buf, (short) 5, (short) 1, (byte) 0xEF));
        assertEquals(0, t0.t0RcvData(buf, (short) 6, (short) 2, (byte) 0x10));
        assertArrayEquals(bytes(0x80, 0x10, 0, 0, 3, 0xAA, 0xBB, 0xCC), Arrays.copyOf(buf, 8));
        assertArrayEquals(bytes(0xEF, 0x10), read(term, 2));
        // A zero length sends only the procedure byte and a call without one sends only data, so
        // the terminal reads 60, then 10 AA BB CC, then the CC at offset 7.
        assertEquals(0, t0.t0SndData(buf, (short) 5, (short) 0, (byte) 0x60));
        assertEquals(0, t0.t0SndData(buf, (short) 5, (short) 3, (byte) 0x10));
        assertEquals(0, t0.t0SndData(buf, (short) 7, (short) 1));
        assertArrayEquals(bytes(0x60, 0x10, 0xAA, 0xBB, 0xCC, 0xCC), read(term, 6));
        assertEquals(0, t0.t0SndStatusRcvCommand(buf, (short) 0x6A82));
        assertArrayEquals(bytes(0x6A, 0x82), read(term, 2));
        assertArrayEquals(bytes(0x00, 0xCA, 0, 0, 2), Arrays.copyOf(buf, 5));

        // Once the terminal is gone the status cannot be sent nor the next command read, which
        // shows as a non-zero result and one powerDown.
        term.close();
        assertTrue(t0.t0SndStatusRcvCommand(buf, (short) 0x9000) != 0);
        assertEquals(1, downs);
    }

    @Test(timeout = 10000)
    public void t1ChainedCommandLeAndChainedResponse() throws Exception {
        CadT1Dual cad = t1();
        byte[] apdu = new byte[40];     // header, Lc 34, data, Le 00
        for (int i = 0; i < 39; i++) {
            apdu[i] = (byte) (i + 1);
        }
        apdu[4] = 34;
        apdu[39] = 0;
        // The command goes as a 32-byte block with the more-data bit, PCB 0x20 and NAD 0x21, then
        // an 8-byte last block with N(S) 1, PCB 0x40.
        term.getOutputStream().write(block(0x21, 0x20, Arrays.copyOf(apdu, 32)));
        term.getOutputStream().write(block(0x21, 0x40, Arrays.copyOfRange(apdu, 32, 40)));
        byte[] buf = new byte[64];
        short[] len = new short[2];
        assertEquals(0, cad.t1RcvBlock(buf, len, (short) 0, (short) 5));
        CadT1Dual.placeDataInBuffer(cad, buf, len, (short) 0, (short) 5);
        assertEquals(5, len[0]);
        assertEquals(0x21, CadT1Dual.t1GetNAD());
        // the data is discarded as SimAPDU.t1RcvBlockDiscardData does it
        assertEquals(0, cad.t1RcvBlock(null, len, (short) 34, (short) 0));
        CadT1Dual.discardIncomingGetLe(cad, len, (short) 34, (short) 0);
        // 27 is the data left in the first block after its header, 32 minus 5; -1 means no Le has
        // been seen.
        assertArrayEquals(new short[] {27, -1}, len);
        assertFalse(cad.t1LastBlockReceived());
        assertEquals(0, cad.t1RcvBlock(null, len, (short) 34, (short) 27));
        // While fetching the second block the card acknowledged the first chained one with 0x90.
        expect(term, 0x90);
        CadT1Dual.discardIncomingGetLe(cad, len, (short) 34, (short) 27);
        // The Le byte 00 in the last block is reported as 256.
        assertArrayEquals(new short[] {8, 256}, len);
        assertTrue(cad.t1LastBlockReceived());

        // a chained response: the terminal first asks for the block again, then acknowledges it
        put(term, 0x80);
        put(term, 0x90);
        // The fourth argument false sends a chained block with the more-data bit, PCB 0x20; the
        // call returns once 0x90 arrives, having sent the block twice.
        assertEquals(0, cad.t1SndBlockRcvAck(apdu, (short) 0, (short) 32, false, false));
        byte[] first = Arrays.copyOf(apdu, 32);
        expect(term, 0x20, first);
        expect(term, 0x20, first);
        assertEquals(0, cad.t1SndBlockRcvAck(apdu, (short) 32, (short) 2, true, false));
        expect(term, 0x40, apdu[32], apdu[33]);

        // a command with no Le
        put(term, 0x00, 0x80, 0x20, 0, 0, 2, 0xAA, 0xBB);
        assertEquals(0, cad.t1RcvBlock(buf, len, (short) 0, (short) 5));
        CadT1Dual.placeDataInBuffer(cad, buf, len, (short) 0, (short) 5);
        CadT1Dual.discardIncomingGetLe(cad, len, (short) 2, (short) 0);
        assertArrayEquals(new short[] {2, -1}, len);
        assertTrue(cad.t1LastBlockReceived());
    }

    @Test(timeout = 10000)
    public void t1BadBlocksAndSBlocks() throws Exception {
        CadT1Dual cad = t1();
        byte[] bad = block(0, 0x00, bytes(1, 2, 3));
        // block(0, 0x00, {1, 2, 3}) is 00 00 03 01 02 03 with LRC 0^0^3^1^2^3 = 03; flipping bit 0
        // makes it 02.
        bad[6] ^= 1;
        put(term, 0xC1, 0x40);
        term.getOutputStream().write(bad);
        put(term, 0x00, 1, 2, 3);
        byte[] buf = new byte[8];
        short[] len = new short[2];
        assertEquals(0, cad.t1RcvBlock(buf, len, (short) 0, (short) 8));
        // The card answers the IFS request 0xC1 with the response 0xE1 carrying the same 64, then
        // sends 0x81 for the corrupted block before the resent one arrives.
        expect(term, 0xE1, 0x40);
        expect(term, 0x81);
        assertEquals(64, cad.t1GetIFSD());
        CadT1Dual.placeDataInBuffer(cad, buf, len, (short) 0, (short) 8);
        assertArrayEquals(bytes(1, 2, 3), Arrays.copyOf(buf, len[0]));

        assertEquals(0, cad.t1SndBlockRcvAck(buf, (short) 0, (short) 2, true, false));
        expect(term, 0x00, 1, 2);
        put(term, 0x80);    // asks for it again
        put(term, 0xC0);    // RESYNCH
        put(term, 0xC2);    // ABORT
        put(term, 0x40, 9);
        // One call works through the whole queue: it resends its block for 0x80, answers RESYNCH
        // with 0xE0 and ABORT with 0xE2, then returns the I-block holding 9; RESYNCH also drops
        // the IFSD from 64 back to 32.
        assertEquals(0, cad.t1RcvBlock(buf, len, (short) 0, (short) 8));
        expect(term, 0x00, 1, 2);
        expect(term, 0xE0);
        expect(term, 0xE2);
        assertEquals(32, cad.t1GetIFSD());
        CadT1Dual.placeDataInBuffer(cad, buf, len, (short) 0, (short) 8);
        assertEquals(0, cad.t1SndBlockRcvAck(buf, (short) 0, (short) 1, true, false));
        expect(term, 0x00, 9);    // N(S) 0 again after RESYNCH

        // Responses are queued before the card asks: t1Wait sends the WTX request 0xC3 01 and
        // reads 0xE3 01, t1Abort sends 0xC2 and reads 0xE2.
        put(term, 0xE3, 0x01);
        put(term, 0xE2);
        assertTrue(cad.t1Wait());
        assertTrue(cad.t1Abort());
        expect(term, 0xC3, 0x01);
        expect(term, 0xC2);
    }

    @Test(timeout = 10000)
    public void t1ContactlessBesideContacted() throws Exception {
        CadT1Dual cad = t1();
        cad.setContactlessATR(ATR1);
        byte[] buf = new byte[8];
        short[] len = new short[2];
        try (ServerSocket server1 = new ServerSocket(0); Socket term1 = connect(server1)) {
            cad.setContactlessSocket(server1.accept());
            assertArrayEquals(ATR1, read(term1, 6));
            // Attaching the contactless socket sends ATR1 and raises event 1, which the first read
            // clears.
            assertEquals(1, cad.getSecondaryInterfaceEvent());
            assertEquals(0, cad.getSecondaryInterfaceEvent());

            // getActiveInterface follows the socket the last block came from, 1 for contactless
            // and 0 for contacted; each interface keeps its own sequence numbers, so the third
            // block is term1's N(S) 1.
            Socket[] terms = {term1, term, term1};
            for (int i = 0; i < 3; i++) {
                put(terms[i], i == 2 ? 0x40 : 0x00, i);
                assertEquals(0, cad.t1RcvBlock(buf, len, (short) 0, (short) 8));
                assertEquals(i == 1 ? 0 : 1, cad.getActiveInterface());
                CadT1Dual.placeDataInBuffer(cad, buf, len, (short) 0, (short) 8);
                if (i == 2) {
                    // the contactless terminal leaves instead of acknowledging a chained block
                    term1.shutdownOutput();
                    try {
                        // A chained send waits for an acknowledgement that cannot come, so it
                        // throws and the secondary interface reports event 2; the 0x60 block, N(S)
                        // 1 with more data, was still sent.
                        cad.t1SndBlockRcvAck(buf, (short) 0, (short) 1, false, false);
                        fail();
                    } catch (T1Exception e) {
                        assertEquals(2, cad.getSecondaryInterfaceEvent());
                    }
                    expect(term1, 0x60, 2);
                } else {
                    assertEquals(0, cad.t1SndBlockRcvAck(buf, (short) 0, (short) 1, true, false));
                    expect(terms[i], 0x00, i);
                }
            }
        }
        // Losing the contactless terminal fires no powerDown, and the contacted one still
        // exchanges blocks, next with N(S) 1.
        assertEquals(0, downs);
        put(term, 0x40, 7);
        assertEquals(0, cad.t1RcvBlock(buf, len, (short) 0, (short) 8));
        assertEquals(0, cad.getActiveInterface());
        CadT1Dual.placeDataInBuffer(cad, buf, len, (short) 0, (short) 8);
        assertEquals(7, buf[0]);

        term.close();
        // Closing the contacted terminal makes the next receive negative and counts one powerDown.
        assertTrue(cad.t1RcvBlock(buf, len, (short) 0, (short) 8) < 0);
        assertEquals(1, downs);
    }

    private CadT1Dual t1() throws IOException {
        CadT1Dual cad = new CadT1Dual(card);
        cad.addCadServerListener(this);
        cad.setContactedATR(ATR0);
        assertArrayEquals(ATR0, read(term, 6));
        return cad;
    }

    private static Socket connect(ServerSocket s) throws IOException {
        Socket t = new Socket("localhost", s.getLocalPort());
        // A read timeout turns a byte the card never sends into a failed read instead of a hang.
        t.setSoTimeout(5000);
        return t;
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    /** A T=1 block with its LRC. */
    private static byte[] block(int nad, int pcb, byte[] inf) {
        byte[] b = new byte[inf.length + 4];
        b[0] = (byte) nad;
        b[1] = (byte) pcb;
        b[2] = (byte) inf.length;
        System.arraycopy(inf, 0, b, 3, inf.length);
        // The LRC byte starts at 0 and takes the XOR of every byte before it.
        for (int i = 0; i < b.length - 1; i++) {
            b[b.length - 1] ^= b[i];
        }
        return b;
    }

    private static void put(Socket s, int pcb, int... inf) throws IOException {
        s.getOutputStream().write(block(0, pcb, bytes(inf)));
    }

    private static void expect(Socket s, int pcb, byte... inf) throws IOException {
        byte[] b = block(0, pcb, inf);
        assertArrayEquals(b, read(s, b.length));
    }

    private static void expect(Socket s, int pcb, int... inf) throws IOException {
        expect(s, pcb, bytes(inf));
    }

    private static byte[] read(Socket s, int n) throws IOException {
        byte[] b = new byte[n];
        // readFully blocks until n bytes arrive; DataInputStream does not read ahead, so wrapping
        // the stream anew on each call loses no bytes for the next read.
        new DataInputStream(s.getInputStream()).readFully(b);
        return b;
    }
}
