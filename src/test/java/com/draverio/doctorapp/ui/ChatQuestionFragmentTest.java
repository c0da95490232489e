/*
 * Robolectric tests of the Chat home screen's "active" and "closed" consultation lists, run
 * against a local test server held by the base class. Each test restarts that server from its seed
 * data, opens the home activity and reads each list through its adapter's current list. The tests
 * cover paging in tens, pull-to-refresh, socket events that add, move, fetch and archive rooms,
 * row recycling, and when list handlers go onto the shared static socket. The helpers wait on
 * conditions while running the main looper, and fire the refresh listener directly. Rows are
 * scrolled into view before reading because a position that is not laid out has no view holder.
 */
package com.draverio.doctorapp.ui;

import static com.draverio.doctorapp.ui.ChatMainActivityTest.idleFor;
import static com.draverio.doctorapp.ui.ChatMainActivityTest.list;
import static com.draverio.doctorapp.ui.ChatMainActivityTest.openHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.draverio.doctorapp.AppTestBase;
import com.draverio.doctorapp.R;
import com.draverio.doctorapp.adapters.ChatQuestionsListAdapter;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.models.ChatMerva.ChatQuestion;
import com.draverio.doctorapp.parsers.GetQuestionParser;
import com.draverio.doctorapp.rest.ChatApiClient;
import com.draverio.doctorapp.rest.ChatApiInterface;
import com.draverio.doctorapp.ui.activities.ChatMainActivity;
import com.draverio.doctorapp.ui.activities.ChatMessagesActivity;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The consultation lists and their live updates. */
public class ChatQuestionFragmentTest extends AppTestBase {

    /**
     * The seed's three active rooms, whose question ids are 101, 102 and 103 in this order.
     */
    private static final String ALI_ROOM = "64d0c0ffee00000000000101", MARYAM_ROOM = "64d0c0ffee00000000000102", REZA_ROOM = "64d0c0ffee00000000000103";

    /**
     * Set by each test; the teardown closes it only when set.
     */
    private ActivityController<ChatMainActivity> home;

    /** Each test starts from the seed (they open and end consultations). */
    @Before
    public void freshServer() throws Exception {
        // The server is restarted because tests open and end consultations, so each test sees only
        // the seed rooms; the app is then pointed at the server's current host and port.
        stopServer();
        startServer();
        pointAppAt(server.hostAndPort());
    }

    @After
    public void closeHome() {
        // The controller runs the lifecycle in order (pause, stop, destroy) so the home's lists
        // leave the socket before the next test.
        if (home != null) home.pause().stop().destroy();
    }

