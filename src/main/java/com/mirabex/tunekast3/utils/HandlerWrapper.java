/*
 * Each posted runnable is wrapped in a guard that checks, when it runs, both the disposed flag and
 * the owner's isClosed, so work queued before closing is skipped.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;

/**
 * Posts work to a handler on behalf of an owner. Nothing runs once the owner is closed or after
 * dispose().
 */
public class HandlerWrapper {

    private final Handler handler;
    private final ClosableEntity owner;
    /**
     * Volatile so that a dispose call from another thread is seen by the handler's thread.
     */
    private volatile boolean disposed;

    public HandlerWrapper(Context context, Handler handler, ClosableEntity owner) {
        this.handler = handler;
        this.owner = owner;
    }

    public void post(final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed && !owner.isClosed()) {
                    runnable.run();
                }
            }
        });
    }

    public void dispose() {
        disposed = true;
        // Dropping every pending callback and message also removes posts that were queued before
        // dispose.
        handler.removeCallbacksAndMessages(null);
    }
}
