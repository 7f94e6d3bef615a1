/*
 * Performs RSA with PKCS#1 v1.5 padding on byte arrays: encryption, decryption, signing,
 * verification and 512-bit key generation. Each operation reads byte ranges as unsigned BigInteger
 * values and exponentiates through modPowToBytes. modPowInto right-aligns the result to the
 * modulus length, while modPowIntoAt and modPowSwapped leave it at its minimal length. Padded
 * blocks, one byte shorter than the modulus, are built in the shared static workBuffer, which the
 * padded operations zero before a successful return. generateRsaPrimes derives the modulus and
 * private exponent from two 32-byte probable primes.
 */
package unnamed;

import java.math.BigInteger;

import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.RandomData;

public class RsaPkcs1Codec {

	/**
	 * Steps added to a prime candidate in generateRandomPrime, taken from the index it picks and
	 * wrapping after the eighth; one full cycle adds 30.
	 */
	public static byte[] primeStepDeltas = { 6, 4, 2, 4, 2, 4, 6, 2 };

	private static RandomData paddingRandom = RandomData.getInstance(RandomData.ALG_SECURE_RANDOM);

	/**
	 * Shared 64-byte scratch: it holds the padded block in encryptPkcs1 and signPkcs1, the
	 * signature and then the expected block in verifySignature, and the decrypted block in
	 * decryptPkcs1.
	 */
	private static byte[] workBuffer = new byte[64];

	private static byte[] verifyBuffer = new byte[64];

	/**
	 * Fifteen bytes that prependDigestInfo writes directly before the 20-byte digest.
	 */
	private static final byte[] digestInfoPrefix = new byte[] { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03,
			0x02, 0x1A, 0x05, 0x00, 0x04, 0x14 };

	private static final short digestInfoLength = (short) 35;
	
	private static final short digestPrefixLength = (short) 15;

	// Source of the random prime candidates for key generation
	private static RandomData random = RandomData.getInstance(RandomData.ALG_SECURE_RANDOM);

	private static final int keySizeBits = 512;

	// Computes base^exponent mod modulus into out
	private static short modPowToBytes(
			byte[] base,
			byte[] exponent,
			byte[] modulus,
			byte[] out
	) throws CryptoException {

	    // Validate modulus
	    if (!isValidModulus(modulus)) {
	        CryptoException.throwIt(CryptoException.ILLEGAL_USE);
	    }

	    // Signum 1 reads each array as an unsigned big-endian magnitude, so a first byte of 0x80
	    // or more still gives a positive value.
	    BigInteger b = new BigInteger(1, base);
	    BigInteger e = new BigInteger(1, exponent);
	    BigInteger m = new BigInteger(1, modulus);

	    // compareTo gives -1 only when b < m, so a base equal to or above the modulus raises
	    // ILLEGAL_USE.
	    if (b.compareTo(m) != -1) {
	        CryptoException.throwIt(CryptoException.ILLEGAL_USE);
	    }

	    BigInteger result = b.modPow(e, m);

	    // The returned count comes from toByteArray, so it includes a leading 0x00 sign byte when
	    // the top byte is 0x80 or more, capped at out.length.
	    return bigIntegerToFixedBytes(result, out);
	}
	
	/**
	 * Copies exactly baseLen and expLen bytes into fresh arrays so the unused tail of a larger
	 * buffer, such as the 64-byte workBuffer behind a 63-byte block, does not enter the number.
	 * The result lands at outOff at its minimal length.
	 */
	private static short modPowSegment(
		    byte[] baseBuf,
		    short baseLen,
		    byte[] expBuf,
			short expLen,
		    byte[] modBuf,
		    byte[] outBuf,
		    short outOff
		) throws CryptoException {

		    // Temporary result buffer
		    byte[] tmp = new byte[64];

		    byte[] base = new byte[baseLen];
		    // Copy baseLen bytes from baseBuf into base starting at 0
		    Util.arrayCopy(baseBuf, (short) 0, base, (short) 0, baseLen);

		    byte[] exp = new byte[expLen];
		    Util.arrayCopy(expBuf, (short) 0, exp, (short) 0, expLen);

		    // With a 64-byte modulus, a result with its top bit set gives 65 bytes from
		    // toByteArray; the sign byte is dropped and written is 64.
		    short written = modPowToBytes(
		    		base,
		            exp,
		            modBuf,
		            tmp
		    );
		    
		    // Copy the significant bytes from the end of tmp
		    Util.arrayCopy(tmp, (short) (tmp.length - written), outBuf, outOff, written);

		    return written;
		}
	
