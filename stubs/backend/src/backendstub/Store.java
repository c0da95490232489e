/*
 * Backend stand-in (stubs/backend): stands in for the app's server, which no registry serves.
 * This file holds the server's state in memory (doctor, patients, terminals, login codes,
 * consultations and their chat rooms and messages), loaded from seed.json at start, and shapes
 * the JSON objects the app reads. Nothing here is a canned answer: every reply is built from
 * this state.
 */
package backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/** In-memory state of the backend stand-in. All methods that touch state are synchronized. */
public final class Store {

    /** A chat user: the doctor or a patient. */
    static final class User {
        String id;          // site user id (the doctor's is sent as sender_id by the app)
        String chatId;      // chat user id (owner of messages)
        String name, family, cell, image = "";
        String token;       // socket token, from the seed
    }

    /** A consultation (question) and its chat room. */
    static final class Room {
        String questionId, roomId, patientChatId, expertise, department;
        String status = "active";
        long bookFrom, createdAt, closedAt, lastActivity;
        final List<Msg> messages = new ArrayList<>();
    }

    /** One chat message. */
    static final class Msg {
        String id, handler, text, type, ownerChatId, roomId, deletedAt;
        long posted;
        final List<String[]> readBy = new ArrayList<>(); // {reader chat id, read id, readAt}
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ZoneId TEHRAN = ZoneId.of("Asia/Tehran");
    private final long started = System.currentTimeMillis() / 1000;
    private final AtomicLong seq = new AtomicLong();

    final User doctor = new User();
    final Map<String, User> patients = new LinkedHashMap<>();          // chat id -> patient
    final Map<String, Room> rooms = new LinkedHashMap<>();             // room id -> room
    final Map<String, String> terminals = new HashMap<>();             // device id -> terminal id
    final Map<String, String> codes = new HashMap<>();                 // cell -> last code
    final Set<String> certificates = new HashSet<>();                  // certificates handed out by login
    final List<Map<String, Object>> menu = new ArrayList<>();          // consultDocMenu items
    private int nextQuestionId = 100;

    /** Reads the seed file. Urls that start with "/" get baseUrl in front. */
    synchronized void load(Path seedFile, Path seedFilesDir, Path filesDir, String baseUrl) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject();
        long now = System.currentTimeMillis() / 1000;
        JsonObject d = seed.getAsJsonObject("doctor");
        readUser(doctor, d);
        doctor.image = absolute(str(d, "image"), baseUrl);
        for (JsonElement e : seed.getAsJsonArray("patients")) {
            User u = readUser(new User(), e.getAsJsonObject());
            u.image = absolute(str(e.getAsJsonObject(), "avatar"), baseUrl);
            patients.put(u.chatId, u);
        }
        for (JsonElement e : seed.getAsJsonArray("consultations")) {
            JsonObject c = e.getAsJsonObject();
            Room r = new Room();
            r.questionId = str(c, "id");
            r.roomId = str(c, "room_id");
            r.patientChatId = str(c, "patient");
            r.expertise = str(c, "expertise");
            r.department = str(c, "department");
            r.status = str(c, "status");
            r.bookFrom = c.has("book_from") ? c.get("book_from").getAsLong() : now + 60 * c.get("book_from_min").getAsLong();
            r.createdAt = Math.min(now, r.bookFrom) - 600;
            nextQuestionId = Math.max(nextQuestionId, Integer.parseInt(r.questionId));
            for (JsonElement me : c.getAsJsonArray("messages")) {
                JsonObject m = me.getAsJsonObject();
                String owner = "doctor".equals(str(m, "from")) ? doctor.chatId : r.patientChatId;
                long posted = now + 60 * m.get("min").getAsLong();
                r.createdAt = Math.min(r.createdAt, posted - 60);
                Msg msg;
                if (m.has("file")) {
                    String name = str(m, "file");
                    String address = r.roomId + "/seed/" + name;
                    Path target = filesDir.resolve(address);
                    Files.createDirectories(target.getParent());
                    Files.copy(seedFilesDir.resolve(name), target, StandardCopyOption.REPLACE_EXISTING);
                    msg = newMessage(r, owner, "upload://files/" + address, fileType(name), randomHandler(), posted);
                } else {
                    msg = newMessage(r, owner, str(m, "text"), "text", randomHandler(), posted);
                }
                if (m.has("read") && m.get("read").getAsBoolean()) {
                    markRead(msg, "doctor".equals(str(m, "from")) ? r.patientChatId : doctor.chatId, posted + 30);
                }
            }
            r.lastActivity = Math.max(r.lastActivity, r.createdAt);
            if ("closed".equals(r.status)) r.closedAt = r.lastActivity + 600;
            rooms.put(r.roomId, r);
        }
        for (JsonElement e : seed.getAsJsonArray("menu")) {
            JsonObject m = e.getAsJsonObject();
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", str(m, "name"));
            item.put("icon", absolute(str(m, "icon"), baseUrl));
            Map<String, Object> entity = new LinkedHashMap<>();
            entity.put("activity_name", str(m, "activity_name"));
            entity.put("parameters", Map.of("url", absolute(str(m, "url"), baseUrl)));
            item.put("activity_entity", entity);
            menu.add(item);
        }
    }

