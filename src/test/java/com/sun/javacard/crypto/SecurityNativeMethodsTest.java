/*
 * Checks the crypto natives of SecurityNativeMethods against known answers and round trips: SHA-1
 * and SHA-256 block steps, seeded and secure random data, built-in EC curves with key pairs, ECDSA
 * and ECDH, DES in ECB, 512-bit RSA with PKCS#1 v1.5 and raw signing, and AES. EC calls take a
 * one-byte params array filled by load, and later calls read the stored values back from it. A
 * test that stores a private value or K in C128 or C192 therefore changes that curve for every
 * later test using it. keyPair stores a fresh key pair into a curve before signing or deriving,
 * and assertReason checks the CryptoException reason for bad arguments.
 */
package com.sun.javacard.crypto;

import static com.sun.javacard.crypto.SecurityNativeMethods.*;
import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;

import javacard.security.CryptoException;
import javacard.security.RandomData;

import org.junit.Test;

import unnamed.EcPointMath;
import unnamed.RsaPkcs1Codec;

/** The crypto helpers, called through SecurityNativeMethods with published vectors where there are any. */
public class SecurityNativeMethodsTest {

    // EC parameter slots are never freed, so the key tests share these two curves
    private static final byte[] C128 = curve(128), C192 = curve(192);

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    /**
     * Narrows an int to the short the native signatures take; values over 32767 wrap.
     */
    private static short s(int v) {
        return (short) v;
    }

    // FIPS 180 padding: the message, 0x80, zeros, and the 64-bit bit length
    private static byte[] pad(String msg) {
        byte[] m = msg.getBytes(StandardCharsets.US_ASCII);
        // Rounds m + 9 (the 0x80 byte and the 8-byte length) up to whole 64-byte blocks: "abc"
        // gives (3 + 72) / 64 * 64 = 64, and the 56-character TWO_BLOCKS gives 128, since 56 + 9
        // passes 64.
        byte[] p = new byte[(m.length + 72) / 64 * 64];
        System.arraycopy(m, 0, p, 0, m.length);
        p[m.length] = (byte) 0x80;
        // Only the low 16 bits of the bit length are set, which is enough for messages under 8192
        // bytes; the other length bytes stay zero. For TWO_BLOCKS, 448 bits write 0x01 and then
        // 0xC0.
        p[p.length - 2] = (byte) (m.length * 8 >> 8);
        p[p.length - 1] = (byte) (m.length * 8);
        return p;
    }

    /**
     * 56 characters, so the padding spills into a second block and the block step must chain two
     * compressions.
     */
    private static final String TWO_BLOCKS = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq";

    @Test
    public void shaBlockStepsGiveTheFips180Results() {
        // The standard initial hash values of SHA-1 and SHA-256; each call updates h in place, so
        // h is reset before every case.
        String h1 = "67452301efcdab8998badcfe10325476c3d2e1f0";
        String h256 = "6a09e667bb67ae853c6ef372a54ff53a510e527f9b05688c1f83d9ab5be0cd19";
        byte[] h = hex(h1);
        computeSHABlock(pad("abc"), h);
        assertArrayEquals(hex("a9993e364706816aba3e25717850c26c9cd0d89d"), h);
        h = hex(h1);
        // One call on the 128-byte padded input is expected to process both blocks.
        computeSHABlock(pad(TWO_BLOCKS), h);
        assertArrayEquals(hex("84983e441c3bd26ebaae4aa1f95129e5e54670f1"), h);
        h = hex(h256);
        computeSHA256Block(pad("abc"), h);
        assertArrayEquals(hex("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"), h);
        h = hex(h256);
        computeSHA256Block(pad(TWO_BLOCKS), h);
        assertArrayEquals(hex("248d6a61d20638b8e5c026930c3e6039a33ce45964ff2167f6ecedd419db06c1"), h);
    }

