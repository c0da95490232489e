/*
 * Checks that GetQuestionParser turns one room entry, given as a JSONObject, into a ChatQuestion
 * with its booking data and optional last message. The shared room JSON is extended per test, with
 * or without a last_message. Its avatar and country fields are given either as real values or as
 * the text "null".
 */
package com.draverio.doctorapp.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.draverio.doctorapp.models.ChatMerva.ChatMessage;
import com.draverio.doctorapp.models.ChatMerva.ChatQuestion;

import org.json.JSONObject;
import org.junit.Test;

/** The room entries of getQuestions / getQuestionWithLetschatId, in the shape the stand-in sends them. */
public class GetQuestionParserTest {

    /**
     * Left without its closing brace, so each test can append last_message, avatar or country
     * fields and then close the object.
     */
    private static final String ROOM = "{\"id\":\"101\",\"room_id\":\"64d0c0ffee00000000000101\",\"room_name\":\"consult-101\","
            + "\"status\":\"active\",\"created_at\":\"1734400000\",\"department\":\"online\","
            + "\"book_info\":{\"patient_temp_name\":\"علی\",\"patient_temp_family\":\"رضایی\",\"patient_temp_cell\":\"09350000201\","
            + "\"book_from\":\"1734405400\",\"expertise\":\"داخلی\",\"expertises\":[{\"name\":\"داخلی\"}]},"
            + "\"show_btn_end\":\"1734405400\"";

    @Test
    public void roomWithLastMessage() throws Exception {
        // The owner and the reader come as bare id strings and are expected back as user objects
        // whose id is that string.
        ChatQuestion q = new GetQuestionParser(new JSONObject(ROOM + ",\"last_message\":{\"id\":\"m7\",\"text\":\"جواب آزمایش را فرستادم.\","
                + "\"posted\":\"2024-12-17T02:31:00.000Z\",\"owner\":\"64d0c0ffee0000000000a201\","
                + "\"readBy\":[{\"reader\":\"64d0c0ffee0000000000d017\",\"_id\":\"r1\",\"readAt\":\"2024-12-17T02:35:00.000Z\"}]},"
                + "\"avatar\":\"null\",\"country_name\":\"null\",\"country_icon\":\"null\"}")).parseJsonObject();
        assertEquals("101", q.getId());
        assertEquals("64d0c0ffee00000000000101", q.getRoomId());
        assertEquals("consult-101", q.getRoomName());
        assertEquals("active", q.getStatus());
        assertEquals("1734400000", q.getCreatedAt());
        assertEquals("online", q.getDepartment());
        assertEquals("علی", q.getBookInfo().getPatientTempName());
        assertEquals("رضایی", q.getBookInfo().getPatientTempFamily());
        assertEquals("1734405400", q.getBookInfo().getBookFrom());
        assertEquals("1734405400", q.getShowBtnEnd());
        ChatMessage last = q.getLastMessage();
        assertEquals("m7", last.getId());
        assertEquals("جواب آزمایش را فرستادم.", last.getText());
        assertEquals("2024-12-17T02:31:00.000Z", last.getPosted());
        assertEquals("64d0c0ffee0000000000a201", last.getOwner().getId());
        assertEquals(1, last.getReadBy().size());
        assertEquals("64d0c0ffee0000000000d017", last.getReadBy().get(0).getReader().getId());
        assertEquals("r1", last.getReadBy().get(0).getId());
        assertEquals("2024-12-17T02:35:00.000Z", last.getReadBy().get(0).getReadAt());
        assertNull("the text \"null\" means none", q.getAvatar());
        assertNull(q.getCountryName());
        assertNull(q.getCountryIcon());
        // The JSON sets neither flag, and both come back false.
        assertFalse(q.hasNewMessage());
        assertFalse(q.isNewRoom());
    }

    @Test
    public void roomWithoutLastMessage() throws Exception {
        // With no last_message key at all, the last message is null.
        ChatQuestion absent = new GetQuestionParser(new JSONObject(ROOM + "}")).parseJsonObject();
        assertEquals("64d0c0ffee00000000000101", absent.getRoomId());
        assertNull(absent.getLastMessage());
        // An explicit JSON null gives the same result as a missing key, and an avatar other than
        // "null" is kept as sent.
        ChatQuestion nullMessage = new GetQuestionParser(new JSONObject(ROOM + ",\"last_message\":null,\"avatar\":\"/a.png\"}")).parseJsonObject();
        assertNull(nullMessage.getLastMessage());
        assertEquals("/a.png", nullMessage.getAvatar());
    }
}
