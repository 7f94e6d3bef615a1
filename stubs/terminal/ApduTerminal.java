/*
 * Stands in for the card terminal tool that can't be had: a plain ISO 7816-3 terminal over TCP.
 */
package terminal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

/**
 * Stands in for the card terminal tool that can't be had: a terminal that connects to the
 * simulator, prints its ATR, sends each APDU of a script over T=1 (or T=0 with -t0) and prints
 * each response as its data and SW in hex, then closes the connection (the power down).
 * <p>
 * {@code java -cp target/classes:target/test-classes terminal.ApduTerminal [-t0] [-host h] [-p port] SCRIPT}
 * <br>The host is localhost and the port 9025 unless given. The script holds one APDU a line in
 * hex bytes, spaces optional; blank lines and lines starting with // are skipped.
 */
public final class ApduTerminal {

    private static final HexFormat HEX = HexFormat.ofDelimiter(" ").withUpperCase();

    private final DataInputStream in;
    private final OutputStream out;
    private int ns;         // T=1: the terminal's N(S)
    private byte[] last;    // T=1: the last block sent

    private ApduTerminal(Socket s) throws IOException {
        s.setTcpNoDelay(true);
        in = new DataInputStream(s.getInputStream());
        out = s.getOutputStream();
    }

    public static void main(String[] args) throws IOException {
        boolean t0 = false;
        String host = "localhost", script = null;
        int port = 9025;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-t0": t0 = true; break;
                case "-host": host = args[++i]; break;
                case "-p": port = Integer.parseInt(args[++i]); break;
                default: script = args[i];
            }
        }
        if (script == null) {
            System.err.println("Usage: java terminal.ApduTerminal [-t0] [-host h] [-p port] SCRIPT");
            System.exit(1);
        }
        List<byte[]> apdus = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.replaceAll("\\s", "");
            if (!line.isEmpty() && !line.startsWith("//")) {
                apdus.add(HexFormat.of().parseHex(line));
            }
        }
        Socket s = null;
        try {
            s = new Socket(host, port);
        } catch (IOException e) {
            System.err.println("Cannot connect to " + host + ":" + port + ": " + e.getMessage());
            System.exit(1);
        }
        ApduTerminal t = new ApduTerminal(s);
        System.out.println("ATR: " + HEX.formatHex(t.atr()));
        for (byte[] apdu : apdus) {
            System.out.println("> " + HEX.formatHex(apdu));
            byte[] r = t0 ? t.t0(apdu) : t.t1(apdu);
            int n = r.length - 2;
            System.out.println("< " + HEX.formatHex(r, 0, n) + (n > 0 ? " " : "") + "SW="
                    + HexFormat.of().withUpperCase().formatHex(r, n, r.length));
        }
        s.close();
    }

    /** Reads the ATR by its structure: TS, T0, the interface bytes each Y nibble announces, T0's K historical bytes. */
    private byte[] atr() throws IOException {
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        a.write(in.readUnsignedByte());
        int t0 = in.readUnsignedByte(), td = 0;
        a.write(t0);
        for (int y = t0 >> 4; y != 0; y = (y & 8) != 0 ? td >> 4 : 0) {
            for (int bit = 1; bit <= 8; bit <<= 1) {
                if ((y & bit) != 0) {
                    a.write(td = in.readUnsignedByte());
                }
            }
        }
        for (int k = t0 & 15; k > 0; k--) {
            a.write(in.readUnsignedByte());
        }
        return a.toByteArray();
    }

    /** Sends apdu over T=0, following 61xx with GET RESPONSE and 6Cxx with the right P3; returns data and SW. */
    private byte[] t0(byte[] apdu) throws IOException {
        byte[] hdr = Arrays.copyOf(apdu, 5);
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        boolean case2 = apdu.length == 5;
        ByteArrayOutputStream resp = new ByteArrayOutputStream();
        while (true) {
            int p3 = hdr[4] & 0xFF;
            int sw = exchange(hdr, data, case2 ? (p3 == 0 ? 256 : p3) : 0, resp);
            if (sw >> 8 == 0x61) {
                hdr = new byte[] {(byte) (apdu[0] & 0x03), (byte) 0xC0, 0, 0, (byte) sw};
                data = new byte[0];
                case2 = true;
            } else if (sw >> 8 == 0x6C) {
                hdr[4] = (byte) sw;
            } else {
                resp.write(sw >> 8);
                resp.write(sw);
                return resp.toByteArray();
            }
        }
    }

    /** One T=0 TPDU: the header, then data or response bytes as the procedure bytes ask. Returns SW1 SW2. */
    private int exchange(byte[] hdr, byte[] data, int rlen, ByteArrayOutputStream resp) throws IOException {
        out.write(hdr);
        int ins = hdr[1] & 0xFF, sent = 0, got = 0;
        while (true) {
            int b = in.readUnsignedByte();
            if (b == 0x60) {
                continue;
            }
            if (b == ins) {
                out.write(data, sent, data.length - sent);
                sent = data.length;
                byte[] r = new byte[rlen - got];
                in.readFully(r);
                resp.write(r);
                got = rlen;
            } else if (b == (~ins & 0xFF)) {
                if (sent < data.length) {
                    out.write(data[sent++]);
                } else if (got < rlen) {
                    resp.write(in.readUnsignedByte());
                    got++;
                }
            } else if ((b & 0xF0) == 0x60 || (b & 0xF0) == 0x90) {
                return b << 8 | in.readUnsignedByte();
            }
        }
    }

    /** Sends apdu over T=1, chained in blocks of IFSC 32; returns the card's chained response. */
    private byte[] t1(byte[] apdu) throws IOException {
        for (int off = 0; ; off += 32) {
            int n = Math.min(32, apdu.length - off);
            boolean more = off + n < apdu.length;
            send(ns << 6 | (more ? 0x20 : 0), apdu, off, n);
            ns ^= 1;
            if (!more) {
                break;
            }
            receive();    // the card's R-block
        }
        ByteArrayOutputStream resp = new ByteArrayOutputStream();
        while (true) {
            byte[] b = receive();
            if ((b[1] & 0x80) != 0) {
                continue;
            }
            resp.write(b, 3, b.length - 4);
            if ((b[1] & 0x20) == 0) {
                return resp.toByteArray();
            }
            send(0x80 | ((b[1] & 0x40) >> 2 ^ 0x10), b, 0, 0);
        }
    }

    /**
     * The card's next I-block, or its R-block acknowledging the terminal's; answers its S requests
     * and sends the last block again when another R-block asks for it.
     */
    private byte[] receive() throws IOException {
        while (true) {
            byte[] b = new byte[3];
            in.readFully(b);
            b = Arrays.copyOf(b, 4 + (b[2] & 0xFF));
            in.readFully(b, 3, b.length - 3);
            int pcb = b[1] & 0xFF;
            if (pcb < 0x80 || pcb == (0x80 | ns << 4)) {
                return b;
            }
            if (pcb < 0xC0) {
                out.write(last);
            } else if (pcb < 0xE0) {
                send(pcb | 0x20, b, 3, b[2]);
            }
        }
    }

    /** Sends a block with NAD 00, this PCB and n bytes of data from off as its INF. */
    private void send(int pcb, byte[] data, int off, int n) throws IOException {
        byte[] b = new byte[n + 4];
        b[1] = (byte) pcb;
        b[2] = (byte) n;
        System.arraycopy(data, off, b, 3, n);
        for (int i = 0; i < n + 3; i++) {
            b[n + 3] ^= b[i];
        }
        out.write(last = b);
    }
}
