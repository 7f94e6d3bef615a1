/*
 * Copies and fills byte ranges through System.arraycopy and Arrays.fill, so a range outside an
 * array throws their index exceptions.
 */
package javacard.framework;

/**
 * Array helpers. Each returns the offset just after the last byte written.
 */
public class Util {

    public static short arrayCopy(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        System.arraycopy(src, srcOff, dest, destOff, length);
        return (short) (destOff + length);
    }

    public static short arrayCopyNonAtomic(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        System.arraycopy(src, srcOff, dest, destOff, length);
        return (short) (destOff + length);
    }

    public static short arrayFillNonAtomic(byte[] bArray, short bOff, short bLen, byte bValue) {
        // Arrays.fill wants an exclusive end, so it gets bOff + bLen.
        java.util.Arrays.fill(bArray, bOff, bOff + bLen, bValue);
        return (short) (bOff + bLen);
    }
}
