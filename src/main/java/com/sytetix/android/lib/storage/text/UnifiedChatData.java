/*
 * Represents one chat message or typing indicator as the app tracks it, combining content copied
 * from a ChatMessage with its delivery state. Status only moves forward, SENDING to SENT to
 * DELIVERED to READ, through the private setStatus, which also records each stage's timestamp.
 * setChatStatus applies server status updates, but only for the same message key and conversation.
 * Incoming image attachments are copied with the session token added to their URLs. equals and
 * hashCode use the message key and status, so one message at two stages gives two unequal values.
 */
package com.sytetix.android.lib.storage.text;

import com.sytetix.android.util.ImageUtil;
import com.sytetix.protocol.vap.datamodel.Attachment;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ChatStatus;
import com.sytetix.protocol.vap.message.UserActivityUpdate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

public class UnifiedChatData {
	static private Logger log = Logger.getLogger(UnifiedChatData.class.getName());

    /**
     * TYPING is set by the UserActivityUpdate constructor; QUICK_RESPONSE can only be set through
     * the two-argument constructor or the public setStatus.
     */
    public enum Status {NONE, RECEIVED, SENDING, SENT, DELIVERED, READ, TYPING, QUICK_RESPONSE}

    public enum Priority {NORMAL, URGENT}

    private ChatMessage chatMessage;

    private String msgKey;
    private Date msgTime;
    private Status status;
    private Date sentTimestamp;
    private Date deliveredTimestamp;
    private Date readTimestamp;
    private String text;
    private List<Attachment> attachments;
    /**
     * Arrives as a string from the server and is overwritten by every setChatStatus call that gets
     * past the key and conversation checks.
     */
    private String order;
    private String conversationId;
    private String chatType;
    private String subject;
    private String from;
    private String fromId;
    /**
     * Changed only by setSentReceipt and defaults to false.
     */
    private boolean sentReceipt;
    private Priority priority;
    private String callbackText;
    private String callbackUrl;
           

    /**
     * status must be one of the six message states; TYPING or QUICK_RESPONSE throws. setStatus
     * runs before any field is copied, while status is still null, so any accepted value applies.
     * The copies below then overwrite the timestamp and msgTime it set.
     */
    public UnifiedChatData(ChatMessage chatMessage, Status status, String sessionToken) {
        if (!(status.equals(Status.RECEIVED) ||
                status.equals(Status.NONE) ||
                status.equals(Status.SENDING) ||
                status.equals(Status.SENT) ||
                status.equals(Status.DELIVERED) ||
                status.equals(Status.READ))) {
            throw new RuntimeException("UnifiedChatData can only be initialized with a NONE, RECEIVED , SENDING, SENT, DELIVERED, or READ status");
        }

        setStatus(status, new Date(System.currentTimeMillis()));
        this.chatMessage = chatMessage;
        msgKey = chatMessage.getMsgKey();
        msgTime = chatMessage.getMsgTime();
        text = chatMessage.getText();
        sentTimestamp = chatMessage.getSentTime();
        deliveredTimestamp = chatMessage.getDeliveredTime();
        readTimestamp = chatMessage.getReadTime();
        conversationId = chatMessage.getConversationId();
        chatType = chatMessage.getChatType();
        subject = chatMessage.getSubject();
        order = chatMessage.getOrder();
        from = chatMessage.getFrom();
        fromId = chatMessage.getFromId();
        setAttachments(chatMessage.getAttachments(), sessionToken);
        // Case-sensitive: only exactly "urgent" maps to URGENT, and any other value maps to
        // NORMAL.
        if (chatMessage.getPriority().equals("urgent")) {
            this.priority = Priority.URGENT;
        } else {
            this.priority = Priority.NORMAL;
        }
        // msgTime ends as the sent time when the message has one, otherwise as the message's own
        // time.
        if (sentTimestamp != null) {
            msgTime = sentTimestamp;
        }
    }

    /**
     * Builds an instance with only key and status, assigned directly without the forward-only
     * check; all other fields stay null.
     */
    public UnifiedChatData(Status newStatus, String newMsgKey) {
        this.status = newStatus;
        this.msgKey = newMsgKey;
    }

