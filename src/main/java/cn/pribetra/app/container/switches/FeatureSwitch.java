/*
 * Decides whether one feature is on for one device, using a JSON config document and the device's
 * page, region, scene and tags. decide parses the document (parsedDoc caches the last parse) and
 * switchesOf turns the switches section into an array. matchRank then picks the closest rule for
 * this switch key, and that rule's enabled flag, time window, tag expression, gray ratio and
 * effect are checked in that order. Each check that fails or can't be decided returns the caller's
 * fallback with its own reason code. Shared static state is the volatile TAG_SOURCE, read when
 * userTags is null, and the last-parse cache, which is written only inside synchronized parsedDoc.
 * isOn, isEnabled and isDisabled only return Decision.on.
 */
package cn.pribetra.app.container.switches;

import cn.pribetra.app.container.scope.ScopeSources;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能开关判定器（纯 JVM，可单测）。
 * 判定顺序：
 *   1. 在 switches 段里找同 switch_key 的规则，按位置挑一条：region(code,page) > scene > page > global；
 *      同档多条时停用（effect=off）优先，同向再取灰度更小的那条。
 *   2. 缺字段/坏格式/无法判定 > enabled=0 停用 > 时间窗(start_at/end_at，yyyy-MM-dd HH:mm:ss) > 人群(tag_expr) > 灰度 > effect。
 *   3. 人群命中且落在灰度内：effect=off → 功能关；effect=on → 功能开。
 *      未命中时：effect=off → 功能照常开；effect=on → 功能不开。
 *   4. 缺失/歧义一律按调用方给的兜底值，并用 reason 区分原因。
 */
public final class FeatureSwitch {
    /** 下发文档里开关段的键名。 */
    public static final String SECTION = "switches";

    // TagSource.has 三态：有/没有/拿不到
    public static final int TAG_HAS = 1;
    /**
     * tagState passes the source's value through unchanged. evalTags treats any value other than
     * TAG_HAS or TAG_UNKNOWN as absent.
     */
    public static final int TAG_ABSENT = 0;
    public static final int TAG_UNKNOWN = -1;

    public static final String EFFECT_ON = "on";
    public static final String EFFECT_OFF = "off";

    /**
     * Internal three-state result of enabledState, read only by decide.
     */
    private static final int EN_ON = 1;
    private static final int EN_OFF = 0;
    private static final int EN_UNKNOWN = -1;

    // 人群标签数据源：userTags 为 null 时从这里查；没装时先尝试 ScopeSources.ensureInstalled()。
    private static volatile TagSource TAG_SOURCE;

    // 上次解析的 doc 缓存：入参与上次原文相同时复用解析结果。
    private static String parsedFrom;     // 上次成功解析的原文（只读不改）
    /**
     * The same JSONObject instance is handed back for a repeated doc, so any caller that changes
     * it also changes later decisions made from that doc.
     */
    private static JSONObject parsedRoot; // 它解析成的 JSON 对象（供复用）

    /**
     * Only static members, so no instances.
     */
    private FeatureSwitch() {
    }

    /**
     * 灰度分桶：|FNV-1a(switch_key#salt) % 100|。
     * 语义：灰度 N% = 桶号 bucket < N 的设备。
     */
    public static int bucketOf(String switchKey, String salt) {
        // A null key or salt counts as empty, so key "a" with a null salt hashes the string "a#".
        String s = (switchKey == null ? "" : switchKey) + "#" + (salt == null ? "" : salt);
        int h = 0x811c9dc5; // FNV-1a 32
        for (int i = 0; i < s.length(); i++) {
            h ^= s.charAt(i);
            // Relies on int multiplication wrapping, which keeps the hash in 32-bit arithmetic.
            h *= 0x01000193;
        }
        // h can be negative and Java's % keeps the sign, so h % 100 lies in -99..99 and abs maps
        // it to 0..99; for example h = -1234 gives -34, then 34.
        return Math.abs(h % 100);
    }

    /**
     * Stored tags are trimmed before comparing but t is not; evalTags passes t already trimmed.
     * Null entries are skipped, and an empty t never matches.
     */
    private static boolean contains(String[] tags, String t) {
        if (tags == null || t == null || t.isEmpty()) return false;
        for (String x : tags) {
            if (x != null && t.equals(x.trim())) return true;
        }
        return false;
    }

