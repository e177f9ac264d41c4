package cn.pribetra.app.container.layout;

import org.json.JSONObject;

/**
 * 全局布局底表：保存由 {@link LayoutSpecParser#parse} 解出或直接传入的 {@link LayoutSpec}。
 * 静态 volatile 字段，每次整体替换引用，无锁。
 */
public final class LayoutStore {

    /**
     * Volatile plus whole-reference replacement lets readers see the latest spec without locking.
     * Starting at EMPTY keeps global() non-null.
     */
    private static volatile LayoutSpec globalSpec = LayoutSpec.EMPTY;

    private LayoutStore() {}

    /** 解析布局 JSON 作为全局底表，并通知 {@link LayoutApplier}。 */
    public static void applyGlobal(JSONObject spec) {
        // Assigned before notifying, so anything reached through the notification that calls
        // global() already sees the new spec.
        globalSpec = LayoutSpecParser.parse(spec);
        LayoutApplier.onGlobalSpecChanged();
    }

    /** 直接设置已解析的底表（null 按 {@link LayoutSpec#EMPTY}）。 */
    public static void applyGlobalSpec(LayoutSpec spec) {
        // Unlike applyGlobal, this does not notify LayoutApplier. clear() behaves the same way.
        globalSpec = spec == null ? LayoutSpec.EMPTY : spec;
    }

    /** 清空为 {@link LayoutSpec#EMPTY}。 */
    public static void clear() {
        globalSpec = LayoutSpec.EMPTY;
    }

    /** 当前底表（永非 null；未应用时为 {@link LayoutSpec#EMPTY}）。 */
    public static LayoutSpec global() {
        return globalSpec;
    }
}
