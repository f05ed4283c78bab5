/*
 * ImageView that adds a custom option_enabled drawable state while enabled and sets its image
 * level to the selected option. A state-list or level-list drawable can then choose its look from
 * these. Each setter refreshes only when the value actually changes.
 */
package com.sytetix.android.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sytetix.android.R;

public class SwipeOptionImage extends ImageView {
    private static final int[] OPTION_ENABLED_STATE = {R.attr.option_enabled};

    private boolean optionEnabled = true;
    private int selectedOption = 0;

    public SwipeOptionImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so the custom state can be merged into the array.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (optionEnabled) {
            mergeDrawableStates(drawableState, OPTION_ENABLED_STATE);
        }
        return drawableState;
    }

    public void setOptionEnabled(boolean enabled) {
        if (optionEnabled != enabled) {
            optionEnabled = enabled;
            refreshDrawableState();
            invalidate();
        }
    }

    public void setSelectedOption(int selection) {
        if (selectedOption != selection) {
            selectedOption = selection;
            // The level is the option index, so a level-list drawable picks the matching image;
            // the default option is 0.
            setImageLevel(selectedOption);
            refreshDrawableState();
            invalidate();
        }
    }

}
