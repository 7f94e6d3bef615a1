/*
 * Implements affine elliptic curve point arithmetic plus DER and uncompressed-point encodings over
 * BigInteger. Each curve-dependent routine takes a curve descriptor whose first byte, minus one,
 * selects a row of EcdsaEngine.curveParams holding the field prime, A and B. multiplyPoint calls
 * addPoints for both doubling and adding. addPoints, identityPoint and isIdentityPoint must agree
 * on one sentinel pair for the point at infinity. decodePoint and encodePoint convert between a
 * two-INTEGER DER SEQUENCE and a value pair.
 */
package unnamed;

import java.math.BigInteger;

/** Elliptic curve point arithmetic helpers. */
public final class EcPointMath {
    
    /** Adds two points on the selected curve. */
    public static BigInteger[] addPoints(byte[] curve, BigInteger x1,
            BigInteger y1, BigInteger x2, BigInteger y2) {
        // curve[0] is one-based, so a descriptor starting with 1 selects row 0.
        short curveid = (short) (curve[0] - 1);
        
        
        BigInteger[] res = new BigInteger[2];
                
       
       
        // The sentinel is the neutral element, so the other operand is returned before the slope
        // formulas could treat the sentinel as a real coordinate.
        if (isIdentityPoint(curve, x1, y1))
        {
            res[0] = x2;
            res[1] = y2;
            return res;  
        }
        if (isIdentityPoint(curve, x2, y2))
        {
            res[0] = x1;
            res[1] = y1;
            return res;
        }
        
        BigInteger l;
        
        // Distinct x values take the chord slope (y1 - y2)/(x1 - x2) mod p. Equal x with different
        // y means P + (-P). Equal points with y of zero have a vertical tangent. Both of these
        // cases yield the identity.
        if (x1.compareTo(x2) != 0) {
        // Standard addition formula
        l = y1.subtract(y2).multiply(x1.subtract(x2).modInverse(EcdsaEngine.curveParams[curveid][EcdsaEngine.FIELD_INDEX]));
        l = l.mod(EcdsaEngine.curveParams[curveid][EcdsaEngine.FIELD_INDEX]);
        } else if (y1.compareTo(y2) != 0) {
            return identityPoint(curve);
        } else if(y2.compareTo(BigInteger.ZERO) == 0) {
           return identityPoint(curve);
        } else {
            // Reached only for equal points with nonzero y2, so the tangent slope (3x² + A)/(2y)
            // mod p is used.
            BigInteger num = x2.multiply(x2).multiply(BigInteger.valueOf(3L)).add(EcdsaEngine.curveParams[curveid][EcdsaEngine.A_INDEX]);
            l = (y2.multiply(BigInteger.valueOf(2L))).modInverse(EcdsaEngine.curveParams[curveid][EcdsaEngine.FIELD_INDEX]).multiply(num).mod(EcdsaEngine.curveParams[curveid][EcdsaEngine.FIELD_INDEX]);
        }
        
        // x3 = l² - x1 - x2 and y3 = l(x2 - x3) - y2. BigInteger.mod keeps both non-negative even
        // when the subtraction goes negative.
        res[0] = l.multiply(l).subtract(x1).subtract(x2).mod(EcdsaEngine.curveParams[curveid][EcdsaEngine.FIELD_INDEX]);
        res[1] = l.multiply(x2.subtract(res[0])).subtract(y2).mod(EcdsaEngine.curveParams[curveid][EcdsaEngine.FIELD_INDEX]);
        
        return res;
    }
    
