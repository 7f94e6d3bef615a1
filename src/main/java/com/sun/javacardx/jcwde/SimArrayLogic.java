/*
 * Static helpers that copy, convert, fill, compare and search primitive arrays addressed by short
 * offsets and lengths. The repack copies treat bytes as big-endian groups: two bytes make one
 * short, four bytes or two shorts make one int, and the reverse conversions split values high part
 * first. Every repack checks both ranges before writing and returns destOff plus the number of
 * elements written, so calls can be chained to append into one buffer. Fill, compare and find do
 * no range checks of their own and rely on the Java array accesses to throw.
 */
package com.sun.javacardx.jcwde;

import javacardx.framework.util.UtilException;

public class SimArrayLogic 
{

  /**
   * Copies srcLen shorts unchanged after checking both ranges. Because srcOff must be below
   * src.length and destOff below dest.length, an empty array is rejected even when srcLen is 0.
   * The offset sums are computed in int, so they cannot wrap before the comparison.
   */
  public static final short arrayCopyRepack(short[] src, short srcOff, short srcLen, short[] dest, short destOff)
    throws ArrayIndexOutOfBoundsException, NullPointerException
  {
    // check offsets
    if    (srcOff<0 || srcOff>=src.length || 
           srcLen<0 || srcOff+srcLen>src.length)  
        throw new ArrayIndexOutOfBoundsException();
       
    short destLen = srcLen;
    
    // check lengths
    if    (destOff<0 || destOff>=dest.length || 
           destOff+destLen>dest.length)  
      throw new ArrayIndexOutOfBoundsException();



    System.arraycopy(src, srcOff, dest, destOff, srcLen);
    // The result is the index just past the copied block, e.g. destOff 4 and srcLen 3 give 7.
    return (short) (destOff+destLen);
  }

  /**
   * Same checks and result as the short copy, for byte arrays.
   */
  public static final short arrayCopyRepack(byte[] src, short srcOff, short srcLen, byte[] dest, short destOff)
    throws ArrayIndexOutOfBoundsException, NullPointerException
    {
    // check offsets
    if    (srcOff<0 || srcOff>=src.length || 
           srcLen<0 || srcOff+srcLen>src.length)  
        throw new ArrayIndexOutOfBoundsException();

    short destLen = srcLen;
    
    // check lengths
    if    (destOff<0 || destOff>=dest.length || 
           destOff+destLen>dest.length)  
      throw new ArrayIndexOutOfBoundsException();

    System.arraycopy(src, srcOff, dest, destOff, srcLen);
    return (short) (destOff+destLen);
  }
  
  /**
   * Same checks and result as the short copy, for int arrays.
   */
  public static final short arrayCopyRepack(int[] src, short srcOff, short srcLen, int[] dest, short destOff)
    throws ArrayIndexOutOfBoundsException, NullPointerException
  {
   // check offsets
    if    (srcOff<0 || srcOff>=src.length || 
           srcLen<0 || srcOff+srcLen>src.length)  
        throw new ArrayIndexOutOfBoundsException();
   
    short destLen = srcLen;
    
    // check lengths
    if    (destOff<0 || destOff>=dest.length || 
           destOff+destLen>dest.length)
        throw new ArrayIndexOutOfBoundsException();
    
    System.arraycopy(src, srcOff, dest, destOff, srcLen);
    return (short) (destOff+destLen);
  }

