// Stand-in for the embedded push SDK (not served by any registry): only the members this app calls.
package co.brimevio.plus.fcm;

/**
 * The push SDK's Firebase messaging service; {@link co.brimevio.plus.Brimevio#getBrimevioService}
 * hands out one instance.
 */
public class BrimevioFCM {

    private final FcmHandler fcmHandler = new FcmHandler();

    public FcmHandler getFcmHandler() {
        return fcmHandler;
    }
}
