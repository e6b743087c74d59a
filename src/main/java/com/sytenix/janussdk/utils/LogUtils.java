/*
 * Writes SDK log lines to Android's log under one fixed tag, each gated by a process-wide switch
 * that Builder can turn off. Throwables print their full stack trace, and other objects print
 * through String.valueOf, so null prints as "null".
 */
package com.sytenix.janussdk.utils;

import android.util.Log;

/**
 * SDK 日志，一个固定 tag；异常打印其堆栈，其他对象打印 toString。
 */
public class LogUtils {

    private static final String TAG = "JanusSDK";
    /**
     * Volatile so that a change made through Builder on one thread is seen by logging calls on
     * others; it is static, so it affects every caller in the process.
     */
    private static volatile boolean logSwitch = true;

    public static void i(Object msg) {
        if (logSwitch) {
            Log.i(TAG, toText(msg));
        }
    }

    public static void d(Object msg) {
        if (logSwitch) {
            Log.d(TAG, toText(msg));
        }
    }

    /**
     * A call such as d("x", obj) resolves to this overload, not the format overload, because Java
     * prefers a non-varargs match, so the first argument becomes a prefix rather than a format.
     */
    public static void d(String tag, Object msg) {
        if (logSwitch) {
            Log.d(TAG, tag + ": " + toText(msg));
        }
    }

    public static void d(String format, Object... args) {
        if (logSwitch) {
            // A format string whose placeholders do not match args throws from String.format.
            Log.d(TAG, String.format(format, args));
        }
    }

    public static void e(Object msg) {
        if (logSwitch) {
            Log.e(TAG, toText(msg));
        }
    }

    private static String toText(Object msg) {
        if (msg instanceof Throwable) {
            return Log.getStackTraceString((Throwable) msg);
        }
        return String.valueOf(msg);
    }

    /**
     * Holds no state of its own; each setter writes the shared static switch immediately.
     */
    public static class Builder {
        /**
         * @param logSwitch 是否打印日志（默认打印）
         */
        public Builder setLogSwitch(boolean logSwitch) {
            LogUtils.logSwitch = logSwitch;
            return this;
        }
    }
}
