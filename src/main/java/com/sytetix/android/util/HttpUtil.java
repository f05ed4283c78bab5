/*
 * Wraps OkHttp for blocking GET and POST calls, and for AsyncTask versions that report back
 * through HttpResponseListener. Every client comes from getClientBuilder(), which turns redirects
 * off and sets a configured read timeout on top of getBaseSslClientBuilder()'s socket factory,
 * system trust manager and connection specs. A new client is built for each call. POSTs take a
 * string, a file, a prebuilt RequestBody or a multipart form assembled by buildMultipartEntity().
 * The background tasks run the blocking call in doInBackground and deliver success in
 * onPostExecute, while failures reach the listener directly from the worker thread.
 */
package com.sytetix.android.util;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.ssl.SytetixSslFactory;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtil {
    public static final int HTTP_STATUS_CODE_200 = 200;
    public static final int HTTP_ERROR_CODE_500 = 500;
    public static final int HTTP_ERROR_CODE_404 = 404;

    private static Logger log = Logger.getLogger(HttpUtil.class.getName());

    public static final String USER_AGENT = "SytetixAndroid";
    public static final String CONTENT_TYPE_APP_JSON = "application/json";

    /**
     * Callbacks for the background tasks: onHttpResponse runs on the main thread from
     * onPostExecute, while onError runs on the worker thread from doInBackground.
     */
    public interface HttpResponseListener {
        void onHttpResponse(Response response);
        void onError(Throwable t);
    }

    // converts the passed content to a RequestBody with the given contentType and calls post(postURL, body)
    public static Response post(final String postURL, String content, String contentType) throws IOException {
        // When the content type names no charset, OkHttp encodes the string as UTF-8 and appends
        // charset=utf-8 to the type.
        final RequestBody body = RequestBody.create(MediaType.parse(contentType), content);
        return post(postURL, body);
    }

    public static Response post(String postURL, File content, String contentType) throws IOException {
        // The file is read only when the request body is written during the call, not here.
        final RequestBody body = RequestBody.create(MediaType.parse(contentType), content);
        return post(postURL, body);
    }

    public static Response get(String userAgent, String serverEndpoint, Map<String, String> parameters) {
        // Each call builds its own client so that the User-Agent interceptor applies only to this
        // request; the POST methods here send no custom User-Agent.
        OkHttpClient client = HttpUtil.getClientBuilder()
                .addInterceptor(new UserAgentInterceptor(userAgent))
                .build();

        StringBuilder getURL = new StringBuilder(serverEndpoint);
        try {
            if (parameters != null && !parameters.isEmpty()) {
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                for (String key : parameters.keySet() ) {
                    String value = parameters.get(key);
                    pairs.add(new BasicNameValuePair(key, value));
                }
                // URLEncodedUtils form-encodes names and values, so {q="a b", n="1"} gives
                // endpoint?q=a+b&n=1 in the map's key order. A null or empty map adds no '?' and
                // uses the endpoint as is.
                getURL.append("?").append(URLEncodedUtils.format(pairs, "UTF-8"));
            }

            Request request = new Request.Builder().url(getURL.toString()).build();
            return client.newCall(request).execute();
        } catch (SocketTimeoutException s) {
            log.warning("http request " + serverEndpoint + " timed out");
            throw new RuntimeException(s);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static Response post(String postURL, RequestBody body) throws IOException {
        OkHttpClient client = getClientBuilder().build();

        final Request request = new Request.Builder()
                .url(postURL)
                .post(body)
                .build();

        log.info("executing HTTP POST:" + request.toString());

        final Response response;

        // execute() blocks the calling thread, and the caller owns the returned Response and must
        // close it to free the connection.
        response = client.newCall(request).execute();
        log.info("HTTP response: " + response.toString());
        return response;
    }

    public static HttpPoster getMultipartFormPoster(String postURL, HttpResponseListener listener, Map<String,String> map,
                                                    File file, String contentType) {
        // HttpPoster is an inner class, so a new HttpUtil instance serves as its enclosing
        // instance; the caller still has to execute the returned task.
        return (new HttpUtil()).new HttpPoster(postURL, listener, map, file, contentType);
    }

    public static HttpPoster getStringPoster(String postURL, HttpResponseListener listener, String content, String contentType) {
        return (new HttpUtil()).new HttpPoster(postURL, listener, content, contentType);
    }

    public static HttpPoster getFilePoster(String postURL, HttpResponseListener listener, File content, String contentType) {
        return (new HttpUtil()).new HttpPoster(postURL, listener, content, contentType);
    }

    /**
     * Posts the prepared body once when executed; the listener gets the Response, or the exception
     * if post() throws.
     */
    public class HttpPoster extends AsyncTask<Void, Void, Void> {
        Response httpResponse;
        HttpResponseListener listener;
        String serverEndpoint;
        RequestBody body;
        // set to false when the request failed, so onPostExecute() does not report an empty httpResponse
        boolean callHttpResponseOnPostExecute = true;
        String contentType;

        public HttpPoster(String serverEndpoint, HttpResponseListener listener, RequestBody body) {
            this.listener = listener;
            this.serverEndpoint = serverEndpoint;
            this.body = body;
        }

        // creates a RequestBody with the given parameters and calls HttpPoster(serverEndpont, listener, RequestBody)
        public HttpPoster(String serverEndpoint, HttpResponseListener listener, String content, String contentType) {
            this(serverEndpoint, listener, RequestBody.create(MediaType.parse(contentType), content));
        }

        public HttpPoster(String serverEndpoint, HttpResponseListener listener, File content, String contentType) {
            this(serverEndpoint, listener, RequestBody.create(MediaType.parse(contentType), content));
        }

        public HttpPoster(String serverEndpoint, HttpResponseListener listener, Map<String,String> map, File file, String contentType) {
            // The multipart body is assembled here on the constructing thread, but the file's
            // bytes are read only when the request is sent.
            this(serverEndpoint, listener, buildMultipartEntity(map, file, contentType));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Catches IOException from post() and also unchecked errors such as a malformed
                // URL; onError then runs on this worker thread, not the main thread.
                httpResponse = post(serverEndpoint, body);
            } catch (Exception ex) {
                callHttpResponseOnPostExecute = false;
                listener.onError(ex);
            }

            return null;
        }

        protected void onPostExecute(Void val) {
            super.onPostExecute(val);
            // A null listener skips delivery; on success the Response is passed on unclosed.
            if (callHttpResponseOnPostExecute && listener != null) {
                listener.onHttpResponse(httpResponse);
            }
        }
    }

    /**
     * Runs HttpUtil.get() in the background; like HttpPoster, it is an inner class and needs an
     * HttpUtil instance to be constructed.
     */
    public class HttpGetter extends AsyncTask<Void, Void, Void> {
        Response httpResponse;
        HttpResponseListener listener;
        String serverEndpoint;
        Map<String,String> parameters;
        String userAgent;

        // set to false when the request failed, so onPostExecute() does not report an empty httpResponse
        boolean callHttpResponseOnPostExecute = true;

        public HttpGetter(String userAgent, String serverEndpoint, Map<String,String> parameters, HttpResponseListener listener) {
            this.listener = listener;
            this.serverEndpoint = serverEndpoint;
            this.userAgent = userAgent;
            this.parameters = parameters;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                httpResponse = HttpUtil.get(userAgent, serverEndpoint, parameters);
            } catch (Exception ex) {
                callHttpResponseOnPostExecute = false;
                // get() wraps its IOExceptions in RuntimeException, so onError receives the
                // wrapper with the original exception as its cause.
                listener.onError(ex);
            }

            return null;
        }

        protected void onPostExecute(Void val) {
            super.onPostExecute(val);
            if (callHttpResponseOnPostExecute && listener != null) {
                listener.onHttpResponse(httpResponse);
            }
        }
    }

    // builds a multipart form with the file as the "file" part and every parameter as a string part
    private static RequestBody buildMultipartEntity(Map<String,String> parameters, File file, String contentType) {
        // The file part comes first, under the field name "file" with the file's own name as
        // filename; the string fields follow in the map's iteration order.
        MultipartBody.Builder builder =  new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse(contentType), file));

        for( String key : parameters.keySet() ) {
            String parameter = parameters.get(key);
            if (parameter != null) {
                builder.addFormDataPart(key, parameter);
            } else {
                // A null value is still sent, as the literal text "null", so the server receives
                // every key; the severe log marks the case.
                builder.addFormDataPart(key, "null");
                log.severe("Parameter " + key + " is null");
            }
        }

        return builder.build();
    }

    private static X509TrustManager systemDefaultTrustManager() {
        try {
            // init with a null KeyStore loads the platform's default trust store; exactly one
            // X509TrustManager is expected, and anything else raises IllegalStateException listing
            // what was found.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            return (X509TrustManager) trustManagers[0];
        } catch (GeneralSecurityException e) {
            // A GeneralSecurityException from setting up the default algorithm surfaces as an
            // AssertionError with no message or cause.
            throw new AssertionError();
        }
    }

    public static OkHttpClient.Builder getBaseSslClientBuilder() {
        // OkHttp takes the system trust manager together with the custom socket factory. The specs
        // allow plain HTTP (CLEARTEXT) and MODERN_TLS protocol versions with every cipher suite
        // the socket supports enabled.
        return new OkHttpClient.Builder()
            .sslSocketFactory(new SytetixSslFactory(), systemDefaultTrustManager())
            .connectionSpecs(Arrays.asList(ConnectionSpec.CLEARTEXT, new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).allEnabledCipherSuites().build()));
    }

    public static OkHttpClient.Builder getClientBuilder() {
        // Because redirects are not followed, a 3xx response goes back to the caller as is. The
        // timeout is Configuration.responseHttpMsTimeout cast to int milliseconds, and it limits
        // each read rather than the whole call.
        return getBaseSslClientBuilder()
                .followRedirects(false)
                .readTimeout((int)Configuration.responseHttpMsTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Application interceptor that sets User-Agent on each request the client sends; header()
     * replaces any existing value instead of adding a second one.
     */
    private static class UserAgentInterceptor implements Interceptor {
        private final String userAgent;

        UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .header("User-Agent", userAgent)
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }


}
