/*
 * Drives LoginActivity under Robolectric against the shared `server`, from phone entry through
 * code entry. setUp builds the activity, and toCodeEntry types the doctor's cell and waits for the
 * code fragment, whose code the tests read back with server.lastCode. shown() idles the main
 * looper before reading the fragment container, and type() feeds text one character at a time. Two
 * tests start a throwaway HttpServer from answering() and point the app at it, to get an
 * unreadable reply and a 500 error.
 */
package com.draverio.doctorapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draverio.doctorapp.AppTestBase;
import com.draverio.doctorapp.R;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.rest.ApiClient;
import com.draverio.doctorapp.rest.ApiInterface;
import com.draverio.doctorapp.ui.activities.ChatMainActivity;
import com.draverio.doctorapp.ui.activities.LoginActivity;
import com.draverio.doctorapp.ui.fragments.EnterPhoneFragment;
import com.draverio.doctorapp.ui.fragments.VerifyOtpFragment;

import com.draverio.doctorapp.ui.customDialogs.ErrorCustomDialogClass;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Phone entry and code entry. */
public class LoginTest extends AppTestBase {

    /**
     * Built on the test Application; the tests read the login flag, certificate and stored user
     * through it after the activity has acted.
     */
    private SessionManager session;
    private ActivityController<LoginActivity> controller;
    private LoginActivity login;
    private String cell;

    @Before
    public void setUp() {
        session = new SessionManager(RuntimeEnvironment.getApplication());
        // The cell the server accepts as a doctor; toCodeEntry types it and server.lastCode looks
        // up the code issued for it.
        cell = server.doctorCell();
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // phone fragment is attached before a test looks for it.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
    }

