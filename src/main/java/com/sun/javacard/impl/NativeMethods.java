/*
 * Simulator-side implementations of the runtime's native hooks. Most of them forward to SimAPDU
 * for T=0 and T=1 transport, SimSystem for protocol, transactions and transient clearing,
 * SimPrivAccess for contexts, selection and install, SimChannelManager for channels, and MathUtil
 * for BCD and big-number arithmetic. Several memory, garbage-collection and package-address hooks
 * return fixed values and do nothing else. The class itself keeps three static pieces of state: a
 * one-way card-initialized flag, a guard that lets t0RcvCommand succeed only once, and
 * objectTable, which maps objects to 1-based short IDs.
 */
package com.sun.javacard.impl;

import com.sun.javacard.jcwde.Globals;
import com.sun.javacard.jcwde.MaskedApplets;
import com.sun.javacard.jcwde.MathUtil;
import com.sun.javacard.jcwde.SimAPDU;
import com.sun.javacard.jcwde.SimChannelManager;
import com.sun.javacard.jcwde.SimPrivAccess;
import com.sun.javacard.jcwde.SimSystem;
import com.sun.javacard.jcwde.SimulationException;

import java.text.MessageFormat;
import java.util.Vector;

import javacard.framework.TransactionException;

public class NativeMethods {
    // Status Bitmasks
    private final static byte APPLET_MULTISELECTED    = (byte)(1<<3);
    private final static byte APPLET_ACTIVE           = (byte)(1<<2);
    private final static byte PACKAGE_MULTISELECTED   = (byte)(1<<1);
    private final static byte PACKAGE_ACTIVE          = (byte)(1);

    // Channel Control Operations
    private final static byte OP_CHANNEL_CLOSE             = 0x00;
    private final static byte OP_CHANNEL_OPEN              = 0x01;
    private final static byte OP_CHANNEL_OPEN_AUTOSELECT   = 0x02;

    // Channel States (Byte Returned)
    private final static byte CHANNEL_CLOSED    = 0x00;
    private final static byte CHANNEL_DISABLED  = 0x01;
    private final static byte CHANNEL_OPEN      = 0x02;
    private final static byte CHANNEL_OPEN_MS   = 0x03;

    // Channel State Bitmasks
    private final static byte CHANNEL_MS_MASK     = (byte) (1);
    private final static byte CHANNEL_OPEN_MASK   = (byte) (1<<1);

    // Card Status
    private static boolean cardInitialized = false;

    //  Internal Flag
    private static boolean sendRcvCycleStarted = false;

    /**
     * Position i holds the object whose ID is i + 1. Entries are never removed here, so an issued
     * ID keeps pointing at the same slot.
     */
    private static java.util.Vector objectTable = new java.util.Vector();

    public static byte getCommProtocol(byte activeInterface) {
        return SimSystem.getCommProtocol(activeInterface);
    }

    public static byte getActiveInterface() {
        return SimAPDU.getActiveInterface();
    }

    public static byte getCardInterfaceCount() {
        // A fixed count of two, independent of anything SimAPDU reports.
        return 2;
    }

    public static short t1SndBlockRcvAck(short blockOffset, short blockLen, boolean isLastBlock, boolean switchInterfaces) {
        return SimAPDU.t1SndBlockRcvAck(blockOffset, blockLen, isLastBlock, switchInterfaces);
    }

    public static short t1RcvBlock(short blockOffset, short dataLimit) {
        return SimAPDU.t1RcvBlock(blockOffset, dataLimit);
    }

    public static short t1RcvAndDiscardData(short numBytesExpected, short numBytesReceived) {
        // Forwards to SimAPDU.t1RcvBlockDiscardData with both counts unchanged.
        return SimAPDU.t1RcvBlockDiscardData(numBytesExpected, numBytesReceived);
    }

    public static short t1Abort() {
        return SimAPDU.t1Abort();
    }

    public static short t1Wait() {
        return SimAPDU.t1Wait();
    }

    public static byte t1GetNAD() {
        return SimAPDU.t1GetNAD();
    }

