/*
 * Extends EditText so that an inflated field loads the font named by the FontTextView customFont
 * attribute through FontCache. When the back key is released before the input method handles it,
 * the field also clears its focus.
 */
package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.sytetix.android.R;
import com.sytetix.android.ui.util.FontCache;

public class FontEditText extends EditText {

	public FontEditText(Context context) {
		super(context);
	}

	public FontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public FontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	/**
	 * Reads FontTextView_customFont and applies a font only when that attribute is
	 * set. The context-only constructor never calls this, so only inflated instances get the font.
	 */
	private void setCustomFont(Context ctx, AttributeSet attrs) {
		TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        String customFont = ta.getString(R.styleable.FontTextView_customFont);
        if(customFont != null) {
            setCustomFont(ctx, customFont);
        }
        ta.recycle();
	}

	/**
	 * Any exception from FontCache makes this return false and leaves the current typeface
	 * unchanged; otherwise the typeface is applied and true is returned.
	 */
	public boolean setCustomFont(Context ctx, String asset) {
		Typeface tf = null;
		try {
			tf = FontCache.getTypeface(ctx, asset);
		} catch (Exception e) {
			return false;
		}

		setTypeface(tf);
		return true;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the release of back is handled. clearFocus runs, and returning false leaves the
		// event unconsumed, so normal back handling still follows.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			clearFocus();
			return false;
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
