/*
 * Converts system connectivity-change broadcasts into app-local broadcasts named network_connected
 * or network_not_connected, chosen from Utility.isNetworkConnected at delivery time.
 */
package com.draverio.doctorapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.draverio.doctorapp.helper.Utility;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("ContentValues", "onReceive: entered!!");
        // The sticky replay delivered at registration is skipped, so listeners only hear about
        // changes that happen afterwards.
        if (!isInitialStickyBroadcast()) {
            Intent intentBroadCast;
            boolean isNetworkConnected = Utility.isNetworkConnected(context);
            // Any other action reaches this receiver without sending anything.
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                if (!isNetworkConnected) {
                    //is not connected to internet
                    intentBroadCast = new Intent("network_not_connected");
                } else {
                    //is connected to internet
                    intentBroadCast = new Intent("network_connected");
                }
                // LocalBroadcastManager keeps the resulting broadcast inside this app's process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentBroadCast);
            }
        }
    }
}
