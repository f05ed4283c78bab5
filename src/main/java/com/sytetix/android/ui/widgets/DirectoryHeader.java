/*
 * Stacks two header views in one frame, a normal header and a search header, and shows exactly one
 * of them depending on search mode. setup passes the container's values to both children and then
 * picks the visible one. setListener wraps the caller's listener so both children report through
 * one object, which also switches the header into search mode. The keyboard is raised or dismissed
 * only when the search view actually changes visibility, and raising it can be turned off with
 * setShowKeyboard.
 */
package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sytetix.android.R;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;

import java.util.List;

public class DirectoryHeader extends FrameLayout {
    private DirectoryHeaderNormal normal;
    private DirectoryHeaderSearch searchModeView;
    /**
     * Shared by both children; null until setListener is called.
     */
    private DirectoryHeaderEventsWrapper wrapperListener;
    /**
     * Read only when switching into search mode; by default the keyboard is raised.
     */
    private boolean showKeyboard = true;

    public DirectoryHeader(Context context) {
        super(context);
        init(null);
    }
    public DirectoryHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }
    public DirectoryHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Inflates the layout into this frame and looks up both child headers by id; the other methods
     * rely on both being found.
     */
    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.directory_header, this);

        normal = (DirectoryHeaderNormal)findViewById(R.id.directory_header_normal_root);
        searchModeView = (DirectoryHeaderSearch)findViewById(R.id.directory_header_search_root);
    }

    /**
     * The children are set up before refreshHeader, so the view made visible already holds the
     * container's values.
     */
    public void setup(DirectoryHeaderContainer container) {
        normal.setup(container);
        searchModeView.setup(container);

        refreshHeader(container.inSearchMode());
    }

    /**
     * Example: entering search mode while the search view is INVISIBLE and showKeyboard is true
     * raises the keyboard, but a second call while it is already VISIBLE does not. INVISIBLE
     * rather than GONE keeps the hidden view measured in the frame.
     */
    private void refreshHeader(boolean inSearchMode){
        if (inSearchMode) {
            if (searchModeView.getVisibility() != VISIBLE) {
                if (showKeyboard) {
                    searchModeView.showKeyboard();
                }
            }
        } else {
            if (searchModeView.getVisibility() == VISIBLE) {
                searchModeView.dismissKeyboard();
            }
        }

        searchModeView.setVisibility(inSearchMode ? VISIBLE : INVISIBLE);
        normal.setVisibility(inSearchMode ? INVISIBLE : VISIBLE);
    }

    public void setListener(DirectoryHeaderEvents listener) {
        wrapperListener = new DirectoryHeaderEventsWrapper(listener);
        normal.setListener(wrapperListener);
        searchModeView.setListener(wrapperListener);

    }

    public void resetSearch(){
        searchModeView.resetSearch();
    }

    public void clearSearchFocus(){
        searchModeView.clearSearchFocus();
    }

    public void dismissKeyboard(){
        searchModeView.dismissKeyboard();
    }

    public void setShowKeyboard(boolean value) {
        showKeyboard = value;
    }

    public boolean shouldShowKeyboard() {
        return showKeyboard;
    }

    public void triggerSearch(String value){
        // Captured before refreshHeader, which makes the search view visible; read afterwards the
        // comparison would always be false.
        boolean becameVisible = searchModeView.getVisibility() != VISIBLE;
        refreshHeader(true);
        if (becameVisible && wrapperListener != null) {
            // The wrapper calls refreshHeader(true) again, but the view is already visible so the
            // keyboard is not raised twice; the outer listener hears of search mode only on a real
            // transition.
            wrapperListener.onEnterSearchModeClicked();
        }
        searchModeView.setSearch(value, true);
        searchModeView.selectSearchQuery();
    }

    /**
     * When not shown the button stays in place but cannot be clicked and is drawn at half opacity.
     */
    public void setSearchGroupMessagingButton(boolean show){
        searchModeView.findViewById(R.id.group_message_in_search_button).setActivated(show);
        searchModeView.findViewById(R.id.group_message_in_search_button).setClickable(show);
        searchModeView.findViewById(R.id.group_message_in_search_button).setAlpha(show ? 1.0f : 0.5f);
    }

    public String getSearchQuery() {
        return searchModeView.getSearchQuery();
    }

    public void setSearchQuery(String query) {
        setSearchQuery(query, false);
    }

    /**
     * With forceCall false only the query text is set; with true setSearch is also called with
     * false and the cursor moves to the end of the text.
     */
    public void setSearchQuery(String query, boolean forceCall) {
        searchModeView.setSearchQuery(query);

        if (forceCall) {
            searchModeView.setSearch(query, false);
            searchModeView.moveCursorToEnd();
        }
    }

    public void updateVisibilityWithGroupMessageMode(boolean inGroupMode) {
        normal.updateVisibilityWithGroupMessageMode(inGroupMode);
    }

    public void cancelOngoingSearch(){
        if (searchModeView != null) {
            searchModeView.cancelOngoingSearch();
        }
    }

    /*******************************************************************************
     **** 																		****
     **** DirectoryHeaderEvents													****
     **** Declares what the view tells the Activity that uses it, as events.	****
     ****																		****
     *******************************************************************************/

    public interface DirectoryHeaderEvents {
        /**
         * Both children report through these events; the wrapper below relays each one to the
         * caller.
         */
        void onViewTypeSelected(UsersListAdapter.ViewType viewType);
        void onSearchEdited(String query, String hint, boolean programmatically);
        void onEnterSearchModeClicked();
        boolean onEnterGroupMessageModeClicked();
        void onExitGroupMessageModeClicked();
        void onGroupMessageInSearchClicked();
        void onSearchCancelClicked();
        void onSearchClearClicked();
    }

    /**
     * Forwards each event to the caller's listener and skips it when that is null, so
     * setListener(null) still leaves the children working.
     */
    private class DirectoryHeaderEventsWrapper implements DirectoryHeaderEvents {
        private DirectoryHeaderEvents listener;

        public DirectoryHeaderEventsWrapper(DirectoryHeaderEvents listener) {
            this.listener = listener;
        }

        @Override
        public void onSearchEdited(String query, String hint, boolean programmatically) {
            if (listener != null) {
                listener.onSearchEdited(query, hint, programmatically);
            }
        }

        @Override
        public void onEnterSearchModeClicked() {
            // Switches to search mode before notifying, so the search view is already showing when
            // the outer listener runs.
            refreshHeader(true);
            if (listener != null) {
                listener.onEnterSearchModeClicked();
            }
        }

        @Override
        public void onViewTypeSelected(UsersListAdapter.ViewType viewType) {
            if (listener != null) {
                listener.onViewTypeSelected(viewType);
            }
        }

        @Override
        public boolean onEnterGroupMessageModeClicked() {
            if (listener != null) {
                return listener.onEnterGroupMessageModeClicked();
            }
            // With no listener, entering group-message mode is allowed; DirectoryHeaderNormal
            // switches its views only when this returns true.
            return true;
        }

        @Override
        public void onExitGroupMessageModeClicked() {
            if (listener != null) {
                listener.onExitGroupMessageModeClicked();
            }
        }

        @Override
        public void onGroupMessageInSearchClicked() {
            if (listener != null) {
                listener.onGroupMessageInSearchClicked();
            }
        }

        @Override
        public void onSearchClearClicked() {
            if (listener != null) {
                listener.onSearchClearClicked();
            }
        }

        @Override
        public void onSearchCancelClicked() {
            if (listener != null) {
                listener.onSearchCancelClicked();
            }
        }
    }

	/*******************************************************************************
	**** 																		****
	**** DirectoryHeaderContainer												****
	**** Declares what the user of DirectoryHeader must provide, as values.		****
	****																		****
	*******************************************************************************/

    public interface DirectoryHeaderContainer{
        /**
         * Read by setup: search mode picks the visible child, while the group-mode flag, the tab
         * flag, the selected type and the tab list drive DirectoryHeaderNormal.
         */
        boolean inSearchMode();
        boolean inGroupMessageMode();
        boolean showUserSelectorTabs();
        UsersListAdapter.ViewType getSelectedViewType();
        List<UsersListAdapter.ViewType> getTabsViews();
    }
}
