/*
 * Builds the key-value map sent with an upstream parcel by merging the receive courier's own
 * parcel data with platform, device, app and user fields. If either courier is missing from the
 * CourierLounge, collect logs it and returns an empty map. Otherwise it returns a deferred Single
 * that emits the courier data first, then the identifier map, and folds both into one map.
 */
package co.brimevio.plus.o0

import android.content.Context
import co.brimevio.plus.AppManifest
import co.brimevio.plus.UserCredentials
import co.brimevio.plus.messaging.CourierLounge
import co.brimevio.plus.messaging.InboundCourier
import co.brimevio.plus.messaging.UpstreamParcel
import co.brimevio.plus.utils.DeviceIDHelper
import co.brimevio.plus.utils.TimeUtils
import co.brimevio.plus.utils.log.Plog
import io.reactivex.Observable
import io.reactivex.Single
import javax.inject.Inject

/**
 * A component that collects the data attached to an upstream parcel: the data provided
 * by the [InboundCourier] together with device, app and user identifiers. The public
 * [collect] function returns a Single which emits this map when subscribed to.
 */
class e @Inject constructor(
        private val deviceId: DeviceIDHelper,
        private val appManifest: AppManifest,
        private val userCredentials: UserCredentials,
        private val context: Context,
        private val courierLounge: CourierLounge
) {

    /**
     * Builds and returns a Single emitting the collected parcel data.
     */
    fun collect(parcel: UpstreamParcel): Single<Map<String, Any?>> {
        // When there is no receive courier, the Single emits an empty map instead of an error, so
        // subscribers still get a value.
        val receiveCourier =
                courierLounge.receiveCourier ?: run {
                    Plog.error(
                            "Messaging",
                            "Can not collect parcel while no couriers available"
                    )
                    return Single.just(emptyMap<String, Any?>())
                }
        val sendCourier =
                courierLounge.sendCourier ?: run {
                    Plog.error("Messaging", "Can not send parcel with no send courier")
                    return Single.just(emptyMap<String, Any?>())
                }
        // This is read once, when collect is called rather than at subscription, and it only
        // decides whether the user identifiers are included.
        val maxParcelSize = sendCourier.maxParcelSize

        // Because of defer, the time stamp, identifiers and courier data are read again each time
        // the Single is subscribed.
        return Single.defer<Map<String, Any?>> {
            // The courier map comes first and the identifier map second, and putAll runs in that
            // order. An identifier key such as message_id therefore overwrites a courier entry
            // with the same key.
            Observable.just(receiveCourier)
                    .flatMapSingle { courier: InboundCourier -> courier.collectParcelData() }
                    .concatWith(Single.just(
                            listOfNotNull(
                                    "platform" to 1,
                                    "message_id" to parcel.parcelId,
                                    "android_id" to deviceId.androidId,
                                    "gaid" to deviceId.advertisementId,
                                    "app_id" to appManifest.appId,
                                    "package_name" to context.packageName,
                                    "pvc" to 200400199,
                                    // User identifiers are only sent when the send courier accepts large parcels
                                    ("cid" to userCredentials.customId).takeIf {
                                        // For a blank value or a limit under 3000, takeIf gives
                                        // null and listOfNotNull drops the pair. With
                                        // maxParcelSize 2000, a non-blank id is left out; with
                                        // 3000 it is kept.
                                        it.second.isNotBlank() && maxParcelSize >= 3000
                                    },
                                    ("email" to userCredentials.email).takeIf {
                                        it.second.isNotBlank() && maxParcelSize >= 3000
                                    },
                                    ("pn" to userCredentials.phoneNumber).takeIf {
                                        it.second.isNotBlank() && maxParcelSize >= 3000
                                    },
                                    "time" to TimeUtils.nowMillis()
                            ).toMap()
                    ))
                    .collect(
                            { mutableMapOf<String, Any?>() },
                            { accumulated, item -> accumulated.putAll(item) }
                    )
        }
    }

}
