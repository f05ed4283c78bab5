/*
 * Feeds a chat list with rows built from a private list of UnifiedChatData, choosing one of four
 * row kinds from each entry's status and sender. getItemViewType classifies each entry. getView
 * then either inflates a fresh typing or quick-response row, or reuses a recycled sent or received
 * row through its view holder, which rebinds text, links, attachments, priority and status.
 * Attachment thumbnails load through ImageCacheManager with this adapter as the listener, and each
 * image view carries an ImageTagData so onImageDownloadFinished can hide the row's loading layout
 * and report its dismissal once per bind. Quick-response taps, image taps, link taps and callback
 * taps all go to the Listener given at construction.
 */
package com.sytetix.android.ui.chat;

import android.content.Context;
import android.net.Uri;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.text.ConversationInfo;
import com.sytetix.android.lib.storage.text.UnifiedChatData;
import com.sytetix.android.lib.storage.text.UnifiedChatData.Status;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.util.ChatUiUtil;
import com.sytetix.android.ui.util.LinkEnabledTextView;
import com.sytetix.android.ui.util.LinkifyUtil;
import com.sytetix.android.ui.util.TextLinkClickListener;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.android.util.ImageCacheManager;
import com.sytetix.protocol.util.DateUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Attachment;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that adapts chat data for the UI.
 */
public class ChatAdapter extends BaseAdapter implements ImageCacheManager.ImageDownloadListener {
	/**
	 * Dereferenced without null checks in the bind, click and download paths, so it must be
	 * non-null.
	 */
	private Listener displayListener;
	private Context context;
	/**
	 * The constructor copies the caller's entries into this list, so later changes to the caller's
	 * list are not seen here; getChats hands out this same list.
	 */
	private List<UnifiedChatData> chats = new ArrayList<UnifiedChatData>();
	/**
	 * Read on every bind for the one-shot, one-on-one, subject and unread checks;
	 * updateConversationInfo replaces it, which only affects rows bound afterwards.
	 */
	private ConversationInfo conversationInfo;
	/**
	 * One instance serves every callback view; it reads the URL from the clicked view's tag, so no
	 * per-row listener is needed.
	 */
	private OnInterAppViewClickListener onInterAppViewClickListener = new OnInterAppViewClickListener();
	/**
	 * Applied in sp on every bind and stays 0 until setFontSize is called; a change only reaches
	 * rows bound after it.
	 */
	private int fontSize;

