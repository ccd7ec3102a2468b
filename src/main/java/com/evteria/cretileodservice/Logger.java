package com.evteria.cretileodservice;

import android.util.Log;

/**
 * Writes to the Android log under one tag, each message led by a fixed prefix.
 */
public final class Logger {
    private final String tag;
    private final String messagePrefix;

    public Logger(String tag, String messagePrefix) {
        this.tag = tag;
        this.messagePrefix = messagePrefix;
    }

    public void w(String message) {
        Log.w(tag, messagePrefix + message);
    }

    public void e(Throwable t, String message) {
        Log.e(tag, messagePrefix + message, t);
    }
}
