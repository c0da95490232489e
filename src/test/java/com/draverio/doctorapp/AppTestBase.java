package com.draverio.doctorapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.rest.ApiClient;
import com.draverio.doctorapp.rest.ApiInterface;
import com.draverio.doctorapp.ui.activities.ChatMainActivity;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import backendstub.BackendServer;
import host.AppHost;

/**
 * Runs the app under Robolectric against a fresh backend stand-in on loopback, reached through
 * the app's own switch (JavaAppConfigs.setConfigsFromServer) and the Statics URL fields.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.Settings settings = BackendServer.Settings.load();
        settings.httpPort = 0;
        settings.socketPort = 0;
        settings.filesDir = "";
        server = BackendServer.start(settings);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Before
    public void pointAppAtServer() {
        // What the manifest's FirebaseInitProvider does on a device; Robolectric runs no providers.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        pointAppAt(server.hostAndPort());
    }

    /**
     * The app's socket outlives its screens (a static, reused by the socket library); drop the
     * handlers the closed screens left on it so they don't act in the next test.
     */
    @After
    public void dropSocket() {
        if (ChatMainActivity.mSocket != null) {
            ChatMainActivity.mSocket.off();
            ChatMainActivity.mSocket.disconnect();
        }
    }

    /** What the test-server picker does, plus the URL fields Statics copied at class load. */
    protected static void pointAppAt(String hostAndPort) {
        AppHost.pointAppAt(hostAndPort);
    }

    /**
     * The real login at the stand-in (setTerminal, resetPassword, login), stored the way the splash
     * and VerifyOtpFragment store it; returns the certificate.
     */
    protected static String logIn() throws Exception {
        ApiInterface api = ApiClient.getClient().create(ApiInterface.class);
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        String terminal = api.setTerminal("app", "test-device", "robolectric", "", "android-323", "fa", "", "")
                .execute().body().getId();
        session.setTerminalId(terminal);
        String cell = server.doctorCell();
        api.resetPassword(terminal, cell).execute();
        JSONObject reply = new JSONObject(api.login(terminal, cell, server.lastCode(cell), "1").execute().body().string());
        session.setCertificate(reply.getString("certificate"));
        session.setUser(reply.getJSONObject("result").toString());
        session.setLogin(true);
        return reply.getString("certificate");
    }

    /** True once no call of this client is running: their replies are posted to the main looper. */
    protected static boolean noCallRunning(Retrofit client) {
        return ((OkHttpClient) client.callFactory()).dispatcher().runningCallsCount() == 0;
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
    }
}
