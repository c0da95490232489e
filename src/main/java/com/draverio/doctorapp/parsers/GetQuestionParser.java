/*
 * Builds a ChatQuestion from one question object in JSON, copying each known key only when it is
 * present, so absent keys keep the model's defaults. Flat text fields are copied directly.
 * book_info and chat_restrictions are handed to Gson as re-serialized JSON text. last_message is
 * walked by hand into a ChatMessage, together with its readBy list and owner. The source object is
 * held from construction, so parseJsonObject can be called more than once, and each call builds a
 * new ChatQuestion.
 */
package com.draverio.doctorapp.parsers;

import com.google.gson.Gson;
import com.draverio.doctorapp.models.ChatMerva.ChatBook;
import com.draverio.doctorapp.models.ChatMerva.ChatMessage;
import com.draverio.doctorapp.models.ChatMerva.ChatQuestion;
import com.draverio.doctorapp.models.ChatMerva.ChatRestrictions;
import com.draverio.doctorapp.models.ChatMerva.ChatUser;
import com.draverio.doctorapp.models.ChatMerva.ReadByItemData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetQuestionParser {
    /**
     * Source object for every parse call; it is only read, never modified.
     */
    JSONObject result;

    public GetQuestionParser(JSONObject result) {
        this.result = result;
    }

    /**
     * A present value of the wrong shape, such as a non-object under book_info, makes the org.json
     * getters throw JSONException out of this method, so the caller gets no partial result.
     */
    public ChatQuestion parseJsonObject() throws JSONException {
        ChatQuestion question = new ChatQuestion();

        if (result.has("id")) {
            question.setId(result.getString("id"));
        }

        if (result.has("room_id")) {
            question.setRoomId(result.getString("room_id"));
        }

        if (result.has("room_name")) {
            question.setRoomName(result.getString("room_name"));
        }

        if (result.has("status")) {
            question.setStatus(result.getString("status"));
        }
        if (result.has("created_at")) {
            question.setCreatedAt(result.getString("created_at"));
        }
        if (result.has("department")) {
            question.setDepartment(result.getString("department"));
        }
        if (result.has("book_info")) {
            // The nested JSONObject is turned back into text so Gson can map it onto ChatBook by
            // field names.
            ChatBook chatBook = new Gson().fromJson(String.valueOf(result.getJSONObject("book_info"))
                    , ChatBook.class);
            question.setBookInfo(chatBook);
        }
        if (result.has("show_btn_end")) {
            question.setShowBtnEnd(result.getString("show_btn_end"));
        }

        if (result.has("chat_restrictions")) {
            ChatRestrictions chatRestrictions = new Gson().fromJson(String.valueOf(result.getJSONObject("chat_restrictions")), ChatRestrictions.class);
            question.setChatRestrictions(chatRestrictions);
        }

        if (result.has("last_message")) {
            // Reading with get().toString() turns a JSON null into the text "null", which the next
            // check skips, so a null last message leaves the field unset instead of failing.
            String lastMessageStr = result.get("last_message").toString();
            if (!lastMessageStr.equals("null")) {
                JSONObject lastMessageObj = new JSONObject(lastMessageStr);
                ChatMessage lastMessage = new ChatMessage();

                if (lastMessageObj.has("id")) {
                    lastMessage.setId(lastMessageObj.getString("id"));
                }

                if (lastMessageObj.has("text")) {
                    lastMessage.setText(lastMessageObj.getString("text"));
                }

                if (lastMessageObj.has("posted")) {
                    lastMessage.setPosted(lastMessageObj.getString("posted"));
                }

                // read by
                if (lastMessageObj.has("readBy")) {
                    JSONArray readByJson = lastMessageObj.getJSONArray("readBy");
                    List<ReadByItemData> readByList = new ArrayList<>();
                    for (int i = 0; i < readByJson.length(); i++) {
                        // Each entry must be a JSON object, otherwise the cast fails. One
                        // ReadByItemData is added per entry even when it has none of the three
                        // keys, so the list length always equals the array length.
                        JSONObject readByEntry = (JSONObject) readByJson.get(i);
                        ReadByItemData readByData = new ReadByItemData();

                        if (readByEntry.has("reader")) {
                            ChatUser readerUser = new ChatUser();
                            // The reader arrives as a bare id, so only the id of the ChatUser is
                            // filled.
                            readerUser.setId(readByEntry.getString("reader"));
                            readByData.setReader(readerUser);
                        }
                        if (readByEntry.has("_id")) {
                            readByData.setId(readByEntry.getString("_id"));
                        }
                        if (readByEntry.has("readAt")) {
                            readByData.setReadAt(readByEntry.getString("readAt"));
                        }
                        readByList.add(readByData);
                    }
                    lastMessage.setReadBy(readByList);
                }

                if (lastMessageObj.has("owner")) {
                    ChatUser chatUser = new ChatUser();
                    chatUser.setId(lastMessageObj.getString("owner"));
                    lastMessage.setOwner(chatUser);
                }

                question.setLastMessage(lastMessage);
            }
        }

        if (result.has("service_icon")) {
            question.setServiceIcon(result.getString("service_icon"));
        }

        if (result.has("country_icon")) {
            // The comparison keeps the text "null" out of the model, so such a value leaves the
            // field unset; the same check guards country_name and avatar.
            if(!result.getString("country_icon").equals("null")) {
                question.setCountryIcon(result.getString("country_icon"));
            }
        }

        if (result.has("country_name")) {
            if(!result.getString("country_name").equals("null")) {
                question.setCountryName(result.getString("country_name"));
            }
        }

        if (result.has("avatar")) {
            if(!result.getString("avatar").equals("null")){
                question.setAvatar(result.getString("avatar"));
            }
        }

        return question;
    }
}
