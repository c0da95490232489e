/*
 * Robolectric tests of the chat message screen, driven through ChatScreenBase's helpers against
 * the test server. They cover paged history, the offline retry, when the end-chat button appears,
 * read-only closed chats, sending text and the unsent queue, the copy and delete menu, read
 * receipts in both directions, ending a consultation, opening from a push notification, and
 * teardown. Positions count from the newest row, 0. A row with the clock icon counts as still
 * sending. notified() feeds a chat push through the messaging service and returns the intent its
 * notification would start.
 */
package com.draverio.doctorapp.ui;

import static com.draverio.doctorapp.adapters.ChatMessagesListAdapter.TYPE_DELETED_MESSAGE_RIGHT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.draverio.doctorapp.R;
import com.draverio.doctorapp.models.database_model.entities.SendingMessagesQueueEntity;
import com.draverio.doctorapp.rest.ChatApiClient;
import com.draverio.doctorapp.services.MyFirebaseMessagingService;
import com.draverio.doctorapp.ui.activities.ChatMessagesActivity;
import com.draverio.doctorapp.ui.customDialogs.TryAgainCustomDialogClass;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.*;

/** History, sending text, the unsent queue, the message menu, receipts, ending, notification. */
public class ChatMessagesActivityTest extends ChatScreenBase {

    private static boolean sending(ChatMessagesActivity a, int position) {
        // The clock icon on the read-status view marks a local placeholder that the server has not
        // yet echoed back.
        return shows(row(a, position), R.id.read_status_icon, R.drawable.ic_clock_loading);
    }

    @Test
    public void historyShowsNewestFirstAndLoadsOlderPageOnScroll() throws Exception {
        // 21 new messages fill the first page of 20, which runs from message 21 at row 0 down to
        // message 2 at row 19.
        for (int i = 1; i <= 21; i++) server.sendAsPatient(ROOM102, "پیام " + i);
        ChatMessagesActivity a = openChat("active", MARYAM);
        await("first page", () -> count(a) == 20);
        assertEquals("پیام 21", text(a, 0));
        assertEquals("پیام 2", text(a, 19));
        // Scrolling to the top asks for the older page. The "connect" broadcast then reloads the
        // history while that request is pending.
        list(a).scrollBy(0, -100000); // the user swipes up to older messages, as a reconnect reloads the history
        Object firstAdapter = list(a).getAdapter();
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("connect"));
        poll("history reloaded and the older page answered", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            // A new adapter instance shows the history was reloaded. An idle API client shows the
            // older-page call has answered.
            return list(a).getAdapter() != firstAdapter
                    && noCallRunning(ChatApiClient.getClient(false));
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the page's loading row would go now
        // After the reload the list still holds exactly the first 20, so the answer to the older
        // page asked before the reload was not appended.
        assertEquals(20, count(a));
        assertEquals("پیام 2", text(a, 19));
        list(a).scrollBy(0, -100000);
        // The second older page adds two rows, 20 + 2 = 22: message 1 and the chat's earlier
        // opening message at the bottom.
        await("older page", () -> count(a) == 22);
        assertEquals("پیام 1", text(a, 20));
        assertEquals("سلام، نوبت من برای دو ساعت دیگر است.", text(a, 21));

        list(a).scrollBy(0, -100000); // the top again: a third page is asked for, and the server has none
        say(a, "پیام دکتر هنگام بارگذاری"); // while that page loads
        // The count is 23 = 22 + the new text, which also shows that the loading row of the empty
        // third page is gone.
        await("loading row gone and text sent", () -> count(a) == 23 && !sending(a, 0));
        assertEquals("پیام دکتر هنگام بارگذاری", text(a, 0));
    }