    @Test
    public void randomDataFillsTheRangeFromTheSeed() {
        // Only bytes 1 to 5 of the seed are used, through offset 1 and length 5.
        byte[] seed = {9, 1, 2, 3, 4, 5, 9};
        byte[] a = new byte[80], b = new byte[80];
        // The 0x55 fill lets the loop below check that nothing outside a[3..72] is written.
        Arrays.fill(a, (byte) 0x55);
        generateRandomData(a, s(3), s(70), seed, s(1), s(5));
        generateRandomData(b, s(3), s(70), seed, s(1), s(5));
        // The same seed gives the same 70 bytes, so the output depends only on the seed.
        assertArrayEquals(Arrays.copyOfRange(a, 3, 73), Arrays.copyOfRange(b, 3, 73));
        for (int i : new int[] {0, 1, 2, 73, 79}) {
            assertEquals(0x55, a[i]);
        }
        // Index 2 lies inside the used seed range, so changing it must change the output.
        seed[2]++;
        generateRandomData(b, s(3), s(70), seed, s(1), s(5));
        assertFalse(Arrays.equals(a, 3, 73, b, 3, 73));

        // The secure generator takes no seed, and two 16-byte draws are expected to differ.
        RandomData random = RandomData.getInstance(RandomData.ALG_SECURE_RANDOM);
        byte[] c = new byte[16], d = new byte[16];
        random.generateData(c, s(0), s(16));
        random.generateData(d, s(0), s(16));
        assertFalse(Arrays.equals(c, d));
    }

    // Loads a built-in curve: index 1 A, 2 B, 3 the point G, 4 the order, 5 the field
    private static void load(byte[] params, int bits) {
        // 64 bytes hold the largest value fetched, a 192-bit point of 1 + 24 + 24 = 49 bytes.
        byte[] v = new byte[64];
        // Maps each default-parameter index to the type code setECDomainParameter takes: 1 to 1, 2
        // to 2, 4 (the order) to 6 and 5 (the field) to 3. Entries 0 and 3 are never read, since G
        // is split.
        byte[] type = {0, 1, 2, 0, 6, 3};
        for (short i = 1; i <= 5; i++) {
            short n = getDefaultDomainParameter(v, i, s(bits));
            if (i == 3) {
                // G comes back as 04, x, y with n = 2 * size + 1, so n / 2 is the coordinate size.
                // For 128 bits n is 33, and x at offset 1 and y at offset 17 are 16 bytes each,
                // stored as types 4 and 5.
                setECDomainParameter(v, s(1), s(n / 2), (byte) 4, params, null);
                setECDomainParameter(v, s(1 + n / 2), s(n / 2), (byte) 5, params, null);
            } else {
                setECDomainParameter(v, s(0), n, type[i], params, null);
            }
        }
    }

    private static byte[] curve(int bits) {
        byte[] params = new byte[1];
        load(params, bits);
        return params;
    }

