package com.sun.javacard.apduio;

/**
 * A T=1 exchange that failed; the status says how.
 */
public class T1Exception extends Exception {

    private final int status;

    public T1Exception(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
