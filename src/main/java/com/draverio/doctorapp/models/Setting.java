/*
 * Holds four settings as strings, each starting as the empty string, so a getter returns "" rather
 * than null until a setter replaces the value.
 */
package com.draverio.doctorapp.models;

import java.io.Serializable;

public class Setting implements Serializable {

    /**
     * The "" initializers run at construction, so a fresh Setting never exposes null from a getter
     * unless a setter or reflective binding has stored null.
     */
    private String enable_insurance = "";
    private String set_new_turn_suggestion_type = "";
    private String booking_active_select_time_in_non_presence_booking = "";
    private String disable_booking = "";

    /**
     * The getter and setter names repeat the underscored field names exactly, so they do not
     * follow camelCase bean naming.
     */
    public String getEnable_insurance() {
        return enable_insurance;
    }

    public void setEnable_insurance(String enable_insurance) {
        this.enable_insurance = enable_insurance;
    }

    public String getSet_new_turn_suggestion_type() {
        return set_new_turn_suggestion_type;
    }

    public void setSet_new_turn_suggestion_type(String set_new_turn_suggestion_type) {
        this.set_new_turn_suggestion_type = set_new_turn_suggestion_type;
    }

    public String getBooking_active_select_time_in_non_presence_booking() {
        return booking_active_select_time_in_non_presence_booking;
    }

    public void setBooking_active_select_time_in_non_presence_booking(String booking_active_select_time_in_non_presence_booking) {
        this.booking_active_select_time_in_non_presence_booking = booking_active_select_time_in_non_presence_booking;
    }

    public String getDisable_booking() {
        return disable_booking;
    }

    /**
     * Any value is accepted, including null, and it replaces the empty-string default with no
     * check.
     */
    public void setDisable_booking(String disable_booking) {
        this.disable_booking = disable_booking;
    }
}
