/*
 * Shows a short toast with a custom layout and the medium app font for a given activity. Each call
 * loads the font, inflates the layout and copies the default position of a standard toast. It then
 * shifts that position 50 pixels along the y axis.
 */
package com.draverio.doctorapp.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.draverio.doctorapp.R;

public class ToastClass {

    private final Activity activity;

    public ToastClass(Activity activity) {
        this.activity = activity;
    }

    public void toastFunction(String toastText, boolean useLongToastPosition) {

        // The typeface is read from assets on every call rather than taken from GlobalClass.
        Typeface typefaceMedium = Typeface.createFromAsset(activity.getAssets(), "fonts/IRANSansMobile(FaNum)_Medium.ttf");

        LayoutInflater inflater = activity.getLayoutInflater();
        // The returned view contains the text view whether or not the activity has a
        // custom_toast_container, so the lookup below finds it either way.
        @SuppressLint("InflateParams") View toastLayout = inflater.inflate(R.layout.my_toast_layout, activity.findViewById(R.id.custom_toast_container));
        TextView myTextInToast = toastLayout.findViewById(R.id.text_in_my_toast);
        myTextInToast.setTypeface(typefaceMedium);
        myTextInToast.setText(toastText);

        Toast myNewToast = new Toast(activity.getApplicationContext());

        if (useLongToastPosition) {
            // The flag only chooses whether the position is read from a long or a short template
            // toast. The toast itself stays short because of the setDuration call below.
            myNewToast.setGravity(Toast.makeText(activity.getApplicationContext(), "", Toast.LENGTH_LONG).getGravity(), Toast.makeText(activity.getApplicationContext(), "", Toast.LENGTH_LONG).getXOffset(), Toast.makeText(activity.getApplicationContext(), "", Toast.LENGTH_LONG).getYOffset() + 50);
        } else {
            myNewToast.setGravity(Toast.makeText(activity.getApplicationContext(), "", Toast.LENGTH_SHORT).getGravity(), Toast.makeText(activity.getApplicationContext(), "", Toast.LENGTH_SHORT).getXOffset(), Toast.makeText(activity.getApplicationContext(), "", Toast.LENGTH_SHORT).getYOffset() + 50);
        }
        myNewToast.setDuration(Toast.LENGTH_SHORT);
        myNewToast.setView(toastLayout);
        myNewToast.show();

    }
}
