package javacard.framework;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageEntry;
import com.sun.javacard.impl.PackageMgr;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.jcwde.SimChannelManager;
import com.sun.javacard.jcwde.SimulationException;

/**
 * The card runtime's loop: installs the configured applets once, then receives each command,
 * handles SELECT and MANAGE CHANNEL, hands every other command to the applet selected on the
 * channel that CLA names, and answers with the response and the status word.
 */
public class Dispatcher {

    protected static Dispatcher theDispatcher;

    /** True while the applet processes the SELECT that selected it. */
    static boolean selectingApplet;

    /** Bits of NativeMethods.getContextStatus. */
    private static final byte APPLET_MULTISELECTED = 8;
    private static final byte PACKAGE_MULTISELECTED = 2;

    /** NativeMethods.channelManage operations and getChannelStatus's first open state. */
    private static final byte OP_CHANNEL_CLOSE = 0;
    private static final byte OP_CHANNEL_OPEN = 1;
    private static final byte OP_CHANNEL_OPEN_AUTOSELECT = 2;
    private static final byte CHANNEL_OPEN = 2;

    private static final byte INS_SELECT = (byte) 0xA4;
    private static final byte INS_MANAGE_CHANNEL = 0x70;

    private static final byte NULL_CONTEXT = SimChannelManager.NULL_CONTEXTID;

    private APDU apdu;

    public static void main() {
        if (theDispatcher == null) {
            theDispatcher = new Dispatcher();
        }
        JCSystem.thePrivAccess = new PrivAccess();
        theDispatcher.apdu = new APDU();
        if (!NativeMethods.isCardInitialized()) {
            installApplets();
            NativeMethods.setCardInitialized();
        }
        for (;;) {
            short n = theDispatcher.apdu.receiveCommand();
            if (n < 0) {
                return;
            }
            short sw = n < 4 ? ISO7816.SW_WRONG_LENGTH : theDispatcher.dispatch();
            theDispatcher.apdu.complete(sw);
        }
    }

    /**
     * Installs every applet of the package table, each in its own context: its package's context
     * in the high nibble and its applet id, counted from 1, in the low one.
     */
    private static void installApplets() {
        byte appletId = 1;
        for (byte pkgId = 0; pkgId < PackageMgr.f_pkgTable.length; pkgId++) {
            PackageEntry entry = PackageMgr.f_pkgTable[pkgId];
            for (int i = 0; entry != null && i < entry.appletCount; i++, appletId++) {
                byte context = (byte) ((PackageMgr.packageContextTable[pkgId] << 4) | (appletId & 0x0F));
                AID aid = entry.appletAIDs[i];
                // install parameters: AID length, AID, no control info, no applet data
                byte[] params = new byte[19];
                byte length = aid.getBytes(params, (short) 1);
                params[0] = length;
                AppletMgr.installingAID = aid;
                NativeMethods.callInstall(entry.installMethodAddresses[i], context, params, (short) 0,
                        (byte) (length + 3), pkgId);
            }
        }
        AppletMgr.installingAID = null;
    }

    private short dispatch() {
        byte[] buffer = apdu.getBuffer();
        byte iface = NativeMethods.getActiveInterface();
        if (NativeMethods.getSecondaryInterfaceEvent() != 0) {
            // the contactless interface was powered up or down: nothing stays selected there
            resetInterface((byte) 1);
        }
        byte channel = apdu.getChannel();
        NativeMethods.setCurrentlySelectedChannel(channel, iface);
        if (NativeMethods.getChannelStatus(channel, iface) < CHANNEL_OPEN) {
            return ISO7816.SW_LOGICAL_CHANNEL_NOT_SUPPORTED;
        }
        boolean interindustry = (buffer[ISO7816.OFFSET_CLA] & 0x80) == 0;
        try {
            if (interindustry && buffer[ISO7816.OFFSET_INS] == INS_MANAGE_CHANNEL) {
                manageChannel(channel, iface);
            } else if (interindustry && buffer[ISO7816.OFFSET_INS] == INS_SELECT
                    && buffer[ISO7816.OFFSET_P1] == 4) {
                selectAPDU(apdu);
            } else {
                processOnChannel(channel, iface);
            }
            return ISO7816.SW_NO_ERROR;
        } catch (ISOException e) {
            return e.getReason();
        } catch (SimulationException e) {
            throw e;
        } catch (Exception e) {
            return ISO7816.SW_UNKNOWN;
        } finally {
            selectingApplet = false;
            if (JCSystem.getTransactionDepth() != 0) {
                NativeMethods.abortTransactionNative();
            }
        }
    }

    private void processOnChannel(byte channel, byte iface) {
        byte context = NativeMethods.getChannelContext(channel, iface);
        if (context == NULL_CONTEXT) {
            ISOException.throwIt(ISO7816.SW_COMMAND_NOT_ALLOWED);
        }
        AppletMgr.applets[context & 0x0F].process(apdu);
    }

