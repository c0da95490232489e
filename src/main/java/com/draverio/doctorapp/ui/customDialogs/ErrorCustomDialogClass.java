/*
 * Shows a non-cancelable error popup with a message and one close button, styled with light and
 * medium fonts loaded from the app's assets. The three constructors only store the message, an
 * optional button label and an optional listener. onCreate inflates the layout and then setFonts
 * reads those fields, so they must be set before the dialog is first shown. Clicking the button
 * always dismisses the dialog, and calls the listener afterwards when one was given.
 */
package com.draverio.doctorapp.ui.customDialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.draverio.doctorapp.R;

public class ErrorCustomDialogClass extends Dialog {

    public interface OnBtnClickListener {
        void onBtnClick();
    }

    /**
     * An empty string means the label from the layout is kept; the two shorter constructors leave
     * it empty.
     */
    private String buttonText = "";
    public Dialog d;

    private Context context;
    private String text;
    /**
     * Null means the button only dismisses; only the last two constructors set it.
     */
    private OnBtnClickListener listener = null;

    public ErrorCustomDialogClass(Context c, String text) {
        super(c);
        context = c;
        this.text = text;
    }

    public ErrorCustomDialogClass(Context c, String text,OnBtnClickListener listener) {
        super(c);
        context = c;
        this.text = text;
        this.listener = listener;
    }

    public ErrorCustomDialogClass(Context context, String text, String buttonText, OnBtnClickListener listener) {
        super(context);
        this.context = context;
        this.text = text;
        this.buttonText = buttonText;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_error);
        // The back key and outside touches cannot close it, so the button is the only way out.
        setCancelable(false);
        // A transparent window background lets the layout's own shape show instead of the default
        // window background.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFonts();
    }

    private void setFonts() {

        Typeface lightFont = Typeface.createFromAsset(context.getAssets(), "fonts/IRANSansMobile(FaNum)_Light.ttf");
        Typeface mediumFont = Typeface.createFromAsset(context.getAssets(), "fonts/IRANSansMobile(FaNum)_Medium.ttf");
        TextView error_text,error_close;
        error_text = findViewById(R.id.cd_error_text);
        error_close = findViewById(R.id.cd_error_close_btn);

        error_text.setTypeface(lightFont);
        error_close.setTypeface(mediumFont);

        error_text.setText(text);
        // An empty label keeps the layout's text, but a null buttonText passed to the
        // four-argument constructor makes isEmpty throw here.
        if (!buttonText.isEmpty()){
            error_close.setText(buttonText);
        }

        if (listener == null){
            error_close.setOnClickListener(view -> dismiss());
        }else {
            // dismiss comes first, so the callback runs after the dialog has been asked to close.
            error_close.setOnClickListener(view -> {
                dismiss();
                listener.onBtnClick();
            });
        }
    }
}
