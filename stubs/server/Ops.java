/*
 * Part of the backend stand-in (see BackendServer): the operations routes.txt names, each on the Store's records
 * of one kind ("a>b" joins kind a's records to kind b's by a's b+"Id" field). The AI ones have no model: cards are the
 * sent text's sentences, an erased picture is the uploaded one unchanged, a document analysis keeps the text as a
 * material and its scene page shows that text under the scene's name; the rest answer "AI 服务在此环境不可用".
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
                if (a.required && Store.str(p, a.param).isEmpty()) return Reply.fail(("comment".equals(a.param) ? "评价内容" : a.param + " ") + "不能为空");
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
                case "batches": {
                    // Rhyme batches with the sent user's own mastery of each rhyme (kept by updateStatus) over the seed's.
                    JsonArray out = new JsonArray();
                    for (JsonObject b : join(r, match(r, kind, p, false))) {
                        JsonObject c = b.deepCopy();
                        if (c.has("items")) for (JsonElement item : c.getAsJsonArray("items")) {
                            JsonObject s = recallOf("koujueStatus", Store.str(p, "userId"), item);
                            if (s != null && s.has("mastery")) item.getAsJsonObject().add("mastery", s.get("mastery"));
                        }
                        out.add(c);
                    }
                    return Reply.ok(out);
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
                        int n = 0, mastered = 0;
                        for (JsonObject x : match(r, kind, p, false)) {
                            if (!Store.str(x, to + "Id").equals(Store.str(t, "id"))) continue;
                            n++;
                            // A wrong question reviewed good or easy is mastered (as wrongStats counts it).
                            if (Store.num(x, "rating") >= 2) mastered++;
                        }
                        if (n == 0) continue;
                        JsonObject g = t.deepCopy();
                        g.addProperty(fixed == null ? "count" : fixed.getAsString(), n);
                        if ("incorrectQuestion".equals(kind)) g.addProperty("masteredCount", mastered);
                        out.add(g);
                    }
                    return Reply.ok(out);
                }
                case "news": {
                    // Stories with the reader's own favourite and up (operate records) and everyone's ups and comments.
                    List<JsonObject> all = new ArrayList<>();
                    for (JsonObject n : match(r, kind, p, false)) {
                        JsonObject x = n.deepCopy();
                        int ups = 0, comments = 0;
                        boolean favourite = false, up = false;
                        for (JsonObject o : store.all("operate")) {
                            if (!Store.str(o, "newsId").equals(Store.str(n, "id"))) continue;
                            boolean mine = !Store.str(p, "userId").isEmpty() && Store.str(o, "userId").equals(Store.str(p, "userId"));
                            if ("up".equals(Store.str(o, "method"))) ups++;
                            up |= mine && "up".equals(Store.str(o, "method"));
                            favourite |= mine && "favorite".equals(Store.str(o, "method"));
                        }
                        for (JsonObject c : store.all("newsComment")) if (Store.str(c, "topicId").equals(Store.str(n, "id"))) comments++;
                        x.addProperty("isFavorite", favourite ? 1 : 0);
                        x.addProperty("isUp", up ? 1 : 0);
                        x.addProperty("upCount", ups);
                        x.addProperty("commentCount", comments);
                        all.add(x);
                    }
                    Reply page = Reply.ok(page(all, p));
                    page.total = all.size();
                    return page;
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
                        // Each video with the user's own status; the chapter not started (1), all seen (2) or under way (3).
                        // Its length (seconds) and the minutes seen are its videos'.
                        Set<String> states = new HashSet<>();
                        int seconds = 0, seen = 0;
                        for (JsonObject x : items) {
                            if (!Store.str(x, to + "Id").equals(Store.str(t, "id"))) continue;
                            JsonObject v = watched(x, Store.str(p, "userId"));
                            in.add(v);
                            states.add(Store.str(v, "status"));
                            seconds += (int) Store.num(x, "duration");
                            seen += (int) Store.num(v, "watchVideoTime");
                        }
                        if (in.size() == 0) continue;
                        JsonObject c = t.deepCopy();
                        c.addProperty("videoTime", String.valueOf(seconds));
                        c.addProperty("watchVideoTime", seen);
                        c.addProperty("status", states.equals(java.util.Collections.singleton("1")) ? "1" : states.equals(java.util.Collections.singleton("2")) ? "2" : "3");
                        c.add("userVideos", in);
                        chapters.add(c);
                        n += in.size();
                    }
                    JsonObject o = merge(fixed, null);
                    o.addProperty("chapterCount", n);
                    o.add("lstVideoChapter", chapters);
                    List<JsonObject> listed = new ArrayList<>();
                    for (JsonElement c : chapters) for (JsonElement v : c.getAsJsonObject().getAsJsonArray("userVideos")) listed.add(v.getAsJsonObject());
                    current(listed, Store.str(p, "userId"), o);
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
                // AI stand-ins with no model: plain answers made from what the request holds.
                case "doc2cards":
                    return docCards(p);
                case "erase": {
                    // Nothing is erased: the uploaded picture comes back as it is.
                    byte[] image = store.fileBytes(Store.str(p, "file"));
                    if (image == null || image.length == 0) return Reply.fail("没有收到图片");
                    JsonObject o = new JsonObject();
                    o.addProperty("imageBase64", java.util.Base64.getEncoder().encodeToString(image));
                    return Reply.ok(o);
                }
                case "analyzeDoc":
                    return analyzeDoc(kind, p);
                case "sceneHtml":
                    return sceneHtml(kind, p);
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
                        // name=?=other: the sent value must equal the sent other (a new password's confirmation).
                        if (a.field.startsWith("?=") && !Store.str(p, a.field.substring(2)).equals(Store.str(p, a.param))) {
                            return Reply.fail("两次输入的密码不一致");
                        }
                        // name=?field: the sent value must equal the record's field (an old password ...).
                        if (a.field.startsWith("?") && !a.field.startsWith("?=") && !Store.str(m.get(0), a.field.substring(1)).equals(Store.str(p, a.param))) {
                            return Reply.fail(("oldPwd".equals(a.param) ? "原密码" : a.param) + "不正确");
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
                    // many days, and the share answered right; the minutes of the user's reported study time, in all and today.
                    double total = 0, right = 0, today = 0, seconds = 0, todaySeconds = 0;
                    for (JsonObject h : store.all("studyHour")) {
                        if (!Store.str(h, "userId").equals(Store.str(p, "userId"))) continue;
                        seconds += Store.num(h, "seconds");
                        if (Store.str(h, "createTime").startsWith(Store.now().substring(0, 10))) todaySeconds += Store.num(h, "seconds");
                    }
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
                    o.addProperty("studyVideoTime", Math.round(seconds / 60));
                    o.addProperty("dayStudyVideoTime", Math.round(todaySeconds / 60));
                    return Reply.ok(o);
                }
                case "balance":
                    return Reply.ok(balance(fixed, Store.str(p, "userId")));
                case "sign":
                    return sign(fixed, p);
                case "answer":
                    return answer(kind, p);
                case "practice":
                    return practice(kind, p);
                case "questionStat":
                    return questionStat(kind, p);
                case "radar":
                    return Reply.ok(subjects(kind, p, false));
                case "weak":
                    return Reply.ok(subjects(kind, p, true));
                case "studyReport":
                    return studyReport(kind, p);
                case "progress":
                    return progress(kind, p);
                case "order": {
                    // A member order for a stored VIP level that has a price (the vipLevel answer's levels): its name,
                    // days and coin price, kept unpaid.
                    JsonObject level = null;
                    for (JsonElement l : store.statics.get("study/feature/vipLevel").getAsJsonObject().getAsJsonArray("levels")) {
                        if (Store.str(l, "levelCode").equals(Store.str(p, "levelCode"))) level = l.getAsJsonObject();
                    }
                    if (level == null || Store.num(level, "priceCoin") <= 0) return Reply.fail("没有这个可开通的会员等级");
                    JsonObject o = record(r, p);
                    o.add("levelName", level.get("levelName"));
                    o.add("durationDays", level.get("durationDays"));
                    o.add("currentPriceCoin", level.get("priceCoin"));
                    o.add("amountCoin", level.get("priceCoin"));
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
                    // The user's records whose validity closed before today (a lifelong one, isForever 2, never does),
                    // each with the user's progress in the course.
                    List<JsonObject> out = new ArrayList<>();
                    for (JsonObject c : join(r, match(r, kind, p, true))) if (closed(c)) out.add(progress(c, Store.str(p, "userId")));
                    return Reply.ok(Store.array(out));
                }
                case "cards":
                    return saveCards(kind, p);
                case "due": {
                    // The user's cards whose review is due now, the longest due first (those due at once in the order saved).
                    List<JsonObject> due = new ArrayList<>();
                    for (JsonObject c : match(r, kind, p, true)) if (Store.str(c, "due").compareTo(Store.now()) <= 0) due.add(c);
                    due.sort((x, y) -> Store.str(x, "due").equals(Store.str(y, "due"))
                            ? Double.compare(Store.num(x, "id"), Store.num(y, "id")) : Store.str(x, "due").compareTo(Store.str(y, "due")));
                    Reply page = Reply.ok(page(join(r, due), p));
                    page.total = due.size();
                    return page;
                }
                case "review":
                    return reviewCard(kind, "cardId", p);
                case "enrol":
                    return enrol(r, p);
                case "daily":
                    return daily(kind, p);
                case "today": {
                    // The newest of the sent user's records of the kind made today; else the fixed answer.
                    for (JsonObject x : match(r, kind, p, true)) {
                        if (Store.str(x, "createTime").startsWith(Store.now().substring(0, 10))) return Reply.ok(x);
                    }
                    return Reply.ok(fixed);
                }
                case "srs":
                    // A wrong question's review rated 1 to 4 (again, hard, good, easy), kept like a card's (0 to 3).
                    p.addProperty("rating", Store.num(p, "rating") - 1);
                    return reviewCard(kind, "questionId", p);
                case "book":
                    return book(r, kind, p);
                case "pay":
                    // A coin purchase of a stored item (kind, named by the last arg): one not stored is refused, one
                    // dearer than the user's coins answers 学币不足 (the screens then offer a recharge).
                    if (!"-".equals(kind)) {
                        JsonObject item = null;
                        for (JsonObject x : store.all(kind)) if (Store.str(x, "id").equals(Store.str(p, r.args.get(r.args.size() - 1).param))) item = x;
                        if (item == null) return Reply.fail("商品不存在");
                        if (Store.num(item, "coinCost") > Store.num(balance(null, Store.str(p, "userId")), "balance")) return Reply.fail("学币不足");
                    }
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
                case "recall": {
                    // A user's recall of one item: the user's record for the required args (added when new) keeps the
                    // other sent fields and when it was reviewed; the next review is due now when not known (mastery 0,
                    // rating 1 "again"), else 1 / 3 / 7 days on (mastery 1 or rating 2 "hard", rating 3, rating 4).
                    JsonObject q = new JsonObject();
                    for (Route.Arg a : r.args) if (a.required) q.add(a.param, p.get(a.param));
                    List<JsonObject> m = match(r, kind, q, true);
                    JsonObject rec = m.isEmpty() ? store.add(kind, new JsonObject()) : m.get(0);
                    JsonObject sent = record(r, p);
                    for (String k : sent.keySet()) rec.add(k, sent.get(k));
                    int step = p.has("rating") ? (int) Store.num(p, "rating") - 1 : (int) Store.num(p, "mastery");
                    rec.addProperty("lastReview", Store.now());
                    rec.addProperty("dueDate", java.time.LocalDateTime.now().plusDays(new int[] {0, 1, 3, 7}[Math.max(0, Math.min(3, step))])
                            .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    return Reply.ok(true);
                }
                case "koujueLog":
                    return koujueLog(r, kind, p);
                case "koujueProgress":
                    return koujueProgress(r, kind, p);
                case "coupons": {
                    // The user's coupons, newest first; an unused one past its expireAt shows as expired (status 2).
                    JsonArray list = new JsonArray();
                    int usable = 0;
                    for (JsonObject c : match(r, kind, p, true)) {
                        JsonObject x = c.deepCopy();
                        if (Store.num(x, "status") == 0 && expired(x)) x.addProperty("status", 2);
                        if (Store.num(x, "status") == 0) usable++;
                        list.add(x);
                    }
                    JsonObject o = merge(fixed, null);
                    o.add("list", list);
                    o.addProperty("total", list.size());
                    o.addProperty("usable", usable);
                    return Reply.ok(o);
                }
                case "useCoupon": {
                    // Uses one of the user's unused coupons once: status 1, stamped usedAt.
                    List<JsonObject> m = match(r, kind, p, true);
                    if (m.isEmpty()) return Reply.fail("优惠券不存在");
                    JsonObject c = m.get(0);
                    if (Store.num(c, "status") != 0) return Reply.fail("优惠券已使用");
                    if (expired(c)) return Reply.fail("优惠券已过期");
                    c.addProperty("status", 1);
                    c.addProperty("usedAt", Store.now());
                    return Reply.ok(c.deepCopy());
                }
                case "useScene":
                    return useScene(kind, p);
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
                // Document manifest and lesson packs from the store.
                case "manifest": {
                    // The document library's manifest: each stored document with its page count, free when none of
                    // its pages is locked.
                    JsonArray docs = new JsonArray();
                    for (JsonObject d : store.all(kind)) {
                        JsonObject o = new JsonObject();
                        o.add("id", d.get("id"));
                        o.add("title", d.get("title"));
                        JsonArray pages = d.has("pageUrls") ? d.getAsJsonArray("pageUrls") : new JsonArray();
                        boolean free = true;
                        for (JsonElement page : pages) free &= !"true".equals(Store.str(page, "locked"));
                        o.addProperty("pages", pages.size());
                        o.addProperty("free", free);
                        docs.add(o);
                    }
                    JsonObject manifest = new JsonObject();
                    manifest.add("docs", docs);
                    return Reply.ok(manifest);
                }
                case "explainPack": {
                    // A lesson's explanation pack as the bare script: its stored lines read one after another, each
                    // as long as its text takes to say; none (404) for a lesson not stored.
                    List<JsonObject> m = match(r, kind, p, true);
                    return m.isEmpty() ? new Reply(404, "没有这一集的讲解包", null) : Reply.ok(explainScript(m.get(0)));
                }
                // Study and exam answers worked out from the store.
                case "freeQuota": {
                    // Today's free questions: the daily allowance (the path's fixed freeDailyLimit) less the questions
                    // of the papers the user handed in today.
                    int done = 0;
                    for (JsonObject a : papers(kind, p)) if (Store.str(a, "createTime").startsWith(Store.now().substring(0, 10))) done += (int) Store.num(a, "total");
                    JsonObject o = merge(fixed, null);
                    o.addProperty("todayNewCount", done);
                    o.addProperty("remain", Math.max(0, (int) Store.num(o, "freeDailyLimit") - done));
                    return Reply.ok(o);
                }
                case "freeExams": {
                    // The subject's papers (all when none is sent), each with what the user has done of it.
                    JsonArray out = new JsonArray();
                    for (JsonObject e : examsOf(Store.str(p, "courseTypeId"))) {
                        JsonObject x = examRow(e, Store.str(p, "userId"));
                        x.addProperty("examId", Store.str(e, "id"));
                        x.addProperty("userExamId", Store.str(e, "id"));
                        for (JsonObject c : store.all("category")) if (Store.str(c, "id").equals(Store.str(e, "categoryId"))) x.add("categoryName", c.get("name"));
                        JsonObject course = courseOf(e);
                        x.addProperty("isFree", course != null && Store.num(course, "price") == 0);
                        out.add(x);
                    }
                    return Reply.ok(out);
                }
                case "countdown": {
                    // Days from today to the sent subject's stored exam date (none stored: no countdown).
                    Set<String> ids = subjectIds(Store.str(p, "courseTypeId"));
                    for (JsonObject d : store.all(kind)) {
                        if (!ids.contains(Store.str(d, "courseTypeId"))) continue;
                        JsonObject o = d.deepCopy();
                        o.addProperty("daysLeft", Math.max(0, java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(),
                                java.time.LocalDate.parse(Store.str(d, "examDate")))));
                        return Reply.ok(o);
                    }
                    return Reply.ok(new JsonObject());
                }
                case "freeCategories": {
                    // The subject's question categories, each with its papers' questions and how many the user has done.
                    Set<String> ids = subjectIds(Store.str(p, "courseTypeId"));
                    JsonArray out = new JsonArray();
                    for (JsonObject c : store.all(kind)) {
                        JsonObject course = null;
                        for (JsonObject x : store.all("course")) if (Store.str(x, "id").equals(Store.str(c, "courseId"))) course = x;
                        if (course == null || !ids.isEmpty() && !ids.contains(Store.str(course, "courseTypeId"))) continue;
                        List<JsonObject> exams = new ArrayList<>();
                        for (JsonObject e : store.all("exam")) if (Store.str(e, "categoryId").equals(Store.str(c, "id"))) exams.add(e);
                        JsonObject x = c.deepCopy();
                        x.add("courseTypeId", course.get("courseTypeId"));
                        x.addProperty("examCount", exams.size());
                        done(exams, Store.str(p, "userId"), x, "questionCount", "doneQuestion", "rightQuestionRate");
                        x.addProperty("doStatus", Store.num(x, "doneQuestion") > 0 ? "1" : "0");
                        out.add(x);
                    }
                    return Reply.ok(out);
                }
                case "examChapters": {
                    // A category's chapters (kind), each with its papers as the user has done them (userExams).
                    JsonArray out = new JsonArray();
                    for (JsonObject ch : store.all(kind)) {
                        if (!Store.str(ch, "categoryId").equals(Store.str(p, "id"))) continue;
                        List<JsonObject> exams = chapterExams(Store.str(ch, "id"));
                        if (exams.isEmpty()) continue;
                        JsonObject x = ch.deepCopy();
                        x.addProperty("courseCategoryId", Store.str(ch, "categoryId"));
                        JsonArray rows = new JsonArray();
                        for (JsonObject e : exams) rows.add(examRow(e, Store.str(p, "userId")));
                        x.add("userExams", rows);
                        done(exams, Store.str(p, "userId"), x, "allQuestionNum", "doneQuestionNum", "rightRate");
                        x.addProperty("status", Store.num(x, "doneQuestionNum") == 0 ? 1 : 2);
                        out.add(x);
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("isSpread", 0);
                    o.add("lstExamChapter", out);
                    return Reply.ok(o);
                }
                case "exams": {
                    // A category's papers, each as the sent user has done it.
                    List<JsonObject> all = new ArrayList<>();
                    for (JsonObject e : match(r, kind, p, false)) all.add(examRow(e, Store.str(p, "userId")));
                    Reply page = Reply.ok(page(all, p));
                    page.total = all.size();
                    return page;
                }
                case "mockPaper": {
                    // A paper of the subject with questions, the one the user has handed in least often, with up to size questions;
                    // refused once the user's papers of the mock scene in its period reach what useScene grants (sceneLimit).
                    JsonObject scene = sceneConfig("mock");
                    if (scene != null) {
                        int limit = sceneLimit(scene, Store.str(p, "userId"), scenePeriod(scene)), taken = 0;
                        for (JsonObject t : store.all("mockTake")) {
                            if (Store.str(t, "userId").equals(Store.str(p, "userId")) && Store.str(t, "createTime").startsWith(scenePeriod(scene))) taken++;
                        }
                        if (limit >= 0 && taken >= limit) return Reply.fail("模拟考试次数已用完（" + taken + "/" + limit + "）");
                    }
                    JsonObject pick = null;
                    int least = Integer.MAX_VALUE;
                    for (JsonObject e : examsOf(Store.str(p, "courseTypeId"))) {
                        int n = handIns(Store.str(p, "userId"), Store.str(e, "id")).size();
                        if (questions(Store.str(e, "id")).size() > 0 && n < least) {
                            pick = e;
                            least = n;
                        }
                    }
                    if (pick == null) return Reply.ok(new JsonObject());
                    JsonObject take = new JsonObject();
                    take.addProperty("userId", Store.str(p, "userId"));
                    take.addProperty("examId", Store.str(pick, "id"));
                    store.add("mockTake", take);
                    JsonObject o = new JsonObject();
                    o.addProperty("examId", Store.str(pick, "id"));
                    o.addProperty("userExamId", Store.str(pick, "id"));
                    o.addProperty("examTime", (int) Store.num(pick, "examTime"));
                    o.add("questions", first(questions(Store.str(pick, "id")), (int) Store.num(p, "size")));
                    return Reply.ok(o);
                }
                case "examProgress": {
                    // The course's questions, how many the user has done and the share right; rankRate: the share of the
                    // other users who answered in the course that have done fewer.
                    List<JsonObject> exams = match(r, kind, p, false);
                    JsonObject o = new JsonObject();
                    done(exams, Store.str(p, "userId"), o, "questCount", "doneQuestCount", "rightRate");
                    int others = 0, fewer = 0;
                    for (JsonObject u : store.all("user")) {
                        if (Store.str(u, "userId").equals(Store.str(p, "userId"))) continue;
                        JsonObject x = new JsonObject();
                        done(exams, Store.str(u, "userId"), x, "all", "done", "rate");
                        if (Store.num(x, "done") == 0) continue;
                        others++;
                        if (Store.num(x, "done") < Store.num(o, "doneQuestCount")) fewer++;
                    }
                    o.addProperty("rankRate", percent(fewer, others));
                    return Reply.ok(o);
                }
                case "subjectCategories": {
                    // The subject's categories of a kind (all when none is sent): those whose course is of the subject.
                    Set<String> ids = subjectIds(Store.str(p, "courseTypeId"));
                    JsonArray out = new JsonArray();
                    for (JsonObject c : store.all(kind)) {
                        JsonObject course = courseOf(c);
                        if (course != null && (ids.isEmpty() || ids.contains(Store.str(course, "courseTypeId")))) out.add(c);
                    }
                    return Reply.ok(out);
                }
                case "chapterTree": {
                    // The subject's categories (kind), each with its chapters: questions, how many the user has done, share right.
                    Set<String> ids = subjectIds(Store.str(p, "courseTypeId"));
                    JsonArray out = new JsonArray();
                    for (JsonObject c : store.all(kind)) {
                        JsonObject course = null;
                        for (JsonObject x : store.all("course")) if (Store.str(x, "id").equals(Store.str(c, "courseId"))) course = x;
                        if (course == null || !ids.isEmpty() && !ids.contains(Store.str(course, "courseTypeId"))) continue;
                        JsonArray chapters = new JsonArray();
                        for (JsonObject ch : store.all("chapter")) {
                            List<JsonObject> exams = chapterExams(Store.str(ch, "id"));
                            if (!Store.str(ch, "categoryId").equals(Store.str(c, "id")) || exams.isEmpty()) continue;
                            JsonObject x = ch.deepCopy();
                            done(exams, Store.str(p, "userId"), x, "questionCount", "doneCount", "rightRate");
                            x.addProperty("knowledgeCount", 0);
                            chapters.add(x);
                        }
                        JsonObject t = new JsonObject();
                        t.add("id", c.get("id"));
                        t.add("name", c.get("name"));
                        t.addProperty("chapterCount", chapters.size());
                        t.add("chapters", chapters);
                        out.add(t);
                    }
                    return Reply.ok(out);
                }
                case "chapterExams": {
                    // A chapter's papers: questions, how many the user has answered, done once handed in, newest share right.
                    JsonArray out = new JsonArray();
                    for (JsonObject e : chapterExams(Store.str(p, "chapterId"))) {
                        JsonObject x = examRow(e, Store.str(p, "userId"));
                        JsonObject d = new JsonObject();
                        done(java.util.Collections.singletonList(e), Store.str(p, "userId"), d, "all", "answeredCount", "rate");
                        x.addProperty("examId", Store.str(e, "id"));
                        x.add("answeredCount", d.get("answeredCount"));
                        x.addProperty("done", Store.num(x, "status") == 2 ? 1 : 0);
                        JsonObject course = courseOf(e);
                        x.addProperty("isFree", course != null && Store.num(course, "price") == 0);
                        out.add(x);
                    }
                    return Reply.ok(out);
                }
                case "randomQuestions": {
                    // Stored questions of the subject's papers (all when none is sent) in a random order, up to size of them.
                    List<JsonObject> all = new ArrayList<>();
                    for (JsonObject e : examsOf(Store.str(p, "courseTypeId"))) for (JsonElement q : questions(Store.str(e, "id"))) all.add(q.getAsJsonObject());
                    java.util.Collections.shuffle(all);
                    return Reply.ok(first(Store.array(all), (int) Store.num(p, "size")));
                }
                case "weakPaper": {
                    // The user's wrong questions of the subject (all when none is sent), up to size, as a paper.
                    Set<String> ids = subjectIds(Store.str(p, "courseTypeId"));
                    JsonArray out = new JsonArray();
                    for (JsonObject w : store.all(kind)) {
                        String qid = Store.str(w, "questionId");
                        if (!Store.str(w, "userId").equals(Store.str(p, "userId"))) continue;
                        if (!ids.isEmpty() && !ids.contains(subjectOf(qid))) continue;
                        for (JsonObject q : store.all("question")) {
                            if (!Store.str(q, "id").equals(qid)) continue;
                            JsonObject x = q.deepCopy();
                            x.addProperty("incorrectQuestionId", Store.str(w, "id"));
                            out.add(x);
                        }
                    }
                    return Reply.ok(first(out, (int) Store.num(p, "size")));
                }
                case "knowledge": {
                    // Knowledge points (or a point's detail pages), each with the user's own status and watch mark; a
                    // category's points with the one to continue: the user's last marked or watched of them.
                    List<JsonObject> all = new ArrayList<>();
                    for (JsonObject k : match(r, kind, p, false)) all.add(asUser(k, Store.str(p, "userId")));
                    Reply page = Reply.ok(page(all, p));
                    page.total = all.size();
                    if (!"knowledge".equals(kind)) return page;
                    JsonObject o = new JsonObject();
                    o.add("lstKnowledge", page.value);
                    o.addProperty("total", all.size());
                    for (JsonObject s : store.all("userKnowledge")) {
                        if (o.has("knowledgeId") || !Store.str(s, "userId").equals(Store.str(p, "userId"))) continue;
                        for (JsonObject k : all) {
                            if (!Store.str(k, "knowledgeId").equals(Store.str(s, "knowledgeId"))) continue;
                            o.add("knowledgeTitle", k.get("title"));
                            o.add("knowledgeId", k.get("knowledgeId"));
                            o.add("id", k.get("id"));
                        }
                    }
                    Reply out = Reply.ok(o);
                    out.total = all.size();
                    return out;
                }
                case "knowledgeChapters": {
                    // A category's chapters (kind), each with its points as the user has them and how many the user
                    // has mastered (point status 2): status 1 none, 2 all, 3 some.
                    JsonArray out = new JsonArray();
                    for (JsonObject ch : store.all(kind)) {
                        if (!Store.str(ch, "knowledgeCategoryId").equals(Store.str(p, "id"))) continue;
                        JsonArray points = new JsonArray();
                        int mastered = 0;
                        for (JsonObject k : store.all("knowledge")) {
                            if (!Store.str(k, "chapterId").equals(Store.str(ch, "id"))) continue;
                            JsonObject x = asUser(k, Store.str(p, "userId"));
                            if ("2".equals(Store.str(x, "status"))) mastered++;
                            points.add(x);
                        }
                        JsonObject x = ch.deepCopy();
                        x.addProperty("allCount", points.size());
                        x.addProperty("masterCount", mastered);
                        x.addProperty("notMasterCount", points.size() - mastered);
                        x.addProperty("status", mastered == 0 ? "1" : mastered == points.size() ? "2" : "3");
                        x.add("useKnowledges", points);
                        out.add(x);
                    }
                    JsonObject o = new JsonObject();
                    o.add("chapterKnowledge", out);
                    // The point to continue, as for a flat category: the user's last marked or watched of these points.
                    for (JsonObject s : store.all("userKnowledge")) {
                        if (o.has("knowledgeId") || !Store.str(s, "userId").equals(Store.str(p, "userId"))) continue;
                        for (JsonElement ch : out) for (JsonElement k : ch.getAsJsonObject().getAsJsonArray("useKnowledges")) {
                            if (!Store.str(k.getAsJsonObject(), "knowledgeId").equals(Store.str(s, "knowledgeId"))) continue;
                            o.add("knowledgeTitle", k.getAsJsonObject().get("title"));
                            o.add("knowledgeId", k.getAsJsonObject().get("knowledgeId"));
                        }
                    }
                    return Reply.ok(o);
                }
                case "own": {
                    // A user's own state of a shared record (a knowledge point mastered): one record per
                    // required args (user and item), keeping what was sent.
                    JsonObject sent = record(r, p);
                    JsonObject rec = null;
                    for (JsonObject x : store.all(kind)) {
                        boolean same = true;
                        for (Route.Arg a : r.args) if (a.required) same &= Store.str(x, a.field).equals(Store.str(sent, a.field));
                        if (same) rec = x;
                    }
                    if (rec == null) rec = store.add(kind, new JsonObject());
                    // The newest first: a record written again moves to the front.
                    store.all(kind).remove(rec);
                    store.all(kind).add(0, rec);
                    for (String k : sent.keySet()) rec.add(k, sent.get(k));
                    return Reply.ok(rec);
                }
                case "studyHour": {
                    // The user's reported study time: in all and today, how many reports, and those tied to a content item.
                    double total = 0, today = 0, certifiable = 0;
                    List<JsonObject> m = match(r, kind, p, false);
                    for (JsonObject h : m) {
                        total += Store.num(h, "seconds");
                        if (Store.str(h, "createTime").startsWith(Store.now().substring(0, 10))) today += Store.num(h, "seconds");
                        if (!Store.str(h, "sourceId").isEmpty()) certifiable++;
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("totalSeconds", total);
                    o.addProperty("recordCount", m.size());
                    o.addProperty("todaySeconds", today);
                    o.addProperty("certifiableCount", certifiable);
                    return Reply.ok(o);
                }
                case "knowledgeProgress": {
                    // The course's knowledge points and how many the user has mastered (status 2, as updateKnowledgeStatus marks them).
                    int n = 0, mastered = 0;
                    for (JsonObject k : match(r, kind, p, false)) {
                        n++;
                        if ("2".equals(Store.str(asUser(k, Store.str(p, "userId")), "status"))) mastered++;
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("knowledgeCount", n);
                    o.addProperty("knowledgeMasterCount", mastered);
                    o.addProperty("rankRate", String.valueOf(percent(mastered, n)));
                    return Reply.ok(o);
                }
                case "wrongStats": {
                    // The user's wrong questions (of the sent subject): in all, added today, mastered (reviewed good or easy) and pending.
                    Set<String> ids = subjectIds(Store.str(p, "courseTypeCode"));
                    int total = 0, today = 0, mastered = 0;
                    for (JsonObject w : match(r, kind, p, false)) {
                        if (!ids.isEmpty() && !ids.contains(subjectOf(Store.str(w, "questionId")))) continue;
                        total++;
                        if (Store.str(w, "createTime").startsWith(Store.now().substring(0, 10))) today++;
                        if (Store.num(w, "rating") >= 2) mastered++;
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("total", total);
                    o.addProperty("today", today);
                    o.addProperty("mastered", mastered);
                    o.addProperty("pending", total - mastered);
                    return Reply.ok(o);
                }
                case "searchQuestions": {
                    // The subject's questions whose text holds the keyword, up to size, each with its paper's title.
                    String keyword = Store.str(p, "keyword");
                    Set<String> ids = subjectIds(Store.str(p, "courseTypeCode"));
                    JsonArray out = new JsonArray();
                    for (JsonObject q : store.all(kind)) {
                        if (keyword.isEmpty() || !holds(q, keyword) || !ids.isEmpty() && !ids.contains(subjectOf(Store.str(q, "id")))) continue;
                        JsonObject x = new JsonObject();
                        for (String k : new String[] {"id", "content", "examId", "type"}) x.add(k, q.get(k));
                        JsonObject exam = examOf(Store.str(q, "id"));
                        if (exam != null) x.add("examTitle", exam.get("title"));
                        out.add(x);
                    }
                    return Reply.ok(first(out, (int) Store.num(p, "size")));
                }
                case "videos": {
                    // A category's (or a subject's) videos with the one the user watched last (else the first) to continue with.
                    List<JsonObject> all = match(r, kind, p, false);
                    Set<String> ids = subjectIds(Store.str(p, "courseTypeId"));
                    all.removeIf(v -> !ids.isEmpty() && (courseOf(v) == null || !ids.contains(Store.str(courseOf(v), "courseTypeId"))));
                    List<JsonObject> mine = new ArrayList<>();
                    for (JsonObject v : all) mine.add(watched(v, Store.str(p, "userId")));
                    JsonObject o = new JsonObject();
                    o.add("lstVideo", page(mine, p));
                    current(all, Store.str(p, "userId"), o);
                    return Reply.ok(o);
                }
                case "watch": {
                    // The user's place in a video: one record per user and video, the newest first.
                    JsonObject w = record(r, p);
                    store.all(kind).removeIf(x -> Store.str(x, "userId").equals(Store.str(p, "userId")) && Store.str(x, "videoId").equals(Store.str(w, "videoId")));
                    return Reply.ok(store.add(kind, w));
                }
                case "firstEntry": {
                    // A signed-in user who has not chosen a subject (none on the profile, none sent) chooses one first.
                    JsonObject u = store.user(Store.str(p, "userId"));
                    JsonObject o = new JsonObject();
                    o.addProperty("flag", u != null && Store.str(u, "courseTypeId").isEmpty() && match(r, kind, p, false).isEmpty());
                    return Reply.ok(o);
                }
                // Account, collect, coin and member answers worked out from the store.
                case "rhymes":
                    return Reply.ok(rhymes(r, kind, p));
                case "orders": {
                    // A status of -1 (MyOrderActivity's "all") names every status.
                    if ("-1".equals(Store.str(p, "status"))) p.remove("status");
                    List<JsonObject> all = match(r, kind, p, false);
                    Reply page = Reply.ok(page(all, p));
                    page.total = all.size();
                    return page;
                }
                case "inviteCode": {
                    // The user's own invite code, made on the first ask.
                    List<JsonObject> m = match(r, kind, p, true);
                    if (!m.isEmpty()) return Reply.ok(m.get(0));
                    JsonObject o = merge(fixed, null);
                    o.addProperty("userId", Store.str(p, "userId"));
                    o.addProperty("inviteCode", "IV" + store.nextId());
                    o.addProperty("inviteUrl", baseUrl + "invite/" + Store.str(o, "inviteCode"));
                    return Reply.ok(store.add(kind, o));
                }
                case "bindInvite":
                    return bindInvite(kind, p);
                case "appeal": {
                    // The signed-in user's account state: its phone masked (code 3 without one), limited unless status "0".
                    JsonObject u = store.user(Store.str(p, "userId"));
                    if (u == null) return Reply.fail("请先登录");
                    String phone = Store.str(u, "phone");
                    JsonObject o = merge(fixed, null);
                    if (phone.length() < 7) o.addProperty("code", 3);
                    else o.addProperty("maskedPhone", phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4));
                    // Released once the user has a recorded appeal (appealVerify), with the newest one's ticket.
                    List<JsonObject> appeals = new ArrayList<>();
                    for (JsonObject a : store.all("appeal")) if (Store.str(a, "userId").equals(Store.str(p, "userId"))) appeals.add(a);
                    if (!appeals.isEmpty()) o.add("ticketNo", appeals.get(0).get("ticketNo"));
                    o.addProperty("released", !appeals.isEmpty());
                    o.addProperty("degraded", !"0".equals(Store.str(u, "status")));
                    return Reply.ok(o);
                }
                case "appealSms": {
                    // No SMS service here: the code is taken as sign-in takes it; a user without a phone gets code 3.
                    JsonObject u = store.user(Store.str(p, "userId"));
                    if (u == null) return Reply.fail("请先登录");
                    JsonObject o = merge(fixed, null);
                    if (Store.str(u, "phone").length() < 7) {
                        o.addProperty("code", 3);
                        o.addProperty("msg", "账号未绑定手机号，无法发送验证码");
                    }
                    return Reply.ok(o);
                }
                case "appealVerify": {
                    // Any code is taken, as at sign-in: the appeal is recorded with its ticket and the account state
                    // (appeal) follows it.
                    JsonObject u = store.user(Store.str(p, "userId"));
                    if (u == null) return Reply.fail("请先登录");
                    JsonObject a = new JsonObject();
                    a.addProperty("userId", Store.str(p, "userId"));
                    a.addProperty("ticketNo", "AP" + store.nextId());
                    store.add(kind, a);
                    JsonObject o = merge(fixed, null);
                    o.add("ticketNo", a.get("ticketNo"));
                    o.addProperty("released", true);
                    return Reply.ok(o);
                }
                case "taskCenter": {
                    // The sign-in rule's streak and next reward, and the coins earned today.
                    String userId = Store.str(p, "userId");
                    JsonObject o = merge(fixed, null);
                    JsonObject rule = signinRule(userId);
                    long earned = 0;
                    for (JsonObject c : coins(kind, userId)) {
                        if (Store.num(c, "amount") > 0 && Store.str(c, "createTime").startsWith(Store.now().substring(0, 10))) earned += (long) Store.num(c, "amount");
                    }
                    o.addProperty("streakDays", (int) Store.num(rule, "continuousDays"));
                    o.addProperty("streakNextReward", (int) Store.num(rule, "nextReward"));
                    o.addProperty("dailyEarned", earned);
                    // Each task's progress (taskCount), claimable once it reaches its targetValue; claimed once the
                    // user has claimed it in its period (claimTask).
                    if (o.has("tasks")) for (JsonElement t : o.getAsJsonArray("tasks")) {
                        JsonObject task = t.getAsJsonObject();
                        int n = taskCount(task, userId);
                        task.addProperty("curValue", n);
                        task.addProperty("todayCount", n);
                        task.addProperty("claimed", taskClaimed(task, userId));
                    }
                    return Reply.ok(o);
                }
                case "tasks": {
                    // The task center's tasks with the user's progress: curValue / todayCount, progressDone once the
                    // target is reached, done once claimed in its period.
                    JsonArray out = new JsonArray();
                    for (JsonElement t : store.statics.get("study/task/center").getAsJsonObject().getAsJsonArray("tasks")) {
                        JsonObject task = t.getAsJsonObject().deepCopy();
                        int n = taskCount(task, Store.str(p, "userId"));
                        task.addProperty("curValue", n);
                        task.addProperty("todayCount", n);
                        task.addProperty("progressDone", n >= Store.num(task, "targetValue"));
                        task.addProperty("done", taskClaimed(task, Store.str(p, "userId")));
                        out.add(task);
                    }
                    return Reply.ok(out);
                }
                case "claimTask": {
                    // A task of the task center's config that the user has reached, claimed once in its period: a
                    // taskClaim record and a coin record of its reward; a second claim answers duplicated.
                    String userId = Store.str(p, "userId");
                    // The task is named by the arg whose field is taskCode (taskCode, or taskType=taskCode).
                    String code = "";
                    for (Route.Arg a : r.args) if ("taskCode".equals(a.field)) code = Store.str(p, a.param);
                    JsonObject task = null;
                    for (JsonElement t : store.statics.get("study/task/center").getAsJsonObject().getAsJsonArray("tasks")) {
                        if (Store.str(t, "taskCode").equals(code)) task = t.getAsJsonObject();
                    }
                    if (task == null) return Reply.fail("任务不存在");
                    if (userId.isEmpty() || taskCount(task, userId) < Store.num(task, "targetValue")) return Reply.fail("任务还没达标");
                    boolean again = taskClaimed(task, userId);
                    if (!again) {
                        JsonObject claim = new JsonObject();
                        claim.addProperty("userId", userId);
                        claim.addProperty("taskCode", Store.str(task, "taskCode"));
                        claim.addProperty("periodKey", taskPeriod(task));
                        store.add("taskClaim", claim);
                        JsonObject c = new JsonObject();
                        c.addProperty("userId", userId);
                        c.addProperty("type", "task");
                        c.addProperty("direction", "earn");
                        c.addProperty("title", Store.str(task, "taskName"));
                        c.add("amount", task.get("rewardCoin"));
                        store.add("coin", c);
                    }
                    JsonObject o = balance(fixed, userId);
                    o.addProperty("taskCode", Store.str(task, "taskCode"));
                    o.addProperty("periodKey", taskPeriod(task));
                    o.addProperty("success", !again);
                    o.addProperty("issued", !again);
                    o.addProperty("duplicated", again);
                    o.addProperty("reward", again ? 0 : (int) Store.num(task, "rewardCoin"));
                    if (again) o.addProperty("msg", "该任务已领取");
                    return Reply.ok(o);
                }
                case "signinRule":
                    return Reply.ok(signinRule(Store.str(p, "userId")));
                case "milestones":
                    return Reply.ok(milestones(kind, p, fixed));
                case "wallet":
                    return Reply.ok(wallet(kind, p, fixed));
                case "vipLevel": {
                    // Growth: the coins the user has earned; vip only as a test's setPaid made the user.
                    JsonObject o = merge(fixed, null);
                    long growth = 0;
                    for (JsonObject c : coins(kind, Store.str(p, "userId"))) growth += (long) Math.max(0, Store.num(c, "amount"));
                    o.addProperty("growth", growth);
                    o.addProperty("vip", store.paid(Store.str(p, "userId")));
                    return Reply.ok(o);
                }
                case "catalog": {
                    // The subject's catalog, with the user's own tickets: the user's paid SKU orders of that subject.
                    List<JsonObject> m = match(r, kind, p, false);
                    JsonObject o = merge(fixed, m.isEmpty() ? null : m.get(0).deepCopy());
                    JsonArray tickets = new JsonArray();
                    for (JsonObject x : store.all("skuOrder")) {
                        if (!Store.str(x, "userId").equals(Store.str(p, "userId")) || Store.num(x, "payStatus") != 1) continue;
                        if (!Store.str(p, "subjectCode").isEmpty() && !Store.str(x, "subjectCode").equals(Store.str(p, "subjectCode"))) continue;
                        String start = Store.str(x, "paidAt").isEmpty() ? Store.str(x, "createTime") : Store.str(x, "paidAt");
                        JsonObject t = new JsonObject();
                        for (String k : new String[] {"skuCode", "gridCodes", "scopeType", "subjectCode"}) t.add(k, x.get(k));
                        t.addProperty("source", "order");
                        t.addProperty("startAt", start);
                        t.addProperty("endAt", java.time.LocalDateTime.parse(start.replace(' ', 'T'))
                                .plusDays((long) Store.num(x, "durationDays")).toString().replace('T', ' '));
                        tickets.add(t);
                    }
                    o.add("myTickets", tickets);
                    return Reply.ok(o);
                }
                // Course, news and order answers worked out from the store.
                case "courseInfo":
                    return courseInfo(r, kind, p);
                case "courseTypes":
                    return courseTypes(kind, p);
                case "courseTab":
                    return courseTab(p);
                case "shareCourse": {
                    // The user's userCourse of the course (sent by its id or module id) over the course as shared:
                    // its papers, videos and its spec's sale price.
                    List<String> ids = sentValues("courseId", Store.str(p, "courseId"));
                    JsonObject course = null;
                    for (JsonObject c : store.all("course")) if (ids.contains(Store.str(c, "id"))) course = c;
                    if (course == null) return Reply.fail("课程不存在");
                    String id = Store.str(course, "id");
                    JsonObject o = new JsonObject();
                    for (JsonObject x : store.all(kind)) if (owns(x, Store.str(p, "userId"), id)) o = x.deepCopy();
                    int papers = 0, videos = 0;
                    for (JsonObject e : store.all("exam")) if (Store.str(e, "courseId").equals(id)) papers++;
                    for (JsonObject v : store.all("video")) if (Store.str(v, "courseId").equals(id)) videos++;
                    o.addProperty("questionCount", papers);
                    o.addProperty("videoCount", videos);
                    o.add("cutoffPrice", course.get("discount"));
                    for (JsonObject spec : store.all("courseSpec")) if (Store.str(spec, "courseId").equals(id)) o.add("cutoffPrice", spec.get("cutoffPrice"));
                    return Reply.ok(o);
                }
                case "products": {
                    // The stored coin products, a course's (courseId) bought when the user holds that course.
                    JsonArray out = new JsonArray();
                    for (JsonObject x : store.all(kind)) {
                        JsonObject o = x.deepCopy();
                        for (JsonObject c : store.all("userCourse")) {
                            if (owns(c, Store.str(p, "userId"), Store.str(x, "courseId")) && !closed(c)) o.addProperty("purchased", true);
                        }
                        out.add(o);
                    }
                    return Reply.ok(out);
                }
                case "unexpired": {
                    // The user's records whose validity has not closed (the opposite of expired), each with the
                    // user's progress in the course (as the course page's tabs count it).
                    List<JsonObject> out = new ArrayList<>();
                    for (JsonObject c : join(r, match(r, kind, p, true))) if (!closed(c)) out.add(progress(c, Store.str(p, "userId")));
                    return Reply.ok(Store.array(out));
                }
                case "comments":
                    return comments(r, kind, p);
                case "comment": {
                    // A course comment, dated today (time: yyyy-MM-dd) as the list shows it.
                    JsonObject c = record(r, p);
                    c.addProperty("time", Store.now().substring(0, 10));
                    return Reply.ok(store.add(kind, c));
                }
                case "view": {
                    // One more view of the record.
                    List<JsonObject> m = match(r, kind, p, true);
                    if (m.isEmpty()) return Reply.fail("记录不存在");
                    m.get(0).addProperty("viewCount", (long) Store.num(m.get(0), "viewCount") + 1);
                    return Reply.ok(m.get(0).get("viewCount"));
                }
                case "search": {
                    // A list like "list"; the signed-in user's keyword is kept for the search history.
                    keepKeyword(p);
                    List<JsonObject> all = join(r, match(r, kind, p, false));
                    Reply page = Reply.ok(page(all, p));
                    page.total = all.size();
                    return page;
                }
                case "release": {
                    // The newest stored release newer than the version the app sends: its version, and 0 (forced) when
                    // any newer release is forced, else 1 (offered); -1 with the sent version when none is newer.
                    String sent = Store.str(p, "androidVersion");
                    JsonObject newest = null;
                    boolean forced = false;
                    for (JsonObject x : store.all(kind)) {
                        if (newer(Store.str(x, "version"), sent) <= 0) continue;
                        forced |= Store.num(x, "updateMode") == 0;
                        if (newest == null || newer(Store.str(x, "version"), Store.str(newest, "version")) > 0) newest = x;
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("isUpdate", newest == null ? -1 : forced ? 0 : 1);
                    o.addProperty("version", newest == null ? sent : Store.str(newest, "version"));
                    return Reply.ok(o);
                }
                case "file": {
                    // The stored record the required args name, by its file (fileId): the address the app downloads
                    // it from (url, fileUrl), as files/ID serves it; none stored is refused.
                    JsonObject q = new JsonObject();
                    for (Route.Arg a : r.args) if (a.required) q.add(a.param, p.get(a.param));
                    List<JsonObject> m = match(r, kind, q, true);
                    if (m.isEmpty() || Store.str(m.get(0), "fileId").isEmpty()) return Reply.fail("没有可下载的文件");
                    JsonObject o = new JsonObject();
                    o.addProperty("url", baseUrl + "files/" + Store.str(m.get(0), "fileId"));
                    o.add("fileUrl", o.get("url"));
                    o.addProperty("status", 1);
                    return Reply.ok(o);
                }
                case "papers": {
                    // The stored papers as the download zone lists them: each with its subject's name, free when its
                    // course costs nothing.
                    List<JsonObject> all = new ArrayList<>();
                    for (JsonObject e : store.all(kind)) {
                        JsonObject x = e.deepCopy();
                        JsonObject course = courseOf(e);
                        x.addProperty("free", course != null && Store.num(course, "price") == 0);
                        for (JsonObject sub : store.all("subject")) {
                            if (course == null || !sub.has("lowerLevels")) continue;
                            for (JsonElement l : sub.getAsJsonArray("lowerLevels")) {
                                if (Store.str(l, "id").equals(Store.str(course, "courseTypeId"))) x.add("subjectName", l.getAsJsonObject().get("name"));
                            }
                        }
                        all.add(x);
                    }
                    Reply page = Reply.ok(page(all, p));
                    page.total = all.size();
                    return page;
                }
                case "coursePay":
                    return coursePay(kind, p);
                case "rechargePay":
                    return rechargePay(kind, p);
                default:
                    return Reply.fail("未知操作 " + r.op);
            }
        }
    }

    /** Compares two dotted versions part by part as numbers (3.0.10 is newer than 3.0.9); above 0 when a is newer. */
    private static int newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0,
                    i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    /** Records of a kind whose fields equal the sent args; loose: a record without the field also matches. */
    private List<JsonObject> match(Route r, String kind, JsonObject p, boolean strict) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject rec : store.all(kind)) {
            boolean ok = true;
            for (Route.Arg a : r.args) {
                String v = Store.str(p, a.param);
                if (a.constant != null) {
                    // field:=value: only records with that value (field:=a,b: with any of them).
                    ok &= Arrays.asList(a.constant.split(",")).contains(Store.str(rec, a.field));
                    continue;
                }
                if (v.isEmpty() || PAGING.contains(a.param) || v.equals(a.all)) continue;
                if ("~".equals(a.field)) {
                    ok &= holds(rec, v);
                } else if (rec.has(a.field) || strict) {
                    ok &= sentValues(a.field, v).contains(Store.str(rec, a.field));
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

    /**
     * Any phone with any code signs in: the stored user with that phone, else a new user. With a password, only a
     * stored user whose password it is (as set or changed) signs in; anything else is refused (40014, the code the
     * sign-in page shows under its form).
     */
    private Reply login(JsonObject p) {
        String phone = Store.str(p, "phone");
        if (phone.isEmpty()) return Reply.fail("请输入手机号");
        if (Store.str(p, "code").isEmpty() && Store.str(p, "pwd").isEmpty()) return Reply.fail("请输入验证码");
        JsonObject u = null;
        for (JsonObject x : store.all("user")) if (Store.str(x, "phone").equals(phone)) u = x;
        if (Store.str(p, "code").isEmpty() && (u == null || !Store.str(u, "pwd").equals(Store.str(p, "pwd")))) {
            return new Reply(40014, "手机号或密码错误", null);
        }
        if (u == null) {
            // A phone no stored user has signs in as a new user.
            u = new JsonObject();
            u.addProperty("phone", phone);
            u.addProperty("nickName", "用户" + phone.substring(Math.max(0, phone.length() - 4)));
            u.add("nickname", u.get("nickName"));
            u.addProperty("status", "0");
            u.addProperty("paid", false);
            store.add("user", u);
        }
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

    /** The text a request sends: its text part, else its uploaded file read as UTF-8 text (null when it is not text). */
    private String sentText(JsonObject p) {
        if (!Store.str(p, "text").trim().isEmpty() || Store.str(p, "file").isEmpty()) return Store.str(p, "text").trim();
        byte[] bytes = store.fileBytes(Store.str(p, "file"));
        try {
            String text = java.nio.charset.StandardCharsets.UTF_8.newDecoder()
                    .decode(java.nio.ByteBuffer.wrap(bytes == null ? new byte[0] : bytes)).toString();
            return text.indexOf('\0') >= 0 ? null : text.trim();
        } catch (java.nio.charset.CharacterCodingException e) {
            return null;
        }
    }

    /**
     * Cards from a text with no model: its sentences (ended by 。！？；!?; or a line break), at most the sent count, one
     * card each; the title is the sentence's opening words (up to its first comma or colon, at most 12 characters).
     */
    private Reply docCards(JsonObject p) {
        String text = sentText(p);
        if (text == null) return Reply.fail("只能读取文本文件");
        int count = (int) Store.num(p, "count");
        JsonArray cards = new JsonArray();
        for (String sentence : text.split("(?<=[。！？；!?;])|\\R")) {
            sentence = sentence.trim();
            if (sentence.isEmpty()) continue;
            if (count > 0 && cards.size() >= count) break;
            String title = sentence.replaceFirst("(?s)(.)[，,：:。！？；!?;].*", "$1");
            JsonObject c = new JsonObject();
            c.addProperty("title", title.length() > 12 ? title.substring(0, 12) + "…" : title);
            c.addProperty("content", sentence);
            cards.add(c);
        }
        if (cards.size() == 0) return Reply.fail("内容为空，没有可做成卡片的句子");
        JsonObject o = new JsonObject();
        o.add("cards", cards);
        o.addProperty("total", cards.size());
        return Reply.ok(o);
    }

    /** A document's text kept as a material (its text and the asked scenes); answers its id and the first asked scene. */
    private Reply analyzeDoc(String kind, JsonObject p) {
        String text = sentText(p);
        if (text == null) return Reply.fail("只能读取文本文件");
        if (text.isEmpty()) return Reply.fail("文档内容为空");
        JsonObject m = new JsonObject();
        m.addProperty("userId", Store.str(p, "userId"));
        m.addProperty("text", text);
        m.addProperty("sceneCodes", Store.str(p, "scenes"));
        store.add(kind, m);
        JsonObject o = new JsonObject();
        o.addProperty("materialId", Store.str(m, "id"));
        for (String scene : Store.str(p, "scenes").split(",")) {
            if (!scene.trim().isEmpty()) {
                o.addProperty("firstScene", scene.trim());
                break;
            }
        }
        return Reply.ok(o);
    }

    /** A stored material's scene page (path MATERIAL/SCENE): a plain HTML page with the material's text under the scene's name. */
    private Reply sceneHtml(String kind, JsonObject p) {
        String at = Store.str(p, "at");
        int slash = at.lastIndexOf('/');
        String id = slash < 0 ? at : at.substring(0, slash).trim();
        String scene = slash < 0 ? "" : at.substring(slash + 1).trim();
        JsonObject m = byId(kind, id);
        if (m == null || scene.isEmpty()) return Reply.fail("没有这份资料的场景页");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(scene)).append("</title></head><body><h1>").append(escape(scene)).append("</h1>");
        for (String line : Store.str(m, "text").split("\\R")) {
            if (!line.trim().isEmpty()) html.append("<p>").append(escape(line.trim())).append("</p>");
        }
        return Reply.ok(new JsonPrimitive(html.append("</body></html>").toString()));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A card's review (the user's record with the sent key): rating 0 (again) keeps it due, 1 / 2 / 3 (hard, good, easy) move it 1 / 3 / 7 days on. */
    private Reply reviewCard(String kind, String key, JsonObject p) {
        for (JsonObject c : store.all(kind)) {
            if (!Store.str(c, key).equals(Store.str(p, key)) || !Store.str(c, "userId").equals(Store.str(p, "userId"))) continue;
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

    /**
     * A user's question book (kind's records: collected or wrong questions) by the exams the questions come from, in
     * the sent course: "a>category" the categories holding those exams; "a>exam" the exams of category id, each with
     * how many of the user's questions it holds (incorrectQuestionCount); "a>chapter" category id's chapters, each
     * with those exams under it (userExams).
     */
    private Reply book(Route r, String kind, JsonObject p) {
        String to = r.kind.substring(r.kind.indexOf('>') + 1);
        List<JsonObject> exams = new ArrayList<>();
        for (JsonObject e : store.all("exam")) {
            if (!Store.str(p, "courseId").isEmpty() && !Store.str(e, "courseId").equals(Store.str(p, "courseId"))) continue;
            if (!"category".equals(to) && !Store.str(e, "categoryId").equals(Store.str(p, "id"))) continue;
            int n = 0;
            for (JsonObject x : store.all(kind)) {
                String examId = Store.str(x, "examId");
                // A record kept without its exam is found through its question.
                for (JsonObject q : store.all("question")) if (examId.isEmpty() && Store.str(q, "id").equals(Store.str(x, "questionId"))) examId = Store.str(q, "examId");
                if (Store.str(x, "userId").equals(Store.str(p, "userId")) && examId.equals(Store.str(e, "id"))) n++;
            }
            if (n == 0) continue;
            JsonObject x = e.deepCopy();
            x.addProperty("examId", Store.str(e, "id"));
            x.addProperty("incorrectQuestionCount", n);
            exams.add(x);
        }
        if ("exam".equals(to)) return Reply.ok(Store.array(exams));
        JsonArray out = new JsonArray();
        for (JsonObject t : store.all(to)) {
            JsonArray in = new JsonArray();
            int n = 0, all = 0;
            for (JsonObject e : exams) {
                if (!Store.str(e, to + "Id").equals(Store.str(t, "id"))) continue;
                in.add(e);
                n += (int) Store.num(e, "incorrectQuestionCount");
                all += (int) Store.num(e, "questionNum");
            }
            if (in.size() == 0) continue;
            JsonObject g = t.deepCopy();
            g.addProperty("incorrectQuestionCount", n);
            if ("chapter".equals(to)) {
                g.addProperty("allQuestionNum", all);
                g.add("userExams", in);
            }
            out.add(g);
        }
        return Reply.ok(out);
    }

    /**
     * Puts the sent user into a group of kind "a>b" (a team ...): the b record whose code is the sent code, or, on a
     * route without a code arg, a new b made from the sent args (its id is its invite code); keeps one a record per
     * member and answers the b record.
     */
    private Reply enrol(Route r, JsonObject p) {
        String kind = r.kind.substring(0, r.kind.indexOf('>'));
        String to = r.kind.substring(r.kind.indexOf('>') + 1);
        JsonObject group = null;
        boolean byCode = false;
        for (Route.Arg a : r.args) byCode |= "code".equals(a.param);
        if (byCode) {
            for (JsonObject t : store.all(to)) if (Store.str(t, "code").equals(Store.str(p, "code"))) group = t;
            if (group == null) return Reply.fail("邀请码无效");
        } else {
            group = store.add(to, record(r, p));
            group.addProperty("code", Store.str(group, "id"));
        }
        String userId = Store.str(p, "userId");
        boolean member = false;
        for (JsonObject m : store.all(kind)) {
            member |= Store.str(m, "userId").equals(userId) && Store.str(m, to + "Id").equals(Store.str(group, "id"));
        }
        if (!member) {
            JsonObject m = new JsonObject();
            m.addProperty("userId", userId);
            m.addProperty("nickName", Store.str(p, "nickName"));
            m.add(to + "Id", group.get("id"));
            store.add(kind, m);
        }
        return Reply.ok(group.deepCopy());
    }

    /**
     * The user's report for today, worked out from the store: the questions of the papers handed in today (answer
     * records) and how many were right, the sign-in streak (days in a row up to today with a sign coin record) and the
     * paper scored lowest today as the weakest; kept as the user's one record of the kind for today.
     */
    private Reply daily(String kind, JsonObject p) {
        String userId = Store.str(p, "userId");
        String today = Store.now().substring(0, 10);
        int total = 0, right = 0;
        JsonObject weak = null;
        for (JsonObject a : store.all("answer")) {
            if (!Store.str(a, "userId").equals(userId) || !Store.str(a, "createTime").startsWith(today)) continue;
            total += (int) Store.num(a, "total");
            right += (int) Store.num(a, "right");
            if (Store.num(a, "score") < 100 && (weak == null || Store.num(a, "score") < Store.num(weak, "score"))) weak = a;
        }
        int streak = 0;
        for (java.time.LocalDate d = java.time.LocalDate.now(); signed(userId, d.toString()); d = d.minusDays(1)) streak++;
        JsonObject o = new JsonObject();
        o.addProperty("userId", userId);
        o.addProperty("reportDate", today);
        o.addProperty("answerCount", total);
        o.addProperty("rightCount", right);
        o.addProperty("rightRate", total == 0 ? 0 : (double) right / total);
        o.addProperty("signStreak", streak);
        if (weak != null) {
            for (JsonObject x : store.all("exam")) if (Store.str(x, "id").equals(Store.str(weak, "examId"))) o.add("weakTitle", x.get("title"));
            o.addProperty("weakRate", Store.num(weak, "score") / 100);
        }
        o.addProperty("content", total == 0 ? "今天还没有答题。" : "今天答题 " + total + " 道，答对 " + right + " 道。");
        store.all(kind).removeIf(x -> Store.str(x, "userId").equals(userId) && Store.str(x, "reportDate").equals(today));
        return Reply.ok(store.add(kind, o).deepCopy());
    }

    /** A task's count for the user: their records of its countKind (of its countType), today only for a daily one. */
    private int taskCount(JsonObject task, String userId) {
        int n = 0;
        for (JsonObject x : store.all(Store.str(task, "countKind"))) {
            if (Store.str(x, "userId").equals(userId) && (!task.has("countType") || Store.str(x, "type").equals(Store.str(task, "countType")))
                    && (!"day".equals(Store.str(task, "limitPer")) || Store.str(x, "createTime").startsWith(Store.now().substring(0, 10)))) n++;
        }
        return n;
    }

    /** A task's claim period: today for a daily one (limitPer day), else once for good. */
    private static String taskPeriod(JsonObject task) {
        return "day".equals(Store.str(task, "limitPer")) ? Store.now().substring(0, 10) : "once";
    }

    private boolean taskClaimed(JsonObject task, String userId) {
        for (JsonObject c : store.all("taskClaim")) {
            if (Store.str(c, "userId").equals(userId) && Store.str(c, "taskCode").equals(Store.str(task, "taskCode"))
                    && Store.str(c, "periodKey").equals(taskPeriod(task))) return true;
        }
        return false;
    }

    private boolean signed(String userId, String day) {
        for (JsonObject c : store.all("coin")) {
            if (Store.str(c, "userId").equals(userId) && "sign".equals(Store.str(c, "type")) && Store.str(c, "createTime").startsWith(day)) return true;
        }
        return false;
    }

    private static boolean expired(JsonObject coupon) {
        return !Store.str(coupon, "expireAt").isEmpty() && Store.str(coupon, "expireAt").compareTo(Store.now()) < 0;
    }

    /** The user's recall record (kind) of one rhyme, or null. */
    private JsonObject recallOf(String kind, String userId, JsonElement item) {
        for (JsonObject s : store.all(kind)) {
            if (Store.str(s, "userId").equals(userId) && Store.str(s, "koujueId").equals(Store.str(item, "id"))) return s;
        }
        return null;
    }

    /**
     * The user's rhyme learning log: each rhyme of the batches (kind "a>b": b's records hold the rhymes as items) that
     * the user has a recall record (a) of, last reviewed first; and over all the rhymes, how many, how many the user
     * has mastered (mastery 1 or more), how many not yet, and how many of the user's reviews are due now.
     */
    private Reply koujueLog(Route r, String kind, JsonObject p) {
        List<JsonObject> logs = new ArrayList<>();
        int total = 0, mastered = 0, due = 0;
        for (JsonObject b : store.all(r.kind.substring(r.kind.indexOf('>') + 1))) {
            if (!b.has("items")) continue;
            for (JsonElement item : b.getAsJsonArray("items")) {
                total++;
                JsonObject s = recallOf(kind, Store.str(p, "userId"), item);
                if (s == null) continue;
                if (Store.num(s, "mastery") >= 1) mastered++;
                if (Store.str(s, "dueDate").compareTo(Store.now()) <= 0) due++;
                JsonObject log = new JsonObject();
                log.addProperty("batchName", Store.str(b, "batchName"));
                log.addProperty("title", Store.str(item, "title"));
                log.addProperty("mastery", (int) Store.num(s, "mastery"));
                log.addProperty("lastReview", Store.str(s, "lastReview"));
                log.addProperty("dueDate", Store.str(s, "dueDate"));
                logs.add(log);
            }
        }
        logs.sort((x, y) -> Store.str(y, "lastReview").compareTo(Store.str(x, "lastReview")));
        JsonObject overview = new JsonObject();
        overview.addProperty("total", total);
        overview.addProperty("mastered", mastered);
        overview.addProperty("pending", total - mastered);
        overview.addProperty("dueNow", due);
        JsonObject o = new JsonObject();
        o.add("logs", Store.array(logs));
        o.add("overview", overview);
        return Reply.ok(o);
    }

    /** The user's progress in each rhyme batch (kind "a>b" as koujueLog): its rhymes, those mastered, those owned. */
    private Reply koujueProgress(Route r, String kind, JsonObject p) {
        JsonArray out = new JsonArray();
        for (JsonObject b : store.all(r.kind.substring(r.kind.indexOf('>') + 1))) {
            int total = 0, mastered = 0, owned = 0;
            if (b.has("items")) {
                for (JsonElement item : b.getAsJsonArray("items")) {
                    total++;
                    if (Store.num(item, "batchOwned") >= 1) owned++;
                    JsonObject s = recallOf(kind, Store.str(p, "userId"), item);
                    if (s != null && Store.num(s, "mastery") >= 1) mastered++;
                }
            }
            JsonObject g = new JsonObject();
            g.add("id", b.get("id"));
            g.addProperty("batchName", Store.str(b, "batchName"));
            g.addProperty("total", total);
            g.addProperty("mastered", mastered);
            g.addProperty("owned", owned);
            out.add(g);
        }
        return Reply.ok(out);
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

    /**
     * The stored sign-in rule (study/coin/signinRule's fixed answer: a cycle of cycleDays days, each day's rewardCoin in
     * its ladder) for the user: the streak (continuousDays, days in a row up to today), whether today is signed, each
     * day of the cycle reached or next (a bonus day, isExtra, counts as such once reached), and the next day's reward.
     */
    private JsonObject signinRule(String userId) {
        JsonObject o = merge(store.statics.get("study/coin/signinRule"), null);
        int streak = 0;
        // A streak signed up to yesterday still stands until today is over.
        boolean today = signed(userId, java.time.LocalDate.now().toString());
        for (java.time.LocalDate d = java.time.LocalDate.now().minusDays(today ? 0 : 1); signed(userId, d.toString()); d = d.minusDays(1)) streak++;
        int cycle = Math.max(1, (int) Store.num(o, "cycleDays"));
        int day = streak == 0 ? 0 : (streak - 1) % cycle + 1, next = day % cycle + 1;
        if (o.has("ladder")) for (JsonElement e : o.getAsJsonArray("ladder")) {
            JsonObject t = e.getAsJsonObject();
            int i = (int) Store.num(t, "dayIndex");
            t.addProperty("reached", i <= day);
            t.addProperty("isNext", i == next);
            if (i > day) t.addProperty("isExtra", 0);
        }
        o.addProperty("continuousDays", streak);
        o.addProperty("todaySigned", today);
        o.addProperty("nextDayIndex", next);
        o.addProperty("nextReward", signReward(o, next));
        return o;
    }

    /** The rule's reward for a day of its cycle (5 where the ladder has none). */
    private static int signReward(JsonObject rule, int dayIndex) {
        if (rule.has("ladder")) for (JsonElement e : rule.getAsJsonArray("ladder")) {
            if (Store.num(e.getAsJsonObject(), "dayIndex") == dayIndex) return (int) Store.num(e.getAsJsonObject(), "rewardCoin");
        }
        return 5;
    }

    /** Daily sign-in: once a day, adding a coin record of the sign-in rule's reward for the streak's day. */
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
        c.addProperty("direction", "earn");
        c.addProperty("title", "每日签到");
        store.add("coin", c);
        JsonObject rule = signinRule(userId);
        int reward = signReward(rule, (int) (Store.num(rule, "continuousDays") - 1) % Math.max(1, (int) Store.num(rule, "cycleDays")) + 1);
        c.addProperty("amount", reward);
        JsonObject o = balance(fixed, userId);
        o.addProperty("success", true);
        o.addProperty("reward", reward);
        o.addProperty("msg", "签到成功");
        return Reply.ok(o);
    }

    private JsonArray questions(String examId) {
        JsonArray a = new JsonArray();
        for (JsonObject q : store.all("question")) if (Store.str(q, "examId").equals(examId)) a.add(q);
        return a;
    }

    private static String sorted(String answer) {
        char[] c = answer.replaceAll("[^\\p{L}\\p{N}]", "").toUpperCase().toCharArray();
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
            intoWrongBook(userId, examId, qid, Store.str(e, "userAnswer"));
        }
        if (Store.num(p, "questionCount") > 0 && Store.num(p, "questionCount") < questions.size()) {
            // Fewer questions asked than the paper holds (a wrong-book redo): scored and kept on the questions sent.
            Set<String> sent = new HashSet<>(wrong);
            if (p.has("fullAnswers") && p.get("fullAnswers").isJsonArray()) for (JsonElement e : p.getAsJsonArray("fullAnswers")) sent.add(Store.str(e, "questionId"));
            JsonArray asked = new JsonArray();
            for (JsonElement q : questions) if (sent.contains(Store.str(q, "id"))) asked.add(q);
            questions = asked;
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
        a.addProperty("rightRate", (double) right / total);
        a.add("items", items(questions, wrong));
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
        report.addProperty("rightRate", percent(right, total));
        report.addProperty("allRightRate", percent(right, total));
        report.addProperty("averageScore", Math.round(10 * sum / n) / 10.0);
        report.addProperty("beatUserRate", n > 1 ? percent(lower, n - 1) : 0);
        report.add("typeList", new JsonArray());
        return Reply.ok(report);
    }

    /** Puts a question the user got wrong into the user's wrong-question book (once per user and question). */
    private void intoWrongBook(String userId, String examId, String qid, String userAnswer) {
        JsonObject w = new JsonObject();
        w.addProperty("userId", userId);
        w.addProperty("examId", examId);
        for (JsonObject x : store.all("exam")) if (Store.str(x, "id").equals(examId)) w.add("courseId", x.get("courseId"));
        w.add("questionId", Store.value(new JsonPrimitive(qid)));
        w.addProperty("userAnswer", userAnswer);
        boolean known = false;
        for (Iterator<JsonObject> it = store.all("incorrectQuestion").iterator(); it.hasNext(); ) {
            JsonObject old = it.next();
            known |= Store.str(old, "userId").equals(userId) && Store.str(old, "questionId").equals(qid);
        }
        if (!known) store.add("incorrectQuestion", w);
    }

    /** A handed-in exam's questions, each with right 1 or 0. */
    private static JsonArray items(JsonArray questions, Set<String> wrong) {
        JsonArray items = new JsonArray();
        for (JsonElement q : questions) {
            JsonObject i = new JsonObject();
            i.addProperty("questionId", Store.str(q, "id"));
            i.addProperty("right", wrong.contains(Store.str(q, "id")) ? 0 : 1);
            items.add(i);
        }
        return items;
    }

    /**
     * Hands in a practice paper: each sent answer counts right when its isRight is 1 (the practice screen marks it);
     * kept as one handed-in paper of the user, with each question's result under items; one marked wrong (isRight 2)
     * goes into the user's wrong-question book under its own paper.
     */
    private Reply practice(String kind, JsonObject p) {
        String userId = Store.str(p, "userId");
        if (userId.isEmpty()) return Reply.fail("请先登录");
        JsonArray items = new JsonArray();
        int right = 0;
        if (p.has("answers") && p.get("answers").isJsonArray()) {
            for (JsonElement e : p.getAsJsonArray("answers")) {
                if (Store.str(e, "questionId").isEmpty()) continue;
                boolean ok = "1".equals(Store.str(e, "isRight"));
                JsonObject i = new JsonObject();
                i.addProperty("questionId", Store.str(e, "questionId"));
                i.addProperty("right", ok ? 1 : 0);
                items.add(i);
                if (ok) right++;
                JsonObject exam = examOf(Store.str(e, "questionId"));
                if ("2".equals(Store.str(e, "isRight"))) intoWrongBook(userId, exam == null ? Store.str(p, "examId") : Store.str(exam, "id"), Store.str(e, "questionId"), Store.str(e, "userAnswer"));
            }
        }
        if (items.size() == 0) return Reply.fail("没有作答");
        JsonObject a = new JsonObject();
        a.addProperty("userId", userId);
        a.addProperty("examId", Store.str(p, "examId"));
        a.addProperty("scenario", Store.str(p, "scenario").isEmpty() ? "practice" : Store.str(p, "scenario"));
        a.addProperty("score", Math.round(100f * right / items.size()));
        a.addProperty("right", right);
        a.addProperty("total", items.size());
        a.addProperty("rightRate", (double) right / items.size());
        a.add("items", items);
        store.add(kind, a);
        return Reply.ok(p);
    }

    /** The user's handed-in papers (exams and practice), newest first. */
    private List<JsonObject> papers(String kind, JsonObject p) {
        List<JsonObject> out = new ArrayList<>();
        String userId = Store.str(p, "userId");
        for (JsonObject a : store.all(kind)) if (!userId.isEmpty() && Store.str(a, "userId").equals(userId)) out.add(a);
        return out;
    }

    /** The answered questions of some papers: each item with right 1 or 0. */
    private static List<JsonObject> answered(List<JsonObject> papers) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : papers) {
            if (a.has("items")) for (JsonElement i : a.getAsJsonArray("items")) out.add(i.getAsJsonObject());
        }
        return out;
    }

    /** A stored question's exam, or null. */
    private JsonObject examOf(String questionId) {
        for (JsonObject q : store.all("question")) {
            if (!Store.str(q, "id").equals(questionId)) continue;
            for (JsonObject x : store.all("exam")) if (Store.str(x, "id").equals(Store.str(q, "examId"))) return x;
        }
        return null;
    }

    /** A question's subject: its exam's course's courseTypeId ("" when not known). */
    private String subjectOf(String questionId) {
        JsonObject exam = examOf(questionId);
        if (exam == null) return "";
        for (JsonObject c : store.all("course")) if (Store.str(c, "id").equals(Store.str(exam, "courseId"))) return Store.str(c, "courseTypeId");
        return "";
    }

    private static double percent(double right, double total) {
        return total == 0 ? 0 : Math.round(1000 * right / total) / 10.0;
    }

    /** How often a question was answered and answered right: by everyone, and by the sent user (rates in percent). */
    private Reply questionStat(String kind, JsonObject p) {
        String qid = Store.str(p, "questionId");
        String userId = Store.str(p, "userId");
        int all = 0, allRight = 0, mine = 0, mineRight = 0;
        for (JsonObject a : store.all(kind)) {
            for (JsonObject i : answered(java.util.Collections.singletonList(a))) {
                if (!Store.str(i, "questionId").equals(qid)) continue;
                int r = (int) Store.num(i, "right");
                all++;
                allRight += r;
                if (!userId.isEmpty() && Store.str(a, "userId").equals(userId)) {
                    mine++;
                    mineRight += r;
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("allCount", all);
        o.addProperty("allRightRate", percent(allRight, all));
        o.addProperty("userCount", mine);
        o.addProperty("userRightRate", percent(mineRight, mine));
        return Reply.ok(o);
    }

    /**
     * The user's answered questions by subject (subjectCode, subjectName, total, rightCount, wrongCount); weak: only
     * subjects with wrong answers, the most wrong first.
     */
    private JsonArray subjects(String kind, JsonObject p, boolean weak) {
        java.util.Map<String, int[]> counts = new java.util.LinkedHashMap<>();
        for (JsonObject i : answered(papers(kind, p))) {
            String code = subjectOf(Store.str(i, "questionId"));
            if (code.isEmpty()) continue;
            int[] c = counts.computeIfAbsent(code, k -> new int[2]);
            c[0]++;
            c[1] += (int) Store.num(i, "right");
        }
        List<JsonObject> out = new ArrayList<>();
        for (java.util.Map.Entry<String, int[]> e : counts.entrySet()) {
            int wrongCount = e.getValue()[0] - e.getValue()[1];
            if (weak && wrongCount == 0) continue;
            JsonObject s = new JsonObject();
            s.addProperty("subjectCode", e.getKey());
            for (JsonObject sub : store.all("subject")) {
                if (!sub.has("lowerLevels")) continue;
                for (JsonElement l : sub.getAsJsonArray("lowerLevels")) if (Store.str(l, "id").equals(e.getKey())) s.addProperty("subjectName", Store.str(l, "name"));
            }
            s.addProperty("total", e.getValue()[0]);
            s.addProperty("rightCount", e.getValue()[1]);
            s.addProperty("wrongCount", wrongCount);
            out.add(s);
        }
        if (weak) out.sort((x, y) -> Double.compare(Store.num(y, "wrongCount"), Store.num(x, "wrongCount")));
        return Store.array(out);
    }

    /**
     * A report of the user's handed-in papers by type: year (this year's questions, right share, active days, whole
     * exams and their average right share) or weak (each question category with wrong answers, lowest right share
     * first); other types have no data.
     */
    private Reply studyReport(String kind, JsonObject p) {
        String type = Store.str(p, "type");
        JsonObject o = new JsonObject();
        o.addProperty("code", "ok");
        o.addProperty("type", type);
        o.addProperty("userId", Store.str(p, "userId"));
        if ("year".equals(type)) {
            String year = Store.now().substring(0, 4);
            double total = 0, right = 0, exams = 0, examRates = 0;
            Set<String> days = new HashSet<>();
            for (JsonObject a : papers(kind, p)) {
                if (!Store.str(a, "createTime").startsWith(year)) continue;
                total += Store.num(a, "total");
                right += Store.num(a, "right");
                days.add(Store.str(a, "createTime").substring(0, 10));
                if (!a.has("scenario")) {
                    exams++;
                    examRates += 100 * Store.num(a, "rightRate");
                }
            }
            JsonObject d = new JsonObject();
            d.addProperty("total", (long) total);
            d.addProperty("rightCount", (long) right);
            d.addProperty("rightRate", percent(right, total));
            d.addProperty("activeDays", days.size());
            d.addProperty("examCount", (long) exams);
            d.addProperty("examAvgRightRate", exams == 0 ? 0 : Math.round(10 * examRates / exams) / 10.0);
            o.add("data", d);
        } else if ("weak".equals(type)) {
            java.util.Map<String, int[]> counts = new java.util.LinkedHashMap<>();
            for (JsonObject i : answered(papers(kind, p))) {
                JsonObject exam = examOf(Store.str(i, "questionId"));
                if (exam == null) continue;
                int[] c = counts.computeIfAbsent(Store.str(exam, "categoryId"), k -> new int[2]);
                c[0]++;
                c[1] += (int) Store.num(i, "right");
            }
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject cat : store.all("category")) {
                int[] c = counts.get(Store.str(cat, "id"));
                if (c == null || c[1] == c[0]) continue;
                JsonObject w = new JsonObject();
                w.addProperty("classifyName", Store.str(cat, "name"));
                w.addProperty("rightRate", percent(c[1], c[0]));
                w.addProperty("total", c[0]);
                out.add(w);
            }
            out.sort((x, y) -> Double.compare(Store.num(x, "rightRate"), Store.num(y, "rightRate")));
            o.add("data", Store.array(out));
        }
        return Reply.ok(o);
    }

    /** A subject's questions (all when no courseTypeCode is sent) and how many of them the user has answered. */
    private Reply progress(String kind, JsonObject p) {
        String code = Store.str(p, "courseTypeCode");
        int total = 0;
        for (JsonObject q : store.all("question")) if (code.isEmpty() || subjectOf(Store.str(q, "id")).equals(code)) total++;
        Set<String> done = new HashSet<>();
        for (JsonObject i : answered(papers(kind, p))) {
            String qid = Store.str(i, "questionId");
            if (!subjectOf(qid).isEmpty() && (code.isEmpty() || subjectOf(qid).equals(code))) done.add(qid);
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", total);
        o.addProperty("done", done.size());
        return Reply.ok(o);
    }

    /** A lesson's script: one segment per stored line, about 260 ms a character plus a 400 ms pause. */
    private static JsonObject explainScript(JsonObject lesson) {
        JsonArray segments = new JsonArray();
        long at = 0;
        for (JsonElement line : lesson.getAsJsonArray("lines")) {
            JsonObject segment = new JsonObject();
            segment.addProperty("text", line.getAsString());
            segment.addProperty("startMs", at);
            segments.add(segment);
            at += line.getAsString().length() * 260L + 400L;
        }
        JsonObject script = new JsonObject();
        script.add("segments", segments);
        script.addProperty("totalMs", at);
        return script;
    }

    /** The ids a sent subject stands for: itself, and a stored subject level's id and code when it is one of them. */
    private Set<String> subjectIds(String sent) {
        Set<String> ids = new HashSet<>();
        if (sent.isEmpty()) return ids;
        ids.add(sent);
        for (JsonObject sub : store.all("subject")) {
            if (!sub.has("lowerLevels")) continue;
            for (JsonElement l : sub.getAsJsonArray("lowerLevels")) {
                if (sent.equals(Store.str(l, "id")) || sent.equals(Store.str(l, "code"))) {
                    ids.add(Store.str(l, "id"));
                    if (!Store.str(l, "code").isEmpty()) ids.add(Store.str(l, "code"));
                }
            }
        }
        return ids;
    }

    /** A paper's course, or null. */
    private JsonObject courseOf(JsonObject exam) {
        for (JsonObject c : store.all("course")) if (Store.str(c, "id").equals(Store.str(exam, "courseId"))) return c;
        return null;
    }

    /** The papers of a subject's courses (all papers when no subject is sent). */
    private List<JsonObject> examsOf(String subject) {
        Set<String> ids = subjectIds(subject);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : store.all("exam")) {
            JsonObject c = courseOf(e);
            if (ids.isEmpty() || c != null && ids.contains(Store.str(c, "courseTypeId"))) out.add(e);
        }
        return out;
    }

    /** A chapter's papers. */
    private List<JsonObject> chapterExams(String chapterId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : store.all("exam")) if (!chapterId.isEmpty() && Store.str(e, "chapterId").equals(chapterId)) out.add(e);
        return out;
    }

    /** The user's hand-ins of a paper (exam or practice), newest first. */
    private List<JsonObject> handIns(String userId, String examId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : store.all("answer")) {
            if (!userId.isEmpty() && Store.str(a, "userId").equals(userId)
                    && (Store.str(a, "examId").equals(examId) || Store.str(a, "userExamId").equals(examId))) out.add(a);
        }
        return out;
    }

    /**
     * A paper as the user has done it: its question count, status 1 (not handed in) or 2 (handed in) and the newest
     * hand-in's share right in percent (rightRate, rightQuestion).
     */
    private JsonObject examRow(JsonObject exam, String userId) {
        JsonObject x = exam.deepCopy();
        x.addProperty("questionNum", questions(Store.str(exam, "id")).size());
        List<JsonObject> mine = handIns(userId, Store.str(exam, "id"));
        x.addProperty("status", mine.isEmpty() ? 1 : 2);
        x.addProperty("rightRate", mine.isEmpty() ? 0 : Math.round(100 * Store.num(mine.get(0), "rightRate")));
        x.addProperty("rightQuestion", mine.isEmpty() ? 0 : (int) Store.num(mine.get(0), "right"));
        x.addProperty("doneQuestion", mine.isEmpty() ? 0 : (int) Store.num(mine.get(0), "total"));
        return x;
    }

    /**
     * Over some papers' questions: how many (under all), how many of them the user has answered (under done) and the
     * share of the user's answers to them that were right, in percent (under rate).
     */
    private void done(List<JsonObject> exams, String userId, JsonObject into, String all, String done, String rate) {
        Set<String> qs = new HashSet<>();
        for (JsonObject e : exams) for (JsonElement q : questions(Store.str(e, "id"))) qs.add(Store.str(q, "id"));
        Set<String> answered = new HashSet<>();
        int n = 0, right = 0;
        for (JsonObject i : answered(papers("answer", userIdOnly(userId)))) {
            if (!qs.contains(Store.str(i, "questionId"))) continue;
            answered.add(Store.str(i, "questionId"));
            n++;
            right += (int) Store.num(i, "right");
        }
        into.addProperty(all, qs.size());
        into.addProperty(done, answered.size());
        into.addProperty(rate, percent(right, n));
    }

    private static JsonObject userIdOnly(String userId) {
        JsonObject p = new JsonObject();
        p.addProperty("userId", userId);
        return p;
    }

    /** The first n of a list (all when n is 0 or less). */
    private static JsonArray first(JsonArray a, int n) {
        if (n <= 0 || a.size() <= n) return a;
        JsonArray out = new JsonArray();
        for (int i = 0; i < n; i++) out.add(a.get(i));
        return out;
    }

    /** Whether one of a record's values (not its field names) holds the text. */
    private static boolean holds(JsonElement e, String text) {
        if (e == null || e.isJsonNull()) return false;
        if (e.isJsonPrimitive()) return e.getAsString().contains(text);
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) if (holds(x, text)) return true;
            return false;
        }
        for (String k : e.getAsJsonObject().keySet()) if (holds(e.getAsJsonObject().get(k), text)) return true;
        return false;
    }

    /** The sent values of a field; a course's module id (courseModelId, as the study pages send it) also finds the course's records. */
    private List<String> sentValues(String field, String v) {
        List<String> out = new ArrayList<>(Arrays.asList(v.split(",")));
        if (!"courseId".equals(field)) return out;
        for (JsonObject c : store.all("course")) if (out.contains(Store.str(c, "courseModelId"))) out.add(Store.str(c, "id"));
        return out;
    }

    /** A knowledge point as the user has it: the user's own records of it (updateKnowledgeStatus / IsWatch) over the stored point, watchCount its watch reports. */
    private JsonObject asUser(JsonObject k, String userId) {
        JsonObject o = k.deepCopy();
        int watched = 0;
        for (JsonObject s : store.all("userKnowledge")) {
            if (!Store.str(s, "userId").equals(userId) || !Store.str(s, "knowledgeId").equals(Store.str(k, "knowledgeId"))) continue;
            for (String f : new String[] {"status", "isWatch"}) if (s.has(f)) o.add(f, s.get(f));
            if ("1".equals(Store.str(s, "isWatch"))) watched++;
        }
        o.addProperty("watchCount", watched);
        return o;
    }

    /**
     * The video to continue with among some videos (newest of the user's watch records, else the first), put into the
     * answer as LearnVideoFragment reads it: videoUrl, title, userVideoId, status (1 not started, 2 under way),
     * watchVideoTime (in minutes; the player reports seconds).
     */
    private void current(List<JsonObject> videos, String userId, JsonObject into) {
        JsonObject video = videos.isEmpty() ? null : videos.get(0);
        JsonObject watch = null;
        for (JsonObject w : store.all("videoWatch")) {
            if (watch != null || !Store.str(w, "userId").equals(userId)) continue;
            for (JsonObject v : videos) if (Store.str(v, "id").equals(Store.str(w, "videoId"))) { video = v; watch = w; }
        }
        if (video == null) return;
        into.add("videoUrl", video.get("videoUrl"));
        into.add("title", video.get("title"));
        into.addProperty("userVideoId", Store.str(video, "id"));
        into.addProperty("status", watch == null ? 1 : 2);
        into.addProperty("watchVideoTime", watch == null ? 0 : (int) (Store.num(watch, "watchVideoTime") / 60));
    }

    /** The user's collect records of a kind "a>b" joined to the rhyme they name (an item of b's records), with its batch. */
    private JsonArray rhymes(Route r, String kind, JsonObject p) {
        JsonArray out = new JsonArray();
        for (JsonObject c : match(r, kind, p, true)) {
            for (JsonObject b : store.all(r.kind.substring(r.kind.indexOf('>') + 1))) {
                if (!b.has("items")) continue;
                for (JsonElement item : b.getAsJsonArray("items")) {
                    if (!Store.str(item, "id").equals(Store.str(c, "koujueId"))) continue;
                    JsonObject o = item.getAsJsonObject().deepCopy();
                    for (String k : new String[] {"batchName", "categoryId", "coinCost"}) if (b.has(k)) o.add(k, b.get(k));
                    out.add(o);
                }
            }
        }
        return out;
    }

    /**
     * Binds the sent user (inviteeId) to the user whose invite code was sent, once: kept as an invitee record of the
     * inviter; an unknown code, the user's own code or a second bind answers success false with the reason.
     */
    private Reply bindInvite(String kind, JsonObject p) {
        String invitee = Store.str(p, "inviteeId");
        JsonObject inviter = null;
        for (JsonObject i : store.all("invite")) if (Store.str(i, "inviteCode").equalsIgnoreCase(Store.str(p, "inviteCode"))) inviter = i;
        String reason = inviter == null ? "邀请码无效" : Store.str(inviter, "userId").equals(invitee) ? "不能填写自己的邀请码" : null;
        for (JsonObject x : store.all(kind)) if (reason == null && Store.str(x, "inviteeId").equals(invitee)) reason = "已绑定过邀请码";
        JsonObject o = new JsonObject();
        o.addProperty("success", reason == null);
        o.addProperty("msg", reason == null ? "绑定成功" : reason);
        if (reason != null) return Reply.ok(o);
        JsonObject x = new JsonObject();
        x.addProperty("userId", Store.str(inviter, "userId"));
        x.addProperty("inviteeId", invitee);
        x.addProperty("inviteCode", Store.str(inviter, "inviteCode"));
        x.add("rewardCoin", inviter.get("rewardCoin"));
        x.addProperty("status", 1);
        store.add(kind, x);
        return Reply.ok(o);
    }

    /** The user's records of a coin kind, newest first. */
    private List<JsonObject> coins(String kind, String userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : store.all(kind)) if (!userId.isEmpty() && Store.str(c, "userId").equals(userId)) out.add(c);
        return out;
    }

    /**
     * What the user has spent coins on (records with direction spend, or a negative amount): how many, of how many
     * types, how many this month, how many coins, and the fixed answer's milestones granted once reached.
     */
    private JsonObject milestones(String kind, JsonObject p, JsonElement fixed) {
        int qty = 0, month = 0;
        long coins = 0;
        Set<String> types = new HashSet<>();
        for (JsonObject c : coins(kind, Store.str(p, "userId"))) {
            if (!"spend".equals(Store.str(c, "direction")) && Store.num(c, "amount") >= 0) continue;
            qty++;
            types.add(Store.str(c, "type"));
            coins += (long) Math.abs(Store.num(c, "amount"));
            if (Store.str(c, "createTime").startsWith(Store.now().substring(0, 7))) month++;
        }
        JsonObject o = merge(fixed, null);
        o.addProperty("totalQty", qty);
        o.addProperty("kinds", types.size());
        o.addProperty("monthQty", month);
        o.addProperty("totalCoin", coins);
        JsonArray ms = new JsonArray();
        if (qty > 0 && o.has("milestones")) {
            for (JsonElement m : o.getAsJsonArray("milestones")) {
                JsonObject x = m.getAsJsonObject().deepCopy();
                x.addProperty("granted", qty >= Store.num(x, "targetValue"));
                ms.add(x);
            }
        }
        o.add("milestones", ms);
        return o;
    }

    /**
     * The user's wallet: the balance, each earned coin record as a lot (permanent unless the record carries an
     * expireAt) holding what spending left of it, the coins of expiring and permanent lots, when the first expiring lot
     * runs out and how many coins run out that day, and the newest records.
     */
    private JsonObject wallet(String kind, JsonObject p, JsonElement fixed) {
        String userId = Store.str(p, "userId");
        JsonObject o = balance(fixed, userId);
        JsonArray lots = new JsonArray();
        JsonArray recent = new JsonArray();
        long expiring = 0, permanent = 0;
        // Spending comes off the lots that run out first, then off the permanent ones (as SkuPayActivity spends them).
        List<JsonObject> all = coins(kind, userId), earned = new ArrayList<>();
        long spent = 0;
        for (JsonObject c : all) if (Store.num(c, "amount") > 0) earned.add(c); else spent -= (long) Store.num(c, "amount");
        earned.sort(java.util.Comparator.comparing(c -> Store.str(c, "expireAt").isEmpty() ? "~" : Store.str(c, "expireAt")));
        java.util.Map<JsonObject, Long> left = new java.util.IdentityHashMap<>();
        for (JsonObject c : earned) { long a = (long) Store.num(c, "amount"), take = Math.min(a, spent); spent -= take; left.put(c, a - take); }
        for (JsonObject c : all) {
            if (recent.size() < 5) recent.add(c);
            if (left.getOrDefault(c, 0L) <= 0) continue;
            JsonObject lot = new JsonObject();
            lot.add("id", c.get("id"));
            lot.addProperty("source", Store.str(c, "type"));
            lot.addProperty("title", Store.str(c, "title"));
            lot.addProperty("amount", left.get(c));
            lot.addProperty("expireAt", Store.str(c, "expireAt"));
            lot.addProperty("permanent", Store.str(c, "expireAt").isEmpty());
            if (Store.str(c, "expireAt").isEmpty()) permanent += left.get(c);
            else expiring += left.get(c);
            // expiringAt: when the first expiring lot runs out.
            if (!Store.str(c, "expireAt").isEmpty() && (Store.str(o, "expiringAt").isEmpty() || Store.str(c, "expireAt").compareTo(Store.str(o, "expiringAt")) < 0)) {
                o.addProperty("expiringAt", Store.str(c, "expireAt"));
            }
            lots.add(lot);
        }
        // expiringCoin: the coins of the lots that run out on that first date; expiring: all time-limited coins.
        long first = 0;
        String day = Store.str(o, "expiringAt");
        day = day.substring(0, Math.min(10, day.length()));
        for (JsonElement l : lots) {
            if (!Store.str(l, "expireAt").isEmpty() && Store.str(l, "expireAt").startsWith(day)) first += (long) Store.num(l, "amount");
        }
        o.add("lots", lots);
        o.addProperty("lotsTotal", lots.size());
        o.addProperty("expiring", expiring);
        o.addProperty("expiringCoin", first);
        o.addProperty("permanentCoin", permanent);
        o.addProperty("permanent", permanent);
        o.add("recent", recent);
        return o;
    }

    /**
     * A user's course record with the course's videos, questions and knowledge points and how many of them the user
     * watched, answered and mastered, as the course page's tabs count them (the seed's counts are not the user's).
     */
    private JsonObject progress(JsonObject c, String userId) {
        int videos = 0, watched = 0, points = 0, mastered = 0;
        for (JsonObject v : store.all("video")) {
            if (!Store.str(v, "courseId").equals(Store.str(c, "courseId"))) continue;
            videos++;
            if (!"1".equals(Store.str(watched(v, userId), "status"))) watched++;
        }
        for (JsonObject k : store.all("knowledge")) {
            if (!Store.str(k, "courseId").equals(Store.str(c, "courseId"))) continue;
            points++;
            if ("2".equals(Store.str(asUser(k, userId), "status"))) mastered++;
        }
        List<JsonObject> exams = new ArrayList<>();
        for (JsonObject e : store.all("exam")) if (Store.str(e, "courseId").equals(Store.str(c, "courseId"))) exams.add(e);
        done(exams, userId, c, "questionCount", "questionedCount", "rightRate");
        c.addProperty("videoCount", videos);
        c.addProperty("videoedCount", watched);
        c.addProperty("kgCount", points);
        c.addProperty("kgedCount", mastered);
        return c;
    }

    /** Whether a record's validity closed before today (a lifelong one, isForever 2, never does). */
    private static boolean closed(JsonObject c) {
        String close = Store.str(c, "validityCloseTime");
        return !"2".equals(Store.str(c, "isForever")) && !close.isEmpty() && close.compareTo(Store.now().substring(0, 10)) < 0;
    }

    private static boolean owns(JsonObject rec, String userId, String courseId) {
        return !userId.isEmpty() && Store.str(rec, "userId").equals(userId) && Store.str(rec, "courseId").equals(courseId);
    }

    /**
     * A course as its page shows it, for the sent user: isCollection 1 when the user collected it, and status 1 (to
     * learn) when the user holds it (an unexpired userCourse record), else 2 (to enrol) when it sells at 0, else 3
     * (to order).
     */
    private Reply courseInfo(Route r, String kind, JsonObject p) {
        List<JsonObject> m = match(r, kind, p, true);
        if (m.isEmpty()) return Reply.fail("课程不存在");
        JsonObject c = m.get(0).deepCopy();
        String userId = Store.str(p, "userId");
        String courseId = Store.str(c, "id");
        boolean collected = false, held = false;
        for (JsonObject x : store.all("userCollectCourse")) collected |= owns(x, userId, courseId);
        for (JsonObject x : store.all("userCourse")) held |= owns(x, userId, courseId) && !closed(x);
        c.addProperty("isCollection", collected ? 1 : 0);
        c.addProperty("status", held ? 1 : Store.num(c, "discount") == 0 ? 2 : 3);
        return Reply.ok(c);
    }

    /**
     * The stored course types as the course list's tabs: "全部" first (the app reads the first tab as all courses),
     * then each type the courses are filed under (the subjects' lower levels); the sent type's name picks its tab.
     */
    private Reply courseTypes(String kind, JsonObject p) {
        JsonArray types = new JsonArray();
        JsonObject all = new JsonObject();
        all.addProperty("id", "");
        all.addProperty("name", "全部");
        all.addProperty("level", "1");
        types.add(all);
        String name = "";
        for (JsonObject s : store.all(kind)) {
            if (!s.has("lowerLevels")) continue;
            for (JsonElement l : s.getAsJsonArray("lowerLevels")) {
                JsonObject t = new JsonObject();
                t.addProperty("id", Store.str(l, "id"));
                t.addProperty("name", Store.str(l, "name"));
                t.addProperty("level", "2");
                types.add(t);
                if (Store.str(l, "id").equals(Store.str(p, "courseTypeId"))) name = Store.str(l, "name");
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("courseTypeName", name);
        o.addProperty("parentCourseTypeName", name);
        o.add("courseTypes", types);
        o.add("courseTwoTypes", new JsonArray());
        return Reply.ok(o);
    }

    /** A course tab's content by the tab's type (2 videos, 3 papers, 4 knowledge points): category, item and chapter kinds, and the chapter's field naming its category. */
    private static final String[][] TABS = {
        {"2", "videoCategory", "video", "chapter", "categoryId"},
        {"3", "category", "exam", "chapter", "categoryId"},
        {"4", "knowledgeCategory", "knowledge", "knowledgeChapter", "knowledgeCategoryId"}};

    /**
     * A course's content tab (VideoInfoFragment) by the tab's type: the course's categories of that content as the
     * category bar (classifys), and the sent category's (else the first one's) items, paged: flat under data.records,
     * or, for a category listed by chapter (listType 2), its chapters with their items under outlineReps.records.
     */
    private Reply courseTab(JsonObject p) {
        String type = Store.str(p, "type");
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        String[] tab = null;
        for (String[] t : TABS) if (t[0].equals(type)) tab = t;
        if (tab == null) return Reply.ok(o);
        List<String> courseIds = sentValues("courseId", Store.str(p, "courseId"));
        String sent = Store.str(p, "categoryId");
        JsonArray classifys = new JsonArray();
        JsonObject category = null;
        for (JsonObject c : store.all(tab[1])) {
            if (!courseIds.contains(Store.str(c, "courseId"))) continue;
            JsonObject x = new JsonObject();
            for (String k : new String[] {"id", "name", "listType"}) x.addProperty(k, Store.str(c, k));
            classifys.add(x);
            if (sent.isEmpty() ? category == null : sent.equals(Store.str(c, "id"))) category = c;
        }
        o.add("classifys", classifys);
        String categoryId = category == null ? "" : Store.str(category, "id");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject x : store.all(tab[2])) {
            if (!Store.str(x, "categoryId").equals(categoryId)) continue;
            JsonObject i = new JsonObject();
            for (String k : new String[] {"id", "title", "videoUrl", "chapterId"}) if (x.has(k)) i.add(k, x.get(k));
            i.addProperty("type", type);
            i.addProperty("isTry", (int) Store.num(x, "isTry"));
            // A video's minutes (videoTime holds seconds), a paper's questions, a knowledge point's pages.
            int pages = 0;
            for (JsonObject d : store.all("knowledgeDetail")) if (Store.str(d, "knowledgeId").equals(Store.str(x, "knowledgeId"))) pages++;
            i.addProperty("num", "2".equals(type) ? (int) Math.round(Store.num(x, "videoTime") / 60) : "3".equals(type) ? questions(Store.str(x, "id")).size() : pages);
            items.add(i);
        }
        boolean byChapter = category != null && "2".equals(Store.str(category, "listType"));
        o.addProperty("isChapter", byChapter ? 1 : 0);
        JsonObject records = new JsonObject();
        o.add(byChapter ? "outlineReps" : "data", records);
        if (!byChapter) {
            records.add("records", page(items, p));
            return Reply.ok(o);
        }
        List<JsonObject> chapters = new ArrayList<>();
        for (JsonObject ch : store.all(tab[3])) {
            if (!Store.str(ch, tab[4]).equals(categoryId)) continue;
            JsonArray in = new JsonArray();
            for (JsonObject i : items) if (Store.str(i, "chapterId").equals(Store.str(ch, "id"))) in.add(i);
            if (in.size() == 0) continue;
            JsonObject c = new JsonObject();
            c.addProperty("name", Store.str(ch, "title"));
            c.add("data", in);
            chapters.add(c);
        }
        records.add("records", page(chapters, p));
        return Reply.ok(o);
    }

    /** A course's comments, newest first, with their average score (one decimal) and how many there are. */
    private Reply comments(Route r, String kind, JsonObject p) {
        List<JsonObject> all = match(r, kind, p, true);
        double sum = 0;
        for (JsonObject c : all) sum += Store.num(c, "scoreLevel");
        JsonObject comments = new JsonObject();
        comments.add("records", page(all, p));
        comments.addProperty("total", all.size());
        JsonObject o = new JsonObject();
        o.addProperty("avgComment", String.format(java.util.Locale.ROOT, "%.1f", all.isEmpty() ? 0 : sum / all.size()));
        o.addProperty("commentNum", all.size());
        o.add("comments", comments);
        return Reply.ok(o);
    }

    /** The signed-in user's search keyword, kept once, newest first, as the searchKey record the history lists. */
    private void keepKeyword(JsonObject p) {
        String userId = Store.str(p, "userId");
        String word = Store.str(p, "keywords");
        if (userId.isEmpty() || word.isEmpty()) return;
        store.all("searchKey").removeIf(k -> Store.str(k, "userId").equals(userId) && Store.str(k, "keyWord").equals(word));
        JsonObject k = new JsonObject();
        k.addProperty("userId", userId);
        k.addProperty("keyWord", word);
        store.add("searchKey", k);
    }

    private JsonObject byId(String kind, String id) {
        for (JsonObject x : store.all(kind)) if (Store.str(x, "id").equals(id)) return x;
        return null;
    }

    /**
     * A course order (OrderCourseActivity): each ordered course with its spec, priced as the store sells it (the
     * spec's cutoffPrice, else its price) plus the sent freight, kept unpaid (status 0) with the chosen address.
     * Answers the pay parameters the app hands to the payment app: an object for WeChat (payType 1), the order
     * string for Alipay. No payment service is reachable here, so the order stays unpaid.
     */
    private Reply coursePay(String kind, JsonObject p) {
        JsonElement sent;
        try {
            sent = com.google.gson.JsonParser.parseString(Store.str(p, "productsJson"));
        } catch (RuntimeException e) {
            return Reply.fail("商品信息有误");
        }
        JsonArray infos = new JsonArray();
        java.math.BigDecimal amount = new java.math.BigDecimal(String.valueOf(Store.num(p, "freight")));
        StringBuilder names = new StringBuilder();
        for (JsonElement e : sent.isJsonArray() ? sent.getAsJsonArray() : new JsonArray()) {
            JsonObject course = byId("course", Store.str(e, "courseId"));
            JsonObject spec = byId("courseSpec", Store.str(e, "specId"));
            if (course == null || spec == null || !Store.str(spec, "courseId").equals(Store.str(course, "id"))) return Reply.fail("商品不存在或已下架");
            String price = Store.str(spec, "cutoffPrice").isEmpty() ? Store.str(spec, "price") : Store.str(spec, "cutoffPrice");
            amount = amount.add(new java.math.BigDecimal(price));
            JsonObject info = new JsonObject();
            info.addProperty("courseId", Store.str(course, "id"));
            info.addProperty("courseName", Store.str(course, "courseName"));
            info.addProperty("imgUrl", Store.str(course, "imgUrl"));
            info.addProperty("specId", Store.str(spec, "id"));
            info.addProperty("specName", Store.str(spec, "name"));
            info.addProperty("price", price);
            infos.add(info);
            names.append(names.length() == 0 ? "" : "，").append(Store.str(course, "courseName"));
        }
        if (infos.size() == 0) return Reply.fail("没有要购买的课程");
        JsonObject o = new JsonObject();
        o.addProperty("userId", Store.str(p, "userId"));
        o.addProperty("orderNo", "NO" + store.nextId());
        o.addProperty("status", "0");
        o.addProperty("payStatus", 0);
        o.addProperty("payType", Store.str(p, "payType"));
        o.addProperty("amount", amount.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
        o.addProperty("freight", Store.str(p, "freight"));
        o.addProperty("isDelivery", (int) Store.num(p, "isDelivery"));
        JsonObject address = byId("address", Store.str(p, "addressId"));
        if (address != null && Store.str(address, "userId").equals(Store.str(p, "userId"))) {
            o.addProperty("receiverName", Store.str(address, "consignee"));
            o.addProperty("receiverPhone", Store.str(address, "phone"));
            o.addProperty("receiverAddress", Store.str(address, "area") + " " + Store.str(address, "detailAddress"));
        }
        o.add("courseInfos", infos);
        store.add(kind, o);
        if (!"1".equals(Store.str(p, "payType"))) {
            return Reply.ok(new JsonPrimitive("out_trade_no=" + Store.str(o, "orderNo") + "&total_amount=" + Store.str(o, "amount") + "&subject=" + names));
        }
        JsonObject pay = new JsonObject();
        pay.addProperty("orderNo", Store.str(o, "orderNo"));
        pay.addProperty("totalAmount", Store.str(o, "amount"));
        pay.addProperty("body", names.toString());
        return Reply.ok(pay);
    }

    /**
     * A coin recharge order (CoinRechargeActivity) for a stored package of study/pay/packages: kept unpaid (status 0)
     * under its trade number; answers the pay page the app opens, a page of this stand-in saying that no payment
     * service is reachable here.
     */
    private Reply rechargePay(String kind, JsonObject p) {
        JsonObject pkg = null;
        JsonElement pkgs = store.statics.get("study/pay/packages");
        for (JsonElement e : pkgs != null && pkgs.isJsonArray() ? pkgs.getAsJsonArray() : new JsonArray()) {
            if (Store.str(e, "id").equals(Store.str(p, "packageId"))) pkg = e.getAsJsonObject();
        }
        if (pkg == null) return Reply.fail("充值套餐不存在");
        String no = "RC" + store.nextId();
        JsonObject page = store.saveFile(no + ".html", ("<html><head><meta charset=\"utf-8\"><title>学币充值</title></head><body><p>订单 "
                + no + " 未支付：此环境没有支付服务。</p></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        JsonObject o = new JsonObject();
        o.addProperty("userId", Store.str(p, "userId"));
        o.addProperty("packageId", Store.str(pkg, "id"));
        o.addProperty("orderNo", no);
        o.addProperty("outTradeNo", no);
        o.addProperty("coinAmount", (long) (Store.num(pkg, "coinAmount") + Store.num(pkg, "giveAmount")));
        o.add("payAmount", pkg.get("price"));
        o.addProperty("status", 0);
        o.addProperty("mwebUrl", baseUrl + "files/" + Store.str(page, "id"));
        return Reply.ok(store.add(kind, o).deepCopy());
    }

    /**
     * A video as the user has it, from the user's watch record of it (updateVideoStatus): status 1 not started,
     * 3 under way, 2 seen to its end (the seconds reached cover its duration); watchVideoTime in minutes.
     */
    private JsonObject watched(JsonObject video, String userId) {
        JsonObject o = video.deepCopy();
        JsonObject w = null;
        for (JsonObject x : store.all("videoWatch")) {
            if (w == null && !userId.isEmpty() && Store.str(x, "userId").equals(userId) && Store.str(x, "videoId").equals(Store.str(video, "id"))) w = x;
        }
        double seconds = w == null ? 0 : Store.num(w, "watchVideoTime");
        o.addProperty("status", w == null ? "1" : seconds >= Store.num(video, "duration") ? "2" : "3");
        o.addProperty("watchVideoTime", (int) (seconds / 60));
        return o;
    }

    /**
     * One use of a scene by the user, against the scene's config (study/config/getSceneQuota's fixed answer): a member
     * (setPaid) has its vipLimit (-1 unlimited), anyone else its freeLimit plus the addonQty of the user's coupons of its
     * family used in the period; the uses are the user's records of the scene in its freePeriod (day, month, else all),
     * this one counted and kept unless the limit is already reached. A scene without config is not enabled.
     */
    private Reply useScene(String kind, JsonObject p) {
        String userId = Store.str(p, "userId"), code = Store.str(p, "sceneCode");
        if (store.user(userId) == null) return Reply.fail("请先登录");
        JsonObject o = sceneConfig(code);
        if (o == null) {
            o = new JsonObject();
            o.addProperty("sceneCode", code);
            o.addProperty("enabled", 0);
            return Reply.ok(o);
        }
        String period = scenePeriod(o);
        boolean paid = store.paid(userId);
        int limit = sceneLimit(o, userId, period);
        int used = 1;
        for (JsonObject u : store.all(kind)) {
            if (Store.str(u, "userId").equals(userId) && Store.str(u, "sceneCode").equals(code) && Store.str(u, "createTime").startsWith(period)) used++;
        }
        boolean exhausted = limit >= 0 && used > limit;
        if (!exhausted) {
            JsonObject u = new JsonObject();
            u.addProperty("userId", userId);
            u.addProperty("sceneCode", code);
            store.add(kind, u);
        }
        o.addProperty("ok", !exhausted);
        o.addProperty("used", used);
        o.addProperty("effectiveLimit", limit);
        o.addProperty("remain", limit < 0 ? -1 : Math.max(0, limit - used));
        o.addProperty("vip", paid);
        o.addProperty("granted", false);
        o.addProperty("cost", exhausted ? (int) Store.num(o, "coinCost") : 0);
        o.addProperty("balance", (long) Store.num(balance(null, userId), "balance"));
        return Reply.ok(o);
    }

    /** A scene's quota config (a copy of its record in study/config/getSceneQuota's fixed answer), or null. */
    private JsonObject sceneConfig(String code) {
        JsonElement config = store.statics.get("study/config/getSceneQuota");
        JsonObject o = null;
        for (JsonElement c : config != null && config.isJsonArray() ? config.getAsJsonArray() : new JsonArray()) {
            if (Store.str(c, "sceneCode").equals(code)) o = c.getAsJsonObject().deepCopy();
        }
        return o;
    }

    /** The start of a scene's period as a createTime prefix: today (freePeriod day), this month (month), else all time. */
    private static String scenePeriod(JsonObject config) {
        return Store.now().substring(0, "day".equals(Store.str(config, "freePeriod")) ? 10 : "month".equals(Store.str(config, "freePeriod")) ? 7 : 0);
    }

    /** The uses a scene grants the user in the period: a member (setPaid) its vipLimit, anyone else its freeLimit plus used add-on coupons of its family. */
    private int sceneLimit(JsonObject config, String userId, String period) {
        if (store.paid(userId)) return (int) Store.num(config, "vipLimit");
        int limit = (int) Math.max(0, Store.num(config, "freeLimit"));
        for (JsonObject c : store.all("userCoupon")) {
            if (Store.str(c, "userId").equals(userId) && "addon".equals(Store.str(c, "kind")) && Store.num(c, "status") == 1
                    && Store.str(c, "addonFamily").equals(Store.str(config, "family")) && Store.str(c, "usedAt").startsWith(period)) limit += (int) Store.num(c, "addonQty");
        }
        return limit;
    }
}