    /**
     * SELECT by AID: deselects the applet on the channel and selects the one with that AID, which
     * then processes the command. An AID no applet has goes to the applet selected on the channel.
     */
    protected void selectAPDU(APDU theAPDU) {
        byte[] buffer = theAPDU.getBuffer();
        byte channel = theAPDU.getChannel();
        byte iface = NativeMethods.getActiveInterface();
        short length = theAPDU.setIncomingAndReceive();
        byte id = AppletMgr.find(buffer, ISO7816.OFFSET_CDATA, (byte) length);
        if (id < 0) {
            if (NativeMethods.getChannelContext(channel, iface) == NULL_CONTEXT) {
                ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
            }
            undoReceive();
            processOnChannel(channel, iface);
            return;
        }
        deselect(channel, iface);
        Applet applet = AppletMgr.applets[id];
        byte context = AppletMgr.contexts[id];
        boolean multiSelectable = applet instanceof MultiSelectable;
        if (!NativeMethods.setChannelContext(channel, iface, context, multiSelectable)) {
            ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        }
        boolean selected;
        try {
            byte status = NativeMethods.getContextStatus(context);
            selected = multiSelectable && (status & PACKAGE_MULTISELECTED) != 0
                    ? ((MultiSelectable) applet).select((status & APPLET_MULTISELECTED) != 0)
                    : applet.select();
        } catch (SimulationException e) {
            throw e;
        } catch (Exception e) {
            selected = false;
        }
        if (!selected) {
            NativeMethods.setChannelContext(channel, iface, NULL_CONTEXT, false);
            ISOException.throwIt(ISO7816.SW_APPLET_SELECT_FAILED);
        }
        selectingApplet = true;
        applet.process(theAPDU);
    }

    /** Gives the data the dispatcher received back to the applet the command goes to. */
    protected void undoReceive() {
        apdu.undoReceive();
    }

    /**
     * Deselects the applet on the channel, in its context. Its package's CLEAR_ON_DESELECT arrays
     * are cleared when no applet of the package stays selected, while the channel still holds the
     * context, since NativeMethods clears by the channel's context.
     */
    private static void deselect(byte channel, byte iface) {
        byte context = NativeMethods.getChannelContext(channel, iface);
        if (context == NULL_CONTEXT) {
            return;
        }
        NativeMethods.setCurrentlySelectedChannel(channel, iface);
        Applet applet = AppletMgr.applets[context & 0x0F];
        byte status = NativeMethods.getContextStatus(context);
        boolean packageStaysActive = (status & PACKAGE_MULTISELECTED) != 0;
        try {
            if (applet instanceof MultiSelectable && packageStaysActive) {
                ((MultiSelectable) applet).deselect((status & APPLET_MULTISELECTED) != 0);
            } else {
                applet.deselect();
            }
        } catch (SimulationException e) {
            throw e;
        } catch (Exception e) {
            // an applet that fails to deselect is deselected all the same
        }
        if (!packageStaysActive) {
            NativeMethods.clearTransientObjs(channel, iface, JCSystem.CLEAR_ON_DESELECT);
        }
        NativeMethods.setChannelContext(channel, iface, NULL_CONTEXT, false);
    }

    /** Deselects every applet on the interface and closes all its channels but the basic one. */
    private static void resetInterface(byte iface) {
        for (byte channel = 0; channel < NativeMethods.getMaxChannels(); channel++) {
            deselect(channel, iface);
            if (channel != 0) {
                NativeMethods.channelManage(channel, iface, OP_CHANNEL_CLOSE);
            }
        }
    }

    /**
     * MANAGE CHANNEL: P1 00 opens channel P2, or with P2 00 the next free one, whose number is
     * the answer; P1 80 closes channel P2, deselecting the applet there.
     */
    private void manageChannel(byte origin, byte iface) {
        byte[] buffer = apdu.getBuffer();
        byte p1 = buffer[ISO7816.OFFSET_P1];
        byte p2 = buffer[ISO7816.OFFSET_P2];
        if (p1 == 0 && p2 == 0) {
            byte channel = NativeMethods.channelManage((byte) 0, iface, OP_CHANNEL_OPEN_AUTOSELECT);
            if (channel < 0) {
                ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
            }
            buffer[0] = channel;
            apdu.setOutgoingAndSend((short) 0, (short) 1);
        } else if (p1 == 0 && p2 > 0 && NativeMethods.getChannelStatus(p2, iface) == 0) {
            NativeMethods.channelManage(p2, iface, OP_CHANNEL_OPEN);
        } else if (p1 == (byte) 0x80 && p2 > 0 && NativeMethods.getChannelStatus(p2, iface) >= CHANNEL_OPEN) {
            deselect(p2, iface);
            NativeMethods.channelManage(p2, iface, OP_CHANNEL_CLOSE);
            NativeMethods.setCurrentlySelectedChannel(origin, iface);
        } else {
            ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
        }
    }
}
