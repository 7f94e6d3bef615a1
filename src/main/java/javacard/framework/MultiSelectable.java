package javacard.framework;

/**
 * Implemented by an applet that may be selected on several logical channels at once. The runtime
 * calls these instead of Applet.select and deselect while an applet of its package is active on
 * another channel.
 */
public interface MultiSelectable {

    /** @param appInstAlreadyActive true when this very applet is active on another channel too */
    boolean select(boolean appInstAlreadyActive);

    /** @param appInstStillActive true when this very applet stays active on another channel */
    void deselect(boolean appInstStillActive);
}
