/*
 * Builds immutable exit descriptions through two factories. Both factories pass no params, and
 * branch is the only one that sets a label.
 */
package app.layer;

import java.util.Collections;
import java.util.List;

/**
 * 出口目标：出口类型 + 目标层键，附可选标签与参数。不可变值对象。
 */
public final class ExitTarget {

    private final ExitKind kind;
    /** 目标层键（已去首尾空白，null 时为空串） */
    private final String target;
    /** 标签（已去首尾空白，null 时为空串） */
    private final String label;
    /** 出口参数（只读；未给时为空列表） */
    private final List<String> params;

    private ExitTarget(ExitKind kind, String target, String label, List<String> params) {
        this.kind = kind;
        this.target = target == null ? "" : target.trim();
        this.label = label == null ? "" : label.trim();
        // Wraps the list as a read-only view; since both factories pass null, params is always the
        // empty list.
        this.params = params == null
                ? Collections.<String>emptyList() : Collections.unmodifiableList(params);
    }

    /** BRANCH 类出口，带标签。 */
    public static ExitTarget branch(String target, String label) {
        return new ExitTarget(ExitKind.BRANCH, target, label, null);
    }

    /** 指定类型的出口，无标签与参数。 */
    public static ExitTarget of(ExitKind kind, String target) {
        return new ExitTarget(kind, target, null, null);
    }

    /** 是否构成有效出口：必须有 kind 与 target。 */
    public boolean isValid() {
        // A whitespace-only target counts as missing, because the constructor has already trimmed
        // it.
        return kind != null && !target.isEmpty();
    }

    public ExitKind getKind() {
        return kind;
    }

    public String getTarget() {
        return target;
    }

    @Override
    public String toString() {
        // Example: branch(" x ", " ok ") prints "branch→x[ok]"; a null kind prints "?→x" and
        // leaves out the label.
        return kind == null ? "?→" + target
                : kind.code() + "→" + target + (label.isEmpty() ? "" : "[" + label + "]");
    }
}
