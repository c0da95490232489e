/*
 * Feeds a RecyclerView list of chat questions, showing each as a card or, for a null entry, as a
 * loading row with an indeterminate progress bar. ListAdapter keeps the current list and diffs
 * each submitted list through DIFF_CALLBACK. onBindViewHolder hands each question to
 * ViewHolder.bindTo, which resets the recycled card, fills in the patient name, appointment time,
 * avatar, last message, and service and country icons, then sets the click handler and the margins
 * for its position. A click reports the question to OnActionListener, clears its new-room and
 * new-message flags and asks for that row to be bound again. swapItem reorders two entries by
 * submitting a swapped copy of the list.
 */
package com.draverio.doctorapp.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.draverio.doctorapp.R;
import com.draverio.doctorapp.helper.GlobalClass;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.helper.Statics;
import com.draverio.doctorapp.helper.Utility;
import com.draverio.doctorapp.models.ChatMerva.ChatBook;
import com.draverio.doctorapp.models.ChatMerva.ChatMessage;
import com.draverio.doctorapp.models.ChatMerva.ChatQuestion;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import saman.zamani.persiandate.PersianDate;

public class ChatQuestionsListAdapter extends ListAdapter<ChatQuestion, RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder; any type
     * other than TYPE_QUESTION_ITEM inflates the loading row.
     */
    public static final int TYPE_QUESTION_ITEM = 1;
    public static final int TYPE_LOADING = 2;
    private final Activity activity;
    private final OnActionListener listener;
    private final GlobalClass globalClass;
    /**
     * Supplies the signed-in chat user id, which bindTo uses to tell the doctor's own last message
     * from the patient's.
     */
    private final SessionManager sessionManager;
    private int lastPosition = -1;


    public ChatQuestionsListAdapter(Activity activity, OnActionListener listener) {
        super(DIFF_CALLBACK);
        this.activity = activity;
        this.listener = listener;
        this.globalClass = (GlobalClass) activity.getApplication();
        //Session Manager
        this.sessionManager = new SessionManager(activity);
    }

    /**
     * Two entries count as the same item only when they are the same object, and their contents
     * count as equal when their ids are equal, so getId must not return null on the old item.
     */
    public static final DiffUtil.ItemCallback<ChatQuestion> DIFF_CALLBACK = new DiffUtil.ItemCallback<ChatQuestion>() {
        @Override
        public boolean areItemsTheSame(@NonNull ChatQuestion oldItem, @NonNull ChatQuestion newItem) {
            return oldItem == newItem;
        }

        @Override
        public boolean areContentsTheSame(@NonNull ChatQuestion oldItem, @NonNull ChatQuestion newItem) {
            return oldItem.getId().equals(newItem.getId());
        }
    };

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_QUESTION_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_question, parent, false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder)
            ((ViewHolder) holder).bindTo(getItem(position),position);
        else if (holder instanceof LoadingViewHolder)
            showLoadingView((LoadingViewHolder) holder);
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry in the submitted list stands for the loading row at that position, so a
        // list ending in null shows the spinner at its end.
        if (getItem(position) != null)
            return TYPE_QUESTION_ITEM;
        else
            return TYPE_LOADING;
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    /**
     * Receives the tapped question as its id, its room id, the name built for the card, its avatar
     * and its end-button time, which is 0 when the question has none.
     */
    public interface OnActionListener {
        void onItemClick(String id, String roomId, String name, String avatar, long showBtnEndAt);
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    private void showLoadingView(LoadingViewHolder holder) {
        //ProgressBar would be displayed
        holder.progressBar.setIndeterminate(true);
    }

    // Plays the enter animation only for positions not yet shown
    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            viewToAnimate.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.enter_item_card));
            lastPosition = position;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout root;
        ConstraintLayout countryInfoLayout;
        TextView nameText;
        TextView dateText;
        TextView lastMessageText;
        TextView alertText;
        TextView countryNameText;
        CircleImageView img;
        ImageView consultTypeIcon;
        ImageView countryIcon;
        StringBuilder patientFullName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            initialElements(itemView);
        }


        private void initialElements(View itemView) {
            root = itemView.findViewById(R.id.root);
            countryInfoLayout = itemView.findViewById(R.id.item_chat_question_container_country);
            nameText = itemView.findViewById(R.id.item_chat_question_name);
            dateText = itemView.findViewById(R.id.item_chat_question_date_text);
            lastMessageText = itemView.findViewById(R.id.item_chat_question_last_message_text);
            alertText = itemView.findViewById(R.id.alert_text);
            countryNameText = itemView.findViewById(R.id.item_chat_question_country_name);
            img = itemView.findViewById(R.id.item_chat_question_img);
            consultTypeIcon = itemView.findViewById(R.id.item_chat_question_consult_type_icon);
            countryIcon = itemView.findViewById(R.id.item_chat_question_country_flag_icon);

            initialFonts();

        }

        private void initialFonts() {
            nameText.setTypeface(globalClass.getTypefaceMedium());
            dateText.setTypeface(globalClass.getTypefaceMedium());
            lastMessageText.setTypeface(globalClass.getTypefaceMedium());
            alertText.setTypeface(globalClass.getTypefaceMedium());
            countryNameText.setTypeface(globalClass.getTypefaceMedium());
        }

        private void setActionListener(ChatQuestion chatQuestion) {
            root.setOnClickListener((view) -> {
                // The end-button value arrives as a string: null or the literal text "null"
                // becomes 0, and anything else is parsed as a long, so "1200" gives 1200 and a
                // non-numeric string throws NumberFormatException. patientFullName is the builder
                // filled by this holder's latest bindTo call.
                listener.onItemClick(chatQuestion.getId(),
                        chatQuestion.getRoomId(),
                        patientFullName.toString(),
                        chatQuestion.getAvatar(),
                        chatQuestion.getShowBtnEnd() != null && !Objects.equals(chatQuestion.getShowBtnEnd(), "null") ? Long.parseLong(chatQuestion.getShowBtnEnd()) : 0);
                // Both flags are cleared before the rebind, so bindTo picks the plain border and
                // hides the alert text for this row.
                chatQuestion.setHasNewMessage(false);
                chatQuestion.setNewRoom(false);
                notifyItemChanged(getAdapterPosition());
            });
        }


        @SuppressLint("SetTextI18n")
        private void bindTo(ChatQuestion chatQuestion, int position) {
            // A new room or a new message gets the alert outline. The alert text is shown only for
            // a new message in a room that is not new.
            if (chatQuestion.isNewRoom()) {
                root.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.shape_bg_alert_outline, null));
                alertText.setVisibility(View.GONE);
            } else {
                if (chatQuestion.hasNewMessage()) {
                    root.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.shape_bg_alert_outline, null));
                    alertText.setVisibility(View.VISIBLE);
                } else {
                    root.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.shape_bg_section_border_color_outline_0_5dp, null));
                    alertText.setVisibility(View.GONE);
                }
            }
            // The padding is set again after the background because setting a background can
            // replace the view's padding with the drawable's own.
            root.setPadding(0, 0, 0, (int) Statics.convertDpToPixel(12, activity));


            // A recycled holder still shows its last question: name, date and photo start empty
            // and are filled from the booking info below.
            patientFullName = new StringBuilder();
            nameText.setText(patientFullName);
            dateText.setText("");
            // A null source with the chat placeholder drawable is passed so the image does not
            // keep the previous question's photo while this one has no avatar.
            Utility.loadWithGlide(activity.getApplicationContext(), null, img,
                    ResourcesCompat.getDrawable(activity.getResources(), R.drawable.placeholder_chat_image, null));
            if (chatQuestion.getBookInfo() != null) {
                ChatBook bookInfo = chatQuestion.getBookInfo();

                //PatientFullName
                // The temporary name and family are each followed by a space, so "A B " keeps a
                // trailing space. If both are null, the fixed placeholder is used instead.
                if (bookInfo.getPatientTempName() != null || bookInfo.getPatientTempFamily() != null) {
                    if (bookInfo.getPatientTempName() != null)
                        patientFullName.append(bookInfo.getPatientTempName()).append(" ");
                    if (bookInfo.getPatientTempFamily() != null)
                        patientFullName.append(bookInfo.getPatientTempFamily()).append(" ");
                } else {
                    patientFullName.append("ناشناس");
                }
                nameText.setText(patientFullName);


                // bookFrom is read by parseDate as seconds; when it is null, the date line stays
                // empty from the reset above.
                if (chatQuestion.getBookInfo().getBookFrom() != null) {
                    Utility.loadHtmlToTextView(dateText,parseDate(chatQuestion.getBookInfo().getBookFrom()));
                }

                // With no avatar, the placeholder set during the reset stays in place.
                if (chatQuestion.getAvatar() != null) {
                    Utility.loadWithGlide(
                            activity.getApplicationContext(),
                            chatQuestion.getAvatar(),
                            img,
                            null);
                }
            }

            if (chatQuestion.getLastMessage() != null) {
                ChatMessage lastMessage = chatQuestion.getLastMessage();
                StringBuilder lastMessageStringBuilder = new StringBuilder();
                // The prefix marks who sent the last message: the doctor's prefix when the owner
                // id equals the session's chat user id, the patient's prefix otherwise. The owner,
                // its id and the text must be non-null here.
                if (lastMessage.getOwner().getId().equals(sessionManager.getChatUserId())) {
                    lastMessageStringBuilder.append("پزشک: ");
                } else {
                    lastMessageStringBuilder.append("بیمار: ");
                }

                if (lastMessage.getText().startsWith("upload://")) {
                    lastMessageStringBuilder.append("فایل");
                } else {
                    lastMessageStringBuilder.append(lastMessage.getText());
                }

                Utility.loadHtmlToTextView(lastMessageText,lastMessageStringBuilder.toString());
            } else {
                // Cleared so a recycled card does not show another question's message.
                lastMessageText.setText("");
            }

            if (chatQuestion.getServiceIcon() != null) {
                Utility.loadWithGlide(
                        activity,
                        chatQuestion.getServiceIcon(),
                        consultTypeIcon,
                        null);
            }

            // The country row appears only when both the name and the icon are present; otherwise
            // the whole row is hidden.
            if (chatQuestion.getCountryName() != null && chatQuestion.getCountryIcon() != null) {
                countryInfoLayout.setVisibility(View.VISIBLE);
                if (chatQuestion.getCountryIcon() != null) {
                    Utility.loadWithGlide(
                            activity,
                            chatQuestion.getCountryIcon(),
                            countryIcon,
                            null);
                }
                if (chatQuestion.getCountryName() != null) {
                    countryNameText.setText(chatQuestion.getCountryName());
                }
            }else{
                countryInfoLayout.setVisibility(View.GONE);
            }


            // The click handler is replaced on every bind so it refers to this question, and the
            // margins depend on the position passed in.
            setActionListener(chatQuestion);
            handleMargins(position);
        }

        private String parseDate(String bookFrom) {
            SessionManager sessionManager = new SessionManager(activity);
            // bookFrom holds seconds while PersianDate takes milliseconds, so "1000" becomes
            // 1000000 ms. The process-wide default time zone is set to Asia/Tehran before the
            // conversion, so the hour and minute are read in that zone.
            long ts = Long.parseLong(bookFrom);
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
            PersianDate date = new PersianDate(ts*1000);
            // The day, the Persian month name and a zero-padded time follow a fixed prefix; an
            // hour of 9 and a minute of 5 give "09:05".
            return "زمان نوبت: "+date.getShDay() + " " + Utility.getPersianMonthName(date.getShMonth()) + " "+ String.format("%02d",date.getHour()) + ":" + String.format("%02d",date.getMinute());
        }

        private void handleMargins(int position) {
            // The cast assumes the list is laid out by a GridLayoutManager; any other layout
            // manager's params type throws ClassCastException.
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) root.getLayoutParams();
            // Margins in dp: the first card gets 16 on top and 8 below, the last card 0 on top and
            // 16 below, and every other card 0 on top and 8 below, all with 16 on each side, so
            // cards sit 8dp apart. A one-item list takes this first branch and ends with 8dp
            // below.
            if (position == 0) {
                params.setMargins(
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(8, activity));
            } else if (position == getItemCount() - 1) {
                params.setMargins(
                        (int) Statics.convertDpToPixel(16, activity),
                        0,
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(16, activity));

            } else {
                params.setMargins(
                        (int) Statics.convertDpToPixel(16, activity),
                        0,
                        (int) Statics.convertDpToPixel(16, activity),
                        (int) Statics.convertDpToPixel(8, activity));
            }

            // Setting the params back makes the view request a new layout that uses the changed
            // margins.
            root.setLayoutParams(params);
        }
    }

    /**
     * Swaps the entries in a copy of the current list (which cannot be changed) and submits it; the
     * diff reports the move.
     */
    public void swapItem(int oldPos, int newPos) {
        List<ChatQuestion> list = new ArrayList<>(getCurrentList());
        Collections.swap(list, oldPos, newPos);
        submitList(list);
    }

}
