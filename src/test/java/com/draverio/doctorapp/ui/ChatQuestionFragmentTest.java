package com.draverio.doctorapp.ui;

import static com.draverio.doctorapp.ui.ChatMainActivityTest.idleFor;
import static com.draverio.doctorapp.ui.ChatMainActivityTest.list;
import static com.draverio.doctorapp.ui.ChatMainActivityTest.openHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.draverio.doctorapp.AppTestBase;
import com.draverio.doctorapp.R;
import com.draverio.doctorapp.adapters.ChatQuestionsListAdapter;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.models.ChatMerva.ChatQuestion;
import com.draverio.doctorapp.rest.ChatApiClient;
import com.draverio.doctorapp.rest.ChatApiInterface;
import com.draverio.doctorapp.ui.activities.ChatMainActivity;
import com.draverio.doctorapp.ui.activities.ChatMessagesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Jobs 8 (consultation lists) and 9 (live list updates). */
public class ChatQuestionFragmentTest extends AppTestBase {

    private static final String ALI = "64d0c0ffee00000000000101", MARYAM = "64d0c0ffee00000000000102", REZA = "64d0c0ffee00000000000103";

    private ActivityController<ChatMainActivity> home;

    /** Each test starts from the seed (they open and end consultations). */
    @Before
    public void freshServer() throws Exception {
        stopServer();
        startServer();
        pointAppAt(server.hostAndPort());
    }

    @After
    public void closeHome() {
        if (home != null) home.pause().stop().destroy();
    }

    @Test
    public void listsBothTabsMarksUnreadRoomsAndOpensAChat() {
        home = openHome();
        RecyclerView active = list(home.get(), "active"), closed = list(home.get(), "closed");
        waitUntil("unread marks", () -> item(active, 0).hasNewMessage() && item(active, 2).hasNewMessage());
        assertEquals(List.of(ALI, REZA, MARYAM), roomIds(active));
        assertFalse("no unread messages in 103", item(active, 1).hasNewMessage());
        assertEquals("علی رضایی ", text(active, 0, R.id.item_chat_question_name));
        assertEquals("بیمار: جواب آزمایش را فرستادم.", text(active, 0, R.id.item_chat_question_last_message_text));
        assertEquals(View.VISIBLE, row(active, 0).findViewById(R.id.alert_text).getVisibility());
        assertEquals(View.GONE, row(active, 1).findViewById(R.id.alert_text).getVisibility());
        assertEquals(server.roomIds("closed"), roomIds(closed));
        assertEquals("پزشک: استراحت کنید و آب زیاد بنوشید.", text(closed, 1, R.id.item_chat_question_last_message_text));

        row(active, 0).performClick();
        Intent chat = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ChatMessagesActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ALI, chat.getStringExtra("room_id"));
        assertEquals("101", chat.getStringExtra("question_id"));
        assertEquals("علی رضایی ", chat.getStringExtra("patient_full_name"));
        assertEquals("active", chat.getStringExtra("type"));
        assertEquals(Long.parseLong(item(active, 0).getShowBtnEnd()), chat.getLongExtra("created_at", 0));
        idleFor(100);
        assertEquals("the mark is cleared once opened", View.GONE, row(active, 0).findViewById(R.id.alert_text).getVisibility());
    }

    @Test
    public void pagesTenAtATimeAndPullToRefreshStartsOver() throws Exception {
        openConsultations(9);
        home = openHome();
        RecyclerView active = list(home.get(), "active");
        assertEquals(10, active.getAdapter().getItemCount());

        active.scrollToPosition(9);
        idleFor(100);
        assertEquals("a loading row while page 2 comes", null, item(active, 10));
        waitWithClock("page 2", () -> roomIds(active).equals(server.roomIds("active")));

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) active.getParent();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil("refreshed", () -> !swipe.isRefreshing() && list(home.get(), "active").getAdapter().getItemCount() == 10);
        assertEquals(server.roomIds("active").subList(0, 10), roomIds(list(home.get(), "active")));
    }

    /** 8 more consultations: page 1 lists 8 new, 101 and 103; 102 is not listed yet. */
    @Test
    public void socketEventsAddMoveFetchAndArchiveRooms() throws Exception {
        openConsultations(8);
        home = openHome();
        RecyclerView active = list(home.get(), "active"), closed = list(home.get(), "closed");
        assertFalse(roomIds(active).contains(MARYAM));
        waitUntil("rooms joined", () -> server.doctorJoined(MARYAM) && server.doctorJoined(ALI));

        server.sendAsPatient(MARYAM, "دکتر، جواب را دیدید؟");
        waitUntil("102 fetched to the top", () -> MARYAM.equals(item(active, 0).getRoomId()) && item(active, 0).hasNewMessage());
        assertEquals(11, active.getAdapter().getItemCount());
        idleFor(100);
        assertEquals("مریم کریمی ", text(active, 0, R.id.item_chat_question_name));
        assertEquals(View.VISIBLE, row(active, 0).findViewById(R.id.alert_text).getVisibility());

        server.sendAsPatient(ALI, "سلام دوباره");
        waitUntil("101 moved to the top", () -> ALI.equals(item(active, 0).getRoomId()) && item(active, 0).hasNewMessage());
        assertEquals(List.of(ALI, MARYAM), roomIds(active).subList(0, 2));
        assertEquals(11, active.getAdapter().getItemCount());

        String opened = server.openConsultation(server.patientIds().get(2), "قلب");
        waitUntil("rooms:new", () -> opened.equals(item(active, 0).getRoomId()) && item(active, 0).isNewRoom());
        assertEquals(12, active.getAdapter().getItemCount());

        ChatApiClient.getClient(false).create(ChatApiInterface.class)
                .endChat(new SessionManager(RuntimeEnvironment.getApplication()).getCertificate(), server.questionId(REZA)).execute();
        waitUntil("rooms:archive", () -> !roomIds(active).contains(REZA)
                && REZA.equals(item(list(home.get(), "closed"), 0).getRoomId()));
        assertEquals(11, active.getAdapter().getItemCount());
        assertEquals(3, list(home.get(), "closed").getAdapter().getItemCount());
    }

    // ------------------------------------------------------------------ helpers

    /** Waits while the clock runs (the list shows a page 1 s after it arrives). */
    private static void waitWithClock(String what, java.util.function.BooleanSupplier condition) {
        waitUntil(what, () -> {
            idleFor(100);
            return condition.getAsBoolean();
        });
    }

    private static void openConsultations(int n) {
        for (int i = 0; i < n; i++) server.openConsultation(server.patientIds().get(i % 3), "عمومی");
    }

    private static ChatQuestion item(RecyclerView list, int position) {
        return ((ChatQuestionsListAdapter) list.getAdapter()).getCurrentList().get(position);
    }

    private static List<String> roomIds(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        for (ChatQuestion q : ((ChatQuestionsListAdapter) list.getAdapter()).getCurrentList()) ids.add(q == null ? null : q.getRoomId());
        return ids;
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idleFor(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }
}