	/**
	 * These values must stay within 0 to getViewTypeCount() - 1, because ListView uses them to
	 * index its recycled-view pools.
	 */
	public static final int TYPE_THOUGHT_BUBBLE = 0;
	public static final int TYPE_QUICK_RESPONSE = 1;
	public static final int TYPE_SENT_CHAT = 2;
	public static final int TYPE_RECEIVED_CHAT = 3;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the context
	 * @param conversationInfo
	 *            the ConversationInfo for which this adapter populates data
	 * @param data
	 *            the chat data to adapt for the UI
	 * @param displayListener
	 *            callback for events related to this UI
	 */
	public ChatAdapter(Context context, ConversationInfo conversationInfo,
			List<UnifiedChatData> data, Listener displayListener) {
		this.context = context;
		chats.addAll(data);
		this.displayListener = displayListener;
		this.conversationInfo = conversationInfo;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	@Override
	public UnifiedChatData getItem(int position) {
		return chats.get(position);
	}

	@Override
	public int getCount() {
		return chats.size();
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of TYPE_ constants above.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		UnifiedChatData data = chats.get(position);
		// The checks run in order, so TYPING and QUICK_RESPONSE win over the sender; a typing
		// entry from the logged-in user still gets the thought-bubble row.
		if (data.getStatus().equals(Status.TYPING)) {
			return TYPE_THOUGHT_BUBBLE;
		}

		else if (data.getStatus().equals(Status.QUICK_RESPONSE)) {
			return TYPE_QUICK_RESPONSE;
		}

		else if (data.isChatFromLoggedInUser(AbstractSytetixApplication
				.getInstance().getLoggedInUserId())) {
			return TYPE_SENT_CHAT;
		}

		else {
			return TYPE_RECEIVED_CHAT;
		}

	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int type = getItemViewType(position);
		// Typing and quick-response rows ignore convertView and are inflated anew on every call.
		if (type == TYPE_THOUGHT_BUBBLE) {
			return getThoughtBubbleChatRow(parent);
		} else if (type == TYPE_QUICK_RESPONSE) {
			return getQuickResponseRow(parent);
		} else if (type == TYPE_SENT_CHAT) {
			View row;
			ViewHolderSentChat holder;
			// The cast of the tag below holds because ListView only passes a convertView of the
			// same view type, and that view got its holder when it was first inflated.
			if (convertView == null) {
				holder = new ViewHolderSentChat();
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.sent_chat_row, parent, false);
				holder.init(row, parent);
				row.setTag(holder);

			} else {
				row = convertView;
				holder = (ViewHolderSentChat) row.getTag();
			}

			holder.bindData(chats.get(position));
			return row;
		} else if (type == TYPE_RECEIVED_CHAT) {
			View row;
			ViewHolderReceivedChat holder;
			if (convertView == null) {
				holder = new ViewHolderReceivedChat();
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater
						.inflate(R.layout.received_chat_row, parent, false);
				holder.init(row, parent);
				row.setTag(holder);

			} else {
				row = convertView;
				holder = (ViewHolderReceivedChat) row.getTag();
			}

			holder.bindData(chats.get(position));
			return row;
		} else {
			// getItemViewType only returns the four handled types, so this branch is not reached.
			return convertView;
		}
	}

	public int getPosition(UnifiedChatData ucd) {
		// indexOf matches by equals, so it returns the first equal entry, or -1 when there is
		// none.
		return chats.indexOf(ucd);
	}

	/**
	 * Set as the tag of each thumbnail, so the download callback can find the chat and the loading
	 * layout of the row that asked for the image.
	 */
	private class ImageTagData {
		private UnifiedChatData chatData;
		private View loadingLayout;

		public ImageTagData(UnifiedChatData chatData, View loadingLayout) {
			this.chatData = chatData;
			this.loadingLayout = loadingLayout;
		}
	}

	/**
	 * Caches the sent row's subviews once in init, so rebinding a recycled row needs no further
	 * lookups.
	 */
	class ViewHolderSentChat {
		private RelativeLayout sentChatRowLayout;
		private RelativeLayout outerSentChatLayout;
		private LinkEnabledTextView messageBox;
		private TextView callbackTextView;
		private TextView statusBox;
		private ImageView priorityIndicator;
		private LinearLayout innerSentChatLayout;
		private LinearLayout loadingLayout;
		private RelativeLayout innerSentChatImageLayout;
		private TextView disclaimerTextView;

		public void init(View parent, ViewGroup parentView) {
			this.sentChatRowLayout = (RelativeLayout) parent;
			innerSentChatImageLayout = (RelativeLayout) sentChatRowLayout
					.findViewById(R.id.inner_send_chat_image_layout);
			outerSentChatLayout = (RelativeLayout) sentChatRowLayout
					.findViewById(R.id.outer_sent_chat_layout);
			loadingLayout = (LinearLayout) sentChatRowLayout
					.findViewById(R.id.chat_loading_layout);
			innerSentChatLayout = (LinearLayout) sentChatRowLayout
					.findViewById(R.id.inner_sent_chat_layout);
			callbackTextView = (TextView) sentChatRowLayout
					.findViewById(R.id.sent_chat_callback_text_view);
			messageBox = (LinkEnabledTextView) sentChatRowLayout
					.findViewById(R.id.message);
			// The status and disclaimer views are looked up inside the outer bubble layout, not
			// the row root.
			statusBox = (TextView) outerSentChatLayout
					.findViewById(R.id.status);
			disclaimerTextView = (TextView) outerSentChatLayout
					.findViewById(R.id.disclaimer);
			priorityIndicator = (ImageView) sentChatRowLayout
					.findViewById(R.id.iv_priority_indicator);

		}