	private static short modPowSegmentAt(
		    byte[] baseBuf,
		    short baseLen,
		    short baseOff,
		    byte[] expBuf,
			short expLen,
		    byte[] modBuf,
		    byte[] outBuf,
		    short outOff
		) throws CryptoException {

		    // Temporary result buffer
		    byte[] tmp = new byte[64];

		    byte[] base = new byte[baseLen];
		    // Copy baseLen bytes from baseBuf starting at baseOff into base
		    Util.arrayCopy(baseBuf, baseOff, base, (short) 0, baseLen);

		    byte[] exp = new byte[expLen];
		    Util.arrayCopy(expBuf, (short) 0, exp, (short) 0, expLen);

		    short written = modPowToBytes(
		    		base,
		            exp,
		            modBuf,
		            tmp
		    );
		    
		    // Copy the significant bytes from the end of tmp
		    Util.arrayCopy(tmp, (short) (tmp.length - written), outBuf, outOff, written);

		    return written;
		}

	/**
	 * Right-aligns toByteArray's bytes in out, dropping the high-order excess when they are
	 * longer; bytes before the value are not written, and every caller here passes a new
	 * zero-filled array. Example: with out.length 64, a 3-byte value fills indices 61 to 63 and
	 * returns 3, while a 65-byte one loses its first byte and returns 64.
	 */
	public static short bigIntegerToFixedBytes(BigInteger x, byte[] out) {
		byte[] raw = x.toByteArray();

		short copyLen = (short) raw.length;
		int rawOff;
		int outOff;

		if (out.length < raw.length) {
			// Drop the excess high-order bytes
			rawOff = raw.length - out.length;
			copyLen -= rawOff;
			outOff = 0;
		} else {
			// Right-align
			rawOff = 0;
			outOff = out.length - raw.length;
		}
		System.arraycopy(raw, rawOff, out, outOff, out.length - outOff);
		return copyLen;
	}

	/**
	 * An odd value whose first byte has its top bit set fills its whole array, and modPowInto uses
	 * that array length as the output width.
	 */
	private static boolean isValidModulus(byte[] mod) {
		// Last byte must be odd (bit 0 = 1)
		byte lower = mod[mod.length - 1];

		// Highest bit must be set
		byte upper = mod[0];

		if ((lower & 0x01) == 0)
			return false;
		if ((upper & 0x80) == 0)
			return false;
		return true;
	}
	
	private static boolean isProbablePrimeRange(byte[] a, short off, short len) {
	    byte[] tmp = new byte[len];
	    for (int i = 0; i < len; i++)
	        tmp[i] = a[i + off];
	    BigInteger n = new BigInteger(1, tmp);
	    return n.isProbablePrime(100);
	}

	/**
	 * modInverse throws ArithmeticException when no inverse exists, which generateRsaPrimes rules
	 * out by first requiring gcd 1. The inverse is right-aligned in 64 bytes, all of them are
	 * copied to out at outOff, and 64 is returned whatever its magnitude.
	 */
	private static short modInverseInto(byte[] out, short outOff, byte[] a, short aOff, short aLen, byte[] m, short mOff, short mLen) {
	    byte[] tmpA = new byte[aLen];
	    for (int i=0;i<aLen;i++) tmpA[i]=a[i+aOff];
	    byte[] tmpM = new byte[mLen];
	    for (int i=0;i<mLen;i++) tmpM[i]=m[i+mOff];

	    BigInteger A = new BigInteger(1,tmpA);
	    BigInteger M = new BigInteger(1,tmpM);
	    BigInteger inv = A.modInverse(M);

	    byte[] fixed = new byte[64];
	    bigIntegerToFixedBytes(inv, fixed);
	    System.arraycopy(fixed, 0, out, outOff, fixed.length);
	    return (short)fixed.length;
	}

