/*
 * Asks the user to confirm leaving a chat, showing a title and two button labels supplied by the
 * caller, all in the application's shared medium typeface. onCreate inflates the layout and
 * fetches the GlobalClass from the application context. It then finds views, sets fonts, wires
 * clicks and fills text, in that order. Only the positive button reports back, passing the stored
 * questionId to the listener; the negative button and cancelling just close the dialog.
 */
package com.draverio.doctorapp.ui.customDialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.draverio.doctorapp.R;
import com.draverio.doctorapp.helper.GlobalClass;

public class ExitChatCustomDialogClass extends Dialog {


    private Context context;
    public Dialog d;
    private GlobalClass globalClass;
    private TextView noteText, positiveTextView, negativeTextView;
    private CardView btnNegative, btnPositive;
    private OnButtonsClickListener listener;
    /**
     * These are caller-supplied texts and the id handed back on confirm, each set once in the
     * constructor.
     */
    String positiveText, negativeText, title ,questionId;
    String flag = "cancelTurn";

    public interface OnButtonsClickListener {

        void onBtnExitChatClick(String questionId);
    }

    public ExitChatCustomDialogClass(Context context, String title, String positiveText, String negativeText, String questionId, OnButtonsClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.title = title;
        this.questionId = questionId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_exit_chat);
        // This must run before initialFonts, which reads the typeface from this object.
        globalClass = ((GlobalClass) context.getApplicationContext());

        // Unlike the error dialog, the back key and outside touches close this one, and no
        // listener is called.
        setCancelable(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Order matters: initialElements fills the view fields that the next three calls use.
        initialElements();
        initialFonts();
        setActionListener();
        setValues();
    }

    private void setValues() {
        noteText.setText(title);
        positiveTextView.setText(positiveText);
        negativeTextView.setText(negativeText);
    }


    private void initialElements() {
        negativeTextView = findViewById(R.id.cd_exit_chat_btn_negative_text);
        positiveTextView = findViewById(R.id.cd_exit_chat_btn_positive_text);
        btnNegative = findViewById(R.id.cd_exit_chat_btn_negative);
        btnPositive = findViewById(R.id.cd_exit_chat_btn_positive);
        noteText = findViewById(R.id.cd_exit_chat_text);
    }


    private void initialFonts() {
        noteText.setTypeface(globalClass.getTypefaceMedium());
        positiveTextView.setTypeface(globalClass.getTypefaceMedium());
        negativeTextView.setTypeface(globalClass.getTypefaceMedium());
    }

    private void setActionListener() {
        // Confirm closes first, then passes questionId on; the listener is called without a null
        // check, so it must be non-null.
        btnPositive.setOnClickListener(view -> {
            dismiss();
            this.listener.onBtnExitChatClick(questionId);
        });
        // Decline only closes, and no callback fires, the same as when the dialog is cancelled.
        btnNegative.setOnClickListener(view -> {
            dismiss();

        });

    }
}
