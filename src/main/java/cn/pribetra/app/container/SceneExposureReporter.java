/*
 * Reports which scene cells of a grid are on screen, sending each scene code at most once per
 * visibility window. onVisible opens the window and clears the dedup set only on a
 * hidden-to-visible change, onScrolled reports only while the window is open, and onHidden closes
 * the window. All three, plus the retry posted to the view, share the windowOpen flag and the
 * reported set. New codes are batched for each pass and sent in one trackSceneExposure call,
 * together with the page code and the chosen course code.
 */
package cn.pribetra.app.container;

import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;

import cn.pribetra.app.uilts.EventTracker;
import cn.pribetra.app.uilts.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 场景网格的曝光上报器。
 *
 * 生命周期：
 *  1. {@link #onVisible}   打开追踪窗口（由隐到现时清空已上报记录）并上报当前可见的场景。
 *  2. {@link #onScrolled}  仅在追踪窗口内重扫可见场景、补报新出现的。
 *  3. {@link #onHidden}    关闭追踪窗口并清空已上报记录。
 *
 * 同一窗口内按 sceneCode 去重；异常只记录，不影响调用方。
 */
public class SceneExposureReporter {

    private final String pageCode;
    /** 当前是否处于追踪窗口（onVisible → onHidden）；onScrolled 仅在窗口内生效。 */
    private boolean windowOpen = false;
    /** 当前追踪窗口内已上报过的 sceneCode（去重）。 */
    private final Set<String> reported = new HashSet<>();
    /**
     * Limits the wait-for-layout retry to one post. It is reset only when a pass finds laid-out
     * children, so until then later empty passes return without posting.
     */
    private boolean deferredOnce = false;

    /** @param pageCode 场景所在页面的页码 */
    public SceneExposureReporter(String pageCode) {
        this.pageCode = pageCode;
    }

    /** 关闭追踪窗口并清空已上报记录。 */
    public void onHidden() {
        windowOpen = false;
        reported.clear();
    }

    /**
     * 场景可见时上报。
     * @param tab 场景网格
     * @param scenes 全部场景（位置与网格的 item 位置一致）
     */
    public void onVisible(List<SceneConfig> scenes, AdapterView<?> tab) {
        if (!windowOpen) {// 由隐到现，清空已上报记录
            windowOpen = true;
            reported.clear();
        }
        reportVisible(scenes, tab);
    }

    /**
     * 滚动时调用：只在追踪窗口内扫可见场景、补报新出现的。
     * @param tab 场景网格
     * @param scenes 全部场景
     */
    public void onScrolled(List<SceneConfig> scenes, AdapterView<?> tab) {
        if (!windowOpen) return;
        reportVisible(scenes, tab);
    }

    /** 上报当前可见的场景，异常只记录。 */
    private void reportVisible(List<SceneConfig> scenes, AdapterView<?> tab) {
        try {
            if (scenes == null || scenes.isEmpty()) return;
            // Dedup still applies on this path, so a second onVisible in the same window sends
            // nothing.
            if (!(tab != null && tab.getVisibility() == View.VISIBLE)) {// 没有可见网格时，全部场景都算曝光
                List<String> fallbackCodes = new ArrayList<>();
                for (SceneConfig scene : scenes) {
                    addCode(scene, fallbackCodes);
                }
                flush(fallbackCodes);
                return;
            }
            if (tab.getChildCount() == 0) {// 子视图尚未布局：只延迟重试一次
                if (deferredOnce) return;
                deferredOnce = true;
                // 延迟一帧，等子视图布局后再量。
                tab.post(new Runnable() {
                    @Override public void run() {
                        // The windowOpen check drops the retry if onHidden ran before the posted
                        // frame.
                        if (windowOpen) reportVisible(scenes, tab);
                    }
                });
                return;
            }
            deferredOnce = false;
            List<String> codes = new ArrayList<>();
            Rect visibleRect = new Rect();// 复用容器
            for (int i = 0; i < tab.getChildCount(); i++) {
                View child = tab.getChildAt(i);
                if (child == null || child.getHeight() <= 0) continue;
                if (!child.getGlobalVisibleRect(visibleRect)) continue;// 不可见
                // Example: a 200px child with 99px visible is skipped (198 < 200); with 100px
                // visible it is counted.
                if (visibleRect.height() * 2 < child.getHeight()) continue;// 可见高度小于总高度的一半，则不上报
                int pos = tab.getPositionForView(child);// 获得可见 item 在集合中的索引位置
                if (pos < 0 || pos >= scenes.size()) continue;// 位置必须在集合范围内
                addCode(scenes.get(pos), codes);
            }
            flush(codes);
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /** 记录本窗口内尚未上报过的非空 sceneCode。 */
    private void addCode(SceneConfig scene, List<String> codes) {
        // A null scene, or a null or empty code, maps to "" and is skipped, so such cells are
        // never reported.
        String code = scene == null ? "" : (scene.sceneCode != null ? scene.sceneCode : "");
        if (code.isEmpty()) return;// 空场景
        if (!reported.add(code)) return;// 本窗口已上报过，去重
        codes.add(code);
    }

    /** 仅当本次有新增场景时委托 {@link EventTracker#trackSceneExposure} 上报。 */
    private void flush(List<String> codes) {
        if (codes == null || codes.isEmpty()) return;
        EventTracker.trackSceneExposure(pageCode, codes, EventTracker.getChosenCourseCode());
    }
}
