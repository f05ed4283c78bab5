/*
 * Expandable list adapter whose groups are the header strings and whose children are the lists
 * stored under those headers in mapObjects. Each group row is a tinted, freshly inflated layout
 * showing the header text, and building it also expands that group in the parent list, so groups
 * appear open. Data-set observers live in the adapter's own DataSetObservable, which the notify
 * and register methods all share. Subclasses still supply child views and child selectability.
 */
package com.sytetix.android.ui.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;

import java.util.List;
import java.util.Map;

public abstract class AbstractBaseAdapter<T extends DirectoryObject> extends BaseExpandableListAdapter {

    /**
     * Read once from a color resource in the constructor and applied to every group row.
     */
    protected int groupBackgroundColor;

    protected Context context;
    protected List<String> headerList;
    /**
     * Every header in headerList must be a key here with a non-null list, since getChildrenCount
     * and getChild call methods on the lookup result and a missing key throws
     * NullPointerException.
     */
    protected Map<String, List<T>> mapObjects;
    /**
     * The register, unregister and both notify methods are overridden to use this one observable,
     * so observers registered here are the ones notified.
     */
    protected final DataSetObservable dataSetObservable = new DataSetObservable();
    protected LayoutInflater layoutInflater;

    public AbstractBaseAdapter(Context context, List<String> headerList,
                               Map<String, List<T>> mapObjects) {
        this.context = context;
        this.headerList = headerList;
        this.mapObjects = mapObjects;
        // The inflater is fetched once here and reused for each group view.
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        groupBackgroundColor = context.getResources().getColor(R.color.d_gray);
    }

    @Override
    public int getGroupCount() {
        return this.headerList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.mapObjects.get(this.headerList
                .get(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return this.headerList.get(groupPosition);
    }

    @Override
    public T getChild(int groupPosition, int childPosition) {
        return this.mapObjects.get(this.headerList.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The id is just the position, so it shifts when headers are inserted or removed, matching
        // hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child reports the same id, -1, so the list cannot tell children apart by id.
        return -1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        this.dataSetObservable.notifyChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        this.dataSetObservable.notifyInvalidated();
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        this.dataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        this.dataSetObservable.unregisterObserver(observer);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // convertView is ignored, so a new row is inflated on every call instead of reusing a
        // recycled one.
        View itemView = layoutInflater.inflate(R.layout.row_simple_group_view,
                null);
        itemView.setBackgroundColor(groupBackgroundColor);

        TextView groupName = (TextView) itemView.findViewById(R.id.group_name);
        groupName.setText(getGroup(groupPosition));

        ((ExpandableListView) parent).expandGroup(groupPosition);
        return itemView;
    }

}
