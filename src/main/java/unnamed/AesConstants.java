package unnamed;

/**
 * The AES tables as AesCipher reads them.
 */
public interface AesConstants {
    byte[] SBOX = new byte[256];
    byte[] INV_SBOX = new byte[256];
    byte[] MIX_MATRIX = new byte[16];
    byte[] INV_MIX_MATRIX = new byte[16];
    byte[] RCON = new byte[11];
}
