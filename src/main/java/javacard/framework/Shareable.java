package javacard.framework;

/**
 * Marks an interface whose objects an applet may hand to applets of other packages.
 */
public interface Shareable {
}
