/*
 * Starts SplashScreenActivity under Robolectric and follows it to its next screen. The tests cover
 * registering a terminal id, choosing login or chat home by stored certificate, sending a push
 * token that arrives late, showing the error layout when the server cannot be reached, letting a
 * test build pick its server, and choosing update dialogs by the server's usable and last
 * versions. runLooperUntil moves the main looper's clock on in 100 ms steps while it polls, so
 * timed splash work finishes, and nextActivity and waitForDialog build on it.
 * Statics.isTestVersion is static and is reset after each test.
 */
package com.draverio.doctorapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draverio.doctorapp.AppTestBase;
import com.draverio.doctorapp.R;
import com.draverio.doctorapp.configs.JavaAppConfigs;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.helper.Statics;
import com.draverio.doctorapp.rest.ApiClient;
import com.draverio.doctorapp.rest.ApiInterface;
import com.draverio.doctorapp.ui.activities.ChatMainActivity;
import com.draverio.doctorapp.ui.activities.LoginActivity;
import com.draverio.doctorapp.ui.activities.SplashScreenActivity;
import com.draverio.doctorapp.ui.customDialogs.ServerListCustomDialogClass;
import com.draverio.doctorapp.ui.customDialogs.UpdateCustomDialogClass;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backendstub.BackendServer;

/** The launcher screen, its update rules and its error layout. */
public class SplashScreenActivityTest extends AppTestBase {

