/*
 * Gives screens a horizontal slide across their parent: subclasses get ready-made open and close
 * animation chains and share injected preferences, location and audio UI objects. A main-thread
 * HandlerWrapper lives from onCreate to onDestroy, and the closed flag marks the activity as gone
 * from the start of onDestroy.
 */
package com.mirabex.tunekast3.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;

import roboguice.activity.RoboActivity;

/**
 * A screen that slides in from the right when it opens and out to the right when it closes.
 */
public abstract class AnimatedOpenActivity extends RoboActivity implements ClosableEntity {

    /**
     * Milliseconds for each slide.
     */
    private static final long SLIDE_DURATION = 300;

    @Inject
    protected SharedPreferences preferences;
    @Inject
    protected LocationProvider locationProvider;
    @Inject
    protected AudioUiController audioUiController;

    protected HandlerWrapper handlerWrapper;

    private boolean closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), this);
    }

    @Override
    protected void onDestroy() {
        // Set before the wrapper is disposed, so isClosed answers true from here on.
        closed = true;
        handlerWrapper.dispose();
        super.onDestroy();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    protected AnimationsChain getSlidingOpenAnimationChain(View view, AnimationEndAdapter then) {
        // From one parent width to the right (1f) to its place (0f); the close chain runs the
        // reverse.
        return slide(view, 1f, 0f, then);
    }

    protected AnimationsChain getSlidingCloseAnimationChain(View view, AnimationEndAdapter then) {
        return slide(view, 0f, 1f, then);
    }

    private AnimationsChain slide(View view, float fromX, float toX, AnimationEndAdapter then) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(SLIDE_DURATION);
        // Keeps the view where the slide ended, so a closed screen stays off to the right instead
        // of jumping back.
        animation.setFillAfter(true);
        return new AnimationsChain(view, animation, then);
    }
}
