/*
 * Holds runtime overrides for color tokens, type sizes, four state texts, font roles and font
 * weights, which static getters return or report as null on a miss. applyFrom merges a remote JSON
 * package into copies of the current tables, derives missing type sizes from their base size, then
 * publishes every table, bumps the generation counter and writes all five tables to
 * SharedPreferences. restore fills the tables from those stored strings once per process, and
 * reloadFromSp refreshes only tokens and sizes. Per-user flags in the same preferences file block
 * remote tokens or sizes and empty their in-memory tables.
 */
package cn.pribetra.app.container;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.pribetra.app.theme.ThemeTokens;
import cn.pribetra.app.uilts.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * RuntimePackaging —— 运行时覆盖包：色彩 token、字号、4 态配文、字体角色与字重。
 *
 * 覆盖表保存在进程内存（volatile 引用整体替换），并以 JSON 字符串持久化到 SharedPreferences，
 * 冷启后经 {@link #restore} 回填。未命中的键 getter 返 null，调用方走默认值。
 */
public final class RuntimePackaging {

    private static final String TAG = "RuntimePackaging";

    private static final String SP_NAME = "runtime_packaging";
    private static final String KEY_TOKEN = "token_json";
    private static final String KEY_TYPO = "typo_json";
    private static final String KEY_STATES = "states_json";
    private static final String KEY_FONT = "font_json";
    private static final String KEY_WEIGHT = "weight_json";

    /** 字号覆盖允许的取值范围（sp）。 */
    public static final float MAX_SP = 48.0F;
    /**
     * Sizes outside [MIN_SP, MAX_SP] are rejected when read from a package or from storage, and
     * computed derived sizes are clamped into this range.
     */
    public static final float MIN_SP = 8.0F;

    public static final String[] TOKEN_NAMES = ThemeTokens.COLOR_TOKEN_NAMES;
    public static final String[] TYPO_NAMES = ThemeTokens.TYPE_SCALE_NAMES;

    /** 运营配文 4 态 key。 */
    public static final String[] STATE_NAMES = {"loading", "empty", "error", "success"};

    public static final String[] FONT_NAMES = ThemeTokens.TYPE_ROLE_NAMES;
    public static final String[] WEIGHT_NAMES = ThemeTokens.WEIGHT_NAMES;

    /** 运营配文最大长度，超长视为非法。 */
    private static final int STATE_TEXT_MAX = 60;

    // 内存态：仅覆盖表（未命中 → getter 返 null 调用方回默认）。
    private static volatile Map<String, Integer> sTokens;
    /**
     * Each table is replaced as a whole and never edited after being published, so a getter that
     * copies the reference into a local sees one consistent map. Null means the table is not
     * loaded or has been cleared.
     */
    private static volatile Map<String, Float> sTypo;
    private static volatile Map<String, String> sStates;
    private static volatile Map<String, String> sFont;
    /** 字重覆盖：key 与 typography 块同名，值为已校验的字重名。 */
    private static volatile Map<String, String> sWeight;

    /** 最近一次 {@link #applyFrom} 是否因值缺失/非法移除了已有覆盖。 */
    private static volatile boolean sRevertPending;

    /** 变更代：每次生效覆盖表被改写时自增，调用方据此判断是否需要刷新。 */
    private static volatile int sGeneration = 1;

    private RuntimePackaging() {}

    /** 取当前变更代。 */
    public static int generation() {
        return sGeneration;
    }

    /**
     * 应用远端下发的覆盖包：在上次覆盖表基础上按键覆盖；值合法则写入，非法/缺失则移除该键覆盖。
     * 本次未提及任何已知键时保持现状。
     */
    public static void applyFrom(Context ctx, JSONObject pkg) {
        // Both arguments are required, because the Context is needed for the user flags and for
        // persisting.
        if (ctx == null || pkg == null) return;
        // 本轮是否移除了任一已有覆盖
        boolean reverted = false;
        // 本轮是否出现任一已知键
        boolean touched = false;
        // token：用户手动设置过色板时不接受远端 token。
        Map<String, Integer> tk = new HashMap<>(sTokens == null ? Collections.<String, Integer>emptyMap() : sTokens);
        // tk is a copy of the published tokens, so the loop edits it without readers seeing a
        // half-applied package. The other four tables follow the same pattern.
        JSONObject token = pkg.optJSONObject("token");
        if (token != null && !isUserSetToken(ctx)) {
            java.util.Iterator<String> it = token.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (!isKnownToken(k)) continue; // 未知键静默丢弃
                // An unparseable color removes any earlier override for that key instead of
                // keeping it, and reverted is set only if an entry actually existed.
                Integer argb = ThemeTokens.parseHexColor(token.optString(k, null));
                if (argb != null) {
                    tk.put(k, argb);
                } else {
                    if (tk.remove(k) != null) reverted = true;
                }
                // touched is set for every known key, valid or not, so a package holding only
                // invalid values still publishes, persists and bumps the generation.
                touched = true;
            }
        }

        // typography：用户手动设置过字号时不接受远端字号。
        Map<String, Float> ty = new HashMap<>(sTypo == null ? Collections.<String, Float>emptyMap() : sTypo);
        JSONObject typo = pkg.optJSONObject("typography");
        // 本轮下发过的字号键，派生档计算时不覆盖这些键。
        java.util.Set<String> typoRevertedKeys = new java.util.HashSet<>();
        if (typo != null && !isUserSetTypo(ctx)) {
            java.util.Iterator<String> it = typo.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (!isKnownTypo(k)) continue;
                // A key is recorded before its value is checked, so a derived size that is sent
                // with an invalid value stays removed instead of being recomputed by
                // expandDerived. For example, 15.5 passes the check below, while 50 or a
                // non-number (read as NaN) fails it.
                typoRevertedKeys.add(k);
                double v = typo.optDouble(k, Double.NaN);
                if (!Double.isNaN(v) && v >= MIN_SP && v <= MAX_SP) {
                    // A valid base drops its unsent derived sizes so they are recomputed from the
                    // new base. For example, body 16 with body_s not sent gives body_s = 12 × 16 /
                    // 13 ≈ 14.77.
                    dropDerived(ty, k, typo);
                    ty.put(k, (float) v);
                } else {
                    // An invalid base removes its unsent derived sizes and then itself, so none of
                    // them is recomputed and callers fall back to their defaults.
                    if (dropDerived(ty, k, typo)) reverted = true;
                    if (ty.remove(k) != null) reverted = true;
                }
                touched = true;
            }
        }

        // states：按 key 覆盖运营配文。
        Map<String, String> st = new HashMap<>(sStates == null ? Collections.<String, String>emptyMap() : sStates);
        JSONObject states = pkg.optJSONObject("states");
        if (states != null) {
            java.util.Iterator<String> it = states.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (!isKnownState(k)) continue;
                // An explicit JSON null counts as a removal and is checked before any string is
                // read.
                String v = states.isNull(k) ? null : states.optString(k, null);
                if (v == null) {
                    if (st.remove(k) != null) reverted = true;
                    touched = true;
                    continue;
                }
                v = v.trim();
                // The text is trimmed first; an empty text, or one longer than STATE_TEXT_MAX (60)
                // characters, removes the override.
                if (v.isEmpty() || v.length() > STATE_TEXT_MAX) {
                    if (st.remove(k) != null) reverted = true;
                } else {
                    st.put(k, v);
                }
                touched = true;
            }
        }

        // font：角色 → 字体名；顶层无 font 块时回落 component.font。
        Map<String, String> fn = new HashMap<>(sFont == null ? Collections.<String, String>emptyMap() : sFont);
        JSONObject font = pkg.optJSONObject("font");
        // The component.font block is used only when the package has no top-level font object.
        if (font == null) {
            JSONObject component = pkg.optJSONObject("component");
            if (component != null) font = component.optJSONObject("font");
        }
        if (font != null) {
            java.util.Iterator<String> it = font.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (!isKnownFont(k)) continue;
                String name = font.optString(k, null);
                // An absent or invalid font name removes the role override, and a valid name is
                // stored trimmed.
                if (name == null || !ThemeTokens.isValidName(name)) {
                    if (fn.remove(k) != null) reverted = true;
                } else {
                    fn.put(k, name.trim());
                }
                touched = true;
            }
        }

        // weight：取自 typography 块内的字重键。
        Map<String, String> wt = new HashMap<>(sWeight == null ? Collections.<String, String>emptyMap() : sWeight);
        // Weight keys are read from the same typography block. This loop checks only whether that
        // block was sent, not isUserSetTypo.
        if (typo != null) {
            java.util.Iterator<String> it = typo.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (!isKnownWeight(k)) continue;
                // A weight that parseFontWeight cannot resolve removes that key's weight override.
                String wname = ThemeTokens.parseFontWeight(typo.optString(k, null));
                if (wname != null) {
                    wt.put(k, wname);
                } else {
                    if (wt.remove(k) != null) reverted = true;
                }
                touched = true;
            }
        }

        String msg;
        // When no known key appears, nothing is published, persisted or flagged, and the
        // generation stays the same.
        if (!touched) {
            msg = "本次下发未提及任何已知 token/typography 字段，保持现状";
        } else {
            sTokens = tk;
            // Derivation runs on the merged map. A base kept from an earlier round only fills
            // derived sizes that are absent from the map.
            sTypo = expandDerived(ty, typoRevertedKeys);
            sStates = st;
            sFont = fn;
            sWeight = wt;
            // sRevertPending is assigned this round's value rather than combined with the previous
            // one, and only on a touched round.
            sRevertPending = reverted;
            sGeneration++;
            // sTypo is passed instead of ty, so computed derived sizes are stored as well and come
            // back from storage as ordinary stored sizes.
            persist(ctx, tk, sTypo, st, fn, wt);
            // The remote flag is set after every touched round, including one that only removed
            // overrides.
            markRemoteSet(ctx);
            msg = "运行时包装已生效：token=" + tk.size() + " 项 typography=" + sTypo.size()
                    + " 档 states=" + st.size() + " 条 font=" + fn.size() + " 族 weight=" + wt.size() + " 档";
        }
        Log.i(TAG, msg);
    }

    /** 清空全部覆盖（内存 + SP）。 */
    public static void clear(Context ctx) {
        // Nulling sTokens also re-arms restore, which would then read the emptied preferences.
        sTokens = null;
        sTypo = null;
        sStates = null;
        sFont = null;
        sWeight = null;
        sRevertPending = false;
        sGeneration++;
        try {
            // Clearing the whole preferences file also removes both user flags and the remote
            // flag.
            ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /** typography 覆盖命中？未命中返 null。 */
    public static Float sp(String key) {
        Map<String, Float> t = sTypo;
        return t == null ? null : t.get(key);
    }

    /** 取生效字号覆盖表（只读）。 */
    public static Map<String, Float> typography() {
        Map<String, Float> t = sTypo;
        return t == null ? java.util.Collections.<String, Float>emptyMap()
                : java.util.Collections.unmodifiableMap(t);
    }

    /**
     * Set by applyFrom when a touched round removed an existing override, and it stays set until
     * clearRevertPending or clear is called.
     */
    public static boolean isRevertPending() {
        return sRevertPending;
    }

    public static void clearRevertPending() {
        sRevertPending = false;
    }

    /** 4 态运营配文覆盖；未命中或值为内部样式码时返 null。 */
    public static String stateText(String stateName) {
        Map<String, String> states = sStates;
        if (states == null) return null;
        String t = states.get(stateName);
        // Style codes are matched after trimming and ignoring case, so a stored "Spinner" returns
        // null just like a miss.
        return isStyleCode(t) ? null : t;
    }

    /** 内部样式码：这些值不作为文案使用。 */
    private static final String[] STYLE_CODES = {
            "skeleton", "spinner", "none", "text_guide", "plain", "hidden", "toast_retry", "inline_retry",
            "feedback",
            "toast"
    };

    private static boolean isStyleCode(String v) {
        if (v == null) return false;
        String t = v.trim();
        for (String s : STYLE_CODES) {
            if (s.equalsIgnoreCase(t)) return true;
        }
        return false;
    }

    /** 生效字体名；未命中返 null。 */
    public static String font(String roleKey) {
        Map<String, String> f = sFont;
        return f == null ? null : f.get(roleKey);
    }

    /** 取生效字体覆盖表（只读）。 */
    public static Map<String, String> fonts() {
        Map<String, String> f = sFont;
        return f == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(f);
    }

    /** 取生效字重覆盖；未命中返 null。 */
    public static String weight(String key) {
        Map<String, String> w = sWeight;
        return w == null ? null : w.get(key);
    }

    /** 取字重覆盖表（只读）。 */
    public static Map<String, String> weights() {
        Map<String, String> w = sWeight;
        return w == null ? java.util.Collections.<String, String>emptyMap() : java.util.Collections.unmodifiableMap(w);
    }

    /** 取色彩 token 覆盖值；未命中返 null。 */
    public static Integer token(String key) {
        Map<String, Integer> t = sTokens;
        return t == null ? null : t.get(key);
    }

    /** 取色板覆盖表（只读）。 */
    public static Map<String, Integer> tokens() {
        Map<String, Integer> t = sTokens;
        return t == null ? java.util.Collections.<String, Integer>emptyMap() : java.util.Collections.unmodifiableMap(t);
    }

    /** 生效字号覆盖条数（0 = 无覆盖）。 */
    public static int typographyCount() {
        Map<String, Float> t = sTypo;
        return t == null ? 0 : t.size();
    }

    // ---------- 已知键白名单 ----------

    public static boolean isKnownToken(String key) {
        return ThemeTokens.isColorToken(key);
    }

    public static boolean isKnownTypo(String key) {
        return ThemeTokens.isTypeScale(key);
    }

    public static boolean isKnownWeight(String key) {
        return ThemeTokens.isWeightToken(key);
    }

    public static boolean isKnownState(String key) {
        // The match against the four state names is exact and case-sensitive, and null is never a
        // known state.
        if (key == null) return false;
        for (String s : STATE_NAMES) if (s.equals(key)) return true;
        return false;
    }

    public static boolean isKnownFont(String key) {
        return ThemeTokens.isTypeRole(key);
    }

    // ---------- 持久化（JSON 字符串 → SP）----------

    /** 落盘五类覆盖（每次全量写当前表）。 */
    private static void persist(Context ctx, Map<String, Integer> tk, Map<String, Float> ty,
                                Map<String, String> st, Map<String, String> fn, Map<String, String> wt) {
        // Colors are written as eight-digit ARGB hex, so 0xFF112233 becomes "#FF112233", which
        // parseIntMap later hands back to parseHexColor.
        try {
            JSONObject tokenJ = new JSONObject();
            for (Map.Entry<String, Integer> e : tk.entrySet()) {
                tokenJ.put(e.getKey(), String.format("#%08X", e.getValue()));
            }
            JSONObject typoJ = new JSONObject();
            for (Map.Entry<String, Float> e : ty.entrySet()) typoJ.put(e.getKey(), e.getValue());
            JSONObject stateJ = new JSONObject();
            for (Map.Entry<String, String> e : st.entrySet()) stateJ.put(e.getKey(), e.getValue());
            JSONObject fontJ = new JSONObject();
            for (Map.Entry<String, String> e : fn.entrySet()) fontJ.put(e.getKey(), e.getValue());
            JSONObject weightJ = new JSONObject();
            for (Map.Entry<String, String> e : wt.entrySet()) weightJ.put(e.getKey(), e.getValue());
            // One editor writes all five strings, so keys missing from the tables also vanish from
            // storage. A failure here is only logged, and the memory tables stay as already
            // published.
            ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_TOKEN, tokenJ.toString())
                    .putString(KEY_TYPO, typoJ.toString())
                    .putString(KEY_STATES, stateJ.toString())
                    .putString(KEY_FONT, fontJ.toString())
                    .putString(KEY_WEIGHT, weightJ.toString())
                    .apply();
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /** 从 SP 重读 token 与 typography 覆盖（用户手动设置过的类别置空）。 */
    public static void reloadFromSp(Context ctx) {
        if (ctx == null) {
            return;
        }
        try {
            SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            // A set user flag yields an empty table instead of the stored one. The stored JSON is
            // left untouched for a later clearUserSet.
            sTokens = isUserSetToken(ctx) ? new HashMap<String, Integer>() : parseIntMap(sp.getString(KEY_TOKEN, null));
            sTypo = isUserSetTypo(ctx) ? new HashMap<String, Float>() : parseFloatMap(sp.getString(KEY_TYPO, null));
            // States, fonts and weights are not reread here and keep their current memory values.
            sGeneration++;
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /** 冷启回填：仅在尚未装载时自 SP 读取全部覆盖。 */
    public static void restore(Context ctx) {
        if (ctx == null) return;
        // After any load, any touched applyFrom, reloadFromSp or markUserSet, sTokens is non-null
        // and this method returns at once. Unlike the other loaders, it does not bump the
        // generation.
        if (sTokens != null) return; // 已装载
        try {
            SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            sTokens = isUserSetToken(ctx) ? new HashMap<String, Integer>() : parseIntMap(sp.getString(KEY_TOKEN, null));
            sTypo = isUserSetTypo(ctx) ? new HashMap<String, Float>() : parseFloatMap(sp.getString(KEY_TYPO, null));
            sStates = parseStateMap(sp.getString(KEY_STATES, null));
            sFont = parseFontMap(sp.getString(KEY_FONT, null));
            sWeight = parseWeightMap(sp.getString(KEY_WEIGHT, null));
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    // ---------- 用户手动设置标志 ----------

    private static final String KEY_USER_SET = "runtime_packaging_user_set";
    private static final String KEY_USER_SET_TYPO = "runtime_packaging_user_set_typo";
    /** 远端覆盖包是否已成功应用过。 */
    private static final String KEY_REMOTE_SET = "runtime_packaging_remote_set";

    /**
     * True when either the token flag or the size flag is set.
     */
    public static boolean isUserSet(Context ctx) {
        return isUserSetToken(ctx) || isUserSetTypo(ctx);
    }

    /** 用户手动设置过色板时，远端 token 不再生效。 */
    public static boolean isUserSetToken(Context ctx) {
        if (ctx == null) return false;
        try {
            // Any failure while reading the flag counts as not set, so remote tokens are then
            // accepted.
            return ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(KEY_USER_SET, false);
        } catch (Exception e) {
            return false;
        }
    }

    /** 用户手动设置过字号时，远端 typography 不再生效。 */
    public static boolean isUserSetTypo(Context ctx) {
        if (ctx == null) return false;
        try {
            return ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(KEY_USER_SET_TYPO, false);
        } catch (Exception e) {
            return false;
        }
    }

    /** 标记用户手动设置色板，并清空内存中的 token 覆盖。 */
    public static void markUserSet(Context ctx) {
        if (ctx == null) return;
        try {
            ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_USER_SET, true)
                    .apply();
            // Only memory is emptied. The stored token JSON remains, so clearUserSet brings those
            // colors back through reloadFromSp.
            sTokens = new HashMap<String, Integer>();
            sGeneration++;
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /** 标记用户手动设置字号，并清空内存中的字号覆盖。 */
    public static void markUserSetTypo(Context ctx) {
        if (ctx == null) return;
        try {
            ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_USER_SET_TYPO, true)
                    .apply();
            // As with tokens, the stored size JSON survives and returns after clearUserSet.
            sTypo = new HashMap<String, Float>();
            sGeneration++;
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /** 清除两个用户手动标志并从 SP 重读覆盖。 */
    public static void clearUserSet(Context ctx) {
        if (ctx == null) return;
        try {
            ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                    .remove(KEY_USER_SET)
                    .remove(KEY_USER_SET_TYPO)
                    .apply();
            // apply updates the in-memory preferences before the disk write, so this reload
            // already sees both flags as removed.
            reloadFromSp(ctx);
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    // ---------- 远端覆写标志 ----------

    /** 远端覆盖包是否已成功应用过（由 {@link #applyFrom} 写入）。 */
    public static boolean isRemoteSet(Context ctx) {
        if (ctx == null) return false;
        try {
            return ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(KEY_REMOTE_SET, false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * applyFrom calls this only after its own null check, so ctx is non-null here.
     */
    private static void markRemoteSet(Context ctx) {
        try {
            ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_REMOTE_SET, true)
                    .apply();
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    // ---------- 解析 / 校验 ----------

    /** 出厂字号（sp），派生档按其与基准档的比例换算。 */
    private static final Map<String, Float> FACTORY_SP = buildFactorySp();

    /**
     * These sizes (in sp) serve only as ratio anchors: a derived size scales by its factory value
     * divided by the factory value of its base.
     */
    private static Map<String, Float> buildFactorySp() {
        Map<String, Float> m = new HashMap<>();
        m.put("display", 22f);
        m.put("display_s", 20f);
        m.put("display_m", 24f);
        m.put("display_l", 28f);
        m.put("screen", 17f);
        m.put("screen_s", 19f);
        m.put("screen_m", 20.5f);
        m.put("screen_l", 21.5f);
        m.put("module", 15f);
        m.put("module_s", 13.5f);
        m.put("module_m", 16f);
        m.put("body", 13f);
        m.put("body_s", 12f);
        m.put("body_l", 14f);
        m.put("body_xl", 14.5f);
        m.put("aux", 11.5f);
        m.put("label", 11f);
        return Collections.unmodifiableMap(m);
    }

    /** 派生档 → 基准档。 */
    private static final Map<String, String> DERIVE_BASE = buildDeriveBase();

    /**
     * Only these eleven keys are ever computed. aux and label have no base here, so they are never
     * derived.
     */
    private static Map<String, String> buildDeriveBase() {
        Map<String, String> m = new HashMap<>();
        m.put("display_s", "display"); m.put("display_m", "display"); m.put("display_l", "display");
        m.put("screen_s", "screen"); m.put("screen_m", "screen"); m.put("screen_l", "screen");
        m.put("module_s", "module"); m.put("module_m", "module");
        m.put("body_s", "body"); m.put("body_l", "body"); m.put("body_xl", "body");
        return Collections.unmodifiableMap(m);
    }

    /**
     * 按基准档覆盖值推算派生档：派生值 = 出厂派生值 × (基准覆盖值 / 出厂基准值)，钳到 [MIN_SP, MAX_SP]。
     * 本轮已下发的键不做推算。
     */
    private static Map<String, Float> expandDerived(Map<String, Float> ty, Set<String> given) {
        // Null or empty input is returned as is, so a null table stays null and the same instance
        // comes back.
        if (ty == null || ty.isEmpty()) return ty;
        Map<String, Float> out = new HashMap<>(ty);
        for (Map.Entry<String, String> en : DERIVE_BASE.entrySet()) {
            String key = en.getKey();
            String base = en.getValue();
            // A key sent this round is left alone even when it was removed as invalid.
            if (given != null && given.contains(key)) continue;
            // An existing derived size wins over computation, so a base kept from an earlier round
            // only fills derived sizes that are missing.
            if (out.containsKey(key)) continue;
            Float bv = out.get(base);
            Float fk = FACTORY_SP.get(key), fb = FACTORY_SP.get(base);
            // A missing base override means no derived value is produced, and the fb guard
            // prevents division by zero.
            if (bv == null || fk == null || fb == null || fb <= 0f) continue;
            // For example, display 48 gives display_l = 28 × 48 / 22 ≈ 61.1, which is clamped to
            // 48, while display 10 gives display_s = 20 × 10 / 22 ≈ 9.1, which is kept.
            float nv = fk * (bv / fb);
            if (nv < MIN_SP) nv = MIN_SP;
            if (nv > MAX_SP) nv = MAX_SP;
            out.put(key, nv);
        }
        return out;
    }

    /** 移除基准档 base 的派生档覆盖（本轮下发的键除外）；有移除返 true。 */
    private static boolean dropDerived(Map<String, Float> ty, String base, JSONObject sent) {
        boolean removed = false;
        for (Map.Entry<String, String> en : DERIVE_BASE.entrySet()) {
            // Derived keys present in the sent block, valid or not, are skipped here because the
            // loop in applyFrom handles each of them on its own turn.
            if (!en.getValue().equals(base) || sent.has(en.getKey())) continue;
            if (ty.remove(en.getKey()) != null) removed = true;
        }
        return removed;
    }

    private static Map<String, Integer> parseIntMap(String json) {
        Map<String, Integer> m = new HashMap<>();
        if (json == null) return m;
        try {
            JSONObject o = new JSONObject(json);
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                // Unknown keys and unparseable stored colors are dropped one at a time, and JSON
                // that cannot be parsed yields an empty map.
                if (!isKnownToken(k)) continue;
                Integer argb = ThemeTokens.parseHexColor(o.optString(k));
                if (argb != null) m.put(k, argb);
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
        return m;
    }

    private static Map<String, Float> parseFloatMap(String json) {
        Map<String, Float> m = new HashMap<>();
        if (json == null) return m;
        try {
            JSONObject o = new JSONObject(json);
            // Only whitelisted size names are read, and stored values outside the sp range are
            // dropped before derivation.
            for (String k : TYPO_NAMES) {
                double v = o.optDouble(k, Double.NaN);
                if (!Double.isNaN(v) && v >= MIN_SP && v <= MAX_SP) m.put(k, (float) v);
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
        // The result is expanded with no given keys. Stored derived sizes are kept; only missing
        // ones are computed from their stored base size.
        return expandDerived(m, null);
    }

    private static Map<String, String> parseStateMap(String json) {
        Map<String, String> m = new HashMap<>();
        if (json == null) return m;
        try {
            JSONObject o = new JSONObject(json);
            for (String k : STATE_NAMES) {
                String v = o.optString(k, null);
                if (v != null) {
                    String t = v.trim();
                    // Stored state texts go through the same trim and 60-character rule that
                    // applyFrom uses.
                    if (!t.isEmpty() && t.length() <= STATE_TEXT_MAX) m.put(k, t);
                }
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
        return m;
    }

    private static Map<String, String> parseFontMap(String json) {
        Map<String, String> m = new HashMap<>();
        if (json == null) return m;
        try {
            JSONObject o = new JSONObject(json);
            for (String k : FONT_NAMES) {
                String name = o.optString(k, null);
                // Font names get the same validity check and trimming as in applyFrom.
                if (name != null && ThemeTokens.isValidName(name)) m.put(k, name.trim());
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
        return m;
    }

    private static Map<String, String> parseWeightMap(String json) {
        Map<String, String> m = new HashMap<>();
        if (json == null) return m;
        try {
            JSONObject o = new JSONObject(json);
            for (String k : WEIGHT_NAMES) {
                // Stored weights are re-resolved through parseFontWeight, and any that fail are
                // dropped.
                String wname = ThemeTokens.parseFontWeight(o.optString(k, null));
                if (wname != null) m.put(k, wname);
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
        return m;
    }
}
