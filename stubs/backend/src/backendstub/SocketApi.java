/*
 * Backend stand-in (stubs/backend): the chat server's socket.io side, which no registry serves.
 * netty-socketio over websocket only; the token comes in the handshake query (?token=...).
 * Events in: rooms:join, messages:create, messages:delete, messages:read, rooms:unreads, states:*.
 * Events out: messages:new, messages:deleted, message:read, rooms-c:unread, rooms:new,
 * rooms:archive. Payloads are Maps/Lists (the client receives JSON objects).
 */
package backendstub;

import com.corundumstudio.socketio.AuthorizationResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The socket.io server: joins, messages, read receipts, unread counts. */
final class SocketApi {

    private final Store store;
    private final String host;
    private final int port;
    private SocketIOServer server;

    SocketApi(Store store, String host, int port) {
        this.store = store;
        this.host = host;
        this.port = port;
    }

    void start() {
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        config.setTransports(Transport.WEBSOCKET);
        config.getSocketConfig().setReuseAddress(true);
        config.setAuthorizationListener(data -> {
            Store.User u = store.userByToken(data.getSingleUrlParam("token"));
            if (u == null) BackendServer.log("socket refused: bad token");
            return u == null ? AuthorizationResult.FAILED_AUTHORIZATION : AuthorizationResult.SUCCESSFUL_AUTHORIZATION;
        });
        server = new SocketIOServer(config);
        server.addConnectListener(c -> BackendServer.log("socket connect " + who(c)));
        server.addDisconnectListener(c -> BackendServer.log("socket disconnect " + who(c)));
        server.addEventListener("rooms:join", Map.class, (c, data, ack) -> join(c, data));
        server.addEventListener("messages:create", Map.class, (c, data, ack) -> create(c, data));
        server.addEventListener("messages:delete", Map.class, (c, data, ack) -> delete(c, data));
        server.addEventListener("messages:read", Map.class, (c, data, ack) -> read(c, data));
        server.addEventListener("rooms:unreads", Map.class, (c, data, ack) -> unreads(c, data));
        for (String state : new String[]{"states:rooms:update", "states:messages:updateOne",
                "states:messages:updateAll", "states:files:updateOne", "states:files:updateAll"}) {
            server.addEventListener(state, Map.class, (c, data, ack) -> BackendServer.log("socket " + state + " " + data + " from " + who(c)));
        }
        server.start();
    }

    void stop() {
        if (server != null) server.stop();
        server = null;
    }

    private Store.User user(SocketIOClient c) {
        return store.userByToken(c.getHandshakeData().getSingleUrlParam("token"));
    }

    private String who(SocketIOClient c) {
        Store.User u = user(c);
        return u == null ? "?" : (u == store.doctor ? "doctor " : "patient ") + u.chatId;
    }

    private static String text(Map<?, ?> data, String key) {
        Object v = data == null ? null : data.get(key);
        return v == null ? null : String.valueOf(v);
    }

    // ------------------------------------------------------------------ events in

    private void join(SocketIOClient c, Map<?, ?> data) {
        Store.User u = user(c);
        Store.Room r = store.room(text(data, "roomId"));
        if (u == null || r == null || !store.member(r, u.chatId)) {
            BackendServer.log("socket rooms:join refused " + data + " from " + who(c));
            return;
        }
        c.joinRoom(r.roomId);
        BackendServer.log("socket rooms:join " + r.roomId + " by " + who(c));
    }

    private void create(SocketIOClient c, Map<?, ?> data) {
        Store.User u = user(c);
        Store.Room r = store.room(text(data, "room"));
        String body = text(data, "text");
        if (u == null || r == null || !store.member(r, u.chatId) || !"active".equals(r.status) || body == null || body.isEmpty()) {
            BackendServer.log("socket messages:create refused " + data + " from " + who(c));
            return;
        }
        BackendServer.log("socket messages:create room " + r.roomId + " handler " + text(data, "handler") + " by " + who(c));
        postMessage(r, u.chatId, body, "text", text(data, "handler"));
    }

    private void delete(SocketIOClient c, Map<?, ?> data) {
        Store.User u = user(c);
        Store.Msg m = store.message(text(data, "message"));
        if (u == null || m == null || !m.ownerChatId.equals(u.chatId)) {
            BackendServer.log("socket messages:delete refused " + data + " from " + who(c));
            return;
        }
        deleteMessage(m);
    }

