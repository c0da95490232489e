package com.draverio.doctorapp.helper;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.core.util.Pair;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.draverio.doctorapp.models.notification.NotificationActivityItemData;
import com.draverio.doctorapp.ui.activities.WebViewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the screens: network state, progress layouts, navigation, files,
 * images and the side menu's screen opener.
 */
public class Utility {

    private static final String TAG = "Utility";

    /**
     * Console lines of the web pages (test builds) are appended to this file in the app's files
     * folder.
     */
    private static final String LOG_FILE_NAME = "log.txt";

    private static final String[] PERSIAN_MONTH_NAMES = {
            "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
    };

    private Utility() {
    }

    // ----------------------- Network ----------------------------

    /**
     * True when the system reports an active, connected network.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * True when a network interface other than loopback is up. No outside address is contacted;
     * the interfaces are read the same way ChatMainActivity.vpn() reads them.
     */
    public static boolean isOnline() {
        try {
            for (NetworkInterface intf : networkInterfaces()) {
                if (intf.isUp() && !intf.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            Log.d(TAG, "isOnline: " + e.getMessage());
        }
        return false;
    }

    /**
     * The first non-loopback address of this device, IPv4 or IPv6 as asked (IPv6 without its zone
     * suffix, in upper case). "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : networkInterfaces()) {
                List<InetAddress> addresses = Collections.list(intf.getInetAddresses());
                for (InetAddress address : addresses) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    String hostAddress = address.getHostAddress();
                    boolean isIPv4 = address instanceof Inet4Address;
                    if (useIPv4) {
                        if (isIPv4) {
                            return hostAddress;
                        }
                    } else if (!isIPv4) {
                        int zoneIndex = hostAddress.indexOf('%');
                        return zoneIndex < 0 ? hostAddress.toUpperCase(Locale.US)
                                : hostAddress.substring(0, zoneIndex).toUpperCase(Locale.US);
                    }
                }
            }
        } catch (SocketException e) {
            Log.d(TAG, "getIPAddress: " + e.getMessage());
        }
        return "";
    }

    /**
     * All network interfaces; empty when the system lists none (getNetworkInterfaces may then
     * return null).
     */
    private static List<NetworkInterface> networkInterfaces() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces == null) {
            return Collections.emptyList();
        }
        return Collections.list(interfaces);
    }

    // ----------------------- Views ----------------------------

    /**
     * Shows the loading layout in place of the content.
     */
    public static void showProgressBar(View loadingLayout, View contentLayout) {
        loadingLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the loading layout and shows the content again.
     */
    public static void hideProgressBar(View loadingLayout, View contentLayout) {
        loadingLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the given screen. The callers finish the current one themselves when it must not be
     * returned to.
     */
    public static void goToSomeActivity(Activity activity, Class<?> activityClass) {
        activity.startActivity(new Intent(activity, activityClass));
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void loadHtmlToTextView(TextView textView, String html) {
        textView.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Loads the image at url into imageView; placeholder, when given, shows until it arrives.
     */
    public static void loadWithGlide(Context context, String url, ImageView imageView, Drawable placeholder) {
        if (placeholder != null) {
            Glide.with(context)
                    .load(url)
                    .apply(RequestOptions.placeholderOf(placeholder))
                    .into(imageView);
        } else {
            Glide.with(context)
                    .load(url)
                    .into(imageView);
        }
    }

    public static void copyToClipBoard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("message", text));
        }
    }

    // ----------------------- App info ----------------------------

    @SuppressWarnings("deprecation")
    public static int getApplicationVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getApplicationVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    // ----------------------- Log and queue ----------------------------

    /**
     * Appends text as one line to the log file in the app's files folder.
     */
    public static void appendLog(Context context, String text) {
        File logFile = new File(context.getFilesDir(), LOG_FILE_NAME);
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.append(text).append('\n');
        } catch (IOException e) {
            Log.d(TAG, "appendLog: " + e.getMessage());
        }
    }

    /**
     * Deletes every queued (not yet sent) message. Room does not allow this on the main thread,
     * so it runs on its own thread.
     */
    public static void clearNotSentMessagesQueue(Context context) {
        GlobalClass globalClass = (GlobalClass) context.getApplicationContext();
        new Thread(() -> globalClass.getDb().sendingMessagesQueueDAO().deleteAll()).start();
    }

