/*
 * Shows a short toast with a fixed message when the permission library reports an error while
 * requesting storage access for a download; the request is not retried.
 */
package com.draverio.doctorapp.ui.activities;

import android.widget.Toast;

import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequestErrorListener;

class PermissionErrorListener implements PermissionRequestErrorListener {

    final WebViewActivity activity;

    PermissionErrorListener(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(DexterError dexterError) {
        Toast.makeText(activity.getApplicationContext(), "خطای دریافت مجوز حافظه خارجی", Toast.LENGTH_SHORT).show();
    }
}
