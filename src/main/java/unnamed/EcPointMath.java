package unnamed;

import java.math.BigInteger;

/** Elliptic curve point arithmetic helpers. */
public final class EcPointMath {
    
    /** Adds two points on the selected curve. */
    public static BigInteger[] addPoints(byte[] p2_curve, BigInteger p2_x1,
            BigInteger p2_y1, BigInteger p2_x2, BigInteger p2_y2) {
        short p2_curveid = (short) (p2_curve[0] - 1);
        
        
        BigInteger[] p2_res = new BigInteger[2];
                
       
       
        // The identity coordinates are not a point the formulas below can use, so it must be
        // handled before them.
        if (isIdentityPoint(p2_curve, p2_x1, p2_y1))
        {
            p2_res[0] = p2_x2;
            p2_res[1] = p2_y2;
            return p2_res;  
        }
        if (isIdentityPoint(p2_curve, p2_x2, p2_y2))
        {
            p2_res[0] = p2_x1;
            p2_res[1] = p2_y1;
            return p2_res;
        }
        
        BigInteger p2_l;
        
        // Compares raw integers, so both points must already be reduced mod p. Otherwise two equal
        // points are taken as different and modInverse throws.
        if (p2_x1.compareTo(p2_x2) != 0) {
        // Standard addition formula
        p2_l = p2_y1.subtract(p2_y2).multiply(p2_x1.subtract(p2_x2).modInverse(EcdsaEngine.curveParams[p2_curveid][2]));
        p2_l = p2_l.mod(EcdsaEngine.curveParams[p2_curveid][2]);
        } else if (p2_y1.compareTo(p2_y2) != 0) {
            // Same x with a different y means Q = -P, so the sum is the identity.
            return identityPoint(p2_curve);
        } else if(p2_y2.compareTo(BigInteger.ZERO) == 0) {
           // Doubling a point with y = 0 gives a vertical tangent, and 2y would have no inverse.
           return identityPoint(p2_curve);
        } else {
            BigInteger p2_num = p2_x2.multiply(p2_x2).multiply(BigInteger.valueOf(3L)).add(EcdsaEngine.curveParams[p2_curveid][0]);
            p2_l = (p2_y2.multiply(BigInteger.valueOf(2L))).modInverse(EcdsaEngine.curveParams[p2_curveid][2]).multiply(p2_num).mod(EcdsaEngine.curveParams[p2_curveid][2]);
        }
        
        p2_res[0] = p2_l.multiply(p2_l).subtract(p2_x1).subtract(p2_x2).mod(EcdsaEngine.curveParams[p2_curveid][2]);
        p2_res[1] = p2_l.multiply(p2_x2.subtract(p2_res[0])).subtract(p2_y2).mod(EcdsaEngine.curveParams[p2_curveid][2]);
        
        return p2_res;
    }
    
    /** Multiplies a curve point by a scalar, comparing the bits of 3k and k at each step. */
    public static BigInteger[] multiplyPoint(byte[] p2_curve, BigInteger p2_x,
            BigInteger p2_y, BigInteger p2_k) {
        BigInteger[] p2_tmpPair = new BigInteger[2];
        
        BigInteger p2_tmpX = BigInteger.valueOf(0L),
                p2_tmpY = BigInteger.valueOf(0L);
        
        if(p2_k.compareTo(BigInteger.valueOf(0L)) == 0) {
            return identityPoint(p2_curve);
        }
        
        
        
        BigInteger p2_Kabs = p2_k;
        BigInteger p2_ky = p2_y;
        BigInteger p2_x1 = p2_x;
        BigInteger p2_y1 = p2_y;
        
        if (p2_k.signum() == -1) {
            p2_Kabs = p2_Kabs.abs();
            p2_ky = p2_y.negate().mod(EcdsaEngine.curveParams[p2_curve[0] - 1][2]);
            p2_y1 = p2_ky;
        }
        
        BigInteger p2_K3 = p2_Kabs.multiply(BigInteger.valueOf(3L));;
        
        // For k = 1, 3k = 3 has bitLength 2, so the loop does not run and P is returned unchanged.
        short p2_highBit = (short) (p2_K3.bitLength() - 2);
        
        boolean p2_K3b;
        boolean p2_Kb;
               


        // Signed-digit loop: bit 0 and the top bit of 3k are skipped, and the result starts at P
        // for that top bit. Each step doubles, then adds P where 3k has a bit k lacks, or
        // subtracts P where k has a bit 3k lacks. For k = 5, 3k = 1111b, so i runs 2..1: 2P, then
        // 4P + P = 5P. For k = 3, 3k = 1001b: 2P, then 4P - P = 3P.
        for (short p2_i = p2_highBit; p2_i > 0; p2_i--) {
            
            p2_K3b = p2_K3.testBit(p2_i);
            p2_Kb = p2_Kabs.testBit(p2_i);
            
            p2_tmpPair = addPoints(p2_curve, p2_x1, p2_y1, p2_x1, p2_y1);
            p2_x1 = p2_tmpPair[0];
            p2_y1 = p2_tmpPair[1];
            
            
            if (p2_K3b && !p2_Kb) {
               p2_ky = p2_ky.abs();
               p2_tmpPair = addPoints(p2_curve, p2_x1, p2_y1, p2_x, p2_ky);
               p2_x1 = p2_tmpPair[0];
               p2_y1 = p2_tmpPair[1];
            } else if (!p2_K3b && p2_Kb) {
            BigInteger p2_yAp = p2_ky;
            if(p2_ky.signum() == 1) {
                p2_yAp = p2_ky.negate().mod(EcdsaEngine.curveParams[p2_curve[0] - 1][2]);
            }
               p2_tmpPair = addPoints(p2_curve, p2_x1, p2_y1, p2_x, p2_yAp);
               p2_x1 = p2_tmpPair[0];
               p2_y1 = p2_tmpPair[1];
            } 
        }
        p2_tmpPair[0] = p2_x1;
        p2_tmpPair[1] = p2_y1;
        return p2_tmpPair;
    }
    
