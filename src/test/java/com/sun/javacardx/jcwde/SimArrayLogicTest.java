/*
 * Checks SimArrayLogic's copy, repack, fill, compare and find on byte, short and int arrays. The
 * same eight big-endian bytes are given as 8 bytes, 4 shorts or 2 ints, so a repack result can be
 * compared with the constant of the other type. Each copy or fill returns the destination offset
 * just past the last element written. Source lengths count source elements and must divide evenly
 * into the destination type.
 */
package com.sun.javacardx.jcwde;

import static com.sun.javacard.impl.NativeMethodsTest.b;
import static com.sun.javacard.impl.NativeMethodsTest.s;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import javacardx.framework.util.UtilException;

import org.junit.Test;

/** Copying, repacking, filling, comparing and finding in arrays. */
public class SimArrayLogicTest {

    /**
     * BYTES, SHORTS and INTS hold the same value in big-endian order.
     */
    private static final byte[] BYTES = b(0x12, 0x34, 0x56, 0x78, 0x9A, 0xBC, 0xDE, 0xF0);
    private static final short[] SHORTS = {0x1234, 0x5678, (short) 0x9ABC, (short) 0xDEF0};
    private static final int[] INTS = {0x12345678, 0x9ABCDEF0};

    @Test
    public void arrayLogic() {
        byte[] bytes = new byte[9];
        short[] shorts = new short[5];
        int[] ints = new int[3];
        // The 4 bytes 56 78 9A BC from offset 2 make 2 shorts at index 1, so the result is 1 + 2 =
        // 3.
        assertEquals(3, SimArrayLogic.arrayCopyRepack(BYTES, s(2), s(4), shorts, s(1)));
        assertArrayEquals(new short[] {0, 0x5678, (short) 0x9ABC, 0, 0}, shorts);
        assertEquals(3, SimArrayLogic.arrayCopyRepack(BYTES, s(0), s(8), ints, s(1)));
        assertArrayEquals(new int[] {0, 0x12345678, 0x9ABCDEF0}, ints);
        // Two shorts, 9ABC and DEF0, make one int at index 1, so the result is 2. ints[2] keeps
        // the value from the previous copy.
        assertEquals(2, SimArrayLogic.arrayCopyRepack(SHORTS, s(2), s(2), ints, s(1)));
        assertArrayEquals(new int[] {0, 0x9ABCDEF0, 0x9ABCDEF0}, ints);
        assertEquals(9, SimArrayLogic.arrayCopyRepack(SHORTS, s(0), s(4), bytes, s(1)));
        assertArrayEquals(BYTES, Arrays.copyOfRange(bytes, 1, 9));
        assertEquals(5, SimArrayLogic.arrayCopyRepack(INTS, s(0), s(2), shorts, s(1)));
        assertArrayEquals(new short[] {0, 0x1234, 0x5678, (short) 0x9ABC, (short) 0xDEF0}, shorts);
        // Only bytes 0 to 3 are overwritten. Bytes 4 to 8 keep 78 9A BC DE F0 from the copy
        // before.
        assertEquals(4, SimArrayLogic.arrayCopyRepack(INTS, s(1), s(1), bytes, s(0)));
        assertArrayEquals(b(0x9A, 0xBC, 0xDE, 0xF0, 0x78, 0x9A, 0xBC, 0xDE, 0xF0), bytes);
        // same element type
        assertEquals(3, SimArrayLogic.arrayCopyRepack(BYTES, s(5), s(3), bytes, s(0)));
        assertEquals(2, SimArrayLogic.arrayCopyRepack(SHORTS, s(3), s(1), shorts, s(1)));
        assertEquals(1, SimArrayLogic.arrayCopyRepack(INTS, s(1), s(1), ints, s(0)));
        assertArrayEquals(b(0xBC, 0xDE, 0xF0, 0xF0), Arrays.copyOf(bytes, 4));
        assertEquals((short) 0xDEF0, shorts[1]);
        assertEquals(0x9ABCDEF0, ints[0]);

        // Fills 2 elements from index 1 with the value at index 1 of the pattern, which is 9, and
        // returns 1 + 2 = 3.
        assertEquals(3, SimArrayLogic.arrayFill(bytes, s(1), s(2), b(7, 9), s(1)));
        assertArrayEquals(b(0xBC, 9, 9, 0xF0), Arrays.copyOf(bytes, 4));
        assertEquals(2, SimArrayLogic.arrayFill(shorts, s(0), s(2), new short[] {5}, s(0)));
        // Fills ints[1] only, with 6, and returns 2.
        assertEquals(2, SimArrayLogic.arrayFill(ints, s(1), s(1), new int[] {6}, s(0)));
        assertArrayEquals(new short[] {5, 5}, Arrays.copyOf(shorts, 2));
        assertArrayEquals(new int[] {0x9ABCDEF0, 6, 0x9ABCDEF0}, ints);

        // signed: 0x80 is below 0x7F
        assertEquals(-1, SimArrayLogic.arrayCompare(b(1, 0x80), s(0), b(1, 0x7F), s(0), s(2)));
        // The second shorts are 0x5678 and 0x5677, so the first array is larger and the answer is
        // 1.
        assertEquals(1, SimArrayLogic.arrayCompare(SHORTS, s(0), new short[] {0x1234, 0x5677}, s(0), s(2)));
        assertEquals(0, SimArrayLogic.arrayCompare(INTS, s(1), ints, s(2), s(1)));
        // INTS[1] is 0x9ABCDEF0, a negative int, while ints[1] is 6, so the answer is -1.
        assertEquals(-1, SimArrayLogic.arrayCompare(INTS, s(1), ints, s(1), s(1)));

        // The result is an index into the searched array. 0x56 is at index 2 of BYTES.
        assertEquals(2, SimArrayLogic.arrayFind(BYTES, s(1), b(0x56), s(0)));
        // The key is read from the byte array at the offset as one element of the searched type:
        // 56 78 becomes the short 0x5678, found at index 1.
        assertEquals(1, SimArrayLogic.arrayFind(SHORTS, s(0), b(0, 0x56, 0x78), s(1)));
        assertEquals(1, SimArrayLogic.arrayFind(INTS, s(1), b(0x9A, 0xBC, 0xDE, 0xF0), s(0)));
    }

    @Test
    public void arrayFindFromAnOffsetWithoutMatchAnswersMinusOne() {
        // The search starts at the given offset and never looks back: 5 sits only at index 0.
        assertEquals(-1, SimArrayLogic.arrayFind(b(5, 6, 7), s(1), b(5), s(0)));
        assertEquals(-1, SimArrayLogic.arrayFind(SHORTS, s(2), b(0x12, 0x34), s(0)));
        assertEquals(-1, SimArrayLogic.arrayFind(INTS, s(1), b(0x12, 0x34, 0x56, 0x78), s(0)));
    }

    @Test
    public void oddLengthsThrowUtilException() {
        // 3 bytes do not fill whole shorts.
        assertThrows(UtilException.class, () -> SimArrayLogic.arrayCopyRepack(BYTES, s(0), s(3), new short[2], s(0)));
        // 6 bytes are not a multiple of 4.
        assertThrows(UtilException.class, () -> SimArrayLogic.arrayCopyRepack(BYTES, s(0), s(6), new int[2], s(0)));
        assertThrows(UtilException.class, () -> SimArrayLogic.arrayCopyRepack(SHORTS, s(0), s(3), new int[2], s(0)));
    }
}
