package com.sytetix.android.ui.selfselection.assignment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.layout.HorizontalFlowLayout;

import java.util.List;
import java.util.logging.Logger;

/**
 * This class inherits from ArrayAdapter and is used to create the list of another user's
 * assignments which the current user can view
 */
public class OtherUserAssignmentListAdapter extends ArrayAdapter<AssignmentList>{

    private Context context;
    private List<AssignmentList> assignmentLists;
    LayoutInflater inflater;
    private int rowLayout;
    private static Logger log = Logger.getLogger(OtherUserAssignmentListAdapter.class.getName());

    /**
     * Default constructor used to create a list of another user's assignments for viewing
     * @param context - The Context element associated with the current Activity
     * @param assignmentLists - A list of assignments to be displayed in an assignment list
     */
    public OtherUserAssignmentListAdapter(Context context, List<AssignmentList> assignmentLists) {
        super(context, R.layout.list_row_assignments, assignmentLists);
        this.context = context;
        this.assignmentLists = assignmentLists;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * This method is used to populate the different aspects of each row in the assignment list
     * @param position - An integer index of the row currently being created by the Adapter
     * @param convertView - A view element which allows the View Type of the list to be modified
     * @param parent - The relative layout parent of the list
     * @return - Returns a view element to be used as the creating row of the list
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        //Create a row for the current assignment list.
        View rowView = inflater.inflate(R.layout.list_row_assignments, parent, false);
        // A fresh row is inflated on every call and convertView is never reused. The flow layout
        // therefore starts empty each time, so boxes added below never pile up from an earlier
        // position.
        TextView listTitle = (TextView)rowView.findViewById(R.id.assignment_title);
        RelativeLayout editButton = (RelativeLayout)rowView.findViewById(R.id.assignment_edit_button);
        HorizontalFlowLayout assignmentList = (HorizontalFlowLayout)rowView.findViewById(R.id.assignment_list_layout);
        View divider = rowView.findViewById(R.id.list_divider);
        AssignmentList currAssignment = assignmentLists.get(position);

        String roleName = currAssignment.getRoleName();

        // The divider is only decided when a next row exists; the last row keeps the visibility
        // set in the layout. Between two consecutive "room" rows it is hidden, and after any other
        // role it is always shown. roleName must not be null here.
        if (this.getCount() > position + 1) {//Choose to show divider between assignments of different types
            boolean showDivider = true;
            AssignmentList nextAssignment = assignmentLists.get(position + 1);
            if (roleName.equals("room")) {
                showDivider = (nextAssignment == null || !nextAssignment.getRoleName().equals("room"));
            }
            divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        }

        listTitle.setText(currAssignment.getListTitle());

        //Make the edit button invisible because the current user has no edit options for other users
        editButton.setVisibility(View.INVISIBLE);
        // INVISIBLE keeps the button's space so the row layout does not shift. Clearing
        // clickability and the listener stops the hidden button from reacting to touches.
        editButton.setClickable(false);
        editButton.setOnClickListener(null);

        //Create a separate box if the other user has no teams
        if (roleName.equalsIgnoreCase("team") && currAssignment.getAssignmentNames().isEmpty()) {
            // The role check ignores case, so "Team" matches too. The list is empty, so the loop
            // below adds nothing and this box is the only entry.
            TextView noTeamsBox = createAssignmentTemplate(0, getContext().getResources().getString(R.string.no_teams_selected_message));
            assignmentList.addView(noTeamsBox);
        }

        //Build an assignment view for each assignment in the list
        for (String assignmentName : currAssignment.getAssignmentNames()) {
            TextView newAssignment = createAssignmentTemplate(0, assignmentName);
            assignmentList.addView(newAssignment);
        }

        return rowView;
    }

    /**
     * This method is used to create a view representing a single assignment.
     * @param backgroundResId - A background resource ID for the view; ignored unless greater than 0
     * @param displayName - The display name of the assignment to be represented by this view
     * @return - This method returns a TextView styled according to the assignment_template.xml file
     */
    private TextView createAssignmentTemplate(int backgroundResId, String displayName) {
        // Inflating with a null root drops the template's own layout params, which is why explicit
        // params are built and applied below. Margins and padding are raw pixels.
        TextView textView = (TextView)inflater.inflate(R.layout.assignment_template, null);
        if (backgroundResId > 0) {
            textView.setBackgroundResource(backgroundResId);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(5,0,5,5);
        textView.setPadding(20, 0, 20, 0);

        textView.setLayoutParams(layoutParams);
        textView.setText(displayName);

        return textView;
    }

}
