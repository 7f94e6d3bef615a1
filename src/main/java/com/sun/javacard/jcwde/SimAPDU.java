package com.sun.javacard.jcwde;

import com.sun.javacard.apduio.CadEvent;
import com.sun.javacard.apduio.CadServerListener;
import com.sun.javacard.apduio.CadT1Dual;
import com.sun.javacard.apduio.ServerT0Protocol;
import com.sun.javacard.apduio.T1Exception;
import com.sun.javacard.impl.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javacard.framework.ISO7816;

/**
 * SimAPDU implements utility methods used by the stubs and provides communication between
 * the simulator and the client, for the T=0 and T=1 simulation types.
*/
public class SimAPDU implements CadServerListener, Constants {

    private static final short BUFFER_OVERFLOW = (short)0xC001;

    // returned when receiving from the client fails
    private static final short READ_ERROR = (short)0xC003;

    // returned when sending to the client fails
    private static final short WRITE_ERROR = (short)0xC004;

    // returned when the command received is not a valid GET RESPONSE
    private static final short INVALID_GET_RESPONSE = (short) 0xC006;

    /**
     * Procedure byte choices for t0SndData: none, the INS byte, or its complement.
     */
    private static final byte ACK_NONE = 0x00;
    private static final byte ACK_INS = 0x01;
    private static final byte ACK_NOT_INS = 0x02;

    /**
     * A GET RESPONSE is matched on CLA with the two channel bits cleared, INS 0xC0, and P1 and P2
     * both zero.
     */
    private static final byte GET_RESPONSE_CLA = 0x00;
    private static final byte GET_RESPONSE_INS = (byte)0xC0;
    private static final byte GET_RESPONSE_P1 = (byte)0x00;
    private static final byte GET_RESPONSE_P2 = (byte)0x00;

    /**
     * Set when the command read in t0SndGetResponse is not a matching GET RESPONSE. The next
     * t0SndStatusRcvCommand then hands that command back instead of reading a new one.
     */
    private static boolean invalidGetResponse = false;


    /**
     * Port for the contacted interface; T=1 simulation also listens on port+1 for contactless.
     */
    public static int port=0;

    // t0protocol related
    public static ServerSocket srvSock = null;
    /** Simulator connections for the contactless interface. Only used in T1 dual simulations. */
    public static ServerSocket srvSock_contactless = null;
    protected static ServerT0Protocol _t0protocol = null;
    protected static SimAPDU _simApdu = null;
    /**
     * Data from the client arrives in the scratch buffer and reaches this buffer through
     * t0CopyToAPDUBuffer.
     */
    private static byte[] t0APDUBuffer = new byte[133];
    /**
     * t0ScratchAPDUBuffer placeholder to help transfer data to the client and
     * in general.
     */
    private static byte[] t0ScratchAPDUBuffer = new byte[133];

    /*  Status word sent to the client with the next t0SndStatusRcvCommand
     *  or t0SndGetResponse.
     */
    private static short apduStatus= 0x0000;
    /* Save the command header so that it can be used to send GET RESPONSE */
    private static byte[] command = new byte[5];

    /**
     * The first call blocks in accept until a client connects, then sends the T=0 ATR. Later calls
     * reuse the same protocol object. srvSock must already be open through t0InitAPDUBuffer.
     */
    static ServerT0Protocol t0protocol() {
        if (_t0protocol == null) {
            Socket sock = null;
            BufferedInputStream bin = null;
            BufferedOutputStream bos = null;
            try {
                // ATR for T=0
                byte[] atr = {(byte) 0x3B, (byte) 0xF0, (byte) 0x11, (byte) 0x00, (byte) 0xFF, (byte) 0x00};

                sock = srvSock.accept();
                // Nagle is disabled so short APDU exchanges are sent at once.
                sock.setTcpNoDelay(true);
                bin = new BufferedInputStream(sock.getInputStream());
                bos = new BufferedOutputStream(sock.getOutputStream());
                _t0protocol = new ServerT0Protocol(bin, bos);
                _simApdu = new SimAPDU();
                // The listener is registered before the ATR goes out, so client power events reach
                // this instance.
                _t0protocol.addCadServerListener(_simApdu);
                _t0protocol.sendATR(atr);
            }
            catch (Exception e) {
	    System.err.println(e);
                // Any setup failure, including accept, surfaces as SimulationException.
                throw new SimulationException();
            }
        }
        return _t0protocol;
    }

    public void powerUp(CadEvent evt) {
    }

    /** If the client sent a power off signal, we print a message and exit. */
    public void powerDown(CadEvent evt) {
        System.out.println(Globals._messages.getString("PowerDown"));
        // A power down from the client ends the whole JVM.
        System.exit(0);
    }
/*
-----------------------T1--------------------------------------
- */

