/*
 * Connects an audio service controller to on-screen player views: radio (stream) views and episode
 * views are each wrapped in a ViewContainer and kept in two maps keyed by their ViewGroup. A
 * broadcast receiver, registered in initialize, turns service actions into UI updates across every
 * registered container: play, pause and buffering visuals, buffer percentages, and error dialogs.
 * Clicks, touches and seek-bar drags go the other way, as calls on audioServiceController. Several
 * java.util.Timer instances tick on background threads and post their work through handlerWrapper
 * to the main looper. initialize must run before views are added, because appContext and
 * handlerWrapper are set there; dispose unregisters the receiver, clears both maps and cancels the
 * timers.
 */
package com.mirabex.tunekast3.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@Singleton
public class AudioUiController implements ClosableEntity, ObjectManager.ManagedObject {
    /**
     * Each action string is used twice: as a broadcast action matched in audioServiceReceiver and
     * listed in getIntentFilter, and, for the PLAY, PAUSE, STOP, RESUME and BUFFERING names, as
     * the command argument passed to updateRadioUi and updateEpisodeUi.
     */
    public static final String BUFFERING_EPISODE = "com.mirabex.WFFHFMAudioUiController.BufferingEpisode";
    public static final String BUFFERING_EPISODE_PERCENT = "com.mirabex.WFFHFMAudioUiController.BufferingEpisodePercent";
    public static final String BUFFERING_RADIO = "com.mirabex.WFFHFMAudioUiController.BufferingRadio";
    public static final String PLAY_EPISODE = "com.mirabex.WFFHFMAudioUiController.PlayEpisode";
    public static final String PLAY_RADIO = "com.mirabex.WFFHFMAudioUiController.PlayRadio";
    public static final String PAUSE_EPISODE = "com.mirabex.WFFHFMAudioUiController.PauseEpisode";
    public static final String PAUSE_RADIO = "com.mirabex.WFFHFMAudioUiController.PauseRadio";
    public static final String RESUME_EPISODE = "com.mirabex.WFFHFMAudioUiController.ResumeEpisode";
    public static final String EPISODE_INFO = "com.mirabex.WFFHFMAudioUiController.EpisodeInfo";
    public static final String STOP_EPISODE = "com.mirabex.WFFHFMAudioUiController.StoppedEpisode";
    public static final String STREAM_ERROR = "com.mirabex.WFFHFMAudioUiController.StreamError";
    public static final String RECONNECTED_STREAM = "com.mirabex.WFFHFMAudioUiController.ReconnectedStream";
    public static final String BUFFERING_STREAM_PERCENT = "com.mirabex.WFFHFMAudioUiController.BufferingStreamPercent";

    /**
     * Boolean extra read by updateEpisodeUi only on pause or stop. True hides the time labels and
     * disables the seek bar and skip buttons, false shows and enables them, and a missing bundle
     * leaves them as they are.
     */
    public static final String EXTRA_EPISODE_HIDE_TRACK = "EPISODE_HIDE_TRACK";

    /**
     * Period in milliseconds of positionTimer, which copies the service's episode position into
     * every episode seek bar.
     */
    private static final int TIMER_PERIOD = 1000;

    /**
     * Period in milliseconds of countingTimer. Each tick moves currentPosition by currentDelta
     * (plus or minus 30000), so holding a skip button previews a 30-second jump per second.
     */
    private static final int COUNTING_TIMER_PERIOD = 1000;
    // --------------------- Fields ---------------------

    @Inject
    private AudioServiceController audioServiceController;
    @Inject
    private StorageDAO storageDAO;
    @Inject
    private UiCalculations uiCalculations;
    @Inject
    private ImageLoader imageLoader;

    /**
     * Created in initialize on the main looper. Every timer callback posts through it so that
     * views are only touched on the UI thread.
     */
    private HandlerWrapper handlerWrapper;
    private Context appContext;

    /**
     * Reported by isClosed(); it is set to false by initialize and to true by dispose.
     */
    private boolean isClosed;
    /**
     * True while a skip button is held, so that the position timer does not overwrite the
     * previewed position. It is read and written only while holding the lock on this controller.
     */
    private boolean stopAutoRefreshSeekBar = false;
    /**
     * Makes initialize and dispose run their bodies at most once per cycle; dispose clears it so
     * the controller can be initialized again.
     */
    private boolean inited = false;

    /**
     * One-shot timer that closes the volume menu 5 seconds after it opens or after the volume bar
     * is released.
     */
    private Timer closeVolumeMenuTimer;
    /**
     * Repeating 500 ms timer that keeps volume bars and labels in step with the service volume; it
     * runs from initialize until dispose.
     */
    private Timer audioUpdateTimer;

    /**
     * -1 means not muted through this controller. Any other value is the volume to restore when
     * mute is toggled off. Dragging the volume bar by hand resets it to -1.
     */
    private int beforeMuteSoundLevel = -1;

    /**
     * Repeating timer started on PLAY_EPISODE and cancelled on STOP_EPISODE or dispose.
     */
    private Timer positionTimer;

    /**
     * Repeating timer that runs only while a skip button is held down.
     */
    private Timer countingTimer;
    /**
     * Signed skip step in milliseconds for the button being held: +30000 for forward, -30000 for
     * rewind.
     */
    private int currentDelta;
    /**
     * Previewed position in milliseconds during a hold. It starts at the service position and is
     * sent to the service as a seek when the button is released.
     */
    private int currentPosition;
    /**
     * Set by addEpisodePlayerView from its isLocal argument and read by tryToSeekOn.
     */
    private boolean isLocal = false;
    /**
     * Holds the last buffer percent received while an episode was playing. It is a percent as sent
     * by the service, not a position in milliseconds.
     */
    private volatile int maxAllowedPosition;

    /**
     * Registered radio and episode player views. Adds, removes and the update methods hold the
     * lock on this controller while touching them.
     */
    private Map<ViewGroup, ViewContainer> radioViewContainers = new HashMap<ViewGroup, ViewContainer>();
    private Map<ViewGroup, ViewContainer> episodeViewContainers = new HashMap<ViewGroup, ViewContainer>();

    /**
     * Guarded by messageBoxLocker. While true, showErrorMessage ignores new messages; it is
     * cleared when a shown dialog is cancelled.
     */
    private boolean isMessageShowing = false;
    private Object messageBoxLocker = new Object();

