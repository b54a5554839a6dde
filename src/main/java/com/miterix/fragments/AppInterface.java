/*
 * Declares the Retrofit GET endpoints of the web service, each relative to the base URL given to
 * Constants.getService, with every argument sent as a URL query parameter. Chapter lists are
 * fetched by book id and detail lists by chapter id, with separate English and Gujarati endpoints.
 * The last two endpoints send a device token and a user opinion, and each returns a single model.
 */
package com.miterix.fragments;

import com.miterix.models.ChapterModel;
import com.miterix.models.DetailsModel;
import com.miterix.models.OpinionModel;
import com.miterix.models.TokenModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Retrofit Api Interface
 */
public interface AppInterface {

    /**
     * Each method only builds a Call, and no request goes out until it is enqueued or executed.
     */
    @GET("getenglishchapterbybookid")
    Call<List<ChapterModel>> getEngChapters(@Query("bookId") String bookId);

    @GET("getenglishdetailsbychapterid")
    Call<List<DetailsModel>> getEngDetails(@Query("chapterId") String chapterId);

    @GET("getgujaratichapterbybookid")
    Call<List<ChapterModel>> getGujChapters(@Query("bookId") String bookId);

    @GET("getgujaratidetailsbychapterid")
    Call<List<DetailsModel>> getGujDetails(@Query("chapterId") String chapterId);

    @GET("saveGCMID")
    Call<TokenModel> sendToken(@Query("gcmId") String gcmId, @Query("mobiledeviceId") String deviceId);

    @GET("opinion")
    Call<OpinionModel> sendOpinion(@Query("opinionName") String name, @Query("opinionEmail") String email, @Query("opinionMobile") String mobileNumber, @Query("opinion") String opinion);
}
