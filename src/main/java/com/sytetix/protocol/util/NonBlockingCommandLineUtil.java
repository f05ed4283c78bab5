/*
 * Reads console lines without tying the caller to System.in: a daemon thread waits for a line on
 * standard input and copies it into a pipe, and callers read from the pipe's other end. Because
 * any thread can push an empty line into that pipe, a caller blocked in readInput can be released
 * by stopReadingInput. The no-argument helpers create the current instance on demand and drop it
 * after each read, so every such read gets a fresh pipe and reader thread.
 */
package com.sytetix.protocol.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.logging.Logger;

public class NonBlockingCommandLineUtil extends CommandLineUtil {

    private static Logger log = Logger.getLogger(NonBlockingCommandLineUtil.class.getName());
    private static volatile NonBlockingCommandLineUtil instance;
    // Shared by all reader threads so lines buffered by one thread stay available to the next.
    private static final BufferedReader SYSTEM_IN_READER = new BufferedReader(new InputStreamReader(System.in));
    private PipedInputStream in;
    private OutputStream out;
    private Thread bgSystemInReadDaemon;

    private void startNonBlockingSystemInReader() {
        try {
            in = new PipedInputStream();
            out = new PipedOutputStream(in);
            // Each reader thread forwards exactly one line and then ends.
            bgSystemInReadDaemon = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BufferedReader userInput = SYSTEM_IN_READER;
                        // Polling ready() with a short sleep leaves a point where interrupt() ends
                        // the thread, which a blocking readLine on System.in does not offer.
                        while (!userInput.ready()) {
                            Thread.sleep(10);
                        }
                        String line = userInput.readLine();
                        out.write((line + System.lineSeparator()).getBytes());
                    } catch (IOException e) {
                        log.warning("Exception reading user input: " + e.getMessage());
                    } catch (InterruptedException e) {
                        log.warning("System.in read thread interrupted");
                    }
                }
            });
            // As a daemon, a thread still waiting for console input does not keep the JVM alive.
            bgSystemInReadDaemon.setDaemon(true);
            bgSystemInReadDaemon.start();
        } catch (IOException e) {
            log.warning("Error starting non blocking system input reader: " + e.getMessage());
        }
    }

    public NonBlockingCommandLineUtil() {
        super();
        startNonBlockingSystemInReader();
    }

    public static String readInput(NonBlockingCommandLineUtil instance) {
        String input = null;

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(instance.in));
            // Blocks until the reader thread or stopReadingInput writes a line into the pipe.
            input = br.readLine();
        } catch (IOException e) {
            log.warning("Error reading combined input stream: " + e.getMessage());
        }
        return input;
    }

    public static String readInput() {
        if (instance == null) {
            instance = new NonBlockingCommandLineUtil();
        }
        String input = readInput(instance);
        // Clearing instance after the read makes the next call start a new pipe and reader thread.
        instance = null;
        return input;
    }

    public static void stopReadingInput(NonBlockingCommandLineUtil instance) {
        if (instance.out != null) {
            try {
                // The empty line wakes a blocked readInput, which then returns an empty string;
                // the interrupt ends the reader thread's polling.
                instance.out.write((System.lineSeparator()).getBytes());
                instance.bgSystemInReadDaemon.interrupt();
            } catch (IOException e) {
                log.warning("Error trying to pipe empty line into combined input stream: " + e.getMessage());
            }
        }
    }

    public static void stopReadingInput() {
        // Copied to a local because readInput may set instance to null between the check and the
        // use.
        NonBlockingCommandLineUtil current = instance;
        if (current != null) {
            stopReadingInput(current);
        }
    }

    public static char readSingleChar(NonBlockingCommandLineUtil instance) {
        int input = -1;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(instance.in));
            input = br.read();
        } catch (IOException e) {
            log.warning("Error reading combined input stream: " + e.getMessage());
        }
        // A failed read or the end of the pipe leaves -1, which the cast turns into the character
        // U+FFFF.
        return (char) input;
    }

    public static char readSingleChar() {
        if (instance == null) {
            instance = new NonBlockingCommandLineUtil();
        }
        char input = readSingleChar(instance);
        instance = null;
        return input;
    }

    public static String promptForInput(String msg) {
        System.out.print(msg);
        return readInput();
    }
}
