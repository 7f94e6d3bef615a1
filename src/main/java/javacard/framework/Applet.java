package javacard.framework;

import com.sun.javacard.impl.AppletMgr;

/**
 * The base class of an applet. A subclass has a static install(byte[], short, byte) that makes
 * an instance and registers it.
 */
public abstract class Applet {

    protected Applet() {
    }

    /** Handles a command sent to this applet, the SELECT that selected it too. */
    public abstract void process(APDU apdu) throws ISOException;

    /** Called when the applet is selected; false refuses the selection. */
    public boolean select() {
        return true;
    }

    /** Called when the applet is deselected. */
    public void deselect() {
    }

    /** The object this applet shares with the client applet, or null. */
    public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
        return null;
    }

    /** Registers this applet under the AID it is being installed with. */
    protected final void register() {
        AppletMgr.register(this, AppletMgr.installingAID);
    }

    /** Registers this applet under the AID in bArray. */
    protected final void register(byte[] bArray, short bOffset, byte bLength) {
        AppletMgr.register(this, new AID(bArray, bOffset, bLength));
    }

    /** True while the applet processes the SELECT that selected it. */
    protected final boolean selectingApplet() {
        return Dispatcher.selectingApplet;
    }
}
