/*
 * Holds the one binding to MediaPlayerService and decides what it plays. Each play first stops
 * what is held through replaceCurrent, then opens and starts the new source under a context code.
 * The service reports back through onMediaEvent, which routes each event to the filters of that
 * context. Those filters call the public methods here to move on, e.g. to the next step of the
 * radio sequence. Until the service is bound, calls that need it return early or answer as if
 * nothing plays, and isReadyAsync queues work.
 */
package com.mirabex.tunekast3.controllers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudio;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.mirabex.tunekast3.utils.weather.WeatherAudioService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds the media service and drives it: the radio's start sequence (preroll ad, breaking news,
 * stream), episodes with their preroll, the alarm and weather audio. The service's events go to
 * the filter of their context, which turns them into UI broadcasts and calls back here.
 */
@Singleton
public class AudioServiceController implements ObjectManager.ManagedObject, MediaPlayerService.Listener {

    /**
     * Context codes passed to the service; events come back with them, and each filter claims one
     * through getFilterContext.
     */
    private static final int CONTEXT_STREAM = 0;
    private static final int CONTEXT_EPISODE = 1;
    private static final int CONTEXT_AD = 2;
    private static final int CONTEXT_NEWS = 4;
    private static final int CONTEXT_WEATHER = 6;
    private static final int CONTEXT_ALARM = 7;

    /**
     * Values of EpisodeInfo.prerollRequest.
     */
    private static final int PREROLL_PLAYING = 4;
    private static final int EPISODE_PLAYING = 5;

    /**
     * Milliseconds between checks of the breaking-news UI.
     */
    private static final int BREAKING_NEWS_UI_PERIOD = 1000;

    private Context appContext;
    private boolean inited;
    private Handler handler;
    private AudioManager audioManager;
    private LocationProvider locationProvider;
    private List<MediaServiceFilter> filters;
    private MediaPlayerService service;
    /**
     * Queued by isReadyAsync before binding; run and cleared once connected.
     */
    private final List<Runnable> readyListeners = new ArrayList<Runnable>();

    private String streamUrl;
    private String prerollAdUrl;
    private String[] breakingNewsUrls;
    private String weatherBaseUrl;

    /**
     * The last broadcast action other than the stream's buffered percent.
     */
    private String currentUiState;
    private final StateController stateController = new StateController();
    private int breakingNewsIndex;
    /**
     * Set by callers and read through isRadioInterrupted, which also needs the radio stopped.
     */
    private boolean streamInterrupt;
    /**
     * streamStarted is true after the stream's last event was a start; streamDropped records that
     * buffering came while it was, so the next start counts as a reconnect.
     */
    private boolean streamStarted;
    private boolean streamDropped;

    /**
     * The empty id marks that no episode was given yet; changeEpisodeUrl tests it.
     */
    private EpisodeInfo episodeInfo = new EpisodeInfo("", "", "");
    private EpisodeInfo previousEpisodeInfo = episodeInfo;
    private final MediaServiceFacade mediaServiceFacade = new MediaServiceFacade();
    /**
     * Saved playback positions keyed by audio URL; a later play of that URL starts there.
     */
    private final Map<String, Integer> episodePositions = new HashMap<String, Integer>();

    private String alarmSource;
    private boolean alarmFromAssets;
    /**
     * Run once, on the alarm's EVENT_PREPARED.
     */
    private Runnable alarmOnLoaded;
    private float alarmVolume = 1f;

