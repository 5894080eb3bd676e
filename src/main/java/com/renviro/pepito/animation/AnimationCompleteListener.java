package com.renviro.pepito.animation;

import android.animation.Animator;

/**
 * An animator listener that only needs the end of the animation.
 */
public abstract class AnimationCompleteListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public abstract void onAnimationEnd(Animator animation);

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
