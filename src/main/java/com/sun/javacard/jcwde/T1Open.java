/*
 * Accepts a single connection on the given server socket from its own thread and hands the
 * accepted socket to the CadT1Dual as its contactless socket; any exception is printed and the
 * thread ends.
 */
package com.sun.javacard.jcwde;

import com.sun.javacard.apduio.CadT1Dual;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * Temporary thread to accept T1 socket connection
 * and hand it to CadT1Dual.setContactlessSocket
 *
 */
class T1Open implements Runnable {

    boolean DEBUG = false;
    ServerSocket ss;
    CadT1Dual cadt1dual;

    public T1Open(CadT1Dual cad, ServerSocket ss) {
        if (DEBUG) System.out.println("Entering T1Open constructor");
        this.ss = ss;
        this.cadt1dual = cad;
    }

    public void run() {
        try {
            if (DEBUG) System.out.println("Entering T1Open thread");
            // Blocks this thread until a client connects; one run accepts only one connection.
            Socket sock = ss.accept();
            cadt1dual.setContactlessSocket(sock);
            if (DEBUG) System.out.println("Exiting T1Open thread");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
};
