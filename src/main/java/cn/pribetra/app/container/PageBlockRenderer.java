/*
 * Renders the server-configured blocks of one page into a vertical host layout and reports the
 * outcome as one of four result codes. renderPage fetches and sorts the page's blocks. It drops
 * blocks that are unavailable, switched off, waiting for a subject choice or not visible, resolves
 * each remaining block's scene codes and passes the block to renderBlock. renderBlock draws a lock
 * bar, a chip block, an itemized list, a grid, a generic list or a plain list. Scene clicks go
 * through dispatchSceneClick, which tries the configured action before the caller's listener.
 * tryRenderWithLayer wraps this for layer pages and routes clicks through LayerNavigator.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.SceneAdapter;
import cn.pribetra.app.container.layout.LayoutApplier;
import cn.pribetra.app.container.page.ModuleHead;
import cn.pribetra.app.container.route.ActionRouter;
import cn.pribetra.app.container.scope.ScopeDecision;
import cn.pribetra.app.container.scope.ScopeGuard;
import cn.pribetra.app.container.scope.ScopeSources;
import cn.pribetra.app.container.switches.FeatureSwitch;
import cn.pribetra.app.layer.LayerNavigator;
import cn.pribetra.app.uilts.UserAgreementManager;
import cn.pribetra.app.uilts.ErrorLogger;
import cn.pribetra.app.uilts.MemberChecker;
import cn.pribetra.app.uilts.ContentAccessUtils;
import cn.pribetra.app.view.ExpandGridView;

import java.util.ArrayList;
import java.util.List;

import app.layer.PageContentResolver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 页面级区块渲染入口：按后台下发的 pageBlocks 逐块渲染到宿主容器。
 * 无内容的块跳过，块之间等距。
 */
public final class PageBlockRenderer {

    private static final String TAG = "PageBlockRenderer";

    /** 点击回调：携带当前块与所点项的 scene */
    public interface OnSceneClick {
        /**
         * index is a position in the block's resolved scene list, not in its raw sceneCodes,
         * because unresolvable codes are dropped first.
         */
        void onScene(PageRenderParser.Block block, SceneConfig scene, int index);
    }

    /** 选项点击回调：携带当前块与所点标签 */
    public interface OnChipClick {
        /**
         * multi is passed through unchanged from ChipBlockRenderer's own callback.
         */
        void onChip(PageRenderParser.Block block, String label, int index, boolean multi);
    }

    /** 渲染结果码 */
    public static final int NOT_HANDLED = 0;  // 没接管：页面未配块
    public static final int RENDERED    = 1;  // 渲染了且有内容
    /**
     * Also returned when every block is unavailable or has neither scenes nor labels; HIDDEN wins
     * only when at least one block was switched off or judged invisible.
     */
    public static final int EMPTY       = 2;  // 接管了但块都没渲染出来
    /** 接管了但内容整体被开关判不可见 */
    public static final int HIDDEN      = 3;

    private PageBlockRenderer() {}

    /** 该页是否配了可渲染的块（两块起；单块须 pageRenderBlocks 开启才接管） */
    public static boolean handles(Activity act, String pageCode) {
        if (act == null || pageCode == null || pageCode.isEmpty()) return false;
        List<PageRenderParser.Block> blocks = RenderConfigProvider.pageBlocks(act, pageCode);
        if (blocks == null || blocks.isEmpty()) return false;
        // Two or more blocks are always taken over; exactly one block needs the page's opt-in, so
        // one block with opt-in off gives false. renderPage applies the same rule, so the two
        // agree.
        return blocks.size() >= 2 || RenderConfigProvider.pageRenderBlocks(act, pageCode);
    }