    /** Checks whether a point is the internal identity point for the curve. */
    public static boolean isIdentityPoint(byte[] p2_curve, BigInteger p2_x, BigInteger p2_y) 
    {
        short p2_curveid = (short) (p2_curve[0] - 1);
        // Must match identityPoint: (0,1) when parameter [1] is zero, otherwise (0,0).
        if ((EcdsaEngine.curveParams[p2_curveid][1].compareTo(BigInteger.valueOf(0L)) == 0) && (p2_x.compareTo(BigInteger.valueOf(0L)) == 0) && (p2_y.compareTo(BigInteger.valueOf(1L)) == 0))
        {
            return true;
        }
        else if ((EcdsaEngine.curveParams[p2_curveid][1].compareTo(BigInteger.valueOf(0L)) != 0) && (p2_x.compareTo(BigInteger.valueOf(0L)) == 0) && (p2_y.compareTo(BigInteger.valueOf(0L)) == 0))
        {
            return true;
        }
        else
        {
            return false;
        }
    
    }
    
    /** Returns the internal identity point for the selected curve. */
    public static BigInteger[] identityPoint(byte[] p2_curve)
    {
        short p2_curveid = (short) (p2_curve[0] - 1);
        BigInteger[] p2_res = new BigInteger[2];
        p2_res[0] = BigInteger.valueOf(0L);
        if (EcdsaEngine.curveParams[p2_curveid][1].compareTo(BigInteger.valueOf(0L)) == 0)
        {
            p2_res[1] = BigInteger.valueOf(1L);
        }
        else
        {
            p2_res[1] = BigInteger.valueOf(0L);
        }
        return p2_res;
    }
    
    /** Decodes an ECDSA signature value <code>[x,y]</code> into coordinates. */
    public static BigInteger[] decodePoint(byte[] p2_source, short p2_index) {
    
    BigInteger[] p2_res = new BigInteger[2];
    
    // Four bytes cover the SEQUENCE tag and length plus the first INTEGER tag and length.
    if (p2_index < 0 || p2_index + 4 > p2_source.length) { return null; }
    
    if (p2_source[p2_index] != (byte) 0x30) { return null; }
    
    p2_index++;
    
    short p2_Svallen = (short) (p2_source[p2_index]); p2_index++;
    if (p2_source[p2_index] != (byte) 0x02) { return null; }
    
    p2_index++;
    // Only single-byte lengths are accepted. A byte of 0x80 or above reads as negative and is
    // rejected.
    short p2_vallen = (short) (p2_source[p2_index]);
    p2_index++;
    // The +2 keeps room for the second INTEGER's tag and length bytes.
    if (p2_vallen < 0 || p2_index + p2_vallen + 2 > p2_source.length) { return null; }
    byte[] p2_valbuf = new byte[p2_vallen];

    javacard.framework.Util.arrayCopyNonAtomic(p2_source, p2_index, p2_valbuf, (short) 0, p2_vallen);
    // Signum 1 makes a leading 0x00 pad byte harmless, and a zero-length value decodes as 0.
    p2_res[0] = new BigInteger(1, p2_valbuf);
    p2_index += p2_vallen;
    if (p2_source[p2_index] != (byte) 0x02) { return null; }
    
    p2_index++;
    
    short p2_vallen2 = (short) (p2_source[p2_index]);
    
    p2_index++;
    
    if (p2_vallen2 < 0 || p2_index + p2_vallen2 > p2_source.length) { return null; }
    
    // The SEQUENCE length must equal both values plus their two tag and two length bytes.
    if ((short) (p2_vallen2 + p2_vallen + 4) != p2_Svallen) { return null; }
    p2_valbuf = new byte[p2_vallen2];
    
    
    javacard.framework.Util.arrayCopyNonAtomic(p2_source, p2_index, p2_valbuf, (short) 0, p2_vallen2);
    p2_res[1] = new BigInteger(1, p2_valbuf); 
    
    return p2_res;
    }
    
