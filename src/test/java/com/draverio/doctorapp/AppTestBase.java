package com.draverio.doctorapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draverio.doctorapp.configs.JavaAppConfigs;
import com.draverio.doctorapp.helper.Statics;
import com.google.firebase.FirebaseApp;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backendstub.BackendServer;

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

    /** What the test-server picker does, plus the URL fields Statics copied at class load. */
    protected static void pointAppAt(String hostAndPort) {
        JavaAppConfigs.setConfigsFromServer(hostAndPort, JavaAppConfigs.HTTP_PROTOCOL);
        Statics.main = JavaAppConfigs.main;
        Statics.hostName = JavaAppConfigs.hostName;
        Statics.scheme = JavaAppConfigs.protocol;
        Statics.main_merva = JavaAppConfigs.mainMerva;
        Statics.URL_IS_ONLINE = JavaAppConfigs.urlIsOnline;
        Statics.IMAGE_PREFIX = String.format("%s://%s", Statics.scheme, Statics.hostName);
        Statics.URL_GET_FILE = Statics.main + "getFile";
        Statics.URL_GET_FILE_CHAT = Statics.main_merva + "getFile?f=";
        Statics.USER_NUMBER_UNREAD_MESSAGE = Statics.main + "userNumberUnreadMessages";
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
