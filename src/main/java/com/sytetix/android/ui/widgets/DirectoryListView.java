/*
 * Shows an expandable directory list with floating group headers, a fixed inflated header row at
 * position 0, and every group expanded whenever an adapter is set. The view registers itself as
 * its base class's scroll listener and forwards each scroll callback to one outside listener
 * stored by its own setOnScrollListener. When a touch scroll starts, it clears focus from whatever
 * view holds it in the hosting Activity.
 */
package com.sytetix.android.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.RelativeLayout;

import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.sytetix.android.R;

public class DirectoryListView extends FloatingGroupExpandableListView implements AbsListView.OnScrollListener {
	
	private RelativeLayout headerLayout;
	private OnScrollListener onScrollListener;
	
	public DirectoryListView(Context context) {
		super(context);
		init(context);
	}
	
	public DirectoryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public DirectoryListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Inflates and adds the list header view.
	 * 
	 * This also registers the DirectoryListView as its own scroll listener so that scroll events can be forwarded
	 * to the listener set through setOnScrollListener.
	 * 
	 * @param context - Obtain a layout inflater from this context
	 */
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerLayout = (RelativeLayout) inflater.inflate(R.layout.list_header, this, false);
        addHeaderView(headerLayout);
		// Must call the super method: this class's own setOnScrollListener only stores an outside
		// listener, so registering through it would make onScroll forward to itself without end.
		super.setOnScrollListener(this);
		// Disable over-scroll on Android 5.0 and 5.1
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
			this.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Start the list at the first position below the header
		this.setSelection(1);
	}

    @Override
    protected void onDetachedFromWindow() {
        // Once detached, scroll events are no longer forwarded to the outside listener until a new
        // one is set.
        onScrollListener = null;
        super.onDetachedFromWindow();
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        if (adapter != null) {
            // The base list takes a WrapperExpandableListAdapter, so a plain adapter is wrapped
            // first; groups are expanded only afterwards, because expandGroupsForHeaders reads the
            // adapter back.
            super.setAdapter(new WrapperExpandableListAdapter(adapter));
			expandGroupsForHeaders();
		} else {
            // The cast selects the wrapper overload, so the call does not come back into this
            // method.
            super.setAdapter((WrapperExpandableListAdapter) null);
        }
	}

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        this.onScrollListener = l;
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int eventAction = ev.getAction();
		// Turns the vertical scroll bar back on when a touch ends, if it had been switched off.
		if(eventAction == MotionEvent.ACTION_UP && !this.isVerticalScrollBarEnabled()){
			this.setVerticalScrollBarEnabled(true);
		}
		return super.onTouchEvent(ev);
	}
	
	/**
	 * Obtain the headerLayout of this list
	 */
	public RelativeLayout getHeaderLayout(){
		return headerLayout;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(onScrollListener != null){
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == SCROLL_STATE_TOUCH_SCROLL){
			// The cast requires the view's context to be an Activity.
			View focusedView = ((Activity)getContext()).getCurrentFocus();
			if(focusedView != null){
				focusedView.clearFocus();
			}
		}
		
		if(onScrollListener != null){
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
	}
	
	public void expandGroupsForHeaders(){
		// Reads the adapter on each pass, so it needs a non-null adapter to be set; e.g. with 3
		// groups it expands 0, 1 and 2.
		for(int i = 0; i < getExpandableListAdapter().getGroupCount(); i++){
			expandGroup(i);
		}
	}
}
