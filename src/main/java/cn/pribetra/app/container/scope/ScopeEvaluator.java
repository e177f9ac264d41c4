/*
 * Decides whether an entry is visible by checking a parsed scope against a collected device
 * context. evaluate first falls back to the caller's default when the scope is missing, damaged or
 * has no conditions, or when the context is null. Otherwise it runs the dimension checks
 * (audience, subjects, version range, time window, gray rollout). Each check returns a Dim code,
 * and evaluate folds them into one ScopeDecision by priority: a clear miss beats a needed subject
 * choice, which beats an undecidable dimension, which beats a pass. The gate is computed alongside
 * but never changes visibility, and the class holds no mutable state.
 */
package cn.pribetra.app.container.scope;

import cn.pribetra.app.container.switches.FeatureSwitch;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * scope 的判定核心：决定一个入口在当前上下文下看不看得见。
 *
 * <pre>
 *   audience     人群：任一项命中即过
 *   subjects     科目：all=不限；配了数组 → 本机已选科目和它有交集才过
 *   versionRange App 版本区间
 *   timeWindow   生效时间窗
 *   grayRatio    灰度放量比例（按设备种子分桶）
 * </pre>
 *
 * 任一维度明确不过 → 不可见；要选科目 → 不可见并标记 needSubjectChoice；
 * 有维度判不了 → visible 退到调用方传的默认值，unknown=true。
 * gate 不参与可见性，只随结果报告是否满足。
 */
public final class ScopeEvaluator {

    private ScopeEvaluator() {}

    // ─── 总判定 ─────────────────────────────────────────────────

    /** 默认回退值：调用方传“判不出时该退回什么” */
    public static final boolean DEFAULT_ON = true;
    public static final boolean DEFAULT_OFF = false;

    // 单维判定结果码
    private static final int PASS = 0;
    private static final int MISS = 1;
    private static final int UNKNOWN = 2;
    private static final int NEED_SUBJECT = 3;

    /** 判不出时按 {@link #DEFAULT_ON} 回退 */
    public static ScopeDecision evaluate(Scope scope, ScopeContext ctx) {
        // Callers who want an undecidable scope to stay hidden must use the three-argument
        // overload with DEFAULT_OFF.
        return evaluate(scope, ctx, DEFAULT_ON);
    }

