/*
 * Builds the media service, wires it in as the service that bindService returns, then launches
 * BaseExtendedActivity through Robolectric. Tests call setting before start, so the preferences
 * are in place when the launcher is set up; they then get the controllers through RoboGuice and
 * drive time with idle and idleFor.
 */
package com.mirabex.tunekast3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.BaseExtendedActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;

/**
 * Starts the app as Android would, doing the host's part: the media service is created and bound
 * for the launcher. Frames are drawn only as the clock moves on. Every source plays 5 s after 100 ms of preparing unless a test says otherwise.
 */
public class AppHost {

    public static final String AD = "http://127.0.0.1:8000/ads/preroll.mp3";
    public static final String NEWS_1 = "http://127.0.0.1:8000/news/1.mp3";
    public static final String NEWS_2 = "http://127.0.0.1:8000/news/2.mp3";
    public static final String STREAM = "http://127.0.0.1:8000/stream";

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Media info per source, read by the provider set in the constructor; a test may add entries,
     * and any source not listed gets 5000 ms with 100 ms of preparing.
     */
    public final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
    public final MediaPlayerService service;
    public ActivityController<BaseExtendedActivity> launcher;

    public AppHost() {
        ShadowChoreographer.setPaused(true);
        // The stream lasts an hour, so it never ends within a test.
        media.put(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3_600_000, 100));
        ShadowMediaPlayer.setMediaInfoProvider(source -> media.getOrDefault(source, new ShadowMediaPlayer.MediaInfo(5000, 100)));
        service = Robolectric.buildService(MediaPlayerService.class).create().get();
        // Robolectric hands this binder to any bindService for the service's component, so the
        // launcher binds to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.onBind(null));
    }

    public AppHost setting(String name, String value) {
        // commit rather than apply, so the value is written before start reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(name, value).commit();
        return this;
    }

    public AppHost start(Intent intent) {
        launcher = Robolectric.buildActivity(BaseExtendedActivity.class, intent).setup();
        // 50 ms lets posted startup work and the first frames run.
        idleFor(50);
        return this;
    }

    public AppHost start() {
        return start(new Intent(app, BaseExtendedActivity.class));
    }

    public BaseExtendedActivity activity() {
        return launcher.get();
    }

    public AudioUiController ui() {
        // Fetched from the application's RoboGuice injector on each call.
        return RoboGuice.getInjector(app).getInstance(AudioUiController.class);
    }

    public AudioServiceController audio() {
        return ui().getController();
    }

    public void finish() {
        activity().finish();
        // Drives the launcher through pause, stop and destroy, then idles so that posted teardown
        // work runs.
        launcher.pause().stop().destroy();
        idle();
    }

    /**
     * Runs what is due, and a few frames, so that the layout passes lift their barriers.
     */
    public static void idle() {
        idleFor(48);
    }

    /**
     * Moves the clock on a frame at a time, so that animations run as on a device.
     */
    public static void idleFor(long millis) {
        // Steps of 16 ms, about one 60 Hz frame, with the last step taking the remainder: 50 ms
        // runs as 16, 16, 16 and 2.
        for (long left = millis; left > 0; left -= 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, left)));
        }
    }
}
