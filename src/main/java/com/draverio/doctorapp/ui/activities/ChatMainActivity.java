/*
 * Runs the doctor's chat screen by fetching chat connection info over HTTP with the session
 * certificate, opening a Socket.IO connection from the returned address, port and token, and
 * re-sending each socket event as an in-process broadcast. The conversation tabs are only built
 * once the socket reports a connect, so the loading view stays up until then. The drawer menu
 * comes from a separate API call and is built when that call answers or fails, with a retry entry
 * on failure. isGetConnectionInfoLoading stops a socket disconnect from starting a second
 * connection-info request while one is pending. The static socket, connection info and chat user
 * are shared through the class itself, so they outlive any one instance of this screen.
 */
package com.draverio.doctorapp.ui.activities;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.draverio.doctorapp.R;
import com.draverio.doctorapp.adapters.ViewPagerAdapter;
import com.draverio.doctorapp.drawerItems.CustomUrlPrimaryDrawerItem;
import com.draverio.doctorapp.helper.GlobalClass;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.helper.ToastClass;
import com.draverio.doctorapp.helper.Utility;
import com.draverio.doctorapp.listeners.SocketEventListener;
import com.draverio.doctorapp.models.ChatMerva.ChatConnectionInfo;
import com.draverio.doctorapp.models.ChatMerva.ChatUser;
import com.draverio.doctorapp.models.login.DoctorUser;
import com.draverio.doctorapp.models.main_activity.DrawerMenuItemData;
import com.draverio.doctorapp.models.responses.ChatCustomResponse;
import com.draverio.doctorapp.models.responses.CustomResponse;
import com.draverio.doctorapp.rest.ApiClient;
import com.draverio.doctorapp.rest.ApiInterface;
import com.draverio.doctorapp.rest.ChatApiClient;
import com.draverio.doctorapp.rest.ChatApiInterface;
import com.draverio.doctorapp.services.NetworkChangeReceiver;
import com.draverio.doctorapp.ui.customDialogs.ErrorCustomDialogClass;
import com.draverio.doctorapp.ui.fragments.ChatQuestionFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatMainActivity extends AppCompatActivity {
    private static final String TAG = ChatMainActivity.class.getSimpleName();
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView toolbarText, connectingText, topTitle;
    private GlobalClass globalClass;
    private ToastClass toastClass;
    private SessionManager sessionManager;
    /**
     * True for two seconds after a first back press; a second press inside that window leaves the
     * screen.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private ImageView btnMenu;
    private PrimaryDrawerItem logoutDrawerItem, retryDrawerItem;
    private ConstraintLayout connectingLayout, mainLayout;
    private Drawer mDrawer;
    /**
     * Follows whether the screen is in the foreground: set by onResume, cleared by onPause,
     * onDestroy and the back press that exits.
     */
    private boolean showToast = true;
    /**
     * True from the start of a connection-info request until its response, its failure, or an
     * exception from enqueue; the disconnect handler reads it.
     */
    private boolean isGetConnectionInfoLoading = false;
    private boolean isNetworkDisconnected = false;
    /**
     * Decides whether connectToSocket attaches its handlers; it becomes true only inside the
     * connect handler and is reset when the socket is replaced or in onCreate.
     */
    private boolean isListeningToEvents = false;
    private RelativeLayout loadingLayout;
    /**
     * Set from the drawer API result; the drawer click listener indexes into it, so its order must
     * match the order the drawer items were added.
     */
    private List<DrawerMenuItemData> drawerMenuItems;
    private ArrayList<CustomUrlPrimaryDrawerItem> drawerPrimaryItems;
    public static Socket mSocket = null;
    /**
     * Replaced on every successful connection-info reply; static, so any code can read the last
     * values through the class.
     */
    public static ChatConnectionInfo connectionInfo;
    private SocketEventListener socketEventListener;
    public static ChatUser userInformation;
    /**
     * The first two are local receivers added in listenToNetworkEvents, the third is a system
     * receiver added in onCreate; onDestroy removes all three.
     */
    private BroadcastReceiver networkConnected, networkNotConnected, networkChangeReceiver;
    private ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_main);

        // mSocket is static and outlives any one instance, so it is cleared here and connectToSocket
        // sets it again (for the same address the library may hand back the same socket); the flag
        // is reset so handlers get attached to it.
        mSocket = null;
        isListeningToEvents = false;

        // The application object must be GlobalClass, or this cast throws; the typefaces used by
        // every later step come from it.
        globalClass = (GlobalClass) getApplication();
        sessionManager = new SessionManager(ChatMainActivity.this);
        toastClass = new ToastClass(ChatMainActivity.this);
        Log.d(TAG, "onCreate: certificate loaded");

        // initialElements must run first, since initialFonts and setActionListener dereference the
        // view fields it assigns.
        initialElements();

        initialFonts();

        setActionListener();

        // When a VPN interface is found, both requests wait until the dialog's button is pressed;
        // otherwise they start at once. isFirstRun is true here, so failures are shown to the
        // user.
        if (vpn()) {
            new ErrorCustomDialogClass(ChatMainActivity.this, "کاربر گرامی برای استفاده بهتر از خدمات پذیرش24 لطفا فیلترشکن خود را خاموش نمایید!", "خب", () -> {
                getConnectionInfo(sessionManager.getCertificate(), true);
                getDrawerInfo(sessionManager.getCertificate());
            }).show();
        } else {
            getConnectionInfo(sessionManager.getCertificate(), true);
            getDrawerInfo(sessionManager.getCertificate());
        }

        // The two local receivers react to "network_connected" and "network_not_connected"
        // actions; they must be registered here because onDestroy unregisters them
        // unconditionally.
        listenToNetworkEvents();

        //register receiver for connectivity changes
        registerReceiver(networkChangeReceiver = new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press and is only closed.
        // The drawer is built when the drawer info arrives; before that there is none to close.
        if (mDrawer != null && mDrawer.isDrawerOpen()) {
            mDrawer.closeDrawer();
        } else {
            // Example: a press at 0 s shows the toast and sets the flag, a press at 1.5 s exits,
            // but a press at 2.5 s finds the flag cleared again and only shows the toast.
            if (doubleBackToExitPressedOnce) {
                showToast = false;
                super.onBackPressed();
            } else {
                doubleBackToExitPressedOnce = true;
                toastClass.toastFunction(getString(R.string.twice_on_back_pressed), false);

                // The Handler is bound to the calling thread's looper, the main thread here, so
                // the flag is cleared on the same thread that reads it.
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so showToast tracks foreground state.
        showToast = true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        showToast = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        showToast = false;
        // Each call here matches a registration made in onCreate, so removing one of them without
        // the other would leave an unmatched call.
        unregisterReceiver(networkChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkConnected);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkNotConnected);
        // With no socket there is nothing to stop. Otherwise each handler is removed from the
        // static socket first, so its disconnect reaches no handler of this screen.
        if (mSocket == null) {
            return;
        }
        mSocket.off(Socket.EVENT_CONNECT);
        mSocket.off(Socket.EVENT_DISCONNECT);
        mSocket.off(Socket.EVENT_RECONNECT_ATTEMPT);
        mSocket.off(Socket.EVENT_RECONNECT);
        mSocket.off("messages:new");
        mSocket.off("messages:deleted");
        mSocket.off("message:read");
        mSocket.off("rooms:archive");
        mSocket.off("files:new");
        // Disconnect comes after all off calls, so the disconnect event it raises finds no handler
        // of this screen.
        mSocket.disconnect();
    }


    /**
     * Binds every view field used later; it must run before anything touches these fields.
     */
    private void initialElements() {
        loadingLayout = findViewById(R.id.loading_layout);
        toolbarText = findViewById(R.id.toolbar_text);
        topTitle = findViewById(R.id.top_text);
        connectingText = findViewById(R.id.connecting_text);
        mainLayout = findViewById(R.id.main_layout);
        connectingLayout = findViewById(R.id.connecting_layout);
        btnMenu = findViewById(R.id.btn_menu);
        progressBar = findViewById(R.id.progressBar);
    }

    /**
     * Gives the toolbar, title and connecting banner the medium typeface from the application
     * object.
     */
    private void initialFonts() {
        toolbarText.setTypeface(globalClass.getTypefaceMedium());
        topTitle.setTypeface(globalClass.getTypefaceMedium());
        connectingText.setTypeface(globalClass.getTypefaceMedium());
    }


    private void setActionListener() {
        // The drawer only exists once getDrawerInfo has answered, so taps before that do nothing;
        // taps while it is open are also ignored.
        btnMenu.setOnClickListener(v -> {
            if (mDrawer != null && !mDrawer.isDrawerOpen())
                mDrawer.openDrawer();
        });
    }

    /**
     * Builds the whole drawer: with isSuccess true it lists one item per entry in drawerMenuItems,
     * otherwise a single retry item, and a logout item always ends the list. Each call to
     * getDrawerInfo ends here, so a retry builds a fresh drawer and replaces mDrawer.
     */
    private void initialDrawer(boolean isSuccess) {
        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withSelectionListEnabledForSingleProfile(false)
                .withHeaderBackground(R.color.primary)
                .withNameTypeface(globalClass.getTypefaceMedium())
                .withTextColor(getResources().getColor(R.color.white))
                .build();

        View header = headerResult.getView();

        CircleImageView doctorImage = header.findViewById(R.id.doctor_image);
        TextView doctorName = header.findViewById(R.id.doctor_name);
        doctorName.setTypeface(globalClass.getTypefaceMedium());

        // The header shows the doctor's name and picture only for a logged-in session; otherwise
        // both views keep their layout defaults.
        if (sessionManager.isLogin()) {//if user logged in
            DoctorUser doctor = sessionManager.getUser();
            doctorName.setText(doctor.getName() + " " + doctor.getFamily());
            // Glide is only asked to load when the stored image address is non-empty, so a null or
            // empty value leaves the default picture.
            if (doctor.getImage() != null && !doctor.getImage().isEmpty()) {
                Utility.loadWithGlide(this, doctor.getImage(), doctorImage, null);
            }
        }

        // The drawer library loads URI-based item icons through this global loader; set loads with
        // Glide using the given placeholder, and cancel clears any pending load on a view that is
        // reused.
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder, String tag) {
                Glide.with(imageView.getContext())
                        .load(uri)
                        .placeholder(placeholder)
                        .into(imageView);
            }

            @Override
            public void cancel(ImageView imageView) {
                Glide.with(imageView.getContext()).clear(imageView);
            }
        });

        View stickyFooterView = LayoutInflater.from(this).inflate(R.layout.drawer_sticky_footer, null);
        TextView stickyFooterText = stickyFooterView.findViewById(R.id.sticky_footer_text);
        stickyFooterText.setTypeface(globalClass.getTypefaceLight());
        stickyFooterText.setText(getString(R.string.app_version_drawer_text, Utility.getApplicationVersionName(this)));
        // Tapping the version footer fetches the Firebase messaging token and copies it to the
        // clipboard; if the fetch fails, only a warning is logged and nothing is copied.
        stickyFooterText.setOnClickListener(v -> {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        String token = task.getResult();

                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("label", token));


                        // The formatted message only goes to the log; the user sees no
                        // confirmation here.
                        String msg = getString(R.string.msg_token_fmt, token);
                        Log.d(TAG, "onComplete: " + msg);
                    });
        });

        // Items are created in the same order as drawerMenuItems, so the drawer item at position p
        // matches list entry p - 1, which the click listener relies on.
        if (isSuccess) {
            drawerPrimaryItems = new ArrayList<>();
            for (DrawerMenuItemData drawerItem : drawerMenuItems) {
                CustomUrlPrimaryDrawerItem drawerMenuItem = new CustomUrlPrimaryDrawerItem()
                        .withName(drawerItem.getName())
                        .withIcon(drawerItem.getIcon())
                        .withTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
                drawerMenuItem.withTypeface(globalClass.getTypefaceMedium());
                drawerPrimaryItems.add(drawerMenuItem);
            }
        } else {
            retryDrawerItem = new PrimaryDrawerItem()
                    .withName("خطای دریافت اطلاعات")
                    .withIcon(R.drawable.ic_retry_error)
                    .withTypeface(globalClass.getTypefaceMedium())
                    .withTextColor(ResourcesCompat.getColor(getResources(), R.color.error_drawer, null));
        }

        logoutDrawerItem = new PrimaryDrawerItem()
                .withName("خروج")
                .withIcon(R.drawable.ic_logout)
                .withTypeface(globalClass.getTypefaceMedium())
                .withTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));

        DrawerBuilder drawerBuilder = new DrawerBuilder()
                .withDrawerGravity(Gravity.END)
                .withActivity(this)
                .withTranslucentStatusBar(true)
                .withActionBarDrawerToggle(true)
                .withAccountHeader(headerResult)
                .withDisplayBelowStatusBar(false)
                .withStickyFooter((ViewGroup) stickyFooterView)
                .withStickyFooterDivider(true)
                .withOnDrawerItemClickListener((view, position, drawerItem) -> {
                    // Logout and retry are recognised by comparing against the stored item
                    // objects; every other item is treated as a menu entry.
                    if (drawerItem.equals(logoutDrawerItem)) {
                        logout();
                    } else if (drawerItem.equals(retryDrawerItem)) {
                        getDrawerInfo(sessionManager.getCertificate());
                    } else {
                        // Positions count the account header first, so position 1 maps to
                        // drawerMenuItems.get(0). This branch is only reached after a successful
                        // load, because the failure drawer holds only retry and logout.
                        Utility.checkActivity(ChatMainActivity.this,
                                drawerMenuItems.get(position - 1).getActivityEntity(), sessionManager);
                    }
                    // Returning true marks the click as handled, so closing the drawer is done
                    // here after any item.
                    if (mDrawer.isDrawerOpen())
                        mDrawer.closeDrawer();
                    return true;
                })
                .withSelectedItem(-1);

        // Order of adding sets the drawer order: menu entries or the retry item first, logout
        // always last.
        if (isSuccess) {
            for (CustomUrlPrimaryDrawerItem primaryItem : drawerPrimaryItems) {
                drawerBuilder.addDrawerItems(primaryItem);
            }
        } else {
            drawerBuilder.addDrawerItems(retryDrawerItem);
        }
        drawerBuilder.addDrawerItems(logoutDrawerItem);

        mDrawer = drawerBuilder
                .build();


    }


    /**
     * Runs from the socket's connect handler, so each connect builds a new adapter and fragments
     * for the pager.
     */
    private void initialTabLayout() {
        viewPager = findViewById(R.id.viewpager);

        tabLayout = findViewById(R.id.tab_layout);
        setUpViewPager(viewPager);

        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab text is reached by view position: the TabLayout's first child is the
                // strip with one view per tab, and the text is that view's second child; a
                // different tab layout would break these casts.
                LinearLayout tabView = (LinearLayout) ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(tab.getPosition());
                TextView bottomText = (TextView) (tabView.getChildAt(1));
                bottomText.setTypeface(globalClass.getTypefaceMedium());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                LinearLayout tabView = (LinearLayout) ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(tab.getPosition());
                TextView bottomText = (TextView) (tabView.getChildAt(1));
                bottomText.setTypeface(globalClass.getTypefaceLight());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        changeTabsFont();
        // Index 1 is the active-questions tab, since setUpViewPager adds the closed tab first;
        // selecting it makes the listener give it the medium face.
        tabLayout.getTabAt(1).select();
    }

    /**
     * Both pages use the same fragment class and differ only by the "type" argument, "active" or
     * "closed".
     */
    public void setUpViewPager(ViewPager viewPager) {

        Bundle activeArgs = new Bundle();
        activeArgs.putString("type", "active");
        Bundle closedArgs = new Bundle();
        closedArgs.putString("type", "closed");

        ChatQuestionFragment activeQuestionFragment = ChatQuestionFragment.newInstance(activeArgs);
        ChatQuestionFragment closeQuestionFragment = ChatQuestionFragment.newInstance(closedArgs);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Adding order sets the tab order: closed at index 0, active at index 1.
        adapter.add(closeQuestionFragment, "خاتمه یافته");
        adapter.add(activeQuestionFragment, "فعال");

        viewPager.setAdapter(adapter);
    }

    /**
     * Every text view inside every tab starts with the light face, so only a tab that the
     * selection listener later marks gets the medium face.
     */
    private void changeTabsFont() {
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = tabStrip.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup tabView = (ViewGroup) tabStrip.getChildAt(j);
            int tabChildsCount = tabView.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = tabView.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(globalClass.getTypefaceLight());
                }
            }
        }
    }

    /**
     * On reconnection the banner is hidden and connection info is fetched again with isFirstRun
     * false, so a failure there is silent; on loss only the banner is shown.
     */
    private void listenToNetworkEvents() {
        networkConnected = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: network connected");
                hideConnectingLayout();
                getConnectionInfo(sessionManager.getCertificate(), false);
            }
        };

        networkNotConnected = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: network not connected");
                showConnectingLayout(getString(R.string.connecting_to_network_text));
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(networkConnected, new IntentFilter("network_connected"));
        LocalBroadcastManager.getInstance(this).registerReceiver(networkNotConnected, new IntentFilter("network_not_connected"));
    }

    /**
     * The session is cleared before the socket is stopped, so the socket's disconnect handler sees
     * no login and does not request connection info again.
     */
    private void logout() {
        sessionManager.logout();
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket.close();
        }
        toastClass.toastFunction("شما با موفقیت از حساب کاربری خود خارج شدید!", false);
        // finish removes this screen so back from the login screen cannot return to it.
        Utility.goToSomeActivity(this, LoginActivity.class);
        finish();
    }

    /**
     * An interface that is up and whose name contains "tun", "ppp" or "pptp" counts as a VPN. If
     * interfaces cannot be listed, this returns false.
     */
    public boolean vpn() {
        try {
            String iface = "";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (intf.isUp()) {
                    iface = intf.getName();
                }
                Log.d("DEBUG", "IFACE NAME: " + iface);
                // Example: an up interface named "tun0" makes the method return true at once; if
                // no name matches, the loop ends and false is returned.
                if (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows the banner with the given text; hideConnectingLayout uses INVISIBLE, so the banner
     * keeps its space in the layout while hidden.
     */
    private void showConnectingLayout(String text) {
        connectingLayout.setVisibility(View.VISIBLE);
        connectingText.setText(text);
    }

    private void hideConnectingLayout() {
        connectingLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The broadcast's action is the socket event name and the payload travels under "params";
     * LocalBroadcastManager delivers it only to receivers in this app's process.
     */
    private void sendLocalBroadcast(String event, String data) {
        Intent intent = new Intent(event);
        intent.putExtra("params", data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void connectToSocket(ChatConnectionInfo connectionInfo) {
        String url = connectionInfo.getPublicAddress().replace("wss://", "https://");
        URI connectAddress;
        try {
            connectAddress = new URI(url + ":" + connectionInfo.getPublicPort());
            Log.d(TAG, "connectToSocket: URI is : " + connectAddress);
            IO.Options opts = new IO.Options();
            // Only the WebSocket transport is used, with no polling; the token goes in the
            // connection query string.
            opts.transports = new String[]{"websocket"};
            opts.query = "token=" + connectionInfo.getToken();
            opts.reconnection = true;
            // Reconnection starts from a 500 ms delay, randomizationFactor 0 removes random jitter
            // from that delay, and a connect attempt times out after 1000 ms.
            opts.reconnectionDelay = 500;
            opts.randomizationFactor = 0;
            opts.timeout = 1000;
            opts.rememberUpgrade = true;
            // The library hands out the same socket for the same address. A socket for another
            // address replaces the old one: the old one is closed and the new one gets the handlers.
            Socket socket = IO.socket(connectAddress, opts);
            if (mSocket != null && mSocket != socket) {
                mSocket.off();
                mSocket.close();
                isListeningToEvents = false;
            }
            mSocket = socket;
            // When the returned socket is already connected, the loading view is hidden now rather
            // than waiting for a connect event.
            if (mSocket.connected()) Utility.hideProgressBar(loadingLayout, mainLayout);
            // Handlers are attached only while the flag is false; it turns true only once the
            // connect handler runs.
            if (!isListeningToEvents) {
                mSocket.on(Socket.EVENT_CONNECT, args -> {
                    // Socket callbacks arrive off the main thread, so every handler moves its work
                    // to the UI thread before touching views or fields.
                    runOnUiThread(() -> {
                        isListeningToEvents = true;
                        sendLocalBroadcast(Socket.EVENT_CONNECT, Arrays.toString(args));
                        Utility.hideProgressBar(loadingLayout, mainLayout);
                        hideConnectingLayout();
                        Log.d(TAG, "connectToSocket: " + Socket.EVENT_CONNECT + " " + Arrays.toString(args));
                        // The tabs are built only after a connect, so the conversation lists
                        // appear once the socket is ready.
                        initialTabLayout();
                    });
                });
                mSocket.on(Socket.EVENT_DISCONNECT, args -> {
                    runOnUiThread(() -> {
                        sendLocalBroadcast(Socket.EVENT_DISCONNECT, Arrays.toString(args));
                        Log.d(TAG, "connectToSocket: " + Socket.EVENT_DISCONNECT + " " + Arrays.toString(args));
                        // A disconnect asks for fresh connection info only for a logged-in user
                        // and only when no request is already pending; isFirstRun false keeps
                        // failures silent.
                        if (sessionManager.isLogin() && !isGetConnectionInfoLoading)
                            getConnectionInfo(sessionManager.getCertificate(), false);
                    });
                });
                mSocket.on(Socket.EVENT_RECONNECT_ATTEMPT, args -> {
                    runOnUiThread(() -> {
                        sendLocalBroadcast(Socket.EVENT_RECONNECT_ATTEMPT, Arrays.toString(args));
                        Log.d(TAG, "connectToSocket: " + Socket.EVENT_RECONNECT_ATTEMPT + " " + Arrays.toString(args));
                        // The banner text depends on whether the device has a network at all or
                        // only the server is unreachable.
                        if (!Utility.isNetworkConnected(ChatMainActivity.this))
                            showConnectingLayout(getString(R.string.connecting_to_network_text));
                        else
                            showConnectingLayout(getString(R.string.connecting_to_server_text));
                    });
                });
                mSocket.on(Socket.EVENT_RECONNECT, args -> {
                    runOnUiThread(() -> {
                        Log.d(TAG, "connectToSocket: " + Socket.EVENT_RECONNECT + " " + Arrays.toString(args));
                    });
                });
                // These handlers forward chat events unchanged under the same names, with the
                // arguments turned into text by Arrays.toString.
                mSocket.on("messages:new", args -> {
                    runOnUiThread(() -> {
                        sendLocalBroadcast("messages:new", Arrays.toString(args));
                    });
                });
                mSocket.on("messages:deleted", args -> {
                    runOnUiThread(() -> {
                        sendLocalBroadcast("messages:deleted", Arrays.toString(args));
                    });
                });
                mSocket.on("message:read", args -> {
                    runOnUiThread(() -> {
                        sendLocalBroadcast("message:read", Arrays.toString(args));
                    });
                });
                mSocket.on("files:new", args -> {
                    runOnUiThread(() -> {
                        sendLocalBroadcast("files:new", Arrays.toString(args));
                    });
                });
            }
            // connect runs on every call, including when the same socket was handed back.
            mSocket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag and loading view are set before the request so a disconnect during the wait does
     * not start another one; every outcome below clears the flag and, except for a successful
     * connect, hides the loading view itself.
     */
    private void getConnectionInfo(String certificate, boolean isFirstRun) {
        isGetConnectionInfoLoading = true;
        Utility.showProgressBar(loadingLayout ,mainLayout);
        Call<ChatCustomResponse<ChatConnectionInfo>> call = ChatApiClient.getClient(false).create(ChatApiInterface.class).getConnectionInfo(certificate);
        try {
            call.enqueue(new Callback<ChatCustomResponse<ChatConnectionInfo>>() {
                @Override
                public void onResponse(@NonNull Call<ChatCustomResponse<ChatConnectionInfo>> call, @NonNull Response<ChatCustomResponse<ChatConnectionInfo>> response) {
                    isGetConnectionInfoLoading = false;
                    Log.d(TAG, "onResponse: " + response);
                    ChatCustomResponse<ChatConnectionInfo> customResponse = response.body();
                    Log.d(TAG, "onResponse: " + customResponse);
                    if (customResponse != null) {
                        // Only status "1" is treated as success; any other value ends with the
                        // server's message on the first run and a hidden loading view.
                        if (customResponse.getStatus().equals("1")) {
                            connectionInfo = customResponse.getResult();
                            userInformation = customResponse.getUserInformation();
                            // Both the connection info and the user must be present; on the first
                            // run a missing one opens a dialog whose button closes this screen.
                            if (userInformation == null || connectionInfo == null) {
                                if (isFirstRun) {
                                    new ErrorCustomDialogClass(ChatMainActivity.this, getString(R.string.server_inaccessible), ChatMainActivity.this::finish).show();
                                }
                                Utility.hideProgressBar(loadingLayout, mainLayout);
                            } else {
                                // The chat user id is saved to the session before connecting, so
                                // it is already stored when socket events start arriving.
                                sessionManager.setChatUserId(userInformation.getId());
                                connectToSocket(connectionInfo);
                            }
                        } else {
                            if (isFirstRun) {
                                toastClass.toastFunction(customResponse.getMessage(), false);
                            }
                            Log.d(TAG, "onResponse: " + customResponse.getStatus());
                            Utility.hideProgressBar(loadingLayout, mainLayout);
                        }
                    } else {
                        // A null body, such as from an error response, is reported only on the
                        // first run.
                        if (isFirstRun) toastClass.toastFunction(getString(R.string.server_inaccessible), false);
                        Utility.hideProgressBar(loadingLayout, mainLayout);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ChatCustomResponse<ChatConnectionInfo>> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    // Network or parsing failures are shown only on the first run; later retries
                    // fail silently and rely on the next network or disconnect event.
                    if (isFirstRun) toastClass.toastFunction(getString(R.string.server_inaccessible), false);
                    isGetConnectionInfoLoading = false;
                    Utility.hideProgressBar(loadingLayout, mainLayout);
                    Log.e(TAG, "onFailure: " + t.getMessage());
                }
            });
        } catch (Exception e) {
            // If enqueue itself throws, no callback will run, so the flag and loading view are
            // reset here.
            isGetConnectionInfoLoading = false;
            Utility.hideProgressBar(loadingLayout, mainLayout);
            e.printStackTrace();
        }
    }

    /**
     * Every outcome ends in initialDrawer: success builds the menu from the result, and any other
     * status, a null body, a failure or an exception builds the retry-only drawer. The retry
     * item's click calls this method again.
     */
    private void getDrawerInfo(String certificate) {
        Call<CustomResponse<List<DrawerMenuItemData>>> call = ApiClient.getClient().create(ApiInterface.class).getDrawerInfo(certificate);

        try {
            call.enqueue(new Callback<CustomResponse<List<DrawerMenuItemData>>>() {
                @Override
                public void onResponse(@NonNull Call<CustomResponse<List<DrawerMenuItemData>>> call, @NonNull Response<CustomResponse<List<DrawerMenuItemData>>> response) {
                    Log.d(TAG, "onResponse: " + response);
                    CustomResponse<List<DrawerMenuItemData>> customResponse = response.body();
                    if (customResponse != null) {
                        if (customResponse.getStatus().equals("1")) {
                            // The list must be stored before initialDrawer(true) runs, since that
                            // method and its click listener read it.
                            drawerMenuItems = customResponse.getResult();
                            initialDrawer(true);
                        } else {
                            initialDrawer(false);
                        }
                    } else {
                        initialDrawer(false);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<CustomResponse<List<DrawerMenuItemData>>> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    initialDrawer(false);
                    Log.e(TAG, "onFailure: " + t.getMessage());
                }
            });
        } catch (Exception e) {
            initialDrawer(false);
            e.printStackTrace();
        }
    }

}