	/**
	 * Writes gcd(a, m) at its minimal byte length from the start of out; sizing by bitLength drops
	 * any sign byte, so a gcd of 1 returns length 1 with out[0] == 1.
	 */
	private static short gcdInto(byte[] out, short outOff, byte[] a, short aOff, short aLen, byte[] m, short mOff, short mLen) {
	    byte[] tmpA = new byte[aLen];
	    for (int i=0;i<aLen;i++) tmpA[i]=a[i+aOff];
	    byte[] tmpM = new byte[mLen];
	    for (int i=0;i<mLen;i++) tmpM[i]=m[i+mOff];

	    BigInteger A = new BigInteger(1,tmpA);
	    BigInteger M = new BigInteger(1,tmpM);
	    BigInteger g = A.gcd(M);

	    byte[] fixed = new byte[(short)((g.bitLength()+7)/8)];
	    bigIntegerToFixedBytes(g, fixed);
	    System.arraycopy(fixed, 0, out, 0, fixed.length);
	    return (short)fixed.length;
	}

	/**
	 * Writes the product right-aligned into out after zeroing the bytes before it; with outOff 0,
	 * as every caller passes, it ends at out's last byte. Returns its minimal byte length.
	 */
	private static short multiplyInto(byte[] out, short outOff, byte[] a, short aOff, short aLen, byte[] m, short mOff, short mLen) {
	    byte[] tmpA = new byte[aLen];
	    for (int i=0;i<aLen;i++) tmpA[i]=a[i+aOff];
	    byte[] tmpM = new byte[mLen];
	    for (int i=0;i<mLen;i++) tmpM[i]=m[i+mOff];

	    BigInteger A = new BigInteger(1,tmpA);
	    BigInteger M = new BigInteger(1,tmpM);
	    BigInteger prod = A.multiply(M);

	    byte[] fixed = new byte[(prod.bitLength()+7)/8];
	    bigIntegerToFixedBytes(prod, fixed);

	    for (int i=0;i<out.length-fixed.length;i++) out[outOff+i] = 0;
	    System.arraycopy(fixed, 0, out, (short)(outOff + (out.length - fixed.length)), fixed.length);
	    return (short)fixed.length;
	}

	private static short subtractInto(byte[] out, short outOff, byte[] a, short aOff, short aLen, byte[] m, short mOff, short mLen) {
	    byte[] tmpA = new byte[aLen];
	    for (int i=0;i<aLen;i++) tmpA[i]=a[i+aOff];
	    byte[] tmpM = new byte[mLen];
	    for (int i=0;i<mLen;i++) tmpM[i]=m[i+mOff];

	    BigInteger A = new BigInteger(1,tmpA);
	    BigInteger M = new BigInteger(1,tmpM);
	    BigInteger diff = A.subtract(M);

	    byte[] fixed = new byte[(diff.bitLength()+7)/8];
	    bigIntegerToFixedBytes(diff, fixed);
	    System.arraycopy(fixed, 0, out, outOff, fixed.length);
	    return (short)fixed.length;
	}
	
	/**
	 * padType 2 gives random non-zero padding, and any other value gives 0xFF filler. For modLen
	 * 64 the block is 63 bytes and input may be up to 53 bytes.
	 */
	public static short encryptPkcs1(
		    byte[] modulus,
		    short modLen,
		    byte[] pubExp,
		    short expLen,
		    byte[] input,
		    short inputLen,
		    byte[] output,
		    short outOff,
		    byte padType
		) throws CryptoException {
			
			// PKCS#1 v1.5 encryption padding requires at least 11 bytes of overhead
		    if (inputLen > modLen - 11) {
		        CryptoException.throwIt(CryptoException.ILLEGAL_VALUE); // data too long
		    }
			
		    // The leading 0x00 of the encoded message adds nothing to the unsigned value, so the
		    // block starts at padType and is modLen - 1 bytes long.
		    buildPkcs1Block(input, inputLen, (short) (modLen - 1), workBuffer, padType);

		    short len = modPowInto(
		        modulus,
		        pubExp,
		        expLen,
		        workBuffer,
		        (short) (modLen - 1),
		        output,
		        outOff
		    );
		    
		    Util.arrayFillNonAtomic(
		    		workBuffer,
		            (short) 0,
		            (short) workBuffer.length,
		            (byte) 0x00
			);

		    return len;
		}
	
