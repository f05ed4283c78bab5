/*
 * Lists contacts in two modes that share this fragment's state. Browse mode shows an expandable
 * list grouped under "my contacts" and "system contacts" headers. Edit mode shows a reorderable
 * list of user contacts only, with swipe-to-delete. onResume binds the views and the action bar,
 * rebuilds the groups and then calls updateUi, which picks the visible list from editMode. The
 * right action-bar button toggles the mode, and the left one goes back or leaves edit mode. A
 * preference response from the service rebuilds both views.
 */
package com.sytetix.android.ui.menu.contact;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcPreferencesMessageType;
import com.sytetix.android.lib.storage.preference.PreferenceStorage;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.widgets.DynamicListView;
import com.sytetix.android.ui.widgets.SwipeTouchDetector;
import com.sytetix.protocol.vap.datamodel.Contact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class MenuContactsFragment extends AbstractNavigationFragment implements View.OnClickListener,
        ExpandableListView.OnChildClickListener, SwipeTouchDetector.SwipeListener,
        EditContactAdapter.OnEditContactListener, SwipeTouchDetector.DeleteRowListener {

    private static Logger log = Logger.getLogger(MenuContactsFragment.class.getName());

    private TextView actionBarLeftButton;
    private TextView abRightTextButton;

    private ExpandableListView contactList;
    private DynamicListView<Contact> dynamicListView;
    private EditContactAdapter editContactAdapter;
    private RelativeLayout myContactsHeader;

    /**
     * Created once per fragment instance and kept across resumes. headerList and contacts are the
     * very collections it holds, so they are mutated in place and never reassigned.
     */
    protected ContactAdapter adapter;
    protected Map<String, List<Contact>> contacts;
    protected List<String> headerList;
    /**
     * False shows the grouped browse list; true shows the editable user list. Only onClick flips
     * it.
     */
    protected boolean editMode;

    private PreferenceStorage preferenceStorage;
    private SwipeTouchDetector swipeTouchDetector;

    /**
     * Child index of the last left-swiped row, or -1 when none. onDelete(Contact, int) deletes
     * only the row that matches it.
     */
    private int indexToBeDeleted = -1;

    @Override
    public MenuContactsFragment newInstance() {
        return new MenuContactsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Fetched here so that storage is ready before onResume first calls setupUi.
        preferenceStorage = AbstractSytetixApplication.getInstance().getPreferenceStorage();
        return inflater.inflate(R.layout.fragment_contacts, viewGroup, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupUi(getView());
        setupUiListeners();
        setupActionbar(navigationActivity.getActionBar());
        setupDataSet();
        navigationActivity.showActionBar();
        navigationActivity.showTabs(true);

        updateUi();
    }

    protected void setupUi(View v) {
        contactList = (ExpandableListView) v.findViewById(R.id.contact_list);
        dynamicListView = (DynamicListView) v.findViewById(R.id.contact_list_editable);

        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);

        myContactsHeader = (RelativeLayout) v.findViewById(R.id.my_contacts_header);
        ((TextView) v.findViewById(R.id.contact_group_name)).setText(getString(R.string.my_contacts));

        if (adapter == null) {
            headerList = new ArrayList<>();
            contacts = new LinkedHashMap<>();

            // The two flags tell the adapter whether another call may be placed and whether a call
            // is being transferred. They are read only when the adapter is first built.
            adapter = new ContactAdapter(navigationActivity,
                    headerList, contacts, !getVoiceInfo().maxCallsReached(), getVoiceInfo().transferringCall());

        }

        contactList.setAdapter(adapter);
        contactList.setEmptyView(emptyView);

        // Adds the non-empty groups, but setupDataSet runs right after in onResume, clears both
        // collections and rebuilds them.
        if (preferenceStorage.getContacts(false).size() > 0) {
            headerList.add(getString(R.string.my_contacts));
            contacts.put(getString(R.string.my_contacts), preferenceStorage.getContacts(false));
            adapter.notifyDataSetChanged();
        }

        if(preferenceStorage.getContacts(true).size() > 0) {
            headerList.add(getString(R.string.system_contacts));
            contacts.put(getString(R.string.system_contacts), preferenceStorage.getContacts(true));
            adapter.notifyDataSetChanged();
        }

    }

    private void setupUiListeners() {
        contactList.setOnChildClickListener(this);
        // Consuming every group click stops taps on a header from collapsing or expanding its
        // group.
        contactList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });


    }

    @SuppressLint("InflateParams")
    private void setupActionbar(ActionBar actionBar) {
        View actionBarView = navigationActivity.getLayoutInflater().inflate(R.layout.action_bar_contacts, null);

        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(actionBarView);

        actionBarLeftButton = (TextView) actionBarView.findViewById(R.id.action_bar_contacts_left_button);
        abRightTextButton = (TextView) actionBarView.findViewById(R.id.actionbar_right_text_button);

        actionBarLeftButton.setOnClickListener(this);
        abRightTextButton.setOnClickListener(this);

        // Also called from onResume after this, so the labels and list match editMode either way.
        updateUi();
    }

    private void updateUi() {
        if (editMode) {
            actionBarLeftButton.setText(getString(R.string.done));
            abRightTextButton.setText(getString(R.string.new_contact));

            contactList.setVisibility(View.GONE);
            dynamicListView.setVisibility(View.VISIBLE);

            myContactsHeader.setVisibility(View.VISIBLE);
            // The edit adapter and the DynamicListView receive the same list from
            // getContacts(false). The casts require that list to be an ArrayList.
            List<Contact> contactList = preferenceStorage.getContacts(false);
            editContactAdapter = new EditContactAdapter(navigationActivity, 0, (ArrayList<Contact>) contactList);
            editContactAdapter.setEditContactListener(this);

            // The fragment serves as both the swipe listener and the delete listener. The two
            // extra ids mark the remove icon and the delete button inside a row.
            swipeTouchDetector = new SwipeTouchDetector(dynamicListView, editContactAdapter, R.id.contact_view_swipe, R.id.icon_remove,
                    R.id.delete_button, this, this);

            editContactAdapter.setDeleteRevealedDetector(swipeTouchDetector);
            dynamicListView.setOnTouchListener(swipeTouchDetector);
            dynamicListView.setOnScrollListener(swipeTouchDetector.makeScrollListener());
            dynamicListView.setObjects((ArrayList<Contact>) contactList);
            dynamicListView.setAdapter(editContactAdapter);
            dynamicListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            actionBarLeftButton.setText(getString(R.string.menu));
            abRightTextButton.setText(getString(R.string.edit));
            contactList.setVisibility(View.VISIBLE);
            myContactsHeader.setVisibility(View.GONE);
            dynamicListView.setVisibility(View.GONE);

            // Browse mode gets a fresh detector over the grouped list with no delete handling.
            // Only left swipes there set indexToBeDeleted.
            swipeTouchDetector = new SwipeTouchDetector(contactList, adapter, R.id.contact_view_swipe, this);
            contactList.setOnTouchListener(swipeTouchDetector);
            contactList.setOnScrollListener(swipeTouchDetector.makeScrollListener());
        }
    }

    /**
     * Always creates both groups, even when empty. The system group is then replaced by a list
     * that joins system contacts and unit contacts. Because a LinkedHashMap keeps the first
     * insertion position for a re-put key, the groups stay in header order.
     */
    private void setupDataSet() {
        headerList.clear();
        contacts.clear();

        headerList.add(getString(R.string.my_contacts));
        headerList.add(getString(R.string.system_contacts));

        contacts.put(getString(R.string.my_contacts), preferenceStorage.getContacts(false));
        contacts.put(getString(R.string.system_contacts), preferenceStorage.getContacts(true));

        List<Contact> systemContacts = new ArrayList<>();
        systemContacts.addAll(preferenceStorage.getContacts(true));
        systemContacts.addAll(preferenceStorage.getUnitContacts());
        contacts.put(getString(R.string.system_contacts), systemContacts);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.actionbar_right_text_button) {
            // In edit mode the New Contact button opens the add screen and also leaves edit mode.
            // In browse mode a pending swipe index is cleared before entering edit mode.
            if (editMode) {
                navigationListener.showAddContact();
            } else {
                indexToBeDeleted = -1;
            }
            editMode = !editMode;
            updateUi();
        } else if (id == R.id.action_bar_contacts_left_button) {
            if (!editMode) {
                navigationActivity.onBackPressed();
            } else {
                adapter.notifyDataSetChanged();
                // Deletions made in edit mode change only local storage; the list reaches the
                // server only when Done is pressed here.
                preferenceStorage.sendUserContactsToServer(navigationActivity.getProxy());
                editMode = !editMode;
                updateUi();
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The adapter resolves the tapped group and row to a Contact, which is passed on to the
        // profile screen.
        navigationListener.showContactProfile(adapter.getChild(groupPosition, childPosition));
        return true;
    }

    @Override
    public boolean canExecuteAfterSwipe() {
        return true;
    }

    @Override
    public boolean canResetViewsAfterSwipe() {
        return false;
    }

    @Override
    public void onViewsReset(boolean viewsReset) {}

    @Override
    public boolean canSwipeLeft(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean canSwipeRight(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public void onSwipeLeft(int groupPosition, int childPosition) {
        // Only the child index is stored, so a row is matched by its position within its group.
        this.indexToBeDeleted = childPosition;
    }

    @Override
    public void onSwipeRight(int groupPosition, int childPosition) {}

    @Override
    public void onDelete(Contact contact, int position) {
        // Deletes only when the delete control is showing and the row is the one that was swiped.
        // In every case the swiped row is then reset.
        if(swipeTouchDetector.isDeleteRevealed() && position == indexToBeDeleted) {
            log.info("removing contact " + contact.getDisplayName());
            preferenceStorage.removeContact(false, contact);
            editContactAdapter.remove(contact);
            dynamicListView.remove(contact);
        }
        swipeTouchDetector.resetView();
    }

    @Override
    public void onDelete(int group, int position) {
        // Unlike the other overload, this deletes the row at that position without checking
        // indexToBeDeleted.
        Contact contactToDelete = editContactAdapter.getItem(position);
        log.info("delete contact " + contactToDelete.getDisplayName());
        preferenceStorage.removeContact(false, contactToDelete);
        editContactAdapter.remove(contactToDelete);
        dynamicListView.remove(contactToDelete);
        swipeTouchDetector.resetView();
    }

    @Override
    public void handleVapMessage(int type, Object msg) {
        super.handleVapMessage(type, msg);
        // Contact list changed on the server
        if (type == SytetixIpcPreferencesMessageType.PREFERENCE_RESPONSE_MSG_TYPE) {
            // Rebuilds the groups, then redraws whichever mode is active. Edit mode builds a new
            // adapter over the fresh user list.
            setupDataSet();
            updateUi();
        }
    }

    @Override
    public String getAnalyticsDirectoryName() {
        // Returns an empty directory name for analytics.
        return "";
    }
}
