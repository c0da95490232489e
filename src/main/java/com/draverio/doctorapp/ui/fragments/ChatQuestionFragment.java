/*
 * Lists the user's chat questions, either the open ones or the closed ones as chosen by the "type"
 * argument, and keeps that list current from socket events. Building the view first asks the
 * server for the rooms to join and emits a join for each room, then asks for the first page of the
 * chosen kind, fills the RecyclerView and only then attaches the socket handlers. Scrolling to the
 * last row fetches further pages behind a null loading row, and pull to refresh starts again from
 * page one. Every change to questionsList must be followed by mapChatList, because the socket
 * handlers find a room's row through roomIdToPositionMap.
 */
package com.draverio.doctorapp.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.nkzawa.emitter.Emitter;
import com.google.gson.Gson;
import com.draverio.doctorapp.R;
import com.draverio.doctorapp.adapters.ChatQuestionsListAdapter;
import com.draverio.doctorapp.helper.GlobalClass;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.helper.Statics;
import com.draverio.doctorapp.helper.ToastClass;
import com.draverio.doctorapp.helper.Utility;
import com.draverio.doctorapp.models.ChatMerva.ChatJoinRoom;
import com.draverio.doctorapp.models.ChatMerva.ChatMessage;
import com.draverio.doctorapp.models.ChatMerva.ChatQuestion;
import com.draverio.doctorapp.models.ChatMerva.ChatRoom;
import com.draverio.doctorapp.parsers.GetQuestionParser;
import com.draverio.doctorapp.rest.ChatApiClient;
import com.draverio.doctorapp.rest.ChatApiInterface;
import com.draverio.doctorapp.ui.activities.ChatMainActivity;
import com.draverio.doctorapp.ui.activities.ChatMessagesActivity;
import com.draverio.doctorapp.ui.customDialogs.ErrorCustomDialogClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The network callbacks, the delayed page updates and the socket handlers (through runOnUiThread)
 * all touch the list on the main thread, so the fields below are read and written from one thread.
 */
public class ChatQuestionFragment extends Fragment {

    private static final String TAG = ChatQuestionFragment.class.getSimpleName();

    private View rootView;
    private ChatQuestionsListAdapter adapter;
    private RecyclerView chatsRecyclerView;
    private TextView notFoundText;
    private RelativeLayout loadingLayout;

    private Activity activity;
    private SessionManager sessionManager;
    private GlobalClass globalClass;
    private ToastClass toastClass;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The rows the adapter shows; a null element is the loading row added by loadMoreQuestions. A
     * refresh, the closed reload and moving a room to the top each put a new list object here
     * rather than clearing the old one.
     */
    private ArrayList<ChatQuestion> questionsList;
    /**
     * Holds "active" or "closed" from the arguments, which picks the list fetched after the join
     * step, the empty text and which socket handlers act; with no arguments it stays the empty
     * string and no list follows the join step.
     */
    private String type = "";

    /**
     * Maps a room id to its row index in questionsList. mapChatList rebuilds it from scratch, so
     * it is stale between any edit of the list and the next mapChatList call.
     */
    private HashMap<String, Integer> roomIdToPositionMap = new HashMap<>();

    /**
     * The last page asked for; the first load uses page 1 and the scroll listener increments it
     * before each further request.
     */
    private int page = 1;
    /**
     * Upper bound for page in the scroll check. It starts unbounded and drops to 0 to end paging
     * when a page comes back empty, when fewer than 10 rows are loaded or when a further page
     * fails; for example, after page 3 returns no rows, page < maxPages is false from then on.
     */
    private int maxPages = Integer.MAX_VALUE;
    /**
     * True from the moment a further page is requested until its rows are applied, so scroll
     * callbacks in between start no second request.
     */
    private boolean isLoading = false;
    /**
     * Each flag records that the handler of one socket event is attached. handleSocketEvents runs
     * after every successful list load, and these flags keep it to one handler per event per view;
     * onDestroyView resets them.
     */
    private boolean isListeningToMessagesNew = false;
    private boolean isListeningToRoomsNew = false;
    private boolean isListeningToRoomsArchive = false;
    private boolean isListeningToRooms_C_Unread = false;

    /**
     * Room ids whose question went to the top because a message arrived for a room not yet listed.
     * A later active page skips such a room once and drops its id from here.
     */
    private List<String> addedRoomIds = new ArrayList<>();
    /**
     * The handler attached for each event name, one entry per event, kept so onDestroyView can
     * take exactly these handlers off the shared socket.
     */
    private final HashMap<String, Emitter.Listener> socketListeners = new HashMap<>();

