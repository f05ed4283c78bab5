/*
 * Alert dialog that shows itself as soon as it is constructed and offers two ways out: the
 * positive button, reported as onButtonClick, or a touch held on the dialog for four seconds,
 * reported as onLongTouch. A touch down schedules the long-press runnable on a Handler. Lifting or
 * cancelling the touch removes that runnable before it can fire.
 */
package com.sytetix.android.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.MotionEvent;

public class LongTouchDialog extends AlertDialog implements DialogInterface.OnClickListener
{
	/**
	 * Hold time in milliseconds; 4000 means four seconds.
	 */
	private static long LONG_PRESS_TIME = 4000L;

	private Listener listener;

	private Handler checkForLongClick = new Handler();

	public LongTouchDialog(Context context, int titleResId, int messageReId, int buttonTextResId, Listener listener)
	{
		super(context);
		this.listener = listener;
		setTitle(context.getString(titleResId));
		setMessage(context.getString(messageReId));
		setButton(BUTTON_POSITIVE, context.getString(buttonTextResId), this);
		show();
	}

	@Override
	public void onClick(DialogInterface di, int position)
	{
		dismiss();
		listener.onButtonClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				checkForLongClick.postDelayed(longPressRunnable, LONG_PRESS_TIME);
				break;

			case MotionEvent.ACTION_UP:
				checkForLongClick.removeCallbacks(longPressRunnable);
				break;

			case MotionEvent.ACTION_CANCEL:
				checkForLongClick.removeCallbacks(longPressRunnable);
				break;
		}
		return super.onTouchEvent(event);
	}

	final Runnable longPressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Dismisses before notifying the listener, in the same order as the button path.
			dismiss();
			listener.onLongTouch();
		}
	};

	public static interface Listener
	{
		public void onLongTouch();

		public void onButtonClick();
	}
}
