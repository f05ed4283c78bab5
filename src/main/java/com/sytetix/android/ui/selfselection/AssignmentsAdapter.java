/*
 * RecyclerView adapter that shows one labelled row per AssignmentGroup. onBindViewHolder picks a
 * formatter and a label setter from the group's type. Every setter ends in configure, which sets
 * the row's bottom spacing and which separator line is visible. Only room and unit groups can
 * chain into a following dependent group.
 */
package com.sytetix.android.ui.selfselection;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.directory.profile.myprofile.AssignmentFormatter;

import java.util.List;

public class AssignmentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * The caller's list is stored as is; changes to it show only after the caller notifies the
   * adapter.
   */
  private List<AssignmentGroup> assignments;

  public AssignmentsAdapter(final List<AssignmentGroup> assignments) {
    this.assignments = assignments;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view =
      LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_assignment, parent, false);
    return new AssignmentViewHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    final AssignmentViewHolder aHolder = (AssignmentViewHolder) holder;
    final AssignmentGroup assignment = assignments.get(position);
    // A type with no case leaves the holder unconfigured, so a recycled row keeps its previous
    // label and value.
    switch (assignment.getType()) {
      case AssignmentGroup.TYPE_ROLE:
        aHolder.configureRole(new AssignmentFormatter<>().format(assignment.getValues()));
        break;
      case AssignmentGroup.TYPE_BACKUP:
        aHolder.configureBackup(new AssignmentFormatter<>().format(assignment.getValues()));
        break;
      case AssignmentGroup.TYPE_TEAMS:
        // Teams and rooms give the formatter a fallback text for when nothing is selected.
        aHolder.configureTeam(new AssignmentFormatter<>().format(assignment.getValues(), holder.itemView.getResources().getString(R.string.no_teams_selected_message)));
        break;
      case AssignmentGroup.TYPE_PATIENTS:
        // Patients, unit patients and units use their own formatter subclasses instead of the
        // generic one.
        aHolder.configurePatients(new AssignmentFormatter.PatientAssignmentFormatter().format(assignment.getValues()));
        break;
      case AssignmentGroup.TYPE_UNIT_PATIENTS:
        aHolder.configureUnitPatients(new AssignmentFormatter.UnitPatientAssignmentFormatter().format(assignment.getValues()));
        break;
      case AssignmentGroup.TYPE_ROOMS:
        // Rooms and units are the only groups that pass hasDependentGroup on; every other type is
        // given false.
        aHolder.configureRooms(new AssignmentFormatter<>().format(assignment.getValues(), holder.itemView.getResources().getString(R.string.no_rooms_selected_message)), assignment.hasDependentGroup());
        break;
      case AssignmentGroup.TYPE_DEPARTMENT:
        aHolder.configureDepartment(new AssignmentFormatter<>().format(assignment.getValues()));
        break;
      case AssignmentGroup.TYPE_UNIT:
        aHolder.configureUnit(new AssignmentFormatter.UnitAssignmentFormatter().format(assignment.getValues()), assignment.hasDependentGroup());
        break;
    }
  }

  @Override
  public int getItemCount() {
    return assignments.size();
  }


  private class AssignmentViewHolder extends RecyclerView.ViewHolder {

    TextView assignmentNameTextView, assignmentValueTextView;
    View delimiter;
    View finalDelimiter;

    AssignmentViewHolder(View itemView) {
      super(itemView);
      assignmentNameTextView = (TextView) itemView.findViewById(R.id.tv_label);
      assignmentValueTextView = (TextView) itemView.findViewById(R.id.tv_value);
      delimiter = itemView.findViewById(R.id.v_line);
      finalDelimiter = itemView.findViewById(R.id.v_final_line);
    }

    void configureRole(final String aValue) {
      configure(itemView.getResources()
                       .getString(R.string.roles), aValue, false);
    }

    void configureBackup(final String aValue) {
      configure(itemView.getResources()
                        .getString(R.string.backup), aValue, false);
    }

    void configureTeam(final String aValue) {
      configure(itemView.getResources()
                        .getString(R.string.teams), aValue, false);
    }

    void configurePatients(final String aValue) {
      configure(itemView.getResources()
                        .getString(R.string.patients), aValue, false);
    }

    /**
     * Unit patients reuse the patients label, so both kinds of row read the same.
     */
    void configureUnitPatients(final String aValue) {
      configure(itemView.getResources()
                        .getString(R.string.patients), aValue, false);
    }

    void configureRooms(final String aValue, final boolean hasDependentGroup) {
      configure(itemView.getResources()
                        .getString(R.string.rooms), aValue, hasDependentGroup);
    }

    void configureDepartment(final String aValue) {
      configure(itemView.getResources()
                        .getString(R.string.department), aValue, false);
    }

    void configureUnit(final String aValue, final boolean hasDependentGroup) {
      configure(itemView.getResources()
                        .getString(R.string.unit), aValue, hasDependentGroup);
    }

    /**
     * With a dependent group, the bottom margin is 0 and v_line shows, so the row joins the next
     * group. Otherwise the margin is the assignments_separator dimension and v_final_line shows.
     * Exactly one of the two lines is visible.
     */
    public void configure(final String aKey, final String aValue, final boolean includesDelimiter) {
      assignmentNameTextView.setText(aKey);
      assignmentValueTextView.setText(aValue);
      // Fresh parameters are built on each bind, so the margin from an earlier binding of a
      // recycled view never carries over.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, includesDelimiter ? 0 : itemView.getResources().getDimensionPixelSize(R.dimen.assignments_separator));
      itemView.setLayoutParams(params);

      delimiter.setVisibility(includesDelimiter ? View.VISIBLE : View.GONE);
      // The final line is the opposite of the delimiter, closing a row that has no dependent group
      // below it.
      finalDelimiter.setVisibility(!includesDelimiter ? View.VISIBLE : View.GONE);
    }
  }
}