	/**
	 * Fills exactly blockLen bytes: padType, blockLen - 2 - inputLen padding bytes, 0x00, then
	 * input. Example: blockLen 63 and inputLen 20 give 41 padding bytes, the separator at index 42
	 * and the input at 43 to 62.
	 */
	private static void buildPkcs1Block(
			byte[] input,
			short inputLen,
			short blockLen,
			byte[] block,
			byte padType
	) throws CryptoException {
		// Minimum overhead is 10 bytes: block type, at least 8 padding bytes, 0x00 separator
	    if (inputLen > blockLen - 10) {
	        CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	    }

		short off = 0;
		
		block[off++] = padType;
		
		for (short i = 0; i < blockLen - 2 - inputLen; i++) {
			if (padType == 2) { // PKCS#1 v1.5 encryption padding
				// Padding bytes must be non-zero
				paddingRandom.generateData(
					block,
					off,
					(short) 1
				);
				// unpadPkcs1Block would take a zero here for the separator, so it is replaced with
				// a fixed non-zero value.
				if (block[off] == 0x00) {
					block[off] = 0x38; // Non-zero fallback
				}
			} else { // PKCS#1 v1.5 signature padding
				block[off] = (byte) 0xFF;
			}
			
			off++;
		}
		
		block[off++] = 0x00;
		
		Util.arrayCopy(
			input,
			(short) 0,
			block,
			off,
			inputLen
		);
	}
	
	private static short modPowIntoAt(
		    byte[] modBuf,
		    byte[] expBuf,
			short expLen,
		    byte[] baseBuf,
		    short baseLen,
		    byte[] outBuf
		) throws CryptoException {

		    return modPowSegment(
					baseBuf,
			        baseLen,
			        expBuf,
			        expLen,
			        modBuf,
			        outBuf,
			        (short) 0
		    );
		}
	
	/**
	 * Shifts the result to the end of a modBuf.length-byte area at outOff and zero-fills the bytes
	 * before it. Example: a 64-byte modulus and a 62-byte result move it to outOff + 2 and zero
	 * two bytes; modBuf.length, not the caller's modLen, is returned.
	 */
	private static short modPowInto(
		    byte[] modBuf,
		    byte[] expBuf,
			short expLen,
		    byte[] baseBuf,
		    short baseLen,
		    byte[] outBuf,
		    short outOff
		) throws CryptoException {

		    short written = modPowSegment(
		    		baseBuf,
		            baseLen,
		            expBuf,
		            expLen,
		            modBuf,
		            outBuf,
		            outOff
		    );

		    // A ciphertext or signature keeps the modulus's length: leading zero bytes stay
		    short modLen = (short) modBuf.length;
		    Util.arrayCopy(outBuf, outOff, outBuf, (short) (outOff + modLen - written), written);
		    Util.arrayFillNonAtomic(outBuf, outOff, (short) (modLen - written), (byte) 0x00);
		    return modLen;
		}
	
