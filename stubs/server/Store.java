/*
 * Part of the backend stand-in (see BackendServer): records per kind (user, course, exam, question, answer, collect,
 * note, comment, order, coin, download, address, feedback, study, upload ...), seeded from seed.json, plus uploaded
 * file bytes. Held in memory for the life of one server.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Store {
    private final Map<String, List<JsonObject>> kinds = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /** seed.json "static": fixed answers per path (settings, texts); seed.json "paid"/"unpaid": user fields. */
    final JsonObject statics;
    final JsonObject seed;
    private long nextId = 10000;

    private Store(JsonObject seed) {
        this.seed = seed;
        this.statics = seed.has("static") ? seed.getAsJsonObject("static") : new JsonObject();
        for (String kind : seed.keySet()) {
            if (!seed.get(kind).isJsonArray()) continue;
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : seed.getAsJsonArray(kind)) list.add(e.getAsJsonObject());
            kinds.put(kind, list);
        }
        for (JsonObject f : all("file")) {
            files.put(str(f, "id"), f.has("base64") ? java.util.Base64.getDecoder().decode(str(f, "base64"))
                    : str(f, "content").getBytes(StandardCharsets.UTF_8));
        }
    }

    static Store seeded(String json) {
        return new Store(JsonParser.parseString(json).getAsJsonObject());
    }

    /** A data file of the stand-in: from the class path (server/NAME), else from stubs/server on disk. */
    static String readData(String name) {
        try (InputStream in = Store.class.getResourceAsStream("/server/" + name)) {
            if (in != null) return new String(BackendServer.readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path f = dir.resolve("stubs/server/" + name);
            if (Files.isRegularFile(f)) {
                try {
                    return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        throw new IllegalStateException("stubs/server/" + name + " not found");
    }

    List<JsonObject> all(String kind) {
        return kinds.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /** Newest first, as the app's lists show them. */
    JsonObject add(String kind, JsonObject rec) {
        if (!rec.has("id")) rec.addProperty("id", nextId());
        if (!rec.has(kind + "Id")) rec.add(kind + "Id", rec.get("id"));
        if (!rec.has("createTime")) rec.addProperty("createTime", now());
        if (!rec.has("createdAt")) rec.add("createdAt", rec.get("createTime"));
        JsonObject u = "user".equals(kind) || !rec.has("userId") ? null : user(str(rec, "userId"));
        // What a user writes shows with the writer's name and picture.
        for (String k : new String[] {"nickName", "headImg"}) if (u != null && !rec.has(k) && u.has(k)) rec.add(k, u.get(k));
        all(kind).add(0, rec);
        return rec;
    }

    synchronized long nextId() {
        return ++nextId;
    }

    JsonObject user(String userId) {
        for (JsonObject u : all("user")) if (str(u, "userId").equals(userId) || str(u, "id").equals(userId)) return u;
        return null;
    }

    synchronized void setPaid(String userId, boolean paid) {
        JsonObject u = user(userId);
        if (u == null) throw new IllegalArgumentException("no stored user " + userId);
        u.addProperty("paid", paid);
        JsonObject fields = seed.getAsJsonObject(paid ? "paid" : "unpaid");
        if (fields != null) for (String k : fields.keySet()) u.add(k, fields.get(k));
    }

    boolean paid(String userId) {
        JsonObject u = user(userId);
        return u != null && u.has("paid") && u.get("paid").getAsBoolean();
    }

    synchronized JsonObject saveFile(String name, byte[] bytes) {
        JsonObject f = new JsonObject();
        f.addProperty("id", nextId());
        f.addProperty("name", name);
        f.addProperty("size", bytes.length);
        files.put(str(f, "id"), bytes);
        return add("file", f);
    }

    synchronized byte[] fileBytes(String id) {
        return files.get(id);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** A field as text: "" when absent or null; numbers without a fraction print as integers. */
    static String str(JsonElement o, String field) {
        if (o == null || !o.isJsonObject()) return "";
        JsonElement e = o.getAsJsonObject().get(field);
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isNumber() && p.getAsDouble() == Math.rint(p.getAsDouble())) return String.valueOf(p.getAsLong());
            return p.getAsString();
        }
        return e.toString();
    }

    static double num(JsonElement o, String field) {
        try {
            return Double.parseDouble(str(o, field));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A request value as a record value: digits become numbers, so int and String fields both parse. */
    static JsonElement value(JsonElement v) {
        if (v.isJsonPrimitive() && v.getAsString().matches("-?(0|[1-9]\\d{0,15})(\\.\\d+)?")) {
            return new JsonPrimitive(new java.math.BigDecimal(v.getAsString()));
        }
        return v;
    }

    static JsonArray array(List<JsonObject> list) {
        return BackendServer.array(list);
    }
}
