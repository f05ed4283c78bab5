package com.sytetix.protocol.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil
{
    /**
     * Converts the stack trace into a string.
     * @param t - the throwable
     * @return - the string
     */
    public static String toString(Throwable t)
    {
        StringWriter sw = new StringWriter();
        // Gives the full trace, including the cause chain, as printStackTrace prints it.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Follows the chain of causes down to the innermost throwable.
     *
     * @param t - the throwable
     * @return the original throwable
     */
    public static Throwable getOriginalCause(Throwable t)
    {
        // Returns t itself when it has no cause, and null when t is null.
        Throwable cause = t;
        while(cause != null) {

            if(cause.getCause() == null){
                break ;
            }

            cause = cause.getCause();
        }

        return cause ;
    }

    /**
     * Passes the exception to the exception handler
     * @param exception
     */
    public static void handle(Throwable exception)
    {
        // Goes to whichever handler was set last. A SytetixExceptionHandler is installed by
        // default.
        handler.handleException(exception);
    }

    public static void generate(String msg)
    {
        handle(new RuntimeException(msg));
    }

    public static void generate(String msg, Throwable ex)
    {
        handle(new RuntimeException(msg, ex));
    }

    private static SytetixExceptionHandler handler = new SytetixExceptionHandler();
    public static void setHandler(SytetixExceptionHandler handler)
    {
        // Replaces the handler for every caller, since the field is static. A null handler makes
        // handle throw NullPointerException.
        ExceptionUtil.handler = handler;
    }

    /*
     * RETURNS THE METHOD NAME AT THE GIVEN OFFSET FROM THE BOTTOM OF THE STACKTRACE
     */
    public static String getMethodName(int offset , Throwable ex){
        StackTraceElement stackTraceElements[] = ex.getStackTrace();
        // Offset 0 is the outermost frame, i.e. the last array element. A negative offset, or one
        // at or beyond the trace length, throws ArrayIndexOutOfBoundsException.
        return stackTraceElements[stackTraceElements.length-1-offset].getMethodName();
    }

    /*
     * THIS METHOD WILL GET THE SPECIFIED NUMBER OF ELEMENTS OF THE STACKTRACE */
    public static String getThrowableMessage(int numberOfElements , Throwable ex){
        String strippedStackTrace = "";
        StackTraceElement stackTraceElements[] = ex.getStackTrace();
        int allElements = stackTraceElements.length;
        // Takes frames from the top of the trace, capped at its length. Zero or a negative count
        // gives an empty string. Each line is a tab, then Class#method:line, then a newline.
        int elementsToTake = numberOfElements>=allElements?allElements:numberOfElements;
        for(int index=0;index<elementsToTake;index++){
            strippedStackTrace += "\t"+ stackTraceElements[index].getClassName() + "#" + stackTraceElements[index].getMethodName() + ":" + stackTraceElements[index].getLineNumber() + "\n";
        }
        return strippedStackTrace;
    }
}
