/*
 * Maps the player events of the alarm intro onto the shared controller: start, pause, resume and
 * buffering only show the paused radio UI, and only a stop moves playback on, by handing over to
 * continueAlarmIntro.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.axhive.logging.LogFactory;

/**
 * Filter for alarm intro.
 * 
 */
public class MediaServiceAlarmIntroFilter extends MediaServiceFilter {
	public MediaServiceAlarmIntroFilter(AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public String getName() {
		return "AlarmIntroFilter";
	}
	
	@Override
	public int getFilterContext() {
		return 7;
	}
	
	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: Alarm intro");
		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PauseRadio", null);
		return true;
	}

	@Override
	public boolean onBufferingNative() {
		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PauseRadio", null);
		return true;
	}

	@Override
	public boolean onPauseNative(int progressInMillis) {
		audioServiceController.log("Paused Alarm intro");
		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PauseRadio", null);
		return true;
	}

	@Override
	public boolean onStartNative() {		
		audioServiceController.log("Start Alarm Intro");
		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PauseRadio", null);
		return true;
	}

	@Override
	public boolean onStopNative(int stoppingContext, int progressInMillis) {
		// Stays false for an interrupt or any context not listed below, so only user, end and
		// error stops return true.
		boolean result = false;
		
		// A user stop only writes an error log entry and does not continue the intro.
		if (stoppingContext == MediaPlayerService.STOP_USER) {
			LogFactory.get().e(AudioServiceController.class, "Alarm intro stopped");
			result = true;
			
		} else if (stoppingContext == MediaPlayerService.STOP_END) {
			result = true;
			// End passes false and error passes true; that flag is the only difference between the
			// two paths.
			audioServiceController.continueAlarmIntro(false);
			
		} else if (stoppingContext == MediaPlayerService.STOP_ERROR) {
			result = true;
			audioServiceController.continueAlarmIntro(true);
		}	
		
		return result;
	}


}
