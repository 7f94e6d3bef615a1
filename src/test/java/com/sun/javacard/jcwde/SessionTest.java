/*
 * Runs whole APDU sessions against the simulator as a separate process: over T=1 and T=0 through
 * CardRuntimeTest.exchange, and with a raw T=1 socket beside a second terminal on port+1. It also
 * checks that a taken port ends the simulator with exit code 1. The commands go to the Echo and
 * Counter test applets, and each command is paired with its expected response.
 */
package com.sun.javacard.jcwde;

import static com.sun.javacard.jcwde.CardRuntimeTest.COUNTER;
import static com.sun.javacard.jcwde.CardRuntimeTest.E1;
import static com.sun.javacard.jcwde.CardRuntimeTest.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * T=0 and T=1 over TCP end to end: the simulator as its own process, the terminal of stubs/,
 * commands of all four cases with data longer than the APDU buffer and the block sizes.
 */
public class SessionTest {

    /** n bytes counting up from 0, in hex. */
    private static String counting(int n) {
        // For example, counting(3) is "000102". The i & 0xFF wrap keeps two digits, so
        // counting(256) ends in "FF".
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(String.format("%02X", i & 0xFF));
        }
        return s.toString();
    }

    /**
     * The caller supplies the expected answer to Echo's INS 95, since that answer differs between
     * T=0 and T=1.
     */
    private static String[] allCases(String protocolInfo) {
        // Pairs of command and expected response. Le FF gets 255 counting bytes and Le 00 gets
        // 256. INS 10 with 3 data bytes still answers 9000, because Echo never reads the data. Lc
        // C8 sends 200 bytes, and INS 99 is unknown, so it gets 6D00.
        return new String[] {
            select(0, E1), "9000",
            "80100000", "9000",
            "80200000FF", counting(255) + "9000",
            "8020000000", counting(256) + "9000",
            "80300000C8" + counting(200), "9000",
            "8010000003010203", "9000",
            "80400000C8" + counting(200) + "00", counting(200) + "9000",
            "8040000003010203", "010203 9000",
            "8095000004", protocolInfo,
            "80990000", "6D00"};
    }

    /**
     * Passing false runs the session over T=1.
     */
    @Test
    public void t1SessionWithChainedBlocks() throws Exception {
        // protocol T=1, NAD 0, IFSC 32, IFSD 32
        CardRuntimeTest.exchange(false, allCases("01 00 20 20 9000"));
    }

    @Test
    public void t0SessionWithGetResponse() throws Exception {
        // protocol T=0, NAD 0, in block 1, out block 258; Le 00 first gets 6C04 and is sent again
        List<String> exchanges = new ArrayList<>(Arrays.asList(allCases("00 00 01 02 9000")));
        // Echo casts each block size to a byte, so out block 258 (0x0102) comes back as 02. The
        // appended pair must give the same bytes after the 6C04 retry.
        exchanges.addAll(Arrays.asList("8095000000", "00 00 01 02 9000"));
        CardRuntimeTest.exchange(true, exchanges.toArray(new String[0]));
    }

    /** Sends one APDU as a T=1 I-block on a raw connection and returns the response block's INF. */
    private static byte[] t1(Socket socket, int sequence, String apdu) throws Exception {
        // The "01" prefix keeps leading zero bytes, which BigInteger would otherwise drop, and
        // avoids a sign byte. The prefix is skipped when the bytes are copied.
        byte[] command = new java.math.BigInteger("01" + apdu, 16).toByteArray();
        // NAD, PCB, LEN, the INF of length-1 bytes, and the LRC: length+3 bytes in all.
        byte[] block = new byte[command.length + 3];
        // N(S) sits in PCB bit 0x40. NAD stays 0.
        block[1] = (byte) (sequence << 6);
        block[2] = (byte) (command.length - 1);
        System.arraycopy(command, 1, block, 3, command.length - 1);
        // The LRC is the XOR of every byte before it, gathered into the last byte, which starts at
        // 0.
        for (int i = 0; i < block.length - 1; i++) {
            block[block.length - 1] ^= block[i];
        }
        OutputStream out = socket.getOutputStream();
        out.write(block);
        out.flush();
        // Reads a single response block: the three-byte prologue, LEN bytes of INF, then the LRC,
        // which is read and not checked.
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] prologue = new byte[3];
        in.readFully(prologue);
        byte[] inf = new byte[prologue[2] & 0xFF];
        in.readFully(inf);
        in.readByte();
        return inf;
    }

    @Test
    public void contactlessTerminalBesideTheContactedOne() throws Exception {
        int port = SimProcess.freePort();
        SimProcess sim = SimProcess.simulator("-p", Integer.toString(port),
                SimProcess.file(CardRuntimeTest.CONFIG).toString());
        // connect waits until port+1 listens before opening the contacted socket on port.
        try (Socket contacted = connect(sim, port)) {
            byte[] atr = new byte[6];
            new DataInputStream(contacted.getInputStream()).readFully(atr);
            assertArrayEquals(new byte[] {0x3B, (byte) 0xF0, 0x11, 0x00, (byte) 0xFF, 0x00}, atr);
            assertArrayEquals(new byte[] {(byte) 0x90, 0}, t1(contacted, 0, select(0, E1)));

            // On port+1, Counter answers 01 02 01 02: one selection, flag 2 after a plain select,
            // count 1, and isTransient 2 for CLEAR_ON_DESELECT. INS 10 is not Counter's, so it
            // gets 6D00.
            List<String> contactless = SimProcess.terminal(Arrays.asList("-p", Integer.toString(port + 1)),
                    select(0, COUNTER), "80010000", "80100000");
            assertEquals(Arrays.asList("9000", "010201029000", "6D00"), contactless);

            // the contactless power down deselected the counter there: a plain select here
            assertArrayEquals(new byte[] {(byte) 0x90, 0}, t1(contacted, 1, select(0, COUNTER)));
            // N(S) returns to 0 after 1. The count is back to 1 because the deselect cleared the
            // transient array, and the selections have risen to 2.
            assertArrayEquals(new byte[] {2, 2, 1, 2, (byte) 0x90, 0}, t1(contacted, 0, "80010000"));
        }
        // Closing the contacted socket is expected to end the simulator with exit code 0 and a
        // "Power down." log line.
        assertEquals(sim.stderr(), 0, sim.exitCode());
        assertTrue(sim.stdout().contains("Power down."));
    }

    private static Socket connect(SimProcess sim, int port) throws Exception {
        // awaitPort looks in /proc/net/tcp and tcp6 for the port in state 0A, that is, listening.
        sim.awaitPort(port + 1);
        return new Socket("localhost", port);
    }

    @Test
    public void portTakenEndsWithBadSocket() throws Exception {
        // The open ServerSocket holds the port, so the simulator's own listen on it is expected to
        // fail.
        try (ServerSocket taken = new ServerSocket(0)) {
            SimProcess sim = SimProcess.simulator("-nobanner", "-p", Integer.toString(taken.getLocalPort()),
                    SimProcess.file(CardRuntimeTest.CONFIG).toString());
            assertEquals(1, sim.exitCode());
            assertTrue(sim.stderr(), sim.stderr().contains("Cannot listen on port " + taken.getLocalPort()));
        }
    }
}