    public static boolean t1LastBlockReceived() {
        return SimAPDU.t1LastBlockReceived();
    }

    public static short t1GetIFSC() {
        return SimAPDU.t1GetIFSC();
    }


    public static short t1GetIFSD() {
        return SimAPDU.t1GetIFSD();
    }

    public static byte getSecondaryInterfaceEvent() {
        return SimAPDU.getSecondaryInterfaceEvent();
    }



    // >>>>>>>>>>>>>>>>>>>>>> BEGIN T=0 FUNCTIONALITY <<<<<<<<<<<<<<<<<<<<<<

    public static short t0RcvCommand() {
        if(sendRcvCycleStarted) { // The flag is never cleared, so this may only be called once
            System.err.println(Globals._messages.getString("apdu.status0"));
            throw new SimulationException();
        }

        // The flag is set before calling SimAPDU, so even if that call throws, a second
        // t0RcvCommand is still refused.
        sendRcvCycleStarted = true;
        return SimAPDU.t0RcvCommand();
    }

    public static short t0SndStatusRcvCommand() {
        // Unlike t0RcvCommand, this has no guard and can be called any number of times.
        return SimAPDU.t0SndStatusRcvCommand();
    }

    public static short t0RcvData(short offset) {
        return SimAPDU.t0RcvData(offset);
    }

    public static short t0SndData(byte[] data, short offset, short length, byte procByteType) {
        return SimAPDU.t0SndData(data, offset, length, procByteType);
    }

    public static short t0SndGetResponse(byte channelId) {
        return SimAPDU.t0SndGetResponse(channelId);
    }

    public static short t0Wait() {
        return SimAPDU.t0Wait();
    }

    public static void t0CopyToAPDUBuffer(short offset, short length) {
        SimAPDU.t0CopyToAPDUBuffer(offset, length);
    }

    // >>>>>>>>>>>>>>>>>>>>>> END T=0 FUNCTIONALITY <<<<<<<<<<<<<<<<<<<<<<


    // >>>>>>>>>>>>>>>>>>>>>> Other T0/T1 Functionality <<<<<<<<<<<<<<<<<<<<<<

    public static byte[] initAPDUBuffer() {
        // Calls either T0InitAPDUBuffer or T1InitAPDUBuffer based on the protocol of interface 0
        if( getCommProtocol((byte) 0) == SimSystem.PROTOCOL_T0 ) {
            return SimAPDU.t0InitAPDUBuffer();
        }
        else {
            // Any protocol value other than PROTOCOL_T0 lands here, not only T=1. Only interface 0
            // is checked, whatever getActiveInterface returns.
            return SimAPDU.t1InitAPDUBuffer();
        }
    }

    public static byte[] t0InitScratchAPDUBuffer() {
        return SimAPDU.t0InitScratchAPDUBuffer();
    }

    public static short t0SetStatus(short sw1Sw2) {
        // Only 6X (except 60) and 9X status will work.
        if (((sw1Sw2 & 0xf000) != 0x6000) && ((sw1Sw2 & 0xf000) != 0x9000) || (sw1Sw2 & 0xff00) == 0x6000) {
            // Only the high byte is shown, in hex with no leading zero; 0x6012 prints as "60".
            Object[] o = { Integer.toHexString((sw1Sw2 & 0xff00) >> 8) };
            System.out.println(MessageFormat.format(Globals._messages.getString("apdu.badstatus"), o));
            throw new SimulationException();
        }

        return SimAPDU.t0SetStatus(sw1Sw2);
    }

    public static void clearTransientObjs(byte channelId, byte interfaceId, byte event) {
            SimSystem.clearTransientObjs(channelId, interfaceId, event);
    }

    public static void clearInvalidTransientReferences() {
        return;
    }

    public static boolean setChannelContext(byte channelId, byte interfaceId, byte contextId, boolean isMultiSelectable ) {
        // When selection is refused, nothing is recorded and false is returned; otherwise the
        // context is stored before true is returned.
        if (SimChannelManager.isAppletSelectionAllowed(contextId)) {
            SimPrivAccess.setChannelContext(channelId, interfaceId, contextId, isMultiSelectable);
            return true;
        }

        return false;
    }

