package com.sytetix.android.ui.interapp.actions;

import android.net.Uri;

/**
 * Reads the text to search the directory for; null when the URI has no query parameter.
 */
public class SearchActionInfo extends ActionInfo {
    public static final String QUERY_PARAM_KEY = "query";

    private String query;

    @Override
    public Action getAction() {
        return Action.SEARCH;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public void parseUri(Uri uri) {
        super.parseUri(uri);
        this.query = uri.getQueryParameter(QUERY_PARAM_KEY);
    }
}
