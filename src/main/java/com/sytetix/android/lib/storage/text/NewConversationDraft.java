/*
 * Extends a composer draft with what a conversation that does not exist yet needs: how recipients
 * were picked, subject, optional group, one-shot and broadcast flags, and the recipient list. The
 * constructor sets every value once, and the getters return them as stored. The Boolean flags may
 * be null, so a reader sees three states rather than two.
 */
package com.sytetix.android.lib.storage.text;

import android.graphics.drawable.Drawable;

import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.GroupInfo;

import java.util.List;

public class NewConversationDraft extends Draft{
	/**
	 * Records how the recipients were chosen; this class stores the mode but attaches no behaviour
	 * to it.
	 */
	public enum NewMessageMode {ADHOC, MULTISELECT, USER_CONTAINER}

	NewMessageMode mode;
	String subject;
	GroupInfo groupInfo;
	Boolean isOneShot;
    Boolean isBroadcast;
	List<? extends DirectoryObject> recipients;

	public NewConversationDraft(NewMessageMode mode, String text, String subject, Drawable attachment, String photoPath,
                                int cursorBegin, int cursorEnd, Boolean isOneShot, Boolean isBroadcast, GroupInfo groupInfo,
								Boolean isMessagePriority, List<? extends DirectoryObject> recipients) {
		super(text, cursorBegin, cursorEnd, attachment, photoPath, isMessagePriority);
		this.mode = mode;
		this.subject = subject;
		this.isOneShot = isOneShot;
        this.isBroadcast = isBroadcast;
		this.groupInfo = groupInfo;
		this.recipients = recipients;
	}

	public NewMessageMode getMode() {
		return mode;
	}

	public String getSubject() {
		return subject;
	}
	
	public Boolean isOneShot() {
		return isOneShot;
	}

	public GroupInfo getGroupInfo() {
		return groupInfo;
	}

	public List<? extends DirectoryObject> getRecipients() {
		return recipients;
	}

    public Boolean isBroadcast() {
        return isBroadcast;
    }
}
