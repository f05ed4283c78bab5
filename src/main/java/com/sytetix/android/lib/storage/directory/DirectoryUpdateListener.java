/*
 * Empty marker interface, extended by listener types such as SearchListener.
 */
package com.sytetix.android.lib.storage.directory;

public interface DirectoryUpdateListener { }
