/*
 * Handles radio stream events, which come through the Clib callbacks rather than the Native ones
 * the other filters override. It shows buffering, play and pause on the shared controller, sends
 * radio on and off analytics events, and starts or stops the Nielsen helper to match.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.axhive.logging.LogFactory;

/**
 * Filter of radio stream player events.
 * 
 */
public class MediaServiceRadioFilter extends MediaServiceFilter {

	/**
	 * Set through setNielsenHelper after construction; onStartClib and onStopClib call it without
	 * a null check, so it must be set before the stream starts or stops.
	 */
	private NielsenHelper nielsenHelper;

	public MediaServiceRadioFilter(AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	public void setNielsenHelper(NielsenHelper nielsenHelper) {
		this.nielsenHelper = nielsenHelper;
	}
	
	@Override
	public String getName() {
		return "RadioFilter";
	}
	
	@Override
	public int getFilterContext() {
		return 0;
	}
	
	@Override
	public boolean onBufferingClib() {
		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.BufferingRadio", null);
		return true;
	}

	@Override
	public boolean onStreamBuffering(int percent) {

		Bundle extra = null;
		// A negative percent sends the update with a null extra, for example -1 gives null while 0
		// gives a Bundle holding 0.
		if (percent >= 0) {
			extra = new Bundle();
			extra.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
		}

		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.BufferingStreamPercent", extra);
		return true;
	}

	@Override
	public boolean onStartClib() {
		audioServiceController.setStreamInterrupt(false);
		GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOn_android");

		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PlayRadio", null);
		nielsenHelper.play();

		return true;	
	}

	@Override
	public boolean onStopClib(int stoppingContext) {
		LogFactory.get().i(AudioServiceController.class, "Stop c_lib");

		// Only an interrupt sets the stream-interrupt flag; other stops leave it as it was, and
		// onStartClib clears it.
		if (stoppingContext == MediaPlayerService.STOP_INTERRUPT) {
			audioServiceController.log("stop c_lib, by interupt.");
			audioServiceController.setStreamInterrupt(true);
		}

		audioServiceController.resetStartSequence();
		GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOff_android");
		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PauseRadio", null);
		nielsenHelper.stop();
		return true;
	}

}