    /**
     * Runs each received action through an if-else chain. Radio and episode views are kept
     * mutually exclusive: when one source is shown playing or buffering, the other is switched to
     * its paused look.
     */
    private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {

        // --------------------- Overridden methods ---------------------
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Plain equals here, while the other branches use equalsIgnoreCase; the registered
            // action names only match exactly anyway.
            if (BUFFERING_RADIO.equals(intentAction)) {
                updateRadioUi(BUFFERING_RADIO);
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (BUFFERING_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(BUFFERING_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            } else if (BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(intentAction) && audioServiceController.isEpisodePlaying()) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    int percent = bundle.getInt(MediaPlayerService.BUFFER_PERCENT);
                    maxAllowedPosition = percent;
                    // The percent is scaled against each seek bar's max in updateProgressBuffer.
                    // For example, 40 on a 300000 ms bar gives a secondary progress of 120000.
                    updateProgressBuffer(percent);
                }
            } else if (BUFFERING_STREAM_PERCENT.equalsIgnoreCase(intentAction)) {
                // A missing extra reads as 0; updateStreamProgress clamps the value to 0..100.
                int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
                updateStreamProgress(percent);
            } else if (PLAY_RADIO.equalsIgnoreCase(intentAction)) {
                updateRadioUi(PLAY_RADIO);
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (PAUSE_RADIO.equalsIgnoreCase(intentAction)) {
                // Pausing the radio also zeroes every episode bar and label, not just the radio
                // views.
                resetEpisodeProgress();
                updateRadioUi(PAUSE_RADIO);
            } else if (PLAY_EPISODE.equalsIgnoreCase(intentAction)) {
                // The position timer is restarted, and the seek bar max and labels are taken from
                // the service before the icons switch, so the first tick lands on a bar with the
                // right range.
                startPositionTimer();
                initializeEpisodeInfoIndicators();
                updateEpisodeUi(PLAY_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            } else if (RESUME_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(RESUME_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            } else if (PAUSE_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (STOP_EPISODE.equalsIgnoreCase(intentAction)) {
                // The timer is cancelled before the reset, so later ticks do not write positions
                // into bars whose max has just been set to 0.
                stopPositionTimer();
                resetEpisodeProgress();
                updateEpisodeUi(STOP_EPISODE, intent.getExtras());
            } else if (RECONNECTED_STREAM.equalsIgnoreCase(intentAction)) {
                // A reconnect notice and a stream error both use the same single-dialog path, so
                // whichever arrives first blocks the other until it is dismissed.
                showErrorMessage(appContext.getString(R.string.stream_reconnected));
            } else if (STREAM_ERROR.equalsIgnoreCase(intentAction)) {
                showErrorMessage(appContext.getString(R.string.stream_error));
            }
        }
    };

    @Override
    public void configure(Context context, Object parameter) {
        // Configuration is passed straight to the controller and is not guarded by the inited
        // flag.
        audioServiceController.configure(context, parameter);
    }

    @Override
    public void initialize(Context injectedContext, int applicationLifespan) {
        // Repeat calls are ignored until dispose. Only the application context is kept, so no
        // activity is held by this singleton.
        if (!inited) {
            this.appContext = injectedContext.getApplicationContext();
            isClosed = false;

            // initialize components
            audioServiceController.initialize(appContext, applicationLifespan);

            // Binding the handler to the main looper lets the timer threads hand their view
            // updates to the UI thread.
            handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), this);
            audioServiceReceiver.registerReceiver(appContext, getIntentFilter());

            // The volume poll starts before any view is registered; until then it iterates over an
            // empty map.
            startVolumeUpdateTimer();

            inited = true;
        }
    }

    /**
     * Rebuilds the radio views from the controller's current state instead of waiting for a
     * broadcast. Playing while buffering shows the spinner, playing otherwise shows the play
     * layout, and anything else shows paused. Episode views are not touched.
     */
    public void updateViewAfterResume() {
        if (audioServiceController.isRadioPlaying()) {
            if (audioServiceController.isBuffering()) {
                updateRadioUi(BUFFERING_RADIO);
            } else {
                updateRadioUi(PLAY_RADIO);
            }
        } else {
            updateRadioUi(PAUSE_RADIO);
        }
    }

    @Override
    public boolean isInitialized() {
        return inited;
    }

    @Override
    public void dispose() {
        // inited is cleared first, so a later initialize rebuilds everything. The receiver is
        // unregistered and both maps are cleared before the timers are cancelled.
        if (inited) {
            inited = false;
            audioServiceController.dispose();
            isClosed = true;
            handlerWrapper.dispose();
            audioServiceReceiver.unregisterReceiver(appContext);
            radioViewContainers.clear();
            episodeViewContainers.clear();

            cancelVolumeUpdateTimer();
            cancelCloseVolumeMenuTimer();

            stopCountingTimer();

            stopPositionTimer();
        }
    }

    public void onPlayRadio() {
        audioServiceController.playRadio();
    }

    public void onPauseRadio() {
        audioServiceController.pauseRadio();
    }

    public void onPlayEpisode() {
        audioServiceController.playEpisode();
    }

    /**
     * Alarm calls pass straight through. onLoaded is handed to the controller, which decides when
     * to run it.
     */
    public void prepareAlarm(String alarmFileName, boolean fromAssets, Runnable onLoaded) {
        audioServiceController.prepareAlarm(alarmFileName, fromAssets, onLoaded);
    }

    public void setAlarmVolume(float value) {
        audioServiceController.setAlarmVolume(value);
    }


    public void playAlarmOnce() {
        audioServiceController.playAlarmOnce();
    }

    public void playAlarmLoop() {
        audioServiceController.playAlarmLoop();
    }

    public void stopPlayAlarm() {
        audioServiceController.stopPlayAlarm();
    }

    public void shutdownAlarm() {
        audioServiceController.shutdownAlarm();
    }

    /**
     * The URL is switched before play, so playEpisode starts this episode rather than the one
     * previously loaded.
     */
    public void onPlayEpisode(String episodeId, String episodeUrl, String prerollUrl) {
        audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, prerollUrl);

        audioServiceController.playEpisode();
    }

    public void onPauseEpisode() {
        audioServiceController.pauseEpisode();
    }

    /**
     * A container is built for the view, wiring its buttons, volume bar and sizes. rootLayout
     * supplies the volume menu views that lie outside the player view. Adding the same view again
     * replaces its old container.
     */
    public void addRadioPlayerView(ViewGroup view, ViewGroup rootLayout) {
        synchronized (this) {
            radioViewContainers.put(view, createStreamViewContainer(view, rootLayout));
        }
    }

