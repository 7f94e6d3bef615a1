package com.sun.javacard.jcwde;

import com.sun.javacard.impl.NativeMethods;

import java.math.BigInteger;
import java.util.Vector;

import javacard.framework.Util;

import javacardx.framework.math.BCDUtil;
import javacardx.framework.math.BigNumber;

/**
 * Utility class which provides APIs to convert between BCD and Hex and to
 * perform the BigNumber arithmetic.
 */
 public class MathUtil {

    /**
     * The convertToHex API converts a BCD input array to its Hex value equivalent. It also takes an
     * output array and the offset of where the output data will be placed in the array.
     * Leading zero bytes of the result are dropped. The API returns the size of the output created.
     * If the size of the output created exceeds the maximum length supported, the API throws a
     * <code>ArithmeticException</code>.
     *
     *	@param bcdArray byte array of BCD data to be converted to a Hex byte array
     *	@param bOff starting offset in array
     *  @param bLen length of bytes in BCD format to be converted
     *	@param hexArray output array to place converted Hex data
     *	@param outOff starting offset in the output array, where converted data is placed
     *	@return the length of the generated Hex array
     *	@throws ArithmeticException if the input is not in BCD format and if the length of the output created exceeds maximum length supported
     */
    public static short convertToHex(byte[] bcdArray, short bOff, short bLen, byte[] hexArray, short outOff) {
        // Validation runs first, so non-BCD nibbles never reach the loop below. Empty input throws
        // from isBCDFormat.
        if(!MathUtil.isBCDFormat(bcdArray,bOff,bLen))
            throw new ArithmeticException();

        BigInteger result = new BigInteger(String.valueOf(0));
        // Each BCD byte holds two decimal digits, so the running value is multiplied by 100 per
        // byte. Example: 0x12 0x34 gives 12, then 12*100+34 = 1234, which is hex 04 D2.
        for(int i=bOff;i<bOff+bLen;i++){
            result = result.multiply(new BigInteger(String.valueOf(100)));
            result = result.add(new BigInteger(String.valueOf(10*((bcdArray[i]>>4) & 0x0f) + (bcdArray[i] & 0x0f))));
        }
        // toByteArray is two's complement and may start with a 0x00 sign byte (128 gives 00 80),
        // so only the significant bytes are counted.
        byte[] finalResult = result.toByteArray();
        int numLength = MathUtil.getNumBytesRequired(finalResult,(short)finalResult.length);

        // The limit applies to the trimmed length, so a sign byte alone never causes this
        // exception.
        if(numLength > BCDUtil.getMaxBytesSupported())
            throw new ArithmeticException();

        // srcOff skips the leading zero bytes, and destLength equals srcLen, so exactly numLength
        // bytes are written at outOff. A zero value writes a single 0x00 byte.
        MathUtil.rightJustifiedArrayCopy(finalResult,hexArray,(short)((finalResult.length) - numLength ),(short)outOff,(short)numLength, (short)numLength);
        return (short)numLength;
    }

    /**
     * The convertToBCD API converts a Hex input array to its BCD value equivalent. It also takes an
     * output array and the offset of where the output data will be placed in the array.
     * The API returns the size of the output created.
     * If the input length is 0 or exceeds the maximum length supported, the API throws a
     * <code>ArithmeticException</code>
     *
     *	@param hexArraySrc byte array of Hex data to be converted to BCD array
     *	@param bOff starting offset in array
     *  @param bLen length of bytes in Hex format to be converted
     *	@param bcdArray output array to place converted BCD data
     *	@param outOff starting offset in the output array, where converted data is placed
     *	@return the length of the generated BCD array
     *	@throws ArithmeticException if the input length is 0 or exceeds maximum length supported
     */
    public static short convertToBCD(byte[] hexArraySrc, short bOff, short bLen, byte[] bcdArray, short outOff) {
        // The empty case is rejected here, before any BigInteger is built from an empty array.
        if( (bLen == 0) || (bLen > BCDUtil.getMaxBytesSupported()))
            throw new ArithmeticException();

        Vector remainders = new Vector();
        // Only the requested slice is copied. Signum 1 below makes a set top bit part of the
        // magnitude, not a sign, so 0xFF reads as 255.
        byte[] hexArray = new byte[bLen];
        Util.arrayCopy(hexArraySrc, bOff, hexArray, (short)0, bLen);
        BigInteger hexNumber = new BigInteger(1,hexArray);
        byte dd,bcd;

        // check for 0 being given as input. Will have to do this because in the while loop below,
        // 00 returns an empty byte array.
        if(hexNumber.equals(BigInteger.ZERO))
        {
            // Zero always yields one byte 0x00 and length 1.
            bcdArray[outOff] = 0;
            return 1;
        }
        BigInteger divisor = new BigInteger(String.valueOf(100));
        BigInteger qr[];

        // Each division by 100 peels off two decimal digits, lowest first. Inserting at index 0
        // puts them most significant first. Example: 1234 gives remainders 34 then 12, stored as
        // 0x12 0x34.
        while(hexNumber.compareTo(BigInteger.ZERO) !=0){
            qr = hexNumber.divideAndRemainder(divisor);
            dd = qr[1].byteValue();
            // dd is 0..99, so both nibbles stay 0..9; 47 becomes 0x47.
            bcd = (byte) ((dd/10 << 4) | (dd % 10));
            remainders.insertElementAt(new Byte(bcd), 0);
            hexNumber = qr[0];
        }

        for(int i=0;i<remainders.size();i++)
            bcdArray[outOff + i] = ((Byte)remainders.elementAt(i)).byteValue();

        // Only significant bytes are emitted, so an odd digit count leaves a zero high nibble: 123
        // gives 0x01 0x23. bcdArray needs room past outOff for the whole result; the callers here
        // allocate twice getMaxBytesSupported.
        return (short) (remainders.size());
    }

    /**
     * Utility function to check if the input given is in BCD format.
     * @param bcdArray byte array containing the data
     * @param bOff offset in the array where the data is placed
     * @param bLen length of the data in bytes
     * @return true if the input is BCD format.
     * @throws ArithmeticException if bLen is 0
     */
    public static boolean isBCDFormat(byte[] bcdArray, short bOff, short bLen)
    {
        // An empty range is an error, not trivially valid BCD.
        if (bLen==0)
            throw new ArithmeticException();
        byte firstNibble,secondNibble;
        for(short i = 0; i< bLen; i++)
        {
            // The mask drops the sign extension of a negative byte: (byte)0x9A >> 4 is -7, and
            // masking gives 9.
            firstNibble = (byte)((bcdArray[bOff+i]>>4) & 0x0f);
            secondNibble = (byte) (bcdArray[bOff+i] & 0x0f);
            // A single nibble in A..F makes the whole input non-BCD.
            if(firstNibble > 9 || secondNibble > 9)
                return false;
        }
        return true;
    }


    /**
     * This function takes in a input array and copies it into a destination
     * array such that the values in the input array flow to the right hand
     * end of the destination area, preceded by leading zeroes.
     * Eg. i/p: 01, dest length: 6, o/p: 00 00 00 00 00 01.
     * @param src source byte array from which the data needs to be copied
     * @param dest destination byte array to which source data needs to be copied
     * @param srcOff offset in source array from where data should be copied
     * @param destOff offset in destination array to where data should be copied
     * @param srcLen length of data to be copied
     * @param destLength length of the destination area.
     */
    private static void rightJustifiedArrayCopy(byte[] src, byte[] dest, short srcOff, short destOff, short srcLen, short destLength)
    {
        // destLength must be at least srcLen. The fill writes destLength - srcLen zeros; srcLen 2
        // into destLength 6 pads four.
        int numZeros = destLength - srcLen;
        // fill in the leading zeros
        for(int i=0;i<numZeros;i++)
            dest[destOff+i] = (byte)0x00;

        // Data starts right after the padding, so the last source byte lands at destOff +
        // destLength - 1.
        for(int i=0,j=numZeros;i<srcLen;i++,j++)
            dest[destOff+j]=src[i+srcOff];
    }

    /**
     * This method is invoked by native to set the maximum value. The input is
     * converted into a BigInteger and compared with the current value. If it is
     * greater, it is stored as the new maximum value. Otherwise an
     * ArithmeticException is thrown.
     *
     * @param input array containing the input
     * @param bOff the byte location within input where the Big Number starts.
     * @param bLen the byte length of the input
     * @param arrayFormat the format of the input byte array: 1=BCD, 2=Hex
     * @param dest bytes where the new maximum value is stored, in hex format
     * @param currentNumber current contents of the Big Number, in hex format
     * @throws ArithmeticException if bLen is 0, the format is not BCD or Hex, the input is not greater
     * than the current number, or the result does not fit in dest.
     */
    public static void setMaxBigNumberValue(byte[] input, short bOff, short bLen, byte arrayFormat, byte[] dest, byte[] currentNumber)
    {
        // Format codes are 1 for BCD and 2 for Hex, the same as in getBIOperand.
        if (bLen == 0)
            throw new ArithmeticException();
        if(arrayFormat != 2 && arrayFormat != 1)
            throw new ArithmeticException();

        BigInteger newMax = MathUtil.getBIOperand(input, bOff, bLen, arrayFormat);
        // currentNumber is read as an unsigned big-endian magnitude.
        BigInteger currentValue = new BigInteger(1,currentNumber);
        // compareTo returns -1, 0 or 1, so "< 1" also rejects an equal value. The new maximum must
        // be strictly greater.
        if(newMax.compareTo(currentValue) < 1)
            throw new ArithmeticException();

        byte[] result = newMax.toByteArray();
        int numLength = MathUtil.getNumBytesRequired(result, (short)result.length);
        // Only significant bytes are checked against dest. dest is then rewritten in full,
        // left-padded with zeros.
        if(numLength > dest.length)
            throw new ArithmeticException();
        MathUtil.rightJustifiedArrayCopy(result,dest,(short)((result.length) - numLength ),(short)0,(short)numLength, (short)dest.length);
    }

    /**
     * This method is invoked by native to initialize the BigNumber. The input is
     * validated against the maximum value and if the input exceeds this value an
     * ArithmeticException is thrown.
     *
     * @param bArray array containing the input
     * @param bOff the byte location within input where the Big Number starts.
     * @param bLen the byte length of the input
     * @param arrayFormat the format of the input byte array: 1=BCD, 2=Hex
     * @param dest bytes where the input is stored after validation, in hex format
     * @param maxValue max size of the bignumber in hex format
     * @throws ArithmeticException if bLen is 0, the input is not in the format specified, or it exceeds the maximum value.
     */
    public static void initBigNumber(byte bArray[], short bOff, short bLen, byte arrayFormat, byte dest[], byte[] maxValue)
    {
        // The empty case is rejected before the argument check and any conversion.
        if (bLen == 0)  throw new ArithmeticException();

        NativeMethods.checkArrayArgs (bArray, bOff, bLen);
        BigInteger input = MathUtil.getBIOperand(bArray, bOff, bLen, arrayFormat);
        // maxValue is always read as Hex, whatever format the input uses.
        BigInteger max = MathUtil.getBIOperand(maxValue, (short)0, (short)maxValue.length,(byte)2);

        // A value equal to the maximum is accepted; only larger values fail.
        if(input.compareTo(max) > 0)
            throw new ArithmeticException();

        byte[] initializer = input.toByteArray();
        int numLength = MathUtil.getNumBytesRequired(initializer, (short)initializer.length);
        MathUtil.rightJustifiedArrayCopy(initializer,dest,(byte)(initializer.length - numLength ),(short)0,(byte)numLength, (byte)dest.length);
    }

    /**
     * Returns the byte length required to represent the input array passed as argument
     * ignoring all leading zeros. If all bytes are zero, 1 is returned.
     */
    static int getNumBytesRequired(byte[] array, short length)
    {
        // The scan starts at the most significant byte, and the first nonzero byte fixes the
        // length. Example: 00 00 04 D2 with length 4 returns 2.
        for(short index = 0;index < length;index++)
            if(array[index] != 0)
                return (length-index);
        // All zeros, or length 0, still counts as one byte, the one needed to represent zero.
        return 1;
    }

    /**
     * This is a utility function which returns a BigInteger instance for the
     * contents of an operand.
     * @param bArray byte array containing the data
     * @param bOff offset in the array where the data is placed
     * @param bLen length of the data in bytes
     * @param arrayFormat format in which the data is placed - BCD or Hex
     * @return BigInteger representation of the operand.
     */
    private static BigInteger getBIOperand(byte[] bArray, short bOff, short bLen, byte arrayFormat) {

        if(bLen == 0)
            throw new ArithmeticException();
        if(arrayFormat != 2 && arrayFormat != 1)
            throw new ArithmeticException();

        byte[] opArray = null;
        if(arrayFormat == 1)
        {
            // A BCD operand is converted to hex first. convertToHex throws if the input is not BCD
            // or if the result is longer than BCDUtil's limit.
            byte[] tempArray = new byte[BigNumber.getMaxBytesSupported()];
            opArray = new byte[BigNumber.getMaxBytesSupported()];
            short numLength = MathUtil.convertToHex(bArray,bOff,bLen,tempArray,(short)0);
            // Right-justifying only adds leading zeros, so the value is unchanged.
            MathUtil.rightJustifiedArrayCopy(tempArray,opArray,(short)0,(short)0, numLength,(short)opArray.length);

        }
        else
        {
            // Hex operands are copied as they are, exactly bLen bytes.
            opArray = new byte[bLen];
            MathUtil.rightJustifiedArrayCopy(bArray,opArray,bOff,(short)0,bLen,(short)opArray.length);
        }
        // Signum 1 reads the bytes as an unsigned magnitude.
        return new BigInteger(1,opArray);
    }

    /**
     * This is the method which will be invoked by the BigNumber class to
     * add received data to the bignumber.
     *
     * @param bArray byte array containing the data
     * @param bOff offset in the array where the data is placed
     * @param bLen length of the data in bytes
     * @param arrayFormat format in which the data is placed - BCD or Hex
     * @param addTo contents of the bignumber into which the data needs to be added. Contents originally in hex.
     * @param maxSize maximum value allowed by the BigNumber instance. Contents originally in hex.
     * @throws ArithmeticException if the operand could not obtained, or if the result is larger than
     * bytes specified to store it in, or if the result exceeds the maximum size allowed for BigNumber instance
     * @see #getBIOperand(byte[], short, short, byte)
     */
    public static void addBigNumbers(byte[] bArray, short bOff, short bLen, byte arrayFormat, byte[] addTo, byte[] maxSize )
            {
        // addTo and maxSize are always read as Hex; only the received operand may be BCD.
        BigInteger op1 = MathUtil.getBIOperand(addTo,(short)0,(short)addTo.length, (byte)2);
        BigInteger op2 = MathUtil.getBIOperand(bArray, bOff, bLen, arrayFormat);
        BigInteger max = MathUtil.getBIOperand(maxSize,(short)0, (short)maxSize.length,(byte)2);
        op1 = op1.add(op2);
        byte[] result = op1.toByteArray();
        int numLength = MathUtil.getNumBytesRequired(result, (short)result.length);
        // The sum must fit in addTo's byte length and must not exceed max; a sum equal to max
        // passes. On failure nothing is written, so addTo keeps its old value.
        if(numLength> addTo.length || max.compareTo(op1) < 0)
            throw new ArithmeticException();

        MathUtil.rightJustifiedArrayCopy(result,addTo,(short)((result.length) - numLength ),(short)0,(short)numLength, (short)addTo.length);
    }

    /**
     * This is the method which will be invoked by the BigNumber class to
     * multiply a bignumber by received data and place the result in the bignumber instance.
     * @param bArray byte array containing the data
     * @param bOff offset in the array where the data is placed
     * @param bLen length of the data in bytes
     * @param arrayFormat format in which the data is placed - BCD or Hex
     * @param op1Array contents of the bignumber which is to be multiplied by the data. Contents originally in hex.
     * @param maxSize maximum value allowed by the BigNumber instance. Contents originally in hex.
     * @throws ArithmeticException if the operand could not obtained, or if the result is larger than
     * bytes specified to store it in, or if the result exceeds the maximum size allowed for BigNumber instance
     * @see #getBIOperand(byte[], short, short, byte)
     */
    public static void multiplyBigNumbers(byte[] bArray, short bOff, short bLen, byte arrayFormat, byte[] op1Array, byte[] maxSize)
    {
        // op1Array and maxSize are always Hex; only the received operand may be BCD.
        BigInteger op1 = MathUtil.getBIOperand(op1Array,(short)0,(short)op1Array.length, (byte)2);
        BigInteger op2 = MathUtil.getBIOperand(bArray, bOff, bLen, arrayFormat);
        BigInteger max = MathUtil.getBIOperand(maxSize,(short)0, (short)maxSize.length,(byte)2);

        op1 = op1.multiply(op2);
        byte[] result = op1.toByteArray();
        int numLength = MathUtil.getNumBytesRequired(result, (short)result.length);
        // Same two bounds as addition: byte length of op1Array and the maximum value, with
        // equality allowed. op1Array is untouched on failure.
        if(numLength> op1Array.length || max.compareTo(op1) < 0)
            throw new ArithmeticException();
        MathUtil.rightJustifiedArrayCopy(result,op1Array,(short)((result.length) - numLength ),(short)0,(short)numLength, (short)op1Array.length);
    }

    /**
     * This is the method which will be invoked by the BigNumber class to
     * subtract received data from a bignumber and place the result in the
     * bignumber instance.
     * @param bArray byte array containing the data
     * @param bOff offset in the array where the data is placed
     * @param bLen length of the data in bytes
     * @param arrayFormat format in which the data is placed - BCD or Hex
     * @param subFrom contents of the BigNumber from which the data is to be subtracted. Contents originally in hex.
     * @param maxSize maximum value allowed by the BigNumber instance. Contents originally in hex.
     * @throws ArithmeticException if the operand could not obtained, or if the result is less than zero.
     * @see #getBIOperand(byte[], short, short, byte)
     */
    public static void subtractBigNumbers(byte[] bArray, short bOff, short bLen, byte arrayFormat, byte[] subFrom, byte[] maxSize)
    {
        BigInteger op1 = MathUtil.getBIOperand(subFrom,(short)0,(short)subFrom.length, (byte)2);
        BigInteger op2 = MathUtil.getBIOperand(bArray, bOff, bLen, arrayFormat);

        op1 = op1.subtract(op2);
        // A negative result throws before anything is written, so subFrom keeps its old value. The
        // result is never larger than the starting value, so no length or maximum check is needed.
        if(op1.compareTo(BigInteger.ZERO) < 0)
            throw new ArithmeticException();
        byte[]result = op1.toByteArray();
        int numLength = MathUtil.getNumBytesRequired(result, (short)result.length);
        MathUtil.rightJustifiedArrayCopy(result,subFrom,(short)((result.length) - numLength ),(short)0,(short)numLength, (short)subFrom.length);
    }

    /**
     * This is the method which will be invoked by the BigNumber class to
     * compare received data with the bignumber stored.
     * @param bArray byte array containing the data
     * @param bOff offset in the array where the data is placed
     * @param bLen length of the data in bytes
     * @param format format in which the data is placed - BCD or Hex
     * @param thisNum contents of the BigNumber with which the given value is to be compared. Originally in hex format.
     * @throws ArithmeticException if the operand could not obtained.
     * @see #getBIOperand(byte[], short, short, byte)
     */
    public static byte compareBigNumbers(byte[] bArray, short bOff, short bLen, byte format, byte[] thisNum)
    {
        // The bounds check runs before any conversion.
        NativeMethods.checkArrayArgs(bArray, bOff, bLen);
        BigInteger thisNumber = MathUtil.getBIOperand(thisNum,(short)0, (short)thisNum.length,(byte)2);
        BigInteger num2 = MathUtil.getBIOperand(bArray, bOff, bLen, format);
        // BigInteger.compareTo gives -1, 0 or 1, which fits in a byte. 1 means the stored number
        // is the larger one.
        return (byte)(thisNumber.compareTo(num2));
    }

    /**
     * This method is invoked by native to convert the internal BigNumber
     * byte representation to an external one - either BCD or Hex.
     * @param outBuf containing data in the user requested format
     * @param bOff offset in array where result is to be placed
     * @param numBytes number of bytes allocated to store data in requested format
     * @param arrayFormat format in which data is to be stored - BCD or Hex
     * @param buff contents of the bignumber, in hex format
     * @throws ArithmeticException if the arrayformat is not hex or bcd or numbytes is 0, or if the number of bytes
     * allocated to store the data is less than actual bytes requried.
     */
    public static void toBytes(byte outBuf[], short bOff, short numBytes, byte arrayFormat, byte[] buff)
    {
        if (numBytes == 0)
            throw new ArithmeticException();
        if(arrayFormat != 2 && arrayFormat != 1)
            throw new ArithmeticException();
        int numSize = 0, numOffset = 0;
        byte[] result = null;

        if(arrayFormat == 1) // bcd
        {
            // BCD needs more bytes than the hex representation
            result = new byte[BigNumber.getMaxBytesSupported() * 2];
            // convertToBCD already drops leading zeros, so numOffset stays 0 for BCD.
            numSize = MathUtil.convertToBCD(buff,(short)0,(short)buff.length,result,(short)0);
        }
        else
        {
            result = buff;
            // leading 0s are removed in determining the actual size of the data.
            numSize = MathUtil.getNumBytesRequired(result, (short)result.length);
            // Skips the leading zero bytes of buff: 00 00 04 D2 gives numSize 2 and numOffset 2.
            numOffset = result.length - numSize;
        }
        // numBytes may be larger than needed. The output is then left-padded with zeros, filling
        // exactly numBytes bytes at bOff.
        if(numBytes < numSize)
            throw new ArithmeticException();
        MathUtil.rightJustifiedArrayCopy(result,outBuf,(short)numOffset,bOff,(short)numSize, (short)numBytes);
    }

    /**
     * This method is used by the get byte length method of the bignumber to return the actual bytes
     * in the requested format, ignoring all leading zeros.
     *
     * @param bn bignumber contents in hex
     * @param arrayFormat format in which data is to be stored - HEX or BCD
     * @throws ArithmeticException if the arrayformat is not hex or bcd
     */
    public static byte getByteLength(byte[] bn, byte arrayFormat)
    {
	int numSize = 0;
        if(arrayFormat != 2 && arrayFormat != 1)
            throw new ArithmeticException();
        if(arrayFormat == 1) // bcd
        {
            // The BCD length comes from a full conversion into a scratch buffer that is then
            // discarded.
            byte[] result = new byte[BigNumber.getMaxBytesSupported() * 2];
            return (byte)MathUtil.convertToBCD(bn, (short)0, (short)bn.length, result, (short)0);
        }
        else
        {
            // Same rule as getNumBytesRequired: count from the first nonzero byte, and all zeros
            // give 1.
            for (int i = 0; i<bn.length; i ++)
            {
                if (bn[i] != 0)
                {
                    return (byte) (bn.length-i);
                }
            }
            return (byte) 1;
        }
    }

}
