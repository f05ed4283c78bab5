/*
 * A recyclable list row for one alarm: an event panel over a delete panel that a leftward drag
 * reveals, for inactive alarms only. The touch listener sorts each gesture into a tap, a vertical
 * scroll handed back to the list, or a horizontal swipe that moves the panel; on release, partial
 * drags animate shut. Taps on the panel, taps on the revealed delete panel and slider activations
 * reach the adapter as selection, removal and choice. Closed and open positions are recomputed on
 * every layout pass.
 */
package com.sytetix.android.ui.alarms.history;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.ui.alarms.EventUtil;
import com.sytetix.android.ui.widgets.Slider;

public class EventHistoryRowLayout extends RelativeLayout implements Slider.ActivationListener<EventUtil.ChoiceInfo> {

	private final EventHistoryAdapter mAdapter;

	private Alarm mAlarm;

	private ViewGroup mEventLayout;

	private ViewGroup mDeleteLayout;

	/**
	 * Translation at the last layout pass, used as the closed position; mEventLayoutStopX lies
	 * mDeleteLayoutWidth to its left as the fully open position. With a 120 px delete panel and a
	 * closed position of 0, the open position is -120.
	 */
	private int mEventLayoutStartX;

	private int mEventLayoutStopX;

	private int mDeleteLayoutWidth;

	public EventHistoryRowLayout(final Context context, final EventHistoryAdapter adapter) {

		super(context);
		mAdapter = adapter;
		initialize();
	}

