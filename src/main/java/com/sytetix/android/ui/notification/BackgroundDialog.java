/*
 * Shows a floating overlay window, added once to the WindowManager and then only shown or hidden
 * by visibility, that previews the latest text message or missed call while the app is in the
 * background. It can also swap in a reconnecting panel when the session drops. showTextMessage and
 * showMissedCall each build a Notification record, keep it as the single most recent one, and call
 * updateUi to copy it into the views. Directory callbacks patch that record's info line when the
 * sender's node arrives, and session callbacks switch between the reconnecting panel and the
 * stored record. Both buttons end in hideDialog, which also clears the record.
 */
package com.sytetix.android.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.voice.AggregatedCallInfo;
import com.sytetix.android.lib.storage.voice.BPartyInfo;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.session.DisconnectedDisplayListener;
import com.sytetix.android.ui.util.UiUtil;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.protocol.util.DateUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.ChatMessage;

import java.util.List;

/**
 * An Android WindowManager-based popup.  Provides information about (mostly) missed calls and text messages
 * for when the app is running in the background.
 *
 */
public class BackgroundDialog implements View.OnClickListener, DirectoryListener, DisconnectedDisplayListener {

    /**
     * Display strings for one popup. A null info or message hides that row in updateUi. mInfo is
     * overwritten later by checkNotification when directory data arrives. Conversation and sender
     * ids are set only for text messages.
     */
    private static class Notification {
        private enum Type {TEXT_MESSAGE, MISSED_CALL}

        private Type mType;
        private String mTitle, mName, mInfo, mMessage;
        private String mConversationId;
        private String mFromId;

        private Notification(Type type, String title, String name, String info, String message,
                             String conversationId, String fromId) {
            mType = type;
            mTitle = title;
            mName = name;
            mInfo = info;
            mMessage = message;
            mConversationId = conversationId;
            mFromId = fromId;
        }
    }

    private Context mContext;
    private LinearLayout mContentLayout;
    private LinearLayout mReconnectingLayout;
    private LinearLayout mDialogLayout;
    private TextView mTitleTextView;
    private TextView mNameTextView;
    private TextView mInfoTextView;
    private TextView mMessageTextView;
    private Button mViewButton;
    private Button mCancelButton;

    private WindowManager mWindowManager;
    
    /**
     * Only one notification is kept, so a new message or call replaces the previous one rather
     * than queueing. Null means there is nothing to restore when the session comes back.
     */
    private Notification mMostRecentNotification;
    
    /**
     * Wall-clock milliseconds when the reconnecting panel appeared, or 0 while it is not on
     * screen; showContentLayout and hideDialog reset it.
     */
    private long reconnectionScreenDisplayStartTime;
    
    /**
     * Creates the dialog; it stays hidden until a notification is shown.
     * 
     * @param context The Android context.
     */            
    public BackgroundDialog(final Context context) {
        initialize(context);
    }
                
    private void initialize(final Context context) {
        mContext = context;
        
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // The view is inflated and attached once and starts GONE, so later show and hide calls
        // only toggle visibility and never add or remove the window.
        mDialogLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_background_dialog, null);
        mDialogLayout.setVisibility(View.GONE);
        