    /** Multiplies a curve point by a scalar, comparing the bits of 3k and k at each step. */
    public static BigInteger[] multiplyPoint(byte[] curve, BigInteger x,
            BigInteger y, BigInteger k) {
        BigInteger[] tmpPair = new BigInteger[2];
        
        BigInteger tmpX = BigInteger.valueOf(0L),
                tmpY = BigInteger.valueOf(0L);
        
        if(k.compareTo(BigInteger.valueOf(0L)) == 0) {
            return identityPoint(curve);
        }
        
        
        
        BigInteger Kabs = k;
        BigInteger ky = y;
        BigInteger x1 = x;
        BigInteger y1 = y;
        
        // A negative scalar multiplies -P = (x, -y mod p) by |k|, so later additions use ky in
        // place of y.
        if (k.signum() == -1) {
            Kabs = Kabs.abs();
            ky = y.negate().mod(EcdsaEngine.curveParams[curve[0] - 1][EcdsaEngine.FIELD_INDEX]);
            y1 = ky;
        }
        
        // Comparing bits of h = 3k with k gives a signed-digit recoding. Where h has 1 and k has
        // 0, P is added. Where h has 0 and k has 1, P is subtracted.
        BigInteger K3 = Kabs.multiply(BigInteger.valueOf(3L));;
        
        // The top bit of 3k is covered by starting at P, so the loop runs from bitLength(3k) - 2
        // down to 1. Example k = 3: h = 1001b. At i = 2 it doubles to 2P. At i = 1 it doubles to
        // 4P, then subtracts P to give 3P. For k = 1, no iteration runs and P is returned.
        short highBit = (short) (K3.bitLength() - 2);
        
        boolean K3b;
        boolean Kb;
               


        for (short i = highBit; i > 0; i--) {
            
            K3b = K3.testBit(i);
            Kb = Kabs.testBit(i);
            
            tmpPair = addPoints(curve, x1, y1, x1, y1);
            x1 = tmpPair[0];
            y1 = tmpPair[1];
            
            
            if (K3b && !Kb) {
               ky = ky.abs();
               tmpPair = addPoints(curve, x1, y1, x, ky);
               x1 = tmpPair[0];
               y1 = tmpPair[1];
            } else if (!K3b && Kb) {
            // ky already lies in [0, p), so this gives the y of -P. A zero ky is its own negation.
            BigInteger yAp = ky;
            if(ky.signum() == 1) {
                yAp = ky.negate().mod(EcdsaEngine.curveParams[curve[0] - 1][EcdsaEngine.FIELD_INDEX]);
            }
               tmpPair = addPoints(curve, x1, y1, x, yAp);
               x1 = tmpPair[0];
               y1 = tmpPair[1];
            } 
        }
        // For k = 1 this is the array created above; otherwise it is the one returned by the last
        // addPoints.
        tmpPair[0] = x1;
        tmpPair[1] = y1;
        return tmpPair;
    }
    
    /** Checks whether a point is the internal identity point for the curve. */
    public static boolean isIdentityPoint(byte[] curve, BigInteger x, BigInteger y) 
    {
        // (0,0) satisfies y² = x³ + Ax + B exactly when B is zero, so such curves use (0,1), which
        // is not on the curve, keeping the sentinel apart from real points.
        short curveid = (short) (curve[0] - 1);
        // Must match identityPoint: (0,1) when B is zero, otherwise (0,0).
        if ((EcdsaEngine.curveParams[curveid][EcdsaEngine.B_INDEX].compareTo(BigInteger.valueOf(0L)) == 0) && (x.compareTo(BigInteger.valueOf(0L)) == 0) && (y.compareTo(BigInteger.valueOf(1L)) == 0))
        {
            return true;
        }
        else if ((EcdsaEngine.curveParams[curveid][EcdsaEngine.B_INDEX].compareTo(BigInteger.valueOf(0L)) != 0) && (x.compareTo(BigInteger.valueOf(0L)) == 0) && (y.compareTo(BigInteger.valueOf(0L)) == 0))
        {
            return true;
        }
        else
        {
            return false;
        }
    
    }
    
    /** Returns the internal identity point for the selected curve. */
    public static BigInteger[] identityPoint(byte[] curve)
    {
        short curveid = (short) (curve[0] - 1);
        BigInteger[] res = new BigInteger[2];
        res[0] = BigInteger.valueOf(0L);
        if (EcdsaEngine.curveParams[curveid][EcdsaEngine.B_INDEX].compareTo(BigInteger.valueOf(0L)) == 0)
        {
            res[1] = BigInteger.valueOf(1L);
        }
        else
        {
            res[1] = BigInteger.valueOf(0L);
        }
        return res;
    }
    
    /** Decodes an ECDSA signature value <code>[x,y]</code> into coordinates. */
    public static BigInteger[] decodePoint(byte[] source, short index) {
    
    BigInteger[] res = new BigInteger[2];
    
    // Expects 0x30, length, 0x02, len, r, 0x02, len, s, with one-byte lengths. At least the four
    // leading header bytes must fit.
    if (index < 0 || index + 4 > source.length) { return null; }
    
    if (source[index] != (byte) 0x30) { return null; }
    
    index++;
    
    // Lengths are read as signed bytes, so 0x80 or more becomes negative.
    short Svallen = (short) (source[index]); index++;
    if (source[index] != (byte) 0x02) { return null; }
    
    index++;
    short vallen = (short) (source[index]);
    index++;
    // The extra 2 reserves the second INTEGER's tag and length bytes.
    if (vallen < 0 || index + vallen + 2 > source.length) { return null; }
    byte[] valbuf = new byte[vallen];

    javacard.framework.Util.arrayCopyNonAtomic(source, index, valbuf, (short) 0, vallen);
    // Signum 1 reads the bytes as unsigned, so a DER 0x00 pad drops out.
    res[0] = new BigInteger(1, valbuf);
    index += vallen;
    if (source[index] != (byte) 0x02) { return null; }
    
    index++;
    
    short vallen2 = (short) (source[index]);
    
    index++;
    
    if (vallen2 < 0 || index + vallen2 > source.length) { return null; }
    
    // The SEQUENCE length must equal both values plus two tags and two lengths. Example: 30 06 02
    // 01 05 02 01 07 checks 1 + 1 + 4 = 6 and yields [5, 7].
    if ((short) (vallen2 + vallen + 4) != Svallen) { return null; }
    valbuf = new byte[vallen2];
    
    
    javacard.framework.Util.arrayCopyNonAtomic(source, index, valbuf, (short) 0, vallen2);
    res[1] = new BigInteger(1, valbuf); 
    
    return res;
    }
    
