/*
 * Shows a chat conversation in a RecyclerView, where itemsData holds the messages and a null entry
 * stands for a loading row. New messages are inserted at index 0 by updateList, so that index
 * holds the newest one. getItemViewType picks one of twelve view types from three things: whether
 * the message owner matches the session's chat user id, whether the message has a deletedAt value,
 * and its type string. onCreateViewHolder inflates the matching layout into one of six holder
 * classes or the loading holder, and onBindViewHolder hands each row to that holder's bindTo. Each
 * bindTo sets the read status, date and margins; the file holders also check the app's external
 * files directory to choose between a download button, a player, an image or an open action.
 * Clicks and read receipts go back to the hosting screen through OnActionListener, which does the
 * actual downloading, retrying and opening.
 */
package com.draverio.doctorapp.adapters;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.draverio.doctorapp.R;
import com.draverio.doctorapp.audio_player_sensei.AudioSenseiPlayerView;
import com.draverio.doctorapp.helper.GlobalClass;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.helper.Statics;
import com.draverio.doctorapp.helper.Utility;
import com.draverio.doctorapp.models.ChatMerva.ChatMessage;
import com.draverio.doctorapp.ui.activities.LoupeImageViewer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class ChatMessagesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ContentValues";
    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder. RIGHT types are
     * for messages owned by the session's chat user and LEFT types are for everyone else. The
     * values only need to be distinct, because RecyclerView keeps a separate pool of recycled
     * holders for each id.
     */
    public static final int TYPE_RIGHT_TEXT = 1;
    public static final int TYPE_LEFT_TEXT = 2;
    /**
     * Returned for a null entry in itemsData. onCreateViewHolder also falls back to the loading
     * layout for any id it does not match.
     */
    public static final int TYPE_LOADING = 3;
    public static final int TYPE_RIGHT_VOICE = 4;
    public static final int TYPE_LEFT_VOICE = 5;
    public static final int TYPE_LEFT_IMAGE = 6;
    public static final int TYPE_RIGHT_IMAGE = 7;
    public static final int TYPE_LEFT_PDF = 8;
    public static final int TYPE_RIGHT_PDF = 9;
    /**
     * Only produced for the owner's own messages whose type is none of audio, image, document or
     * text. An incoming message with such a type is shown as left text instead.
     */
    public static final int TYPE_RIGHT_SENDING_FILE = 10;
    public static final int TYPE_DELETED_MESSAGE_RIGHT = 11;
    public static final int TYPE_DELETED_MESSAGE_LEFT = 12;
    private final Activity activity;
    /**
     * Held by reference and not copied, so updateList's insertions change the caller's list. Any
     * change the caller makes to it must be followed by a notify call on this adapter.
     */
    private final ArrayList<ChatMessage> itemsData;
    private final OnActionListener listener;
    /**
     * Supplies the chat user id that is compared against each message owner to choose the side,
     * the read icon and the click wiring.
     */
    private final SessionManager sessionManager;
    /**
     * Static, so one list is shared by every instance of the adapter and outlives each of them.
     */
    public static ArrayList<MediaPlayer> mediaPlayersList = new ArrayList<>();
    /**
     * Highest position animated so far by setAnimation. Starting at -1 lets position 0 animate on
     * first use.
     */
    private int lastPosition = -1;
    /**
     * The activity's Application object cast to GlobalClass, used for the shared typefaces. The
     * cast fails at construction if the application is any other class.
     */
    private final GlobalClass globalClass;
    /**
     * Receives every non-loading holder created in onCreateViewHolder. It therefore grows with the
     * number of holders RecyclerView creates, not with the number of messages.
     */
    private ArrayList<RecyclerView.ViewHolder> viewList;

    /**
     * Callbacks to the screen hosting the list. In the calls shown here, onBtnDownloadClick always
     * receives status "downloading" and a fileType of "other", "image" or "voice", and
     * sendReadEvent receives the message id.
     */
    public interface OnActionListener {
        /**
         * Wired only on rows for the session user's own messages: on the container of text,
         * deleted, voice and PDF rows, and on the more button of image rows.
         */
        void onItemClick(RecyclerView.ViewHolder holder, ChatMessage item);

        /**
         * The handler argument is the message's getHandler() result. The position is the holder's
         * adapter position read at the moment of the click.
         */
        void onBtnDownloadClick(String fileType, String status, String fileAddress, String fileName, int position, String handler);

        /**
         * Receives the holder itself, so the screen can change its progress bar or retry button
         * directly.
         */
        void onBtnRetryClick(SendFileViewHolder sendUploadFileViewHolder, String tempId, String uri, int layoutPosition);

        /**
         * Called with the local path under the external files directory, once the PDF row's status
         * is downloaded.
         */
        void onOpenPDFClick(String path);

        /**
         * Wired to the more button of image rows from other users. The file name passed is derived
         * from the address with slashes turned into underscores.
         */
        void onBtnMoreImage(RecyclerView.ViewHolder holder, ChatMessage item, String fileName);

        void sendReadEvent(String mesId);
    }

    /**
     * Needs an Activity whose Application is a GlobalClass. The activity is also used for
     * resources, dp conversion, storage paths and starting the image viewer.
     */
    public ChatMessagesListAdapter(Activity activity, ArrayList<ChatMessage> itemsData, OnActionListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.itemsData = itemsData;
        this.globalClass = (GlobalClass) activity.getApplication();
        this.sessionManager = new SessionManager(activity);
        this.viewList = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each view type maps to one layout. Left and right variants share a holder class and
        // differ only in layout, so the holder code expects the same view ids in both layouts. The
        // final else covers TYPE_LOADING and any unknown id.
        RecyclerView.ViewHolder viewHolder;
        if (viewType == TYPE_RIGHT_TEXT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_text_message_own_user, parent, false);
            viewHolder = new TextViewHolder(v);
            viewList.add(viewHolder);
            return viewHolder;
        } else if (viewType == TYPE_LEFT_TEXT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_text_message, parent, false);
            viewHolder = new TextViewHolder(v);
            viewList.add(viewHolder);
            return viewHolder;
        } else if (viewType == TYPE_RIGHT_VOICE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_voice_message_own_user, parent, false);
            viewHolder = new VoiceViewHolder(v);
            viewList.add(viewHolder);
            return viewHolder;
        } else if (viewType == TYPE_LEFT_VOICE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_voice_message, parent, false);
            viewHolder = new VoiceViewHolder(v);
            viewList.add(viewHolder);
            return viewHolder;
        } else if (viewType == TYPE_RIGHT_IMAGE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_image_file_message_own_user, parent, false);
            viewHolder = new ImageViewHolder(v);
            viewList.add(viewHolder);
            return viewHolder;
        } else if (viewType == TYPE_LEFT_IMAGE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_image_file_message, parent, false);
            viewHolder = new ImageViewHolder(v);
            viewList.add(viewHolder);
            return viewHolder;
        } else if (viewType == TYPE_RIGHT_PDF) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_pdf_file_message_own_user, parent, false);
            viewHolder = new PdfViewHolder(v);
            viewList.add(viewHolder);
            return viewHolder;
        } else if (viewType == TYPE_LEFT_PDF) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_pdf_file_message, parent, false);
            viewHolder = new PdfViewHolder(v);
            viewList.add(viewHolder);
            return viewHolder;
        } else if (viewType == TYPE_RIGHT_SENDING_FILE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_sending_file_message_own_user, parent, false);
            viewHolder = new SendFileViewHolder(v);
            viewList.add(viewHolder);
            return viewHolder;
        } else if (viewType == TYPE_DELETED_MESSAGE_RIGHT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_deleted_message_own_user, parent, false);
            viewHolder = new DeletedMessageViewHolder(v);
            viewList.add(viewHolder);
            return viewHolder;
        } else if (viewType == TYPE_DELETED_MESSAGE_LEFT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_deleted_message, parent, false);
            viewHolder = new DeletedMessageViewHolder(v);
            viewList.add(viewHolder);
            return viewHolder;
        } else {
            // Loading holders are not added to viewList.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example with session chat user id "u1". A message from "u1" of type "image" with no
        // deletedAt gives TYPE_RIGHT_IMAGE (7), and the same message from "u2" gives
        // TYPE_LEFT_IMAGE (6). A "u1" message of type "file" gives TYPE_RIGHT_SENDING_FILE (10),
        // while a "u2" one gives TYPE_LEFT_TEXT (2). A non-null deletedAt takes precedence over
        // the type on either side.
        if (itemsData.get(position) == null) {
            return TYPE_LOADING;
        } else if (itemsData.get(position).getOwner().getId().equals(sessionManager.getChatUserId())) {
            if (itemsData.get(position).getDeletedAt() == null) {
                // The switch compares the type string exactly, so any difference in case or
                // spelling falls to the default branch.
                switch (itemsData.get(position).getType()) {
                    case "audio":
                        return TYPE_RIGHT_VOICE;
                    case "image":
                        return TYPE_RIGHT_IMAGE;
                    case "document":
                        return TYPE_RIGHT_PDF;
                    case "text":
                        return TYPE_RIGHT_TEXT;
                    default:
                        return TYPE_RIGHT_SENDING_FILE;
                }
            } else {
                return TYPE_DELETED_MESSAGE_RIGHT;
            }
        } else {
            if (itemsData.get(position).getDeletedAt() == null) {
                switch (itemsData.get(position).getType()) {
                    case "audio":
                        return TYPE_LEFT_VOICE;
                    case "image":
                        return TYPE_LEFT_IMAGE;
                    case "document":
                        return TYPE_LEFT_PDF;
                    default:
                        return TYPE_LEFT_TEXT;
                }
            } else {
                return TYPE_DELETED_MESSAGE_LEFT;
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class rather than by view type, so both sides of a kind share one
        // bindTo. The position passed is the bind-time position, which decides the margins.
        if (holder instanceof TextViewHolder) {
            ((TextViewHolder) holder).bindTo(itemsData.get(position), position);
        } else if (holder instanceof VoiceViewHolder) {
            ((VoiceViewHolder) holder).bindTo(itemsData.get(position), position);
        } else if (holder instanceof ImageViewHolder) {
            ((ImageViewHolder) holder).bindTo(itemsData.get(position), position);
        } else if (holder instanceof PdfViewHolder) {
            ((PdfViewHolder) holder).bindTo(itemsData.get(position), position);
        } else if (holder instanceof SendFileViewHolder) {
            ((SendFileViewHolder) holder).bindTo(itemsData.get(position), position);
        } else if (holder instanceof DeletedMessageViewHolder) {
            ((DeletedMessageViewHolder) holder).bindTo(itemsData.get(position), position);
        } else if (holder instanceof LoadingViewHolder) {
            // A loading row needs only its progress bar set to indeterminate.
            showLoadingView((LoadingViewHolder) holder);
        }

    }

    @Override
    public int getItemCount() {
        // Null loading entries count as rows too.
        return itemsData.size();
    }

    private void showLoadingView(LoadingViewHolder holder) {
        holder.progressBar.setIndeterminate(true);
    }

    /**
     * Holder for a null entry. It has no bindTo and no margin handling, so it keeps its layout's
     * own margins.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Shows a deleted message with its date. The message text view gets a typeface, but bindTo
     * never sets its text.
     */
    public class DeletedMessageViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout root;
        public ConstraintLayout container;
        TextView messageText;
        TextView dateText;

        public DeletedMessageViewHolder(View itemView) {
            super(itemView);
            // View lookup must run before initialFonts, which uses the views it found.
            initialElements(itemView);
            initialFonts();
        }

        private void initialElements(View view) {
            this.root = view.findViewById(R.id.root);
            this.container = view.findViewById(R.id.container);
            this.messageText = view.findViewById(R.id.chat_text);
            this.dateText = view.findViewById(R.id.chat_date);
        }

        private void initialFonts() {
            messageText.setTypeface(globalClass.getTypefaceMedium());
            dateText.setTypeface(globalClass.getTypefaceLight());
        }

        /**
         * Only the owner's own deleted messages get a click action. The lambda captures the item
         * bound at this moment, so the listener is replaced on each bind.
         */
        private void setActionListener(ChatMessage item) {
            if (item.getOwner() != null) {
                if (item.getOwner().getId().equals(sessionManager.getChatUserId())) {
                    container.setOnClickListener(view -> listener.onItemClick(this, item));
                }
            }
        }

        private void bindTo(ChatMessage item, int position) {
            if (item.getPostedJalali() != null)
                dateText.setText(item.getPostedJalali());
            handleMargins(position);
            setActionListener(item);
        }

        /**
         * Margins are given in dp, converted with Statics.convertDpToPixel and truncated to int,
         * and left and right are 16 in every branch. The last position gets top 16 and bottom 8,
         * position 0 gets top 0 and bottom 16, and all others get top 0 and bottom 8. With 5 rows,
         * position 4 gets (16,16,16,8), position 0 gets (16,0,16,16) and position 2 gets
         * (16,0,16,8). With one row, position 0 is also the last, so the first branch wins.
         */
        private void handleMargins(int position) {
            // The cast requires layout params of the GridLayoutManager kind. A layout manager that
            // produces other params would make this cast throw.
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) root.getLayoutParams();

            // getItemCount here is the adapter's method, read at bind time. A row bound as last or
            // as first keeps those margins until it is rebound, which is why updateList rebinds
            // position 1.
            if (position == getItemCount() - 1) {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(8, activity));
            } else if (position == 0) {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        0,
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity));
            } else {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        0,
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(8, activity));
            }

            // Setting the params back requests a new layout with the changed margins.
            root.setLayoutParams(params);
        }
    }

    /**
     * Holder for text messages on both sides. Incoming rows hide the read icon, and own rows show
     * a sending, read or sent icon.
     */
    public class TextViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout root;
        public ConstraintLayout container;
        TextView messageText;
        TextView dateText;
        ImageView readStatusIcon;

        public TextViewHolder(View itemView) {
            super(itemView);
            initialElements(itemView);
            initialFonts();
        }

        private void initialElements(View view) {
            this.root = view.findViewById(R.id.root);
            this.container = view.findViewById(R.id.container);
            this.messageText = view.findViewById(R.id.chat_text);
            this.dateText = view.findViewById(R.id.chat_date);
            this.readStatusIcon = view.findViewById(R.id.read_status_icon);
        }

        private void initialFonts() {
            messageText.setTypeface(globalClass.getTypefaceMedium());
            dateText.setTypeface(globalClass.getTypefaceLight());
        }

        private void setActionListener(ChatMessage item) {
            if (item.getOwner() != null) {
                if (item.getOwner().getId().equals(sessionManager.getChatUserId())) {
                    container.setOnClickListener(view -> listener.onItemClick(this, item));
                }
            }
        }

        private void bindTo(ChatMessage item, int position) {
            if (item.getOwner() != null) {
                if (item.getOwner().getId().equals(sessionManager.getChatUserId())) {
                    // For own messages the icon has three states: a clock while isSending, a
                    // double check once readBy has any entry, and a single check otherwise. An
                    // empty readBy list counts as unread, the same as null.
                    if (item.isSending()) {
                        readStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_clock_loading, null));
                    } else {
                        if (item.getReadBy() != null && !item.getReadBy().isEmpty()) {
                            readStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_check_double, null));
                        } else {
                            readStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_check, null));
                        }
                    }
                } else {
                    // For incoming messages, every bind while readBy is null or empty calls
                    // sendReadEvent. Scrolling such a row back into view therefore repeats the
                    // call, until readBy is filled in the data and the row is rebound.
                    readStatusIcon.setVisibility(View.GONE);
                    if (item.getReadBy() == null || item.getReadBy().isEmpty()) {
                        listener.sendReadEvent(item.getId());
                    }
                }
            }
            // The text and date views are overwritten only when the message has those values.
            if (item.getText() != null)
                messageText.setText(item.getText());
            if (item.getPostedJalali() != null)
                dateText.setText(item.getPostedJalali());
            // Margins depend on position, so they are computed on every bind rather than once in
            // the constructor.
            handleMargins(position);
            setActionListener(item);
        }

        private void handleMargins(int position) {
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) root.getLayoutParams();

            if (position == getItemCount() - 1) {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(8, activity));
            } else if (position == 0) {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        0,
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity));
            } else {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        0,
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(8, activity));
            }

            root.setLayoutParams(params);
        }
    }

    /**
     * Holder for the owner's messages whose type is not one of the four known ones. It shows
     * upload progress, a status title and a retry button.
     */
    public class SendFileViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout root;
        TextView titleText;
        public ImageView btnRetry;
        TextView dateText;
        ImageView readStatusIcon;
        ProgressBar progressBar;

        public SendFileViewHolder(View itemView) {
            super(itemView);
            initialElements(itemView);
            initialFonts();
        }

        private void initialElements(View view) {
            this.root = view.findViewById(R.id.root);
            this.titleText = view.findViewById(R.id.chat_sending_file_title);
            this.dateText = view.findViewById(R.id.chat_date);
            this.readStatusIcon = view.findViewById(R.id.read_status_icon);
            this.btnRetry = view.findViewById(R.id.chat_btn_retry);
            this.progressBar = view.findViewById(R.id.upload_progressbar);
        }

        private void initialFonts() {
            titleText.setTypeface(globalClass.getTypefaceMedium());
            dateText.setTypeface(globalClass.getTypefaceLight());
        }

        private void setActionListener(ChatMessage item) {
            // getAdapterPosition() is read at click time, so it reflects rows inserted after
            // binding, as in the download buttons of the other holders. The message text is passed
            // as the uri argument.
            btnRetry.setOnClickListener(view -> listener.onBtnRetryClick(this, item.getId(), item.getText(), getAdapterPosition()));
        }

        private void bindTo(ChatMessage item, int position) {
            // getUploadProgress returns a boxed number. Null leaves the bar as it was, and
            // intValue drops any fraction, so 42.9 shows as 42.
            if (item.getUploadProgress() != null) {
                progressBar.setProgress(item.getUploadProgress().intValue());
            }

            if (item.getPostedJalali() != null) {
                dateText.setText(item.getPostedJalali());
            }

            // When the item is not successfully sent, the bar is reset to 0, overriding any
            // progress set above, and the retry button appears. Otherwise the in-progress title
            // shows and retry is hidden. Example: progress 60 with isSuccessfullySent false ends
            // with the bar at 0 and retry visible.
            if (!item.isSuccessfullySent()) {
                titleText.setText("خطا در ارسال فایل!");
                btnRetry.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            } else {
                titleText.setText("در حال ارسال فایل...");
                btnRetry.setVisibility(View.GONE);
            }

            handleMargins(position);
            // Set on each bind, so the retry click carries the current item's id and text.
            setActionListener(item);
        }

        private void handleMargins(int position) {
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) root.getLayoutParams();

            if (position == getItemCount() - 1) {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(8, activity));
            } else if (position == 0) {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        0,
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity));
            } else {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        0,
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(8, activity));
            }

            root.setLayoutParams(params);
        }
    }

    /**
     * Holder for document messages. The status field moves from not_downloaded to downloading on a
     * click, and each bind resets it to not_downloaded or downloaded according to what is on disk.
     */
    public class PdfViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout root;
        public ConstraintLayout container;
        TextView pdfFileName;
        TextView dateText;
        ImageView btnDownload;
        /**
         * Holds not_downloaded, downloading or downloaded. It is set by bindTo through
         * parseDownloadUrl and by the download click.
         */
        String status;
        String fileAddress;
        String fileName;
        ProgressBar downloadProgressBar;
        ImageView readStatusIcon;
        /**
         * Local path, set only when the file is found. The open click passes it to onOpenPDFClick.
         */
        String filePath;

        public PdfViewHolder(View itemView) {
            super(itemView);
            initialElements(itemView);
            initialFonts();
        }

        private void initialElements(View view) {
            this.root = view.findViewById(R.id.root);
            this.container = view.findViewById(R.id.container);
            this.pdfFileName = view.findViewById(R.id.chat_voice_file_name);
            this.dateText = view.findViewById(R.id.chat_date);
            this.btnDownload = view.findViewById(R.id.chat_btn_download);
            this.readStatusIcon = view.findViewById(R.id.read_status_icon);
            this.downloadProgressBar = view.findViewById(R.id.download_progressbar);
        }

        private void initialFonts() {
            pdfFileName.setTypeface(globalClass.getTypefaceMedium());
            dateText.setTypeface(globalClass.getTypefaceLight());
        }

        private void setActionListener(ChatMessage item, int position) {
            if (item.getOwner() != null) {
                if (item.getOwner().getId().equals(sessionManager.getChatUserId())) {
                    container.setOnClickListener(view -> listener.onItemClick(this, item));
                }
            }

            // The download button works in two steps: the first tap asks for a download, and a tap
            // once the file is on disk opens it. While status is downloading, taps match neither
            // branch and do nothing, so no second request is sent before the row is rebound.
            btnDownload.setOnClickListener(view -> {
                if (status.equals("not_downloaded")) {
                    // The progress bar replaces the button before the listener call, so the row
                    // shows progress at once. In this class, status leaves downloading only when
                    // bindTo runs again and parseDownloadUrl finds the file.
                    downloadProgressBar.setVisibility(View.VISIBLE);
                    btnDownload.setVisibility(View.INVISIBLE);
                    status = "downloading";
                    // The position is read at click time: rows inserted since binding shift it.
                    listener.onBtnDownloadClick("other", status, fileAddress, fileName, getAdapterPosition(), item.getHandler());
                } else if (status.equals("downloaded")) {
                    listener.onOpenPDFClick(filePath);
                }
            });

        }

        private void bindTo(ChatMessage item, int position) {
            if (item.getOwner() != null) {
                if (item.getOwner().getId().equals(sessionManager.getChatUserId())) {
                    // Unlike text rows there is no sending state here: readBy alone chooses
                    // between the double and the single check.
                    if (item.getReadBy() != null && !item.getReadBy().isEmpty()) {
                        readStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_check_double, null));
                    } else {
                        readStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_check, null));
                    }
                } else {
                    readStatusIcon.setVisibility(View.GONE);
                    if (item.getReadBy() == null || item.getReadBy().isEmpty()) {
                        listener.sendReadEvent(item.getId());
                    }
                }
            }
            // parseDownloadUrl also fills fileAddress, fileName, filePath and the name label. The
            // click listener reads those fields when tapped, not when it is set. If the message
            // has no text, status keeps the value from this holder's previous bind.
            if (item.getText() != null)
                status = parseDownloadUrl(item.getText());
            if (item.getPostedJalali() != null)
                dateText.setText(item.getPostedJalali());
            handleMargins(position);
            setActionListener(item, position);
        }

        /**
         * Example: if the part after the first 15 characters is "docs/My%20Report.pdf", that
         * becomes fileAddress. Decoding gives "docs/My Report.pdf", and the slash replacement
         * gives "docs_My Report.pdf", which is shown and looked up under
         * Draverio_DoctorApp/others/. Text shorter than 15 characters makes substring throw.
         */
        private String parseDownloadUrl(String text) {
            // the file address follows a fixed-length prefix in the message text
            fileAddress = text.substring(15);
            fileName = fileAddress;
            try {
                // A malformed percent sequence makes decode throw IllegalArgumentException, which
                // this catch does not handle. The catch only covers an unsupported charset name,
                // and in that case fileName stays as the raw address.
                fileName = URLDecoder.decode(fileName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, "parseDownloadUrl: decode file name error is ::: " + e.getMessage());
                e.printStackTrace();
            }
            // The replacement runs after decoding, so an encoded %2F also ends up as an
            // underscore.
            fileName = fileName.replace("/", "_");
            pdfFileName.setText(fileName);

            String status = "not_downloaded";

            Log.d(TAG, "parseDownloadUrl: " + activity.getExternalFilesDir(null) + "/Draverio_DoctorApp/others/" + fileName);
            // Only the second value of the pair returned by Utility.readFromFile decides the
            // status. The same path string is built again below for filePath.
            if (Utility.readFromFile(activity, (activity.getExternalFilesDir(null) + "/" + "Draverio_DoctorApp/others/" + fileName)).second) {

                status = "downloaded";
                showDownloadStatus(status);
                filePath = (activity.getExternalFilesDir(null) + "/" + "Draverio_DoctorApp/others/" + fileName);
            } else {
                showDownloadStatus(status);
            }

            return status;
        }

        /**
         * The icon colour follows the side: white on own rows, primary on others. A status string
         * other than these two cases matches nothing and changes no view.
         */
        private void showDownloadStatus(String status) {
            switch (status) {
                case "not_downloaded":
                    // This getItemViewType() is the holder's own method, which returns the type
                    // the holder was created for, not the adapter's lookup by position.
                    if (getItemViewType() == TYPE_RIGHT_PDF) {
                        btnDownload.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_download_white, null));
                    } else if (getItemViewType() == TYPE_LEFT_PDF) {
                        btnDownload.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_download_primary, null));
                    }
                    btnDownload.setVisibility(View.VISIBLE);
                    downloadProgressBar.setVisibility(View.INVISIBLE);
                    break;
                case "downloaded":
                    if (getItemViewType() == TYPE_RIGHT_PDF) {
                        btnDownload.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_attach_white, null));
                    } else if (getItemViewType() == TYPE_LEFT_PDF) {
                        btnDownload.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_attach_primary, null));
                    }
                    btnDownload.setVisibility(View.VISIBLE);
                    downloadProgressBar.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        private void handleMargins(int position) {
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) root.getLayoutParams();

            if (position == getItemCount() - 1) {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(8, activity));
            } else if (position == 0) {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        0,
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity));
            } else {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        0,
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(8, activity));
            }

            root.setLayoutParams(params);
        }
    }

    /**
     * Holder for image messages. It shows a placeholder until the file is in the images folder,
     * and then the image itself with a tap that opens it full screen.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout root;
        public ConstraintLayout container;
        TextView dateText;
        TextView btnDownload;
        RoundedImageView imagePlaceholder;
        /**
         * Starts as empty strings and is reset at the start of each bind, so a recycled holder
         * carries no leftover file state. An item without text keeps status empty, and then the
         * download tap does nothing.
         */
        String status = "";
        String fileName = "";
        String fileAddress = "";
        ProgressBar downloadProgressBar;
        public ImageView btnMore;
        ImageView readStatusIcon;
        ConstraintLayout downloadLayout;

        public ImageViewHolder(View itemView) {
            super(itemView);
            initialElements(itemView);
            initialFonts();
        }

        private void initialElements(View view) {
            this.root = view.findViewById(R.id.root);
            this.container = view.findViewById(R.id.container);
            this.downloadLayout = view.findViewById(R.id.download_layout);
            this.dateText = view.findViewById(R.id.chat_date);
            this.btnDownload = view.findViewById(R.id.chat_btn_download);
            this.imagePlaceholder = view.findViewById(R.id.chat_image_placeholder);
            this.readStatusIcon = view.findViewById(R.id.read_status_icon);
            this.btnMore = view.findViewById(R.id.btn_more);
            this.downloadProgressBar = view.findViewById(R.id.download_progressbar);
        }

        private void initialFonts() {
            dateText.setTypeface(globalClass.getTypefaceLight());
            btnDownload.setTypeface(globalClass.getTypefaceMedium());
        }

        /**
         * Own rows show the more button and route it to onItemClick. Incoming rows route it to
         * onBtnMoreImage with the current fileName; their button is made visible by
         * parseDownloadUrl when the file is on disk.
         */
        private void setActionListener(ChatMessage item, int position) {
            if (item.getOwner() != null) {
                if (item.getOwner().getId().equals(sessionManager.getChatUserId())) {
                    btnMore.setVisibility(View.VISIBLE);
                    btnMore.setOnClickListener(view -> listener.onItemClick(this, item));
                } else {
                    btnMore.setOnClickListener(view -> listener.onBtnMoreImage(this, item, fileName));
                }
            }

            // Only the not_downloaded state acts, so taps while downloading or after the download
            // are ignored. The fileType "image" tells the host what kind of file this is.
            downloadLayout.setOnClickListener(view -> {
                if (status.equals("not_downloaded")) {
                    downloadProgressBar.setVisibility(View.VISIBLE);
                    btnDownload.setVisibility(View.INVISIBLE);
                    status = "downloading";
                    listener.onBtnDownloadClick("image", status, fileAddress, fileName, getAdapterPosition(), item.getHandler());
                }
            });
        }

        private void bindTo(ChatMessage item, int position) {
            // The fields, the placeholder drawable and the click listener are reset first. This
            // keeps a recycled holder from showing the previous message's image, or opening its
            // path, when the new message's file is missing.
            status = "";
            fileAddress = "";
            fileName = "";
            imagePlaceholder.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.placeholder_chat_image, null));
            imagePlaceholder.setOnClickListener(null);

            if (item.getOwner() != null) {
                if (item.getOwner().getId().equals(sessionManager.getChatUserId())) {
                    if (item.getReadBy() != null && !item.getReadBy().isEmpty()) {
                        // Own image rows use the white variants of the check icons.
                        readStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_check_double_white, null));
                    } else {
                        readStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_check_white, null));
                    }
                } else {
                    readStatusIcon.setVisibility(View.GONE);
                    if (item.getReadBy() == null || item.getReadBy().isEmpty()) {
                        listener.sendReadEvent(item.getId());
                    }
                }
            }

            if (item.getText() != null)
                parseDownloadUrl(item.getText());
            if (item.getPostedJalali() != null)
                dateText.setText(item.getPostedJalali());
            // Runs after parseDownloadUrl has set status, so it sees the status for this bind.
            handleDownloadProgress(item);
            handleMargins(position);
            setActionListener(item, position);
        }

        /**
         * Unlike the PDF holder, this one does not URL-decode the address. "img/a%20b.jpg" becomes
         * the file name "img_a%20b.jpg" and is looked up under Draverio_DoctorApp/images/ with the
         * percent sequence kept.
         */
        private void parseDownloadUrl(String text) {
            // the file address follows a fixed-length prefix in the message text
            fileAddress = text.substring(15);
            fileName = fileAddress.replace("/", "_");

            status = "not_downloaded";

            Log.d(TAG, "parseDownloadUrl: " + activity.getExternalFilesDir(null) + "/Draverio_DoctorApp/images/" + fileName);
            if (Utility.readFromFile(activity, (activity.getExternalFilesDir(null) + "/" + "Draverio_DoctorApp/images/" + fileName)).second) {

                status = "downloaded";
                // The more button is shown whenever the file is found on disk, on either side.
                btnMore.setVisibility(View.VISIBLE);
                showDownloadStatus(status);
                String path = (activity.getExternalFilesDir(null) + "/" + "Draverio_DoctorApp/images/" + fileName);
                // Besides the readFromFile check, the path must also exist as a File before Glide
                // loads it and the tap listener is set.
                if (new File(path).exists()) {
                    Glide.with(activity).load(path).into(imagePlaceholder);
                    // The lambda captures the path string built for this bind, so the viewer opens
                    // the file of the message that was bound.
                    imagePlaceholder.setOnClickListener(view -> {
                        final Intent intent = new Intent(activity, LoupeImageViewer.class)
                                .putExtra("path", path);
                        // The shared element name "image" is tied to the placeholder. The
                        // transition only animates if the viewer's target view uses the same
                        // transition name.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, imagePlaceholder, "image");
                        activity.startActivity(intent, options.toBundle());
                    });
                }

            } else {
                showDownloadStatus(status);
            }

        }

        /**
         * downloaded hides the whole download layout. not_downloaded shows the layout with its
         * button and hides the progress bar.
         */
        private void showDownloadStatus(String status) {
            switch (status) {
                case "downloaded":
                    downloadLayout.setVisibility(View.INVISIBLE);
                    downloadProgressBar.setVisibility(View.INVISIBLE);
                    break;
                case "not_downloaded":
                    downloadLayout.setVisibility(View.VISIBLE);
                    btnDownload.setVisibility(View.VISIBLE);
                    downloadProgressBar.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        private void handleDownloadProgress(ChatMessage item) {
            if (status.equals("downloading")) {
                Log.d(TAG, "handleDownloadProgress: " + item.getDownloadProgress() + "%");
            }
        }

        private void handleMargins(int position) {
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) root.getLayoutParams();

            if (position == getItemCount() - 1) {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(8, activity));
            } else if (position == 0) {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        0,
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity));
            } else {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        0,
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(8, activity));
            }

            root.setLayoutParams(params);
        }
    }

    /**
     * Holder for audio messages. It shows a download button and a file name label until the audio
     * is on disk, and then an AudioSenseiPlayerView pointed at the local file.
     */
    public class VoiceViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout root;
        public ConstraintLayout container;
        TextView dateText;
        TextView voiceFileName;
        AudioSenseiPlayerView voicePlayerView;
        ImageView btnDownload;
        String status;
        String fileAddress;
        String fileName;
        ProgressBar downloadProgressBar;
        ImageView readStatusIcon;

        public VoiceViewHolder(View itemView) {
            super(itemView);
            initialElements(itemView);
            initialFonts();
        }

        private void initialElements(View view) {
            this.root = view.findViewById(R.id.root);
            this.container = view.findViewById(R.id.container);
            this.voiceFileName = view.findViewById(R.id.chat_voice_file_name);
            this.dateText = view.findViewById(R.id.chat_date);
            this.btnDownload = view.findViewById(R.id.chat_btn_download);
            this.readStatusIcon = view.findViewById(R.id.read_status_icon);
            this.downloadProgressBar = view.findViewById(R.id.download_progressbar);
            this.voicePlayerView = view.findViewById(R.id.voicePlayerView);
        }

        private void initialFonts() {
            voiceFileName.setTypeface(globalClass.getTypefaceMedium());
            dateText.setTypeface(globalClass.getTypefaceLight());
        }

        private void setActionListener(ChatMessage item, int position) {
            if (item.getOwner() != null) {
                if (item.getOwner().getId().equals(sessionManager.getChatUserId())) {
                    container.setOnClickListener(view -> listener.onItemClick(this, item));
                }
            }

            // Tapping download hides the player as well as the button, so only the progress bar
            // remains while status is downloading. No tap action exists once the file is
            // downloaded, because playback goes through the player view.
            btnDownload.setOnClickListener(view -> {
                if (status.equals("not_downloaded")) {
                    downloadProgressBar.setVisibility(View.VISIBLE);
                    btnDownload.setVisibility(View.INVISIBLE);
                    voicePlayerView.setVisibility(View.INVISIBLE);
                    status = "downloading";
                    listener.onBtnDownloadClick("voice", status, fileAddress, fileName, getAdapterPosition(), item.getHandler());
                }
            });

        }

        private void bindTo(ChatMessage item, int position) {
            if (item.getOwner() != null) {
                if (item.getOwner().getId().equals(sessionManager.getChatUserId())) {
                    if (item.getReadBy() != null && !item.getReadBy().isEmpty()) {
                        readStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_check_double, null));
                    } else {
                        readStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_check, null));
                    }
                } else {
                    readStatusIcon.setVisibility(View.GONE);
                    if (item.getReadBy() == null || item.getReadBy().isEmpty()) {
                        listener.sendReadEvent(item.getId());
                    }
                }
            }
            if (item.getText() != null)
                status = parseDownloadUrl(item.getText());
            if (item.getPostedJalali() != null)
                dateText.setText(item.getPostedJalali());
            handleMargins(position);
            setActionListener(item, position);
        }

        private String parseDownloadUrl(String text) {
            // the file address follows a fixed-length prefix in the message text
            fileAddress = text.substring(15);
            // Only the last path segment is kept, cut just before its extension, whatever it is.
            // For an address "v/abc.mp3" the split gives ["v", "abc.mp3"] and the base name is
            // "abc"; a name without an extension is kept whole.
            String[] pathSegments = fileAddress.split("/");
            String baseName = pathSegments[pathSegments.length - 1];
            // Using > 0 rather than >= 0 keeps a name that starts with its only dot, such as
            // ".hidden", whole.
            if (baseName.lastIndexOf('.') > 0) {
                baseName = baseName.substring(0, baseName.lastIndexOf('.'));
            }
            // fileName keeps the whole address with "/" turned into "_", so "v/abc.mp3" becomes
            // "v_abc.mp3". This is the name handed to onBtnDownloadClick, while the existence check
            // below uses the base name.
            fileName = fileAddress.replace("/", "_");

            String status = "not_downloaded";

            Log.d(TAG, "parseDownloadUrl: " + activity.getExternalFilesDir(null) + "/Draverio_DoctorApp/voices/" + baseName);

            // Utility.isFileExist receives the base name without extension and the voices folder.
            // The first value of its pair decides the status, and the second supplies the file
            // name used in the path, so the extension comes from that result rather than from the
            // address.
            final Pair<Boolean, String> pair = Utility.isFileExist(baseName, (activity.getExternalFilesDir(null) + "/" + "Draverio_DoctorApp/voices/"));
            Boolean isExist = pair.first;
            String nameWithExtension = pair.second;

            if (isExist) {
                status = "downloaded";
                showDownloadStatus(status);
                String path = (activity.getExternalFilesDir(null) + "/" + "Draverio_DoctorApp/voices/" + nameWithExtension);
                // The path is parsed as a Uri without a scheme, so the player receives a plain
                // file path wrapped in a Uri.
                voicePlayerView.setAudioTarget(Uri.parse(path));
                voicePlayerView.setTypeface(globalClass.getTypefaceLight());
            } else {
                showDownloadStatus(status);
            }

            return status;
        }

        /**
         * Voice rows swap between the player and the download controls. The file name label shows
         * only while the file is not downloaded.
         */
        private void showDownloadStatus(String status) {
            switch (status) {
                case "downloaded":
                    voicePlayerView.setVisibility(View.VISIBLE);
                    btnDownload.setVisibility(View.INVISIBLE);
                    voiceFileName.setVisibility(View.INVISIBLE);
                    downloadProgressBar.setVisibility(View.INVISIBLE);
                    break;
                case "not_downloaded":
                    voicePlayerView.setVisibility(View.INVISIBLE);
                    btnDownload.setVisibility(View.VISIBLE);
                    voiceFileName.setVisibility(View.VISIBLE);
                    downloadProgressBar.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        private void handleMargins(int position) {
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) root.getLayoutParams();

            if (position == getItemCount() - 1) {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(8, activity));
            } else if (position == 0) {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        0,
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity));
            } else {
                params.setMargins((int) Statics.convertDpToPixel(16, activity),
                        0,
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(8, activity));
            }

            root.setLayoutParams(params);
        }
    }

    /**
     * Animates a row only when its position is higher than any animated before, so revisited lower
     * positions do not animate again. Example: calls for 0, 1 and 2 each animate, and a later call
     * for 1 does nothing.
     */
    private void setAnimation(View view, int position) {
        if (position > lastPosition) {
            view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.enter_item_card));
            lastPosition = position;
        }
    }

    public void updateList(ChatMessage item) {
        // New messages go in at index 0, so position 0 is the newest message. Margins are chosen
        // at bind time, and notifyItemInserted(0) does not rebind the other rows, so the row that
        // moved off position 0 is rebound to drop its position-0 margins.
        itemsData.add(0, item);
        // Example: [A, B] becomes [C, A, B]. A moves to position 1 and is rebound below, so its
        // margins change from the position-0 values to the middle ones.
        notifyItemInserted(0);
        // With a single item there is no row at position 1 to rebind.
        if (itemsData.size() > 1) {
            notifyItemChanged(1);
        }
    }
}
