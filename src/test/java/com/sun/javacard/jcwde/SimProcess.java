package com.sun.javacard.jcwde;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a class of this build in a JVM of its own, as a user runs it from the README.
 */
public final class SimProcess {

    public static final String CLASSPATH =
            "target" + File.separator + "classes" + File.pathSeparator + "target" + File.separator + "test-classes";

    public final Process process;
    public final Path out;
    public final Path err;

    private SimProcess(String mainClass, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", CLASSPATH, mainClass));
        cmd.addAll(Arrays.asList(args));
        out = Files.createTempFile("sim", ".out");
        err = Files.createTempFile("sim", ".err");
        process = new ProcessBuilder(cmd).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
    }

    /** Starts the simulator's Main with these arguments. */
    public static SimProcess simulator(String... args) throws IOException {
        return new SimProcess("com.sun.javacard.jcwde.Main", args);
    }

    public static SimProcess start(String mainClass, String... args) throws IOException {
        return new SimProcess(mainClass, args);
    }

    /** Waits for the process to end and returns its exit code. */
    public int exitCode() throws InterruptedException {
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("the process did not end; it printed " + stdout() + stderr());
        }
        return process.exitValue();
    }

    public String stdout() {
        return read(out);
    }

    public String stderr() {
        return read(err);
    }

    /** Waits until standard output holds text, and returns it. */
    public String awaitStdout(String text) throws InterruptedException {
        for (int i = 0; i < 600 && !stdout().contains(text); i++) {
            if (!process.isAlive() && !stdout().contains(text)) {
                throw new AssertionError("ended without printing " + text + ": " + stdout() + stderr());
            }
            Thread.sleep(50);
        }
        return stdout();
    }

    /** Waits until the simulator listens on the port, as the kernel's socket tables tell. */
    public void awaitPort(int port) throws Exception {
        awaitStdout("Listening");
        String local = String.format(":%04X", port);
        for (int i = 0; i < 600 && process.isAlive(); i++) {
            for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
                for (String line : Files.readAllLines(Path.of(table))) {
                    String[] fields = line.trim().split("\\s+");
                    if (fields[1].endsWith(local) && fields[3].equals("0A")) {
                        return;
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not listening on " + port + ": " + stdout() + stderr());
    }

    public void kill() {
        process.destroyForcibly();
    }

    private static String read(Path p) {
        try {
            return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the terminal of stubs/ with these options on a script of these APDUs; returns its
     * responses as data and status word in hex with no spaces, e.g. "01029000", or "6A82".
     */
    public static List<String> terminal(List<String> options, String... apdus) throws Exception {
        List<String> args = new ArrayList<>(options);
        args.add(file(String.join("\n", apdus)).toString());
        SimProcess terminal = start("terminal.ApduTerminal", args.toArray(new String[0]));
        if (terminal.exitCode() != 0) {
            throw new AssertionError(terminal.stdout() + terminal.stderr());
        }
        List<String> responses = new ArrayList<>();
        for (String line : terminal.stdout().split("\n")) {
            if (line.startsWith("< ")) {
                responses.add(line.substring(2).replace(" ", "").replace("SW=", ""));
            }
        }
        return responses;
    }

    public static int freePort() throws IOException {
        // T=1 also listens on port+1, so both must be free.
        for (;;) {
            try (ServerSocket s = new ServerSocket(0)) {
                int port = s.getLocalPort();
                try (ServerSocket next = new ServerSocket(port + 1)) {
                    return port;
                } catch (IOException taken) {
                    // try another
                }
            }
        }
    }

    public static Path file(String text) throws IOException {
        Path p = Files.createTempFile("sim", ".txt");
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
        return p;
    }
}
