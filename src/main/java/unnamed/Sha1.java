/*
 * The caller passes the running hash value in hash, read and written big-endian, and gets back the
 * value after the last whole block. Bytes past the last multiple of 64 are ignored, so padding and
 * the length field are the caller's to append, and a message shorter than 64 bytes leaves hash
 * unchanged.
 */
package unnamed;

/**
 * SHA-1 block processing with intermediate hash output: the FIPS 180 compression function over
 * each whole 64-byte block of the message, updating the 20-byte hash value in place.
 */
public class Sha1 {

    public static void digest(byte[] msg, byte[] hash) {
        int[] h = new int[5];
        for (int i = 0; i < 5; i++) {
            h[i] = readInt(hash, i * 4);
        }
        int[] w = new int[80];
        for (int block = 0; block + 64 <= msg.length; block += 64) {
            for (int t = 0; t < 16; t++) {
                w[t] = readInt(msg, block + t * 4);
            }
            for (int t = 16; t < 80; t++) {
                // Expands the 16 message words to 80, each the one-bit rotation of four earlier
                // words.
                w[t] = Integer.rotateLeft(w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16], 1);
            }
            int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
            for (int t = 0; t < 80; t++) {
                int f;
                // Rounds 0-19 choose c or d by b's bits, 20-39 and 60-79 take the parity, 40-59
                // the majority; each branch adds its round constant into f.
                if (t < 20) {
                    f = ((b & c) | (~b & d)) + 0x5a827999;
                } else if (t < 40) {
                    f = (b ^ c ^ d) + 0x6ed9eba1;
                } else if (t < 60) {
                    f = ((b & c) | (b & d) | (c & d)) + 0x8f1bbcdc;
                } else {
                    f = (b ^ c ^ d) + 0xca62c1d6;
                }
                int temp = Integer.rotateLeft(a, 5) + f + e + w[t];
                e = d;
                d = c;
                c = Integer.rotateLeft(b, 30);
                b = a;
                a = temp;
            }
            // Adding back wraps modulo 2^32 through int overflow, as the algorithm needs.
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
            h[4] += e;
        }
        for (int i = 0; i < 5; i++) {
            writeInt(h[i], hash, i * 4);
        }
    }

    static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    static void writeInt(int v, byte[] b, int off) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