    private static byte[] t1APDUBuffer = new byte[133];

    private static final byte T1_EVENT_NONE = 0;
    private static final byte T1_EVENT_POWERUP = 1;
    private static final byte T1_EVENT_POWERDOWN = 2;

    static CadT1Dual cadt1dual = null;

    static CadT1Dual getCadT1Dual() {
        // Like t0protocol, the first call blocks accepting the contacted client. The two ATRs
        // differ only in their last byte.
        if (cadt1dual == null) {
            try {
                Socket sock = srvSock.accept();
                cadt1dual = new CadT1Dual(sock);
                byte[] atr0 = {(byte) 0x3B, (byte) 0xF0, (byte) 0x11, (byte) 0x00, (byte) 0xFF, (byte) 0x00};    // contacted
                cadt1dual.setContactedATR(atr0);
                byte[] atr1 = {(byte) 0x3B, (byte) 0xF0, (byte) 0x11, (byte) 0x00, (byte) 0xFF, (byte) 0x01};    // contactless
                cadt1dual.setContactlessATR(atr1);
                _simApdu = new SimAPDU();
                cadt1dual.addCadServerListener(_simApdu);

                // Open the contactless port in a separate thread.
                new Thread (new T1Open (cadt1dual, srvSock_contactless)) .start ();
            } catch (Exception e) {
                System.err.println(e);
                throw new SimulationException();
            }
        }
        return cadt1dual;
    }

    /**
     * Sends a block to the client and receives the acknowledgement.
     * @param offset offset in the buffer where the data to be sent starts
     * @param length length of data to be sent
     * @param isLastBlock last block bit
     * @param switchInterfaces whether to switch interfaces
     */
    public static short t1SndBlockRcvAck (
                                          short offset, short length,
                                          boolean isLastBlock, boolean switchInterfaces) {

        try {
            return getCadT1Dual().t1SndBlockRcvAck(t1APDUBuffer, offset, length, isLastBlock, switchInterfaces);
        }
        catch (T1Exception t1e) {
            // T1Exception is not propagated; its status is masked to 16 bits and returned.
            return (short) (t1e.getStatus() & 0xFFFF);      // retrieved status should be unsigned
        }
    }

    /**
     * After a receive, t1Len[0] holds the data length, and t1Len[1] is read as a further status by
     * t1RcvBlockDiscardData.
     */
    static private short t1Len[] = new short[2];
    static private boolean t1Last[] = new boolean[1];

    /**
     * The t1 receive block APDU method. The client data is placed into the transient
     * APDU Buffer which is used by the client.
     * @param offset offset in the buffer where the data should be placed once received
     * @param dataLimit limit which is to be adhered to
     * @return length of data received
     */
    public static short t1RcvBlock(short offset,short dataLimit) {
        try {
            CadT1Dual cadObj = getCadT1Dual();

            short status = cadObj.t1RcvBlock(t1APDUBuffer, t1Len,offset,dataLimit);

            // A negative status is returned before any data is placed in the buffer.
            if (status <= -1) {
                return status;
            }
            // Set APDU buffer.
            CadT1Dual.placeDataInBuffer(cadObj, t1APDUBuffer, t1Len, offset, dataLimit);
        } catch (T1Exception t1e) {
            return (short) (t1e.getStatus() & 0xFFFF);      // retrieved status should be unsigned
        }
        return t1Len[0];
    }

    /*
     *  Receives the remaining blocks of the command, but the data is not
     *  placed into the APDU Buffer.
     */
    public static short t1RcvBlockDiscardData(short numBytesExpected,short numBytesReceived) {
        try {
            CadT1Dual cadObj = getCadT1Dual();

            short status;
            // Reads blocks until the last-block flag is set. The null buffer means bytes are only
            // counted, never stored.
            while (!t1LastBlockReceived()) {
                status = cadObj.t1RcvBlock(null, t1Len,numBytesExpected,numBytesReceived);
                if (status <= -1) {
                    return status;
                }
                CadT1Dual.discardIncomingGetLe(cadObj, t1Len,numBytesExpected,numBytesReceived);
                numBytesReceived += t1Len[0];
            }
        } catch (T1Exception t1e) {
            return (short) (t1e.getStatus() & 0xFFFF);      // retrieved status should be unsigned
        }

        if (numBytesReceived != numBytesExpected) {
            // A short count combined with a negative t1Len[1] reports -2.
            if (t1Len[1] < 0) return (short) -2;        // it ended with an invalid block
        }
        // if both are equal, just return -1.
        if (numBytesReceived == numBytesExpected) {
            // -1 means exactly the expected byte count arrived; any other count returns t1Len[1].
            return -1;
        } else {
            return t1Len[1];
        }
    }