    /** 判定结果：开关态、是否命中、是否无法判定、原因码与详述、选中的规则及灰度桶号。 */
    public static final class Decision {
        public final boolean on;     // 判定开关态：true=启用 / false=停用
        public final boolean hit;    // 人群命中且落在灰度内才为 true
        public final boolean unknown;// 数据缺失/歧义：按兜底值处理
        public final String reason;   // hit / miss / rule_off / window / key_absent / section_absent / bad_doc / unknown_*
        public final String detail;   // 人话详述：为什么这么判
        public final JSONObject rule; // 选中的规则（没选中规则时为 null）
        public final int bucket;      // 灰度桶号 0..99；灰度为 0 或 100、或没走到灰度时为 -1

        Decision(boolean on, boolean hit, boolean unknown, String reason, String detail, JSONObject rule, int bucket) {
            this.on = on;
            this.hit = hit;
            this.unknown = unknown;
            this.reason = reason;
            this.detail = detail;
            this.rule = rule;
            this.bucket = bucket;
        }

        @Override
        public String toString() {
            // detail is appended last because it can be long.
            return "Decision{on=" + on + ", hit=" + hit + ", unknown=" + unknown + ", reason=" + reason + ", bucket=" + bucket + ", " + detail + "}";
        }
    }

    /**
     * Every construction sets at most one of matched and unknown. detail feeds the unknown_tag
     * message in decide.
     */
    private static final class TagEval {
        final boolean matched;
        final boolean unknown;
        final String detail;

        TagEval(boolean matched, boolean unknown, String detail) {
            this.matched = matched;
            this.unknown = unknown;
            this.detail = detail;
        }
    }

    /** 灰度比例解析结果：缺失/越界/非整数算歧义（unknown），走兜底值。 */
    private static final class Ratio {
        /**
         * Set to 0 whenever unknown is true, which matters to the tie-break in decide.
         */
        final int value;        // 0..100
        final boolean unknown;  // 字段缺失/非法/越界，按兜底值处理

        Ratio(int value, boolean unknown) {
            this.value = value;
            this.unknown = unknown;
        }
    }

    /** 安装人群标签数据源。 */
    public static void setTagSource(TagSource source) {
        // A volatile write, so other threads see the new source on their next read. Passing null
        // removes the source; evalTags and tagState then call ScopeSources.ensureInstalled() again
        // before giving up.
        TAG_SOURCE = source;
    }

    /** 是否装了标签数据源。 */
    public static boolean hasTagSource() {
        return TAG_SOURCE != null;
    }