	/**
	 * Expects the decrypted block without its leading zero byte: type 1 or 2 at index 0, and the
	 * first zero found from index 1 on is the separator. Copies the bytes after it to out and
	 * returns their count.
	 */
	private static short unpadPkcs1Block(
			byte[] block,
			short blockLen,
			byte[] out,
			short outOff
	) throws CryptoException {
		short outLen = 0;
		short i;
		
		// At least 10 bytes are required for padding
		if ((short) block.length < 10) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		// Verify PKCS#1 padding
		byte padType = block[0];
		if (padType != 0x02 && padType != 0x01) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		boolean found = false;
		
		for (i = 1; i < blockLen; i++) {
			if (block[i] == 0) {
				found = true;
				i++;
				break;
			}
		}
		
		// Check for end of padding
		if (!found) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		// Remaining bytes are message
		outLen = (short) (blockLen - i);
		
		// Padding string must be at least 8 bytes according to specification
		if (i < (short) 10) {
			// i is one past the separator, so i >= 10 demands at least 8 padding bytes at indices
			// 1 to 8. Example: 02, eight non-zero bytes, then 00 at index 9 gives i = 10 and
			// passes.
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		Util.arrayCopy(
				block,
				i,
				out,
				outOff,
				outLen
		);
		
		return outLen;
	}
	
	/**
	 * digest must be 20 bytes; the block is modLen - 1 bytes, and the signature is right-aligned
	 * to the modulus length.
	 */
	public static short signPkcs1(
		    byte[] mod,
		    short modLen,
			byte[] privExp,
			short expLen,
		    byte[] digest,
		    byte[] out,
		    short outOff
		) throws CryptoException {

		    buildDigestInfoBlock(digest, (short) (modLen - 1), workBuffer);

		    short len = modPowInto(
		        mod,
		        privExp,
		        expLen,
		        workBuffer,
		        (short) (modLen - 1),
		        out,
		        outOff
		    );
		    
		    Util.arrayFillNonAtomic(
		    		workBuffer,
		            (short) 0,
		            (short) workBuffer.length,
		            (byte) 0x00
		    );

		    return len;
		}
	
	/**
	 * keyLen is the block length. Writes 0x01, keyLen - 37 bytes of 0xFF, 0x00, then the 35-byte
	 * prefix and digest. Example: keyLen 63 puts 0xFF at 1 to 26, the separator at 27, and the
	 * prefix and digest at 28 to 62; the minimum of 45 gives 8 filler bytes.
	 */
	private static void buildDigestInfoBlock(
			byte[] digest,
			short keyLen,
			byte[] block
	) throws CryptoException {
		if ((short) digest.length != 20) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		if (keyLen < (short) (digestInfoLength + 10)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		
		short off = 0;
		
		block[off++] = 0x01;
		
		for (short i = 0; i < keyLen - digestInfoLength - 2; i++) {
			block[off++] = (byte) 0xFF;
		}
		
		block[off++] = 0x00;
		
		prependDigestInfo(digest, block, off);
	}
	
	/**
	 * Mismatches return false, but a signature not below the modulus throws CryptoException from
	 * modPowToBytes. The signature is copied to offset 0 of workBuffer because modPowIntoAt reads
	 * its base from there.
	 */
	public static boolean verifySignature(
			byte[] mod,
			short keyLen,
			byte[] pubExp,
			short expLen,
			byte[] digest,
			byte[] signature,
			short sigOffset,
			short sigLen
	) throws CryptoException {
		if (sigLen != keyLen) {
			return false;
		}

		Util.arrayCopy(signature, sigOffset, workBuffer, (short) 0, sigLen);

		// A valid recovered block starts with 0x01, so its minimal form is keyLen - 1 bytes at
		// index 0 of verifyBuffer, aligned with the rebuilt block.
		modPowIntoAt(
			mod,
			pubExp,
			expLen,
			workBuffer,
			sigLen,
			verifyBuffer
		);
		
		buildDigestInfoBlock(digest, (short) (keyLen - 1), workBuffer);
		
		for (short i = 0; i < keyLen - 1; i++) {
			if (workBuffer[i] != verifyBuffer[i]) {
				return false;
			}
		}
		
		Util.arrayFillNonAtomic(
	    		workBuffer,
	            (short) 0,
	            (short) workBuffer.length,
	            (byte) 0x00
		);
		
		Util.arrayFillNonAtomic(
		    		verifyBuffer,
		            (short) 0,
		            (short) verifyBuffer.length,
		            (byte) 0x00
		);
		
		return true;
	}
	
	private static void prependDigestInfo(
			byte[] digest,
			byte[] block,
			short offset
	) {
		short digestOffset = (short) (offset + digestPrefixLength);
		
		Util.arrayCopy(
				digestInfoPrefix,
				(short) 0,
				block,
				offset,
				digestPrefixLength
		);
		
		Util.arrayCopy(
				digest,
				(short) 0,
				block,
				digestOffset,
				(short) digest.length
		);
	}
	
	/**
	 * Raw private-key exponentiation with no padding check; the result is right-aligned to
	 * modBuf.length bytes at outOff, and that length is returned.
	 */
	public static short decryptPrivateBlock(
		    byte[] mod,
			short len,
		    byte[] privExp,
			short expLen,
		    byte[] encrypted,
			short encryptedLen,
		    byte[] out,
		    short outOff
		) throws CryptoException {
		    // RSA private operation
			return  modPowInto(
					mod,
					privExp,
					expLen,
			        encrypted,
					encryptedLen,
			        out,
			        outOff
			);
	}
	
	/**
	 * Reads encryptedLen bytes from encryptedOff as a big-endian number in stored order; the
	 * result goes to outOff at its minimal length, unpadded, and that length is returned.
	 */
	public static short decryptPrivateBlockSwapped(
		    byte[] mod,
			short len,
		    byte[] privExp,
			short expLen,
		    byte[] encryptedLe,
		    short encryptedOff,
			short encryptedLen,
		    byte[] out,
		    short outOff
		) throws CryptoException {
		    // RSA private operation
			return modPowSwapped(mod, privExp, expLen, encryptedLe, encryptedLen, encryptedOff, out, outOff);
	}
	
	/**
	 * Retries pairs of 32-byte probable primes until gcd((p-1)(q-1), publicExp) is 1, writing n =
	 * p*q into modulus each round. It then writes d = publicExp^-1 mod phi into the first 64 bytes
	 * of privateExp and returns 64; p and q are discarded.
	 */
	public static short generateRsaPrimes(byte[] modulus,
	                                      short keySize,
										  byte[] publicExp,
										  short publicExpSize,
										  byte[] privateExp) {
	    short privateExpSize = 0;

	    byte[] modulusTemp = new byte[64];

	    switch (keySize * 8) {
	    case keySizeBits:
	        byte[] p;
	        byte[] q;
	        short pMinus, qMinus;
	        short phiLen;
	        while(true) {
	            p = new byte[keySize / 2];
	            q = new byte[keySize / 2];

	            generateRandomPrime(p);
	            generateRandomPrime(q);

	            // n = p*q
	            multiplyInto(modulus, (short)0, p, (short)0, (short)p.length, q, (short)0, (short)q.length);

	            // (p-1) and (q-1)
	            byte[] tmp = new byte[32]; // enough for P, Q
	            byte[] one = new byte[] {0x01};

	            // p-1
	            pMinus = subtractInto(tmp, (short)0, p, (short)0, (short)p.length, one, (short)0, (short)1);
	            // p now holds p - 1, copied right-aligned from tmp with its leading bytes zeroed.
	            // Because p is odd with its top two bits set, only bit 0 clears, pMinus is 32 and
	            // the loop does not run.
	            Util.arrayCopy(tmp, (short)0, p, (short)(p.length - pMinus), pMinus);
	            for(short i = 0; i < (short)(p.length - pMinus); i++) {
	                p[i] = (byte)0x00;
	            }

	            // q-1
	            qMinus = subtractInto(tmp, (short)0, q, (short)0, (short)q.length, one, (short)0, (short)1);
	            Util.arrayCopy(tmp, (short)0, q, (short)(q.length - qMinus), qMinus);
	            for(short i = 0; i < (short)(q.length - qMinus); i++) {
	                q[i] = (byte)0x00;
	            }

	            // phi = (p-1)*(q-1)
	            phiLen = multiplyInto(modulusTemp, (short)0, p, (short)0, (short)p.length, q, (short)0, (short)q.length);

	            byte[] gcd = new byte[64];
	            
	            if( gcdInto(gcd, (short)0, modulusTemp, (short)0, (short)phiLen, publicExp, (short)0, publicExpSize) == (short)1 && gcd[0] == 1 ) {
	                break;
	            }
	        }

	        privateExpSize = modInverseInto(privateExp, (short)0, publicExp, (short)0, publicExpSize, modulusTemp, (short)0, phiLen);
	        break;

	    default:
	        CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
	    }

	    return privateExpSize;
	}
	
	/**
	 * Forces the top two bits and the low bit of a random 32-byte candidate, moves it to a residue
	 * mod 30 free of the factors 3 and 5, then steps through primeStepDeltas until
	 * isProbablePrimeRange accepts it.
	 */
	private static void generateRandomPrime(byte[] output) {
		boolean loop;
		
		do { // Retry while bytes 1..30 are all 0xFF
		
			random.generateData(
					output,
					(short) 0,
					(short) output.length
			);
			
			loop = true;
			
			// A non-0xFF byte among indices 1 to 30 stops the first carry from byte 31 before it
			// reaches byte 0.
			for (byte i = 1; i <= 30; i++) {
				loop &= (output[i] == (byte) 0xFF);
			}
		} while (loop);
		
		output[0] |= (byte) 0xC0;
		
		output[31] |= (byte) 0x01;
		
		// Checksum mod 30
		short checksum = 0;
		for (byte i = 0; i <= 30; i++) {
			checksum += output[i] & 0xFF;
		}
		// 256^k leaves 16 mod 30 for every k >= 1, so the candidate mod 30 is 16 times the sum of
		// bytes 0 to 30 plus the last byte. The shift by 4 supplies the factor 16, making delt the
		// odd residue, 1 to 29.
		byte delt = (byte) (((checksum % 30 << 4) + (output[31] & 0xFF)) % 30);
		
		// Fix delta - offset from next lowest multiple of 30
		int adj = 0;
		// Adds 2 to residues 5, 9, 15, 21 and 27, and 4 to residues 3 and 25, landing on a residue
		// coprime to 30; for example, 25 becomes 29. Every step is even, so the candidate stays
		// odd.
		switch (delt) {
		case 0x05:
		case 0x09:
		case 0x0F:
		case 0x15:
		case 0x1B:
			adj = 2;
			break;
		case 0x03:
		case 0x19:
			adj = 4;
			break;
		}
		
		final byte lastBeforeAdj = output[31];
		output[31] += adj;
		// The last byte stays odd, so a wrap past 0xFF shows up as a negative byte turning
		// positive, never as zero. Byte 30 is then incremented, and the carry continues toward
		// byte 0 while bytes wrap to zero.
		if ((lastBeforeAdj < 0) && (output[31] > 0)) {
			// Propagate the carry into the higher bytes
			for (byte i = 30; (++output[i] == 0) && (i >= 0); i--) {
			}
		}
		
		// Find next delta jump
		int jumpType = 0;
		// jumpType picks the step from the adjusted residue to the next of 1, 7, 11, 13, 17, 19,
		// 23, 29. For example, delt 9 becomes 11, and step index 2 adds 2 to reach 13.
		if (delt == 0x01) {
			jumpType = 0;
		} else if (delt <= 0x07) {
			jumpType = 1;
		} else if (delt <= 0x0B) {
			jumpType = 2;
		} else if (delt == 0x0D) {
			jumpType = 3;
		} else if (delt <= 0x11) {
			jumpType = 4;
		} else if (delt == 0x13) {
			jumpType = 5;
		} else if (delt <= 0x17) {
			jumpType = 6;
		} else {
			jumpType = 7;
		}
		
		// Increment Delta until a probable prime is reached
		while (!isProbablePrimeRange(output, (short) 0, (short) output.length)) {
			final byte lastBefore = output[31];
			output[31] += primeStepDeltas[jumpType];
			if ((lastBefore < 0) && (output[31] > 0)) {
				for (byte i = 30; (++output[i] == 0) && (i >= 0); i--) {
				}
			}
			jumpType++;
			if (jumpType == 8) {
				jumpType = 0;
			}
		}
	}
	
	/**
	 * input must be exactly modLen bytes. The private-key result sits at the start of workBuffer;
	 * a valid block's minimal form begins at its type byte, which is what unpadPkcs1Block expects.
	 * Returns the message length.
	 */
	public static short decryptPkcs1(
		    byte[] modulus,
		    short modLen,
			byte[] priv,
			short privLen,
		    byte[] input,  // raw RSA ciphertext
		    byte[] output,
		    short outOff
	) throws CryptoException {

        if (input.length != modLen) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

        // Modular exponentiation directly into workBuffer
        short paddedLen = modPowIntoAt(
        		modulus,
        	    priv,
        	    privLen,
        	    input,
        	    (short) input.length,
        	    workBuffer
        );

        // Validate + unpad
        short outLen = unpadPkcs1Block(
                workBuffer,
                paddedLen,
                output,
                outOff
        );
        
        Util.arrayFillNonAtomic(
        	workBuffer,
            (short) 0,
            (short) workBuffer.length,
            (byte) 0x00
        );

    	return outLen;
	}
	
	// Like modPowInto, but reads the base starting at baseOff
	private static short modPowSwapped(
		    byte[] modBuf,
		    byte[] expBuf,
			short expLen,
		    byte[] baseBuf,
		    short baseLen,
		    short baseOff,
		    byte[] outBuf,
		    short outOff
	) throws CryptoException {

	    return modPowSegmentAt(
	    		baseBuf,
	            baseLen,
	            baseOff,
	            expBuf,
	            expLen,
	            modBuf,
	            outBuf,
	            outOff
	    );
	}
}
