/*
 * Immutable result of evaluating a Scope, keeping whether a region renders separate from which
 * gate applies and whether it is passed. The package-private constructor limits creation to this
 * package, and ScopeCache hands one instance to every caller with a matching key.
 */
package cn.pribetra.app.container.scope;

/**
 * 区域条件裁决的<b>结构化结果</b>。
 * <p>
 * 把可见性与闸门分开表达：{@link #visible} 决定是否渲染，{@link #gate}/{@link #gateUnlocked}
 * 描述闸门档位及是否已过；{@link #reason} 为机读码，{@link #detail} 为细节文本。
 */
public final class ScopeDecision {

    /** 是否渲染。 */
    public final boolean visible;

    /** 判定结果是否未知。 */
    public final boolean unknown;

    /** 闸门档位：{@code none}/{@code login}/{@code vip}/{@code paid}（见 {@link Scope}）。 */
    public final String gate;

    /** 是否已过闸门。 */
    public final boolean gateUnlocked;

    /** 是否需要先选择学员。 */
    public final boolean needSubjectChoice;

    /** 机读原因码；null 归一为空串。 */
    public final String reason;

    /** 细节文本；null 归一为空串。 */
    public final String detail;

    ScopeDecision(boolean visible,
                  boolean unknown,
                  String gate,
                  boolean gateUnlocked,
                  boolean needSubjectChoice,
                  String reason,
                  String detail) {
        this.visible = visible;
        this.unknown = unknown;
        // A null gate becomes none and null texts become "", so readers need no null checks.
        this.gate = gate == null ? Scope.GATE_NONE : gate;
        this.gateUnlocked = gateUnlocked;
        this.needSubjectChoice = needSubjectChoice;
        this.reason = reason == null ? "" : reason;
        this.detail = detail == null ? "" : detail;
    }

    /** 锁态：可见但未过闸门。 */
    public boolean needsBadge() {
        // Uses only visible and gateUnlocked, not gate, so a visible decision with gate none and
        // gateUnlocked false also reports true.
        return visible && !gateUnlocked;
    }

    @Override
    public String toString() {
        return "ScopeDecision{visible=" + visible
            + ", unknown=" + unknown
            + ", gate=" + gate
            + ", unlocked=" + gateUnlocked
            + ", needSubject=" + needSubjectChoice
            + ", reason=" + reason
            + ", " + detail + "}";
    }
}
