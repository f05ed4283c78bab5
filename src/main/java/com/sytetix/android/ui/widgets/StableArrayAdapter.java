package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Item ids are positions as of the last refresh, looked up by item. Equal items share one map
 * entry, and the highest index wins.
 */
public abstract class StableArrayAdapter<T> extends BaseAdapter {
	protected LinkedHashMap<T, Integer> dataSet;

	protected LayoutInflater layoutInflater;
	private Context context;
	private List<T> objects;

	/**
	 * Stable array adapter constructor. Sets default values for private variables.
	 * @param context The context.
	 * @param objects original data set.
	 */
	public StableArrayAdapter(Context context, List<T> objects) {
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataSet = new LinkedHashMap<T, Integer>();
		this.context = context;
		// The list is kept by reference, so remove() also changes the caller's list.
		this.objects = objects;

		refresh();
	}

	@Override
	public long getItemId(int position) {
		// Positions outside the id map return -1.
		if (position < 0 || position >= dataSet.size()) {
			return -1;
		}

		T item = getItem(position);
		// The list must not change without refresh(). An item missing from the map makes the
		// unboxing throw NullPointerException.
		return dataSet.get(item);
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public T getItem(int position) {
		return objects.get(position);
	}
	
	/**
	 * remove an item from the datatset
	 */
	public void remove(T object) {
		objects.remove(object);
		refresh();
	}

	/**
	 * refresh the whole dataset
	 */
	public void refresh() {
		dataSet.clear();
		for (int i = 0; i < objects.size(); i++) {
			dataSet.put(objects.get(i), i);
		}
		notifyDataSetChanged();
	}

	/**
	 * update the dataset
	 * @param objects the new data set
	 */
	public void updateDataSet(ArrayList<T> objects) {
		this.objects = objects;
		refresh();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public abstract boolean isCellDraggable(int position);
}