    public static byte getChannelContext(byte channelId, byte interfaceId) {
        return SimPrivAccess.getChannelContext(channelId, interfaceId);
    }

    public static byte getCurrentContext() {
        return SimPrivAccess.getCurrentContext();

    }

    public static byte getPreviousContext()
    {
        return SimPrivAccess.getPreviousContext();
    }


    public static void checkPreviousContextAccess(Object theObject) {
        return;
    }

    public static void setJCREentry(Object theObject, boolean temporary) {
        SimPrivAccess.setJCREentry(theObject, temporary);
    }

    public static void setObjectContext(Object clinitArray, byte contextId) {
        return;
    }

    public static byte channelManage(byte channelId, byte interfaceId, byte operation) {
        // Close and open return 0 on success and fall through to -1 (0xFF as a byte) on failure.
        // Auto-select returns the channel manager's byte directly.
        switch(operation) {
            case OP_CHANNEL_CLOSE:
                if(SimChannelManager.closeChannel(channelId, interfaceId)) {
                    return 0x00;
                }
                break;

            case OP_CHANNEL_OPEN:
                if(SimChannelManager.openChannel(channelId, interfaceId)) {
                    return 0x00;
                }
                break;

            case OP_CHANNEL_OPEN_AUTOSELECT:
                return SimChannelManager.openAvailableChannel(interfaceId);
        }

        return -1;
    }

    public static byte getChannelStatus(byte channelId, byte interfaceId) {
        byte response = CHANNEL_CLOSED;

        // channelId is a signed byte, so values 0x80 to 0xFF compare as negative, are not reported
        // as disabled, and go on to the SimChannelManager checks.
        if (channelId >= getMaxChannels()) {
            return CHANNEL_DISABLED;
        }

        if (SimChannelManager.isChannelOpen(channelId, interfaceId)) {
            response |= CHANNEL_OPEN_MASK;

            // We still only need to check the MS channel status if it's open
            if (SimChannelManager.isPkgMultiSelectable(channelId, interfaceId)) {
                // OPEN_MASK is already set, so the result is 0x03 here and 0x02 for an open
                // channel that is not multiselectable.
                response |= (CHANNEL_MS_MASK | CHANNEL_OPEN_MASK);
            }
        }

        return response;
    }

    public static byte getMaxChannels() {
        return SimChannelManager.getMaxChannels();
    }


    public static byte getContextStatus(byte contextId) {
        byte response = 0;

        // The multiselected bits are only set inside their active branches, so a context reported
        // as multiselected is always reported as active too.
        if(SimChannelManager.isContextActive(contextId)) {
            response |= PACKAGE_ACTIVE;
            if(SimChannelManager.isPkgMultiSelected(contextId)) {
                response |= PACKAGE_MULTISELECTED;
            }
        }

        if(SimChannelManager.isAppletActive(contextId)) {
            response |= APPLET_ACTIVE;
            if(SimChannelManager.isAppletMultiSelected(contextId)) {
                response |= APPLET_MULTISELECTED;
            }

        }

        return response;
    }

    public static void setCurrentlySelectedChannel(byte channelId, byte interfaceId) {
        SimPrivAccess.setCurrentlySelectedChannel(channelId, interfaceId);
    }

    public static byte getCurrentlySelectedChannel() {
        return SimPrivAccess.getCurrentlySelectedChannel();
    }

    public static byte getMaxPackageIdentifier() {
        // The ROM applet count is narrowed to a byte, so counts above 127 would come back
        // negative.
        return (byte) MaskedApplets.getNumberOfROMApplets();

    }

    // Methods to return package component addresses
    public static int getPackageExportComponent(byte packageID) {
        return 0;
    }

    public static void beginTransactionNative() throws TransactionException {
        // The three transaction hooks keep no nesting state here; SimSystem does the work, and its
        // TransactionException reaches the caller.
        SimSystem.beginTransaction();
    }

