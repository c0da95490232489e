// Stand-in for the embedded push SDK (not served by any registry): only the members this app calls.
package co.brimevio.plus.messaging;

import androidx.annotation.Nullable;

/**
 * Holds the couriers the push SDK has: one that receives parcels and one that sends them. Either
 * may be missing.
 */
public class CourierLounge {

    private final InboundCourier receiveCourier;
    private final OutboundCourier sendCourier;

    public CourierLounge(@Nullable InboundCourier receiveCourier, @Nullable OutboundCourier sendCourier) {
        this.receiveCourier = receiveCourier;
        this.sendCourier = sendCourier;
    }

    @Nullable
    public InboundCourier getReceiveCourier() {
        return receiveCourier;
    }

    @Nullable
    public OutboundCourier getSendCourier() {
        return sendCourier;
    }
}
