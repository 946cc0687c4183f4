/*
 * Stand-in for the axhive logging library, which can't be had here: writes to android.util.Log,
 * tagged with the simple name of the class that logs.
 */
package com.axhive.logging;

import android.util.Log;

public class LogFactory {

    private static final LogFactory LOG = new LogFactory();

    public static LogFactory get() {
        return LOG;
    }

    public void i(Class<?> source, String message) {
        Log.i(source.getSimpleName(), message);
    }

    public void e(Class<?> source, String message) {
        Log.e(source.getSimpleName(), message);
    }

    public void e(Class<?> source, String message, Throwable error) {
        Log.e(source.getSimpleName(), message, error);
    }
}
