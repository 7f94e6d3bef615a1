/*
 * Calls NativeMethods directly: big-number arithmetic, comparison and output in hex and BCD
 * against a stored maximum, the BCD and hex converters, object ids, array argument bounds, and
 * channel contexts after SimChannelManager is set up. Operands are given as a buffer, offset,
 * length and format byte (BCD or HEX), and results land in the caller's number array. The error
 * cases are gathered into lists run by assertAllThrow, which labels each failure with its index.
 */
package com.sun.javacard.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import com.sun.javacard.jcwde.SimChannelManager;

import javacardx.framework.math.BigNumber;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** The big number, BCD, array argument, channel context and object id natives. */
public class NativeMethodsTest {

    /**
     * Format codes taken by the big-number natives; 3 is rejected below.
     */
    private static final byte BCD = 1, HEX = 2;

    /**
     * Builds a byte array from ints, so values above 127 need no casts.
     */
    public static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    public static short s(int v) {
        return (short) v;
    }

    private static void assertAllThrow(Class<? extends Throwable> type, List<ThrowingRunnable> calls) {
        for (int i = 0; i < calls.size(); i++) assertThrows("case " + i, type, calls.get(i));
    }

    @Test
    public void bigNumberArithmeticInHexAndBcd() {
        // A size of 4 is within the supported maximum; 0, or more than the maximum, throws, as the
        // error test shows.
        NativeMethods.checkForValidBNSize(BigNumber.getMaxBytesSupported(), s(4));
        byte[] max = new byte[4], n = new byte[4];
        // The maximum is 0x2710 = 10000, given in HEX.
        NativeMethods.setMaxBNValue(b(0x27, 0x10), s(0), s(2), HEX, max, n); // 10000
        // BCD 12 34 from offset 1 is 1234, stored in n as 04 D2, right-aligned in its 4 bytes.
        NativeMethods.initBigNumber(b(0, 0x12, 0x34), s(1), s(2), BCD, n, max); // 1234
        assertArrayEquals(b(0, 0, 0x04, 0xD2), n);
        // Each operand has its own format: + BCD 66, - HEX 0x64 (100), then * BCD 8, ending at
        // 9600 = 0x2580.
        NativeMethods.addBigNumbers(b(0x66), s(0), s(1), BCD, n, max); // 1300
        NativeMethods.subtractBigNumbers(b(0x64), s(0), s(1), HEX, n, max); // 1200
        NativeMethods.multiplyBigNumbers(b(0x08), s(0), s(1), BCD, n, max); // 9600
        assertArrayEquals(b(0, 0, 0x25, 0x80), n);
        // Compare gives the sign of n minus the operand: against BCD 9600 it is 0, against 0x2581
        // = 9601 it is -1, and against BCD 9599 it is 1.
        assertEquals(0, NativeMethods.compareBigNumbers(b(0x96, 0x00), s(0), s(2), BCD, n));
        assertEquals(-1, NativeMethods.compareBigNumbers(b(0x25, 0x81), s(0), s(2), HEX, n));
        assertEquals(1, NativeMethods.compareBigNumbers(b(0x95, 0x99), s(0), s(2), BCD, n));
        byte[] out = new byte[4];
        // 9600 in BCD is 96 00, written right-aligned over out[1..3] with a leading zero.
        NativeMethods.bigNumberToBytes(out, s(1), s(3), BCD, n);
        assertArrayEquals(b(0, 0, 0x96, 0), out);
        // The HEX form 25 80 fills out[0..1], and out[2..3] keep their previous bytes.
        NativeMethods.bigNumberToBytes(out, s(0), s(2), HEX, n);
        assertArrayEquals(b(0x25, 0x80, 0x96, 0), out);
        // 9600 has four digits, so it takes two BCD bytes and also two hex bytes.
        assertEquals(2, NativeMethods.getBNByteLength(n, BCD));
        assertEquals(2, NativeMethods.getBNByteLength(n, HEX));

        // The largest number, 2^256 - 1, has 78 digits: the work buffers sized with
        // getMaxBytesSupported take it both ways.
        byte[] top = new byte[32], back = new byte[32], bcd = new byte[39];
        Arrays.fill(top, (byte) 0xFF);
        // 78 digits pack into 39 BCD bytes, the first of which holds the leading digits 1 and 1.
        assertEquals(39, NativeMethods.getBNByteLength(top, BCD));
        NativeMethods.bigNumberToBytes(bcd, s(0), s(39), BCD, top);
        assertEquals(0x11, bcd[0]);
        // Reading the BCD back, with top itself as the maximum, gives the same 32 bytes.
        NativeMethods.initBigNumber(bcd, s(0), s(39), BCD, back, top);
        assertArrayEquals(top, back);
    }

