package com.draverio.doctorapp.models.main_activity;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;
import com.draverio.doctorapp.models.notification.NotificationActivityItemData;

/**
 * One item of the side menu the server lists: its title, the URL of its icon, and the activity it
 * opens with that activity's parameters (the same shape as a push's open_activity).
 */
public class DrawerMenuItemData {

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("name")
    private String name;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("icon")
    private String icon;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("activity_entity")
    private NotificationActivityItemData activityEntity;

    public DrawerMenuItemData() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public NotificationActivityItemData getActivityEntity() {
        return activityEntity;
    }

    public void setActivityEntity(NotificationActivityItemData activityEntity) {
        this.activityEntity = activityEntity;
    }

    @Override
    public String toString() {
        return "DrawerMenuItemData{" +
                "name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                ", activityEntity=" + activityEntity +
                '}';
    }
}
