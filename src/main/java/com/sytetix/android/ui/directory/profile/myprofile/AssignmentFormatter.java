/*
 * Turns a sorted set of directory objects into one display string. It walks the set in its
 * comparator's order and puts a separator only between items, never after the last one. The base
 * class joins display names with commas, and its two-argument overload substitutes the caller's
 * text when the result is empty. Because that overload calls format through dynamic dispatch, the
 * subclasses get the same fallback with their own layouts.
 */
package com.sytetix.android.ui.directory.profile.myprofile;

import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Person;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * This Formatter is used to format the list of assignments (patients, rooms, etc) in which the
 * parent might not be loaded.
 */
public class AssignmentFormatter<T extends DirectoryObject> {
    /**
     * Example: names A, B and C give "A, B, C"; an empty set gives an empty string.
     */
    public String format(TreeSet<T> children) {
        String displayString = "";

        Iterator<T> iterator = children.iterator();
        DirectoryObject node;

        while (iterator.hasNext()) {

            node = iterator.next();

            displayString += node.getDisplayName() + (iterator.hasNext() ? ", " : "");
        }

        return displayString;
    }

    /**
     * The fallback is also returned when there are items but all their names are empty, because
     * only the resulting string is checked.
     */
    public String format(TreeSet<T> children, String noAssignment) {
        String displayString = format(children);

        if (!displayString.isEmpty()) {
            return displayString;
        } else {
            return noAssignment;
        }
    }

    /**
     * One line per patient, followed by the patient's room in brackets unless the patient is in a
     * virtual room.
     */
    public static class UnitPatientAssignmentFormatter extends AssignmentFormatter<Person> {
        @Override
        public String format(TreeSet<Person> children) {
            String displayString = "";

            Iterator<Person> iterator = children.iterator();
            Person node;

            while (iterator.hasNext()) {

                node = iterator.next();
                String locText = "";

                if (!node.isInVirtualRoom()) {
                    // The room shown is the location child whose id matches the patient's first
                    // child id; if none matches, no room is shown. Example: P1 in R2 and P2 in a
                    // virtual room give "P1 (R2)" and "P2" on separate lines.
                    DirectoryObjectId locId = node.getChildrenIds().get(0);

                    for (User loc : node.getChildrenOfType("location")) {

                        if (loc.getObjId().equals(locId)) {
                            locText = " (" + loc.getDisplayName() + ")";
                        }
                    }
                }

                displayString += node.getDisplayName() + locText + (iterator.hasNext() ? "\n" : "");
            }

            return displayString;
        }
    }

    /**
     * Like the base format, but with one display name per line.
     */
    public static class PatientAssignmentFormatter extends AssignmentFormatter<DirectoryObject> {
        @Override
        public String format(TreeSet<DirectoryObject> children) {
            String displayString = "";

            Iterator<DirectoryObject> iterator = children.iterator();

            while (iterator.hasNext()) {

                displayString += iterator.next().getDisplayName() + (iterator.hasNext() ? "\n" : "");
            }

            return displayString;
        }
    }

    /**
     * Each item is shown as its parent's name, a slash and its own name, joined by commas; an item
     * without a parent shows only its own name, as in "U / R1, R2".
     */
    public static class UnitAssignmentFormatter extends AssignmentFormatter<DirectoryObject> {
        @Override
        public String format(TreeSet<DirectoryObject> children) {
            Iterator<DirectoryObject> iterator = children.iterator();
            DirectoryObject node;
            String locText = "";

            while (iterator.hasNext()) {

                node = iterator.next();

                locText += (node.getParent() == null ? "" : node.getParent().getDisplayName() + " / ") + node.getDisplayName() + (iterator.hasNext() ? ", " : "");
            }

            return locText;
        }
    }
}
