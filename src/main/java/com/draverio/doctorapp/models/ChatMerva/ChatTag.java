package com.draverio.doctorapp.models.ChatMerva;

import java.io.Serializable;

/**
 * A tag of a room entry. No field of it is read, so it holds none. Held inside the Serializable
 * ChatQuestion.
 */
public class ChatTag implements Serializable {
}