    /**
     * Only the activity "typing" is accepted and anything else throws. attachments is an empty
     * list rather than null, and status becomes TYPING with the update's time.
     */
    public UnifiedChatData(UserActivityUpdate userActivityUpdate) {
        this.msgKey = userActivityUpdate.getMsgKey();
        this.msgTime = userActivityUpdate.getMsgTime();
        this.attachments = new ArrayList<Attachment>();

        if (!userActivityUpdate.getActivity().equals("typing")) {
            throw new RuntimeException("Unsupported user activity update: " + userActivityUpdate.getActivity());
        }

        setStatus(Status.TYPING, userActivityUpdate.getMsgTime());
    }

    /**
     * Throws unless both key and conversation match. order is copied before the status string is
     * checked, so an unsupported status still changes order and then throws. "sent", "delivered"
     * and "read" are matched case-sensitively and go through setStatus, so "delivered" arriving
     * after READ is logged and READ is kept.
     */
    public void setChatStatus(ChatStatus chatStatus) {
        if (!chatStatus.getMsgKey().equals(msgKey)) {
            throw new RuntimeException("Tried to set status whose message key does not match " + msgKey + ":" + "\n" + chatStatus);
        }
        if (!this.conversationId.equals(chatStatus.getConversationId())) {
            throw new RuntimeException("Tried to set status whose conversation id does not match " + this.conversationId + ":" + "\n" + chatStatus);
        }

        this.order = chatStatus.getOrder();

        if (chatStatus.getStatus().equals("sent")) {
            setStatus(Status.SENT, chatStatus.getMsgTime());
            this.setOrder(chatStatus.getOrder());
        } else if (chatStatus.getStatus().equals("delivered")) {
            setStatus(Status.DELIVERED, chatStatus.getMsgTime());
        } else if (chatStatus.getStatus().equals("read")) {
            setStatus(Status.READ, chatStatus.getMsgTime());
        } else {
            throw new RuntimeException("Unsupported chat status: " + chatStatus.getStatus());
        }
    }

    /**
     * SENDING, RECEIVED, TYPING and NONE apply only when no status exists yet. SENT, DELIVERED and
     * READ always store their timestamp, even when the status itself is refused, and SENT also
     * moves msgTime. Example: SENT then DELIVERED gives DELIVERED, while READ then DELIVERED keeps
     * READ and logs, yet deliveredTimestamp is still updated. READ is accepted after NONE but not
     * after RECEIVED.
     */
    private void setStatus(Status newStatus, Date newTimestamp) {
        boolean okToUpdateStatus = false;

        if (newStatus.equals(Status.SENDING) || newStatus.equals(Status.RECEIVED) || newStatus.equals(Status.TYPING) || newStatus.equals(Status.NONE)) {
            // don't downgrade status
            okToUpdateStatus = status == null;
        } else if (newStatus.equals(Status.SENT)) {
            sentTimestamp = newTimestamp;
            msgTime = sentTimestamp;
            okToUpdateStatus = (status == null || status.equals(Status.SENDING));
        } else if (newStatus.equals(Status.DELIVERED)) {
            deliveredTimestamp = newTimestamp;
            okToUpdateStatus = (status == null || status.equals(Status.SENDING) || status.equals(Status.SENT));
        } else if (newStatus.equals(Status.READ)) {
            readTimestamp = newTimestamp;
            okToUpdateStatus = (status == null || status.equals(Status.NONE) || status.equals(Status.SENDING) || status.equals(Status.SENT) || status.equals(Status.DELIVERED));
        }

        if (okToUpdateStatus) {
            status = newStatus;
        } else {
            log.severe("Tried to downgrade status from " + status + " to " + newStatus);
        }
    }

    /**
     * Subject and text print as [redacted], so their contents never reach the output.
     */
    @Override
    public String toString() {
        return "" +
                (new StringBuffer()).append(getClass().getSimpleName()).append("{\n")
                        .append("  conversationId: ").append(conversationId).append("\n")
                        .append("  chat type: ").append(chatType).append("\n")
                        .append("  subject: ").append("[redacted]").append("\n")
                        .append("  order: ").append(order).append("\n")
                        .append("  from: ").append(from).append("\n")
                        .append("  fromId: ").append(fromId).append("\n")
                        .append("  msgkey: ").append(msgKey).append("\n")
                        .append("  msgTime: ").append(msgTime).append("\n")
                        .append("  status: ").append(status).append("\n")
                        .append("  sentTimestamp: ").append(sentTimestamp).append("\n")
                        .append("  deliveredTimestamp: ").append(deliveredTimestamp).append("\n")
                        .append("  readTimestamp: ").append(readTimestamp).append("\n")
                        .append("  sentReceipt: ").append(sentReceipt).append("\n")
                        .append("  text: ").append("[redacted]").append("\n")
                        .append("  attachments: ").append(attachments).append("\n")
                        .append("  priority: ").append(priority).append("\n")
                        .append("}");
    }