    /**
     * 判定一个 scope 在当前上下文下可不可见。
     *
     * @param scope              解析好的 scope，可以为 null
     * @param ctx                采集好的上下文；为 null 时整体按默认值
     * @param defaultWhenUnknown scope 缺失 / 损坏 / 为空 / 某维判不了时的可见性
     */
    public static ScopeDecision evaluate(Scope scope, ScopeContext ctx, boolean defaultWhenUnknown) {
        // 根本没写 scope → 原样走调用方默认，不改变现有行为
        if (scope == null || !scope.present) {
            // The gate is reported as none and unlocked here, which matches what gateSatisfied
            // returns for a null gate, since an absent scope has no gate to read.
            return new ScopeDecision(defaultWhenUnknown, false, "none", true, false,
                    "scope_absent", "没配 scope（老配置）→ 按调用方默认值 " + defaultWhenUnknown + "，不改变现有行为");
        }

        String gate = scope.gate;
        // The gate is computed before the damage and context checks so every later result reports
        // it, including the fallback ones; with a null ctx, any gate other than none or null comes
        // out locked.
        boolean gateUnlocked = gateSatisfied(gate, ctx);
        // scope 自己结构坏 → 本次判定不产生效果，取调用方默认
        if (scope.damaged) {
            return new ScopeDecision(defaultWhenUnknown, true, gate, gateUnlocked, false,
                    "scope_damaged", "scope 结构损坏（" + scope.damageReason
                            + "）→ 本次判定不产生效果，按默认值 " + defaultWhenUnknown + "；下发方应原样修数据（不补默认值）");
        }
        // 没上下文 → 整体按默认
        if (ctx == null) {
            return new ScopeDecision(defaultWhenUnknown, true, gate, gateUnlocked, false,
                    "no_ctx", "没取到本机上下文 → 本次判定不产生效果，按默认值 " + defaultWhenUnknown);
        }
        // 一个可见性条件都没写 → 没任何限制可判，按默认
        if (!scope.hasAnyCondition()) {
            // This falls back to the default like the damaged and no-context cases, but it is not
            // flagged as undecided, because the scope was read fine and simply restricts nothing.
            return new ScopeDecision(defaultWhenUnknown, false, gate, gateUnlocked, false,
                    "scope_empty", "scope 里一个可见性条件都没配 → 按默认值 " + defaultWhenUnknown
                            + "（已有功能默认可见；新功能应该由中台显式写 off + 灰度）");
        }

        // 逐维过：记下第一个明确不过、第一个要选科目、第一个判不了的维度
        String missDim = null, missDetail = null;
        String needDim = null, needDetail = null;
        String unkDim = null, unkDetail = null;

        // Only the first result of each kind is kept, so the order of the checks below decides
        // which reason is reported; the audience check always runs first.
        Dim audience = audience(scope.audience, ctx);
        if (audience.code == MISS) { missDim = "audience_miss"; missDetail = audience.detail; }
        else if (audience.code == NEED_SUBJECT) { needDim = "audience_need"; needDetail = audience.detail; }
        else if (audience.code == UNKNOWN) { unkDim = "audience_unknown_tag"; unkDetail = audience.detail; }

        // After a miss is recorded, later dimensions cannot change visibility, so they are
        // skipped; an undecidable audience does not stop them, e.g. an unknown audience plus a
        // version below the minimum ends as version_out and hidden.
        if (missDim == null) {
            Dim subj = subjects(scope, ctx);
            if (subj.code == MISS) { missDim = "subject_miss"; missDetail = subj.detail; }
            else if (subj.code == NEED_SUBJECT && needDim == null) { needDim = "subject_unchosen"; needDetail = subj.detail; }
            else if (subj.code == UNKNOWN && unkDim == null) { unkDim = "subject_stale"; unkDetail = subj.detail; }
        }

        if (missDim == null) {
            Dim ver = version(scope, ctx);
            if (ver.code == MISS) { missDim = "version_out"; missDetail = ver.detail; }
            else if (ver.code == UNKNOWN && unkDim == null) { unkDim = "version_unknown"; unkDetail = ver.detail; }
        }

        // Unlike its neighbours, the time check is not skipped after an earlier miss; its own miss
        // is recorded only when none exists yet, so the first failing dimension stays the reported
        // one.
        Dim time = time(scope, ctx);
        if (time.code == MISS && missDim == null) { missDim = "time_out"; missDetail = time.detail; }
        else if (time.code == UNKNOWN && unkDim == null) { unkDim = "time_bad"; unkDetail = time.detail; }

        if (missDim == null) {
            Dim gray = gray(scope, ctx);
            if (gray.code == MISS) { missDim = "gray_miss"; missDetail = gray.detail; }
            else if (gray.code == UNKNOWN && unkDim == null) { unkDim = "gray_unknown"; unkDetail = gray.detail; }
        }

        // Priority is miss, then subject choice, then undecidable, then pass, so a scope that both
        // misses on version and needs a subject reports version_out with needSubjectChoice false.
        if (missDim != null) {
            return new ScopeDecision(false, false, gate, gateUnlocked, false, missDim, missDetail);
        }
        if (needDim != null) {
            return new ScopeDecision(false, false, gate, gateUnlocked, true, needDim, needDetail);
        }
        if (unkDim != null) {
            // 有维度判不了 → 可见性退到调用方默认
            return new ScopeDecision(defaultWhenUnknown, true, gate, gateUnlocked, false,
                    unkDim, unkDetail + " → 按默认值 " + defaultWhenUnknown);
        }
        // Reached only when no dimension missed, needed a subject or was undecidable; the detail
        // carries the scope's own description.
        return new ScopeDecision(true, false, gate, gateUnlocked, false, "ok", "命中：" + scope.describe());
    }

    /** 走 {@link ScopeCache} 的判定入口 */
    public static ScopeDecision evaluateCached(
            Scope scope, ScopeContext ctx, boolean defaultWhenUnknown) {
        // Same inputs and fallback as evaluate, but the result comes through ScopeCache.
        return ScopeCache.evaluate(scope, ctx, defaultWhenUnknown);
    }

    /**
     * 门槛是否满足：none / 没配 → true；没上下文 → false；
     * login / vip 按 ctx 真值；paid 付费或 VIP 都算；其余取值 → true。
     */
    public static boolean gateSatisfied(String gate, ScopeContext ctx) {
        // Example: gate paid with vip true and paid false yields true, and a gate value not listed
        // here also yields true, so an unrecognised gate never locks.
        if (gate == null || "none".equals(gate)) return true;
        if (ctx == null) return false;
        if ("login".equals(gate)) return ctx.login;
        if ("vip".equals(gate)) return ctx.vip;
        if ("paid".equals(gate)) return ctx.paid || ctx.vip;
        return true;
    }

