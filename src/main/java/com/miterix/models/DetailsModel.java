/*
 * Holds one entry from the English or Gujarati detail lists. Gson fills each field from the JSON
 * key in its @SerializedName, so a field can be renamed safely, but changing an annotation value
 * breaks the mapping.
 */
package com.miterix.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DetailsModel {
    /**
     * A boxed Integer, so a missing or null id stays null rather than 0, and unboxing it needs a
     * null check.
     */
    @SerializedName("detailsId")
    @Expose
    private Integer detailsId;
    @SerializedName("detailsStatus")
    @Expose
    private String detailsStatus;
    @SerializedName("photoName")
    @Expose
    private String photoName;

   @SerializedName("entryDate")
    @Expose
    private String entryDate;

    public Integer getDetailsId() {
        return detailsId;
    }

    public void setDetailsId(Integer detailsId) {
        this.detailsId = detailsId;
    }

    public String getDetailsStatus() {
        return detailsStatus;
    }

    public void setDetailsStatus(String detailsStatus) {
        this.detailsStatus = detailsStatus;
    }

    public String getPhotoName() {
        return photoName;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public String getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(String entryDate) {
        this.entryDate = entryDate;
    }

}
