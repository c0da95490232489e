/*
 * Shows a non-cancelable error message whose single button retries an operation through the
 * caller's listener. It reuses the error dialog layout. onCreate inflates it, and setFonts applies
 * light and medium asset fonts, puts the message in the text view and overwrites the button label
 * with a fixed string. Tapping the button dismisses the dialog and then calls onTryAgainClick, so
 * the listener passed to the constructor must not be null.
 */
package com.draverio.doctorapp.ui.customDialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.draverio.doctorapp.R;

public class TryAgainCustomDialogClass extends Dialog {

    /**
     * Final: each instance gets one at construction, and the button calls it with no null check.
     */
    private final OnBtnClickListener listener;

    public interface OnBtnClickListener {
        void onTryAgainClick();
    }

    public Dialog d;

    private Context context;
    private String text;

    public TryAgainCustomDialogClass(Context c, String text,OnBtnClickListener listener) {
        super(c);
        context = c;
        this.text = text;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_error);
        // The back key and outside touches are ignored, so the retry button is the only way to
        // leave.
        setCancelable(false);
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
        // The label is fixed in code here, replacing whatever text the shared layout defines.
        error_close.setText("تلاش مجدد");

        error_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss comes first, so the retry callback runs after this dialog has been asked
                // to close.
                dismiss();
                listener.onTryAgainClick();
            }
        });
    }
}