    /** Abort method for the CAD T1 Dual object.
     * @return status of the requested operations
     */
    public static short t1Abort() {
        try {
            // 0 when the abort succeeds, -1 when it does not.
            if (getCadT1Dual().t1Abort()) {
                return 0;
            } else {
                return -1;
            }
        } catch (T1Exception t1e) {
            return (short) (t1e.getStatus() & 0xFFFF);
        }
    }

    /** Wait method for the CAD T1 Dual object.
     * @return status of the requested operations
     */
    public static short t1Wait() {
        try {
            if (getCadT1Dual().t1Wait()) {
                return 0;
            } else {
                return -1;
            }
        } catch (T1Exception t1e) {
            return (short) (t1e.getStatus() & 0xFFFF);
        }
    }

    /** To get the NAD attribute for the CAD T1 Dual object.
     * @return NAD
     */
    public static byte t1GetNAD() {
        // Makes sure the connection exists before the static NAD read.
        getCadT1Dual();
        return CadT1Dual.t1GetNAD();
    }

    /** To get whether last block is received for the CAD T1 Dual object. */
    public static boolean t1LastBlockReceived() {
        return getCadT1Dual().t1LastBlockReceived();
    }

    /** To get the IFSC for the CAD T1 Dual object. */
    public static short t1GetIFSC() {
        return getCadT1Dual().t1GetIFSC();
    }

    /** To get the IFSD for the CAD T1 Dual object. */
    public static short t1GetIFSD() {
        return getCadT1Dual().t1GetIFSD();
    }

    /** To get the active interface for the CAD T1 Dual object. */
    public static byte getActiveInterface() {
        // Before any T=1 connection exists, 0 is returned without blocking in accept.
        if (cadt1dual == null) {
            return 0;
        }
        return getCadT1Dual().getActiveInterface();
    }

    /** To get the secondary interface event for the CAD T1 Dual object. */
    public static byte getSecondaryInterfaceEvent() {
        // Before any T=1 connection exists, no event is reported and accept is not called.
        if (cadt1dual == null) {
            return T1_EVENT_NONE;
        }
        return getCadT1Dual().getSecondaryInterfaceEvent();
    }

    /**
     * To open the sim sockets for the t1 simulation. And return the transient APDU
     * Buffer which will be used by the client.
     */
    public static byte[] t1InitAPDUBuffer() {
        try {
            // Must run before getCadT1Dual, which accepts on both sockets: port for contacted,
            // port+1 for contactless.
            srvSock = new ServerSocket(port);
            srvSock_contactless = new ServerSocket(port+1);
        }
        catch (Exception iE) {
	    System.err.println(iE);
            System.err.println(Globals._messages.getString("BadSocket")  + port);
            throw new SimulationException();
        }
        return t1APDUBuffer;
    }
    /*
--------------------------------T0 API------------------------------------
     */

    /** t0RcvCommand method for the t0protocol obtained earlier. */
    public static short t0RcvCommand() {
        // A failed receive is reported as READ_ERROR instead of being thrown.
        if (t0protocol().t0RcvCommand(t0ScratchAPDUBuffer) != 0) {
            return READ_ERROR;
        }
        // save the command header to be able to send GET RESPONSE later. CLA and INS
        // are required there.
        System.arraycopy(t0ScratchAPDUBuffer, 0, command, 0, 5);
        return 0;
    }


    /** t0SndStatusRcvCommand method for the t0protocol obtained earlier. */
    public static short t0SndStatusRcvCommand() {

        // The command already read by t0SndGetResponse is handed back as the next command. The
        // status was sent with that read, so it is not sent again here.
        if (invalidGetResponse) {
            // reuse the saved command header instead of receiving a new command
            invalidGetResponse = false;
            System.arraycopy(command, 0, t0ScratchAPDUBuffer, 0, 5);
        }
        else {
            if (t0protocol().t0SndStatusRcvCommand(t0ScratchAPDUBuffer, apduStatus) != 0) {
                return READ_ERROR;
            }
            // save the command header to be able to send GET RESPONSE later. CLA and INS
            // are required there.
            System.arraycopy(t0ScratchAPDUBuffer, 0, command, 0, 5);
        }
        return 0;
    }

