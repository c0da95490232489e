/*
 * Collects a phone number, checks its shape while it is typed, and asks the server to start a
 * password reset before moving to the one-time-code screen. onCreateView creates the helpers,
 * finds the views, sets the fonts and attaches the listeners, in that order. The text watcher
 * turns the field isBtnGetOtpCodeEnable on or off, and the click handler reads it. resetPassword
 * sends the terminal id and the number through Retrofit. A status of "1" in the reply opens
 * VerifyOtpFragment with the number, and any failure shows a toast or an error dialog.
 */
package com.draverio.doctorapp.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.draverio.doctorapp.R;
import com.draverio.doctorapp.helper.GlobalClass;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.helper.ToastClass;
import com.draverio.doctorapp.helper.Utility;
import com.draverio.doctorapp.models.responses.CustomResponse;
import com.draverio.doctorapp.rest.ApiClient;
import com.draverio.doctorapp.rest.ApiInterface;
import com.draverio.doctorapp.ui.customDialogs.ErrorCustomDialogClass;
import com.draverio.doctorapp.ui.customDialogs.TryAgainCustomDialogClass;
import com.draverio.doctorapp.utils.FragmentUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EnterPhoneFragment extends Fragment {

    /**
     * Tag for the log lines written from the request callbacks.
     */
    private static final String TAG = "EnterPhoneFragment";
    private Activity activity;
    private View rootView;
    private RelativeLayout loadingLayout;
    private TextView noteText, errorText, btnGetOtpCode, enterPanelText;
    /**
     * Click gate that only enableBtnGetOtpCode and disableBtnGetOtpCode change, so the button's
     * background always matches its state.
     */
    private boolean isBtnGetOtpCodeEnable = false;
    private EditText phoneNumberEditText;
    /**
     * Read once from the session in onCreateView and sent unchanged with every reset request,
     * including retries.
     */
    String terminalId;
    private GlobalClass globalClass;
    private FragmentUtils fragmentUtils;
    private ConstraintLayout mainLayout;
    private ToastClass toastClass;
    private SessionManager sessionManager;


    public EnterPhoneFragment() {
        // Required empty public constructor
    }

    /**
     * The caller's bundle is stored as the fragment arguments, so it survives the fragment being
     * recreated.
     */
    public static EnterPhoneFragment newInstance(Bundle args) {
        EnterPhoneFragment fragment = new EnterPhoneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the whole lifetime because the helpers, resource lookups, runOnUiThread calls
        // and dialogs all need this activity.
        activity = requireActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Helpers and terminalId are set before initialElements, and setFonts and
        // setActionListeners both use the views that initialElements finds, so this order must
        // stay.
        rootView = inflater.inflate(R.layout.fragment_enter_phone, container, false);
        globalClass = (GlobalClass) activity.getApplication();
        sessionManager = new SessionManager(activity);
        fragmentUtils = new FragmentUtils(activity);
        toastClass = new ToastClass(activity);
        terminalId = sessionManager.getTerminalId();
        initialElements();
        setFonts();
        setActionListeners();

        return rootView;
    }


    private void initialElements() {
        noteText = rootView.findViewById(R.id.note_text);
        errorText = rootView.findViewById(R.id.error_text);
        btnGetOtpCode = rootView.findViewById(R.id.btn_get_otp_code);
        enterPanelText = rootView.findViewById(R.id.enter_panel_title);
        phoneNumberEditText = rootView.findViewById(R.id.phone_number_editText);
        mainLayout = rootView.findViewById(R.id.main_layout);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
    }

    private void setFonts() {
        noteText.setTypeface(globalClass.getTypefaceMedium());
        errorText.setTypeface(globalClass.getTypefaceLight());
        btnGetOtpCode.setTypeface(globalClass.getTypefaceMedium());
        phoneNumberEditText.setTypeface(globalClass.getTypefaceMedium());
        enterPanelText.setTypeface(globalClass.getTypefaceMedium());
    }


    private void setActionListeners() {
        // The click is handed to a new thread, so resetPassword starts off the main thread. That
        // is why it posts its UI work through runOnUiThread.
        btnGetOtpCode.setOnClickListener(v -> new Thread(() -> {
            if (isBtnGetOtpCodeEnable)
                resetPassword(terminalId, phoneNumberEditText.getText().toString());
        }).start());
        phoneNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For fewer than 11 characters the button is always disabled, except at exactly
                // two characters. Two characters are only a prefix check: "09" hides the error
                // text and leaves the button unchanged, while e.g. "08" shows the error, disables
                // the button and uses the alert outline. For example, "0912345678" (10 characters)
                // stays disabled.
                if (s.toString().length() < 11) {
                    if (s.toString().length() == 2) {
                        if (s.toString().startsWith("09")) {
                            errorText.setVisibility(View.GONE);
                        } else {
                            errorText.setVisibility(View.VISIBLE);
                            disableBtnGetOtpCode();
                            phoneNumberEditText.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.shape_bg_alert_color_outline, null));
                        }
                    } else {
                        // Lengths other than two reset the outline to the neutral border but leave
                        // the error text as it was, so an error shown at two characters stays
                        // visible.
                        disableBtnGetOtpCode();
                        phoneNumberEditText.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.shape_bg_section_border_color_outline, null));
                    }
                } else if (s.toString().startsWith("09")) {
                    // From 11 characters on, with the "09" prefix, the keyboard is hidden and the
                    // input gets the primary outline.
                    enableBtnGetOtpCode();
                    Utility.hideKeyboard(activity);
                    phoneNumberEditText.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.shape_bg_primary_outline, null));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The button stays clickable either way. Only the flag decides whether a click sends a
     * request.
     */
    private void enableBtnGetOtpCode() {
        isBtnGetOtpCodeEnable = true;
        btnGetOtpCode.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.shape_bg_primary, null));
    }

    private void disableBtnGetOtpCode() {
        isBtnGetOtpCodeEnable = false;
        btnGetOtpCode.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.shape_bg_section_border_color, null));
    }

    private void goToVerifyOtpFragment() {
        Bundle bundle = new Bundle();
        // The number is trimmed and passed under the "phone_number" key, which VerifyOtpFragment
        // gets through its arguments.
        bundle.putString("phone_number", phoneNumberEditText.getText().toString().trim());
        VerifyOtpFragment verifyOtpFragment = VerifyOtpFragment.newInstance(bundle);
        fragmentUtils.loadFragmentForLogin(verifyOtpFragment, true);


    }

    /**
     * Entered from the click thread or from the retry dialog. UI work is wrapped in runOnUiThread,
     * which works from either thread.
     */
    private void resetPassword(String terminal_id, String phone) {

        activity.runOnUiThread(() -> Utility.showProgressBar(loadingLayout, mainLayout));

        // When offline, the retry dialog calls this method again with the same terminal id and
        // number.
        if (!Utility.isOnline()) {
            activity.runOnUiThread(() -> {
                //show error with try again click listener
                new TryAgainCustomDialogClass(activity, getString(R.string.error_connection_tryAgain_text), () -> resetPassword(terminal_id, phone)).show();
            });
        } else {

            Call<CustomResponse<String>> call = ApiClient.getClient().create(ApiInterface.class).resetPassword(
                    terminal_id,
                    phone
            );
            try {
                // enqueue returns at once. On Android, Retrofit delivers these callbacks on the
                // main thread, so they update views directly.
                call.enqueue(new Callback<CustomResponse<String>>() {
                    @Override
                    public void onResponse(Call<CustomResponse<String>> call, Response<CustomResponse<String>> response) {
                        Log.d(TAG, "onResponse: " + response);
                        // The user has left this screen: nothing to show
                        if (!isAdded())
                            return;
                        if (response.isSuccessful()) {
                            CustomResponse<String> resetPasswordResponse = response.body();
                            // Any status other than "1" shows the server's message as a toast, and
                            // the user stays on this screen. A null status only hides the progress
                            // view.
                            if (resetPasswordResponse.getStatus() != null) {
                                if (resetPasswordResponse.getStatus().equals("1")) {
                                    goToVerifyOtpFragment();
                                } else {
                                    //show error
                                    toastClass.toastFunction(resetPasswordResponse.getMessage(), false);
                                }
                            }
                            // Runs after the navigation or the toast, so the progress view is
                            // hidden in both outcomes.
                            Utility.hideProgressBar(loadingLayout, mainLayout);
                        } else {
                            // A non-2xx HTTP reply is treated like a network failure: the progress
                            // view is hidden and the same server-inaccessible dialog is shown.
                            Utility.hideProgressBar(loadingLayout, mainLayout);
                            new ErrorCustomDialogClass(activity, getString(R.string.server_inaccessible)).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<CustomResponse<String>> call, Throwable t) {
                        // Same guard as in onResponse. If the fragment is detached, views and
                        // getString must not be touched.
                        if (!isAdded())
                            return;
                        Utility.hideProgressBar(loadingLayout, mainLayout);
                        t.printStackTrace();
                        new ErrorCustomDialogClass(activity, getString(R.string.server_inaccessible)).show();
                        Log.e(TAG, "onFailure: " + t.getMessage());
                    }
                });
            } catch (Exception e) {

                // Reached only if building or enqueuing the call throws before any callback runs.
                // The cleanup matches onFailure.
                Utility.hideProgressBar(loadingLayout, mainLayout);
                e.printStackTrace();
                Log.d(TAG, "register: exception ::: " + e.getMessage());
                new ErrorCustomDialogClass(activity, getString(R.string.server_inaccessible)).show();
            }
        }
    }

}
