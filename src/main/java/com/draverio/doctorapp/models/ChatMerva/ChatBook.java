/*
 * Gson data holder for a booking's patient name, family name and start time. Gson fills it through
 * the no-argument constructor and the field annotations, and callers read it back through the
 * getters. Every field is a String, so Java serialization of the enclosing object carries it
 * whole.
 */
package com.draverio.doctorapp.models.ChatMerva;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

import java.io.Serializable;

/**
 * The booking behind a consultation, as sent under "book_info" of a room entry. book_from is a
 * Unix time in seconds held as text. Held inside the Serializable ChatQuestion.
 */
public class ChatBook implements Serializable {

    /**
     * Each field is read and written through EmptyStringAsNullTypeAdapter instead of Gson's
     * default String handling, so what the getters return depends on that adapter.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("patient_temp_name")
    private String patientTempName;

    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("patient_temp_family")
    private String patientTempFamily;

    /**
     * Kept as text, so a caller that needs a number must parse it, for example "1700000000" into a
     * long count of seconds.
     */
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    @SerializedName("book_from")
    private String bookFrom;

    public ChatBook() {
    }

    public String getPatientTempName() {
        return patientTempName;
    }

    public void setPatientTempName(String patientTempName) {
        this.patientTempName = patientTempName;
    }

    public String getPatientTempFamily() {
        return patientTempFamily;
    }

    public void setPatientTempFamily(String patientTempFamily) {
        this.patientTempFamily = patientTempFamily;
    }

    public String getBookFrom() {
        return bookFrom;
    }

    public void setBookFrom(String bookFrom) {
        this.bookFrom = bookFrom;
    }

    /**
     * A null field prints inside quotes, for example patientTempName='null'.
     */
    @Override
    public String toString() {
        return "ChatBook{" +
                "patientTempName='" + patientTempName + '\'' +
                ", patientTempFamily='" + patientTempFamily + '\'' +
                ", bookFrom='" + bookFrom + '\'' +
                '}';
    }
}