    public static void commitTransactionNative() throws TransactionException {
        SimSystem.commitTransaction();
    }

    public static void abortTransactionNative() throws TransactionException {
        SimSystem.abortTransaction();
    }

    public static int allocate(short chunkSize) {
        return 0; // Not implemented
    }

    public static void freeHeap(int address, short length) {
        // Not implemented
    }

    /**
     * These are fixed figures that do not change with allocation; persistent memory reports the
     * largest short value.
     */
    public static short E2P_Available() {
        return Short.MAX_VALUE;
    }

    public static short dtr_Available() {
        return 256;
    }

    public static short rtr_Available() {
        return 256;
    }

    public static void writeByte(int address, short offset, byte data) {
       // Not implemented
    }

    public static void writeShort(int address, short offset, short data) {
        // Not implemented
    }

    public static short copyBytes(byte[] src, short srcOff, int address, short offset, short length) {
        // Not implemented
        return 0;
    }

    public static byte readByte(int address, short offset) {
        // Not implemented
        return 0;
    }

    public static short readShort(int address, short offset) {
        // Not implemented
        return 0;
    }


    public static void addExcTable(byte pkgId) {
        // Not implemented
    }

    public static final void callInstall(short address, byte contextId, byte[] bArray, short bOffset, byte bLength, byte pkgId)
    {
        SimPrivAccess.callInstall(address, contextId, bArray, bOffset, bLength);
    }


    public static void writeObjectReference(int address, short offset, Object obj) {
        // Not implemented
    }

    public static void installDebugInfo(byte aidLength, byte[] aid, int[] addresses) {
        // Not implemented
    }

    public static byte getPkgIDForAddress (int address) {
        // Not implemented
        return 0;
    }

    public static void setCardInitialized() {
        // One-way: nothing in this class sets the flag back to false.
        cardInitialized = true;
    }

    public static boolean isCardInitialized() {
        return cardInitialized;
    }


    public static void initializeGC() {return;}

    public static byte markAppletRoots(Object applets) {
        return 1;
    }

    public static byte markStaticRoots(byte pkgId, short refCount) {
        return 1;
    }

    public static boolean markNonRootObjects() {
        return true;
    }

    public static void startSweepCycle() {return;}

    public static void initializeAppletDeletion(byte[] contextsArray, byte count) {
        return;
    }

    public static byte removePackage(byte pkgId, byte isInstallAbort) {
        return -1;
    }

    public static void cleanupExportedObjectsArray(short[] exportedObjects) {
        return;
    }

    public static short getObjectID(Object o) {
        boolean found = false;
        short tableLoc = 0;

        // null always gets ID 0 and is never stored. indexOf matches with equals, so two distinct
        // but equal objects share one ID.
        if( o != null) { // Dont want to index a Null object
            tableLoc = (short) objectTable.indexOf(o);
            if(tableLoc == -1) {
                objectTable.add(o);
                // The object was just appended and no equal element existed, so this finds the
                // last slot. In a new table the first object is at 0 and gets ID 1. Indexes above
                // 32767 would wrap negative in the short cast.
                tableLoc = (short) objectTable.indexOf(o);
            }
            tableLoc++;
        }

        return tableLoc;
    }

    public static Object getObject(short objectId) {
        // Reverses getObjectID: ID 1 reads index 0. ID 0, the null ID, or any ID never issued
        // makes Vector.get throw ArrayIndexOutOfBoundsException.
        return objectTable.get(objectId-1);
    }

    public static void checkAccess(short objectID) {
        return;
    }

