/*
 * Command-line entry point of the simulator: main parses options into a port, the static nobanner,
 * verbose and transportProtocol flags and a configuration file path, then constructs Main and
 * calls run on the same thread. The constructor prints the banner and the listening message, hands
 * the port to SimAPDU and loads masked applets from the configuration file. run then initialises
 * the simulated system and channel manager and enters the dispatcher. transportProtocol must be
 * set before construction because the constructor reads it. An exception from either stage is
 * printed and the process exits with status 1.
 */
package com.sun.javacard.jcwde;

import com.sun.javacard.ToolsVersion;

import java.text.MessageFormat;

import javacard.framework.JCWDEDispatcher;

/**
 * The main class.
 *
 */
public class Main implements Runnable {

    int    port;
    String configFile;
    static boolean nobanner     = false;
    static boolean verbose      = false;
    public static final byte MAX_LOGICAL_CHANNELS = 20;
    /**
     * Static because main sets it before any instance exists; 0 selects T=0 and any other value
     * T=1.
     */
    static byte transportProtocol;

    public Main (int port, String configFile) {
        this.port=port;
        this.configFile = configFile;

        // Printed before the configuration file is read, so it appears even when reading fails;
        // -nobanner suppresses it.
        banner();
        SimAPDU.port = port;
        Object[] msg1Args = new Object[1];
        msg1Args[0] = new Integer ( port );
        // transport protocol 0 is T=0, otherwise T=1
        if (transportProtocol == 0) {
          System.out.println (MessageFormat.format(Globals._messages.
                  getString("main.listening.t0"), msg1Args)); //NoI18n
        } else {
          System.out.println (MessageFormat.format(Globals._messages.
                  getString("main.listening.t1"), msg1Args)); //NoI18n
        }

        // Throws SimulationException for an unreadable file, a malformed line or a file with no
        // applets; main catches it and exits with status 1.
        MaskedApplets.readConfigFile(configFile);
    }

    public void run() {
        try {
            // Initialises system state with the chosen protocol, then 20 logical channels, then
            // the dispatcher; the termination message below is printed only if
            // JCWDEDispatcher.main returns normally.
            SimSystem.init(transportProtocol);
            SimChannelManager.init(MAX_LOGICAL_CHANNELS);
            JCWDEDispatcher.main();
        } catch (SimulationException e) {
            System.err.println (Globals._messages.getString("Exception"));
            // Rethrown after the message so main prints it and exits with status 1.
            throw e;
        }
        System.err.println(Globals._messages.getString("DispatcherTerminated"));
    }


    public static void main(String[] argv) {
        Main jcwde = null;
        String configFileParam = null;
        int port = Globals.DEFAULT_PORT;
        // T=1 is the default unless -t0 appears.
        transportProtocol = 1;
        // Options may come in any order, but the configuration file is accepted only as the last
        // argument and only if it is not an option word; for example -p 9030 -t0 app.cfg gives
        // port 9030, T=0 and app.cfg, while app.cfg -t0 fails with usage.
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equals("-p")) {
                try {
                    // -p consumes the following argument; if it is missing or not a number, usage
                    // goes to stderr and the exit status is 1.
                    i++;
                    port = Integer.parseInt (argv[i]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    usage (true);
                    System.exit (1);
                }
            } else if (argv[i].equals("-help")) {
                usage (false);
                System.exit (0);
            } else if (argv[i].equals("-nobanner")) {
                nobanner = true;
            } else if (argv[i].equals("-version")) {
                // Flags take effect in argument order, so -nobanner -version prints nothing and
                // exits 0.
                banner ();
                System.exit (0);
            } else if (argv[i].equals("-verbose")) {
                verbose = true;
            } else if (argv[i].equals("-t0")) {
                transportProtocol = 0;
              } else if ( i+1 == argv.length )
                configFileParam = argv[i];
            else {
                usage(true);
                System.exit(1);
            }
        }
        // Reached when there were no arguments or the last one was an option.
        if ( configFileParam == null ) {
                usage(true);
                System.exit(1);
        }

        try {
            jcwde = new Main(port, configFileParam);
        } catch (Exception e) {
            System.err.println (e);
            System.exit (1);
        }

        try {
            jcwde.run();
        } catch (Exception e) {
            System.err.println (e);
            System.exit (1);
        }
    }

    private static void banner () {
        if (nobanner) {
            return;
        }

        System.out.println (
                ToolsVersion.getProductName () +
                " " +
                ToolsVersion.getToolName(9) +
                ", " +
                ToolsVersion.getVersionString() +
                " " +
                ToolsVersion.getVersion(9));

        System.out.println (ToolsVersion.getCopyrightBanner ());

    }

    private static void usage (boolean isError) {
       // Bad arguments print usage to stderr; -help prints it to stdout.
       if (isError) {
           System.err.println (Globals._messages.getString("main.usage"));
       } else {
           System.out.println (Globals._messages.getString("main.usage"));
       }
    }
    
}