    public String getOrder() {
        return order;
    }

     public void setOrder(String order) {
        this.order = order;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getChatType() {
        return chatType;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Case-insensitive match on "group".
     */
    public boolean isGroupChat() {
        return chatType.equalsIgnoreCase("group");
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getFromId() {
        return fromId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }    


    // Setters

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Stores the list exactly as given, unlike the private overload, which filters and rewrites
     * URLs.
     */
    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * Skips the forward-only check of the private setStatus and leaves all timestamps unchanged.
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    public void setSentReceipt(boolean sentReceipt) {
        this.sentReceipt = sentReceipt;
    }   

    // Getters
    public String getMsgKey() {
        return msgKey;
    }


    public Date getMsgTime() {
        return msgTime;
    }

    public ChatMessage getChatMessage(){
    	return chatMessage;
    }
    
    public String getText() {
        return text;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Always builds a new list, empty for a null input, and keeps only attachments whose content
     * type Attachment.isImageContentType accepts. Each one kept becomes a fresh Attachment whose
     * URL gets the session token through ImageUtil.addSessionParamToUrl; attachments of any other
     * type are dropped.
     */
    private void setAttachments(List<Attachment> incomingAttachments, String sessionToken) {
        this.attachments = new ArrayList<Attachment>();
        if (incomingAttachments != null) {
            for (Attachment attachment : incomingAttachments) {
                if(attachment.getContentType() != null) {
                    if (Attachment.isImageContentType(attachment.getContentType())) {
                        Attachment newAttachment = new Attachment(attachment.getContentType(), attachment.getUrl(), attachment.getMetaUrl());
                        newAttachment.setUrl(ImageUtil.addSessionParamToUrl(newAttachment.getUrl(), sessionToken), true);
                        this.attachments.add(newAttachment);
                    }
                }
            }
        }
    }

    public Status getStatus() {
        return status;
    }

    public void setReadTimestamp(Date readTimestamp) {
        this.readTimestamp = readTimestamp;
    }

    public Date getReadTimestamp() {
        return readTimestamp;
    }

    public Date getDeliveredTimestamp() {
        return deliveredTimestamp;
    }

    public Date getSentTimestamp() {
        return sentTimestamp;
    }

    public boolean hasReceiptBeenSent() {
        return sentReceipt;
    }

    public Priority getPriority() {
        return priority;
    }

	/**
	 * Only READ counts; RECEIVED or DELIVERED give false.
	 */
	public boolean hasBeenRead() {
		return this.getStatus().equals(Status.READ);
	}

    public void setCallbackText(String text)  {
        this.callbackText = text;
    }

    public void setCallbackUrl(String url) {
        this.callbackUrl = url;
    }

    public String getCallbackText() {
        return this.callbackText;
    }

    public String getCallbackUrl() {
        return this.callbackUrl;
    }

    /**
     * Copies only the callback text and URL from the other instance; status, text and every other
     * field stay as they are.
     */
    public void updateLocalFields(UnifiedChatData chatData) {
        this.setCallbackText(chatData.getCallbackText());
        this.setCallbackUrl(chatData.getCallbackUrl());
    }

    /**
     * Besides an exact id match, a null sender id or "0" also counts as the logged-in user.
     */
    public boolean isChatFromLoggedInUser(String loggedInUserIdUuid) {
        return (fromId == null || fromId.equals("0") || fromId.equals(loggedInUserIdUuid));
    }

	/**
	 * Equal when message key and status both match; the same message as SENT and as DELIVERED is
	 * unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof UnifiedChatData))
			return false;
		UnifiedChatData other = (UnifiedChatData) obj;
		
		if (!this.msgKey.equals(other.msgKey))
			return false;
		
		if (this.status != other.status)
			return false;
		
		return true;
	}

	@Override
	public int hashCode() {
		// Combines the two values as 31 times the key hash plus the status hash, using 0 for null,
		// so it agrees with equals.
		int result = (msgKey == null) ? 0 : msgKey.hashCode();
		result = 31 * result + ((status == null) ? 0 : status.hashCode());
		return result;
	}

}
