/*
 * Works out which screen and page an Activity is showing, then rewrites TextView text, EditText
 * hints and ImageView icons from overrides looked up through RenderConfigProvider.
 * watchScreenChanges hooks an Activity once. Its layout and fragment-resume callbacks compute
 * screenKey and pageCodeOf, join them into a signature and pass them to applyCurrent, which walks
 * the view tree through applyCopyOverrides. All state is static and shared across Activities:
 * RESUMED limits work to the Activity last passed to noteResumed, and LAST_SIG with LAST_ACT
 * suppresses repeat walks. noteResumed and notePaused must be called from the Activity lifecycle,
 * or applyCurrent returns early on every event.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import cn.pribetra.app.container.icon.IconResolver;
import cn.pribetra.app.system.fragment.DiscoverFragment;
import cn.pribetra.app.system.fragment.QuestionBankFragment;
import cn.pribetra.app.system.fragment.RhymelistFragment;
import cn.pribetra.app.system.fragment.VIPFragment;
import cn.pribetra.app.system.fragment.VideoPageFragment;
import cn.pribetra.app.system.fragment.min.MinFragment;
import cn.pribetra.app.uilts.PermissionPicker;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * 容器文案覆盖的“页面定位 + 应用时机”辅助。
 *
 * <p>页码来源：LayerPage 优先用 layerCode 映射出的页码；其余页面以可见的真 Fragment 为准，
 * 找不到时用 Activity 的 simpleName。
 *
 * <p>应用时机挂两路：内容根 View 的布局回调，以及 Fragment 的 onResume 回调。布局回调按
 * 签名（screen|page）做增量比对，签名不变时不重复遍历视图树。
 */
public final class ScreenBridge {

    private ScreenBridge() {
    }

    /**
     * Intent extra that layerOf checks first; a leading "layer_page." prefix in its value is
     * stripped.
     */
    private static final String EXTRA_LAYER_PAGE_CODE = "layer_page_code";

    /**
     * Fallback extra keys, tried in this order only when the page-code extra is absent or blank;
     * the first non-blank value wins.
     */
    private static final String[] LAYER_KEYS = new String[]{"layerCode", "layer_code", "layer"};

    // 内容根 View -> 已挂监听标记，弱键。
    private static final WeakHashMap<View, Boolean> WATCHED = new WeakHashMap<>();

    // 上次应用文案时的签名（screen|page）；布局事件仅在签名或 Activity 实例变化时重新应用。
    private static volatile String LAST_SIG = "";

    // 上次应用文案的 Activity 实例，与 LAST_SIG 配对。
    private static volatile WeakReference<Activity> LAST_ACT = new WeakReference<>(null);

    // 当前 resumed 的 Activity。
    private static volatile WeakReference<Activity> RESUMED = new WeakReference<>(null);

    // 匹配 printf 风格占位符；带占位符的文案不直接覆盖。
    private static final Pattern FMT_SPEC =
            Pattern.compile("%(?:\\d+\\$)?[-#+0,(]*\\d*(?:\\.\\d+)?[a-zA-Z]");

    // 动态槽位：运行时填充的文案，不被容器静态文案覆盖。
    private static final Set<String> DYNAMIC_COPY_SLOTS = new HashSet<>(
            Arrays.asList(
                    "tv_bank_title", "tv_mine_subject",
                    "pomo_rule", "pomo_stats", "pomo_segtxt",
                    "tv_font_tier", "tv_theme_state", "tv_eye_care_state"
            ));

    private static boolean isDynamicCopySlot(String name) {
        return name != null && DYNAMIC_COPY_SLOTS.contains(name);
    }

    private static boolean hasFormatSpecifier(String s) {
        return s != null && FMT_SPEC.matcher(s).find();
    }

    public static void noteResumed(Activity act) {
        RESUMED = new WeakReference<>(act);
    }

    /**
     * Clears only when the pausing Activity is the recorded one. If A resumes, then B resumes, a
     * late pause of A leaves B recorded.
     */
    public static void notePaused(Activity act) {
        if (RESUMED == null || RESUMED.get() != act) return;
        RESUMED = new WeakReference<>(null);
    }

    private static boolean isResumed(Activity act) {
        return RESUMED != null && RESUMED.get() == act;
    }