    private static User readUser(User u, JsonObject o) {
        u.id = str(o, "id");
        u.chatId = str(o, "chat_user_id");
        u.name = str(o, "name");
        u.family = str(o, "family");
        u.cell = str(o, "cell");
        u.token = str(o, "token");
        return u;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String absolute(String url, String baseUrl) {
        return url != null && url.startsWith("/") ? baseUrl + url : (url == null ? "" : url);
    }

    // ------------------------------------------------------------------ ids, time, kinds

    String newId() {
        return String.format("%08x%016x", started, seq.incrementAndGet());
    }

    static String randomDigits(int n) {
        StringBuilder b = new StringBuilder();
        b.append(1 + RANDOM.nextInt(9));
        while (b.length() < n) b.append(RANDOM.nextInt(10));
        return b.toString();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String randomHandler() {
        return randomDigits(13);
    }

    static String iso(long seconds) {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(seconds));
    }

    /** The Jalali date-time as the app writes it for its own rows: "1403/5/12 - 14:7". */
    static String jalali(long seconds) {
        ZonedDateTime t = Instant.ofEpochSecond(seconds).atZone(TEHRAN);
        int gy = t.getYear(), gm = t.getMonthValue(), gd = t.getDayOfMonth();
        int[] gdm = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + gdm[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        long jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        long jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return jy + "/" + jm + "/" + jd + " - " + t.getHour() + ":" + t.getMinute();
    }

    /** "audio", "image" or "document" by extension, or null when the kind is not accepted. */
    static String fileType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3") || n.endsWith(".aac")) return "audio";
        if (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image";
        if (n.endsWith(".pdf")) return "document";
        return null;
    }

    // ------------------------------------------------------------------ lookups

    synchronized User userByToken(String token) {
        if (token == null) return null;
        if (token.equals(doctor.token)) return doctor;
        for (User p : patients.values()) if (token.equals(p.token)) return p;
        return null;
    }

    synchronized boolean validCertificate(String certificate) {
        return certificate != null && certificates.contains(certificate);
    }

    synchronized Room room(String roomId) {
        return roomId == null ? null : rooms.get(roomId);
    }

    synchronized Room roomByQuestion(String questionId) {
        for (Room r : rooms.values()) if (r.questionId.equals(questionId)) return r;
        return null;
    }

    synchronized Msg message(String messageId) {
        for (Room r : rooms.values()) for (Msg m : r.messages) if (m.id.equals(messageId)) return m;
        return null;
    }

    /** Every room has this one doctor and its patient. */
    boolean member(Room r, String chatId) {
        return chatId != null && (chatId.equals(r.patientChatId) || chatId.equals(doctor.chatId));
    }

    // ------------------------------------------------------------------ changes

    synchronized String registerTerminal(String deviceId) {
        String key = deviceId == null || deviceId.isEmpty() ? randomHex(8) : deviceId;
        return terminals.computeIfAbsent(key, k -> String.valueOf(1000 + terminals.size()));
    }

    synchronized boolean knownTerminal(String terminalId) {
        return terminalId != null && terminals.containsValue(terminalId);
    }

    /** A fresh 4-digit code for the doctor's cell, or null for an unknown cell. */
    synchronized String newCode(String cell) {
        if (cell == null || !cell.equals(doctor.cell)) return null;
        String code = randomDigits(4);
        codes.put(cell, code);
        return code;
    }

    synchronized String lastCode(String cell) {
        return codes.get(cell);
    }

    /** The new certificate when the code fits, "" when the code is wrong, null when none was asked. */
    synchronized String login(String cell, String code) {
        String expected = cell == null ? null : codes.get(cell);
        if (expected == null) return null;
        if (!expected.equals(code)) return "";
        codes.remove(cell);
        String certificate = randomHex(20);
        certificates.add(certificate);
        return certificate;
    }

    synchronized Msg newMessage(Room r, String ownerChatId, String text, String type, String handler, long posted) {
        Msg m = new Msg();
        m.id = newId();
        m.roomId = r.roomId;
        m.ownerChatId = ownerChatId;
        m.text = text;
        m.type = type;
        m.handler = handler;
        m.posted = posted;
        r.messages.add(m);
        r.lastActivity = Math.max(r.lastActivity, posted);
        return m;
    }

    synchronized Msg byHandler(Room r, String handler) {
        for (Msg m : r.messages) if (handler != null && handler.equals(m.handler)) return m;
        return null;
    }

    /** Adds a read mark unless the reader owns the message or has read it; true when added. */
    synchronized boolean markRead(Msg m, String readerChatId, long at) {
        if (m.ownerChatId.equals(readerChatId)) return false;
        for (String[] r : m.readBy) if (r[0].equals(readerChatId)) return false;
        m.readBy.add(new String[]{readerChatId, newId(), iso(at)});
        return true;
    }

    synchronized int unreadCount(Room r, String readerChatId) {
        int n = 0;
        for (Msg m : r.messages) {
            if (m.deletedAt != null || m.ownerChatId.equals(readerChatId)) continue;
            boolean read = false;
            for (String[] x : m.readBy) read |= x[0].equals(readerChatId);
            if (!read) n++;
        }
        return n;
    }

    synchronized Room openRoom(User patient, String expertise) {
        Room r = new Room();
        r.questionId = String.valueOf(++nextQuestionId);
        r.roomId = newId();
        r.patientChatId = patient.chatId;
        r.expertise = expertise == null ? "مشاوره عمومی" : expertise;
        r.department = "online";
        long now = System.currentTimeMillis() / 1000;
        r.createdAt = now;
        r.bookFrom = now;
        r.lastActivity = now;
        rooms.put(r.roomId, r);
        return r;
    }

    /** Active or closed rooms, most recent first. */
    synchronized List<Room> list(String status) {
        List<Room> out = new ArrayList<>();
        for (Room r : rooms.values()) if (r.status.equals(status)) out.add(r);
        Comparator<Room> order = "closed".equals(status)
                ? Comparator.comparingLong((Room r) -> r.closedAt) : Comparator.comparingLong((Room r) -> r.lastActivity);
        out.sort(order.reversed());
        return out;
    }

    // ------------------------------------------------------------------ JSON shapes (Maps/Lists)

    Map<String, Object> userJson(User u) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", u.chatId);
        o.put("name", u.name);
        o.put("family", u.family);
        return o;
    }

    synchronized User userByChatId(String chatId) {
        return doctor.chatId.equals(chatId) ? doctor : patients.get(chatId);
    }

    Map<String, Object> roomJson(Room r) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", r.roomId);
        o.put("name", "consult-" + r.questionId);
        o.put("question_id", r.questionId);
        o.put("status", r.status);
        return o;
    }

