package com.miterix.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for entries returned by getEngChapters and getGujChapters.
 */
public class ChapterModel {
    /**
     * The chapter image's file name on the server, "<chapterId>.<ext>".
     */
    @SerializedName("photoName")
    @Expose
    private String photoName;

    public String getPhotoName() {
        return photoName;
    }

}
