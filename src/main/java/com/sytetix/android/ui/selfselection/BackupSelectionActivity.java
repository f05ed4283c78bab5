/*
 * Backup-user step of the self-selection flow. Typing in the search field requests user
 * suggestions. Responses are matched against the current text and fill a checkable result list,
 * and more pages are requested while a response has a next marker. Checking a result replaces the
 * whole selection with that one user. Shift options from the superclass appear in a second list,
 * which is hidden when there are none.
 */
package com.sytetix.android.ui.selfselection;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.ui.util.DelayedEditText;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.SearchResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class BackupSelectionActivity extends SelfSelectionActivity {
  private static Logger log = Logger.getLogger(BackupSelectionActivity.class.getName());

  TextView searchText;
  ListView shiftOptionList;
  ListView backupSearchResults;
  SelectableUserListAdapter backupSearchResultAdapter;
  SelectableDirObjAdapter backupAdapter;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_backup_selection);
    setupUI();
  }

  private void setupUI() {
    setHeaderTitle(getString(R.string.backup_selection_header));
    searchText = (DelayedEditText) findViewById(R.id.backup_search_field);
    // Each text change starts a new search, or hides the results when the trimmed text is empty.
    searchText.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(final CharSequence s,
                                    final int start,
                                    final int count,
                                    final int after)
      {
      }

      @Override
      public void onTextChanged(final CharSequence s,
                                final int start,
                                final int before,
                                final int count)
      {
      }

      @Override
      public void afterTextChanged(final Editable s)
      {
        refreshSearchResultList();
      }
    });
    ((ImageButton) findViewById(R.id.backup_search_clear)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Clearing the text goes through afterTextChanged, which hides the result list.
        searchText.setText("");
      }
    });

    backupSearchResults = (ListView) findViewById(R.id.backup_search_results_list);

    final CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
      {
        // The user is read from the button's tag; a button without a tag changes nothing but a log
        // line.
        final User selectedUser = (User) buttonView.getTag();
        if(selectedUser != null) {
          // Clearing before adding keeps exactly one backup in the selection.
          getSelected().clear();
          getSelected().add(selectedUser);
          log.info("Backup selected : " + selectedUser.getDisplayName());
          // The adapter is told the chosen user, so the other rows show as unchecked after the
          // refresh.
          backupSearchResultAdapter.setSelectedUser(selectedUser);
          backupSearchResultAdapter.notifyDataSetChanged();
          updateContinueBtnAlpha();
        }else {
          log.info("No user associated with the checkbox");
        }
      }
    };
    backupSearchResultAdapter = new SelectableUserListAdapter(this, new ArrayList<User>(), changeListener);
    backupSearchResults.setAdapter(backupSearchResultAdapter);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The adapter is rebuilt on each resume from the superclass's current selection map and object
    // list.
    backupAdapter = new SelectableDirObjAdapter(this, R.layout.list_row_backup, getSelectionMap(), getDirObjList());
    shiftOptionList = (ListView) super.findViewById(R.id.shift_option_list);
    shiftOptionList.setAdapter(backupAdapter);
    shiftOptionList.setOnItemClickListener(this);
    // With no shift options, the list is hidden so only the search part is shown.
    if (shiftOptions.isEmpty()) {
      shiftOptionList.setVisibility(View.GONE);
    }
  }

  private void refreshSearchResultList() {
    final String aToken = searchText.getText()
                                    .toString()
                                    .trim();
    // Example: "  " trims to "", so the list hides and no request is sent.
    if (aToken.length() > 0) {
      backupSearchResults.setVisibility(View.VISIBLE);
      // The first page starts at offset 0; the page size comes from the shared backup limit.
      getSytetixApp().requestSuggestions(aToken, 0, super.getSharedPrefs().getBackupLimit());
      // Old results are cleared now, so the list fills only from responses to the new text.
      backupSearchResultAdapter.clear();
      showProgress(5000);
    } else {
      backupSearchResults.setVisibility(View.GONE);
    }
  }

  @Override
  public void handleVapMessage(final int aWhat, final Object aObject)
  {
    super.handleVapMessage(aWhat, aObject);
    switch (aWhat)
    {
      case SytetixIpcDirectoryMessageType.SEARCH_RESPONSE_MSG_TYPE:
        final SearchResponse response = (SearchResponse) aObject;
        // A response for an older text is dropped; the current text's own response follows.
        if (!searchText.getText().toString().trim().equalsIgnoreCase(response.getSearchValue()))
        {
          break;
        }
        // Progress is dismissed only for a response that matches the current text.
        dismissProgress();
        final List<User> results = response.getSearchResults();
        if (results != null && !results.isEmpty())
        {
          backupSearchResultAdapter.addAll(results);
          backupSearchResultAdapter.notifyDataSetChanged();
        }
        // The next page starts at the adapter's current count. Example: a limit of 20 and a first
        // page of 20 users requests offset 20.
        if (response.getNext() != null)
        {
          final String aToken = searchText.getText()
                  .toString()
                  .trim();
          getSytetixApp()
                  .requestSuggestions(aToken, backupSearchResultAdapter.getCount(), super.getSharedPrefs().getBackupLimit());
        }
        break;
    }
  }

  @Override
  protected SelectableDirObjAdapter getSelectableListAdapter() {
    return backupAdapter;
  }

  @Override
  protected int getInvalidSelectionMessage() {
    // Used as the message when the selection is invalid.
    return R.string.make_at_least_one_selection;
  }

  @Override
  protected int getProgressPercentage() {
    return 60;
  }

  @Override
  protected Integer getSelectionLimit() {
    return null;
  }

  @Override
  protected String getSelectionLimitTitle()
  {
    return "";
  }

  @Override
  protected boolean shouldShowBackButton() {
    return true;
  }
}
