/*
 * Backend stand-in (stubs/backend): the app server's HTTP API, which no registry serves.
 * JDK com.sun.net.httpserver on its own port. Form posts under /api/ (ApiInterface) and
 * /api/merva/v1/ (ChatApiInterface), multipart sendFile (commons-fileupload), GET getFile?f=,
 * the page and icon the server menu names under /page/, and GET /stub/code?cell= for tests.
 * Replies are JSON {status (text), message, result, ...}; status "1" is success.
 */
package backendstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The HTTP side: one handler per endpoint name, all state in {@link Store}. */
final class HttpApi {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String BAD_CERTIFICATE = "نشست شما معتبر نیست، لطفا دوباره وارد شوید";

    private final BackendServer owner;
    private final Store store;
    private HttpServer server;
    private ExecutorService executor;

    HttpApi(BackendServer owner) {
        this.owner = owner;
        this.store = owner.store;
    }

    int start(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 50);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /** A reply: status text, message, and the other top-level keys. */
    private static Map<String, Object> reply(String status, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", status);
        r.put("message", message);
        return r;
    }

    private static Map<String, Object> ok(Object result) {
        Map<String, Object> r = reply("1", "");
        r.put("result", result);
        return r;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), form);
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Path upload = null;
        String uploadName = null;
        try {
            if (contentType.startsWith("multipart/form-data")) {
                for (FileItem item : multipart(ex, contentType)) {
                    if (item.isFormField()) {
                        form.put(item.getFieldName(), item.getString("UTF-8"));
                    } else {
                        uploadName = item.getName();
                        upload = Files.createTempFile("upload", ".part");
                        try (InputStream in = item.getInputStream()) {
                            Files.copy(in, upload, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            } else if ("POST".equals(ex.getRequestMethod())) {
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/page/")) {
                page(ex, name);
                BackendServer.log("HTTP " + ex.getRequestMethod() + " " + path);
                return;
            }
            if (path.equals("/stub/code")) {
                String code = store.lastCode(form.get("cell"));
                send(ex, code == null ? 404 : 200, "text/plain; charset=utf-8", String.valueOf(code).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/api/merva/v1/getFile")) {
                getFile(ex, form.get("f"));
                return;
            }
            Map<String, Object> out;
            if (path.equals("/api/" + name)) out = api(name, form);
            else if (path.equals("/api/merva/v1/" + name)) out = chat(name, form, upload, uploadName);
            else out = null;
            if (out == null) out = reply("0", "آدرس نامعتبر: " + path);
            BackendServer.log("HTTP " + ex.getRequestMethod() + " " + path + " " + form + (uploadName != null ? " file=" + uploadName : "")
                    + " -> status " + out.get("status") + (String.valueOf(out.get("message")).isEmpty() ? "" : " (" + out.get("message") + ")"));
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            BackendServer.log("HTTP " + path + " failed: " + e);
            send(ex, 500, "application/json; charset=utf-8", GSON.toJson(reply("0", "خطای سرور")).getBytes(StandardCharsets.UTF_8));
        } finally {
            if (upload != null) Files.deleteIfExists(upload);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static List<FileItem> multipart(HttpExchange ex, String contentType) throws Exception {
        String length = ex.getRequestHeaders().getFirst("Content-Length");
        // parseParameterMap: parseRequest is overloaded with a servlet type that is not on the class path.
        Map<String, List<FileItem>> parts = new FileUpload(new DiskFileItemFactory()).parseParameterMap(new UploadContext() {
            public long contentLength() { return length == null ? -1 : Long.parseLong(length); }
            public String getCharacterEncoding() { return "UTF-8"; }
            public String getContentType() { return contentType; }
            public int getContentLength() { return (int) contentLength(); }
            public InputStream getInputStream() { return ex.getRequestBody(); }
        });
        List<FileItem> items = new ArrayList<>();
        parts.values().forEach(items::addAll);
        return items;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ------------------------------------------------------------------ /api/ (ApiInterface)

    private Map<String, Object> api(String name, Map<String, String> f) {
        switch (name) {
            case "setTerminal": {
                Map<String, Object> r = reply("1", "");
                r.put("id", store.registerTerminal(f.get("terminal_id")));
                return r;
            }
            case "getDoctorBaseInfo": {
                if (!store.knownTerminal(f.get("terminal_id"))) return reply("0", "دستگاه شناخته نشد، لطفا برنامه را دوباره باز کنید");
                Map<String, Object> update = new LinkedHashMap<>();
                update.put("usable", owner.settings.usable);
                update.put("last", owner.settings.last);
                String link = owner.settings.link;
                update.put("link", link.startsWith("/") ? owner.baseUrl() + link : link);
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("doctor_chat_url", "");
                info.put("update_properties", update);
                return ok(info);
            }
            case "getTestServerList": {
                Map<String, Object> me = new LinkedHashMap<>();
                me.put("server_name", "سرور محلی " + owner.hostAndPort());
                me.put("server_host", owner.hostAndPort());
                me.put("server_protocol", "http");
                return ok(List.of(me));
            }
            case "resetPassword": {
                String cell = f.get("cell");
                String code = store.newCode(cell);
                if (code == null) return reply("0", "کاربری با این شماره همراه یافت نشد");
                System.out.println("code for " + cell + ": " + code);
                Map<String, Object> r = reply("1", "کد تایید برای شما ارسال شد");
                r.put("result", "");
                return r;
            }
            case "login": {
                String certificate = store.login(f.get("username"), f.get("password"));
                if (certificate == null) return reply("0", "ابتدا کد تایید را درخواست کنید");
                if (certificate.isEmpty()) return reply("6", "کد وارد شده صحیح نمی باشد");
                Store.User d = store.doctor;
                Map<String, Object> user = new LinkedHashMap<>();
                user.put("id", d.id);
                user.put("username", d.cell);
                user.put("name", d.name);
                user.put("family", d.family);
                user.put("cell", d.cell);
                user.put("image", d.image);
                user.put("has_letschat_user", "1");
                Map<String, Object> r = ok(user);
                r.put("certificate", certificate);
                return r;
            }
            case "consultDocMenu":
                if (!store.validCertificate(f.get("certificate"))) return reply("2", BAD_CERTIFICATE);
                return ok(store.menu);
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ /api/merva/v1/ (ChatApiInterface)

    private Map<String, Object> chat(String name, Map<String, String> f, Path upload, String uploadName) throws IOException {
        if (!List.of("getConnectionInfo", "getQuestions", "getQuestionWithLetschatId", "getChatHistory", "sendFile", "endChat").contains(name)) {
            return null;
        }
        String certificate = f.get("certificate");
        if (!store.validCertificate(certificate)) return reply("2", BAD_CERTIFICATE);
        switch (name) {
            case "getConnectionInfo": {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("public_address", "http://" + owner.settings.host);
                info.put("public_port", String.valueOf(owner.socketPort()));
                info.put("token", store.doctor.token);
                Map<String, Object> r = ok(info);
                r.put("user_information", store.userJson(store.doctor));
                return r;
            }
            case "getQuestions": {
                String type = String.valueOf(f.get("return_type"));
                int page = 1;
                try {
                    page = Math.max(1, Integer.parseInt(f.get("page")));
                } catch (RuntimeException ignored) {
                }
                Map<String, Object> result = new LinkedHashMap<>();
                if (type.equals("join_room")) {
                    List<Object> join = new ArrayList<>();
                    for (Store.Room r : store.list("active")) join.add(Map.of("room_id", r.roomId));
                    result.put("join_room", join);
                } else if (type.equals("active") || type.equals("closed")) {
                    List<Store.Room> all = store.list(type);
                    List<Object> items = new ArrayList<>();
                    for (int i = (page - 1) * 10; i < Math.min(all.size(), page * 10); i++) items.add(store.questionJson(all.get(i)));
                    result.put(type.equals("active") ? "open_questions" : "closed_questions", items);
                    result.put("page", page);
                    result.put("total", all.size());
                } else {
                    return reply("0", "نوع درخواست نامعتبر است");
                }
                return ok(result);
            }
            case "getQuestionWithLetschatId": {
                Store.Room r = store.room(f.get("room_id"));
                return r == null ? reply("0", "مشاوره یافت نشد") : ok(store.questionJson(r));
            }
            case "getChatHistory": {
                Store.Room r = store.room(f.get("room_id"));
                if (r == null) r = store.roomByQuestion(f.get("question_id"));
                if (r == null) return reply("0", "مشاوره یافت نشد");
                int offset = parse(f.get("offset"), 0), limit = parse(f.get("limit"), 20);
                List<Object> messages = new ArrayList<>();
                for (Store.Msg m : store.history(r, offset, limit)) messages.add(store.messageJson(m, false));
                if (messages.isEmpty()) return reply("11", "پیامی وجود ندارد");
                List<String> held = new ArrayList<>();
                JsonArray queued = Store.parseArray(String.valueOf(f.get("messages_in_queue")));
                for (JsonElement h : queued) if (store.byHandler(r, h.getAsString()) != null) held.add(h.getAsString());
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("messages", messages);
                result.put("handlers", held);
                return ok(result);
            }
            case "sendFile":
                return sendFile(f, upload, uploadName);
            case "endChat": {
                Store.Room r = store.roomByQuestion(f.get("question_id"));
                if (r == null) return reply("0", "مشاوره یافت نشد");
                synchronized (store) {
                    if (!"active".equals(r.status)) return reply("0", "این مشاوره قبلا خاتمه یافته است");
                    r.status = "closed";
                    r.closedAt = System.currentTimeMillis() / 1000;
                }
                owner.socket.roomArchived(r);
                return reply("1", "مشاوره خاتمه یافت");
            }
            default:
                return null;
        }
    }

    private static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Stores the doctor's upload and posts its message. */
    private Map<String, Object> sendFile(Map<String, String> f, Path upload, String uploadName) throws IOException {
        Store.Room r = store.roomByQuestion(f.get("question_id"));
        if (r == null) return reply("0", "مشاوره یافت نشد");
        if (!"active".equals(r.status)) return reply("0", "این مشاوره خاتمه یافته است");
        if (upload == null || uploadName == null) return reply("0", "فایلی ارسال نشد");
        Store.Msg m = postFile(r, store.doctor.chatId, upload, uploadName, f.get("handler"));
        if (m == null) return reply("0", "نوع فایل مجاز نیست");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", m.id);
        result.put("handler", m.handler);
        result.put("address", m.text.substring("upload://files/".length()));
        result.put("type", m.type);
        return ok(result);
    }

    /**
     * Stores a file under files/<room>/<n>/<name> (audio as .mp3) and posts its message as the
     * owner; a handler the room already has keeps its first copy. Null when the kind is not accepted.
     */
    Store.Msg postFile(Store.Room r, String ownerChatId, Path file, String fileName, String handler) throws IOException {
        String base = Path.of(fileName).getFileName().toString();
        String type = Store.fileType(base);
        if (type == null) return null;
        if (type.equals("audio") && !base.toLowerCase().endsWith(".mp3")) base = base.substring(0, base.lastIndexOf('.')) + ".mp3";
        Store.Msg existing = store.byHandler(r, handler);
        String address = existing != null ? existing.text.substring("upload://files/".length()) : r.roomId + "/" + store.newId() + "/" + base;
        if (existing == null) {
            Path target = owner.filesDir.resolve(address);
            Files.createDirectories(target.getParent());
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return owner.socket.postMessage(r, ownerChatId, "upload://files/" + address, type, handler);
    }

    private void getFile(HttpExchange ex, String address) throws IOException {
        Path file = address == null ? null : owner.filesDir.resolve(address).normalize();
        boolean found = file != null && file.startsWith(owner.filesDir) && Files.isRegularFile(file);
        BackendServer.log("HTTP GET getFile f=" + address + (found ? " -> " + Files.size(file) + " bytes" : " -> 404"));
        if (!found) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = Files.probeContentType(file);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    // ------------------------------------------------------------------ /page/ (what the menu opens)

    private void page(HttpExchange ex, String name) throws IOException {
        Path picture = owner.settings.seedFilesDir.resolve(name).normalize();
        if (name.endsWith(".png") && picture.startsWith(owner.settings.seedFilesDir) && Files.isRegularFile(picture)) {
            send(ex, 200, "image/png", Files.readAllBytes(picture));
            return;
        }
        if (!name.equals("help")) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<!DOCTYPE html><html lang=\"fa\" dir=\"rtl\"><head><meta charset=\"utf-8\"><title>راهنما</title></head><body>"
                + "<h1>راهنمای مشاوره آنلاین</h1>"
                + "<p>در فهرست «فعال» مشاوره‌های جاری و در «خاتمه یافته» مشاوره‌های پایان‌یافته را می‌بینید.</p>"
                + "<p><a id=\"close\" href=\"/page/help?closeInAppWebView=1\">بستن</a> | "
                + "<a id=\"browser\" href=\"/page/help?openInBrowser=1\">باز کردن در مرورگر</a></p>"
                + "<p id=\"query\">" + escape(String.valueOf(ex.getRequestURI().getRawQuery())) + "</p>"
                + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
