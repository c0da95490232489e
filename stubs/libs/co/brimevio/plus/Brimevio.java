// Stand-in for the embedded push SDK (not served by any registry): only the members this app calls.
package co.brimevio.plus;

import co.brimevio.plus.fcm.BrimevioFCM;

/**
 * Entry point of the push SDK: keeps the custom id the app sets and hands out the SDK's services.
 */
public final class Brimevio {

    private static final BrimevioFCM FCM = new BrimevioFCM();

    private static volatile String customId;

    private Brimevio() { }

    /**
     * Sets the id this install is known by; it is the custom id that {@link UserCredentials}
     * reports.
     */
    public static void setCustomId(String id) {
        customId = id;
    }

    /** The custom id last set, or null when none was set. */
    static String getCustomId() {
        return customId;
    }

    /**
     * Returns the SDK's service of the given class: the one {@link BrimevioFCM} for
     * {@code BrimevioFCM.class}, null for any other class.
     */
    public static <T> T getBrimevioService(Class<T> serviceClass) {
        if (serviceClass == BrimevioFCM.class) {
            return serviceClass.cast(FCM);
        }
        return null;
    }
}
