/*
 * Tests WebViewActivity with a logged-in session. setUp logs in, and openMenuPage fetches the
 * drawer menu, lets Utility.checkActivity turn its first item into an intent, and starts the
 * activity from it. PostingWebView records postUrl, ChooserResult supplies
 * FileChooserParams.parseResult, and LoggedEvents records analytics events while still passing
 * them to Firebase. The tests drive the page's JavaScript bridge, file chooser, download listener
 * and link handling in WebViewClient, and answer Dexter's permission screens by hand.
 */
package com.draverio.doctorapp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.draverio.doctorapp.AppTestBase;
import com.draverio.doctorapp.R;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.helper.Utility;
import com.draverio.doctorapp.models.main_activity.DrawerMenuItemData;
import com.draverio.doctorapp.rest.ApiClient;
import com.draverio.doctorapp.rest.ApiInterface;
import com.draverio.doctorapp.ui.activities.WebViewActivity;
import com.karumi.dexter.DexterActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/** Web pages in WebViewActivity, opened from the server's side menu item. */
@Config(shadows = {WebViewActivityTest.PostingWebView.class, WebViewActivityTest.ChooserResult.class,
        WebViewActivityTest.LoggedEvents.class}, instrumentedPackages = "com.google.firebase.analytics")
public class WebViewActivityTest extends AppTestBase {

    /** Robolectric's WebView shadow, plus the last postUrl call (4.18.1 does not record it). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Set by postUrl and left null until the activity posts.
         */
        public String postedUrl;
        public byte[] postedData;

        /**
         * Replaces postUrl, so nothing is loaded; only the arguments are kept.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /** The system WebView's reading of a file chooser result (Robolectric has no WebView provider). */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        /**
         * Returns a one-element array holding the intent's data for RESULT_OK, and null for any
         * other code, a null intent or no data; ClipData is not read.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }

    /** Firebase Analytics as it is, plus a record of the events handed to it. */
    @Implements(value = FirebaseAnalytics.class, isInAndroidSdk = false)
    public static class LoggedEvents {
        /**
         * Static and shared across tests; the test that counts events clears it first.
         */
        static final List<String> EVENTS = new ArrayList<>(); // "name from=<from parameter>"
        /**
         * The instance being shadowed, needed to reach the real method.
         */
        @RealObject FirebaseAnalytics real;

        @Implementation
        public void logEvent(String name, Bundle params) {
            EVENTS.add(name + " from=" + params.getString("from"));
            // Calls the original logEvent through the reflector, so Firebase's own handling still
            // runs and its FA log lines can be checked.
            reflector(Real.class, real).logEvent(name, params);
        }

        @ForType(FirebaseAnalytics.class)
        interface Real {
            @Direct
            void logEvent(String name, Bundle params);
        }
    }

