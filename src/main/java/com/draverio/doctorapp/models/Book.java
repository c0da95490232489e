/*
 * Holds one booking record that Gson maps from snake_case JSON keys to camelCase fields through
 * @SerializedName. Ids, timestamps and flags are kept as the raw strings Gson produces, and
 * services, expertises and chatInfo hold nested objects. The getters and setters pass values
 * through unchanged, with no validation or conversion. Three fields, expertises, doctorDisplayName
 * and chatInfo, are read and written through EmptyStringAsNullTypeAdapter instead of Gson's
 * reflective default. The class implements Serializable, and toString prints every field in
 * declaration order.
 */
package com.draverio.doctorapp.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;
import com.draverio.doctorapp.models.ChatMerva.ChatBookExpertise;
import com.draverio.doctorapp.models.ChatMerva.ChatInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Neither equals nor hashCode is overridden, so two Book objects with the same bookId are still
 * distinct in sets, maps and list lookups.
 */
public class Book implements Serializable {
    /**
     * Ids are typed as String, and Gson's String adapter also accepts a JSON number, so "book_id":
     * 42 is stored as "42".
     */
    @SerializedName("book_id")
    @Expose
    private String bookId;
    @SerializedName("book_type_id")
    @Expose
    private String bookTypeId;
    /**
     * type, book_type and book_type_id are three separate JSON keys bound to three separate
     * fields, so setting one never changes the others.
     */
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("book_type")
    @Expose
    private String bookType;
    @SerializedName("book_from")
    @Expose
    private String bookFrom;
    @SerializedName("book_to")
    @Expose
    private String bookTo;
    @SerializedName("book_status")
    @Expose
    private String bookStatus;
    @SerializedName("book_ref_id")
    @Expose
    private String bookRefId;
    /**
     * Timestamps stay in whatever string form the server sends, and nothing in this class parses
     * or orders them, so any date arithmetic has to happen where they are used.
     */
    @SerializedName("book_insert_at")
    @Expose
    private String bookInsertAt;
    /**
     * Kept as text rather than a boolean, so callers compare the string itself; a JSON true would
     * arrive here as "true".
     */
    @SerializedName("book_delete")
    @Expose
    private String bookDelete;
    @SerializedName("book_last_update")
    @Expose
    private String bookLastUpdate;
    @SerializedName("server_id")
    @Expose
    private String serverId;
    @SerializedName("center_id")
    @Expose
    private String centerId;
    @SerializedName("user_center_id")
    @Expose
    private String userCenterId;
    @SerializedName("center_name")
    @Expose
    private String centerName;
    @SerializedName("center_address")
    @Expose
    private String centerAddress;
    @SerializedName("center_tell")
    @Expose
    private String centerTell;
    @SerializedName("center_display_number")
    @Expose
    private String centerDisplayNumber;
    /**
     * The patient_temp fields hold the patient's details as flat strings copied from the JSON, not
     * as a nested patient object.
     */
    @SerializedName("patient_temp_id")
    @Expose
    private String patientTempId;
    @SerializedName("patient_temp_name")
    @Expose
    private String patientTempName;
    @SerializedName("patient_temp_family")
    @Expose
    private String patientTempFamily;
    @SerializedName("patient_temp_cell")
    @Expose
    private String patientTempCell;
    @SerializedName("patient_temp_national_code")
    @Expose
    private String patientTempNationalCode;
    @SerializedName("patient_temp_gender")
    @Expose
    private String patientTempGender;
    /**
     * The doctor fields are likewise flat strings; doctorImage is only carried through, and
     * nothing here loads or checks it.
     */
    @SerializedName("doctor_id")
    @Expose
    private String doctorId;
    @SerializedName("doctor_name")
    @Expose
    private String doctorName;
    @SerializedName("doctor_family")
    @Expose
    private String doctorFamily;
    @SerializedName("doctor_image")
    @Expose
    private String doctorImage;
    /**
     * The explicit null matches Java's default and stays in place when the JSON has no services
     * key, so callers must null-check before iterating.
     */
    @SerializedName("services")
    @Expose
    private List<Service> services = null;
    @SerializedName("expertises")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private List<ChatBookExpertise> expertises;
    @SerializedName("doctor_display_name")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private String doctorDisplayName;
    /**
     * A nested object that is also handled by EmptyStringAsNullTypeAdapter; it stays null when the
     * key is absent.
     */
    @SerializedName("chat_info")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private ChatInfo chatInfo;

    public String getPatientTempFamily() {
        return patientTempFamily;
    }

    public void setPatientTempFamily(String patientTempFamily) {
        this.patientTempFamily = patientTempFamily;
    }

