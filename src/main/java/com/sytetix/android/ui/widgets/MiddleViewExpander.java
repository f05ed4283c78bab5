/*
 * RelativeLayout that, after its normal measure pass, resizes and repositions one middle child.
 * The middle child fills the space between two equal margins, each as wide as the wider of the
 * left and right children. The child ids are read once from XML attributes in init. onMeasure
 * stores the shared margin in largest, and onLayout reuses it, so layout depends on the most
 * recent measure.
 */
package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.sytetix.android.R;

public class MiddleViewExpander extends RelativeLayout
{
	/**
	 * Width of the wider side child from the last measure, used as both margins of the middle
	 * view.
	 */
	private int largest = 0;
	private boolean workToDo = false;

	private int leftResourceId;
	private int middleResourceId;
	private int rightResourceId;

	public MiddleViewExpander(Context context)
	{
		super(context);
		init(null);
	}

	public MiddleViewExpander(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}

	public MiddleViewExpander(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs)
	{
		if (attrs != null)
		{
			TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.MiddleViewExpander, 0, 0);
			try
			{
				// Requires the middle id plus at least one of left or right.
				// Otherwise workToDo stays false and this behaves as a plain RelativeLayout.
				if (ta.hasValue(R.styleable.MiddleViewExpander_middleViewId)
					&& (ta.hasValue(R.styleable.MiddleViewExpander_leftViewId) || ta
						.hasValue(R.styleable.MiddleViewExpander_rightViewId)))
				{
					// A missing side attribute resolves to 0, which onMeasure treats as having no
					// child on that side.
					leftResourceId = ta.getResourceId(R.styleable.MiddleViewExpander_leftViewId, 0);
					middleResourceId = ta.getResourceId(R.styleable.MiddleViewExpander_middleViewId, 0);
					rightResourceId = ta.getResourceId(R.styleable.MiddleViewExpander_rightViewId, 0);
					workToDo = true;
				}
			}
			finally
			{
				ta.recycle();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (workToDo)
		{
			int sizeLeft = 0;
			int sizeRight = 0;
			View middleView = null;
			for (int i = 0; i < getChildCount(); i++)
			{
				View v = getChildAt(i);
				// The != 0 checks stop an unset side id from matching a child, so that side's
				// width stays 0.
				if (v.getId() == leftResourceId && leftResourceId != 0)
				{
					sizeLeft = v.getMeasuredWidth();
				}
				else if (v.getId() == rightResourceId && rightResourceId != 0)
				{
					sizeRight = v.getMeasuredWidth();
				}
				else if (v.getId() == middleResourceId)
				{
					middleView = v;
				}
			}
			largest = sizeRight;
			if (sizeLeft > sizeRight)
			{
				largest = sizeLeft;
			}
			if (middleView != null)
			{
				// Keep the middle view centered by reserving the wider side's width on both sides
				int width = getMeasuredWidth() - 2 * largest;
				middleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
				setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		if (workToDo)
		{
			for (int i = 0; i < getChildCount(); i++)
			{
				View v = getChildAt(i);
				if (v.getId() == middleResourceId)
				{
					// Places the middle view from largest to the width minus largest over the full
					// height, overriding where RelativeLayout put it; only the first child with
					// the middle id is moved.
					v.layout(largest, 0, getMeasuredWidth() - largest, getMeasuredHeight());
					break;
				}
			}
		}
	}
}
