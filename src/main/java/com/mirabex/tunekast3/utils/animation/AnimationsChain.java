/*
 * Binds the listener to the animation at construction and starts it on the view when asked.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Runs an animation on a view, then the listener at its end.
 */
public class AnimationsChain {

    private final View view;
    private final Animation animation;

    public AnimationsChain(View view, Animation animation, Animation.AnimationListener then) {
        this.view = view;
        this.animation = animation;
        // This replaces any listener the animation had, so an Animation shared by two chains keeps
        // only the last one.
        animation.setAnimationListener(then);
    }

    public void startAnimation() {
        view.startAnimation(animation);
    }
}
