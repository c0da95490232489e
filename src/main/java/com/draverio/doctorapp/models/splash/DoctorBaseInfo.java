/*
 * Carries a doctor chat URL string and a nested UpdateProperties object decoded from JSON, each
 * through EmptyStringAsNullTypeAdapter. Fields remain null when their keys are absent, so callers
 * must check them before use.
 */
package com.draverio.doctorapp.models.splash;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

public class DoctorBaseInfo {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("doctor_chat_url")
    private String doctorChatUrl;

    /**
     * An object-typed field, so its nested decoding depends on the adapter named here rather than
     * on Gson's reflection.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("update_properties")
    private UpdateProperties updateProperties;

    public DoctorBaseInfo() {
    }

    public String getDoctorChatUrl() {
        return doctorChatUrl;
    }

    public void setDoctorChatUrl(String doctorChatUrl) {
        this.doctorChatUrl = doctorChatUrl;
    }

    public UpdateProperties getUpdateProperties() {
        return updateProperties;
    }

    public void setUpdateProperties(UpdateProperties updateProperties) {
        this.updateProperties = updateProperties;
    }

    /**
     * Quotes the URL, but prints updateProperties through its own toString.
     */
    @Override
    public String toString() {
        return "DoctorBaseInfo{" +
                "doctorChatUrl='" + doctorChatUrl + '\'' +
                ", updateProperties=" + updateProperties +
                '}';
    }
}