    private Application app;
    private SessionManager session;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        session = new SessionManager(app);
    }

    /**
     * Statics.isTestVersion is static, so without this reset a value set by one test would carry
     * into later tests.
     */
    @After
    public void resetTestVersion() {
        Statics.isTestVersion = false;
    }

    @Test
    public void startRegistersTheDeviceThenOpensLoginOrChatHome() throws Exception {
        // With no certificate stored, the first start goes to login and stores a terminal id.
        SplashScreenActivity first = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextActivity(first).getComponent().getClassName());
        assertTrue(first.isFinishing());
        String terminalId = session.getTerminalId();
        assertFalse("terminal id stored", terminalId.isEmpty());

        // A certificate from a real login for that terminal id sends the second start to chat
        // home.
        session.setCertificate(certificateFor(terminalId));
        SplashScreenActivity second = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(ChatMainActivity.class.getName(), nextActivity(second).getComponent().getClassName());
        // The terminal id is the same after the second start.
        assertEquals("the stored id is kept", terminalId, session.getTerminalId());
    }

    /** The push token, handed over when the test says (Robolectric has no push service to ask). */
    @Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
    public static class TokenOnCue {
        /**
         * Static so the test can give each start a fresh source; getToken returns its task, which
         * stays pending until setResult is called.
         */
        static TaskCompletionSource<String> token;

        @Implementation
        public Task<String> getToken() {
            return token.getTask();
        }
    }

    @Test
    @Config(shadows = TokenOnCue.class, instrumentedPackages = "com.google.firebase.messaging")
    public void aPushTokenArrivingAfterTheStartIsSentWithoutASecondNextScreen() {
        // Set before the activity starts, so a getToken call finds a pending task.
        TokenOnCue.token = new TaskCompletionSource<>();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The next screen opens while the token is still pending.
        assertEquals(LoginActivity.class.getName(), nextActivity(splash).getComponent().getClassName());

        // Completing the task now hands the token to the app after its start.
        TokenOnCue.token.setResult("push-token-1");
        // Waits for the token to be stored, no call running and an idle looper, so a second
        // navigation would already have been queued.
        runLooperUntil("the token sent", () -> session.getFirebaseToken().equals("push-token-1")
                && noCallRunning(ApiClient.getClient()) && shadowOf(Looper.getMainLooper()).isIdle());
        // The late token causes no second start.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void serverDownShowsTheErrorLayoutWhoseRetryRunsTheStepAgain() throws Exception {
        // closedPort returns a port with no listener, so the app's connections are refused.
        pointAppAt("127.0.0.1:" + closedPort());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        View errorLayout = splash.findViewById(R.id.error_layout);
        runLooperUntil("error layout", () -> errorLayout.getVisibility() == View.VISIBLE);
        assertEquals(splash.getString(R.string.server_inaccessible),
                ((TextView) splash.findViewById(R.id.error_text)).getText().toString());
        // Registration failed, so no terminal id was stored.
        assertEquals("", session.getTerminalId());

        // The app points back at the working server before retrying.
        pointAppAt(server.hostAndPort());
        splash.findViewById(R.id.btn_retry).performClick();
        // Retry hides the error layout at once, before its request completes.
        assertEquals(View.GONE, errorLayout.getVisibility());
        assertEquals(LoginActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
        assertFalse(session.getTerminalId().isEmpty());
    }

    @Test
    public void testVersionUsesTheChosenServerForLaterRequests() throws Exception {
        // Makes the splash show the server-choice dialog.
        Statics.isTestVersion = true;
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Dialog dialog = waitForDialog(null);
        assertTrue(dialog instanceof ServerListCustomDialogClass);
        RecyclerView list = dialog.findViewById(R.id.cd_province_recycler_view);
        // Rows appear after the dialog shows, so the test waits for the single row for the running
        // server.
        runLooperUntil("server rows", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.item_province_rva_text)).getText().toString()
                .contains(server.hostAndPort()));

        // Only the choice can lead the app back to the stand-in (host and protocol both wrong now).
        JavaAppConfigs.setConfigsFromServer("127.0.0.1:" + closedPort(), JavaAppConfigs.HTTPS_PROTOCOL);
        // Clicking the row must apply its host and protocol over the wrong ones just set.
        row.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(LoginActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
        // BASE_URL is rebuilt from the chosen server, with the /api/ path.
        assertEquals(server.baseUrl() + "/api/", ApiClient.BASE_URL);
        assertFalse(session.getTerminalId().isEmpty());
    }

    @Test
    public void updateDialogsFollowUsableAndLastAgainstVersion323() throws Exception {
        // Restarts the server from freshly loaded settings that this test changes between starts;
        // port 0 makes it take free ports.
        server.stop();
        BackendServer.Settings settings = BackendServer.Settings.load();
        settings.httpPort = 0;
        settings.socketPort = 0;
        settings.filesDir = "";
        // Replaces the shared server field, so server.baseUrl and hostAndPort refer to the
        // restarted server.
        server = BackendServer.start(settings);
        pointAppAt(server.hostAndPort());

        // forced (323 < usable): the text says so, declining closes the app, accepting opens the link
        settings.usable = 324;
        // With usable 324 and last 324, version 323 is below usable, so the update is forced.
        settings.last = 324;
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Dialog dialog = waitForDialog(null);
        assertEquals(splash.getString(R.string.force_update_message), text(dialog, R.id.cd_update_text));
        // Declining a forced update finishes the splash and starts nothing.
        dialog.findViewById(R.id.cd_update_btn_negative).performClick();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // A fresh splash for the accept path; passing the old dialog makes waitForDialog wait for
        // a new one.
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        dialog = waitForDialog(dialog);
        dialog.findViewById(R.id.cd_update_btn_positive).performClick();
        // Accepting starts a view intent for the server's help page and finishes the splash.
        Intent download = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.baseUrl() + "/page/help", download.getDataString());
        assertTrue(splash.isFinishing());

        // optional (usable <= 323 < last): "continue" goes on to login
        settings.usable = 323;
        // With usable 323 and last 324, version 323 is usable but not the last, so the dialog is
        // optional.
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        dialog = waitForDialog(dialog);
        assertEquals(splash.getString(R.string.optional_update_message), text(dialog, R.id.cd_update_text));
        // In the optional dialog the negative button continues to login.
        dialog.findViewById(R.id.cd_update_btn_negative).performClick();
        assertEquals(LoginActivity.class.getName(), nextActivity(splash).getComponent().getClassName());

        // up to date (323 >= last): no dialog
        settings.last = 323;
        // With last 323, no update is offered.
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
        // The latest dialog is still the optional one, so this start showed none.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog instanceof UpdateCustomDialogClass);
    }

    /** A certificate from a real login at the stand-in. */
    private String certificateFor(String terminalId) throws Exception {
        ApiInterface api = ApiClient.getClient().create(ApiInterface.class);
        String cell = server.doctorCell();
        // Asks the server to issue a code for the cell; the login is attempted only after status
        // "1".
        assertEquals("1", api.resetPassword(terminalId, cell).execute().body().getStatus());
        // Logs in with the code just issued and reads the raw body, so the certificate field can
        // be taken from it with JSONObject.
        String body = api.login(terminalId, cell, server.lastCode(cell), "1").execute().body().string();
        return new JSONObject(body).getString("certificate");
    }

    /**
     * Binds port 0 to get a free port, then closes the socket on leaving the try block, so the
     * port has no listener when the app tries it.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Waits for a showing dialog other than previous; pass null to wait for the first one.
     */
    private static Dialog waitForDialog(Dialog previous) {
        runLooperUntil("dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the first non-null one is kept in
     * the array; the component check requires an explicit intent.
     */
    private static Intent nextActivity(SplashScreenActivity splash) {
        Intent[] next = new Intent[1];
        runLooperUntil("next screen", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertNotNull(next[0].getComponent());
        return next[0];
    }

    /** Like waitUntil, but moves the looper clock on so the splash animations end. */
    private static void runLooperUntil(String what, BooleanSupplier condition) {
        // The 15 seconds are wall time; the looper clock is separate and is moved on 100 ms per
        // step.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Moves the paused main looper's clock on so delayed posts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // A short real sleep gives background threads, such as network calls, time to post
                // their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
        }
    }
}
