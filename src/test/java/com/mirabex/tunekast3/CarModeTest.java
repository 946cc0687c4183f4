/*
 * Exercises car mode inside the launcher, which hosts it as a child activity in
 * launcher_child_frame. open() clicks the launcher's button and returns the current child from the
 * LocalActivityManager. Each test gets a fresh AppHost with the preroll ad and breaking-news
 * settings empty, and drives playback through the AudioServiceController it exposes. The static
 * touch and tap helpers dispatch raw MotionEvents at a fixed y of 100, so gestures can be timed
 * and placed by x alone.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Car mode, opened from the launcher's button on a screen 400 px wide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class CarModeTest {

    private AppHost host;
    private AudioServiceController audio;

    @Before
    public void setUp() {
        host = new AppHost().setting("preroll_ad_url", "").setting("breaking_news_urls", "").start();
        audio = host.audio();
    }

    @After
    public void tearDown() {
        host.finish();
    }

    /**
     * Every call clicks the launcher button again, so a test that calls open twice reads the
     * status of a newly opened car activity as the controller stands at that moment.
     */
    private CarActivity open() {
        host.activity().findViewById(R.id.launcher_car_mode_button).performClick();
        AppHost.idle();
        return (CarActivity) host.activity().getLocalActivityManager().getCurrentActivity();
    }

    private String status(CarActivity car) {
        return ((TextView) car.findViewById(R.id.car_mode_status_label)).getText().toString();
    }

    static void touch(View view, long time, int action, float x) {
        // Down time and event time are both the given time. The event is recycled once dispatched
        // because obtain hands out pooled instances.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, 100, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, long time) {
        // The up follows the down by 50 ms at the same x, so no movement is seen and the pair
        // reads as a single tap.
        touch(view, time, MotionEvent.ACTION_DOWN, 100);
        touch(view, time + 50, MotionEvent.ACTION_UP, 100);
    }

    static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void opensSlidingInAndSizesTheExitButtonFromTheWidth() {
        CarActivity car = open();
        View root = car.findViewById(R.id.car_mode_root);
        // Right after opening, the root carries a slide-in animation that has not ended. 400 ms of
        // idle time runs it to its end.
        assertNotNull(root.getAnimation());
        assertFalse(root.getAnimation().hasEnded());
        AppHost.idleFor(400);
        assertTrue(root.getAnimation().hasEnded());
        ViewGroup.LayoutParams exit = car.findViewById(R.id.car_mode_exit).getLayoutParams();
        // On the 400 px wide screen the expected 80 by 40 is a fifth of the width, with the height
        // half of that.
        assertEquals(80, exit.width);
        assertEquals(40, exit.height);
    }

    @Test
    public void statusStartsFromTheControllerStateThenFollowsBroadcasts() {
        assertEquals(car(R.string.car_mode_status_connecting), status(open()));
        // The stream is an hour long with one 300 ms buffer underrun 1 s in. Idling 1.6 s plays
        // past it, and the status still reads playing.
        ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(3_600_000, 100);
        stream.scheduleBufferUnderrunAtOffset(1000, 300);
        host.media.put(DataSource.toDataSource(AppHost.STREAM), stream);
        audio.playRadio();
        AppHost.idleFor(1600);
        assertEquals(car(R.string.car_mode_status_playing), status(open()));
        // A buffering update of 50% on its own does not move the status away from playing.
        host.service.onBufferingUpdate(ReflectionHelpers.getField(host.service, "player"), 50);
        AppHost.idle();
        assertEquals(car(R.string.car_mode_status_playing), status(open()));
        // With the controller set to paused, a car activity opened now starts from that state and
        // shows stopped.
        audio.updateUi(AudioUiController.PAUSE_RADIO, null);
        CarActivity car = open();
        assertEquals(car(R.string.car_mode_status_stopped), status(car));

        // From here the same car activity follows UI updates. Buffering an episode shows
        // connecting, and a reconnected stream raises a toast while the status stays connecting.
        audio.updateUi(AudioUiController.BUFFERING_EPISODE, null);
        AppHost.idle();
        assertEquals(car(R.string.car_mode_status_connecting), status(car));
        audio.updateUi(AudioUiController.RECONNECTED_STREAM, null);
        AppHost.idle();
        assertEquals(car.getString(R.string.stream_reconnected), ShadowToast.getTextOfLatestToast());
        assertEquals(car(R.string.car_mode_status_connecting), status(car));

        // After dispose, a newly opened car mode starts stopped.
        audio.dispose();
        assertEquals(car(R.string.car_mode_status_stopped), status(open()));
    }

    private String car(int id) {
        return host.app.getString(id);
    }

    @Test
    public void singleTapPlaysAndPausesTheRadio() {
        View background = open().findViewById(R.id.car_mode_background);
        // Two taps 400 ms apart, with idle time between: the first starts the stream, the second
        // pauses it.
        tap(background, SystemClock.uptimeMillis());
        AppHost.idleFor(400);
        assertTrue(audio.isRadioPlaying());
        assertEquals(AppHost.STREAM, audio.getCurrentServiceUrl());
        tap(background, SystemClock.uptimeMillis());
        AppHost.idleFor(400);
        assertFalse(audio.isRadioPlaying());
    }

    @Test
    public void horizontalDragRaisesOrLowersTheVolume() {
        audio.setVolume(5);
        View background = open().findViewById(R.id.car_mode_background);
        AppHost.idleFor(400);
        long time = SystemClock.uptimeMillis();
        // Worked example: dragging from x 100 to 300 covers 200 of the 400 px width, which is
        // half. Volume 5 therefore rises by half the max, and dragging back to 100 in the same
        // gesture returns it to 5.
        touch(background, time, MotionEvent.ACTION_DOWN, 100);
        touch(background, time + 20, MotionEvent.ACTION_MOVE, 300);
        assertEquals(5 + (int) (0.5f * audio.getMaxVolume()), audio.getVolume());
        touch(background, time + 40, MotionEvent.ACTION_MOVE, 100);
        assertEquals(5, audio.getVolume());
    }

    @Test
    public void exitAndBackSlideOutAndPopCarMode() {
        ViewGroup frame = host.activity().findViewById(R.id.launcher_child_frame);
        // The exit click slides car mode out over 400 ms. After that the frame is empty and the
        // last broadcast is the car-mode-closed intent carrying the CarMode type.
        open().findViewById(R.id.car_mode_exit).performClick();
        AppHost.idleFor(400);
        assertEquals(0, frame.getChildCount());
        Intent closed = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
        assertEquals("com.mirabex.WFFHFM.actionCarModeClosed", closed.getAction());
        assertEquals("CarMode", closed.getStringExtra("EXTRA_CAR_MODE_TYPE"));

        open();
        assertEquals(1, frame.getChildCount());
        // Back, with car mode open, pops only the child; the launcher itself keeps running.
        host.activity().onBackPressed();
        AppHost.idleFor(400);
        assertEquals(0, frame.getChildCount());
        assertFalse(host.activity().isFinishing());
    }

    @Test
    public void enableGpsDialogStoresTheAnswerAndRunsItsCallback() {
        CarActivity car = open();
        final int[] runs = new int[2];
        Runnable yes = () -> runs[0]++;
        Runnable no = () -> runs[1]++;
        // Buttons and stored values pair by index: the positive button leaves gps_enabled false
        // and the negative leaves it true. Each is read with the opposite default, so only a value
        // that was actually written passes.
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE};
        boolean[] stored = {false, true};
        for (int i = 0; i < 2; i++) {
            car.showEnableGPSDialog(yes, no);
            ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]).performClick();
            AppHost.idle();
            assertEquals(stored[i], PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("gps_enabled", !stored[i]));
        }
        // Cancelling counts as no: runs[1] reaches 2, runs[0] stays at 1, and false is stored.
        car.showEnableGPSDialog(yes, no);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppHost.idle();
        assertEquals(1, runs[0]);
        assertEquals(2, runs[1]);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("gps_enabled", true));

        // Null callbacks are accepted, and the negative answer is still stored as true.
        car.showEnableGPSDialog(null, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("gps_enabled", false));
    }

    @Test
    public void gpsSettingsDialogOpensTheSettingsOrSaysItCant() {
        CarActivity car = open();
        car.showGPSSettingsDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());

        // checkActivities(true) makes Robolectric refuse to start an activity that nothing
        // resolves. The second try therefore shows the failure message and records no started
        // activity.
        shadowOf(host.app).checkActivities(true);
        car.showGPSSettingsDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(car.getString(R.string.gps_fail_to_open_settings), lastMessage());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}
