/*
 * Keeps elliptic-curve domain parameters and keys in numbered slots of a static table, and runs
 * ECDSA signing and verification, key-pair generation and shared-secret derivation against them. A
 * caller holds a one-byte slot array. setParameter or setSlotId fill slot[0] from nextSlot when it
 * is zero, and every other method reads row slot[0] - 1 of curveParams, so a slot's parameters
 * must be stored before any operation on it. isValidCurve checks a filled row. Point arithmetic
 * and encoding are handed to EcPointMath together with the same slot array. getCurveConstant
 * copies built-in byte constants, chosen by bit size and index, into a buffer.
 */
package unnamed;

import java.math.BigInteger;
import java.security.SecureRandom;

import javacard.security.CryptoException;

public final class EcdsaEngine
{

    /**
     * Allocated on first use by setParameter or setSlotId, with CURVE_SLOT_COUNT rows of
     * PARAMETER_COUNT entries; the row is the slot number minus one and the column is one of the
     * *_INDEX constants below. Entries stay null until set.
     */
    public static BigInteger curveParams[][] = null; //curveParams[n][i] corresponds to curve_n.Parameter[i]
    /**
     * One id per slot row, read by getSlotId and used as the multiplier in deriveSecretForSlot.
     */
    public static short slotIds[] = null;
    /**
     * Next slot number to hand out; it is set to 1 when the table is allocated, so 0 in slot[0]
     * means "no slot yet" and slot n lives in row n - 1.
     */
    public static short nextSlot = 0;
    /**
     * Column indices into a curveParams row; setParameter and getParameter take these plus one as
     * paramSeq, so paramSeq 1 is A_INDEX and paramSeq 9 is PUBLIC_Y_INDEX.
     */
    public static final short A_INDEX = 0;
    public static final short B_INDEX = 1;
    public static final short FIELD_INDEX = 2;
    public static final short G_X_INDEX = 3;
    public static final short G_Y_INDEX = 4;
    public static final short ORDER_INDEX = 5;
    public static final short PRIVATE_KEY_INDEX = 6;
    public static final short PUBLIC_X_INDEX = 7;
    public static final short PUBLIC_Y_INDEX = 8;
    public static final short PARAMETER_COUNT = 9;
    /**
     * 127 rows, so slot numbers 1 through 127 fit a positive byte.
     */
    public static final short CURVE_SLOT_COUNT = Byte.MAX_VALUE; // one for each slot number a byte holds
    /**
     * sign and verify read exactly this many hash bytes.
     */
    public static final short HASH_LENGTH = 20;
    public static final short RANDOM_LENGTH = 8;
    public static final short INVALID_SLOT = -1;
    private static byte randomSeed[] = {103, 69, 35, 1, 31, 93, 59, 121};
    /**
     * Shared generator for key generation and for masking the nonce bytes in sign.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    //Built-in parameters for 112, 128, 160 and 192 bit curves, selected by index 1 to 5
    private static final byte paramSet112Index1[] = {-37, 124, 42, -65, 98, -29, 94, 102, -128, 118, -66, -83, 32, -120};
    private static final byte paramSet112Index2[] = {101, -98, -8, -70, 4, 57, 22, -18, -34, -119, 17, 112, 43, 34};
    private static final byte paramSet112Index3[] = {4, 9, 72, 114, 57, -103, 90, 94, -25, 107, 85, -7, -62, -16, -104, -88, -100, -27, -81, -121, 36, -64, -94,
            62, 14, 15, -9, 117, 0};
    private static final byte paramSet112Index4[] = {-37, 124, 42, -65, 98, -29, 94, 118, 40, -33, -84, 101, 97, -59};
    private static final byte paramSet112Index5[] = {-37, 124, 42, -65, 98, -29, 94, 102, -128, 118, -66, -83, 32, -117};
    private static final byte paramSet128Index1[] = {-1, -1, -1, -3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -4};
    private static final byte paramSet128Index2[] = {-24, 117, 121, -63, 16, 121, -12, 61, -40, 36, -103, 60, 44, -18, 94, -45};
    private static final byte paramSet128Index3[] = {4, 22, 31, -9, 82, -117, -119, -101, 45, 12, 40, 96, 124, -91, 44, 91, -122, -49, 90, -56, 57, 91, -81, -21,
            19, -64, 45, -94, -110, -35, -19, 122, -125};
    private static final byte paramSet128Index4[] = {-1, -1, -1, -2, 0, 0, 0, 0, 117, -93, 13, 27, -112, 56, -95, 21};
    private static final byte paramSet128Index5[] = {-1, -1, -1, -3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Some constants are a single byte, so getCurveConstant returns 1 for them.
     */
    private static final byte paramSet160Index1[] = {0};
    private static final byte paramSet160Index2[] = {7};
    private static final byte paramSet160Index3[] = {4, 59, 76, 56, 44, -29, 122, -95, -110, -92, 1, -98, 118, 48, 54, -12, -11, -35, 77, 126, -69, -109, -116, -7,
            53, 49, -113, -36, -19, 107, -62, -126, -122, 83, 23, 51, -61, -16, 60, 79, -18};
    private static final byte paramSet160Index4[] = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, -72, -6, 22, -33, -85, -102, -54, 22, -74, -77};
    private static final byte paramSet160Index5[] = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -2, -1, -1, -84, 115};
    private static final byte paramSet192Index1[] = {0};
    private static final byte paramSet192Index2[] = {3};
    private static final byte paramSet192Index3[] = {4, -37, 79, -15, 14, -64, 87, -23, -82, 38, -80, 125, 2, -128, -73, -12, 52, 29, -91,
            -47, -79, -22, -32, 108, 125, -101, 47, 47, 109, -100, 86, 40, -89, -124, 65, 99, -48, 21, -66, -122, 52, 64, -126, -86, -120,
            -39, 94, 47, -99};
    private static final byte paramSet192Index4[] = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -2, 38, -14, -4, 23, 15, 105, 70, 106, 116, -34, -3, -115};
    private static final byte paramSet192Index5[] = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -2, -1, -1, -18, 55};


    // Signs a 20-byte hash with the private key stored in the slot and returns the encoded signature length.
    public static short sign(byte[] hash, short hashOffset, byte[] randKeyBytes, short lengthKeyBytes, short keyOffset, byte slot[], byte[] signature, short signatureOffset)
    {
        BigInteger jDash = BigInteger.valueOf(0);
        BigInteger operand1 = BigInteger.valueOf(0);
        BigInteger operand2 = BigInteger.valueOf(0);
        BigInteger jointRegister[] = new BigInteger[2];
        // slot[0] holds a 1-based slot number, so slot 1 reads row 0.
        short slotOffset = (short) (slot[0] - 1);

        // The outer loop draws a new nonce until r = x(kG) mod n is non-zero; with r = 0 the
        // private key would drop out of s.
        do
        {
            do
            {
                // Nonce buffer sized to the byte length of the order n: a 160-bit order gives (160
                // + 7) / 8 = 20 bytes, a 161-bit order 21 bytes.
                byte tempBytes[] = new byte[((curveParams[slotOffset][ORDER_INDEX].bitLength() + 7) / 8)];
                // The bytes produced by PseudoRandom.scramble from the caller's key bytes are then
                // XORed with SecureRandom output, so the nonce mixes both sources.
                PseudoRandom.scramble(tempBytes, (short) 0, (short) tempBytes.length, randKeyBytes, keyOffset, lengthKeyBytes);
                mixRandom(tempBytes);
                // Read unsigned, so the inner loop's rejection of values of n or more leaves k in
                // the range 0 to n - 1.
                jDash = new BigInteger(1, tempBytes);
            } while (jDash.compareTo(curveParams[slotOffset][ORDER_INDEX]) != -1);

            // R = k·G on this slot's curve; only its x coordinate is used.
            jointRegister = EcPointMath.multiplyPoint(slot, curveParams[slotOffset][G_X_INDEX], curveParams[slotOffset][G_Y_INDEX], jDash);

            operand1 = jointRegister[0].mod(curveParams[slotOffset][ORDER_INDEX]);
        } while (operand1.equals(BigInteger.ZERO));

        // Kept as r for the output before operand1 is reused for r·d.
        BigInteger sigR = operand1;
        operand1 = operand1.multiply(curveParams[slotOffset][PRIVATE_KEY_INDEX]);

        // Copies HASH_LENGTH bytes from hashOffset; hash needs at least hashOffset + 20 bytes or
        // the indexing throws.
        byte truncatedHash[] = new byte[HASH_LENGTH];
        for (short i = 0; i < HASH_LENGTH; i++)
            truncatedHash[i] = hash[i + hashOffset];

        // The hash bytes as an unsigned big-endian integer e, so a leading byte of 0xFF still
        // gives a positive value.
        operand2 = new BigInteger(1, truncatedHash);
        operand1 = operand1.add(operand2);

        // k^-1 mod n; modInverse throws ArithmeticException when k and n are not coprime.
        jDash = jDash.modInverse(curveParams[slotOffset][ORDER_INDEX]);
        // s = k^-1·(e + r·d) mod n. Example with n = 7, k = 3, r = 2, d = 4, e = 5: k^-1 = 5, e +
        // r·d = 13, 13·5 = 65, and 65 mod 7 = 2.
        operand1 = operand1.multiply(jDash).mod(curveParams[slotOffset][ORDER_INDEX]);
        // A zero s is not returned; signing starts over with a fresh nonce through a recursive
        // call.
        if (operand1.equals(BigInteger.ZERO))
            return sign(hash, hashOffset, randKeyBytes, lengthKeyBytes, keyOffset, slot, signature, signatureOffset);

        // r and s are written at signatureOffset by EcPointMath.encodePoint, whose short result is
        // returned as the signature length.
        return (EcPointMath.encodePoint(sigR, operand1, signature, signatureOffset));
    }


    /**
     * XORs the buffer in place with an equal count of SecureRandom bytes; an empty buffer is left
     * as it is.
     */
    private static void mixRandom(byte[] buffer)
    {
        byte extra[] = new byte[buffer.length];
        RANDOM.nextBytes(extra);
        for (short i = 0; i < buffer.length; i++)
            buffer[i] ^= extra[i];
    }


    /**
     * Checks an ECDSA signature over the first 20 hash bytes against the public point stored in
     * the slot; a signature that fails to parse or is out of range gives false rather than an
     * exception.
     */
    public static boolean verify(byte[] signature, short signatureOffset, byte[] hash, short hashOffset, byte[] slot)
    {
        BigInteger operand1 = BigInteger.valueOf(0);
        BigInteger operand2 = BigInteger.valueOf(0);
        BigInteger jointRegister1[] = new BigInteger[2];
        BigInteger jointRegister2[] = new BigInteger[2];

        short slotOffset = (short) (slot[0] - 1);

        // decodePoint yields r at index 0 and s at index 1, or null when the signature bytes can't
        // be split.
        jointRegister1 = EcPointMath.decodePoint(signature, signatureOffset);
        if (jointRegister1 == null)
            return false;

        // r is rejected when above n or not positive, and s when outside 1 to n - 1, before any
        // inverse is taken.
        if (jointRegister1[0].compareTo(curveParams[slotOffset][ORDER_INDEX]) == 1)
            return false;

        if (jointRegister1[0].compareTo(BigInteger.ZERO) <= 0)
            return false;

        BigInteger sigR = jointRegister1[0];
        if (jointRegister1[1].compareTo(curveParams[slotOffset][ORDER_INDEX]) != -1)
            return false;

        if (jointRegister1[1].compareTo(BigInteger.ZERO) <= 0)
            return false;

        // w = s^-1 mod n, stored over s.
        jointRegister1[1] = jointRegister1[1].modInverse(curveParams[slotOffset][ORDER_INDEX]);
        // u2 = r·w mod n.
        operand2 = sigR.multiply(jointRegister1[1]).mod(curveParams[slotOffset][ORDER_INDEX]);

        byte truncatedHash[] = new byte[HASH_LENGTH];
        for (short i = 0; i < HASH_LENGTH; i++)
            truncatedHash[i] = hash[i + hashOffset];

        // u1 = e·w mod n, where e is the 20 hash bytes read unsigned.
        operand1 = new BigInteger(1, truncatedHash);
        operand1 = operand1.multiply(jointRegister1[1]).mod(curveParams[slotOffset][ORDER_INDEX]);

        // Computes u1·G + u2·Q with Q the slot's public point, so PUBLIC_X_INDEX and
        // PUBLIC_Y_INDEX must be set for this slot.
        jointRegister1 = EcPointMath.multiplyPoint(slot, curveParams[slotOffset][G_X_INDEX], curveParams[slotOffset][G_Y_INDEX], operand1);
        jointRegister2 = EcPointMath.multiplyPoint(slot, curveParams[slotOffset][PUBLIC_X_INDEX], curveParams[slotOffset][PUBLIC_Y_INDEX], operand2);
        jointRegister1 = EcPointMath.addPoints(slot, jointRegister1[0], jointRegister1[1], jointRegister2[0], jointRegister2[1]);

        // A sum at the identity point has no x coordinate to compare, so the signature fails.
        if (EcPointMath.isIdentityPoint(slot, jointRegister1[0], jointRegister1[1]))
            return false;

        // The signature holds only when x of the sum, reduced mod n, equals r.
        if (sigR.compareTo(jointRegister1[0].mod(curveParams[slotOffset][ORDER_INDEX])) == 0)
            return true;

        return false;
    }


    /**
     * Stores one parameter, read as unsigned big-endian bytes, into the slot's row, first giving
     * the slot a number if slot[0] is 0; it always returns true.
     */
    public static boolean setParameter(byte inputParam[], short offset, short length, byte paramSeq, byte slot[], byte slotId[])
    {
        byte tempBytes[];
        short slotOffset;

        // The first call creates the table and starts numbering at 1.
        if (curveParams == null)
        {
            curveParams = new BigInteger[CURVE_SLOT_COUNT][PARAMETER_COUNT];
            slotIds = new short[CURVE_SLOT_COUNT];
            EcdsaEngine.nextSlot = 1;
        }

        // Writing the number back into the caller's slot array makes later calls use the same row;
        // the post-increment gives slot 1 first and leaves nextSlot at 2.
        if (slot[0] == 0)
            slot[0] = (byte) (EcdsaEngine.nextSlot++);

        slotOffset = (short) (slot[0] - 1);

        // Copies length bytes from offset; a length of 0 stores zero.
        tempBytes = new byte[length];
        for (short i = 0; i < length; i++)
            tempBytes[i] = inputParam[i + offset];

        // paramSeq is 1-based, so paramSeq 6 lands in column 5, ORDER_INDEX; storing the same
        // paramSeq again replaces the earlier value.
        curveParams[slotOffset][(byte) (paramSeq - 1)] = new BigInteger(1, tempBytes);

        return true;
    }

    /**
     * Writes the stored parameter paramSeq (1-based) as big-endian bytes at offset and returns how
     * many bytes were written.
     */
    public static short getParameter(byte paramSeq, byte slot[], byte parameter[], short offset)
    {
        short slotOffset = (short) (slot[0] - 1);
        // Byte count from bit length: a 20-bit value gives 3 bytes, and a zero value gives 0
        // bytes.
        byte tempBytes[] = new byte[(curveParams[slotOffset][paramSeq - 1].bitLength() + 7) / 8];

        RsaPkcs1Codec.bigIntegerToFixedBytes(curveParams[slotOffset][paramSeq - 1], tempBytes);
        // parameter must have room for tempBytes.length bytes from offset.
        System.arraycopy(tempBytes, 0, parameter, offset, tempBytes.length);
        return (short) tempBytes.length;
    }

    /**
     * Checks a filled slot row and returns false at the first failed test; A, B, field, G and
     * order must all be set, and the public point and private key are checked only when present.
     */
    public static boolean isValidCurve(byte[] slot)
    {
        short slotOffset = (short) (slot[0] - 1);

        BigInteger workRegister[] = new BigInteger[2];

        // isProbablePrime(20) leaves at most a 2^-20 chance that a composite passes.
        if (!curveParams[slotOffset][FIELD_INDEX].isProbablePrime(20))
            return false;

        // Each of a, b, Gx and Gy must lie in the range 0 to p - 1.
        if (curveParams[slotOffset][A_INDEX].compareTo(curveParams[slotOffset][FIELD_INDEX]) != -1 ||
                curveParams[slotOffset][A_INDEX].signum() == -1)
            return false;

        if (curveParams[slotOffset][B_INDEX].compareTo(curveParams[slotOffset][FIELD_INDEX]) != -1 ||
                curveParams[slotOffset][B_INDEX].signum() == -1)
            return false;

        if (curveParams[slotOffset][G_X_INDEX].compareTo(curveParams[slotOffset][FIELD_INDEX]) != -1 ||
                curveParams[slotOffset][G_X_INDEX].signum() == -1)
            return false;

        if (curveParams[slotOffset][G_Y_INDEX].compareTo(curveParams[slotOffset][FIELD_INDEX]) != -1 ||
                curveParams[slotOffset][G_Y_INDEX].signum() == -1)
            return false;

        // Optional parameters : coordinates of the public key point
        if (curveParams[slotOffset][PUBLIC_X_INDEX] != null && curveParams[slotOffset][PUBLIC_Y_INDEX] != null)
        {
            if (curveParams[slotOffset][PUBLIC_X_INDEX].compareTo(curveParams[slotOffset][FIELD_INDEX]) != -1
                    || curveParams[slotOffset][PUBLIC_X_INDEX].signum() == -1)
                return false;

            if (curveParams[slotOffset][PUBLIC_Y_INDEX].compareTo(curveParams[slotOffset][FIELD_INDEX]) != -1
                    || curveParams[slotOffset][PUBLIC_Y_INDEX].signum() == -1)
                return false;
        }

        // A stored private key must lie in 1 to n - 1.
        if (curveParams[slotOffset][PRIVATE_KEY_INDEX] != null)
        {
            if (curveParams[slotOffset][PRIVATE_KEY_INDEX].compareTo(BigInteger.ZERO) == 0)
                return false;

            if (curveParams[slotOffset][PRIVATE_KEY_INDEX].compareTo(curveParams[slotOffset][ORDER_INDEX]) != -1)
                return false;
        }

        // Rejects a singular curve, where 4a³ + 27b² ≡ 0 (mod p); for example a = b = 0 gives 0
        // and fails.
        workRegister[0] = curveParams[slotOffset][B_INDEX].multiply(curveParams[slotOffset][B_INDEX]);
        workRegister[1] = curveParams[slotOffset][A_INDEX].multiply(curveParams[slotOffset][A_INDEX]);
        workRegister[1] = (workRegister[1].multiply(curveParams[slotOffset][A_INDEX]));
        workRegister[0] = workRegister[0].multiply(BigInteger.valueOf(27));
        workRegister[1] = workRegister[1].multiply(BigInteger.valueOf(4));
        if (workRegister[0].add(workRegister[1]).mod(curveParams[slotOffset][FIELD_INDEX]).compareTo(BigInteger.ZERO) == 0)
            return false;

        // G must satisfy Gy² ≡ Gx³ + a·Gx + b (mod p).
        workRegister[0] = curveParams[slotOffset][G_Y_INDEX].multiply(curveParams[slotOffset][G_Y_INDEX])
                .mod(curveParams[slotOffset][FIELD_INDEX]);
        workRegister[1] = (curveParams[slotOffset][G_X_INDEX].multiply(curveParams[slotOffset][G_X_INDEX])).
                multiply(curveParams[slotOffset][G_X_INDEX]);
        workRegister[1] = workRegister[1].add(curveParams[slotOffset][A_INDEX].multiply(
                curveParams[slotOffset][G_X_INDEX]));
        workRegister[1] = workRegister[1].add(curveParams[slotOffset][B_INDEX])
                .mod(curveParams[slotOffset][FIELD_INDEX]);

        if (workRegister[0].compareTo(workRegister[1]) != 0)
            return false;

        if (!curveParams[slotOffset][ORDER_INDEX].isProbablePrime(20))
            return false;

        // Requires n² > 16p, i.e. n > 4√p; for p = 101 (16p = 1616) an order of 41 passes (1681)
        // and 37 fails (1369).
        if (curveParams[slotOffset][ORDER_INDEX].multiply(curveParams[slotOffset][ORDER_INDEX]).compareTo(
                curveParams[slotOffset][FIELD_INDEX].multiply(BigInteger.valueOf(16))) != 1)
            return false;

        // n·G must be the identity, so the order of G divides n.
        BigInteger orderPoint[] = EcPointMath.multiplyPoint(slot, curveParams[slotOffset][G_X_INDEX], curveParams[slotOffset][G_Y_INDEX],
                curveParams[slotOffset][ORDER_INDEX]);
        if (!EcPointMath.isIdentityPoint(slot, orderPoint[0], orderPoint[1]))
            return false;

        // Rejects the curve if p^j ≡ 1 (mod n) for any j from 1 to 20, keeping a running product
        // mod n; for p = 11 and n = 5, 11 mod 5 = 1 already at j = 1.
        workRegister[0] = BigInteger.valueOf(1);
        for (short j = 1; j <= 20; j++)
        {
            workRegister[0] = workRegister[0].multiply(curveParams[slotOffset][FIELD_INDEX]);
            workRegister[0] = workRegister[0].mod(curveParams[slotOffset][ORDER_INDEX]);
            if (workRegister[0].compareTo(BigInteger.ONE) == 0)
                return false;
        }

        return true;
    }

    /**
     * Returns the id stored for the slot; slotIds is allocated only by setParameter or setSlotId.
     */
    public static short getSlotId(byte[] slot)
    {
        short slotOffset = (short) (slot[0] - 1);
        return slotIds[slotOffset];
    }

    /**
     * Records an id for a slot, allocating the table and assigning a slot number when slot[0] is
     * 0, as setParameter does.
     */
    public static void setSlotId(short slotId, byte[] slot)
    {
        short slotOffset;

        if (curveParams == null)
        {
            curveParams = new BigInteger[CURVE_SLOT_COUNT][PARAMETER_COUNT];
            slotIds = new short[CURVE_SLOT_COUNT];
            EcdsaEngine.nextSlot = 1;
        }

        if (slot[0] == 0)
        {
            // The row is taken before the increment: with nextSlot at 1 the row is 0 and slot[0]
            // becomes 1.
            slotOffset = (short) (EcdsaEngine.nextSlot - 1);
            slot[0] = (byte) (EcdsaEngine.nextSlot++);
        }
        else
            slotOffset = (short) (slot[0] - 1);

        slotIds[slotOffset] = slotId;
    }

    /**
     * Draws a random private key below n from SecureRandom, writes its secLength bytes to secret
     * and the public point j·G, uncompressed, to pubKey.
     */
    public static void generateKeyPair(byte[] slot, byte[] secret, short secOffset, short secLength, byte[] pubKey, short pubOff, short pubLength)
    {
        BigInteger publicPoint[] = new BigInteger[2];
        BigInteger j = BigInteger.valueOf(0);

        short slotOffset = (short) (slot[0] - 1);
        byte tempBytes[] = new byte[secLength];
        // reject a secret that is longer than the curve order
        if (secLength > (short) ((curveParams[slotOffset][ORDER_INDEX].bitLength() + 7) / 8))
        {
            // Throws CryptoException with ILLEGAL_VALUE; a 160-bit order allows at most 20 bytes,
            // so secLength 21 is refused.
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

        do
        {
            // A fresh buffer on each try; with secLength shorter than n's byte length, e.g. 16
            // bytes against a 160-bit n, the first draw is already below n.
            tempBytes = new byte[secLength];
            // try to generate a random number
            RANDOM.nextBytes(tempBytes);
            j = new BigInteger(1, tempBytes);
            // repeat the process until a number below the curve order is obtained
        } while (j.compareTo(curveParams[slotOffset][ORDER_INDEX]) != -1);

        publicPoint = EcPointMath.multiplyPoint(slot, curveParams[slotOffset][G_X_INDEX], curveParams[slotOffset][G_Y_INDEX], j);
        // The key bytes are copied only once the loop has accepted them, as exactly secLength
        // bytes with leading zeros kept.
        System.arraycopy(tempBytes, 0, secret, secOffset, secLength);
        // The point is written at pubOff by EcPointMath.encodeUncompressedPoint.
        EcPointMath.encodeUncompressedPoint(publicPoint[0], publicPoint[1], pubKey, pubOff);
    }

    /**
     * Multiplies a peer's public point by the private key and writes the x coordinate of the
     * result to sharedSecret, returning its byte length or -1 when the point or result is
     * rejected.
     */
    public static short deriveSecret(byte[] sharedSecret, short sharedSecretOff, byte[] slot, byte[] secret, short secLength, byte[] pubKey, short pubOff, short pubLength)
    {
        byte tempBytes[] = new byte[secLength];

        // The secret is read from index 0 of its array, as secLength unsigned bytes.
        System.arraycopy(secret, 0, tempBytes, 0, secLength);
        BigInteger j = new BigInteger(1, tempBytes);
        // pubKey is read as one prefix byte, then X and Y of pubLength / 2 bytes each (integer
        // division), so pubLength 40 or 41 both give 20-byte coordinates, X at pubOff + 1 and Y at
        // pubOff + 21.
        tempBytes = new byte[pubLength / 2];
        System.arraycopy(pubKey, pubOff + 1, tempBytes, 0, pubLength / 2);
        BigInteger pubX = new BigInteger(1, tempBytes);
        System.arraycopy(pubKey, (pubLength / 2) + pubOff + 1, tempBytes, 0, pubLength / 2);
        BigInteger pubY = new BigInteger(1, tempBytes);
        short slotOffset = (short) (slot[0] - 1);

        // Check the validity of public key points
        if (pubX.compareTo(curveParams[slotOffset][FIELD_INDEX]) == 1)
            return -1;

        if (pubY.compareTo(curveParams[slotOffset][FIELD_INDEX]) == 1)
            return -1;

        // The point must satisfy y² ≡ x³ + a·x + b (mod p).
        if (pubY.multiply(pubY).mod(curveParams[slotOffset][FIELD_INDEX]).compareTo((pubX.multiply(pubX)).multiply
                (pubX).add(curveParams[slotOffset][A_INDEX].multiply(pubX)).add(curveParams[slotOffset][B_INDEX])
                .mod(curveParams[slotOffset][FIELD_INDEX])) != 0)
            return -1;

        // Multiply the public point by the secret
        BigInteger[] elcResult = EcPointMath.multiplyPoint(slot, pubX, pubY, j);
        // An x of zero is treated as a failed derivation.
        if (elcResult[0].equals(BigInteger.ZERO))
            return -1;

        // toByteArray gives the minimal signed form, one byte longer than the magnitude when the
        // top bit is set.
        tempBytes = elcResult[0].toByteArray();

        // Get rid of the '0' sign byte that toByteArray may prepend
        if (tempBytes[0] == (byte) 0)
        {
            // For example, a 20-byte x starting with 0x80 comes back as 21 bytes with a leading 0,
            // and 20 are copied.
            System.arraycopy(tempBytes, 1, sharedSecret, sharedSecretOff, tempBytes.length - 1);
            return (short) (tempBytes.length - 1);
        }
        else
            System.arraycopy(tempBytes, 0, sharedSecret, sharedSecretOff, tempBytes.length);

        // The length follows the value, so a small x gives fewer bytes than the field size.
        return (short) tempBytes.length;
    }

    /**
     * Same input parsing, point checks and output as deriveSecret, but the scalar is rebuilt from
     * the slot's id before the multiplication.
     */
    public static short deriveSecretForSlot(byte[] sharedSecret, short sharedSecretOff, byte[] slot, byte[] secret, short secLength, byte[] pubKey, short pubOff, short pubLength)
    {
        byte tempBytes[] = new byte[secLength];

        System.arraycopy(secret, 0, tempBytes, 0, secLength);
        BigInteger j = new BigInteger(1, tempBytes);
        tempBytes = new byte[pubLength / 2];
        System.arraycopy(pubKey, pubOff + 1, tempBytes, 0, pubLength / 2);
        BigInteger pubX = new BigInteger(1, tempBytes);
        System.arraycopy(pubKey, (pubLength / 2) + pubOff + 1, tempBytes, 0, pubLength / 2);
        BigInteger pubY = new BigInteger(1, tempBytes);

        short slotOffset = (short) (slot[0] - 1);

        // Check the validity of public key points
        if (pubX.compareTo(curveParams[slotOffset][FIELD_INDEX]) == 1)
            return -1;

        if (pubY.compareTo(curveParams[slotOffset][FIELD_INDEX]) == 1)
            return -1;

        if (pubY.multiply(pubY).mod(curveParams[slotOffset][FIELD_INDEX])
                .compareTo((pubX.multiply(pubX)).multiply(pubX).add(curveParams[slotOffset][A_INDEX].multiply(pubX))
                        .add(curveParams[slotOffset][B_INDEX]).mod(curveParams[slotOffset][FIELD_INDEX])) != 0)
            return -1;


        // Scalar is slotId * (slotId^-1 * secret mod n)
        byte pID[] = {(byte) getSlotId(slot)};
        // Only the low byte of the slot id is used, read unsigned: id 300 gives 44.
        BigInteger pointId = new BigInteger(1, pID);
        BigInteger secretKey = j;
        // modInverse throws ArithmeticException when that byte is 0 or a multiple of n.
        j = pointId.modInverse(curveParams[slotOffset][ORDER_INDEX]);
        j = j.multiply(secretKey).mod(curveParams[slotOffset][ORDER_INDEX]);
        // id·(id^-1·secret mod n) ≡ secret (mod n) but may be larger as an integer; for n = 7, id
        // = 3, secret = 5: 3^-1 = 5, 5·5 = 25 ≡ 4, and 3·4 = 12 ≡ 5.
        j = pointId.multiply(j);

        BigInteger[] elcResult = EcPointMath.multiplyPoint(slot, pubX, pubY, j);
        // As in deriveSecret, an x of zero gives -1.
        if (elcResult[0].equals(BigInteger.ZERO))
            return -1;

        tempBytes = elcResult[0].toByteArray();

        // Get rid of the '0' sign byte that toByteArray may prepend
        if (tempBytes[0] == (byte) 0)
        {
            // Drops the sign byte so only the magnitude of x is returned.
            System.arraycopy(tempBytes, 1, sharedSecret, sharedSecretOff, tempBytes.length - 1);
            return (short) (tempBytes.length - 1);
        }
        else
            System.arraycopy(tempBytes, 0, sharedSecret, sharedSecretOff, tempBytes.length);

        return (short) tempBytes.length;
    }

    /**
     * Copies the built-in constant for a curve size of 112, 128, 160 or 192 and an index of 1 to 5
     * to buffer from index 0, returning its length; any other size or index returns 0 and leaves
     * buffer untouched.
     */
    public static short getCurveConstant(byte[] buffer, short recommendedIndex, short curveSize)
    {
        switch (curveSize)
        {
            case 112:
                switch (recommendedIndex)
                {
                    case 1:
                        System.arraycopy(paramSet112Index1, 0, buffer, 0, paramSet112Index1.length);
                        return (short) paramSet112Index1.length;

                    case 2:
                        System.arraycopy(paramSet112Index2, 0, buffer, 0, paramSet112Index2.length);
                        return (short) paramSet112Index2.length;

                    case 3:
                        System.arraycopy(paramSet112Index3, 0, buffer, 0, paramSet112Index3.length);
                        return (short) paramSet112Index3.length;

                    case 4:
                        System.arraycopy(paramSet112Index4, 0, buffer, 0, paramSet112Index4.length);
                        return (short) paramSet112Index4.length;

                    case 5:
                        System.arraycopy(paramSet112Index5, 0, buffer, 0, paramSet112Index5.length);
                        return (short) paramSet112Index5.length;

                    default:
                        return 0;
                }

            case 128:
                switch (recommendedIndex)
                {
                    case 1:
                        System.arraycopy(paramSet128Index1, 0, buffer, 0, paramSet128Index1.length);
                        return (short) paramSet128Index1.length;

                    case 2:
                        System.arraycopy(paramSet128Index2, 0, buffer, 0, paramSet128Index2.length);
                        return (short) paramSet128Index2.length;

                    case 3:
                        System.arraycopy(paramSet128Index3, 0, buffer, 0, paramSet128Index3.length);
                        return (short) paramSet128Index3.length;

                    case 4:
                        System.arraycopy(paramSet128Index4, 0, buffer, 0, paramSet128Index4.length);
                        return (short) paramSet128Index4.length;

                    case 5:
                        System.arraycopy(paramSet128Index5, 0, buffer, 0, paramSet128Index5.length);
                        return (short) paramSet128Index5.length;

                    default:
                        return 0;
                }

            case 160:
                switch (recommendedIndex)
                {
                    case 1:
                        System.arraycopy(paramSet160Index1, 0, buffer, 0, paramSet160Index1.length);
                        return (short) paramSet160Index1.length;

                    case 2:
                        System.arraycopy(paramSet160Index2, 0, buffer, 0, paramSet160Index2.length);
                        return (short) paramSet160Index2.length;

                    case 3:
                        System.arraycopy(paramSet160Index3, 0, buffer, 0, paramSet160Index3.length);
                        return (short) paramSet160Index3.length;

                    case 4:
                        System.arraycopy(paramSet160Index4, 0, buffer, 0, paramSet160Index4.length);
                        return (short) paramSet160Index4.length;

                    case 5:
                        System.arraycopy(paramSet160Index5, 0, buffer, 0, paramSet160Index5.length);
                        return (short) paramSet160Index5.length;

                    default:
                        return 0;
                }

            case 192:
                switch (recommendedIndex)
                {
                    case 1:
                        System.arraycopy(paramSet192Index1, 0, buffer, 0, paramSet192Index1.length);
                        return (short) paramSet192Index1.length;

                    case 2:
                        System.arraycopy(paramSet192Index2, 0, buffer, 0, paramSet192Index2.length);
                        return (short) paramSet192Index2.length;

                    case 3:
                        System.arraycopy(paramSet192Index3, 0, buffer, 0, paramSet192Index3.length);
                        return (short) paramSet192Index3.length;

                    case 4:
                        System.arraycopy(paramSet192Index4, 0, buffer, 0, paramSet192Index4.length);
                        return (short) paramSet192Index4.length;

                    case 5:
                        System.arraycopy(paramSet192Index5, 0, buffer, 0, paramSet192Index5.length);
                        return (short) paramSet192Index5.length;

                    default:
                        return 0;
                }
            // Curve sizes other than the four listed give 0.
            default:
                return 0;
        }
    }
} //end of EcdsaEngine class