    @Test
    public void ecDomainParameters() {
        byte[] v = new byte[64];
        // Built-in lengths: the 160-bit field is 20 bytes, the 112-bit order 14, and the 128-bit G
        // 1 + 16 + 16 = 33. An unknown size (256) or index (6) gives 0 rather than throwing.
        assertEquals(20, getDefaultDomainParameter(v, s(5), s(160)));
        assertArrayEquals(hex("fffffffffffffffffffffffffffffffeffffac73"), Arrays.copyOf(v, 20));
        assertEquals(14, getDefaultDomainParameter(v, s(4), s(112)));
        assertEquals(33, getDefaultDomainParameter(v, s(3), s(128)));
        assertEquals(0, getDefaultDomainParameter(v, s(1), s(256)));
        assertEquals(0, getDefaultDomainParameter(v, s(6), s(192)));

        // This params array is separate from C128 and C192 and is reloaded with each size, so
        // every built-in curve is validated in turn.
        byte[] params = new byte[1];
        for (int bits : new int[] {112, 128, 160, 192}) {
            load(params, bits);
            assertTrue("curve " + bits, validateDomainParameters(params));
        }
        // Replacing B with the single byte 4 makes the loaded 192-bit curve fail validation.
        byte[] b = {4};
        setECDomainParameter(b, s(0), s(1), (byte) 2, params, null);
        assertFalse(validateDomainParameters(params));
        // The field (type 3) is read back with its 24-byte length returned and written at the
        // given offset, here v[2..25].
        byte[] p = hex("fffffffffffffffffffffffffffffffffffffffeffffee37");
        setECDomainParameter(p, s(0), s(24), (byte) 3, params, null);
        assertEquals(24, getECDomainParameter((byte) 3, params, v, s(2)));
        assertArrayEquals(p, Arrays.copyOfRange(v, 2, 26));

        setK(s(1), params);
        assertEquals(1, getK(params));

        // a curve with twice its order, or twice its field, which is no prime
        byte[] value = new byte[16], twice = new byte[17];
        for (byte type : new byte[] {6, 3}) {
            // The curve is reloaded on each pass so that only one parameter is wrong at a time; an
            // even number above 2 cannot be prime, so validation must fail.
            load(params, 128);
            getECDomainParameter(type, params, value, s(0));
            RsaPkcs1Codec.bigIntegerToFixedBytes(new BigInteger(1, value).shiftLeft(1), twice);
            setECDomainParameter(twice, s(0), s(17), type, params, null);
            assertFalse("type " + type, validateDomainParameters(params));
        }
    }

    // Sets the private value d and the public point W of a key pair as parameters 7, 8 and 9
    private static byte[][] keyPair(byte[] params, int size) {
        // w is an uncompressed point, 04 then x then y, of 2 * size + 1 bytes: 49 for the 192-bit
        // curve.
        byte[] d = new byte[size], w = new byte[2 * size + 1];
        genECKeyPair(params, d, s(0), s(size), w, s(0), s(w.length));
        // Storing d, Wx and Wy in the curve makes them the key that the ECDSA calls below use,
        // since those calls take no key argument; each keyPair call replaces the previous key.
        setECDomainParameter(d, s(0), s(size), (byte) 7, params, null);
        setECDomainParameter(w, s(1), s(size), (byte) 8, params, null);
        setECDomainParameter(w, s(1 + size), s(size), (byte) 9, params, null);
        return new byte[][] {d, w};
    }

    @Test
    public void ecKeyPairAndEcdsa() {
        byte[] w = keyPair(C192, 24)[1];
        assertEquals(4, w[0]);
        BigInteger p = new BigInteger(1, hex("fffffffffffffffffffffffffffffffffffffffeffffee37"));
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(w, 1, 25)), y = new BigInteger(1, Arrays.copyOfRange(w, 25, 49));
        assertEquals(x.pow(3).add(BigInteger.valueOf(3)).mod(p), y.pow(2).mod(p)); // secp192k1: y^2 = x^3 + 3
        assertTrue(validateDomainParameters(C192));

