/*
 * Holds the "open_activity" entry of an Android notification payload: an activity name string plus
 * a NotificationActivityParameters object. Both are decoded through EmptyStringAsNullTypeAdapter
 * instead of Gson's default adapter. Either field stays null when its key is missing from the
 * JSON.
 */
package com.draverio.doctorapp.models.notification;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

import java.io.Serializable;

public class NotificationActivityItemData implements Serializable {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("activity_name")
    private String activityName;

    /**
     * The adapter is applied to an object-typed field here, so how the nested parameters decode
     * depends entirely on that adapter rather than on Gson's reflection.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("parameters")
    private NotificationActivityParameters parameters;

    public NotificationActivityItemData() {
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public NotificationActivityParameters getParameters() {
        return parameters;
    }

    public void setParameters(NotificationActivityParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Quotes the activity name but not the parameters, so a null name prints as 'null' and null
     * parameters print as null.
     */
    @Override
    public String toString() {
        return "NotificationActivityItemData{" +
                "activityName='" + activityName + '\'' +
                ", parameters=" + parameters +
                '}';
    }
}
