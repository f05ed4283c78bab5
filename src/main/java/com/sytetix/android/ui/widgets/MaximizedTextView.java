/*
 * TextView that picks the largest text size between 30 and 80 sp at which its text, measured as a
 * single line, fits inside the padded view. The search runs again whenever the text is set or the
 * view size changes.
 */
package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sytetix.android.ui.util.UiUtil;
import com.sytetix.protocol.util.StringUtil;

public class MaximizedTextView extends TextView {

	private static final int MINIMUM_FONT_SIZE = 30;
	private static final int MAXIMUM_FONT_SIZE = 80;

	public MaximizedTextView(Context context) {
		this(context, null);
	}

	public MaximizedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MaximizedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Binary search for the largest text size that fits the view, trying the maximum first
	private void maximize() {
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		int bestSize = MINIMUM_FONT_SIZE;
		// Before layout the width or height is zero, so nothing changes; empty text also returns
		// early.
		if (viewWidth == 0 || viewHeight == 0 || StringUtil.isNullOrEmpty(getText().toString())) {
			return;
		}
		String mText = getText().toString();
		TextPaint textPaint = new TextPaint(getPaint());
		int hi = MAXIMUM_FONT_SIZE;
		int lo = MINIMUM_FONT_SIZE;
		int size = MAXIMUM_FONT_SIZE;
		// Example: 80 is tested first, and if it fits, lo becomes 80 and the loop ends. If it does
		// not fit, hi becomes 80 and the midpoint 55 is tried next, narrowing until hi and lo are
		// adjacent. When no tested size fits, the minimum of 30 is applied anyway.
		while ((hi - lo) > 1) {
			textPaint.setTextSize(UiUtil.convertSpToPx(size));
			int textWidth = (int)textPaint.measureText(mText);
			int textHeight = (int)textPaint.getFontSpacing();
			if (textWidth <= viewWidth && textHeight <= viewHeight) {
				lo = size;
				bestSize = lo;
			} else {
				hi = size;
			}
			size = (hi + lo) / 2;
		}
		setTextSize(bestSize);

	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		maximize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw || h != oldh) {
			maximize();
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
