package com.sun.javacard.jcwde;

/**
 * Thrown when the simulator itself cannot go on: a bad config file, a socket that cannot be
 * opened, a transient array it cannot clear. Main reports it and exits with status 1.
 */
public class SimulationException extends RuntimeException {

    public SimulationException() {
        super();
    }
}