    @Test
    public void historyAskedOfflineOffersTryAgainThatLoadsIt() throws Exception {
        ChatMessagesActivity a = openChat("active", ALI);
        await("history", () -> count(a) >= 7);
        a.findViewById(R.id.ac_chat_message_btn_back).performClick();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see itself as offline while the chat is opened
        // again. The finally block restores it before retrying.
        shadowOf(cm).setActiveNetworkInfo(null);
        ChatMessagesActivity b = tapRow("active", ALI);
        try {
            await("try-again dialog", () -> ShadowDialog.getLatestDialog() instanceof TryAgainCustomDialogClass && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            shadowOf(cm).setActiveNetworkInfo(online);
        }
        // The dialog's close button triggers the retry, which now loads the history because the
        // network is back.
        ShadowDialog.getLatestDialog().findViewById(R.id.cd_error_close_btn).performClick();
        await("history after the retry", () -> count(b) >= 7);
    }

    @Test
    public void emptyChatEndButtonOnlyWhenDueAndClosedChatReadOnly() throws Exception {
        ChatMessagesActivity empty = openChat("active", REZA); // 103: no messages yet (status 11)
        await("empty notice", () -> shown(empty, R.id.not_found_text));
        // An empty chat that is due shows the end button alongside the empty notice.
        assertTrue(shown(empty, R.id.btn_end_chat));
        empty.findViewById(R.id.ac_chat_message_btn_back).performClick();

        ChatMessagesActivity early = tapRow("active", MARYAM); // 102: the appointment is 2 hours ahead
        await("history of 102", () -> count(early) >= 1);
        // The appointment is still two hours ahead, so there is no end button but the input stays
        // open.
        assertFalse(shown(early, R.id.btn_end_chat));
        assertTrue(shown(early, R.id.ac_chat_message_bottom_layout));
        early.findViewById(R.id.ac_chat_message_btn_back).performClick();

        ChatMessagesActivity closed = tapRow("closed", MARYAM); // 90
        await("closed history", () -> count(closed) == 3);
        assertEquals("ممنون.", text(closed, 0));
        assertEquals(View.GONE, closed.findViewById(R.id.ac_chat_message_bottom_layout).getVisibility());
        assertEquals(View.GONE, closed.findViewById(R.id.btn_end_chat).getVisibility());
    }

    @Test
    public void sentTextShowsPlaceholderUntilServerCopyReplacesIt() throws Exception {
        ChatMessagesActivity a = openChat("active", ALI);
        await("history", () -> count(a) >= 7);
        int before = count(a);
        say(a, "پیام اول دکتر");
        say(a, "پیام دوم دکتر");
        // The main looper has not run since: the rows are the local placeholders.
        assertEquals("پیام دوم دکتر", text(a, 0));
        // Both newest rows are placeholders, with the second text at row 0.
        assertTrue(sending(a, 0) && sending(a, 1));
        poll("both queued", () -> db(dao -> dao.getAll()).size() == 2);
        // The queued entries are captured before sending completes, so their handlers can be
        // matched to server messages afterwards.
        List<SendingMessagesQueueEntity> queued = db(dao -> dao.getAllRoomNotSentMessages(ROOM101));

        // The count rises by exactly 2 and the clocks clear, so the server copies replaced the
        // placeholders rather than being added beside them. An empty queue confirms both were
        // sent.
        await("server copies", () -> count(a) == before + 2 && !sending(a, 0) && !sending(a, 1) && db(dao -> dao.getAll()).isEmpty());
        assertEquals("پیام دوم دکتر", text(a, 0));
        assertEquals("پیام اول دکتر", text(a, 1));
        assertTrue(shows(row(a, 0), R.id.read_status_icon, R.drawable.ic_check));
        // Each queued handler becomes the server message's id, and its text is kept.
        for (SendingMessagesQueueEntity q : queued) assertEquals(q.getMessageText(), serverMessage(ROOM101, q.getMessageId()).get("text"));
    }

    /**
     * The server's maps hold plain Objects, so the handler and text are converted with toString().
     */
    private static SendingMessagesQueueEntity queued(Object handler, Object text, String timestamp) {
        SendingMessagesQueueEntity e = new SendingMessagesQueueEntity();
        e.setMessageId(handler.toString());
        e.setMessageText(text.toString());
        e.setTimestamp(timestamp);
        e.setRoomId(ROOM101);
        return e;
    }

    @Test
    public void unsentQueueIsShownAndResentOnNextLoadAndHandlersTheServerHasAreDropped() throws Exception {
        ChatMessagesActivity a = openChat("active", ALI);
        await("history", () -> count(a) >= 7);
        // Server message 4 goes back into the queue under its own handler, as if it had been sent
        // but its echo had been lost.
        Map<String, Object> had = server.messages(ROOM101).get(4); // reached the server; its echo was lost
        int onServer = server.messages(ROOM101).size();
        server.stopSocket();
        try {
            db(dao -> {
                dao.insertMessage(queued(had.get("handler"), had.get("text"), "1"));
                dao.insertMessage(queued("queued-handler-1", "پیام مانده در صف", "2"));
                return null;
            });
            a.findViewById(R.id.ac_chat_message_btn_back).performClick();
            ChatMessagesActivity b = tapRow("active", ALI); // reloaded while the socket is down
            // Only one row is added, onServer + 1, so the handler the server already has is not
            // shown twice. The new queued text is at the top.
            await("queued item shown", () -> count(b) == onServer + 1 && "پیام مانده در صف".equals(text(b, 0)));
            assertTrue(sending(b, 0));
            // The queue keeps only the handler the server does not know.
            await("known handler dropped", () -> db(dao -> dao.getAllRoomNotSentMessagesId(ROOM101)).equals(List.of("queued-handler-1")));
            closeScreens(); // the app is left, and started again once the server is back
        } finally {
            server.startSocket();
        }
        ChatMessagesActivity c = openChat("active", ALI);
        await("resent", () -> serverMessage(ROOM101, "queued-handler-1") != null && db(dao -> dao.getAll()).isEmpty()
                && "پیام مانده در صف".equals(text(c, 0)) && !sending(c, 0));
        // Exactly one message was added on the server, so the known handler was not sent again.
        assertEquals(onServer + 1, server.messages(ROOM101).size());
    }

    @Test
    public void messageMenuCopiesAndDeletes() throws Exception {
        ChatMessagesActivity a = openChat("active", ALI);
        await("history", () -> count(a) >= 7);
        String mine = "سلام، تب هم دارید؟";
        // The second-oldest row, which corresponds to server message 1 (the one checked after
        // deleting).
        int pos = count(a) - 2;
        assertEquals(mine, text(a, pos));
        // Tapping a row's container opens its menu, and menu() picks the item by its label.
        shownRow(a, pos).findViewById(R.id.container).performClick();
        menu("کپی");
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(mine, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("پیام در حافظه کلیپ بورد کپی شد!", toast());

        shownRow(a, pos).findViewById(R.id.container).performClick();
        menu("حذف پیام");
        // The row turns into the deleted type, and the server records deletedAt on the message.
        await("row shows deleted", () -> kind(a, pos) == TYPE_DELETED_MESSAGE_RIGHT);
        assertNotNull(server.messages(ROOM101).get(1).get("deletedAt"));
    }

    @Test
    public void readReceiptsGoBothWays() throws Exception {
        ChatMessagesActivity a = openChat("active", ALI);
        await("history", () -> count(a) >= 7);
        String doctor = server.doctorChatUserId();
        // Opening the chat adds the doctor's id to readBy on every patient message.
        await("patient messages read once shown", () -> server.messages(ROOM101).stream()
                .filter(m -> !m.get("owner").toString().contains(doctor)).allMatch(m -> m.get("readBy").toString().contains(doctor)));

        say(a, "لطفا جواب را بفرستید");
        await("sent", () -> shows(row(a, 0), R.id.read_status_icon, R.drawable.ic_check));
        // The patient's read receipt is applied only if at least one message was marked, and it
        // turns the doctor's tick into a double tick.
        assertTrue(server.markReadAsPatient(ROOM101) > 0);
        await("read by the patient", () -> shows(row(a, 0), R.id.read_status_icon, R.drawable.ic_check_double));
        assertEquals("لطفا جواب را بفرستید", text(a, 0));
    }

    @Test
    public void endingConsultationClosesRoomAndHidesInput() throws Exception {
        // A consultation starting now makes the end button available for this chat.
        String room = server.openConsultation(server.patientIds().get(2), "قلب"); // Reza's, starting now
        ChatMessagesActivity a = openChat("active", REZA);
        await("chat open", () -> shown(a, R.id.not_found_text));
        a.findViewById(R.id.btn_end_chat).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.exit_chat_note), text(confirm.getWindow().getDecorView(), R.id.cd_exit_chat_text));
        // Confirming ends the chat: the input and the end button hide, and the server marks the
        // room closed.
        confirm.findViewById(R.id.cd_exit_chat_btn_positive).performClick();
        await("input hidden", () -> a.findViewById(R.id.ac_chat_message_bottom_layout).getVisibility() == View.GONE);
        assertEquals(View.GONE, a.findViewById(R.id.btn_end_chat).getVisibility());
        assertEquals("closed", server.roomStatus(room));
    }

