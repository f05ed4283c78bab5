/*
 * Camera preview surface that, once given a width-to-height ratio, measures itself to the largest
 * size of that ratio that fits the space its parent offers. With no ratio set, it simply takes the
 * offered size.
 */
package com.sytetix.android.me.chat.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import java.util.logging.Logger;

public class AutoFitTextureView extends TextureView {
    private static Logger log = Logger.getLogger(AutoFitTextureView.class.getName());
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the proportion matters, so 4,3 and 1920,1440 give the same layout. Zero in either value
     * turns fitting off. requestLayout makes onMeasure run again with the new values.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        // The fields start at zero, so fitting is off until setAspectRatio is called; this check
        // also keeps the divisions below from dividing by zero.
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(w, h);
        } else {

            // Example: a 4:3 ratio offered 1080x1920 gives 4*1920/3 = 2560, which is wider than
            // 1080, so the view measures 1080x810. Integer division drops any remainder.
            if (w < mRatioWidth * h / mRatioHeight) {
                setMeasuredDimension(w, w * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(h * mRatioWidth / mRatioHeight, h);
            }

        }
    }
}
