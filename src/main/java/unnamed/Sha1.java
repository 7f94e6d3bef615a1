package unnamed;

/**
 * SHA-1 block processing with intermediate hash output.
 */
public class Sha1 {

    public static void digest(byte[] msg, byte[] hash) {
        throw new UnsupportedOperationException("crypto helpers");
    }
}
