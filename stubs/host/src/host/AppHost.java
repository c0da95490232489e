/*
 * Host stand-in: on a phone Android starts the app; here Robolectric does. Starts the backend
 * stand-in, lets Robolectric create the Application (GlobalClass, from the manifest), points the
 * app at the stand-in, launches SplashScreenActivity, runs the main looper until the app starts its
 * next screen, starts that screen too, prints the app's log and the screen reached, stops the
 * server and exits (1 if the app never left the splash within 60 s).
 *
 * Run from the project root: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=host.AppHost
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draverio.doctorapp.configs.JavaAppConfigs;
import com.draverio.doctorapp.helper.Statics;
import com.draverio.doctorapp.ui.activities.SplashScreenActivity;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backendstub.BackendServer;

public class AppHost {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Launch.class);
        result.getFailures().forEach(f -> System.out.println("host: " + f.getMessage()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric's only entry is its JUnit runner: this one "test" is the app's start. */
    @RunWith(RobolectricTestRunner.class)
    public static class Launch {

        @Test
        public void start() throws Exception {
            ShadowLog.stream = new AppLog(); // the app's Log lines, as logcat would show them
            BackendServer.Settings settings = BackendServer.Settings.load();
            settings.httpPort = 0;
            settings.socketPort = 0;
            BackendServer server = BackendServer.start(settings);
            try {
                // Robolectric has created GlobalClass already; FirebaseInitProvider, a manifest
                // provider that Robolectric does not run, would initialise Firebase on a phone.
                var app = RuntimeEnvironment.getApplication();
                FirebaseApp.initializeApp(app);
                pointAppAt(server.hostAndPort());
                Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
                Intent next = null;
                long end = System.currentTimeMillis() + 60_000;
                while (next == null && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // animations, callbacks
                    next = shadowOf(app).getNextStartedActivity();
                    Thread.sleep(20); // let replies arrive from the stand-in
                }
                if (next == null) {
                    throw new IllegalStateException("still on the splash after 60 s: " + describe(splash));
                }
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity shown = Robolectric.buildActivity(screen, next).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                System.out.println("host: splash finished: " + splash.isFinishing());
                System.out.println("host: screen " + describe(shown));
            } finally {
                server.stop();
            }
        }
    }

    /** Passes on only what the app's own classes log (libraries log a lot here); a throwable as one line. */
    static class AppLog extends PrintStream {
        AppLog() {
            super(System.out, true);
        }

        @Override
        public void println(String line) {
            if (fromApp()) super.println(line);
        }

        @Override
        public void println(Object o) {
            if (o instanceof Throwable && fromApp()) super.println("    " + o);
        }

        private static boolean fromApp() {
            StackTraceElement[] stack = new Throwable().getStackTrace();
            for (int i = stack.length - 1; i > 0; i--) {
                if (stack[i - 1].getClassName().equals("android.util.Log")) {
                    return stack[i].getClassName().startsWith("com.draverio.doctorapp.");
                }
            }
            return false;
        }
    }

    /** The test-server picker's switch plus the URL fields Statics copied at class load (tests use it too). */
    public static void pointAppAt(String hostAndPort) {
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

    /** Class name and the texts shown on the screen. */
    static String describe(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getName() + " " + texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.length() > 0 ? text.getText() : text.getHint(); // a hint shows when empty
            if (shown != null && shown.length() > 0) texts.add(shown.toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