    /**
     * Checks only the shape: 19 characters, '-' at 4 and 7, a space at 10, ':' at 13 and 16,
     * digits elsewhere; a month of 99 passes. The fixed width and zero padding are what let
     * outsideWindow compare times as plain strings.
     */
    private static boolean isDateTime(String text) {
        if (text == null || text.length() != 19) return false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (i == 4 || i == 7) {
                if (ch != '-') return false;
            } else if (i == 10) {
                if (ch != ' ') return false;
            } else if (i == 13 || i == 16) {
                if (ch != ':') return false;
            } else if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    /** 便利判断：true=功能对该设备关（兜底值按启用）。 */
    public static boolean isDisabled(String doc, String switchKey, String page, String region,
            String scene, String[] userTags, String salt) {
        // Uses fallback true, so every undecidable case reports "not disabled".
        return !isOn(doc, switchKey, page, region, scene, userTags, salt, true);
    }

    /** 便利判断：true=功能对该设备开；兜底值由调用方给。 */
    public static boolean isEnabled(String doc, String switchKey, String page, String region,
            String scene, String[] userTags, String salt, boolean fallback) {
        return isOn(doc, switchKey, page, region, scene, userTags, salt, fallback);
    }

    /** 便利判断：true=功能对该设备开。 */
    public static boolean isOn(String doc, String switchKey, String page, String region,
            String scene, String[] userTags, String salt, boolean fallback) {
        // Drops reason, hit and unknown; call decide when those are needed.
        return decide(doc, switchKey, page, region, scene, userTags, salt, fallback).on;
    }

    /** 规则的 scope 是否为 global。 */
    public static boolean isSiteWideScope(JSONObject rule) {
        // The rule must be non-null. The match is case-sensitive against the trimmed scope, so
        // "Global" is not site-wide.
        return "global".equals(scopeText(rule));
    }

    /** scope → matchRank：region(code,page) > scene > page > global，不匹配返 0。
     *  region 要 code 与所属页都匹配。 */
    private static int matchRank(JSONObject rule, String pageTag, String code, String scene) {
        // Returns 4, 3, 2 or 1 for a match and 0 otherwise. All comparisons are exact and
        // case-sensitive, and a null page, code or scene never matches a non-null target. Example:
        // scope=page, target_code="home" and pageTag "home" give 2.
        String scope = scopeText(rule);
        if (scope == null) return 0;
        String target = str(rule, "target_code", "targetCode", null);
        if ("region".equals(scope)) { // scope=region：code 命中 + 所属页命中才算
            if (target == null || !target.equals(code)) return 0;
            String tp = str(rule, "target_page", "targetPage", null);
            if (tp == null || !tp.equals(pageTag)) return 0;
            return 4;
        }
        if ("scene".equals(scope)) return target != null && target.equals(scene) ? 3 : 0;
        if ("page".equals(scope)) return target != null && target.equals(pageTag) ? 2 : 0;
        if ("global".equals(scope)) return 1; // 全局兜底：档位最低
        return 0;
    }

    private static String nowText() {
        // Builds a new SimpleDateFormat on each call because that class is not safe to share
        // between threads. It formats in the JVM's default time zone; Locale.US keeps the digits
        // ASCII so string comparison works.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** 时间窗：start_at/end_at（yyyy-MM-dd HH:mm:ss），与本机当前时间按字符串比较。返回非 null=超出窗口的原因。 */
    private static String outsideWindow(JSONObject rule) {
        String start = str(rule, "start_at", "startAt", null);
        String end = str(rule, "end_at", "endAt", null);
        // A missing bound leaves that side open. A malformed bound yields the sentinel that decide
        // turns into unknown_time.
        if ((start != null && !isDateTime(start)) || (end != null && !isDateTime(end))) return "TIME_UNKNOWN";
        String now = nowText();
        // Both bounds are inclusive: a now equal to start or end counts as inside the window.
        if (start != null && now.compareTo(start) < 0) return "还没到开始时间 " + start;
        if (end != null && now.compareTo(end) > 0) return "已经过了结束时间 " + end;
        return null;
    }

    /** 解析下发文档；与上次原文相同时直接复用上次的解析结果。 */
    public static synchronized JSONObject parsedDoc(String doc) throws JSONException {
        // decide calls this only with a non-blank doc. The identity check is a fast path before
        // equals. A failed parse throws before the cache fields are written, so the previous cache
        // survives.
        if (doc != null && parsedRoot != null && parsedFrom != null
                && (doc == parsedFrom || doc.equals(parsedFrom))) {
            return parsedRoot;
        }
        JSONObject root = new JSONObject(doc);
        parsedFrom = doc;
        parsedRoot = root;
        return root;
    }

    /**
     * An implementation may throw; tagState turns any Throwable into TAG_UNKNOWN.
     */
    public interface TagSource {
        /** 1=有该标签 / 0=没有 / -1=拿不到（TAG_UNKNOWN）。 */
        int has(String tag);
    }

    /** 取 switches 段：顶层或 data 下的数组；若是以 switch_key 为键的对象，转成数组（缺 switch_key 时补上键名）。 */
    public static JSONArray switchesOf(JSONObject doc) {
        if (doc == null) return null;
        // Lookup order: top-level array, data.array, top-level object, data.object. The object
        // form is used only when neither array exists.
        JSONArray arr = doc.optJSONArray(SECTION);
        if (arr == null) {
            JSONObject data = doc.optJSONObject("data");
            if (data != null) arr = data.optJSONArray(SECTION);
        }
        if (arr != null) return arr;
        JSONObject map = doc.optJSONObject(SECTION);
        if (map == null) {
            JSONObject data = doc.optJSONObject("data");
            if (data != null) map = data.optJSONObject(SECTION);
        }
        if (map == null) return null;
        // Object entries are copied so that adding switch_key never changes the cached parsed
        // document. Values that are not objects are dropped. org.json does not promise key order,
        // and decide keeps the first of fully tied rules.
        JSONArray out = new JSONArray();
        java.util.Iterator<String> keys = map.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject v = map.optJSONObject(key);
            if (v == null) continue;
            JSONObject copy = new JSONObject();
            java.util.Iterator<String> inner = v.keys();
            while (inner.hasNext()) {
                String k = inner.next();
                try {
                    copy.put(k, v.get(k));
                } catch (Exception ignored) {
                }
            }
            // An explicit switch_key or switchKey wins over the map key. For example
            // {"switches":{"dark":{"scope":"global"}}} becomes
            // [{"scope":"global","switch_key":"dark"}].
            if (copy.optString("switch_key", "").isEmpty() && copy.optString("switchKey", "").isEmpty()) {
                try {
                    copy.put("switch_key", key);
                } catch (Exception ignored) {
                }
            }
            out.put(copy);
        }
        return out;
    }

    /** 人群表达式计算：
     *   - 无字段/全空格 = 全量人群；含括号或以 &&/|| 结尾 = 无法判定。
     *   - || 分组、&& 连接、`!` 取反一个标签；标签名前重复 `!` 是非法写法。
     *   - 有一组全部成立即命中；没有命中且有组含无法判定的项时整体无法判定。 */
    public static boolean tagMatches(String s, String[] tags) {
        // An undecidable expression counts as not matching here.
        TagEval eval = evalTags(s, tags);
        return eval.matched && !eval.unknown;
    }

    private static TagEval evalTags(String s, String[] tags) {
        if (s == null || s.trim().isEmpty()) return new TagEval(true, false, "全量人群");
        // A source is looked for only when the expression is non-blank and no tags array was
        // given.
        if (tags == null && TAG_SOURCE == null) ScopeSources.ensureInstalled();
        if (tags == null && TAG_SOURCE == null) {
            return new TagEval(false, true, "标签数据拿不到（userTags=null 且未装数据源）→ 这条人群规则无法判定，按兜底值处理");
        }
        String raw = s.trim();
        if (raw.indexOf('(') >= 0 || raw.indexOf(')') >= 0) {
            return new TagEval(false, true, "表达式含括号，暂不支持：" + raw);
        }
        // Needed because String.split drops trailing empty strings: "a&&" would split to ["a"] and
        // silently match on a alone.
        if (raw.endsWith("&&") || raw.endsWith("||")) {
            return new TagEval(false, true, "表达式以运算符结尾（尾随 && 或 ||），人群范围无法判定：" + raw);
        }
        // "||" is escaped because split takes a regex. A leading "||" produces an empty first
        // group, which is reported as an empty item.
        String[] orGroups = raw.split("\\|\\|");
        String unknownDetail = null;
        boolean sawUnknown = false;
        for (String group : orGroups) {
            boolean allAnd = true;
            boolean groupUnknown = false;
            // The first term that definitely fails stops the group, so later terms, even malformed
            // ones, are never looked at. Example: "x && !y" with tags [x,y] fails at !y and gives
            // no match.
            for (String part : group.split("&&")) {
                String token = part == null ? "" : part.trim();
                if (token.isEmpty()) {
                    unknownDetail = "表达式里有空项：" + raw;
                    groupUnknown = true;
                } else {
                    boolean negate = token.startsWith("!");
                    if (negate) token = token.substring(1).trim();
                    if (token.isEmpty()) {
                        unknownDetail = "只有 ! 没有标签名：" + raw;
                        groupUnknown = true;
                    } else if (token.startsWith("!")) {
                        unknownDetail = "标签名前还带 !（写法不合法）：" + raw;
                        groupUnknown = true;
                    } else {
                        int state = tagState(tags, token);
                        if (state == TAG_UNKNOWN) {
                            unknownDetail = "标签「" + token + "」拿不到（数据源缺失或无此标签空间）→ 无法判定：" + raw;
                            groupUnknown = true;
                        } else {
                            boolean has = state == TAG_HAS;
                            boolean passed = negate ? !has : has;
                            if (!passed) {
                                allAnd = false;
                                break;
                            }
                        }
                    }
                }
            }
            // Any fully satisfied group wins at once, even if other groups are undecidable.
            // Example: "a || b" with tags [b] matches through the second group.
            if (allAnd && !groupUnknown) return new TagEval(true, false, "命中");
            // A group makes the result unknown only if none of its terms definitely failed.
            if (allAnd && groupUnknown) sawUnknown = true;
        }
        if (sawUnknown) return new TagEval(false, true, unknownDetail == null ? "有项无法判定" : unknownDetail);
        return new TagEval(false, false, "不命中");
    }

    private static int tagState(String[] tags, String token) {
        // A supplied array, even an empty one, takes precedence over the source. With an empty
        // array every tag is absent, so "!x" matches.
        if (tags != null) return contains(tags, token) ? TAG_HAS : TAG_ABSENT;
        TagSource source = TAG_SOURCE;
        if (source == null) {
            // Checks the field again after ensureInstalled.
            ScopeSources.ensureInstalled();
            source = TAG_SOURCE;
        }
        if (source == null) return TAG_UNKNOWN;
        try {
            return source.has(token);
        } catch (Throwable t) {
            return TAG_UNKNOWN;
        }
    }

    private static String tagsText(String[] tags) {
        // Null and empty arrays both print the empty placeholder.
        if (tags == null || tags.length == 0) return "（空）";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tags.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(tags[i]);
        }
        return sb.toString();
    }

