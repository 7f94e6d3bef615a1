package javacard.framework;

/**
 * The command being processed and the way to answer it.
 */
public final class APDU {
}
