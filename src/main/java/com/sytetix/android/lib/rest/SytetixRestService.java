package com.sytetix.android.lib.rest;

import com.sytetix.protocol.rest.FeedbackRequest;
import com.sytetix.protocol.rest.FeedbackResponse;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface SytetixRestService {

    /********* Feedback *********/

    /**
     * Post Feedback to feedback
     * Use {@link SytetixRestProxy#postSytetixFeedback(String, String, FeedbackRequest, com.sytetix.protocol.rest.FeedbackListener)}
     *
     * @param feedback feedback to post
     * @return Call of FeedbackResponse
     */
    @POST("feedback")
    Call<FeedbackResponse> postFeedback(@Body FeedbackRequest feedback);


    /********* Metadata *********/

    /**
     * Get Metadata from doc/{id}
     *
     * @param id document id
     * @return Call of ResponseBody
     */
    @GET("doc/{id}")
    Call<ResponseBody> getMetadata(@Path("id") String id);

    /**
     * Get Metadata Async from doc/{id}
     *
     * @param id document id
     * @return Call of ResponseBody
     */
    @GET("doc/{id}")
    Call<ResponseBody> getMetadataAsync(@Path("id") String id);

    /**
     * Save Metadata to doc
     *
     * @param metadata metadata to save
     * @return Call of ResponseBody
     */
    @POST("doc")
    Call<ResponseBody> postMetadata(@Body RequestBody metadata);

    /**
     * Save Metadata Async to doc
     *
     * @param metadata metadata to save
     * @return Call of ResponseBody
     */
    @POST("doc")
    Call<ResponseBody> postMetadataAsync(@Body RequestBody metadata);

    /**
     * Update Metadata to doc/{id}
     *
     * @param id document id
     * @param metadata new metadata
     * @return Call of ResponseBody
     */
    @PUT("doc/{id}")
    Call<ResponseBody> updateMetadataAsync(@Path("id") String id, @Body RequestBody metadata);

    /**
     * Delete Metadata from doc/{id}
     *
     * @param id document id
     * @return Call of ResponseBody
     */
    @DELETE("doc/{id}")
    Call<ResponseBody> deleteMetadataAsync(@Path("id") String id);
}
