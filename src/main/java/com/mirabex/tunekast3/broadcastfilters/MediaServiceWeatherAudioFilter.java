/*
 * Follows the weather audio sequence on stop events. Depending on which parts of the controller's
 * weather audio have started and how playback stopped, it either asks continuePlayAudioWeather for
 * the next file or tells the weather audio listener that audio stopped and clears its stored
 * service state. Start, pause, resume and buffering only log and show the paused radio UI.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.axhive.logging.LogFactory;

/**
 * Filter Weather Audio player events.
 * 
 */
public class MediaServiceWeatherAudioFilter extends MediaServiceFilter {
	
	public MediaServiceWeatherAudioFilter(AudioServiceController audioServiceController) {
		super(audioServiceController);
	}
	
	@Override
	public String getName() {
		return "WeatherAudioFilter";
	}
	
	@Override
	public int getFilterContext() {
		return 6;
	}

	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: Weather audio");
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
		audioServiceController.log("Paused Weather audio");
		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PauseRadio", null);
		return true;
	}

	@Override
	public boolean onStartNative() {
		audioServiceController.log("Start Weather audio");
		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PauseRadio", null);
		return true;
	}

	@Override
	public boolean onStopNative(int stoppingContext, int progressInMillis) {
		// Remains false when the weather audio is null or its lead audio has not started; every
		// other path returns true.
		boolean result = false;
		
		// A user stop only logs and never continues the sequence or notifies the listener.
		if (stoppingContext == MediaPlayerService.STOP_USER) {
			LogFactory.get().e(AudioServiceController.class, "Audio weather stopped");
			result = true;
		} else {
			if (audioServiceController.getWeatherAudio() != null) {
				
				if (audioServiceController.getWeatherAudio().isLeadAudioStarted()) {
					if (audioServiceController.getWeatherAudio().isForecastAudioStarted()) {
						
						// With lead and forecast both started, only a normal end can continue, and
						// only when no pre-roll has started; any other context ends the sequence
						// through the listener, and an error also flags the forecast.
						if (stoppingContext == MediaPlayerService.STOP_END) {
							if (audioServiceController.getWeatherAudio().isPreRollAudioStarted()) {
								// The listener may be null; then nothing is notified, but true is
								// still returned.
								if (audioServiceController.getWeatherAudioListener() != null) {
									audioServiceController.getWeatherAudioListener().onAudioStopped();
									audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
								}
								
								result = true;
							} else {
								// No preRoll audio, stream next audio file
								audioServiceController.continuePlayAudioWeather();
								result = true;
							}
							
						} else {
							if (stoppingContext == MediaPlayerService.STOP_ERROR) {
								audioServiceController.getWeatherAudio().setForecastAudioPlayError(true);
							}
							
							if (audioServiceController.getWeatherAudioListener() != null) {
								audioServiceController.getWeatherAudioListener().onAudioStopped();
								audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
							}
							result = true;
						}
						
					} else {
						// If was error, will continue play forecast audio
						if (stoppingContext == MediaPlayerService.STOP_ERROR) {
							// An error here is only recorded; continuePlayAudioWeather runs for
							// every stop context in this branch.
							audioServiceController.getWeatherAudio().setLeadAudioPlayError(true);
						}
						
						audioServiceController.continuePlayAudioWeather();
						result = true;
					}
				} else {
					LogFactory.get().e(AudioServiceController.class, "Incorrect audio weather state");
				}
				
			} else {
				LogFactory.get().e(AudioServiceController.class, "Can`t start weather audio, data is null");
			}
		}
		
		return result;
	}

}