    /** 人群/灰度段的详述串；bucket<0（没算桶号）时不带桶号。 */
    private static String crowdText(String tagExpr, String[] userTags, Ratio ratio, int bucket, boolean crowdAndGrayHit) {
        StringBuilder sb = new StringBuilder();
        sb.append("人群=").append(tagExpr == null || tagExpr.trim().isEmpty() ? "全量" : tagExpr);
        sb.append("，本机标签=").append(tagsText(userTags));
        sb.append("，灰度=").append(ratio.value).append('%');
        if (bucket >= 0) {
            sb.append("（桶号 ").append(bucket).append(crowdAndGrayHit ? " 命中" : " 未命中").append('）');
        }
        return sb.toString();
    }

    /**
     * 核心判定（纯函数）。
     * @param page 当前页面，匹配 page 规则及 region 规则的 target_page
     * @param region 当前区块 code，匹配 region 规则的 target_code
     * @param scene 当前场景，匹配 scene 规则的 target_code
     * @param userTags 本机标签；为 null 时改查 TagSource
     * @param salt 灰度分桶的盐
     * @param fallback 兜底值：doc 坏/无 switches 段/无匹配/字段缺失或不认识/停用等情况下的开关态。
     */
    public static Decision decide(String doc, String switchKey, String page, String region,
            String scene, String[] userTags, String salt, boolean fallback) {
        // A blank doc is marked unknown. A missing section (below) is not marked unknown, because
        // old configs have no switches section at all.
        if (doc == null || doc.trim().isEmpty()) {
            return new Decision(fallback, false, true, "bad_doc", "没有下发文档 → 按兜底值 " + fallback, null, -1);
        }
        JSONObject root;
        try {
            root = parsedDoc(doc);
        } catch (Exception e) {
            return new Decision(fallback, false, true, "bad_doc", "下发文档不是合法 JSON → 按兜底值 " + fallback, null, -1);
        }
        JSONArray rules = switchesOf(root);
        if (rules == null || rules.length() == 0) {
            return new Decision(fallback, false, false, "section_absent",
                    "文档里没有 switches 段（老配置）→ 按兜底值 " + fallback + "（不改变现有行为）", null, -1);
        }
        // A null or blank key becomes "", and str never returns "", so such a key always ends in
        // key_absent with sawKey false.
        String key = switchKey == null ? "" : switchKey.trim();
        JSONObject best = null;
        int bestRank = 0;
        boolean sawKey = false;
        boolean sawUnknownScope = false;
        boolean sawRegionWithoutPage = false;
        String rawScope = null;
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            // Entries that are not objects, or that carry another key, are skipped.
            if (rule == null || !key.equals(str(rule, "switch_key", "switchKey", null))) continue;
            String scope = scopeText(rule);
            // An unknown scope is only recorded; matchRank gives it 0, so it decides the outcome
            // only when no other rule matches.
            if (!scopeKnown(scope)) {
                if (rawScope == null) rawScope = String.valueOf(first(rule, "scope", "scope"));
                sawUnknownScope = true;
            }
            String target = str(rule, "target_code", "targetCode", null);
            // Records this only for diagnosis; matchRank already rejects such a rule.
            if ("region".equals(scope) && target != null && target.equals(region)
                    && str(rule, "target_page", "targetPage", null) == null) {
                sawRegionWithoutPage = true;
            }
            int rank = matchRank(rule, page, region, scene);
            if (rank > 0) {
                // On equal rank, an off rule beats an on rule; with the same effect, the lower
                // ratio wins. Example: page rules A (on, 30) and B (off, 80) pick B; A (on, 30)
                // and C (on, 10) pick C. An unparseable ratio counts as 0 here, so such a rule can
                // win and then fail with unknown_ratio.
                if (best == null || rank > bestRank) {
                    bestRank = rank;
                    best = rule;
                } else if (rank == bestRank) {
                    // 同档多条：停用优先，同向再取灰度更小的
                    boolean bestOff = EFFECT_OFF.equals(effectState(best));
                    boolean ruleOff = EFFECT_OFF.equals(effectState(rule));
                    if ((ruleOff && !bestOff) || (ruleOff == bestOff && ratioOf(rule).value < ratioOf(best).value)) {
                        best = rule;
                    }
                }
            }
            // Set for every rule with this key, matched or not, so key_absent can tell "no such
            // key" from "no matching position".
            sawKey = true;
        }
        // Diagnoses in order: unknown scope, then region without a page, then plain key_absent.
        if (best == null) {
            if (sawUnknownScope) {
                return new Decision(fallback, false, true, "unknown_scope",
                        "这条规则的 scope 缺失或认不出（下发值=" + rawScope
                                + "，只认 global/page/region/scene）→ 无法确定它管哪一页哪一块，按兜底值 " + fallback
                                + "（下发方应原样下发，不补默认值）", null, -1);
            }
            if (sawRegionWithoutPage) {
                return new Decision(fallback, false, true, "unknown_region_page",
                        "这条 region 规则没带 target_page（所属页面）→ 无法确定管的是哪一页，按兜底值 " + fallback
                                + "（中台保存会自动补页；手写配置请补 target_page）", null, -1);
            }
            return new Decision(fallback, false, false, "key_absent",
                    sawKey
                            ? "switches 段里有 " + key + "，但 scope/target 与当前位置（page=" + page + " region="
                                    + region + " scene=" + scene + "）都不匹配 → 按兜底值 " + fallback
                            : "switches 段里没有这个键：" + key + " → 按兜底值 " + fallback, null, -1);
        }
        // Checks run in the order enabled, window, tags, ratio, effect; the first failing one
        // decides the reason.
        int enabled = enabledState(best);
        if (enabled == EN_UNKNOWN) {
            return new Decision(fallback, false, true, "unknown_enabled",
                    "这条规则的 enabled 缺失或不是 0/1（下发值=" + str(best, "enabled", "enabled", "?")
                            + "）→ 按兜底值 " + fallback, best, -1);
        }
        // A disabled rule returns the fallback but is not marked unknown.
        if (enabled == EN_OFF) {
            return new Decision(fallback, false, false, "rule_off",
                    "这条规则现在是停用状态（enabled=0）→ 按兜底值 " + fallback, best, -1);
        }
        String outside = outsideWindow(best);
        if ("TIME_UNKNOWN".equals(outside)) {
            return new Decision(fallback, false, true, "unknown_time",
                    "时间窗格式不认识（要 yyyy-MM-dd HH:mm:ss）→ 按兜底值 " + fallback, best, -1);
        }
        if (outside != null) {
            return new Decision(fallback, false, false, "window",
                    "不在生效时间窗内（" + outside + "）→ 按兜底值 " + fallback, best, -1);
        }
        // Tags are evaluated before the ratio, so an undecidable tag is reported even if the ratio
        // is also bad.
        String tagExpr = str(best, "tag_expr", "tagExpr", null);
        TagEval eval = evalTags(tagExpr, userTags);
        if (eval.unknown) {
            return new Decision(fallback, false, true, "unknown_tag",
                    "人群表达式无法判定（" + eval.detail + "）→ 按兜底值 " + fallback, best, -1);
        }
        Ratio ratio = ratioOf(best);
        if (ratio.unknown) {
            return new Decision(fallback, false, true, "unknown_ratio",
                    "灰度比例不是 0~100 的整数（下发值=" + str(best, "gray_ratio", "grayRatio", "?")
                            + "）→ 按兜底值 " + fallback, best, -1);
        }
        String effect = effectState(best);
        if (effect == null) {
            return new Decision(fallback, false, true, "unknown_effect",
                    "effect 取值不认识（下发值=" + str(best, "effect", "effect", "?")
                            + "，只认 on/off）→ 按兜底值 " + fallback, best, -1);
        }
        // 灰度 0 不进、100 全进，其间才按桶号算
        int bucket = -1;
        boolean inGray;
        // A bucket is computed only for ratios 1..99, so Decision.bucket stays -1 at 0 and 100.
        if (ratio.value <= 0) {
            inGray = false;
        } else if (ratio.value >= 100) {
            inGray = true;
        } else {
            // The bucket depends only on key and salt, not on the rule, so raising the ratio from
            // 20 to 50 keeps every device that was already in. Example: bucket 37 is in at ratio
            // 40 and out at ratio 30.
            bucket = bucketOf(key, salt);
            inGray = bucket < ratio.value;
        }
        boolean hit = eval.matched && inGray;
        boolean off = EFFECT_OFF.equals(effect);
        // effect=off：命中即关，未命中照常开；effect=on：命中才开
        boolean on = off ? !hit : hit;
        String detail;
        if (off) {
            if (hit) {
                detail = "命中人群（" + crowdText(tagExpr, userTags, ratio, bucket, inGray)
                        + "）且这条规则是 effect=off → 这个功能对该设备关";
            } else {
                detail = "没命中这条规则（" + crowdText(tagExpr, userTags, ratio, bucket, inGray)
                        + "）→ 不在下线范围，功能照常";
            }
        } else if (hit) {
            detail = "命中人群（" + crowdText(tagExpr, userTags, ratio, bucket, inGray) + "）→ 功能开";
        } else {
            detail = "没命中这条规则（" + crowdText(tagExpr, userTags, ratio, bucket, inGray) + "）→ 功能不开";
        }
        return new Decision(on, hit, false, hit ? "hit" : "miss", detail, best, bucket);
    }

    /** 解析 effect（缺失时读 effect_mode）；null = 没表态或不认识。 */
    private static String effectState(JSONObject r) {
        // effect takes precedence over effect_mode and is case-insensitive, so "ON" becomes "on".
        String v = str(r, "effect", "effect", null);
        if (v == null) v = str(r, "effect_mode", "effectMode", null);
        if (v == null) return null;
        if (EFFECT_OFF.equalsIgnoreCase(v)) return EFFECT_OFF;
        if (EFFECT_ON.equalsIgnoreCase(v)) return EFFECT_ON;
        return null;
    }

    /** 解析 enabled：缺失/null=未知；1/true=生效；0/false/"0"=停用；其他=未知。 */
    private static int enabledState(JSONObject r) {
        // A JSON null becomes the string "null" here and so counts as unknown. The string forms
        // "1", "0", "true" and "false" are accepted the same as their JSON types.
        Object o = first(r, "enabled", "enabled");
        if (o == null) return EN_UNKNOWN;
        String s = String.valueOf(o).trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) return EN_ON;
        if ("0".equals(s) || "false".equalsIgnoreCase(s)) return EN_OFF;
        return EN_UNKNOWN;
    }

    /** 读字段：先 key 再 alt，都没有返回 null。 */
    private static Object first(JSONObject r, String key, String alt) {
        // Returns JSONObject.NULL, not Java null, for a key present with JSON null; str filters
        // that out.
        if (r.has(key)) return r.opt(key);
        if (r.has(alt)) return r.opt(alt);
        return null;
    }

    /** 读字段并 trim；缺失、JSON null、空串或 "null" 时返回 def。 */
    private static String str(JSONObject r, String key, String alt, String def) {
        String s = null;
        Object o = first(r, key, alt);
        // The string "null" in any letter case also counts as absent.
        if (o != null && !JSONObject.NULL.equals(o)) s = String.valueOf(o).trim();
        return s == null || s.isEmpty() || "null".equalsIgnoreCase(s) ? def : s;
    }

    /** 读 scope 字段。 */
    private static String scopeText(JSONObject r) {
        return str(r, "scope", "scope", null);
    }

    /** 灰度比例：0..100 的整数才合法；缺失或其他都算歧义。 */
    private static Ratio ratioOf(JSONObject r) {
        // Parsed through its string form, so 30, "30" and " 30 " are accepted, while "30.5", -1
        // and 101 are all unknown with value 0.
        Object o = first(r, "gray_ratio", "grayRatio");
        if (o == null) return new Ratio(0, true);
        try {
            int v = Integer.parseInt(String.valueOf(o).trim());
            return v >= 0 && v <= 100 ? new Ratio(v, false) : new Ratio(0, true);
        } catch (Exception e) {
            return new Ratio(0, true);
        }
    }

    /** scope 是否认识（region/scene/page/global 之内）。 */
    private static boolean scopeKnown(String scope) {
        // Case-sensitive; decide uses this only to report unknown_scope.
        return "region".equals(scope) || "scene".equals(scope) || "page".equals(scope) || "global".equals(scope);
    }
}
