/*
 * Holds a doctor account record that Gson decodes from JSON, with @SerializedName mapping
 * snake_case keys such as national_code onto camelCase fields. Every field names
 * EmptyStringAsNullTypeAdapter in @JsonAdapter, so that adapter replaces Gson's default handling
 * for the field on both read and write. Ids, counters, flags and timestamps all stay as String,
 * while date_birth, father_name, email and city_id are typed Object. Gson uses the no-argument
 * constructor to create the instance and then assigns fields by reflection. Keys missing from the
 * JSON leave their fields null, and the setters allow changes after decoding.
 */
package com.draverio.doctorapp.models.login;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

public class DoctorUser {

    /**
     * Declared as String, so ids are compared as text: "10" and "010" count as different values.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("id")
    private String id;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("username")
    private String username;

    /**
     * Kept as raw text, and no date parsing happens in this class, so callers must parse it
     * themselves.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("last_reset_password")
    private String lastResetPassword;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("name")
    private String name;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("family")
    private String family;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("gender")
    private String gender;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("national_code")
    private String nationalCode;

    /**
     * A flag carried as String rather than boolean, so callers compare its text instead of testing
     * a boolean value.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("is_foreigner")
    private String isForeigner;

    /**
     * Typed Object, so whatever the adapter yields is stored unconverted, and callers must check
     * the runtime type before casting.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("date_birth")
    private Object dateBirth;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("father_name")
    private Object fatherName;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("cell")
    private String cell;


    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("country_code_id")
    private String countryCodeId;

    /**
     * A count held as String, so arithmetic needs Integer.parseInt. That call throws
     * NumberFormatException on null or non-numeric text.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("number_of_enter_code")
    private String numberOfEnterCode;

    /**
     * Typed Object like dateBirth, so its runtime type depends on the adapter and on the JSON
     * value received.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("email")
    private Object email;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("province_id")
    private String provinceId;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("city_id")
    private Object cityId;

    /**
     * createdAt and updatedAt keep the server's timestamp text unchanged, and nothing here orders
     * or compares them.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("created_at")
    private String createdAt;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("updated_at")
    private String updatedAt;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("has_letschat_user")
    private String hasLetschatUser;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("country_code_prefix")
    private String countryCodePrefix;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("image")
    private String image;


    /**
     * Gson calls this constructor before filling fields, so any default set here would survive
     * when a key is absent.
     */
    public DoctorUser() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getLastResetPassword() {
        return lastResetPassword;
    }

    public void setLastResetPassword(String lastResetPassword) {
        this.lastResetPassword = lastResetPassword;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getNationalCode() {
        return nationalCode;
    }

    public void setNationalCode(String nationalCode) {
        this.nationalCode = nationalCode;
    }

    public String getIsForeigner() {
        return isForeigner;
    }

    public void setIsForeigner(String isForeigner) {
        this.isForeigner = isForeigner;
    }

    public Object getDateBirth() {
        return dateBirth;
    }

    public void setDateBirth(Object dateBirth) {
        this.dateBirth = dateBirth;
    }

    public Object getFatherName() {
        return fatherName;
    }

    public void setFatherName(Object fatherName) {
        this.fatherName = fatherName;
    }

    public String getCell() {
        return cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public String getCountryCodeId() {
        return countryCodeId;
    }

    public void setCountryCodeId(String countryCodeId) {
        this.countryCodeId = countryCodeId;
    }

    public String getNumberOfEnterCode() {
        return numberOfEnterCode;
    }

    public void setNumberOfEnterCode(String numberOfEnterCode) {
        this.numberOfEnterCode = numberOfEnterCode;
    }

    public Object getEmail() {
        return email;
    }

    public void setEmail(Object email) {
        this.email = email;
    }

    public String getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(String provinceId) {
        this.provinceId = provinceId;
    }

    public Object getCityId() {
        return cityId;
    }

    public void setCityId(Object cityId) {
        this.cityId = cityId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getHasLetschatUser() {
        return hasLetschatUser;
    }

    public void setHasLetschatUser(String hasLetschatUser) {
        this.hasLetschatUser = hasLetschatUser;
    }

    public String getCountryCodePrefix() {
        return countryCodePrefix;
    }

    public void setCountryCodePrefix(String countryCodePrefix) {
        this.countryCodePrefix = countryCodePrefix;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * String fields are wrapped in single quotes, while the four Object fields are printed bare. A
     * null String therefore shows as 'null' and a null Object as null. For example, with id and
     * email both null the output contains id='null' and email=null.
     */
    @Override
    public String toString() {
        return "DoctorUser{" +
                "id='" + id + '\'' +
                ", username='" + username + '\'' +
                ", lastResetPassword='" + lastResetPassword + '\'' +
                ", name='" + name + '\'' +
                ", family='" + family + '\'' +
                ", gender='" + gender + '\'' +
                ", nationalCode='" + nationalCode + '\'' +
                ", isForeigner='" + isForeigner + '\'' +
                ", dateBirth=" + dateBirth +
                ", fatherName=" + fatherName +
                ", cell='" + cell + '\'' +
                ", countryCodeId='" + countryCodeId + '\'' +
                ", numberOfEnterCode='" + numberOfEnterCode + '\'' +
                ", email=" + email +
                ", provinceId='" + provinceId + '\'' +
                ", cityId=" + cityId +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", hasLetschatUser='" + hasLetschatUser + '\'' +
                ", countryCodePrefix='" + countryCodePrefix + '\'' +
                ", image='" + image + '\'' +
                '}';
    }
}
