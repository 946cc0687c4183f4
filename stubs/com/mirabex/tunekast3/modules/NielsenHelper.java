/*
 * Stand-in for Nielsen audience measurement, a service that can't be had here: it only logs when
 * the stream starts and stops being heard.
 */
package com.mirabex.tunekast3.modules;

import android.util.Log;

public class NielsenHelper {

    public void play() {
        Log.i("NielsenHelper", "play");
    }

    public void stop() {
        Log.i("NielsenHelper", "stop");
    }
}
