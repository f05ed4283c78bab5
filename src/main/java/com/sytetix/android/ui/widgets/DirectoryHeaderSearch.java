/*
 * Wraps a search field with a cancel button, a clear button and a group-message button, and turns
 * their input into calls on a single DirectoryHeaderEvents listener that the container sets. The
 * field's text and the cached searchQuery string are kept in step, so a search event is only sent
 * when the typed text really differs from the last query. setup re-colors the bar from the
 * container's group-message and search-mode state, and clears the query when search mode is off.
 * Enter, done, next and the back key all go through one handler, which either just hides the
 * keyboard or cancels the search.
 */
package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.util.DelayedEditText;
import com.sytetix.android.ui.util.KeyboardUtil;

import java.util.logging.Logger;

/**
 * Class responsible for containing the search query components and listeners
 */
public class DirectoryHeaderSearch extends LinearLayout {

	private static Logger log = Logger.getLogger(DirectoryHeaderSearch.class.getName());
	private DirectoryHeader.DirectoryHeaderEvents listener;
	private DelayedEditText editText;
	private TextView searchCancel;
	/**
	 * Last query sent to the listener; comparing against it stops repeat onSearchEdited calls for
	 * text that has not changed.
	 */
	private String searchQuery = "";
	
	public DirectoryHeaderSearch(Context context) {
		super(context);
		init(null);
	}

    public DirectoryHeaderSearch(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DirectoryHeaderSearch(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

	private void init(AttributeSet attrs){
		inflate(getContext(), R.layout.directory_header_search, this);
		setOrientation(LinearLayout.HORIZONTAL);

        ImageView search = (ImageView) findViewById(R.id.search_image);
        search.setColorFilter(getContext().getResources().getColor(R.color.search_icon_gray));
		editText = (DelayedEditText) findViewById(R.id.pull_to_search_field);

        if (!AbstractSytetixApplication.getInstance().getSharedPrefs().isDictationEnabled()) {
            // With dictation disabled, a private IME option is passed so the keyboard can leave
            // out its microphone key; otherwise the options are reset to an empty string.
            editText.setPrivateImeOptions("nm,com.google.android.inputmethod.latin.noMicrophoneKey");
        } else {
            editText.setPrivateImeOptions("");
        }

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				//no-op
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				//no-op
			}

			@Override
			public void afterTextChanged(Editable editable) {
                // Runs on every change, before the listener check, so it applies even while no
                // listener is set.
                AbstractSytetixApplication.getInstance().makeTextChangeHipaaCompliant(editText);
				if(listener == null){
					return;
				}

                // If showing the dictation disclaimer dialog, do not send an actual search
                if (editText.getTag(R.id.dictation_disclaimer_displayed) != null &&
                        (Boolean) editText.getTag(R.id.dictation_disclaimer_displayed)) {
                    log.info("Dictation disclaimer displayed on screen. Do not send search");
                } else if (!searchQuery.equals(editable.toString())) {
					searchQuery = editable.toString();
					listener.onSearchEdited(searchQuery, null, true);
				}
			}
		});
		
