package unnamed;

/**
 * DES and triple DES in ECB mode.
 */
public class EcbCipher {

    public static void encryptBlock(byte[] key, byte[] dst, byte[] src, byte opt) {
        throw new UnsupportedOperationException("crypto helpers");
    }

    public static void decryptBlock(byte[] key, byte[] dst, byte[] src, byte opt) {
        throw new UnsupportedOperationException("crypto helpers");
    }
}
