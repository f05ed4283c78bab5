/*
 * Builds Retrofit clients for SytetixRestService and posts feedback through them asynchronously.
 * The session-aware getSytetixRetrofit starts from HttpUtil's base SSL client builder. It adds a
 * connect timeout, a Gson converter and an interceptor that puts a Session-Token cookie on every
 * request. postSytetixFeedback creates a new client for each call and enqueues the POST. It then
 * passes the parsed body to the listener, or null on an HTTP error or a transport failure.
 */
package com.sytetix.android.lib.rest;

import com.sytetix.android.util.HttpUtil;
import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.rest.FeedbackListener;
import com.sytetix.protocol.rest.FeedbackRequest;
import com.sytetix.protocol.rest.FeedbackResponse;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SytetixRestProxy {

    public static final String TAG = "com.sytetix.android.lib.rest.SytetixRestProxy";

    static Logger log = java.util.logging.Logger.getLogger(SytetixRestProxy.class.getName());

    /*
    This is a barebones impl client that does NOT send headers
    */
    private static Retrofit getSytetixRetrofit(String baseUrl) {
        // Without a converter factory, this instance can only deliver Retrofit's built-in types
        // such as ResponseBody, not FeedbackResponse.
        return new Retrofit.Builder().
                        baseUrl(baseUrl).build();
    }

    /**
     * Return a Retrofit instance for SytetixRestService calls that sends the session id as a cookie.
     */
    public static Retrofit getSytetixRetrofit(String baseUrl, String sessionId) {

        OkHttpClient.Builder builder = HttpUtil.getBaseSslClientBuilder();
        // The cast truncates responseHttpMsTimeout to an int; only the connect timeout is set
        // here, so read and write timeouts keep the base builder's values.
        builder.connectTimeout((int) Configuration.responseHttpMsTimeout, TimeUnit.MILLISECONDS)
                .addInterceptor(new ApiHeaders(sessionId));
        OkHttpClient httpClient = builder.build();

        // Retrofit rejects a base URL whose path does not end in "/", and relative endpoints such
        // as "feedback" resolve against it.
        return new Retrofit.Builder().
                        baseUrl(baseUrl).
                        addConverterFactory(GsonConverterFactory.create()).
                        client(httpClient).
                        build();
    }

    public static void postSytetixFeedback(String sessionId, String feedbackApiUrl, FeedbackRequest request, final FeedbackListener listener) {

        String feedbackBaseUrl = feedbackApiUrl + "/";
        log.info("Request feedback for : base url = " + feedbackBaseUrl);
        Retrofit retrofit = getSytetixRetrofit(feedbackBaseUrl, sessionId);
        SytetixRestService restService = retrofit.create(SytetixRestService.class);
        Call<FeedbackResponse> call = restService.postFeedback(request);

        // enqueue returns at once; on Android, Retrofit runs the callbacks later on the main
        // thread by default.
        call.enqueue(new Callback<FeedbackResponse>() {
            @Override
            public void onResponse(Call<FeedbackResponse> call, Response<FeedbackResponse> response) {

                if (response.isSuccessful()) {
                    log.info("FeedbackResponse posting was a great success");
                    // body() can still be null for a successful response with no content, such as
                    // a 204.
                    listener.onFeedbackResponse(response.body());
                } else {
                    // Handle the case where the API returns an error!!! (response.code() == 401, 404 or 500 etc)
                    // This does NOT handle "backend" errors.
                    int statusCode = response.code();
                    ResponseBody errorBody = response.errorBody();

                    log.warning("Error posting feedback data: statusCode " + statusCode + " " + errorBody);
                    // The listener gets null both here and in onFailure, so it cannot tell an HTTP
                    // error from a network failure.
                    listener.onFeedbackResponse(null);
                }
            }

            @Override
            public void onFailure(Call<FeedbackResponse> call, Throwable t) {
                log.warning("Failure posting feedback data : " + t.getMessage());
                listener.onFeedbackResponse(null);
            }
        });
    }

    /**
     * Decorates each outgoing request with the session cookie; sessionId is read on every request,
     * so setSessionId or clearSessionId affects later calls made through the same client.
     */
    private static class ApiHeaders implements Interceptor {
        private String sessionId;

        private ApiHeaders(String sessionId) {
            this.sessionId = sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public void clearSessionId() {
            this.sessionId = null;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            // A null id passes the request through unchanged; addHeader appends a Cookie header
            // beside any existing one rather than replacing it.
            Request request = sessionId != null ?
                    original.newBuilder()
                            .addHeader("Cookie", "Session-Token=" + sessionId)
                            .build()
                    : original;

            return chain.proceed(request);
        }
    }
}
