package unnamed;

/**
 * SHA-256 block processing with intermediate hash output.
 */
public class Sha256 {

    public static void digest(byte[] msg, byte[] hash) {
        throw new UnsupportedOperationException("crypto helpers");
    }
}
