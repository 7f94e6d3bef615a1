package javacard.framework;

/**
 * ISO 7816 offsets into the command header and the status words this runtime and its applets use.
 */
public interface ISO7816 {

    byte OFFSET_CLA = 0;
    byte OFFSET_INS = 1;
    byte OFFSET_P1 = 2;
    byte OFFSET_P2 = 3;
    byte OFFSET_LC = 4;
    byte OFFSET_CDATA = 5;

    short SW_NO_ERROR = (short) 0x9000;
    short SW_WRONG_LENGTH = 0x6700;
    short SW_LOGICAL_CHANNEL_NOT_SUPPORTED = 0x6881;
    short SW_CONDITIONS_NOT_SATISFIED = 0x6985;
    short SW_COMMAND_NOT_ALLOWED = 0x6986;
    short SW_APPLET_SELECT_FAILED = 0x6999;
    short SW_FUNC_NOT_SUPPORTED = 0x6A81;
    short SW_FILE_NOT_FOUND = 0x6A82;
    short SW_INCORRECT_P1P2 = 0x6A86;
    short SW_INS_NOT_SUPPORTED = 0x6D00;
    short SW_UNKNOWN = 0x6F00;
}
