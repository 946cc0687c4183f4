/*
 * Handles the player events of breaking news audio, driving UI updates and playback steps through
 * the shared AudioServiceController. Start clears the stream-interrupt flag, shows play and marks
 * the news as playing. Stop first checks the state controller's breaking-news flag; for each known
 * context it then halts the periodic news UI timer and either reports completion through
 * onBreakingNewsFinishPlaying or asks playBreakingNews for the next item. Pause reports completion
 * like a user stop, and resume hands control to runNextPlay.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Filter of Breaking new audio player events.
 * 
 */
public class MediaServiceBreakingNewsFilter extends MediaServiceFilter {

	public MediaServiceBreakingNewsFilter(AudioServiceController audioServiceController) {
		super(audioServiceController);
	}
	
	@Override
	public String getName() {
		return "BreakingNewsFilter";
	}
	
	@Override
	public int getFilterContext() {
		return 4;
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
		audioServiceController.log("Start native: breaking news");
		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PlayRadio", null);
		audioServiceController.setBreakingNewsPlaying(true);
		return true;	
	}

	@Override
	public boolean onStopNative(int stoppingContext, int progressInMillis) {
		audioServiceController.log("Stop breaking news");
		
		// Once the news is no longer being processed, a stop only logs and returns true, with no
		// timer or UI change.
		if (!audioServiceController.getStateController().isProcessingBreakingNews()) {
			//Beacuse finished
			audioServiceController.log("Stop breaking news, beacuse finished");
			return true;
		}
			
		audioServiceController.log("Stopping news....");
		
	    // Every known context below stops the periodic UI timer first, so it does not go on
	    // updating after the news stops. Interrupt and user stops pass the same false, false
	    // flags; only the interrupt also sets the stream-interrupt flag, which onStartNative
	    // clears on the next start.
	    if (stoppingContext == MediaPlayerService.STOP_INTERRUPT) {
	    	audioServiceController.log("Stop news by interupt");
            audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
	    	audioServiceController.setStreamInterrupt(true);
	    	audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PauseRadio", null);
	    	audioServiceController.setBreakingNewsPlaying(true);
	    	audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(),
	    			false,
	    			false);
	    	
	    } else if (stoppingContext == MediaPlayerService.STOP_USER) {	    				
	    	audioServiceController.log("Stop news by User");
            audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
	    	audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PauseRadio", null);
	    	audioServiceController.setBreakingNewsPlaying(true);
	    	audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(),
	    			false,
	    			false);
	    	
	    } else if (stoppingContext == MediaPlayerService.STOP_END) {
	    	// Finished normal.
	    	audioServiceController.log("Stop news by end");
            // A normal end and an error both move on through playBreakingNews instead of reporting
            // completion; only the end path sets the playing flag first.
            audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
	    	audioServiceController.setBreakingNewsPlaying(true);
	    	audioServiceController.playBreakingNews();
	    	
	    } else if (stoppingContext == MediaPlayerService.STOP_ERROR) {	    	
	    	// Finished, player error.
	    	audioServiceController.log("Stop news by error - play");
            audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
	    	audioServiceController.playBreakingNews();
	    	
	    } else {
	    	// An unknown context only logs; the timer and the UI are left as they are.
	    	audioServiceController.log("Stop news, stop context - unknown");
	    }
		
		return true;
	}
	
	@Override
	public boolean onPauseNative(int progressInMillis) {
		audioServiceController.log("Paused breaking news - call finished");
		audioServiceController.updateUi("com.mirabex.WFFHFMAudioUiController.PauseRadio", null);

    	// Reports completion with the same flags as a user stop, after showing the paused UI.
    	audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(),
    			false,
    			false
    	);
		
		return true;
	}

	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: breaking news - call next");
		// Resume does not continue the news item; the controller picks the next item to play.
		audioServiceController.runNextPlay();
		return true;
	}
	
}
