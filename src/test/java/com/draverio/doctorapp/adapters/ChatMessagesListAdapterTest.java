/*
 * Checks that ChatMessagesListAdapter maps each kind of chat row to its view type and inflates the
 * matching layout. A table pairs a built message with its expected view type and layout resource.
 * The same list backs the adapter, so table row i is adapter position i. The signed-in chat user
 * is stored through SessionManager first; that id is what separates own (right) rows from the
 * patient's (left) rows.
 */
package com.draverio.doctorapp.adapters;

import static com.draverio.doctorapp.adapters.ChatMessagesListAdapter.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.*;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draverio.doctorapp.R;
import com.draverio.doctorapp.helper.SessionManager;
import com.draverio.doctorapp.models.ChatMerva.ChatMessage;
import com.draverio.doctorapp.models.ChatMerva.ChatUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Each row kind (own / other x text, audio, image, document, deleted, sending) gets its view type and layout. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessagesListAdapterTest {

    /**
     * Two owner ids: ME is stored as the session's chat user, so its messages are expected on the
     * right, while PATIENT is any other id.
     */
    private static final String ME = "64d0c0ffee0000000000d017", PATIENT = "64d0c0ffee0000000000a201";

    /**
     * Builds a message in which only the owner, the type and the deletion vary. The text is the
     * same upload address for every row, so it cannot be what picks the view type.
     */
    private static ChatMessage message(String owner, String type, boolean deleted) {
        ChatMessage m = new ChatMessage();
        ChatUser u = new ChatUser();
        u.setId(owner);
        m.setOwner(u);
        m.setType(type);
        m.setText("upload://files/room/1/name.mp3");
        // Deletion outranks type: a deleted own image is expected as TYPE_DELETED_MESSAGE_RIGHT,
        // not TYPE_RIGHT_IMAGE.
        if (deleted) m.setDeletedAt("2024-08-03T10:00:00Z");
        return m;
    }

    /** Classes, ids and backgrounds of a view tree: tells the own layouts from the other side's. */
    private static String print(View v) {
        // Renders the tree as Class#id(children...), adding the identity of each identified view's
        // background constant state. Two layouts with the same views but different drawables
        // therefore print differently.
        StringBuilder b = new StringBuilder(v.getClass().getSimpleName()).append('#').append(v.getId());
        if (v.getId() != View.NO_ID && v.getBackground() != null) b.append('@').append(System.identityHashCode(v.getBackground().getConstantState()));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append('(').append(print(((ViewGroup) v).getChildAt(i))).append(')');
        }
        return b.toString();
    }

    @Test
    public void eachRowKindGetsItsViewTypeAndLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new SessionManager(activity).setChatUserId(ME);
        // Columns are the message, the expected view type and the expected layout. A patient's
        // "sending" row falls back to left text, and the null entry is expected to give the
        // loading row.
        Object[][] rows = {
                {message(ME, "text", false), TYPE_RIGHT_TEXT, R.layout.item_chat_text_message_own_user},
                {message(ME, "audio", false), TYPE_RIGHT_VOICE, R.layout.item_chat_voice_message_own_user},
                {message(ME, "image", false), TYPE_RIGHT_IMAGE, R.layout.item_chat_image_file_message_own_user},
                {message(ME, "document", false), TYPE_RIGHT_PDF, R.layout.item_chat_pdf_file_message_own_user},
                {message(ME, "sending", false), TYPE_RIGHT_SENDING_FILE, R.layout.item_chat_sending_file_message_own_user},
                {message(ME, "image", true), TYPE_DELETED_MESSAGE_RIGHT, R.layout.item_chat_deleted_message_own_user},
                {message(PATIENT, "text", false), TYPE_LEFT_TEXT, R.layout.item_chat_text_message},
                {message(PATIENT, "audio", false), TYPE_LEFT_VOICE, R.layout.item_chat_voice_message},
                {message(PATIENT, "image", false), TYPE_LEFT_IMAGE, R.layout.item_chat_image_file_message},
                {message(PATIENT, "document", false), TYPE_LEFT_PDF, R.layout.item_chat_pdf_file_message},
                {message(PATIENT, "sending", false), TYPE_LEFT_TEXT, R.layout.item_chat_text_message},
                {message(PATIENT, "text", true), TYPE_DELETED_MESSAGE_LEFT, R.layout.item_chat_deleted_message},
                {null, TYPE_LOADING, R.layout.item_loading},
        };
        ArrayList<ChatMessage> items = new ArrayList<>();
        for (Object[] row : rows) items.add((ChatMessage) row[0]);
        RecyclerView list = new RecyclerView(activity);
        // A one-column reversed grid gives the RecyclerView a layout manager, so it can serve as
        // the inflation parent.
        list.setLayoutManager(new GridLayoutManager(activity, 1, GridLayoutManager.VERTICAL, true));
        ChatMessagesListAdapter adapter = new ChatMessagesListAdapter(activity, items, null);
        for (int i = 0; i < rows.length; i++) {
            int type = adapter.getItemViewType(i);
            assertEquals("view type of row " + i, rows[i][1], type);
            // Inflated against the same parent the holder is created for, without attaching, so
            // both trees are built the same way before they are printed and compared.
            View expected = LayoutInflater.from(activity).inflate((Integer) rows[i][2], list, false);
            assertEquals("layout of row " + i, print(expected), print(adapter.createViewHolder(list, type).itemView));
        }
    }
}