        WindowManager.LayoutParams outerLayoutParameters = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, UiUtil.getOverlayType(), 0, PixelFormat.TRANSPARENT);
        outerLayoutParameters.gravity = Gravity.CENTER;
        
        mReconnectingLayout = (LinearLayout) mDialogLayout.findViewById(R.id.ll_dialog_reconnecting);
        
        mContentLayout = (LinearLayout) mDialogLayout.findViewById(R.id.ll_dialog_content);
        
        mTitleTextView = (TextView) mDialogLayout.findViewById(R.id.tv_dialog_title);
        mNameTextView = (TextView) mDialogLayout.findViewById(R.id.tv_dialog_name);
        mInfoTextView = (TextView) mDialogLayout.findViewById(R.id.tv_dialog_info);
        mMessageTextView = (TextView) mDialogLayout.findViewById(R.id.tv_dialog_message);
        
        mCancelButton = (Button) mDialogLayout.findViewById(R.id.bv_dialog_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hideDialog();
            }
        });

        mViewButton = (Button) mDialogLayout.findViewById(R.id.bv_dialog_view);
        mViewButton.setOnClickListener(this);
       
        // Adding an overlay window can throw, for example without overlay permission. The
        // exception is only printed, so later calls still toggle visibility on a view that was
        // never attached.
        try {
            mWindowManager.addView(mDialogLayout, outerLayoutParameters);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Finds out whether this dialog is showing to the user.
     * 
     * @return true if the dialog is showing to the user.
     */
    public boolean isDialogShowing() {
        return mDialogLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Cause the dialog to stop showing to the user.
     */
    public void hideDialog() {
        if (isDialogShowing()) {
            mDialogLayout.setVisibility(View.GONE);
            reconnectionScreenDisplayStartTime = 0;
        }

		// The record is cleared even when the popup was already hidden, so a following
		// sessionReestablished hides the popup instead of reshowing stale content.
		mMostRecentNotification = null;
    }
    
    /**
     * The reconnecting panel counts only while the whole popup is visible, so after a dismissal
     * the next reconnecting() call shows the panel again.
     */
    private boolean isReconnecting() {
        return isDialogShowing() && mReconnectingLayout.getVisibility() == View.VISIBLE;
    }
    
    @Override
    public void reconnecting() {
        // The guard keeps repeated reconnect callbacks from restarting
        // reconnectionScreenDisplayStartTime.
        if (! isReconnecting()) {
            showReconnectingLayout();
            // The status text goes into the name view; updateUi puts the record's name back when
            // content is shown again.
            mNameTextView.setText(mContext.getText(R.string.conn_status_reconnecting));
        }
    }
    
    public void sessionReestablished() {
        if (mMostRecentNotification != null) {
            updateUi();
        } else {
            hideDialog();
        }
    }

    /**
     * Show the popup about the most-recently-received text message to the user.
     * 
     * @param text The text message.
     */
    public void showTextMessage(final ChatMessage text) {
        // The title carries the device time at which the popup is built, in the device's hour
        // format, not a time taken from the message.
        final String timeString = DateUtil.getHoursAndMinutesUsingDeviceFormat(DateUtil.now(), mContext);
        final String title = mContext.getString(R.string.new_text_message, timeString);
        
        final String name = text.getFrom();
        DirectoryNode userNode = DirectoryCache.getDirectory().getCachedUser(text.getFromId());
        //register this dialog as a DirectoryListener so that the sender's detailed info
        //is loaded, and updateUi() is executed when the sender's node arrives.
        DirectoryCache.getDirectory().getUpdatedNode(new DirectoryObjectId(text.getFromId(), "user"), null, this);
        

		// When the sender is not cached yet, info is null and the row stays hidden until
		// nodesAdded or nodesUpdated supplies the node.
		final String info = (userNode == null ? null : UserDisplayUtil.getRoleAndLocationString(userNode));

        // If there are attachments then create a message to indicate that the user should open the app to display.
        String messageString = text.getText();
        // Any attachment replaces the text entirely with a fixed hint string. That hint still goes
        // through the length cut below.
        if (!text.getAttachments().isEmpty()) {
        	messageString = mContext.getString(R.string.notification_image_attachment_string);
        } else if (messageString == null) {
            messageString = "";
        } else {
            messageString = messageString.trim();
        }
        int previewLength = mContext.getResources().getInteger(R.integer.message_preview_length);
        // Truncation runs before the urgent wrapper, so the wrapper text is never cut. With a
        // preview length of 40, a 55-character trimmed message becomes its first 40 characters
        // plus the ellipsis string.
        if (messageString.length() > previewLength) {
            messageString = messageString.substring(0, previewLength) + mContext.getString(R.string.ellipsis);
        }
        // Only the exact lowercase priority "urgent" adds the urgent wrapper.
        if (text.getPriority().equals("urgent")) {
            messageString = mContext.getString(R.string.background_dialog_message_preview_urgent, messageString);
        }
	
        
        mMostRecentNotification = new Notification(Notification.Type.TEXT_MESSAGE, title, name, info,
                                                   messageString, text.getConversationId(), text.getFromId());

    
        updateUi();
        
    }
    
    /**
     * Show the popup about the most-recent missed call to the user.
     * 
     * @param missed Information about the call - who was trying to call, when they called, etc.
     */
    public void showMissedCall(final AggregatedCallInfo missed) {
        final String timeString = DateUtil.getHoursAndMinutesUsingDeviceFormat(DateUtil.now(), mContext);
        final String title = mContext.getString(R.string.missed_call_at, timeString);
        
        final BPartyInfo bPartyInfo = missed.getBParty();
        final User callerUser = bPartyInfo.getUserData();
        
        String name;
        String info;
        String message;
        // With directory user data, the name and role/location come from the user, and an
        // extension line appears only when a caller number exists.
        if (callerUser != null) {
            name = callerUser.getDisplayName();
            info = UserDisplayUtil.getRoleAndLocationString(callerUser);
            message = (bPartyInfo.getCallerNumber() != null
                       ? mContext.getString(R.string.missed_call_extension, bPartyInfo.getCallerNumber()) : null);
        } else {
            // Without user data, the name falls back from display name to raw caller number, and
            // both extra rows stay hidden.
            name = (bPartyInfo.getDisplayName() != null ?
                    bPartyInfo.getDisplayName() : bPartyInfo.getCallerNumber());
            info = null;
            message = null;
        }
        
        // The ids are null, so checkNotification never matches a missed call and the View button
        // opens call history.
        mMostRecentNotification = new Notification(Notification.Type.MISSED_CALL, title, name, info, message, null, null);
        
        updateUi();
    }
    
    /**
     * Needs a non-null record. Callers set one first, or checkNotification has just confirmed one.
     * It always switches to the content panel, so new content replaces a reconnecting panel.
     */
    private void updateUi() {
        mTitleTextView.setText(mMostRecentNotification.mTitle);
        mNameTextView.setText(mMostRecentNotification.mName);
        
        final String info = mMostRecentNotification.mInfo;
        if (info == null) {
            mInfoTextView.setVisibility(View.GONE);
        } else {
            mInfoTextView.setText(info);
            mInfoTextView.setVisibility(View.VISIBLE);
        }
        
        final String message = mMostRecentNotification.mMessage;
        if (message == null) {
            mMessageTextView.setVisibility(View.GONE);
        } else {
            mMessageTextView.setText(message);
            mMessageTextView.setVisibility(View.VISIBLE);
        }
        
        showContentLayout();
        showDialog();
    }
    
    private void showContentLayout() {
        mReconnectingLayout.setVisibility(View.GONE);
        mContentLayout.setVisibility(View.VISIBLE);
        reconnectionScreenDisplayStartTime = 0;
    }
    
    private void showReconnectingLayout() {
        mContentLayout.setVisibility(View.GONE);
        mReconnectingLayout.setVisibility(View.VISIBLE);
        // Records when the reconnecting panel went up; getReconnectionScreenDisplayStartTime
        // exposes it.
        reconnectionScreenDisplayStartTime = System.currentTimeMillis();
        showDialog();
    }
    
    private void showDialog() {
        if (! isDialogShowing()) {
            mDialogLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(final View view) {
        // While reconnecting there is no content to open, so the home screen activity is simply
        // brought forward.
        if (isReconnecting()) {
            AbstractSytetixApplication.getInstance().getHomeScreenActivity().bringMeToFront();
        } else if (mMostRecentNotification != null) {
        	
        	if (mMostRecentNotification.mType == Notification.Type.TEXT_MESSAGE) {
        		    	
	            final String id = mMostRecentNotification.mConversationId;
	
	            if (id != null) {
		            // create an intent to launch the app, and pass the conversation id
		            final Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		            launchIntent.putExtra("notification_type", SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID);
		            launchIntent.putExtra("notification_data", id);
		            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
		                    | Intent.FLAG_ACTIVITY_NO_ANIMATION).
		            putExtra("com.sytetix.android.ui.SytetixIntentExtraNotificationFlag", true);
		            mContext.startActivity(launchIntent);
        		} else {
        			// A text record without a conversation id falls back to the whole chat
        			// history.
        			SytetixNotification.showChatHistory(mContext);
        		}
	        } else {
	        	SytetixNotification.showCallHistory(mContext);
	        }
        }
        // The popup closes after any click, including the reconnecting case.
        hideDialog();
    }

    @Override
    public void connecting() {
        // These status updates change only the info row, not the panel or the record. The next
        // updateUi restores the record's own info line.
        mInfoTextView.setText(mContext.getText(R.string.conn_status_connecting));
        mInfoTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void connected() {
        mInfoTextView.setText(mContext.getText(R.string.conn_status_connected));
        mInfoTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void nodeRemoved(final DirectoryNode node) {
        //nothing
    }
    
    @Override
    public void nodesAdded(final List<DirectoryNode> nodes) {
    	// hideDialog nulls the record, so a directory reply that arrives after dismissal matches
    	// nothing and cannot reopen the popup. A match while the reconnecting panel is up switches
    	// the popup back to content.
    	for (DirectoryNode node : nodes) {
    		if (checkNotification(node)) {
    			updateUi();
    		}
		}    	
    }

    @Override
    public void nodesUpdated(final List<DirectoryNode> nodes) {
    	//update UI only when there is a node in 'nodes' list that has
    	//the same id as the one in the last received notification
    	boolean performUiUpdate = false;
    	for (DirectoryNode node : nodes) {
    		// Short-circuiting stops checkNotification once one node has matched. For nodes A, B,
    		// B, only the first B refreshes mInfo, and updateUi runs a single time.
    		performUiUpdate = performUiUpdate || checkNotification(node);
    	}
		if (performUiUpdate) {
			updateUi();
		}
    }
    
    /**
     * The node is matched on its object id against the sender id of the stored record. A match
     * rewrites mInfo in place, so updateUi shows the new role and location.
     */
    private boolean checkNotification(final DirectoryNode node) {
    	//if the node is the sender of the current notification, refresh its role and location info
    	if (mMostRecentNotification != null && 
    			mMostRecentNotification.mFromId != null && 
    			mMostRecentNotification.mFromId.equals(node.getObjId().getId())) {
    		mMostRecentNotification.mInfo = UserDisplayUtil.getRoleAndLocationString(node);
    		return true;  
    	}
    	return false;
    }
    
    /**
     * Returns 0 whenever the reconnecting panel is not on screen.
     */
    public long getReconnectionScreenDisplayStartTime() {
        return reconnectionScreenDisplayStartTime;
    }
    
}
