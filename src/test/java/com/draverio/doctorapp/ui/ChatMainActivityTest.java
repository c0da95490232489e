/*
 * Robolectric tests of the doctor's chat home screen: its two tabs and connection banner,
 * following a moved socket server, the double-press back exit, the VPN warning, the side drawer
 * and logout. All of them run against the base class's local test server. Each test usually logs
 * in, points the app at a server address and only then builds the activity, because the activity
 * reads that address as it starts. The controller of the opened screen and a Firebase flag are the
 * only per-test state, and @After undoes both. The static helpers are public so the list and
 * network tests can drive the same home.
 */
package com.draverio.doctorapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draverio.doctorapp.AppTestBase;
import com.draverio.doctorapp.R;
import com.draverio.doctorapp.adapters.ChatQuestionsListAdapter;
import com.draverio.doctorapp.helper.GlobalClass;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.models.ChatMerva.ChatQuestion;
import com.draverio.doctorapp.models.database_model.entities.SendingMessagesQueueEntity;
import com.draverio.doctorapp.ui.activities.ChatMainActivity;
import com.draverio.doctorapp.ui.activities.LoginActivity;
import com.draverio.doctorapp.ui.activities.WebViewActivity;
import com.draverio.doctorapp.ui.fragments.ChatQuestionFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The chat home, the side drawer and logout; also the shared helpers of the home tests. */
public class ChatMainActivityTest extends AppTestBase {

    private ActivityController<? extends ChatMainActivity> home;
    /**
     * Set before Firebase is started, so teardown resets Firebase's static state even when the
     * test fails partway through.
     */
    private boolean firebaseStarted;

    @After
    public void closeHome() throws Exception {
        // Pause, stop and destroy follow the lifecycle order that the controller expects, so no
        // home screen is left running into the next test.
        if (home != null) home.pause().stop().destroy();
        if (firebaseStarted) startFirebase(false);
    }

    // ------------------------------------------------------------------ chat home

    /**
     * A network loss drops the socket and makes the server unreachable; the socket's own
     * reconnect attempts show the banner until the network is back.
     */
    @Test
    public void homeConnectsShowsTwoTabsAndBannerWhileNetworkIsAway() throws Exception {
        // openHome returns only after the socket, both lists and the drawer are up, so the
        // assertions below see a fully loaded screen.
        home = openHome();
        ChatMainActivity a = home.get();
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("خاتمه یافته", tabs.getTabAt(0).getText().toString());
        assertEquals("فعال", tabs.getTabAt(1).getText().toString());
        // The second tab, index 1, is the one selected when the screen opens.
        assertEquals(1, tabs.getSelectedTabPosition());
        View banner = a.findViewById(R.id.connecting_layout);
        TextView bannerText = a.findViewById(R.id.connecting_text);
        // While connected, the banner is INVISIBLE rather than GONE, so the wait below compares
        // against VISIBLE.
        assertEquals(View.INVISIBLE, banner.getVisibility());

        // The finally block brings the network back even if the banner never appears, so later
        // tests do not start offline against a stopped socket.
        try {
            setNetwork(false);
            waitUntil("network banner", () -> banner.getVisibility() == View.VISIBLE
                    && "در انتظار اتصال به شبکه…".equals(bannerText.getText().toString()));
        } finally {
            setNetwork(true);
        }
        // The network is only restored, and the socket is not forced to reconnect, so both
        // conditions can hold only after the socket's own retries reach the restarted server.
        waitUntil("reconnect", () -> banner.getVisibility() == View.INVISIBLE && ChatMainActivity.mSocket.connected());
    }