    /**
     * 开关判定：本块命中开关且 on=false 即隐藏该区块；全站级规则只记日志、不下线区块。
     */
    private static boolean isSwitchedOff(Context ctx, String configJson, String pageCode,
                                         PageRenderParser.Block blk, String studentId) {
        // Without config JSON no switch can apply, so the block stays visible.
        if (configJson == null || configJson.isEmpty() || blk == null) return false;
        try {
            JSONArray switches = FeatureSwitch.switchesOf(FeatureSwitch.parsedDoc(configJson));
            if (switches == null || switches.length() == 0) return false;
            String region = blk.regionCode;
            for (int i = 0; i < switches.length(); i++) {
                org.json.JSONObject sw = switches.optJSONObject(i);
                if (sw == null) continue;
                // The snake_case key is read first and camelCase is the fallback; entries with
                // neither are skipped.
                String key = sw.optString("switch_key", sw.optString("switchKey", null));
                if (key == null || key.isEmpty()) continue;
                // Every switch key is checked against this block's page, region and scene. The
                // first one that hits and is off hides the block, unless its scope is site-wide.
                FeatureSwitch.Decision d = ScopeGuard.forSwitch(
                        ctx, configJson, key, pageCode, region, blk.sceneCode, true);
                if (d != null && d.hit && !d.on) {
                    // A site-wide off switch is only logged here, so a single global rule cannot
                    // blank every block on the page.
                    if (FeatureSwitch.isSiteWideScope(sw)) {
                        Log.i(TAG, "全站级规则不下线区块（护栏）pageCode=" + pageCode
                                + " region=" + region + " key=" + key + " → " + d.detail);
                        continue;
                    }
                    Log.i(TAG, "开关下线区块 pageCode=" + pageCode + " region=" + region
                            + " key=" + key + " → " + d.detail);
                    return true;
                }
            }
        } catch (Exception e) {
            // Any parse or evaluation failure counts as no switch, so the block is still rendered.
            Log.w(TAG, "开关判定异常（按不生效处理）: " + e.getClass().getSimpleName());
        }
        return false;
    }

    /** 主入口：按块排序后逐块渲染到 host */
    public static int renderPage(Activity act, LinearLayout host, String pageCode, OnSceneClick listener) {
        // With no chip listener, chip blocks render without a click callback.
        return renderPage(act, host, pageCode, listener, null);
    }

    public static int renderPage(Activity act, LinearLayout host, String pageCode,
                                 OnSceneClick listener, OnChipClick chipListener) {
        // NOT_HANDLED returns happen before anything is added to host.
        if (act == null || host == null || pageCode == null || pageCode.isEmpty()) return NOT_HANDLED;
        List<PageRenderParser.Block> raw = RenderConfigProvider.pageBlocks(act, pageCode);
        if (raw == null || raw.isEmpty()) return NOT_HANDLED;
        boolean renderBlocks = RenderConfigProvider.pageRenderBlocks(act, pageCode);
        if (raw.size() < 2 && !renderBlocks) return NOT_HANDLED; // 单块未开 opt-in

        // This page-level layout only feeds the log line; each block gets its own layout from its
        // packaging below.
        LayoutPackaging.Layout pack = LayoutPackaging.of(act, null);
        Log.i(TAG, "区块渲染接管 pageCode=" + pageCode + " 块数=" + raw.size()
                + " optIn=" + renderBlocks + " 版式=" + pack.blockGapDp + "dp距");

        int total = 0;
        int hidden = 0;
        int subjectPending = 0;
        // Read once and shared by the switch check, the scope guard and click dispatch for every
        // block.
        String configJson = RenderConfigProvider.rawConfigJson(act);
        // Runs before the loop, so it precedes every ScopeGuard call below.
        ScopeSources.install(act);
        String studentId = UserAgreementManager.getUserOrDeviceId(act);
        // Blocks are appended to host in sorted order, so the sort decides their vertical order.
        for (PageRenderParser.Block blk : PageRenderParser.sorted(raw)) {
            if (blk == null || !blk.available) continue;
            // 开关下线 → 直接不渲染
            if (isSwitchedOff(act, configJson, pageCode, blk, studentId)) { hidden++; continue; }
            // 需先选科目的块暂不渲染；不可见的块计入隐藏
            ScopeDecision sd = ScopeGuard.forBlock(
                    act, configJson, pageCode, blk.regionCode, blk.sceneCode, true);
            // Subject-pending blocks are counted apart from hidden ones, because only they can
            // trigger the subject guide.
            if (sd.needSubjectChoice) { subjectPending++; continue; }
            if (!sd.visible) { hidden++; continue; }
            List<SceneConfig> scenes = scenesOf(blk, pageCode);
            // A block with no resolved scenes but with labels still renders as a chip block. One
            // with neither adds nothing and is not counted.
            if (scenes.isEmpty() && !blk.hasLabels()) continue; // 无内容跳过
            renderBlock(act, host, blk, scenes, LayoutPackaging.of(act, blk.packaging),
                    listener, chipListener, configJson, pageCode);
            total++;
        }
        // The guide appears only when nothing rendered. If even one block rendered, pending blocks
        // are simply left out.
        if (total == 0 && subjectPending > 0) {
            // 全部区块都在等待选科目 → 渲染选科目引导
            renderSubjectGuide(act, host, pageCode);
            return RENDERED;
        }
        // Example: one block switched off and two with no content give total 0 and hidden 1, so
        // the result is HIDDEN.
        if (total == 0) return hidden > 0 ? HIDDEN : EMPTY;
        return RENDERED;
    }

