// Stand-in for the embedded push SDK (not served by any registry): only the members this app calls.
package co.brimevio.plus.fcm;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Sees the app's Firebase callbacks first. No push service stands behind it: it only tells the
 * SDK's own messages from the app's, and the other callbacks do nothing.
 */
public class FcmHandler {

    /** Data key that marks a message as the SDK's own. */
    static final String MESSAGE_MARKER = "brimevio";

    /**
     * @return true when the message is the SDK's own (its data holds {@link #MESSAGE_MARKER}), so
     * the app leaves it alone; false for every other message.
     */
    public boolean onMessageReceived(RemoteMessage remoteMessage) {
        return remoteMessage.getData().containsKey(MESSAGE_MARKER);
    }

    public void onNewToken(String token) { }

    public void onMessageSent(String messageId) { }

    public void onDeletedMessages() { }

    public void onSendError(String messageId, Exception exception) { }
}
