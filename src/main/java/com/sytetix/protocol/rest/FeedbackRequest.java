package com.sytetix.protocol.rest;

/**
 * Body of a post feedback REST request
 * 
 * @see FeedbackResponse
 */
public class FeedbackRequest {

    private String display_name;
    private String feedback_text;
    private String feedback_location;

    public FeedbackRequest(String displayName, String feedbackText, String feedbackLocation) {
        this.display_name = displayName;
        this.feedback_text = feedbackText;
        this.feedback_location = feedbackLocation;
    }
}