    @Test
    public void phoneThenCodeLogsInAndOpensChatHome() throws Exception {
        // The code screen's note must repeat the number that was entered.
        View otp = toCodeEntry().requireView();
        assertTrue(((TextView) otp.findViewById(R.id.note_text)).getText().toString().contains(cell));

        ((EditText) otp.findViewById(R.id.otp_editText)).setText(server.lastCode(cell));
        // getNextStartedActivity removes the intent it returns, so the lambda keeps the first
        // non-null result in this one-slot array. No button is pressed, so the wait passes only if
        // entering the code alone starts the login.
        Intent[] next = new Intent[1];
        waitUntil("chat home", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(ChatMainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(session.isLogin());
        assertEquals(cell, session.getUser().getCell());
        // the stored certificate is one the server accepts
        assertEquals("1", ApiClient.getClient().create(ApiInterface.class)
                .getDrawerInfo(session.getCertificate()).execute().body().getStatus());
    }

    @Test
    public void phoneNumberRulesAndServerRefusal() {
        // shown() idles the looper first, so requireView finds the phone fragment's view.
        View root = shown().requireView();
        EditText phone = root.findViewById(R.id.phone_number_editText);
        View error = root.findViewById(R.id.error_text);
        View button = root.findViewById(R.id.btn_get_otp_code);

        // A number starting "08" shows the error; deleting the character at index 1 and typing 9
        // leaves "09", which hides it.
        type(phone, "08");
        assertEquals(View.VISIBLE, error.getVisibility());
        phone.getText().delete(1, 2);
        type(phone, "9");
        assertEquals(View.GONE, error.getVisibility());

        // "09" plus eight zeros is ten digits and keeps the border drawable; one more zero makes
        // "09000000000", eleven digits, and switches to the primary drawable.
        type(phone, "00000000");
        assertEquals("disabled below 11 digits", R.drawable.shape_bg_section_border_color, drawableId(button));
        type(phone, "0");
        assertEquals("enabled at 11 digits", R.drawable.shape_bg_primary, drawableId(button));

        // 09000000000 is no doctor's cell: the server's message is shown and the screen stays
        button.performClick();
        // Both conditions are required, so the assertions run only after the request has finished
        // and loading is hidden.
        waitUntil("refusal toast", () -> ShadowToast.getLatestToast() != null
                && root.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        // The toast uses a custom layout, so its text is read from that layout's text view.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text_in_my_toast);
        assertEquals("کاربری با این شماره همراه یافت نشد", toast.getText().toString());
        // No navigation: phone entry is still shown after the refusal.
        assertTrue(shown() instanceof EnterPhoneFragment);
        // The server issued no code for the refused number.
        assertNull(server.lastCode("09000000000"));
    }

    @Test
    public void wrongCodeCountdownResendAndEditNumber() {
        View otp = toCodeEntry().requireView();
        EditText code = otp.findViewById(R.id.otp_editText);
        View error = otp.findViewById(R.id.error_text);
        View loading = otp.findViewById(R.id.loading_layout);
        TextView timer = otp.findViewById(R.id.timer_or_resend_text);

        // wrong code (status 6)
        code.setText(String.format("%04d", (Integer.parseInt(server.lastCode(cell)) + 1) % 10000));
        // The code typed above is the real code plus one, modulo 10000, padded to four digits, so
        // 9999 becomes 0000 and 0420 becomes 0421. The wait needs the error shown and loading
        // hidden.
        waitUntil("wrong code error", () -> error.getVisibility() == View.VISIBLE && loading.getVisibility() == View.GONE);
        // A refused code leaves no certificate and no login, and starts no activity.
        assertEquals("", session.getCertificate());
        assertFalse(session.isLogin());
        assertNull(shadowOf(login).getNextStartedActivity());

        // resend does nothing during the 119 s countdown, then asks for a new code and counts again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        // At 100 s the countdown is still running, so the timer does not show the resend text yet.
        assertNotEquals("ارسال مجدد", timer.getText().toString());
        // A click during the countdown sends nothing, so loading stays hidden.
        otp.findViewById(R.id.resend_btn).performClick();
        assertEquals(View.GONE, loading.getVisibility());
        // Twenty more seconds, 120 in all, end the countdown and the resend text appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("ارسال مجدد", timer.getText().toString());
        otp.findViewById(R.id.resend_btn).performClick();
        // The same click now sends a request and shows loading.
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The new countdown is checked against the string resource formatted with 59.
        waitUntil("new countdown", () -> loading.getVisibility() == View.GONE
                && timer.getText().toString().equals(login.getString(R.string.count_down_timer_text2, 59)));

        // "edit number" goes back to phone entry
        otp.findViewById(R.id.btn_edit_phone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof EnterPhoneFragment);
    }

    @Test
    public void anUnreadableLoginReplyEndsTheWaitWithAnError() throws Exception {
        View otp = toCodeEntry().requireView();
        View loading = otp.findViewById(R.id.loading_layout);
        // Answers every request with status 200 and the body <html>, so the login call succeeds
        // over HTTP but its body cannot be read.
        HttpServer garbled = answering(200, "<html>", new AtomicInteger());
        try {
            // The code screen was reached through the working server; from here on the app is
            // pointed at the garbled one.
            pointAppAt("127.0.0.1:" + garbled.getAddress().getPort());
            ((EditText) otp.findViewById(R.id.otp_editText)).setText(server.lastCode(cell));
            // The wait needs the error dialog showing and the loading layout hidden, so an
            // unreadable reply must both report and end the wait.
            waitUntil("the error", () -> ShadowDialog.getLatestDialog() instanceof ErrorCustomDialogClass
                    && ShadowDialog.getLatestDialog().isShowing() && loading.getVisibility() == View.GONE);
            assertFalse(session.isLogin());
        } finally {
            // stop(0) shuts the server without delay; the finally block does this even when an
            // assertion fails.
            garbled.stop(0);
        }
    }

    @Test
    public void leavingPhoneEntryBeforeTheServersErrorArrives() throws Exception {
        // Counts requests, so the wait can tell when the single request has been answered.
        AtomicInteger asked = new AtomicInteger();
        // Answers every request with 500 and no body.
        HttpServer failing = answering(500, "", asked);
        try {
            pointAppAt("127.0.0.1:" + failing.getAddress().getPort());
            View root = shown().requireView();
            type(root.findViewById(R.id.phone_number_editText), cell);
            root.findViewById(R.id.btn_get_otp_code).performClick();
            // The activity is destroyed while the request is in flight, so the error reply arrives
            // after its screen is gone.
            controller.pause().stop().destroy();
            // There is no assertion after this wait: the test passes if the late reply is received
            // and handled with no call left running and an idle looper.
            waitUntil("the error reply handled", () -> asked.get() == 1 && noCallRunning(ApiClient.getClient())
                    && shadowOf(Looper.getMainLooper()).isIdle());
        } finally {
            failing.stop(0);
        }
    }

    /** A server on loopback that answers every request with this status and body, and counts them. */
    private static HttpServer answering(int status, String body, AtomicInteger asked) throws IOException {
        // Port 0 lets the system pick a free port; callers read it from getAddress().
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body and 0 means chunked, so an empty body
            // must be sent as -1.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            // close() ends the exchange so the client gets its complete reply.
            exchange.close();
        });
        http.start();
        return http;
    }

    /**
     * Goes from phone entry to code entry through the server and returns once the code fragment
     * has a view, so callers can call requireView().
     */
    private VerifyOtpFragment toCodeEntry() {
        View root = shown().requireView();
        type(root.findViewById(R.id.phone_number_editText), cell);
        root.findViewById(R.id.btn_get_otp_code).performClick();
        // The fragment can be in the container before its view exists, so both conditions must
        // hold.
        waitUntil("code entry", () -> shown() instanceof VerifyOtpFragment && shown().getView() != null);
        return (VerifyOtpFragment) shown();
    }

    /**
     * Runs queued fragment transactions by idling the looper, then returns whatever fragment is in
     * the container, or null if it is empty.
     */
    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return login.getSupportFragmentManager().findFragmentById(R.id.login_fragment_container);
    }

    /** Types one character at a time, as a keyboard does. */
    private static void type(EditText field, String text) {
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    /**
     * The resource the background was inflated from; the tests use it to tell the enabled button
     * from the disabled one.
     */
    private static int drawableId(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
