/*
 * Builds a page out of configured blocks inside a host's vertical LinearLayout (the body), then
 * rebuilds it whenever the render config changes. assembleEx reads the page's blocks and first
 * removes views tagged as generated by an earlier run. It then gathers preset views from page
 * renderers and from declared section ids, detaching them from their parents. Next it walks the
 * sorted blocks, filtering by availability, feature switch, access gate and capability, and picks
 * each view by binding a preset, adopting a declared section or rendering generically. Each view
 * is inserted before the footer with optional gap dividers, and an empty outcome either shows an
 * empty state or puts the preset views back. autoAdopt finds a suitable body by itself, and the
 * GEN_TAG_ID tag is what lets a later run strip everything a previous run added.
 */
package cn.pribetra.app.container.page;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.ContainerRegistry;
import cn.pribetra.app.container.LayoutPackaging;
import cn.pribetra.app.container.PageRegistry;
import cn.pribetra.app.container.PageRenderParser;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.RuntimePackaging;
import cn.pribetra.app.container.SceneConfig;
import cn.pribetra.app.container.SceneListRenderer;
import cn.pribetra.app.container.ScenesConfig;
import cn.pribetra.app.container.ScreenBridge;
import cn.pribetra.app.container.ToolCenter;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.container.icon.IconTags;
import cn.pribetra.app.container.layout.LayoutApplier;
import cn.pribetra.app.container.switches.FeatureSwitch;
import cn.pribetra.app.uilts.UserAgreementManager;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.ContentAccessUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 壳装配层：按页面配置的区块把视图依次装进宿主的分组容器（body）。
 */
public final class PageShell {

    private static final String TAG = "PageShell";

    public static final String SHELL_VERSION = "1";

    /** assemble 结果码：未处理（无配置） */
    public static final int NOT_HANDLED = 0;
    /**
     * Returned whenever neither EMPTY branch in assembleEx fires. That includes a run where every
     * block was skipped but none was unavailable and no preset view was collected, so it does not
     * promise a non-empty slot list.
     */
    public static final int RENDERED = 1;
    /** 装配了但无可显区块 → 壳层显示空态或回落原布局 */
    public static final int EMPTY = 2;

    /** 装配结果 */
    public static final class Result {
        /**
         * One of NOT_HANDLED, RENDERED or EMPTY; only the code is exposed by assemble.
         */
        public final int code;
        /**
         * The host's slot list in insertion order; for NOT_HANDLED it is a fresh empty list.
         */
        public final java.util.List<Slot> slots;
        /** 被跳过（置灰/开关下线/门禁/能力不支持/渲染异常）的区块数 */
        public final int skipped;
        /** 未能产出视图的区块数 */
        public final int unrendered;
        /** body 容器自身就是某个区块的视图 → 宿主不应清空 body */
        public boolean bodyInPlace;

        /**
         * Used by the NOT_HANDLED early returns, where nothing was counted as unrendered.
         */
        Result(int code, java.util.List<Slot> slots, int skipped) {
            this(code, slots, skipped, 0);
        }

        Result(int code, java.util.List<Slot> slots, int skipped, int unrendered) {
            this.code = code;
            this.slots = slots;
            this.skipped = skipped;
            this.unrendered = unrendered;
        }

        /**
         * Used by the EMPTY and RENDERED returns, which carry the host's counters and bodyInPlace
         * flag.
         */
        Result(int code, java.util.List<Slot> slots, int skipped, int unrendered, boolean bodyInPlace) {
            this.code = code;
            this.slots = slots;
            this.skipped = skipped;
            this.unrendered = unrendered;
            this.bodyInPlace = bodyInPlace;
        }

        /**
         * True for both RENDERED and EMPTY, because in both cases the shell touched the body.
         */
        public boolean handled() {
            return code != NOT_HANDLED;
        }
    }

    /** 已装入的单个槽位 */
    public static final class Slot {
        /**
         * Position in host.slots when the slot was added, not the child index inside body;
         * dividers and non-block children make these differ.
         */
        public final int index;
        public final String regionCode;
        public final String containerType;
        /** 是否由专用渲染器或声明式视图承载（而非通用渲染） */
        public final boolean specialized;
        public final View view;

        /**
         * Null region and container codes become "", so describe and callers never see null.
         */
        Slot(int index, String regionCode, String containerType, boolean specialized, View view) {
            this.index = index;
            this.regionCode = regionCode == null ? "" : regionCode;
            this.containerType = containerType == null ? "" : containerType;
            this.specialized = specialized;
            this.view = view;
        }
    }

    /** 场景点击回调 */
    public interface OnSceneClick {
        void onScene(PageRenderParser.Block block, SceneConfig scene, int position);
    }

    /** 标签点击回调：携 key 与 label */
    public interface OnChipClick {
        void onChip(PageRenderParser.Block block, String key, String label, int position);
    }

    /** 宿主装配上下文 */
    public static final class Host {
        /**
         * May be null; assembleEx then uses the body's context, and scene lists and gate checks
         * get no activity.
         */
        public final android.app.Activity activity;
        public final Context context;
        /** 页码标识 */
        public final String pageCode;
        /** 分组容器 */
        public final LinearLayout body;
        /** 宿主根视图，用于按 id 查找声明式区块视图 */
        public final View root;
        /** 可空 */
        OnSceneClick sceneClick;
        /** 可空 */
        OnChipClick chipClick;
        /**
         * Filled in block order during assembleEx and handed to Result unchanged.
         */
        public final java.util.List<Slot> slots = new java.util.ArrayList<>();
        /** 装配诊断信息 */
        final java.util.List<String> diagnostics = new java.util.ArrayList<>();
        /**
         * Incremented once per block by whichever filter rejects it first, or by the per-block
         * exception handler.
         */
        int skipped = 0;
        int unrendered = 0;
        /**
         * Set when a block's view is the body itself or one of its ancestors, so that view was
         * left where it is.
         */
        public boolean bodyInPlace = false;