        byte[] hash = hex("a9993e364706816aba3e25717850c26c9cd0d89d");
        byte[] seed = {1, 2, 3, 4, 5, 6, 7, 8}, sig = new byte[80];
        // The signature is written from sig[2], and the returned length covers the whole DER
        // SEQUENCE.
        short len = ECDSASign(hash, s(0), seed, s(8), s(0), C192, sig, s(2));
        assertEquals(0x30, sig[2]);
        // Tag 0x30 and one length byte add 2 to the content length. The short length form holds
        // because two 24-byte integers with their headers stay under 128 bytes.
        assertEquals(sig[3] + 2, len);
        byte[] der = Arrays.copyOfRange(sig, 2, 2 + len);
        // Verification uses the public point that keyPair stored as parameters 8 and 9.
        assertTrue(ECDSAVerify(der, s(0), hash, s(0), C192));
        byte[] other = hash.clone();
        other[19] ^= 1;
        assertFalse(ECDSAVerify(der, s(0), other, s(0), C192));
        // Flipping the last byte changes the low byte of s, so the signature must fail.
        der[len - 1] ^= 1;
        assertFalse(ECDSAVerify(der, s(0), hash, s(0), C192));
    }

    @Test
    public void ecdhSecretIsTheSameBothWays() {
        // b is made second, so C128 holds b's key afterwards; the ECDH calls pass the private
        // values explicitly, so that does not affect this test.
        byte[][] a = keyPair(C128, 16), b = keyPair(C128, 16);
        // each secret goes at offset 1
        byte[] ab = new byte[18], ba = new byte[18];
        // A 16-byte private value and the other side's 33-byte public point give the shared
        // secret, whose length is n.
        short n = ECSVDP_DH(ab, s(1), C128, a[0], s(16), b[1], s(0), s(33));
        assertTrue(n > 0);
        assertEquals(n, ECSVDP_DH(ba, s(1), C128, b[0], s(16), a[1], s(0), s(33)));
        assertArrayEquals(ab, ba);
        // Writing at offset 1 leaves ab[0] untouched, which checks that output starts at the given
        // offset.
        assertEquals(0, ab[0]);

        // With K set to 1, ECSVDP_DHC must give the same secret as plain ECSVDP_DH.
        setK(s(1), C128);
        byte[] abc = new byte[18], bac = new byte[18];
        assertEquals(n, ECSVDP_DHC(abc, s(1), C128, a[0], s(16), b[1], s(0), s(33)));
        assertEquals(n, ECSVDP_DHC(bac, s(1), C128, b[0], s(16), a[1], s(0), s(33)));
        assertArrayEquals(ab, abc);
        assertArrayEquals(ab, bac);
    }

    @Test
    public void scalarNearTheOrderGivesThePoint() {
        // (n - 2)G = -2G has the x of 2G; on the way the multiplication subtracts G from -G
        byte[] g = new byte[33], order = new byte[16], two = new byte[17], minusTwo = new byte[17];
        // G in uncompressed form, 33 bytes for the 128-bit curve.
        getDefaultDomainParameter(g, s(3), s(128));
        getECDomainParameter((byte) 6, C128, order, s(0));
        // toByteArray adds a leading zero byte when the top bit is set, so k is passed with its
        // own length, 16 or 17.
        byte[] k = new BigInteger(1, order).subtract(BigInteger.TWO).toByteArray();
        // The scalar 2 as a single byte gives the secret for 2G, written into a 17-byte buffer at
        // offset 0.
        short n = ECSVDP_DH(two, s(0), C128, new byte[] {2}, s(1), g, s(0), s(33));
        assertEquals(n, ECSVDP_DH(minusTwo, s(0), C128, k, s(k.length), g, s(0), s(33)));
        assertArrayEquals(two, minusTwo);

        // -kG is kG with y negated: 3 subtracts G on the way, 5 adds it
        BigInteger p = new BigInteger(1, hex("fffffffdffffffffffffffffffffffff"));
        BigInteger gx = new BigInteger(1, Arrays.copyOfRange(g, 1, 17)), gy = new BigInteger(1, Arrays.copyOfRange(g, 17, 33));
        for (int m : new int[] {3, 5}) {
            // EcPointMath.multiplyPoint also takes a negative scalar, which the minus case uses.
            BigInteger[] plus = EcPointMath.multiplyPoint(C128, gx, gy, BigInteger.valueOf(m));
            BigInteger[] minus = EcPointMath.multiplyPoint(C128, gx, gy, BigInteger.valueOf(-m));
            assertEquals(plus[0], minus[0]);
            assertEquals(p.subtract(plus[1]), minus[1]);
        }
    }

    @Test
    public void noncesCoverTheOrderWhateverTheKeyLength() {
        // with a one-byte private key, signatures of one hash still never repeat
        setECDomainParameter(new byte[] {7}, s(0), s(1), (byte) 7, C128, null);
        byte[] hash = hex("a9993e364706816aba3e25717850c26c9cd0d89d"), sig = new byte[48];
        // Set.add returns false on a repeat, which fails the assertion.
        Set<String> seen = new HashSet<>();
        // Each pass signs the same hash with the same all-zero seed and the stored one-byte d = 7,
        // which stays in C128 until a later keyPair call replaces it.
        for (int i = 0; i < 100; i++) {
            short len = ECDSASign(hash, s(0), new byte[8], s(8), s(0), C128, sig, s(0));
            assertTrue(seen.add(HexFormat.of().formatHex(sig, 0, len)));
        }
    }

    @Test
    public void desEcb() {
        // A 24-byte key: K1, K2 and K3 of 8 bytes each.
        byte[] key = hex("0123456789abcdef23456789abcdef01456789abcdef0123");
        byte[] plain = "Now is the time for all ".getBytes(StandardCharsets.US_ASCII), out = new byte[24], back = new byte[24];
        // Mode 1 must give the known DES ECB result for key 0123456789abcdef over the three 8-byte
        // plaintext blocks.
        ecbEnc(key, out, plain, (byte) 1);
        assertArrayEquals(hex("3fa40e8a984d48156a271787ab8883f9893d51ec4b563b53"), out);
        ecbDec(key, back, out, (byte) 1);
        assertArrayEquals(plain, back);

        // Mode 3, with three keys, has no vector here, only a round trip.
        ecbEnc(key, out, plain, (byte) 3);
        ecbDec(key, back, out, (byte) 3);
        assertArrayEquals(plain, back);
        // two-key triple DES is three-key triple DES with K3 = K1
        byte[] k1k2k1 = key.clone(), two = new byte[24];
        // Copies K1 over K3.
        System.arraycopy(key, 0, k1k2k1, 16, 8);
        ecbEnc(k1k2k1, out, plain, (byte) 3);
        // Mode 2 on the original key must equal mode 3 on K1 K2 K1, so mode 2 ignores the third
        // key.
        ecbEnc(key, two, plain, (byte) 2);
        assertArrayEquals(out, two);
        ecbDec(key, back, two, (byte) 2);
        assertArrayEquals(plain, back);
    }

    @Test
    public void rsa512() {
        // e is 65537 as three big-endian bytes; d receives the private exponent, 64 bytes like n.
        byte[] n = new byte[64], e = {1, 0, 1}, d = new byte[64], buf = new byte[64];
        assertEquals(64, generateRSAKeyData(n, s(64), e, s(3), d, null));
        // The top bit of n must be set, so the modulus is a full 512 bits.
        assertEquals(512, new BigInteger(1, n).bitLength());

        // a ciphertext keeps the modulus's length when it starts with a zero byte, about one in 256
        byte[] msg = "attack at dawn".getBytes(StandardCharsets.US_ASCII), back = new byte[64];
        // PKCS#1 v1.5 type 2 padding is random, so each encryption differs. The loop runs at least
        // once and stops at the first ciphertext with a zero first byte; 5000 tries make a miss
        // very unlikely.
        for (int tries = 0; tries == 0 || buf[0] != 0 && tries < 5000; tries++) {
            assertEquals(64, RSAES_V15_ENCRYPT(n, s(64), e, s(3), msg, s(msg.length), buf, s(0), (byte) 2));
        }
        assertEquals(0, buf[0]);
        // Decryption returns the 14-byte message length and writes the message at back[0].
        assertEquals(msg.length, RSADS_V15_DECRYPT(n, s(64), d, s(64), buf, back, s(0)));
        assertArrayEquals(msg, Arrays.copyOf(back, msg.length));

        byte[] digest = hex("a9993e364706816aba3e25717850c26c9cd0d89d"), other = digest.clone();
        other[0]++;
        // Signs a 20-byte SHA-1 digest into all 64 bytes of buf.
        assertEquals(64, RSASA_V15_SIGN(n, s(64), d, s(64), digest, buf, s(0)));
        assertTrue(RSASA_V15_VERIFY(n, s(64), e, s(3), digest, buf, s(0), s(64)));
        assertFalse(RSASA_V15_VERIFY(n, s(64), e, s(3), other, buf, s(0), s(64)));

        // raw is 63 bytes, one short of n, so as a number it stays below the modulus; its nonzero
        // first byte makes the recovered value 63 bytes long.
        byte[] raw = new byte[63], sg = new byte[70], rec = new byte[66];
        raw[0] = 1;
        raw[62] = 42;
        // Raw signing writes at sg[3], and the returned length is passed on to recovery.
        short len = RSA_SIGN(n, s(64), d, s(64), raw, s(63), sg, s(3));
        // Recovery writes the 63 bytes at rec[3], which is why rec needs 66.
        assertEquals(63, RSA_SIG_DECRYPT_REC(n, s(64), e, s(3), sg, s(3), len, rec, s(3)));
        assertArrayEquals(raw, Arrays.copyOfRange(rec, 3, 66));
    }

    @Test
    public void aes128GivesTheFips197Result() {
        // the key starts at offset 3 (opt) of its buffer
        byte[] plain = hex("00112233445566778899aabbccddeeff"), key = hex("ffffff000102030405060708090a0b0c0d0e0f");
        byte[] out = new byte[16], back = new byte[16];
        // One block of the FIPS 197 vector; the last argument is the key's offset in its buffer.
        aesCBCEncrypt(plain, out, key, (byte) 3);
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), out);
        aesCBCDecrypt(out, back, key, (byte) 3);
        assertArrayEquals(plain, back);
    }

    private static void assertReason(int reason, Runnable call) {
        try {
            // fail throws an AssertionError, not a CryptoException, so a call that returns
            // normally still fails the test.
            call.run();
            fail("no CryptoException");
        } catch (CryptoException ex) {
            assertEquals(reason, ex.getReason());
        }
    }

    @Test
    public void badArgumentsAreRejected() {
        byte[] eight = new byte[8], n = new byte[64];
        // Modes 1 to 3 are accepted above, while 4 and 0 are rejected.
        assertReason(CryptoException.ILLEGAL_VALUE, () -> ecbEnc(new byte[24], eight, eight, (byte) 4));
        assertReason(CryptoException.ILLEGAL_VALUE, () -> ecbDec(new byte[24], eight, eight, (byte) 0));
        assertReason(CryptoException.NO_SUCH_ALGORITHM, () -> RandomData.getInstance((byte) 1));
        // A 128-byte modulus with exponent 3 is refused as unsupported.
        assertReason(CryptoException.NO_SUCH_ALGORITHM, () -> generateRSAKeyData(n, s(128), new byte[] {3}, s(1), n, null));
        // A 17-byte private value on the 128-bit curve is one byte too long.
        assertReason(CryptoException.ILLEGAL_VALUE, () -> genECKeyPair(C128, new byte[17], s(0), s(17), new byte[35], s(0), s(35)));
        // n is now 0x80, zeros, then 0x01: an odd 64-byte value with its top bit set.
        n[0] = (byte) 0x80;
        n[63] = 1;
        // PKCS#1 v1.5 fits at most 64 - 11 = 53 message bytes in a 64-byte modulus, so 54 is too
        // long.
        assertReason(CryptoException.ILLEGAL_VALUE, () -> RSAES_V15_ENCRYPT(n, s(64), n, s(1), n, s(54), n, s(0), (byte) 2));
        // A 63-byte ciphertext buffer is given for a 64-byte modulus.
        assertReason(CryptoException.ILLEGAL_VALUE, () -> RSADS_V15_DECRYPT(n, s(64), n, s(64), new byte[63], n, s(0)));
        // Makes the modulus even before raw signing.
        n[63] = 2;
        assertReason(CryptoException.ILLEGAL_USE, () -> RSA_SIGN(n, s(64), n, s(1), eight, s(8), new byte[64], s(0)));
        // a public point off the curve gives no secret
        byte[] w = new byte[33];
        // The point is 04, then x = 0 and y = 1, which is not on the curve.
        w[0] = 4;
        w[32] = 1;
        assertEquals(-1, ECSVDP_DH(new byte[17], s(0), C128, new byte[] {5}, s(1), w, s(0), s(33)));
    }
}
