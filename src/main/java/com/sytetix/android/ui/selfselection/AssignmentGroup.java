package com.sytetix.android.ui.selfselection;

import com.sytetix.protocol.vap.datamodel.DirectoryObject;

import java.util.TreeSet;

/**
 * One labelled row of the assignment summary. Values are kept in a TreeSet, so they iterate in
 * sorted order.
 */
public class AssignmentGroup<T extends DirectoryObject> {

  /**
   * These values must match the cases in AssignmentsAdapter.onBindViewHolder.
   */
  public static final int TYPE_ROLE = 0;
  public static final int TYPE_DEPARTMENT = 1;
  public static final int TYPE_UNIT = 2;
  public static final int TYPE_ROOMS = 3;
  public static final int TYPE_UNIT_PATIENTS = 4;
  public static final int TYPE_PATIENTS = 5;
  public static final int TYPE_TEAMS = 6;
  public static final int TYPE_BACKUP = 7;

  private TreeSet<T> values;
  private int type;
  /**
   * Stays false unless set.
   */
  private boolean hasDependentGroup;

  public AssignmentGroup(final int type,
                         final TreeSet<T> values) {
    this.type = type;
    this.values = values;
  }

  /*
  Type of object
   */
  public int getType() {
    return type;
  }

  /*
  Objects of this group
   */
  public TreeSet<T> getValues() {
    return values;
  }

  /*
  Determine if the following group is related to this one (the first group defines the scope of the dependent group)
   */
  public boolean hasDependentGroup() {
    return hasDependentGroup;
  }

  public void setHasDependentGroup(final boolean hasDependentGroup) {
    this.hasDependentGroup = hasDependentGroup;
  }
}