    /**
     * Returns the trimmed layer code from the Intent extras, or "" when there is no Intent,
     * nothing is set or reading throws. Example: layer_page_code "layer_page.abc " gives "abc";
     * without that extra, layerCode, layer_code and layer are tried in turn.
     */
    public static String layerOf(Activity act) {
        try {
            Intent it = act.getIntent();
            if (it == null) return "";
            String pageCode = it.getStringExtra(EXTRA_LAYER_PAGE_CODE);
            if (pageCode != null && pageCode.trim().length() > 0) {
                String trimmed = pageCode.trim();
                // Only one leading prefix is removed; a value of exactly "layer_page." yields "".
                if (trimmed.startsWith("layer_page.")) {
                    trimmed = trimmed.substring("layer_page.".length());
                }
                return trimmed;
            }
            for (String k : LAYER_KEYS) {
                String v = it.getStringExtra(k);
                if (v != null && v.trim().length() > 0) {
                    return v.trim();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** 屏键：LayerPage 用 layer.&lt;layerCode&gt;，其余用 Activity 的 simpleName。 */
    public static String screenKey(Activity act) {
        if (act == null) {
            return "";
        }
        String simple = act.getClass().getSimpleName();
        // Substring match, so any class whose simple name contains LayerPage takes this branch;
        // one without a layer extra falls back to its simple name.
        if (simple.contains("LayerPage")) {
            String layer = layerOf(act);
            if (layer.length() > 0) {
                return "layer." + layer;
            }
        }
        return simple;
    }

    /**
     * For a LayerPage, the page mapped from its layer by RenderConfigProvider.pageForLayer wins,
     * then "layer." plus the raw layer. A LayerPage with no layer, and every other Activity, then
     * try the visible mapped fragment and finally the simple class name. Example: a non-LayerPage
     * hosting a visible MinFragment yields "mine_page".
     */
    public static String pageCodeOf(Activity act) {
        if (act == null) {
            return "";
        }
        String simple = act.getClass().getSimpleName();
        if (simple.contains("LayerPage")) {
            String byMap = RenderConfigProvider.pageForLayer(layerOf(act));
            if (byMap != null && byMap.length() > 0) {
                return byMap;
            }
            String layer = layerOf(act);
            if (layer.length() > 0) {
                return "layer." + layer;
            }
        }
        String frag = visibleFragmentPageCode(act);
        if (frag.length() > 0) {
            return frag;
        }
        return simple;
    }

    /**
     * Gives a second page code from PageRegistry, which the override lookups use when the primary
     * key has no value. Returns "" for a LayerPage, when the registry gives nothing or the same
     * code as primary, or when it throws.
     */
    public static String aliasPageCode(Activity act, String primary) {
        if (act == null) {
            return "";
        }
        if (act.getClass().getSimpleName().contains("LayerPage")) {
            return "";
        }
        try {
            String alias = PageRegistry.pageCodeOf(act);
            if (alias != null && alias.length() > 0 && !alias.equals(primary)) {
                return alias;
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Returns how many views were actually changed; views whose text, hint or icon already match
     * are not counted. When called from applyCurrent, screen holds the page code, and every key is
     * looked up under it first and then under the alias.
     */
    public static int applyCopyOverrides(Activity act, String screen) {
        if (act == null || screen == null || screen.length() == 0) {
            return 0;
        }
        View root;
        try {
            root = act.findViewById(android.R.id.content);
        } catch (Exception ignored) {
            return 0;
        }
        if (root == null) {
            return 0;
        }
        String alias = aliasPageCode(act, screen);
        int applied = 0;
        // Breadth-first walk from the content root.
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        int visited = 0;
        while (!queue.isEmpty()) {
            View cur = queue.poll();
            if (cur == null) {
                continue;
            }
            // Caps each pass at 4000 views: polling the 4001st view ends the pass, and the rest of
            // the tree is left as it is until a later pass.
            if (++visited > 4000) {
                Log.w("YhzjScreen", "[YhzjScreen] 文案遍历超上限 4000，本轮提前结束 screen=" + screen);
                break;
            }
            // Children are queued before the type checks, so every descendant is reached whichever
            // branch the current view takes.
            if (cur instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) cur;
                for (int i = 0; i < group.getChildCount(); i++) {
                    queue.add(group.getChildAt(i));
                }
            }
            if (cur instanceof ImageView) {
                applied += applyIconOverride(act, cur, screen, alias);
                continue;
            }
            if (!(cur instanceof TextView)) {
                continue;
            }
            // A view without an id cannot form a key; viewName also returns "" for ids it cannot
            // resolve.
            int id = cur.getId();
            if (id == View.NO_ID) {
                continue;
            }
            String idName = viewName(act, id);
            if (idName.length() == 0 || isDynamicCopySlot(idName)) {
                continue;
            }
            String hint = RenderConfigProvider.copyOverride(act, screen, "hint.view." + idName);
            if ((hint == null || hint.length() == 0) && alias.length() > 0) {
                hint = RenderConfigProvider.copyOverride(act, alias, "hint.view." + idName);
            }
            // For an EditText, a non-empty hint override ends handling of that view, so its
            // "view." text key is never read. For other TextViews a hint value is ignored and the
            // text key is tried.
            if (hint != null && hint.length() > 0 && cur instanceof EditText) {
                if (hasFormatSpecifier(hint)) {
                    Log.w("YhzjScreen", "[YhzjScreen] 跳过带占位符的 hint 槽 hint.view." + idName + " screen=" + screen);
                    continue;
                }
                EditText et = (EditText) cur;
                CharSequence current = et.getHint();
                // Writing only on a difference keeps the count at 0 for an already-updated tree
                // and avoids redundant setHint calls.
                if (current == null || !hint.contentEquals(current)) {
                    et.setHint(hint);
                    applied++;
                }
                continue;
            }
            String text = RenderConfigProvider.copyOverride(act, screen, "view." + idName);
            if ((text == null || text.length() == 0) && alias.length() > 0) {
                text = RenderConfigProvider.copyOverride(act, alias, "view." + idName);
            }
            // Skips empty values. Text containing the fixed marker substring is also skipped
            // unless PermissionPicker reports that SCHEDULE_EXACT_ALARM is declared.
            if (text == null || text.length() <= 0 || (text.contains("精确闹钟") && !PermissionPicker.hasDeclaredPermission(act, "android.permission.SCHEDULE_EXACT_ALARM"))) {
                continue;
            }
            if (hasFormatSpecifier(text)) {
                Log.w("YhzjScreen", "[YhzjScreen] 跳过带占位符的文案槽 view." + idName + " screen=" + screen);
                continue;
            }
            TextView tv = (TextView) cur;
            CharSequence current = tv.getText();
            if (current == null || !text.contentEquals(current)) {
                tv.setText(text);
                applied++;
            }
        }
        return applied;
    }

    /**
     * Looks up icon.view.<idName> under screen, then under alias, and returns 1 only when
     * IconResolver.apply returns non-zero. The same URL is passed as both arguments.
     */
    private static int applyIconOverride(Activity act, View icon, String screen, String alias) {
        int id = icon.getId();
        if (id == View.NO_ID) {
            return 0;
        }
        String idName = viewName(act, id);
        if (idName.length() == 0) {
            return 0;
        }
        String iconKey = "icon.view." + idName;
        String iconUrl = RenderConfigProvider.copyOverride(act, screen, iconKey);
        if ((iconUrl == null || iconUrl.length() == 0) && alias.length() > 0) {
            iconUrl = RenderConfigProvider.copyOverride(act, alias, iconKey);
        }
        if (iconUrl == null || iconUrl.length() == 0) {
            return 0;
        }
        if (IconResolver.apply((ImageView) icon, iconUrl, iconUrl) == 0) {
            return 0;
        }
        Log.i("YhzjScreen", "[YhzjScreen] 图标位 " + iconKey + "=" + iconUrl + " screen=" + screen);
        return 1;
    }

    /**
     * Runs once per content root: the WATCHED check under its lock means a second call for the
     * same root adds no listeners. Any Throwable is swallowed, so a failure leaves the Activity
     * unwatched without any log.
     */
    public static void watchScreenChanges(final Activity act) {
        try {
            View root = act.findViewById(android.R.id.content);
            if (root == null) {
                return;
            }
            synchronized (WATCHED) {
                if (WATCHED.containsKey(root)) {
                    return;
                }
                WATCHED.put(root, Boolean.TRUE);
            }
            ViewTreeObserver vto = root.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Per-listener event count, used only to limit logging.
                private int evt = 0;

                @Override
                public void onGlobalLayout() {
                    evt++;
                    String screen = screenKey(act);
                    String page = pageCodeOf(act);
                    String sig = screen + "|" + page;
                    // Logs the first three layout events, and after that only up to event 60 and
                    // only when the page differs from the page part of LAST_SIG.
                    if (evt <= 3 || (evt <= 60 && !page.equals(pageOfSig(LAST_SIG)))) {
                        Log.i("YhzjScreen", "[YhzjScreen] evt#" + evt + " page=" + page
                                + " last=" + LAST_SIG);
                    }
                    applyCurrent(act, screen, page, sig, false, "layout");
                }
            });
            // A fragment resume passes force=true, so it re-walks even when the signature equals
            // LAST_SIG. The recursive flag also delivers resumes of child fragments.
            if (act instanceof FragmentActivity) {
                ((FragmentActivity) act).getSupportFragmentManager()
                        .registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                            @Override
                            public void onFragmentResumed(
                                    FragmentManager fm, Fragment f) {
                                // Resumes of fragments with no mapping in fragmentPageCode are
                                // ignored.
                                if (fragmentPageCode(f).length() == 0) {
                                    return;
                                }
                                String screen = screenKey(act);
                                String page = pageCodeOf(act);
                                String sig = screen + "|" + page;
                                applyCurrent(act, screen, page, sig, true, "frag");
                            }
                        }, true);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Example: "MainActivity|mine_page" gives "mine_page". A string without '|' is returned whole,
     * and the initial "" gives "".
     */
    private static String pageOfSig(String sig) {
        if (sig == null) {
            return "";
        }
        int idx = sig.indexOf('|');
        return idx >= 0 ? sig.substring(idx + 1) : sig;
    }

    /**
     * getResourceName returns "package:type/entry", so "pkg:id/tv_title" yields "tv_title". An id
     * without a resource name throws and gives "".
     */
    public static String viewName(Activity act, int id) {
        try {
            String full = act.getResources().getResourceName(id);
            if (full == null) {
                return "";
            }
            int slash = full.indexOf('/');
            return slash >= 0 ? full.substring(slash + 1) : full;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Log string listing at most four non-null fragments, each as its page code or simple class
     * name, with "+" after visible ones, for example "mine_page+,video_page". Gives "-" for a
     * non-FragmentActivity, "0" when there are none, and "err:<ExceptionName>" if listing throws.
     */
    public static String fragmentDigest(Activity act) {
        try {
            if (!(act instanceof FragmentActivity)) {
                return "-";
            }
            List<Fragment> active = ((FragmentActivity) act)
                    .getSupportFragmentManager().getFragments();
            if (active == null || active.isEmpty()) {
                return "0";
            }
            StringBuilder sb = new StringBuilder();
            int n = 0;
            for (Fragment f : active) {
                if (f == null) {
                    continue;
                }
                if (n > 0) {
                    sb.append(",");
                }
                String page = fragmentPageCode(f);
                if (page.length() <= 0) {
                    page = f.getClass().getSimpleName();
                }
                sb.append(page);
                if (f.isVisible()) {
                    sb.append("+");
                }
                if (++n >= 4) {
                    break;
                }
            }
            return n == 0 ? "0" : sb.toString();
        } catch (Throwable t) {
            return "err:" + t.getClass().getSimpleName();
        }
    }

    /**
     * Fixed mapping from fragment class to page code. Because it uses instanceof, subclasses map
     * as well and the first matching check wins; unmapped fragments give "".
     */
    private static String fragmentPageCode(Object f) {
        if (f == null) {
            return "";
        }
        if (f instanceof QuestionBankFragment) {
            return "question_bank_home";
        }
        if (f instanceof RhymelistFragment) {
            return "rhyme_page";
        }
        if (f instanceof VIPFragment) {
            return "vip_page";
        }
        if (f instanceof MinFragment) {
            return "mine_page";
        }
        if (f instanceof VideoPageFragment) {
            return "video_page";
        }
        if (f instanceof DiscoverFragment) {
            return "discover_page";
        }
        return "";
    }

    /**
     * Returns the first mapped fragment that is visible. If none is visible, it returns the first
     * mapped fragment in getFragments order, and "" when no fragment is mapped or listing throws.
     */
    private static String visibleFragmentPageCode(Activity act) {
        try {
            if (!(act instanceof FragmentActivity)) {
                return "";
            }
            List<Fragment> active = ((FragmentActivity) act)
                    .getSupportFragmentManager().getFragments();
            if (active == null) {
                return "";
            }
            String fallback = "";
            for (Fragment f : active) {
                if (f == null) {
                    continue;
                }
                String page = fragmentPageCode(f);
                if (page.length() == 0) {
                    continue;
                }
                if (f.isVisible()) {
                    return page;
                }
                if (fallback.length() == 0) {
                    fallback = page;
                }
            }
            return fallback;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Acts only for the Activity recorded by noteResumed. Without force, it skips when both the
     * signature and the Activity match the last pass. page, not screen, is the lookup key for the
     * walk.
     */
    private static void applyCurrent(final Activity act, final String screen,
                                     final String page, final String sig,
                                     final boolean force, final String via) {
        try {
            if (!isResumed(act)) {
                return;
            }
            if (!force && sig.equals(LAST_SIG) && LAST_ACT.get() == act) {
                return;
            }
            int copied = applyCopyOverrides(act, page);
            // Recorded even when nothing was copied. An unchanged layout is therefore not
            // re-walked until the signature or Activity changes or a fragment resume forces it.
            LAST_SIG = sig;
            LAST_ACT = new WeakReference<>(act);
            Log.i("YhzjScreen", "[YhzjScreen] screen=" + screen
                    + " page=" + page
                    + " copied=" + copied
                    + " frag=" + fragmentDigest(act)
                    + " via=" + via);
        } catch (Throwable t) {
            Log.w("YhzjScreen", "[YhzjScreen] 文案覆盖失败（已忽略）", t);
        }
    }
}
