/*
 * Handles the one-time-code step of sign-in for the phone number passed in the arguments. A
 * complete code sends a login request; the result either opens the chat screen or marks the code
 * field as wrong. onCreateView wires the views, fonts and listeners, then starts a countdown. When
 * the countdown ends it sets isResendEnable, which gates the resend request, and a successful
 * resend starts a fresh countdown. The code field's listener drives isBtnEnterPanelEnable, which
 * the enter button checks before calling login, and each network callback returns early once the
 * fragment is detached.
 */
package com.draverio.doctorapp.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jkb.vcedittext.VerificationAction;
import com.jkb.vcedittext.VerificationCodeEditText;
import com.draverio.doctorapp.R;
import com.draverio.doctorapp.helper.GlobalClass;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.helper.ToastClass;
import com.draverio.doctorapp.helper.Utility;
import com.draverio.doctorapp.models.login.DoctorUser;
import com.draverio.doctorapp.models.responses.CustomResponse;
import com.draverio.doctorapp.models.responses.LoginCustomResponse;
import com.draverio.doctorapp.rest.ApiClient;
import com.draverio.doctorapp.rest.ApiInterface;
import com.draverio.doctorapp.ui.activities.ChatMainActivity;
import com.draverio.doctorapp.ui.customDialogs.ErrorCustomDialogClass;
import com.draverio.doctorapp.ui.customDialogs.TryAgainCustomDialogClass;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment holding the code-entry UI plus its own countdown, which is an inner class so it can
 * write this fragment's fields directly.
 */
public class VerifyOtpFragment extends Fragment {
    private static final String TAG = VerifyOtpFragment.class.getSimpleName();

    private View rootView;
    private Activity activity;
    /**
     * Set to true only by ResendCountDownTimer.onFinish, and set back to false whenever a
     * countdown starts, so resend works only after a full countdown.
     */
    private boolean isResendEnable = false;
    /**
     * True only after onInputCompleted; any short change, a status "6" reply or any other failed
     * status sets it back to false. The enter button's background thread reads it, so login is
     * sent only for a full code.
     */
    private boolean isBtnEnterPanelEnable = false;
    private SessionManager sessionManager;
    private GlobalClass globalClass;
    private ToastClass toastClass;

    /**
     * Read from the "phone_number" argument and left null when no arguments were given; it is
     * shown in the note and sent with both login and resend.
     */
    private String phoneNumber;

    private TextView noteText;
    private TextView errorText;
    private TextView btnEnterPanel;
    private TextView editPhoneNumberText;
    private TextView countDownTimerText;
    private TextView enterPanelText;
    private ConstraintLayout btnEditPhoneNumber;
    private ConstraintLayout btnResendOtp;
    private ConstraintLayout mainLayout;
    private RelativeLayout loadingLayout;
    private ConstraintLayout otpLayout;
    private VerificationCodeEditText otpInput;
    /**
     * The countdown currently running; startTimer and a successful resend each replace it with a
     * new instance, and onDestroyView cancels it.
     */
    private ResendCountDownTimer countDown;

    public VerifyOtpFragment() { }

    /**
     * Callers put the phone number under the "phone_number" key; storing it with setArguments
     * keeps it when the fragment is recreated.
     */
    public static VerifyOtpFragment newInstance(Bundle bundle) {
        VerifyOtpFragment fragment = new VerifyOtpFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once because every later resource lookup, dialog and UI-thread post goes through
        // this reference; requireActivity throws if the fragment is not attached yet.
        activity = requireActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_verify_otp, container, false);
        // The application object is cast to GlobalClass to reach the shared typefaces, so this
        // must run before setFonts.
        globalClass = (GlobalClass) activity.getApplication();
        sessionManager = new SessionManager(activity);
        toastClass = new ToastClass(activity);

        // Order matters: getExtras fills phoneNumber before setStaticValues formats it, and
        // initialElements finds the views before fonts, text, listeners and the timer touch them.
        getExtras();
        initialElements();
        setFonts();
        setStaticValues();