    @Test
    public void bigNumberErrorsThrowArithmeticException() {
        byte[] max = b(0, 100), n = b(0, 10);
        // Against a maximum of 100: HEX 101, 10 + BCD 91 = 101 and 10 * 11 = 110 all pass it; 100
        // needs two BCD bytes, not one; 10 - BCD 11 goes below zero; and 0x1A has a nibble above
        // 9.
        assertAllThrow(ArithmeticException.class, List.of(
            () -> NativeMethods.checkForValidBNSize(s(32), s(33)),
            () -> NativeMethods.checkForValidBNSize(s(32), s(0)),
            // past the maximum
            () -> NativeMethods.initBigNumber(b(101), s(0), s(1), HEX, n, max),
            () -> NativeMethods.addBigNumbers(b(0x91), s(0), s(1), BCD, n, max),
            () -> NativeMethods.multiplyBigNumbers(b(11), s(0), s(1), HEX, n, max),
            () -> NativeMethods.setMaxBNValue(b(10), s(0), s(1), HEX, max, n),
            () -> NativeMethods.bigNumberToBytes(new byte[1], s(0), s(1), BCD, max),
            // below zero
            () -> NativeMethods.subtractBigNumbers(b(0x11), s(0), s(1), BCD, n, max),
            // bad format, and a BCD operand that is not BCD
            () -> NativeMethods.initBigNumber(b(1), s(0), s(1), (byte) 3, n, max),
            () -> NativeMethods.getBNByteLength(n, (byte) 3),
            () -> NativeMethods.compareBigNumbers(b(0x1A), s(0), s(1), BCD, n),
            // empty operand
            () -> NativeMethods.initBigNumber(b(1), s(0), s(0), HEX, n, max),
            () -> NativeMethods.addBigNumbers(b(1), s(0), s(0), HEX, n, max),
            () -> NativeMethods.bigNumberToBytes(new byte[2], s(0), s(0), HEX, n)));
        // Every failing call left n at 10, so an error does not change the number.
        assertArrayEquals(b(0, 10), n);
    }

    @Test
    public void bcdConversions() {
        byte[] out = new byte[4];
        // BCD 1234 from offset 1 becomes 04 D2 at out[1]; the return value is the number of bytes
        // written.
        assertEquals(2, NativeMethods.convertToHex(b(0, 0x12, 0x34), s(1), s(2), out, s(1)));
        assertArrayEquals(b(0, 0x04, 0xD2, 0), out);
        // Hex 04 D2 is 1234, written as BCD 12 34 at out[0], while out[2] keeps D2.
        assertEquals(2, NativeMethods.convertToBCD(b(0xFF, 0x04, 0xD2), s(1), s(2), out, s(0)));
        assertArrayEquals(b(0x12, 0x34, 0xD2, 0), out);
        // 0xFF is 255, which needs two BCD bytes, 02 55.
        assertEquals(2, NativeMethods.convertToBCD(b(0xFF), s(0), s(1), out, s(2)));
        assertArrayEquals(b(0x12, 0x34, 0x02, 0x55), out);
        // zero is one 0x00 byte both ways
        assertEquals(1, NativeMethods.convertToBCD(b(0, 0), s(0), s(2), out, s(3)));
        assertEquals(1, NativeMethods.convertToHex(b(0, 0), s(0), s(2), out, s(0)));
        assertArrayEquals(b(0, 0x34, 0x02, 0), out);
        // Each nibble must be 0 to 9: 09 90 passes, A9 fails on its high nibble and 9A on its low
        // one.
        assertTrue(NativeMethods.isBCDFormat(b(0xAA, 0x09, 0x90), s(1), s(2)));
        assertFalse(NativeMethods.isBCDFormat(b(0x99, 0xA9), s(0), s(2)));
        assertFalse(NativeMethods.isBCDFormat(b(0x9A), s(0), s(1)));
    }

    @Test
    public void bcdErrorsThrowArithmeticException() {
        byte[] nines = new byte[40], out = new byte[80];
        Arrays.fill(nines, (byte) 0x99); // 10^80 - 1 needs 34 bytes in hex
        // The cases are a non-BCD nibble, empty operands, an 80-digit value too large in hex, and
        // a 33-byte hex operand, one more than the 32 bytes of the largest number above.
        assertAllThrow(ArithmeticException.class, List.of(
            () -> NativeMethods.convertToHex(b(0x1A), s(0), s(1), out, s(0)),
            () -> NativeMethods.convertToHex(b(1), s(0), s(0), out, s(0)),
            () -> NativeMethods.convertToHex(nines, s(0), s(40), out, s(0)),
            () -> NativeMethods.isBCDFormat(b(1), s(0), s(0)),
            () -> NativeMethods.convertToBCD(b(1), s(0), s(0), out, s(0)),
            () -> NativeMethods.convertToBCD(new byte[33], s(0), s(33), out, s(0))));
    }

    @Test
    public void objectIdsRoundTrip() {
        Object o = new Object();
        // Ids are positive, stay the same for the same object, differ for another object and map
        // back to the object, while null maps to 0.
        short id = NativeMethods.getObjectID(o);
        assertTrue(id > 0);
        assertEquals(id, NativeMethods.getObjectID(o));
        assertNotEquals(id, NativeMethods.getObjectID(new Object()));
        assertSame(o, NativeMethods.getObject(id));
        assertEquals(0, NativeMethods.getObjectID(null));
    }

    @Test
    public void arrayArgsWithALengthPastTheArrayThrow() {
        // offset and length sum to past 32767
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> NativeMethods.checkArrayArgs(new byte[4], s(1), s(32767)));
    }

    @Test
    public void channelContextOnTheOtherInterfaceLeavesTheCurrentContext() {
        SimChannelManager.init((byte) 4);
        // Channel 0 is made current with both arguments 0 before any contexts are set.
        NativeMethods.setCurrentlySelectedChannel((byte) 0, (byte) 0);
        assertTrue(NativeMethods.setChannelContext((byte) 0, (byte) 0, (byte) 0x11, false));
        // Setting the context with a second argument of 1 leaves the current context, set with 0
        // and 0, at 0x11.
        assertTrue(NativeMethods.setChannelContext((byte) 0, (byte) 1, (byte) 0x21, false));
        assertEquals(0x11, NativeMethods.getCurrentContext());
        assertEquals(0x21, NativeMethods.getChannelContext((byte) 0, (byte) 1));
    }
}
