/*
 * Checks how ChatMainActivity reacts to the system connectivity broadcast. Going offline shows a
 * banner; coming back online hides it and reconnects the socket without toasts, after which the
 * room list is rebuilt and keeps receiving messages. The second test shows that only the home
 * still open answers a change. Network state is set through the shared helpers before each
 * broadcast is sent to the application.
 */
package com.draverio.doctorapp.services;

import static com.draverio.doctorapp.ui.ChatMainActivityTest.list;
import static com.draverio.doctorapp.ui.ChatMainActivityTest.openHome;
import static com.draverio.doctorapp.ui.ChatMainActivityTest.setNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draverio.doctorapp.AppTestBase;
import com.draverio.doctorapp.R;
import com.draverio.doctorapp.adapters.ChatQuestionsListAdapter;
import com.draverio.doctorapp.models.ChatMerva.ChatQuestion;
import com.draverio.doctorapp.ui.activities.ChatMainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** The system's connectivity broadcast -> local broadcasts -> banner and a quiet reconnect. */
public class NetworkChangeReceiverTest extends AppTestBase {

    @Test
    public void connectivityBroadcastsShowBannerThenReconnectQuietly() throws Exception {
        ActivityController<ChatMainActivity> home = openHome();
        try {
            ChatMainActivity a = home.get();
            View banner = a.findViewById(R.id.connecting_layout);
            TextView bannerText = a.findViewById(R.id.connecting_text);
            // The toast count before the changes, so the reconnect can be shown to add none.
            int toasts = ShadowToast.shownToastCount();
            // The adapter before the reconnect; a different instance afterwards shows that the
            // list was rebuilt.
            RecyclerView.Adapter<?> before = list(a, "active").getAdapter();

            setNetwork(false);
            connectivityChanged();
            assertEquals(View.VISIBLE, banner.getVisibility());
            assertEquals("در انتظار اتصال به شبکه…", bannerText.getText().toString());
            // mSocket is a static field, so it is the socket of whichever home is open.
            waitUntil("socket dropped", () -> !ChatMainActivity.mSocket.connected());

            setNetwork(true);
            connectivityChanged();
            // Once the network is back, the banner is made invisible, not gone.
            assertEquals(View.INVISIBLE, banner.getVisibility());
            waitUntil("reconnected", () -> ChatMainActivity.mSocket.connected());
            assertEquals("no message while reconnecting", toasts, ShadowToast.shownToastCount());
            assertFalse(a.isFinishing());

            String room = server.roomIds("active").get(2);
            // The reconnect rebuilds the tabs; a message before the new list arrives meets the given race.
            waitUntil("rooms joined and list reloaded", () -> server.doctorJoined(room) && list(a, "active") != null
                    && list(a, "active").getAdapter() != before && list(a, "active").getAdapter().getItemCount() > 0);
            server.sendAsPatient(room, "هنوز آنلاین هستید؟");
            // The patient's message must bring that room to the top of the active list and mark it
            // as having a new message.
            waitUntil("events after the reconnect", () -> {
                RecyclerView active = list(a, "active");
                ChatQuestion top = active == null ? null : ((ChatQuestionsListAdapter) active.getAdapter()).getCurrentList().get(0);
                return top != null && room.equals(top.getRoomId()) && top.hasNewMessage();
            });
        } finally {
            // Closes the home even when an assertion fails, so the next test starts without it.
            home.pause().stop().destroy();
        }
    }

    /** A closed home (another one opened) no longer answers network changes. */
    @Test
    public void closedHomeIgnoresNetworkChanges() throws Exception {
        // The first home is destroyed before the second opens, and it stays the view under check.
        ActivityController<ChatMainActivity> closed = openHome();
        closed.pause().stop().destroy();
        ActivityController<ChatMainActivity> home = openHome();
        // Connection info hangs here, so a home that asks for it keeps its content hidden.
        try (ServerSocket silent = new ServerSocket(0)) {
            pointAppAt("127.0.0.1:" + silent.getLocalPort());
            View content = closed.get().findViewById(R.id.main_layout);
            assertEquals(View.VISIBLE, content.getVisibility());
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Reports a connected Wi-Fi network, so the broadcast reads as online.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            connectivityChanged();
            // The open home hides its main layout while it waits for the connection info.
            assertEquals("the open home asks", View.GONE, home.get().findViewById(R.id.main_layout).getVisibility());
            assertEquals("the closed home does not", View.VISIBLE, content.getVisibility());
        } finally {
            // Points the app back at the server even when the test fails.
            pointAppAt(server.hostAndPort());
            home.pause().stop().destroy();
        }
    }

    /**
     * Sends the connectivity broadcast to the whole application, then waits with a condition that
     * is already true.
     */
    private static void connectivityChanged() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("broadcast handled", () -> true);
    }
}
