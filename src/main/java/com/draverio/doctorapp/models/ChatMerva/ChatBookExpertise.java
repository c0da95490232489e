package com.draverio.doctorapp.models.ChatMerva;

import java.io.Serializable;

/**
 * An expertise of a booking. No field of it is read, so it holds none. Held inside the
 * Serializable Book.
 */
public class ChatBookExpertise implements Serializable {
}
