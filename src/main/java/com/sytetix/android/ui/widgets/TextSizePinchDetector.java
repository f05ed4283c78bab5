/*
 * Changes a font size with two-finger pinches, driven by a small state machine of NONE, SCROLL and
 * ZOOM. A second finger more than 10 px from the first starts ZOOM, and each later 10 px change in
 * finger spacing moves the size up or down by the scale_font_factor resource. Each size that still
 * differs after ConversationFontUtilsKt.getInRangeFontSize is sent to onPinch, and lifting a
 * finger after any change calls onTextSizeChangeCompleted. The base GestureDetector only gets a
 * listener that handles nothing, and onTouchEvent never calls it.
 */
package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.sytetix.android.R;
import com.sytetix.android.util.ConversationFontUtilsKt;

import java.util.logging.Logger;

public class TextSizePinchDetector extends GestureDetector {

    protected static Logger log = Logger.getLogger(TextSizePinchDetector.class.getName());

    private Context context;

    /**
     * y of the first pointer that SCROLL measures downward movement against.
     */
    private float startScrollYPoint = 0f;
    /**
     * Finger spacing at the last size step; ZOOM compares the current spacing with it.
     */
    private float startDist = 1.0F;
    private float oldDist = 1.0F;

    /**
     * Counts move events only and is never reset; its parity decides which moves are skipped.
     */
    private int touchCount = 0;

    private int currentSize;

    private int mode = NONE;
    private static final int NONE = 0;
    private static final int ZOOM = 1;
    private static final int SCROLL = 2;

    private boolean touchDown;

    private OnPinchListener onPinchListener;

    private static class SytetixOnGestureListener implements OnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }
    }

    private boolean textSizeChanged;

    public TextSizePinchDetector(Context context, int fontSize, OnPinchListener onPinchListener) {
        super(context, new SytetixOnGestureListener());
        this.onPinchListener = onPinchListener;
        this.context = context;
        currentSize = fontSize;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        /*
        Only every second move event is handled; for the skipped ones
        report whether a zoom is in progress.
         */
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            // Moves 0, 2, 4 are processed and 1, 3, 5 skipped; a skipped move returns true only
            // while zooming.
            if (touchCount % 2 != 0) {
                touchCount++;
                return mode == ZOOM;
            } else {
                touchCount++;
            }
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = SCROLL;
                startScrollYPoint = event.getY(0);
                touchDown = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchDown = false;
                oldDist = spacing(event);
                // Fingers closer than 10 px apart do not start a zoom.
                if (oldDist > 10f) {
                    startDist = oldDist;
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchDown = false;
                mode = NONE;
                if (textSizeChanged) {
                    onPinchListener.onTextSizeChangeCompleted();
                    textSizeChanged = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                touchDown = false;
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM) {
                    float d = spacing(event);
                    // Example: with startDist 200, spacing 215 grows the font, 185 shrinks it and
                    // 205 does nothing; after a step the baseline moves to the new spacing, so
                    // every further 10 px steps again.
                    if (d - startDist > 10) {
                        userChangedTextSize(currentSize + context.getResources().getInteger(R.integer.scale_font_factor));
                        startDist = d;
                    } else if (Math.abs(d - startDist) > 10) {
                        userChangedTextSize(currentSize - context.getResources().getInteger(R.integer.scale_font_factor));
                        startDist = d;
                    }
                } else if (mode == SCROLL) {
                    // Upward movement drags the baseline along, so only moving more than 10 px
                    // down from the highest point switches SCROLL to NONE.
                    if (event.getY(0) - startScrollYPoint < 0) {
                        startScrollYPoint = event.getY(0);
                    }

                    if (event.getY(0) - startScrollYPoint > 10) {
                        mode = NONE;
                    }
                } else if (!touchDown) {
                    touchDown = true;
                    startScrollYPoint = event.getY(0);
                    mode = SCROLL;
                }
                break;
        }
        // Every processed event is reported as handled.
        return true;
    }

    private void userChangedTextSize(int newSize) {
        // When the clamped size equals the current one nothing is reported or marked, so pinching
        // past the limit sends no callbacks.
        int changedTextSize = ConversationFontUtilsKt.getInRangeFontSize(newSize);

        if (currentSize != changedTextSize) {
            currentSize = changedTextSize;
            onPinchListener.onPinch(currentSize);
            textSizeChanged = true;
        }
    }

    /**
     * Distance between the first two pointers; ZOOM starts on a pointer down and ends on a pointer
     * up, so its moves carry at least two.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public interface OnPinchListener {
        /** Called every time a change in the font size has been performed */
        void onPinch(int textSize);

        /** Called when the pinch gesture ends after the text size was changed */
        void onTextSizeChangeCompleted();
    }
}
