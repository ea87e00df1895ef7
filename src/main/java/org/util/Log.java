/*
 * A static, process-wide logger with a settable PrintStream. info, warning and error print only
 * when the severity threshold is at or below their level. The debug methods print only when the
 * debug flag is set. The stream out starts null, so it must be set before any message passes its
 * check.
 */
package org.util;

import java.io.OutputStream;
import java.io.PrintStream;

public final class Log {
    public static final int INFO = 0;
    public static final int WARNING = 1;
    public static final int ERROR = 2;

    public static boolean debug = false;
    /**
     * Messages below this level are dropped: with WARNING, info is suppressed but warning and
     * error still print.
     */
    public static int severity = INFO;
    
    public static PrintStream out;

    private Log() {
    }

    /**
     * Wraps the raw stream in a new PrintStream.
     */
    public static void setOutputStream(OutputStream _out) {
    	out = new PrintStream(_out);
    }

    public static void setOutputStream(PrintStream _out) {
    	out = _out;
    }

    public static void info(String trace) {
        if (severity <= INFO) {
        	out.println(trace);
        }
    }

    public static void warning(String trace) {
        if (severity <= WARNING) {
        	out.println(trace);
        }
    }

    public static void error(String trace) {
        if (severity <= ERROR) {
        	out.println(trace);
        }
    }

    public static void debug(String trace) {
        if (debug) {        	
        	out.println(trace);
        }
    }

    public static void debug(Throwable thr) {
        if (debug) {    		       		
        	// Goes to standard error through printStackTrace, not to out.
        	thr.printStackTrace();
        }
    }
   
    /**
     * Ignores both the severity and the debug flag, and always prints to standard output.
     */
    public static void sysout(String trace) {
        System.out.println(trace);
    }
}