    @Test
    public void listsBothTabsMarksUnreadRoomsAndOpensAChat() {
        home = openHome();
        RecyclerView active = list(home.get(), "active"), closed = list(home.get(), "closed");
        // Unread marks come in after the rows, so the test waits for them before checking the
        // order 101, 103, 102.
        waitUntil("unread marks", () -> item(active, 0).hasNewMessage() && item(active, 2).hasNewMessage());
        assertEquals(List.of(ALI_ROOM, REZA_ROOM, MARYAM_ROOM), roomIds(active));
        assertFalse("no unread messages in 103", item(active, 1).hasNewMessage());
        assertEquals("علی رضایی ", text(active, 0, R.id.item_chat_question_name));
        assertEquals("بیمار: جواب آزمایش را فرستادم.", text(active, 0, R.id.item_chat_question_last_message_text));
        // The alert_text view is the unread mark: shown for 101, gone for 103.
        assertEquals(View.VISIBLE, row(active, 0).findViewById(R.id.alert_text).getVisibility());
        assertEquals(View.GONE, row(active, 1).findViewById(R.id.alert_text).getVisibility());
        // The closed tab keeps the server's own order.
        assertEquals(server.roomIds("closed"), roomIds(closed));
        assertEquals("پزشک: استراحت کنید و آب زیاد بنوشید.", text(closed, 1, R.id.item_chat_question_last_message_text));

        // A tap starts the chat screen with the room's ids, name, tab type and a created_at long
        // taken from getShowBtnEnd.
        row(active, 0).performClick();
        Intent chat = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ChatMessagesActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ALI_ROOM, chat.getStringExtra("room_id"));
        assertEquals("101", chat.getStringExtra("question_id"));
        assertEquals("علی رضایی ", chat.getStringExtra("patient_full_name"));
        assertEquals("active", chat.getStringExtra("type"));
        assertEquals(Long.parseLong(item(active, 0).getShowBtnEnd()), chat.getLongExtra("created_at", 0));
        // The home clears the mark only after the chat has been started, so the looper runs 100 ms
        // before the check.
        idleFor(100);
        assertEquals("the mark is cleared once opened", View.GONE, row(active, 0).findViewById(R.id.alert_text).getVisibility());
    }

    @Test
    public void pagesTenAtATimeAndPullToRefreshStartsOver() throws Exception {
        // With the 3 seed rooms this makes 12 active rooms, so page 1 fills 10 rows and page 2 has
        // 2 left.
        openConsultations(9);
        home = openHome();
        RecyclerView active = list(home.get(), "active");
        assertEquals(10, active.getAdapter().getItemCount());

        // Reaching the last row asks for page 2; position 10 holds a null question, which the list
        // draws as the loading row.
        active.scrollToPosition(9);
        idleFor(100);
        assertEquals("a loading row while page 2 comes", null, item(active, 10));
        // When page 2 is shown, the list equals all 12 rooms in the server's order and the loading
        // row is gone.
        waitWithClock("page 2", () -> roomIds(active).equals(server.roomIds("active")));

        // Refreshing drops page 2 and lists only the first ten again.
        SwipeRefreshLayout swipe = pull(active);
        waitUntil("refreshed", () -> !swipe.isRefreshing() && list(home.get(), "active").getAdapter().getItemCount() == 10);
        assertEquals(server.roomIds("active").subList(0, 10), roomIds(list(home.get(), "active")));
    }

    /** 8 more consultations: page 1 lists 8 new, 101 and 103; 102 is not listed yet. */
    @Test
    public void socketEventsAddMoveFetchAndArchiveRooms() throws Exception {
        // With the seed this gives 11 active rooms, one more than page 1 can hold.
        openConsultations(8);
        home = openHome();
        RecyclerView active = list(home.get(), "active"), closed = list(home.get(), "closed");
        assertFalse(roomIds(active).contains(MARYAM_ROOM));
        // Patient messages reach the app only through rooms the doctor has joined, so both rooms
        // must be joined before sending.
        waitUntil("rooms joined", () -> server.doctorJoined(MARYAM_ROOM) && server.doctorJoined(ALI_ROOM));

        // A message in room 102, which is not listed, makes the list fetch it and put it on top,
        // so the count goes from 10 to 11.
        server.sendAsPatient(MARYAM_ROOM, "دکتر، جواب را دیدید؟");
        waitUntil("102 fetched to the top", () -> MARYAM_ROOM.equals(item(active, 0).getRoomId()) && item(active, 0).hasNewMessage());
        assertEquals(11, active.getAdapter().getItemCount());
        idleFor(100);
        assertEquals("مریم کریمی ", text(active, 0, R.id.item_chat_question_name));
        assertEquals(View.VISIBLE, row(active, 0).findViewById(R.id.alert_text).getVisibility());

        // A message in 101, which is already listed, only moves it, so the count stays at 11.
        server.sendAsPatient(ALI_ROOM, "سلام دوباره");
        waitUntil("101 moved to the top", () -> ALI_ROOM.equals(item(active, 0).getRoomId()) && item(active, 0).hasNewMessage());
        assertEquals(List.of(ALI_ROOM, MARYAM_ROOM), roomIds(active).subList(0, 2));
        assertEquals(11, active.getAdapter().getItemCount());

        // A new consultation for the third patient comes in as rooms:new and sits on top flagged
        // as a new room, so there are 12 rows.
        String opened = server.openConsultation(server.patientIds().get(2), "قلب");
        waitUntil("rooms:new", () -> opened.equals(item(active, 0).getRoomId()) && item(active, 0).isNewRoom());
        assertEquals(12, active.getAdapter().getItemCount());

        // 103 is ended through the app's own REST client with the session certificate; the archive
        // event takes it out of active (12 to 11) and puts it on top of closed (2 to 3).
        ChatApiClient.getClient(false).create(ChatApiInterface.class)
                .endChat(new SessionManager(RuntimeEnvironment.getApplication()).getCertificate(), server.questionId(REZA_ROOM)).execute();
        waitUntil("rooms:archive", () -> !roomIds(active).contains(REZA_ROOM)
                && REZA_ROOM.equals(item(list(home.get(), "closed"), 0).getRoomId()));
        assertEquals(11, active.getAdapter().getItemCount());
        assertEquals(3, list(home.get(), "closed").getAdapter().getItemCount());
    }

    /** 9 more consultations: page 1 lists 9 new and 101, page 2 holds 103 and 102. */
    @Test
    public void loadingRowGoesWhenAPageFailsOrIsOvertakenByARefresh() throws Exception {
        // 12 active rooms again, so 103 and 102 only come with page 2.
        openConsultations(9);
        home = openHome();
        RecyclerView active = list(home.get(), "active");
        active.scrollToPosition(9);
        idleFor(100);
        assertEquals("a loading row while page 2 comes", null, item(active, 10));
        // 101 is moved while page 2 is still loading; the count of 12 and the absence of a null
        // then show that page 2 neither duplicated 101 nor left its loading row.
        server.sendAsPatient(ALI_ROOM, "سلام دوباره");
        waitUntil("101 moved to the top while page 2 loads", () -> ALI_ROOM.equals(item(active, 0).getRoomId()) && item(active, 0).hasNewMessage());
        waitWithClock("page 2", () -> active.getAdapter().getItemCount() == 12 && !roomIds(active).contains(null));

        // The toast count is taken first, so a toast shown by the failed page can be told apart
        // from earlier ones.
        int toasts = ShadowToast.shownToastCount();
        // On a host that cannot be reached, the request for page 3 fails.
        pointAppAt(ChatMainActivityTest.deadHost());
        active.scrollToPosition(11);
        waitWithClock("page 3 failed", () -> ShadowToast.shownToastCount() > toasts);
        // A failed page removes its loading row and adds nothing, so 12 rows remain.
        assertEquals("the loading row is gone", 12, active.getAdapter().getItemCount());
        assertFalse(roomIds(active).contains(null));
        pointAppAt(server.hostAndPort());

        // After a refresh, paging must start over: scrolling to row 9 shows a loading row again.
        refresh(active);
        active.scrollToPosition(9);
        idleFor(100);
        assertEquals("paging again after the refresh", null, item(active, 10));
        // Page 2's call has been answered and its reply posted before the second refresh. The 1100
        // ms covers the 1 s delay before a page is shown, and the list is still only the refresh's
        // ten.
        waitUntil("page 2 answered", () -> noCallRunning(ChatApiClient.getClient(false)));
        shadowOf(Looper.getMainLooper()).idle();
        refresh(active);
        idleFor(1100);
        assertEquals("the page answered before the refresh stays out of the new list",
                server.roomIds("active").subList(0, 10), roomIds(active));
    }

    /** Rows are recycled: a row bound again shows its new question only. */
    @Test
    public void recycledRowShowsOnlyItsOwnQuestionAndRowsSwap() throws Exception {
        home = openHome();
        RecyclerView active = list(home.get(), "active");
        ChatQuestionsListAdapter shown = (ChatQuestionsListAdapter) active.getAdapter();
        // A question parsed from only an id and a room id, so it has no booking, patient name or
        // date.
        ChatQuestion unbooked = new GetQuestionParser(new JSONObject().put("id", "104").put("room_id", "r104")).parseJsonObject();
        List<String> opened = new ArrayList<>();
        // A separate adapter whose click callback records the patient name it passes on.
        ChatQuestionsListAdapter adapter = new ChatQuestionsListAdapter(home.get(), (id, room, name, avatar, end) -> opened.add(name));
        adapter.submitList(List.of(shown.getCurrentList().get(0), shown.getCurrentList().get(1), unbooked));

        // One holder is bound to row 0 and then row 1, so anything row 1 does not set would still
        // show row 0's data.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(active, ChatQuestionsListAdapter.TYPE_QUESTION_ITEM);
        View row = holder.itemView;
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        assertEquals("رضا محمدی ", ((TextView) row.findViewById(R.id.item_chat_question_name)).getText().toString());
        assertEquals("103 has no messages", "", ((TextView) row.findViewById(R.id.item_chat_question_last_message_text)).getText().toString());
        Drawable photo = ((ImageView) row.findViewById(R.id.item_chat_question_img)).getDrawable();
        // The drawables are compared by constant state, which matches when both come from the
        // placeholder resource.
        assertTrue("103 has no photo", photo != null && photo.getConstantState()
                == ResourcesCompat.getDrawable(home.get().getResources(), R.drawable.placeholder_chat_image, null).getConstantState());
        // Binding the unbooked question clears the name and date left by 103 instead of keeping
        // them.
        adapter.bindViewHolder(holder, 2);
        assertEquals("", ((TextView) row.findViewById(R.id.item_chat_question_name)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.item_chat_question_date_text)).getText().toString());
        // Both the reused and the new holder must report an empty name, so the list records
        // exactly two empty strings.
        row.findViewById(R.id.root).performClick();
        RecyclerView.ViewHolder fresh = adapter.createViewHolder(active, ChatQuestionsListAdapter.TYPE_QUESTION_ITEM);
        adapter.bindViewHolder(fresh, 2);
        fresh.itemView.findViewById(R.id.root).performClick();
        assertEquals("no booking, no name", List.of("", ""), opened);

        // swapItem on the shown adapter exchanges the first two rows; the test waits because the
        // list updates later.
        shown.swapItem(0, 1);
        waitUntil("rows swapped", () -> roomIds(active).subList(0, 2).equals(List.of(REZA_ROOM, ALI_ROOM)));
    }

    /**
     * The lists' handlers need the lists: run task by task, no list has a handler on the socket
     * before its list is there (the rooms are joined first).
     */
    @Test
    public void socketHandlersComeWithTheList() throws Exception {
        // The home is built directly here, so the test logs in itself.
        logIn();
        // The first connection info hangs (setup runs the looper on its own); the network's
        // return asks again, and from there the looper runs task by task.
        try (ServerSocket silent = new ServerSocket(0)) {
            // A local socket that never answers, so the app's first request for connection info
            // hangs.
            pointAppAt("127.0.0.1:" + silent.getLocalPort());
            home = Robolectric.buildActivity(ChatMainActivity.class).setup();
            pointAppAt(server.hostAndPort());
            // With the app pointed back at the server, this broadcast makes the home ask for
            // connection info again.
            LocalBroadcastManager.getInstance(home.get()).sendBroadcast(new Intent("network_connected"));
            // A wall-clock limit, as the loop runs single tasks and does not advance the looper's
            // clock.
            long end = System.currentTimeMillis() + 15000;
            while (list(home.get(), "active") == null || list(home.get(), "closed") == null) {
                assertTrue("lists in time", System.currentTimeMillis() < end);
                // When the looper is idle, the sleep lets background replies post their tasks;
                // otherwise exactly one task runs, so the check below runs between any two tasks.
                if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
                else shadowOf(Looper.getMainLooper()).runOneTask();
                // At every step the handlers for rooms:new must not outnumber the lists already
                // shown; the socket may still be null.
                int lists = (list(home.get(), "active") == null ? 0 : 1) + (list(home.get(), "closed") == null ? 0 : 1);
                assertTrue("a handler before its list", ChatMainActivity.mSocket == null
                        || ChatMainActivity.mSocket.listeners("rooms:new").size() <= lists);
            }
            // At the end there is one handler for each of the two lists.
            assertEquals(2, ChatMainActivity.mSocket.listeners("rooms:new").size());
        }
    }

    /** A new home (the old one closed while its list was refreshing) has the only handlers of the lists on the socket. */
    @Test
    public void closedHomeLeavesNoListHandlersOnTheSocket() throws Exception {
        home = openHome();
        // Counts from a freshly opened home, taken as the expected number of list handlers.
        int roomsNew = ChatMainActivity.mSocket.listeners("rooms:new").size();
        int unread = ChatMainActivity.mSocket.listeners("rooms-c:unread").size();
        // The refresh is left in flight and the home is destroyed before it answers.
        pull(list(home.get(), "active"));
        home.pause().stop().destroy();
        home = openHome();
        // The test waits until the new home has registered and the old refresh's call has ended,
        // so a late answer has already been handled.
        waitUntil("the new lists listen and the old list's answer is in", () -> ChatMainActivity.mSocket.listeners("rooms:new").size() >= roomsNew
                && noCallRunning(ChatApiClient.getClient(false)));
        // Equal counts show that the old list's answer added no handler.
        idleFor(50);
        assertEquals(roomsNew, ChatMainActivity.mSocket.listeners("rooms:new").size());
        assertEquals(unread, ChatMainActivity.mSocket.listeners("rooms-c:unread").size());
    }

    // ------------------------------------------------------------------ helpers

    /** Waits while the clock runs (the list shows a page 1 s after it arrives). */
    private static void waitWithClock(String what, java.util.function.BooleanSupplier condition) {
        // Each check first runs 100 ms of looper clock, so delayed page posts can land.
        waitUntil(what, () -> {
            idleFor(100);
            return condition.getAsBoolean();
        });
    }

    /** A pull to refresh, and its list. */
    private void refresh(RecyclerView active) throws Exception {
        SwipeRefreshLayout swipe = pull(active);
        // Done when the spinner has stopped and the list is back to its first page of ten rows.
        waitUntil("refreshed", () -> !swipe.isRefreshing() && active.getAdapter().getItemCount() == 10);
    }

    /** A pull to refresh; its list is on its way. */
    private static SwipeRefreshLayout pull(RecyclerView active) throws Exception {
        // The list's parent is the SwipeRefreshLayout, and its listener is read from the private
        // field by reflection.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) active.getParent();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // setRefreshing does not call the listener, so onRefresh is called by hand to act as a
        // pull gesture.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    private static void openConsultations(int n) {
        // Patients are taken in turn by i % 3: for 8 consultations, patients 0,1,2,0,1,2,0,1.
        for (int i = 0; i < n; i++) server.openConsultation(server.patientIds().get(i % 3), "عمومی");
    }

    private static ChatQuestion item(RecyclerView list, int position) {
        // A null result is the loading row.
        return ((ChatQuestionsListAdapter) list.getAdapter()).getCurrentList().get(position);
    }

    private static List<String> roomIds(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        // Nulls are kept, so a loading row shows up as a null id.
        for (ChatQuestion q : ((ChatQuestionsListAdapter) list.getAdapter()).getCurrentList()) ids.add(q == null ? null : q.getRoomId());
        return ids;
    }

    private static View row(RecyclerView list, int position) {
        // The row is scrolled into view and the looper runs 50 ms so it has a view holder; without
        // this, findViewHolderForAdapterPosition returns null off screen.
        list.scrollToPosition(position);
        idleFor(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }
}
