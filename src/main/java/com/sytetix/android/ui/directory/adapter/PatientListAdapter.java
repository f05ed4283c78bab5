/*
 * Lists patient nodes in grouped sections with one shared icon, drawing each child through the
 * location adapter but swapping in a patient row when search mode is off.
 */
package com.sytetix.android.ui.directory.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.sytetix.android.lib.storage.directory.DirectoryNode;

import java.util.List;
import java.util.Map;

public class PatientListAdapter extends LocationListAdapter {

    public PatientListAdapter(Context context, List<String> listHeaders,
            Map<String, List<DirectoryNode>> headerToUserListMap, int locationResourceIcon,
            boolean showFirstHeader, CompoundButton.OnCheckedChangeListener listener) {
        super(context, listHeaders, headerToUserListMap, locationResourceIcon, showFirstHeader,
                listener);
    }

    /**
     * Shows a patient row when not in search mode, otherwise the location row.
     */
    @Override
    protected View getLocationRowView(int groupPosition, int childPosition, View rowView,
            int iconResourceId) {
        // Checks search mode rather than search results, so while searching with no results the
        // base getChildView still calls this method and gets location rows.
        if (searchAction.isSearchMode()) {
            return super.getLocationRowView(groupPosition, childPosition, rowView, iconResourceId);
        } else {
            return getPatientRowView(groupPosition, childPosition, rowView, iconResourceId);
        }
    }
}