		public void bindData(UnifiedChatData chatData) {
			// Tags are cleared before the old thumbnails are removed, so a download that finishes
			// later for a detached view finds no ImageTagData and cannot hide the loading layout
			// now used by another chat.
			for (int i = 0; i < innerSentChatImageLayout.getChildCount(); i++) {
				innerSentChatImageLayout.getChildAt(i).setTag(null);
			}
			innerSentChatImageLayout.removeAllViews();
			// Resets the once-per-bind marker. It is set to TRUE only after the thumbnails exist,
			// and onImageDownloadFinished clears it on the first finished download; with three
			// attachments, the first finish hides the layout and notifies the listener, and the
			// other two only hide it again.
			loadingLayout.setTag(null);
			if (chatData.getAttachments() != null
					&& !chatData.getAttachments().isEmpty()) {
				disclaimerTextView.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.VISIBLE);
				for (Attachment attachment : chatData.getAttachments()) {
					innerSentChatImageLayout.addView(createSentImageView(
							chatData, attachment, loadingLayout));
				}
				loadingLayout.setTag(Boolean.valueOf(true));
			} else {
				loadingLayout.setVisibility(View.GONE);
				disclaimerTextView.setVisibility(View.GONE);
			}

			// Text and attachments are shown independently, so an image-only chat hides the
			// message box.
			if (!StringUtil.isNullOrEmpty(chatData.getText())) {
				messageBox.setVisibility(View.VISIBLE);
				// Cleared before new links are gathered, because this view may have been recycled
				// from another chat.
				messageBox.clearLinks();
				setLinks(messageBox, chatData.getText());
			} else {
				messageBox.setVisibility(View.GONE);
			}
			if (chatData.getPriority() == UnifiedChatData.Priority.URGENT) {
				priorityIndicator.setVisibility(View.VISIBLE);
			} else {
				priorityIndicator.setVisibility(View.GONE);
			}
			statusBox.setText(getSentStatusText(chatData));
			if (conversationInfo.isOneShotMessage()) {
				innerSentChatLayout
						.setBackgroundResource(R.drawable.von_chat_bubble_broadcast_right);
			}
			messageBox.setLinkTextColor(context.getResources().getColor(
					R.color.chat_row_link_color));
			messageBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			// The tag carries the callback URL to onInterAppViewClickListener; it is set even when
			// the URL is empty, in which case the view is hidden below.
			callbackTextView.setTag(chatData.getCallbackUrl());
			callbackTextView.setOnClickListener(onInterAppViewClickListener);

