/*
 * Offers an update prompt with a message and two caller-labelled buttons, each reporting back
 * through its own listener method. It casts activity.getApplication() to GlobalClass to get the
 * shared medium typeface, which is why it takes an Activity. onCreate inflates the layout, then
 * runs initialElements, setFonts, setActionListener and setValues in that order; the last three
 * use the views the first one found. Both buttons dismiss before notifying, while cancelling with
 * back or an outside tap closes it with no callback.
 */
package com.draverio.doctorapp.ui.customDialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.draverio.doctorapp.R;
import com.draverio.doctorapp.helper.GlobalClass;

public class UpdateCustomDialogClass extends Dialog {

    public interface OnButtonsClickListener {
        void onBtnPositiveClick();
        void onBtnNegativeClick();
    }

    /**
     * Kept for the getApplication call in onCreate; the dialog is also built on this activity.
     */
    private Activity activity;
    private GlobalClass globalClass;
    private TextView noteText, positiveTextView, negativeTextView;
    private CardView btnPositive, btnNegative;
    private OnButtonsClickListener listener;
    /**
     * Texts for the message and the two buttons, applied in setValues.
     */
    String positiveText, negativeText, title;

    public UpdateCustomDialogClass(Activity activity, String title, String positiveText, String negativeText, OnButtonsClickListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_update);
        // This must be set before setFonts, which reads getTypefaceMedium from it.
        globalClass = ((GlobalClass) activity.getApplication());

        // Because the dialog is cancelable, a user can leave without choosing, and then neither
        // listener method fires.
        setCancelable(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        initialElements();
        setFonts();
        setActionListener();
        setValues();
    }

    private void setValues() {
        noteText.setText(title);
        positiveTextView.setText(positiveText);
        negativeTextView.setText(negativeText);
    }


    private void initialElements() {
        noteText = findViewById(R.id.cd_update_text);
        negativeTextView = findViewById(R.id.cd_update_btn_negative_text);
        positiveTextView = findViewById(R.id.cd_update_btn_positive_text);
        btnNegative = findViewById(R.id.cd_update_btn_negative);
        btnPositive = findViewById(R.id.cd_update_btn_positive);
    }


    private void setFonts() {
        noteText.setTypeface(globalClass.getTypefaceMedium());
        positiveTextView.setTypeface(globalClass.getTypefaceMedium());
        negativeTextView.setTypeface(globalClass.getTypefaceMedium());
    }

    private void setActionListener() {
        // Each button closes the dialog before calling its own callback, so the caller acts after
        // the prompt has been asked to close.
        btnPositive.setOnClickListener(view -> {
            dismiss();
            this.listener.onBtnPositiveClick();
        });
        btnNegative.setOnClickListener(view -> {
            dismiss();
            this.listener.onBtnNegativeClick();
        });

    }

}