    // ─── audience：人群 ─────────────────────────────────────────

    /**
     * 人群：任一项命中即过。项取值：anon / login / vip / tag:&lt;标签码&gt;。
     * 不认识的取值和判不了的标签记为判不了；都不命中且没有判不了的项 → 不过。
     */
    private static Dim audience(List<String> audience, ScopeContext ctx) {
        // An absent or empty list places no audience restriction; ctx is non-null here because
        // evaluate returns before any dimension when it is null.
        if (audience == null || audience.isEmpty()) {
            return new Dim(PASS, "没配人群 = 不限人群");
        }
        // known means some item matched and unknown means some item could not be judged; a match
        // anywhere wins, e.g. [login, tag:x] passes for a logged-in user even if x is undecidable,
        // while [vip, tag:x] for a non-VIP with x undecidable gives UNKNOWN.
        boolean known = false, unknown = false;
        StringBuilder unknownItems = new StringBuilder();  // 汇总"判不了的项"供 detail 引用
        for (String raw : audience) {
            // Null and blank items are skipped, so a list holding only blanks matches nothing and
            // ends as MISS rather than PASS.
            String a = raw == null ? "" : raw.trim();
            if (a.isEmpty()) continue;
            // Keywords and the tag: prefix are matched case-insensitively after trimming.
            if ("anon".equalsIgnoreCase(a)) {
                if (!ctx.login) known = true;
            } else if ("login".equalsIgnoreCase(a)) {
                if (ctx.login) known = true;
            } else if ("vip".equalsIgnoreCase(a)) {
                if (ctx.vip) known = true;
            } else if (a.regionMatches(true, 0, "tag:", 0, 4)) {
                // ScopeTagSource.has：1 = 有此标签，-1 = 判不了，其余 = 没有
                String tagCode = a.substring(4).trim();
                // The tag code is trimmed after the four-character prefix; any return other than 1
                // or -1 counts as not having the tag and records nothing, so such items alone lead
                // to MISS.
                int tv = ScopeTagSource.has(tagCode);
                if (tv == 1) {
                    known = true;
                } else if (tv == -1) {
                    // Undecidable items are joined with a slash for the detail, e.g. undecidable
                    // tags a and b give a/b.
                    if (unknownItems.length() > 0) unknownItems.append('/');
                    unknownItems.append(tagCode);
                    unknown = true;
                }
            } else {
                // 不认识的人群取值 = 判不了，不当作不过
                if (unknownItems.length() > 0) unknownItems.append('/');
                unknownItems.append(a).append("(取值不认识)");
                unknown = true;
            }
        }
        if (known) return new Dim(PASS, "人群命中");
        if (unknown) return new Dim(UNKNOWN, "人群里有无法判定的项：" + unknownItems + "（标签不知道 / 取值不认识）");
        return new Dim(MISS, "不在限定人群内：" + audience);
    }

    // ─── subjects：科目交集 ─────────────────────────────────────

    private static Dim subjects(Scope scope, ScopeContext ctx) {
        // The explicit all flag is checked before the list, so it passes even when a list is also
        // set.
        if (scope.subjectsAll) {
            return new Dim(PASS, "subjects=all（显式不限科目）");
        }
        List<String> subjects = scope.subjects;
        if (subjects == null || subjects.isEmpty()) {
            return new Dim(PASS, "没配 subjects → 不限制科目");
        }
        // A missing local choice matters only once a list is configured; evaluate turns
        // NEED_SUBJECT into hidden with needSubjectChoice set, unless some dimension misses.
        if (!ctx.hasSubject()) {
            return new Dim(NEED_SUBJECT, "这个入口限定科目（" + scope.subjects
                    + "），但本机还没有已选科目 → 出兜底引导");
        }
        // Every configured/local pair is compared trimmed and case-insensitively, and the first
        // shared code passes; null entries on either side never match.
        for (String want : scope.subjects) {
            for (String mine : ctx.subjectsOrEmpty()) {
                if (want != null && mine != null && want.trim().equalsIgnoreCase(mine.trim())) {
                    return new Dim(PASS, "科目命中：" + want);
                }
            }
        }
        // 配置的科目码在本机目录里一个都找不到 → 判不了而不是不过
        if (ScopeSubjectCatalog.knownCount() > 0 && !ScopeSubjectCatalog.anyKnown(scope.subjects)) {
            return new Dim(UNKNOWN, "配置引用的科目码在本机科目目录里一个都不存在（下架 / 改名？）："
                    + scope.subjects);
        }
        return new Dim(MISS, "不属于当前科目（配置=" + scope.subjects
                + "，本机=" + ctx.subjectsOrEmpty() + "）");
    }

