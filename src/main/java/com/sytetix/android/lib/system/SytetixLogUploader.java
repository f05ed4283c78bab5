/*
 * Uploads a list of gzip files one at a time as multipart POSTs, with the HTTP callbacks driving
 * the sequence. startUpload stores the request parameters and the list, resets the index and calls
 * uploadNextFile. Each response or error advances currentUploadFileIndex once and calls
 * uploadNextFile again, so the chain ends when the index passes the last file. A 200 response
 * deletes the uploaded file; any other outcome leaves it on disk.
 */
package com.sytetix.android.lib.system;

import com.sytetix.android.util.HttpUtil;
import com.sytetix.protocol.util.ExceptionUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import okhttp3.Response;

/**
* Handles uploading a series of compressed log files to the log upload endpoint.
*/
public class SytetixLogUploader implements HttpUtil.HttpResponseListener {

    private static Logger log = Logger.getLogger(SytetixLogUploader.class.getName());

    public static final String LOG_UPLOAD_HTTP_PARAM_CLIENT_TYPE = "client_type";
    public static final String LOG_UPLOAD_HTTP_PARAM_PLATFORM = "platform";
    public static final String LOG_UPLOAD_HTTP_PARAM_CLIENT_VERSION = "client_version";
    public static final String LOG_UPLOAD_HTTP_PARAM_DEVICE_ID = "device_id";
    public static final String LOG_UPLOAD_HTTP_PARAM_SERVER = "server";
    public static final String LOG_UPLOAD_HTTP_PARAM_TIMEZONE = "timezone";
    public static final String LOG_UPLOAD_HTTP_PARAM_SPEC_VERSION = "version";

    public static final String LOG_UPLOAD_SPEC_VERSION = "0";
    public static final String LOG_UPLOAD_ANDROID_PLATFORM = "android";

    public static final String GZIP_CONTENT_TYPE = "application/x-gzip";

    private int currentUploadFileIndex = 0;
    private String uploadUrl;
    private String logUploadErrorPrefix;
    private File currentUploadFile;
    private String clientType;
    private String clientVersion;

    private String deviceId;
    private String serverHost;

    private List<File> gzListFiles;

    /**
     * True only while the index is still inside the list. It is false before the first start (null
     * list), for an empty list, and after the last callback; with 3 files, index 3 gives false.
     */
    public boolean uploadingFiles() {
        return gzListFiles != null && gzListFiles.size() > currentUploadFileIndex;
    }

    /**
     * @param gzListFiles
     *            all the compress log files with .gz as their extension
     * @param logUploadUrl
     *            the url for uploading the log file
     * @param clientType
     *            the name of the application/source
     * @param clientVersion
     *            the version of the application/source
     * @param deviceId
     *            the device identifier
     * @param serverHost
     *            the server host name
     */
    public void startUpload(List<File> gzListFiles, String logUploadUrl, String clientType,
                            String clientVersion, String deviceId, String serverHost) {
        // A second request during a running chain is dropped rather than queued, so its list and
        // parameters are lost.
        if (uploadingFiles()) {
            log.warning("we already have an upload in progress return ");
            return;
        }

        this.uploadUrl = logUploadUrl;
        this.clientType = clientType;
        this.clientVersion = clientVersion;
        this.deviceId = deviceId;
        this.serverHost = serverHost;
        this.gzListFiles = gzListFiles;
        // After a finished chain the index equals the old list size, so without this reset a new
        // list could start partway through or not at all.
        currentUploadFileIndex = 0;
        uploadNextFile();
    }

    private void uploadNextFile() {
        // Once the index reaches the list size nothing is posted and no callback follows, which
        // ends the chain and makes uploadingFiles return false.
        if (currentUploadFileIndex < gzListFiles.size()) {
            // The parameters are rebuilt for each file, so the timezone offset is read at the time
            // of that upload.
            Map<String, String> logUploadParams = createLogUploadParams(clientType, clientVersion, deviceId, serverHost);

            currentUploadFile = gzListFiles.get(currentUploadFileIndex);
            // Kept in a field so the callbacks can name the file and URL of the request that was
            // in flight.
            logUploadErrorPrefix = "Upload of log file " + currentUploadFile.getAbsolutePath()
                    + " to URL " + uploadUrl + " failed ";

            log.info("Uploading device log from " + currentUploadFile +
                    " to " + uploadUrl + " with the following parameters: " + logUploadParams);

            // Now upload the log file.
            HttpUtil.getMultipartFormPoster(uploadUrl, this, logUploadParams, currentUploadFile, GZIP_CONTENT_TYPE)
                    .execute(new Void[0]);
        }
    }

    @Override
    public void onHttpResponse(Response response) {
        // Marks that the non-200 branch has already advanced the index, so the check below does
        // not advance it a second time; every path advances it exactly once.
        boolean failed = false;
        if (response != null) {
            int responseCode = response.code();

            if (responseCode == HttpUtil.HTTP_STATUS_CODE_200) {
                // Since we have successfully uploaded the log, now deleting the log file.
                if (!currentUploadFile.delete()) {
                    log.warning("Could not delete uploaded file at "
                            + currentUploadFile.getAbsolutePath());
                } else {
                    log.info(String.format("Log upload successful (%1$s)", responseCode));
                }
            } else {
                log.warning(logUploadErrorPrefix + "with status " + responseCode + " " + response.message());
                // The file is skipped and kept on disk, so a later batch picks it up again.
                currentUploadFileIndex++;
                failed = true;
            }
        } else {
            // A missing response keeps the file but still counts as handled, so the index advances
            // below and the next file is tried.
            log.warning(logUploadErrorPrefix + "with no HTTP response");
        }

        if (!failed) {
            currentUploadFileIndex++;
        }

        uploadNextFile();
    }

    @Override
    public void onError(Throwable e) {
        log.severe(logUploadErrorPrefix + ": " + e);
        log.fine(ExceptionUtil.toString(e));

        // A transport error skips the current file the same way, leaving it on disk and moving on
        // to the next one.
        currentUploadFileIndex++;
        uploadNextFile();
    }

    private static Map<String, String> createLogUploadParams(String clientType, String clientVersion, String deviceId, String serverHost) {
        Map<String, String> params = new HashMap<String, String>();
        
        params.put(LOG_UPLOAD_HTTP_PARAM_CLIENT_TYPE, clientType);
        params.put(LOG_UPLOAD_HTTP_PARAM_PLATFORM, LOG_UPLOAD_ANDROID_PLATFORM);
        params.put(LOG_UPLOAD_HTTP_PARAM_CLIENT_VERSION, clientVersion);
        params.put(LOG_UPLOAD_HTTP_PARAM_DEVICE_ID, deviceId);
        params.put(LOG_UPLOAD_HTTP_PARAM_SERVER, serverHost);
        // The raw offset without DST, formatted like "-04:00" or "+10:30".
        params.put(LOG_UPLOAD_HTTP_PARAM_TIMEZONE, SytetixTime.getTimezoneOffset());
        params.put(LOG_UPLOAD_HTTP_PARAM_SPEC_VERSION, LOG_UPLOAD_SPEC_VERSION);
        
        return params;
    }
}