        Host(android.app.Activity activity, Context context, String pageCode, LinearLayout body, View root) {
            this.activity = activity;
            this.context = context;
            this.pageCode = pageCode;
            this.body = body;
            this.root = root;
        }

        /** 装配诊断摘要 */
        public String describe() {
            // Example output: "page=home 槽位=2 跳过=1 未渲染=0 顺序=[top,list] | note", with slot region
            // codes in order followed by every diagnostic note.
            StringBuilder sb = new StringBuilder();
            sb.append("page=").append(pageCode).append(" 槽位=").append(slots.size())
                    .append(" 跳过=").append(skipped).append(" 未渲染=").append(unrendered).append(" 顺序=[");
            for (int i = 0; i < slots.size(); i++) {
                if (i > 0) sb.append(",");
                sb.append(slots.get(i).regionCode);
            }
            sb.append("]");
            for (String d : diagnostics) {
                sb.append(" | ").append(d);
            }
            return sb.toString();
        }

        public void note(String line) {
            // Null and empty lines are dropped so describe never prints an empty " | " entry.
            if (line != null && !line.isEmpty()) diagnostics.add(line);
        }

        public java.util.List<String> notes() {
            // Returns a copy, so callers cannot change the host's own diagnostics.
            return new java.util.ArrayList<>(diagnostics);
        }
    }

    /**
     * 入口：按页面配置装配。无配置返回 NOT_HANDLED。
     *
     * @param activity 宿主 activity（可空）
     * @param root     宿主根视图
     * @param pageCode 页码标识
     * @param body     分组容器
     * @param footer   body 内的尾部锚点视图，区块插在它之前；null 则追加到 body 末尾
     * @param onScene  场景点击回调（可空）
     * @param onChip   标签点击回调（可空）
     */
    public static int assemble(android.app.Activity activity, View root, LinearLayout body,
                               String pageCode, View footer,
                               OnSceneClick onScene, OnChipClick onChip) {
        // Thin wrapper that drops the slot list and counters and keeps only the result code.
        return assembleEx(activity, root, body, pageCode, footer, onScene, onChip).code;
    }

