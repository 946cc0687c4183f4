/*
 * Stand-in for Google Analytics, a service that can't be had here: it only logs each event.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    public static void sendEvent(Context context, String event) {
        Log.i("GoogleAnalytics", "event " + event);
    }
}
