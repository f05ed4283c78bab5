/*
 * Shows directory nodes as building rows in a list, one row per node in the list given at
 * construction. Each row holds an icon and a name, and its views are cached in a holder kept in
 * the view's tag so that recycled rows skip the view lookups.
 */
package com.sytetix.android.ui.selfselection.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.util.StringUtil;

import java.util.List;

/** ArrayAdapter that stores and displays buildings name. */
public class BuildingsAdapter extends ArrayAdapter<DirectoryNode> {

    /** The layout inflater for use within getView. **/
    private final LayoutInflater layoutInflater;

    /**
     * Default public constructor.
     *
     * @param context
     *            Context object to lookup system services.
     * @param buildingsList
     *            List of available buildings.
     */
    public BuildingsAdapter(Context context, List<DirectoryNode> buildingsList) {
        // Resource id 0 is passed because getView inflates its own row layout and never relies on
        // ArrayAdapter's default one.
        super(context, 0, buildingsList);

        layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int currentPoistionInList, View convertView, ViewGroup parent) {
        ViewLocationHolder row;
        // A recycled view is reused only if its tag is this adapter's holder; any other view is
        // replaced by a freshly inflated row.
        if (convertView == null || !(convertView.getTag() instanceof ViewLocationHolder)) {
            row = new ViewLocationHolder();
            convertView = layoutInflater.inflate(R.layout.list_row_buildings, null);
            row.locationAvatar= (ImageView) convertView.findViewById(R.id.location_avatar);
            row.locationName = (TextView) convertView.findViewById(R.id.location_name);
            convertView.setTag(row);
        } else {
            row = (ViewLocationHolder) convertView.getTag();
        }

        DirectoryNode dirObj = getItem(currentPoistionInList);

        // Every building row gets the same icon; only the text changes from node to node.
        row.locationAvatar.setBackgroundResource(R.drawable.vcom_dir_cellicon_buildings_a);
        String displayName=null;
        displayName=dirObj.getDisplayName();
        // Falls back from display name to name to empty text. For example, display name "" with
        // name "North" shows "North", and both empty shows a blank row.
        if(StringUtil.isNullOrEmpty(displayName)){
            displayName=dirObj.getName();
            if(StringUtil.isNullOrEmpty(displayName)){
                displayName="";
            }
        }
        row.locationName.setText(displayName);

        return convertView;
    }

    /** Houses the views within a location select row. */
    protected static class ViewLocationHolder {
        /** The location avatar. */
        protected ImageView locationAvatar;

        /** The location name. */
        protected TextView locationName;
    }

}
