package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import javacard.security.CryptoException;

/**
 * DES and triple DES in ECB mode through javax.crypto: opt 1 is DES with key[0..8), 2 two-key
 * triple DES with key[0..16), 3 three-key triple DES with key[0..24).
 */
public class EcbCipher {

    public static void encryptBlock(byte[] key, byte[] dst, byte[] src, byte opt) {
        run(Cipher.ENCRYPT_MODE, key, dst, src, opt);
    }

    public static void decryptBlock(byte[] key, byte[] dst, byte[] src, byte opt) {
        run(Cipher.DECRYPT_MODE, key, dst, src, opt);
    }

    // ECB over all of src into dst; an opt other than 1, 2 or 3, or a src that is not a multiple
    // of 8 bytes, throws ILLEGAL_VALUE
    private static void run(int mode, byte[] key, byte[] dst, byte[] src, byte opt) {
        SecretKeySpec spec;
        String transformation;
        if (opt == 1) {
            spec = new SecretKeySpec(key, 0, 8, "DES");
            transformation = "DES/ECB/NoPadding";
        } else if (opt == 2 || opt == 3) {
            byte[] k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            // two-key triple DES uses K1 again as K3
            System.arraycopy(key, opt == 2 ? 0 : 16, k, 16, 8);
            spec = new SecretKeySpec(k, "DESede");
            transformation = "DESede/ECB/NoPadding";
        } else {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, spec);
            cipher.doFinal(src, 0, src.length, dst, 0);
        } catch (GeneralSecurityException e) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
    }
}
