/*
 * Turns episode player events into UI updates and playback decisions on the shared
 * AudioServiceController. The episode info's preroll-request value steers the flow: a stop while
 * it is 4 sets it to 5, saves the position and calls playEpisode. Pause and interrupting stops
 * save the position only when the value is 5. For stops that interrupt, replace or destroy
 * playback, the current and previous episode ids decide whose value gates the save.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Filter of episode audio player events.
 * 
 */
public class MediaServiceEpisodeFilter extends MediaServiceFilter {
	
	public MediaServiceEpisodeFilter(AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public String getName() {
		return "EpisodeFilter";
	}

	@Override
	public int getFilterContext() {
		return 1;
	}

	@Override
	public boolean onBufferingNative() {
		boolean result = false;
		
		// The opposite test to the ad and news filters: this filter returns true for buffering
		// only when isPlayingNotRadio is false.
		if (!audioServiceController.isPlayingNotRadio()) {
			audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.BufferingEpisode", null);
			result = true;
		}
		
		return result;
	}
	
	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: episode");
		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.ResumeEpisode", null);
		return true;
	}
	
	@Override
	public boolean onBufferingPercentNative(int bufferPercent) {
		boolean result = false;
		
		if (audioServiceController.isEpisodePlaying()) {
			// The percent goes to the UI unchanged, in a Bundle under the BUFFER_PERCENT key; when
			// no episode is playing nothing is sent and false is returned.
			Bundle extra = new Bundle();
			extra.putInt(MediaPlayerService.BUFFER_PERCENT, bufferPercent);
			audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.BufferingEpisodePercent", extra);
			result = true;
		}
		
		return result;
	}

	@Override
	public boolean onPauseNative(int progressInMillis) {
		
		// Saves the position only when the value is 5; for any other value, such as 4, a pause
		// saves nothing.
		if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
			// Pause episode and save pos.
			audioServiceController.saveLastEpisodePosition(progressInMillis);
		}
		
		audioServiceController.log("Paused episode");
		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PauseEpisode", null);
		return true;
	}

	@Override
	public boolean onStartNative() {
		audioServiceController.log("Start native: play file");
		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PlayEpisode", null);
		return true;
	}

	@Override
	public boolean onStopNative(int stoppingContext, int progressInMillis) {
		// Sent without extras for every context; the preroll branch below sends it again with
		// EPISODE_HIDE_TRACK set to false.
		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.StoppedEpisode", null);
		audioServiceController.log("Stop episode");
		
		if (stoppingContext == MediaPlayerService.STOP_END ||
			stoppingContext == MediaPlayerService.STOP_USER ||
			stoppingContext == MediaPlayerService.STOP_ERROR) {
			// Stopped by end, by user or by error.
			audioServiceController.log("Stop episode: no interupt, mabe preroll finished?");
			
			// Example: a value of 4 when a user, end or error stop arrives becomes 5, the position
			// is saved and playEpisode runs. Setting 5 first means the next such stop takes the
			// else branch instead of starting the episode again.
			if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 4) {
				// Preroll stopped, run play episode.
				audioServiceController.getEpisodeInfo().setPrerollRequest(5);
				audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");
				audioServiceController.saveLastEpisodePosition(progressInMillis);
				Bundle episodeStop = new Bundle();
				episodeStop.putBoolean("EPISODE_HIDE_TRACK", false);
				audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.StoppedEpisode", episodeStop);
				audioServiceController.playEpisode();
				
			} else {
				// With 5 or 0 the episode URL is cleared, and runNextPlay runs only if the stream
				// was interrupted earlier; any other value leaves the URL in place and only logs.
				if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5 ||
                        audioServiceController.getEpisodeInfo().getPrerollRequest() == 0) {
					// Clear the episode audio URL
					audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");
					
					if (audioServiceController.isStreamInterrupt()) {
						// If was interupt, restart audio
						audioServiceController.log("Stop episode: and call next play");
						audioServiceController.runNextPlay();
					} else {
						// Next play only by user action.
						audioServiceController.log("Stop episode: and call next play");
					}
				}
				
				audioServiceController.log("Stop episode: no, wait user action.");	
			}
			
		} else if (stoppingContext == MediaPlayerService.STOP_INTERRUPT ||
				   stoppingContext == MediaPlayerService.STOP_REPLACED || 
				   stoppingContext == MediaPlayerService.STOP_DESTROYED) {
			// Was interupted. Save episode position.
			audioServiceController.log("Stop episode: stop context = " + stoppingContext);
			// Both ids must be non-empty; if either is empty, these contexts save no position.
			String nowPlayingEpisodeId = audioServiceController.getEpisodeInfo().getEpisodeId();
			String previousEpisodeId = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();
			
			if (!TextUtils.isEmpty(nowPlayingEpisodeId) && !TextUtils.isEmpty(previousEpisodeId)) {
				// Ids are compared ignoring case. With the same id the current episode's value
				// gates the save; with different ids the previous episode's value does, but the
				// progress passed in is the same.
				if (nowPlayingEpisodeId.equalsIgnoreCase(previousEpisodeId)) {
					audioServiceController.log("Stop episode: episode was interupted stop context = " + stoppingContext);
					
					if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
						audioServiceController.saveLastEpisodePosition(progressInMillis);						
					}
					
				} else {
					audioServiceController.log("Stop episode: episode was changed stop context = " + stoppingContext);
					
					if (audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == 5) {
						audioServiceController.saveLastEpisodePosition(progressInMillis);
					}
				}
			}
			
		} else {
			// Any other context only logs, and the method still returns true.
			audioServiceController.log("Stop episode: unknown stop context = " + stoppingContext);
		}
		
		return true;
	}
	
}