    /** 科目兜底引导：文案走后台 UiLabels，点击进课程选择页 */
    private static void renderSubjectGuide(Activity act, LinearLayout host, String pageCode) {
        try {
            // The copy key is scope_pick_subject, with the bundled string resource as fallback.
            String copy = UiLabels.copy(act, pageCode, "scope_pick_subject",
                    R.string.copy_qb_pick_subject);
            TextView guide = new TextView(act);
            guide.setText(copy);
            guide.setGravity(android.view.Gravity.CENTER);
            int pad = dp(act, 16);
            // 16dp sides with doubled vertical padding, i.e. 32dp top and bottom.
            guide.setPadding(pad, pad * 2, pad, pad * 2);
            guide.setClickable(true);
            guide.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Always routes to the course_picker page, whatever pageCode was rendered.
                    ActionRouter.dispatch(act, JumpType.PAGE, "course_picker", null);
                }
            });
            host.addView(guide, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Log.i(TAG, "科目兜底引导已渲染 pageCode=" + pageCode);
        } catch (Throwable t) {
            // On failure the guide is missing, but renderPage still returns RENDERED.
            ErrorLogger.logIgnored(t);
        }
    }

    /**
     * 单块渲染：块之间放等距带 → 访问门锁定则渲染锁定条 → 无场景走选项块，否则按容器类型渲染场景。
     */
    private static void renderBlock(final Activity act, LinearLayout host, final PageRenderParser.Block blk,
                                    final List<SceneConfig> scenes, LayoutPackaging.Layout layout,
                                    final OnSceneClick listener,
                                    final OnChipClick chipListener, final String configJson,
                                    final String pageCode) {
        // A gap goes only before a block that follows an existing child, so the first block has no
        // leading gap.
        if (host.getChildCount() > 0) {
            View gap = new View(act);
            host.addView(gap, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(act, layout.blockGapDp)));
        }
        ContentAccessUtils.AccessState gate = ContentAccessUtils.getAccessState(
                act, blk.accessGate, MemberChecker.isVip(act));
        // LOCKED and VIP_BADGE both replace the whole block with a lock bar, so no head, note or
        // packaging is applied.
        if (gate == ContentAccessUtils.AccessState.LOCKED
                || gate == ContentAccessUtils.AccessState.VIP_BADGE) {
            renderLocked(act, host, blk);
            return;
        }
        // 选项模式：块内无场景时渲染 labels
        if (scenes.isEmpty()) {
            // Chips go straight into host, not into a packaging target, and skip LayoutApplier and
            // ModuleHead.
            ChipBlockRenderer.render(act, host, blk.labels, android.graphics.Color.WHITE,
                    chipListener == null ? null : new ChipBlockRenderer.OnChipClick() {
                        @Override
                        public void onChip(String label, int index, boolean multi) {
                            chipListener.onChip(blk, label, index, multi);
                        }
                    }, layout.chipRadiusDp);
            return;
        }
        // Content goes into the target returned for this packaging, which receives packaging, head
        // and note afterwards.
        LinearLayout target = LayoutApplier.hostOf(act, host, blk.packaging);
        // Itemized packaging takes priority over the block's container type.
        if (LayoutApplier.itemized(blk.packaging)) {
            SceneListRenderer.renderItems(act, target, scenes, new SceneListRenderer.OnSceneClick() {
                @Override public void onScene(SceneConfig scene, int index) {
                    dispatchSceneClick(act, configJson, pageCode, blk, scene, index, listener);
                }
            });
        } else {
            ContainerRegistry type = blk.container;
            // PORTAL renders a grid, GENERIC a generic list, and every other type a plain list.
            if (type == ContainerRegistry.PORTAL) {
                renderGrid(act, target, blk, scenes, layout, listener, configJson, pageCode);
            } else if (type == ContainerRegistry.GENERIC) {
                GenericListRenderer.render(act, target, scenes,
                        new GenericListRenderer.OnItemClick() {
                            @Override
                            public void onItem(SceneConfig s) {
                                dispatchSceneClick(act, configJson, pageCode, blk, s,
                                        scenes.indexOf(s), listener);
                            }
                        });
            } else {
                // 其余类型一律走列表
                SceneListRenderer.render(act, target, scenes,
                        new SceneListRenderer.OnSceneClick() {
                            @Override public void onScene(SceneConfig scene, int index) {
                                dispatchSceneClick(act, configJson, pageCode, blk, scene, index, listener);
                            }
                        });
            }
        }
        // Packaging is applied after the content is added, and head and note are rendered last.
        LayoutApplier.apply(act, target, blk.packaging);
        ModuleHead.renderHead(act, target, blk, 0);
        ModuleHead.renderNote(act, target, blk);
    }

    /** 访问门锁定态：渲染一条锁定条 */
    private static void renderLocked(Activity act, LinearLayout host, PageRenderParser.Block blk) {
        // Title falls back from blk.title to containerType, then to the empty string.
        String title = (blk.title != null && !blk.title.isEmpty()) ? blk.title
                : (blk.containerType != null ? blk.containerType : "");
        List<SceneConfig> lock = new ArrayList<>();
        // The lock card uses the region code (or "") as its code and a fixed string resource as
        // its subtitle.
        SceneConfig lockCard = new SceneConfig(blk.regionCode != null ? blk.regionCode : "",
                title, act.getString(R.string.copy_java_practice_mode_fragment_009), 0, true);
        lock.add(lockCard);
        // No listener is passed, so this renderer gets no tap callback for the lock bar.
        GenericListRenderer.render(act, host, lock, null);
        Log.i(TAG, "区块级门禁锁定 → 渲染锁定条：" + blk.regionCode + " gate=" + blk.accessGate);
    }

    /**
     * 门户块：按列数网格展示场景，图标与版式进 SceneAdapter。
     */
    private static void renderGrid(Activity act, LinearLayout host, PageRenderParser.Block blk,
                                   final List<SceneConfig> scenes,
                                   LayoutPackaging.Layout layout, final OnSceneClick listener,
                                   final String configJson, final String pageCode) {
        // See gridColumns for which source wins.
        int cols = gridColumns(blk, layout);
        ExpandGridView grid = new ExpandGridView(act);
        grid.setNumColumns(cols);
        SceneAdapter adapter = new SceneAdapter(act, scenes);
        // Both icon maps come from the same sceneIcons data.
        adapter.setIconResMap(SceneListRenderer.iconsOf(blk.sceneIcons));
        adapter.setIconUrlMap(SceneListRenderer.iconUrlsOf(blk.sceneIcons));
        applyGridLabelSize(adapter, blk.packaging);
        applyGridCellCard(adapter, blk.packaging);
        grid.setAdapter(adapter);
        // Runs after setAdapter with the same column count.
        AdaptiveLayout.applyGridColumns(act, grid, cols);
        adapter.setOnSceneClickListener(new SceneAdapter.OnSceneClickListener() {
            @Override public void onSceneClick(int position, String sceneName) {
                // Guards against adapter positions outside the scene list before indexing into it.
                if (position < 0 || position >= scenes.size()) return;
                dispatchSceneClick(act, configJson, pageCode, blk, scenes.get(position), position, listener);
            }
        });
        // Only horizontal padding is set from the page padding; vertical padding is zero.
        int inset = dp(act, layout.pagePaddingDp);
        grid.setPadding(inset, 0, inset, 0);
        host.addView(grid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** 格子字号：component.text.size 在 9~24 内才应用 */
    private static void applyGridLabelSize(SceneAdapter adapter, JSONObject packaging) {
        if (adapter == null || packaging == null) return;
        JSONObject comp = packaging.optJSONObject("component");
        JSONObject label = comp == null ? null : comp.optJSONObject("text");
        if (label == null) return;
        // Example: 14 is applied. 30, or a missing size (read as 0), is ignored and the adapter
        // keeps its own size.
        double size = label.optDouble("size", 0);
        if (size >= 9 && size <= 24) adapter.setTextSize((float) size);
    }

    /** 格子卡片效果开关：component.cell.card = none/0/off 关掉卡片效果 */
    private static void applyGridCellCard(SceneAdapter adapter, JSONObject packaging) {
        if (adapter == null || packaging == null) return;
        JSONObject comp = packaging.optJSONObject("component");
        JSONObject cell = comp == null ? null : comp.optJSONObject("cell");
        if (cell == null) return;
        // The match ignores case and surrounding spaces, so " OFF " also disables; "0" must match
        // exactly. Other values leave the adapter unchanged.
        String card = cell.optString("card", "").trim();
        if ("none".equalsIgnoreCase(card) || "0".equals(card) || "off".equalsIgnoreCase(card)) {
            adapter.setCardEffectsEnabled(false);
        }
    }

    /** 网格列数：版式显式配了用版式，否则块内 gridColumns，再否则版式默认 */
    private static int gridColumns(PageRenderParser.Block blk, LayoutPackaging.Layout layout) {
        // Example: explicit layout of 4 with block value 3 gives 4. Non-explicit layout with block
        // 3 gives 3. Block 0 falls back to the layout default.
        if (layout.gridColumnsExplicit) return layout.gridColumns;
        if (blk != null && blk.gridColumns > 0) return blk.gridColumns;
        return layout.gridColumns;
    }

    private static int dp(Activity act, int dp) {
        float d = act.getResources().getDisplayMetrics().density;
        // Rounds to nearest: 16dp at density 2.75 is 44.0 + 0.5, which truncates to 44px.
        return (int) (dp * d + 0.5f);
    }

    /** 宿主不是 LinearLayout 时在其中加一层纵向 LinearLayout */
    private static LinearLayout linearHostOf(Activity act, ViewGroup group) {
        // An existing LinearLayout is reused so blocks append to it directly; otherwise a new
        // vertical wrapper is added on every call.
        if (group instanceof LinearLayout) {
            return (LinearLayout) group;
        }
        LinearLayout host = new LinearLayout(act);
        host.setOrientation(LinearLayout.VERTICAL);
        group.addView(host, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return host;
    }

    /** 块内 sceneCodes 转 SceneConfig（找不到的跳过） */
    private static List<SceneConfig> scenesOf(PageRenderParser.Block blk, String pageCode) {
        List<SceneConfig> scenes = new ArrayList<>();
        // Codes are resolved in order against this page, and codes that resolve to null are
        // dropped.
        for (String code : blk.sceneCodes) {
            SceneConfig s = ScenesConfig.ofCode(code, pageCode);
            if (s != null) scenes.add(s);
        }
        return scenes;
    }

    /** 点击分发：返回值 = ActionRouter 是否接住 */
    private static boolean dispatchSceneClick(Activity act, String configJson, String pageCode,
                                              PageRenderParser.Block blk, SceneConfig scene, int index,
                                              OnSceneClick listener) {
        // 后台配置的动作优先，未接住再交给回调
        if (configJson != null && !configJson.isEmpty() && blk != null) {
            try {
                String sceneCode = scene == null ? null : scene.sceneCode;
                if (ActionRouter.fromDoc(act, configJson, pageCode, blk.regionCode, sceneCode)) {
                    // When the router handles the click, the listener is not called.
                    return true;
                }
            } catch (Throwable t) {
                // A routing exception falls through to the listener instead of swallowing the
                // click.
                ErrorLogger.logIgnored(t);
            }
        }
        // Returns false both when the listener ran and when there was none.
        if (listener != null) listener.onScene(blk, scene, index);
        return false;
    }

    /** 层页渲染：点击先按层内 scene 键打开，再按 sceneCode 打开；返回是否接管 */
    public static boolean tryRenderWithLayer(final Activity act, ViewGroup group, String pageCode,
                                             final String layerCode) {
        if (act == null || group == null || pageCode == null || pageCode.isEmpty()) return false;
        // Checked first so no wrapper layout is added to group for a page that will not be taken
        // over.
        if (!handles(act, pageCode)) return false;
        int result = renderPage(act, linearHostOf(act, group), pageCode, new OnSceneClick() {
            @Override
            public void onScene(PageRenderParser.Block block, SceneConfig scene, int index) {
                String sceneCode = scene == null ? null : scene.sceneCode;
                // The layer-scoped key is tried first and the bare sceneCode second; if neither
                // opens, the click is only logged.
                String layerKey = sceneCode == null ? "" : PageContentResolver.sceneKey(layerCode, sceneCode);
                if (!layerKey.isEmpty() && LayerNavigator.open(act, layerKey)) return;
                if (sceneCode != null && LayerNavigator.open(act, sceneCode)) return;
                Log.i(TAG, "scene-exit fallback: " + (sceneCode == null ? "-" : sceneCode)
                        + " @ " + layerCode);
            }
        });
        // HIDDEN counts as taken over because the page is configured and its blocks were hidden on
        // purpose; EMPTY does not.
        return result == RENDERED || result == HIDDEN;
    }

}
