/*
 * Holds the inputs one scope decision depends on as an immutable value. The constructor copies and
 * trims them, signature() reduces them to a deterministic string for ScopeCache keys, and
 * describe() gives a readable summary. Both also read ScopeTagSource at call time, so the same
 * context can yield different signatures as that source changes.
 */
package cn.pribetra.app.container.scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 一次调度判定的<b>上下文快照</b>。
 * <p>
 * 把影响调度的自变量收成一个不可变值对象。{@link #signature()} 是 {@link ScopeCache} 的键源：
 * 签名变了旧缓存天然不命中。
 * <p>
 * {@code subjects == null} 表示学员未知；其余字符串字段已归一化（null → 空串，去首尾空白）。
 */
public final class ScopeContext {

    /** 是否已登录。 */
    public final boolean login;
    /** 是否 VIP。 */
    public final boolean vip;
    /** 是否付费用户。 */
    public final boolean paid;

    /** 当前学员 ID 集；{@code null} 表示未知。 */
    public final List<String> subjects;

    /** App 版本；空串 = 未提供。 */
    public final String appVersion;

    /** 当前时间（ms）。 */
    public final long nowMillis;

    /** 灰度分组种子；空串 = 未提供。 */
    public final String deviceSeed;

    /** 当前位置字符串；空串 = 未提供。 */
    public final String position;

    public ScopeContext(boolean login,
                        boolean vip,
                        boolean paid,
                        List<String> subjects,
                        String appVersion,
                        long nowMillis,
                        String deviceSeed,
                        String position) {
        this.login = login;
        this.vip = vip;
        this.paid = paid;
        // 不可变拷贝；null 保持为 null
        this.subjects = subjects == null
            ? null
            : Collections.unmodifiableList(new ArrayList<>(subjects));
        this.appVersion = appVersion == null ? "" : appVersion.trim();
        this.nowMillis = nowMillis;
        this.deviceSeed = deviceSeed == null ? "" : deviceSeed.trim();
        this.position = position == null ? "" : position.trim();
    }

    /** subjects 非 null 且非空。 */
    public boolean hasSubject() {
        return subjects != null && !subjects.isEmpty();
    }

    /**
     * 稳定签名，作 {@link ScopeCache} 键片段。含登录/VIP/付费标记、版本、种子、位置、
     * 排序后的学员集、标签版本，以及按分钟粒度的时间。
     */
    public String signature() {
        StringBuilder sb = new StringBuilder();
        // Example: login, not VIP, paid, version "1.2", no seed, position "home", subjects ["s2",
        // "s1"] and nowMillis 125000 give "LnP|1.2||home|s1,s2|", then the tag version, then "@2",
        // since 125000 / 60000 is 2.
        sb.append(login ? 'L' : 'a').append(vip ? 'V' : 'n').append(paid ? 'P' : 'f');
        sb.append('|').append(appVersion);
        sb.append('|').append(deviceSeed);
        sb.append('|').append(position);
        // 学员集合按排序后逗号连接，顺序无关
        sb.append('|').append(subjects == null ? "<none>" : sortedJoins(subjects));
        sb.append('|').append(ScopeTagSource.version());
        // Calls within the same minute share a key, so the cache serves one time-based result for
        // that whole minute.
        sb.append('@').append(nowMillis / 60000L);
        return sb.toString();
    }

    private static String sortedJoins(List<String> items) {
        List<String> sorted = new ArrayList<>(items);
        // Natural String order is case-sensitive, so "S1" sorts before "s1".
        Collections.sort(sorted);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < sorted.size(); i++) {
            if (i > 0) b.append(',');
            b.append(sorted.get(i));
        }
        return b.toString();
    }

    /** 文本摘要（灰度种子只给有无）。 */
    public String describe() {
        return "login=" + login + " vip=" + vip + " paid=" + paid
            + " subjects=" + (subjects == null ? "<未选>" : subjects.toString())
            + " app=" + (appVersion.isEmpty() ? "-" : appVersion)
            + " seed=" + (deviceSeed.isEmpty() ? "-" : "set")
            + " pos=" + (position.isEmpty() ? "-" : position)
            + " tags=" + ScopeTagSource.describe();
    }

    /** 学员集合；null 时返回空列表。永不 null。 */
    public List<String> subjectsOrEmpty() {
        return subjects == null ? Collections.<String>emptyList() : subjects;
    }
}
