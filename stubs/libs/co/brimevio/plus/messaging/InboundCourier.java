// Stand-in for the embedded push SDK (not served by any registry): only the members this app calls.
package co.brimevio.plus.messaging;

import java.util.Map;

import io.reactivex.Single;

/**
 * The courier that receives parcels; it supplies its own data for an upstream parcel.
 */
public interface InboundCourier {

    /** Emits this courier's data to attach to a parcel. */
    Single<Map<String, Object>> collectParcelData();
}