    /** Maryam's chat push for the room, as the server sends it; returns what its notification opens. */
    private static Intent notified(String question, String room, String status) {
        // The room id is written into both "chat" and "chat_info". The status decides whether the
        // chat opens read-only.
        String info = "{\"payload\":{\"notification\":{\"title\":\"پیام جدید\",\"body\":\"سلام\"},\"android\":{\"type\":\"chat\","
                + "\"chat\":{\"room_id\":\"" + room + "\",\"book_info\":{\"patient_temp_name\":\"مریم\",\"patient_temp_family\":\"کریمی\","
                + "\"chat_info\":{\"question_id\":\"" + question + "\",\"room_id\":\"" + room + "\",\"status\":\"" + status + "\"}}}}}}";
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("doctor@fcm.googleapis.com").addData("notification_info", info).build());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is read, so each test must post exactly one.
        return shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
    }

    @Test
    public void notificationOpensChatWithItsOwnConnection() throws Exception {
        String id = server.sendAsPatient(ROOM102, "پیام تازه بیمار");
        logIn(); // the app is not running: no Chat home, no socket
        ChatMessagesActivity a = start(notified("102", ROOM102, "active"));
        // The header shows the patient's name followed by a space.
        assertEquals(MARYAM + " ", text(a.getWindow().getDecorView(), R.id.ac_chat_messages_name));
        await("history", () -> count(a) >= 2);
        assertEquals("پیام تازه بیمار", text(a, 0));
        // Its own socket, with the doctor's token, carried the read receipt of that message.
        await("read over the chat's socket", () -> server.messages(ROOM102).stream()
                .anyMatch(m -> id.equals(m.get("id")) && m.get("readBy").toString().contains(server.doctorChatUserId())));
    }

    @Test
    public void notificationOfClosedChatOpensItReadOnly() throws Exception {
        logIn(); // the app is not running: no Chat home, no socket
        // A notification with the "closed" status opens the chat without its input area.
        ChatMessagesActivity a = start(notified("90", "64d0c0ffee00000000000090", "closed"));
        await("closed history", () -> count(a) == 3);
        assertEquals("ممنون.", text(a, 0));
        assertEquals(View.GONE, a.findViewById(R.id.ac_chat_message_bottom_layout).getVisibility());
    }

    @Test
    public void closedChatScreenNoLongerFollowsTheNetwork() throws Exception {
        ChatMessagesActivity a = openChat("active", ALI);
        await("history", () -> count(a) >= 7);
        closeScreens(); // back: the screen is destroyed
        // The screen is already destroyed, so this broadcast must not reach it. The banner stays
        // hidden.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("network_not_connected"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(a, R.id.connecting_layout));
    }
}
