/*
 * Ends the JVM after logging a message and printing it to standard output: exitOk and exitBye exit
 * with status 0, exitError with status 1, and none of them returns to its caller.
 */
package com.sytetix.protocol.util;

import java.util.logging.Logger;

public class CommandLineUtil {

    public static final String OK_EXIT_MESSAGE = "OK";
    public static final String BYE_EXIT_MESSAGE = "Bye";
    private static Logger log = Logger.getLogger(CommandLineUtil.class.getName());

    public static void exitOk() {
        exitOk(OK_EXIT_MESSAGE);
    }

    public static void exitBye() {
        exitOk(BYE_EXIT_MESSAGE);
    }

    public static void exitOk(String message) {
        log.info("Exiting OK: " + message);
        System.out.println(message);
        System.exit(0);
    }

    public static void exitError(String message) {
        log.severe("Exiting with error: " + message);
        System.out.println(message);
        System.exit(1);
    }

}
