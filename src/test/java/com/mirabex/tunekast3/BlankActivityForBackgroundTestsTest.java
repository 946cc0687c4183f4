/*
 * Runs the background-test activity under Robolectric on real wall-clock time. Each test builds it
 * with setup() from an intent that carries a stop type or none, sleeps in waitTicks, and then
 * checks the countdown label, isFinishing and the toast. The controller field holds the last
 * activity built by start, so a test can drive it through pause, stop and destroy itself.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.BlankActivityForBackgroundTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The background-test screen counts down on a real timer, a tick a second.
 */
@RunWith(RobolectricTestRunner.class)
public class BlankActivityForBackgroundTestsTest {

    private ActivityController<BlankActivityForBackgroundTests> controller;

    private BlankActivityForBackgroundTests start(Intent intent) {
        // setup() takes the activity through create, start and resume, so its timer is already
        // running when start returns.
        controller = Robolectric.buildActivity(BlankActivityForBackgroundTests.class, intent).setup();
        return controller.get();
    }

    private static Intent stopType(int type) {
        return new Intent(RuntimeEnvironment.getApplication(), BlankActivityForBackgroundTests.class)
                .putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TYPE, type);
    }

    private static String text(BlankActivityForBackgroundTests activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The countdown ticks in real time, so the thread must actually sleep. AppHost.idle is then
     * called so that what the ticks posted is handled before anything is read.
     */
    private static void waitTicks(long millis) throws InterruptedException {
        Thread.sleep(millis);
        AppHost.idle();
    }

    @Test
    public void withNoExtraShowsThirtySecondsAndCountsDown() throws Exception {
        BlankActivityForBackgroundTests activity = start(new Intent(RuntimeEnvironment.getApplication(), BlankActivityForBackgroundTests.class));
        assertEquals("Called for default timer (30)", text(activity, R.id.call_type_text));
        waitTicks(1500);
        // A 1.5 s wait covers at least one tick, so the default 30 s has dropped into the
        // twenties.
        assertTrue(text(activity, R.id.additional_text_view).matches("Activity will stop after : 2\\d sec"));
        assertFalse(activity.isFinishing());
        // After destroy, another 1.2 s (longer than one tick) must leave the label as it was,
        // showing that the countdown ends with the activity.
        controller.pause().stop().destroy();
        String counted = text(activity, R.id.additional_text_view);
        waitTicks(1200);
        assertEquals(counted, text(activity, R.id.additional_text_view));
    }

    @Test
    public void stopTypeTimeoutFinishesAfterTheGivenTimeWithTheToast() throws Exception {
        BlankActivityForBackgroundTests activity = start(stopType(BlankActivityForBackgroundTests.STOP_TYPE_BY_TIMEOUT)
                .putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TIMEOUT, 2000));
        // A 2000 ms timeout reads as 2 sec before any tick. At 1.5 s it reads 1 and the activity
        // is still open, and by 2.5 s it is finishing.
        assertEquals("Activity will stop after : 2 sec", text(activity, R.id.additional_text_view));
        waitTicks(1500);
        assertFalse(activity.isFinishing());
        assertEquals("Activity will stop after : 1 sec", text(activity, R.id.additional_text_view));
        waitTicks(1000);
        assertTrue(activity.isFinishing());
        assertEquals("Stop blank activity -> go foraground", ShadowToast.getTextOfLatestToast());
        // Two more seconds with still only one toast shown means finishing happens once and the
        // timer does not fire again.
        waitTicks(2000);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void stopTypeBroadcastStaysOpen() throws Exception {
        BlankActivityForBackgroundTests activity = start(stopType(BlankActivityForBackgroundTests.STOP_TYPE_BY_BROADCAST));
        // With the broadcast stop type no countdown runs: the label stays empty and no timer
        // finishes the activity.
        waitTicks(1300);
        assertFalse(activity.isFinishing());
        assertEquals("", text(activity, R.id.additional_text_view));
    }
}