	private void initialize() {

		inflate(getContext(), R.layout.list_row_event_history, this);

		mEventLayout = (ViewGroup) findViewById(R.id.list_row_event_history_event_layout);
		// The touch listener drives swiping; the click listener fires only through performClick on
		// a plain tap.
		mEventLayout.setOnTouchListener(new EventLayoutTouchListener(mEventLayout));
		mEventLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				onEventLayoutTap();
			}
		});

		EventUtil.initializeChoicesLayout((LinearLayout) mEventLayout.findViewById(R.id.ll_layout_event_choices));

		mDeleteLayout = (ViewGroup) findViewById(R.id.ll_list_row_event_history_delete);
		mDeleteLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View view) {

				onDeleteLayoutTap();
			}
		});
	}

	public void reconfigure(final Alarm alarm) {
		
		mAlarm = alarm;

		// This row is the activation listener for the choice sliders EventUtil sets up in the
		// event layout.
		EventUtil.updateEventLayout(mAlarm, mEventLayout, this, mAlarm.isActive() == false);

		// A recycled row may still be slid open from its previous alarm, so it is snapped back to
		// closed.
		resetEventLayout();
	}

	private boolean isDeletable() {
		
		// Only inactive alarms can be swiped to reveal delete.
		return mAlarm.isActive() == false;
	}

	private void resetEventLayout() {

		if (isDeleteLayoutShowing()) {
			mEventLayout.setTranslationX(mEventLayoutStartX);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		
		super.onLayout(changed, left, top, right, bottom);
		
		determineLayoutPositions();
	}

	private boolean isDeleteLayoutShowing() {
		
		return (mEventLayout.getTranslationX() != mEventLayoutStartX);
	}

	private void determineLayoutPositions() {
		
		mEventLayoutStartX = (int) mEventLayout.getTranslationX();
		mDeleteLayoutWidth = mDeleteLayout.getWidth();
		mEventLayoutStopX = mEventLayoutStartX - mDeleteLayoutWidth;
	}

	private void onEventLayoutTap() {
		
		mAdapter.onEventSelected(mAlarm);
	}

	private void onDeleteLayoutTap() {

		// Taps on the delete panel count only while the event panel is slid away from its closed
		// position.
		if (isDeleteLayoutShowing()) {
			mAdapter.onInactiveEventRemoved(mAlarm);
		}
	}

	private void updateEventLayoutPosition(final int deltaX) {

		final int existingX = (int) mEventLayout.getTranslationX();
		// The drag is scaled by the delete width over the rest of the row, so dragging across that
		// rest opens the panel fully. With a 600 px row and a 120 px delete panel, a 200 px
		// leftward drag moves it 200 × 120 / 480 = 50 px.
		int calculatedX = (int) (existingX + (deltaX / ((float) (mEventLayout.getWidth() - mDeleteLayoutWidth)) * mDeleteLayoutWidth));

		// Clamped between the open and closed positions.
		if (calculatedX > mEventLayoutStartX) {
			calculatedX = mEventLayoutStartX;
		} else if (calculatedX < mEventLayoutStopX) {
			calculatedX = mEventLayoutStopX;
		}
		
		if (calculatedX != existingX) {
			mEventLayout.setTranslationX(calculatedX);
		}
	}

	private void onEventLayoutMoveLeft(final float delta) {
		
		updateEventLayoutPosition((int) (-delta));
	}

	private void onEventLayoutMoveRight(final float delta) {
		
		updateEventLayoutPosition((int) delta);
	}

	private void onEventLayoutReset() {
		
		final int startX = (int) mEventLayout.getTranslationX();
		final int endX = 0;

		// Panels at 0 or at -mDeleteLayoutWidth stay put; anything in between animates back to 0
		// over 200 ms, so a partial swipe never leaves the delete panel half shown.
		if ((startX != 0) && (startX != -mDeleteLayoutWidth)) {

			final ObjectAnimator animator = ObjectAnimator.ofFloat(mEventLayout, "translationX", new float[] {startX, endX});
			animator.setDuration(200L);
			mEventLayout.clearAnimation();
			animator.start();
		}
	}

	private class EventLayoutTouchListener implements OnTouchListener {

		/**
		 * Scaled touch slop: movement below it counts as neither a scroll nor a swipe.
		 */
		private final int mTouchThreshold;

		private float mFirstTouchScreenX;

		private float mFirstTouchScreenY;

		private float mFirstTranslationX;

		private float mDeltaX;

		private float mDeltaY;

		private float mMagnitudeX;

		private float mMagnitudeY;

		private boolean mIsSwiping;

		private boolean mIsScrolling;

		private EventLayoutTouchListener(final View view) {
			
			mTouchThreshold = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
		}

		@Override
		public boolean onTouch(final View view, final MotionEvent motionEvent) {
			
			boolean handled = false;

			final int action = motionEvent.getAction();

			switch (action) {
			case MotionEvent.ACTION_DOWN: {

				mFirstTouchScreenX = motionEvent.getRawX();
				mFirstTouchScreenY = motionEvent.getRawY();
				mFirstTranslationX = mEventLayout.getTranslationX();

				mDeltaX = 0;
				mDeltaY = 0;

				mIsScrolling = false;
				mIsSwiping = false;

				// Keeps the list from intercepting the gesture until its direction is known.
				requestDisallowInterceptTouchEvent(true);
				
				handled = true;
				break;
			}

			case MotionEvent.ACTION_MOVE: {

				final float currentTouchScreenX = motionEvent.getRawX();
				final float currentTouchScreenY = motionEvent.getRawY();

				mDeltaX = currentTouchScreenX - mFirstTouchScreenX;
				mDeltaY = currentTouchScreenY - mFirstTouchScreenY;

				mMagnitudeX = Math.abs(mDeltaX);
				mMagnitudeY = Math.abs(mDeltaY);

				if (mIsSwiping) {
					
					// Active rows still claim the swipe but do not move.
					if (isDeletable()) {
						// The drag distance is measured from touch-down, so it is applied to the
						// position the row had at touch-down.
						mEventLayout.setTranslationX(mFirstTranslationX);
						if (mDeltaX < 0) {
							onEventLayoutMoveLeft(mMagnitudeX);
						} else {
							onEventLayoutMoveRight(mMagnitudeX);
						}
					}
				} else if (mIsScrolling) {
					break;
				} else if (mMagnitudeY > mTouchThreshold) {
					mIsScrolling = true;
					requestDisallowInterceptTouchEvent(false);
					break;
				} else if (mMagnitudeX > mTouchThreshold) {
					mIsSwiping = true;
				} else {
					// Below the slop on both axes the move is left unhandled.
					break;
				}
				handled = true;
				break;
			}

			case MotionEvent.ACTION_CANCEL: {
				
				onEventLayoutReset();
				handled = true;
				break;
			}

			case MotionEvent.ACTION_UP: {
				
				// A tap counts only if the gesture never became a scroll or swipe and the panel is
				// closed, so tapping an open row does not select it.
				if ((mIsScrolling == false) && (mIsSwiping == false)) {
					if (isDeleteLayoutShowing() == false) {
						view.performClick();
					}
				}
				
				// Runs after every release, including taps and scrolls; it changes nothing when
				// the panel is fully closed or fully open.
				onEventLayoutReset();
				
				handled = true;
				break;
			}

			default: {
				break;
			}
			}

			return handled;
		}
	}

	@Override
	public void onActivate(final Slider<EventUtil.ChoiceInfo> slider) {

		// Passes the slider's choice data to the adapter, which drops the alarm from its active
		// list before forwarding.
		mAdapter.onEventChoiceSelected(slider.getData());
	}
}
