package com.sytetix.protocol.rest;

/**
 * Implementations of this interface may be notified when receiving
 * a response to posting feedback via REST.
 */
public interface FeedbackListener {

    /**
     * Called with the parsed response on success, or with null when the post failed, so
     * implementations must handle null.
     */
    void onFeedbackResponse(FeedbackResponse response);
}