    // ─── versionRange：App 版本区间 ─────────────────────────────

    private static Dim version(Scope scope, ScopeContext ctx) {
        // versionMin, versionMax and appVersion are read with isEmpty, so they must be non-null;
        // an empty bound means it is not configured.
        boolean hasMin = !scope.versionMin.isEmpty();
        boolean hasMax = !scope.versionMax.isEmpty();
        if (!hasMin && !hasMax) {
            return new Dim(PASS, "没配版本区间");
        }
        if (ctx.appVersion.isEmpty()) {
            return new Dim(UNKNOWN, "拿不到 App 版本号，版本区间无法判定");
        }
        Integer vsMin = hasMin ? compareVersion(ctx.appVersion, scope.versionMin) : null;
        Integer vsMax = hasMax ? compareVersion(ctx.appVersion, scope.versionMax) : null;
        // && binds tighter than ||, so any configured bound whose comparison returned null makes
        // the whole dimension UNKNOWN.
        if (hasMin && vsMin == null || hasMax && vsMax == null) {
            return new Dim(UNKNOWN, "版本号解析不了（本机=" + ctx.appVersion
                    + "，配置=" + scope.versionMin + "~" + scope.versionMax + "）");
        }
        // Both bounds are inclusive: a version equal to the minimum or maximum compares as 0 and
        // passes.
        if (vsMin != null && vsMin < 0) {
            return new Dim(MISS, "App 版本低于下限 " + scope.versionMin + "（本机 " + ctx.appVersion + "）");
        }
        if (vsMax != null && vsMax > 0) {
            return new Dim(MISS, "App 版本高于上限 " + scope.versionMax + "（本机 " + ctx.appVersion + "）");
        }
        return new Dim(PASS, "版本在区间内");
    }