    private Application app;
    private String certificate;
    // Query parameters the app adds to page URLs; the tests compare against this exact text and
    // order.
    private static final String SUFFIX = "vc=323&platform=android&mn=bazaar";

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The certificate the drawer request and the posted page both use.
        certificate = logIn();
    }

    /** What the drawer does with the server's menu item (Utility.checkActivity), then the screen it opens. */
    private ActivityController<WebViewActivity> openMenuPage() throws Exception {
        // Fetches the drawer menu with the stored certificate; the test uses its first item.
        List<DrawerMenuItemData> menu = ApiClient.getClient().create(ApiInterface.class)
                .getDrawerInfo(certificate).execute().body().getResult();
        // A plain activity receives the intent checkActivity starts; the test takes that intent
        // and starts the page with it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Utility.checkActivity(host, menu.get(0).getActivityEntity(), new SessionManager(host));
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.home_dynamic_webview);
    }

    @Test
    public void menuPageIsPostedWithCertificateAndHasTheBridge() throws Exception {
        WebViewActivity activity = openMenuPage().get();
        WebView webView = webView(activity);
        PostingWebView shadow = Shadow.extract(webView);
        // The page is posted, not loaded: the URL carries the suffix and the form data carries the
        // certificate.
        assertEquals(server.baseUrl() + "/page/help?" + SUFFIX, shadow.postedUrl);
        assertEquals("certificate=" + certificate, new String(shadow.postedData));
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // The bridge is registered under the name Android.
        WebViewActivity.WebAppInterface bridge = (WebViewActivity.WebAppInterface) shadow.getJavascriptInterface("Android");
        // RECORD_AUDIO is not granted yet, so the check is false.
        assertFalse(bridge.checkPermission());

        // the page asks on its bridge thread and gets the user's answer
        FutureTask<Boolean> asking = new FutureTask<>(bridge::requestPermission);
        // The FutureTask is done only once requestPermission returns, so it runs on its own thread
        // while the test acts as the user; as a daemon it cannot keep the JVM running if no answer
        // comes.
        Thread bridgeThread = new Thread(asking);
        bridgeThread.setDaemon(true);
        bridgeThread.start();
        Intent[] dexter = new Intent[1];
        // The request appears as an intent for Dexter's activity, which the test then starts
        // itself.
        waitUntil("permission screen", () -> (dexter[0] = shadowOf(activity).getNextStartedActivity()) != null);
        DexterActivity dialog = Robolectric.buildActivity(DexterActivity.class, dexter[0]).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dialog).getLastRequestedPermission();
        // The grant is recorded on the application before the callback, so the later
        // checkPermission sees it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // new int[1] holds one 0, which is PERMISSION_GRANTED.
        dialog.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[1]);
        waitUntil("the answer", asking::isDone);
        assertTrue(asking.get());
        assertTrue(bridge.checkPermission());
    }

    @Test
    public void fileChooserAndDownloadAfterStoragePermission() throws Exception {
        WebViewActivity activity = openMenuPage().get();
        WebView webView = webView(activity);

        // the page's file input: the chooser's pick goes back to the page
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        // createIntent supplies the GET_CONTENT intent for images that the activity starts for the
        // pick.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
        // true tells the WebView the activity kept the callback and will answer it.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params));
        // The picker is started for a result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The result goes back through the activity and reaches the page's callback as a
        // one-element array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen[0]);

        // a download link: nothing is fetched before the storage permission
        String file = server.baseUrl() + "/page/lab-result.pdf";
        // A download link for a PDF; the activity asks for storage permission before fetching.
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "ua", "attachment; filename=lab-result.pdf", "application/pdf", 10);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Dexter's screen is started from the intent the activity queued.
        DexterActivity asking = Robolectric.buildActivity(DexterActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(asking).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Nothing is queued before the grant.
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // All zeros, so each requested permission is reported as granted; the array is sized from
        // the request.
        int[] granted = new int[asked.requestedPermissions.length];
        asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        // Runs the work posted after the grant.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals(file, request.getUri().toString());
        assertEquals("application/pdf", request.getMimeType());
        // Saved in the Download directory under the filename from the content disposition.
        assertTrue(request.getDestination().toString().endsWith("/Download/lab-result.pdf"));
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text_in_my_toast);
        assertEquals("در حال دانلود فایل", toast.getText().toString());
    }

    @Test
    public void urlProcessingAndLinkRules() throws Exception {
        ActivityController<WebViewActivity> controller = openMenuPage();
        WebViewActivity activity = controller.get();
        WebView webView = webView(activity);
        // The client the activity installed; each call below feeds it a link as the page would.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String page = server.baseUrl() + "/page/help";

        // a link without vc/platform/mn gets them, before a fragment; one that has them is kept
        assertTrue(client.shouldOverrideUrlLoading(webView, page + "?tab=2#faq"));
        // The suffix goes after the existing query and before the fragment, so ?tab=2#faq becomes
        // ?tab=2&vc=323&platform=android&mn=bazaar#faq.
        assertEquals(page + "?tab=2&" + SUFFIX + "#faq", shadowOf(webView).getLastLoadedUrl());
        // The link already carries vc, platform and mn, so it is loaded unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, page + "?" + SUFFIX + "&x=1"));
        assertEquals(page + "?" + SUFFIX + "&x=1", shadowOf(webView).getLastLoadedUrl());
        // a bare or a second hash is kept as it is
        assertTrue(client.shouldOverrideUrlLoading(webView, page + "#"));
        // With no query, the suffix is added after ? and placed before the bare #.
        assertEquals(page + "?" + SUFFIX + "#", shadowOf(webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, page + "#faq#q2"));
        // With two hashes the suffix goes before the first, and the rest is kept as it is.
        assertEquals(page + "?" + SUFFIX + "#faq#q2", shadowOf(webView).getLastLoadedUrl());

        // a page event goes to Firebase Analytics with the link's parameters
        LoggedEvents.EVENTS.clear();
        // A link with event-name-title becomes one analytics event, and its from parameter is
        // passed along.
        assertTrue(client.shouldOverrideUrlLoading(webView, page + "?event-name-title=visit&from=menu"));
        assertEquals(1, LoggedEvents.EVENTS.size());
        String event = LoggedEvents.EVENTS.get(0);
        // No FA log line may contain the logged event name; the loop checks each line for it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) { // Firebase takes the name
            assertFalse(item.msg, item.msg.contains(event.substring(0, event.indexOf(" from="))));
        }
        // The name must start with dynamic_event_android, may have word characters after that, and
        // must end with the title visit, with from=menu after it.
        assertTrue(event, event.matches("dynamic_event_android\\w*visit from=menu"));

        // logout from the page
        SessionManager session = new SessionManager(app);
        // The logout link clears the certificate, ends the session and clears the WebView cache.
        client.shouldOverrideUrlLoading(webView, server.baseUrl() + "/logout");
        assertEquals("", session.getCertificate());
        assertFalse(session.isLogin());
        assertTrue(shadowOf(webView).wasClearCacheCalled());

        // the page's own login hands over a certificate
        String fresh = logIn();
        // Logged out again, so only a handover from the page can store this certificate.
        session.logout();
        // not from another host, nor from a parameter of another name
        client.shouldOverrideUrlLoading(webView, "https://pages.example.org/?myself=" + fresh);
        // Neither a foreign host nor a parameter named notmyself may store the certificate.
        client.shouldOverrideUrlLoading(webView, page + "?notmyself=" + fresh);
        assertEquals("", session.getCertificate());
        assertFalse(session.isLogin());
        // From the server's host with myself=, the certificate is stored and the session logged
        // in; false lets the WebView load the link itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, page + "?myself=" + fresh));
        assertEquals(fresh, session.getCertificate());
        assertTrue(session.isLogin());

        // open in the browser, then reload the page on return
        assertTrue(client.shouldOverrideUrlLoading(webView, page + "?openInBrowser=1&" + SUFFIX));
        // openInBrowser starts a view intent with the whole link.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(page + "?openInBrowser=1&" + SUFFIX, browser.getDataString());
        // The activity stays open while the browser shows the link.
        assertFalse(activity.isFinishing());
        // about:blank makes the reload visible: after resume the last loaded URL is the page
        // again.
        webView.loadUrl("about:blank");
        controller.pause().resume();
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(page));

        // closeInAppWebView finishes the activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, page + "?closeInAppWebView=1"));
        assertTrue(activity.isFinishing());
    }
}
