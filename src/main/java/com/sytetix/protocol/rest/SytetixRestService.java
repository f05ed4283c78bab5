package com.sytetix.protocol.rest;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.mime.TypedInput;

/**
 * Methods taking a Callback run asynchronously and return void. Methods returning Response block
 * the calling thread until the call completes.
 */
public interface SytetixRestService {

	// POST feedback returning response asynchronously
	@POST("/feedback")
	void postFeedback(@Body FeedbackRequest request,
			Callback<FeedbackResponse> callback);

	// GET metadata returning response synchronously
	@GET("/doc/{id}")
	Response getMetadata(@Path("id") String id);

	/**
	 * POST new metadata returning response synchronously. It shares its path with the callback
	 * overload below.
	 */
	@POST("/doc")
	Response postMetadata(@Body TypedInput data);

	// POST new metadata returning response asynchronously
	@POST("/doc")
	void postMetadata(@Body TypedInput data, Callback<Response> callback);

	// PUT new metadata returning response asynchronously
	@PUT("/doc/{id}")
	void updateMetadata(@Path("id") String docId, @Body TypedInput data,
			Callback<Response> callback);

	// DELETE metadata returning response asynchronously
	@DELETE("/doc/{id}")
	void deleteMetadata(@Path("id") String docId, Callback<Response> callback);

	// GET metadata returning response asynchronously
	@GET("/doc/{id}")
	void getMetadata(@Path("id") String docId, Callback<Response> callback);
}