    /**
     * Valid: inoffset in 0..length inclusive, inlen >= 0, and inoffset+inlen <= length. With
     * length 10, offset 10 and length 0 pass, while offset 8 and length 3 throw. The sum is an
     * int, so a large length cannot wrap it below the array's length.
     */
    public static void checkArrayArgs(byte bufin[], short inoffset, short inlen) throws ArrayIndexOutOfBoundsException,NullPointerException {

        // The null check comes first, so a null array throws NullPointerException even when the
        // offset is also invalid.
        if (bufin == null) {
            throw new NullPointerException();
        }
        if (inoffset < 0 || inoffset > bufin.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        if (inlen < 0 || inoffset+inlen > bufin.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public static short addReferenceAddress(int refAddress, byte pkgId) {
        // Not implemented
        return 0;
    }

    public static int getReferenceAddress(short ref) {
        // Not implemented
        return 0;
    }

    public static short getReferenceForAddress(int addr) {
        // Not implemented
        return -1;
    }

    public static void setComponentInfoForPkg(byte pkgId, byte componentID, int address, short size) {
        // Not implemented
        return;
    }

    public static int getPackageComponentLocation(byte pkgId, byte compId) {
        return 0;
    }


    public static short convertToHex(byte[] bcdArray, short bOff, short bLen, byte[] hexArray, short outOff) {
        return MathUtil.convertToHex(bcdArray, bOff, bLen, hexArray, outOff);
    }

    public static short convertToBCD(byte[] hexArray, short bOff, short bLen, byte[] bcdArray, short outOff) {
        return MathUtil.convertToBCD(hexArray, bOff, bLen, bcdArray, outOff);
    }

    public static boolean isBCDFormat(byte[] bcdArray, short bOff, short bLen) {
        return MathUtil.isBCDFormat(bcdArray, bOff, bLen);
    }

    public static void checkForValidBNSize( short supportedMax, short maxSizeRequested)
    {
        // The accepted range is 1 to supportedMax inclusive. With supportedMax 64, a request of 64
        // passes, while 65 and 0 throw ArithmeticException.
        if (maxSizeRequested > supportedMax || maxSizeRequested <= 0)
            throw new ArithmeticException();
    }

    public static void setMaxBNValue(byte[] input, short bOff, short bLen, byte arrayFormat, byte[] dest, byte[] currentNumber) {
        MathUtil.setMaxBigNumberValue(input, bOff, bLen, arrayFormat, dest, currentNumber);
    }


    public static void initBigNumber( byte[] bArray, short bOff, short bLen, byte arrayFormat, byte[] dest, byte[] maxValue) {
        // The big-number hooks keep none of the number state in this class; each call works on the
        // caller's arrays, with arrayFormat passed to MathUtil as given.
        MathUtil.initBigNumber(bArray, bOff, bLen, arrayFormat, dest, maxValue);
    }

    public static void addBigNumbers(byte[] bArray, short bOff, short bLen, byte arrayFormat, byte[] addTo, byte[] maxSize) {
        MathUtil.addBigNumbers(bArray, bOff, bLen, arrayFormat, addTo, maxSize);
    }

    public static void subtractBigNumbers(byte[] bArray, short bOff, short bLen, byte arrayFormat, byte[] addTo, byte[] maxSize) {
        MathUtil.subtractBigNumbers(bArray, bOff, bLen, arrayFormat, addTo, maxSize);
    }

    public static void multiplyBigNumbers(byte[] bArray, short bOff, short bLen, byte arrayFormat, byte[] op1Array, byte[] maxSize) {
        MathUtil.multiplyBigNumbers(bArray, bOff, bLen, arrayFormat, op1Array, maxSize);
    }

    public static byte compareBigNumbers(byte[] bArray, short bOff, short bLen, byte format, byte[] thisNumArray) {
        return MathUtil.compareBigNumbers(bArray, bOff, bLen, format, thisNumArray);
    }

    public static void bigNumberToBytes(byte[] outBuf, short bOff, short numBytes, byte arrayFormat, byte[] buff) {
        // Forwards to MathUtil.toBytes, whose name differs from this method's.
        MathUtil.toBytes(outBuf, bOff, numBytes, arrayFormat, buff);
    }

    public static byte getBNByteLength(byte[] bn, byte arrayFormat) {
        return MathUtil.getByteLength(bn, arrayFormat);
    }

} // END NATIVE METHODS CLASS
