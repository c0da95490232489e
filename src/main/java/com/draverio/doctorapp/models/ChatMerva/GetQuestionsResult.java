/*
 * Carries the chat list response as three Gson-mapped lists, each routed through
 * EmptyStringAsNullTypeAdapter: rooms to join under join_room, and ChatQuestion entries split into
 * open_questions and closed_questions.
 */
package com.draverio.doctorapp.models.ChatMerva;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.draverio.doctorapp.helper.EmptyStringAsNullTypeAdapter;

import java.io.Serializable;
import java.util.List;

public class GetQuestionsResult implements Serializable {

    @SerializedName("join_room")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private List<ChatJoinRoom> joinRoom;
    /**
     * Open and closed entries share the ChatQuestion type; each of the three lists is null when
     * its key is absent from the JSON.
     */
    @SerializedName("open_questions")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private List<ChatQuestion> openQuestions;
    @SerializedName("closed_questions")
    @JsonAdapter(EmptyStringAsNullTypeAdapter.class)
    private List<ChatQuestion> closedQuestions;

    public List<ChatJoinRoom> getJoinRoom() {
        return joinRoom;
    }

    public void setJoinRoom(List<ChatJoinRoom> joinRoom) {
        this.joinRoom = joinRoom;
    }

    public List<ChatQuestion> getOpenQuestions() {
        return openQuestions;
    }

    public void setOpenQuestions(List<ChatQuestion> openQuestions) {
        this.openQuestions = openQuestions;
    }

    public List<ChatQuestion> getClosedQuestions() {
        return closedQuestions;
    }

    public void setClosedQuestions(List<ChatQuestion> closedQuestions) {
        this.closedQuestions = closedQuestions;
    }


    /**
     * Lists print in List.toString form, for example openQuestions=[ChatQuestion{...},
     * ChatQuestion{...}], and a null list prints as null.
     */
    @Override
    public String toString() {
        return "GetQuestionsResult{" +
                "joinRoom=" + joinRoom +
                ", openQuestions=" + openQuestions +
                ", closedQuestions=" + closedQuestions +
                '}';
    }
}
