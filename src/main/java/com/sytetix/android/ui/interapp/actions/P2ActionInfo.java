/*
 * Holds the four query values of a URI outside the native schemes, read by createFromUri, and
 * splits its arg into user and domain so ActionInfo can build a chat or voice action.
 */
package com.sytetix.android.ui.interapp.actions;

import android.net.Uri;

import com.sytetix.protocol.util.StringUtil;

public class P2ActionInfo {

    public static final String SYTETIX_SCHEME = "sytetix";
    public static final String ACTION_VOICE = "voice";
    public static final String ACTION_TEXT = "text";

    private String callbackUrl;
    private String action;
    private String arg;
    private String buttonLabel;

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setArg(String arg) {
        this.arg = arg;
    }

    public String getArg() {
        return arg;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setButtonLabel(String buttonLabel) {
        this.buttonLabel = buttonLabel;
    }

    public String getButtonLabel() {
        return buttonLabel;
    }

    /**
     * Text before the first @ becomes the user and text after the last @ the domain, so bob@a@b
     * gives bob and b; a null or empty arg gives one empty string, never an empty array.
     */
    public String[] splitUserAndDomain() {
        String username = this.getArg();
        if (StringUtil.isNullOrEmpty(username)) {
            return new String[]{""};
        }
        if (username.contains("@")) {
            return new String[]{
                    username.substring(0, username.indexOf("@")),
                    username.substring(username.lastIndexOf("@") + 1, username.length())
            };
        } else {
            return new String[]{username};
        }
    }

    public static P2ActionInfo createFromUri(Uri uri) {
        P2ActionInfo info = new P2ActionInfo();
        info.setAction(uri.getQueryParameter("action"));
        info.setArg(uri.getQueryParameter("arg"));
        info.setButtonLabel(uri.getQueryParameter("buttonLabel"));
        // The callback name is matched case-sensitively as callBackURL.
        info.setCallbackUrl(uri.getQueryParameter("callBackURL"));
        return info;
    }

}
