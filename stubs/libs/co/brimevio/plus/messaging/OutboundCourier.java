// Stand-in for the embedded push SDK (not served by any registry): only the members this app calls.
package co.brimevio.plus.messaging;

/**
 * The courier that sends parcels, with the largest parcel size it accepts.
 */
public class OutboundCourier {

    private final int maxParcelSize;

    public OutboundCourier(int maxParcelSize) {
        this.maxParcelSize = maxParcelSize;
    }

    public int getMaxParcelSize() {
        return maxParcelSize;
    }
}
