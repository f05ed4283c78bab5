/*
 * Callbacks that receive untyped search results and load-more search results, as a kind of
 * directory update listener.
 */
package com.sytetix.android.lib.storage.directory;

public interface SearchListener extends DirectoryUpdateListener {

    void onSearchReceived(Object obj);
    void onLoadMoreSearchReceived(Object obj);
}