    /**
     * The t0 receive data invocation to receive data. Data as much as the receive
     * length is received and placed in the t0protocol scratch APDU Buffer.
     * @param offset offset in the buffer where the data should be placed
     * @return status of the execution
     */
    public static short t0RcvData(short offset) {

        // Lc is byte 4 of the saved header, read unsigned, so 0xFF is 255.
        short receiveLen = (short)(command[ISO7816.OFFSET_LC] & 0xFF);

        short receiveSpace = (short)(t0ScratchAPDUBuffer.length - offset);

        int status = 0;

        // When Lc exceeds the space left, only receiveSpace bytes are read, one per call with the
        // complemented INS procedure byte. Reading stops at the first nonzero status.
        if (receiveLen > receiveSpace) {
            // receive byte by byte only as much as fits into the buffer
            for(receiveLen = receiveSpace; receiveSpace-- != 0 && status == 0; )
                status = t0protocol().t0RcvData(t0ScratchAPDUBuffer, offset++, (short)1, (byte) ~command[ISO7816.OFFSET_INS]);
        }
        else {
            // The whole block is read in one call, with INS as the procedure byte.
            status = t0protocol().t0RcvData(t0ScratchAPDUBuffer, offset, receiveLen, command[ISO7816.OFFSET_INS]);
        }
        // The Lc byte of command keeps the count still expected, so a later call continues with the
        // rest. Lc 200 with 100 bytes of space reads 100 and leaves 100.
        command[ISO7816.OFFSET_LC] -= receiveLen;
        if (status == 0) {
            return receiveLen;
        }
        else {
            return READ_ERROR;
        }
    }

    /**
     * The t0 send data invocation to send data. Data in the buffer starting from offset to length
     * is sent to the client.
     * @param data buffer holding the data to be sent
     * @param offset starting offset for the data to be sent
     * @param length length of the data to be sent
     * @param procByteType the procedure byte type which is sent with the data: none, INS or complement of INS.
     * @return returns the status of the send.
     */
    public static short t0SndData(byte[] data, short offset, short length, byte procByteType) {
        // Any other procedure byte type returns WRITE_ERROR without sending anything.
        switch (procByteType) {
            case ACK_NOT_INS:
                if (t0protocol().t0SndData(data, offset, length, (byte) ~command[ISO7816.OFFSET_INS]) != 0) {
                    return WRITE_ERROR;
                }
                break;
            case ACK_INS:
                if (t0protocol().t0SndData(data, offset, length, command[ISO7816.OFFSET_INS]) != 0) {
                    return WRITE_ERROR;
                }
                break;
            case ACK_NONE:
                if (t0protocol().t0SndData(data, offset, length) != 0) {
                    return WRITE_ERROR;
                }
                break;
            default: // invalid procedure byte
                return WRITE_ERROR;
        }
        return 0;
    }

    public static short t0SndGetResponse(byte channelId) {

        // Sends the pending status and reads the next command into the saved header. Le is
        // returned only for a GET RESPONSE on the given channel.
        if (t0protocol().t0SndStatusRcvCommand(command, apduStatus) != 0) {
            return READ_ERROR;
        }

        // check whether the command is a get response.
        if ( (byte)(command[ISO7816.OFFSET_CLA] & ~0x03) == GET_RESPONSE_CLA &&
             command[ISO7816.OFFSET_INS] == GET_RESPONSE_INS &&
             command[ISO7816.OFFSET_P1] == GET_RESPONSE_P1 &&
             command[ISO7816.OFFSET_P2] == GET_RESPONSE_P2) {

             // if the logical channel does not match
            if ((command[ISO7816.OFFSET_CLA] & 0x03) != channelId) {
                // A channel mismatch is handled like any command that is not a GET RESPONSE.
                invalidGetResponse = true;
                return INVALID_GET_RESPONSE;

            }

            // the command is a valid get response, return its Le.
            return (short) (command[ISO7816.OFFSET_LC] & 0xFF);
        }

        // not a get response; the next t0SndStatusRcvCommand reuses the saved header.
        invalidGetResponse = true;
        return INVALID_GET_RESPONSE;
    }

    public static short t0Wait() {
        // Sends only the procedure byte 0x60, which T=0 defines as NULL, telling the client to
        // keep waiting.
        if (t0protocol().t0SndData(t0ScratchAPDUBuffer, (short) 0, (short) 0, (byte) 0x60) != 0) {
            return WRITE_ERROR;
        }
        return 0;
    }


    public static byte[] t0InitAPDUBuffer() {
        try {
            // Must run before the first t0protocol call, which accepts on this socket.
            srvSock = new ServerSocket(port);
        }
        catch (Exception iE) {
            System.err.println(iE);
            System.err.println(Globals._messages.getString("BadSocket") +  port);
            throw new SimulationException();
        }
        return t0APDUBuffer;
    }

    public static byte[] t0InitScratchAPDUBuffer() {
        return t0ScratchAPDUBuffer;
    }

    public static void t0CopyToAPDUBuffer(short offSet, short length) {
        // Copies to the same offset in the target buffer, so offsets match in both.
        System.arraycopy(t0ScratchAPDUBuffer,offSet,t0APDUBuffer,offSet,length);
    }

    public static short t0SetStatus(short sw1Sw2) {
         apduStatus = sw1Sw2;

         // always succeeds
         return 0;
     }

}
