/*
 * Shows the login screen: it gives the two header texts the application's medium typeface and then
 * hands the phone-entry step to an EnterPhoneFragment. onCreate runs these steps in a fixed order:
 * layout, helpers, view lookup, fonts, then the fragment.
 */
package com.draverio.doctorapp.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.draverio.doctorapp.R;
import com.draverio.doctorapp.helper.GlobalClass;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.ui.fragments.EnterPhoneFragment;
import com.draverio.doctorapp.utils.FragmentUtils;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    private FragmentUtils fragmentUtils;

    private GlobalClass globalClass;
    private SessionManager sessionManager;

    private TextView appName;
    private TextView specialVersionForDoctorsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initialElements, since findViewById only finds views
        // in the current content view; otherwise setFonts would call setTypeface on null.
        setContentView(R.layout.activity_login);

        // The cast throws ClassCastException unless the manifest declares GlobalClass as the
        // application class.
        globalClass = (GlobalClass) getApplication();
        sessionManager = new SessionManager(this);
        fragmentUtils = new FragmentUtils(this);

        initialElements();
        // This runs after initialElements because it reads the two view fields that
        // initialElements sets.
        setFonts();
        loadEnterPhoneFragment();
    }

    private void initialElements() {
        appName = findViewById(R.id.app_name);
        specialVersionForDoctorsText = findViewById(R.id.special_version_for_doctors_text);
    }

    private void setFonts() {
        appName.setTypeface(globalClass.getTypefaceMedium());
        specialVersionForDoctorsText.setTypeface(globalClass.getTypefaceMedium());
    }

    private void loadEnterPhoneFragment() {
        fragmentUtils.loadFragmentForLogin(new EnterPhoneFragment(), false);
    }
}
