/*
 * Shows a placeholder screen that finishes itself after a countdown chosen by the launching
 * intent. onCreate reads the stop type, fills the labels and, in the two timer modes, calls
 * createStopTimer. That method's task runs every second on the Timer thread, shortens timeout,
 * refreshes the label through runOnUiThread and at the end finishes the activity. onDestroy
 * cancels the timer so no tick outlives the screen.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.CustomToast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Blank activity for manual background testing.
 */
public class BlankActivityForBackgroundTests extends Activity {

    public static final String BROADCAST_ACTION_STOP = "com.mirabex.WFFHFM.BROADCAST_ACTION_STOP";

    public static final int STOP_TYPE_BY_DEFAULT_TIMEOUT = 0;

    public static final int STOP_TYPE_BY_TIMEOUT = 1;

    public static final int STOP_TYPE_BY_BROADCAST = 2;

    public static final String EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE";

    public static final String EXTRA_STOP_TIMEOUT = "EXTRA_STOP_TIMEOUT";

    /**
     * Milliseconds; the labels show it as 30 after integer division by 1000.
     */
    public static final int DEFAULT_STOP_TIMEOUT = 30000;

    private TextView titleTextView;
    private TextView callTypeTextView;
    private TextView additionalTextView;

    private long timeout;

    private Timer timer;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_for_background_tests);

        titleTextView = (TextView) findViewById(R.id.title_text);

        callTypeTextView = (TextView) findViewById(R.id.call_type_text);

        additionalTextView = (TextView) findViewById(R.id.additional_text_view);

        //check call type default timeout, manual stop, timeout
        int action = getIntent().getIntExtra(EXTRA_STOP_TYPE, STOP_TYPE_BY_DEFAULT_TIMEOUT);
        // A missing extra reads as STOP_TYPE_BY_DEFAULT_TIMEOUT, and unknown values reach the same
        // branch through default.
        switch (action) {

            case STOP_TYPE_BY_DEFAULT_TIMEOUT:
            default:
                callTypeTextView.setText("Called for default timer (" + DEFAULT_STOP_TIMEOUT / 1000 + ")");
                additionalTextView.setText("Activity will stop after : " + (DEFAULT_STOP_TIMEOUT / 1000) + " sec");
                createStopTimer(DEFAULT_STOP_TIMEOUT);
                break;

            case STOP_TYPE_BY_TIMEOUT:
                // Without EXTRA_STOP_TIMEOUT this is -1: the label shows 0 sec and the first tick
                // finishes the activity, since -1 - 1000 = -1001 is already at or below 500.
                int timeBeforeStop = getIntent().getIntExtra(EXTRA_STOP_TIMEOUT, -1);
                callTypeTextView.setText("Called for timer (" + timeBeforeStop / 1000 + ")");
                additionalTextView.setText("Activity will stop after : " + timeBeforeStop / 1000 + " sec");
                createStopTimer(timeBeforeStop);
                break;

            case STOP_TYPE_BY_BROADCAST:
                // stop by broadcast is not handled here
                break;
        }

    }

    @Override
    protected void onDestroy() {
        cancelTimer();
        super.onDestroy();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void createStopTimer(long timeBeforeStop) {
        // Dropping any earlier Timer first keeps a single countdown running per activity.
        cancelTimer();

        this.timeout = timeBeforeStop;

        timer = new Timer("BlankActivityForBackgroundTimer");
        // The first tick comes after one second, then one every second. With 30000 ms the 30th
        // tick brings timeout to 0, at or below 500, so the screen closes after about 30 s; a
        // value such as 1500 closes on the first tick.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                BlankActivityForBackgroundTests.this.timeout -= 1000;

                if (BlankActivityForBackgroundTests.this.timeout <= 500) {
                    cancel();
                    // run executes on the Timer thread, so the toast, finish and label updates are
                    // posted to the main thread.
                    BlankActivityForBackgroundTests.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            CustomToast.showToast(getApplicationContext(), "Stop blank activity -> go foraground");
                            BlankActivityForBackgroundTests.this.finish();
                        }
                    });
                } else {
                    BlankActivityForBackgroundTests.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            additionalTextView.setText("Activity will stop after : " + BlankActivityForBackgroundTests.this.timeout / 1000 + " sec");

                        }
                    });
                }
            }
        }, 1000, 1000);

    }
}
