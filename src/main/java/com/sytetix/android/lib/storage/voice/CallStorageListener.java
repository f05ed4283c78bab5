/*
 * Callbacks for changes to stored call history, per party or overall.
 */
package com.sytetix.android.lib.storage.voice;

public interface CallStorageListener {
	public void bPartyInfoUpdated(BPartyInfo updatedBParty);

	public void bPartyInfoRemoved(BPartyInfo removedBParty);

	public void callStorageUpdated();
}
