package com.sytetix.protocol.rest;

import com.squareup.okhttp.OkHttpClient;
import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.ssl.SytetixSslFactory;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

/**
 * A wrapper class to generate a REST proxy interface using a retrofit adapter.
 * In the <code>getSytetixRestAdapter</code>, we set the endpoint/base address
 * and create an ApiHeaders to send the session token in each call. The
 * adapter logs the requests so as to troubleshoot the REST service.
 */
public class SytetixRestProxy {

	public final static String TAG = SytetixRestProxy.class.getName();

	static Logger log = Logger.getLogger(SytetixRestProxy.class.getName());

	/**
	 * default retrofit adapter to set the endpoint/base address of a POST call
	 * for example
	 */
	private static RestAdapter getSytetixRestAdapter(String endPoint) {
		return new RestAdapter.Builder().setEndpoint(endPoint).build();
	}

	/**
	 * A new OkHttpClient is created on every call, so the SSL factory and read timeout apply only
	 * to this adapter.
	 */
	public static RestAdapter getSytetixRestAdapter(String endPoint,
			String sessionId) {

		OkHttpClient okHttpClient = new OkHttpClient();
		
	    okHttpClient.setSslSocketFactory(new SytetixSslFactory());

		// The configured value is taken as milliseconds and cast to int.
		okHttpClient.setReadTimeout((int) Configuration.responseHttpMsTimeout,
				TimeUnit.MILLISECONDS);

		// BASIC keeps the session cookie out of the logs
		return new RestAdapter.Builder()
				.setEndpoint(endPoint)
				.setRequestInterceptor(new ApiHeaders(sessionId))
				.setClient(new OkClient(okHttpClient))
				.setLogLevel(RestAdapter.LogLevel.BASIC)
				.setLog(new RestAdapter.Log() {
					@Override
					public void log(String msg) {
						// Retrofit's log lines go to java.util.logging at INFO level.
						log.info(msg);
					}
				}).build();
	}

	/**
	 * Post a new feedback via REST and register listener to receive a response.
	 */
	public static void postSytetixFeedback(String sessionId, String endPoint,
			FeedbackRequest req, final FeedbackListener listener) {

		log.info("Request feedback for : base url = "
				+ endPoint);

		// Each post builds a fresh adapter and service proxy, so the session id given here is the
		// one sent.
		getSytetixRestAdapter(endPoint, sessionId).create(SytetixRestService.class)
				.postFeedback(req, new Callback<FeedbackResponse>() {
					@Override
					public void success(FeedbackResponse feedBackRes,
							Response res) {
						log
								.info("FeedbackResponse posting was a great success");
						listener.onFeedbackResponse(feedBackRes);
					}

					@Override
					public void failure(RetrofitError error) {
						log.warning("Error posting feedback data : "
								+ error.getMessage());
						// Failures reach the listener as null. The error detail is only logged.
						listener.onFeedbackResponse(null);
					}
				});
	}

	/**
	 * Request interceptor that adds the session token cookie
	 */
	private static class ApiHeaders implements RequestInterceptor {
		private String sessionId;

		private ApiHeaders(String sessionId) {
			this.sessionId = sessionId;
		}

		public void setSessionId(String authId) {
			this.sessionId = authId;
		}

		public void clearSessionId() {
			this.sessionId = null;
		}

		@Override
		public void intercept(RequestInterceptor.RequestFacade request) {
			// With no session id, as after clearSessionId, the request goes out without a Cookie
			// header.
			if (sessionId != null) {
				request.addHeader("Cookie", "Session-Token=" + sessionId);
			}

		}
	}
}
