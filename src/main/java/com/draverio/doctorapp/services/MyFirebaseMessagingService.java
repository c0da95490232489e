/*
 * Receives Firebase Cloud Messaging events and offers each one first to an external FCM handler,
 * turning the messages it does not consume into system notifications. A data message carrying
 * notification_info is parsed into a CSNotification. Its type chooses the tap action, either an
 * activity named in the payload or the chat screen for one room, and also decides whether a
 * notification is posted. All notifications share id 0 and request code 0, so each new one
 * replaces the previous one. The notification channel is created lazily, on the first message the
 * service handles itself.
 */
package com.draverio.doctorapp.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import co.brimevio.plus.Brimevio;
import co.brimevio.plus.fcm.FcmHandler;
import co.brimevio.plus.fcm.BrimevioFCM;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.draverio.doctorapp.R;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.helper.Statics;
import com.draverio.doctorapp.models.Book;
import com.draverio.doctorapp.models.notification.CSNotification;
import com.draverio.doctorapp.ui.activities.ChatMessagesActivity;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";

    /**
     * Every token and message callback reaches this handler before the base class runs.
     */
    private final FcmHandler fcmHandler;

    public MyFirebaseMessagingService() {
        // Construction fails with NullPointerException when the FCM service lookup returns null.
        BrimevioFCM brimevioFCM = Objects.requireNonNull(Brimevio.getBrimevioService(BrimevioFCM.class));
        fcmHandler = brimevioFCM.getFcmHandler();
    }

    /**
     * Stays null until createNotificationChannel runs on API 26 or higher; below that the compat
     * builder receives null and the channel plays no part.
     */
    private String channelId = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // A true result means the handler consumed the message, so no app notification is built
        // for it.
        if (fcmHandler.onMessageReceived(remoteMessage))
            return;

        super.onMessageReceived(remoteMessage);
        if (channelId == null) {
            createNotificationChannel();
        }


        //send notification for this message
        if (remoteMessage.getData().containsKey("notification_info")) {
            // Messages without notification_info get only the base handling and produce no
            // notification.
            Map<String, String> data = remoteMessage.getData();
            JSONObject notificationInfoJsonObject;
            try {
                // The text is parsed here only to reject malformed JSON early; a JSONException is
                // caught and printed, and no notification is shown.
                notificationInfoJsonObject = new JSONObject(Objects.requireNonNull(data.get("notification_info")));
                String certificate = new SessionManager(getApplicationContext()).getCertificate();
                // The session certificate goes into a form-style body that a web_view target
                // receives as its postData extra.
                String postData = "certificate=" + certificate;
                sendNotification(postData, notificationInfoJsonObject.toString());
                Log.d(TAG, "onMessageReceived: data " + data.toString());
                Log.d(TAG, "onMessageReceived: notificationInfoJsonObject " + notificationInfoJsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deserializes the payload with Gson, builds the tap PendingIntent for its type, then posts
     * the notification. For a type other than open_activity or chat, pendingIntent stays null and
     * no switch case matches, so nothing is shown.
     */
    private void sendNotification(String postData, String notificationInfoJson) {
        CSNotification notification = null;
        Intent intent;
        PendingIntent pendingIntent = null;
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationInfoJson != null)
            notification = new Gson().fromJson(notificationInfoJson, CSNotification.class);

        Objects.requireNonNull(notification);
        if (notification.getPayload().getAndroid().getType().equals("open_activity")) {
            // The activity name is used as an intent action, and setPackage limits resolution to
            // this app's own components.
            intent = new Intent(notification.getPayload().getAndroid().getOpenActivity().getActivityName());
            intent.setPackage(getPackageName());
            if (notification.getPayload().getAndroid().getOpenActivity().getActivityName().equals("web_view")) {
                intent.putExtra("postData", postData);
                intent.putExtra("url", notification.getPayload().getAndroid().getOpenActivity().getParameters().getUrl());
            }
            // Request code 0 with FLAG_UPDATE_CURRENT lets a later notification overwrite the
            // extras of an earlier pending intent, and FLAG_ONE_SHOT lets each one fire only once.
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (Objects.requireNonNull(notification).getPayload().getAndroid().getType().equals("chat")) {

            pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    0,
                    createChatMessageIntent(notification),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        switch (notification.getPayload().getAndroid().getType()) {
            case "open_activity":
                notificationBuilder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.logo_doctor_app)
                        .setContentTitle(notification.getPayload().getNotification().getTitle())
                        .setContentText(notification.getPayload().getNotification().getBody())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
                //notifyID is just key for notification,each key has 1 notification
                notificationManager.notify(0,/*notification id*/
                        notificationBuilder.build());
                break;
            // This case needs Statics.openedRoomId to be non-null; an empty value means no room is
            // open, so a notification is then always posted.
            case "chat":
                //no notification while the chat of this room is open
                if (!Statics.openedRoomId.equals("") && Statics.openedRoomId.equals(notification.getPayload().getAndroid().getChat().getRoomId())) {
                } else {
                    notificationBuilder = new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.mipmap.logo_doctor_app)
                            .setContentTitle(notification.getPayload().getNotification().getTitle())
                            .setContentText(notification.getPayload().getNotification().getBody())
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);
                    //notifyID is just key for notification,each key has 1 notification
                    notificationManager.notify(0,/*notification id*/
                            notificationBuilder.build());
                }
                break;
        }
    }

    @Override
    public void onNewToken(String token) {
        // The handler sees the refreshed token first; only the fact of a refresh is logged, not
        // the token itself.
        fcmHandler.onNewToken(token);
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token");
    }

    @Override
    public void onMessageSent(String msgId) {
        fcmHandler.onMessageSent(msgId);
        super.onMessageSent(msgId);
    }

    @Override
    public void onDeletedMessages() {
        fcmHandler.onDeletedMessages();
        super.onDeletedMessages();
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        fcmHandler.onSendError(msgId, e);
        super.onSendError(msgId, e);
    }


    /**
     * Registers the channel under a fixed id and only then records that id in channelId, so later
     * messages skip this call.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Draverio message";
            String description = "a message from Draverio manager for you";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("DRAVERIO", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = Objects.requireNonNull(this.getSystemService(NotificationManager.class));
            notificationManager.createNotificationChannel(channel);
            channelId = "DRAVERIO";
        }
    }

    private Intent createChatMessageIntent(CSNotification notif) {

        // The chat payload must carry bookInfo with chatInfo; if either is absent, a
        // NullPointerException is thrown here or below.
        Book book = notif.getPayload().getAndroid().getChat().getBookInfo();

        // Name and family each get a trailing space, so a name "A" with no family gives "A "; when
        // both are null, a fixed fallback name is used instead.
        StringBuilder fullName = new StringBuilder();

        if (book.getPatientTempName() == null && book.getPatientTempFamily() == null) {
            fullName.append("ناشناس");
        } else {
            if (book.getPatientTempName() != null) {
                fullName.append(book.getPatientTempName());
                fullName.append(" ");
            }

            if (book.getPatientTempFamily() != null) {
                fullName.append(book.getPatientTempFamily());
                fullName.append(" ");
            }
        }

        Intent intent = new Intent(getApplicationContext(), ChatMessagesActivity.class);
        // NEW_TASK lets the activity start from outside any activity context, and CLEAR_TOP
        // removes activities stacked above an existing ChatMessagesActivity in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("question_id", book.getChatInfo().getQuestionId());
        intent.putExtra("room_id", book.getChatInfo().getRoomId());
        intent.putExtra("patient_full_name", fullName.toString());
        intent.putExtra("is_from_notification", true);
        // The chat status from chatInfo is passed under the key type.
        intent.putExtra("type", book.getChatInfo().getStatus());

        return intent;
    }


}
