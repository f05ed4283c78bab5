package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The shift information drawer of the profile screens: a handle that the user drags or taps to
 * slide the content over the screen, reporting when it has opened and closed. It is the platform
 * drawer, so the layout names its two children with android:handle and android:content, and the
 * nested OnDrawerOpenListener and OnDrawerCloseListener are the platform's.
 */
@SuppressWarnings("deprecation")
public class SlidingDrawer extends android.widget.SlidingDrawer {
	public SlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
