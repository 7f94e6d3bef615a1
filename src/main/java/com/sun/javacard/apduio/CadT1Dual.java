package com.sun.javacard.apduio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The card side of T=1 (ISO 7816-3 blocks NAD PCB LEN INF LRC) on two interfaces: the contacted
 * one (interface 0, the socket given here) and the contactless one (interface 1, given later by
 * setContactlessSocket). IFSC and IFSD start at 32.
 * <p>
 * A reader thread per connected interface queues the blocks it reads, and its end of stream. The
 * caller of the other methods (the runtime's thread) takes them from that queue, answers the
 * protocol blocks and does all writing after the ATRs.
 */
public class CadT1Dual {

    private static final int IFSC = 32;
    private static final int FAILED = -1;
    private static final byte[] NONE = {};

    /** The NAD of the last I-block received. */
    private static byte nad;

    /** One interface: its socket and its T=1 state. */
    private static final class Iface {
        final Socket sock;
        int ns;             // the card's N(S)
        int nr;             // the terminal's N(S) expected next
        int ifsd = IFSC;
        byte[] last;        // the last block sent, for retransmission

        Iface(Socket sock) {
            this.sock = sock;
        }
    }

    /** A block read on an interface; b is null for its end of stream. */
    private record Block(int ifc, byte[] b) {}

    private final Iface[] ifs = new Iface[2];
    private final BlockingDeque<Block> queue = new LinkedBlockingDeque<>();
    private final List<CadServerListener> listeners = new ArrayList<>();
    private final AtomicInteger secondaryEvent = new AtomicInteger();
    private byte[] contactlessATR;
    private int active;

    // the current I-block: its INF, how much of it is consumed, and its chaining bit
    private byte[] inf = NONE;
    private int pos;
    private boolean more;

    public CadT1Dual(Socket contacted) {
        ifs[0] = new Iface(contacted);
    }

    public void setContactedATR(byte[] atr) {
        connect(0, atr);
    }

    public void setContactlessATR(byte[] atr) {
        contactlessATR = atr;
    }

    public void setContactlessSocket(Socket sock) {
        ifs[1] = new Iface(sock);
        secondaryEvent.set(1);
        connect(1, contactlessATR);
    }

    public void addCadServerListener(CadServerListener l) {
        listeners.add(l);
    }

    /**
     * Makes the next I-block's INF the current one: the rest of the current block if any is left,
     * else the next I-block from whichever interface sends first (acknowledging the previous one
     * with an R-block when it was chained). That interface becomes the active one. 0, or a negative
     * value when no block could be had.
     */
    public short t1RcvBlock(byte[] buf, short[] len, short off, short limit) throws T1Exception {
        if (pos < inf.length) {
            return 0;
        }
        if (more) {
            send(ifs[active], 0x80 | ifs[active].nr << 4, NONE, 0, 0);
        }
        Block k = await(-1, 0, 0);
        if (k == null) {
            return FAILED;
        }
        byte[] b = k.b();
        active = k.ifc();
        ifs[active].nr = (b[1] >> 6 & 1) ^ 1;
        nad = b[0];
        inf = Arrays.copyOfRange(b, 3, b.length - 1);
        pos = 0;
        more = (b[1] & 0x20) != 0;
        return 0;
    }

    /** Copies at most limit bytes of the current block into buf at off; len[0] is the count. */
    public static void placeDataInBuffer(CadT1Dual cad, byte[] buf, short[] len, short off, short limit) {
        int n = Math.min(cad.inf.length - cad.pos, limit);
        System.arraycopy(cad.inf, cad.pos, buf, off, n);
        cad.pos += n;
        len[0] = (short) n;
    }

    /**
     * Consumes the rest of the current block: len[0] is its count; when it is the last block and
     * it ends one byte past expected, that byte is the Le (0 meaning 256) in len[1], else len[1]
     * is -1.
     */
    public static void discardIncomingGetLe(CadT1Dual cad, short[] len, short expected, short received) {
        int n = cad.inf.length - cad.pos;
        len[0] = (short) n;
        len[1] = -1;
        if (!cad.more && received + n == expected + 1) {
            int le = cad.inf[cad.inf.length - 1] & 0xFF;
            len[1] = (short) (le == 0 ? 256 : le);
        }
        cad.pos = cad.inf.length;
    }

    /**
     * Sends len bytes of buf from off as an I-block to the active interface, chained unless it is
     * the last; a chained block waits for the terminal's R-block. 0 on success.
     */
    public short t1SndBlockRcvAck(byte[] buf, short off, short len, boolean isLastBlock,
                                  boolean switchInterfaces) throws T1Exception {
        Iface f = ifs[active];
        send(f, f.ns << 6 | (isLastBlock ? 0 : 0x20), buf, off, len);
        byte[] sent = f.last;
        f.ns ^= 1;
        if (isLastBlock) {
            return 0;
        }
        while (true) {
            Block k = await(active, 0xC0, 0x80);
            if (k == null) {
                throw new T1Exception(FAILED);
            }
            if ((k.b()[1] & 0x1F) == f.ns << 4) {
                return 0;
            }
            // the terminal asks for the block again
            f.last = sent;
            write(f, sent);
        }
    }

    /** Sends an ABORT request and waits for the response. */
    public boolean t1Abort() throws T1Exception {
        return request(0xC2, 0);
    }

    /** Sends a WTX request and waits for the response. */
    public boolean t1Wait() throws T1Exception {
        return request(0xC3, 1);
    }

    /** The NAD of the last block received. */
    public static byte t1GetNAD() {
        return nad;
    }

    /** True when the current block is the last of its chain and none of it is left. */
    public boolean t1LastBlockReceived() {
        return !more && pos == inf.length;
    }

    public short t1GetIFSC() {
        return IFSC;
    }

    public short t1GetIFSD() {
        return (short) ifs[active].ifsd;
    }

    public byte getActiveInterface() {
        return (byte) active;
    }

    /** The contactless interface's power up (1) or down (2), reported once; 0 for none. */
    public byte getSecondaryInterfaceEvent() {
        return (byte) secondaryEvent.getAndSet(0);
    }

    /** Sends the ATR on interface ifc, then starts reading its blocks. */
    private void connect(int ifc, byte[] atr) {
        Socket sock = ifs[ifc].sock;
        try {
            sock.getOutputStream().write(atr);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread reader = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(sock.getInputStream());
                while (true) {
                    byte[] b = new byte[3];
                    in.readFully(b);
                    b = Arrays.copyOf(b, 4 + (b[2] & 0xFF));
                    in.readFully(b, 3, b.length - 3);
                    queue.add(new Block(ifc, b));
                }
            } catch (IOException e) {
                queue.add(new Block(ifc, null));
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends an S request on the active interface and waits for its response. */
    private boolean request(int pcb, int n) throws T1Exception {
        send(ifs[active], pcb, new byte[] {1}, 0, n);
        return await(active, 0xFF, pcb | 0x20) != null;
    }

    /**
     * Takes blocks until an I-block from any interface (ifc -1), or a block on interface ifc whose
     * PCB masked is want, and answers the others. I-blocks taken meanwhile are put back for later.
     * Null when none can be had: interface 0 or the awaited one closed.
     */
    private Block await(int ifc, int mask, int want) throws T1Exception {
        List<Block> held = new ArrayList<>();
        try {
            while (true) {
                Block k = queue.take();
                Iface f = ifs[k.ifc()];
                if (k.b() == null) {
                    try {
                        f.sock.close();
                    } catch (IOException e) {
                        // closed either way
                    }
                    if (k.ifc() == 0) {
                        for (CadServerListener l : listeners) {
                            l.powerDown(new CadEvent(this));
                        }
                        return null;
                    }
                    secondaryEvent.set(2);
                    if (ifc == 1) {
                        return null;
                    }
                    continue;
                }
                int pcb = k.b()[1] & 0xFF;
                if (bad(k.b())) {
                    send(f, 0x81 | f.nr << 4, NONE, 0, 0);
                } else if (ifc < 0 ? pcb < 0x80 : k.ifc() == ifc && (pcb & mask) == want) {
                    return k;
                } else if (pcb < 0x80) {
                    held.add(k);
                } else if (pcb < 0xC0) {
                    if (f.last != null) {
                        write(f, f.last);
                    }
                } else if (pcb < 0xE0) {
                    answer(f, pcb, k.b());
                }
            }
        } catch (InterruptedException e) {
            return null;
        } finally {
            for (int i = held.size(); i-- > 0; ) {
                queue.addFirst(held.get(i));
            }
        }
    }

    /** Answers the terminal's S request: IFS sets IFSD, RESYNCH resets the interface. */
    private void answer(Iface f, int pcb, byte[] b) throws T1Exception {
        int type = pcb & 0x1F;
        if (type > 2) {
            return;
        }
        if (type == 1) {
            f.ifsd = b[3] & 0xFF;
        } else if (type == 0) {
            f.ns = f.nr = 0;
            f.ifsd = IFSC;
        }
        send(f, pcb | 0x20, b, 3, b[2]);
    }

    /**
     * A wrong LRC, or a LEN its block can't have: an I-block's above IFSC, an R-block's not 0, an
     * S-block's other than one byte for IFS and WTX and none for the rest.
     */
    private static boolean bad(byte[] b) {
        int pcb = b[1] & 0xFF, n = b[2] & 0xFF, lrc = 0;
        for (byte v : b) {
            lrc ^= v;
        }
        boolean lenOk = pcb < 0x80 ? n <= IFSC : n == (pcb < 0xC0 ? 0 : pcb & 1);
        return lrc != 0 || !lenOk;
    }

    /** Sends a block with this PCB and n bytes of data from off as its INF. */
    private void send(Iface f, int pcb, byte[] data, int off, int n) throws T1Exception {
        byte[] b = new byte[n + 4];
        b[1] = (byte) pcb;
        b[2] = (byte) n;
        System.arraycopy(data, off, b, 3, n);
        for (int i = 0; i < n + 3; i++) {
            b[n + 3] ^= b[i];
        }
        f.last = b;
        write(f, b);
    }

    private static void write(Iface f, byte[] b) throws T1Exception {
        try {
            f.sock.getOutputStream().write(b);
        } catch (IOException e) {
            throw new T1Exception(FAILED);
        }
    }
}
