/*
 * Tests a collector from the push SDK by building it with a fake inbound courier and a sized
 * outbound courier, then reading the map it produces for one parcel. The receiver counts its
 * calls, so the tests can check when and how often the collector reads it; setUp fixes the device
 * id and custom id the map is expected to echo.
 */
package co.brimevio.plus.o0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import co.brimevio.plus.AppManifest;
import co.brimevio.plus.Brimevio;
import co.brimevio.plus.UserCredentials;
import co.brimevio.plus.messaging.CourierLounge;
import co.brimevio.plus.messaging.InboundCourier;
import co.brimevio.plus.messaging.OutboundCourier;
import co.brimevio.plus.messaging.UpstreamParcel;
import co.brimevio.plus.utils.DeviceIDHelper;
import io.reactivex.Single;

/** The data the push SDK's e.collect attaches to an upstream parcel. */
@RunWith(RobolectricTestRunner.class)
public class ETest {

    private Application app;
    private final AtomicInteger courierCalls = new AtomicInteger();
    /**
     * Returns a fresh map on each call, holding its call number and a platform of 99, so a later
     * assertion can tell whether the collector's own platform value replaced it.
     */
    private final InboundCourier receiver = () -> {
        Map<String, Object> data = new HashMap<>();
        data.put("courier_call", courierCalls.incrementAndGet());
        data.put("platform", 99);
        return Single.just(data);
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's settings provider lets the test fix ANDROID_ID, which the collected map is
        // expected to carry as "android_id".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Brimevio.setCustomId("doctor-17");
    }

    /**
     * Builds a new collector on each call and blocks for its result, so each case sees only the
     * lounge and user it passes.
     */
    private Map<String, Object> collect(CourierLounge lounge, UserCredentials user) {
        e collector = new e(new DeviceIDHelper(app), new AppManifest("app-42"), user, app, lounge);
        return collector.collect(new UpstreamParcel("parcel-1")).blockingGet();
    }

    @Test
    public void collectsCourierDataWithDeviceAppAndUserIds() {
        e collector = new e(new DeviceIDHelper(app), new AppManifest("app-42"),
                new UserCredentials("sara@example.com", "09123456789"), app,
                new CourierLounge(receiver, new OutboundCourier(4096)));
        Single<Map<String, Object>> single = collector.collect(new UpstreamParcel("parcel-1"));
        assertEquals(0, courierCalls.get()); // nothing read before subscription

        // before and after bracket the blocking read, so the "time" entry must be taken during
        // subscription, not when collect was called.
        long before = System.currentTimeMillis();
        Map<String, Object> map = single.blockingGet();
        long after = System.currentTimeMillis();
        assertEquals(1, map.get("courier_call"));
        assertEquals(1, map.get("platform")); // the fixed value wins over the courier's
        assertEquals("parcel-1", map.get("message_id"));
        assertEquals("a1b2c3d4", map.get("android_id"));
        assertTrue(map.containsKey("gaid"));
        assertEquals("app-42", map.get("app_id"));
        assertEquals("com.draverio.doctorapp", map.get("package_name"));
        assertEquals(200400199, map.get("pvc"));
        assertEquals("doctor-17", map.get("cid"));
        assertEquals("sara@example.com", map.get("email"));
        assertEquals("09123456789", map.get("pn"));
        long time = (Long) map.get("time");
        assertTrue(time >= before && time <= after);
        // Twelve keys: the courier's two plus message_id, android_id, gaid, app_id, package_name,
        // pvc, cid, email, pn and time; any extra or lost key fails here.
        assertEquals(12, map.size());

        // a second subscription reads the courier and the custom id again
        Brimevio.setCustomId("doctor-18");
        Map<String, Object> again = single.blockingGet();
        assertEquals(2, again.get("courier_call"));
        assertEquals("doctor-18", again.get("cid"));
    }

    @Test
    public void userIdsNeedLargeParcelsAndCollectionNeedsBothCouriers() {
        UserCredentials user = new UserCredentials("sara@example.com", "09123456789");
        Map<String, Object> small = collect(new CourierLounge(receiver, new OutboundCourier(2999)), user);
        assertFalse(small.containsKey("cid"));
        assertFalse(small.containsKey("email"));
        assertFalse(small.containsKey("pn"));
        assertEquals("app-42", small.get("app_id"));

        // The sizes 2999 and 3000 bracket the point at which cid, email and pn start to be added,
        // so the boundary is inclusive at 3000.
        Map<String, Object> limit = collect(new CourierLounge(receiver, new OutboundCourier(3000)), user);
        assertEquals("doctor-17", limit.get("cid"));
        assertEquals("sara@example.com", limit.get("email"));
        assertEquals("09123456789", limit.get("pn"));

        // blank ids are left out even for large parcels
        Brimevio.setCustomId("  ");
        // An empty UserCredentials and a blank custom id, with a size of 5000, show that a large
        // size alone does not add the ids.
        Map<String, Object> blank = collect(new CourierLounge(receiver, new OutboundCourier(5000)), new UserCredentials());
        assertFalse(blank.containsKey("cid"));
        assertFalse(blank.containsKey("email"));
        assertFalse(blank.containsKey("pn"));

        // Reset so that the final check proves no call at all reached the receiver when either
        // courier is null.
        courierCalls.set(0);
        // Each combination with a missing courier is expected to give an empty map rather than an
        // error.
        assertTrue(collect(new CourierLounge(null, new OutboundCourier(5000)), user).isEmpty());
        assertTrue(collect(new CourierLounge(receiver, null), user).isEmpty());
        assertTrue(collect(new CourierLounge(null, null), user).isEmpty());
        assertEquals(0, courierCalls.get());
    }
}