    private void read(SocketIOClient c, Map<?, ?> data) {
        Store.User u = user(c);
        Store.Msg m = store.message(text(data, "id"));
        if (u == null || m == null || !store.member(store.room(m.roomId), u.chatId)) {
            BackendServer.log("socket messages:read refused " + data + " from " + who(c));
            return;
        }
        readMessage(m, u.chatId);
    }

    /**
     * The app sends the getQuestions result it holds ({open_questions: [{room_id...}]}); a
     * "rooms" list of ids is read too. Without either, every room of the user is counted.
     */
    private void unreads(SocketIOClient c, Map<?, ?> data) {
        Store.User u = user(c);
        if (u == null) return;
        Set<String> ids = new LinkedHashSet<>();
        if (data != null && data.get("open_questions") instanceof List) {
            for (Object q : (List<?>) data.get("open_questions"))
                if (q instanceof Map && ((Map<?, ?>) q).get("room_id") != null) ids.add(String.valueOf(((Map<?, ?>) q).get("room_id")));
        }
        if (data != null && data.get("rooms") instanceof List) for (Object id : (List<?>) data.get("rooms")) ids.add(String.valueOf(id));
        if (data == null || !(data.containsKey("open_questions") || data.containsKey("rooms"))) synchronized (store) {
            for (Store.Room r : store.rooms.values()) if (store.member(r, u.chatId)) ids.add(r.roomId);
        }
        for (String id : ids) {
            Store.Room r = store.room(id);
            if (r == null || !store.member(r, u.chatId)) continue;
            int count = store.unreadCount(r, u.chatId);
            if (count > 0) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("room", r.roomId);
                out.put("count", count);
                c.sendEvent("rooms-c:unread", out);
                BackendServer.log("socket rooms-c:unread " + out + " to " + who(c));
            }
        }
    }

    // ------------------------------------------------------------------ actions (also used by HTTP and the patient side)

    /** Stores a message (once per handler in a room) and emits messages:new to the room. */
    Store.Msg postMessage(Store.Room r, String ownerChatId, String text, String type, String handler) {
        Store.Msg m;
        synchronized (store) {
            String h = handler == null || handler.isEmpty() ? Store.randomHandler() : handler;
            m = store.byHandler(r, h);
            if (m == null) m = store.newMessage(r, ownerChatId, text, type, h, System.currentTimeMillis() / 1000);
        }
        emit(r.roomId, null, "messages:new", store.messageJson(m, true));
        return m;
    }

    void deleteMessage(Store.Msg m) {
        synchronized (store) {
            if (m.deletedAt == null) m.deletedAt = Store.iso(System.currentTimeMillis() / 1000);
        }
        emit(m.roomId, null, "messages:deleted", store.messageJson(m, true));
    }

    /** Marks a message read by a user and emits message:read {message, room, reader}. */
    boolean readMessage(Store.Msg m, String readerChatId) {
        if (!store.markRead(m, readerChatId, System.currentTimeMillis() / 1000)) return false;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("message", store.messageJson(m, true));
        out.put("room", m.roomId);
        out.put("reader", readerChatId);
        emit(m.roomId, null, "message:read", out);
        return true;
    }

    /** A new consultation: the doctor's sockets join its room and get rooms:new. */
    void roomOpened(Store.Room r) {
        for (SocketIOClient c : userClients(store.doctor.chatId)) c.joinRoom(r.roomId);
        emit(null, store.doctor.chatId, "rooms:new", store.roomJson(r));
    }

    void roomArchived(Store.Room r) {
        emit(r.roomId, store.doctor.chatId, "rooms:archive", store.roomJson(r));
    }

    boolean joined(String chatId, String roomId) {
        for (SocketIOClient c : userClients(chatId)) if (c.getAllRooms().contains(roomId)) return true;
        return false;
    }

    private List<SocketIOClient> userClients(String chatId) {
        List<SocketIOClient> out = new ArrayList<>();
        if (server == null) return out;
        for (SocketIOClient c : server.getAllClients()) {
            Store.User u = user(c);
            if (u != null && u.chatId.equals(chatId)) out.add(c);
        }
        return out;
    }

    /** Sends to the clients in a room and/or of a user, each client once. */
    private void emit(String roomId, String userChatId, String event, Object data) {
        if (server == null) return;
        Set<SocketIOClient> to = new LinkedHashSet<>();
        if (roomId != null) to.addAll(server.getRoomOperations(roomId).getClients());
        if (userChatId != null) to.addAll(userClients(userChatId));
        for (SocketIOClient c : to) c.sendEvent(event, data);
        BackendServer.log("socket " + event + " to " + to.size() + " client(s)" + (roomId != null ? " in room " + roomId : ""));
    }
}
