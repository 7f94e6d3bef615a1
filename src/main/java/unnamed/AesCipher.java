package unnamed;

public class AesCipher implements AesConstants {

  public short keyWords;
  public short blockWords;
  public short rounds;
  public short bytesPerWord;
  public short blockSize;
  public byte [] roundKeys;
  public static short defaultKeyBits = 128;

  public AesCipher() {
    bytesPerWord = 4;
  }
  /**
     Creates an AesCipher object
     @param keyBits requested key size; a 128 bit key is always used
  */
  public AesCipher(short keyBits) {
    this();
    configure(keyBits);
  }

  public final void configure(short keyBits) {
    //the requested size is ignored, always AES-128
    keyWords = 4;                    //4 words
    blockWords = 4;                  //4 words (128 bit)
    rounds = 10;
    blockSize = 16;                  //16 bytes (128 bits)
    roundKeys = new byte[keyWords * (rounds + 1) * bytesPerWord];
  }

  /**
     Returns the encrypted output of the input byte array
     using the specified key
     @param input in put array
     @param output output array
     @param key key array
     @param keyBits requested key size; a 128 bit key is always used
  */
  public static void encrypt(byte [] input, byte [] output, byte[] key, byte keyOffset, short keyBits) {
    AesCipher cipher = new AesCipher(keyBits);
    cipher.expandKey(key, keyOffset);
    cipher.cbcEncryptBlock(input, output,key, (short) keyOffset,cipher.blockSize);
  }

  /**
     Returns the decrypted output of the input byte array
     using the specified key
     @param input in put array
     @param output output array
     @param key key array
     @param keyBits requested key size; a 128 bit key is always used
  */
  public static void decrypt(byte [] input, byte[] output, byte[] key, byte keyOffset, short keyBits) {
     AesCipher cipher = new AesCipher(keyBits);
     cipher.expandDecryptKey(key, keyOffset);

     cipher.cbcDecryptBlock(input, output, cipher.roundKeys,
			    (short) (cipher.roundKeys.length - cipher.blockSize),
			    cipher.blockSize);
  }

  public final void cbcEncryptBlock(byte [] in,
			      byte [] out,
			      byte [] key,
			      short keyOffset,
			      short limit) {
      xorBlock(in, out, key, keyOffset, limit);
      encryptBlock(out);
      encryptBlockAt(out, (short) 0);
  }

  public final void cbcDecryptBlock(byte [] in,
			       byte [] out,
			       byte [] key,
			       short offset,
			       short limit) {
      xorBlock(in, out, key, offset, limit);
      decryptBlock(out);
      decryptBlockAt(out, (short)0);
  }

  public final void substituteBytes (byte [] in,
				short inOffset,
				byte [] out,
				short outOffset,
				short limit,
				byte [] box) {
    short ctxt = (short) 0xFF;
    short index;
    for (index = inOffset; index < (short) (inOffset + limit);
	 ++index,++outOffset) {
      out[outOffset] = (byte) (box[(short) ((short)in[index] & ctxt)]);
    }
  }

  //count must not be greater than limit
  public static void rotateBytes (byte [] in, short offset,
				   short limit, short count) {
    short index;
    short outOffset = 0;
    byte [] temp = new byte[count];
    for (index = offset; index < offset + count; ++index,++outOffset) {
      temp[outOffset] = in[index];
    }
    outOffset = offset;
    for (index = (short) (offset + count); index < offset + limit; ++index,++outOffset) {
      in[outOffset] = in[index];
    }
    index = 0;
    while (outOffset < offset + limit) {
      in[outOffset] = temp[index];
      ++outOffset;
      ++index;
    }
  }

  public static byte lookupSbox (byte val, byte [] box) {
    return box[(short)((short)val & (short) 0xFF)];
  }

