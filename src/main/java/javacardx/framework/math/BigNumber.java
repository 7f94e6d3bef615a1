package javacardx.framework.math;

/**
 * Big number limits. MathUtil sizes its work buffers with getMaxBytesSupported and casts
 * lengths to byte, so the value stays small.
 */
public class BigNumber {

    /** The largest big number, and BCD operand, in bytes; BCDUtil shares it. */
    static final short MAX_BYTES = 32;

    public static short getMaxBytesSupported() {
        return MAX_BYTES;
    }
}