    public ChatQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments are read in onCreate, where their "type" entry picks the list.
     */
    public static ChatQuestionFragment newInstance(Bundle args) {
        ChatQuestionFragment fragment = new ChatQuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs after the fragment is attached, so requireActivity succeeds here; the
        // activity is kept for the adapter, dialogs, toasts and runOnUiThread.
        activity = requireActivity();
        sessionManager = new SessionManager(activity);
        // The cast needs the application object to be a GlobalClass; its medium typeface is used
        // in setFonts.
        globalClass = (GlobalClass) activity.getApplication();
        toastClass = new ToastClass(activity);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments type keeps its empty string, which matches neither "active" nor
            // "closed".
            type = bundle.getString("type");
        }
    }

    /**
     * The static socket outlives this view: its handlers come off here, and the next view attaches
     * them again once its list is loaded.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each call passes the same listener object that listenTo attached, so only this view's
        // handlers come off these events.
        if (ChatMainActivity.mSocket != null) {
            for (Map.Entry<String, Emitter.Listener> entry : socketListeners.entrySet()) {
                ChatMainActivity.mSocket.off(entry.getKey(), entry.getValue());
            }
        }
        // Cleared along with the flags so that handleSocketEvents on the next view attaches new
        // handlers bound to that view's state.
        socketListeners.clear();
        isListeningToMessagesNew = false;
        isListeningToRoomsNew = false;
        isListeningToRoomsArchive = false;
        isListeningToRooms_C_Unread = false;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat_question, container, false);
        // Paging is reset for every new view, since a fragment kept on the back stack gets a new
        // view while its fields keep their old values; isLoading is not reset here.
        page = 1;
        maxPages = Integer.MAX_VALUE;

        // initialElements must run first, because the next three calls and getQuestions use the
        // views it looks up.
        initialElements();
        setFonts();
        setNotFoundText();
        setActionListener();

        questionsList = new ArrayList<>();
        // The first request is always "join_room", whatever the type; its response joins the rooms
        // and then requests page 1 of the type's list. Both flags are false, so the progress bar
        // shows. questionsList must exist before this, because the response appends to it.
        getQuestions(sessionManager.getCertificate(), 1, "join_room", false, false);

        return rootView;
    }

    private void initialElements() {
        chatsRecyclerView = rootView.findViewById(R.id.chats_recyclerview);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
        notFoundText = rootView.findViewById(R.id.not_found_text);

        swipeRefreshLayout = rootView.findViewById(R.id.root);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary);
    }

    private void setFonts() {
        notFoundText.setTypeface(globalClass.getTypefaceMedium());
    }

    private void setNotFoundText() {
        // Any type other than "active", the empty string included, gets the second text.
        if (type.equals("active")) {
            notFoundText.setText("شما مشاوره آنلاین فعالی ندارید!");
        } else {
            notFoundText.setText("شما مشاوره آنلاین خاتمه یافته ای ندارید!");
        }
    }

    private void setActionListener() {
        // A refresh starts a new list, resets paging and asks for page 1 of the type directly,
        // skipping the join step. The handlers it reaches through the response are not attached
        // twice, because their flags are still set.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            questionsList = new ArrayList<>();
            page = 1;
            maxPages = Integer.MAX_VALUE;
            // Clearing isLoading lets paging run again, even after an earlier short first page
            // left it true.
            isLoading = false;
            // The old rows are hidden until the response of the new request is handled.
            chatsRecyclerView.setVisibility(View.GONE);

            getQuestions(sessionManager.getCertificate(), page, type, false, true);
        });
    }

    public void initialQuestionsRecyclerView(List<ChatQuestion> questionList) {
        // Called after each full list load, so each load builds a new adapter; tapping a row opens
        // that room's chat through startChatMessageActivity.
        adapter = new ChatQuestionsListAdapter(activity, (questionId, roomId, patientFullName, patientImageUrl, showBtnEndAt) ->
                startChatMessageActivity(questionId, roomId, patientFullName, patientImageUrl, showBtnEndAt));

        // A grid of one column, so the rows stack as in a vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 1, GridLayoutManager.VERTICAL, false);
        chatsRecyclerView.setLayoutManager(layoutManager);
        chatsRecyclerView.setFocusable(false);
        chatsRecyclerView.setNestedScrollingEnabled(true);

        // The fall down animation plays when the rows of the new adapter are first laid out.
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_fall_down);
        chatsRecyclerView.setLayoutAnimation(controller);

        adapter.submitList(questionList);

        chatsRecyclerView.setAdapter(adapter);
        chatsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                GridLayoutManager mLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

                // Paging starts only when the last row is fully visible, no page is loading and
                // page is below maxPages. Example: with 10 rows loaded, row 9 coming fully into
                // view moves page to 2 and requests it.
                if (!isLoading && mLayoutManager != null && mLayoutManager.findLastCompletelyVisibleItemPosition() == questionsList.size() - 1 && page < maxPages) {
                    page++;
                    isLoading = true;
                    // Fewer than 10 rows means the first page was not full, so no further page is
                    // asked for: maxPages becomes 0 and isLoading stays true until a refresh
                    // clears it.
                    if (questionsList.size() >= 10) {
                        loadMoreQuestions(sessionManager.getCertificate(), page, type);
                    } else {
                        maxPages = 0;
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    private void startChatMessageActivity(String questionId, String roomId, String patientFullName, String patientImageUrl, long showBtnEndAt) {
        // The extras carry the tapped row's question and room ids, the patient's name and image
        // and this fragment's type; showBtnEndAt goes under the key "created_at".
        Intent intent = new Intent(activity, ChatMessagesActivity.class);
        intent.putExtra("question_id", questionId);
        intent.putExtra("room_id", roomId);
        intent.putExtra("patient_full_name", patientFullName);
        intent.putExtra("type", type);
        intent.putExtra("patient_image_url", patientImageUrl);
        intent.putExtra("created_at", showBtnEndAt);
        startActivity(intent);
    }

    private void mapChatList() {
        // Rebuilds the map from scratch, so removed rooms drop out and shifted rows get their new
        // index. Example: after the first of rooms A, B, C is removed, B maps to 0 and C to 1. If
        // a room id appears twice, the later index wins.
        roomIdToPositionMap = new HashMap<>();
        for (int i = 0; i < questionsList.size(); i++) {
            ChatQuestion chatQuestion = questionsList.get(i);
            // A null entry is the loading row of a page still on its way.
            if (chatQuestion != null) roomIdToPositionMap.put(chatQuestion.getRoomId(), i);
        }
    }

    private void changeState(String event, String state) {
        // Emits event with the body {"state": state}; nothing is sent when the socket is null, and
        // a JSONException from put is only printed, with the event still sent.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "changeState: " + jsonObject.toString());

        if (ChatMainActivity.mSocket != null) {
            ChatMainActivity.mSocket.emit(event, jsonObject);
        }
    }

    private void getUnreadMessages(JSONObject jsonObject) {
        // The whole result object of a loaded active page is the payload of rooms:unreads, not
        // only its room ids; without a socket nothing is sent.
        Log.d(TAG, "getUnreadMessages: " + jsonObject.toString());

        if (ChatMainActivity.mSocket != null) {
            ChatMainActivity.mSocket.emit("rooms:unreads", jsonObject);
        }
    }

    private void listenTo(String event, Emitter.Listener listener) {
        // The handler is recorded before it is attached so onDestroyView can take it off. mSocket
        // is used without a null check here, so handleSocketEvents needs the socket to exist.
        socketListeners.put(event, listener);
        ChatMainActivity.mSocket.on(event, listener);
    }

    private void handleSocketEvents() {
        /*---------------------------------------------------*/
        /*-------------------- rooms:new --------------------*/
        if (!isListeningToRoomsNew) {
            // The flag is set before attaching, so the call after a later list load skips this
            // event.
            isListeningToRoomsNew = true;
            // Acts only in the active list. Arrays.toString of the socket arguments gives JSON
            // array text when each argument is a JSONObject, and element 0 is read as the room;
            // its question is then fetched and put at the top marked as a new room.
            listenTo("rooms:new", args -> activity.runOnUiThread(() -> {
                if (type.equals("active")) {
                    Log.d(TAG, "handleSocketEvents: rooms:new: " + Arrays.toString(args));

                    ChatRoom chatRoom = new Gson().fromJson(Arrays.toString(args), ChatRoom[].class)[0];
                    // A room without an id fetches nothing.
                    if (chatRoom.getId() != null) {
                        getNewQuestions(sessionManager.getCertificate(), chatRoom.getId(), false, true);
                    }
                }
            }));
        }

        /*------------------------------------------------------*/
        /*-------------------- rooms:archive --------------------*/
        if (!isListeningToRoomsArchive) {
            isListeningToRoomsArchive = true;
            listenTo("rooms:archive", args -> activity.runOnUiThread(() -> {
                Log.d(TAG, "handleSocketEvents: rooms:archive: " + Arrays.toString(args));

                String data = Arrays.toString(args);
                // roomId stays "" when the first argument has no "id" or is not JSON.
                String roomId = "";

                try {
                    JSONArray jsonArray = new JSONArray(data);
                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);

                    if (jsonObject.has("id")) {
                        roomId = jsonObject.getString("id");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // In the active list the archived room's row is removed and the map rebuilt; in
                // the closed list the whole list is fetched again from page 1.
                if (type.equals("active")) {
                    if (roomIdToPositionMap.get(roomId) != null) {
                        int i = roomIdToPositionMap.get(roomId);
                        // The index check guards against a map entry that points past the end of
                        // the list.
                        if (i < questionsList.size()) {
                            questionsList.remove(i);
                            adapter.notifyDataSetChanged();
                            mapChatList();
                        }

                        // Removing the last listed room shows the empty text.
                        if (questionsList.size() == 0) {
                            notFoundText.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (type.equals("closed")) {
                    // The reload passes isFromRoomArchive, which skips the progress bar and the
                    // handler setup, since the handlers are already attached. The page and
                    // maxPages fields are left as they were.
                    questionsList = new ArrayList<>();
                    getQuestions(sessionManager.getCertificate(), 1, "closed", true, false);
                }
            }));
        }

        /*----------------------------------------------------*/
        /*-------------------- messages:new --------------------*/
        if (type.equals("active") && !isListeningToMessagesNew) {
            // Attached only when the list is the active one.
            isListeningToMessagesNew = true;
            listenTo("messages:new", args -> activity.runOnUiThread(() -> {
                // The message is read with Gson from the first argument, then the "room" object of
                // the same JSON is parsed on its own and set as the message's room.
                ChatMessage chatMessage = new Gson().fromJson(Arrays.toString(args), ChatMessage[].class)[0];

                try {
                    JSONArray jsonArray = new JSONArray(Arrays.toString(args));
                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);

                    if (jsonObject.has("room")) {
                        ChatRoom room = new Gson().fromJson(String.valueOf(jsonObject.getJSONObject("room")), ChatRoom.class);
                        chatMessage.setRoomObject(room);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Nothing changes for the room the user has open in Statics.openedRoomId, or for a
                // message whose owner id is this user's chat id.
                if (!Statics.openedRoomId.equals(chatMessage.getRoomObject().getId())) {
                    // Check if sender is not doctor
                    if (!chatMessage.getOwner().getId().equals(sessionManager.getChatUserId())) {
                        // Check if room is available in questionsList
                        if (roomIdToPositionMap.get(chatMessage.getRoomObject().getId()) != null) {
                            // A room already listed gets the new-message mark and moves to the
                            // top; an unlisted one is fetched and inserted at the top with the
                            // mark.
                            int pos = roomIdToPositionMap.get(chatMessage.getRoomObject().getId());
                            questionsList.get(pos).setHasNewMessage(true);

                            adapter.notifyItemChanged(pos);

                            // move room to top
                            String id = questionsList.get(pos).getId();
                            // The moved row goes first, then every other row in order, null
                            // loading rows included; rows with the same question id as the moved
                            // one are left out. Example: rows A, B, C with a message for C become
                            // C, A, B.
                            ArrayList<ChatQuestion> newList = new ArrayList<>();
                            newList.add(questionsList.get(pos));
                            for (ChatQuestion chatQuestion : questionsList) {
                                if (chatQuestion == null || !chatQuestion.getId().equals(id)) {
                                    newList.add(chatQuestion);
                                }
                            }
                            // The new list becomes both the field and the adapter's list, and
                            // mapChatList re-indexes it; without that step the handlers would use
                            // the rows' old positions.
                            questionsList = newList;
                            adapter.submitList(newList);
                            mapChatList();
                        } else {
                            // add new room
                            getNewQuestions(sessionManager.getCertificate(), chatMessage.getRoomObject().getId(), true, false);
                        }
                    }
                }

                Log.d(TAG, "connectToSocket: messages:new: " + Arrays.toString(args));
                Log.d(TAG, "connectToSocket: object messages:new: " + chatMessage.toString());
            }));
        }

        /*---------------------------------------------------------*/
        /*-------------------- rooms-c:unread ----------------------*/
        if (!isListeningToRooms_C_Unread) {
            isListeningToRooms_C_Unread = true;
            listenTo("rooms-c:unread", args -> activity.runOnUiThread(() -> {
                Log.d(TAG, "handleSocketEvents: rooms-c:unread: " + Arrays.toString(args));

                String data = Arrays.toString(args);
                String roomId = "";
                // count defaults to 0, so a payload without "count" or one that fails to parse
                // marks nothing.
                int count = 0;

                try {
                    JSONArray jsonArray = new JSONArray(data);
                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);

                    if (jsonObject.has("room")) {
                        roomId = jsonObject.getString("room");
                    }

                    if (jsonObject.has("count")) {
                        count = jsonObject.getInt("count");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only a listed room with a positive count is marked; a count of 0 does not clear
                // a mark already set.
                if (roomIdToPositionMap.get(roomId) != null) {
                    if (count > 0) {
                        int pos = roomIdToPositionMap.get(roomId);
                        questionsList.get(pos).setHasNewMessage(true);

                        adapter.notifyItemChanged(pos);
                        mapChatList();
                    }
                }
            }));
        }
    }

    private void getQuestions(String certificate, int page, String query, boolean isFromRoomArchive, boolean isFromSwipeRefresh) {
        // The progress bar covers only the first load and the list step after it; a refresh has
        // its swipe spinner and the closed reload from rooms:archive shows neither.
        if (!isFromRoomArchive && !isFromSwipeRefresh) {
            Utility.showProgressBar(loadingLayout, chatsRecyclerView);
        }

        ChatApiInterface apiService = ChatApiClient.getClient(false).create(ChatApiInterface.class);
        // page is sent as text, and query chooses what the server returns: "join_room", "active"
        // or "closed".
        Call<ResponseBody> call = apiService.getQuestionsRaw(certificate, Integer.toString(page), query);
        try {
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    // The view this list was asked for is gone (its handlers are off): nothing to show
                    if (getView() == null)
                        return;
                    // Both states go to pending before the body is read and back to ready only
                    // after a status of "1"; another status, a parse error or a missing body
                    // leaves them pending.
                    changeState("states:messages:updateAll", "pending");
                    changeState("states:files:updateAll", "pending");
                    // The progress bar and the swipe spinner stop for every response, whatever its
                    // content.
                    Utility.hideProgressBar(loadingLayout, chatsRecyclerView);
                    swipeRefreshLayout.setRefreshing(false);

                    Log.d(TAG, "onResponse: " + response);

                    ResponseBody responseBody = response.body();
                    try {
                        if (responseBody != null) {
                            // body() is null for an unsuccessful HTTP response, which skips
                            // everything below; string() reads the body once.
                            JSONObject jsonObject = new JSONObject(responseBody.string());

                            if (jsonObject.has("status")) {
                                String status = jsonObject.getString("status");
                                // getString throws when "message" is missing, which ends in the
                                // catch below with no dialog shown.
                                String msg = jsonObject.getString("message");
                                if (status.equals("1")) {
                                    if (jsonObject.has("result")) {
                                        JSONObject resultJson = jsonObject.getJSONObject("result");
                                        // query, not type, picks the branch, so the join step and
                                        // the list steps share this callback.
                                        switch (query) {
                                            case "join_room":
                                                if (resultJson.has("join_room")) {
                                                    // Every joined room is announced with rooms:join and
                                                    // its roomId before the list is requested.
                                                    ChatJoinRoom[] chatJoinRooms = new Gson().fromJson(String.valueOf(resultJson.getJSONArray("join_room")), ChatJoinRoom[].class);
                                                    for (ChatJoinRoom chatJoinRoom : chatJoinRooms) {
                                                        JSONObject joinPayload = new JSONObject();
                                                        try {
                                                            joinPayload.put("roomId", chatJoinRoom.getRoomId());
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        if (ChatMainActivity.mSocket != null) {
                                                            ChatMainActivity.mSocket.emit("rooms:join", joinPayload);
                                                        }
                                                    }

                                                    // The list request reuses this call's page, which is
                                                    // 1 from onCreateView, and shows the progress bar
                                                    // again; when the result has no "join_room" key, no
                                                    // list is requested.
                                                    if (type.equals("active")) {
                                                        getQuestions(certificate, page, "active", false, false);
                                                    } else if (type.equals("closed")) {
                                                        getQuestions(certificate, page, "closed", false, false);
                                                    }
                                                }

                                                break;
                                            case "active":
                                                // Each item is parsed by GetQuestionParser and
                                                // appended after the rows already in questionsList,
                                                // which onCreateView, a refresh or the closed reload
                                                // has just replaced with an empty list.
                                                if (resultJson.has("open_questions")) {
                                                    JSONArray jsonArray = resultJson.getJSONArray("open_questions");
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject questionJson = (JSONObject) jsonArray.get(i);
                                                        ChatQuestion chatQuestion = new GetQuestionParser(questionJson).parseJsonObject();

                                                        questionsList.add(chatQuestion);
                                                    }

                                                    // The map is rebuilt before the adapter is built, so
                                                    // the handlers attached at the end of this response
                                                    // can find rows at once.
                                                    mapChatList();
                                                    if (questionsList.isEmpty()) {
                                                        notFoundText.setVisibility(View.VISIBLE);
                                                    } else {
                                                        notFoundText.setVisibility(View.GONE);

                                                        // Unread counts are asked for only when the active
                                                        // page has rows.
                                                        getUnreadMessages(resultJson);
                                                    }
                                                    // A new adapter is built even for an empty list, so
                                                    // the rows that socket events insert later have an
                                                    // adapter to go to.
                                                    initialQuestionsRecyclerView(questionsList);
                                                }
                                                break;
                                            case "closed":
                                                if (resultJson.has("closed_questions")) {
                                                    JSONArray jsonArray = resultJson.getJSONArray("closed_questions");
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject questionJson = (JSONObject) jsonArray.get(i);
                                                        ChatQuestion chatQuestion = new GetQuestionParser(questionJson).parseJsonObject();

                                                        questionsList.add(chatQuestion);
                                                    }

                                                    mapChatList();
                                                    if (questionsList.isEmpty()) {
                                                        notFoundText.setVisibility(View.VISIBLE);
                                                    } else {
                                                        notFoundText.setVisibility(View.GONE);
                                                    }
                                                    // The closed list asks for no unread counts.
                                                    initialQuestionsRecyclerView(questionsList);
                                                }
                                                break;
                                        }
                                    }
                                    // Socket events need the list and its adapter, so the handlers
                                    // come with the list, not with the joined rooms.
                                    if (!isFromRoomArchive && !query.equals("join_room")) {
                                        handleSocketEvents();
                                    }
                                    // ready follows the handler setup, so events reaching this
                                    // view after it find the list and adapter in place.
                                    changeState("states:messages:updateAll", "ready");
                                    changeState("states:files:updateAll", "ready");
                                } else {
                                    // Any status other than "1" shows the server's message in a
                                    // dialog.
                                    new ErrorCustomDialogClass(activity, msg).show();
                                }
                            }
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        Log.d(TAG, "onResponse: exception is " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    // A failed request stops both loaders and keeps the rows already shown; after
                    // a failed join step no list request follows.
                    Utility.hideProgressBar(loadingLayout, chatsRecyclerView);
                    swipeRefreshLayout.setRefreshing(false);
                    Log.e(TAG, "onFailure: " + t.getMessage());
                    t.printStackTrace();
                }
            });
        } catch (Exception e) {
            // enqueue itself throwing is handled like a failure.
            Utility.hideProgressBar(loadingLayout, chatsRecyclerView);
            swipeRefreshLayout.setRefreshing(false);
            e.printStackTrace();
        }
    }

    private void getNewQuestions(String certificate, String roomId, boolean isFromMessage, boolean isFromRoomNew) {
        // Fetches the single question of roomId and puts it at the top of the list. isFromMessage
        // marks it as having a new message and records its room in addedRoomIds; isFromRoomNew
        // marks it as a new room.
        ChatApiInterface apiService = ChatApiClient.getClient(false).create(ChatApiInterface.class);
        Call<ResponseBody> call = apiService.getNewQuestions(certificate, roomId);

        try {
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    Log.d(TAG, "onResponse: " + response);
                    // Only successful HTTP responses are read; other responses and failures change
                    // nothing.
                    if (response.isSuccessful()) {
                        ResponseBody responseBody = response.body();
                        try {
                            String data = responseBody.string();
                            Log.d(TAG, "onResponse: " + data);

                            JSONObject jsonObject = new JSONObject(data);
                            // msg stays empty when the body has no "message", so the error dialog
                            // below then shows empty text.
                            String msg = "";

                            if (jsonObject.has("message")) {
                                msg = jsonObject.getString("message");
                            }

                            if (jsonObject.has("status")) {
                                String status = jsonObject.getString("status");
                                if (status.equals("1")) {
                                    if (jsonObject.has("result")) {
                                        JSONObject resultJson = jsonObject.getJSONObject("result");

                                        // The row goes in at index 0, so every other row shifts
                                        // down by one and mapChatList must re-index them. The
                                        // adapter must already exist, which holds once a list load
                                        // has built it before attaching the handlers that call
                                        // this.
                                        ChatQuestion chatQuestion = new GetQuestionParser(resultJson).parseJsonObject();
                                        if (isFromMessage) {
                                            chatQuestion.setHasNewMessage(true);
                                            addedRoomIds.add(chatQuestion.getRoomId());
                                        } else if (isFromRoomNew) {
                                            chatQuestion.setNewRoom(true);
                                        }

                                        questionsList.add(0, chatQuestion);
                                        adapter.notifyItemInserted(0);
                                        mapChatList();

                                        // The first row after an empty list hides the empty text.
                                        if (notFoundText.getVisibility() == View.VISIBLE) {
                                            notFoundText.setVisibility(View.GONE);
                                        }
                                    }
                                } else {
                                    new ErrorCustomDialogClass(activity, msg).show();
                                }
                            }
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                            Log.d(TAG, "onResponse: exeption is " + e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    Log.e(TAG, "onFailure: " + t.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "getNewQuestions: " + e.getMessage());
        }
    }

    private void loadMoreQuestions(String certificate, int page, String query) {
        // A null row is appended as the loading row; the response removes it after a one second
        // delay, or stopLoadingMore removes it on an error.
        questionsList.add(null);
        adapter.notifyItemInserted(questionsList.size() - 1);

        ChatApiInterface apiService = ChatApiClient.getClient(false).create(ChatApiInterface.class);
        // page was already incremented by the scroll listener before this call.
        Call<ResponseBody> call = apiService.getQuestionsRaw(certificate, Integer.toString(page), query);

        try {
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    Utility.hideProgressBar(loadingLayout, chatsRecyclerView);
                    Log.d(TAG, "onResponse: " + response);

                    ResponseBody responseBody = response.body();
                    try {
                        if (responseBody != null) {
                            JSONObject jsonObject = new JSONObject(responseBody.string());

                            String msg;
                            if (jsonObject.has("status")) {
                                String status = jsonObject.getString("status");
                                msg = jsonObject.getString("message");
                                if (status.equals("1")) {
                                    if (jsonObject.has("result")) {
                                        JSONObject resultJson = jsonObject.getJSONObject("result");
                                        switch (query) {
                                            case "active":
                                                if (resultJson.has("open_questions")) {
                                                    JSONArray jsonArray = resultJson.getJSONArray("open_questions");
                                                    Log.d(TAG, "onResponse: open_question_size: " + jsonArray.length());
                                                    List<ChatQuestion> chatQuestions = new ArrayList<>();
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject questionJson = (JSONObject) jsonArray.get(i);
                                                        ChatQuestion chatQuestion = new GetQuestionParser(questionJson).parseJsonObject();

                                                        chatQuestions.add(chatQuestion);
                                                    }

                                                    // An empty page ends paging at once by setting
                                                    // maxPages to 0, while the loading row goes a second
                                                    // later.
                                                    if (chatQuestions.isEmpty()) {
                                                        maxPages = 0;

                                                        //Remove loading item
                                                        new Handler().postDelayed(() -> {
                                                            // A list refreshed meanwhile has no loading row and takes nothing of this page.
                                                            if (!questionsList.remove(null)) return;
                                                            // isLoading is cleared only after the loading row is
                                                            // gone; with maxPages at 0, later scrolls start no
                                                            // request anyway.
                                                            adapter.notifyDataSetChanged();
                                                            isLoading = false;
                                                            mapChatList();
                                                        }, 1000);
                                                    } else {
                                                        //Remove loading item
                                                        new Handler().postDelayed(() -> {
                                                            // remove(null) takes out the first null, which is
                                                            // the loading row; when it finds none, the rows of
                                                            // this page are dropped.
                                                            if (!questionsList.remove(null)) return;

                                                            // skip rooms that were already added from new messages
                                                            for (ChatQuestion chatQuestion : chatQuestions) {
                                                                // Rows already put at the top from a message are not
                                                                // added again, and their id leaves addedRoomIds
                                                                // after its one match; the break right after that
                                                                // remove stops the loop over the list it has just
                                                                // changed. Example: with addedRoomIds [r2] and page
                                                                // rows r1, r2, r3, only r1 and r3 are appended and
                                                                // addedRoomIds ends empty.
                                                                boolean isRoomInRooms = false;
                                                                for (String addedRoomId : addedRoomIds) {
                                                                    if (chatQuestion.getRoomId().equals(addedRoomId)) {
                                                                        addedRoomIds.remove(chatQuestion.getRoomId());
                                                                        isRoomInRooms = true;
                                                                        break;
                                                                    }
                                                                }

                                                                if (!isRoomInRooms) {
                                                                    questionsList.add(chatQuestion);
                                                                }
                                                            }

                                                            adapter.notifyDataSetChanged();
                                                            isLoading = false;
                                                            mapChatList();
                                                        }, 1000);
                                                    }
                                                    // Unread counts are requested at once, a second
                                                    // before the page's rows are added; a rooms-c:unread
                                                    // event for a room not yet in the map is ignored.
                                                    getUnreadMessages(resultJson);
                                                }
                                                break;
                                            // Closed pages are appended as they come, with no
                                            // addedRoomIds check and no unread request.
                                            case "closed":
                                                if (resultJson.has("closed_questions")) {
                                                    JSONArray jsonArray = resultJson.getJSONArray("closed_questions");
                                                    List<ChatQuestion> chatQuestions = new ArrayList<>();
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject questionJson = (JSONObject) jsonArray.get(i);
                                                        ChatQuestion chatQuestion = new GetQuestionParser(questionJson).parseJsonObject();

                                                        chatQuestions.add(chatQuestion);
                                                    }

                                                    if (chatQuestions.isEmpty()) {
                                                        maxPages = 0;

                                                        //Remove loading item
                                                        new Handler().postDelayed(() -> {
                                                            if (!questionsList.remove(null)) return;
                                                            adapter.notifyDataSetChanged();
                                                            isLoading = false;
                                                            mapChatList();
                                                        }, 1000);
                                                    } else {
                                                        //Remove loading item
                                                        new Handler().postDelayed(() -> {
                                                            if (!questionsList.remove(null)) return;
                                                            questionsList.addAll(chatQuestions);
                                                            adapter.notifyDataSetChanged();
                                                            isLoading = false;
                                                            mapChatList();
                                                        }, 1000);
                                                    }
                                                }
                                                break;
                                        }
                                    }
                                } else {
                                    // A status other than "1" ends paging and shows the server's
                                    // message as a toast.
                                    stopLoadingMore();
                                    toastClass.toastFunction(msg, false);
                                }
                            }
                        } else {
                            // A missing body, as from an HTTP error, also ends paging, with the
                            // server_inaccessible text as a toast.
                            stopLoadingMore();
                            toastClass.toastFunction(getString(R.string.server_inaccessible), false);
                        }
                    } catch (JSONException | IOException e) {
                        // A body that fails to read or parse ends paging without a toast.
                        stopLoadingMore();
                        e.printStackTrace();
                        Log.d(TAG, "onResponse: exception is " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    // getString needs the fragment attached to a context, since it reads the
                    // server_inaccessible resource through it.
                    Utility.hideProgressBar(loadingLayout, chatsRecyclerView);
                    stopLoadingMore();
                    Log.e(TAG, "onFailure: " + t.getMessage());
                    toastClass.toastFunction(getString(R.string.server_inaccessible), false);
                    t.printStackTrace();
                }
            });
        } catch (Exception e) {
            // enqueue itself throwing is handled like a failed page.
            Utility.hideProgressBar(loadingLayout, chatsRecyclerView);
            stopLoadingMore();
            toastClass.toastFunction(getString(R.string.server_inaccessible), false);
            e.printStackTrace();
        }
    }

    /**
     * A page that did not come ends the paging as an empty page does: its loading row goes, and
     * pull to refresh starts over. A list refreshed meanwhile has no loading row and is left as it is.
     */
    private void stopLoadingMore() {
        // remove(null) removes only the first null and reports whether there was one; only then do
        // maxPages and isLoading change.
        if (questionsList.remove(null)) {
            maxPages = 0;
            adapter.notifyDataSetChanged();
            isLoading = false;
        }
    }
}
