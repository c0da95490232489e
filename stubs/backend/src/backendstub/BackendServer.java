/*
 * Backend stand-in (stubs/backend): a small working server in place of the app's backend, which
 * no registry serves. It holds its data in memory from seed.json and answers the app over HTTP
 * (HttpApi) and socket.io (SocketApi). Start it from the project root with
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=backendstub.BackendServer
 * or in-process from a test: BackendServer.start(BackendServer.Settings.load()).
 * Settings: stubs/backend/server.properties, each key overridable by -Dbackend.<key>=...
 * The console (stdin) and the public methods below act as the patient side.
 */
package backendstub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Starts, stops and drives the backend stand-in. */
public final class BackendServer {

    /** Settings from server.properties; -Dbackend.&lt;key&gt; wins. Port 0 picks a free port. */
    public static final class Settings {
        public String host = "127.0.0.1";
        public int httpPort, socketPort;
        public int usable, last;
        public String link = "";
        /** Where uploads go; empty means a fresh temporary folder. */
        public String filesDir = "";
        public Path seedFile, seedFilesDir;

        /** Reads stubs/backend/server.properties (or -Dbackend.settings=path). */
        public static Settings load() throws IOException {
            return load(Path.of(System.getProperty("backend.settings", "stubs/backend/server.properties")));
        }

        public static Settings load(Path propertiesFile) throws IOException {
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(propertiesFile)) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            Path dir = propertiesFile.toAbsolutePath().getParent();
            Settings s = new Settings();
            s.host = get(p, "host");
            s.httpPort = Integer.parseInt(get(p, "http.port"));
            s.socketPort = Integer.parseInt(get(p, "socket.port"));
            s.usable = Integer.parseInt(get(p, "update.usable"));
            s.last = Integer.parseInt(get(p, "update.last"));
            s.link = get(p, "update.link");
            s.filesDir = get(p, "files.dir");
            if (!s.filesDir.isEmpty()) s.filesDir = dir.resolve(s.filesDir).normalize().toString();
            s.seedFile = dir.resolve(get(p, "seed.file")).normalize();
            s.seedFilesDir = dir.resolve(get(p, "seed.files.dir")).normalize();
            return s;
        }

