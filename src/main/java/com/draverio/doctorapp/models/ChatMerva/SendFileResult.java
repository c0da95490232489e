package com.draverio.doctorapp.models.ChatMerva;

/**
 * The result of an upload. It is only logged; the message the upload makes arrives through
 * messages:new. No field of it is read, so it holds none.
 */
public class SendFileResult {
}