  public static void shiftRows(byte [] b, short offset) {
    byte temp;
    //row 0 unshifted; row 2 shifted two
    temp = b[offset + 2];
    b[offset + 2] = b[offset + 10];
    b[offset + 10] = temp;
    temp = b[offset + 6];
    b[offset + 6] = b[offset + 14];
    b[offset + 14] = temp;
    //row1 shifted one left;
    temp = b[offset + 1];
    b[offset + 1] = b[offset + 5];
    b[offset + 5] = b[offset + 9];
    b[offset + 9] = b[offset + 13];
    b[offset + 13] = temp;
    //row 3 shifted three left;
    temp = b[offset + 3];
    b[offset + 3] = b[offset + 15];
    b[offset + 15] = b[offset + 11];
    b[offset + 11] = b[offset + 7];
    b[offset + 7] = temp;
  }

  public final void invShiftRows(byte [] b, short offset) {
    byte temp;
    //row 0 unshifted; row 2 shifted two
    temp = b[offset + 10]; b[offset + 10] = b[offset + 2]; b[offset+2] = temp;
    temp = b[offset+14]; b[offset+14] = b[offset+6];b[offset+6] = temp;
    //row1 shifted one right;
    temp = b[offset+13]; b[offset+13] = b[offset+9];
    b[offset+9] = b[offset+5];b[offset+5] = b[offset+1];b[offset+1]=temp;
    //row3 shifted three right;
    temp = b[offset+7]; b[offset+7] = b[offset+11]; b[offset+11] = b[offset+15];
    b[offset+15] = b[offset+3];b[offset+3] = temp;
  }

  public final byte gfMultiply(byte b, byte a) {
  /***********************************
   * this is a bit of poorly documented magic.  It is a way of
   * using some of the bitwise features of Java to perform multiplication
   * in a finite field.
   * This is peasant multiplication using some bitfield magic.
   * To get more detail about how this works, search
   * "peasant multiplication"
   *************************************/
  byte p = 0;
  byte carry = 0;

  while (b != 0) {
	//if the rightmost bit is active
	if ((byte) (0x01 & b) != 0) {
	  p = (byte) (p ^ a);
	}
    carry = (byte) (a & 0x80);
    if (carry != 0) {
	a = (byte) (a << 1);
	a = (byte) (a ^ 0x1b);
    } else {
	a = (byte) (a << 1);
    }
    b = (byte) (b >>> 1);
  }
  return p;
}

  //store result in the output array
  public final void gfMatrixMultiply (byte [] a, byte [] b, byte [] c, short offset) {
    byte value;
    short inc = offset;
    byte result;

    short outIndex = 0;
    for (short row = 0; row < (short) a.length; row += inc) {
      for (short column = 0; column < (short) b.length; column += inc) {
	result = 0;
	for (short index = 0; index < inc; ++index) {
	   value = gfMultiply(a[(short)(row+index)], b[(short)(column+index)]);
	   result = (byte) (result ^ value);
        }
	c[outIndex] = result;
	++outIndex;
     }
    }
  }

  public final void mixColumns(byte [] input, byte [] matrix) {
    //input and output are the same
    byte [] tempOut = new byte[input.length];
    gfMatrixMultiply(matrix, input, tempOut, (short) 4);
    System.arraycopy(tempOut,0,input,0,tempOut.length);
  }

  public static void transposeState(byte [] bytes, short offset,
				     short length) {
    //matrix is a 1 dimensional array of a 4 x 4 matrix
    //laid out like this:
    // index  value
    //   0    0  0  0  0
    //   1    1  1  1  1
    //   2    2  2  2  2
    //   3    3  3  3  3
    byte temp = 0;
    //first column
    //index zero pointless
    //index 1
    temp = bytes[offset + 1];
    bytes[offset+1] = bytes[offset + 4];
    bytes[offset+4] = temp;
    //index 2
    temp = bytes[offset + 2];
    bytes[offset+2] = bytes[offset+8];
    bytes[offset+8] = temp;
    //index 3;
    temp = bytes[offset + 3];
    bytes[offset+3] = bytes[offset + 12];
    bytes[offset+12] = temp;
    //index 6
    temp = bytes[offset + 6];
    bytes[offset+6] = bytes[offset + 9];
    bytes[offset+9] = temp;
    //index 7
    temp = bytes[offset + 7];
    bytes[offset+7] = bytes[offset + 13];
    bytes[offset+13] = temp;
    //index 11 (a)
    temp = bytes[offset + 11];
    bytes[offset+11] = bytes[offset + 14];
    bytes[offset+14] = temp;
  }

