package com.draverio.doctorapp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draverio.doctorapp.AppTestBase;
import com.draverio.doctorapp.R;
import com.draverio.doctorapp.helper.*;
import com.draverio.doctorapp.models.database_model.dao.SendingMessagesQueueDAO;
import com.draverio.doctorapp.rest.*;
import com.draverio.doctorapp.ui.activities.*;
import com.draverio.doctorapp.ui.fragments.ChatQuestionFragment;
import com.skydoves.powermenu.PowerMenuItem;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.function.*;

/** Shared by the chat screen tests: a real login, Chat home, a tap on a consultation, readers of the screen. */
public abstract class ChatScreenBase extends AppTestBase {

    static final String ROOM101 = "64d0c0ffee00000000000101", ROOM102 = "64d0c0ffee00000000000102";
    /** Seed patients: 101 and 91 are Ali's, 102 and 90 Maryam's, 103 Reza's. */
    static final String ALI = "علی رضایی", MARYAM = "مریم کریمی", REZA = "رضا محمدی";

    protected ActivityController<ChatMainActivity> home;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** Logs in, opens Chat home and taps the patient's consultation in the tab. */
    protected ChatMessagesActivity openChat(String tab, String patient) throws Exception {
        logIn();
        opened.add(home = Robolectric.buildActivity(ChatMainActivity.class).setup());
        return tapRow(tab, patient);
    }

    /** Scrolls the tab's list to the first row naming the patient and taps it; starts what it asks for. */
    protected ChatMessagesActivity tapRow(String tab, String patient) {
        View[] row = new View[1];
        await(tab + " row of " + patient, () -> {
            for (Fragment f : home.get().getSupportFragmentManager().getFragments()) {
                if (!(f instanceof ChatQuestionFragment) || !tab.equals(f.requireArguments().getString("type")) || f.getView() == null) continue;
                RecyclerView rv = f.getView().findViewById(R.id.chats_recyclerview);
                for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
                    rv.scrollToPosition(i);
                    shadowOf(Looper.getMainLooper()).idle();
                    RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
                    if (h != null && ((TextView) h.itemView.findViewById(R.id.item_chat_question_name)).getText().toString().contains(patient)) {
                        row[0] = h.itemView;
                        return true;
                    }
                }
            }
            return false;
        });
        row[0].findViewById(R.id.root).performClick();
        return start(shadowOf(home.get()).getNextStartedActivity());
    }

    protected ChatMessagesActivity start(Intent intent) {
        opened.add(Robolectric.buildActivity(ChatMessagesActivity.class, intent).setup());
        return (ChatMessagesActivity) opened.get(opened.size() - 1).get();
    }

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider keeps resolved roots in a static map; Robolectric gives each test new folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Leaves the chats by back and closes the app. */
    @After
    public void closeScreens() throws Exception {
        for (ActivityController<? extends Activity> c : opened) {
            if (c.get() instanceof ChatMessagesActivity && !c.get().isFinishing()) c.get().onBackPressed();
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        opened.clear();
    }

    /** Runs the main looper (advancing its clock) until the condition holds; fails after 20 s. */
    protected static void await(String what, BooleanSupplier condition) {
        wait(what, condition, true);
    }

    /** The same without running the main looper, for background work. */
    protected static void poll(String what, BooleanSupplier condition) {
        wait(what, condition, false);
    }

    private static void wait(String what, BooleanSupplier condition, boolean runLooper) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            if (runLooper) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("timed out waiting for " + what);
            LockSupport.parkNanos(20_000_000);
        }
    }

    protected static RecyclerView list(Activity a) {
        return a.findViewById(R.id.ac_chat_message_recyclerview);
    }

    protected static int count(Activity a) {
        return list(a).getAdapter() == null ? 0 : list(a).getAdapter().getItemCount();
    }

    protected static int kind(Activity a, int position) {
        return list(a).getAdapter().getItemViewType(position);
    }

    /** The row at a position as the list draws it (0 is the newest, at the bottom); reading it runs nothing else. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static View row(Activity a, int position) {
        RecyclerView.Adapter ad = list(a).getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(list(a), ad.getItemViewType(position));
        ad.bindViewHolder(h, position);
        return h.itemView;
    }

    /** The row on screen, scrolled into view, for taps. */
    protected static View shownRow(Activity a, int position) {
        list(a).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int position) {
        return text(row(a, position), R.id.chat_text);
    }

    protected static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** True when the image view shows the drawable resource. */
    protected static boolean shows(View view, int imageViewId, int drawableId) {
        Drawable d = ((ImageView) view.findViewById(imageViewId)).getDrawable();
        return d != null && d.getConstantState() == ResourcesCompat.getDrawable(view.getResources(), drawableId, null).getConstantState();
    }

    protected static String toast() {
        return text(ShadowToast.getLatestToast().getView(), R.id.text_in_my_toast);
    }

    /** Taps the item of the open PowerMenu with this title. */
    protected static void menu(String title) {
        await("menu item " + title, () -> {
            PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ListView lv = w == null ? null : w.getContentView().findViewById(R.id.power_menu_listView);
            for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) {
                if (title.contentEquals(((PowerMenuItem) lv.getAdapter().getItem(i)).getTitle())) {
                    return lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                }
            }
            return false;
        });
    }

    /** Types the text and taps send. */
    protected static void say(Activity a, String message) {
        ((TextView) a.findViewById(R.id.ac_chat_message_editText)).setText(message);
        a.findViewById(R.id.ac_chat_message_btn_send).performClick();
    }

    /** A query on the app's Room database, off the main thread (Room refuses it there). */
    protected static <T> T db(Function<SendingMessagesQueueDAO, T> query) {
        GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();
        return CompletableFuture.supplyAsync(() -> query.apply(app.getDb().sendingMessagesQueueDAO())).join();
    }

    /** The stand-in's message of the room with this handler, or null. */
    protected static Map<String, Object> serverMessage(String room, String handler) {
        for (Map<String, Object> m : server.messages(room)) if (handler.equals(m.get("handler"))) return m;
        return null;
    }

    /** The newest message the stand-in holds for the room. */
    protected static Map<String, Object> lastOnServer(String room) {
        List<Map<String, Object>> all = server.messages(room);
        return all.get(all.size() - 1);
    }
}
