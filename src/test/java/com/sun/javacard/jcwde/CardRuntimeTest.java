/*
 * Runs the card simulator as a separate process on the applets in CONFIG and sends APDUs through
 * the terminal, comparing each response in turn with the one expected. session starts a fresh
 * simulator on a free port, waits for it to listen, runs the terminal with the same options, and
 * checks that the simulator exits with code 0 after printing Power down. exchange splits
 * alternating command and response strings into the two lists that session needs. Each test starts
 * from a new simulator, so no card state carries over between tests.
 */
package com.sun.javacard.jcwde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The card runtime end to end: the simulator started as its own process on the test applets,
 * driven by the terminal of stubs/. Each exchange is a command and the response expected.
 */
public class CardRuntimeTest {

    /**
     * AIDs in hex; REFUSER is an Echo whose selection the tests expect to fail with 6999.
     */
    static final String E1 = "A00000006201";
    static final String REFUSER = "A0000000620F";
    static final String COUNTER = "A00000006202";
    static final String E3 = "A00000006203";

    /**
     * One applet per line, giving the class name and then the AID bytes separated by colons; E1,
     * REFUSER and E3 share the alpha package.
     */
    static final String CONFIG = "testapplets.alpha.Echo 0xA0:0:0:0:0x62:1\n"
            + "testapplets.alpha.Echo 0xA0:0:0:0:0x62:0x0F\n"
            + "testapplets.beta.Counter 0xA0:0:0:0:0x62:2\n"
            + "testapplets.alpha.Echo 0xA0:0:0:0:0x62:3\n";

    static String select(int channel, String aid) {
        // CLA carries the channel, followed by SELECT by name (A4 04 00) and Lc as the AID's byte
        // count; select(0, E1) gives 00A4040006A00000006201.
        return String.format("%02XA40400%02X", channel, aid.length() / 2) + aid;
    }

    /** Runs one terminal session on a fresh simulator; the simulator ends when it closes. */
    static List<String> session(boolean t0, String... apdus) throws Exception {
        int port = SimProcess.freePort();
        List<String> options = new ArrayList<>(Arrays.asList("-p", Integer.toString(port)));
        if (t0) {
            // -t0 goes first in the options and reaches both the simulator and the terminal.
            options.add(0, "-t0");
        }
        List<String> simArgs = new ArrayList<>(options);
        simArgs.add(SimProcess.file(CONFIG).toString());
        SimProcess sim = SimProcess.simulator(simArgs.toArray(new String[0]));
        try {
            // The terminal connects only once the simulator is listening on the port.
            sim.awaitPort(port);
            List<String> responses = SimProcess.terminal(options, apdus);
            // The simulator's stderr becomes the failure message if it exits with a nonzero code.
            assertEquals(sim.stderr(), 0, sim.exitCode());
            assertTrue(sim.stdout().contains("Power down."));
            return responses;
        } finally {
            // The process is killed even when an assertion fails, so no simulator outlives the
            // test.
            sim.kill();
        }
    }

    /** Commands and the responses expected, in turn; spaces in either are for the reader. */
    static void exchange(boolean t0, String... exchanges) throws Exception {
        List<String> apdus = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        // Arguments come in pairs, so an odd count ends in an ArrayIndexOutOfBoundsException;
        // spaces are removed from the responses only.
        for (int i = 0; i < exchanges.length; i += 2) {
            apdus.add(exchanges[i]);
            expected.add(exchanges[i + 1].replace(" ", ""));
        }
        assertEquals(expected, session(t0, apdus.toArray(new String[0])));
    }

    @Test
    public void installsTheAppletsAndSelectsByAid() throws Exception {
        // With nothing selected after REFUSER refuses, a command gets 6986 and an unknown AID gets
        // 6A82. Once E1 is selected, a SELECT for an unknown AID reaches E1, which answers with
        // its data 010203.
        exchange(false,
                select(0, REFUSER), "6999",
                "80100000", "6986",
                select(0, "A00000006299"), "6A82",
                select(0, COUNTER), "9000",
                "80010000", "01 02 01 02 9000",
                select(0, E1), "9000",
                "80100000", "9000",
                "00A4040003010203", "010203 9000");
    }

