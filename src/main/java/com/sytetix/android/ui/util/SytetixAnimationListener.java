package com.sytetix.android.ui.util;

import android.animation.Animator;

/**
 * Implementation of {@link Animator.AnimatorListener} that contains empty implementations by default
 */
public abstract class SytetixAnimationListener implements Animator.AnimatorListener {

    /**
     * The flag is cleared on start, set on cancel and passed to sytetixAnimationEnd. The listener
     * methods are final, so subclasses override the sytetix hooks instead.
     */
    protected boolean wasCanceled;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onAnimationStart(Animator animation) {
        // Reset so a reused animator does not report the previous run's cancel.
        wasCanceled = false;
        sytetixAnimationStart(animation);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onAnimationEnd(Animator animation) {
        // Animator calls onAnimationCancel before onAnimationEnd on cancel, so the flag separates
        // a cancelled run from a completed one.
        sytetixAnimationEnd(animation, wasCanceled);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onAnimationCancel(Animator animation) {
        wasCanceled = true;
        sytetixAnimationCancel(animation);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onAnimationRepeat(Animator animation) {
        sytetixAnimationRepeat(animation);
    }

    /**
     * Notifies the start of the animation. See {@link android.animation.Animator.AnimatorListener#onAnimationStart(android.animation.Animator)}
     * for more details
     *
     * @param animation The animation which is starting
     */
    public void sytetixAnimationStart(Animator animation) {
        // do nothing
    }

    /**
     * Notifies the end of an animation. See {@link android.animation.Animator.AnimatorListener#onAnimationEnd(android.animation.Animator)} for
     * more details
     *
     * @param animation The animation which ended
     * @param wasCancelled indicates if the animation was cancelled
     */
    public void sytetixAnimationEnd(Animator animation, boolean wasCancelled) {
        // do nothing
    }

    /**
     * Notifies the cancellation of an animation. See {@link android.animation.Animator.AnimatorListener#onAnimationCancel(android.animation.Animator)}
     * for more details
     *
     * @param animation
     */
    public void sytetixAnimationCancel(Animator animation) {
        // do nothing
    }

    /**
     * Notifies the repetition of an animation. See {@link android.animation.Animator.AnimatorListener#onAnimationRepeat(android.animation.Animator)}
     * for more details
     *
     * @param animation
     */
    public void sytetixAnimationRepeat(Animator animation) {
        // do nothing
    }
}
