package com.sytetix.android.ui.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.sytetix.android.R;

/**
 * Static helpers for activity transitions and property animators. Every activity-transition method
 * does nothing when the activity is null.
 */
public class AnimationHelper {

    /**
     * Milliseconds per phase in the default hang-up animation. Both phases together take 2 × 250 =
     * 500 ms.
     */
    private static final long DEFAULT_HANGUP_ANIMATION_DURATION = 250;
    /**
     * Milliseconds used by the two-argument alpha and translationX overloads.
     */
    private static final long ANIMATION_DURATION = 200;

    /**
     * One shake cycle is four rotations of 50 ms (200 ms), then a 1000 ms pause, so each loop
     * lasts 1200 ms.
     */
    private static final float SHAKE_DEGREES = 5f;
    private static final long SHAKE_TIME_MILLISECONDS = 50;
    private static final long PAUSE_BETWEEN_SHAKES_MILLISECONDS = 1000;

    /**
     * Passing 0 for both resources disables the enter and exit animations. Like the other methods
     * here, this only takes effect when called right after startActivity or finish.
     */
    public static void noAnimation(Activity activity) {
        if (activity != null) {
            activity.overridePendingTransition(0, 0);
        }
    }

    public static void animateEnterActivity(Activity activity) {
        if (activity != null) {
            activity.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        }
    }

    public static void animateExitActivity(Activity activity) {
        if (activity != null) {
            activity.overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        }
    }

    public static void animatePullUp(Activity activity) {
        if (activity != null) {
            activity.overridePendingTransition(R.animator.pull_in, R.animator.pull_out);
        }
    }

    public static void animatePullOut(Activity activity) {
      if (activity != null) {
         activity.overridePendingTransition(R.animator.no_animation, R.animator.slide_down);
      }
    }

    public static void animatePullOutNavigateUp(Activity activity) {
        if (activity != null) {
            activity.overridePendingTransition(R.animator.slide_in_down, R.animator.no_animation);
        }
    }

    public static void animateSlideUp(Activity activity) {
        if (activity != null) {
            activity.overridePendingTransition(R.animator.slide_up, R.animator.keep_screen);
        }
    }

  public static void animateFadeIn(Activity activity) {
    if (activity != null) {
      activity.overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }
  }

  public static void animateScale(Activity activity) {
      if (activity != null) {
          activity.overridePendingTransition(R.animator.scale_from_center, R.animator.scale_to_center);
      }
  }

    public static void animateSlideDown(Activity activity) {
        if (activity != null) {
            // An enter resource of 0 means the incoming activity appears without animation; only
            // the outgoing one slides down.
            activity.overridePendingTransition(0, R.animator.slide_down);
        }
    }

    /** Direction to animate icons in the slide bar **/
    public enum AnimationDirection {
        /**
         * Animate left to right
         */
        LEFT_TO_RIGHT,
        /**
         * Animate right to left
         */
        RIGHT_TO_LEFT,
        /**
         * No direction
         */
        NO_ANIMATION
    }