        private static String get(Properties p, String key) {
            return System.getProperty("backend." + key, p.getProperty(key, "")).trim();
        }
    }

    final Settings settings;
    final Store store = new Store();
    Path filesDir;
    private boolean tempFilesDir;
    SocketApi socket;
    private HttpApi http;
    private int httpPort, socketPort;

    private BackendServer(Settings settings) {
        this.settings = settings;
    }

    /** Loads the seed and starts both servers; the instance knows its ports. */
    public static BackendServer start(Settings settings) throws IOException {
        BackendServer b = new BackendServer(settings);
        b.filesDir = (settings.filesDir.isEmpty() ? Files.createTempDirectory("backendstub-files")
                : Path.of(settings.filesDir)).toAbsolutePath().normalize();
        Files.createDirectories(b.filesDir);
        b.tempFilesDir = settings.filesDir.isEmpty();
        b.http = new HttpApi(b);
        b.httpPort = b.http.start(settings.host, settings.httpPort);
        try {
            // A free port for the socket side is looked up once HTTP holds its own, which it may
            // otherwise be handed again.
            b.socketPort = settings.socketPort != 0 ? settings.socketPort : freePort(settings.host);
            b.store.load(settings.seedFile, settings.seedFilesDir, b.filesDir, b.baseUrl());
            b.socket = new SocketApi(b.store, settings.host, b.socketPort);
            b.socket.start();
        } catch (IOException | RuntimeException e) {
            b.http.stop();
            throw e;
        }
        log("backend stand-in: HTTP " + b.baseUrl() + "/api/ , socket.io http://" + settings.host + ":" + b.socketPort
                + " , files " + b.filesDir);
        return b;
    }

    private static int freePort(String host) throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            return s.getLocalPort();
        }
    }

    public void stop() {
        if (socket != null) socket.stop();
        if (http != null) http.stop();
        if (tempFilesDir) {
            try (java.util.stream.Stream<Path> all = Files.walk(filesDir)) {
                all.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException ignored) {
                // a temporary folder left behind does no harm
            }
        }
        log("backend stand-in stopped");
    }

    public int httpPort() {
        return httpPort;
    }

    public int socketPort() {
        return socketPort;
    }

    /** "127.0.0.1:port": the host value the app's test-server switch takes (protocol http). */
    public String hostAndPort() {
        return settings.host + ":" + httpPort;
    }

    /** "http://127.0.0.1:port". */
    public String baseUrl() {
        return "http://" + hostAndPort();
    }

    /** Stops the socket.io side only (clients see a disconnect); state is kept. */
    public void stopSocket() {
        socket.stop();
    }

    /** Starts the socket.io side again on the same port (clients reconnect by themselves). */
    public void startSocket() {
        socket.start();
    }

    /** Whether a socket of the doctor has joined the room (joins come again after a reconnect). */
    public boolean doctorJoined(String roomId) {
        return socket.joined(store.doctor.chatId, roomId);
    }

    static void log(String line) {
        System.out.println("[backend] " + line);
    }

    // ------------------------------------------------------------------ public API for tests (and the console)

    /** The doctor's cell number from the seed. */
    public String doctorCell() {
        return store.doctor.cell;
    }

    /** The doctor's chat user id. */
    public String doctorChatUserId() {
        return store.doctor.chatId;
    }

    /** The last code resetPassword made for this cell, or null. */
    public String lastCode(String cell) {
        return store.lastCode(cell);
    }

    /** Chat user ids of the seeded patients, in seed order. */
    public List<String> patientIds() {
        synchronized (store) {
            return new ArrayList<>(store.patients.keySet());
        }
    }

    /** The socket token of a patient (by chat user id). */
    public String patientToken(String patientChatUserId) {
        Store.User p = store.patients.get(patientChatUserId);
        return p == null ? null : p.token;
    }

    /** Room ids of the active or closed consultations ("active" / "closed"), most recent first. */
    public List<String> roomIds(String status) {
        List<String> out = new ArrayList<>();
        for (Store.Room r : store.list(status)) out.add(r.roomId);
        return out;
    }

    /** The question id of a room, or null. */
    public String questionId(String roomId) {
        Store.Room r = store.room(roomId);
        return r == null ? null : r.questionId;
    }

    /** "active" or "closed", or null for an unknown room. */
    public String roomStatus(String roomId) {
        Store.Room r = store.room(roomId);
        return r == null ? null : r.status;
    }

    /** The messages of a room, oldest first, as the history shapes them. */
    public List<Map<String, Object>> messages(String roomId) {
        Store.Room r = room(roomId);
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (store) {
            for (Store.Msg m : r.messages) out.add(store.messageJson(m, false));
        }
        return out;
    }

    /** The room's patient sends a text (emits messages:new); returns the new message's id. */
    public String sendAsPatient(String roomId, String text) {
        Store.Room r = activeRoom(roomId);
        return socket.postMessage(r, r.patientChatId, text, "text", null).id;
    }

    /** The room's patient sends a file (audio, image or pdf; emits messages:new); returns the new message's id. */
    public String sendFileAsPatient(String roomId, Path file) throws IOException {
        Store.Room r = activeRoom(roomId);
        Store.Msg m = http.postFile(r, r.patientChatId, file, file.getFileName().toString(), null);
        if (m == null) throw new IllegalArgumentException("not an audio, image or pdf file: " + file);
        return m.id;
    }

    /** The room's patient reads every doctor message (emits message:read each); returns how many. */
    public int markReadAsPatient(String roomId) {
        Store.Room r = room(roomId);
        int n = 0;
        for (Store.Msg m : new ArrayList<>(r.messages)) if (m.deletedAt == null && socket.readMessage(m, r.patientChatId)) n++;
        return n;
    }

    /** The patient deletes one of their messages (emits messages:deleted). */
    public void deleteAsPatient(String messageId) {
        Store.Msg m = store.message(messageId);
        if (m == null || m.ownerChatId.equals(store.doctor.chatId)) throw new IllegalArgumentException("no patient message " + messageId);
        socket.deleteMessage(m);
    }

    /** Opens a new consultation for the doctor (emits rooms:new); returns the new room id. */
    public String openConsultation(String patientChatUserId, String expertise) {
        Store.User p = store.patients.get(patientChatUserId);
        if (p == null) throw new IllegalArgumentException("unknown patient " + patientChatUserId);
        Store.Room r = store.openRoom(p, expertise);
        socket.roomOpened(r);
        return r.roomId;
    }

    private Store.Room activeRoom(String roomOrQuestionId) {
        Store.Room r = room(roomOrQuestionId);
        if (!"active".equals(r.status)) throw new IllegalStateException("consultation is closed: " + roomOrQuestionId);
        return r;
    }

    private Store.Room room(String roomOrQuestionId) {
        Store.Room r = store.room(roomOrQuestionId);
        if (r == null) r = store.roomByQuestion(roomOrQuestionId);
        if (r == null) throw new IllegalArgumentException("unknown room " + roomOrQuestionId);
        return r;
    }

    // ------------------------------------------------------------------ console

    private static final String HELP = "commands: rooms | say <room|question> <text> | file <room|question> <path> | read <room|question> | "
            + "delete <message id> | open <patient chat id> [expertise] | patients | code [cell] | help | quit";

    public static void main(String[] args) throws Exception {
        BackendServer b = start(Settings.load());
        log(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit") || line.equals("exit")) {
                b.stop();
                return;
            }
            try {
                b.command(line);
            } catch (RuntimeException | IOException e) {
                log("error: " + e.getMessage());
            }
        }
        // No console (stdin closed): keep serving until the process is stopped.
        Thread.currentThread().join();
    }

    private void command(String line) throws IOException {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "rooms":
                for (String status : new String[]{"active", "closed"}) {
                    for (Store.Room r : store.list(status)) {
                        Store.User p = store.patients.get(r.patientChatId);
                        log(status + " question " + r.questionId + " room " + r.roomId + " patient " + p.chatId + " ("
                                + p.name + " " + p.family + ") messages " + r.messages.size() + " unread(doctor) "
                                + store.unreadCount(r, store.doctor.chatId));
                    }
                }
                break;
            case "patients":
                for (Store.User p : store.patients.values()) log("patient " + p.chatId + " " + p.name + " " + p.family + " token " + p.token);
                break;
            case "say":
                log("sent message " + sendAsPatient(w[1], w[2]));
                break;
            case "file":
                log("sent file " + sendFileAsPatient(w[1], Path.of(w[2])));
                break;
            case "read":
                log("marked read: " + markReadAsPatient(w[1]));
                break;
            case "delete":
                deleteAsPatient(w[1]);
                log("deleted " + w[1]);
                break;
            case "open":
                log("opened room " + openConsultation(w[1], w.length > 2 ? w[2] : null));
                break;
            case "code":
                String cell = w.length > 1 ? w[1] : store.doctor.cell;
                log("code for " + cell + ": " + lastCode(cell));
                break;
            default:
                log(HELP);
        }
    }
}