  /**
   * Packs bLen bytes into bLen/2 shorts, high byte first.
   */
  public static final short arrayCopyRepack(byte[] src, short srcOff, short bLen, short[] dest, short destOff)
    throws ArrayIndexOutOfBoundsException, NullPointerException, UtilException
  {
   // check offsets
    if    (srcOff<0 || srcOff>=src.length || 
           bLen<0 || srcOff+bLen>src.length)  
        throw new ArrayIndexOutOfBoundsException();
   
    short destLen = (short) (bLen/2);
    
    // check lengths
    if    (destOff<0 || destOff>=dest.length || 
           destOff+destLen>dest.length)
        throw new ArrayIndexOutOfBoundsException();
    
    // An odd length is rejected with reason 1 only after both range checks, so a bad range reports
    // ArrayIndexOutOfBoundsException first.
    if (bLen%2!=0) throw new UtilException((short) 1);
    short j=0;
    // The masks strip sign extension from the promoted bytes: 0xFF,0x80 become 0xFF00 + 0x0080 =
    // 0xFF80, stored as the short -128.
    for (short i=0; i<bLen; i+=2, j++)
      dest[destOff+j] = (short) (((src[srcOff+i]<<8) & 0xff00) + (src[srcOff+i+1] & 0x00ff));
    // j ends at bLen/2, so the result equals destOff+destLen.
    return (short) (destOff+j);
  }

  
  /**
   * Packs bLen bytes into bLen/4 ints, most significant byte first; a length that is not a
   * multiple of 4 throws UtilException reason 1 after the range checks.
   */
  public static final short arrayCopyRepack(byte[] src, short srcOff, short bLen, int[] dest, short destOff)
    throws ArrayIndexOutOfBoundsException, NullPointerException, UtilException
   {
    // check offsets
     if    (srcOff<0 || srcOff>=src.length || 
            bLen<0 || srcOff+bLen>src.length)  
        throw new ArrayIndexOutOfBoundsException();

     short destLen = (short) (bLen/4);
     
     // check lengths
     if    (destOff<0 || destOff>=dest.length || 
            destOff+destLen>dest.length)
         throw new ArrayIndexOutOfBoundsException();

     if (bLen%4!=0) throw new UtilException((short) 1);
     short j=0;
     // The top byte needs no mask because shifting by 24 pushes its sign bits out, while the lower
     // three are masked. Bytes 0x01,0x02,0x03,0x04 give 0x01020304.
     for (short i=0; i<bLen; i+=4, j++)
       dest[destOff+j] = (src[srcOff+i]<<24) + 
                         (src[srcOff+i+1]<<16 & 0x00FF0000)+
                         (src[srcOff+i+2]<<8 & 0x0000FF00)+
                         (src[srcOff+i+3] & 0x000000FF);
     return (short) (destOff+j);
   } 
  
  /**
   * Splits each short into two bytes, high byte first, e.g. 0x1234 becomes 0x12, 0x34.
   */
  public static final short arrayCopyRepack(short[] src, short srcOff, short sLen, byte[] dest, short destOff)
   throws ArrayIndexOutOfBoundsException, NullPointerException, UtilException
 {
  // check offsets
   if    (srcOff<0 || srcOff>=src.length || 
          sLen<0 || srcOff+sLen>src.length)  
      throw new ArrayIndexOutOfBoundsException();

   short destLen = (short) (2*sLen);
   
   // check lengths
   if    (destOff<0 || destOff>=dest.length || 
          destOff+destLen>dest.length)
       throw new ArrayIndexOutOfBoundsException();


   short j=0;
   for (short i=0; i<sLen; i++, j+=2)
     {
       // The byte casts keep only the low 8 bits, so any sign extension from the shift is
       // discarded.
       dest[destOff+j]   = (byte)(src[srcOff+i]>>8);
       dest[destOff+j+1] = (byte)(src[srcOff+i]);
     }
   return (short) (destOff+j);
 }
  
