/*
 * Holds a chat request: subject, text, image and app links, a callback button label and one or
 * several recipients. On the native path parseUri adds these query values on top of the inherited
 * username and domain. On the P2 path createFromP2ActionInfo sets the label, success string and a
 * single recipient directly.
 */
package com.sytetix.android.ui.interapp.actions;

import android.net.Uri;

import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ChatActionInfo extends ProfileActionInfo {

    private String subject;
    private String text;
    private String imageUrl;
    private String appUrl;
    /**
     * Set only when the URI repeats username; otherwise the single recipient is in the inherited
     * username.
     */
    private LinkedHashSet<String> usernames;
    private String callbackButtonLabel;
    /**
     * Not set by parsing; stays false until setWasMessageSent is called.
     */
    private boolean wasMessageSent;

    @Override
    public Action getAction() {
        return Action.CHAT;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getCallbackButtonLabel() {
        return callbackButtonLabel;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void setCallbackButtonLabel(String callbackButtonLabel) {
        this.callbackButtonLabel = callbackButtonLabel;
    }

    public boolean wasMessageSent() {
        return wasMessageSent;
    }

    public void setWasMessageSent(boolean wasMessageSent) {
        this.wasMessageSent = wasMessageSent;
    }

    /**
     * Null unless several usernames were parsed; null or empty entries are dropped, so
     * username=a&username=&username=b yields a and b.
     */
    public List<SytetixCaseInsensitiveString> getUserNames() {

        if (null != usernames) {
            List<SytetixCaseInsensitiveString> users = new ArrayList<>();
            for (String name : usernames) {
                if (!StringUtil.isNullOrEmpty(name)) {
                    SytetixCaseInsensitiveString username = new SytetixCaseInsensitiveString(name);
                    users.add(username);
                }
            }
            return users;
        }
        return null;
    }

    @Override
    public void parseUri(Uri uri) {
        super.parseUri(uri);
        this.subject = uri.getQueryParameter("subject");
        this.text = uri.getQueryParameter("textContent");
        this.imageUrl = uri.getQueryParameter("imageUrl");
        this.appUrl = uri.getQueryParameter("appUrl");
        this.callbackButtonLabel = uri.getQueryParameter("callbackButtonLabel");

        // Android returns an empty list when the name is absent, so the size check needs no null
        // check.
        List<String> usernames = uri.getQueryParameters(USERNAME_QUERY_PARAMETER);
        // With repeats, the single username the parent read from the first value is cleared, and
        // the set keeps first-seen order without exact duplicates, e.g. a,b,a gives a,b.
        if (usernames.size() > 1) {
            this.setUsername(null);
            this.usernames = new LinkedHashSet<>(usernames);
        }
    }


}
