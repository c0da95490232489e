// Stand-in for the embedded push SDK (not served by any registry): only the members this app calls.
package co.brimevio.plus.utils;

public final class TimeUtils {

    private TimeUtils() { }

    /** The current time in epoch milliseconds. */
    public static long nowMillis() {
        return System.currentTimeMillis();
    }
}
