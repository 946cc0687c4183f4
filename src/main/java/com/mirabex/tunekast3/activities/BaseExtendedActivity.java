/*
 * Builds the launcher's player views through the shared AudioUiController and runs child screens
 * in a LocalActivityManager, stacking their windows in one frame. A deque of ids mirrors that
 * stack: pushActivity adds on top, popActivity removes the top. The back key goes to the top child
 * first when that child can close itself. The player views are handed back on every destroy, while
 * the controller is disposed only when the launcher finishes.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.inject.Inject;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioUiController;

import java.util.ArrayDeque;
import java.util.Deque;

import roboguice.activity.RoboActivityGroup;

/**
 * The launcher: shows the radio player (and an episode player when it is started with an
 * episode) and hosts child screens such as car mode on top of it.
 */
public class BaseExtendedActivity extends RoboActivityGroup {

    public static final String EXTRA_EPISODE_ID = "EXTRA_EPISODE_ID";
    public static final String EXTRA_EPISODE_URL = "EXTRA_EPISODE_URL";
    public static final String EXTRA_PREROLL_URL = "EXTRA_PREROLL_URL";

    @Inject
    private AudioUiController audioUiController;

    private final Deque<String> childIds = new ArrayDeque<String>();
    private ViewGroup childFrame;
    private ViewGroup radioPlayer;
    private ViewGroup episodeFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        childFrame = (ViewGroup) findViewById(R.id.launcher_child_frame);

        // Settings are read before initialize, and initialize does its work only once for the
        // shared controller.
        audioUiController.configure(this, null);
        audioUiController.initialize(this, 0);
        radioPlayer = (ViewGroup) findViewById(R.id.main_player);
        audioUiController.addRadioPlayerView(radioPlayer, (ViewGroup) findViewById(R.id.launcher_root));

        Intent intent = getIntent();
        // The episode player exists only when the intent has an episode URL; otherwise
        // episodeFrame stays null, which onDestroy checks.
        if (intent.hasExtra(EXTRA_EPISODE_URL)) {
            episodeFrame = (ViewGroup) findViewById(R.id.launcher_episode_frame);
            getLayoutInflater().inflate(R.layout.episode_player, episodeFrame);
            audioUiController.addEpisodePlayerView(episodeFrame, intent.getStringExtra(EXTRA_EPISODE_ID),
                    intent.getStringExtra(EXTRA_EPISODE_URL), intent.getStringExtra(EXTRA_PREROLL_URL), false);
        }

        findViewById(R.id.launcher_car_mode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the screen width in pixels under "ScreenWidth".
                pushActivity(new Intent(BaseExtendedActivity.this, CarActivity.class)
                        .putExtra("ScreenWidth", getResources().getDisplayMetrics().widthPixels));
            }
        });
    }

    /**
     * Starts a child screen and shows it on top of the others.
     */
    public void pushActivity(Intent intent) {
        // The id ends with the stack depth, e.g. the first car screen gets its class name plus
        // "#0", so the same class pushed twice gets two ids.
        String id = intent.getComponent().getClassName() + "#" + childIds.size();
        Window window = getLocalActivityManager().startActivity(id, intent);
        // The child's window fills the frame; a later child is added after it and so is drawn
        // above.
        childFrame.addView(window.getDecorView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        childIds.push(id);
    }

    /**
     * Finishes the top child screen and shows the one below.
     */
    public void popActivity() {
        // Needs a child on the stack, since ArrayDeque.pop throws on an empty one; true finishes
        // the child.
        Window window = getLocalActivityManager().destroyActivity(childIds.pop(), true);
        if (window != null) {
            childFrame.removeView(window.getDecorView());
        }
    }

    @Override
    public void onBackPressed() {
        // With no child, or a top child that can't close itself, back acts as usual for the
        // launcher.
        Activity child = childIds.isEmpty() ? null : getLocalActivityManager().getActivity(childIds.peek());
        if (child instanceof ResponsibleForClose) {
            ((ResponsibleForClose) child).closeActivity();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        audioUiController.updateViewAfterResume();
    }

    /**
     * Hands the launcher's player views back to the controller, and disposes it when the app
     * closes.
     */
    @Override
    protected void onDestroy() {
        audioUiController.removeRadioPlayerView(radioPlayer);
        if (episodeFrame != null) {
            audioUiController.removeEpisodePlayerView(episodeFrame);
        }
        // A recreated launcher keeps the controller; only finishing disposes it.
        if (isFinishing()) {
            audioUiController.dispose();
        }
        super.onDestroy();
    }
}
