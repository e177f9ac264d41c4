/*
 * Describes one layer entity as an immutable object assembled by its builder. The builder trims
 * the entity key (null becomes "unknown") and derives the system code and layer coordinate from it
 * through AxisKeys. Its setters accumulate entries, exits and metric settings, and build copies
 * the fields into a new AxisSystem. The entry and exit lists are wrapped as read-only views over
 * the builder's own lists rather than copied. Calling entry or exit on a builder after build
 * therefore also changes what earlier built objects return.
 */
package app.layer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AxisSystem {

    private final String code;    // 实体键（null 时为 "unknown"）
    private final String system;  // 体系码：AxisKeys.systemOf(code)
    private final String layer;   // 构建时给出的名称（null 时为空串）
    private final String layerPath;  // 层坐标：AxisKeys.layerOf(code)
    private final boolean foreground;   // 前台/后台
    private final List<String> entries; // 入口
    private final List<ExitTarget> exits; // 出口目标
    private final String label;         // 展示名（可选）
    private final String metric;        // 指标源 id；未设置时为 null
    /**
     * Kept exactly as passed to metricSource, including null.
     */
    private final PageSourceInfo metricSource;
    private final String tag;
    private final String note;

    private AxisSystem(AxisSystemBuilder b) {
        this.code = b.code;
        this.layer = b.layer;
        this.system = b.system;
        this.layerPath = b.layerPath;
        this.foreground = b.foreground;
        this.entries = Collections.unmodifiableList(b.entries);
        this.exits = Collections.unmodifiableList(b.exits);
        this.label = b.label;
        this.metric = b.metric;
        this.metricSource = b.metricSource;
        this.tag = b.tag;
        this.note = b.note;
    }

    /** 以实体键与名称创建构建器。 */
    public static AxisSystemBuilder builder(String code, String localPart) {
        return new AxisSystemBuilder(code, localPart);
    }

    public String getCode() { return code; }
    public String getName() { return layer; }
    public boolean isForeground() { return foreground; }
    public String getLabel() { return label; }
    public List<ExitTarget> getExits() { return exits; }
    /**
     * A whitespace-only id counts as no metric.
     */
    public boolean hasMetric() { return metric != null && !metric.trim().isEmpty(); }

    @Override
    public String toString() {
        // Example: key physical.m-2, name M2, background, one exit, no entries and no metric gives
        // "physical.m-2(M2)[后台] exits=1 entry=0 metric✗".
        return code + "(" + layer + ")" + (foreground ? "" : "[后台]")
                + " exits=" + exits.size() + " entry=" + entries.size()
                + (hasMetric() ? " metric✓" : " metric✗");
    }

    // ---------------- Builder ----------------
    public static final class AxisSystemBuilder {
        private final String code;
        private final String layer;
        private final String system;
        private final String layerPath;
        private String tag;
        private String label;
        /**
         * Entities are foreground unless background() is called.
         */
        private boolean foreground = true;
        private final List<String> entries = new ArrayList<>();
        private final List<ExitTarget> exits = new ArrayList<>();
        private String metric;
        private PageSourceInfo metricSource;
        private String note;

        private AxisSystemBuilder(String code, String localPart) {
            this.code = code == null ? "unknown" : code.trim();
            // The name is kept untrimmed, unlike the key.
            this.layer = localPart == null ? "" : localPart;
            // With the key "unknown" there is no dot, so system becomes "unknown" and layerPath
            // becomes the empty string.
            this.system = AxisKeys.systemOf(this.code);
            this.layerPath = AxisKeys.layerOf(this.code);
        }

        /** 展示名。 */
        public AxisSystemBuilder label(String label) { this.label = label; return this; }

        /** 设置 claim 键（存为 tag）。 */
        public AxisSystemBuilder claim(String claimKey) { this.tag = claimKey; return this; }

        public AxisSystemBuilder background() { this.foreground = false; return this; }

        /** 追加入口：跳过 null 与空白项，其余去首尾空白。 */
        public AxisSystemBuilder entry(String... pins) {
            if (pins != null) for (String p : pins) if (p != null && !p.trim().isEmpty()) entries.add(p.trim());
            return this;
        }

        public AxisSystemBuilder exit(ExitKind kind, String target) {
            // Kind and target are not checked here; a null kind yields an exit whose isValid is
            // false, and that exit is still stored.
            return exits(ExitTarget.of(kind, target));
        }

        public AxisSystemBuilder exits(ExitTarget... list) {
            // Only null items are skipped; invalid targets are kept in order.
            if (list != null) for (ExitTarget t : list) if (t != null) exits.add(t);
            return this;
        }

        /** 指标源 id。 */
        public AxisSystemBuilder metricId(String metric) {
            this.metric = metric;
            return this;
        }

        /** 指标名（存为 note）。 */
        public AxisSystemBuilder metricName(String name) {
            this.note = name;
            return this;
        }

        /** 指标来源；其页面键非空时同时作为指标源 id。 */
        public AxisSystemBuilder metricSource(PageSourceInfo source) {
            this.metricSource = source;
            // Whichever of metricId() and metricSource() runs last sets the metric id. The exception
            // is an empty page key, which leaves the earlier id.
            if (source != null && !source.getPageKey().isEmpty()) this.metric = source.getPageKey();
            return this;
        }

        public AxisSystem build() { return new AxisSystem(this); }
    }
}
