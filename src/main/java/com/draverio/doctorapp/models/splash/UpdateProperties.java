package com.draverio.doctorapp.models.splash;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

/**
 * Update rules read at splash: builds below usable must update, builds below last are offered
 * the update, and link is where the new build is downloaded. A missing or empty number stays 0.
 */
public class UpdateProperties {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("usable")
    private int usable;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("last")
    private int last;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("link")
    private String link;

    public UpdateProperties() {
    }

    public int getUsable() {
        return usable;
    }

    public void setUsable(int usable) {
        this.usable = usable;
    }

    public int getLast() {
        return last;
    }

    public void setLast(int last) {
        this.last = last;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return "UpdateProperties{" +
                "usable=" + usable +
                ", last=" + last +
                ", link='" + link + '\'' +
                '}';
    }
}
