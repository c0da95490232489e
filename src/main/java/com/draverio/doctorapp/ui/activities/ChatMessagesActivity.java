/*
 * Shows one chat room of a question: it loads the history page by page over REST and sends and
 * receives messages through the socket.io socket held in ChatMainActivity's static field. onCreate
 * reads the extras and sets up the views. It then either fetches connection info first
 * (notification launch) or reads the local unsent queue and requests history. The history callback
 * builds the list and registers local broadcast receivers that carry the socket events into the
 * list. Each outgoing text or file gets a placeholder row and a database queue entry under a
 * random handler until a messages:new event with the same handler replaces the row. The list is
 * reversed, with index 0 the newest row at the bottom, and messagesHandlerToPositionMap must be
 * rebuilt whenever indices shift. The send button also drives a voice recorder through the status
 * values.
 */
package com.draverio.doctorapp.ui.activities;

import static com.draverio.doctorapp.ui.activities.ChatMainActivity.mSocket;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.nkzawa.engineio.client.transports.WebSocket;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.draverio.doctorapp.R;
import com.draverio.doctorapp.adapters.ChatMessagesListAdapter;
import com.draverio.doctorapp.audio_player_sensei.AudioSenseiListObserver;
import com.draverio.doctorapp.helper.GlobalClass;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.helper.Statics;
import com.draverio.doctorapp.helper.ToastClass;
import com.draverio.doctorapp.helper.Utility;
import com.draverio.doctorapp.models.ChatMerva.ChatConnectionInfo;
import com.draverio.doctorapp.models.ChatMerva.ChatMessage;
import com.draverio.doctorapp.models.ChatMerva.ChatRoom;
import com.draverio.doctorapp.models.ChatMerva.ChatUser;
import com.draverio.doctorapp.models.ChatMerva.ReadByItemData;
import com.draverio.doctorapp.models.ChatMerva.SendFileResult;
import com.draverio.doctorapp.models.database_model.entities.SendingMessagesQueueEntity;
import com.draverio.doctorapp.models.responses.ChatCustomResponse;
import com.draverio.doctorapp.rest.ChatApiClient;
import com.draverio.doctorapp.rest.ChatApiInterface;
import com.draverio.doctorapp.rest.ProgressRequestBody;
import com.draverio.doctorapp.ui.customDialogs.ErrorCustomDialogClass;
import com.draverio.doctorapp.ui.customDialogs.ExitChatCustomDialogClass;
import com.draverio.doctorapp.ui.customDialogs.TryAgainCustomDialogClass;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import saman.zamani.persiandate.PersianDate;

/**
 * A single instance owns the message list, the handler map, the recorder state and the socket
 * receivers; most work runs on the main thread, while database reads and writes run on short-lived
 * single-thread executors.
 */
public class ChatMessagesActivity extends AppCompatActivity {

    private final String TAG = ChatMessagesActivity.class.getSimpleName();

    /**
     * Backing list shared with the adapter. Index 0 is the newest row, because the layout manager
     * is reversed, and older pages are appended at the end; a null entry is the loading row while
     * loadMoreChat is running. setValues swaps in a new list object, so anything that kept the old
     * reference no longer sees changes.
     */
    private List<ChatMessage> messages = new ArrayList<>();

    /**
     * Handler to index in messages, used to find a row again after asynchronous work. Inserting at
     * 0 moves a row from index 3 to 4, so changes that shift indices are followed by
     * mapMessageList before the map is read again.
     */
    private HashMap<String, Integer> messagesHandlerToPositionMap = new HashMap<>();

    //layouts
    private RecyclerView messagesRecyclerView;
    private EditText messageEditText;
    private ImageView btnBack, btnCamera, btnAttach, btnDeleteRecordedVoice, recordingIcon,
            btnPlayPause, btnCloseVoicePlayer;
    private FloatingActionButton btnSendMessage, btnScrollToBottom, newMessageAlert;
    private TextView nameText, expertiseText, recordingStatusText, recordingTimeText, voicePlayerText, notFoundText,
            endChatText, connectingText;
    private CircleImageView chatImage;
    private ConstraintLayout bottomLayout, textContainer, voiceRecorderContainer, connectingLayout,
            voicePlayerLayout, btnEndChat;
    private RelativeLayout loadingLayout;
    private ProgressBar progressBar;

    Animation recordingIconAnimation;
    //use sessionManager to handle session
    private SessionManager sessionManager;

    private GlobalClass globalClass;
    private ToastClass toastClass;

    private MediaPlayer mediaPlayer;

    //numbers for request codes
    private final int PERMISSION_REQUEST_CODE = 1002;
    private final int CAMERA_PERMISSION_REQUEST_CODE = 1003;
    /**
     * Request code of the chooser opened by selectFiles; onActivityResult routes on it.
     */
    private final int PICK_FILE = 1;
    /**
     * Request code for ImagePreviewActivity, which picked images pass through before they are
     * uploaded.
     */
    public static final int LAUNCH_IMAGE_PREVIEW_ACTIVITY = 2001;

    private MediaRecorder mediaRecorder;
    /**
     * Folder paths end with a slash so a file name can be appended directly; outputFile is the
     * path of the latest voice recording, set by initialVoiceRecorder and read when that recording
     * is stopped, sent or deleted.
     */
    private String voicesDirPath, imagesDirPath, othersDirPath, outputFile;
    private Timer timer;
    /**
     * Seconds elapsed in the current recording, advanced by the timer once per second and shown as
     * mm:ss.
     */
    private int timeCounter;

    //question id :: needed to get chat messages
    private String questionId;

    //room id :: needed to get chat messages or send event to socket
    private String roomId;

    //current send status
    private String status = "ready_to_record";
    /**
     * The four status values drive the send button: typing sends the text, ready_to_record starts
     * a recording, recording stops it, and recorded uploads the file. The text watcher switches
     * between typing and ready_to_record, and the recorder steps move through the rest.
     */
    private final String STATUS_TYPING = "typing";
    private final String STATUS_RECORDING = "recording";
    private final String STATUS_RECORDED = "recorded";
    private final String STATUS_READY_TO_RECORD = "ready_to_record";

    /**
     * Paging state for history. offset advances by limit for each page, so the second page asks
     * from 20 and the third from 40. maxPages set to 0 ends paging, since page is never below 1,
     * and getNotSentMessagesInQueue puts offset and page back to 0 and 1.
     */
    private int offset = 0,
            limit = 20,
            page = 1,
            maxPages = Integer.MAX_VALUE;

    /**
     * isLoading blocks a second page request until the delayed callback in loadMoreChat clears it;
     * isBottomOfList decides whether a new message scrolls into view; hasNewMessage keeps the
     * scroll button up until the newest row is seen; isSocketDisconnected, once set by the
     * disconnect listener, makes connectToSocket return before attaching its listeners again.
     */
    private boolean isLoading = false,
            isBottomOfList = true,
            hasNewMessage = false,
            isImageSelected = false,
            isFromNotification,
            isSocketDisconnected = false;

    /**
     * Timestamps in milliseconds, used to ignore a stop tap that comes 1500 ms or less after the
     * recording began.
     */
    private long startRecordTime = 0, stopRecordTime = 0;