    /** Encodes coordinates <code>[x,y]</code> into an ECDSA signature value. */
    public static short encodePoint(BigInteger p2_r, BigInteger p2_s,
            byte[] p2_dst, short p2_index) {
        
    byte[] p2_r_b = new byte[(p2_r.bitLength() + 7) / 8];
    RsaPkcs1Codec.bigIntegerToFixedBytes(p2_r, p2_r_b);
    byte[] p2_s_b = new byte[(p2_s.bitLength() + 7) / 8];
    RsaPkcs1Codec.bigIntegerToFixedBytes(p2_s, p2_s_b);
    
    short p2_i = p2_index;
    p2_dst[p2_i] = (byte) (0x30); p2_i++;

    short p2_Srlen = (short) p2_r_b.length, p2_Sslen = (short) p2_s_b.length;
    short p2_rPad = 0, p2_sPad = 0;
    
    // A set top bit would make the INTEGER negative, so a 0x00 byte is prepended. A 32-byte r with
    // its top bit set becomes 33 bytes.
    if ((p2_r_b[0] & 0x80) != 0) { p2_rPad = 1; p2_Srlen++; }
    if ((p2_s_b[0] & 0x80) != 0) { p2_sPad = 1; p2_Sslen++; }
    // Written as one length byte, so the sum must stay below 128.
    short p2_totalLen = (short) (p2_Srlen + p2_Sslen + 4);
    
    p2_dst[p2_i] = (byte) (p2_totalLen); p2_i++;
    p2_dst[p2_i] = (byte) 0x02; p2_i++;
    
    p2_dst[p2_i] = (byte) (p2_Srlen); p2_i++;
    if (p2_rPad != 0) { p2_dst[p2_i] = (byte) 0x00; p2_i++;
    // Srlen includes the pad byte, which was written above.
    javacard.framework.Util.arrayCopyNonAtomic(p2_r_b, (short) 0, p2_dst, p2_i, (short) (p2_Srlen - 1));
    p2_i += (short) (p2_Srlen - 1);
    } else { javacard.framework.Util.arrayCopyNonAtomic(p2_r_b, (short) 0, p2_dst, p2_i, p2_Srlen); p2_i += p2_Srlen; }
    p2_dst[p2_i] = (byte) 0x02; p2_i++;
    p2_dst[p2_i] = (byte) (p2_Sslen); p2_i++;
    
    if (p2_sPad != 0) { p2_dst[p2_i] = (byte) 0x00; p2_i++;
    javacard.framework.Util.arrayCopyNonAtomic(p2_s_b, (short) 0, p2_dst, p2_i, (short) (p2_Sslen - 1));
    p2_i += (short) (p2_Sslen - 1);
    } else { 
    javacard.framework.Util.arrayCopyNonAtomic(p2_s_b, (short) 0, p2_dst, p2_i, p2_Sslen); p2_i += p2_Sslen; }
    
    
    // Returns the number of bytes written, for example 2 + (2+33) + (2+32) = 71.
    p2_index = (short) (p2_i - p2_index);
    
    return p2_index;
    }
    
    /** Encodes x and y coordinates as an uncompressed public key point. */
    public static short encodeUncompressedPoint(BigInteger p2_x,
            BigInteger p2_y, byte[] p2_dst, short p2_index) {
        
        byte[] p2_x_b = new byte[(p2_x.bitLength() + 7) / 8];
        RsaPkcs1Codec.bigIntegerToFixedBytes(p2_x, p2_x_b);
        byte[] p2_y_b = new byte[(p2_y.bitLength() + 7) / 8];
        RsaPkcs1Codec.bigIntegerToFixedBytes(p2_y, p2_y_b);
        
        short p2_i = p2_index;
        
        // Width follows the larger value, not the field size, so two small coordinates give a
        // shorter encoding.
        short p2_coordinateSize = (p2_x_b.length > p2_y_b.length) ? (short) p2_x_b.length
                : (short) p2_y_b.length;
        short p2_pubkeySize = (short) ((2 * p2_coordinateSize) + 1);
        
        if (p2_pubkeySize > (short) (p2_dst.length - p2_index)) {
            javacard.security.CryptoException.throwIt((short) 1);
        }
        
        // Zero-filling first supplies the leading zeros for a shorter coordinate, since both are
        // right-aligned.
        javacard.framework.Util.arrayFillNonAtomic(p2_dst, p2_i, p2_pubkeySize, (byte) 0x00);
        
        p2_dst[p2_i] = (byte) (0x04); p2_i++;
        
        javacard.framework.Util.arrayCopyNonAtomic(p2_x_b, (short) 0, p2_dst, (short) (p2_i + p2_coordinateSize - p2_x_b.length), (short) p2_x_b.length);
        javacard.framework.Util.arrayCopyNonAtomic(p2_y_b, (short) 0, p2_dst, (short) (p2_index + p2_pubkeySize - p2_y_b.length), (short) p2_y_b.length);
        
        // Returns the length only, for example 65 for 32-byte coordinates.
        p2_index = p2_pubkeySize;
        
        return p2_index;
        }

}
