/*
 * Persists the login session and device identifiers as key-value pairs in a private
 * SharedPreferences file. A single editor, created in the constructor, serves every setter. Each
 * write calls commit, so the value is on disk synchronously before the method returns. String
 * getters fall back to an empty string when a key was never written or has been cleared.
 */
package com.draverio.doctorapp.helper;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.draverio.doctorapp.models.login.DoctorUser;

public class SessionManager {
    private static final String KEY_APP_CAFE_BAZAAR_URL = "cafe_bazaar_url";
    private static final String KEY_APP_CONTENT_MESSAGE = "app_content_message";
    private static final String KEY_APP_Direct_URL = "direct_url";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_FORCE_TO_UPDATE = "force_to_update";
    private static final String KEY_SHOW_BE_FIRST_ONE = "show_be_first_one";
    private String appVersion;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    private final String PREF_NAME = "Paziresh24DoctorApp";
    private final String TERMINAL_ID = "terminal_id";
    private final String CERTIFICATE = "certificate";
    private final String IS_LOGIN = "is_login";
    private final String USER_INFO = "user_info";
    private final String BASE_INFO = "base_info";
    private final String CHAT_USER_ID = "chat_user_id";
    private final String FIREBASE_TOKEN = "firebase_token";


    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context context;

    public SessionManager(Context context) {
        this.context = context;
        // Every instance opens the same named file, so values written through one SessionManager
        // are visible to the others.
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();

    }



    /**
     * Wipes every key in the file, including the terminal id, certificate and firebase token.
     * Logout, by contrast, resets only the login fields.
     */
    public void clearSession() {
        editor.clear();
        editor.commit();
    }

    // ----------------------- Firebase Token Info ----------------------------
    public void setFirebaseToken(String token) {
        editor.putString(FIREBASE_TOKEN, token);
        editor.commit();
    }

    public String getFirebaseToken() {
        return pref.getString(FIREBASE_TOKEN, "");
    }
    // ----------------------- end ----------------------------

    // ----------------------- Terminal Info ----------------------------

    public void setTerminalId(String terminalId) {
        editor.putString(TERMINAL_ID, terminalId);
        editor.commit();
    }

    public
    String getTerminalId() {
        return pref.getString(TERMINAL_ID, "");
    }
// ----------------------- end ----------------------------

    // ----------------------- Certificate Info ----------------------------



    public void setCertificate(String certificate) {
        editor.putString(CERTIFICATE, certificate);
        editor.commit();
    }

    public String getCertificate() {
        return pref.getString(CERTIFICATE, "");
    }
    // ----------------------- end ----------------------------

    // ----------------------- login Info ----------------------------
    public void setUser(@NonNull String userJson) {
        editor.putString(USER_INFO, userJson);
        editor.commit();
    }

    /**
     * An empty stored string, which is both the default and what logout writes, makes Gson return
     * null, so callers must handle a null user. Malformed JSON makes Gson throw.
     */
    public DoctorUser getUser() {
        String userJson = pref.getString(USER_INFO, "");
        Log.d(TAG, "getUser: " + userJson);
        return new Gson().fromJson(userJson, DoctorUser.class);
    }


    // ----------------------- end ----------------------------



    // ----------------------- user Chat Id Info ----------------------------

    public void setChatUserId(@NonNull String chatUserId) {
        editor.putString(CHAT_USER_ID, chatUserId);
        editor.commit();
    }

    public String getChatUserId() {
        return pref.getString(CHAT_USER_ID,"");
    }


    // ----------------------- end ----------------------------



    // ----------------------- Clean -----------------------
    /**
     * Clear session details
     */
    public void logout() {
        // Resets only the certificate, the login flag and the user JSON, after first clearing the
        // unsent message queue through Utility. The terminal id, firebase token and chat user id
        // are kept.
        Utility.clearNotSentMessagesQueue(context);
        // Clearing login data from Shared Preferences
        editor.putString(CERTIFICATE, "");
        editor.putBoolean(IS_LOGIN,false);
        editor.putString(USER_INFO, "");
        editor.commit();
    }

    // ----------------------- isLogin ----------------------------
    public void setLogin(boolean is_login){
        editor.putBoolean(IS_LOGIN,is_login);
        editor.commit();
    }

    /**
     * Defaults to false, so a fresh install or a cleared file reads as logged out.
     */
    public boolean isLogin(){
        return pref.getBoolean(IS_LOGIN,false);
    }

    // ----------------------- end ----------------------------
}