    /**
     * Setup the 'slide to unlock' effect for the first slider off the lockscreen
     *
     * @param ctxt                    activity context
     * @param view                    view that represents the draggable slider
     * @param parent                  the container view of the slider
     * @param unlockPlacementModifier modifier to decide where to stop the slider, as a fraction of
     *                                the parent's inner width
     * @param listener                {@link UnlockListener}
     */
    public static void setUpSlideToUnlock(Context ctxt, View view, final View parent, final float unlockPlacementModifier, final UnlockListener listener) {
        // The fields below keep state between touch events of one gesture, so each view needs its
        // own listener.
        view.setOnTouchListener(new View.OnTouchListener() {

            int unlockBackgroundWidth;
            float rx, dx, x;

            @Override
            public boolean onTouch(View slider, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x = event.getRawX();
                        dx = 0;
                        rx = slider.getWidth();
                        // Recomputed on every press, so padding or size changes between gestures
                        // are picked up. For example, parent 400 wide with padding 20 and 20 and a
                        // modifier of 0.8 gives (400 - 40) × 0.8 = 288.
                        unlockBackgroundWidth = (int) ((parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()) * unlockPlacementModifier);

                        // Stops a snap-back animation from the previous release so it does not
                        // fight the new drag.
                        slider.clearAnimation();

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are used because view-relative coordinates would
                        // shift as the slider itself is translated.
                        dx = event.getRawX() - x;
                        // rx is where the slider's right edge would be, measured from its resting
                        // start. With an 80-wide slider dragged 150, rx is 230.
                        rx = dx + slider.getWidth();

                        // Only rightward drags move the slider. dx <= 0 leaves the last
                        // translation unchanged. Past the limit, the right edge is clamped to
                        // unlockBackgroundWidth (288 - 80 = 208 in the example).
                        if (dx > 0 && rx <= unlockBackgroundWidth)
                            slider.setTranslationX(dx / 1);
                        else if (rx > unlockBackgroundWidth)
                            slider.setTranslationX(unlockBackgroundWidth - slider.getWidth());

                        break;
                    case MotionEvent.ACTION_UP:
                        // rx holds the value from the last ACTION_MOVE of the gesture, or the
                        // resting value set on press when there was no move.
                        if (rx >= unlockBackgroundWidth) {
                            slider.setTranslationX(unlockBackgroundWidth);

                            listener.performUnlock(slider);
                            // Only an unlocking release consumes the event. All other cases return
                            // false and fall through to the view's own touch handling.
                            return true;
                        } else {
                            // The property is reset to 0 first, and then this view animation draws
                            // the slider from its old offset back to 0. The slider glides back
                            // visually while its real position is already at rest.
                            TranslateAnimation anim = new TranslateAnimation(slider.getTranslationX(), 0, 0, 0);
                            // Uses the platform's short animation duration.
                            anim.setDuration(ctxt.getResources().getInteger(android.R.integer.config_shortAnimTime));
                            slider.setTranslationX(0);
                            slider.startAnimation(anim);
                        }

                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture snaps back immediately, without animation.
                        slider.setTranslationX(0);

                        break;
                }

                return false;
            }
        });
    }

    /**
     * Get an object animator that animates the rotation of the specified view
     *
     * @param view     view to animate
     * @param from     start degrees
     * @param to       stop degrees
     * @param duration the duration of the animation in milliseconds
     * @return an ObjectAnimator that animates rotation degrees
     */
    @NonNull
    public static ObjectAnimator getRotationAnimator(@Nullable View view, float from, float to, long duration) {
        ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(view, "rotation", from, to);
        rotateAnim.setDuration(duration);
        return rotateAnim;
    }

    /**
     * Get an object animator that animates the alpha (transparency) of the specified view
     *
     * @param view     view to animate
     * @param from     start alpha level (see {@link View#setAlpha(float)} for valid values)
     * @param to       stop alpha level (see {@link View#setAlpha(float)} for valid values)
     * @param duration the duration of the animation in milliseconds
     * @return an ObjectAnimator that animates the transparency (alpha) of a view
     */
    @NonNull
    public static ObjectAnimator getAlphaAnimator(@Nullable View view, float from, float to, long duration) {
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", from, to);
        alphaAnim.setDuration(duration);
        return alphaAnim;
    }

    /**
     * Get an object animator that animates the alpha (transparency) of the specified view.
     * This method animates from the view's current alpha (transparency) to the one specified using
     * {@link #ANIMATION_DURATION} as the animation length (duration)
     *
     * @param view view to animate
     * @param to   stop alpha level (see {@link View#setAlpha(float)} for valid values)
     * @return an ObjectAnimator that animates the transparency (alpha) of a view
     */
    @NonNull
    public static ObjectAnimator getAlphaAnimator(@Nullable View view, float to) {
        // A null view is treated as fully opaque.
        float from = view != null ? view.getAlpha() : 1.0f;
        return getAlphaAnimator(view, from, to, ANIMATION_DURATION);
    }

    /**
     * Get an object animator that animates the translationX of the specified view.
     *
     * @param view     view to animate
     * @param from     start translationX level (see {@link View#setTranslationX(float)} for valid values)
     * @param to       stop translationX level (see {@link View#setTranslationX(float)} for valid values)
     * @param duration the duration of the animation in milliseconds
     * @return an ObjectAnimator that animates the translationX of the view
     */
    @NonNull
    public static ObjectAnimator getTranslationXAnimator(@Nullable View view, float from, float to, long duration) {
        ObjectAnimator translateAnim = ObjectAnimator.ofFloat(view, "translationX", from, to);
        translateAnim.setDuration(duration);
        return translateAnim;
    }

    /**
     * Get an object animator that animates the translationX of the specified view.
     * This method animates from the view's current translationX to the one specified using
     * {@link #ANIMATION_DURATION} as the animation length (duration)
     *
     * @param view view to animate
     * @param to   stop translationX level (see {@link View#setTranslationX(float)} for valid values)
     * @return an ObjectAnimator that animates the translationX of the specified view
     */
    @NonNull
    public static ObjectAnimator getTranslationXAnimator(@Nullable View view, float to) {
        // A null view is treated as untranslated.
        float from = view != null ? view.getTranslationX() : 0;
        return getTranslationXAnimator(view, from, to, ANIMATION_DURATION);
    }

    /**
     * Get an object animator that "animates" nothing... essentially pauses
     *
     * @param view     view to "animate"
     * @param duration the duration of the pause in milliseconds
     * @return an ObjectAnimator that animates nothing and essentially pauses
     */
    @NonNull
    public static ObjectAnimator getPauseAnimator(@Nullable View view, long duration) {
        // This drives alpha to 1 for the whole duration, so a view at any other alpha jumps to
        // fully opaque while it runs.
        ObjectAnimator pauseAnimation = ObjectAnimator.ofFloat(view, "alpha", 1, 1);  //"animate" alpha from 1 to 1 aka nothing
        pauseAnimation.setDuration(duration);
        return pauseAnimation;
    }

    /**
     * Creates a looping shake animation set
     * <p/>
     * <p>
     * Sequence:
     * - animate to slight right
     * - animate back to center
     * - animate to slight left
     * - animate back to center
     * - pause for a moment
     * - restart sequence
     * </p>
     *
     * @param view view to animate
     * @return an {@link android.animation.AnimatorSet} that creates a shake effect and endlessly loops unless
     * {@link android.animation.AnimatorSet#cancel()} is called
     */
    @NonNull
    public static AnimatorSet getLoopingShakeAnimation(@Nullable final View view) {
        ObjectAnimator rotateRightAnimation = AnimationHelper.getRotationAnimator(view, 0, SHAKE_DEGREES, SHAKE_TIME_MILLISECONDS);
        ObjectAnimator rotateRightBackToCenterAnimation = AnimationHelper.getRotationAnimator(view, SHAKE_DEGREES, 0, SHAKE_TIME_MILLISECONDS);

        ObjectAnimator rotateLeftAnimation = AnimationHelper.getRotationAnimator(view, 0, -SHAKE_DEGREES, SHAKE_TIME_MILLISECONDS);
        ObjectAnimator rotateLeftBackToCenterAnimation = AnimationHelper.getRotationAnimator(view, -SHAKE_DEGREES, 0, SHAKE_TIME_MILLISECONDS);

        ObjectAnimator pauseBetweenShakes = getPauseAnimator(view, PAUSE_BETWEEN_SHAKES_MILLISECONDS);

        final AnimatorSet animatorSet = new AnimatorSet();
        // Order: right, center, left, center, pause. Total 1200 ms per pass.
        animatorSet.playSequentially(rotateRightAnimation, rotateRightBackToCenterAnimation, rotateLeftAnimation, rotateLeftBackToCenterAnimation, pauseBetweenShakes);

        // The loop restarts the same set from its end callback, because AnimatorSet has no repeat
        // count of its own.
        animatorSet.addListener(new AnimatorListenerAdapter() {

            private boolean isCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                // cancel() also triggers onAnimationEnd, so this flag is what stops the restart.
                // It never resets, so a cancelled set that is started again plays only once.
                isCancelled = true;
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // With a null view the set plays a single pass and never loops.
                if (view != null) // Note: without a view there is nothing to post the restart on
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            //restart animation if it hasn't been canceled
                            if (!isCancelled)
                                animation.start();
                        }
                    });
            }
        });

        return animatorSet;
    }

    /**
     * Creates a hang-up animation set
     *
     * @param view                   view to animate
     * @param degrees                number of degrees to rotate the phone
     * @param pixelsToTranslateDown  number of pixels the phone should translate down at it's peak rotation
     * @param durationPerPhaseMillis how many milliseconds each animation should take
     *                               <p/>
     *                               Animations included:
     *                               - Rotate phone in "hang up direction"
     *                               - On peak rotation, translate phone down
     *                               - Fade out image partway through the last animation phase
     * @return an {@link android.animation.AnimatorSet} that creates a hang up animation set
     */
    @NonNull
    public static AnimatorSet getHangupAnimation(@Nullable View view, float degrees, float pixelsToTranslateDown, long durationPerPhaseMillis) {
        // Rotation starts from the view's current rotation, so a partly rotated view does not jump
        // back to 0 first.
        ObjectAnimator rotateToHangupAnimation = getRotationAnimator(view, view != null ? view.getRotation() : 0, degrees, durationPerPhaseMillis);
        rotateToHangupAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator fadeOutAnimation = getAlphaAnimator(view, 1.0f, 0.7f, durationPerPhaseMillis);

        // translationY always starts at 0, whatever the view's current translation.
        ObjectAnimator translateDownAnimation = ObjectAnimator.ofFloat(view, "translationY", 0f, pixelsToTranslateDown);
        translateDownAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        translateDownAnimation.setDuration(durationPerPhaseMillis);

        ObjectAnimator fadeOutHangupImg = getAlphaAnimator(view, 0.7f, 0.5f, durationPerPhaseMillis);

        AnimatorSet hangupAnimatorSet = new AnimatorSet();
        // Phase one: rotate while fading from 1.0 to 0.7.
        hangupAnimatorSet.play(rotateToHangupAnimation).with(fadeOutAnimation);
        // Phase two starts when the fade ends: move down while fading from 0.7 to 0.5. Total time
        // is twice durationPerPhaseMillis.
        hangupAnimatorSet.play(translateDownAnimation).with(fadeOutHangupImg).after(fadeOutAnimation);

        return hangupAnimatorSet;
    }

    /**
     * Creates a hang-up animation set using reasonable defaults
     * <p/>
     * This method uses a default duration of each that is described in the class variable
     * {@link #DEFAULT_HANGUP_ANIMATION_DURATION}. It also 'translates' the view down by 20% of the
     * view's height.
     *
     * @param view    view to animate
     * @param degrees number of degrees to rotate the phone
     * @return an {@link android.animation.AnimatorSet} that creates a hang up animation set
     */
    @NonNull
    public static AnimatorSet getHangupAnimation(@Nullable View view, float degrees) {
        // A 100 px tall view moves down 20 px. A null view does not move.
        float pixelsToTranslateDown = (view != null) ? (view.getHeight() * .20f) : 0f;
        return getHangupAnimation(view, degrees, pixelsToTranslateDown, DEFAULT_HANGUP_ANIMATION_DURATION);
    }
}
