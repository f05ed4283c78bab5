package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.sytetix.android.R;

/**
 * A checkbox drawn with custom images.
 * It can be used in three states: checked, unchecked and partial checked.
 * Three images are used: for checkmark painted, no checkmark painted and a diagonal mark painted.
 * If some image is not defined, a built-in drawable of the app is used.
 * <p>As XML attribute, these are the images
 * <ul>
 *     <li>attr 0: Drawable for checkbox full selection.</li>
 *     <li>attr 1: Drawable for checkbox no selection.</li>
 *     <li>attr 2: Drawable for checkbox partial selection.</li>
 * </ul></p>
 */

public class CustomTreeStateCheckBox extends CheckBox {

    public static final int NO_SELECTION_STATE = 0;
    public static final int PARTIAL_SELECTION_STATE = 1;
    public static final int FULL_SELECTION_STATE = 2;

    private int mState = NO_SELECTION_STATE;

    private Drawable fullSelectionDrawable;
    private Drawable noSelectionDrawable;
    private Drawable partialSelectionDrawable;

    public CustomTreeStateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public CustomTreeStateCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
    }

    /**
     * With null attrs all three drawables stay null, and that null is what setChecked and
     * setPartialSelectionState pass to setButtonDrawable.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CustomTreeStateCheckBox, 0, 0);

        try {
            // A missing attribute falls back to the built-in drawable.
            if (typedArray.hasValue(R.styleable.CustomTreeStateCheckBox_noSelectionDrawable)) {
                noSelectionDrawable = typedArray.getDrawable(R.styleable.CustomTreeStateCheckBox_noSelectionDrawable);
            } else {
                noSelectionDrawable = getResources().getDrawable(R.drawable.vcom_dir_cellicon_ind_checkblank_a);
            }

            if (typedArray.hasValue(R.styleable.CustomTreeStateCheckBox_fullSelectionDrawable)) {
                fullSelectionDrawable = typedArray.getDrawable(R.styleable.CustomTreeStateCheckBox_fullSelectionDrawable);
            } else {
                fullSelectionDrawable = getResources().getDrawable(R.drawable.vcom_dir_cellicon_ind_checkself_a);
            }

            if (typedArray.hasValue(R.styleable.CustomTreeStateCheckBox_partialSelectionDrawable)) {
                partialSelectionDrawable = typedArray.getDrawable(R.styleable.CustomTreeStateCheckBox_partialSelectionDrawable);
            } else {
                partialSelectionDrawable = getResources().getDrawable(R.drawable.vcom_dir_cellicon_ind_checkpartial_a);
            }
        } finally {
            // Recycled in finally, so the TypedArray is returned even if loading a drawable
            // throws.
            typedArray.recycle();
        }
        setChecked(isChecked());
    }

    @Override
    public void setChecked(boolean isChecked) {
        // State and image are set before super.setChecked, so a check-change listener called from
        // it already sees the new state.
        mState = isChecked ? FULL_SELECTION_STATE : NO_SELECTION_STATE;
        this.setButtonDrawable(isChecked ? fullSelectionDrawable : noSelectionDrawable);

        super.setChecked(isChecked);
    }

    /**
     * Set this switch to be partially selected.
     */
    public void setPartialSelectionState() {
        // super.setChecked is not called, so isChecked() keeps its previous value. Only getState()
        // reports the partial state.
        mState = PARTIAL_SELECTION_STATE;
        this.setButtonDrawable(partialSelectionDrawable);
    }

    public int getState() {
        return mState;
    }
}
