/*
 * Static logger that writes to the Android log under one fixed tag and prefixes each line with the
 * caller's class, method and line number, found by walking the stack. Verbose and debug output are
 * written only in debug mode. Text longer than the chunk size is split across several log lines. A
 * Handler can be attached to receive a copy of each message whose priority is in a chosen set. In
 * debug mode the static initializer also raises the log levels of Apache HTTP components.
 */
package com.beldenix.logging;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.beldenix.BeldenixApplication;

import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("unused")
public final class L {

    /**
     * Chunk size for one log line; e.g. a 9000-character message prints as 4000, 4000 and 1000.
     */
    public static final int MAX_MESSAGE_LENGTH = 4000;
    /**
     * Bundle key under which the mirrored message text is sent to the handler.
     */
    public static final String HANDLER_DATA = "logger_record";
    private static final String tag;
    private static Handler messageHandler;
    /**
     * Priorities to mirror; when null, together with the handler, nothing is forwarded.
     */
    private static int[] handlerMessageLevels;

    static {
        tag = "Beldenix";


        // Runs when L is first used in debug mode; the system properties below route Apache
        // commons-logging through SimpleLog at debug level.
        if (BeldenixApplication.DEBUG_MODE) {
            log(Log.VERBOSE, "Apache logging is enabled");
            java.util.logging.Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
            java.util.logging.Logger.getLogger("org.apache.http.headers").setLevel(java.util.logging.Level.FINEST);

            System.setProperty("org.apache.commons.logging.Log",
                    "org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.showdatetime",
                    "true");
            System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire",
                    "debug");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http",
                    "debug");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers",
                    "debug");
        }

    }

    public static void v(String message, Object... args) {
        if (BeldenixApplication.DEBUG_MODE) {
            log(Log.VERBOSE, message, args);
        }
    }

    public static void d(String message, Object... args) {
        if (BeldenixApplication.DEBUG_MODE) {
            log(Log.DEBUG, message, args);
        }
    }

    public static void i(String message, Object... args) {
        log(Log.INFO, message, args);
    }

    public static void w(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    public static void w(Throwable message) {
        log(Log.WARN, message);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    public static void e(Throwable message) {
        log(Log.ERROR, message);
    }

    public static void wtf(String message, Object... args) {
        log(Log.ASSERT, message, args);
    }

    public static void wtf(Throwable message) {
        log(Log.ASSERT, message);
    }


    /**
     * message must be a Throwable or a String; args are applied with String.format only to a
     * String.
     */
    public static void log(int priority, Object message, Object... args) {
        // A null message is replaced by an error line, and nothing is mirrored to the handler.
        if (message == null) {
            log(Log.ERROR, "Message can not be null");
            return;
        }

        // Copies the static fields into locals so a detachHandler call in the meantime cannot null
        // them between the check and the use.
        Handler handler = messageHandler;
        int[] levels = handlerMessageLevels;
        if ((handler != null) && (levels != null)) {

            boolean isHandled = false;
            for (int arg : levels) {
                if (arg == priority) {
                    isHandled = true;
                    break;
                }
            }

            if (isHandled) {
                Message m = new Message();
                Bundle bundle = new Bundle();
                // The handler gets the raw toString of the message, before args are applied and
                // without the location prefix.
                bundle.putString(HANDLER_DATA, message.toString());
                m.setData(bundle);
                handler.sendMessage(m);
            }
        }

        if (message instanceof Throwable) {
            Throwable t = (Throwable) message;
            // For a Throwable the stack trace is printed in one call, and args are ignored.
            Log.println(priority, tag, getLocation() + Log.getStackTraceString(t));
        } else {
            String msg = (String) message;
            if (args.length > 0) {
                // Only formatted when args are given, so a message containing a literal % and no
                // args passes through unchanged.
                msg = String.format(msg, args);
            }

            while (msg.length() > MAX_MESSAGE_LENGTH) {
                // Each chunk gets its own location prefix.
                Log.println(priority, tag, getLocation() + msg.substring(0, MAX_MESSAGE_LENGTH));
                // The remainder is printed in the next pass, so the text is neither formatted a
                // second time nor sent to the handler again.
                msg = msg.substring(MAX_MESSAGE_LENGTH);
            }
            Log.println(priority, tag, getLocation() + msg);
        }
    }

    /**
     * Skips frames until the first one in L, then returns the first later frame outside L; frames
     * whose class cannot be loaded are skipped, and "[]: " is returned when none qualifies.
     */
    private static String getLocation() {
        final String className = L.class.getName();
        final StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        boolean found = false;

        for (StackTraceElement trace : traces) {
            try {
                if (found) {
                    // startsWith also matches nested classes of L, such as names beginning with
                    // L's name plus '$'.
                    if (!trace.getClassName().startsWith(className)) {
                        Class<?> clazz = Class.forName(trace.getClassName());
                        return "[" + getClassName(clazz) + "." + trace.getMethodName() + "() : " + trace.getLineNumber() + "]: ";
                    }
                } else if (trace.getClassName().startsWith(className)) {
                    found = true;
                }
            } catch (ClassNotFoundException e) {
                // ignore
            }
        }

        return "[]: ";
    }

    /**
     * Anonymous classes have an empty simple name, so the enclosing class is tried; e.g. an
     * anonymous Runnable inside Foo gives "Foo".
     */
    private static String getClassName(Class<?> clazz) {
        if (clazz != null) {
            if (!TextUtils.isEmpty(clazz.getSimpleName())) {
                return clazz.getSimpleName();
            }
            return getClassName(clazz.getEnclosingClass());
        }
        return "";
    }

    /**
     * Replaces any earlier handler; e.g. passing Log.ERROR and Log.ASSERT mirrors only those two
     * priorities.
     */
    public static void attachMessageHandler(Handler messageHandlere, int... logLevels) {
        L.messageHandler = messageHandlere;
        L.handlerMessageLevels = logLevels;
    }

    public static void detachHandler() {
        L.messageHandler = null;
        L.handlerMessageLevels = null;
    }
}