    @Test
    public void commandsGoToTheAppletOnTheirChannel() throws Exception {
        // An unknown INS gives 6D00, and 80506A88 returns its P1P2 as the status. CLA 81 gets 6881
        // until channel 1 is opened and 6986 while that channel has no applet. select(0x40, ...)
        // reaches channel 4, which 00700004 opened.
        exchange(false,
                select(0, E1), "9000",
                "80990000", "6D00",
                "80506A88", "6A88",
                "80510000", "6F00",
                "80100000", "9000",
                "80600000", "6401",
                "80610000", "00 9000",
                "81100000", "6881",
                "0070000001", "01 9000",
                "81100000", "6986",
                select(1, COUNTER), "9000",
                "81010000", "01 02 01 02 9000",
                "80010000", "6D00",
                "00700004", "9000",
                select(0x40, COUNTER), "9000",
                "40010000", "02 01 02 02 9000");
    }

    @Test
    public void manageChannelOpensAndCloses() throws Exception {
        // Opening channel 3 twice, a P2 of 0x14 (20), closing 3 twice and closing channel 0 all
        // give 6A86, and a command on a closed channel gives 6881.
        List<String> exchanges = new ArrayList<>(Arrays.asList(
                "00700003", "9000",
                "00700003", "6A86",
                "00700014", "6A86",
                select(3, E1), "9000",
                "00708003", "9000",
                "83100000", "6881",
                "00708003", "6A86",
                "00708000", "6A86"));
        // Channels 1 to 19 open in order, including 3, which was closed; a twentieth open gets
        // 6A81.
        for (int channel = 1; channel < 20; channel++) {
            exchanges.add("0070000001");
            exchanges.add(String.format("%02X9000", channel));
        }
        exchanges.add("0070000001");
        exchanges.add("6A81");
        exchange(false, exchanges.toArray(new String[0]));
    }

    @Test
    public void deselectClearsTransientArraysOfAPackageNoLongerSelected() throws Exception {
        // the counter is made at install, the Echo arrays at install and in process
        exchange(false,
                select(0, E1), "9000",
                "80905500", "9000",
                "80910000", "5555 9000",
                select(0, COUNTER), "9000",
                "80010000", "01 02 01 02 9000",
                "80010000", "01 02 02 02 9000",
                select(0, REFUSER), "6999",
                select(0, COUNTER), "9000",
                "80010000", "02 02 01 02 9000",
                "0070000001", "01 9000",
                select(1, COUNTER), "9000",
                "00708001", "9000",
                "80010000", "03 01 02 02 9000",
                select(0, E1), "9000",
                "80910000", "0000 9000");
    }

    @Test
    public void multiselectableAppletsOnTwoChannelsAndRefusedSelection() throws Exception {
        // COUNTER is selected on channels 0 and 1 at once. With E1 active on channel 0, E1 and E3,
        // which shares its package, are refused with 6985 on channel 2, which then has no applet
        // and gives 6986.
        exchange(false,
                select(0, COUNTER), "9000",
                "0070000001", "01 9000",
                select(1, COUNTER), "9000",
                "81010000", "02 01 01 02 9000",
                select(0, E1), "9000",
                "0070000002", "02 9000",
                select(2, E3), "6985",
                select(2, E1), "6985",
                "82100000", "6986");
    }

    @Test
    public void jcSystemServesTheApplets() throws Exception {
        // 8180 with an AID, sent to E1 on channel 1, answers 01, E1's AID and three bytes that
        // follow the named AID: the first is 00 only for the uninstalled AID, and the second turns
        // 01 once COUNTER is selected on channel 0.
        exchange(false,
                "0070000001", "01 9000",
                select(1, E1), "9000",
                "8180000006" + COUNTER, "01" + E1 + "01 00 01 9000",
                "8180000006" + REFUSER, "01" + E1 + "01 00 00 9000",
                "8180000006A00000006299", "01" + E1 + "00 00 00 9000",
                select(0, COUNTER), "9000",
                "80010000", "01 02 01 02" + E1 + "9000",
                "8180000006" + COUNTER, "01" + E1 + "01 01 01 9000");
    }
}
