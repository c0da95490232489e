/*
 * Describes one entry of a Book's services list, mapped by Gson from snake_case keys through
 * @SerializedName. Every value, including flags and prices, is kept as a string and passed through
 * the accessors unchanged.
 */
package com.draverio.doctorapp.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Service implements Serializable {
    /**
     * id and service_id are separate keys held in separate fields; getId returns only the first.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("user_center_id")
    private String userCenterId;
    @SerializedName("service_id")
    private String serviceId;
    /**
     * Kept as a string, so a JSON true is stored as "true" and callers compare text rather than a
     * boolean.
     */
    @SerializedName("is_default")
    private String isDefault;
    @SerializedName("alias_title")
    private String aliasTitle;
    /**
     * Kept as text with no numeric parsing, so a JSON number such as 0 arrives as "0".
     */
    @SerializedName("free_price")
    private String freePrice;
    @SerializedName("can_request")
    private String canRequest;
    @SerializedName("request_desc")
    private String requestDesc;
    @SerializedName("terms_and_conditions")
    private String termsAndConditions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserCenterId() {
        return userCenterId;
    }

    public void setUserCenterId(String userCenterId) {
        this.userCenterId = userCenterId;
    }

    public String getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(String isDefault) {
        this.isDefault = isDefault;
    }

    public String getAliasTitle() {
        return aliasTitle;
    }

    public void setAliasTitle(String aliasTitle) {
        this.aliasTitle = aliasTitle;
    }

    public String getFreePrice() {
        return freePrice;
    }

    public void setFreePrice(String freePrice) {
        this.freePrice = freePrice;
    }

    public String getCanRequest() {
        return canRequest;
    }

    public void setCanRequest(String canRequest) {
        this.canRequest = canRequest;
    }

    public String getRequestDesc() {
        return requestDesc;
    }

    public void setRequestDesc(String requestDesc) {
        this.requestDesc = requestDesc;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
}
