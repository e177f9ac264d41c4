/*
 * Part of the backend stand-in (see BackendServer): one line of routes.txt, mapping a path the app's Retrofit
 * interfaces declare to an operation on a kind of record, the shape of the answer the app's bean parses, and the
 * request parameters it reads (name, name=recordField, name! = required, field:=value written as given,
 * when:name = only when name is sent; name=~ searches every field for the sent text; name=?field must equal the
 * record's field; name=?=other must equal the sent other; name|V: a sent V names every value, as 0 does for "all").
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

final class Route {
    static final class Arg {
        final String param;
        final String field;
        final boolean required;
        /** field:=value sets a field of the record written; it is not read from the request. */
        final String constant;
        /** name|V: the value V, when sent, filters nothing (a category id 0 for "all"). */
        final String all;

        Arg(String spec) {
            int c = spec.indexOf(":=");
            constant = c < 0 ? null : spec.substring(c + 2);
            if (c >= 0) spec = spec.substring(0, c);
            int bar = spec.indexOf('|');
            all = bar < 0 ? null : spec.substring(bar + 1);
            if (bar >= 0) spec = spec.substring(0, bar);
            required = spec.endsWith("!");
            String s = required ? spec.substring(0, spec.length() - 1) : spec;
            int i = s.indexOf('=');
            param = i < 0 ? s : s.substring(0, i);
            field = i < 0 ? s : s.substring(i + 1);
        }
    }

    final String path;
    final String pathVar;
    final String op;
    final String kind;
    /** L list, O object, O.f object holding the list under f, B boolean, S string, N number, - as is,
     *  A object in an AiResp-style envelope (A.f, O.f, O.f.g: the list under f, or f's g), R object that is the whole body. */
    final String shape;
    final List<Arg> args = new ArrayList<>();
    String when;

    private Route(String[] cols) {
        int brace = cols[0].indexOf('{');
        path = brace < 0 ? cols[0] : cols[0].substring(0, brace);
        pathVar = brace < 0 ? null : cols[0].substring(brace + 1, cols[0].length() - 1);
        op = cols[1];
        kind = cols[2];
        shape = cols[3];
        for (int i = 4; i < cols.length; i++) {
            if (cols[i].startsWith("when:")) when = cols[i].substring(5);
            else args.add(new Arg(cols[i]));
        }
    }

    static List<Route> parse(String text) {
        List<Route> routes = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cols = line.split("\\s+");
            cols[0] = cols[0].replaceFirst("^/", "");
            routes.add(new Route(cols));
        }
        return routes;
    }

    boolean matches(String method, String p, JsonObject params) {
        boolean pathOk = pathVar == null ? path.equals(p) : p.startsWith(path) && p.length() > path.length();
        return pathOk && (when == null || !Store.str(params, when).isEmpty());
    }

    /** Fits an operation's value to the shape the app's bean for this path parses. */
    JsonElement shape(JsonElement v) {
        char c = shape.charAt(0);
        switch (c) {
            case 'L':
                if (v.isJsonArray()) return v;
                JsonArray a = new JsonArray();
                if (v.isJsonObject()) a.add(v);
                return a;
            case 'O': case 'A': case 'R':
                if (v.isJsonObject()) return v;
                JsonObject o = new JsonObject();
                if (shape.length() > 2 && shape.charAt(1) == '.') {
                    // O.a.b: {"a": {"b": [...], "total": n}, "total": n}
                    JsonObject at = o;
                    String[] fields = shape.substring(2).split("\\.");
                    int n = v.isJsonArray() ? v.getAsJsonArray().size() : 0;
                    for (int i = 0; i < fields.length - 1; i++) {
                        at.addProperty("total", n);
                        JsonObject inner = new JsonObject();
                        at.add(fields[i], inner);
                        at = inner;
                    }
                    at.add(fields[fields.length - 1], v.isJsonArray() ? v : new JsonArray());
                    at.addProperty("total", n);
                }
                return o;
            case 'B':
                if (v.isJsonPrimitive()) return new JsonPrimitive(v.getAsJsonPrimitive().isBoolean()
                        ? v.getAsBoolean() : !"0".equals(v.getAsString()) && !v.getAsString().isEmpty());
                return new JsonPrimitive(v.isJsonArray() ? v.getAsJsonArray().size() > 0 : v.isJsonObject());
            case 'S':
                if (v.isJsonPrimitive()) return new JsonPrimitive(v.getAsString());
                if (v.isJsonObject() && v.getAsJsonObject().has("id")) return new JsonPrimitive(Store.str(v, "id"));
                return new JsonPrimitive("");
            case 'N':
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) return v;
                return new JsonPrimitive(v.isJsonArray() ? v.getAsJsonArray().size() : 0);
            default:
                return v == null ? JsonNull.INSTANCE : v;
        }
    }
}