    // ----------------------- Messages and files ----------------------------

    /**
     * A new random handler; it ties a sending message to its queue row and upload, and is part of
     * local file names.
     */
    public static String createRandomHandler() {
        return UUID.randomUUID().toString();
    }

    /**
     * The extension of fileName with its dot, e.g. ".pdf"; "" when there is none.
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot < fileName.lastIndexOf('/')) {
            return "";
        }
        return fileName.substring(dot);
    }

    /**
     * A file path for uri. A file Uri gives its own path; a content Uri is copied into the cache
     * folder under its display name (so the extension is kept) and the copy's path is returned.
     * Null when the content cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }

        ContentResolver resolver = context.getContentResolver();
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "getPath: " + e.getMessage());
        }
        if (name == null || name.isEmpty()) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
            name = "file" + createRandomHandler() + (extension != null ? "." + extension : "");
        }
        name = name.replace("/", "_");

        File copy = new File(context.getCacheDir(), name);
        try (InputStream in = resolver.openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.d(TAG, "getPath: " + e.getMessage());
            return null;
        }
        return copy.getAbsolutePath();
    }

    /**
     * The MIME type for the extension of path, or null when it is unknown.
     */
    public static String getMimeType(String path) {
        String extension = getExtension(path);
        if (extension.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase(Locale.US));
    }

    /**
     * Recompresses the image in file as JPEG at the given quality (0-100), overwriting it. A file
     * that is not a decodable image is left as it is.
     */
    public static void reduceImageSize(File file, int quality) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.d(TAG, "reduceImageSize: " + e.getMessage());
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Looks in dir for a file whose name without its extension is nameWithoutExt. Downloaded files
     * are stored under their server address with "/" turned into "_", so a name ending in
     * "_" + nameWithoutExt also counts. first: found; second: the found file's name with its
     * extension (null when not found).
     */
    public static Pair<Boolean, String> isFileExist(String nameWithoutExt, String dir) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            String suffixMatch = null;
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                String baseName = dot < 0 ? name : name.substring(0, dot);
                if (baseName.equals(nameWithoutExt)) {
                    return new Pair<>(true, name);
                }
                if (suffixMatch == null && baseName.endsWith("_" + nameWithoutExt)) {
                    suffixMatch = name;
                }
            }
            if (suffixMatch != null) {
                return new Pair<>(true, suffixMatch);
            }
        }
        return new Pair<>(false, null);
    }

    /**
     * Tells whether the file at path has been stored and can be read. first: the file when it
     * can (else null); second: true when it exists, is not empty and opens for reading.
     */
    public static Pair<File, Boolean> readFromFile(Context context, String path) {
        File file = new File(path);
        if (!file.isFile() || file.length() == 0) {
            return new Pair<>(null, false);
        }
        try (FileInputStream in = new FileInputStream(file)) {
            return new Pair<>(file, in.read() != -1);
        } catch (IOException e) {
            Log.d(TAG, "readFromFile: " + e.getMessage());
            return new Pair<>(null, false);
        }
    }

    // ----------------------- Dates ----------------------------

    /**
     * The Persian (solar) month name of month 1..12; "" for any other value.
     */
    public static String getPersianMonthName(int month) {
        if (month < 1 || month > PERSIAN_MONTH_NAMES.length) {
            return "";
        }
        return PERSIAN_MONTH_NAMES[month - 1];
    }

    // ----------------------- Side menu ----------------------------

    /**
     * Opens the screen a side menu item names. "web_view" opens WebViewActivity with the item's
     * url and the certificate as post data, as a push message does; any other name is started as
     * an intent action when a screen handles it.
     */
    public static void checkActivity(Activity activity, NotificationActivityItemData activityEntity,
                                     SessionManager sessionManager) {
        if (activityEntity == null || activityEntity.getActivityName() == null) {
            return;
        }
        if (activityEntity.getActivityName().equals("web_view")) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("postData", "certificate=" + sessionManager.getCertificate());
            if (activityEntity.getParameters() != null) {
                intent.putExtra("url", activityEntity.getParameters().getUrl());
            }
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activityEntity.getActivityName());
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        }
    }
}
