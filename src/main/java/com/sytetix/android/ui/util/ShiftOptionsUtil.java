/*
 * Helpers for shift self-selection. One steps back through an ordered list of option type names,
 * skipping bump confirmations and backups. The others reconcile locally held selected and
 * unselected DirectoryObject sets with the server's latest ShiftOptions. Reconciliation edits the
 * passed LocalSelectionInfo in place, matching objects by their equals and hashCode.
 */
package com.sytetix.android.ui.util;

import com.sytetix.android.ui.selfselection.SelfSelectionActivity;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.message.ShiftOptions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class ShiftOptionsUtil {
    protected static Logger log =
            Logger.getLogger(ShiftOptionsUtil.class.getName());

    /**
     * Scans from the end toward the start, so when a type appears twice the lowest matching index
     * wins, compared case-insensitively. A type that is not found, or is found at index 0, gives
     * null.
     */
    public static String computePrevOptionType(List<String> options, String currentOptionType) {
        int indexOfCurrentType = 0;


        for (int i = (options.size() - 1); i >= 0; i--) {
            if (options.get(i).equalsIgnoreCase(currentOptionType)) {
                indexOfCurrentType = i;
            }
        }

        if (indexOfCurrentType == 0)
            return null;

        // The seed value forces the loop to run at least once. For options [select, backup,
        // confirm_bump, review] and current review, it steps to confirm_bump, then backup, then
        // select, and returns select. With [backup, review] it stops at index 0 and returns
        // backup.
        String prevOptionType = "confirm_bump";

        // skip back over bump confirmations and backups
        while (indexOfCurrentType > 0 && (
                prevOptionType.equalsIgnoreCase("confirm_bump")
                        || prevOptionType.equalsIgnoreCase("backup"))) {
            prevOptionType = options.get(indexOfCurrentType - 1);
            indexOfCurrentType--;
        }

        return prevOptionType;
    }

    /**
     * Local choices for objects the server still reports keep their local side even if the server
     * lists them differently; only obsolete objects are dropped and new ones added.
     */
    public static void reconcileLocalSelectionsWithServer(final SelfSelectionActivity.LocalSelectionInfo localSelections, ShiftOptions shiftOptions) {
        Set<DirectoryObject> allResponsesFromServer = CollectionUtil.overlaySets(new HashSet<>(shiftOptions.getSelected()), new HashSet<>(shiftOptions.getUnselected()));

        log.info("Before reconciliation Server selected " + shiftOptions.getSelected().size() + " | server unselected " + shiftOptions.getUnselected().size() +
                " | local selected " + localSelections.selected.size() + " | local unselected " + localSelections.unselected.size());


        // An empty server response clears both local sets.
        if (allResponsesFromServer.size() == 0) {
            localSelections.selected.clear();
            localSelections.unselected.clear();
        } else {
            // remove items in locals that are not in the server
            localSelections.selected = new HashSet<>(removeObsoleteSelections(localSelections.selected, allResponsesFromServer));
            localSelections.unselected = new HashSet<>(removeObsoleteSelections(localSelections.unselected, allResponsesFromServer));

            // add items that are in the server, but not in the local (new items)
            Set<DirectoryObject> newItems = getNewSelections(allResponsesFromServer, CollectionUtil.overlaySets(localSelections.selected, localSelections.unselected));
            localSelections.unselected.addAll(newItems);
        }

        log.info("After reconciliation Local selected " + localSelections.selected.size() + " | local unselected " + localSelections.unselected.size());
    }

    /**
     * Returns server objects absent from localObjects, as a new set.
     */
    public static Set<DirectoryObject> getNewSelections(final Set<DirectoryObject> serverObjects, final Set<DirectoryObject> localObjects) {
        return new HashSet<>(CollectionUtil.select(serverObjects, new CollectionUtil.Predicate<DirectoryObject>() {
            @Override
            public boolean apply(DirectoryObject serverItem) {
                return !localObjects.contains(serverItem);
            }
        }));
    }

    /**
     * Keeps only the local objects the server still reports, as a new set.
     */
    public static Set<DirectoryObject> removeObsoleteSelections(Set<DirectoryObject> localItems, final Set<DirectoryObject> serverItems) {
        return new HashSet<>(CollectionUtil.select(localItems, new CollectionUtil.Predicate<DirectoryObject>() {
            @Override
            public boolean apply(DirectoryObject localItem) {
                return serverItems.contains(localItem);
            }
        }));
    }
}
