// Stand-in for the embedded push SDK (not served by any registry): only the members this app calls.
package co.brimevio.plus.utils.log;

import android.util.Log;

/**
 * The push SDK's logger; writes to the Android log.
 */
public final class Plog {

    private Plog() { }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
