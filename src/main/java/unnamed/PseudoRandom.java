package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bytes derived from a seed: SHA-256 over the seed and a block counter, so the same seed gives the
 * same bytes.
 */
public class PseudoRandom {

    public static void scramble(byte[] buffer, short offset, short length, byte[] seed, short seedOffset, short seedLength) {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        for (int done = 0, counter = 0; done < length; counter++) {
            sha.update(seed, seedOffset, seedLength);
            sha.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
            byte[] block = sha.digest();
            int n = Math.min(block.length, length - done);
            System.arraycopy(block, 0, buffer, offset + done, n);
            done += n;
        }
    }
}