    private WeatherAudio weatherAudio;
    private WeatherAudioListener weatherAudioListener;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's LocalBinder, so the service object is used directly.
            service = ((MediaPlayerService.LocalBinder) binder).getService();
            service.setListener(AudioServiceController.this);
            // Each queued entry only posts to its caller's handler, so no caller's work runs
            // inside this loop.
            for (Runnable readyListener : readyListeners) {
                readyListener.run();
            }
            readyListeners.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Calls that check for a null service now act as if nothing plays.
            service = null;
        }
    };

    /**
     * While breaking news plays, keeps the radio views showing that it plays.
     */
    private final Runnable breakingNewsUiUpdate = new Runnable() {
        @Override
        public void run() {
            if (getRawAudioServiceContext() == CONTEXT_NEWS) {
                // Re-broadcasts PLAY_RADIO only when the UI state has drifted from it, and only
                // while the news plays rather than buffers.
                if (getRawAudioServiceState() == MediaPlayerService.STATE_PLAYING && !AudioUiController.PLAY_RADIO.equals(currentUiState)) {
                    updateUi(AudioUiController.PLAY_RADIO, null);
                }
                // Reposts only while the news context is held, so the cycle ends once another
                // source takes over.
                handler.postDelayed(this, BREAKING_NEWS_UI_PERIOD);
            }
        }
    };

    /**
     * Reads the settings: the stream, preroll ad, breaking-news and weather-audio URLs. Each is a
     * resource that a shared preference of the same name may override; an empty ad or news setting
     * skips its step.
     */
    @Override
    public void configure(Context context, Object parameter) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        streamUrl = settings.getString("stream_url", context.getString(R.string.stream_url));
        prerollAdUrl = settings.getString("preroll_ad_url", context.getString(R.string.preroll_ad_url));
        String news = settings.getString("breaking_news_urls", context.getString(R.string.breaking_news_urls)).trim();
        // Commas with any spaces around them split the list, e.g. "a.mp3 , b.mp3" gives two URLs;
        // a blank setting gives none.
        breakingNewsUrls = news.isEmpty() ? new String[0] : news.split("\\s*,\\s*");
        weatherBaseUrl = settings.getString("weather_base_url", context.getString(R.string.weather_base_url));
    }

    @Override
    public void initialize(Context context, int applicationLifespan) {
        // A later call, e.g. from another screen, leaves the first setup and binding in place.
        if (inited) {
            return;
        }
        appContext = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        locationProvider = new LocationProvider(appContext);
        MediaServiceRadioFilter radioFilter = new MediaServiceRadioFilter(this);
        radioFilter.setNielsenHelper(new NielsenHelper());
        // Each event goes to every filter of its context, in this order.
        filters = Arrays.asList(radioFilter, new MediaServiceEpisodeFilter(this), new MediaServiceAdBeforeStreamFilter(this),
                new MediaServiceBreakingNewsFilter(this), new MediaServiceWeatherAudioFilter(this), new MediaServiceAlarmIntroFilter(this));
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected follows
        // asynchronously.
        appContext.bindService(new Intent(appContext, MediaPlayerService.class), connection, Context.BIND_AUTO_CREATE);
        inited = true;
    }

    @Override
    public boolean isInitialized() {
        return inited;
    }

    @Override
    public void dispose() {
        if (inited) {
            inited = false;
            stopTimerForPeriodicallyBreakingNewsUIUpdate();
            if (service != null) {
                // The listener is cleared before unbinding, so no more events arrive here.
                service.setListener(null);
                service = null;
            }
            appContext.unbindService(connection);
        }
    }

    @Override
    public int getName() {
        return 1;
    }

    public Context getAppContext() {
        return appContext;
    }

    public void log(String message) {
        LogFactory.get().i(AudioServiceController.class, message);
    }

    public boolean getRawIsMediaServiceAvailable() {
        return service != null;
    }

    /**
     * Runs the listener on the handler once the media service is bound (at once if it is).
     */
    public void isReadyAsync(final Runnable readyListener, final Handler readyHandler) {
        Runnable post = new Runnable() {
            @Override
            public void run() {
                readyHandler.post(readyListener);
            }
        };
        if (service != null) {
            // Already bound: posts now rather than queueing.
            post.run();
        } else {
            readyListeners.add(post);
        }
    }

    /**
     * Broadcasts a UI action to the app and remembers it as the current UI state; the stream's
     * buffered percent is no state of its own.
     */
    public void updateUi(String action, Bundle extras) {
        if (!AudioUiController.BUFFERING_STREAM_PERCENT.equals(action)) {
            // So a buffered-percent update never hides e.g. PLAY_RADIO from getCurrentUiState.
            currentUiState = action;
        }
        // setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(action).setPackage(appContext.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        appContext.sendBroadcast(intent);
    }

    public String getCurrentUiState() {
        return currentUiState;
    }

    /**
     * Hands a media service event to the filter of its context. A stream that runs dry after it
     * started and then plays again is reported as reconnected, and one that stops on an error as a
     * stream error, before the filter's pause.
     */
    @Override
    public void onMediaEvent(int context, int event, int value, int progressInMillis) {
        // Prepared events reach no filter; only the alarm uses them, to run its onLoaded.
        if (event == MediaPlayerService.EVENT_PREPARED) {
            if (context == CONTEXT_ALARM && alarmOnLoaded != null) {
                Runnable onLoaded = alarmOnLoaded;
                // Cleared before it runs, so it runs once and may set up a new callback itself.
                alarmOnLoaded = null;
                onLoaded.run();
            }
            return;
        }
        boolean stream = context == CONTEXT_STREAM;
        for (MediaServiceFilter filter : filters) {
            if (filter.getFilterContext() != context) {
                continue;
            }
            boolean handled = false;
            if (event == MediaPlayerService.EVENT_BUFFERING) {
                // Example: the stream starts (streamStarted true), runs dry (streamDropped true),
                // then plays again, which sends RECONNECTED_STREAM before onStartClib. Buffering
                // before any start marks no drop.
                streamDropped = stream && streamStarted;
                handled = stream ? filter.onBufferingClib() : filter.onBufferingNative();
            } else if (event == MediaPlayerService.EVENT_BUFFER_PERCENT) {
                handled = stream ? filter.onStreamBuffering(value) : filter.onBufferingPercentNative(value);
            } else if (event == MediaPlayerService.EVENT_START) {
                if (stream && streamDropped) {
                    updateUi(AudioUiController.RECONNECTED_STREAM, null);
                }
                handled = stream ? filter.onStartClib() : filter.onStartNative();
                // Any non-stream start clears it, so a stream that follows an ad begins without a
                // drop.
                streamStarted = stream;
                streamDropped = false;
            } else if (event == MediaPlayerService.EVENT_STOP) {
                if (stream && value == MediaPlayerService.STOP_ERROR) {
                    updateUi(AudioUiController.STREAM_ERROR, null);
                }
                // Cleared on every stop, so the stream's next buffering is not taken for a drop.
                streamStarted = false;
                handled = stream ? filter.onStopClib(value) : filter.onStopNative(value, progressInMillis);
            } else if (event == MediaPlayerService.EVENT_PAUSE) {
                // Pause and resume use the Native methods for every context, the stream included.
                handled = filter.onPauseNative(progressInMillis);
            } else if (event == MediaPlayerService.EVENT_RESUME) {
                handled = filter.onResumeNative();
            }
            if (!handled) {
                // An unhandled event is only logged.
                log(filter.getName() + " left event " + event + " (" + value + ") unhandled");
            }
        }
    }

    // --------------------- Radio ---------------------

    public StateController getStateController() {
        return stateController;
    }

    /**
     * Plays the radio's start sequence from its beginning: the preroll ad, the breaking news, then
     * the stream.
     */
    public void playRadio() {
        resetStartSequence();
        runNextPlay();
    }

    public void resetStartSequence() {
        // Back to STEP_NONE, so runNextPlay starts at the preroll, or at the news when no ad URL
        // is set.
        stateController.step = StateController.STEP_NONE;
        stateController.audioAdPlayed = false;
        stateController.breakingNewsPlaying = false;
    }

    /**
     * Moves the start sequence on to its next step and plays it.
     */
    public void runNextPlay() {
        if (service == null) {
            return;
        }
        // Read before replaceCurrent, whose stop report reaches the filters, so the step chosen
        // rests on where the sequence stood before it.
        int step = stateController.step;
        replaceCurrent();
        // NONE with an ad URL plays the ad (PREROLL); NONE without one, or PREROLL, goes to NEWS;
        // NEWS or STREAM plays the stream, so calling again at STREAM replays it.
        if (step == StateController.STEP_NONE && !TextUtils.isEmpty(prerollAdUrl)) {
            stateController.step = StateController.STEP_PREROLL;
            stateController.setAudioAdPlayed(true);
            play(CONTEXT_AD, prerollAdUrl, 0);
        } else if (step <= StateController.STEP_PREROLL) {
            stateController.step = StateController.STEP_NEWS;
            // Each news step starts with the first URL.
            breakingNewsIndex = 0;
            playBreakingNews();
        } else {
            stateController.step = StateController.STEP_STREAM;
            play(CONTEXT_STREAM, streamUrl, 0);
        }
    }

    /**
     * Ends the preroll step; the sequence goes on only when continuePlay is true.
     */
    public void onPreRollAudioFinished(long finishedAt, boolean adPlayed, boolean continuePlay) {
        log("Preroll finished at " + finishedAt);
        stateController.setAudioAdPlayed(adPlayed);
        if (continuePlay) {
            runNextPlay();
        }
    }

    /**
     * Plays the next breaking-news item, or ends the step and goes on when none is left.
     */
    public void playBreakingNews() {
        if (breakingNewsIndex < breakingNewsUrls.length) {
            setBreakingNewsPlaying(true);
            // Post-increment leaves the index on the next item: with two URLs, calls one and two
            // play them and call three ends the step.
            play(CONTEXT_NEWS, breakingNewsUrls[breakingNewsIndex++], 0);
            // Removed first, so at most one update cycle is pending.
            handler.removeCallbacks(breakingNewsUiUpdate);
            handler.postDelayed(breakingNewsUiUpdate, BREAKING_NEWS_UI_PERIOD);
        } else {
            // No item left, or none configured: the step ends and runNextPlay moves on to the
            // stream.
            onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, true);
        }
    }

    /**
     * Ends the breaking-news step; the sequence goes on only when continuePlay is true.
     */
    public void onBreakingNewsFinishPlaying(long finishedAt, boolean playing, boolean continuePlay) {
        log("Breaking news finished at " + finishedAt);
        setBreakingNewsPlaying(playing);
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        if (continuePlay) {
            runNextPlay();
        }
    }

    public void setBreakingNewsPlaying(boolean playing) {
        stateController.breakingNewsPlaying = playing;
    }

    public void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
        if (handler != null) {
            handler.removeCallbacks(breakingNewsUiUpdate);
        }
    }

    /**
     * Stops the radio, whichever step of its start sequence plays.
     */
    public void pauseRadio() {
        // It stops rather than pauses, so the next playRadio starts the sequence over.
        if (isRadioContext()) {
            service.stop(MediaPlayerService.STOP_USER);
        }
    }

    public boolean isRadioPlaying() {
        return isRadioContext() && (isBuffering() || getRawAudioServiceState() == MediaPlayerService.STATE_PLAYING);
    }

    public boolean isBuffering() {
        return getRawAudioServiceState() == MediaPlayerService.STATE_BUFFERING;
    }

    public boolean isRadioStopped() {
        return !isRadioContext();
    }

    public boolean isRadioInterrupted() {
        return streamInterrupt && isRadioStopped();
    }

    public void setStreamInterrupt(boolean streamInterrupt) {
        this.streamInterrupt = streamInterrupt;
    }

    public boolean isStreamInterrupt() {
        return streamInterrupt;
    }

    /**
     * Whether an ad or breaking news of the start sequence plays, rather than the stream.
     */
    public boolean isPlayingNotRadio() {
        int context = getRawAudioServiceContext();
        return context == CONTEXT_AD || context == CONTEXT_NEWS;
    }

    public String getCurrentServiceUrl() {
        return service == null ? null : service.getSource();
    }

    private boolean isRadioContext() {
        int context = getRawAudioServiceContext();
        return context == CONTEXT_STREAM || context == CONTEXT_AD || context == CONTEXT_NEWS;
    }

    // --------------------- Episodes ---------------------

    /**
     * The first episode loaded is its own previous one, so that its stops by the service save its
     * position as later episodes' do.
     */
    public void changeEpisodeUrl(String episodeId, String episodeUrl, String prerollUrl) {
        EpisodeInfo changed = new EpisodeInfo(episodeId, episodeUrl, prerollUrl);
        // Otherwise the current episode becomes the previous one.
        previousEpisodeInfo = TextUtils.isEmpty(episodeInfo.episodeId) ? changed : episodeInfo;
        episodeInfo = changed;
    }

    public EpisodeInfo getEpisodeInfo() {
        return episodeInfo;
    }

    public EpisodeInfo getPreviousEpisodeInfo() {
        return previousEpisodeInfo;
    }

    public MediaServiceFacade getMediaServiceFacade() {
        return mediaServiceFacade;
    }

    /**
     * Resumes the episode when it is paused; else plays its preroll first, if it has one that has
     * not played, with the track of every episode view hidden, and then the episode from its
     * saved position.
     */
    public void playEpisode() {
        if (service == null) {
            return;
        }
        // Only a pause of this same episode, or of its preroll, is resumed; any other state starts
        // over below.
        if (isEpisodeSame() && getRawAudioServiceContext() == CONTEXT_EPISODE && getRawAudioServiceState() == MediaPlayerService.STATE_PAUSED) {
            service.resume();
            return;
        }
        replaceCurrent();
        String url = episodeInfo.audioUrl;
        int position = 0;
        // The preroll plays whenever the state isn't EPISODE_PLAYING, so going on to the episode
        // needs setPrerollRequest(EPISODE_PLAYING) first.
        if (episodeInfo.prerollRequest != EPISODE_PLAYING && !TextUtils.isEmpty(episodeInfo.prerollUrl)) {
            episodeInfo.prerollRequest = PREROLL_PLAYING;
            url = episodeInfo.prerollUrl;
            Bundle hideTrack = new Bundle();
            hideTrack.putBoolean(AudioUiController.EXTRA_EPISODE_HIDE_TRACK, true);
            // STOP_EPISODE with the hide-track extra goes to every episode view while the preroll
            // plays.
            updateUi(AudioUiController.STOP_EPISODE, hideTrack);
        } else {
            episodeInfo.prerollRequest = EPISODE_PLAYING;
            Integer saved = episodePositions.get(url);
            // A URL with no saved position starts at 0.
            position = saved == null ? 0 : saved;
        }
        play(CONTEXT_EPISODE, url, position);
        // Records what the service now holds, for isEpisodeSame and saveLastEpisodePosition.
        mediaServiceFacade.setEpisodeAudioUrl(url);
    }

    public void pauseEpisode() {
        if (getRawAudioServiceContext() == CONTEXT_EPISODE) {
            service.pause();
        }
    }

    public void stopEpisode() {
        if (getRawAudioServiceContext() == CONTEXT_EPISODE) {
            service.stop(MediaPlayerService.STOP_USER);
        }
    }

    public void seekPlayingPosition(int positionInMillis) {
        if (getRawAudioServiceContext() == CONTEXT_EPISODE) {
            service.seekTo(positionInMillis);
        }
    }

    public int getEpisodePosition() {
        // The service's own position, which is 0 until the source is prepared.
        return getRawAudioServiceContext() == CONTEXT_EPISODE ? service.getPosition() : 0;
    }

    public int getEpisodeDuration() {
        return getRawAudioServiceContext() == CONTEXT_EPISODE ? service.getDuration() : 0;
    }

    public boolean isEpisodePlaying() {
        return getRawAudioServiceContext() == CONTEXT_EPISODE
                && (isBuffering() || getRawAudioServiceState() == MediaPlayerService.STATE_PLAYING);
    }

    public boolean isEpisodeStopped() {
        return getRawAudioServiceContext() != CONTEXT_EPISODE;
    }

    /**
     * Whether the audio the service holds is the current episode or its preroll.
     */
    public boolean isEpisodeSame() {
        String held = mediaServiceFacade.getEpisodeAudioUrl();
        // An empty held URL means no episode audio has played yet.
        return !TextUtils.isEmpty(held) && (held.equals(episodeInfo.audioUrl) || held.equals(episodeInfo.prerollUrl));
    }

    public boolean isEpisodeAdComplete() {
        return TextUtils.isEmpty(episodeInfo.prerollUrl) || episodeInfo.prerollRequest == EPISODE_PLAYING;
    }

    /**
     * Saves the position of the audio the service holds; a later play of that audio starts there.
     */
    public void saveLastEpisodePosition(int positionInMillis) {
        // Keyed by the held URL, which can be the preroll's.
        episodePositions.put(mediaServiceFacade.getEpisodeAudioUrl(), positionInMillis);
    }

    public int getRawAudioServiceState() {
        return service == null ? MediaPlayerService.STATE_STOPPED : service.getState();
    }

    public int getRawAudioServiceContext() {
        return service == null ? -1 : service.getContext();
    }

    // --------------------- Volume ---------------------

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public int getVolumePercent() {
        // Integer math: volume 7 of a maximum of 15 gives 700 / 15 = 46.
        return getVolume() * 100 / getMaxVolume();
    }

    // --------------------- Alarm ---------------------

    /**
     * Loads the alarm sound, a file path or the name of an asset; onLoaded runs once it can play.
     */
    public void prepareAlarm(String alarmFileName, boolean fromAssets, Runnable onLoaded) {
        if (service == null) {
            return;
        }
        alarmSource = alarmFileName;
        alarmFromAssets = fromAssets;
        // Kept until the alarm's prepared event runs it.
        alarmOnLoaded = onLoaded;
        openAlarm();
    }

    public void setAlarmVolume(float value) {
        alarmVolume = value;
        // Stored for the next openAlarm, and applied now if the alarm is held.
        if (getRawAudioServiceContext() == CONTEXT_ALARM) {
            service.setVolume(value);
        }
    }

    /**
     * Plays the alarm once; at its end, or on an error, the radio plays.
     */
    public void playAlarmOnce() {
        playAlarm(false);
    }

    public void playAlarmLoop() {
        playAlarm(true);
    }

    public void stopPlayAlarm() {
        if (getRawAudioServiceContext() == CONTEXT_ALARM) {
            service.stop(MediaPlayerService.STOP_USER);
        }
    }

    /**
     * Releases the alarm; playing it does nothing until it is prepared again.
     */
    public void shutdownAlarm() {
        alarmSource = null;
        alarmOnLoaded = null;
        stopPlayAlarm();
    }

    public void continueAlarmIntro(boolean afterError) {
        log("Alarm intro over" + (afterError ? " with an error" : "") + ", the radio plays");
        // The radio sequence runs from its start, ad and news included.
        playRadio();
    }

    private void playAlarm(boolean looping) {
        // Does nothing before prepareAlarm or after shutdownAlarm.
        if (service == null || alarmSource == null) {
            return;
        }
        if (getRawAudioServiceContext() != CONTEXT_ALARM) {
            // Reopens the alarm if another source took over since it was prepared; start then
            // waits for that open to prepare.
            openAlarm();
        }
        // Starts at once if prepared, otherwise as soon as it is.
        service.start(looping);
    }

    private void openAlarm() {
        replaceCurrent();
        service.open(CONTEXT_ALARM, alarmSource, alarmFromAssets, 0);
        // Set after open, so it applies to the new player.
        service.setVolume(alarmVolume);
    }

    // --------------------- Weather ---------------------

    /**
     * Plays the weather audio for the current location: lead, forecast, then preroll. Each failure
     * goes to its listener method; the state to restore afterwards goes to the listener first.
     */
    public void startWeatherAudio(WeatherAudioListener listener) {
        weatherAudioListener = listener;
        LocationPair location = locationProvider.getLatestLocationPair();
        // With no known location only the listener hears of it, and whatever plays goes on.
        if (location == null) {
            listener.onFailReceiveLocation();
            return;
        }
        WeatherAudio audio;
        try {
            // A failed request returns before anything stops; only a received WeatherAudio
            // replaces the playing audio.
            audio = new WeatherAudioService(weatherBaseUrl).requestWeatherAudio(location);
        } catch (IOException e) {
            log("Weather service unreachable: " + e.getMessage());
            listener.onFailReceiveWeather();
            return;
        } catch (IllegalArgumentException e) {
            listener.onErrorFromService(e.getMessage());
            return;
        }
        // Read before replaceCurrent stops what plays: 0 for the radio, 1 for the episode, null
        // for neither, the values restoreCurrent takes.
        listener.setStoredAudioServiceState(isRadioPlaying() ? Integer.valueOf(CONTEXT_STREAM) : isEpisodePlaying() ? Integer.valueOf(CONTEXT_EPISODE) : null);
        replaceCurrent();
        // Set after replaceCurrent, which clears it.
        weatherAudio = audio;
        continuePlayAudioWeather();
    }

    public void continuePlayAudioWeather() {
        String url = weatherAudio.startNextAudio();
        // Null once every part has played, and then nothing more plays.
        if (url != null) {
            play(CONTEXT_WEATHER, url, 0);
        }
    }

    public WeatherAudio getWeatherAudio() {
        return weatherAudio;
    }

    public WeatherAudioListener getWeatherAudioListener() {
        return weatherAudioListener;
    }

    public boolean isWeatherAudioPlay() {
        return getRawAudioServiceContext() == CONTEXT_WEATHER;
    }

    /**
     * Plays again what played before the weather audio: the radio or the episode.
     */
    public void restoreCurrent(Object storedState) {
        // Integer.equals also copes with a null state, which restores nothing.
        if (Integer.valueOf(CONTEXT_STREAM).equals(storedState)) {
            playRadio();
        } else if (Integer.valueOf(CONTEXT_EPISODE).equals(storedState)) {
            playEpisode();
        }
    }

    /**
     * Stops what the service holds as replaced by another source, before the new one's state is
     * set; weather audio under way ends with it.
     */
    private void replaceCurrent() {
        weatherAudio = null;
        // The old source's filter hears EVENT_STOP with STOP_REPLACED.
        service.stop(MediaPlayerService.STOP_REPLACED);
    }

    private void play(int context, String url, int positionInMillis) {
        service.open(context, url, false, positionInMillis);
        // Started right after open, so the service reports buffering and plays once prepared.
        service.start(false);
    }

    /**
     * Which step of the radio's start sequence runs.
     */
    public static class StateController {

        static final int STEP_NONE = 0;
        static final int STEP_PREROLL = 1;
        static final int STEP_NEWS = 2;
        static final int STEP_STREAM = 3;

        private int step = STEP_NONE;
        private boolean audioAdPlayed;
        private boolean breakingNewsPlaying;

        public boolean isProcessingPreRollAudio() {
            // onPreRollAudioFinished can set audioAdPlayed false while the step stays at PREROLL.
            return step == STEP_PREROLL && audioAdPlayed;
        }

        public boolean isProcessingBreakingNews() {
            return step == STEP_NEWS && breakingNewsPlaying;
        }

        /**
         * Whether the preroll ad is in play.
         */
        public void setAudioAdPlayed(boolean audioAdPlayed) {
            this.audioAdPlayed = audioAdPlayed;
        }
    }

    /**
     * The episode to play: its id, audio and preroll URLs, and what its play has come to (0 none,
     * 4 the preroll plays, 5 the episode plays).
     */
    public static class EpisodeInfo {

        private final String episodeId;
        private final String audioUrl;
        private final String prerollUrl;
        private int prerollRequest;

        EpisodeInfo(String episodeId, String audioUrl, String prerollUrl) {
            this.episodeId = episodeId;
            this.audioUrl = audioUrl;
            this.prerollUrl = prerollUrl;
        }

        public String getEpisodeId() {
            return episodeId;
        }

        public int getPrerollRequest() {
            return prerollRequest;
        }

        public void setPrerollRequest(int prerollRequest) {
            this.prerollRequest = prerollRequest;
        }
    }

    /**
     * What the media service holds of the episodes: the audio URL it plays.
     */
    public static class MediaServiceFacade {

        /**
         * Empty until an episode plays, so isEpisodeSame is false until then.
         */
        private String episodeAudioUrl = "";

        public String getEpisodeAudioUrl() {
            return episodeAudioUrl;
        }

        public void setEpisodeAudioUrl(String episodeAudioUrl) {
            this.episodeAudioUrl = episodeAudioUrl;
        }
    }
}