    /** The socket server moves (connection info names another address): the home follows it. */
    @Test
    public void homeFollowsTheSocketToItsNewAddress() throws Exception {
        home = openHome();
        ChatMainActivity a = home.get();
        // The server is restarted and the app is pointed at its new host and port before logging
        // in again, so the already open home must find the new address on its own.
        stopServer();
        startServer();
        pointAppAt(server.hostAndPort());
        logIn();
        // A patient message in the third active room can put that room at the top with a
        // new-message flag only if its events arrive over the socket joined to the new server.
        String room = server.roomIds("active").get(2);
        waitUntil("rooms joined again", () -> server.doctorJoined(room) && list(a, "active") != null
                && list(a, "active").getAdapter().getItemCount() > 0);
        server.sendAsPatient(room, "هنوز آنلاین هستید؟");
        waitUntil("events on the new socket", () -> {
            RecyclerView active = list(a, "active");
            ChatQuestion top = ((ChatQuestionsListAdapter) active.getAdapter()).getCurrentList().get(0);
            return room.equals(top.getRoomId()) && top.hasNewMessage();
        });
    }

    /** The drawer comes with the drawer info (it hangs here); back and the menu button wait for it. */
    @Test
    public void backAndMenuBeforeTheDrawerArrives() throws Exception {
        logIn();
        // Port 0 binds any free loopback port. The socket accepts connections but never answers,
        // so the drawer request hangs. Try-with-resources closes it when the test ends.
        try (ServerSocket silent = new ServerSocket(0)) {
            pointAppAt("127.0.0.1:" + silent.getLocalPort());
            home = Robolectric.buildActivity(ChatMainActivity.class).setup();
            // The menu button and back are pressed while the drawer info is still pending. Back
            // must still take the first-press path: a toast, and no finish.
            home.get().findViewById(R.id.btn_menu).performClick();
            home.get().onBackPressed();
            assertEquals("برای خروج، دکمه بازگشت را دوباره بزنید", latestToast());
            assertFalse(home.get().isFinishing());
        } finally {
            // The real server address is restored for the following tests, even if an assertion
            // above fails.
            pointAppAt(server.hostAndPort());
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        home = openHome();
        ChatMainActivity a = home.get();
        a.onBackPressed();
        assertEquals("برای خروج، دکمه بازگشت را دوباره بزنید", latestToast());
        assertFalse(a.isFinishing());
        // 2100 ms is longer than the 2 s window, so the second press counts as a new first press.
        // The third press comes 1500 ms after it, which is inside the window, so the screen
        // finishes.
        idleFor(2100);
        a.onBackPressed();
        assertFalse("the first press is forgotten after 2 s", a.isFinishing());
        idleFor(1500);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * vpn() reads the JVM's real interfaces (no tun/ppp one can be made here), so it is checked
     * against them; the warning branch is reached through a home whose detection reports a VPN.
     */
    @Test
    public void vpnWarningHoldsLoadingUntilDismissed() throws Exception {
        // The expected value repeats the detection rule: any interface that is up and has "tun" or
        // "ppp" in its name means a VPN.
        boolean expected = false;
        for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            String n = i.getName();
            if (i.isUp() && (n.contains("tun") || n.contains("ppp"))) expected = true;
        }
        // buildActivity without setup only constructs the activity, so vpn() is checked without
        // running any lifecycle.
        assertEquals(expected, Robolectric.buildActivity(ChatMainActivity.class).get().vpn());

        logIn();
        // VpnHome forces the VPN branch whatever the host's interfaces are.
        home = Robolectric.buildActivity(VpnHome.class).setup();
        // The main looper is advanced 300 ms so that the warning dialog is showing.
        idleFor(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("کاربر گرامی برای استفاده بهتر از خدمات پذیرش24 لطفا فیلترشکن خود را خاموش نمایید!",
                ((TextView) dialog.findViewById(R.id.cd_error_text)).getText().toString());
        // The logout item is missing, which shows the drawer has not been loaded while the dialog
        // is open.
        assertNull("nothing is loaded before the dialog is closed", findText(home.get().getWindow().getDecorView(), "خروج"));
        TextView ok = dialog.findViewById(R.id.cd_error_close_btn);
        assertEquals("خب", ok.getText().toString());
        ok.performClick();
        // After OK, loading goes ahead: the socket connects and the drawer gets its help item.
        waitUntil("home after the warning", () -> ChatMainActivity.mSocket != null && ChatMainActivity.mSocket.connected()
                && findText(home.get().getWindow().getDecorView(), "راهنما") != null);
        assertFalse(dialog.isShowing());
    }

    /**
     * Public and static so that Robolectric can build it by its class. Only the VPN detection is
     * overridden.
     */
    public static class VpnHome extends ChatMainActivity {
        @Override
        public boolean vpn() {
            return true;
        }
    }

    // ------------------------------------------------------------------ side drawer

    @Test
    public void drawerShowsDoctorOpensServerPageAndCopiesPushToken() throws Exception {
        // The flag is set first so that teardown stops Firebase even if the lines below throw.
        firebaseStarted = true;
        startFirebase(true);
        // The token cache entry is written with the token, an app version and the current time, so
        // the token can be taken from that cache rather than fetched over the network.
        String entry = new JSONObject().put("token", "push-token-of-this-device").put("appVersion", "323")
                .put("timestamp", System.currentTimeMillis()).toString();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .edit().putString("|T|000000000000|*", entry).commit();
        // logIn returns the session certificate, which the help page must later receive as its
        // POST body.
        String certificate = logIn();
        home = openHome();
        View decor = home.get().getWindow().getDecorView();
        assertEquals("سارا احمدی", ((TextView) decor.findViewById(R.id.doctor_name)).getText().toString());

        tap(findText(decor, "راهنما"));
        // The help item starts WebViewActivity with the server's /page/help URL and
        // "certificate=<certificate>" as postData.
        Intent page = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/page/help", page.getStringExtra("url"));
        assertEquals("certificate=" + certificate, page.getStringExtra("postData"));

        // Tapping the version row copies the push token. The copy happens asynchronously, so the
        // clipboard is polled rather than read at once.
        tap(findText(decor, "نسخه 2.0.13-sd"));
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        waitUntil("token on the clipboard", () -> clipboard.hasPrimaryClip());
        assertEquals("push-token-of-this-device", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void drawerOffersRetryWhenMenuFails() throws Exception {
        logIn();
        // A port with no listener makes the drawer request fail quickly, so the retry item
        // replaces the menu.
        pointAppAt(deadHost());
        home = Robolectric.buildActivity(ChatMainActivity.class).setup();
        View decor = home.get().getWindow().getDecorView();
        waitUntil("retry item", () -> findText(decor, "خطای دریافت اطلاعات") != null);
        assertNull(findText(decor, "راهنما"));

        // The app is pointed back at the server before tapping retry, so the second request can
        // succeed.
        pointAppAt(server.hostAndPort());
        tap(findText(decor, "خطای دریافت اطلاعات"));
        waitUntil("menu after retry", () -> findText(decor, "راهنما") != null);
    }

    // ------------------------------------------------------------------ logout

    @Test
    public void logoutClearsSessionKeepsTerminalDropsQueueClosesSocket() throws Exception {
        home = openHome();
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        String terminal = session.getTerminalId();
        SendingMessagesQueueEntity queued = new SendingMessagesQueueEntity();
        queued.setMessageId("handler-1");
        queued.setMessageText("unsent");
        queued.setRoomId(server.roomIds("active").get(0));
        queued.setTimestamp("1");
        // Room rejects queries on the main thread, so the insert runs on a worker thread.
        onDbThread(() -> queueDb().insertMessage(queued));
        assertEquals(1, queueSize());

        tap(findText(home.get().getWindow().getDecorView(), "خروج"));
        assertEquals("شما با موفقیت از حساب کاربری خود خارج شدید!", latestToast());
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.get().isFinishing());
        // Logout empties the certificate to "", clears the login flag and the user, and keeps the
        // terminal id.
        assertEquals("", session.getCertificate());
        assertFalse(session.isLogin());
        assertNull(session.getUser());
        assertEquals(terminal, session.getTerminalId());
        // The queue is emptied asynchronously, so it is polled rather than read once.
        waitUntil("queue emptied", () -> queueSize() == 0);
        // One second of main-looper time passes before the socket is checked, so the disconnect
        // has run.
        idleFor(1000);
        assertFalse(ChatMainActivity.mSocket.connected());
    }

    // ------------------------------------------------------------------ helpers (also used by the list and network tests)

    /** Logs in (unless already) and opens Chat home; returns once the socket, both lists and the drawer are up. */
    public static ActivityController<ChatMainActivity> openHome() {
        try {
            // logIn is reached only when no session exists, so repeated calls in one test do not
            // log in twice. Its checked exception becomes an AssertionError so callers need no
            // throws clause.
            if (!new SessionManager(RuntimeEnvironment.getApplication()).isLogin()) logIn();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // setup() runs create, start, resume and makes the activity visible before the wait below.
        ActivityController<ChatMainActivity> c = Robolectric.buildActivity(ChatMainActivity.class).setup();
        waitUntil("chat home", () -> ChatMainActivity.mSocket != null && ChatMainActivity.mSocket.connected()
                && list(c.get(), "active") != null && list(c.get(), "closed") != null
                && findText(c.get().getWindow().getDecorView(), "خروج") != null);
        return c;
    }

    /** The list of the "active" or "closed" tab (null until it has its adapter). */
    public static RecyclerView list(ChatMainActivity a, String type) {
        RecyclerView found = null;
        // Each tab fragment carries its "active" or "closed" type in its arguments. Fragments
        // without a view, or whose list has no adapter yet, are skipped. If several match, the
        // last one wins.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatQuestionFragment && f.getView() != null && type.equals(f.getArguments().getString("type"))) {
                RecyclerView r = f.getView().findViewById(R.id.chats_recyclerview);
                if (r.getAdapter() != null) found = r;
            }
        }
        return found;
    }

    public static TextView findText(View root, String text) {
        // A depth-first search in child order that matches the whole text exactly and returns the
        // first hit, or null if nothing matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** A tap on the row or item holding this view (the nearest clickable ancestor). */
    public static void tap(View v) {
        assertNotNull(v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device's network down or up: the system's connectivity state, the socket server (its
     * clients drop) and the HTTP API (unreachable while down).
     */
    public static void setNetwork(boolean up) throws IOException {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected or disconnected Wi-Fi NetworkInfo becomes the active network of the shadow
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Going up restores the API address before the socket server restarts. Going down points
        // the API at a dead port and stops the socket, so clients drop and HTTP calls fail.
        if (up) {
            pointAppAt(server.hostAndPort());
            server.startSocket();
        } else {
            pointAppAt(deadHost());
            server.stopSocket();
        }
    }

    /** A loopback address nothing listens on. */
    static String deadHost() throws IOException {
        // The port is taken from a socket bound to port 0 and closed on return, so no listener
        // remains on it.
        try (ServerSocket s = new ServerSocket(0)) {
            return "127.0.0.1:" + s.getLocalPort();
        }
    }

    public static void idleFor(long millis) {
        // The paused main looper's clock is advanced, running every task that falls due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String latestToast() {
        // The app's toasts use a custom view, so the message is read from its text_in_my_toast
        // view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_in_my_toast)).getText().toString();
    }

    private static com.draverio.doctorapp.models.database_model.dao.SendingMessagesQueueDAO queueDb() {
        return ((GlobalClass) RuntimeEnvironment.getApplication()).getDb().sendingMessagesQueueDAO();
    }

    private static int queueSize() {
        // The AtomicReference carries the list out of the worker thread. join() makes that value
        // visible here.
        AtomicReference<List<SendingMessagesQueueEntity>> all = new AtomicReference<>();
        onDbThread(() -> all.set(queueDb().getAll()));
        return all.get().size();
    }

    /** Room refuses the main thread. */
    private static void onDbThread(Runnable r) {
        // Waits at most 10 s. If the worker is still running after that, the caller continues.
        Thread t = new Thread(r);
        t.start();
        try {
            t.join(10000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Firebase for this test's application (no provider starts it under the host), or stopped
     * again; its token cache is static and is dropped either way. A device that already holds its
     * push token has it in that cache, which getToken() answers from without network.
     */
    private static void startFirebase(boolean start) throws Exception {
        // Existing FirebaseApp instances are cleared, and FirebaseMessaging's static "store" field
        // is set to null by reflection, so no cached token survives into the next test. A new app
        // is initialized only when start is true.
        FirebaseApp.clearInstancesForTest();
        Field store = FirebaseMessaging.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        if (start) FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }
}
