package com.draverio.doctorapp.models.notification;

import java.io.Serializable;

/**
 * The "original" part of a push notification. No field of it is read, so it holds none. Held
 * inside the Serializable CSNotification.
 */
public class NotificationOriginalItemData implements Serializable {
}
