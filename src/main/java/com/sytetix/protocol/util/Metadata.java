package com.sytetix.protocol.util;

import com.sytetix.protocol.rest.SytetixRestProxy;
import com.sytetix.protocol.rest.SytetixRestService;

import java.util.logging.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Representation of a metadata content object.
 *
 */
public class Metadata {

    /**
     * Status and header names used by the REST calls below. Header lookups ignore the case of
     * names, as HTTP header names are case-insensitive.
     */
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    /**
     * Reported to the listener when a call fails without any HTTP response, such as a connection
     * error.
     */
    private static final int BAD_REQUEST = 400;
    private static final Logger log = Logger.getLogger(Metadata.class.getName());
    private static final String DEFAULT_CONTENT_TYPE = "application/json";
    private static final String LOCATION_HEADER = "location";
    private String location;
    private byte[] data;
    private String id;
    private String contentType;
    private SytetixRestService restService;
    private String baseUrl;

    /**
     * Create a metadata content object using the specified {@code data} by
     * default takes the content as an application/json object
     *
     * @param baseUrl the metadata server url
     * @param sessionId the metadata server session id
     * @param data the content data in byte and json format
     */
    public Metadata(String baseUrl, String sessionId, byte[] data) {
        this(baseUrl, sessionId, data, DEFAULT_CONTENT_TYPE);
    }

    /**
     * Create a metadata content object using the specified {@code data},
     * specifying explicitly the content type.
     *
     * @param baseUrl the metadata server url
     * @param sessionId the metadata server session id
     * @param data the content data in byte and json format
     * @param contentType the content type of the binary data ("text/plain" for instance)
     *
     * @throws RuntimeException if the content type is null
     */
    public Metadata(String baseUrl, String sessionId, byte[] data, String contentType)
            throws RuntimeException {
        // Checked first so that no instance exists without a content type. The type goes into
        // every request body built from this object.
        if (contentType == null) {
            throw new RuntimeException("Metadata's content type not specified.");
        }
        log.info("Creating metadata from data with base URL: " + baseUrl);
        this.data = data;
        this.contentType = contentType;

        initService(baseUrl, sessionId);
    }

    /**
     * Create a metadata content object using the specified {@code location},
     * for retrieving content from the metadata server
     *
     * @param baseUrl the metadata server url
     * @param sessionId the metadata server session id
     * @param location the content location in the server
     */
    public Metadata(String baseUrl, String sessionId, String location) {
        log.info("Creating metadata from location");
        // The location is parsed before the service is built. Precondition: location is non-null.
        this.processMetadataLocation(location);
        this.initService(baseUrl, sessionId);
    }

    private String getMetadataIdFromLocation(String location) {
        return location.substring(
                location.lastIndexOf('/') + 1, location.length());
    }

    private void processMetadataLocation(String location) {
        this.location = location;
        this.id = getMetadataIdFromLocation(location);
    }

    private void initService(String baseUrl, String sessionId) {
        this.baseUrl = baseUrl;
        this.restService = SytetixRestProxy.getSytetixRestAdapter(
                baseUrl, sessionId).create(SytetixRestService.class);
    }

    /**
     * Returns the value of the first header whose name equals key ignoring case, or null if no
     * header matches.
     */
    private static String getHeaderValue(Response response, String key) {
        String value = null;
        for (Header header : response.getHeaders()) {
            if (key.equalsIgnoreCase(header.getName())) {
                value = header.getValue();
                break;
            }
        }
        return value;
    }

    /**
     * Saves the metadata content into the server and retrieves a URI for this content
     *
     * @param listener the callback interface for all response for save action
     */
    public void save(
            final MetadataListener listener) {
        TypedByteArray body = new TypedByteArray(this.contentType, this.data);
        this.restService.postMetadata(
                body, new Callback<Response>() {

                    public void success(Response t, Response response) {
                        // The server-assigned location replaces this object's location and id, so
                        // later load and update calls address the entry just created.
                        String newLocation = getHeaderValue(response, LOCATION_HEADER);
                        if (newLocation != null) {
                            processMetadataLocation(newLocation);
                        }
                        log.info("Metadata saved into location: " + location);
                        listener.onMetadataCreated(location);
                    }

                    public void failure(RetrofitError re) {
                        log.warning("Error posting metadata : "
                                + re.getMessage());
                        Response resp = re.getResponse();
                        // Passes the HTTP status on when the server answered, and BAD_REQUEST
                        // otherwise.
                        listener.onError(resp != null ? resp.getStatus() : BAD_REQUEST);
                    }
                });
    }

    /**
     * Checks if the metadata object has a location in the server
     *
     * @return true if the metadata has a location; false otherwise
     */
    public boolean exists() {
        // Checks local state only, with no server call. This is true after the location
        // constructor or after a successful save.
        return !StringUtil.isNullOrEmpty(this.location);
    }

    /**
     * Loads the metadata content from the server
     *
     * @param listener the callback interface for all response for load action
     */
    public void load(final MetadataListener listener) {
        log.info("Loading metadata from " + this.location);
        // The server is addressed by id. The full location is only logged and handed to the
        // listener.
        this.restService.getMetadata(
                this.id, new Callback<Response>() {

                    public void success(Response t, Response response) {
                        log.info("Metadata obtained");
                        // The cast requires the body to arrive as a TypedByteArray. Any other body
                        // type throws ClassCastException here.
                        TypedByteArray obtained = (TypedByteArray) response.getBody();
                        data = obtained.getBytes();
                        // The content type is replaced by the server's header, or by null when no
                        // header matches.
                        contentType = getHeaderValue(response, CONTENT_TYPE_HEADER);
                        listener.onMetadataReception(location, contentType, data);
                    }

                    public void failure(RetrofitError re) {
                        log.warning("Error obtaining metadata : "
                                + re.getMessage());
                        Response resp = re.getResponse();
                        listener.onError(resp != null ? resp.getStatus() : BAD_REQUEST);
                    }
                });
    }

    /**
     * Update metadata content in server using the default content type
     *
     * @param newData the new content data in byte format
     * @param listener the callback interface for all response for update action
     */
    public void update(final byte[] newData,
            final MetadataListener listener) {
        update(newData, DEFAULT_CONTENT_TYPE, listener);
    }

    /**
     * Update metadata content in server, specifying explicitly the new content type.
     *
     * @param newData the new content data in byte format
     * @param newContentType the new content type
     * @param listener the callback interface for all response for update action
     */
    public void update(final byte[] newData, final String newContentType,
            final MetadataListener listener) {
        TypedByteArray body = new TypedByteArray(newContentType, newData);
        this.restService.updateMetadata(
                this.id, body, new Callback<Response>() {

                    public void success(Response t, Response response) {
                        log.info("Metadata updated.");
                        // Local fields change only after the server confirms, so a failed update
                        // keeps the previous data and type.
                        data = newData;
                        contentType = newContentType;
                        listener.onMetadataUpdated();
                    }

                    public void failure(RetrofitError re) {
                        log.warning("Error updating metadata : "
                                + re.getMessage());
                        Response resp = re.getResponse();
                        listener.onError(resp != null ? resp.getStatus() : BAD_REQUEST);
                    }
                });
    }

    /**
     * Return the metadata content's location, including server url + id
     *
     * @return the metadata content's location as String format
     */
    public String getMetadataLocation() {
        return location;
    }

    /**
     * Get the metadata content data.
     *
     * @return the content data in byte format
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Get the metadata content type. "application/json" by default
     *
     * @return the content type in String format
     */
    public String getContentType() {
        return contentType;
    }
}