		editText.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					if(listener != null){
						listener.onEnterSearchModeClicked();
					}
				}
				// Returning false lets the field's normal touch handling go on, so it still takes
				// focus and places the cursor after the search-mode callback.
				return false;
			}
		});
		
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || 
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
                    handleKeyboardDismissedByUser();
					// Consuming the action stops the default IME behavior, such as moving focus on
					// NEXT, because the handler has already decided between hiding the keyboard
					// and cancelling.
					return true;
				}
				return false;
			}
		});

		searchCancel = (TextView) findViewById(R.id.search_cancel_button);
		searchCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onSearchCancelClicked();
				}
			}
		});
		
		View messageButton = findViewById(R.id.group_message_in_search_button);
		messageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.group_message_in_search_button).setVisibility(View.GONE);
				if(listener != null){
					listener.onGroupMessageInSearchClicked();
				}
			}
		});
		
		findViewById(R.id.search_clear_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// searchQuery is reset before setText so the resulting afterTextChanged sees no
				// change and sends no search.
				searchQuery = "";
				editText.setText(searchQuery);
				if(listener != null){
					listener.onSearchClearClicked();
				}
				
			}
		});
	}
	
	/**
	 * Decorates the search component based on the current container state
	 */
	public void setup(DirectoryHeader.DirectoryHeaderContainer container){
		if(container.inGroupMessageMode()){
			setBackgroundColor(getContext().getResources().getColor(R.color.action_bar_color));
		}else{
			setBackgroundColor(getContext().getResources().getColor(R.color.cyan));
		}
		
		if(container.inSearchMode()){
			if(container.inGroupMessageMode()){
				searchCancel.setTextColor(getContext().getResources().getColor(R.color.cyan));
				findViewById(R.id.group_message_in_search_button).setVisibility(View.GONE);
			}else{
				findViewById(R.id.group_message_in_search_button).setVisibility(View.VISIBLE);
				searchCancel.setTextColor(getContext().getResources().getColor(android.R.color.white));
			}
		}else{
			// Leaving search mode: the query is cleared before the text, so the clear does not
			// send an empty search to the listener.
			searchQuery = "";
			editText.getText().clear();
		}
	}
	
	/**
	 * Set the listener for use by the container
	 */
	public void setListener(DirectoryHeader.DirectoryHeaderEvents listener){
		this.listener = listener;
	}
	
	/**
	 * Clears the editText
	 */
	public void resetSearch(){
        searchQuery = "";
		editText.getText().clear();
        editText.clearFocus();
        KeyboardUtil.hideSoftInput(editText);
	}
	
	/**
	 * Hides the soft keyboard
	 */
	public void dismissKeyboard(){
        KeyboardUtil.hideSoftInput(editText);
    }
	
	/**
	 * Favored over require focus, ensure the search is focused and the keyboard fires
	 */
	public void showKeyboard(){
        editText.requestFocus();
        KeyboardUtil.showSoftInput(editText);
	}
	
	/**
	 * Clears focus from the edit text
	 */
	public void clearSearchFocus(){
		editText.clearFocus();
	}

    /**
     * Set the search query
     * @param query Search string
     */
    public void setSearch(String query, boolean shouldDelay) {
        editText.requestFocus();
        editText.setText(query, !shouldDelay);
    }

    /**
     * Place the cursor after the search query
     */
    public void selectSearchQuery() {
        // Uses the cached query's length, not the field's, e.g. "abc" puts the cursor at position
        // 3.
        Selection.setSelection(editText.getText(), searchQuery.length());
    }

    /**
     * Move the cursor to the end of the search text
     */
    public void moveCursorToEnd() {
        editText.setSelection(editText.getText().length());
    }

	public String getSearchQuery(){
		return searchQuery;
	}

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    /**
     * Handle when the user is done editing the search query, either by the keyboard
     * enter/done action or the back button.
     */
    private void handleKeyboardDismissedByUser() {
        // A focused query of two or more characters keeps its results and only drops the keyboard,
        // e.g. "ab" stays shown, while "a" or an empty field cancels the search.
        if (editText.hasFocus() && searchQuery.length() >= 2) {
            log.info("Clearing focus and hiding keyboard because search results are displayed");
            dismissKeyboard();
            clearSearchFocus();
        } else if (listener != null) {
            log.info("User canceled search by keyboard enter/done or back button");
            listener.onSearchCancelClicked();
        } else {
            log.severe("Listener is null");
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Pre-IME dispatch sees the back key before the keyboard uses it to close itself, and
        // returning true keeps it from reaching any other handler.
        if (editText.hasFocus()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    handleKeyboardDismissedByUser();
                    return true;
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public void cancelOngoingSearch() {
        editText.cancel();
    }
}
