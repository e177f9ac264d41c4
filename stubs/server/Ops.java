/*
 * Part of the backend stand-in (see BackendServer): the operations routes.txt names, each on the Store's records
 * of one kind ("a>b" joins kind a's records to kind b's by a's b+"Id" field).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import server.BackendServer.Reply;

final class Ops {
    private static final Set<String> PAGING = new HashSet<>(Arrays.asList("pageNo", "pageNum", "page", "pageSize", "size", "limit"));
    private final Store store;
    private final String baseUrl;

    Ops(Store store, String baseUrl) {
        this.store = store;
        this.baseUrl = baseUrl;
    }

    Reply run(Route r, String path, JsonObject p) {
        synchronized (store) {
            for (Route.Arg a : r.args) {
                if (a.required && Store.str(p, a.param).isEmpty()) return Reply.fail(a.param + " 不能为空");
            }
            String kind = r.kind.contains(">") ? r.kind.substring(0, r.kind.indexOf('>')) : r.kind;
            JsonElement fixed = store.statics.get(path);
            switch (r.op) {
                case "const":
                    return Reply.ok(fixed);
                case "get": {
                    List<JsonObject> m = join(r, match(r, kind, p, false));
                    if (m.isEmpty()) return Reply.ok(fixed);
                    JsonObject o = merge(fixed, m.get(0));
                    // A fixed "#kind" value: how many of that kind's records (of the sent user) point at this one.
                    for (String k : o.keySet()) {
                        String v = o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
                        if (!v.startsWith("#")) continue;
                        int n = 0;
                        for (JsonObject x : store.all(v.substring(1))) {
                            if (Store.str(x, kind + "Id").equals(Store.str(o, "id"))
                                    && (Store.str(p, "userId").isEmpty() || Store.str(x, "userId").equals(Store.str(p, "userId")))) n++;
                        }
                        o.addProperty(k, n);
                    }
                    return Reply.ok(o);
                }
                case "list": {
                    List<JsonObject> all = join(r, match(r, kind, p, false));
                    Reply page = Reply.ok(page(all, p));
                    page.total = all.size();
                    return page;
                }
                case "group": {
                    // The user's records of a kind "a>b" grouped by b: each b once, with how many a records point at it
                    // under the field the path's fixed answer names.
                    String to = r.kind.substring(r.kind.indexOf('>') + 1);
                    JsonArray out = new JsonArray();
                    // A sent arg the b records hold (a courseTypeId ...) limits the groups to that scope.
                    List<JsonObject> scope = match(r, to, p, false);
                    for (JsonObject t : store.all(to)) {
                        if (!scope.contains(t)) continue;
                        int n = 0;
                        for (JsonObject x : match(r, kind, p, false)) if (Store.str(x, to + "Id").equals(Store.str(t, "id"))) n++;
                        if (n == 0) continue;
                        JsonObject g = t.deepCopy();
                        g.addProperty(fixed == null ? "count" : fixed.getAsString(), n);
                        out.add(g);
                    }
                    return Reply.ok(out);
                }
                case "chapters": {
                    // A category's records of kind "a>b" under their b (by a's b+"Id"): each b with its records in
                    // userVideos, and how many records in all (chapterCount).
                    String to = r.kind.substring(r.kind.indexOf('>') + 1);
                    List<JsonObject> items = match(r, kind, p, false);
                    JsonArray chapters = new JsonArray();
                    int n = 0;
                    for (JsonObject t : store.all(to)) {
                        JsonArray in = new JsonArray();
                        for (JsonObject x : items) if (Store.str(x, to + "Id").equals(Store.str(t, "id"))) in.add(x.deepCopy());
                        if (in.size() == 0) continue;
                        JsonObject c = t.deepCopy();
                        c.add("userVideos", in);
                        chapters.add(c);
                        n += in.size();
                    }
                    JsonObject o = merge(fixed, null);
                    o.addProperty("chapterCount", n);
                    o.add("lstVideoChapter", chapters);
                    return Reply.ok(o);
                }
                case "pending": {
                    // Something offered once (a newbie gift): pending until the user has a record of the kind.
                    boolean done = !match(r, kind, p, true).isEmpty();
                    JsonObject o = merge(fixed, null);
                    o.addProperty("pending", !done);
                    o.addProperty("granted", done);
                    return Reply.ok(o);
                }
                case "count": {
                    int n = match(r, kind, p, false).size();
                    if ("N-".indexOf(r.shape.charAt(0)) >= 0) return Reply.ok(new JsonPrimitive(n));
                    JsonObject c = merge(fixed, null);
                    c.addProperty("count", n);
                    c.addProperty("total", n);
                    // A fixed answer's "#kind" values become the count of that kind's records for the sent args.
                    for (String k : c.keySet()) {
                        String v = c.get(k).isJsonPrimitive() ? c.get(k).getAsString() : "";
                        if (v.startsWith("#")) c.addProperty(k, match(r, v.substring(1), p, true).size());
                    }
                    return Reply.ok(c);
                }
                case "add":
                    return Reply.ok(store.add(kind, record(r, p)));
                case "fail":
                    // Services that can't be had here (third-party sign-in ...) answer with a message.
                    if (fixed != null) return Reply.fail(fixed.getAsString());
                    return Reply.fail(path.startsWith("api/") ? "AI 服务在此环境不可用" : "此环境不提供该服务");
                case "save":
                case "upd": {
                    // Keyed by the first arg: save adds a record when it is not sent or not found.
                    Route.Arg key = r.args.get(0);
                    List<JsonObject> m = new ArrayList<>();
                    for (JsonObject rec : store.all(kind)) {
                        if (!Store.str(p, key.param).isEmpty() && Store.str(rec, key.field).equals(Store.str(p, key.param))) m.add(rec);
                    }
                    if (m.isEmpty()) return "save".equals(r.op) ? Reply.ok(store.add(kind, record(r, p))) : Reply.fail("记录不存在");
                    for (Route.Arg a : r.args) {
                        // name=?field: the sent value must equal the record's field (an old password ...).
                        if (a.field.startsWith("?") && !Store.str(m.get(0), a.field.substring(1)).equals(Store.str(p, a.param))) {
                            return Reply.fail(a.param + " 不正确");
                        }
                    }
                    JsonObject rec = record(r, p);
                    for (String k : rec.keySet()) m.get(0).add(k, rec.get(k));
                    return Reply.ok(m.get(0));
                }
                case "del": {
                    List<JsonObject> m = match(r, kind, p, true);
                    if (m.isEmpty()) return Reply.fail("记录不存在");
                    store.all(kind).removeAll(m);
                    return Reply.ok(true);
                }
                case "mark": {
                    // The first arg says whether the record should be there ("1"/"true") or not; as flag=- it says
                    // the opposite (a cancel flag).
                    String flag = Store.str(p, r.args.get(0).param);
                    JsonObject q = p.deepCopy();
                    q.remove(r.args.get(0).param);
                    List<JsonObject> m = match(r, kind, q, true);
                    boolean on = ("1".equals(flag) || "true".equals(flag)) != "-".equals(r.args.get(0).field);
                    if (!on) store.all(kind).removeAll(m);
                    if (on && m.isEmpty()) {
                        JsonObject rec = record(r, q);
                        store.add(kind, rec);
                    }
                    return Reply.ok(on);
                }
                case "toggle": {
                    // Adds the record, or removes it when it is there; answers whether it is there now.
                    List<JsonObject> m = match(r, kind, p, true);
                    store.all(kind).removeAll(m);
                    if (m.isEmpty()) store.add(kind, record(r, p));
                    return Reply.ok(m.isEmpty());
                }
                case "login":
                    return login(p);
                case "user": {
                    JsonObject u = store.user(Store.str(p, "userId"));
                    if (u == null) return Reply.fail("用户不存在");
                    if (r.args.size() > 1) {
                        JsonObject rec = record(r, p);
                        rec.remove("userId");
                        for (String k : rec.keySet()) u.add(k, rec.get(k));
                        // The same name and picture under the names the app's beans use.
                        if (rec.has("nickName")) u.add("nickname", rec.get("nickName"));
                        if (rec.has("headImg")) u.add("avatar", rec.get("headImg"));
                    }
                    JsonObject out = merge(fixed, u);
                    out.remove("pwd");
                    return Reply.ok(out);
                }
                case "paper": {
                    // An exam with its questions, as the JSON text the exam screen parses.
                    List<JsonObject> m = match(r, kind, p, true);
                    if (m.isEmpty()) return Reply.fail("试卷不存在");
                    JsonObject exam = m.get(0).deepCopy();
                    exam.addProperty("json", questions(Store.str(exam, "id")).toString());
                    return Reply.ok(exam);
                }
                case "report": {
                    // The study report: how many questions the user's handed-in papers held, today and in all, on how
                    // many days, and the share answered right.
                    double total = 0, right = 0, today = 0;
                    Set<String> days = new HashSet<>();
                    for (JsonObject a : match(r, kind, p, true)) {
                        total += Store.num(a, "total");
                        right += Store.num(a, "right");
                        if (Store.str(a, "createTime").startsWith(Store.now().substring(0, 10))) today += Store.num(a, "total");
                        days.add(Store.str(a, "createTime").substring(0, 10));
                    }
                    JsonObject o = merge(fixed, null);
                    o.addProperty("studyQuestion", (int) total);
                    o.addProperty("dayStudyQuestion", (int) today);
                    o.addProperty("studyQuestionDay", days.size());
                    o.addProperty("studyCurrentRightRate", total == 0 ? 0 : Math.round(1000 * right / total) / 10.0);
                    return Reply.ok(o);
                }
                case "balance":
                    return Reply.ok(balance(fixed, Store.str(p, "userId")));
                case "sign":
                    return sign(fixed, p);
                case "answer":
                    return answer(kind, p);
                case "order": {
                    JsonObject o = record(r, p);
                    o.addProperty("orderNo", "NO" + store.nextId());
                    o.addProperty("status", 0);
                    o.addProperty("payStatus", 0);
                    return Reply.ok(merge(fixed, store.add(kind, o)));
                }
                case "skuOrder":
                    return skuOrder(kind, p);
                case "contribution":
                    return contribution(r, kind, p, fixed);
                case "expired": {
                    // The user's records whose validity closed before today (a lifelong one, isForever 2, never does).
                    List<JsonObject> out = new ArrayList<>();
                    for (JsonObject c : join(r, match(r, kind, p, true))) {
                        String close = Store.str(c, "validityCloseTime");
                        if (!"2".equals(Store.str(c, "isForever")) && !close.isEmpty() && close.compareTo(Store.now().substring(0, 10)) < 0) out.add(c);
                    }
                    return Reply.ok(Store.array(out));
                }
                case "cards":
                    return saveCards(kind, p);
                case "due": {
                    // The user's cards whose review is due now, the longest due first.
                    List<JsonObject> due = new ArrayList<>();
                    for (JsonObject c : match(r, kind, p, true)) if (Store.str(c, "due").compareTo(Store.now()) <= 0) due.add(c);
                    due.sort((x, y) -> Store.str(x, "due").compareTo(Store.str(y, "due")));
                    Reply page = Reply.ok(page(due, p));
                    page.total = due.size();
                    return page;
                }
                case "review":
                    return reviewCard(kind, p);
                case "pay":
                    // Billing stand-in: nothing is charged here, so every purchase stays unpaid. A path whose fixed
                    // answer names the bean (ok ...) gets it back with the reason; the others are refused.
                    if (fixed != null) {
                        JsonObject o = merge(fixed, null);
                        o.addProperty("msg", "未支付：此环境没有支付服务");
                        return Reply.ok(o);
                    }
                    return Reply.fail("未支付：此环境没有支付服务");
                case "member": {
                    // Membership as set by a test's own setPaid call; otherwise not a member. "$paid" in the
                    // path's fixed answer becomes true/false.
                    boolean paid = store.paid(Store.str(p, "userId"));
                    JsonObject o = merge(fixed, null);
                    for (String k : o.keySet()) {
                        if (o.get(k).isJsonPrimitive() && "$paid".equals(o.get(k).getAsString())) o.addProperty(k, paid);
                    }
                    return Reply.ok(o);
                }
                case "deny":
                    // Licence / unlock stand-in: always refuses.
                    return Reply.ok(fixed == null ? new JsonPrimitive(false) : fixed);
                case "upload": {
                    JsonObject f = null;
                    for (JsonObject rec : store.all("file")) if (Store.str(rec, "id").equals(Store.str(p, "file"))) f = rec;
                    if (f == null) return Reply.fail("没有收到文件");
                    JsonObject up = record(r, p);
                    up.addProperty("url", baseUrl + "files/" + Store.str(f, "id"));
                    up.addProperty("fileUrl", baseUrl + "files/" + Store.str(f, "id"));
                    up.addProperty("objKey", Store.str(f, "id"));
                    up.addProperty("name", Store.str(f, "name"));
                    up.add("size", f.get("size"));
                    return Reply.ok(merge(fixed, store.add(kind, up)));
                }
                default:
                    return Reply.fail("未知操作 " + r.op);
            }
        }
    }

    /** Records of a kind whose fields equal the sent args; loose: a record without the field also matches. */
    private List<JsonObject> match(Route r, String kind, JsonObject p, boolean strict) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject rec : store.all(kind)) {
            boolean ok = true;
            for (Route.Arg a : r.args) {
                String v = Store.str(p, a.param);
                if (a.constant != null) {
                    // field:=value: only records with that value.
                    ok &= Store.str(rec, a.field).equals(a.constant);
                    continue;
                }
                if (v.isEmpty() || PAGING.contains(a.param)) continue;
                if ("~".equals(a.field)) {
                    ok &= rec.toString().contains(v);
                } else if (rec.has(a.field) || strict) {
                    ok &= Arrays.asList(v.split(",")).contains(Store.str(rec, a.field));
                }
            }
            if (ok) out.add(rec);
        }
        return out;
    }

    /** For a kind "a>b": each a record's b (found by a's b+"Id"), with a's fields over it. */
    private List<JsonObject> join(Route r, List<JsonObject> list) {
        if (!r.kind.contains(">")) return list;
        String to = r.kind.substring(r.kind.indexOf('>') + 1);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject rec : list) {
            for (JsonObject t : store.all(to)) {
                if (Store.str(t, "id").equals(Store.str(rec, to + "Id"))) {
                    JsonObject j = t.deepCopy();
                    for (String k : rec.keySet()) if (!"id".equals(k)) j.add(k, rec.get(k));
                    j.addProperty(r.kind.substring(0, r.kind.indexOf('>')) + "Id", Store.str(rec, "id"));
                    out.add(j);
                }
            }
        }
        return out;
    }

    private static JsonArray page(List<JsonObject> list, JsonObject p) {
        int no = (int) Math.max(1, first(p, "pageNo", "pageNum", "page"));
        int size = (int) first(p, "pageSize", "size", "limit");
        if (size > 0) list = list.subList(Math.min(list.size(), (no - 1) * size), Math.min(list.size(), no * size));
        return Store.array(list);
    }

    private static double first(JsonObject p, String... names) {
        for (String n : names) if (!Store.str(p, n).isEmpty()) return Store.num(p, n);
        return 0;
    }

    /** The sent parameters as record fields (renamed as the route's args say); empty values are left out. */
    private static JsonObject record(Route r, JsonObject p) {
        JsonObject rec = new JsonObject();
        for (String k : p.keySet()) {
            JsonElement v = p.get(k);
            if (v.isJsonNull() || v.isJsonPrimitive() && v.getAsString().isEmpty() || PAGING.contains(k)) continue;
            String field = k;
            for (Route.Arg a : r.args) if (a.param.equals(k) && !"~".equals(a.field)) field = a.field;
            if (field.startsWith("?")) continue;
            rec.add(field, Store.value(v));
        }
        for (Route.Arg a : r.args) if (a.constant != null) rec.add(a.field, Store.value(new JsonPrimitive(a.constant)));
        return rec;
    }

    private static JsonObject merge(JsonElement base, JsonObject over) {
        JsonObject o = base != null && base.isJsonObject() ? base.getAsJsonObject().deepCopy() : new JsonObject();
        if (over != null) for (String k : over.keySet()) o.add(k, over.get(k));
        return o;
    }

    /** Any phone with any code (or password) signs in: the stored user with that phone, else the first one. */
    private Reply login(JsonObject p) {
        String phone = Store.str(p, "phone");
        if (phone.isEmpty()) return Reply.fail("请输入手机号");
        if (Store.str(p, "code").isEmpty() && Store.str(p, "pwd").isEmpty()) return Reply.fail("请输入验证码");
        List<JsonObject> users = store.all("user");
        JsonObject u = users.get(0);
        for (JsonObject x : users) if (Store.str(x, "phone").equals(phone)) u = x;
        u.addProperty("token", "t" + store.nextId());
        JsonObject out = u.deepCopy();
        out.remove("pwd");
        return Reply.ok(out);
    }

    /**
     * A member SKU order: the SKU (name, grids, days, coin price) as the stored catalog sells it, kept as an unpaid
     * order; an unknown SKU answers ok=false with a reason.
     */
    private Reply skuOrder(String kind, JsonObject p) {
        JsonObject o = new JsonObject();
        for (JsonObject c : store.all("memberCatalog")) {
            if (!c.has("skus")) continue;
            for (JsonElement s : c.getAsJsonArray("skus")) {
                if (Store.str(s, "skuCode").equals(Store.str(p, "skuCode"))) o = s.getAsJsonObject().deepCopy();
            }
        }
        if (o.size() == 0) {
            o.addProperty("ok", false);
            o.addProperty("reason", "sku_not_found");
            o.addProperty("msg", "商品不存在或已下架");
            return Reply.ok(o);
        }
        o.addProperty("userId", Store.str(p, "userId"));
        o.addProperty("orderNo", "SKU" + store.nextId());
        o.addProperty("status", 0);
        o.addProperty("payStatus", 0);
        o.addProperty("alreadyPaid", false);
        o.addProperty("ok", true);
        return Reply.ok(store.add(kind, o).deepCopy());
    }

    /**
     * A user's contributions (kind's records): adoptStatus 1 adopted, 2 corrected (both passed), 3 rejected, else
     * pending; coins are the passed ones' rewards; the fixed answer's milestones get the adopted count as progress.
     */
    private Reply contribution(Route r, String kind, JsonObject p, JsonElement fixed) {
        int passed = 0, adopted = 0, pending = 0, rejected = 0, coins = 0;
        for (JsonObject c : match(r, kind, p, true)) {
            int status = (int) Store.num(c, "adoptStatus");
            if (status == 1 || status == 2) {
                passed++;
                coins += (int) Store.num(c, "rewardCoin");
                if (status == 1) adopted++;
            } else if (status == 3) {
                rejected++;
            } else {
                pending++;
            }
        }
        int total = passed + pending + rejected;
        JsonObject o = new JsonObject();
        o.addProperty("publishedCount", passed);
        o.addProperty("pendingCount", pending);
        o.addProperty("rejectedCount", rejected);
        o.addProperty("earnedCoins", coins);
        o.addProperty("adoptRate", total == 0 ? 0 : Math.round(100f * adopted / total));
        o.addProperty("correctionCount", total);
        o.addProperty("correctionAdopted", adopted);
        JsonArray milestones = new JsonArray();
        if (total > 0 && fixed != null && fixed.isJsonObject() && fixed.getAsJsonObject().has("milestones")) {
            for (JsonElement m : fixed.getAsJsonObject().getAsJsonArray("milestones")) {
                JsonObject ms = m.getAsJsonObject().deepCopy();
                ms.addProperty("progress", adopted);
                ms.addProperty("reached", adopted >= Store.num(ms, "target") ? 1 : 0);
                milestones.add(ms);
            }
        }
        o.add("milestones", milestones);
        return Reply.ok(o);
    }

    /** Memory cards: each sent card (title, content) kept for the user under the sent batch, due for review now. */
    private Reply saveCards(String kind, JsonObject p) {
        JsonArray sent = p.has("cards") && p.get("cards").isJsonArray() ? p.getAsJsonArray("cards") : new JsonArray();
        int saved = 0;
        for (JsonElement e : sent) {
            if (!e.isJsonObject() || Store.str(e, "title").isEmpty() && Store.str(e, "content").isEmpty()) continue;
            JsonObject c = new JsonObject();
            c.addProperty("userId", Store.str(p, "userId"));
            c.addProperty("title", Store.str(e, "title"));
            c.addProperty("content", Store.str(e, "content"));
            c.addProperty("batchName", Store.str(p, "batch"));
            c.addProperty("due", Store.now());
            store.add(kind, c);
            saved++;
        }
        if (saved == 0) return Reply.fail("没有可保存的卡片");
        JsonObject o = new JsonObject();
        o.addProperty("saved", saved);
        return Reply.ok(o);
    }

    /** A card's review: rating 0 (again) keeps it due, 1 / 2 / 3 (hard, good, easy) move it 1 / 3 / 7 days on. */
    private Reply reviewCard(String kind, JsonObject p) {
        for (JsonObject c : store.all(kind)) {
            if (!Store.str(c, "cardId").equals(Store.str(p, "cardId")) || !Store.str(c, "userId").equals(Store.str(p, "userId"))) continue;
            int rating = (int) Math.max(0, Math.min(3, Store.num(p, "rating")));
            int days = new int[] {0, 1, 3, 7}[rating];
            c.addProperty("rating", rating);
            c.addProperty("reviewCount", (int) Store.num(c, "reviewCount") + 1);
            c.addProperty("due", java.time.LocalDateTime.now().plusDays(days)
                    .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            return Reply.ok(c.deepCopy());
        }
        return Reply.fail("卡片不存在");
    }

    /** Coins: the sum of the user's coin records' amounts, put where the path's fixed answer says "$coins". */
    private JsonObject balance(JsonElement fixed, String userId) {
        double sum = 0;
        for (JsonObject c : store.all("coin")) if (Store.str(c, "userId").equals(userId)) sum += Store.num(c, "amount");
        JsonObject o = merge(fixed, null);
        o.addProperty("balance", (long) sum);
        for (String k : new ArrayList<>(o.keySet())) if (o.get(k).isJsonPrimitive() && "$coins".equals(o.get(k).getAsString())) o.addProperty(k, (long) sum);
        return o;
    }

    /** Daily sign-in: once a day, adding a coin record. */
    private Reply sign(JsonElement fixed, JsonObject p) {
        String userId = Store.str(p, "userId");
        String day = Store.now().substring(0, 10);
        for (JsonObject c : store.all("coin")) {
            if (Store.str(c, "userId").equals(userId) && "sign".equals(Store.str(c, "type")) && Store.str(c, "createTime").startsWith(day)) {
                return Reply.fail("今天已经签到过了");
            }
        }
        JsonObject c = new JsonObject();
        c.addProperty("userId", userId);
        c.addProperty("type", "sign");
        c.addProperty("title", "每日签到");
        c.addProperty("amount", 5);
        store.add("coin", c);
        JsonObject o = balance(fixed, userId);
        o.addProperty("success", true);
        o.addProperty("reward", 5);
        o.addProperty("msg", "签到成功");
        return Reply.ok(o);
    }

    private JsonArray questions(String examId) {
        JsonArray a = new JsonArray();
        for (JsonObject q : store.all("question")) if (Store.str(q, "examId").equals(examId)) a.add(q);
        return a;
    }

    private static String sorted(String answer) {
        char[] c = answer.replaceAll("[^A-Za-z0-9]", "").toUpperCase().toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    /**
     * Hands in an exam: scores the answers against the stored questions' right answers, keeps the attempt and puts
     * each wrong question into the user's wrong-question book.
     */
    private Reply answer(String kind, JsonObject p) {
        String userId = Store.str(p, "userId");
        String examId = Store.str(p, "examId");
        if (userId.isEmpty()) return Reply.fail("请先登录");
        JsonArray questions = questions(examId);
        Set<String> wrong = new HashSet<>();
        JsonArray errors = new JsonArray();
        if (p.has("errorWQuestionDTO") && p.get("errorWQuestionDTO").isJsonArray()) errors.addAll(p.getAsJsonArray("errorWQuestionDTO"));
        if (p.has("fullAnswers") && p.get("fullAnswers").isJsonArray()) {
            // Every answer sent is checked against the stored question's right answer.
            for (JsonElement e : p.getAsJsonArray("fullAnswers")) {
                for (JsonElement q : questions) {
                    if (Store.str(q, "id").equals(Store.str(e, "questionId"))
                            && !sorted(Store.str(q, "answer")).equals(sorted(Store.str(e, "userAnswer")))) errors.add(e);
                }
            }
        }
        for (JsonElement e : errors) {
            String qid = Store.str(e, "questionId");
            if (qid.isEmpty() || !wrong.add(qid)) continue;
            JsonObject w = new JsonObject();
            w.addProperty("userId", userId);
            w.addProperty("examId", examId);
            for (JsonObject x : store.all("exam")) if (Store.str(x, "id").equals(examId)) w.add("courseId", x.get("courseId"));
            w.add("questionId", Store.value(new JsonPrimitive(qid)));
            w.addProperty("userAnswer", Store.str(e, "userAnswer"));
            boolean known = false;
            for (Iterator<JsonObject> it = store.all("incorrectQuestion").iterator(); it.hasNext(); ) {
                JsonObject old = it.next();
                known |= Store.str(old, "userId").equals(userId) && Store.str(old, "questionId").equals(qid);
            }
            if (!known) store.add("incorrectQuestion", w);
        }
        int total = (int) Math.max(Store.num(p, "questionCount"), questions.size());
        if (total == 0) total = Math.max(1, wrong.size());
        int right = Math.max(0, total - wrong.size());
        int score = Math.round(100f * right / total);
        JsonObject a = new JsonObject();
        a.addProperty("userId", userId);
        a.addProperty("examId", examId);
        a.addProperty("userExamId", Store.str(p, "userExamId"));
        a.addProperty("score", score);
        a.addProperty("right", right);
        a.addProperty("total", total);
        store.add(kind, a);
        double sum = 0, lower = 0, n = 0;
        for (JsonObject o : store.all(kind)) {
            if (!Store.str(o, "examId").equals(examId)) continue;
            n++;
            sum += Store.num(o, "score");
            if (Store.num(o, "score") < score) lower++;
        }
        JsonObject report = new JsonObject();
        report.addProperty("score", score);
        report.addProperty("totalScore", 100);
        report.addProperty("rightRate", 100.0 * right / total);
        report.addProperty("allRightRate", 100.0 * right / total);
        report.addProperty("averageScore", sum / n);
        report.addProperty("beatUserRate", n > 1 ? 100.0 * lower / (n - 1) : 0);
        report.add("typeList", new JsonArray());
        return Reply.ok(report);
    }
}
