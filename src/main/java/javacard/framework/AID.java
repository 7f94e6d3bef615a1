package javacard.framework;

/**
 * An application identifier: 5 to 16 bytes that name an applet.
 */
public class AID {

    private final byte[] aid;

    public AID(byte[] bArray, short offset, byte length) {
        aid = new byte[length];
        System.arraycopy(bArray, offset, aid, 0, length);
    }

    /** Copies the AID bytes into dest at offset and returns their count. */
    public byte getBytes(byte[] dest, short offset) {
        System.arraycopy(aid, 0, dest, offset, aid.length);
        return (byte) aid.length;
    }

    public boolean equals(byte[] bArray, short offset, byte length) {
        if (length != aid.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (aid[i] != bArray[offset + i]) {
                return false;
            }
        }
        return true;
    }

    public boolean equals(Object anObject) {
        return anObject instanceof AID && ((AID) anObject).equals(aid, (short) 0, (byte) aid.length);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(aid);
    }
}
