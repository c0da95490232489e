// Stand-in for the embedded push SDK (not served by any registry): only the members this app calls.
package co.brimevio.plus;

/**
 * The app's settings for the push SDK: the app id.
 */
public class AppManifest {

    private final String appId;

    public AppManifest(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