			// Visibility depends on the URL, not on the callback text.
			if (!StringUtil.isNullOrEmpty(chatData.getCallbackUrl())) {
				callbackTextView.setText(chatData.getCallbackText());
				callbackTextView.setVisibility(View.VISIBLE);
			} else {
				callbackTextView.setVisibility(View.GONE);
			}
		}

	}

	class ViewHolderReceivedChat {
		private RelativeLayout receivedChatRowLayout;
		private LinearLayout userInfoLayout;
		private LinkEnabledTextView messageBox;
		private TextView statusBox;
		private ImageView priorityIndicator;
		private RelativeLayout innerReceivedChatImageLayout;
		private LinearLayout innerReceivedChatLayout;
		private LinearLayout loadingLayout;
		private TextView disclaimerTextView;
		ImageView presence;
		TextView nameText;

		public void init(View parent, ViewGroup parentView) {
			this.receivedChatRowLayout = (RelativeLayout) parent;
			innerReceivedChatImageLayout = (RelativeLayout) receivedChatRowLayout
					.findViewById(R.id.inner_received_chat_image_layout);
			loadingLayout = (LinearLayout) receivedChatRowLayout
					.findViewById(R.id.chat_loading_layout);
			innerReceivedChatLayout = (LinearLayout) receivedChatRowLayout
					.findViewById(R.id.inner_received_chat_layout);
			messageBox = (LinkEnabledTextView) receivedChatRowLayout
					.findViewById(R.id.message);
			disclaimerTextView = (TextView) receivedChatRowLayout
					.findViewById(R.id.disclaimer);
			statusBox = (TextView) receivedChatRowLayout
					.findViewById(R.id.status);
			userInfoLayout = (LinearLayout) receivedChatRowLayout
					.findViewById(R.id.received_user_info_layout);
			priorityIndicator = (ImageView) receivedChatRowLayout
					.findViewById(R.id.iv_priority_indicator);
			presence = (ImageView) userInfoLayout
					.findViewById(R.id.received_chat_presence_icon);
			nameText = (TextView) userInfoLayout
					.findViewById(R.id.received_chat_user_name);
		}

		public void bindData(UnifiedChatData chatData) {
			// Clears the old thumbnails' tags and the loading marker for the same reasons as in
			// the sent holder.
			for (int i = 0; i < innerReceivedChatImageLayout.getChildCount(); i++) {
				innerReceivedChatImageLayout.getChildAt(i).setTag(null);
			}
			innerReceivedChatImageLayout.removeAllViews();
			loadingLayout.setTag(null);

			if (chatData.getAttachments() != null
					&& chatData.getAttachments().size() > 0) {
				loadingLayout.setVisibility(View.VISIBLE);
				disclaimerTextView.setVisibility(View.VISIBLE);
				for (Attachment attachment : chatData.getAttachments()) {
					// indexOf gives each attachment's position for its view id and layout rule;
					// equal attachments would get the first match's position.
					innerReceivedChatImageLayout.addView(createReceivedImageView(
							chatData, attachment,chatData.getAttachments().indexOf(attachment), loadingLayout));
				}
				loadingLayout.setTag(Boolean.valueOf(true));
			} else {
				loadingLayout.setVisibility(View.GONE);
				disclaimerTextView.setVisibility(View.GONE);
			}

			if (!StringUtil.isNullOrEmpty(chatData.getText())) {
				messageBox.setVisibility(View.VISIBLE);
				messageBox.clearLinks();
				setLinks(messageBox, chatData.getText());
			} else {
				messageBox.setVisibility(View.GONE);
			}

			// Null when the sender is not in the directory cache, which leads to the fallback name
			// below.
			DirectoryNode node = DirectoryCache.getDirectory().getCachedUser(chatData.getFromId());
			// The sender header is hidden only in a one-on-one conversation whose subject is empty
			// or the default for this sender; in every other case it is shown.
			if (conversationInfo.isOneOnOneConversation()
					&& node != null
					&& ChatUiUtil.isEmptyOrDefaultSubject(
							conversationInfo.getSubject(), node)) {
				userInfoLayout.setVisibility(View.GONE);
			} else {
				userInfoLayout.setVisibility(View.VISIBLE);
				if (conversationInfo.isOneShotMessage()) {
					presence.setVisibility(View.INVISIBLE);
				}
				if (node != null) {
					presence.setImageDrawable(context.getResources()
							.getDrawable(UserDisplayUtil.getPresenceResource(node)));
					nameText.setText(node.getDisplayName());
				} else {
					nameText.setText(context.getString(R.string.no_display_name));
				}
			}
			// Every bind of a received row reports the chat while the conversation has unread
			// messages, so scrolling can report the same chat more than once.
			if (conversationInfo.getUnreadCount() > 0)
				displayListener.onReceivedChatInView(chatData);

			if (conversationInfo.isOneShotMessage()) {
				innerReceivedChatLayout
						.setBackgroundResource(R.drawable.vcom_chat_bubble_broadcast_a);
			}

			messageBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			// Received rows show only the sent time, with no delivery state.
			statusBox.setText(DateUtil
					.getSimplifiedDateStringUsingDeviceFormat(
							chatData.getSentTimestamp(), context));

			if (chatData.getPriority() == UnifiedChatData.Priority.URGENT) {
				priorityIndicator.setVisibility(View.VISIBLE);
			} else {
				priorityIndicator.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * The yes, no and ok buttons share one listener that reports the button's visible label, so
	 * the selection is the displayed string; the close button reports null.
	 */
	private View getQuickResponseRow(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.quick_response, parent, false);
		android.view.View.OnClickListener listener = new View.OnClickListener() {

			public void onClick(View v) {
				Button b = (Button) v;
				String text = b.getText().toString();
				displayListener.onQuickResponseSelected(text);
			}
		};
		row.findViewById(R.id.button_yes_qr)
				.setOnClickListener(listener);
		row.findViewById(R.id.button_no_qr)
				.setOnClickListener(listener);
		row.findViewById(R.id.button_ok_qr)
				.setOnClickListener(listener);
		ImageView closeButton = (ImageView) row.findViewById(R.id.button_close);
		closeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				displayListener.onQuickResponseSelected(null);
			}
		});
		return row;
	}

	private View getThoughtBubbleChatRow(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.thought_bubble_chat_row, parent, false);
	}
	
	/**
	 * The text is set first, then links are gathered. When any are found, the link colour is set
	 * and LinkMovementMethod is installed, but only if the view has no LinkMovementMethod yet and
	 * its links are clickable; otherwise arrow-key movement is used. In both cases web addresses
	 * are linkified last.
	 */
	private void setLinks(LinkEnabledTextView textView, String text) {
		textView.setText(text);
		textView.setOnTextLinkClickListener(displayListener);
		boolean linksGathered = textView.gatherLinksForText(text);
		if (linksGathered) {
			textView.setLinkTextColor(context.getResources().getColor(
					R.color.chat_row_link_color));
			MovementMethod m = textView.getMovementMethod();
			if (!(m instanceof LinkMovementMethod)) {
				if (textView.getLinksClickable()) {
					textView.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
		} else
			textView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
		LinkifyUtil.linkifyWebAddresses(textView);
	}

	private class OnChatImageClickListener implements View.OnClickListener {
		/**
		 * Captured when the view is created, so a click reports the URL of this attachment.
		 */
		private String url;

		public OnChatImageClickListener(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			displayListener.onImageClicked(url);
		}
	}

	/**
	 * Method to return the status text for sent chats.
	 */
	private String getSentStatusText(UnifiedChatData chatData) {
		// Yields a label followed by the time that matches the state shown. A DELIVERED chat whose
		// delivery may not be shown falls back to the sent label and sent time, outside one-on-one
		// conversations READ leaves an empty string, and a status not listed here throws.
		String status = "";
		switch (chatData.getStatus()) {
		case SENDING:
			status = context.getString(R.string.chat_status_sending);
			break;
		case SENT:
			status = context.getString(R.string.chat_status_sent)
					+ " "
					+ DateUtil.getSimplifiedDateStringUsingDeviceFormat(
							chatData.getSentTimestamp(), context);
			break;
		case DELIVERED:
			if (canShowChatDeliveredOrReadStatus(chatData, Status.DELIVERED)) {
				status = context.getString(R.string.chat_status_delivered)
						+ " "
						+ DateUtil
								.getSimplifiedDateStringUsingDeviceFormat(
										chatData.getDeliveredTimestamp(),
										context);
			} else {
				status = context.getString(R.string.chat_status_sent)
						+ " "
						+ DateUtil.getSimplifiedDateStringUsingDeviceFormat(
								chatData.getSentTimestamp(), context);
			}
			break;
		case READ:
			// Read state is shown only in one-on-one chats. It falls back from read to delivered
			// to sent, taking the first state whose timestamp passes the stealth check.
			if (conversationInfo.isOneOnOneConversation()) {
				if (canShowChatDeliveredOrReadStatus(chatData, Status.READ)) {
					status = context.getString(R.string.chat_status_read)
							+ " "
							+ DateUtil.getSimplifiedDateStringUsingDeviceFormat(
									chatData.getReadTimestamp(), context);
				} else if (canShowChatDeliveredOrReadStatus(chatData,
						Status.DELIVERED)) {
					status = context.getString(R.string.chat_status_delivered)
							+ " "
							+ DateUtil
									.getSimplifiedDateStringUsingDeviceFormat(
											chatData.getDeliveredTimestamp(),
											context);
				} else {
					status = context.getString(R.string.chat_status_sent)
							+ " "
							+ DateUtil.getSimplifiedDateStringUsingDeviceFormat(
									chatData.getSentTimestamp(), context);
				}
			}
			break;
		case NONE:
			status = "";
			break;
		default:
			throw new RuntimeException("Unsupported status for a sent chat: "
					+ chatData.getStatus());
		}
		return status;
	}

	/**
	 * Checks whether the given status may be shown, i.e. for a one-on-one
	 * conversation the other user is known and, if unavailable, the status
	 * time is not after the user's stealth time.
	 */
	private boolean canShowChatDeliveredOrReadStatus(UnifiedChatData chatData,
			Status status) {
		// Outside one-on-one conversations this always allows the status. Otherwise it looks up
		// the other participant: a user that is not cached or has no presence blocks it, and for
		// an unavailable user a timestamp strictly later than the stealth time blocks it. For
		// example, delivered at 10:05 with stealth at 10:00 gives false, so the caller falls back
		// to the sent label.
		if (conversationInfo.isOneOnOneConversation()) {
			String sentToId = conversationInfo
					.getOtherSingleUserId(AbstractSytetixApplication
							.getInstance().getLoggedInUserId());
			User user = AbstractSytetixApplication.getInstance()
					.getDirectory().getCachedNode(sentToId, "user");
			if (user != null && user.getPresence() != null) {
				if (user.isUnavailable()) {
					switch (status) {
					case SENT:
						if (chatData
								.getSentTimestamp()
								.compareTo(
										user.getPresence().getText()
												.getStealth()) > 0)
							return false;
						break;
					case DELIVERED:
						if (chatData
								.getDeliveredTimestamp()
								.compareTo(
										user.getPresence().getText()
												.getStealth()) > 0)
							return false;
						break;
					case READ:
						if (chatData
								.getReadTimestamp()
								.compareTo(
										user.getPresence().getText()
												.getStealth()) > 0)
							return false;
						break;
					// Other statuses are checked against the message time; callers in this class
					// pass only DELIVERED or READ.
					default: // Msg time
						if (chatData
								.getMsgTime()
								.compareTo(
										user.getPresence().getText()
												.getStealth()) > 0)
							return false;
						break;

					}
				}
			} else {
				return false;
			}
		}
		return true;
	}

	private ImageView createReceivedImageView(UnifiedChatData chatData,
			Attachment attachment,int position, View loadingLayout) {
		// The params object is attached before its rules are added; because it is the same object,
		// the later rules still apply.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		ImageView chatImageView = new ImageView(context);
		chatImageView.setLayoutParams(params);
		chatImageView.setOnClickListener(new OnChatImageClickListener(
				attachment.getUrl()));
		// The IDs, one more than the position, stack the images vertically. Image 0 sits below
		// the message, and each later image sits below the image before it.
		chatImageView.setId(position + 1);

		if (position > 0) {
			params.addRule(RelativeLayout.BELOW, position);
		} else {
			params.addRule(RelativeLayout.BELOW, R.id.message);
		}

		// Lets onImageDownloadFinished find this row's loading layout and chat.
		chatImageView.setTag(new ImageTagData(chatData, loadingLayout));
		// Keeps received thumbnails on the left edge of the bubble.
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Requests a 240 by 240 thumbnail, and on completion onImageDownloadFinished is called on
		// this adapter.
		ImageCacheManager.getInstance()
				.loadInMemoryThumbBitmap(
						context.getApplicationContext(),
						attachment.getUrl(),
						chatImageView,
						240,
						240, 0, this);

		return chatImageView;
	}

	private ImageView createSentImageView(UnifiedChatData chatData,
			Attachment attachment, View loadingLayout) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		ImageView chatImageView = new ImageView(context);
		chatImageView.setOnClickListener(new OnChatImageClickListener(
				attachment.getUrl()));
		chatImageView.setLayoutParams(params);
		// Only later images get a BELOW rule pointing at the previous image's id, which is one
		// more than its position; image 0 keeps the layout's default placement.
		int position = chatData.getAttachments().indexOf(attachment);
		chatImageView.setId(position + 1);
		if (position > 0) {
			params.addRule(RelativeLayout.BELOW, position);
		}
		chatImageView.setTag(new ImageTagData(chatData, loadingLayout));
		ImageCacheManager.getInstance()
				.loadInMemoryThumbBitmap(
						context.getApplicationContext(),
						attachment.getUrl(),
						chatImageView,
						240,
						240, 0, this);
		return chatImageView;
	}

	public boolean containsQuickResponsePopup() {
		return getQuickResponseUcd() != null;
	}

	public UnifiedChatData getQuickResponseUcd() {
		// Scans from the end so the newest quick-response entry is returned; it returns null when
		// the list holds none.
		for (int ii = chats.size() - 1; ii >= 0; ii--) {
			if (chats.get(ii).getStatus().equals(Status.QUICK_RESPONSE)) {
				return chats.get(ii);
			}
		}
		return null;
	}

	/**
	 * Method to return chat data
	 * 
	 * @return the list of {@link UnifiedChatData} backing this adapter
	 */
	public List<UnifiedChatData> getChats() {
		// Changes made through the returned list change the adapter's data directly.
		return chats;
	}

	/**
	 * The list mutators do not call notifyDataSetChanged, so callers must do so for the view to
	 * refresh.
	 */
	public void add(UnifiedChatData chatData) {
		chats.add(chatData);
	}

	public void remove(UnifiedChatData chatData) {
		// Removes only the first entry equal to chatData.
		chats.remove(chatData);
	}

	public void addAll(List<UnifiedChatData> chatDataList) {
		chats.addAll(chatDataList);
	}

	public void clear() {
		chats.clear();
	}

	public void updateConversationInfo(ConversationInfo conversationInfo) {
		this.conversationInfo = conversationInfo;
	}

	@Override
	public void onImageDownloadFinished(ImageView imageView) {
		// Views whose tags were cleared on rebind fail this check, so their late callbacks are
		// ignored.
		if (imageView.getTag() instanceof ImageTagData) {
			ImageTagData tagData = (ImageTagData) imageView.getTag();
			tagData.loadingLayout.setVisibility(View.GONE);
			// Only the first finished download after a bind sees the Boolean marker, because it is
			// cleared here before the listener is told.
			if (tagData.loadingLayout.getTag() instanceof Boolean) {
				tagData.loadingLayout.setTag(null);
				displayListener.onImageLoadingLayoutDismissed(tagData.chatData);
			}
		}
	}

	@Override
	public void onImageDownloadError(ImageView imageView) {
	}

	/**
	 * Interface for callbacks for display items in this UI.
	 */
	public interface Listener extends TextLinkClickListener {
		/**
		 * Receives the tapped button's label, or null when the popup is closed.
		 */
		void onQuickResponseSelected(String selection);

		/**
		 * Callback when a received chat is going to be displayed.
		 * 
		 * @param chatData
		 */
		void onReceivedChatInView(UnifiedChatData chatData);

		/**
		 * Callback when image in chat is clicked.
		 */
		void onImageClicked(String url);

		/**
		 * Callback when initial layout for chat images is to be removed.
		 */
		void onImageLoadingLayoutDismissed(UnifiedChatData chatData);

		/**
		 * Callback when an InterApp View is clicked.
		 */
		void onInterAppUriClicked(Uri uri);

	}

	public int getFontSize() {
		return fontSize;
	}


	private class OnInterAppViewClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// The tag is the callback URL stored in bindData; it is parsed into a Uri for the
			// listener.
			displayListener.onInterAppUriClicked(Uri.parse((String) view
					.getTag()));
		}
	}

}
