/*
 * Runs after the storage permission check that WebViewActivity starts for a WebView download. When
 * every requested permission is granted, it queues the file with the system DownloadManager. It
 * uses the URL, MIME type and content disposition that the activity stored just before the check.
 * A permanent denial instead opens the activity's settings dialog, and a rationale prompt simply
 * lets the request continue.
 */
package com.draverio.doctorapp.ui.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

class DownloadPermissionListener implements MultiplePermissionsListener {

    final WebViewActivity activity;

    DownloadPermissionListener(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        if (report.areAllPermissionsGranted()) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(activity.MyDownloadUrlFromWebView));
            // Lets the media scanner index the finished file once it is saved.
            request.allowScanningByMediaScanner();
            request.setMimeType(activity.MyMimeTypeFromWebView);
            request.setDescription("پذیرش 24");

            DownloadManager downloadManager = null;

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file name is guessed from the URL, content disposition and MIME type, and the
            // file is saved in the public Downloads folder; the notification stays visible after
            // completion.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(activity.MyDownloadUrlFromWebView, activity.myContentDispositionFromWebView, activity.MyMimeTypeFromWebView));
            downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
            activity.toastClass.toastFunction("در حال دانلود فایل", false);
        }

        // check for permanent denial of any permission
        if (report.isAnyPermissionPermanentlyDenied()) {
            // permission is denied permanently, navigate user to app settings
            activity.showSettingsDialog();
        }
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // Continues to the system prompt without showing a rationale of its own.
        token.continuePermissionRequest();
    }
}
