/*
 * Stand-in for the app's backend, which can't be had here (not the real service). A small HTTP server on 127.0.0.1
 * (JDK com.sun.net.httpserver + Gson) that answers the paths declared by cn.pribetra.app.api.IPService, AiService,
 * UpZoneApi, DlZoneDocApi, DownloadService and UnlockTouchApi in the envelope the app reads ({code, msg, data};
 * code 0 = success). routes.txt maps each path to an operation on a store of records per kind (Store), seeded from
 * seed.json; what the app posts changes the store and later reads show it. Sign-in takes any phone and code and
 * signs in the stored user with that phone, or a new one (a password only the stored user's own); payment, billing and membership purchase answer unpaid (only setPaid, a test's own call,
 * makes a user paid); licence and unlock checks always refuse.
 * Run as a process: java -cp <app class path> server.BackendServer PORT
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    /** The envelope's value key, as cn.pribetra.app.entity.base.Data names its field. */
    static final String VALUE_KEY = "data";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final List<Route> routes;

    private BackendServer(HttpServer http, ExecutorService pool, Store store, List<Route> routes) {
        this.http = http;
        this.pool = pool;
        this.store = store;
        this.routes = routes;
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free port. */
    public static BackendServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            });
            BackendServer s = new BackendServer(http, pool, Store.seeded(Store.readData("seed.json")),
                    Route.parse(Store.readData("routes.txt")));
            http.createContext("/", s::handle);
            http.setExecutor(pool);
            http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Test-only: marks a stored user paid (a member) or not; nothing the app sends can do this. */
    public void setPaid(String userId, boolean paid) {
        store.setPaid(userId, paid);
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in listening on " + s.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/").replaceFirst("^/", "");
            path = URLDecoder.decode(path, "UTF-8");
            if (path.startsWith("files/")) {
                serveFile(ex, path.substring(6));
                return;
            }
            JsonObject p = params(ex);
            Route route = null;
            for (Route r : routes) {
                if (r.matches(ex.getRequestMethod(), path, p)) { route = r; break; }
            }
            if (route == null) {
                send(ex, 404, envelope(404, "没有这个接口: " + path, JsonNull.INSTANCE));
                return;
            }
            if (route.pathVar != null) p.addProperty(route.pathVar, path.substring(route.path.length()));
            Reply reply = new Ops(store, baseUrl()).run(route, path, p);
            if ("H".equals(route.shape)) {
                // A page the app shows in a WebView: the answer as HTML; a refusal is a 404 with its message.
                byte[] page = (reply.code == 0 ? reply.value.getAsString() : reply.msg).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html;charset=utf-8");
                ex.sendResponseHeaders(reply.code == 0 ? 200 : 404, page.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(page); }
                return;
            }
            JsonElement value = route.shape(reply.value);
            if (reply.total >= 0 && value.isJsonObject()) setTotals(value.getAsJsonObject(), reply.total);
            JsonElement fixed = store.statics.get(path);
            if (value.isJsonObject() && fixed != null && fixed.isJsonObject()) {
                value = value.deepCopy();
                // The path's fixed answer in seed.json gives the fields a record doesn't have.
                for (String k : fixed.getAsJsonObject().keySet()) {
                    JsonElement v = fixed.getAsJsonObject().get(k);
                    // "$total": the number of records the answer lists.
                    if (v.isJsonPrimitive() && "$total".equals(v.getAsString())) v = value.getAsJsonObject().get("total");
                    if (!value.getAsJsonObject().has(k) && v != null) value.getAsJsonObject().add(k, v);
                }
            }
            if ("R".equals(route.shape)) {
                // A bean that is itself the body (it carries its own code and msg).
                JsonObject body = value.getAsJsonObject().deepCopy();
                if (!body.has("code")) body.addProperty("code", reply.code);
                if (!body.has("msg")) body.addProperty("msg", reply.msg);
                // A content file the store doesn't hold answers 404, as a content host does.
                send(ex, reply.code == 404 ? 404 : 200, body);
                return;
            }
            JsonObject body = envelope(reply.code, reply.msg, value);
            if ("A".equals(route.shape) && !"data".equals(VALUE_KEY)) body.add("data", body.remove(VALUE_KEY));
            send(ex, 200, body);
        } catch (RuntimeException e) {
            send(ex, 500, envelope(500, "服务端异常: " + e, JsonNull.INSTANCE));
        } finally {
            ex.close();
        }
    }

    private static JsonObject envelope(int code, String msg, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add(VALUE_KEY, value);
        return o;
    }

    private void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        // "{base}" in seeded links stands for this server's address.
        byte[] bytes = GSON.toJson(body).replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** GET files/ID: an uploaded or seeded file's bytes, honouring a "bytes=N-" RANGE header. */
    private void serveFile(HttpExchange ex, String id) throws IOException {
        byte[] bytes = store.fileBytes(id);
        if (bytes == null) {
            send(ex, 404, envelope(404, "文件不存在", JsonNull.INSTANCE));
            return;
        }
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("RANGE");
        if (range != null && range.matches("bytes=\\d+-.*")) {
            from = Math.min(bytes.length, Integer.parseInt(range.substring(6, range.indexOf('-'))));
        }
        // A page (a story, a pay page) shows in a WebView, a picture is a PNG image; other files are bytes.
        boolean page = false, png = false;
        synchronized (store) {
            for (JsonObject f : store.all("file")) page |= Store.str(f, "id").equals(id) && Store.str(f, "name").endsWith(".html");
            for (JsonObject f : store.all("file")) png |= Store.str(f, "id").equals(id) && Store.str(f, "name").endsWith(".png");
        }
        ex.getResponseHeaders().set("Content-Type", page ? "text/html;charset=utf-8" : png ? "image/png" : "application/octet-stream");
        ex.sendResponseHeaders(from > 0 ? 206 : 200, bytes.length - from);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes, from, bytes.length - from); }
    }

    /** Query, form, JSON and multipart parameters in one object; file parts are stored as uploads. */
    private JsonObject params(HttpExchange ex) throws IOException {
        JsonObject p = new JsonObject();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) form(q, p);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = readAll(ex.getRequestBody());
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), p);
        } else if (type.startsWith("multipart/")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), p);
        } else if (body.length > 0 && type.contains("json")) {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) {
                for (String k : e.getAsJsonObject().keySet()) p.add(k, e.getAsJsonObject().get(k));
            } else {
                p.add("items", e);
            }
        } else if (body.length > 0) {
            p.addProperty("file", store.saveFile("upload", body).get("id").getAsString());
        }
        String userId = ex.getRequestHeaders().getFirst("userId");
        if (!p.has("userId") && userId != null && !userId.isEmpty()) p.addProperty("userId", userId);
        p.remove("nonce");
        p.remove("time");
        return p;
    }

    private static void form(String s, JsonObject p) throws IOException {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            p.addProperty(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    private void multipart(byte[] body, String boundary, JsonObject p) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0 || start >= body.length) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (fileName != null) {
                JsonObject f = store.saveFile(fileName, content);
                p.addProperty(name == null ? "file" : name, f.get("id").getAsString());
                p.addProperty("fileName", fileName);
            } else if (name != null) {
                p.addProperty(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String attr(String head, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** What an operation answers: a code (0 = success), a message and a value. */
    static final class Reply {
        final int code;
        final String msg;
        final JsonElement value;
        /** For a page of a list: how many records match in all (-1: not a page). */
        int total = -1;

        Reply(int code, String msg, JsonElement value) {
            this.code = code;
            this.msg = msg;
            this.value = value == null ? JsonNull.INSTANCE : value;
        }

        static Reply ok(JsonElement value) { return new Reply(0, "操作成功", value); }

        static Reply fail(String msg) { return new Reply(1, msg, JsonNull.INSTANCE); }

        static Reply ok(boolean b) { return ok(new JsonPrimitive(b)); }
    }

    /** A page's wrapper reports how many records match in all, not only those on the page. */
    private static void setTotals(JsonObject o, int total) {
        if (o.has("total")) o.addProperty("total", total);
        for (String k : o.keySet()) {
            if (o.get(k).isJsonObject()) setTotals(o.get(k).getAsJsonObject(), total);
        }
    }

    static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o);
        return a;
    }

    static List<JsonObject> copy(List<JsonObject> l) { return new ArrayList<>(l); }
}
