package com.sun.javacard.apduio;

import java.util.EventObject;

/**
 * A power event of a terminal connection: its source is the protocol object that saw it.
 */
public class CadEvent extends EventObject {

    public CadEvent(Object source) {
        super(source);
    }
}
