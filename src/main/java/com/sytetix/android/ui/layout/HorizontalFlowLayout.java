package com.sytetix.android.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Wraps children left to right into rows; each row is as tall as its tallest child plus vertical
 * margins.
 */
public class HorizontalFlowLayout extends RelativeLayout {

	public HorizontalFlowLayout(Context context) {
		super(context);
	}

	public HorizontalFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalFlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This measures the children first; the wrap maths below reads their measured sizes.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();
		// The next y position to use if we move to a new line, early in the loop this has the same value as ypos.
		int newYPos = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int compWidth = child.getMeasuredWidth();
				int compHeight = child.getMeasuredHeight();
				int leftMargin = 0;
				int rightMargin = 0;
				int topMargin = 0;
				int bottomMargin = 0;
				if (child.getLayoutParams() != null && child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)child.getLayoutParams();
					leftMargin = params.leftMargin;
					rightMargin = params.rightMargin;
					topMargin = params.topMargin;
					bottomMargin = params.bottomMargin;
				}
				// We don't fit on the row, so move to the next one
				if (xpos + leftMargin + compWidth + rightMargin + getPaddingRight() > width) {
					xpos = getPaddingLeft();
					// newYPos is still 0 for an oversized first child, so it wraps without leaving
					// an empty row above it.
					ypos += newYPos;
					// Set the new value for where we need to move next once we break lines.
					newYPos = topMargin + compHeight + bottomMargin;
				}
				// The row can handle this component, so just add it to the end
				else {
					// This component represents the tallest component thus far, so grow the row height
					if (newYPos < topMargin + compHeight + bottomMargin) {
						newYPos = topMargin + compHeight + bottomMargin;
					}
				}
				// A child wider than the row still gets a row of its own and overflows it; it is
				// never shrunk.
				xpos += leftMargin + compWidth + rightMargin;
			}
		}
		// At this point, our last line of data is loaded
		ypos += newYPos + getPaddingBottom();
		int measureMode = MeasureSpec.getMode(heightMeasureSpec);
		// At this point, if we have a height specified, we set it based on our data.
		if (measureMode == MeasureSpec.UNSPECIFIED) {
			height = ypos;
		}
		// If we're at most height, we only want to remove unused space, not *more* space so set the height to
		// be what we derived it to be if it's less than what we were told our maximum allowed height was.
		else if (measureMode == MeasureSpec.AT_MOST && ypos < height ) {
			height = ypos;
		}
		// If exact, we don't care about anything here, we set what we were told to be even though our data calculations
		// might fall outside of our bounds.  We assume the parent knows..
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();
		// The next y position to use if we move to a new line, early in the loop this has the same value as ypos.
		int newYPos = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int compWidth = child.getMeasuredWidth();
				int compHeight = child.getMeasuredHeight();
				int leftMargin = 0;
				int rightMargin = 0;
				int topMargin = 0;
				int bottomMargin = 0;
				if (child.getLayoutParams() != null && child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)child.getLayoutParams();
					leftMargin = params.leftMargin;
					rightMargin = params.rightMargin;
					topMargin = params.topMargin;
					bottomMargin = params.bottomMargin;
				}
				// We don't fit on the row, so move to the next one
				if (xpos + leftMargin + compWidth + rightMargin + getPaddingRight() > r - l) {
					xpos = getPaddingLeft();
					ypos += newYPos;
					// Set the new value for where we need to move next once we break lines.
					newYPos = topMargin + compHeight + bottomMargin;
				}
				// The row can handle this component, so just add it to the end
				else {
					// This component represents the tallest component thus far, so grow the row height
					if (newYPos < topMargin + compHeight + bottomMargin) {
						newYPos = topMargin + compHeight + bottomMargin;
					}
				}
				child.layout(xpos + leftMargin, ypos + topMargin, xpos + leftMargin + compWidth, ypos + topMargin + compHeight);
				xpos += leftMargin + compWidth + rightMargin;
			}
		}
	}

}
