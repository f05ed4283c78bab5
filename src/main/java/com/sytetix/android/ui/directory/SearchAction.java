/*
 * Tracks whether search is off, general or patient, and which of the two kinds is currently
 * showing results. Each search type keeps its own results flag, and at most one flag is true at a
 * time. Turning search off clears both flags. Turning it on only moves from off to general, and
 * the patient and general setters change only the type. The constructor turns search off first, so
 * both flags exist before any query reads them.
 */
package com.sytetix.android.ui.directory;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 *  Utility class controlling application's search capability
 */
public class SearchAction {

    /**
     * Interface with callback client would need to cancel the search
     */
    public interface CancelSearchListener {
        /**
         * Callback indicating client should react to a search cancellation
         */
        void onSearchCanceled();
    }
    /**
     * OFF is a mode only; the results map is keyed just by PATIENT and GENERAL.
     */
    private enum SearchMode {
        PATIENT, GENERAL, OFF;
    }

    final static Logger log = Logger.getLogger(SearchAction.class.getSimpleName());

    // Contains results
    private Map<SearchMode, Boolean> searchTypeResultsMap = new HashMap<>();
    private SearchMode searchMode = SearchMode.OFF;

    /**
     * Going through setSearchModeOff fills both map entries; without them the has-results methods
     * would unbox null and throw.
     */
    public SearchAction() {
        log.info("SearchAction created");
        setSearchModeOff();

    }

    public void setSearchModeOff() {
        log.info("Search mode set to off");
        searchMode = SearchMode.OFF;
        searchTypeResultsMap.put(SearchMode.PATIENT, false);
        searchTypeResultsMap.put(SearchMode.GENERAL, false);

    }

    /**
     * Leaves patient or general mode unchanged, so turning search on again does not reset the
     * type.
     */
    public void setSearchModeOn() {
        if (searchMode == SearchMode.OFF) {
            searchMode = SearchMode.GENERAL;
            log.info("Search mode set to " + searchMode);
        }
    }

    /**
     * Changes the type but keeps any results flag from before.
     */
    public void setSearchTypePatients() {
        log.info("Search type set to patients");
        searchMode = SearchMode.PATIENT;
    }

    public void setSearchTypeGeneral() {
        log.info("Search type set to general");
        searchMode = SearchMode.GENERAL;
    }

    /**
     * Sets exactly one flag: general in GENERAL mode, otherwise patient, including when search is
     * OFF.
     */
    public void setSearchDisplayingResults() {
        if (SearchMode.GENERAL == searchMode) {
            searchTypeResultsMap.put(SearchMode.GENERAL, true);
            searchTypeResultsMap.put(SearchMode.PATIENT, false);
        } else {
            searchTypeResultsMap.put(SearchMode.GENERAL, false);
            searchTypeResultsMap.put(SearchMode.PATIENT, true);
        }
    }

    public boolean isSearchingPatients() {
        return searchMode == SearchMode.PATIENT;
    }

    public boolean isSearchMode() {
        return searchMode != SearchMode.OFF;
    }

    /**
     * True while a search is active and neither kind has results, such as right after search is
     * turned on.
     */
    public boolean isSearchingNoResults() {
        return isSearchMode() && !hasSearchResults();
    }

    public boolean hasSearchResults() {
        return hasGeneralSearchResults() || hasPatientSearchResults();
    }

    public boolean hasGeneralSearchResults() {
        return searchTypeResultsMap.get(SearchMode.GENERAL);
    }

    public boolean hasPatientSearchResults() {
        return searchTypeResultsMap.get(SearchMode.PATIENT);
    }

    /**
     * Any mode other than PATIENT, including OFF, reports "Directory".
     */
    public String getSearchTypeString() {
        if (searchMode == SearchMode.PATIENT) {
            return "Patient";
        } else {
            return "Directory";
        }
    }
}