        setActionListeners();
        startTimer();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The countdown writes to this view; a new view starts a new one (onCreateView)
        countDown.cancel();
        super.onDestroyView();
    }

    private void getExtras() {
        if (getArguments() != null){
            phoneNumber = getArguments().getString("phone_number");
        }
    }

    private void initialElements() {
        noteText = rootView.findViewById(R.id.note_text);
        errorText = rootView.findViewById(R.id.error_text);
        btnEnterPanel = rootView.findViewById(R.id.btn_enter_panel);
        editPhoneNumberText = rootView.findViewById(R.id.change_phone_text);
        countDownTimerText = rootView.findViewById(R.id.timer_or_resend_text);
        enterPanelText = rootView.findViewById(R.id.enter_panel_title);
        otpInput = rootView.findViewById(R.id.otp_editText);
        otpLayout = rootView.findViewById(R.id.otp_layout);
        btnEditPhoneNumber = rootView.findViewById(R.id.btn_edit_phone);
        btnResendOtp = rootView.findViewById(R.id.resend_btn);
        mainLayout = rootView.findViewById(R.id.main_layout);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
    }

    private void setFonts() {
        noteText.setTypeface(globalClass.getTypefaceMedium());
        errorText.setTypeface(globalClass.getTypefaceLight());
        btnEnterPanel.setTypeface(globalClass.getTypefaceMedium());
        otpInput.setTypeface(globalClass.getTypefaceMedium());
        countDownTimerText.setTypeface(globalClass.getTypefaceMedium());
        editPhoneNumberText.setTypeface(globalClass.getTypefaceMedium());
        enterPanelText.setTypeface(globalClass.getTypefaceMedium());
    }

    private void setStaticValues() {
        noteText.setText(getString(R.string.enter_code_txt, phoneNumber));
    }

    private void setActionListeners() {
        // Going back returns to the previous screen, where the number can be changed.
        btnEditPhoneNumber.setOnClickListener(view->activity.onBackPressed());

        btnResendOtp.setOnClickListener(view -> {
            // Taps before the countdown has finished are ignored without any message.
            if (isResendEnable)
                resetPassword(sessionManager.getTerminalId(), phoneNumber);
        });

        btnEnterPanel.setOnClickListener(view->{
            // login starts on this background thread, which is why login posts its first dialog or
            // progress view through runOnUiThread; the flag is also read on this thread.
            new Thread(() -> {
                if (isBtnEnterPanelEnable)
                    login(sessionManager.getTerminalId(), phoneNumber,otpInput.getText().toString().trim());
            }).start();
        });

        otpInput.setOnVerificationCodeChangedListener(new VerificationAction.OnVerificationCodeChangedListener() {
            @Override
            public void onVerCodeChanged(CharSequence s, int start, int before, int count) {
                // Any change whose count argument is below 4 turns the button off and restores the
                // neutral outline. The button comes back only through onInputCompleted, so a
                // partly edited code can never be submitted.
                if (count < 4) {
                    isBtnEnterPanelEnable = false;
                    disableBtnEnterPanel();
                    otpLayout.setBackground(ResourcesCompat.getDrawable(activity.getResources(),
                            R.drawable.shape_bg_section_border_color_outline, null));
                }
            }

            @Override
            public void onInputCompleted(CharSequence s) {
                // The flag must be set before performClick, because the click handler checks it;
                // in the other order the automatic submit would do nothing.
                enableBtnEnterPanel();
                Utility.hideKeyboard(activity);
                btnEnterPanel.performClick(); // auto click for go next
                otpLayout.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.shape_bg_green_outline, null));
            }
        });
    }


    private void enableBtnEnterPanel() {
        isBtnEnterPanelEnable = true;
        btnEnterPanel.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.shape_bg_primary, null));
    }

    private void disableBtnEnterPanel() {
        isBtnEnterPanelEnable = false;
        btnEnterPanel.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.shape_bg_section_border_color, null));
    }

    private void startTimer() {
        // Shows 59 at once so the label is filled before the first tick replaces it.
        countDownTimerText.setText(activity.getResources().getString(R.string.count_down_timer_text, 59));
        // 119000 ms with a tick every 1000 ms gives just under two minutes, shown in two phases by
        // ResendCountDownTimer.onTick.
        countDown = new ResendCountDownTimer(119000, 1000);
        countDown.start();
        isResendEnable = false;
    }

    private void login(String terminalId, String phone, String password) {
        // When offline, the dialog's retry action calls login again with the same three values,
        // which repeats this connectivity check.
        if (!Utility.isOnline()) {
            activity.runOnUiThread(()  -> new TryAgainCustomDialogClass(activity, getString(R.string.error_connection_tryAgain_text),
                    () -> login(terminalId, phone,password)).show());
        } else {
            activity.runOnUiThread(() -> Utility.showProgressBar(loadingLayout, mainLayout));
            ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call = apiInterface.login(terminalId,phone, password, "1");
            try {
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        Log.d(TAG, "onResponse: " + response);
                        // The user has left this screen: nothing to show
                        if (!isAdded())
                            return;
                        if (response.isSuccessful()) {

                            ResponseBody responseBody = response.body();
                            try {
                                JSONObject responseObject;
                                // The body can be read only once, so the text is kept and parsed
                                // twice: as a JSONObject for the raw result and through Gson for
                                // the typed fields.
                                String responseString = responseBody.string();
                                responseObject = new JSONObject(responseString);

                                Gson gson = new Gson();
                                // The anonymous TypeToken subclass keeps the full generic type, so
                                // Gson builds a DoctorUser for the result field instead of a
                                // generic map.
                                Type type = new TypeToken<LoginCustomResponse<DoctorUser>>() {
                                }.getType();

                                LoginCustomResponse<DoctorUser> loginCustomResponse = gson.fromJson(responseString, type);
                                if (loginCustomResponse != null) {
                                    if (loginCustomResponse.getStatus() != null) {
                                        // Status "1" means the code was accepted.
                                        if (loginCustomResponse.getStatus().equals("1")) {
                                            if (loginCustomResponse.getCertificate() != null) {
                                                sessionManager.setCertificate(loginCustomResponse.getCertificate());
                                            }
                                            if (loginCustomResponse.getResult() != null && responseObject.has("result")) {
                                                // Stores the server's own "result" object text
                                                // rather than a re-serialised DoctorUser; it is
                                                // saved only when Gson parsed a result and the raw
                                                // JSON also has the key.
                                                sessionManager.setUser(responseObject.getJSONObject("result").toString());
                                            }
                                            // The session is saved before ChatMainActivity starts,
                                            // so that screen finds the user already logged in;
                                            // finishing this activity keeps Back from returning to
                                            // the code screen.
                                            sessionManager.setLogin(true);

                                            Utility.goToSomeActivity(activity, ChatMainActivity.class);
                                            Utility.hideProgressBar(loadingLayout, mainLayout);

                                            activity.finish();
                                        } else if (loginCustomResponse.getStatus().equals("6")) {
                                            Utility.hideProgressBar(loadingLayout, mainLayout);
                                            errorText.setVisibility(View.VISIBLE);
                                            disableBtnEnterPanel();
                                            otpLayout.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.shape_bg_alert_color_outline, null));

                                        } else {
                                            Utility.hideProgressBar(loadingLayout, mainLayout);
                                            errorText.setVisibility(View.VISIBLE);
                                            errorText.setText(loginCustomResponse.getMessage());
                                            toastClass.toastFunction(loginCustomResponse.getMessage(), false);
                                            disableBtnEnterPanel();
                                            otpLayout.setBackground(ResourcesCompat.getDrawable(activity.getResources(),
                                                    R.drawable.shape_bg_alert_color_outline, null));
                                        }
                                    }
                                }

                            } catch (JSONException | IOException e) {
                                // Reached when the body cannot be read or is not valid JSON; the
                                // progress view is hidden so the form is usable again behind the
                                // dialog.
                                e.printStackTrace();
                                Utility.hideProgressBar(loadingLayout, mainLayout);
                                new ErrorCustomDialogClass(activity, getString(R.string.server_inaccessible)).show();
                            }
                        } else {
                            // A non-2xx HTTP reply is shown with the same generic server dialog as
                            // a network failure.
                            Utility.hideProgressBar(loadingLayout, mainLayout);
                            new ErrorCustomDialogClass(activity, getString(R.string.server_inaccessible)).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (!isAdded())
                            return;
                        Utility.hideProgressBar(loadingLayout, mainLayout);
                        t.printStackTrace();
                        new ErrorCustomDialogClass(activity, getString(R.string.server_inaccessible)).show();
                        Log.e(TAG, "onFailure: " + t.getMessage());
                    }
                });
            } catch (Exception e) {
                // Covers exceptions thrown while the request is being queued, before any callback
                // exists to hide the progress view.
                Utility.hideProgressBar(loadingLayout, mainLayout);
                e.printStackTrace();
                Log.d(TAG, "register: exception ::: " + e.getMessage());
                new ErrorCustomDialogClass(activity, getString(R.string.server_inaccessible)).show();
            }
        }
    }

    private void resetPassword(String terminalId, String phone) {
        if (!Utility.isOnline()) {
            // Called from the resend click listener on the UI thread, so the dialog and progress
            // view are shown directly, without runOnUiThread.
            new TryAgainCustomDialogClass(activity, getString(R.string.error_connection_tryAgain_text),
                    () -> resetPassword(terminalId, phone)).show();
        } else {
            Utility.showProgressBar(loadingLayout, mainLayout);
            ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
            Call<CustomResponse<String>> call = apiInterface.resetPassword(terminalId, phone);
            try {
                call.enqueue(new Callback<CustomResponse<String>>() {
                    @Override
                    public void onResponse(@NonNull Call<CustomResponse<String>> call, @NonNull Response<CustomResponse<String>> response) {
                        // The progress view is hidden before the isAdded check, unlike in the
                        // login callbacks.
                        Utility.hideProgressBar(loadingLayout, mainLayout);
                        Log.d(TAG, "onResponse: " + response);
                        if (!isAdded())
                            return;
                        if (response.isSuccessful()) {

                            CustomResponse<String> resetPasswordCustomResponse = response.body();
                            if (resetPasswordCustomResponse.getStatus() != null) {
                                if (resetPasswordCustomResponse.getStatus().equals("1")) {
                                    // Resend was allowed only after onFinish, so the countdown
                                    // being replaced has already ended and the two never run
                                    // together.
                                    isResendEnable = false;
                                    countDown = new ResendCountDownTimer(119000, 1000);
                                    countDown.start();
                                } else {
                                    // Any other status shows the server message as a toast and
                                    // leaves isResendEnable true, so the user can press resend
                                    // again at once.
                                    toastClass.toastFunction(resetPasswordCustomResponse.getMessage(), false);
                                }
                            }
                        } else {
                            new ErrorCustomDialogClass(activity, getString(R.string.server_inaccessible)).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<CustomResponse<String>> call, @NonNull Throwable t) {
                        if (!isAdded())
                            return;
                        Utility.hideProgressBar(loadingLayout, mainLayout);
                        t.printStackTrace();
                        new ErrorCustomDialogClass(activity, getString(R.string.server_inaccessible)).show();
                        Log.e(TAG, "onFailure: " + t.getMessage());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "register: exception ::: " + e.getMessage());
                new ErrorCustomDialogClass(activity, getString(R.string.server_inaccessible)).show();
            }
        }
    }

    public class ResendCountDownTimer extends CountDownTimer {

        public ResendCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Two phases: from 119000 down to 60000 ms the second string gets the seconds beyond
            // the minute, for example 90000 ms gives (90000 - 60000) / 1000 = 30. Below 60000 the
            // first string gets the whole seconds left, for example 45000 ms gives 45.
            if (millisUntilFinished < 60000) {
                countDownTimerText.setText(activity.getResources().getString(R.string.count_down_timer_text, millisUntilFinished / 1000));
            }
            else {
                countDownTimerText.setText(activity.getResources().getString(R.string.count_down_timer_text2, (millisUntilFinished - 60000) / 1000));
            }
        }

        @Override
        public void onFinish() {
            // The only place that turns resend on. The countdown label is replaced by a fixed
            // resend label, and it stays there until the next countdown overwrites it on its first
            // tick.
            isResendEnable = true;
            countDownTimerText.setText("ارسال مجدد");
        }
    }
}
