/*
 * Runs the app's launch screen: an animation chain ends in the network steps that decide which
 * screen opens next. In a test build, the chain starts only after the user picks a server from a
 * list fetched first. When the text animation ends, the device is registered if it has no terminal
 * id, and then base info is loaded. The update rules in that response either block the app, offer
 * an update, or pass on to login or chat. The FCM token is fetched in parallel and re-registers
 * the device only when it changed. Each failing step shares one error layout whose retry button
 * reruns that step.
 */
package com.draverio.doctorapp.ui.activities;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import co.brimevio.plus.Brimevio;

import com.google.firebase.messaging.FirebaseMessaging;
import com.draverio.doctorapp.R;
import com.draverio.doctorapp.configs.JavaAppConfigs;
import com.draverio.doctorapp.helper.GlobalClass;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.helper.Statics;
import com.draverio.doctorapp.helper.ToastClass;
import com.draverio.doctorapp.helper.Utility;
import com.draverio.doctorapp.models.responses.CustomResponse;
import com.draverio.doctorapp.models.responses.SetTerminalCustomResponse;
import com.draverio.doctorapp.models.splash.DoctorBaseInfo;
import com.draverio.doctorapp.models.splash.UpdateProperties;
import com.draverio.doctorapp.models.splash_screen.ServerItemData;
import com.draverio.doctorapp.rest.ApiClient;
import com.draverio.doctorapp.rest.ApiInterface;
import com.draverio.doctorapp.ui.customDialogs.ServerListCustomDialogClass;
import com.draverio.doctorapp.ui.customDialogs.UpdateCustomDialogClass;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashScreenActivity extends AppCompatActivity {
    private static final String TAG = "SplashScreenActivity";
    private FrameLayout circleShape;
    private View backgroundView;
    private ImageView logo, logoBackground;
    private ConstraintLayout logoLayout, errorLayout;
    private ProgressBar progressView;
    private CardView btnRetry;
    private TextView appName, description, retryText, errorText;
    /**
     * Holds the terminal id read from the session and is replaced by setTerminal on success. An
     * empty value makes textsLayoutAnimation register the device instead of asking for base info
     * directly.
     */
    private String terminalId;
    private GlobalClass globalClass;
    private SessionManager sessionManager;
    private ToastClass toastClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session is created before the terminal id is read, and the views are found before
        // any animation or request can touch them. The Firebase Task listener is delivered on the
        // main thread, so it cannot run before onCreate returns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        Log.i("log2", "begin of onCreate method Splash...");
        globalClass = (GlobalClass) getApplicationContext();
        sessionManager = new SessionManager(this);
        toastClass = new ToastClass(this);

        terminalId = sessionManager.getTerminalId();
        //config brimevio
        Brimevio.setCustomId(terminalId);
        getFirebaseToken();

        initialElements();

        // In a test build the animation is held back until a server is chosen, so the requests
        // that follow the animation start only after a host and protocol have been set.
        if (Statics.isTestVersion) {
            getTestServerList();
        } else {
            animateCircleShape(circleShape, backgroundView);
            setActionListener();
        }
    }



    private void initialElements() {
        circleShape = findViewById(R.id.shape_circle);
        backgroundView = findViewById(R.id.view);
        logo = findViewById(R.id.logo);
        logoLayout = findViewById(R.id.logo_layout);
        progressView = findViewById(R.id.act_splash_progress_bar);
        appName = findViewById(R.id.app_name);
        description = findViewById(R.id.description);
        errorLayout = findViewById(R.id.error_layout);
        btnRetry = findViewById(R.id.btn_retry);
        retryText = findViewById(R.id.btn_retry_text);
        errorText = findViewById(R.id.error_text);
        // setFonts reads the retryText and errorText fields, so it must run after they are
        // assigned above.
        setFonts();
    }

    private void setFonts() {
        TextView appName = findViewById(R.id.app_name);
        TextView description = findViewById(R.id.description);
        // Typefaces come from the shared application object, which the cast in onCreate takes as
        // GlobalClass.
        appName.setTypeface(globalClass.getTypefaceMedium());
        description.setTypeface(globalClass.getTypefaceLight());
        retryText.setTypeface(globalClass.getTypefaceMedium());
        errorText.setTypeface(globalClass.getTypefaceMedium());
    }

    private void getFirebaseToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    String token = task.getResult();
                    // Only a changed token is stored and re-sent. An unchanged token makes no
                    // request. The animation chain alone goes on to base info and the next screen.
                    if (!sessionManager.getFirebaseToken().equals(token)) {
                        sessionManager.setFirebaseToken(token);
                        // Passing false registers the new token without starting base info,
                        // because the animation chain already leads to that request. Running it
                        // here would open the next screen twice.
                        setTerminal(false);
                    }
                    // Log without the token itself
                    Log.d(TAG, "onComplete: token received");
                });
    }

    private void handleUpdate(UpdateProperties updateProperties) {
        // usable is the lowest version code allowed to run and last is the newest one. For
        // example, with usable 10 and last 15, code 8 gets the forced dialog, code 12 the optional
        // one, and code 15 or higher goes straight to checkLogin.
        int usable = updateProperties.getUsable();
        int last = updateProperties.getLast();
        String urlDownload = updateProperties.getLink();
        int versionCode = Utility.getApplicationVersionCode(this);
        if (versionCode < usable) {
            // Forced update: both buttons finish this activity, so the app cannot go past the
            // splash screen without updating.
            new UpdateCustomDialogClass(this, getString(R.string.force_update_message), "دانلود آخرین نسخه", "بستن اپلیکیشن", new UpdateCustomDialogClass.OnButtonsClickListener() {
                @Override
                public void onBtnPositiveClick() {
                    // The download link is opened with an ACTION_VIEW intent, and the splash
                    // screen is finished afterwards.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlDownload));
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onBtnNegativeClick() {
                    finish();
                }
            }).show();
        } else if (versionCode < last) {
            // Optional update: declining goes on to the normal login check, while accepting opens
            // the link and finishes.
            new UpdateCustomDialogClass(this, getString(R.string.optional_update_message), "دانلود آخرین نسخه", "تمایلی ندارم", new UpdateCustomDialogClass.OnButtonsClickListener() {
                @Override
                public void onBtnPositiveClick() {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlDownload));
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onBtnNegativeClick() {
                    checkLogin();
                }
            }).show();
        } else {
            checkLogin();
        }
    }

    private void checkLogin() {
        // An empty stored certificate means the login screen opens. Any other value goes to chat.
        // finish() follows either way so Back does not return to the splash screen.
        if (sessionManager.getCertificate().isEmpty()) {
            Utility.goToSomeActivity(this, LoginActivity.class);
            finish();
        } else {
            Utility.goToSomeActivity(this, ChatMainActivity.class);
            finish();
        }
    }

    private void showErrorLayout(String errorText, View.OnClickListener retryOnClickListener) {
        // The retry listener is replaced on each call, so the button always reruns only the step
        // that failed last. The progress bar is hidden while the error is shown.
        errorLayout.setVisibility(View.VISIBLE);
        this.errorText.setText(errorText);
        progressView.setVisibility(View.GONE);
        btnRetry.setOnClickListener(retryOnClickListener);
    }

    private void hideErrorLayout() {
        // Restores the progress bar before the retried request starts.
        errorLayout.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Registers this device and stores the returned terminal id. On success it continues to the
     * base info request when goOn is set. Every failure path shows the error layout with a retry
     * that calls this method again and then goes on.
     */
    private void setTerminal(boolean goOn) {
        if (Utility.isOnline()) {
            // Collects device model, ANDROID_ID, IP address and version code for the registration
            // call. The version code is sent as "android-" plus the number, e.g. "android-42".
            String model = Build.MODEL;
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String version = String.valueOf(Utility.getApplicationVersionCode(SplashScreenActivity.this));
            String ip = Utility.getIPAddress(true);
            // The FCM token is read from the session rather than passed in, so a token stored by
            // getFirebaseToken is picked up on every retry.
            Call<SetTerminalCustomResponse> call = ApiClient.getClient().create(ApiInterface.class)
                    .setTerminal("app", deviceId, model, ip, "android-" + version, "fa", "", sessionManager.getFirebaseToken());
            try {
                call.enqueue(new retrofit2.Callback<SetTerminalCustomResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<SetTerminalCustomResponse> call, @NonNull Response<SetTerminalCustomResponse> response) {
                        Log.d(TAG, "onResponse: " + response);
                        SetTerminalCustomResponse body = response.body();
                        if (body != null) {
                            // Only a status of exactly "1" counts as success. A null status takes
                            // the error branch, which shows the server's own message.
                            if (body.getStatus() != null && body.getStatus().equals("1")) {
                                if (body.getId() != null) {
                                    sessionManager.setTerminalId(body.getId());
                                    // The field is updated as well as the session, so later
                                    // retries and the base info request use the new id.
                                    terminalId = body.getId();
                                    //Brimevio custom id
                                    Brimevio.setCustomId(terminalId);
                                    // With goOn false the call only refreshes the registration,
                                    // for example after a token change.
                                    if (goOn) {
                                        getDoctorBaseInfo(terminalId);
                                    }
                                } else {
                                    // A success status without an id is still treated as a
                                    // failure, with a generic message.
                                    showErrorLayout(getString(R.string.server_inaccessible), view -> {
                                        hideErrorLayout();
                                        setTerminal(true);
                                    });
                                }
                            } else {
                                Log.d(TAG, "onCompleted11: " + body.getStatus());
                                showErrorLayout(body.getMessage(), view -> {
                                    hideErrorLayout();
                                    setTerminal(true);
                                });
                            }
                        } else {
                            // A null body, such as an unparsable or empty response, shows the
                            // generic server error.
                            Log.d(TAG, "onCompleted12: ");
                            showErrorLayout(getString(R.string.server_inaccessible), view -> {
                                hideErrorLayout();
                                setTerminal(true);
                            });
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<SetTerminalCustomResponse> call, @NonNull Throwable t) {
                        // Network or parsing failures land here. The retry runs registration again
                        // with goOn true.
                        t.printStackTrace();
                        Log.d(TAG, "onCompleted5: " + t.getMessage());
                        showErrorLayout(getString(R.string.server_inaccessible), view -> {
                            hideErrorLayout();
                            setTerminal(true);
                        });
                        Log.e(TAG, "onFailure: " + t.getMessage());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "onCompleted4: " + e.getMessage());
                showErrorLayout(getString(R.string.server_inaccessible), view -> {
                    hideErrorLayout();
                    setTerminal(true);
                });
            }
        } else {
            // When offline no request is made, and only the connection message with a retry is
            // shown.
            showErrorLayout(getString(R.string.error_connection_tryAgain_text), view -> {
                hideErrorLayout();
                setTerminal(true);
            });
        }
    }

    private void getTestServerList() {
        // Test-build only: fetches the list of selectable servers before anything else runs.
        if (Utility.isOnline()) {
            Call<CustomResponse<List<ServerItemData>>> call = ApiClient.getClient().create(ApiInterface.class)
                    .getTestServerList();
            try {
                call.enqueue(new Callback<CustomResponse<List<ServerItemData>>>() {
                    @Override
                    public void onResponse(@NonNull Call<CustomResponse<List<ServerItemData>>> call,
                                           @NonNull Response<CustomResponse<List<ServerItemData>>> response) {
                        Log.d(TAG, "onResponse: " + response);
                        CustomResponse responseBody = response.body();
                        if (responseBody != null) {
                            // On status "1" the result is shown in a selection dialog. Picking an
                            // entry is what starts the launch animation.
                            if (responseBody.getStatus().equals("1")) {
                                ArrayList<ServerItemData> customServerList = (ArrayList<ServerItemData>) responseBody.getResult();
                                ServerListCustomDialogClass.OnItemClickListener onItemClickListener =
                                        serverItemData -> {
                                            Log.d(TAG, "onResponse: " + serverItemData.toString());
                                            // The chosen host and protocol are handed to
                                            // JavaAppConfigs before the animation starts, so the
                                            // chain that ends in network calls begins only after a
                                            // choice.
                                            JavaAppConfigs.setConfigsFromServer(serverItemData.getServerHost(), serverItemData.getServerProtocol());
                                            animateCircleShape(circleShape, backgroundView);
                                            setActionListener();
                                        };
                                new ServerListCustomDialogClass(SplashScreenActivity.this, customServerList, "لطفا سرور مورد نظر را انتخاب کنید", onItemClickListener).show();
                            } else {
                                // A non-success status shows the server's message, and retry
                                // fetches the list again.
                                showErrorLayout(responseBody.getMessage(), view -> {
                                    hideErrorLayout();
                                    getTestServerList();
                                });
                            }
                        } else {
                            showErrorLayout(getString(R.string.server_inaccessible), view -> {
                                hideErrorLayout();
                                getTestServerList();
                            });
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<CustomResponse<List<ServerItemData>>> call, @NonNull Throwable t) {
                        t.printStackTrace();
                        showErrorLayout(getString(R.string.server_inaccessible), view -> {
                            hideErrorLayout();
                            getTestServerList();
                        });
                        Log.e(TAG, "onFailure: " + t.getMessage());
                    }
                });
            } catch (Exception e) {
                showErrorLayout(getString(R.string.server_inaccessible), view -> {
                    hideErrorLayout();
                    getTestServerList();
                });
                e.printStackTrace();
            }
        } else {
            showErrorLayout(getString(R.string.error_connection_tryAgain_text), view -> {
                hideErrorLayout();
                getTestServerList();
            });
        }
    }

    private void getDoctorBaseInfo(String terminalId) {
        // The id is a parameter, so each retry lambda reruns the request with the same id it
        // failed with.
        Log.i("log2", "begin of getBaseInfo method");
        if (Utility.isOnline()) {
            Log.i("p24", "terminal_id : " + sessionManager.getTerminalId());
            Call<CustomResponse<DoctorBaseInfo>> call = ApiClient.getClient().create(ApiInterface.class)
                    .getDoctorBaseInfo(terminalId);
            try {
                call.enqueue(new retrofit2.Callback<CustomResponse<DoctorBaseInfo>>() {
                    @Override
                    public void onResponse(@NonNull Call<CustomResponse<DoctorBaseInfo>> call, @NonNull Response<CustomResponse<DoctorBaseInfo>> response) {
                        Log.d(TAG, "onResponse: " + response);
                        // isSuccessful only checks for an HTTP 2xx code. Other codes show the
                        // generic server error.
                        if (response.isSuccessful()) {
                            CustomResponse customResponse = response.body();
                            // On status "1" the result is cast to DoctorBaseInfo, and its update
                            // properties decide the next screen through handleUpdate.
                            if (customResponse.getStatus().equals("1")) {
                                DoctorBaseInfo doctorBaseInfo = (DoctorBaseInfo) customResponse.getResult();
                                UpdateProperties updateProperties = doctorBaseInfo.getUpdateProperties();
                                handleUpdate(updateProperties);
                            } else {
                                // A non-"1" status shows the message sent by the server, with a
                                // retry of this request.
                                showErrorLayout(customResponse.getMessage(), view -> {
                                    hideErrorLayout();
                                    getDoctorBaseInfo(terminalId);
                                });
                            }
                        } else {
                            showErrorLayout(getString(R.string.server_inaccessible), view -> {
                                hideErrorLayout();
                                getDoctorBaseInfo(terminalId);
                            });
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<CustomResponse<DoctorBaseInfo>> call, @NonNull Throwable t) {
                        t.printStackTrace();
                        showErrorLayout(getString(R.string.server_inaccessible), view -> {
                            hideErrorLayout();
                            getDoctorBaseInfo(terminalId);
                        });
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                showErrorLayout(getString(R.string.server_inaccessible), view -> {
                    hideErrorLayout();
                    getDoctorBaseInfo(terminalId);
                });
            }
        } else {
            showErrorLayout(getString(R.string.error_connection_tryAgain_text), view -> {
                hideErrorLayout();
                getDoctorBaseInfo(terminalId);
            });
        }
    }


    private void setActionListener() {
    }

    private void animateCircleShape(FrameLayout circleShape, View view) {
        // First link of the launch chain. When the circle finishes moving, the background reveal
        // and the logo layout animations begin together.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_to_center);
        circleShape.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animateBackgroundView(view);
                // The logo layout is made visible before its own animation starts, so the
                // animation is seen from its first frame.
                logoLayout.setVisibility(View.VISIBLE);
                logoBackgroundAnimation(logoLayout);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void logoAnimation(View logo) {
        // Plays two logo animations back to back. The second is started from the first one's end
        // callback.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.logo_animation);
        Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.logo_animation2);
        logo.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                logo.startAnimation(animation2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void logoBackgroundAnimation(View logoBackground) {
        // Called with logoLayout. The logo animation is started from onAnimationStart so both run
        // together. At the end, the second background animation and the text animation start.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.logo_bg_animation);
        Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.logo_bg_animation2);
        logoBackground.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                logoAnimation(logo);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                logoBackground.startAnimation(animation2);
                // The text animation is the last link. Its end callback starts the network steps.
                textsLayoutAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void animateBackgroundView(View view) {
        // Reveal center is horizontally centered and two fifths down the view. For a 1080×1920
        // view at (0,0): cx = 540 and cy = 0 + 1920*2/5 = 768. The height term uses integer
        // arithmetic before being added to getY.
        int cx = (int) (view.getX() + (view.getWidth() / 2));
        int cy = (int) (view.getY() + (view.getHeight()) * 2 / 5);
        // The view's diagonal as the end radius makes the circle cover every corner from any
        // center inside the view. For 1080×1920 that is hypot ≈ 2202.9, truncated to 2202.
        int finalRadius = (int) Math.hypot(view.getWidth(), view.getHeight());
        Animator anim = null;
        // Circular reveal exists only from API 21. Below that, anim stays null and the view simply
        // appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
        }
        // Visibility is set before the reveal starts so the animator has something to clip and
        // draw.
        view.setVisibility(View.VISIBLE);
        if (anim != null) {
            anim.setDuration(1000);
            anim.start();
        }
    }

    private void textsLayoutAnimation() {
        // Shows the title and description block and slides it in. The progress bar appears as soon
        // as this animation starts.
        RelativeLayout textLayout = findViewById(R.id.text_layout);
        textLayout.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_texts);
        textLayout.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // With no stored terminal id, the device registers first and goes on to base info.
                // Otherwise base info is requested at once with the stored id.
                if (terminalId.equals("")) {
                    setTerminal(true);
                } else {
                    getDoctorBaseInfo(terminalId);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