    /**
     * Returns only the "type" key's value, which is independent of getBookType and getBookTypeId.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(String bookTypeId) {
        this.bookTypeId = bookTypeId;
    }


    public String getBookFrom() {
        return bookFrom;
    }

    public void setBookFrom(String bookFrom) {
        this.bookFrom = bookFrom;
    }

    public String getBookTo() {
        return bookTo;
    }

    public void setBookTo(String bookTo) {
        this.bookTo = bookTo;
    }

    public String getBookStatus() {
        return bookStatus;
    }

    public void setBookStatus(String bookStatus) {
        this.bookStatus = bookStatus;
    }

    public String getBookRefId() {
        return bookRefId;
    }

    public void setBookRefId(String bookRefId) {
        this.bookRefId = bookRefId;
    }

    public String getBookInsertAt() {
        return bookInsertAt;
    }

    public void setBookInsertAt(String bookInsertAt) {
        this.bookInsertAt = bookInsertAt;
    }

    public String getBookDelete() {
        return bookDelete;
    }

    public void setBookDelete(String bookDelete) {
        this.bookDelete = bookDelete;
    }

    public String getBookLastUpdate() {
        return bookLastUpdate;
    }

    public void setBookLastUpdate(String bookLastUpdate) {
        this.bookLastUpdate = bookLastUpdate;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getCenterId() {
        return centerId;
    }

    public void setCenterId(String centerId) {
        this.centerId = centerId;
    }

    public String getCenterName() {
        return centerName;
    }

    public void setCenterName(String centerName) {
        this.centerName = centerName;
    }

    public String getPatientTempId() {
        return patientTempId;
    }

    public void setPatientTempId(String patientTempId) {
        this.patientTempId = patientTempId;
    }

    public String getPatientTempName() {
        return patientTempName;
    }

    public void setPatientTempName(String patientTempName) {
        this.patientTempName = patientTempName;
    }

    public String getPatientTempCell() {
        return patientTempCell;
    }

    public void setPatientTempCell(String patientTempCell) {
        this.patientTempCell = patientTempCell;
    }

    public String getPatientTempNationalCode() {
        return patientTempNationalCode;
    }

    public void setPatientTempNationalCode(String patientTempNationalCode) {
        this.patientTempNationalCode = patientTempNationalCode;
    }

    public String getPatientTempGender() {
        return patientTempGender;
    }

    public void setPatientTempGender(String patientTempGender) {
        this.patientTempGender = patientTempGender;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getDoctorFamily() {
        return doctorFamily;
    }

    public void setDoctorFamily(String doctorFamily) {
        this.doctorFamily = doctorFamily;
    }

    public String getDoctorImage() {
        return doctorImage;
    }

    public void setDoctorImage(String doctorImage) {
        this.doctorImage = doctorImage;
    }

    /**
     * Returns the stored list itself, not a copy, so edits made through it show up in this Book;
     * the result may be null.
     */
    public List<Service> getServices() {
        return services;
    }

    /**
     * Stores the caller's reference as given, so later changes to that list are visible here too.
     */
    public void setServices(List<Service> services) {
        this.services = services;
    }

    public String getCenterAddress() {
        return centerAddress;
    }

    public void setCenterAddress(String centerAddress) {
        this.centerAddress = centerAddress;
    }

    public String getCenterTell() {
        return centerTell;
    }

    public void setCenterTell(String centerTell) {
        this.centerTell = centerTell;
    }

    public String getCenterDisplayNumber() {
        return centerDisplayNumber;
    }

    public void setCenterDisplayNumber(String centerDisplayNumber) {
        this.centerDisplayNumber = centerDisplayNumber;
    }

    public String getUserCenterId() {
        return userCenterId;
    }

    public void setUserCenterId(String userCenterId) {
        this.userCenterId = userCenterId;
    }

    public String getDoctorDisplayName() {
        return doctorDisplayName;
    }

    public void setDoctorDisplayName(String doctorDisplayName) {
        this.doctorDisplayName = doctorDisplayName;
    }

    /**
     * Also the live stored list; it is null when the JSON has no expertises key.
     */
    public List<ChatBookExpertise> getExpertises() {
        return expertises;
    }

    public void setExpertises(List<ChatBookExpertise> expertises) {
        this.expertises = expertises;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    /**
     * May return null, so callers need a check before reading nested chat details.
     */
    public ChatInfo getChatInfo() {
        return chatInfo;
    }

    public void setChatInfo(ChatInfo chatInfo) {
        this.chatInfo = chatInfo;
    }

    /**
     * Builds the text by plain concatenation, so null fields print as the word null rather than
     * throwing.
     */
    @Override
    public String toString() {
        // The output includes the patient's cell number and national code, so logging a Book
        // writes those values out as well. Services appear through the list's toString, and
        // Service does not override toString, so each entry prints as its class name and hash.
        return "Book{" +
                "bookId='" + bookId + '\'' +
                ", bookTypeId='" + bookTypeId + '\'' +
                ", type='" + type + '\'' +
                ", bookType='" + bookType + '\'' +
                ", bookFrom='" + bookFrom + '\'' +
                ", bookTo='" + bookTo + '\'' +
                ", bookStatus='" + bookStatus + '\'' +
                ", bookRefId='" + bookRefId + '\'' +
                ", bookInsertAt='" + bookInsertAt + '\'' +
                ", bookDelete='" + bookDelete + '\'' +
                ", bookLastUpdate='" + bookLastUpdate + '\'' +
                ", serverId='" + serverId + '\'' +
                ", centerId='" + centerId + '\'' +
                ", userCenterId='" + userCenterId + '\'' +
                ", centerName='" + centerName + '\'' +
                ", centerAddress='" + centerAddress + '\'' +
                ", centerTell='" + centerTell + '\'' +
                ", centerDisplayNumber='" + centerDisplayNumber + '\'' +
                ", patientTempId='" + patientTempId + '\'' +
                ", patientTempName='" + patientTempName + '\'' +
                ", patientTempFamily='" + patientTempFamily + '\'' +
                ", patientTempCell='" + patientTempCell + '\'' +
                ", patientTempNationalCode='" + patientTempNationalCode + '\'' +
                ", patientTempGender='" + patientTempGender + '\'' +
                ", doctorId='" + doctorId + '\'' +
                ", doctorName='" + doctorName + '\'' +
                ", doctorFamily='" + doctorFamily + '\'' +
                ", doctorImage='" + doctorImage + '\'' +
                ", services=" + services +
                ", expertises=" + expertises +
                ", doctorDisplayName='" + doctorDisplayName + '\'' +
                ", chatInfo=" + chatInfo +
                '}';
    }
}
