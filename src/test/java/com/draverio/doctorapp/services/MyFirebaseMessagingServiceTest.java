/*
 * Drives MyFirebaseMessagingService with hand-built RemoteMessages and reads back what
 * NotificationManager shows. Each push carries a notification_info data entry whose JSON holds a
 * payload with a title, a body and an android part of type chat or open_activity. Chat pushes lead
 * to ChatMessagesActivity, and page pushes lead to WebViewActivity. Statics.openedRoomId is shared
 * static state that silences chat pushes for one room; it is reset after every test.
 */
package com.draverio.doctorapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draverio.doctorapp.AppTestBase;
import com.draverio.doctorapp.helper.Statics;
import com.draverio.doctorapp.ui.WebViewActivityTest;
import com.draverio.doctorapp.ui.activities.ChatMessagesActivity;
import com.draverio.doctorapp.ui.activities.WebViewActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push messages handed to MyFirebaseMessagingService. */
@Config(shadows = {WebViewActivityTest.PostingWebView.class})
public class MyFirebaseMessagingServiceTest extends AppTestBase {

    private Application app;
    private NotificationManager notifications;
    private MyFirebaseMessagingService service;
    // Active room ids of the server, so each push names a room the app can open.
    private List<String> rooms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is created through Robolectric, so it has a context for building
        // notifications.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        rooms = server.roomIds("active");
    }

    @After
    public void leaveRoom() {
        // openedRoomId is static, so a value left by one test would silence chat pushes in the
        // next.
        Statics.openedRoomId = "";
    }

    /** A "chat" push about a room of the stand-in, as the service parses it (models/notification). */
    private RemoteMessage chatPush(String room, String name, String family) throws Exception {
        // Builds book_info around chat_info (question id, room, status), which the opened chat
        // receives as extras. The name and family are added only when given, so a null name tests
        // the nameless case.
        JSONObject book = new JSONObject()
                .put("chat_info", new JSONObject().put("question_id", server.questionId(room)).put("room_id", room).put("status", "active"));
        if (name != null) {
            book.put("patient_temp_name", name).put("patient_temp_family", family);
        }
        JSONObject android = new JSONObject().put("type", "chat")
                .put("chat", new JSONObject().put("room_id", room).put("book_info", book));
        return push(new JSONObject().put("title", "پیام جدید").put("body", "سلام دکتر " + room), android);
    }

    // Nests the notification and android parts under payload inside notification_info. The whole
    // value is passed as a JSON string because RemoteMessage data is a map of strings; original is
    // left empty.
    private static RemoteMessage push(JSONObject notification, JSONObject android) throws Exception {
        JSONObject info = new JSONObject().put("original", new JSONObject())
                .put("payload", new JSONObject().put("notification", notification).put("android", android));
        Map<String, String> data = new HashMap<>();
        data.put("notification_info", info.toString());
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
    }

    /** The one notification shown (the service always uses id 0), or null; cleared after reading. */
    private Notification takeNotification() {
        // Reads every shown notification, expecting at most one, then clears them so the next read
        // sees only what the next push shows.
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertTrue(shown.size() <= 1);
        notifications.cancelAll();
        return shown.isEmpty() ? null : shown.get(0);
    }

    @Test
    public void chatAndPagePushesShowNotificationsThatOpenTheirScreens() throws Exception {
        // The certificate returned by logging in is expected later in the web page's POST body.
        String certificate = logIn();

        // the push SDK's own message stops at its handler
        Map<String, String> sdkData = new HashMap<>(chatPush(rooms.get(0), "علی", "رضایی").getData());
        // This is a copy of a valid chat push, so only the added key decides that no notification
        // appears.
        sdkData.put("brimevio", "1");
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(sdkData).build());
        assertNull(takeNotification());

        // a chat message opens that chat
        service.onMessageReceived(chatPush(rooms.get(0), "علی", "رضایی"));
        Notification chat = takeNotification();
        assertEquals("پیام جدید", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("سلام دکتر " + rooms.get(0), chat.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("DRAVERIO", chat.getChannelId());
        // The PendingIntent's saved intent shows which screen a tap would open and with which
        // extras.
        Intent open = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals(ChatMessagesActivity.class.getName(), open.getComponent().getClassName());
        Bundle extras = open.getExtras();
        assertEquals(rooms.get(0), extras.getString("room_id"));
        assertEquals(server.questionId(rooms.get(0)), extras.getString("question_id"));
        // Trimmed, because only the name and family are fixed here, not the spacing around them.
        assertEquals("علی رضایی", extras.getString("patient_full_name").trim());
        assertEquals("active", extras.getString("type"));
        assertTrue(extras.getBoolean("is_from_notification"));

        // a second chat, of a patient with no name
        service.onMessageReceived(chatPush(rooms.get(1), null, null));
        Bundle second = shadowOf(takeNotification().contentIntent).getSavedIntent().getExtras();
        assertEquals(rooms.get(1), second.getString("room_id"));
        // When no name is sent, the patient's name falls back to a fixed label.
        assertEquals("ناشناس", second.getString("patient_full_name"));

        // a page push: tapping it opens the web page, posted with the certificate
        String url = server.baseUrl() + "/page/help";
        service.onMessageReceived(push(new JSONObject().put("title", "راهنما").put("body", "صفحه راهنما"),
                new JSONObject().put("type", "open_activity").put("open_activity",
                        new JSONObject().put("activity_name", "web_view").put("parameters", new JSONObject().put("url", url)))));
        Notification page = takeNotification();
        assertEquals("راهنما", page.extras.getString(Notification.EXTRA_TITLE));
        // Sending the PendingIntent records the started activity on the application's shadow.
        page.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals("the certificate goes to this app only", app.getPackageName(), tapped.getPackage());
        assertEquals(WebViewActivity.class.getName(),
                app.getPackageManager().resolveActivity(tapped, 0).activityInfo.name);
        // Opening the screen with the tapped intent shows what it posts to its web view.
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, tapped).setup().get();
        WebViewActivityTest.PostingWebView web = Shadow.extract(screen.findViewById(com.draverio.doctorapp.R.id.home_dynamic_webview));
        // The page URL gets the app's query parameters appended before it is posted.
        assertEquals(url + "?vc=323&platform=android&mn=bazaar", web.postedUrl);
        assertEquals("certificate=" + certificate, new String(web.postedData));

        // a data message that carries no notification info shows nothing
        Map<String, String> other = new HashMap<>();
        other.put("campaign", "1");
        // The data has no notification_info key, so the service finds nothing to show.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(other).build());
        assertNull(takeNotification());

        // the other callbacks go to the push SDK's handler first (its stand-in keeps nothing to check)
        service.onNewToken("token-2");
        service.onMessageSent("m-1");
        service.onDeletedMessages();
        service.onSendError("m-2", new Exception("send failed"));
    }

    @Test
    public void noChatNotificationForTheOpenRoom() throws Exception {
        // Room 0 is marked open: a push for it shows nothing, while a push for another room still
        // shows.
        Statics.openedRoomId = rooms.get(0);
        service.onMessageReceived(chatPush(rooms.get(0), "علی", "رضایی"));
        assertNull(takeNotification());

        service.onMessageReceived(chatPush(rooms.get(1), "مریم", "احمدی"));
        assertEquals("سلام دکتر " + rooms.get(1), takeNotification().extras.getString(Notification.EXTRA_TEXT));

        // Once no room is open, the same room's push shows again.
        Statics.openedRoomId = "";
        service.onMessageReceived(chatPush(rooms.get(0), "علی", "رضایی"));
        assertEquals("سلام دکتر " + rooms.get(0), takeNotification().extras.getString(Notification.EXTRA_TEXT));
    }
}
