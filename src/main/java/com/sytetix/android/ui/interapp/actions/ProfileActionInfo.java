/*
 * Adds a target username and optional domain to the shared fields; chat, voice and login build on
 * it, and the username is handed out as a SytetixCaseInsensitiveString.
 */
package com.sytetix.android.ui.interapp.actions;

import android.net.Uri;

import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

public class ProfileActionInfo extends ActionInfo {
    public static final String USERNAME_QUERY_PARAMETER = "username";

    private String username;
    private String domain;

    @Override
    public Action getAction() {
        return Action.PROFILE;
    }

    public SytetixCaseInsensitiveString getUsername() {
        // A new wrapper is made on each call; null stays null.
        if (username != null) {
            return new SytetixCaseInsensitiveString(username);
        } else {
            return null;
        }

    }

    public String getDomain() {
        return domain;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setUsernameAndDomain(String[] strings) {

        // One element sets only the username and leaves any domain as it was; two or more take the
        // first two. An empty array would throw.
        if (strings.length == 1) {
            setUsername(strings[0]);
        } else {
            setUsername(strings[0]);
            setDomain(strings[1]);
        }

    }

    @Override
    public void parseUri(Uri uri) {
        super.parseUri(uri);
        this.username = uri.getQueryParameter("username");
        this.domain = uri.getQueryParameter("domain");
    }
}
