package unnamed;

/**
 * Bytes derived from a seed.
 */
public class PseudoRandom {

    public static void scramble(byte[] buffer, short offset, short length, byte[] seed, short seedOffset, short seedLength) {
        throw new UnsupportedOperationException("crypto helpers");
    }
}
