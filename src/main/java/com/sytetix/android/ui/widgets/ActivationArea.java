package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.sytetix.android.R;

/**
 * {@link ImageView} that accepts a screen gesture, which will be
 * forwarded to a specified {@link View}.
 */
public class ActivationArea extends ImageView {
    // Slop value as defined in ViewConfiguration.
    private int mSlop;
    // View which will receive the touch event when someone uses this view.
    private View mDelegateView;
    // Store the action of the last event received.
    private int mPreviousEventType;
    // Store the event X and Y coordinates of the last ACTION_DOWN received by
    // the listener.
    private int mPreviousDownTouchX;
    private int mPreviousDownTouchY;


    public ActivationArea(Context context) {
        this(context, null);
    }

    public ActivationArea(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActivationArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Save the View which will get the touch event in order to forward them
     * after.
     *
     * @param delegateView  View which is the delegate for this touch listener.
     */
    public void setDelegateView(View delegateView) {
        mDelegateView = delegateView;
    }

    /**
     * Touch listener implementation.
     * This will track the gesture and forward the event to the delegate view,
     * if one is set.
     *
     * @param motionEvent  Event to be handled.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent motionEvent) {
        // With no delegate, this behaves as a plain ImageView.
        if (mDelegateView == null) {
            return super.onTouchEvent(motionEvent);
        }
        int touchX = (int)motionEvent.getX();
        int touchY = (int)motionEvent.getY();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mPreviousDownTouchX = touchX;
                mPreviousDownTouchY = touchY;
                // Always request the parent to forward the Touch Events.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mPreviousEventType == MotionEvent.ACTION_DOWN) {
                    // Check if we have a touch detection.
                    if (!isMoveEvent(touchX, touchY)) {
                        // Still within the slop, treat it as the initial touch.
                        mPreviousEventType = MotionEvent.ACTION_DOWN;
                    }
                }
                break;
            }
        }
        // Set the MotionEvent coordinates to the center of the control button
        // so that the control button knows that it was pushed.
        motionEvent.setLocation(mDelegateView.getWidth() / 2, mDelegateView.getHeight() / 2);
        // Every event reaches the delegate at its centre, wherever the finger is on this area. For
        // example, a 100x40 delegate gets (50, 20). The touch therefore stays inside the
        // delegate's bounds, and the release counts as a press.
        boolean result = mDelegateView.dispatchTouchEvent(motionEvent);
        // setLocation changed the event itself, so code handling it after this view sees the
        // delegate-centre coordinates.
        mPreviousEventType = motionEvent.getAction();
        return result;
    }

    /**
     * Detect if a MotionEvent is a swipe or not.
     *
     * @param touchX  Gesture X coordinate to check.
     * @param touchY  Gesture y coordinate to check.
     * @return  true if the touch event was triggered because of a swipe
     * gesture was performed.
     */
    private boolean isMoveEvent(int touchX, int touchY) {
        int movedDeltaX = Math.abs(touchX - mPreviousDownTouchX);
        int movedDeltaY = Math.abs(touchY - mPreviousDownTouchY);
        // Strictly greater, checked per axis. With a slop of 8, moving 8 px on both axes is still
        // a touch, while 9 on either axis is a move.
        return movedDeltaX > mSlop || movedDeltaY > mSlop;
    }

    /**
     * Initialize the touch slop used for swipe detection.
     */
    private void initialize() {
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // Distance in pixels, already scaled for screen density.
        mSlop = configuration.getScaledTouchSlop();
    }

        /**
         * Makes the touch area visible: half transparent over a red background.
         */
        private void setDebug() {
        setAlpha(0.5f);
        setBackgroundColor(getResources().getColor(R.color.red));
    }
}
