package com.draverio.doctorapp.utils;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.draverio.doctorapp.R;

/**
 * Fragment changes of a screen. The activity must be a FragmentActivity (e.g. AppCompatActivity).
 */
public class FragmentUtils {

    private final Activity activity;

    public FragmentUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows fragment in the login screen's container. With addToBackStack, back returns to the
     * fragment shown before.
     */
    public void loadFragmentForLogin(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.login_fragment_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
