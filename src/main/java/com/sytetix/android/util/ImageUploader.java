/*
 * Uploads one image file as a multipart POST in the background while a horizontal ProgressDialog
 * shows the bytes sent, then reports the image's server URL or an error code to an
 * UploadedImageListener. doInBackground scales and rotates the file on the first try and tries
 * once more if the server does not answer 201. Afterwards it deletes both the original and the
 * scaled file. Progress flows from FileUploadProgressRequestBody through transferred() and
 * publishProgress() to onProgressUpdate on the main thread.
 */
package com.sytetix.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.protocol.util.ExceptionUtil;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.logging.Logger;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ImageUploader extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener, FileUploadProgressRequestBody.ProgressListener {

    /**
     * Negative codes mark failures that produced no HTTP status, so they never collide with real
     * status codes.
     */
    public static final int IO_ERROR_CODE = -1;
    public static final int CONNECTION_ERROR_CODE = -2;
    public static final int RESPONSE_STATUS_SUCCESS = 201;
    /**
     * Counts total attempts, not retries: 2 means a first try and at most one retry.
     */
    public static final int CONNECTION_TRIES_MAX_NUMBER = 2;

    private static Logger log = Logger.getLogger(ImageUploader.class.getName());
    private String serverEndPoint;
    private Context context;
    private String filePath;
    UploadedImageListener listener;
    String imageUrl = null;
    private ProgressDialog progressDialog;
    int responseStatusCode;
    File file;
    File originalFile;
    int connectionTryNumber = 0;

    public interface UploadedImageListener{
        void onImageUploaded(String response, String imageUrl);
        void onImageUploadError(int responseCode);
    }

    public ImageUploader(String serverEndPoint, final String filePath, Context context, final UploadedImageListener listener) {
        this.serverEndPoint = serverEndPoint;
        this.filePath = filePath;
        file = new File(filePath);
        this.context = context;
        this.listener = listener;
    }

    protected void onPreExecute(){
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Uploading...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // responseStatusCode starts at 0, so the first pass always runs. For example, a 500 on the
        // first try leads to a second try, and if that one returns 503 the loop ends and 503 is
        // reported.
        while ((connectionTryNumber < CONNECTION_TRIES_MAX_NUMBER) && (responseStatusCode != RESPONSE_STATUS_SUCCESS)) {
            if (connectionTryNumber > 0) {
                log.info("Image upload retrying number " + connectionTryNumber);
            }

            //scale and rotate the image before uploading it
            if (connectionTryNumber == 0) {
                // filePath becomes the scaled copy on the first pass only. originalFile keeps the
                // source so it can be deleted at the end, and retries reuse the scaled file.
                filePath = ImageUtil.scaleAndRotateChatImage(filePath, context);
                originalFile = file;
                file = new File(filePath);
            }
            uploadImage();
            connectionTryNumber++;
        }
        //delete original file
        if (!originalFile.delete()){
            log.severe("The file could not be deleted " + originalFile.getAbsolutePath());
        }

        //delete scaled file
        ImageUtil.deleteScaledChatImage(filePath, context);

        return null;

    }

    private void uploadImage() {
        try {
            OkHttpClient client = HttpUtil.getClientBuilder().build();

            // The part's filename is the full local path of the scaled file, and the fixed
            // boundary string separates the parts.
            MultipartBody body = new MultipartBody.Builder("---------------------------boundary")
                                            .setType(MultipartBody.FORM)
                                            .addPart(
                                                Headers.of("Content-Disposition", "form-data; name=\"uploadfile\"; filename=\"" + filePath + "\"",
                                                            "Content-Transfer-Encoding", "binary"),
                                                new FileUploadProgressRequestBody(file, MediaType.parse("application/octet-stream"), this))
                                            .build();

            Request request = new Request.Builder().url(serverEndPoint).post(body).build();
            Response response;

            response = client.newCall(request).execute();
            responseStatusCode = response.code();

            if (responseStatusCode == RESPONSE_STATUS_SUCCESS) {
                ResponseBody responseBody = response.body();
                String status = response.message();

                log.info("Response message = " + status + " Code = " + responseStatusCode);
                // imageUrl is set only on a 201, from the Location header; onPostExecute treats a
                // non-null imageUrl as success.
                imageUrl = response.header("location");

                if (!SytetixSharedPreferences.getInstance().isReleaseBuild()) {
                    log.info("Image URL on server = " + imageUrl);
                }

                // string() reads the whole body and closes it, which also releases the response.
                log.info("Response string : " + responseBody.string());
            } else {
                log.warning("Did not get back an HTTP " + RESPONSE_STATUS_SUCCESS + " from the image server; picture not uploaded");
                response.close();
            }
        } catch (ConnectException ce) {
            log.severe("Error connecting to the server's REST endpoint: " + ce);
            ExceptionUtil.toString(ce);
            responseStatusCode = CONNECTION_ERROR_CODE;
        } catch (IOException ex) {
            log.severe("I/O error while uploading image: " + ex);
            ExceptionUtil.toString(ex);
            responseStatusCode = IO_ERROR_CODE;
        }


    }

    protected void onProgressUpdate(Integer... progress) {
        // The maximum is the current file's size in bytes, so the cumulative byte count from
        // transferred() maps directly onto the bar.
        progressDialog.setMax((int) file.length());
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Void param) {
        progressDialog.dismiss();
        super.onPostExecute(param);
        // On success the listener gets the fixed type "image/jpeg" with the URL; otherwise it gets
        // the status or negative code from the final attempt.
        if (imageUrl != null) {
            listener.onImageUploaded("image/jpeg", imageUrl);
        } else {
            listener.onImageUploadError(responseStatusCode);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.cancel(true);
        dialog.dismiss();
    }

    /**
     * Called on the thread that writes the request body, so publishProgress() hands each count
     * over to the main thread.
     */
    @Override
    public void transferred(int num) {
        // shown by onProgressUpdate
        publishProgress(num);
    }
}