    /** App 版本号比较：>0 本机高 / <0 本机低 / null 解析不了。点分逐段数字比 */
    static Integer compareVersion(String mine, String bound) {
        int[] a = versionParts(mine);
        int[] b = versionParts(bound);
        if (a == null || b == null) return null;
        // The shorter version is padded with zeros, so 1.2 against 1.2.0 gives 0, and segments
        // compare as numbers, so 1.10 against 1.9 gives 1.
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    /** 点分版本号拆成数字段；可带 v/V 前缀，每段只取开头的数字，遇到非数字段就截断；一段都没有 → null */
    private static int[] versionParts(String version) {
        if (version == null) return null;
        String v = version.trim();
        if (v.isEmpty()) return null;
        // Only one leading v or V is removed before splitting on dots.
        String[] parts = (v.startsWith("v") || v.startsWith("V") ? v.substring(1) : v).split("\\.");
        int[] out = new int[parts.length];
        int i = 0;
        while (i < parts.length) {
            String part = parts[i].trim();
            int digits;
            // Counts the segment's leading digits, e.g. 3-beta gives 1 digit and parses as 3.
            for (digits = 0; digits < part.length() && Character.isDigit(part.charAt(digits)); digits++) {}
            // A segment without leading digits ends parsing and keeps the segments before it, so
            // 1.x.5 becomes [1]; if the first segment has no digits, e.g. beta, the result is
            // null.
            if (digits == 0) {
                return i != 0 ? trimTo(out, i) : null;
            }
            try {
                // A digit run too long for an int makes parseInt throw; the catch treats that like
                // a non-numeric segment.
                out[i] = Integer.parseInt(part.substring(0, digits));
                i++;
            } catch (Exception e) {
                return i != 0 ? trimTo(out, i) : null;
            }
        }
        return out;
    }

    private static int[] trimTo(int[] values, int length) {
        // Callers only pass a positive length, since they return null themselves when i is 0.
        if (length <= 0) return null;
        int[] out = new int[length];
        System.arraycopy(values, 0, out, 0, length);
        return out;
    }

    // ─── timeWindow：生效时间窗 ─────────────────────────────────

    private static Dim time(Scope scope, ScopeContext ctx) {
        boolean hasStart = !scope.timeStart.isEmpty();
        boolean hasEnd = !scope.timeEnd.isEmpty();
        if (!hasStart && !hasEnd) {
            return new Dim(PASS, "没配时间窗");
        }
        // isStart is passed so a date-only end is stretched to cover its whole day, while a
        // date-only start begins at midnight.
        Long start = hasStart ? millisOf(scope.timeStart, true) : null;
        Long end = hasEnd ? millisOf(scope.timeEnd, false) : null;
        // As with versions, any configured bound that failed to parse makes the dimension UNKNOWN.
        if (hasStart && start == null || hasEnd && end == null) {
            return new Dim(UNKNOWN, "时间格式不认识（要 yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd）："
                    + scope.timeStart + "~" + scope.timeEnd);
        }
        // From evaluate ctx is never null, so the context's nowMillis is the clock used.
        long now = ctx == null ? System.currentTimeMillis() : ctx.nowMillis;
        // Both ends are inclusive: a now equal to start or end passes.
        if (start != null && now < start) {
            return new Dim(MISS, "还没到开始时间 " + scope.timeStart);
        }
        if (end != null && now > end) {
            return new Dim(MISS, "已经过了结束时间 " + scope.timeEnd);
        }
        return new Dim(PASS, "在时间窗内");
    }

    /**
     * 时间串转毫秒：支持 yyyy-MM-dd HH:mm:ss 与 yyyy-MM-dd。
     * 只有日期时，开始取当天 0 点，结束取当天最后一毫秒。解析不了 → null。
     */
    static Long millisOf(String text, boolean isStart) {
        if (text == null) return null;
        String t = text.trim();
        if (t.isEmpty()) return null;
        String pattern = "yyyy-MM-dd HH:mm:ss";
        // The format is chosen by length alone: 10 characters means date only, 19 means date and
        // time, and any other length returns null.
        if (t.length() == 10) {
            if (!isStart) {
                // A date-only end is parsed as that day's midnight plus 86,399,999 ms (one day
                // minus 1 ms), which reaches the day's last millisecond.
                Long dayStart = parse(t + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
                return dayStart != null ? Long.valueOf(dayStart + 86399999L) : null;
            }
            pattern = "yyyy-MM-dd";
        } else if (t.length() != 19) {
            return null;
        }
        return parse(t, pattern);
    }

    private static Long parse(String text, String pattern) {
        try {
            // A new formatter is built per call because SimpleDateFormat is not thread-safe; it
            // uses the default time zone, and non-lenient parsing rejects fields such as month 13
            // rather than rolling them over.
            DateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            // Any parse failure is caught and becomes null, which time() reports as UNKNOWN.
            return format.parse(text).getTime();
        } catch (Exception e) {
            return null;
        }
    }

    // ─── grayRatio：灰度放量 ────────────────────────────────────

    /** 灰度比例：-1 = 没配，-2 = 非法；按设备种子分桶，桶号小于比例即命中 */
    private static Dim gray(Scope scope, ScopeContext ctx) {
        // A ratio of 100 or more passes before the seed check, so full rollout needs no device
        // seed; zero is checked only after it, so 0% without a seed is UNKNOWN rather than MISS.
        int ratio = scope.grayRatio;
        if (ratio == -1) {
            return new Dim(PASS, "没配灰度比例 = 不限制");
        }
        if (ratio == -2) {
            return new Dim(UNKNOWN, "灰度比例非法：" + scope.grayRatio);
        }
        if (ratio >= 100) {
            return new Dim(PASS, "灰度 100% = 全量");
        }
        if (ctx == null || ctx.deviceSeed.isEmpty()) {
            return new Dim(UNKNOWN, "没有稳定设备种子（userId / ANDROID_ID 都取不到），灰度无法判定");
        }
        // Negative ratios other than -1 and -2 also land here and miss.
        if (scope.grayRatio <= 0) {
            return new Dim(MISS, "灰度 0% = 一个人都不命中");
        }
        // The salt falls back from the scope's own salt to the position string and then to scope,
        // and it goes into bucketOf together with the device seed.
        String salt = !scope.graySalt.isEmpty() ? scope.graySalt
                : !ctx.position.isEmpty() ? ctx.position : "scope";
        int bucket = FeatureSwitch.bucketOf(salt, ctx.deviceSeed);
        // Example: with ratio 30, bucket 29 hits and bucket 30 misses.
        if (bucket < scope.grayRatio) {
            return new Dim(PASS, "灰度命中（桶 " + bucket + " < " + scope.grayRatio + "%）");
        }
        return new Dim(MISS, "灰度未命中（桶 " + bucket + " ≥ " + scope.grayRatio + "%）");
    }

    // ─── 内部类型 ───────────────────────────────────────────────

    /** 单维判定结果。code = 命中 / 明确不过 / 判不了 / 要选没选科目 */
    private static final class Dim {
        final int code;
        final String detail;
        Dim(int code, String detail) { this.code = code; this.detail = detail; }
    }
}
