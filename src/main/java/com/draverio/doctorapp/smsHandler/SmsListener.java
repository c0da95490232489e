package com.draverio.doctorapp.smsHandler;

/**
 * Callback carrying only the SMS body text, without sender details.
 */
public interface SmsListener {
    // Notify everyone that a message has been received
    void messageReceived(String messageText);
}
