package com.sun.javacard.apduio;

/**
 * Told when a terminal connects (power up) and when it closes its connection (power down).
 */
public interface CadServerListener {

    void powerUp(CadEvent evt);

    void powerDown(CadEvent evt);
}
