/*
 * A BroadcastReceiver base that registers and unregisters itself on a given context, picking the
 * registration call by SDK level.
 */
package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * A receiver of the app's own broadcasts. On SDK 33 and later it is registered as not exported, as
 * a device on SDK 34+ demands.
 */
public abstract class TunekastReceiver extends BroadcastReceiver {

    public void registerReceiver(Context context, IntentFilter filter) {
        // The overload taking RECEIVER_NOT_EXPORTED exists only from API 33, so older devices use
        // the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregisterReceiver(Context context) {
        // Android throws if this receiver is not registered on that context, so each call must
        // follow a registerReceiver.
        context.unregisterReceiver(this);
    }
}