    private String patientFullName;
    private String patientImageUrl;
    private String chatType;
    /**
     * Epoch seconds from the created_at extra; the end-chat button stays hidden while the current
     * time in seconds is below it.
     */
    private long showBtnEndAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_messages);

        globalClass = (GlobalClass) getApplication();
        sessionManager = new SessionManager(ChatMessagesActivity.this);
        toastClass = new ToastClass(ChatMessagesActivity.this);
        // Reset so that a notification launch attaches its socket listeners in connectToSocket.
        isSocketDisconnected = false;
        AudioSenseiListObserver.getInstance().registerLifecycle(getLifecycle());

        // The three folders sit under the app's external files directory. getDirectory,
        // initialVoiceRecorder and writeResponseBodyToDisk build the same paths themselves, so a
        // change to a folder name must be made in each of them.
        voicesDirPath = getExternalFilesDir(null) + "/Draverio_DoctorApp/voices/";
        imagesDirPath = getExternalFilesDir(null) + "/Draverio_DoctorApp/images/";
        othersDirPath = getExternalFilesDir(null) + "/Draverio_DoctorApp/others/";

        // Must run before anything below: chatType, roomId and isFromNotification come from the
        // extras and are read right away.
        getExtras();

        // The shared socket is cleared; connectToSocket sets a new one once getConnectionInfo
        // answers, and that path also joins the room.
        if (isFromNotification) {
            ChatMainActivity.mSocket = null;
        }

        // Views are looked up before fonts, texts and listeners are applied to them.
        initialElements();
        initialFonts();

        // Closed chats join the room here, before the layout is set up. Other chats, and any chat
        // opened from a notification (whose socket does not exist yet), join in connectToSocket or
        // in the connect receiver.
        if (chatType.equals("closed") && !isFromNotification) {
            joinRoom(roomId);
        }

        // The closed-chat and end-button checks below read chatType, so getExtras must already
        // have set it.
        setStaticValues();
        handleBottomLayout();
        handleBtnEndChatLayout();
        setActionListener();

        // There are two start paths. From a notification, connection info is fetched first, and
        // connectToSocket then joins the room and loads history. Otherwise the existing socket is
        // reused and history is loaded directly, together with the handlers still in the unsent
        // queue.
        if (isFromNotification) {
            getConnectionInfo(sessionManager.getCertificate(), true);
        } else {
            getNotSentMessagesInQueue(false);
        }

        // The network receivers stay registered for the whole life of the screen and are removed
        // only in onDestroy.
        listenToNetworkEvents();
    }

    @Override
    protected void onPause() {
        // Stops and releases every adapter player that is playing, so audio does not continue off
        // screen; players that are not playing are left untouched, and released players stay in
        // the shared list.
        for (MediaPlayer player : ChatMessagesListAdapter.mediaPlayersList) {
            if (player != null && player.isPlaying()) {
                player.stop();
                player.release();
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Whatever way the screen closes, its receivers go (back unregisters only the socket
        // ones), and a recording still running lets go of the microphone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkConnected);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkNotConnected);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectEventReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reconnectAttemptEventReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectEventReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messagesNewReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messagesDeletedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReadReceiver);
        // A non-null recorder here means a recording was left running; the timer made alongside it
        // is cancelled and the microphone released. stopRecording nulls the field, so a finished
        // recording is not released twice.
        if (mediaRecorder != null) {
            timer.cancel();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Clears the open-room marker that getExtras set, then removes the socket receivers
        // registered by initialBroadcast before finishing; the network receivers are left for
        // onDestroy.
        Statics.openedRoomId = "";
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectEventReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reconnectAttemptEventReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectEventReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messagesNewReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messagesDeletedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(filesNewReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReadReceiver);
        finish();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Three results lead to an upload: a picked file, a photo from the camera, and an
            // image coming back from the preview screen.
            if (requestCode == PICK_FILE) {
                if (resultCode == RESULT_OK && data != null) {
                    if (data.getData() != null) {
                        // The picked document is resolved to a path, and its extension, compared
                        // in any case, picks the folder and prefix. Scan.PDF becomes
                        // file<handler>.PDF in others/, photo.JPG goes to images/ with an img
                        // prefix, and anything else is refused with a toast.
                        File selectedFile = new File(Utility.getPath(ChatMessagesActivity.this, data.getData()));
                        Log.d(TAG, "onActivityResult: " + Utility.getExtension(selectedFile.getName()));
                        File newFile;

                        if (Utility.getExtension(selectedFile.getName()).equalsIgnoreCase(".pdf")) {
                            File customStorageDir = new File(othersDirPath);
                            if (!customStorageDir.exists()) {
                                customStorageDir.mkdirs();
                            }

                            String name = "file" + Utility.createRandomHandler() + Utility.getExtension(selectedFile.getName());
                            newFile = new File(customStorageDir, name);
                        } else if (Utility.getExtension(selectedFile.getName()).equalsIgnoreCase(".png") ||
                                Utility.getExtension(selectedFile.getName()).equalsIgnoreCase(".jpg") ||
                                Utility.getExtension(selectedFile.getName()).equalsIgnoreCase(".jpeg")) {

                            // Images are not copied here. The flag sends the original file to
                            // ImagePreviewActivity, and the copy into images/ and the upload
                            // happen when that screen returns.
                            isImageSelected = true;
                            File customStorageDir = new File(imagesDirPath);
                            if (!customStorageDir.exists()) {
                                customStorageDir.mkdirs();
                            }

                            String name = "img" + Utility.createRandomHandler() + Utility.getExtension(selectedFile.getName());
                            newFile = new File(customStorageDir, name);
                        } else if (Utility.getExtension(selectedFile.getName()).equalsIgnoreCase(".mp3")) {
                            File customStorageDir = new File(voicesDirPath);
                            if (!customStorageDir.exists()) {
                                customStorageDir.mkdirs();
                            }

                            String name = "voice" + Utility.createRandomHandler() + Utility.getExtension(selectedFile.getName());
                            newFile = new File(customStorageDir, name);
                        } else {
                            //File format of selected file is not supported!
                            toastClass.toastFunction("فرمت فایل انتخاب شده پشتیبانی نمی شود!", true);
                            return;
                        }

                        // The flag is cleared before launching, so the next pick starts from
                        // false.
                        if (isImageSelected) {
                            isImageSelected = false;
                            Intent imagePreviewIntent = new Intent(ChatMessagesActivity.this, ImagePreviewActivity.class);
                            imagePreviewIntent.putExtra("image_file", selectedFile);
                            startActivityForResult(imagePreviewIntent, LAUNCH_IMAGE_PREVIEW_ACTIVITY);
                        } else {
                            // Android 10 and later copy with FileUtils streams; older versions use
                            // copyFile's channel transfer. In both cases the original stays in
                            // place and the copy is uploaded.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                try (InputStream in = new FileInputStream(selectedFile); OutputStream out = new FileOutputStream(newFile)) {
                                    FileUtils.copy(in, out);
                                }
                            } else {
                                copyFile(selectedFile, newFile);
                            }
                            // A fresh handler ties the placeholder row, the queue entry and the
                            // upload callbacks together; it is made separately from the random
                            // part of the file name. The row is added before sendFile so that the
                            // progress callbacks can find it.
                            String handler = Utility.createRandomHandler();
                            createSendingFileItem(newFile.getName(), handler, false);
                            sendFile(sessionManager.getCertificate(), questionId, handler, newFile);
                        }
                    }
                } else {
                    //file not selected!
                    toastClass.toastFunction("فایلی انتخاب نشد", false);
                }
            } else if (requestCode == REQUEST_TAKE_PHOTO) {
                // currentPhotoPath was set by createImageFile before the camera started. On
                // success the photo is shrunk in place and uploaded straight from images/ without
                // a copy; on cancel, the empty file that createTempFile made is deleted.
                File file = new File(currentPhotoPath);
                if (resultCode == RESULT_OK) {
                    if (file.exists()) {
                        Utility.reduceImageSize(file, 20);
                        String handler = Utility.createRandomHandler();
                        createSendingFileItem(file.getName(), handler, false);
                        sendFile(sessionManager.getCertificate(), questionId, handler, file);
                    }
                    Log.d(TAG, "onActivityResult: file is existed? " + file.exists());
                } else {
                    if (file.exists()) {
                        file.delete();
                    }
                    Log.d(TAG, "onActivityResult: resultCode " + resultCode);
                    Log.d(TAG, "onActivityResult: data " + data);
                }
            } else if (requestCode == LAUNCH_IMAGE_PREVIEW_ACTIVITY) {
                if (resultCode == RESULT_OK) {
                    // The preview screen returns the file in the image_file extra; it is copied
                    // into images/ under a new img name and uploaded the same way as the other
                    // branches.
                    File selectedFile = (File) data.getSerializableExtra("image_file");

                    File customStorageDir = new File(imagesDirPath);
                    if (!customStorageDir.exists()) {
                        customStorageDir.mkdirs();
                    }

                    String name = "img" + Utility.createRandomHandler() + Utility.getExtension(selectedFile.getName());
                    File newFile = new File(customStorageDir, name);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try (InputStream in = new FileInputStream(selectedFile); OutputStream out = new FileOutputStream(newFile)) {
                            FileUtils.copy(in, out);
                        }
                    } else {
                        copyFile(selectedFile, newFile);
                    }
                    String handler = Utility.createRandomHandler();
                    createSendingFileItem(newFile.getName(), handler, false);
                    sendFile(sessionManager.getCertificate(), questionId, handler, newFile);
                }

                if (resultCode == RESULT_CANCELED) {
                    //file not selected!
                    toastClass.toastFunction("فایلی انتخاب نشد!", false);
                }
            }
        } catch (Exception e) {
            // Any exception in the branches above, such as a failed copy, ends with one toast and
            // no upload; rows that were already added stay as they are.
            Log.i("p24", "on activity result error is : " + e.getMessage());
            Log.i("p24", "on activity result error is1 : " + e.getCause());

            e.printStackTrace();
            toastClass.toastFunction("خطایی رخ داد مجدد تلاش کنید", false);
        }
    }

    /**
     * chatType is later compared with equals in onCreate, so callers must always pass "type".
     * created_at is 0 when it is absent.
     */
    private void getExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            questionId = bundle.getString("question_id");
            roomId = bundle.getString("room_id");
            patientFullName = bundle.getString("patient_full_name");
            chatType = bundle.getString("type");
            patientImageUrl = bundle.getString("patient_image_url");
            showBtnEndAt = bundle.getLong("created_at");

            Log.d(TAG, "getExtras: questionId ::: " + questionId);
            Log.d(TAG, "getExtras: roomId ::: " + roomId);
            // getBoolean gives false when the key is missing, so only launches that set it follow
            // the notification path.
            isFromNotification = bundle.getBoolean("is_from_notification");
            // Marks this room as the open one in shared static state; onBackPressed clears it.
            Statics.openedRoomId = roomId;

        }
    }

    private void initialElements() {
        nameText = findViewById(R.id.ac_chat_messages_name);
        expertiseText = findViewById(R.id.ac_chat_messages_expertise_text);
        recordingStatusText = findViewById(R.id.ac_chat_recording_status_text);
        recordingTimeText = findViewById(R.id.ac_chat_recording_time_text);
        voicePlayerText = findViewById(R.id.playing_file_name_text);
        connectingText = findViewById(R.id.connecting_text);
        notFoundText = findViewById(R.id.not_found_text);
        endChatText = findViewById(R.id.end_chat_text);
        chatImage = findViewById(R.id.ac_chat_messages_img);

        btnBack = findViewById(R.id.ac_chat_message_btn_back);
        btnCamera = findViewById(R.id.ac_chat_message_btn_camera);
        btnAttach = findViewById(R.id.ac_chat_message_btn_attach);
        btnDeleteRecordedVoice = findViewById(R.id.ac_chat_message_btn_delete_voice);
        recordingIcon = findViewById(R.id.ac_chat_message_recording_icon);
        btnPlayPause = findViewById(R.id.btn_play_pause);
        btnCloseVoicePlayer = findViewById(R.id.btn_close);

        btnSendMessage = findViewById(R.id.ac_chat_message_btn_send);
        btnScrollToBottom = findViewById(R.id.ac_chat_message_btn_scroll_to_bottom);
        newMessageAlert = findViewById(R.id.ac_chat_message_new_message_alert);

        messageEditText = findViewById(R.id.ac_chat_message_editText);
        messagesRecyclerView = findViewById(R.id.ac_chat_message_recyclerview);
        loadingLayout = findViewById(R.id.loading_layout);

        bottomLayout = findViewById(R.id.ac_chat_message_bottom_layout);
        textContainer = findViewById(R.id.container_bottom);
        voiceRecorderContainer = findViewById(R.id.ac_chat_voice_recorder_container);
        voicePlayerLayout = findViewById(R.id.container_voice_player);
        connectingLayout = findViewById(R.id.connecting_layout);
        btnEndChat = findViewById(R.id.btn_end_chat);

        progressBar = findViewById(R.id.progressBar);
    }

    private void initialFonts() {
        nameText.setTypeface(globalClass.getTypefaceMedium());
        expertiseText.setTypeface(globalClass.getTypefaceMedium());
        messageEditText.setTypeface(globalClass.getTypefaceMedium());
        recordingStatusText.setTypeface(globalClass.getTypefaceMedium());
        recordingTimeText.setTypeface(globalClass.getTypefaceMedium());
        voicePlayerText.setTypeface(globalClass.getTypefaceMedium());
        connectingText.setTypeface(globalClass.getTypefaceMedium());
        notFoundText.setTypeface(globalClass.getTypefaceMedium());
        endChatText.setTypeface(globalClass.getTypefaceMedium());
    }

    private void setStaticValues() {
        nameText.setText(patientFullName);
        Utility.loadWithGlide(this, patientImageUrl, chatImage, null);
    }

    private void handleBtnEndChatLayout() {
        if (chatType.equals("closed")) {
            btnEndChat.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "handleBtnEndChatLayout: current time ::: " + System.currentTimeMillis() / 1000);
            Log.d(TAG, "handleBtnEndChatLayout: turn time ::: " + showBtnEndAt);
            // Open chats show the button once the current epoch second reaches showBtnEndAt. With
            // showBtnEndAt 1000, a clock of 999999 ms gives 999 and hides the button, and 1000000
            // ms gives 1000 and shows it. A missing created_at of 0 shows it at once. The check
            // runs only from onCreate.
            if ((System.currentTimeMillis() / 1000) < showBtnEndAt) {
                btnEndChat.setVisibility(View.GONE);
            } else {
                btnEndChat.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Closed chats lose the whole input bar; a successful endChat hides it as well.
     */
    private void handleBottomLayout() {
        if (chatType.equals("closed")) {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    private void setActionListener() {
        // A recorded but unsent voice file is deleted before leaving, and leaving goes through
        // onBackPressed so the socket receivers are removed.
        btnBack.setOnClickListener(view -> {
            deleteRecordedVoice();
            onBackPressed();
        });

        btnSendMessage.setOnClickListener(view -> {
            switch (status) {
                case STATUS_TYPING:
                    // Blank input is ignored. The placeholder row and its queue entry are created
                    // before the socket emit, so the text stays in the queue and
                    // sendMessagesInQueue sends it again after a later history load, unless the
                    // server reports its handler as already sent.
                    if (!messageEditText.getText().toString().isEmpty()) {
                        String handler = Utility.createRandomHandler();
                        String messageText = messageEditText.getText().toString();
                        createSendingTextMessageItem(messageText, handler, false);
                        sendMessage(roomId, messageText, handler);
                        // Clearing the field fires the text watcher, which puts status back to
                        // ready_to_record and restores the mic icon.
                        messageEditText.setText("");
                    }
                    break;
                case STATUS_READY_TO_RECORD:
                    // On Android 6 and later, recording starts only when all three permissions are
                    // already granted; otherwise Dexter asks for them, and its callback starts the
                    // recording.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int recordAudioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
                        int readStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                        int writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        if (recordAudioPermission == PackageManager.PERMISSION_GRANTED && readStoragePermission == PackageManager.PERMISSION_GRANTED
                                && writeStoragePermission == PackageManager.PERMISSION_GRANTED) {
                            status = STATUS_RECORDING;
                            recordVoice();
                            changeLayoutsToRecordingStatus();
                        } else {
                            requestVoicePermissions();
                        }
                    } else {
                        status = STATUS_RECORDING;
                        recordVoice();
                        changeLayoutsToRecordingStatus();
                    }

                    break;
                case STATUS_RECORDING:
                    stopRecordTime = System.currentTimeMillis();
                    // A stop tap within 1500 ms is ignored and the recording goes on: a start at
                    // 10000 and a tap at 11200 give 1200, which is not above 1500.
                    if ((stopRecordTime - startRecordTime) > 1500) {
                        stopRecording();
                        status = STATUS_RECORDED;
                        changeLayoutsToRecordedStatus();
                    }
                    break;

                case STATUS_RECORDED:
                    // Status is set back first; the file at outputFile is uploaded if it exists,
                    // and then the input bar returns.
                    status = STATUS_READY_TO_RECORD;
                    File file = new File(outputFile);
                    if (file.exists()) {
                        Log.d(TAG, "setActionListener: file exists.");
                        String handler = Utility.createRandomHandler();
                        createSendingFileItem(file.getName(), handler, false);
                        sendFile(sessionManager.getCertificate(), questionId, handler, file);
                    }
                    changeLayoutsToReadyToRecordStatus();
                    //send recorded file
                    break;
                default:
                    break;
            }
        });

        btnDeleteRecordedVoice.setOnClickListener(view -> deleteRecordedVoice());

        // Attach and camera both go through Dexter first; the chooser or the camera opens only
        // when every listed permission is granted.
        btnAttach.setOnClickListener(view -> requestStoragePermissionsForRead());

        btnCamera.setOnClickListener(view -> requestCameraPermissions());

        //detect is editText empty or not
        messageEditText.addTextChangedListener(new TextWatcher() {
            // Any text switches to typing and hides camera and attach; an empty field switches
            // back to ready_to_record.
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    status = STATUS_TYPING;
                    btnSendMessage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_send_white, null));
                    btnCamera.setVisibility(View.GONE);
                    btnAttach.setVisibility(View.GONE);
                } else {
                    status = STATUS_READY_TO_RECORD;
                    btnSendMessage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_mic_white, null));
                    btnCamera.setVisibility(View.VISIBLE);
                    btnAttach.setVisibility(View.VISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Index 0 is the newest row at the bottom of the reversed list, so tapping the field jumps
        // to the latest message.
        messageEditText.setOnClickListener(view -> {
            if (messagesRecyclerView != null) {
                messagesRecyclerView.scrollToPosition(0);
            }
        });

        // Smooth scroll to index 0, the newest row; onScrolled then hides the button and the
        // alert.
        btnScrollToBottom.setOnClickListener(v -> {
            messagesRecyclerView.smoothScrollToPosition(0);
        });

        // The confirmation dialog hands the question id back, and endChat sends it with the
        // session certificate.
        btnEndChat.setOnClickListener(v -> new ExitChatCustomDialogClass(this, getString(R.string.exit_chat_note), "بله",
                "خیر", questionId, chatQuestionId -> endChat(sessionManager.getCertificate(), chatQuestionId)).show());
    }

    /**
     * Builds a new adapter each time a history load calls setValues. The adapter works on the same
     * list object as messages, and its row actions call back into this screen.
     */
    private void initialMessagesRecyclerView(ArrayList<ChatMessage> myDataset) {
        adapter = new ChatMessagesListAdapter(ChatMessagesActivity.this, myDataset, new ChatMessagesListAdapter.OnActionListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, ChatMessage message) {
                // Menus open only for rows whose handler is in the map; the anchor differs by
                // holder type, and image rows anchor at their more button.
                if (messagesHandlerToPositionMap.get(message.getHandler()) != null) {
                    if (holder instanceof ChatMessagesListAdapter.TextViewHolder) {
                        showMorePopup(((ChatMessagesListAdapter.TextViewHolder) holder).container, message);
                    } else if (holder instanceof ChatMessagesListAdapter.VoiceViewHolder) {
                        showMorePopup(((ChatMessagesListAdapter.VoiceViewHolder) holder).container, message);
                    } else if (holder instanceof ChatMessagesListAdapter.ImageViewHolder) {
                        showMorePopup(((ChatMessagesListAdapter.ImageViewHolder) holder).btnMore, message);
                    } else if (holder instanceof ChatMessagesListAdapter.PdfViewHolder) {
                        showMorePopup(((ChatMessagesListAdapter.PdfViewHolder) holder).container, message);
                    }
                }
            }

            @Override
            public void onBtnMoreImage(RecyclerView.ViewHolder holder, ChatMessage message, String fileName) {
                // Offers saving to the gallery for image rows only, and again only for rows found
                // in the map.
                if (messagesHandlerToPositionMap.get(message.getHandler()) != null) {
                    if (holder instanceof ChatMessagesListAdapter.ImageViewHolder) {
                        showImageMorePopup(((ChatMessagesListAdapter.ImageViewHolder) holder).btnMore, message, fileName);
                    }
                }
            }

            @Override
            public void onBtnDownloadClick(String type, String downloadStatus, String fileAddress, String fileName, int position, String messageHandler) {
                // The adapter passes "downloading" as downloadStatus when the item has to be
                // fetched; other values need nothing here.
                if (downloadStatus.equals("downloading")) {
                    Log.d(TAG, "onBtnDownloadClick: fileAddress " + fileAddress);
                    Log.d(TAG, "onBtnDownloadClick: fileName " + fileName);
                    requestStoragePermissionsForDownload(type, fileAddress, fileName, position, messageHandler);
                }
            }

            @Override
            public void onOpenPDFClick(String filePath) {
                File pdfFile = new File(filePath);
                // Android 7 and later need a FileProvider content Uri with a read grant; older
                // versions pass a file Uri. The authority string must match the provider declared
                // for the app.
                Uri pdfUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(ChatMessagesActivity.this, "com.draverio.doctorapp.fileprovider", pdfFile) : Uri.fromFile(pdfFile);
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                pdfIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pdfIntent.setDataAndType(pdfUri, "application/pdf");
                try {
                    startActivity(pdfIntent);
                } catch (ActivityNotFoundException e) {
                    //no app on the device opens PDF files
                    toastClass.toastFunction("برنامه ای برای باز کردن فایل PDF پیدا نشد!", false);
                }
            }

            @Override
            public void sendReadEvent(String messageId) {
                // Read receipts: the adapter reports a message id, and this emits messages:read
                // with the id and the room. A JSONException is only logged, and the object is sent
                // as built so far.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("id", messageId);
                    jsonObject.put("room", roomId);
                    Log.d(TAG, "sendReadEvent: message is read " + messageId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mSocket.emit("messages:read", jsonObject);
            }

            @Override
            public void onBtnRetryClick(ChatMessagesListAdapter.SendFileViewHolder holder, String handler, String messageText, int position) {
                // The retry menu anchors at the retry button; position is passed along, but the
                // menu finds the row again by handler.
                showResendOrDeletePopup(holder.btnRetry, messageText, handler, position);
            }
        });
        // One column with reverseLayout true acts as a bottom-up list: index 0 sits at the bottom,
        // so new messages are inserted at 0 and older pages appended at the end appear above.
        messagesRecyclerView.setLayoutManager(new GridLayoutManager(this,
                1, GridLayoutManager.VERTICAL, true));
        messagesRecyclerView.setFocusable(false);
        messagesRecyclerView.setNestedScrollingEnabled(true);
        messagesRecyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down));
        messagesRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        messagesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                if (!isLoading) {
                    // The last completely visible index being size - 1 means the oldest row at the
                    // top is fully shown. With 20 rows and index 19 visible, page goes from 1 to
                    // 2, offset from 0 to 20, and loadMoreChat asks for 20 rows starting at 20.
                    if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == messages.size() - 1) {
                        if (page < maxPages) {
                            page++;
                            offset = offset + limit;
                            // With fewer than limit rows there can be no older page, so maxPages
                            // becomes 0 and no request is made; isLoading is set in both cases.
                            if (messages.size() >= limit) {
                                loadMoreChat(sessionManager.getCertificate(), questionId, roomId, offset, limit);
                            } else {
                                maxPages = 0;
                            }
                            isLoading = true;
                        }
                    }
                }

                // A dy below zero is a scroll toward older rows: it shows the scroll button and
                // marks the view as away from the bottom. While a new-message alert is pending,
                // the button is left visible.
                if (!hasNewMessage) {
                    if (dy < 0) {
                        btnScrollToBottom.setVisibility(View.VISIBLE);
                        isBottomOfList = false;
                    } else {
                        btnScrollToBottom.setVisibility(View.INVISIBLE);
                    }
                }

                // Index 0 fully visible means the newest row is in view, so the alert and the
                // button are hidden and new messages scroll in again.
                if (layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    newMessageAlert.setVisibility(View.INVISIBLE);
                    btnScrollToBottom.setVisibility(View.INVISIBLE);
                    isBottomOfList = true;
                    hasNewMessage = false;
                }

                Log.d(TAG, "onScrolled: " + dy);

                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    private void showResendOrDeletePopup(View view, String messageText, String handler, int oldPos) {
        PowerMenu.Builder powerMenuBuilder = new PowerMenu.Builder(ChatMessagesActivity.this)
                .addItem(new PowerMenuItem("ارسال مجدد", false, "resend")) // add an item.
                .addItem(new PowerMenuItem("حذف", false, "delete"))
                .setAnimation(MenuAnimation.SHOW_UP_CENTER)
                .setMenuRadius(10f) // sets the corner radius.
                .setMenuShadow(10f) // sets the shadow.
                .setTextColor(ContextCompat.getColor(this, R.color.md_grey_800))
                .setTextGravity(Gravity.CENTER)
                .setTextTypeface(globalClass.getTypefaceMedium())
                .setSelectedTextColor(Color.WHITE)
                .setMenuColor(Color.WHITE)
                .setAutoDismiss(true)
                .setSelectedMenuColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setOnMenuItemClickListener((position, item) -> {
                    if (item.getTag().equals("resend")) {
                        if (Utility.isNetworkConnected(ChatMessagesActivity.this)) {
                            String fileName = messageText.substring(20);
                            // The row is found by handler: messages that arrived since the tap
                            // have moved it from oldPos.
                            if (messagesHandlerToPositionMap.get(handler) != null) {
                                // The Integer is cast to int so that List.remove removes by index
                                // and not by object.
                                messages.remove((int) messagesHandlerToPositionMap.get(handler));
                            }
                            adapter.notifyDataSetChanged();
                            // The same handler is reused and isFromQueue is true, so no second
                            // queue entry is made; the file is read from the folder that
                            // getDirectory picks by its extension.
                            createSendingFileItem(fileName, handler, true);
                            sendFile(sessionManager.getCertificate(), questionId, handler, new File(getDirectory(fileName), fileName));
                        } else {
                            toastClass.toastFunction("لطفا اتصال اینترنت خود را بررسی کنید!", false);
                        }

                    } else if (item.getTag().equals("delete")) {
                        // Removes the row (found by handler, as above) and its queue entry, and
                        // maps the rows again; the local file stays on disk.
                        if (messagesHandlerToPositionMap.get(handler) != null) {
                            messages.remove((int) messagesHandlerToPositionMap.get(handler));
                            adapter.notifyDataSetChanged();
                            mapMessageList();
                        }
                        removeMessageFromQueue(handler);
                    }
                });
        powerMenuBuilder.build().showAsAnchorCenter(view);
    }

    /**
     * Delete is always offered, and copy is added for text rows; image rows drop down below the
     * more button, and other rows center the menu on themselves.
     */
    private void showMorePopup(View view, ChatMessage message) {
        PowerMenu.Builder powerMenuBuilder = new PowerMenu.Builder(ChatMessagesActivity.this)
                .addItem(new PowerMenuItem("حذف پیام", false, "delete")) // add an item.
                .setAnimation(MenuAnimation.SHOW_UP_CENTER)
                .setMenuRadius(10f) // sets the corner radius.
                .setMenuShadow(10f) // sets the shadow.
                .setTextColor(ContextCompat.getColor(this, R.color.md_grey_800))
                .setTextGravity(Gravity.CENTER)
                .setTextTypeface(globalClass.getTypefaceMedium())
                .setSelectedTextColor(Color.WHITE)
                .setMenuColor(Color.WHITE)
                .setAutoDismiss(true)
                .setSelectedMenuColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setOnMenuItemClickListener((position, item) -> {
                    // Only emits messages:delete with the room and message id; the row changes
                    // when the messages:deleted broadcast arrives.
                    if (item.getTag().equals("delete")) {
                        deleteMessage(message.getRoomObject().getId(), message.getId());
                    } else if (item.getTag().equals("copy")) {
                        Utility.copyToClipBoard(this, message.getText());
                        toastClass.toastFunction("پیام در حافظه کلیپ بورد کپی شد!", false);
                    }
                });

        switch (message.getType()) {
            case "text":
                powerMenuBuilder.addItem(new PowerMenuItem("کپی", false, "copy"));
                powerMenuBuilder.build().showAsAnchorCenter(view);
                break;
            case "image":
                powerMenuBuilder.setAnimation(MenuAnimation.SHOWUP_TOP_LEFT);
                powerMenuBuilder.build().showAsDropDown(view);
                break;
            default:
                powerMenuBuilder.build().showAsAnchorCenter(view);
                break;
        }
    }

    /**
     * Decodes the local copy from images/ and inserts it into the shared image collection; if the
     * file has not been downloaded, nothing happens and no toast is shown.
     */
    private void showImageMorePopup(View view, ChatMessage message, String fileName) {
        PowerMenu.Builder powerMenuBuilder = new PowerMenu.Builder(ChatMessagesActivity.this)
                .addItem(new PowerMenuItem("ذخیره در گالری", false, "save_to_gallery")) // add an item.
                .setAnimation(MenuAnimation.SHOW_UP_CENTER)
                .setMenuRadius(10f) // sets the corner radius.
                .setMenuShadow(10f) // sets the shadow.
                .setTextColor(ContextCompat.getColor(this, R.color.md_grey_800))
                .setTextGravity(Gravity.CENTER)
                .setTextTypeface(globalClass.getTypefaceMedium())
                .setSelectedTextColor(Color.WHITE)
                .setMenuColor(Color.WHITE)
                .setAutoDismiss(true)
                .setSelectedMenuColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setOnMenuItemClickListener((position, item) -> {
                    if (item.getTag().equals("save_to_gallery")) {
                        File file = new File(imagesDirPath, fileName);
                        if (file.exists()) {
                            MediaStore.Images.Media.insertImage(getContentResolver(), BitmapFactory.decodeFile(file.getPath()), fileName, "");
                            toastClass.toastFunction("عکس با موفقیت در گالری ذخیره شد!", true);
                        }
                    }
                });
        powerMenuBuilder.setAnimation(MenuAnimation.SHOWUP_TOP_LEFT);
        powerMenuBuilder.build().showAsDropDown(view);
    }

    /**
     * Path of the file the camera writes into. createImageFile sets it and onActivityResult reads
     * it back, so it must survive until the camera returns.
     */
    String currentPhotoPath;

    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "img" + Utility.createRandomHandler();
        File storageDir = new File(imagesDirPath);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        // createTempFile adds its own random part between the prefix and the .jpg suffix, and the
        // file exists, empty, before the camera writes to it.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        currentPhotoPath = image.getAbsolutePath();
        Log.d(TAG, "createImageFile: " + currentPhotoPath);
        return image;
    }

    public static final int REQUEST_TAKE_PHOTO = 3;

    /**
     * When no app resolves the capture intent, or the file cannot be made, nothing is launched and
     * the user gets no message.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.d(TAG, "dispatchTakePictureIntent: " + ex.getMessage());
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera writes through a FileProvider content Uri; the authority is the same
                // one used in onOpenPDFClick.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.draverio.doctorapp.fileprovider",
                        photoFile);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private void initialVoiceRecorder() {
        // Each recording gets a new file, voice<handler>.aac in voices/, so an older recording on
        // disk is not overwritten.
        outputFile = voicesDirPath + "voice" + Utility.createRandomHandler() + ".aac";

        File customStorageDir = new File(getExternalFilesDir(null) + "/Draverio_DoctorApp/voices/");
        if (!customStorageDir.exists()) {
            customStorageDir.mkdirs();
        }

        // Setter order matters for MediaRecorder: the source comes before the output format, and
        // the format before the encoder and output file, all before prepare. The output is AAC in
        // an ADTS stream at 128000 bits per second, sampled at 44100 Hz.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        mediaRecorder.setOutputFile(outputFile);

        mediaRecorder.setAudioEncodingBitRate(128000);
        mediaRecorder.setAudioSamplingRate(44100);

        // set a max duration of 59:59 minutes (3599000 milliseconds)
        mediaRecorder.setMaxDuration(3599000);
        // Reaching the limit runs the same steps as a stop tap made after 1.5 s.
        mediaRecorder.setOnInfoListener((mr, what, extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                stopRecording();
                status = STATUS_RECORDED;
                changeLayoutsToRecordedStatus();
            }
        });
    }

    private void recordVoice() {
        // Stamped first, so the 1500 ms rule in the send button measures from here.
        startRecordTime = System.currentTimeMillis();
        Utility.hideKeyboard(ChatMessagesActivity.this);
        try {
            initialVoiceRecorder();
            mediaRecorder.prepare();
            mediaRecorder.start();
            recordingTimeText.setText("00:00");
            setAnimationForRecordIcon();
            timeCounter = 0;
            // The timer runs on its own thread, so the counter and the text change on the UI
            // thread. Ticks start after one second and repeat every second; 75 ticks show 01:15.
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        timeCounter++;
                        int minutes = 0;
                        int seconds = 0;
                        if (timeCounter < 60) {
                            seconds = timeCounter % 60;
                            minutes = timeCounter / 60;
                        } else {
                            seconds = timeCounter % 60;
                            minutes = timeCounter / 60;
                        }

                        recordingTimeText.setText(String.format("%02d:%02d", minutes, seconds));

                    });

                }
            }, 1000, 1000);
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing records: the recorder is let go and the next tap starts recording again,
            // instead of stopping a recorder that never started.
            mediaRecorder.release();
            mediaRecorder = null;
            status = STATUS_READY_TO_RECORD;
        }
    }

    /**
     * Needs a started recording, since the timer and mediaRecorder are dereferenced. The recorder
     * is stopped before it is released and nulled, so onDestroy does not release it again. The
     * last lines only log the MIME type.
     */
    private void stopRecording() {
        recordingIcon.clearAnimation();
        timer.cancel();
        mediaRecorder.stop();
        mediaRecorder.release();
        mediaRecorder = null;
        String mimeType = Utility.getMimeType(Utility.getPath(ChatMessagesActivity.this, Uri.fromFile(new File(outputFile))));
        Log.d(TAG, "stopRecording: mime type is " + mimeType);
    }

    private void playRecordedVoice() {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(outputFile);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * outputFile is null until the first recording, so leaving before any recording changes
     * nothing. Otherwise the file is deleted if present, and the bar goes back to ready_to_record.
     */
    private void deleteRecordedVoice() {
        if (outputFile != null) {
            if (!outputFile.isEmpty()) {
                File file = new File(outputFile);
                if (file.exists()) {
                    file.delete();
                }
                status = STATUS_READY_TO_RECORD;
                changeLayoutsToReadyToRecordStatus();
            }
        }
    }

    private void setAnimationForRecordIcon() {
        recordingIconAnimation = AnimationUtils.loadAnimation(ChatMessagesActivity.this, R.anim.fade_out_infinite);
        recordingIcon.startAnimation(recordingIconAnimation);
    }

    //change layouts to show recorded voice
    private void changeLayoutsToRecordedStatus() {
        textContainer.setVisibility(View.INVISIBLE);
        voiceRecorderContainer.setVisibility(View.VISIBLE);
        recordingStatusText.setText(getString(R.string.voice_is_recorded_text));
        btnDeleteRecordedVoice.setVisibility(View.VISIBLE);
        btnSendMessage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_send_white, null));
    }

    /**
     * Recording state: delete is hidden and the icon becomes stop, so the next tap goes to the
     * recording case.
     */
    private void changeLayoutsToRecordingStatus() {
        textContainer.setVisibility(View.INVISIBLE);
        voiceRecorderContainer.setVisibility(View.VISIBLE);
        recordingStatusText.setText(getString(R.string.voice_is_recording_text));
        btnDeleteRecordedVoice.setVisibility(View.GONE);
        btnSendMessage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_stop_white, null));
    }

    /**
     * Back to the text field and the mic icon; the status text and the delete button are set again
     * by the next recording step.
     */
    private void changeLayoutsToReadyToRecordStatus() {
        textContainer.setVisibility(View.VISIBLE);
        voiceRecorderContainer.setVisibility(View.INVISIBLE);
        btnSendMessage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_mic_white, null));
    }

    /**
     * Opens the chooser only when both storage permissions are granted; a permanent denial shows
     * the dialog that leads to app settings. The two checks are separate, so neither one stops the
     * other from running.
     */
    private void requestStoragePermissionsForRead() {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted

                        if (report.areAllPermissionsGranted()) {
                            selectFiles();
                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // show alert dialog navigating to Settings
                            showSettingsDialog("اپلیکیشن پذیرش24 برای آپلود فایل های مورد نظر شما نیاز به دریافت مجوز حافظه خارجی دارد");
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continuing shows the system dialog again, with no custom rationale in
                        // between.
                        token.continuePermissionRequest();
                    }
                })
                .withErrorListener(error -> toastClass.toastFunction("خطا در صدور مجوز", false))
                .onSameThread()
                .check();
    }

    private void requestStoragePermissionsForDownload(String type, String fileAddress, String fileName,
                                                      int position, String messageHandler) {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted

                        if (report.areAllPermissionsGranted()) {
                            // The full URL is the base from Statics plus the server path, and the
                            // request is started from its own executor thread. On refusal, every
                            // row is redrawn.
                            Executors.newSingleThreadExecutor().execute(() ->
                                    downloadFile(type, Statics.URL_GET_FILE_CHAT + fileAddress, fileName, position, messageHandler));
                        } else {
                            adapter.notifyDataSetChanged();
                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // show alert dialog navigating to Settings
                            showSettingsDialog("اپلیکیشن پذیرش24 برای دانلود فایل های مورد نظر شما نیاز به دریافت مجوز حافظه خارجی دارد");
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                })
                .withErrorListener(error -> toastClass.toastFunction("خطا در صدور مجوز", false))
                .onSameThread()
                .check();
    }

    /**
     * Asks for the microphone and storage together; once all are granted, recording starts the
     * same way as from the send button.
     */
    private void requestVoicePermissions() {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {
                            status = STATUS_RECORDING;
                            recordVoice();
                            changeLayoutsToRecordingStatus();
                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // show alert dialog navigating to Settings
                            showSettingsDialog("پذیرش24 برای ضبط صدای شما نیاز به مجوز میکروفون و حافظه دارد!");
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).
                withErrorListener(error -> toastClass.toastFunction("خطا در صدور مجوز", false))
                .onSameThread()
                .check();
    }

    /**
     * Camera plus storage; the capture intent is sent only when all three are granted.
     */
    private void requestCameraPermissions() {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {
                            dispatchTakePictureIntent();
                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // show alert dialog navigating to Settings
                            showSettingsDialog("پذیرش24 برای استفاده از دوربین نیاز به مجوز دوربین و حافظه دارد!");
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).
                withErrorListener(error -> toastClass.toastFunction("خطا در صدور مجوز", false))
                .onSameThread()
                .check();
    }

    /**
     * Asks for the microphone alone and, if it is granted, starts recording the same way as the
     * send button.
     */
    private void requestMicrophonePermission() {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.RECORD_AUDIO)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {
                            status = STATUS_RECORDING;
                            recordVoice();
                            changeLayoutsToRecordingStatus();
                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // show alert dialog navigating to Settings
                            showSettingsDialog("پذیرش24 برای ضبط صدای شما نیاز به مجوز میکروفون دارد!");
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).
                withErrorListener(error -> toastClass.toastFunction("خطا در صدور مجوز", false))
                .onSameThread()
                .check();
    }

    /**
     * Shows a chooser for images, PDF and MPEG audio; the result arrives under PICK_FILE.
     */
    private void selectFiles() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        String[] mimeTypes = {"image/*", "application/pdf", "audio/mpeg"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        } else {
            StringBuilder mimeTypesStr = new StringBuilder();
            for (String mimeType : mimeTypes) {
                mimeTypesStr.append(mimeType).append("|");
            }
            intent.setType(mimeTypesStr.substring(0, mimeTypesStr.length() - 1));
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        // setAction replaces the ACTION_OPEN_DOCUMENT given to the constructor, so the chooser is
        // built for ACTION_GET_CONTENT with the type and extras set above.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(Intent.createChooser(intent, "انتخاب فایل"), PICK_FILE);
    }

    /**
     * Returns without creating destFile when the source is missing; otherwise transferFrom copies
     * source.size() bytes from position 0.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
        if (!sourceFile.exists()) {
            return;
        }

        FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel destination = new FileOutputStream(destFile).getChannel();
        if (destination != null && source != null) {
            destination.transferFrom(source, 0, source.size());
        }
        if (source != null) {
            source.close();
        }
        if (destination != null) {
            destination.close();
        }
    }

    /**
     * The positive button closes the dialog and opens this app's details page in system settings;
     * the negative button only closes it.
     */
    private void showSettingsDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ChatMessagesActivity.this);
        builder.setTitle("درخواست مجوز");
        builder.setMessage(message);
        builder.setPositiveButton("رفتن به تنظیمات برنامه", (dialog, which) -> {
            dialog.cancel();
            openSettings();
        });
        builder.setNegativeButton("انصراف", (dialog, which) -> dialog.cancel());
        builder.show();

    }

    // navigating user to app settings
    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        // Request code 101 has no branch in onActivityResult, so coming back from settings
        // triggers nothing; permissions are checked again on the next tap.
        startActivityForResult(intent, 101);
    }

    /**
     * Created by initialMessagesRecyclerView when a history load calls setValues; the placeholder,
     * upload and socket code use it afterwards.
     */
    private ChatMessagesListAdapter adapter;

    /**
     * Rebuilds the whole map in one pass over messages, skipping the null loading row of a page
     * load.
     */
    private void mapMessageList() {
        // A fresh map drops the handlers of removed rows; if two rows share a handler, the higher
        // index wins.
        messagesHandlerToPositionMap = new HashMap();
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i) != null) {
                messagesHandlerToPositionMap.put(messages.get(i).getHandler(), i);
            }
        }
    }

    private void sendMessage(String room, String text, String handler) {
        if (notFoundText.getVisibility() == View.VISIBLE) {
            notFoundText.setVisibility(View.GONE);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("room", room);
            jsonObject.put("text", text);
            jsonObject.put("handler", handler);
            // sender_id is the session user's id; a JSONException is only logged, and the object
            // goes out as built so far.
            jsonObject.put("sender_id", sessionManager.getUser().getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // No acknowledgement is awaited: the placeholder stays until a messages:new with the same
        // handler replaces it.
        mSocket.emit("messages:create", jsonObject);
    }

    private void deleteMessage(String room, String messageId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("room", room);
            jsonObject.put("message", messageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mSocket.emit("messages:delete", jsonObject);
    }

    /**
     * Adds a local placeholder row for an upload at index 0 (the bottom of the reversed list), and
     * stores it in the queue unless it came from there.
     */
    private void createSendingFileItem(String fileName, String handler, boolean isFromQueue) {
        Log.d(TAG, "createSendingFileItem: " + fileName);
        // The process-wide default time zone is set to Asia/Tehran before the current time is
        // turned into a Persian calendar date. The parts are joined without padding, so minute 3
        // shows as 3.
        TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tehran"));
        PersianDate pdate = new PersianDate(System.currentTimeMillis());
        String postedJalali = pdate.getShYear() + "/" + pdate.getShMonth() + "/" + pdate.getShDay() + " - " +
                pdate.getHour() + ":" + pdate.getMinute();

        ChatMessage message = new ChatMessage();
        // Id and handler are both the handler, so the row can be found before the server assigns
        // an id.
        message.setId(handler);
        // The file name is stored behind a fixed 20-character prefix, which resend and
        // sendMessagesInQueue recognise and strip.
        message.setText("android://send_file/" + fileName);
        message.setPostedJalali(postedJalali);
        message.setHandler(handler);
        message.setType("sending");
        ChatUser owner = new ChatUser();
        owner.setId(sessionManager.getChatUserId());
        ChatRoom room = new ChatRoom();
        room.setId(roomId);
        message.setOwner(owner);
        message.setRoomObject(room);
        // Only fresh sends are queued; rows rebuilt from the queue already have their entry.
        if (!isFromQueue) {
            addMessageToQueue(message);
        }

        // The row is inserted at 0 (the bottom) and scrolled to, and the map is rebuilt because
        // every other index has moved by one.
        messages.add(0, message);
        adapter.notifyItemInserted(0);
        messagesRecyclerView.scrollToPosition(0);
        mapMessageList();
    }

    private void createSendingTextMessageItem(String messageText, String handler, boolean isFromQueue) {
        Log.d(TAG, "createSendingTextMessageItem: " + handler);
        TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tehran"));
        PersianDate pdate = new PersianDate(System.currentTimeMillis());
        String postedJalali = pdate.getShYear() + "/" + pdate.getShMonth() + "/" + pdate.getShDay() + " - " +
                pdate.getHour() + ":" + pdate.getMinute();

        ChatMessage message = new ChatMessage();
        // Same steps as the file row, except that the text is kept as is, the type is text and the
        // row is flagged as sending.
        message.setSending(true);
        message.setId(handler);
        message.setText(messageText);
        message.setPostedJalali(postedJalali);
        message.setHandler(handler);
        message.setType("text");
        ChatUser owner = new ChatUser();
        owner.setId(sessionManager.getChatUserId());
        ChatRoom room = new ChatRoom();
        room.setId(roomId);
        message.setOwner(owner);
        message.setRoomObject(room);
        if (!isFromQueue) {
            addMessageToQueue(message);
        }

        messages.add(0, message);
        adapter.notifyItemInserted(0);
        messagesRecyclerView.scrollToPosition(0);

        mapMessageList();
    }

    /**
     * The entry is keyed by the message id, which is the handler, and for uploads the text carries
     * the prefixed file name. Each call starts a new single-thread executor, so two inserts made
     * close together may finish in either order.
     */
    private void addMessageToQueue(ChatMessage message) {
        SendingMessagesQueueEntity sendingMessagesQueueEntity = new SendingMessagesQueueEntity();
        sendingMessagesQueueEntity.setMessageId(message.getId());
        sendingMessagesQueueEntity.setMessageText(message.getText());
        sendingMessagesQueueEntity.setTimestamp(String.valueOf(System.currentTimeMillis()));
        sendingMessagesQueueEntity.setRoomId(roomId);
        Executors.newSingleThreadExecutor().execute(() -> globalClass.getDb().
                sendingMessagesQueueDAO().insertMessage(sendingMessagesQueueEntity));
    }

    /**
     * Deletes by handler on a background thread; the row on screen is not touched.
     */
    private void removeMessageFromQueue(String messageId) {
        Executors.newSingleThreadExecutor().execute(() -> globalClass.getDb().
                sendingMessagesQueueDAO().deleteMessage(messageId));
    }

    /**
     * Reads every unsent entry of this room off the main thread, then rebuilds each one on the UI
     * thread. Entries with the file prefix get an upload row and a new upload from the folder
     * their extension picks; the others get a text row and a new emit. Each keeps its stored
     * handler and is not queued again.
     */
    private void sendMessagesInQueue() {
        //get all messages from db
        Executors.newSingleThreadExecutor().execute(() -> {
            List<SendingMessagesQueueEntity> notSentMessages = globalClass.getDb()
                    .sendingMessagesQueueDAO().getAllRoomNotSentMessages(roomId);
            Log.d(TAG, "sendMessagesInQueue: " + notSentMessages.size());

            if (!notSentMessages.isEmpty()) {
                for (SendingMessagesQueueEntity sendingMessagesQueueEntity :
                        notSentMessages) {
                    runOnUiThread(() -> {
                        if (sendingMessagesQueueEntity.getMessageText().contains("android://send_file/")) {
                            String fileName = sendingMessagesQueueEntity.getMessageText().substring(20);
                            String handler = sendingMessagesQueueEntity.getMessageId();
                            createSendingFileItem(fileName, handler, true);
                            sendFile(sessionManager.getCertificate(), questionId, handler,
                                    new File(getDirectory(fileName), fileName));
                        } else {
                            createSendingTextMessageItem(sendingMessagesQueueEntity.getMessageText(),
                                    sendingMessagesQueueEntity.getMessageId(), true);
                            sendMessage(roomId, sendingMessagesQueueEntity.getMessageText(),
                                    sendingMessagesQueueEntity.getMessageId());
                        }

                    });

                }
            }
        });
    }

    private void parseMessageText(String text, String handler, boolean isFile) {
        // Called for each messages:new of this room; the queue entry for the handler goes first,
        // since the message has come back from the server.
        removeMessageFromQueue(handler);
        if (isFile) {
            // For files, the first 15 characters of the text are dropped, and the rest is the
            // server path. Its last segment is the file name, so a/b/img7.jpg gives img7.jpg.
            // Names containing .mp3 keep their local name, and the others are renamed, here to
            // a_b_img7.jpg.
            String file_address = text.substring(15);
            String[] splitFileAddress = file_address.split("/");
            String fileName = splitFileAddress[splitFileAddress.length - 1];
            if (!fileName.contains(".mp3")) {
                fileName = renameUploadedFileAfterReceived(file_address, fileName);
            }
            Log.d(TAG, "parseMessageText: " + fileName);
        }

        // The placeholder with this handler is removed by its old index. The map is not rebuilt
        // here; the caller rebuilds it after inserting the server's message. A message without a
        // matching row skips this.
        if (messagesHandlerToPositionMap.get(handler) != null) {
            int position = messagesHandlerToPositionMap.get(handler);
            messages.remove(position);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Renames the local copy in the folder that getDirectory picks (others/, images/ or voices/)
     * to the server path with "/" turned into "_", so "a/b/img7.jpg" becomes "a_b_img7.jpg". A
     * failed rename is only logged, and the new name is returned either way.
     */
    private String renameUploadedFileAfterReceived(String file_address, String fileName) {
        File dir = getDirectory(fileName);
        File localFile = new File(dir, fileName);
        File renamedFile = new File(dir, file_address.replace("/", "_"));

        // renameTo returns false when it fails, for example when there is no local copy; only the
        // log shows this.
        boolean isRenamed = localFile.renameTo(renamedFile);
        Log.d(TAG, "renameUploadedFileAfterReceived: isRenamed ::: " + isRenamed);
        return renamedFile.getName();
    }

    /**
     * Picks the folder by an extension found anywhere in the name, in any case (attached files
     * keep theirs): .pdf goes to others, .png/.jpeg/.jpg to images, .aac/.mp3 to voices. The
     * folder is created if it does not exist.
     */
    private File getDirectory(String fileName) {
        File dir = null;
        String lowerName = fileName.toLowerCase();
        if (lowerName.contains(".pdf")) {
            dir = new File(getExternalFilesDir(null) + "/Draverio_DoctorApp/others/");
        } else if (lowerName.contains(".png") || lowerName.contains(".jpeg") || lowerName.contains(".jpg")) {
            dir = new File(getExternalFilesDir(null) + "/Draverio_DoctorApp/images/");
        } else if (lowerName.contains(".aac") || lowerName.contains(".mp3")) {
            dir = new File(getExternalFilesDir(null) + "/Draverio_DoctorApp/voices/");
        }

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Null input leaves the adapter as it was; an empty history gets an empty list and adapter, so
     * the first message of a new consultation has a list to go into. The cast below needs messages
     * to be an ArrayList, which the lists built by the history callbacks are.
     */
    private void setValues(List<ChatMessage> messageList) {
        if (messageList != null) {
            //initialize data
            messages = messageList;
            mapMessageList();
            initialMessagesRecyclerView((ArrayList<ChatMessage>) messages);
        }
    }

    /**
     * Server-confirmed handlers are deleted from the queue on this thread, and then
     * sendMessagesInQueue starts and sends again whatever is left.
     */
    private void removeSentMessagesFromQueue(List<String> handlers) {
        //get all messages from db
        Executors.newSingleThreadExecutor().execute(() -> {
            List<SendingMessagesQueueEntity> notSentMessages = globalClass.getDb().
                    sendingMessagesQueueDAO().getAllRoomNotSentMessages(roomId);
            Log.d(TAG, "sendMessagesInQueue: " + notSentMessages.size());

            // With an empty queue the deletes are skipped; sendMessagesInQueue still runs and
            // finds nothing.
            if (!notSentMessages.isEmpty()) {
                for (String handler : handlers) {
                    globalClass.getDb().sendingMessagesQueueDAO().deleteMessage(handler);
                }
            }
            sendMessagesInQueue();
        });
    }

    /**
     * isExecuted reaches getChatHistory as executeInCap. False on the first load registers the
     * socket receivers; true on a reconnect skips that, so they are not registered twice.
     */
    private void getNotSentMessagesInQueue(boolean isExecuted) {
        //get all messages from db
        Executors.newSingleThreadExecutor().execute(() -> {
            List<String> notSentMessages = globalClass.getDb().
                    sendingMessagesQueueDAO().getAllRoomNotSentMessagesId(roomId);
            Log.d(TAG, "getNotSentMessagesInQueue: " + notSentMessages.size());

            try {
                // Gson turns the handler list into a JSON array of strings, for example
                // ["h1","h2"], or [] when the queue is empty.
                JSONArray jsonArray = new JSONArray(new Gson().toJson(notSentMessages));
                // The list the adapter shows is emptied on the UI thread, in place, so rows added
                // before the history arrives go into the same list the adapter is told about.
                runOnUiThread(() -> {
                    messages.clear();
                    mapMessageList();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                });
                // Paging starts over because the whole history is requested again from offset 0.
                offset = 0;
                page = 1;
                getChatHistory(sessionManager.getCertificate(), questionId, roomId, offset, limit,
                        jsonArray, isExecuted);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    private void showConnectingLayout(String message) {
        connectingLayout.setVisibility(View.VISIBLE);
        connectingText.setText(message);
    }

    private void hideConnectingLayout() {
        connectingLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Emits a state for this room. getChatHistory sends pending as soon as a response arrives and
     * ready once the list is built, for both messages and files.
     */
    private void changeState(String event, String state) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("room", roomId);
            jsonObject.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "changeState: " + jsonObject.toString());

        mSocket.emit(event, jsonObject);
    }

    /**
     * Same as changeState but without the room field.
     */
    private void changeStateForAll(String event, String state) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "changeState: " + jsonObject.toString());

        mSocket.emit(event, jsonObject);
    }

    /**
     * Picks the folder from type (voice, image or other), replaces any file with that name and
     * streams the body into it in 4096-byte chunks. It returns true once the copy and the flush
     * finish, and false for an IOException.
     */
    private boolean writeResponseBodyToDisk(String type, ResponseBody body, String fileName) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        File dir = null, file = null;
        try {
            switch (type) {
                case "voice":
                    dir = new File(getExternalFilesDir(null), "Draverio_DoctorApp/voices/");
                    break;
                case "image":
                    dir = new File(getExternalFilesDir(null), "Draverio_DoctorApp/images/");
                    break;
                case "other":
                    dir = new File(getExternalFilesDir(null), "Draverio_DoctorApp/others/");
                    break;
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file = new File(dir, fileName);
            Log.d(TAG, "writeResponseBodyToDisk: " + file.getPath());

            // An old copy is deleted and an empty one created, so a second download overwrites
            // instead of appending.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            try {
                byte[] buffer = new byte[4096];

                // contentLength can be -1 when the size is unknown; here it is only logged.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(file);

                while (true) {
                    int read = inputStream.read(buffer);

                    // A read of -1 marks the end of the stream.
                    if (read == -1) {
                        break;
                    }

                    outputStream.write(buffer, 0, read);

                    fileSizeDownloaded += read;


                    Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                outputStream.flush();

                return true;
            } catch (FileNotFoundException e) {
                Log.d(TAG, "writeResponseBodyToDisk1: " + e.getMessage());
                return false;
            } catch (IOException e) {
                Log.d(TAG, "writeResponseBodyToDisk2: " + e.getMessage());
                e.printStackTrace();
                return false;
            } finally {
                // Both streams are closed whether or not the copy succeeded; an IOException while
                // closing reaches the outer catch and turns the result into false.
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "writeResponseBodyToDisk3: " + e.getMessage());
            return false;
        }
    }

    /**
     * Registers the socket receivers; getChatHistory calls it only when executeInCap is false.
     */
    private void handleSocketEvents() {
        initialBroadcast();
    }

    public void connectToSocket(ChatConnectionInfo connectionInfo) {
        String chatAddress = connectionInfo.getPublicAddress().replace("wss://",
                "https://"), chatToken = connectionInfo.getToken(),
                chatPort = connectionInfo.getPublicPort();
        String address = chatAddress + ":" + chatPort;
        URI uri;
        try {
            uri = new URI(address);
            Log.d(TAG, "connectToSocket: URI is : " + uri);
            IO.Options opts = new IO.Options();
            // WebSocket transport only, the token in the query string, a reconnect every 500 ms
            // with no random spread, and a 1000 ms connect timeout.
            opts.transports = new String[]{WebSocket.NAME};
            opts.query = "token=" + chatToken;
            opts.reconnection = true;
            opts.reconnectionDelay = 500;
            opts.randomizationFactor = 0.0;
            opts.timeout = 1000;
            opts.rememberUpgrade = true;

            // The library hands back the socket it already holds for this address. A socket for
            // another address replaces the old one, which is disconnected instead of left
            // reconnecting.
            Socket socket = IO.socket(uri, opts);
            if (mSocket != null && mSocket != socket) {
                mSocket.disconnect();
            }
            mSocket = socket;
            mSocket.connect();

            // Only a notification launch whose socket has never disconnected goes on to attach the
            // connect, disconnect and reconnect_attempt listeners, join the room and load history;
            // every other call stops after connect.
            if (!isFromNotification || isSocketDisconnected) {
                return;
            }
            // Socket callbacks arrive off the main thread, so each one is moved to the UI thread
            // and turned into a local broadcast named after the event.
            mSocket.on("connect", args -> runOnUiThread(() -> {
                sendBroadcast("connect");
                Log.d(TAG, "connectToSocket: connect " + Arrays.toString(args));
            }));
            mSocket.on("disconnect", args -> runOnUiThread(() -> {
                // After the first disconnect, later connectToSocket calls return early, so these
                // listeners are not added twice to a reused socket.
                isSocketDisconnected = true;
                sendBroadcast("disconnect");
                Log.d(TAG, "connectToSocket: disconnect " + Arrays.toString(args));
            }));
            mSocket.on("reconnect_attempt", args -> runOnUiThread(() -> {
                sendBroadcast("reconnect_attempt");
                Log.d(TAG, "connectToSocket: reconnect_attempt " + Arrays.toString(args));
            }));
            // The room is joined and history is loaded with receiver registration, as in the
            // non-notification start path.
            joinRoom(roomId);
            getNotSentMessagesInQueue(false);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private void joinRoom(String roomId) {
        JSONObject jsonObject = new JSONObject();
        try {
            // This event uses the key roomId, while the message events use room.
            jsonObject.put("roomId", roomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mSocket.emit("rooms:join", jsonObject);
    }

    /**
     * Receivers for the socket events that arrive as local broadcasts; initialBroadcast builds and
     * registers them, and onBackPressed and onDestroy unregister them.
     */
    BroadcastReceiver connectEventReceiver, reconnectAttemptEventReceiver,
            disconnectEventReceiver, messagesNewReceiver,
            messagesDeletedReceiver, filesNewReceiver, messageReadReceiver;

    private void initialBroadcast() {
        connectEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On every connect, reconnects included, the room is joined again and history is
                // reloaded with true, so the receivers are not registered again.
                joinRoom(roomId);
                getNotSentMessagesInQueue(true);
                hideConnectingLayout();
            }
        };

        reconnectAttemptEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: reconnect_attempt");
                // The banner says whether the device network or the server is unreachable.
                if (!Utility.isNetworkConnected(ChatMessagesActivity.this)) {
                    showConnectingLayout(getString(R.string.connecting_to_network_text));
                } else {
                    showConnectingLayout(getString(R.string.connecting_to_server_text));
                }
            }
        };

        disconnectEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!Utility.isNetworkConnected(ChatMessagesActivity.this)) {
                    showConnectingLayout(getString(R.string.connecting_to_network_text));
                } else {
                    showConnectingLayout(getString(R.string.connecting_to_server_text));
                }

                // While logged in, connection info is fetched again without dialogs, which ends in
                // connectToSocket with a fresh address and token.
                if (sessionManager.isLogin()) {
                    //get connection info to reconnect to socket
                    getConnectionInfo(sessionManager.getCertificate(), false);
                }
            }
        };

        messagesNewReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // params holds a JSON array whose first element is the message.
                String params = intent.getExtras().getString("params");

                if (notFoundText.getVisibility() == View.VISIBLE) {
                    notFoundText.setVisibility(View.GONE);
                }

                // Gson fills the common fields; the room object and file_type are then taken from
                // the raw JSON, and file_type overrides type.
                ChatMessage message = new Gson().fromJson(params, ChatMessage[].class)[0];

                try {
                    JSONArray jsonArray = new JSONArray(params);
                    JSONObject object = (JSONObject) jsonArray.get(0);
                    if (object.has("room")) {
                        message.setRoomObject(new Gson().fromJson(object.getJSONObject("room").toString(), ChatRoom.class));
                    }
                    if (object.has("file_type")) {
                        message.setType(object.getString("file_type"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only messages for this room are shown. Any placeholder with the same handler is
                // removed, the message goes in at 0, and the map is rebuilt last because both
                // steps move indices. A placeholder at 0 with handler h and an echo with h leave
                // the list the same size, with the real message at 0.
                if (message.getRoomObject().getId().equals(roomId)) {
                    // Any type other than text counts as a file and goes through the file-name
                    // handling in parseMessageText.
                    parseMessageText(message.getText(), message.getHandler(), !message.getType().equals("text"));
                    messages.add(0, message);
                    adapter.notifyItemInserted(0);
                    // At the bottom the list scrolls to the new row; when scrolled up, the alert
                    // and the scroll button show instead, and onScrolled clears them when index 0
                    // is reached.
                    if (isBottomOfList) {
                        messagesRecyclerView.smoothScrollToPosition(0);
                    } else {
                        hasNewMessage = true;
                        btnScrollToBottom.setVisibility(View.VISIBLE);
                        newMessageAlert.setVisibility(View.VISIBLE);
                    }

                    mapMessageList();
                }

                Log.d(TAG, "handleSocketEvents: " + "messages:new: " + params);
            }
        };

        messagesDeletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String params = intent.getExtras().getString("params");

                if (notFoundText.getVisibility() == View.VISIBLE) {
                    notFoundText.setVisibility(View.GONE);
                }

                ChatMessage message = new Gson().fromJson(params, ChatMessage[].class)[0];

                try {
                    JSONArray jsonArray = new JSONArray(params);
                    JSONObject object = (JSONObject) jsonArray.get(0);
                    if (object.has("room")) {
                        message.setRoomObject(new Gson().fromJson(object.getJSONObject("room").toString(), ChatRoom.class));
                    }
                    if (object.has("file_type")) {
                        message.setType(object.getString("file_type"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (message.getRoomObject().getId().equals(roomId)) {
                    // Deleted messages stay in the list; the row found by handler only gets
                    // deletedAt and is redrawn.
                    int position = messagesHandlerToPositionMap.get(message.getHandler()) != null ?
                            messagesHandlerToPositionMap.get(message.getHandler()) : -1;

                    if (position != -1) {
                        messages.get(position).setDeletedAt(message.getDeletedAt());
                        adapter.notifyDataSetChanged();
                    }
                    mapMessageList();
                }
                Log.d(TAG, "handleSocketEvents: messages:deleted: " + params);
            }
        };

        messageReadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String params = intent.getExtras().getString("params");
                Log.d(TAG, "handleSocketEvents: " + "message:read" + params);

                try {
                    JSONArray jsonArray = new JSONArray(params);
                    JSONObject object = jsonArray.getJSONObject(0);
                    // Expects message.handler and message.readBy, and changes nothing if either is
                    // missing. The readBy array replaces the row's list, and only that row is
                    // redrawn.
                    if (object.has("message")) {
                        JSONObject messageObject = object.getJSONObject("message");
                        if (messageObject.has("handler")) {
                            String handler = messageObject.getString("handler");
                            if (messageObject.has("readBy")) {
                                JSONArray readBy = messageObject.getJSONArray("readBy");
                                List<ReadByItemData> list = Arrays.asList(new Gson().fromJson(
                                        String.valueOf(readBy), ReadByItemData[].class));

                                int position = messagesHandlerToPositionMap.get(handler) != null ?
                                        messagesHandlerToPositionMap.get(handler) : -1;

                                if (position != -1) {
                                    messages.get(position).setReadBy(list);
                                    adapter.notifyItemChanged(position);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // The action names match the socket event names; the message, deleted and read receivers
        // read a params string extra, and the connection receivers read none.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectEventReceiver, new IntentFilter("connect"));
        LocalBroadcastManager.getInstance(this).registerReceiver(reconnectAttemptEventReceiver, new IntentFilter("reconnect_attempt"));
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectEventReceiver, new IntentFilter("disconnect"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messagesNewReceiver, new IntentFilter("messages:new"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messagesDeletedReceiver, new IntentFilter("messages:deleted"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReadReceiver, new IntentFilter("message:read"));
    }

    /**
     * Sends a local broadcast that carries only the action; the receivers from initialBroadcast
     * pick it up.
     */
    private void sendBroadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private BroadcastReceiver networkConnected, networkNotConnected;

    private void listenToNetworkEvents() {
        networkConnected = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: network connected");
                hideConnectingLayout();
                // A restored network hides the banner and fetches connection info without dialogs.
                getConnectionInfo(sessionManager.getCertificate(), false);
            }
        };

        networkNotConnected = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: network not connected");
                showConnectingLayout(getString(R.string.connecting_to_network_text));
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(networkConnected, new IntentFilter("network_connected"));
        LocalBroadcastManager.getInstance(this).registerReceiver(networkNotConnected, new IntentFilter("network_not_connected"));
    }

    private void getChatHistory(String authorization, String questionId, String roomId, int start, int count,
                                JSONArray handlers, boolean executeInCap) {
        // getChatHistory is called from an executor thread, so the dialog and view changes are
        // posted to the UI thread.
        if (!Utility.isNetworkConnected(ChatMessagesActivity.this)) {
            runOnUiThread(() -> {
                new TryAgainCustomDialogClass(ChatMessagesActivity.this, getResources().getString(R.string.error_connection_tryAgain_text),
                        () -> getChatHistory(authorization, questionId, roomId, start, count, handlers, executeInCap)).show();
            });
            return;
        }
        runOnUiThread(() -> Utility.showProgressBar(loadingLayout, messagesRecyclerView));
        Log.d(TAG, "getChatHistory: " + handlers);
        ChatApiInterface apiService = ChatApiClient.getClient(false).create(ChatApiInterface.class);
        Call<ResponseBody> call;
        // Unsent handlers go with the request only when there are any, through the overload that
        // takes them.
        if (handlers.length() > 0) {
            call = apiService.getChatHistory(authorization, questionId, roomId, Integer.toString(start),
                    Integer.toString(count), handlers);
        } else {
            call = apiService.getChatHistory(authorization, questionId, roomId, Integer.toString(start), Integer.toString(count));
        }
        try {
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Both states are set to pending as soon as a response arrives, and back to
                    // ready once the list is built.
                    changeState("states:messages:updateOne", "pending");
                    changeState("states:files:updateOne", "pending");
                    Utility.hideProgressBar(loadingLayout, messagesRecyclerView);
                    Log.d(TAG, "onResponse: " + response);
                    ResponseBody responseBody = response.body();

                    if (responseBody != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody.string());
                            if (jsonObject.has("status")) {
                                String responseStatus = jsonObject.getString("status");
                                List<ChatMessage> chatMessages = new ArrayList<>();
                                List<String> sentHandlers = new ArrayList<>();
                                // Status 1 builds the list. Status 11 is treated as an empty
                                // history and shows the not-found text. Any other status shows the
                                // server message and finishes the screen when the dialog closes.
                                if (responseStatus.equals("1")) {
                                    if (jsonObject.has("result")) {
                                        JSONObject resultObject = jsonObject.getJSONObject("result");
                                        if (resultObject.has("messages")) {
                                            JSONArray messagesArray = resultObject.getJSONArray("messages");
                                            for (int i = 0; i < messagesArray.length(); i++) {
                                                JSONObject messageObject = messagesArray.getJSONObject(i);
                                                ChatMessage chatMessage = new Gson().fromJson(String.valueOf(messageObject), ChatMessage.class);
                                                // History gives room as a plain id, which is wrapped
                                                // in a ChatRoom so getRoomObject().getId() works as
                                                // it does for socket messages.
                                                if (messageObject.has("room")) {
                                                    ChatRoom room = new ChatRoom();
                                                    room.setId(messageObject.getString("room"));
                                                    chatMessage.setRoomObject(room);
                                                }
                                                chatMessages.add(chatMessage);
                                            }
                                        }
                                        if (resultObject.has("handlers")) {
                                            // getString returns the text null for a JSON null,
                                            // which means no handlers were confirmed.
                                            if (!resultObject.getString("handlers").equals("null")) {
                                                JSONArray handlersArray = resultObject.getJSONArray("handlers");
                                                for (int i = 0; i < handlersArray.length(); i++) {
                                                    sentHandlers.add(handlersArray.getString(i));
                                                }
                                            }
                                        }
                                        // setValues runs before the receivers are registered, so the
                                        // adapter is in place before the first messages:new arrives.
                                        setValues(chatMessages);
                                        if (!executeInCap) {
                                            handleSocketEvents();
                                        }
                                        changeState("states:messages:updateOne", "ready");
                                        changeState("states:files:updateOne", "ready");
                                        // Confirmed handlers leave the queue, and the remaining
                                        // entries are sent again.
                                        removeSentMessagesFromQueue(sentHandlers);
                                    }
                                } else if (responseStatus.equals("11")) {
                                    notFoundText.setVisibility(View.VISIBLE);
                                    setValues(chatMessages);
                                    if (!executeInCap) {
                                        handleSocketEvents();
                                    }
                                    changeState("states:messages:updateOne", "ready");
                                    changeState("states:files:updateOne", "ready");
                                    // With no history nothing can be confirmed, so every queued
                                    // entry is sent again.
                                    sendMessagesInQueue();
                                } else {
                                    if (jsonObject.has("message")) {
                                        new ErrorCustomDialogClass(ChatMessagesActivity.this, jsonObject.getString("message"),
                                                () -> finish()).show();
                                    }
                                }
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                            Log.d(TAG, "onResponse: exception is " + e.getMessage());
                        }
                    } else {
                        // A null body, as for a non-2xx response, shows an error that closes the
                        // screen.
                        new ErrorCustomDialogClass(ChatMessagesActivity.this, getString(R.string.server_inaccessible),
                                () -> finish()).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Utility.hideProgressBar(loadingLayout, messagesRecyclerView);
                    new ErrorCustomDialogClass(ChatMessagesActivity.this, getString(R.string.server_inaccessible),
                            () -> finish()).show();
                    t.printStackTrace();
                    Log.e(TAG, "onFailure: " + t.getMessage());

                }
            });
        } catch (Exception e) {
            Utility.hideProgressBar(loadingLayout, messagesRecyclerView);
            new ErrorCustomDialogClass(ChatMessagesActivity.this, getString(R.string.server_inaccessible),
                    this::finish).show();

            e.printStackTrace();
        }
    }

    private void loadMoreChat(String authorization, String questionId, String roomId, int start, int count) {
        // A null row at the end, which is the top on screen, serves as the loading row;
        // mapMessageList skips it.
        messages.add(null);
        adapter.notifyItemInserted(messages.size() - 1);
        ChatApiInterface apiService = ChatApiClient.getClient(false).create(ChatApiInterface.class);
        // Pages are requested without handlers; only a full history load reports the unsent queue.
        Call<ResponseBody> call = apiService.getChatHistory(authorization, questionId, roomId, Integer.toString(start), Integer.toString(count));
        try {
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.d(TAG, "onResponse: " + response);
                    ResponseBody responseBody = response.body();

                    if (responseBody != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody.string());
                            if (jsonObject.has("status")) {
                                String responseStatus = jsonObject.getString("status");
                                List<ChatMessage> chatMessages = new ArrayList<>();
                                if (responseStatus.equals("1")) {
                                    if (jsonObject.has("result")) {
                                        JSONObject resultObject = jsonObject.getJSONObject("result");
                                        if (resultObject.has("messages")) {
                                            JSONArray messagesArray = resultObject.getJSONArray("messages");
                                            for (int i = 0; i < messagesArray.length(); i++) {
                                                JSONObject messageObject = messagesArray.getJSONObject(i);
                                                ChatMessage chatMessage = new Gson().fromJson(String.valueOf(messageObject), ChatMessage.class);
                                                if (messageObject.has("room")) {
                                                    ChatRoom room = new ChatRoom();
                                                    room.setId(messageObject.getString("room"));
                                                    chatMessage.setRoomObject(room);
                                                }
                                                chatMessages.add(chatMessage);
                                            }
                                        }

                                        //Remove loading item
                                        new Handler().postDelayed(() -> {
                                            // This runs on the main thread, since Retrofit
                                            // delivers Android callbacks there, and the 1000 ms
                                            // delay keeps the loading row up for at least a
                                            // second. The older messages are appended once the
                                            // null row is gone; a history reloaded meanwhile has
                                            // no null row and takes nothing of this page.
                                            if (!messages.remove(null)) {
                                                isLoading = false;
                                                return;
                                            }
                                            messages.addAll(chatMessages);
                                            isLoading = false;
                                            adapter.notifyDataSetChanged();
                                            mapMessageList();
                                        }, 1000);
                                    }
                                } else if (responseStatus.equals("11")) {
                                    // Here 11 means there are no older messages: maxPages 0 ends
                                    // paging, and isLoading stays true.
                                    maxPages = 0;
                                    //Remove loading item
                                    new Handler().postDelayed(() -> {
                                        // Removes the loading row after the same 1000 ms delay,
                                        // unless a reload has already cleared it.
                                        if (!messages.remove(null)) return;
                                        adapter.notifyDataSetChanged();
                                        mapMessageList();
                                    }, 1000);

                                } else {
                                    if (jsonObject.has("message")) {
                                        toastClass.toastFunction(jsonObject.getString("message"), false);
                                    }
                                }
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                            Log.d(TAG, "onResponse: " + e.getMessage());
                        }
                    } else {
                        toastClass.toastFunction(getString(R.string.server_inaccessible), false);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    toastClass.toastFunction(getString(R.string.server_inaccessible), false);
                    t.printStackTrace();
                    Log.e(TAG, "onFailure: " + t.getMessage());

                }
            });
        } catch (Exception e) {
            toastClass.toastFunction(getString(R.string.server_inaccessible), false);
            e.printStackTrace();
        }
    }

    private void downloadFile(String type, String url, String fileName, int position,
                              String messageHandler) {
        ChatApiInterface downloadService = ChatApiClient.getClient(true).
                create(ChatApiInterface.class);

        // getClient(true) gives the client used for downloads, and the url is already complete.
        Call<ResponseBody> call = downloadService.downloadFileByUrl(url);
        try {
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.d(TAG, "onResponse: " + response.toString());
                    if (response.isSuccessful()) {
                        Log.d(TAG, "server contacted and has file");

                        // The body is written off the main thread, and images are then shrunk in
                        // place.
                        Executors.newSingleThreadExecutor().execute(() -> {
                            boolean writtenToDisk = writeResponseBodyToDisk(type, response.body(), fileName);
                            if (type.equals("image")) {
                                File imagesDir = new File(getExternalFilesDir(null), "Draverio_DoctorApp/images/");
                                Utility.reduceImageSize(new File(imagesDir, fileName), 40);
                            }
                            int currentPos;
                            // The row is found again by handler, because messages may have moved
                            // it during the download; the original position is the fallback.
                            if (messagesHandlerToPositionMap.get(messageHandler) != null) {
                                currentPos = messagesHandlerToPositionMap.get(messageHandler);
                            } else {
                                currentPos = position;
                            }
                            runOnUiThread(() -> adapter.notifyItemChanged(currentPos));

                            Log.d(TAG, "file download was a success? " + writtenToDisk);
                        });

                    } else {
                        Log.d(TAG, "server contact failed");
                        toastClass.toastFunction("فایل مورد نظر یافت نشد!", false);
                        // A non-2xx answer shows a not-found toast and redraws the row at its
                        // original position.
                        adapter.notifyItemChanged(position);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d(TAG, "onFailure: " + t.getMessage());
                    adapter.notifyItemChanged(position);
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "downloadFile: " + e.getMessage());
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * The parts go to apiService.sendFile in this order. certificateBody is the certificate part
     * and carries the authorization, questionIdBody is the question_id part and carries id
     * (callers pass questionId), handlerBody is the handler part and carries the handler, and
     * senderIdBody is the sender_id part and carries the session user's id.
     */
    private void sendFile(String authorization, String id, String handler, File file) {
        RequestBody certificateBody = RequestBody.create(
                MediaType.parse("multipart/form-data"), authorization);
        RequestBody questionIdBody = RequestBody.create(
                MediaType.parse("multipart/form-data"), id);
        RequestBody handlerBody = RequestBody.create(
                MediaType.parse("multipart/form-data"), handler);
        RequestBody senderIdBody = RequestBody.create(
                MediaType.parse("multipart/form-data"), sessionManager.getUser().getId());

        // The progress and result callbacks look the row up by handler each time, since its index
        // can shift during the upload; a row that is no longer in the map is skipped.
        ProgressRequestBody fileBody = new ProgressRequestBody(file, "multipart/form-data",
                new ProgressRequestBody.UploadCallbacks() {
                    @Override
                    public void onProgressUpdate(int percentage) {
                        Log.d(TAG, "onProgressUpdate: " + percentage);
                        if (messagesHandlerToPositionMap.get(handler) != null) {
                            int position = messagesHandlerToPositionMap.get(handler);
                            messages.get(position).setUploadProgress(percentage);
                            adapter.notifyItemChanged(position);
                        }
                    }

                    @Override
                    public void onError() {
                        toastClass.toastFunction("خطا در ارسال فایل، لطفا مجددا تلاش کنید!", false);
                        if (messagesHandlerToPositionMap.get(handler) != null) {
                            int position = messagesHandlerToPositionMap.get(handler);
                            messages.get(position).setSuccessfullySent(false);
                            adapter.notifyItemChanged(position);
                        }
                    }

                    @Override
                    public void onFinish() {
                        Log.d(TAG, "onFinish: upload is finished!");
                        if (messagesHandlerToPositionMap.get(handler) != null) {
                            int position = messagesHandlerToPositionMap.get(handler);
                            messages.get(position).setSuccessfullySent(true);
                            adapter.notifyItemChanged(position);
                        }
                    }
                });
        // The file goes in the form field named file, under its local name.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
        ChatApiInterface apiService = ChatApiClient.getClient(false).create(ChatApiInterface.class);
        Call<ChatCustomResponse<SendFileResult>> call = apiService.sendFile(
                certificateBody,
                questionIdBody,
                handlerBody,
                part,
                senderIdBody
        );
        try {
            call.enqueue(new Callback<ChatCustomResponse<SendFileResult>>() {
                @Override
                public void onResponse(Call<ChatCustomResponse<SendFileResult>> call, Response<ChatCustomResponse<SendFileResult>> response) {
                    Utility.hideProgressBar(loadingLayout, messagesRecyclerView);
                    ChatCustomResponse responseBody = response.body();
                    // For a non-2xx answer or an empty body, the queue entry is dropped and the
                    // row is marked as failed.
                    if (!response.isSuccessful() || responseBody == null) {
                        removeMessageFromQueue(handler);
                        if (messagesHandlerToPositionMap.get(handler) != null) {
                            int position = messagesHandlerToPositionMap.get(handler);
                            messages.get(position).setSuccessfullySent(false);
                            adapter.notifyItemChanged(position);
                        }
                    } else {
                        // Status 1 marks the row as sent. Other statuses mark it as failed but
                        // keep the queue entry, so the next history load sends it again unless the
                        // server lists its handler.
                        if (responseBody.getStatus().equals("1")) {
                            if (messagesHandlerToPositionMap.get(handler) != null) {
                                int position = messagesHandlerToPositionMap.get(handler);
                                messages.get(position).setSuccessfullySent(true);
                                adapter.notifyItemChanged(position);
                            }
                        } else {
                            if (messagesHandlerToPositionMap.get(handler) != null) {
                                int position = messagesHandlerToPositionMap.get(handler);
                                messages.get(position).setSuccessfullySent(false);
                                adapter.notifyItemChanged(position);
                            }
                        }
                        Log.d(TAG, "onResponse: status is " + responseBody.getStatus());
                        Log.d(TAG, "onResponse: message is " + responseBody.getMessage());
                        Log.d(TAG, "onResponse: result is " + responseBody.getResult());
                    }
                }

                @Override
                public void onFailure(Call<ChatCustomResponse<SendFileResult>> call, Throwable t) {
                    Utility.hideProgressBar(loadingLayout, messagesRecyclerView);

                    Log.d(TAG, "onFailure: message = " + t.getMessage());
                    Log.d(TAG, "onFailure: cause = " + t.getCause());

                    // A network failure marks the row as failed and keeps its queue entry.
                    if (messagesHandlerToPositionMap.get(handler) != null) {
                        int position = messagesHandlerToPositionMap.get(handler);
                        messages.get(position).setSuccessfullySent(false);
                        adapter.notifyItemChanged(position);
                    }
                }
            });
        } catch (Exception e) {
            Utility.hideProgressBar(loadingLayout, messagesRecyclerView);
            Log.d(TAG, "sendFile: " + e.getMessage());
            if (messagesHandlerToPositionMap.get(handler) != null) {
                int position = messagesHandlerToPositionMap.get(handler);
                messages.get(position).setSuccessfullySent(false);
                adapter.notifyItemChanged(position);
            }
            e.printStackTrace();
        }
    }

    private void getConnectionInfo(String authorization, boolean executeInCap) {
        // Only the visible first load from a notification (executeInCap true) stops offline with a
        // retry dialog and shows progress; quiet calls from reconnects and network events go
        // straight to the request.
        if (!Utility.isNetworkConnected(ChatMessagesActivity.this) && executeInCap) {
            new TryAgainCustomDialogClass(ChatMessagesActivity.this, getResources().getString(R.string.error_connection_tryAgain_text),
                    () -> getConnectionInfo(authorization, true)).show();
            return;
        }
        if (executeInCap) {
            runOnUiThread(() -> Utility.showProgressBar(loadingLayout, messagesRecyclerView));
        }
        ChatApiInterface apiService = ChatApiClient.getClient(false).create(ChatApiInterface.class);
        Call<ChatCustomResponse<ChatConnectionInfo>> call = apiService.getConnectionInfo(authorization);
        try {
            call.enqueue(new Callback<ChatCustomResponse<ChatConnectionInfo>>() {
                @Override
                public void onResponse(Call<ChatCustomResponse<ChatConnectionInfo>> call, Response<ChatCustomResponse<ChatConnectionInfo>> response) {
                    Utility.hideProgressBar(loadingLayout, messagesRecyclerView);
                    Log.d(TAG, "onResponse: " + response);
                    ChatCustomResponse<ChatConnectionInfo> responseBody = response.body();

                    if (responseBody != null) {
                        if (responseBody.getStatus().equals("1")) {
                            // Connection info and user information are kept in ChatMainActivity's
                            // static fields, and the chat user id is saved in the session, where
                            // createSendingFileItem and createSendingTextMessageItem read it as
                            // the owner of local rows.
                            ChatMainActivity.connectionInfo = responseBody.getResult();
                            ChatMainActivity.userInformation = responseBody.getUserInformation();
                            if (ChatMainActivity.userInformation != null && ChatMainActivity.connectionInfo != null) {
                                sessionManager.setChatUserId(ChatMainActivity.userInformation.getId());
                                connectToSocket(ChatMainActivity.connectionInfo);
                            } else {
                                if (executeInCap) {
                                    new ErrorCustomDialogClass(ChatMessagesActivity.this, getString(R.string.server_inaccessible),
                                            () -> finish()).show();
                                }
                            }
                        } else {
                            // A status other than 1 only shows the server message, and no
                            // connection is made.
                            toastClass.toastFunction(responseBody.getMessage(), false);
                        }
                    } else {
                        toastClass.toastFunction(getString(R.string.server_inaccessible), false);
                    }
                }

                @Override
                public void onFailure(Call<ChatCustomResponse<ChatConnectionInfo>> call, Throwable t) {
                    t.printStackTrace();
                    toastClass.toastFunction(getString(R.string.server_inaccessible), false);
                    Utility.hideProgressBar(loadingLayout, messagesRecyclerView);
                    Log.e(TAG, "onFailure: " + t.getMessage());

                }
            });
        } catch (Exception e) {
            Utility.hideProgressBar(loadingLayout, messagesRecyclerView);
            e.printStackTrace();
        }
    }

    private void endChat(String authorization, String chatQuestionId) {
        if (!Utility.isNetworkConnected(ChatMessagesActivity.this)) {
            new TryAgainCustomDialogClass(ChatMessagesActivity.this, getResources().getString(R.string.error_connection_tryAgain_text),
                    () -> endChat(authorization, chatQuestionId)).show();
            return;
        }
        runOnUiThread(() -> Utility.showProgressBar(loadingLayout, messagesRecyclerView));
        ChatApiInterface apiService = ChatApiClient.getClient(false).create(ChatApiInterface.class);
        // chatQuestionId comes back from the exit dialog.
        Call<ResponseBody> call = apiService.endChat(authorization, chatQuestionId);
        try {
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Utility.hideProgressBar(loadingLayout, messagesRecyclerView);
                    Log.d(TAG, "onResponse: " + response);
                    ResponseBody responseBody = response.body();
                    String responseBodyString = null;
                    try {
                        responseBodyString = Objects.requireNonNull(responseBody).string();
                        Log.d(TAG, "onResponse: responseBody ::: " + responseBodyString);
                        JSONObject jsonObject = new JSONObject(responseBodyString);
                        if (jsonObject.has("status")) {
                            // Success hides the input bar and the end button; chatType is left as
                            // it was.
                            if (jsonObject.getString("status").equals("1")) {
                                bottomLayout.setVisibility(View.GONE);
                                btnEndChat.setVisibility(View.GONE);
                            } else {
                                //show error
                                toastClass.toastFunction(jsonObject.getString("message"), false);

                            }
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                    toastClass.toastFunction(getString(R.string.server_inaccessible), false);
                    Utility.hideProgressBar(loadingLayout, messagesRecyclerView);
                    Log.e(TAG, "onFailure: " + t.getMessage());

                }
            });
        } catch (Exception e) {
            Utility.hideProgressBar(loadingLayout, messagesRecyclerView);
            e.printStackTrace();
        }
    }
}