  public final void xorBlock(byte [] in, byte [] out,
		       byte [] key, short keyOffset, short limit) {
    for (short index=0; index < limit; ++index,++keyOffset) {
      out[index] = (byte) (in[index] ^ key[keyOffset]);
    }

  }
  public final void encryptBlock(byte [] b) {
    for (short round = 1; round < rounds; ++round) {
      substituteBytes(b,(short) 0,b, (short) 0,blockSize, SBOX);
      shiftRows(b, (short) 0);
      mixColumns(b, MIX_MATRIX);
      transposeState(b, (short) 0, blockSize);
      xorBlock(b,b,roundKeys,(short) (round * blockSize), blockSize);
    }
  }

  public final void decryptBlock(byte [] b) {
    //invert the cipher
    for (short round = (short) (rounds -1); round > 0; --round) {
      substituteBytes(b,(short) 0,b, (short) 0,blockSize, INV_SBOX);
      invShiftRows(b,(short) 0);
      mixColumns(b, INV_MIX_MATRIX);
      transposeState(b, (short) 0, blockSize);
      xorBlock(b,b,roundKeys,(short) (round * blockSize), blockSize);
    }
  }

  public final void encryptBlockAt(byte [] b, short offset) {
    substituteBytes(b,offset, b, offset,blockSize, SBOX);
    shiftRows(b,offset);
    xorBlock(b,b,roundKeys,(short) (rounds * blockSize), blockSize);
  }

  public final void decryptBlockAt(byte [] b, short offset) {
    substituteBytes(b,offset, b, offset,blockSize, INV_SBOX);
    invShiftRows(b,offset);
    xorBlock(b,b,roundKeys, (short) (0 * blockSize),blockSize);
  }

  public final void expandKey(byte [] key, byte keyOffset) {
    byte temp [] = new byte[4];
    //copy key to start of round keys;
    for (byte i = 0; i < (short) (blockWords * 4);++i) {
      roundKeys[i] =  key[keyOffset + i];
    }
    byte rconi = 1;

    for (short i = (short) (blockWords * 4); i < (short)
	    (keyWords * (rounds + 1) * 4); i += 4) {
      if ((i/4) % blockWords == 0) {
	  //copy i-4 bytes to tmp;
	  //8 bit rotl on temp;
	  //subBytes on temp with sbox;
	  temp[0] = roundKeys[i -4];
	  temp[1] = roundKeys[i -3];
	  temp[2] = roundKeys[i -2];
	  temp[3] = roundKeys[i -1];
	  rotateBytes(temp, (short) 0,(short) 4, (short) 1);

	  for (short j=i,k=0; j < i + 4;++j,++k) {
	    roundKeys[j] = (byte) (roundKeys[j - (blockWords * 4)]
				   ^ lookupSbox(temp[k], SBOX));
	  }
	  //chunk is i to i + 4
	  //xor the value at i(current k) with rcon at rconi
	  roundKeys[i] = (byte) (roundKeys[i] ^ RCON[rconi]);
	  ++rconi;
      } else {
	short j = i;
          for (; j < i + 4;++j) {
	  roundKeys[j] = (byte) (roundKeys[j - (blockWords * 4)]
				 ^ roundKeys[j - 4]);
          }
      }
    }
  }
    //will flip a round's roundkeys' rows and columns
   public final void expandDecryptKey(byte [] key,byte keyOffset) {
    expandKey(key,keyOffset);
    byte [] temp = new byte [blockSize];
    for (short round = 1; round < rounds; ++round) {
      for (short i=0,tempRow = round; i < blockSize;++i,++tempRow) {
	temp[i]=roundKeys[(round * (blockSize -1)) + tempRow];
      }
      mixColumns(temp,INV_MIX_MATRIX);
      transposeState(temp,(short)0,blockSize);
      for (short i=0,tempRow = round; i < blockSize;++i,++tempRow) {
	roundKeys[(round * (blockSize -1)) + tempRow]
				      = temp[i];
      }
    }
  }
}
