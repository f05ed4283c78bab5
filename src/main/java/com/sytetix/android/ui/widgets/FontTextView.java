/*
 * TextView counterpart of FontEditText, with the same font loading: an inflated view reads
 * customFont from the FontTextView styleable and applies that typeface through FontCache.
 */
package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.util.FontCache;

public class FontTextView extends TextView {
	public FontTextView(Context context) {
		super(context);
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	/**
	 * Reads FontTextView_customFont and applies a font only when it is set. The
	 * context-only constructor skips this.
	 */
	private void setCustomFont(Context ctx, AttributeSet attrs) {
		TypedArray ta = ctx.obtainStyledAttributes(attrs,
				R.styleable.FontTextView);
		String customFont = ta
				.getString(R.styleable.FontTextView_customFont);
		if (customFont != null) {
			setCustomFont(ctx, customFont);
		}
		ta.recycle();
	}

	/**
	 * Public so callers can switch fonts after creation; it returns false without touching the
	 * typeface if FontCache throws, and true once the typeface is set.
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
}
