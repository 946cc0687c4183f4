/*
 * Tests the launcher's radio player end to end through AppHost, the AudioServiceController and the
 * media service. A default host plays an ad, then each news item, then the stream; startStreamOnly
 * empties the preroll and breaking-news settings so only the stream plays. Tests press views, call
 * the service's callbacks directly with its private player read by reflection, and check
 * controller state, view visibility, the logs under the analytics tags and the last broadcast
 * intent. Timed steps use simulated idle time, except the volume menu and logo loading, which need
 * real sleeps.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * The launcher's radio player, through the real controller and media service.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {

    private AppHost host;
    private AudioServiceController audio;

    private void start(AppHost started) {
        host = started;
        audio = host.audio();
    }

    private void startStreamOnly() {
        start(new AppHost().setting("preroll_ad_url", "").setting("breaking_news_urls", "").start());
    }

    @After
    public void tearDown() {
        host.finish();
    }

    private View view(int id) {
        return host.activity().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        AppHost.idle();
    }

    /**
     * The service keeps its MediaPlayer in a private field, and its callbacks are passed that same
     * instance.
     */
    private MediaPlayer player() {
        return ReflectionHelpers.getField(host.service, "player");
    }

    private static String lastLog(String tag) {
        // On a tag with no logs, get(-1) throws, so a tag is read only after an event has logged
        // under it.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void playRunsAdThenEachNewsItemThenTheStreamAndPauseResetsIt() {
        start(new AppHost().start());
        // The pause_image_button click starts playback. The ad plays first, with the loading
        // layout shown until 200 ms of idle brings up the play layout.
        click(R.id.pause_image_button);
        assertEquals(AppHost.AD, audio.getCurrentServiceUrl());
        assertEquals(View.VISIBLE, view(R.id.loading_view_layout).getVisibility());
        AppHost.idleFor(200);
        assertEquals(View.VISIBLE, view(R.id.play_view_layout).getVisibility());
        // Each step lasts about 5 s: ad, first news item, second news item, then the stream. After
        // that the state is PLAY_RADIO and the on events are the last logged.
        AppHost.idleFor(5000);
        assertEquals(AppHost.NEWS_1, audio.getCurrentServiceUrl());
        AppHost.idleFor(5100);
        assertEquals(AppHost.NEWS_2, audio.getCurrentServiceUrl());
        AppHost.idleFor(5100);
        assertEquals(AppHost.STREAM, audio.getCurrentServiceUrl());
        AppHost.idleFor(200);
        assertEquals(AudioUiController.PLAY_RADIO, audio.getCurrentUiState());
        assertEquals("event radioOn_android", lastLog("GoogleAnalytics"));
        assertEquals("play", lastLog("NielsenHelper"));

        // Stopping logs the off events and shows the pause layout.
        click(R.id.play_image_button);
        assertEquals(View.VISIBLE, view(R.id.pause_view_layout).getVisibility());
        assertEquals("event radioOff_android", lastLog("GoogleAnalytics"));
        assertEquals("stop", lastLog("NielsenHelper"));
        assertTrue(audio.isRadioStopped());

        click(R.id.pause_image_button);
        assertEquals(AppHost.AD, audio.getCurrentServiceUrl());
        // connect_image_button pressed during the ad stops the radio too.
        click(R.id.connect_image_button);
        assertTrue(audio.isRadioStopped());
        assertEquals(View.VISIBLE, view(R.id.pause_view_layout).getVisibility());
    }

    @Test
    public void bufferingShowsTheSpinnerAndTheStreamPercent() {
        startStreamOnly();
        audio.playRadio();
        AppHost.idle();
        assertNotNull(view(R.id.loading_image_view).getAnimation());
        TextView percent = (TextView) view(R.id.buffering_text_view);
        assertEquals(View.GONE, percent.getVisibility());
        host.service.onBufferingUpdate(player(), 40);
        AppHost.idle();
        assertEquals("40%", percent.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.buffering_image_button).getVisibility());
        // A negative percent is shown as 0%.
        host.service.onBufferingUpdate(player(), -5);
        AppHost.idle();
        assertEquals("0%", percent.getText().toString());
    }

    @Test
    public void userStopOfAdOrNewsEndsThatStepWithoutGoingOn() {
        start(new AppHost().start());
        audio.playRadio();
        AppHost.idleFor(200);
        // A user stop during the ad ends the sequence: 6 s later nothing plays and the state is
        // PAUSE_RADIO rather than moving on to the news.
        click(R.id.play_image_button);
        AppHost.idleFor(6000);
        assertNull(audio.getCurrentServiceUrl());
        assertEquals(AudioUiController.PAUSE_RADIO, audio.getCurrentUiState());

        audio.playRadio();
        // 5.3 s in, the first news item is playing, and pausing it likewise ends the sequence.
        AppHost.idleFor(5300);
        assertEquals(AppHost.NEWS_1, audio.getCurrentServiceUrl());
        audio.pauseRadio();
        AppHost.idleFor(6000);
        assertNull(audio.getCurrentServiceUrl());
        assertEquals(AudioUiController.PAUSE_RADIO, audio.getCurrentUiState());
    }

    @Test
    public void shortFocusLossPausesAdOrNewsAndTheGainGoesOn() {
        start(new AppHost().start());
        audio.playRadio();
        AppHost.idleFor(200);
        // A transient loss during the ad pauses the service and shows the radio paused. The gain
        // moves on to the first news item, and the same pair during the news moves on to the
        // stream.
        host.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        AppHost.idle();
        assertEquals(MediaPlayerService.STATE_PAUSED, audio.getRawAudioServiceState());
        assertEquals(AudioUiController.PAUSE_RADIO, audio.getCurrentUiState());
        host.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AppHost.idle();
        assertEquals(AppHost.NEWS_1, audio.getCurrentServiceUrl());
        AppHost.idleFor(200);
        host.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AppHost.idle();
        assertEquals(AppHost.STREAM, audio.getCurrentServiceUrl());
    }

    @Test
    public void focusLostByTheStreamMarksItInterruptedAndItPlaysAgain() {
        startStreamOnly();
        audio.playRadio();
        AppHost.idleFor(200);
        // Called before any interruption, it does nothing, so the flag stays false.
        host.ui().playInterruptedRadio();
        assertFalse(audio.isRadioInterrupted());
        host.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        AppHost.idle();
        assertTrue(audio.isRadioInterrupted());
        assertEquals(View.VISIBLE, view(R.id.pause_view_layout).getVisibility());
        // After the transient loss has marked the stream interrupted, this call plays it again and
        // clears the stream-interrupt flag.
        host.ui().playInterruptedRadio();
        AppHost.idleFor(200);
        assertTrue(audio.isRadioPlaying());
        assertFalse(audio.isStreamInterrupt());
    }

    @Test
    public void reconnectedOrFailedStreamShowsOneDialogUntilItIsClosed() {
        ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(3_600_000, 100);
        // Underruns of 300 ms at 1, 2 and 4 s into the stream.
        for (int at : new int[]{1000, 2000, 4000}) {
            stream.scheduleBufferUnderrunAtOffset(at, 300);
        }
        AppHost started = new AppHost().setting("preroll_ad_url", "").setting("breaking_news_urls", "");
        started.media.put(DataSource.toDataSource(AppHost.STREAM), stream);
        start(started.start());
        audio.playRadio();
        AppHost.idleFor(1600);
        // The first underrun shows the reconnected dialog; the second, arriving while it is still
        // open, adds none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(host.app.getString(R.string.stream_reconnected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        AppHost.idleFor(1000);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // After that dialog is closed, the underrun at 4 s shows a second one while the stream
        // keeps playing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(2000);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(audio.isRadioPlaying());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // A media error shows the stream-error dialog and the stopped layout.
        host.service.onError(player(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        AppHost.idle();
        assertEquals(host.app.getString(R.string.stream_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.VISIBLE, view(R.id.pause_view_layout).getVisibility());
    }

    @Test
    public void volumeBarMuteAndTheMenuThatClosesItself() throws Exception {
        start(new AppHost().start());
        SeekBar bar = (SeekBar) view(R.id.volume_bar_player_seekbar);
        TextView label = (TextView) view(R.id.bottom_volume_menu_text_view);
        bar.setProgress(6);
        assertEquals(6, audio.getVolume());
        // Worked example: for a max of 15, 6 * 100 / 15 gives 40%; integer division drops any
        // fraction.
        assertEquals(6 * 100 / audio.getMaxVolume() + "%", label.getText().toString());

        // Mute drops the volume to 0 and shows the mute icon, and unmuting from the volume bar
        // brings back 6.
        click(R.id.bottom_mute_image_view);
        assertEquals(0, audio.getVolume());
        assertEquals(R.drawable.speaker_mute, shadowOf(((ImageView) view(R.id.bottom_mute_image_view)).getDrawable()).getCreatedFromResId());
        click(R.id.volume_bar_mute_image_view);
        assertEquals(6, audio.getVolume());

        click(R.id.bottom_volume_menu_image_view);
        assertEquals(View.VISIBLE, view(R.id.volume_bar_layout).getVisibility());
        // The bar slides in from a from-Y value of 1, and 400 ms of idle ends that animation.
        assertEquals(1f, ReflectionHelpers.<Float>getField(view(R.id.volume_bar_layout).getAnimation(), "mFromYValue"), 0f);
        AppHost.idleFor(400);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // While the user is dragging, more than 5 s pass without the menu closing, and a volume
        // change made outside the bar still shows on it.
        listener.onStartTrackingTouch(bar);
        ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Thread.sleep(5300);
        AppHost.idle();
        assertEquals(View.VISIBLE, view(R.id.volume_bar_layout).getVisibility());
        assertEquals(3, bar.getProgress());
        // Once tracking stops, 5.6 s later the bar and the clickable overlay are gone.
        listener.onStopTrackingTouch(bar);
        Thread.sleep(5600);
        AppHost.idle();
        assertEquals(View.GONE, view(R.id.volume_bar_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.main_volume_menu_clickable).getVisibility());
    }

    @Test
    public void menuShareAndTheCachedStationsLogo() throws Exception {
        AppHost started = new AppHost();
        // The logo file and the serialized StationProfile are written before start, into the files
        // and cache directories. The launcher then finds a cached profile under the class name
        // plus _false and loads its logo from the file URI.
        File logo = new File(started.app.getFilesDir(), "logo.png");
        Files.write(logo.toPath(), new byte[]{1, 2, 3});
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(started.app.getCacheDir(), StationProfile.class.getName() + "_false")))) {
            out.writeObject(new StationProfile(logo.toURI().toString(), "md5", "http://127.0.0.1:8000/station"));
        }
        start(started.start());

        click(R.id.menu_image_view);
        assertEquals("Open menu", lastBroadcast().getStringExtra("com.mirabex.WFFHFM.menuItemExtras"));
        click(R.id.bottom_share_image_view);
        assertEquals("com.mirabex.WFFHFM.menuItemClicked", lastBroadcast().getAction());
        assertEquals("Share", lastBroadcast().getStringExtra("com.mirabex.WFFHFM.menuItemExtras"));

        ImageView station = (ImageView) view(R.id.station_image_view);
        // Polls up to 100 times at 20 ms, about 2 s of real time, because the logo arrives
        // asynchronously.
        for (int i = 0; i < 100 && !(station.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            AppHost.idle();
        }
        assertTrue(station.getDrawable() instanceof BitmapDrawable);
        // Clicking the logo broadcasts the profile's action URL.
        click(R.id.station_image_view);
        assertEquals("com.mirabex.WFFHFM.sliderOrCurrentMasterItemClicked", lastBroadcast().getAction());
        assertEquals("http://127.0.0.1:8000/station", lastBroadcast().getStringExtra("action_url"));
    }

    @Test
    public void theOtherPublicCalls() {
        startStreamOnly();
        AudioUiController ui = host.ui();
        ui.displayRadioWaiting();
        assertEquals(View.VISIBLE, view(R.id.loading_view_layout).getVisibility());
        ui.displayRadioStopped();
        assertEquals(View.VISIBLE, view(R.id.pause_view_layout).getVisibility());
        assertTrue(ui.isRadioStopped());

        final boolean[] ready = {false};
        // The ready callback is posted to the main looper, and it has run once the radio is
        // playing.
        ui.isReadyAsync(() -> ready[0] = true, new android.os.Handler(android.os.Looper.getMainLooper()));
        ui.onPlayRadio();
        AppHost.idleFor(200);
        assertTrue(ready[0]);
        assertEquals(AppHost.STREAM, ui.getCurrentServiceUrl());
        // The old main_player view is kept so it can be checked after the launcher is destroyed
        // and started again from the same intent.
        View destroyed = view(R.id.main_player);
        host.launcher.pause().stop().destroy();
        host.start(host.activity().getIntent());
        // The new launcher takes up the playing state. Stopping from it leaves the destroyed view
        // still showing play, as it was.
        assertEquals(View.VISIBLE, view(R.id.play_view_layout).getVisibility());
        click(R.id.play_image_button);
        assertTrue(ui.isRadioStopped());
        assertEquals(View.VISIBLE, view(R.id.pause_view_layout).getVisibility());
        assertEquals(View.VISIBLE, destroyed.findViewById(R.id.play_view_layout).getVisibility());
        // dispose leaves the controller uninitialized and the media service unavailable.
        ui.dispose();
        assertFalse(ui.isInitialized());
        assertFalse(audio.getRawIsMediaServiceAvailable());
    }

    /**
     * Stops the ad and the news make beside the user's and their end.
     */
    @Test
    public void adAndNewsStopContexts() {
        start(new AppHost().start());
        // Each row gives the extra idle before the stop, the stop code, the URL expected
        // afterwards and the expected stream-interrupt flag. 200 ms lands in the ad and 5.5 s in
        // the first news item.
        Object[][] cases = {
                {0L, MediaPlayerService.STOP_INTERRUPT, null, true},
                {0L, MediaPlayerService.STOP_ERROR, AppHost.NEWS_1, false},
                {0L, MediaPlayerService.STOP_DESTROYED, null, false},
                {5300L, MediaPlayerService.STOP_INTERRUPT, null, true},
                {5300L, MediaPlayerService.STOP_ERROR, AppHost.NEWS_2, false},
        };
        for (Object[] c : cases) {
            // Each case starts with the flag cleared and ends with pauseRadio, so no row carries
            // state into the next.
            audio.setStreamInterrupt(false);
            audio.playRadio();
            AppHost.idleFor(200 + (Long) c[0]);
            host.service.stop((Integer) c[1]);
            AppHost.idle();
            // An interrupt leaves nothing playing and flags the stream interrupted, an error moves
            // on to the next item, and destroyed just ends it.
            assertEquals(c[2], audio.getCurrentServiceUrl());
            assertEquals(c[3], audio.isStreamInterrupt());
            assertFalse(audio.getStateController().isProcessingPreRollAudio());
            audio.pauseRadio();
        }
    }
}
