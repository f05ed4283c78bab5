package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A list whose rows the user reorders by dragging: a long press lifts a row the adapter marks
 * draggable, and while the finger moves the row swaps places with the neighbour it passes. The
 * order is changed in the list given to setObjects, in place, so the caller's list (and
 * getObjects) holds the new order. The adapter must be a StableArrayAdapter on that same list.
 */
public class DynamicListView<T> extends ListView {
	/** Alpha of the lifted row drawn under the finger. */
	private static final int HOVER_CELL_ALPHA = 200;
	/** How far the list scrolls per move while the lifted row is past its top or bottom edge. */
	private static final int SCROLL_STEP_DP = 8;

	private ArrayList<T> objects;
	private StableArrayAdapter<T> stableArrayAdapter;

	private boolean cellIsMobile = false;
	/** Index in objects of the lifted row. */
	private int mobileIndex = INVALID_POSITION;
	/** Row view hidden while its copy follows the finger. */
	private View hiddenView;
	private BitmapDrawable hoverCell;
	private int hoverCellLeft;
	private int hoverCellHeight;
	/** Distance from the row's top to the finger when the row was lifted. */
	private int touchOffsetY;
	private int lastEventY;
	private int scrollStep;

	public DynamicListView(Context context) {
		super(context);
		init();
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		scrollStep = (int) (SCROLL_STEP_DP * getResources().getDisplayMetrics().density);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				int index = position - getHeaderViewsCount();
				if (!isDraggable(index)) {
					return false;
				}
				startDrag(view, index);
				return true;
			}
		});
	}

	/**
	 * The list the rows show, which dragging reorders in place.
	 */
	public void setObjects(ArrayList<T> objects) {
		this.objects = objects;
	}

	public ArrayList<T> getObjects() {
		return objects;
	}

	public void remove(T object) {
		if (objects != null) {
			objects.remove(object);
		}
	}

	/**
	 * Shows another list, or the same list after it changed.
	 */
	public void refresh(ArrayList<T> objects) {
		this.objects = objects;
		if (stableArrayAdapter != null) {
			stableArrayAdapter.updateDataSet(objects);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		stableArrayAdapter = (adapter instanceof StableArrayAdapter) ? (StableArrayAdapter<T>) adapter : null;
	}

	private boolean isDraggable(int index) {
		return objects != null && stableArrayAdapter != null && index >= 0 && index < objects.size()
				&& stableArrayAdapter.isCellDraggable(index);
	}

	private void startDrag(View view, int index) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		hoverCell = new BitmapDrawable(getResources(), bitmap);
		hoverCell.setAlpha(HOVER_CELL_ALPHA);
		hoverCellLeft = view.getLeft();
		hoverCellHeight = view.getHeight();
		touchOffsetY = lastEventY - view.getTop();
		mobileIndex = index;
		cellIsMobile = true;
		updateHoverCellBounds();
		invalidate();
	}

	/**
	 * While a row is lifted, the moves go to the drag only; the end of the gesture is passed on as
	 * a cancel, so the list and its touch listener drop their own state.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		lastEventY = (int) event.getY();
		if (!cellIsMobile) {
			return super.dispatchTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			updateHoverCellBounds();
			swapWithPassedNeighbour();
			scrollIfAtEdge();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			MotionEvent cancelEvent = MotionEvent.obtain(event);
			cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancelEvent);
			cancelEvent.recycle();
			break;
		default:
			break;
		}
		return true;
	}

	private void updateHoverCellBounds() {
		int top = lastEventY - touchOffsetY;
		hoverCell.setBounds(hoverCellLeft, top, hoverCellLeft + hoverCell.getBitmap().getWidth(), top + hoverCellHeight);
	}

	/**
	 * Swaps the lifted row with the row above or below once the middle of the lifted row has
	 * passed the middle of that row. Rows the adapter does not let drag stay where they are.
	 */
	private void swapWithPassedNeighbour() {
		int hoverCenter = lastEventY - touchOffsetY + hoverCellHeight / 2;
		View above = getViewForIndex(mobileIndex - 1);
		View below = getViewForIndex(mobileIndex + 1);
		if (above != null && hoverCenter < above.getTop() + above.getHeight() / 2 && isDraggable(mobileIndex - 1)) {
			swap(mobileIndex - 1);
		} else if (below != null && hoverCenter > below.getTop() + below.getHeight() / 2 && isDraggable(mobileIndex + 1)) {
			swap(mobileIndex + 1);
		}
	}

	private void swap(int toIndex) {
		Collections.swap(objects, mobileIndex, toIndex);
		mobileIndex = toIndex;
		stableArrayAdapter.updateDataSet(objects);
	}

	private void scrollIfAtEdge() {
		int top = lastEventY - touchOffsetY;
		if (top < 0 && canScrollVertically(-1)) {
			smoothScrollBy(-scrollStep, 0);
		} else if (top + hoverCellHeight > getHeight() && canScrollVertically(1)) {
			smoothScrollBy(scrollStep, 0);
		}
	}

	private void endDrag() {
		cellIsMobile = false;
		mobileIndex = INVALID_POSITION;
		hoverCell = null;
		if (hiddenView != null) {
			hiddenView.setVisibility(View.VISIBLE);
			hiddenView = null;
		}
		invalidate();
	}

	/**
	 * The row view now showing objects[index], or null when it is scrolled out of sight.
	 */
	private View getViewForIndex(int index) {
		if (objects == null || index < 0 || index >= objects.size()) {
			return null;
		}
		int child = index + getHeaderViewsCount() - getFirstVisiblePosition();
		return (child >= 0 && child < getChildCount()) ? getChildAt(child) : null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Row views are recycled as the list changes and scrolls, so the hidden one is looked up
		// again on every draw.
		View mobileView = cellIsMobile ? getViewForIndex(mobileIndex) : null;
		if (mobileView != hiddenView) {
			if (hiddenView != null) {
				hiddenView.setVisibility(View.VISIBLE);
			}
			if (mobileView != null) {
				mobileView.setVisibility(View.INVISIBLE);
			}
			hiddenView = mobileView;
		}
		super.dispatchDraw(canvas);
		if (hoverCell != null) {
			hoverCell.draw(canvas);
		}
	}
}
