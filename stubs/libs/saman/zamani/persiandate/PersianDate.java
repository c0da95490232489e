// Stand-in for the Persian (Jalali) date library saman.zamani.persiandate (not served by any
// registry): only the members this app calls. The calendar conversion is done by the served
// package com.github.mfathi91:persian-date-time.
package saman.zamani.persiandate;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * A moment read as a Persian (solar Hijri) date and a time of day, in the default time zone as it
 * is when the object is made.
 */
public class PersianDate {

    private final com.github.mfathi91.time.PersianDate date;
    private final LocalDateTime dateTime;

    /** @param timeInMillis epoch milliseconds */
    public PersianDate(long timeInMillis) {
        dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(timeInMillis), ZoneId.systemDefault());
        date = com.github.mfathi91.time.PersianDate.fromGregorian(dateTime.toLocalDate());
    }

    /** Persian year, e.g. 1402. */
    public int getShYear() {
        return date.getYear();
    }

    /** Persian month, 1 (Farvardin) to 12 (Esfand). */
    public int getShMonth() {
        return date.getMonthValue();
    }

    /** Day of the Persian month, from 1. */
    public int getShDay() {
        return date.getDayOfMonth();
    }

    /** Hour of the day, 0 to 23. */
    public int getHour() {
        return dateTime.getHour();
    }

    public int getMinute() {
        return dateTime.getMinute();
    }
}