    /** {@link #assemble} 的详情版，返回槽位序列与统计 */
    public static Result assembleEx(android.app.Activity activity, View root, LinearLayout body,
                                    String pageCode, View footer,
                                    OnSceneClick onScene, OnChipClick onChip) {
        java.util.List<Slot> slots = new java.util.ArrayList<>();
        // Without a body or page code there is nothing to assemble; the body is not touched on
        // this path.
        if (body == null || pageCode == null || pageCode.isEmpty()) return new Result(NOT_HANDLED, slots, 0);
        // Prefers the activity as context, falling back to the body's own context.
        Context ctx = activity != null ? activity : body.getContext();
        if (ctx == null) return new Result(NOT_HANDLED, slots, 0);

        // An empty or missing block list means the page has no shell config, which is reported as
        // NOT_HANDLED without stripping anything.
        List<PageRenderParser.Block> blocks = RenderConfigProvider.pageBlocks(ctx, pageCode);
        if (blocks == null || blocks.isEmpty()) return new Result(NOT_HANDLED, slots, 0);

        // Must run before the footer index is computed: on a re-run from the config listener, the
        // old generated blocks, dividers and empty state are removed first, so nothing is
        // duplicated.
        stripGenerated(body);
        Capability.ensureWritten(ctx);
        Host host = new Host(activity, ctx, pageCode, body, root);
        host.sceneClick = onScene;
        host.chipClick = onChip;
        // The sorted list drives insertion order, while the unsorted blocks list is still used for
        // region lookups and the unavailable check.
        List<PageRenderParser.Block> ordered = PageRenderParser.sorted(blocks);
        ModuleHead.renderSearchRow(ctx, body, ordered, pageCode);
        // Region codes present in config; preset views offered for regions not in this set are
        // ignored.
        java.util.HashSet<String> declaredCodes = new java.util.HashSet<>();
        for (PageRenderParser.Block b : blocks) {
            if (b != null && b.regionCode != null) declaredCodes.add(b.regionCode);
        }
        // Maps region code to a detached preset view; insertion order is kept because the fallback
        // restore re-adds views in this order.
        java.util.LinkedHashMap<String, View> create4sections = new java.util.LinkedHashMap<>();
        // 先向本页渲染器索取预置区块视图
        java.util.List<BlockView> preRenderers = new java.util.ArrayList<>();
        java.util.List<View> preViews = new java.util.ArrayList<>();
        // Each renderer is asked inside its own try, so one failing renderer is logged and the
        // rest are still collected.
        for (BlockView r : BlockRenderers.forPage(pageCode)) {
            try {
                if (!declaredCodes.contains(r.regionCode())) continue;
                // The third argument is passed as null here; a null result simply means that
                // renderer has no preset view.
                View v = r.sectionView(ctx, root, null);
                if (v != null) {
                    preRenderers.add(r);
                    preViews.add(v);
                }
            } catch (Throwable t) {
                Log.w(TAG, "预置区块摘取异常 region=" + r.regionCode() + "：" + t);
            }
        }
        // 从原父容器摘下预置视图
        for (int pi = 0; pi < preRenderers.size(); pi++) {
            View pv = preViews.get(pi);
            // Android refuses to add a view that still has a parent, so each preset is detached
            // before it can be re-inserted at its slot position.
            if (pv.getParent() instanceof ViewGroup) {
                ((ViewGroup) pv.getParent()).removeView(pv);
            }
            // Keyed by region code; a later renderer for the same region replaces the earlier
            // entry.
            create4sections.put(preRenderers.get(pi).regionCode(), pv);
        }
        // 声明式区块：按 packaging.sectionId 在宿主布局中查找视图
        java.util.LinkedHashSet<String> managedRegions = new java.util.LinkedHashSet<>();
        for (PageRenderParser.Block p : blocks) {
            if (p == null || p.regionCode == null) continue;
            String adoptId = sectionIdOf(p);
            if (adoptId == null || adoptId.isEmpty()) continue;
            managedRegions.add(p.regionCode);
            // A renderer's preset view takes precedence over the sectionId lookup for the same
            // region.
            if (create4sections.containsKey(p.regionCode)) continue;
            // idOf yields 0 for an unknown id name, which is treated the same as a view that
            // cannot be found.
            int rid = idOf(ctx, adoptId);
            View sv = rid == 0 ? null : root.findViewById(rid);
            if (sv == null) {
                host.note("声明式区块没有对应视图 region=" + p.regionCode + " sectionId=" + adoptId);
                continue;
            }
            // A view that is the body or an ancestor of it is not detached, since that would pull
            // the body out of the tree; such blocks are kept in place later.
            if (sv != body && !contains(sv, body) && sv.getParent() instanceof ViewGroup) {
                ((ViewGroup) sv.getParent()).removeView(sv);
            }
            create4sections.put(p.regionCode, sv);
        }

        // Seed passed to FeatureSwitch.decide for rollout decisions on every block.
        String seed = deviceSeed(ctx);
        String rawJson = null;
        // If the raw config cannot be read, rawJson stays null and isSwitchedOff then returns
        // false for every block.
        try {
            rawJson = RenderConfigProvider.rawConfigJson(ctx);
        } catch (Throwable ignore) {
        }
        // 插入位置：footer 之前，否则 body 末尾
        int footerIdx = (footer == null) ? body.getChildCount() : body.indexOfChild(footer);
        // A footer that is not a child of body gives -1, which falls back to appending at the end.
        if (footerIdx < 0) footerIdx = body.getChildCount();
        // Child index in body for the next insert; it advances for every divider and block view
        // added.
        int slotIndex = footerIdx;
        // 上一个装入的区块是否可见，决定是否插入区块间距
        boolean leftNeighborVisible = false;
        for (PageRenderParser.Block block : ordered) {
            try {
                // Filters run in a fixed order: unavailable, switched off, gate locked, capability
                // unsupported. The first match skips the block, so it is counted once.
                if (!block.available) {
                    host.skipped++;
                    host.note("置灰跳过 region=" + block.regionCode);
                    continue;
                }
                if (isSwitchedOff(rawJson, host, block, seed)) {
                    host.skipped++;
                    continue;
                }
                if (isGateLocked(host, block)) {
                    host.skipped++;
                    host.note("区块门禁锁定跳过 region=" + block.regionCode + " gate=" + block.accessGate);
                    Log.i(TAG, "区块门禁锁定跳过 page=" + pageCode + " region=" + block.regionCode + " gate=" + block.accessGate);
                    continue;
                }
                if (!Capability.componentSupported(block.containerType)) {
                    host.skipped++;
                    host.note("能力不支持跳过 region=" + block.regionCode + " type=" + block.containerType);
                    Log.i(TAG, "能力不支持，跳过区块 page=" + pageCode + " region=" + block.regionCode + " type=" + block.containerType);
                    continue;
                }
                // A bindable renderer only matters when a preset view exists for this region;
                // otherwise the block falls through to the later paths.
                BlockView bindable = BlockRenderers.bindable(pageCode, block);
                Log.i("PageShellDiag", "region=" + block.regionCode + " type=" + block.containerType
                        + " bindable=" + (bindable == null ? "null" : bindable.getClass().getSimpleName())
                        + " sec=" + (create4sections.get(block.regionCode) == null ? "null" : "ok"));
                View v = null;
                boolean pretyped = false;
                if (bindable != null) {
                    View preSec = create4sections.get(block.regionCode);
                    if (preSec != null) {
                        // A renderer returning false hides the block; this counts as skipped, not
                        // unrendered, and no generic view is tried.
                        boolean bound = bindable.bind(host, block, preSec);
                        Log.i("PageShellDiag", "bind result region=" + block.regionCode + " ok=" + bound);
                        if (!bound) {
                            host.skipped++;
                            host.note("专用渲染不显示 region=" + block.regionCode);
                            continue;
                        }
                        pretyped = true;
                        v = preSec;
                    }
                }
                // Declared regions never fall back to generic rendering: if no view was found for
                // the sectionId, the block is counted as unrendered.
                if (v == null && managedRegions.contains(block.regionCode)) {
                    v = create4sections.get(block.regionCode);
                    if (v == null) {
                        host.unrendered++;
                        host.note("声明式区块未能绑上 region=" + block.regionCode + " sectionId=" + sectionIdOf(block));
                        continue;
                    }
                    pretyped = true;
                }
                // Generic views are tagged as generated so the next assembly strips them;
                // markGenerated ignores null.
                if (v == null) {
                    v = renderGeneric(host, block);
                    markGenerated(v);
                }
                if (v == null) {
                    host.unrendered++;
                    // The note distinguishes a block with no registered renderer from one whose
                    // renderer had no preset view.
                    host.note(bindable == null
                            ? "未登记渲染器 region=" + block.regionCode + " type=" + block.containerType
                            : "有渲染器但无预置视图 region=" + block.regionCode);
                    continue;
                }
                // 区块视图就是 body 本身（或其祖先）：原地保留，不再挪动
                if (v == body || contains(v, body)) {
                    host.note("body block is container itself; kept in place region=" + block.regionCode);
                    host.bodyInPlace = true;
                    host.slots.add(new Slot(host.slots.size(), block.regionCode, block.containerType, true, v));
                    leftNeighborVisible = v.getVisibility() == android.view.View.VISIBLE;
                    continue;
                }
                LayoutPackaging.Layout layoutSpec = LayoutPackaging.of(ctx, block.packaging);
                ViewGroup.LayoutParams exLp = v.getLayoutParams();
                // 视图已自带上下外边距时，不再插入额外间距（除非配置显式指定）
                boolean keepExplicitGap = managedRegions.contains(block.regionCode) ? layoutSpec.blockGapExplicit
                        : layoutSpec.blockGapExplicit || !(exLp instanceof LinearLayout.LayoutParams
                        && (((LinearLayout.LayoutParams) exLp).topMargin > 0
                        || ((LinearLayout.LayoutParams) exLp).bottomMargin > 0));
                // Example: the previous block was visible and this block qualifies, so a
                // full-width divider of blockGapDp height is inserted first. It is tagged
                // generated so a re-run removes it.
                if (leftNeighborVisible && keepExplicitGap) {
                    View div = new View(ctx);
                    ViewGroup.LayoutParams divLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, layoutSpec.blockGapDp));
                    div.setLayoutParams(divLp);
                    markGenerated(div);
                    body.addView(div, slotIndex++);
                }
                // Copies existing LinearLayout params so the view's own margins and weight
                // survive; any other params type is replaced by match-width, wrap-height.
                LinearLayout.LayoutParams lp = (exLp instanceof LinearLayout.LayoutParams)
                        ? new LinearLayout.LayoutParams((LinearLayout.LayoutParams) exLp)
                        : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Because an explicit gap always makes keepExplicitGap true, this fires whenever
                // the gap is configured; the divider then supplies the spacing alone and the top
                // margin is dropped.
                if (keepExplicitGap && layoutSpec.blockGapExplicit) {
                    lp.topMargin = 0;
                }
                // Packaging specs are applied to the view before it is added to the body.
                LayoutApplier.applyBlockSpec(ctx, v, block.packaging);
                body.addView(v, slotIndex++, lp);
                // A block that is GONE or INVISIBLE suppresses the divider before the next block.
                leftNeighborVisible = v.getVisibility() == android.view.View.VISIBLE;
                host.slots.add(new Slot(host.slots.size(), block.regionCode, block.containerType, pretyped, v));
            } catch (Throwable t) {
                host.skipped++;
                host.note("区块渲染异常 region=" + block.regionCode + " " + t.getClass().getSimpleName());
                Log.w(TAG, "区块渲染异常 page=" + pageCode + " region=" + block.regionCode + "：" + t);
            }
        }

        // Runs over the whole body after all blocks are in; the returned count is only logged.
        int iconBmFilled = IconTags.applyTree(body);
        if (iconBmFilled > 0) {
            Log.i(TAG, "图标门牌兜底 filled=" + iconBmFilled);
        }

        // 无槽位且存在置灰区块：配置来源可信时显示显式空态，否则回落原布局
        boolean anyUnavailable = false;
        for (PageRenderParser.Block b : blocks) {
            if (b != null && !b.available) {
                anyUnavailable = true;
                break;
            }
        }
        // The empty-state decision applies only when no slot was added and at least one block was
        // marked unavailable.
        if (host.slots.isEmpty() && anyUnavailable) {
            boolean configTrusted;
            try {
                String src = RenderConfigProvider.currentSource(ctx);
                // Only the sources "cache" and "cdn", case-insensitive, count as trusted; a failed
                // lookup counts as untrusted.
                configTrusted = "cache".equalsIgnoreCase(src) || "cdn".equalsIgnoreCase(src);
            } catch (Throwable ignore) {
                Log.w(TAG, "配置来源读不到，按不可信处理：走原布局");
                configTrusted = false;
            }
            // Untrusted config with preset views collected falls through to the restore branch
            // below; untrusted config without presets still gets the empty state.
            if (!configTrusted && !create4sections.isEmpty()) {
                Log.i(TAG, "整页置灰但配置来源不可信 → 回落原布局（避免首屏误空）："
                        + host.describe());
            } else {
                // The empty state goes where the first block would have gone. Detached preset
                // views are not put back on this path.
                renderExplicitEmptyState(host, body, slotIndex);
                host.note("整页区块被显式置灰 → 显式空态（不回落原布局）");
                Log.i(TAG, "整页置灰，走显式空态：" + host.describe());
                // Registered on the EMPTY path too, so a later config that makes blocks available
                // rebuilds the page.
                watchConfigChanges(activity, root, body, pageCode, footer, onScene, onChip);
                return new Result(EMPTY, host.slots, host.skipped, host.unrendered, host.bodyInPlace);
            }
        }
        // 无槽位：把摘下来的区块视图放回 body
        if (host.slots.isEmpty() && !create4sections.isEmpty()) {
            for (java.util.Map.Entry<String, View> me : create4sections.entrySet()) {
                View sv = me.getValue();
                if (sv.getParent() != null) continue;
                // Views are re-added in discovery order with fresh match-width, wrap-height params
                // rather than their earlier params.
                body.addView(sv, slotIndex++,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            Log.i(TAG, "全部区块被跳过，回落到原布局：" + host.describe());
            // Reported as EMPTY even though the original views are visible again.
            return new Result(EMPTY, host.slots, host.skipped, host.unrendered, host.bodyInPlace);
        }
        Log.i(TAG, "壳装配完成 " + host.describe()
                + " 配置来源=" + RenderConfigProvider.currentSource(ctx));

        watchConfigChanges(activity, root, body, pageCode, footer, onScene, onChip);
        return new Result(RENDERED, host.slots, host.skipped, host.unrendered, host.bodyInPlace);
    }

    /** 整页无可显区块时显示的空态文案，文案优先取配置 */
    private static void renderExplicitEmptyState(Host host, LinearLayout body, int slotIndex) {
        // Wrapped as a whole so that a failure while building the empty state never breaks
        // assembly.
        try {
            Context ctx = host.context;
            String configured = null;
            try {
                // Configured text wins unless it is null or blank, in which case the string
                // resource is used.
                configured = RuntimePackaging.stateText("empty");
            } catch (Throwable ignore) {
            }
            TextView tv = new TextView(ctx);
            tv.setText((configured == null || configured.trim().isEmpty())
                    ? ctx.getString(R.string.copy_shell_empty_state)
                    : configured);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(ctx.getResources().getColor(R.color.color_text_sub));
            // getDimension returns pixels, hence the pixel unit.
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    ctx.getResources().getDimension(R.dimen.ts_body));
            int pad = dp(ctx, 24);
            tv.setPadding(pad, pad, pad, pad);
            // Tagged generated so the next assembly removes the empty state before inserting
            // blocks.
            markGenerated(tv);
            body.addView(tv, slotIndex,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Throwable t) {
            Log.w(TAG, "显式空态渲染失败：" + t);
        }
    }

    /** 已注册配置监听的 body（按 identityHashCode），每个 body 只注册一次 */
    private static final java.util.Set<Integer> WATCHED =
            java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    /**
     * 注册配置变更监听，变更时按新配置重新装配。页面相关对象以弱引用持有，
     * 页面已结束或 body 已脱离视图树时不再装配。
     */
    private static void watchConfigChanges(android.app.Activity activity, View root, LinearLayout body,
                                           String pageCode, View footer, OnSceneClick onScene,
                                           OnChipClick onChip) {
        if (body == null) return;
        // Adding inside the synchronized block doubles as the check: add returns false for a body
        // already registered.
        Integer key = System.identityHashCode(body);
        synchronized (WATCHED) {
            if (!WATCHED.add(key)) return;
        }
        // Page objects are held weakly so the listener does not keep the activity or its views
        // alive.
        final java.lang.ref.WeakReference<android.app.Activity> actRef =
                new java.lang.ref.WeakReference<>(activity);
        final java.lang.ref.WeakReference<View> rootRef = new java.lang.ref.WeakReference<>(root);
        final java.lang.ref.WeakReference<LinearLayout> bodyRef = new java.lang.ref.WeakReference<>(body);
        final java.lang.ref.WeakReference<View> footerRef = new java.lang.ref.WeakReference<>(footer);
        try {
            RenderConfigProvider.addConfigListener(new RenderConfigProvider.OnConfigChanged() {
                @Override
                public void onConfigChanged() {
                    try {
                        android.app.Activity act = actRef.get();
                        LinearLayout b = bodyRef.get();
                        // Skips the rebuild when the activity or body has been collected, or the
                        // activity is finishing.
                        if (act == null || b == null || act.isFinishing()) return;
                        // A body with no parent has left the view tree, so rebuilding it would be
                        // wasted work.
                        if (b.getParent() == null) return;
                        // The re-run calls watchConfigChanges again, but the WATCHED entry stops a
                        // second listener. The root may be null here if it was collected.
                        assembleEx(act, rootRef.get(), b, pageCode, footerRef.get(), onScene, onChip);
                    } catch (Throwable t) {
                        Log.w(TAG, "配置变更重装配失败 page=" + pageCode + "：" + t);
                    }
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "配置变更监听注册失败 page=" + pageCode + "：" + t);
        }
    }


    /**
     * getIdentifier returns 0 for a name with no matching id resource; any exception also maps to
     * 0.
     */
    private static int idOf(Context ctx, String name) {
        try {
            return ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Builds a block view from config alone, in priority order: scenes first, then a page
     * template, then label chips. Returns null when none of them yields content.
     */
    private static View renderGeneric(Host host, PageRenderParser.Block block) {
        Context ctx = host.context;
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        LayoutPackaging.Layout layoutSpec = LayoutPackaging.of(ctx, block.packaging);
        int pad = dp(ctx, layoutSpec.pagePaddingDp);
        // Only horizontal padding from the layout spec is applied; vertical spacing is left to
        // dividers and margins.
        root.setPadding(pad, 0, pad, 0);

        // Only scenes with a real display name are used.
        List<SceneConfig> scenes = namedScenes(scenesOf(host.pageCode, block));
        if (!scenes.isEmpty()) {
            // 非 portal 容器且有 activity 时按场景列表渲染，否则渲染成标签格
            if (block.container != ContainerRegistry.PORTAL && host.activity != null) {
                SceneListRenderer.renderItems(host.activity, root, scenes, host.pageCode,
                        (scene, position) -> {
                            if (host.sceneClick != null) {
                                host.sceneClick.onScene(block, scene, position);
                            }
                        });
            } else {
                addLabelGrid(host, root, sceneLabels(scenes), columns(block, layoutSpec), block);
            }
            // If the scenes produced no children, the same root is reused by the chip path below.
            if (root.getChildCount() > 0) {
                ModuleHead.renderHead(ctx, root, block, 0);
                ModuleHead.renderNote(ctx, root, block);
                return root;
            }
        }

        List<String[]> labels = chipsOf(block);
        // A template view is returned as-is, without the padded root, head or note, and wins over
        // chips even when labels exist.
        View templateView = PageTemplates.render(host, block);
        if (templateView != null) {
            return templateView;
        }
        if (labels.isEmpty()) {
            return null;
        }
        // Portal containers lay chips out as a grid; every other container lists them one per row.
        if (block.container == ContainerRegistry.PORTAL) {
            addLabelGrid(host, root, labels, columns(block, layoutSpec), block);
        } else {
            addLabelRows(host, root, labels, block);
        }
        if (root.getChildCount() <= 0) {
            return null;
        }
        ModuleHead.renderHead(ctx, root, block, 0);
        ModuleHead.renderNote(ctx, root, block);
        return root;
    }

    /** 列数：区块配置优先，其次布局配置，默认 3 */
    private static int columns(PageRenderParser.Block block, LayoutPackaging.Layout layout) {
        // Example: block gridColumns 0 and layout gridColumns 4 gives 4; both 0 gives 3.
        if (block != null && block.gridColumns > 0) {
            return block.gridColumns;
        }
        if (layout != null && layout.gridColumns > 0) {
            return layout.gridColumns;
        }
        return 3;
    }

    /** 场景 → [sceneCode, 显示名] */
    private static List<String[]> sceneLabels(List<SceneConfig> scenes) {
        // Produces [sceneCode, name] pairs and skips scenes whose name is blank.
        List<String[]> out = new ArrayList<>();
        for (SceneConfig s : scenes) {
            String name = s == null ? "" : s.name;
            if (name == null || name.trim().isEmpty()) continue;
            out.add(new String[]{s == null ? "" : s.sceneCode, name});
        }
        return out;
    }

    /** 只保留有名称、且名称不等于场景码的场景 */
    private static List<SceneConfig> namedScenes(List<SceneConfig> scenes) {
        // Example: a scene named "HOME" with code "home" is dropped because the name only repeats
        // the code, ignoring case.
        List<SceneConfig> out = new ArrayList<>();
        if (scenes == null) return out;
        for (SceneConfig s : scenes) {
            if (s == null || s.name == null) continue;
            String name = s.name.trim();
            String code = s.sceneCode == null ? "" : s.sceneCode.trim();
            if (name.isEmpty() || name.equalsIgnoreCase(code)) {
                continue;
            }
            out.add(s);
        }
        return out;
    }

    /**
     * Resolves scenes without a page code, which is passed to ScenesConfig.ofCode as null.
     */
    public static List<SceneConfig> scenesOf(PageRenderParser.Block block) {
        return scenesOf(null, block);
    }

    /** 区块的场景列表：优先 sceneCodes，为空时退到单个 sceneCode */
    public static List<SceneConfig> scenesOf(String pageCode, PageRenderParser.Block block) {
        // Codes that ofCode cannot resolve are dropped. The single sceneCode is tried only if the
        // list resolved nothing.
        List<SceneConfig> out = new ArrayList<>();
        if (block == null) return out;
        if (block.sceneCodes != null) {
            for (String code : block.sceneCodes) {
                SceneConfig scene = ScenesConfig.ofCode(code, pageCode);
                if (scene != null) out.add(scene);
            }
        }
        if (out.isEmpty() && block.sceneCode != null && !block.sceneCode.isEmpty()) {
            SceneConfig scene = ScenesConfig.ofCode(block.sceneCode, pageCode);
            if (scene != null) out.add(scene);
        }
        return out;
    }

    /**
     * 区块标签列表：labelsKeyed 产出 [key, label, tag]，labels 产出 [label, label]。
     */
    public static List<String[]> chipsOf(PageRenderParser.Block block) {
        // Keyed labels come first, then plain labels; both sets are included when both are
        // configured.
        List<String[]> out = new ArrayList<>();
        if (block == null) return out;
        if (block.labelsKeyed != null) {
            for (java.util.Map.Entry<String, String> e : block.labelsKeyed.entrySet()) {
                String label = e.getValue();
                if (label == null || label.trim().isEmpty()) continue;
                // The third element is looked up in labelTags under the same key and may be null.
                String url = block.labelTags == null ? null : block.labelTags.get(e.getKey());
                out.add(new String[]{e.getKey() == null ? "" : e.getKey(), label, url});
            }
        }
        if (block.labels != null) {
            for (String s : block.labels) {
                if (s == null || s.trim().isEmpty()) continue;
                // Plain labels give two-element rows, so readers check length > 2 before using the
                // tag.
                out.add(new String[]{s, s});
            }
        }
        return out;
    }

    /** 标签格：每个 [key, label, tag?] 一格，有设计图标的用图标格，有 tag 的在文字下加胶囊标签 */
    private static void addLabelGrid(Host host, LinearLayout root, List<String[]> labels, int cols,
                                     PageRenderParser.Block block) {
        // An empty label list leaves root untouched, so renderGeneric's child count check then
        // fails.
        if (labels.isEmpty()) return;
        BlockGrid.fill(host.context, root, labels, cols,
                block == null ? null : block.containerType,
                BlockGrid.collapseOptIn(block),
                UiLabels.copy(host.context, host.pageCode, "more_entry", R.string.copy_more_entry),
                new BlockGrid.CellFactory() {
                    @Override
                    public View cell(Context ctx, int index, String[] chipRow) {
                        // A non-zero design icon for the row key switches the cell to an icon
                        // tile.
                        int staticIcon = ToolCenter.designIcon(chipRow[0]);
                        if (staticIcon != 0) {
                            View v = ToolCenter.buildTileRes(ctx, chipRow[1], chipRow[0],
                                    host.pageCode, staticIcon, chipRow.length > 2 ? chipRow[2] : null);
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (host.chipClick != null) {
                                        // The click reports the row key, label and grid index, and
                                        // does nothing when no chip callback is set.
                                        host.chipClick.onChip(block, chipRow[0], chipRow[1], index);
                                    }
                                }
                            });
                            return v;
                        }
                        TextView tv = new TextView(ctx);
                        tv.setGravity(Gravity.CENTER);
                        tv.setPadding(dp(ctx, 4), dp(ctx, 12), dp(ctx, 4), dp(ctx, 12));
                        tv.setText(chipRow[1]);
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (host.chipClick != null) {
                                    host.chipClick.onChip(block, chipRow[0], chipRow[1], index);
                                }
                            }
                        });
                        // Without a tag, the bare text cell is the whole grid cell.
                        String sub = chipRow.length > 2 ? chipRow[2] : null;
                        if (sub == null || sub.trim().isEmpty()) return tv;
                        LinearLayout wrap = new LinearLayout(ctx);
                        wrap.setOrientation(LinearLayout.VERTICAL);
                        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
                        wrap.addView(tv, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        TextView cap = new TextView(ctx);
                        cap.setText(sub);
                        cap.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                                ctx.getResources().getDimensionPixelSize(R.dimen.ts_label));
                        cap.setTextColor(ctx.getResources().getColor(R.color.color_text_sub));
                        cap.setPadding(dp(ctx, 6), dp(ctx, 1), dp(ctx, 6), dp(ctx, 1));
                        android.graphics.drawable.GradientDrawable capBg =
                                new android.graphics.drawable.GradientDrawable();
                        // A radius far larger than the pill's height turns the outline into a
                        // fully rounded capsule.
                        capBg.setCornerRadius(dp(ctx, 999));
                        capBg.setStroke(dp(ctx, 1),
                                ctx.getResources().getColor(R.color.color_black_alpha_20));
                        cap.setBackground(capBg);
                        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        cp.topMargin = dp(ctx, 2);
                        wrap.addView(cap, cp);
                        wrap.setTag("copy:" + (block == null ? "" : block.regionCode) + ".tag");
                        return wrap;
                    }
                });
    }

    /** 标签行：每个标签一行文字，点击走标签回调 */
    private static void addLabelRows(Host host, LinearLayout root, List<String[]> labels,
                                     PageRenderParser.Block block) {
        for (int i = 0; i < labels.size(); i++) {
            // Copied into a final local so each click listener reports its own row position.
            final int pos = i;
            String[] row = labels.get(i);
            TextView tv = new TextView(host.context);
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setPadding(dp(host.context, 4), dp(host.context, 14),
                    dp(host.context, 4), dp(host.context, 14));
            tv.setText(row[1]);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (host.chipClick != null) {
                        host.chipClick.onChip(block, row[0], row[1], pos);
                    }
                }
            });
            root.addView(tv);
        }
    }

    /** 依次尝试页码、别名页码、配置别名，自动把页面接入壳装配 */
    public static boolean autoAdopt(android.app.Activity activity) {
        // Tries the screen's page code, its alias, then the config alias, stopping at the first
        // that adopts. Any exception returns false and leaves the page as it was.
        if (activity == null) return false;
        try {
            String shellPage = ScreenBridge.pageCodeOf(activity);
            String compatPage = ScreenBridge.aliasPageCode(activity, shellPage);
            String configAliasPage = PageRegistry.configKeyAlias(activity);
            return adoptPage(activity, shellPage)
                    || adoptPage(activity, compatPage)
                    || adoptPage(activity, configAliasPage);
        } catch (Throwable t) {
            Log.w(TAG, "自动接壳异常（不影响页面）: " + t);
            return false;
        }
    }

    /** 已自动接壳的容器 */
    private static final java.util.WeakHashMap<android.view.View, String> AUTO_ADOPTED =
            new java.util.WeakHashMap<>();

    /**
     * 声明式区块视图须同在一个垂直 LinearLayout 中，且从第一个区块起其后全是声明区块，
     * 才以该容器为 body 装配。
     */
    private static boolean adoptPage(android.app.Activity activity, String pageCode) {
        if (pageCode == null || pageCode.isEmpty()) return false;
        java.util.List<PageRenderParser.Block> blocks = RenderConfigProvider.pageBlocks(activity, pageCode);
        if (blocks == null || blocks.isEmpty()) return false;

        // Maps region code to sectionId for every block that declares one; without any there is
        // nothing to adopt.
        java.util.LinkedHashMap<String, String> sections = new java.util.LinkedHashMap<>();
        for (PageRenderParser.Block block : blocks) {
            if (block == null || block.regionCode == null) continue;
            String sectionId = sectionIdOf(block);
            if (sectionId != null && !sectionId.isEmpty()) sections.put(block.regionCode, sectionId);
        }
        if (sections.isEmpty()) return false;

        android.view.View content = activity.findViewById(android.R.id.content);
        if (content == null) return false;
        android.view.ViewGroup parent = null;
        java.util.LinkedHashSet<View> owned = new java.util.LinkedHashSet<>();
        // Every declared section must exist under the content view and share one parent; one
        // missing view or a second parent aborts adoption.
        for (String sid : sections.values()) {
            int sectionViewId = idOf(activity, sid);
            View sv = sectionViewId != 0 ? content.findViewById(sectionViewId) : null;
            if (sv == null) {
                Log.i(TAG, "自动接壳不接管（视图缺失）：page=" + pageCode + " " + sid);
                return false;
            }
            if (!(sv.getParent() instanceof android.view.ViewGroup)) return false;
            android.view.ViewGroup svParent = (android.view.ViewGroup) sv.getParent();
            if (parent == null) {
                parent = svParent;
            } else if (parent != svParent) {
                Log.i(TAG, "自动接壳不接管（区块不在同一个容器里）：page=" + pageCode);
                return false;
            }
            owned.add(sv);
        }
        // Only a vertical LinearLayout can serve as body, since assembleEx inserts blocks in a
        // single column.
        if (!(parent instanceof android.widget.LinearLayout)
                || ((android.widget.LinearLayout) parent).getOrientation() != android.widget.LinearLayout.VERTICAL) {
            Log.i(TAG, "自动接壳不接管（容器不是垂直 LinearLayout）：page=" + pageCode);
            return false;
        }
        android.widget.LinearLayout body = (android.widget.LinearLayout) parent;
        boolean seenOwned = false;
        // Leading non-section children are allowed, but once the first section is seen every later
        // child must be a section. Example: [header, A, B] passes; [A, B, footer] and [A, x, B]
        // are rejected.
        for (int i = 0; i < body.getChildCount(); i++) {
            if (owned.contains(body.getChildAt(i))) {
                seenOwned = true;
            } else if (seenOwned) {
                Log.i(TAG, "自动接壳不接管（声明块之间/之后还有别的视图，或页面已接过壳）：page=" + pageCode
                        + " 容器子视图=" + body.getChildCount() + " 声明区块=" + owned.size());
                return false;
            }
        }

        // Checked after the structure test; a container already in the map is not assembled again.
        if (AUTO_ADOPTED.containsKey(parent)) return false;
        // With no footer, blocks are appended at the end of the container, and no click callbacks
        // are wired.
        PageShell.Result r = assembleEx(activity, content, body, pageCode, null, null, null);
        // Recorded after the assembly attempt whatever its result code.
        AUTO_ADOPTED.put(parent, pageCode);
        Log.i(TAG, "自动接壳完成 page=" + pageCode + " 容器子视图=" + body.getChildCount()
                + " 槽位=" + r.slots.size() + " 跳过=" + r.skipped + " 未渲染=" + r.unrendered);
        // Counts as adopted only when the shell actually handled the page.
        return r.code == PageShell.RENDERED || r.code == PageShell.EMPTY;
    }

    /** 区块门禁：访问状态为锁定或会员角标时跳过；判定异常按未锁定处理 */
    private static boolean isGateLocked(Host host, PageRenderParser.Block block) {
        // Blocks without a gate, or with gate "none", are never locked.
        if (host == null || block == null) return false;
        String gate = block.accessGate;
        if (gate == null || gate.isEmpty() || "none".equals(gate)) return false;
        try {
            android.app.Activity a = host.activity;
            // The activity may be null here; any exception from the access check leaves the block
            // visible.
            ContentAccessUtils.AccessState state = ContentAccessUtils.getAccessState(a, gate, CoinManager.isVip(a));
            // Both the locked state and the VIP badge state hide the block.
            return state == ContentAccessUtils.AccessState.LOCKED || state == ContentAccessUtils.AccessState.VIP_BADGE;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 标记壳生成视图的 tag key */
    public static final int GEN_TAG_ID = R.id.pageshell_gen;

    public static void markGenerated(View v) {
        // Marks a view so stripGenerated removes it on the next assembly.
        if (v != null) v.setTag(GEN_TAG_ID, Boolean.TRUE);
    }

    public static boolean isGenerated(View v) {
        return v != null && Boolean.TRUE.equals(v.getTag(GEN_TAG_ID));
    }

    /** 移除容器内此前由壳生成的视图 */
    public static void stripGenerated(LinearLayout body) {
        // Collects first and removes afterwards, so the view tree is not changed while it is being
        // traversed.
        if (body == null) return;
        java.util.List<View> stale = new java.util.ArrayList<>();
        collectGenerated(body, stale);
        for (View v : stale) {
            if (v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }
    }

    private static void collectGenerated(ViewGroup group, java.util.List<View> out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (isGenerated(child)) {
                out.add(child); // 生成视图整体移除，不再深入其子树
            } else if (child instanceof ViewGroup) {
                collectGenerated((ViewGroup) child, out);
            }
        }
    }

    /**
     * 功能开关下线判定：逐个开关项决策，命中且 on=false 时下线本区块；
     * 全站级范围的规则不下线区块，只记日志。判定异常按不生效处理。
     */
    private static boolean isSwitchedOff(String rawJson, Host host, PageRenderParser.Block block, String seed) {
        // Checks every switch item in the config. The first non-site-wide rule that hits and
        // resolves off hides the block; site-wide hits are only logged, and the loop continues.
        if (rawJson == null || rawJson.isEmpty() || block == null) return false;
        try {
            JSONObject doc = FeatureSwitch.parsedDoc(rawJson);
            JSONArray items = FeatureSwitch.switchesOf(doc);
            if (items == null || items.length() == 0) return false;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                // The key is read from "switch_key", falling back to "switchKey"; items without a
                // key are skipped.
                String key = item.optString("switch_key", item.optString("switchKey", null));
                if (key == null || key.isEmpty()) continue;
                // The decision covers this page, region and scene code, with the device seed used
                // for rollout.
                FeatureSwitch.Decision d = FeatureSwitch.decide(rawJson,
                        key, host.pageCode, block.regionCode, block.sceneCode, null, seed, true);
                if (d.hit && !d.on) {
                    if (!FeatureSwitch.isSiteWideScope(item)) {
                        Log.i(TAG, "开关下线区块 page=" + host.pageCode
                                        + " region=" + block.regionCode + " key=" + key
                                        + " → " + d.detail);
                        host.note("开关下线 region=" + block.regionCode + " key=" + key);
                        return true;
                    } else {
                        Log.i(TAG, "全站级规则不下线区块（护栏）page=" + host.pageCode
                                        + " region=" + block.regionCode + " key=" + key
                                        + " → " + d.detail);
                    }
                }
            }
        } catch (Throwable t) {
            // Any parse or decision error leaves the block visible.
            Log.w(TAG, "开关判定异常（按不生效处理）：" + t.getClass().getSimpleName());
        }
        return false;
    }

    /** 区块 packaging 中的 sectionId（宿主布局里的视图 id 名），缺失返回 null */
    public static String sectionIdOf(PageRenderParser.Block block) {
        // A blank value or the literal text "null" is treated as no sectionId; otherwise the
        // trimmed value is returned.
        if (block == null || block.packaging == null) return null;
        try {
            String s = block.packaging.optString("sectionId", null);
            return (s == null || s.trim().isEmpty() || "null".equals(s)) ? null : s.trim();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** parent 是否为 child 本身或其祖先（最多向上查 64 层） */
    public static boolean contains(View parent, View child) {
        // Walks up at most 64 ancestors from child; a deeper match returns false.
        if (parent == null || child == null) return false;
        if (parent == child) return true;
        ViewParent p = child.getParent();
        int hop = 0;
        while (p instanceof View && hop++ < 64) {
            if (p == parent) return true;
            p = ((View) p).getParent();
        }
        return false;
    }

    /** 开关灰度判定用的设备/用户种子 */
    public static String deviceSeed(Context ctx) {
        // Uses the user id when one exists, otherwise the device id, as the rollout seed.
        return UserAgreementManager.getUserOrDeviceId(ctx);
    }

    /**
     * Rounds to the nearest pixel: 5dp at density 1.5 gives 7.5 + 0.5, which truncates to 8. Any
     * exception returns the dp value unchanged.
     */
    public static int dp(Context ctx, int v) {
        try {
            float d = ctx.getResources().getDisplayMetrics().density;
            return (int) (v * d + 0.5f);
        } catch (Throwable t) {
            return v;
        }
    }

}
