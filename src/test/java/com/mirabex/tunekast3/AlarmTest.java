/*
 * Robolectric tests of alarm playback, driven through AudioUiController and checked on the
 * AudioServiceController and the bound MediaPlayerService. Each test starts a fresh AppHost with
 * empty preroll and breaking-news settings, prepares an alarm source, moves the main looper's
 * clock with AppHost.idleFor, then reads the service's URL, state and volume. The 5 s length comes
 * from AppHost's default media info, which also gives 100 ms of preparing.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The alarm, through the launcher's AudioUiController; the sound plays 5 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private AppHost host;
    private AudioUiController ui;
    private AudioServiceController audio;
    /**
     * Counts onLoaded callbacks; it is an array so that the lambdas can change it.
     */
    private final int[] loaded = {0};

    @Before
    public void setUp() {
        host = new AppHost().setting("preroll_ad_url", "").setting("breaking_news_urls", "").start();
        ui = host.ui();
        audio = host.audio();
    }

    @After
    public void tearDown() {
        host.finish();
    }

    private void prepareAsset() {
        ui.prepareAlarm("alarm.wav", true, () -> loaded[0]++);
        // 200 ms covers the 100 ms the shadow player takes to prepare.
        AppHost.idleFor(200);
    }

    @Test
    public void prepareLoadsAFileOrAnAssetAndRunsOnLoadedOnceItCanPlay() throws Exception {
        File file = new File(host.app.getFilesDir(), "wake.wav");
        // The bytes don't matter, since the shadow player takes the duration from AppHost's media
        // info, not from the file.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        ui.prepareAlarm(file.getPath(), false, () -> loaded[0]++);
        // Preparing is asynchronous and the clock has not moved, so onLoaded has not run yet.
        assertEquals(0, loaded[0]);
        AppHost.idleFor(200);
        assertEquals(1, loaded[0]);
        assertEquals(file.getPath(), audio.getCurrentServiceUrl());
        prepareAsset();
        assertEquals(2, loaded[0]);
        assertEquals("alarm.wav", audio.getCurrentServiceUrl());
    }

    @Test
    public void playOnceShowsTheRadioPausedThenTheRadioPlaysAsItDoesAfterAnError() {
        prepareAsset();
        ui.playAlarmOnce();
        AppHost.idle();
        assertEquals(MediaPlayerService.STATE_PLAYING, audio.getRawAudioServiceState());
        assertEquals(AudioUiController.PAUSE_RADIO, audio.getCurrentUiState());
        // Once the 5 s sound is over, the service is expected back on the stream URL.
        AppHost.idleFor(5000);
        assertEquals(AppHost.STREAM, audio.getCurrentServiceUrl());

        // The shadow player throws on this source, so the alarm never loads; loaded stays at 1 and
        // playing falls back to the stream.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/missing.wav"), new IOException("missing"));
        ui.prepareAlarm("/missing.wav", false, () -> loaded[0]++);
        ui.playAlarmOnce();
        AppHost.idle();
        assertEquals(AppHost.STREAM, audio.getCurrentServiceUrl());
        assertEquals(1, loaded[0]);
    }

    @Test
    public void loopRepeatsAtItsVolumeUntilStopped() {
        prepareAsset();
        ui.setAlarmVolume(0.3f);
        ui.playAlarmLoop();
        // 12 s spans more than two 5 s plays, so the sound has had to repeat and must still be
        // playing.
        AppHost.idleFor(12_000);
        assertEquals(7, audio.getRawAudioServiceContext());
        assertEquals(MediaPlayerService.STATE_PLAYING, audio.getRawAudioServiceState());
        // Reads the service's private player field by reflection to check the left channel's
        // volume.
        MediaPlayer player = ReflectionHelpers.getField(host.service, "player");
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0.001f);
        ui.stopPlayAlarm();
        AppHost.idleFor(1000);
        assertNull(audio.getCurrentServiceUrl());
    }

    @Test
    public void shutdownReleasesItAndAReplacedIntroGoesNowhere() {
        prepareAsset();
        ui.playAlarmOnce();
        AppHost.idle();
        // After a stop with STOP_REPLACED no URL is current, so playback does not return to the
        // stream.
        host.service.stop(MediaPlayerService.STOP_REPLACED);
        AppHost.idleFor(1000);
        assertNull(audio.getCurrentServiceUrl());

        // Once shutdownAlarm has run, both play calls are expected to do nothing.
        ui.shutdownAlarm();
        ui.playAlarmOnce();
        ui.playAlarmLoop();
        AppHost.idleFor(1000);
        assertNull(audio.getCurrentServiceUrl());
    }
}
