/*
 * Hosts an in-app WebView that loads the URL passed in the launching intent, tagged with query
 * parameters for version code, platform and market name, and sent as a POST when a body is
 * supplied. Navigation passes through MyWebViewClient, which logs analytics events, handles logout
 * and certificate hand-over through SessionManager, and hands some URLs to an external app, after
 * which onResume reloads the start URL. The chrome client connects page microphone requests, file
 * choosers and console output to Android. Downloads pass a storage permission check before
 * DownloadPermissionListener queues them.
 */
package com.draverio.doctorapp.ui.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.draverio.doctorapp.R;
import com.draverio.doctorapp.configs.JavaAppConfigs;
import com.draverio.doctorapp.helper.GlobalClass;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.helper.Statics;
import com.draverio.doctorapp.helper.ToastClass;
import com.draverio.doctorapp.helper.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class WebViewActivity extends AppCompatActivity {


    private GlobalClass globalClass;
    private WebView webView;
    private ProgressBar progressBar;
    private TextView btnBack;
    private FirebaseAnalytics mFirebaseAnalytics;
    private RelativeLayout toolbarLayout;
    private String myWebCertificate = "";
    private SessionManager sessionManager;
    private String MyUrl;
    /**
     * Set by the download listener just before the storage check and read afterwards by
     * DownloadPermissionListener, so they describe only the most recent download; they are
     * package-private for that reason.
     */
    String MyDownloadUrlFromWebView = "";
    String myContentDispositionFromWebView = "";
    String MyMimeTypeFromWebView = "";
    private PermissionRequest myRequest;
    /**
     * Pending single-Uri upload callback from the openFileChooser variants, answered in
     * onActivityResult under FILE_CHOOSER_RESULT_CODE and then cleared.
     */
    private ValueCallback<Uri> mUploadMessage;
    private static final String TAG = WebViewActivity.class.getSimpleName();
    private static final int FILE_CHOOSER_RESULT_CODE = 1;
    private int MyVersionCode = 0;
    ToastClass toastClass;
    /**
     * Set when a URL is handed to an external app; the next onResume reloads the processed start
     * URL and clears it.
     */
    private boolean flag_comeBack = false;
    /**
     * Optional POST body from the intent; when non-null, setUp posts the start URL instead of
     * loading it.
     */
    private String postData;

    /**
     * Pending multi-Uri callback from onShowFileChooser, answered once under REQUEST_SELECT_FILE
     * and then cleared.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        toastClass = new ToastClass(this);

        sessionManager = new SessionManager(this);
        globalClass = ((GlobalClass) this.getApplication());

        try {

            // Stays 0 if the package lookup fails, and that 0 is then sent as the vc parameter.
            MyVersionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Views must be bound and extras read before setUp, which uses webView, MyUrl and
        // postData.
        initializeView();
        getExtras();
        setFont();

        Log.d("p24 webview url is ::: ", ProcessUrl(MyUrl));
        setUp(ProcessUrl(MyUrl));

        // Installed after setUp runs, so this client replaces the plain WebChromeClient that setUp
        // sets.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The page stays hidden behind the progress bar until loading reaches exactly 100.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Test builds also append each console message to the app log.
                if (Statics.isTestVersion) {
                    Utility.appendLog(WebViewActivity.this, consoleMessage.message());
                }
                Log.d("MyApplicationWebView", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                // Returning true marks the message as handled by the app.
                return true;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(final android.webkit.PermissionRequest request) {
                Log.d(TAG, "onPermissionRequest: entered");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // Only RESOURCE_AUDIO_CAPTURE is acted on; once RECORD_AUDIO is granted, the
                    // request is granted with every resource it asked for, not only audio.
                    for (String resource : request.getResources()) {

                        switch (resource) {
                            case android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE:


                                Dexter.withActivity(WebViewActivity.this)
                                        .withPermissions(
                                                Manifest.permission.RECORD_AUDIO)
                                        .withListener(new MultiplePermissionsListener() {
                                            @Override
                                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                                if (report.areAllPermissionsGranted()) {
                                                    request.grant(request.getResources());
                                                }

                                                // A permanently denied permission cannot be prompted
                                                // for again, so the user is offered the app settings
                                                // screen instead.
                                                if (report.isAnyPermissionPermanentlyDenied()) {
                                                    showSettingsDialog("پذیرش24 برای ضبط صدای شما نیاز به مجوز میکروفون دارد!");
                                                }
                                            }

                                            @Override
                                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                                token.continuePermissionRequest();
                                            }
                                        }).withErrorListener(error -> toastClass.toastFunction("خطای دریافت مجوز میکروفون", false)).onSameThread().check();

                                break;
                        }
                    }
                }
            }

            @SuppressWarnings("unused")
            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                // Image-only chooser for the single-Uri callback; its result comes back in
                // onActivityResult under FILE_CHOOSER_RESULT_CODE.
                mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");

                startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView mWebView,
                    ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {

                // Double check that we don't have any existing callbacks
                if (uploadMessage != null) {
                    // WebView waits for each callback to be answered, so a leftover one is
                    // answered with null before it is replaced.
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                // The intent follows the accept types and options the page asked for.
                Intent intent = fileChooserParams.createIntent();

                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // With no activity to handle the intent, the callback is dropped, and false
                    // tells WebView that no chooser was shown.
                    uploadMessage = null;
                    Toast.makeText(WebViewActivity.this, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;

            }


            // Same image chooser as the variants around it; the capture argument is ignored.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

                mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");

                startActivityForResult(
                        Intent.createChooser(intent, "File Chooser"),
                        FILE_CHOOSER_RESULT_CODE);
            }

            // Variant with no accept type, using the same image chooser and request code.
            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");

                startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
            }

        });

        // The download details are stored on the activity first, because
        // DownloadPermissionListener reads them only after the storage check completes.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            MyDownloadUrlFromWebView = url;
            MyMimeTypeFromWebView = mimetype;
            myContentDispositionFromWebView = contentDisposition;

            Dexter.withActivity(WebViewActivity.this)
                    .withPermissions(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new DownloadPermissionListener(WebViewActivity.this))
                    .withErrorListener(new PermissionErrorListener(WebViewActivity.this))
                    .onSameThread().check();
        });

        // Steps back through WebView history and closes the activity once none is left; onKeyDown
        // does the same for the hardware back key.
        btnBack.setOnClickListener(view -> {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        // Reloads with loadUrl rather than firstHandleUrl, so the start URL now opens inside the
        // WebView even if it carries openInBrowser=1.
        if (flag_comeBack) {
            webView.loadUrl(ProcessUrl(MyUrl));
            flag_comeBack = false;
        }
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back-key down event is consumed here, so the default back handling never runs for
        // it.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Package-private so DownloadPermissionListener can call it; its message is fixed to the
     * storage case, while the overload below takes the message as an argument.
     */
    final void showSettingsDialog() {
        // we are here, means we are denied to give permissions
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("درخواست مجوز");
        builder.setMessage("اپلیکیشن پذیرش24 برای دانلود و ذخیره فایل نیاز به دریافت مجوز حافظه خارجی دارد");
        builder.setPositiveButton("رفتن به تنظیمات برنامه", (dialog, which) -> {
            dialog.cancel();
            openSettings();
        });
        builder.setNegativeButton("انصراف", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    private void showSettingsDialog(String message) {
        // we are here, means we are denied to give permissions
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("درخواست مجوز");
        builder.setMessage(message);
        builder.setPositiveButton("رفتن به تنظیمات برنامه", (dialog, which) -> {
            dialog.cancel();
            openSettings();
        });
        builder.setNegativeButton("انصراف", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Opens this app's details page in system settings, where the user can grant a permanently
     * denied permission.
     */
    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    private void setUp(String url) {
        // DOM storage, content and file access, and JavaScript are enabled before any load starts.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        String ua = webView.getSettings().getUserAgentString();
        Log.d(TAG, "setUp: " + ua);

        // Exposes the @JavascriptInterface methods of WebAppInterface to page scripts as the
        // global object Android.
        webView.addJavascriptInterface(new WebAppInterface(WebViewActivity.this), "Android");

        // Every load goes to the network and never uses the HTTP cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // getBytes() encodes the POST body in the platform default charset.
        if (postData == null) {
            firstHandleUrl(url);
        } else {
            webView.postUrl(url, postData.getBytes());
        }
    }

    /**
     * Appends vc, platform and mn to the query part, before any fragment, so the parameters reach
     * the server; an existing ? makes them join with &. For example, with version code 7,
     * page?id=5#top becomes page?id=5&vc=7&platform=android&mn= followed by the market name and
     * then #top. The split limit of 2 keeps any later # inside the fragment. No check is made for
     * parameters already present.
     */
    private String ProcessUrl(String MyUrl) {

        if (MyUrl.contains("#")) {

            String[] split = MyUrl.split("#", 2);

            if (split[0].contains("?")) {

                split[0] += "&vc=" + MyVersionCode + "&platform=android&mn=" + Statics.marketName;

            } else {

                split[0] += "?vc=" + MyVersionCode + "&platform=android&mn=" + Statics.marketName;
            }

            return split[0] += "#" + split[1];
        }

        if (MyUrl.contains("?")) {

            MyUrl += "&vc=" + MyVersionCode + "&platform=android&mn=" + Statics.marketName;

        } else {

            MyUrl += "?vc=" + MyVersionCode + "&platform=android&mn=" + Statics.marketName;
        }

        return MyUrl;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On Lollipop and later only REQUEST_SELECT_FILE results are answered and other codes are
        // ignored; earlier releases answer FILE_CHOOSER_RESULT_CODE and show an upload error toast
        // for any other code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null)
                    return;
                // parseResult yields null for a cancelled or failed pick, which WebView accepts as
                // no file chosen.
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                uploadMessage = null;
            }

        } else if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == mUploadMessage)
                return;
            // A cancelled pick or empty result is passed on as null, so the page's upload still
            // completes.
            Uri result = data == null || resultCode != RESULT_OK ? null
                    : data.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;

        } else
            Toast.makeText(WebViewActivity.this, "خطا در آپلود", Toast.LENGTH_LONG)
                    .show();


    }

    private void getExtras() {
        // Launching without extras throws here; a missing url extra leaves MyUrl null, and
        // ProcessUrl would then fail when it calls contains.
        Bundle extras = Objects.requireNonNull(getIntent().getExtras());

        MyUrl = extras.getString("url");
        if (extras.getString("postData") != null) {
            postData = extras.getString("postData");
        }
    }

    private void initializeView() {
        progressBar = findViewById(R.id.home_dynamic_prg);
        webView = findViewById(R.id.home_dynamic_webview);
        btnBack = findViewById(R.id.toolbar_with_back_btn_back);
    }

    private void setFont() {
        btnBack.setTypeface(globalClass.getTypefaceMedium());
    }

    private void firstHandleUrl(String url) {

        // Only the start URL gets this check here; later navigations are checked in
        // MyWebViewClient.
        if (url.contains("openInBrowser=1")) {

            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
            flag_comeBack = true;

        } else {

            webView.loadUrl(url);

        }
    }

    /**
     * Every navigation the page starts passes through these substring checks in a fixed order:
     * event logging, parameter tagging, logout, certificate hand-over, closing, and external
     * opening.
     */
    public class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.i("p24", "current url is : " + url);

            /*====== check for firebase events ======*/
            if (url.contains("event-name-title")) {

                // Every query parameter is copied into the event map, and the event is named from
                // event-name-title; getQueryParameterNames lists each name once, and
                // getQueryParameter returns its first value.
                Uri parsedUrl = Uri.parse(url);
                Set<String> myKeys = parsedUrl.getQueryParameterNames();
                HashMap<String, String> eventParams = new HashMap<>();

                for (String myKey : myKeys) {
                    String myValue = parsedUrl.getQueryParameter(myKey);
                    eventParams.put(myKey, myValue);
                }

                Statics.firebaseEventLogger(WebViewActivity.this, "dynamic_event_android_" + parsedUrl.getQueryParameter("event-name-title"), eventParams);
            }

            /*====== process url if not contains version code and market name ======*/
            if (!url.contains("vc=") || !url.contains("mn=") || !url.contains("platform=android")) {
                // A URL missing any of the three markers is tagged and loaded here, and the later
                // checks then run on the tagged URL.
                url = ProcessUrl(url);
                view.loadUrl(url);
            }
            Log.i("p24", "final url is : " + view.getUrl());
            Log.d(TAG, "shouldOverrideUrlLoading: " + url);

            // Any URL containing /logout clears the WebView cache, including disk files, and ends
            // the local session.
            if (url.contains("/logout")) {
                webView.clearCache(true);
                Log.i("p24", "you are logout...");
                sessionManager.logout();
            }

            if (url.contains("myself=")) {

                // Missing or empty values are ignored; the load is stopped and false is returned
                // whether or not the certificate is accepted.
                Uri parsedUrl = Uri.parse(url);
                myWebCertificate = parsedUrl.getQueryParameter("myself");
                // Only a page of the app's own server may hand over a certificate
                if (myWebCertificate != null && !myWebCertificate.equalsIgnoreCase("")
                        && Objects.equals(parsedUrl.getHost(), Uri.parse(JavaAppConfigs.baseURL).getHost())) {
                    Log.i("p24", "you are login...");
                    sessionManager.setCertificate(myWebCertificate);
                    sessionManager.setLogin(true);
                }

                Log.i("p24", "myWebCertificate received");

                view.stopLoading();
                return false;

            }

            // A page can close this screen by navigating to a URL that carries
            // closeInAppWebView=1.
            if (url.contains("closeInAppWebView=1")) {

                finish();
                return true;
            }

            // URLs containing this site prefix, and those with openInBrowser=1 below, go to an
            // external app; flag_comeBack makes onResume reload the start URL on return.
            if (url.contains("https://salamat.gov.ir")) {

                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
                flag_comeBack = true;
                return true;

            }

            if (url.contains("openInBrowser=1")) {


                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
                flag_comeBack = true;
                return true;

            }

            // Remaining URLs are loaded by this client itself, and returning true keeps WebView
            // from loading them a second time.
            view.loadUrl(url);
            return true;
        }

    }


    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public boolean checkPermission() {

            // Before Android 6.0, permissions are granted at install time, so there is nothing to
            // check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Pre-Marshmallow
                return true;

            } else {
                // Marshmallow
                return ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            }
        }

        /**
         * Called on the page's bridge thread: waits there until the user has answered, so the page
         * gets the result of the request.
         */
        @JavascriptInterface
        public boolean requestPermission() {

            // A one-element array lets the anonymous listener set the result; the latch holds this
            // call until either the listener or the error callback counts it down.
            boolean[] returnValue = {false};
            CountDownLatch answered = new CountDownLatch(1);

            Dexter.withActivity(WebViewActivity.this)
                    .withPermissions(
                            Manifest.permission.RECORD_AUDIO)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            if (report.areAllPermissionsGranted()) {
                                returnValue[0] = true;
                            }

                            if (report.isAnyPermissionPermanentlyDenied()) {
                                showSettingsDialog("پذیرش24 برای ضبط صدای شما نیاز به مجوز میکروفون دارد!");
                            }
                            answered.countDown();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    }).withErrorListener(error -> {
                        toastClass.toastFunction("خطای دریافت مجوز میکروفون", false);
                        answered.countDown();
                    }).check();

            try {
                // If the waiting thread is interrupted, the interrupt flag is restored and the
                // value set so far is returned, which is false unless the permission was already
                // granted.
                answered.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return returnValue[0];
        }
    }


}
