// Stand-in for the embedded push SDK (not served by any registry): only the members this app calls.
package co.brimevio.plus.utils;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.Nullable;

/**
 * Reads the device's ids.
 */
public class DeviceIDHelper {

    private final Context context;

    public DeviceIDHelper(Context context) {
        this.context = context;
    }

    /** {@link Settings.Secure#ANDROID_ID}, or null when the system has none. */
    @Nullable
    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The advertising id: not looked up here, so always unknown (null). */
    @Nullable
    public String getAdvertisementId() {
        return null;
    }
}
