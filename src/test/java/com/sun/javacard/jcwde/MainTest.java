/*
 * Starts the simulator's Main in a JVM of its own through SimProcess and checks only its exit
 * code, standard output and standard error. Help and version end with 0, and wrong arguments end
 * with 1 with the usage on stderr. A valid config file leads to a "Listening" line, and that test
 * kills the process in a finally block. Each kind of bad config file ends with 1 and a message of
 * its own.
 */
package com.sun.javacard.jcwde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

/** The command line and the config file, run as a user runs Main. */
public class MainTest {

    /**
     * This prefix is looked for on stdout after -help and on stderr after wrong use.
     */
    private static final String USAGE = "Usage: java com.sun.javacard.jcwde.Main";

    @Test
    public void helpAndVersion() throws Exception {
        SimProcess help = SimProcess.simulator("-help");
        assertEquals(0, help.exitCode());
        assertTrue(help.stdout().contains(USAGE));
        // The help text must mention the T=0 option.
        assertTrue(help.stdout().contains("-t0"));

        SimProcess version = SimProcess.simulator("-version");
        assertEquals(0, version.exitCode());
        assertTrue(version.stdout(), version.stdout().startsWith("Security Card Simulator, Version 0.18"));
        assertTrue(version.stdout().contains("Copyright"));

        // When -nobanner comes before -version, stdout is expected to be empty, not just shorter.
        SimProcess quiet = SimProcess.simulator("-nobanner", "-version");
        assertEquals(0, quiet.exitCode());
        assertEquals("", quiet.stdout());
    }

    @Test
    public void wrongUsePrintsUsageOnStderr() throws Exception {
        // The config file is valid, so each failure in the loop comes from its arguments: none at
        // all, an unknown option, or a port that is not a number.
        Path cfg = SimProcess.file("testapplets.alpha.Echo 0xA0:0:0:0:0x62\n");
        String[][] wrong = {{}, {"-bogus", cfg.toString()}, {"-p", "abc", cfg.toString()}};
        for (String[] args : wrong) {
            SimProcess p = SimProcess.simulator(args);
            assertEquals(1, p.exitCode());
            assertTrue(p.stderr().contains(USAGE));
            // No banner or other output may reach stdout before the usage error.
            assertEquals("", p.stdout());
        }
    }

    @Test
    public void readsConfigFileAndListens() throws Exception {
        // Covers comment and blank lines, tab and several-space separators, padding at both ends,
        // hex and decimal AID bytes, and a quoted AID. 160:0:0:0:98:2 is the decimal form of
        // 0xA0:0:0:0:0x62:2, and the same class is named twice.
        Path cfg = SimProcess.file("// two packages\n\n"
                + "testapplets.alpha.Echo\t0xA0:0x00:0x00:0x00:0x62:0x01\n"
                + "  testapplets.beta.Counter   160:0:0:0:98:2  \n"
                + "// a quoted AID\n"
                + "testapplets.alpha.Echo \"ECHO2\"\n");
        // freePort also makes sure port+1 is free.
        int port = SimProcess.freePort();
        SimProcess t1 = SimProcess.simulator("-p", Integer.toString(port), cfg.toString());
        try {
            // Polls stdout every 50 ms, at most 600 times, and fails at once if the process ends
            // without printing the text.
            String out = t1.awaitStdout("Listening");
            assertTrue(out.startsWith("Security Card Simulator"));
            assertTrue(out, out.contains("Listening for T=1 connections on port " + port + "."));
        } finally {
            t1.kill();
        }
        // Reuses the port after the first process is killed. With -nobanner, the listening line
        // must be the very first output.
        SimProcess t0 = SimProcess.simulator("-nobanner", "-t0", "-p", Integer.toString(port), cfg.toString());
        try {
            String out = t0.awaitStdout("Listening");
            assertTrue(out, out.startsWith("Listening for T=0 connections on port " + port + "."));
        } finally {
            t0.kill();
        }
    }

    /**
     * Writes the config to a temp file and runs with -nobanner. Passing stderr as the assertion
     * message shows the real error on failure.
     */
    private static void assertConfigError(String config, String message) throws Exception {
        SimProcess p = SimProcess.simulator("-nobanner", SimProcess.file(config).toString());
        assertEquals(1, p.exitCode());
        assertTrue(p.stderr(), p.stderr().contains(message));
    }

    @Test
    public void configErrorsEndWithTheirMessage() throws Exception {
        assertConfigError("testapplets.alpha.Echo 0xA0:0:0:0:1 extra\n", "Bad line in the config file: ");
        // Four bytes, one short of the minimum. The message repeats the AID as written.
        assertConfigError("testapplets.alpha.Echo 0xA0:0:0:1\n", "AID shorter than 5 bytes: 0xA0:0:0:1");
        assertConfigError("testapplets.alpha.Echo 1:2:3:4:5:6:7:8:9:10:11:12:13:14:15:16:17\n",
                "AID longer than 16 bytes: ");
        // 17 lines, each with a valid 5-byte AID ending in 0 to 16, so only the count of applets
        // is wrong.
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 17; i++) {
            many.append("testapplets.alpha.Echo 0xA0:0:0:0:").append(i).append('\n');
        }
        assertConfigError(many.toString(), "Too many applets: at most 16.");
        assertConfigError("// nothing but a comment\n", "No applets in the config file: ");
        assertConfigError("testapplets.alpha.Missing 0xA0:0:0:0:1\n", "ClassNotFoundException: testapplets.alpha.Missing");
        assertConfigError("testapplets.alpha.NoInstall 0xA0:0:0:0:1\n", "NoSuchMethodException");

        // The file does not exist, and stderr must name its path.
        SimProcess missing = SimProcess.simulator("-nobanner", "/nonexistent/simulator.cfg");
        assertEquals(1, missing.exitCode());
        assertTrue(missing.stderr().contains("/nonexistent/simulator.cfg"));
    }
}
