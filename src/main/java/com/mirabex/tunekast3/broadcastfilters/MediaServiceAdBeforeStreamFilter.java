/*
 * Turns the player events for audio played before the radio stream into UI updates and state
 * changes on the shared AudioServiceController. Start clears the stream-interrupt flag and shows
 * play. Stop first checks the state controller's pre-roll flag, then marks the ad as not played
 * and reports completion through onPreRollAudioFinished with the current elapsed-realtime time.
 * Pause reports completion the same way, and resume hands control to runNextPlay. Every handler
 * reads and writes only the controller; the class keeps no state of its own.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Filter of Ad Audio player events.
 * 
 */
public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter {
	
	public MediaServiceAdBeforeStreamFilter(AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public String getName() {
		return "AdBeforeStreamFilter";
	}
	
	@Override
	public int getFilterContext() {
		// Fixed context code for this filter; each filter in this package returns a different
		// value.
		return 2;
	}
	
	@Override
	public boolean onBufferingNative() {
		// Stays false when isPlayingNotRadio is false; then no buffering update is sent.
		boolean result = false;
		
		// Handled only while something other than the radio stream is playing.
		if (audioServiceController.isPlayingNotRadio()) {
			audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.BufferingRadio", null);
			result = true;
		}
		
		return result;
	}
	
	@Override
	public boolean onStartNative() {
		audioServiceController.setStreamInterrupt(false);
		audioServiceController.log("Start native: ad before stream");
		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PlayRadio", null);
		return true;
	}

	@Override
	public boolean onStopNative(int stoppingContext, int progressInMillis) {
		audioServiceController.log("Stop ad before stream");
		
		// When no pre-roll is being processed, a stop changes no state and sends no UI update, but
		// it still returns true.
		if (!audioServiceController.getStateController().isProcessingPreRollAudio()) {
			//Not started or beacuse finished
			audioServiceController.log("Stop preRoll, beacuse finished or Not started");
			return true;
		}
			
		// Done on every path below, including a normal end; the first flag of each
		// onPreRollAudioFinished call is false as well.
		audioServiceController.getStateController().setAudioAdPlayed(false);
		audioServiceController.log("Stopping Ad Audio....");
		
	    // Interrupt and user stops both show the paused UI and pass false as the last flag; only
	    // the interrupt also sets the stream-interrupt flag, which onStartNative clears again.
	    if (stoppingContext == MediaPlayerService.STOP_INTERRUPT) {
	    	audioServiceController.log("Ad Audio Stop by interupt");	    	
	    	audioServiceController.setStreamInterrupt(true);
	    	audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PauseRadio", null);
	    	audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(),
	    			false,
	    			false
	    	);
	    	
	    } else if (stoppingContext == MediaPlayerService.STOP_USER) {
	    	audioServiceController.log("Ad Audio Stop by user");
	    	audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PauseRadio", null);
	    	audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(),
	    			false,
	    			false
	    	);
	    	
	    } else if (stoppingContext == MediaPlayerService.STOP_END) {
	    	// End and error are handled alike: no UI update, and true as the last flag, unlike the
	    	// interrupt and user cases.
	    	audioServiceController.log("Ad Audio Stop by end");
	    	// Beacuse completed
	    	audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(),
	    			false,
	    			true
	    	);
	    	
	    } else if (stoppingContext == MediaPlayerService.STOP_ERROR) {
	    	audioServiceController.log("Ad Audio Stop by error");
	    	audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(),
	    			false,
	    			true
	    	);
	    	
	    } else {
	    	// An unknown context only logs; the played flag has already been cleared above.
	    	audioServiceController.log("Stop preRoll, stop context - unknown");
	    }
		
		return true;
	}
	
	@Override
	public boolean onPauseNative(int progressInMillis) {
		// A pause ends the pre-roll the same way as a user stop, with the paused UI and false for
		// both flags.
		audioServiceController.log("Paused ad before strea - call finished");
		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PauseRadio", null);
		audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(),
    			false,
    			false
    	);
		
		return true;
	}

	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: ad before stream - call next");
		// Resume does not continue the ad; the controller picks the next item to play.
		audioServiceController.runNextPlay();
		return true;
	}
	
}
