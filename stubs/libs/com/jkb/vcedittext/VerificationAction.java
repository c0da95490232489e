// Stand-in for the verification-code input library com.jkb.vcedittext (not served by any
// registry): only the members this app calls.
package com.jkb.vcedittext;

/**
 * A view that takes a verification code and reports its changes.
 */
public interface VerificationAction {

    void setOnVerificationCodeChangedListener(OnVerificationCodeChangedListener listener);

    interface OnVerificationCodeChangedListener {

        /** Each change of the code, with the arguments of {@link android.text.TextWatcher#onTextChanged}. */
        void onVerCodeChanged(CharSequence s, int start, int before, int count);

        /** The code has all its digits. */
        void onInputCompleted(CharSequence s);
    }
}