    /**
     * An unknown or null view is only logged; nothing else changes.
     */
    public void removeRadioPlayerView(ViewGroup view) {
        synchronized (this) {
            if (radioViewContainers != null) {
                // remove this view
                ViewContainer removedContainer = radioViewContainers.get(view);
                if (removedContainer != null) {
                    radioViewContainers.remove(view);
                } else {
                    LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + (view == null ? "null" : view.toString()));
                }
            }
        }
    }

    /**
     * Chooses how to wire an episode view from the service's raw state and context. Example: the
     * service is playing in episode context with URL "A" and episodeUrl is "a". The URLs match, so
     * a current-episode container is built and the views are switched to PLAY_EPISODE. With a
     * different URL, the view gets an 'other' container with isPlay true. In any non-episode
     * context, the service's episode URL is switched to this one straight away, without starting
     * playback. In every path, the track controls are disabled while the controller reports the ad
     * as incomplete.
     */
    public ViewContainer addEpisodePlayerView(ViewGroup viewToAdd, String episodeId, String episodeUrl, String prerollUrl, boolean isLocal) {
        this.isLocal = isLocal;

        ViewContainer result = null;
        String playingUrl = audioServiceController.getMediaServiceFacade().getEpisodeAudioUrl();
        int rawState = audioServiceController.getRawAudioServiceState();
        int rawContext = audioServiceController.getRawAudioServiceContext();

        // raw states: 1 - playing, 2 - buffering, 3 - paused; raw context 1 - episode
        boolean willPlay = rawState == MediaPlayerService.STATE_PLAYING || rawState == MediaPlayerService.STATE_BUFFERING;
        boolean willPause = rawState == MediaPlayerService.STATE_PAUSED;
        boolean isEpisodeState = rawContext == 1;
        // A view counts as the currently loaded episode only when the service's episode audio URL
        // equals episodeUrl, ignoring case. If either value is empty, the view is treated as
        // another episode.
        boolean playingEqualToUrl = !TextUtils.isEmpty(playingUrl) && !TextUtils.isEmpty(episodeUrl) && playingUrl.equalsIgnoreCase(episodeUrl);

        // Every branch puts the new container into episodeViewContainers before updating the UI,
        // so the update loops also reach this view.
        if (isEpisodeState) {
            if (willPlay) {
                if (playingEqualToUrl) {
                    // The buffering state shows the spinner; playing shows the pause icon.
                    String command = null;
                    if (rawState == MediaPlayerService.STATE_BUFFERING) {
                        command = BUFFERING_EPISODE;
                    } else {
                        command = PLAY_EPISODE;
                    }
                    result = createEpisodeViewContainerForCurrent(viewToAdd);
                    episodeViewContainers.put(viewToAdd, result);

                    // Runs after the container is registered, so the new view is included among
                    // those whose time labels and seek/skip controls are hidden and disabled.
                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }

                    // The info bundle is null, so updateEpisodeUi leaves the track state alone and
                    // the hide above stays in effect.
                    updateEpisodeUi(command, null);
                } else {
                    // A different episode is loaded in the service. This view gets a play button
                    // that takes over playback, and its seek and skip controls are emptied.
                    result = createEpisodeViewContainerForOther(viewToAdd, true, episodeId, episodeUrl, prerollUrl);
                    episodeViewContainers.put(viewToAdd, result);

                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                }
            } else if (willPause) {
                if (playingEqualToUrl) {
                    result = createEpisodeViewContainerForCurrent(viewToAdd);
                    episodeViewContainers.put(viewToAdd, result);

                    updateEpisodeUi(PAUSE_EPISODE, null);
                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                } else {
                    result = createEpisodeViewContainerForOther(viewToAdd, false, episodeId, episodeUrl, prerollUrl);
                    episodeViewContainers.put(viewToAdd, result);

                    if (!audioServiceController.isEpisodeAdComplete()) {
                        episodeChangePlayerTrackState(false);
                    }
                }
            } else {
                // Episode context but neither playing, buffering nor paused: the view is still
                // wired as 'other', with isPlay false.
                result = createEpisodeViewContainerForOther(viewToAdd, false, episodeId, episodeUrl, prerollUrl);
                episodeViewContainers.put(viewToAdd, result);

                if (!audioServiceController.isEpisodeAdComplete()) {
                    episodeChangePlayerTrackState(false);
                }
            }
        } else {
            // The controller's episode is switched here only when the service is not in episode
            // context, so an episode in progress is never replaced just by opening a view.
            audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, prerollUrl);
            synchronized (this) {
                result = createEpisodeViewContainer(viewToAdd);
                episodeViewContainers.put(viewToAdd, result);

                if (!audioServiceController.isEpisodeAdComplete()) {
                    episodeChangePlayerTrackState(false);
                }
            }
        }
        return result;
    }

    /**
     * An unknown or null view is only logged.
     */
    public void removeEpisodePlayerView(ViewGroup view) {
        synchronized (this) {
            if (episodeViewContainers != null) {
                ViewContainer removedContainer = episodeViewContainers.get(view);
                if (removedContainer != null) {
                    episodeViewContainers.remove(view);
                } else {
                    LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + (view == null ? "null" : view.toString()));
                }
            }
        }
    }

    /**
     * Resumes the radio only if the controller reports it as interrupted; otherwise nothing
     * happens.
     */
    public void playInterruptedRadio() {
        if (audioServiceController.isRadioInterrupted()) {
            onPlayRadio();
        }
    }

    public boolean isRadioStopped() {
        return audioServiceController.isRadioStopped();
    }

    public boolean isEpisodeStopped() {
        return audioServiceController.isEpisodeStopped();
    }

    public int getRawAudioServiceState() {
        return audioServiceController.getRawAudioServiceState();
    }

    public void stopEpisode() {
        audioServiceController.stopEpisode();
    }

    /**
     * Shows the radio buffering state on all radio views without asking the service.
     */
    public void displayRadioWaiting() {
        updateRadioUi(BUFFERING_RADIO);
    }

    public void displayRadioStopped() {
        updateRadioUi(PAUSE_RADIO);
    }

    /**
     * rootLayout is final so that the volume menu listeners created in initializeStreamButton can
     * capture it.
     */
    private ViewContainer createStreamViewContainer(View viewGroup, final ViewGroup rootLayout) {
        ViewContainer container = new ViewContainer(viewGroup);
        initializeStreamButton(container, rootLayout);
        initializeVolumeBar(container);
        return container;
    }

    /**
     * Full controls for the episode the service already has loaded. The seek bar is filled from
     * the service's current duration and position.
     */
    private ViewContainer createEpisodeViewContainerForCurrent(ViewGroup viewGroup) {
        ViewContainer container = new ViewContainer(viewGroup);
        initializeEpisodePlayButtonForCurrent(container);
        initializeEpisodeForwardButton(container);
        initializeEpisodeBackButton(container);
        initializeEpisodeProgressBarForCurrent(container);
        return container;
    }

    /**
     * resetEpisodeProgress runs before the caller puts this container into the map, so it zeroes
     * the views already registered, not this one.
     */
    private ViewContainer createEpisodeViewContainer(View viewGroup) {
        ViewContainer container = new ViewContainer(viewGroup);
        initializeEpisodePlayButton(container);
        initializeEpisodeForwardButton(container);
        initializeEpisodeBackButton(container);
        initializeEpisodeProgressBar(container);

        resetEpisodeProgress();
        return container;
    }

    /**
     * The parameter named viewToRemove is the view being wired. Its skip buttons lose their touch
     * listeners and its seek bar is emptied, so only the play button works until it is pressed.
     */
    private ViewContainer createEpisodeViewContainerForOther(ViewGroup viewToRemove, boolean isPlay, String episodeId, String episodeUrl, String prerollUrl) {
        ViewContainer container = new ViewContainer(viewToRemove);
        initializeEpisodePlayButtonEpisodeOther(viewToRemove, container, isPlay, episodeId, episodeUrl, prerollUrl);

        // findViewById returns null when the layout has no such id. The resulting exception is
        // caught and logged so that the rest of the wiring still happens.
        try {
            viewToRemove.findViewById(R.id.episode_rewind_button).setOnTouchListener(null);
        } catch (Throwable e) {
            LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", e);
        }
        try {
            viewToRemove.findViewById(R.id.episode_forward_button).setOnTouchListener(null);
        } catch (Throwable e) {
            LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", e);
        }

        initializeEpisodeProgressBarForOther(container);
        return container;
    }

    /**
     * The play and pause buttons both toggle, based on the controller's live state rather than on
     * which button was shown. The connect and buffering items always pause, which stops a
     * connection attempt in progress.
     */
    private void initializeStreamButton(final ViewContainer container, final ViewGroup rootLayout) {
        container.getView(R.id.play_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audioServiceController.isRadioPlaying()) {
                    onPauseRadio();
                } else {
                    onPlayRadio();
                }
            }
        });
        container.getView(R.id.pause_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audioServiceController.isRadioPlaying()) {
                    onPauseRadio();
                } else {
                    onPlayRadio();
                }
            }
        });

        View.OnClickListener bufferingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioServiceController.pauseRadio();
            }
        };
        container.getView(R.id.connect_image_button).setOnClickListener(bufferingClickListener);
        container.getView(R.id.buffering_image_button).setOnClickListener(bufferingClickListener);
        container.getView(R.id.buffering_text_view).setOnClickListener(bufferingClickListener);

        ImageView imageView = (ImageView) container.getView(R.id.play_image_view_background);
        // ImageView alpha uses the 0..255 scale, so 128 draws the background at about half
        // opacity.
        imageView.setAlpha(128);

        // Menu and share requests are sent as app-wide broadcasts. No activity is referenced here;
        // a receiver elsewhere handles the intent.
        container.getView(R.id.menu_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.WFFHFM.menuItemClicked");
                intent.putExtra("com.mirabex.WFFHFM.menuItemExtras", "Open menu");
                appContext.sendBroadcast(intent);
            }
        });

        // Mute toggle example: at volume 7, a click stores 7 and sets the volume to 0; the next
        // click restores 7 and resets the stored value to -1. Only the clicked icon is refreshed
        // here.
        container.getView(R.id.volume_bar_mute_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (beforeMuteSoundLevel == -1) {
                    beforeMuteSoundLevel = audioServiceController.getVolume();
                    audioServiceController.setVolume(0);
                } else {
                    audioServiceController.setVolume(beforeMuteSoundLevel);
                    beforeMuteSoundLevel = -1;
                }

                checkSoundMute((ImageView) view);
            }
        });

        View.OnClickListener onMuteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (beforeMuteSoundLevel == -1) {
                    beforeMuteSoundLevel = audioServiceController.getVolume();
                    audioServiceController.setVolume(0);
                } else {
                    audioServiceController.setVolume(beforeMuteSoundLevel);
                    beforeMuteSoundLevel = -1;
                }

                checkSoundMute((ImageView) view);
            }
        };
        // The same toggle is attached to both mute icons, so they share one beforeMuteSoundLevel.
        // The volume bar listener refreshes both icons whenever its value changes.
        container.getView(R.id.volume_bar_mute_image_view).setOnClickListener(onMuteClickListener);
        container.getView(R.id.bottom_mute_image_view).setOnClickListener(onMuteClickListener);

        container.getView(R.id.bottom_share_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.WFFHFM.menuItemClicked");
                intent.putExtra("com.mirabex.WFFHFM.menuItemExtras", "Share");
                appContext.sendBroadcast(intent);
            }
        });

        // add Animations
        final RelativeLayout volumeMenuLayout = ((RelativeLayout) rootLayout.findViewById(R.id.volume_bar_layout));
        final RelativeLayout volumeMenuBackgroundLayout = ((RelativeLayout) rootLayout.findViewById(R.id.main_volume_menu_clickable));

        final Animation showVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_show);
        final Animation hideVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_hide);

        // the clickable background fills the space above the volume menu
        View.OnClickListener onVolumeMenuTouchListener = new View.OnClickListener() {

            // measure(0, 0) measures with an unspecified spec, which gives the menu's natural
            // height. The clickable background fills the remaining height: for a 1200 px root and
            // a 300 px menu it becomes 900 px. The show animation's end then starts the 5-second
            // close timer.
            @Override
            public void onClick(View v) {
                volumeMenuLayout.setVisibility(View.VISIBLE);
                volumeMenuBackgroundLayout.setVisibility(View.VISIBLE);
                volumeMenuLayout.measure(0, 0);
                int volumeMenuHeight = volumeMenuLayout.getMeasuredHeight();
                int rootHeight = rootLayout.getMeasuredHeight();
                int backgroundHeight = rootHeight - volumeMenuHeight;
                ViewGroup.LayoutParams l = volumeMenuBackgroundLayout.getLayoutParams();
                l.height = backgroundHeight;
                volumeMenuBackgroundLayout.setLayoutParams(l);

                volumeMenuLayout.startAnimation(showVolumeBarAnim);
            }
        };

        container.getView(R.id.bottom_volume_menu_image_view).setOnClickListener(onVolumeMenuTouchListener);
        container.getView(R.id.bottom_volume_menu_text_view).setOnClickListener(onVolumeMenuTouchListener);

        // The tag carries the background view, so startCloseVolumeMenuTimer can close the menu by
        // clicking it.
        container.getView(R.id.bottom_volume_menu_image_view).setTag(volumeMenuBackgroundLayout);

        // The single close path, used both by a user tap and by the close timer. It hides the
        // background, cancels any pending auto-close, then animates the menu out and sets it to
        // GONE.
        volumeMenuBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                volumeMenuBackgroundLayout.setVisibility(View.GONE);
                cancelCloseVolumeMenuTimer();

                volumeMenuLayout.startAnimation(hideVolumeBarAnim);
                volumeMenuLayout.setVisibility(View.GONE);

            }
        });

        // The 5-second auto-close countdown begins only once the menu has finished sliding in.
        showVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {

            @Override
            public void onAnimationEnd(Animation animation) {
                startCloseVolumeMenuTimer();
            }
        });

        hideVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        // The station logo and its click handler are loaded asynchronously and may appear after
        // this method returns.
        initializeStationButton(container);
        initializePlayerSizes(container);
    }

    /**
     * Each call passes either an id together with the container, or a sizing id together with a
     * single view, to uiCalculations.setup; the sizes themselves are decided there.
     */
    private void initializePlayerSizes(ViewContainer container) {
        uiCalculations.setup(R.id.main_player, container);
        uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.player_button_frame_layout));
        uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.play_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.pause_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.loading_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.play_image_view_background));
        uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.play_image_view));
        uiCalculations.setup(R.id.ui_player_button_label_size, container.getView(R.id.play_image_button));
        uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.pause_image_button_background));
        uiCalculations.setup(R.id.ui_player_button_label_size, container.getView(R.id.pause_image_button));
        uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.loading_image_view));
        uiCalculations.setup(R.id.ui_player_button_label_size, container.getView(R.id.connect_image_button));
        uiCalculations.setup(R.id.ui_player_button_label_size, container.getView(R.id.buffering_image_button));
        uiCalculations.setup(R.id.ui_player_top_buffering_margin, container.getView(R.id.buffering_text_view));
        uiCalculations.setup(R.id.menu_image_view, container);
        uiCalculations.setup(R.id.bottom_share_image_view, container);
        uiCalculations.setup(R.id.volume_bar_mute_image_view, container);
        uiCalculations.setup(R.id.bottom_mute_image_view, container);
        uiCalculations.setup(R.id.bottom_mute_image_view, container.getView(R.id.volume_bar_mute_image_view));

        uiCalculations.setup(R.id.volume_bar_player_seekbar, container);

        uiCalculations.setup(R.id.bottom_volume_controls_layout, container);
        uiCalculations.setup(R.id.bottom_volume_menu_image_view, container);
        uiCalculations.setup(R.id.ui_player_bottom_layout_size, container.getView(R.id.volume_bar_layout));
        uiCalculations.setup(R.id.ui_player_bottom_layout_size, container.getView(R.id.bottom_controls_layout));
        uiCalculations.setup(R.id.station_image_view, container);
    }

    /**
     * The cached profile is read on a new thread to keep storage work off the UI thread. The click
     * listener is attached through handlerWrapper on the main thread. If there is no cached
     * profile, there is neither a logo nor a click action.
     */
    private void initializeStationButton(final ViewContainer container) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Get Cached Station
                final StationProfile stationProfile = (StationProfile) storageDAO.
                        restoreDataWithParam(StationProfile.class, Boolean.FALSE);

                if (stationProfile != null) {
                    // Called from the background thread. loadLogoImage itself posts the bitmap to
                    // the main thread, so calling it here is allowed.
                    loadLogoImage(container, stationProfile.getLogoUrl(), stationProfile.getLogoMd5());

                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            container.getView(R.id.station_image_view)
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            Intent intent = new Intent();
                                            intent.setAction("com.mirabex.WFFHFM.sliderOrCurrentMasterItemClicked");
                                            intent.putExtra("action_type", "web1");
                                            intent.putExtra("action_url", stationProfile.getWebSiteUrl());
                                            appContext.sendBroadcast(intent);
                                        }
                                    });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The image is looked up before the async load, and the bitmap is only applied on the main
     * thread. A null loader result or a bitmap that fails to decode leaves the current image
     * unchanged.
     */
    private void loadLogoImage(final ViewContainer container, final String url, final String md5) {
        final ImageView stationImageView = container.getImageView(R.id.station_image_view);
        LogFactory.get().i(AudioUiController.class, "Loading logo image, url=" + url);
        LogFactory.get().i(AudioUiController.class, "Loading logo image 2, url=" + url);
        imageLoader.asyncLoadImage(url, "logo-icon", md5, true, new ImageLoader.LoadedCallback() {
            @Override
            public void loaded(ImageLoader.ImageLoaderResult imageLoaderResult) {
                LogFactory.get().i(AudioUiController.class, "Loading logo image 3, url=" + url);
                if (imageLoaderResult != null) {
                    LogFactory.get().i(AudioUiController.class, "Loading logo image 4, url=" + url);
                    final Bitmap resultImage = MirabexAppUtils.loadNonPurgeableBitmap(imageLoaderResult.getRawImage());
                    if (resultImage != null) {
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                LogFactory.get().i(AudioUiController.class, "Loading logo image 5, url=" + url);
                                stationImageView.setImageBitmap(resultImage);
                            }
                        });
                    }
                }
            }
        }, null);
    }

    /**
     * Chooses the icon from the service's actual volume rather than from beforeMuteSoundLevel, so
     * a volume of 0 set by dragging also shows the muted icon.
     */
    private void checkSoundMute(ImageView imageView) {
        if (audioServiceController.getVolume() == 0) {
            imageView.setImageResource(R.drawable.speaker_mute);
        } else {
            imageView.setImageResource(R.drawable.speaker);
        }
    }

    /**
     * Pauses only when the controller's episode is this one and it is playing; in every other
     * case, including while buffering, a press calls play.
     */
    private void initializeEpisodePlayButton(final ViewContainer container) {
        container.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying())
                    onPauseEpisode();
                else
                    onPlayEpisode();
            }
        });
    }

    private void initializeEpisodePlayButtonForCurrent(final ViewContainer container) {
        container.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying())
                    onPauseEpisode();
                else
                    onPlayEpisode();
            }
        });
    }

    /**
     * Applies to every registered episode view, not to a single container. Only the time labels,
     * seek bar and skip buttons change; the play/pause icons do not.
     */
    public void episodeChangePlayerTrackState(boolean state) {
        for (ViewContainer container : episodeViewContainers.values()) {
            if (state) {
                container.getView(R.id.episode_start_time_textview).setVisibility(View.VISIBLE);
                container.getView(R.id.episode_end_time_textview).setVisibility(View.VISIBLE);
                container.getView(R.id.episode_seekbar).setEnabled(true);
                container.getView(R.id.episode_rewind_button).setEnabled(true);
                container.getView(R.id.episode_forward_button).setEnabled(true);
            } else {
                container.getView(R.id.episode_start_time_textview).setVisibility(View.INVISIBLE);
                container.getView(R.id.episode_end_time_textview).setVisibility(View.INVISIBLE);
                container.getView(R.id.episode_seekbar).setEnabled(false);
                container.getView(R.id.episode_rewind_button).setEnabled(false);
                container.getView(R.id.episode_forward_button).setEnabled(false);
            }
        }
    }

    /**
     * Pressing play turns this view into the active episode player. It unregisters the view,
     * points the controller at this episode, and registers a full container, which resets the
     * other views' progress. It then shows buffering and starts playback.
     */
    private void initializeEpisodePlayButtonEpisodeOther(final ViewGroup viewToRemove, ViewContainer container, boolean isPlay, final String episodeId, final String episodeUrl, final String prerollUrl) {
        container.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeEpisodePlayerView(viewToRemove);
                audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, prerollUrl);
                synchronized (this) {
                    ViewContainer result = createEpisodeViewContainer(viewToRemove);
                    episodeViewContainers.put(viewToRemove, result);
                }
                updateEpisodeUi(BUFFERING_EPISODE, null);
                onPlayEpisode();
            }
        });
    }

    /**
     * Skip handling only takes over the touch while the same episode is playing; otherwise it
     * returns false.
     */
    private void initializeEpisodeForwardButton(ViewContainer container) {
        LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for forward button");
        container.firstTimeSetOnTouchListener(R.id.episode_forward_button, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying())
                    return handleRewindForward(event, 30000);
                else
                    return false;
            }
        });
    }

    /**
     * Same as the forward button, with a negative step.
     */
    private void initializeEpisodeBackButton(ViewContainer container) {
        LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for backward button");
        container.firstTimeSetOnTouchListener(R.id.episode_rewind_button, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogFactory.get().i(AudioUiController.class, "backward is touched");
                if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying())
                    return handleRewindForward(event, -30000);
                else
                    return false;
            }
        });
    }

    /**
     * Reads position and duration from the service once, to fill the labels and set each seek
     * bar's max right after playback starts.
     */
    private void initializeEpisodeInfoIndicators() {
        int position = audioServiceController.getEpisodePosition();
        int duration = audioServiceController.getEpisodeDuration();

        updateProgressTime(position, duration);
        updateProgressMaxPosition(duration);
    }

    /**
     * Removing the listener keeps programmatic resets from updating labels and stops drags from
     * seeking. Max 0 makes the bar empty.
     */
    private void initializeEpisodeProgressBarForOther(ViewContainer container) {
        SeekBar seekbar = (SeekBar) container.getView(R.id.episode_seekbar);
        seekbar.setOnSeekBarChangeListener(null);
        seekbar.setSecondaryProgress(0);
        seekbar.setMax(0);
        seekbar.setProgress(0);

        container.setVisibility(R.id.episode_start_time_textview, View.INVISIBLE);
        container.setVisibility(R.id.episode_end_time_textview, View.INVISIBLE);
        container.setVisibility(R.id.episode_start_time_textview_background, View.VISIBLE);
        container.setVisibility(R.id.episode_end_time_textview_background, View.VISIBLE);
    }


    /**
     * The seek bar max is not set here; it stays at 0 until PLAY_EPISODE calls
     * initializeEpisodeInfoIndicators.
     */
    private void initializeEpisodeProgressBar(ViewContainer container) {
        container.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        container.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
        container.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        container.setVisibility(R.id.episode_end_time_textview_background, View.GONE);

        SeekBar seekbar = (SeekBar) container.getView(R.id.episode_seekbar);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A seek is sent only when the drag ends and an episode is playing.
                // onProgressChanged refreshes the labels on every change, including the timer's
                // programmatic updates.
                if (audioServiceController.isEpisodePlaying()) {
                    audioServiceController.seekPlayingPosition(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateProgressTime(seekBar.getProgress(), seekBar.getMax());
            }
        });
    }

    /**
     * Same wiring as initializeEpisodeProgressBar, plus the seek bar is loaded with the service's
     * current duration and position.
     */
    private void initializeEpisodeProgressBarForCurrent(ViewContainer container) {
        container.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        container.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
        container.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        container.setVisibility(R.id.episode_end_time_textview_background, View.GONE);

        SeekBar seekbar = (SeekBar) container.getView(R.id.episode_seekbar);
        seekbar.setMax(audioServiceController.getEpisodeDuration());
        seekbar.setProgress(audioServiceController.getEpisodePosition());

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (audioServiceController.isEpisodePlaying()) {
                    audioServiceController.seekPlayingPosition(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateProgressTime(seekBar.getProgress(), seekBar.getMax());
            }
        });
    }

    /**
     * On DOWN, auto-refresh is frozen, the step and start position are stored, and the counting
     * timer starts. On UP, counting stops and a seek to the previewed position is sent. On CANCEL,
     * counting stops without a seek. Example: hold forward at 60000; ticks give 90000, then
     * 120000; release seeks to 120000. Other actions, and any event while not playing, return
     * false.
     */
    private boolean handleRewindForward(MotionEvent event, int delta) {
        if (audioServiceController.isEpisodePlaying()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                synchronized (this) {
                    stopAutoRefreshSeekBar = true;
                }
                currentDelta = delta;
                currentPosition = audioServiceController.getEpisodePosition();
                startCountingTimer();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                stopCountingTimer();
                tryToSeekOn(currentPosition);
                synchronized (this) {
                    stopAutoRefreshSeekBar = false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                stopCountingTimer();
                synchronized (this) {
                    stopAutoRefreshSeekBar = false;
                }
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Lists the actions handled by the receiver; only broadcasts with these actions reach
     * onReceive.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioUiController.BUFFERING_EPISODE);
        filter.addAction(AudioUiController.BUFFERING_EPISODE_PERCENT);
        filter.addAction(AudioUiController.BUFFERING_RADIO);
        filter.addAction(AudioUiController.BUFFERING_STREAM_PERCENT);

        filter.addAction(AudioUiController.PLAY_EPISODE);
        filter.addAction(AudioUiController.PLAY_RADIO);
        filter.addAction(AudioUiController.PAUSE_EPISODE);
        filter.addAction(AudioUiController.PAUSE_RADIO);
        filter.addAction(AudioUiController.RESUME_EPISODE);
        filter.addAction(AudioUiController.STOP_EPISODE);
        filter.addAction(AudioUiController.RECONNECTED_STREAM);
        filter.addAction(AudioUiController.STREAM_ERROR);
        return filter;
    }

    /**
     * Runs while holding the lock on this controller, so starting and stopping cannot interleave.
     * An existing timer is cancelled before a new one is created, so at most one runs.
     */
    private synchronized void startPositionTimer() {
        if (positionTimer != null) {
            stopPositionTimer();
        }

        positionTimer = new Timer("UpdateProgressUpdateTimer");
        positionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        final int position = audioServiceController.getEpisodePosition();
                        boolean localStopAutoRefreshSeekBar;
                        // The flag is copied while holding the lock, and the seek bar update runs
                        // afterwards.
                        synchronized (AudioUiController.this) {
                            localStopAutoRefreshSeekBar = stopAutoRefreshSeekBar;
                        }
                        if (!localStopAutoRefreshSeekBar) {
                            updateProgressPosition(position);
                        }
                    }
                });
            }

        }, 0, TIMER_PERIOD);
    }

    private synchronized void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Ticks only update the time labels, not the seek bar; the real seek waits for the release in
     * handleRewindForward. The first tick is scheduled with no delay.
     */
    protected synchronized void startCountingTimer() {
        if (countingTimer != null) {
            stopCountingTimer();
        }

        countingTimer = new Timer("SetProgressUpdateTimer");
        countingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clamp example: with a duration of 300000, 290000 + 30000 = 320000 is
                        // lowered to 299000. Rewinding from 10000 by 30000 gives -20000, which is
                        // raised to 0.
                        currentPosition = currentPosition + currentDelta;
                        if (currentPosition < 0) {
                            currentPosition = 0;
                        }

                        int duration = audioServiceController.getEpisodeDuration();
                        if (currentPosition > duration - 1000) {
                            currentPosition = duration - 1000;
                        }

                        updateProgressTime(currentPosition, duration);
                    }
                });
            }
        }, 0, COUNTING_TIMER_PERIOD);
    }

    private synchronized void stopCountingTimer() {
        if (countingTimer != null) {
            countingTimer.cancel();
            countingTimer = null;
        }
    }

    /**
     * The seek is skipped if playback has stopped by the time the button is released.
     */
    public void tryToSeekOn(int position) {
        LogFactory.get().i(AudioUiController.class, "Trying to seek to " + position);

        if (audioServiceController.isEpisodePlaying()) {
            if (isLocal) {
                audioServiceController.seekPlayingPosition(position);
            } else {
                audioServiceController.seekPlayingPosition(position);
            }
        }
    }

    /**
     * Sets up the volume seek bar with a range from 0 to the service's max volume. A ScaleDrawable
     * at level 0 is not drawn, so level 1 keeps the thumb visible.
     */
    private void initializeVolumeBar(ViewContainer container) {
        final ImageView radioMuteButton = (ImageView) container.getView(R.id.volume_bar_mute_image_view);
        final ImageView bottomRadioMuteButton = (ImageView) container.getView(R.id.bottom_mute_image_view);
        SeekBar soundPlayerSeekbar = (SeekBar) container.getView(R.id.volume_bar_player_seekbar);
        final TextView volumeMenuVolumeLabel = (TextView) container.getView(R.id.bottom_volume_menu_text_view);

        if (soundPlayerSeekbar != null) {
            ScaleDrawable scaleDrawable = (ScaleDrawable) appContext.getResources().getDrawable(R.drawable.volume_button);
            scaleDrawable.setLevel(1);

            soundPlayerSeekbar.setThumb(scaleDrawable);
            soundPlayerSeekbar.setMax(audioServiceController.getMaxVolume());
            soundPlayerSeekbar.setProgress(audioServiceController.getVolume());

            volumeMenuVolumeLabel.setText(audioServiceController.getVolumePercent() + "%");

            soundPlayerSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    // The volume is written again when the drag ends, and the 5-second auto-close
                    // restarts from the release. onStartTrackingTouch cancels it so the menu stays
                    // open while the bar is being dragged.
                    audioServiceController.setVolume(seekBar.getProgress());
                    int maxVolume = audioServiceController.getMaxVolume();
                    updateVolumeSeekbar(seekBar.getProgress(), maxVolume);
                    startCloseVolumeMenuTimer();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    cancelCloseVolumeMenuTimer();
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int maxVolume = audioServiceController.getMaxVolume();
                    audioServiceController.setVolume(progress);
                    updateVolumeSeekbar(seekBar.getProgress(), maxVolume);
                    if (fromUser) {
                        beforeMuteSoundLevel = -1;
                    }
                    checkSoundMute(radioMuteButton);
                    checkSoundMute(bottomRadioMuteButton);
                }
            });
        }
    }

    /**
     * One-shot 5000 ms timer. On the main thread it clicks each radio container's stored
     * background view, which runs the same close path as a tap. Errors are caught for each
     * container, so one broken view does not stop the others.
     */
    public void startCloseVolumeMenuTimer() {
        cancelCloseVolumeMenuTimer();

        closeVolumeMenuTimer = new Timer("CancelVolumeMenuTimer");
        closeVolumeMenuTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ViewContainer container : radioViewContainers.values()) {
                            try {
                                View closeVolumeMenuButtonView = container.getView(R.id.bottom_volume_menu_image_view);
                                if (closeVolumeMenuButtonView != null && closeVolumeMenuButtonView.getTag() != null && closeVolumeMenuButtonView.getTag() instanceof View) {
                                    ((View) closeVolumeMenuButtonView.getTag()).performClick();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
            }
        }, 5000);
    }

    public void cancelCloseVolumeMenuTimer() {
        if (closeVolumeMenuTimer != null) {
            closeVolumeMenuTimer.cancel();
            closeVolumeMenuTimer = null;
        }
    }

    /**
     * The timer is cancelled and then recreated, so the null check always passes. Polling at a
     * fixed rate every 500 ms keeps the bars and labels in step with volume changes made through
     * other paths.
     */
    public void startVolumeUpdateTimer() {
        cancelVolumeUpdateTimer();

        if (audioUpdateTimer == null) {

            audioUpdateTimer = new Timer("UpdateVolumeTimer");
            audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            int maxVolume = audioServiceController.getMaxVolume();
                            int volume = audioServiceController.getVolume();
                            updateVolumeSeekbar(volume, maxVolume);
                        }
                    });
                }
            }, 0, 500);
        }
    }

    public void cancelVolumeUpdateTimer() {
        if (audioUpdateTimer != null) {
            audioUpdateTimer.cancel();
            audioUpdateTimer = null;
        }
    }

    public String getCurrentServiceUrl() {
        return audioServiceController.getCurrentServiceUrl();
    }

    /**
     * Sets the playing, buffering or paused look on every radio view. Playing starts an endless
     * fade on the play image. Buffering spins the loading image once every 2000 ms and hides the
     * percent views until updateStreamProgress shows them. Unknown commands change nothing.
     */
    private synchronized void updateRadioUi(String command) {
        for (ViewContainer container : radioViewContainers.values()) {
            if (PLAY_RADIO.equals(command)) {
                View view;
                view = container.getView(R.id.loading_image_view);
                view.clearAnimation();
                container.getView(R.id.loading_view_layout).setVisibility(View.GONE);

                container.getView(R.id.pause_view_layout).setVisibility(View.GONE);
                container.getView(R.id.play_view_layout).setVisibility(View.VISIBLE);

                view = container.getView(R.id.play_image_view);
                setAnimationsForView(view);
            } else if (BUFFERING_RADIO.equals(command)) {
                View view;
                view = container.getView(R.id.play_image_view);
                view.clearAnimation();
                container.getView(R.id.play_view_layout).setVisibility(View.GONE);
                container.getView(R.id.pause_view_layout).setVisibility(View.GONE);
                container.getView(R.id.loading_view_layout).setVisibility(View.VISIBLE);

                view = container.getView(R.id.loading_image_view);
                view.startAnimation(getEndlessRotation(2000));

                container.getView(R.id.buffering_image_button).setVisibility(View.GONE);
                container.getView(R.id.buffering_text_view).setVisibility(View.GONE);
            } else if (PAUSE_RADIO.equals(command)) {
                View view;
                view = container.getView(R.id.play_image_view);
                view.clearAnimation();
                container.getView(R.id.play_view_layout).setVisibility(View.GONE);
                view = container.getView(R.id.loading_image_view);
                view.clearAnimation();
                container.getView(R.id.loading_view_layout).setVisibility(View.GONE);
                container.getView(R.id.pause_view_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * PLAY and RESUME show the pause icon, BUFFERING shows the spinner, and PAUSE and STOP show
     * the play icon. The info bundle only matters for pause and stop, where it sets the track
     * controls for every episode view.
     */
    private synchronized void updateEpisodeUi(String command, Bundle info) {
        for (ViewContainer container : episodeViewContainers.values()) {
            if (PLAY_EPISODE.equals(command) || RESUME_EPISODE.equals(command)) {
                stopAnimation(container, R.id.episode_loading_image_view);
                container.setVisibility(R.id.episode_play_image_view, View.GONE);
                container.setVisibility(R.id.episode_pause_image_view, View.VISIBLE);
            } else if (BUFFERING_EPISODE.equals(command)) {
                container.setVisibility(R.id.episode_play_image_view, View.GONE);
                container.setVisibility(R.id.episode_pause_image_view, View.GONE);
                startAnimation(container, R.id.episode_loading_image_view);
            } else if (PAUSE_EPISODE.equals(command) || STOP_EPISODE.equals(command)) {
                stopAnimation(container, R.id.episode_loading_image_view);
                container.setVisibility(R.id.episode_play_image_view, View.VISIBLE);
                container.setVisibility(R.id.episode_pause_image_view, View.GONE);

                if (info != null) {
                    if (info.getBoolean(EXTRA_EPISODE_HIDE_TRACK, false)) {
                        episodeChangePlayerTrackState(false);
                    } else {
                        episodeChangePlayerTrackState(true);
                    }
                }
            }
        }
    }

    /**
     * The percent is truncated: a volume of 7 with max 15 is 0.4666, which gives "46%". The same
     * label is written into every radio view.
     */
    private synchronized void updateVolumeSeekbar(int currentVolume, int maxVolume) {
        float playerVolume = (float) currentVolume / (float) maxVolume;
        final int volume = (int) (playerVolume * 100.0f);
        final String res = volume + "%";

        for (ViewContainer container : radioViewContainers.values()) {
            SeekBar soundPlayerSeekbar = (SeekBar) container.getView(R.id.volume_bar_player_seekbar);
            TextView volumeMenuVolumeLabel = (TextView) container.getView(R.id.bottom_volume_menu_text_view);

            if (soundPlayerSeekbar != null)
                soundPlayerSeekbar.setProgress(currentVolume);

            if (volumeMenuVolumeLabel != null)
                volumeMenuVolumeLabel.setText(res);
        }
    }

    /**
     * Clamps to 0..100, then shows the percent text and the buffering button on every radio view.
     */
    private synchronized void updateStreamProgress(int percent) {
        if (percent < 0) {
            percent = 0;
        } else if (percent > 100) {
            percent = 100;
        }

        final String text = percent + "%";

        for (ViewContainer container : radioViewContainers.values()) {
            TextView perText = (TextView) container.getView(R.id.buffering_text_view);
            perText.setText(text);
            perText.setVisibility(View.VISIBLE);
            container.getView(R.id.buffering_image_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The multiplication is done in long, so long durations do not overflow int. For example, a
     * 30,000,000 ms max times 100 is over 2^31.
     */
    private synchronized void updateProgressBuffer(int secondaryProgress) {
        for (ViewContainer container : episodeViewContainers.values()) {
            SeekBar seekBar = (SeekBar) container.getView(R.id.episode_seekbar);
            seekBar.setSecondaryProgress((int) ((long) seekBar.getMax() * secondaryProgress / 100));
        }
    }

    private synchronized void updateProgressMaxPosition(int duration) {
        for (ViewContainer container : episodeViewContainers.values()) {
            SeekBar seekBar = (SeekBar) container.getView(R.id.episode_seekbar);
            seekBar.setMax(duration);
        }
    }

    /**
     * Formats as m:ss, with the end label showing time remaining. Position 125000 gives "2:05";
     * with a duration of 300000, the remaining 175000 gives "2:55".
     */
    private synchronized void updateProgressTime(int position, int duration) {
        for (ViewContainer container : episodeViewContainers.values()) {
            container.setText(R.id.episode_start_time_textview, String.format("%d:%02d", position / 1000 / 60, position / 1000 % 60));
            container.setText(R.id.episode_end_time_textview, String.format("%d:%02d", ((duration - position) / 1000) / 60, ((duration - position) / 1000) % 60));
        }
    }

    private synchronized void updateProgressPosition(int position) {
        for (ViewContainer container : episodeViewContainers.values()) {
            SeekBar seekBar = (SeekBar) container.getView(R.id.episode_seekbar);
            seekBar.setProgress(position);
        }
    }

    /**
     * Max 0 empties every episode bar. The labels get the fixed text "00:00", while
     * updateProgressTime writes m:ss.
     */
    private synchronized void resetEpisodeProgress() {
        for (ViewContainer container : episodeViewContainers.values()) {
            container.setText(R.id.episode_start_time_textview, "00:00");
            container.setText(R.id.episode_end_time_textview, "00:00");

            ((SeekBar) container.getView(R.id.episode_seekbar)).setProgress(0);
            ((SeekBar) container.getView(R.id.episode_seekbar)).setSecondaryProgress(0);
            ((SeekBar) container.getView(R.id.episode_seekbar)).setMax(0);
        }
    }

    /**
     * Alpha 150 is out of 255. The rotation only starts if the view has no animation yet, so
     * repeated buffering commands do not restart the spin.
     */
    private void startAnimation(final ViewContainer container, int viewId) {
        container.setVisibility(viewId, View.VISIBLE);

        View bufferingImage = container.getView(viewId);
        if (bufferingImage != null) {
            if (bufferingImage.getAnimation() == null) {
                ((ImageView) bufferingImage).setAlpha(150);
                bufferingImage.startAnimation(getEndlessRotation(2000));
            }
        }
    }

    /**
     * Hides the view first, then clears any running animation.
     */
    private void stopAnimation(ViewContainer container, int viewId) {
        container.setVisibility(viewId, View.GONE);

        View bufferingImage = container.getView(viewId);
        if (bufferingImage != null) {
            if (bufferingImage.getAnimation() != null) {
                bufferingImage.clearAnimation();
            }
        }
    }

    /**
     * Spins once every aDuration milliseconds around the view's centre, repeating without end
     * until cleared.
     */
    private Animation getEndlessRotation(int aDuration) {
        final RotateAnimation anim = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(aDuration);
        anim.setRepeatCount(Animation.INFINITE);
        return anim;
    }

    /**
     * Two 2000 ms fades restart each other when they end, fading out first, so the view pulses
     * until its animation is cleared.
     */
    private void setAnimationsForView(final View view) {
        final Animation animationIn = new AlphaAnimation(0.0f, 1.0f);
        final Animation animationOut = new AlphaAnimation(1.0f, 0.0f);

        animationIn.setDuration(2000);
        animationOut.setDuration(2000);

        animationIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(animationOut);
            }
        });

        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(animationIn);
            }
        });
        view.startAnimation(animationOut);
    }

    public void isReadyAsync(Runnable readyListener, Handler handler) {
        audioServiceController.isReadyAsync(readyListener, handler);
    }

    /**
     * Only one message can be pending. A dialog is posted to each radio view's frame, so it is
     * built on the UI thread with that view's context instead of appContext. The OK button and
     * touches outside both cancel the dialog, which clears the flag.
     */
    private void showErrorMessage(final String message) {
        synchronized (messageBoxLocker) {
            if (!isMessageShowing) {
                isMessageShowing = true;

                for (final ViewContainer container : radioViewContainers.values()) {
                    final View v = container.getView(R.id.player_button_frame_layout);

                    if (v != null) {
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                builder.setMessage(message);
                                builder.setCancelable(true);
                                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        synchronized (messageBoxLocker) {
                                            isMessageShowing = false;
                                        }
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.setCanceledOnTouchOutside(true);
                                alert.show();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Exposes the injected controller, so callers can reach service features not forwarded here.
     */
    public AudioServiceController getController() {
        return audioServiceController;
    }

    @Override
    public int getName() {
        return 2;
    }
}
