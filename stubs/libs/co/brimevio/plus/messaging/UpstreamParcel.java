// Stand-in for the embedded push SDK (not served by any registry): only the members this app calls.
package co.brimevio.plus.messaging;

/**
 * A parcel sent upstream, known by its id.
 */
public class UpstreamParcel {

    private final String parcelId;

    public UpstreamParcel(String parcelId) {
        this.parcelId = parcelId;
    }

    public String getParcelId() {
        return parcelId;
    }
}