    /** A message as the history (room as an id) or a socket event (room as an object) carries it. */
    synchronized Map<String, Object> messageJson(Msg m, boolean roomAsObject) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", m.id);
        o.put("text", m.text);
        o.put("handler", m.handler);
        o.put("type", m.type);
        if (!"text".equals(m.type)) o.put("file_type", m.type);
        o.put("room", roomAsObject ? roomJson(rooms.get(m.roomId)) : m.roomId);
        o.put("owner", userJson(userByChatId(m.ownerChatId)));
        o.put("posted", iso(m.posted));
        o.put("postedJalali", jalali(m.posted));
        List<Object> readBy = new ArrayList<>();
        for (String[] r : m.readBy) readBy.add(Map.of("reader", Map.of("id", r[0]), "_id", r[1], "readAt", r[2]));
        o.put("readBy", readBy);
        if (m.deletedAt != null) o.put("deletedAt", m.deletedAt);
        return o;
    }

    /** A consultation as getQuestions and getQuestionWithLetschatId list it. */
    synchronized Map<String, Object> questionJson(Room r) {
        User p = patients.get(r.patientChatId);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", r.questionId);
        o.put("room_id", r.roomId);
        o.put("room_name", "consult-" + r.questionId);
        o.put("status", r.status);
        o.put("created_at", String.valueOf(r.createdAt));
        o.put("department", r.department);
        Map<String, Object> book = new LinkedHashMap<>();
        book.put("patient_temp_name", p.name);
        book.put("patient_temp_family", p.family);
        book.put("patient_temp_cell", p.cell);
        book.put("book_from", String.valueOf(r.bookFrom));
        book.put("expertise", r.expertise);
        book.put("expertises", List.of(Map.of("name", r.expertise)));
        o.put("book_info", book);
        o.put("show_btn_end", String.valueOf(r.bookFrom));
        if (!p.image.isEmpty()) o.put("avatar", p.image);
        Msg last = null;
        for (Msg m : r.messages) if (m.deletedAt == null) last = m;
        if (last != null) {
            // The list parses this one by hand: owner and reader are plain ids here.
            Map<String, Object> lm = new LinkedHashMap<>();
            lm.put("id", last.id);
            lm.put("text", last.text);
            lm.put("posted", iso(last.posted));
            lm.put("owner", last.ownerChatId);
            List<Object> readBy = new ArrayList<>();
            for (String[] x : last.readBy) readBy.add(Map.of("reader", x[0], "_id", x[1], "readAt", x[2]));
            lm.put("readBy", readBy);
            o.put("last_message", lm);
        }
        return o;
    }

    /** Newest first, from offset, at most limit. */
    synchronized List<Msg> history(Room r, int offset, int limit) {
        List<Msg> all = new ArrayList<>(r.messages);
        Collections.reverse(all);
        if (offset >= all.size() || limit <= 0) return new ArrayList<>();
        return new ArrayList<>(all.subList(Math.max(0, offset), Math.min(all.size(), offset + limit)));
    }

    static JsonArray parseArray(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }
}
