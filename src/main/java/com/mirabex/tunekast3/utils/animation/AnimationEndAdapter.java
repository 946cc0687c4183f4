/*
 * Only onAnimationEnd is left abstract, so a subclass implements just that, as for the listener
 * AnimationsChain takes.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;

/**
 * A listener for the end of an animation; its start and repeat do nothing.
 */
public abstract class AnimationEndAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