  /**
   * Joins consecutive pairs of shorts into one int, first short in the high half; an odd sLen
   * throws UtilException reason 1 after the range checks.
   */
  public static final short arrayCopyRepack(short[] src, short srcOff, short sLen, int[] dest, short destOff)
          throws ArrayIndexOutOfBoundsException, NullPointerException, UtilException
  // answer the offset of the next element in dest, ie destOff+sLen/2 
  {
    // check offsets
    if    (srcOff<0 || srcOff>=src.length || 
           sLen<0 || srcOff+sLen>src.length)  
        throw new ArrayIndexOutOfBoundsException();

    short destLen = (short) (sLen/2);
    
    // check lengths
    if    (destOff<0 || destOff>=dest.length || 
           destOff+destLen>dest.length)
        throw new ArrayIndexOutOfBoundsException();

    if (sLen%2 != 0) throw new UtilException((short) 1);
    short j=0;
    // The low short is masked to 0xFFFF so its sign cannot subtract from the high half: 0x1234 and
    // 0xABCD give 0x1234ABCD.
    for (short i=0; i<sLen; i+=2, j++)
      dest[destOff+j] = (src[srcOff+i]<<16 & 0xFFFF0000) + (src[srcOff+i+1] & 0x0000FFFF);
    return (short) (destOff+j);
  } 
  
  /**
   * Writes each int as four bytes, most significant first, e.g. 0x01020304 becomes 1, 2, 3, 4.
   */
  public static final short arrayCopyRepack(int[] src, short srcOff, short iLen, byte[] dest, short destOff)
    throws ArrayIndexOutOfBoundsException, NullPointerException, UtilException
 {
  // check offsets
   if    (srcOff<0 || srcOff>=src.length || 
          iLen<0 || srcOff+iLen>src.length)  
      throw new ArrayIndexOutOfBoundsException();

   short destLen = (short) (4*iLen);
   
   // check lengths
   if    (destOff<0 || destOff>=dest.length || 
          destOff+destLen>dest.length)
       throw new ArrayIndexOutOfBoundsException();

   short j=0;
   for (short i=0; i<iLen; i++, j+=4)
     {
       dest[destOff+j]   = (byte)(src[srcOff+i]>>24);
       dest[destOff+j+1] = (byte)(src[srcOff+i]>>16);
       dest[destOff+j+2] = (byte)(src[srcOff+i]>>8);
       dest[destOff+j+3] = (byte)(src[srcOff+i]);
     }
   return (short) (destOff+j);
 } 

  /**
   * Splits each int into its high and low 16-bit halves, high half first; the short casts drop the
   * remaining bits.
   */
  public static final short arrayCopyRepack(int[] src, short srcOff, short iLen, short[] dest, short destOff)
    throws ArrayIndexOutOfBoundsException, NullPointerException, UtilException
  {
   // check offsets
    if    (srcOff<0 || srcOff>=src.length || 
           iLen<0 || srcOff+iLen>src.length)  
        throw new ArrayIndexOutOfBoundsException();

    short destLen = (short) (2*iLen);
    
    // check lengths
    if    (destOff<0 || destOff>=dest.length || 
           destOff+destLen>dest.length)
        throw new ArrayIndexOutOfBoundsException();

    short j=0;
    for (short i=0; i<iLen; i++, j+=2)
    {
      dest[destOff+j]   = (short)(src[srcOff+i]>>16);
      dest[destOff+j+1] = (short)(src[srcOff+i]);
    }
    return (short) (destOff+j);
  } 

  /**
   * Writes the single value valArray[valOff] into len elements starting at off. valArray is read
   * once per element, so with len 0 it is never touched.
   */
  public static final short arrayFill(byte[] theArray, short off, 
            short len, byte[] valArray, short valOff)
  throws ArrayIndexOutOfBoundsException, NullPointerException
  {
    while (len-->0)
      theArray[off++] = valArray[valOff];
    // After the loop len is -1 and off has advanced by the original len, so the sum yields the
    // original off plus len, e.g. off 2 and len 3 return 5.
    return (short) (off + len + 1);
  }

  /**
   * Same fill and return rule as the byte version, for short arrays.
   */
  public static final short arrayFill(short[] theArray, short off, 
        short len, short[] valArray, short valOff)
    throws ArrayIndexOutOfBoundsException, NullPointerException
  {
    while (len-->0)
      theArray[off++] = valArray[valOff];
    return (short) (off + len + 1);
  }

