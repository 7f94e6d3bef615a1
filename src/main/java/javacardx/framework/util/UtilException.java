package javacardx.framework.util;

import javacard.framework.CardRuntimeException;

/**
 * Thrown by the array logic for an argument it cannot take, such as an odd length.
 */
public class UtilException extends CardRuntimeException {

    public UtilException(short reason) {
        super(reason);
    }
}
