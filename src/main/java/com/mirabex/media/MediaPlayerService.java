/*
 * Wraps a single MediaPlayer. open() replaces whatever is held and prepares the new source
 * asynchronously, and start() plays it at once or marks it to start in onPrepared. Every change of
 * source goes through stop() or play(), so state, prepared and audio focus stay in step. Player
 * and focus callbacks are checked against the current player instance, so late events of a
 * released player are dropped. Each change is reported to one Listener with the context that was
 * current when it happened.
 */
package com.mirabex.media;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * The app's media engine: a bound service that plays one source at a time through
 * android.media.MediaPlayer and holds audio focus while it plays. Each source is given a context
 * (what it is for), and every event is reported to the listener with that context.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Extra of the buffering broadcasts: how many percent of the source are buffered.
     */
    public static final String BUFFER_PERCENT = "BUFFER_PERCENT";

    /**
     * STOPPED when nothing is held; BUFFERING while a started source waits to be prepared or has
     * run dry; PLAYING and PAUSED only after a successful play().
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_PAUSED = 3;

    /**
     * Why a source stopped: the user, its end, a loss of audio focus, an error, another source
     * took its place, the service went away.
     */
    public static final int STOP_USER = 0;
    public static final int STOP_END = 1;
    public static final int STOP_INTERRUPT = 2;
    public static final int STOP_ERROR = 3;
    public static final int STOP_REPLACED = 4;
    public static final int STOP_DESTROYED = 5;

    /**
     * Events. The value is the buffered percent for EVENT_BUFFER_PERCENT and the stopping context
     * for EVENT_STOP; EVENT_PREPARED tells that a loaded source can start.
     */
    public static final int EVENT_BUFFERING = 0;
    public static final int EVENT_BUFFER_PERCENT = 1;
    public static final int EVENT_START = 2;
    public static final int EVENT_STOP = 3;
    public static final int EVENT_PAUSE = 4;
    public static final int EVENT_RESUME = 5;
    public static final int EVENT_PREPARED = 6;

    private static final String TAG = "MediaPlayerService";

    public interface Listener {

        void onMediaEvent(int context, int event, int value, int progressInMillis);
    }

    public class LocalBinder extends Binder {

        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private Listener listener;
    private MediaPlayer player;
    private String source;
    /**
     * -1 means no source is held: stop() resets it and open() sets it, so callers can use it to
     * tell whether anything is held.
     */
    private int context = -1;
    private int state = STATE_STOPPED;
    /**
     * True only between onPrepared and stop(). It guards the calls the player allows only once
     * prepared: seek, position and duration.
     */
    private boolean prepared;
    /**
     * Set by start() on a source still preparing, so that onPrepared calls play(); open() clears
     * it so a new source waits for its own start.
     */
    private boolean startWhenPrepared;
    /**
     * Applied in onPrepared, where seeking becomes allowed; 0 means no seek.
     */
    private int startPosition;
    /**
     * Lets a focus gain resume only what a transient loss paused, never a user's pause.
     */
    private boolean pausedByFocusLoss;

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Requests focus for lasting playback; this service receives the changes in
        // onAudioFocusChange.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(this).build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Releases the player and focus and reports STOP_DESTROYED to the listener still set.
        stop(STOP_DESTROYED);
        super.onDestroy();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Loads a source (a URL or file path, or the name of an asset) for the given context in place
     * of the one held, without starting it; once started it plays from the given position.
     */
    public void open(int context, String source, boolean fromAssets, int positionInMillis) {
        // The previous source is reported stopped with STOP_REPLACED under its own context, before
        // this one's context is set.
        stop(STOP_REPLACED);
        this.context = context;
        this.source = source;
        startPosition = positionInMillis;
        startWhenPrepared = false;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnBufferingUpdateListener(this);
        try {
            if (fromAssets) {
                // Try-with-resources closes the descriptor after setDataSource, and on failure
                // too.
                try (AssetFileDescriptor descriptor = getAssets().openFd(source)) {
                    player.setDataSource(descriptor);
                }
            } else {
                player.setDataSource(source);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Can't open " + source, e);
            // The context is already the new one here, so the listener hears STOP_ERROR for the
            // source that failed to open.
            stop(STOP_ERROR);
        }
    }

    /**
     * Starts the loaded source, looping or not: at once when it is ready, else as soon as it is.
     */
    public void start(boolean looping) {
        // Also a no-op after stop(). A paused, prepared source passes and goes through
        // play(EVENT_START), not EVENT_RESUME.
        if (player == null || state == STATE_PLAYING) {
            return;
        }
        player.setLooping(looping);
        if (prepared) {
            play(EVENT_START);
        } else {
            startWhenPrepared = true;
            // Example: open then start on a stream gives EVENT_BUFFERING now, with zero progress,
            // and EVENT_START once onPrepared runs.
            state = STATE_BUFFERING;
            report(context, EVENT_BUFFERING, 0, 0);
        }
    }

    public void pause() {
        if (state == STATE_PLAYING) {
            // Only PLAYING passes the check, so a buffering source can't be paused.
            player.pause();
            state = STATE_PAUSED;
            report(context, EVENT_PAUSE, 0, getPosition());
        }
    }

    public void resume() {
        if (state == STATE_PAUSED) {
            play(EVENT_RESUME);
        }
    }

    /**
     * Stops and releases the source held, if any, and reports why it stopped.
     */
    public void stop(int stoppingContext) {
        if (player == null) {
            return;
        }
        int stoppedContext = context;
        // Read before release, while the player can still answer; 0 if it was never prepared.
        int progress = getPosition();
        player.release();
        player = null;
        source = null;
        context = -1;
        state = STATE_STOPPED;
        prepared = false;
        pausedByFocusLoss = false;
        // Focus is given up on every stop, whatever the reason.
        audioManager.abandonAudioFocusRequest(focusRequest);
        // Reported last, with the saved context, so the listener sees a stopped service and can
        // open another source from inside this call.
        report(stoppedContext, EVENT_STOP, stoppingContext, progress);
    }

    public void seekTo(int positionInMillis) {
        if (prepared) {
            player.seekTo(positionInMillis);
        }
    }

    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    /**
     * The context of the source held, or -1 when none is.
     */
    public int getContext() {
        return context;
    }

    public int getState() {
        return state;
    }

    public String getSource() {
        return source;
    }

    private void play(int event) {
        // Without focus nothing plays: the source is released and reported with STOP_INTERRUPT.
        if (audioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            stop(STOP_INTERRUPT);
            return;
        }
        player.start();
        state = STATE_PLAYING;
        // Any play, a user's resume included, clears the mark, so a later gain resumes nothing.
        pausedByFocusLoss = false;
        report(context, event, 0, getPosition());
    }

    private void report(int context, int event, int value, int progressInMillis) {
        if (listener != null) {
            listener.onMediaEvent(context, event, value, progressInMillis);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Drops events of a player that open() replaced before it got ready.
        if (mp != player) {
            return;
        }
        prepared = true;
        if (startPosition > 0) {
            // The seek comes before play() starts the player, so playback begins at the saved
            // position.
            mp.seekTo(startPosition);
        }
        report(context, EVENT_PREPARED, 0, 0);
        // Checked again because the EVENT_PREPARED report may have led the listener to open or
        // stop a source, releasing this player.
        if (mp == player && startWhenPrepared) {
            play(EVENT_START);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // A looping player doesn't complete, so only a single play ends here with STOP_END.
            stop(STOP_END);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Player error " + what + "/" + extra + " on " + source);
        if (mp == player) {
            stop(STOP_ERROR);
        }
        // Returning true tells MediaPlayer the error was handled, so it doesn't also call
        // onCompletion.
        return true;
    }

    /**
     * A source that runs dry while it plays reports buffering, and a start once it plays again.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (mp == player && what == MediaPlayer.MEDIA_INFO_BUFFERING_START && state == STATE_PLAYING) {
            state = STATE_BUFFERING;
            report(context, EVENT_BUFFERING, 0, getPosition());
        } else if (mp == player && what == MediaPlayer.MEDIA_INFO_BUFFERING_END && state == STATE_BUFFERING) {
            state = STATE_PLAYING;
            report(context, EVENT_START, 0, getPosition());
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mp == player) {
            // The percent as the player gives it, e.g. 40 when 40% is buffered; progress stays 0
            // until prepared.
            report(context, EVENT_BUFFER_PERCENT, percent, getPosition());
        }
    }

    /**
     * A short loss pauses a file that plays, and the gain resumes it. The stream, and anything on
     * a lasting loss, stops with the interrupt context.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (player == null) {
            return;
        }
        // resume() acts only on a source still PAUSED.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedByFocusLoss) {
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && context != 0) {
            if (state == STATE_PLAYING) {
                pausedByFocusLoss = true;
                pause();
            }
        } else if (focusChange < 0) {
            stop(STOP_INTERRUPT);
        }
    }
}
