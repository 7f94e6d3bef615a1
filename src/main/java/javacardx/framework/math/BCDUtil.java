package javacardx.framework.math;

/**
 * BCD limits; the same as BigNumber's.
 */
public class BCDUtil {

    public static short getMaxBytesSupported() {
        return BigNumber.MAX_BYTES;
    }
}
