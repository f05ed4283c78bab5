package com.sytetix.android.lib.storage.directory;

/**
 * Listener that also receives typed events. Key 41 requests require it.
 */
public interface DirectoryListenerWithEvents extends DirectoryListener {

    /**
     * On event.
     *
     * @param eventType
     *            the event type
     * @param eventData
     *            the event data
     */
    void onEvent(int eventType, Object eventData);
}
