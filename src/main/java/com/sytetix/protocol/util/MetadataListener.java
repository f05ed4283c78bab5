package com.sytetix.protocol.util;

/**
 * Interface for handling all response for metadata operations.
 *
 */
public interface MetadataListener {

    /**
     * Receives the location the server assigned to the saved content.
     */
    public void onMetadataCreated(String location);

    public void onMetadataReception(String location, String contentType,
            byte[] data);

    public void onMetadataUpdated();

    /**
     * code is the HTTP status, or 400 when no response was received.
     */
    public void onError(int code);
}
