/*
 * Turns a region's scope JSON into an immutable record of declared conditions without judging
 * them; ScopeEvaluator does the judging. parse reads audience, subjects, version, time, gray and
 * gate in turn through first, listOf, asObject, str and intOf. A present dimension with the wrong
 * shape falls back to its empty value, sets damaged and appends a code to damageReason. The has*
 * helpers report which dimensions take part, and describe() renders the fields into text that
 * ScopeCache uses in its key, so scopes that differ only in something describe() leaves out share
 * cached decisions.
 */
package cn.pribetra.app.container.scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个 region 的结构化调度条件。
 * <p>
 * 由 {@link #parse(JSONObject)} 从 scope JSON 解析而来，只承载<b>声明</b>，不做判断——判断交给
 * {@link ScopeEvaluator}。
 * <p>
 * <b>两态</b>：
 * <ul>
 *   <li>{@link #absent()}：未声明 scope（{@link #present} = false）。</li>
 *   <li>{@link #present} = true：声明了 scope。任一维度声明但<b>形状坏</b>时置
 *       {@link #damaged}，并在 {@link #damageReason} 里记下原因。</li>
 * </ul>
 * <b>维度</b>：
 * <ul>
 *   <li>{@code audience}  人群：{@code anon}/{@code login}/{@code vip}/{@code tag:*}</li>
 *   <li>{@code subjects}  学员：含 {@code all} 则 {@link #subjectsAll}</li>
 *   <li>{@code version}   App 版本 {@code min}/{@code max}</li>
 *   <li>{@code time}      时间窗 {@code start}/{@code end}</li>
 *   <li>{@code gray}      灰度比例 {@code ratio}（0-100）与 {@code salt}</li>
 * </ul>
 * {@code gate}（闸门档位）挂在同一 scope 顶层，不进 audience。
 */
public final class Scope {

    // ── audience 键名 ────────────────────────────────────────────────
    public static final String AUD_LOGIN = "login";   // 已登录
    public static final String AUD_VIP = "vip";      // VIP
    public static final String AUD_ANON = "anon";     // 未登录用户
    /** tag: 前缀：自定义标签。 */
    public static final String AUD_TAG_PREFIX = "tag:";

    // ── gate 档值 ────────────────────────────────────────────────────
    public static final String GATE_NONE = "none";
    public static final String GATE_LOGIN = "login";
    public static final String GATE_VIP = "vip";
    public static final String GATE_PAID = "paid";

    /** 学员维度通配键。 */
    public static final String SUBJECT_ALL = "all";

    /** {@link #grayRatio} 哨兵：未声明 */
    public static final int RATIO_ABSENT = -1;
    /** {@link #grayRatio} 哨兵：声明了但比例坏（非整数/越界） */
    public static final int RATIO_BAD = -2;

    /** region 完全没声明 scope */
    private static final Scope ABSENT =
        new Scope(false, false, "", Collections.<String>emptyList(),
            Collections.<String>emptyList(), false, "", "", "", "", RATIO_ABSENT, "", GATE_NONE);

    /** 声明了 scope 则为 true。 */
    public final boolean present;

    /** 声明了某个维度但形状坏。 */
    public final boolean damaged;
    /** 坏维度原因，多个以 "+" 连接。 */
    public final String damageReason;

    /** 人群术语集（{@code anon}/{@code login}/{@code vip}/{@code tag:*}）。空 = 不限人群。 */
    public final List<String> audience;

    /** 学员维度集。 */
    public final List<String> subjects;
    /** {@link #subjects} 含 {@link #SUBJECT_ALL}（忽略大小写）。 */
    public final boolean subjectsAll;

    /** App 版本两端，空串=未配。 */
    public final String versionMin;
    public final String versionMax;

    /** 时间窗两端，空串=未配。 */
    public final String timeStart;
    public final String timeEnd;

    /** 灰度比例：0-100，或 {@link #RATIO_ABSENT} / {@link #RATIO_BAD}。 */
    public final int grayRatio;
    /** 灰度盐。 */
    public final String graySalt;

    /** 闸门档位：none / login / vip / paid。 */
    public final String gate;

    /**
     * Lists are copied into unmodifiable lists and null strings become "" (gate becomes none), so
     * every field is non-null for the has* helpers and describe().
     */
    private Scope(boolean present,
                  boolean damaged,
                  String damageReason,
                  List<String> audience,
                  List<String> subjects,
                  boolean subjectsAll,
                  String versionMin,
                  String versionMax,
                  String timeStart,
                  String timeEnd,
                  int grayRatio,
                  String graySalt,
                  String gate) {
        this.present = present;
        this.damaged = damaged;
        this.damageReason = damageReason == null ? "" : damageReason;
        this.audience = Collections.unmodifiableList(new ArrayList<>(audience));
        this.subjects = Collections.unmodifiableList(new ArrayList<>(subjects));
        this.subjectsAll = subjectsAll;
        this.versionMin = versionMin == null ? "" : versionMin;
        this.versionMax = versionMax == null ? "" : versionMax;
        this.timeStart = timeStart == null ? "" : timeStart;
        this.timeEnd = timeEnd == null ? "" : timeEnd;
        this.grayRatio = grayRatio;
        this.graySalt = graySalt == null ? "" : graySalt;
        this.gate = gate == null ? GATE_NONE : gate;
    }

    /** 未声明 scope 的共享实例。永不 null。 */
    public static Scope absent() {
        return ABSENT;
    }

    /** 解析 scope 对象；null 返回 {@link #absent()}。形状坏的维度按空处理并记入 damageReason。 */
    public static Scope parse(JSONObject object) {
        // A null object shares the ABSENT instance with present false, whereas an empty JSON
        // object yields present true with no conditions.
        if (object == null) {
            return ABSENT;
        }
        boolean damaged = false;
        // Collects codes joined by "+". For example, an audience given as a number plus a gray
        // given as a string yield "audience_shape+gray_shape".
        String reason = "";

        List<String> audience = new ArrayList<>();
        // first treats a missing key and JSON null alike, so "audience": null leaves the dimension
        // undeclared and not damaged.
        Object rawAudience = first(object, "audience");
        if (rawAudience != null) {
            // Accepts a JSON array or a comma string. Any other type returns null and marks damage
            // while audience stays empty, which hasAudience reads as no restriction.
            List<String> parsed = listOf(rawAudience);
            if (parsed == null) {
                reason = join(reason, "audience_shape");
                damaged = true;
            } else {
                audience = parsed;
            }
        }

        List<String> subjects = new ArrayList<>();
        Object rawSubjects = first(object, "subjects");
        if (rawSubjects != null) {
            List<String> parsed = listOf(rawSubjects);
            if (parsed == null) {
                reason = join(reason, "subjects_shape");
                damaged = true;
            } else {
                subjects = parsed;
            }
        }
        boolean subjectsAll = false;
        // Runs after subjects is settled, so damaged subjects leave subjectsAll false; the match
        // ignores case, so "ALL" also counts.
        Iterator<String> it = subjects.iterator();
        while (it.hasNext()) {
            if (SUBJECT_ALL.equalsIgnoreCase(it.next())) {
                subjectsAll = true;
                break;
            }
        }

        String versionMin = "";
        String versionMax = "";
        Object rawVersion = first(object, "version");
        if (rawVersion != null) {
            // Version must be a JSON object. "version": "1.2" is damaged with "version_shape",
            // while {"min": "1.2"} sets only versionMin.
            JSONObject version = asObject(rawVersion);
            if (version == null) {
                reason = join(reason, "version_shape");
                damaged = true;
            } else {
                versionMin = str(version, "min");
                versionMax = str(version, "max");
            }
        }

        String timeStart = "";
        String timeEnd = "";
        Object rawTime = first(object, "time");
        if (rawTime != null) {
            JSONObject time = asObject(rawTime);
            if (time == null) {
                reason = join(reason, "time_shape");
                damaged = true;
            } else {
                timeStart = str(time, "start");
                timeEnd = str(time, "end");
            }
        }

        int grayRatio = RATIO_ABSENT;
        String graySalt = "";
        Object rawGray = first(object, "gray");
        if (rawGray != null) {
            JSONObject gray = asObject(rawGray);
            if (gray == null) {
                reason = join(reason, "gray_shape");
                damaged = true;
            } else {
                // A gray object without a ratio keeps RATIO_ABSENT even though gray is declared.
                Object rawRatio = first(gray, "ratio");
                if (rawRatio != null) {
                    Integer ratio = intOf(rawRatio);
                    // Examples: 30, "30" or the number 30.0 give 30, while 150, 30.5, "30.5" or
                    // "abc" give RATIO_BAD with "gray_ratio_range".
                    if (ratio != null && ratio >= 0 && ratio <= 100) {
                        grayRatio = ratio;
                    } else {
                        reason = join(reason, "gray_ratio_range");
                        grayRatio = RATIO_BAD;
                        damaged = true;
                    }
                }
                // The salt is read whether or not the ratio was valid.
                graySalt = str(gray, "salt");
            }
        }

        String gate = GATE_NONE;
        Object rawGate = first(object, "gate");
        if (rawGate != null) {
            // Any JSON type is turned into text and matched ignoring case, then stored as the
            // lowercase constant, so "VIP" becomes "vip".
            String value = String.valueOf(rawGate).trim();
            if (GATE_LOGIN.equalsIgnoreCase(value)) {
                gate = GATE_LOGIN;
            } else if (GATE_VIP.equalsIgnoreCase(value)) {
                gate = GATE_VIP;
            } else if (GATE_PAID.equalsIgnoreCase(value)) {
                gate = GATE_PAID;
            } else if (!GATE_NONE.equalsIgnoreCase(value) && !value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                reason = join(reason, "gate_unknown:" + value);
                damaged = true;
            }
        }

        return new Scope(true, damaged, reason, audience, subjects, subjectsAll,
            versionMin, versionMax, timeStart, timeEnd, grayRatio, graySalt, gate);
    }

    private static JSONObject asObject(Object o) {
        // Only an actual JSONObject counts; a string holding object text is not parsed here.
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    /** 取键值；缺失或 JSON null 返回 null。 */
    private static Object first(JSONObject object, String key) {
        // has() filters missing keys and the NULL check filters explicit JSON null, so callers see
        // null in both cases.
        if (object != null && key != null && object.has(key)) {
            Object o = object.opt(key);
            if (o != null && !JSONObject.NULL.equals(o)) {
                return o;
            }
        }
        return null;
    }

    /** 整数值；非整数、NaN、无穷或无法解析返回 null。 */
    private static Integer intOf(Object o) {
        if (o instanceof Number) {
            // Numbers are checked through their double value. NaN fails the floor comparison, and
            // infinity needs the explicit check because Math.floor returns it unchanged. The cast
            // clamps large values, so 1e12 becomes Integer.MAX_VALUE and then fails the 0–100
            // check in parse.
            double d = ((Number) o).doubleValue();
            if (d == Math.floor(d) && !Double.isNaN(d) && !Double.isInfinite(d)) {
                return (int) d;
            }
            return null;
        }
        try {
            // Text must be a plain integer: "50" works, but "50.0" returns null even though the
            // number 50.0 is accepted above.
            String s = String.valueOf(o).trim();
            if (s.isEmpty()) {
                return null;
            }
            return Integer.parseInt(s);
        } catch (Exception e) {
            return null;
        }
    }

    private static String join(String head, String tail) {
        // With an empty head the tail stands alone, so the first code has no leading "+".
        if (head != null && !head.isEmpty()) {
            return head + "+" + tail;
        }
        return tail;
    }

    /** 数组或逗号分隔串转为去空白的非空项列表；其它形状返回 null。 */
    private static List<String> listOf(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof JSONArray) {
            JSONArray array = (JSONArray) o;
            // Items of any type are stringified and trimmed, and JSON null, blanks and the text
            // "null" are dropped, so [1, " vip ", null] gives ["1", "vip"].
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                if (item != null && !JSONObject.NULL.equals(item)) {
                    String s = String.valueOf(item).trim();
                    if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) {
                        out.add(s);
                    }
                }
            }
            return out;
        }
        if (o instanceof String) {
            String s = ((String) o).trim();
            if (s.isEmpty()) {
                return out;
            }
            // Blank parts are dropped, so "login, vip,," gives ["login", "vip"]; the text "null"
            // is not filtered on this path.
            for (String part : s.split(",")) {
                String item = part.trim();
                if (!item.isEmpty()) {
                    out.add(item);
                }
            }
            return out;
        }
        // Numbers, objects and booleans end here, and parse treats the null as a shape error.
        return null;
    }

    /** 去空白的字符串值；缺失或 "null" 返回空串。 */
    private static String str(JSONObject object, String key) {
        Object o = first(object, key);
        if (o == null) {
            return "";
        }
        String s = String.valueOf(o).trim();
        // A value whose text is "null" in any case reads as unset, like a missing key.
        return "null".equalsIgnoreCase(s) ? "" : s;
    }

    /** 人群维度参与求值。 */
    public boolean hasAudience() {
        return !audience.isEmpty();
    }

    /** 非 none 的闸门档位。 */
    public boolean hasGate() {
        return !GATE_NONE.equals(gate);
    }

    /** 是否声明了任一条件维度（不含 gate）。 */
    public boolean hasAnyCondition() {
        // A RATIO_BAD gray counts as a condition because only RATIO_ABSENT is excluded; subjects
        // containing "all" do not count, and gate never does.
        return hasAudience() || hasSubjectRestriction()
            || !versionMin.isEmpty() || !versionMax.isEmpty()
            || !timeStart.isEmpty() || !timeEnd.isEmpty()
            || grayRatio != RATIO_ABSENT;
    }

    /** 学员维度是否真的参与判定（非空且不含 all 通配）。 */
    public boolean hasSubjectRestriction() {
        // Examples: ["all", "s1"] gives false, [] gives false and ["s1"] gives true.
        return !subjectsAll && !subjects.isEmpty();
    }

    /** 文本摘要，亦作为 {@link ScopeCache} 的键片段。 */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("present=").append(present);
        if (damaged) sb.append(" damaged=").append(damageReason);
        sb.append(" audience=").append(audience.isEmpty() ? "-" : audience.toString());
        // When subjectsAll is set the list is not printed, so ["all"] and ["all", "s1"] give the
        // same text and the same cache key part.
        sb.append(" subjects=").append(subjects.isEmpty() ? "-" : (subjectsAll ? "all" : subjects.toString()));
        sb.append(" version=").append(versionMin.isEmpty() && versionMax.isEmpty()
            ? "-" : versionMin + "~" + versionMax);
        sb.append(" time=").append(timeStart.isEmpty() && timeEnd.isEmpty()
            ? "-" : timeStart + "~" + timeEnd);
        sb.append(" gray=").append(grayRatio == RATIO_ABSENT ? "-"
            : (grayRatio == RATIO_BAD ? "bad" : String.valueOf(grayRatio)));
        // The salt is printed only when non-empty.
        if (!graySalt.isEmpty()) sb.append(" salt=").append(graySalt);
        sb.append(" gate=").append(gate);
        return sb.toString();
    }
}