    /** Encodes coordinates <code>[x,y]</code> into an ECDSA signature value. */
    public static short encodePoint(BigInteger r, BigInteger s,
            byte[] dst, short index) {
        
    // Buffers take (bitLength + 7) / 8 bytes, the fewest whole bytes for each magnitude.
    byte[] r_b = new byte[(r.bitLength() + 7) / 8];
    RsaPkcs1Codec.bigIntegerToFixedBytes(r, r_b);
    byte[] s_b = new byte[(s.bitLength() + 7) / 8];
    RsaPkcs1Codec.bigIntegerToFixedBytes(s, s_b);
    
    short i = index;
    dst[i] = (byte) (0x30); i++;

    short Srlen = (short) r_b.length, Sslen = (short) s_b.length;
    short rPad = 0, sPad = 0;
    
    // DER INTEGERs are signed, so a first byte with its top bit set gets a 0x00 prefix and one
    // more length byte.
    if ((r_b[0] & 0x80) != 0) { rPad = 1; Srlen++; }
    if ((s_b[0] & 0x80) != 0) { sPad = 1; Sslen++; }
    // Lengths are written as single bytes. Example: r = 0x80, s = 0x05 writes 30 07 02 02 00 80 02
    // 01 05 and returns 9.
    short totalLen = (short) (Srlen + Sslen + 4);
    
    dst[i] = (byte) (totalLen); i++;
    dst[i] = (byte) 0x02; i++;
    
    dst[i] = (byte) (Srlen); i++;
    if (rPad != 0) { dst[i] = (byte) 0x00; i++;
    javacard.framework.Util.arrayCopyNonAtomic(r_b, (short) 0, dst, i, (short) (Srlen - 1));
    i += (short) (Srlen - 1);
    } else { javacard.framework.Util.arrayCopyNonAtomic(r_b, (short) 0, dst, i, Srlen); i += Srlen; }
    dst[i] = (byte) 0x02; i++;
    dst[i] = (byte) (Sslen); i++;
    
    if (sPad != 0) { dst[i] = (byte) 0x00; i++;
    javacard.framework.Util.arrayCopyNonAtomic(s_b, (short) 0, dst, i, (short) (Sslen - 1));
    i += (short) (Sslen - 1);
    } else { 
    javacard.framework.Util.arrayCopyNonAtomic(s_b, (short) 0, dst, i, Sslen); i += Sslen; }
    
    
    // Returns the byte count written, not the end offset.
    index = (short) (i - index);
    
    return index;
    }
    
    /** Encodes x and y coordinates as an uncompressed public key point. */
    public static short encodeUncompressedPoint(BigInteger x,
            BigInteger y, byte[] dst, short index) {
        
        byte[] x_b = new byte[(x.bitLength() + 7) / 8];
        RsaPkcs1Codec.bigIntegerToFixedBytes(x, x_b);
        byte[] y_b = new byte[(y.bitLength() + 7) / 8];
        RsaPkcs1Codec.bigIntegerToFixedBytes(y, y_b);
        
        short i = index;
        
        // Both slots take the longer coordinate's byte length, derived from the values.
        short coordinateSize = (x_b.length > y_b.length) ? (short) x_b.length
                : (short) y_b.length;
        short pubkeySize = (short) ((2 * coordinateSize) + 1);
        
        if (pubkeySize > (short) (dst.length - index)) {
            javacard.security.CryptoException.throwIt(javacard.security.CryptoException.ILLEGAL_VALUE);
        }
        
        // Zero-filling supplies leading zeros, since each coordinate is copied right-aligned.
        // Example: a 32-byte x and a 31-byte y give 65 bytes, y starting at index + 34.
        javacard.framework.Util.arrayFillNonAtomic(dst, i, pubkeySize, (byte) 0x00);
        
        dst[i] = (byte) (0x04); i++;
        
        javacard.framework.Util.arrayCopyNonAtomic(x_b, (short) 0, dst, (short) (i + coordinateSize - x_b.length), (short) x_b.length);
        javacard.framework.Util.arrayCopyNonAtomic(y_b, (short) 0, dst, (short) (index + pubkeySize - y_b.length), (short) y_b.length);
        
        // Returns the length written, 2 × coordinateSize + 1.
        index = pubkeySize;
        
        return index;
        }

}