  /**
   * Same fill and return rule as the byte version, for int arrays.
   */
  public static final short arrayFill(int[] theArray, short off, 
          short len, int[] valArray, short valOff)
  throws ArrayIndexOutOfBoundsException, NullPointerException
  {
    while (len-->0)
      theArray[off++] = valArray[valOff];
    return (short) (off + len + 1);
  }

  /**
   * Compares element by element as signed values and returns -1 or 1 at the first difference. It
   * returns 0 if the first length elements match or length is not positive. For bytes, 0x80 (-128)
   * counts as less than 0x7F.
   */
  public static final byte arrayCompare(byte[] src, short srcOff, byte[] dest, 
                         short destOff, short length)
    throws ArrayIndexOutOfBoundsException, NullPointerException
  {
    for (short i=0; i<length; i++)
    {
      if (src[srcOff+i]!=dest[destOff+i])
      {
        if (src[srcOff+i]<dest[destOff+i]) 
	        return -1;
        else 
          return 1;
      }
    }
    return 0;
  }
    

    
  /**
   * Same signed comparison and results as the byte version.
   */
  public static final byte arrayCompare(short[] src, short srcOff, short[] dest, 
                         short destOff, short length)
    throws ArrayIndexOutOfBoundsException, NullPointerException
  {
    for (short i=0; i<length; i++)
     {
      if (src[srcOff+i]!=dest[destOff+i])
      {
        if (src[srcOff+i]<dest[destOff+i]) 
	  return -1;
        else 
	    return 1;
      }
    }
    return 0;
  }

  /**
   * Same signed comparison and results as the byte version.
   */
  public static final byte arrayCompare(int[] src, short srcOff, int[] dest, 
                         short destOff, short length)
    throws ArrayIndexOutOfBoundsException, NullPointerException
  {
    for (short i=0; i<length; i++)
    {
      if (src[srcOff+i]!=dest[destOff+i])
      {
        if (src[srcOff+i]<dest[destOff+i]) 
	        return -1;
        else 
	        return 1;
      }
    }
    return 0;
  }

  /**
   * Scans from off to the end of theArray. Returns the absolute index off + i of the first element
   * equal to valArray[valOff], or -1 if none matches.
   */
  public static final short arrayFind(byte[] theArray, short off, byte[] valArray, short valOff)
    throws ArrayIndexOutOfBoundsException, NullPointerException
  {
    // If off is at or past the end, the cast bound is zero or negative and the loop never runs,
    // giving -1.
    for (short i=0; i<(short) (theArray.length - off); i++)
    {
      if (theArray[off+i]==valArray[valOff])
      {
        return (short) (off+i);
      }
    }
    return -1;
  }

  /**
   * Matches an element whose high and low bytes equal valArray[valOff] and valArray[valOff+1]; the
   * result is an element index, not a byte index.
   */
  public static final short arrayFind(short[] theArray, short off, byte[] valArray, short valOff)
    throws ArrayIndexOutOfBoundsException, NullPointerException
  {
    for (short i=0; i<(short) (theArray.length - off); i++)
    {
      // The && reads valArray[valOff+1] only after the high byte has matched.
      if ((byte)(theArray[off+i]>>8)==valArray[valOff] &&
	  (byte)theArray[off+i]==valArray[valOff+1] )
      {
	return (short) (off+i);
      }
    }
    return -1;
  }
  
  /**
   * Matches an element whose four bytes, most significant first, equal valArray[valOff] through
   * valArray[valOff+3].
   */
  public static final short arrayFind(int[] theArray, short off, byte[] valArray, short valOff)
    throws ArrayIndexOutOfBoundsException, NullPointerException
  {
    for (short i=0; i<(short) (theArray.length - off); i++)
    {
      if ((byte)(theArray[off+i]>>24)==valArray[valOff] &&
          (byte)(theArray[off+i]>>16)==valArray[valOff+1] &&
          (byte)(theArray[off+i]>>8)==valArray[valOff+2] &&
          (byte)theArray[off+i]==valArray[valOff+3])
      {
        return (short) (off+i);
      }
    }
    return -1;
  }
  
}
