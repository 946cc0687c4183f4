/*
 * The base handles nothing: each filter overrides the events of its own context, and a false
 * return makes the controller log the event as unhandled. Pause and resume arrive through the
 * Native methods for every context, the stream included.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Turns the media service's events of one context into UI broadcasts and controller calls. The
 * stream (context 0) reports through the *Clib and onStreamBuffering methods, every other context
 * through the *Native and onBufferingPercentNative methods. Each returns whether it handled the
 * event; none does unless a filter overrides it.
 */
public abstract class MediaServiceFilter {

    protected AudioServiceController audioServiceController;

    public MediaServiceFilter(AudioServiceController audioServiceController) {
        this.audioServiceController = audioServiceController;
    }

    public abstract String getName();

    /**
     * The controller passes an event only to filters whose context equals this value.
     */
    public abstract int getFilterContext();

    public boolean onBufferingClib() {
        return false;
    }

    public boolean onStreamBuffering(int percent) {
        return false;
    }

    public boolean onStartClib() {
        return false;
    }

    public boolean onStopClib(int stoppingContext) {
        return false;
    }

    public boolean onBufferingNative() {
        return false;
    }

    public boolean onBufferingPercentNative(int bufferPercent) {
        return false;
    }

    public boolean onStartNative() {
        return false;
    }

    /**
     * stoppingContext is one of the service's STOP_ values, e.g. STOP_END when the source ran out.
     */
    public boolean onStopNative(int stoppingContext, int progressInMillis) {
        return false;
    }

    public boolean onPauseNative(int progressInMillis) {
        return false;
    }

    public boolean onResumeNative() {
        return false;
    }
}
