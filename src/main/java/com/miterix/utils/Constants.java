package com.miterix.utils;

import android.os.Environment;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Utils Constants here
 */
public class Constants {


    /**
     * Retrofit requires a base URL that ends in "/". The image constants below split on
     * "index.php/webservice/", so the string must contain it.
     */
    public static final String BASE_URL = "https://comic-service.example/book/index.php/webservice/";

    // Base URLs of the chapter and detail images on the server
    public static final String GUJ_LOCAL_DETAILS_IMG = BASE_URL.split("index.php/webservice/")[0] + "upload/DetailsGujarati/";
    public static final String ENG_LOCAL_DETAILS_IMG = BASE_URL.split("index.php/webservice/")[0] + "upload/DetailsEnglish/";
    public static final String ENG_LOCAL_CHAPTER_IMG = BASE_URL.split("index.php/webservice/")[0] + "upload/ChapterEnglish/";
    public static final String GUJ_LOCAL_CHAPTER_IMG = BASE_URL.split("index.php/webservice/")[0] + "upload/ChapterGujarati/";

    // SharedPref keys
    public static final String NEW_USER_TOKEN = "NEW_TOKEN";
    public static final String IS_NEW_TOKEN_SAVE = "IS_NEW_TOKEN_SAVE";

    // application resource directories
    public static final File main = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "/comic/");

    /**
     * Every directory below resolves under main, e.g. Downloads/comic/eng.
     */
    public static final File engDir = new File(Constants.main, "eng/");

    public static final File gujDir = new File(Constants.main, "guj/");

    public static final File EngBramhaDir = new File(Constants.main, "Brahma/Eng/");

    public static final File GujBramhaDir = new File(Constants.main, "Brahma/Guj/");

    public static final File EngDharmDir = new File(Constants.main, "Dharmpita/Eng/");

    public static final File GujDharmDir = new File(Constants.main, "Dharmpita/Guj/");

    public static final File EngBhaktiDir = new File(Constants.main, "Bhaktimata/Eng/");

    public static final File GujBhaktiDir = new File(Constants.main, "Bhaktimata/Guj/");


    /**
     * Method to provide Retrofit type.
     *
     * @param baseUrl base URL of the web service
     * @return Retrofit instance with Gson converter
     */
    public static Retrofit getService(String baseUrl) {

        // Http Client
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // NONE: the opinion fields and the device token travel in the URLs, so nothing is logged.
        httpLoggingInterceptor.level(HttpLoggingInterceptor.Level.NONE);
        // A new client is built on every call, and nothing is shared between calls.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor).build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
    }


}
