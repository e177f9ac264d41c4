/*
 * Re-sets bottom tab icons from render configuration values. apply walks the entries, reads each
 * icon slot and hands the trimmed value to applyOne. applyOne clears the icon for none, starts a
 * remote load for http or https links, sets a resource for names IconRegistry knows, and otherwise
 * reports the value as unknown. The remote path shares three maps keyed by slot: LAST_ITEMS
 * remembers the latest MenuItem, IMG_CACHE keeps downloaded drawables and IN_FLIGHT marks running
 * downloads. A daemon thread downloads each image and posts it to the main thread, which looks the
 * item up again by slot.
 */
package cn.pribetra.app.container;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import cn.pribetra.app.container.icon.IconRegistry;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 底栏图标：按渲染配置 {@code icon.view.&lt;iconRes&gt;} 的值逐格重设图标。
 *
 * <p>值类型：
 * <ul>
 *   <li>{@code null} / 空串 → 保留原图标</li>
 *   <li>{@code none} → 去掉本格图标（KEEP_CLEAR）</li>
 *   <li>http/https 链接 → 后台下载，完成后回主线程换图；下载失败保持原样</li>
 *   <li>{@link IconRegistry} 里登记的图标名 → 换用该图标</li>
 *   <li>其余 → 保持原样，绝不崩</li>
 * </ul>
 */
public final class TabBarIcons {

    private TabBarIcons() {}

    /** 值 "none" = 去掉本格图标。 */
    public static final String KEEP_CLEAR = "none";

    /** 图标槽位前缀。 */
    public static final String PREFIX_ICON_SLOT = "icon.view.";

    /** 登记表装配时单格使用的槽位键。 */
    public static final String SLOT_FOR_REGISTRY = "icon.view.";

    /* ------- 单格应用结果计数（自检/调试用） ------- */

    /** 最后一次 {@link #apply} 里成功应用（含换图/去图/远程图）的格数。 */
    private static volatile int lastApplied = 0;

    /** 最后一次 {@link #apply} 里值无法识别 → 保留原样的格数。 */
    private static volatile int lastUnsupported = 0;

    /** 最后一次 apply 里走远程图标的格数。 */
    private static volatile int lastRemote = 0;

    /** slot → 当前 MenuItem，供远程图下载完成后主线程定位回去换图。 */
    private static final java.util.Map<String, MenuItem> LAST_ITEMS = new java.util.HashMap<>();

    /** 值既非已知图标也非远程链接。 */
    private static final int RES_UNKNOWN = 3;

    /** 本地图标或去图已生效。 */
    private static final int RES_APPLIED = 1;

    /** 列出条目对应的图标槽位键（iconRes 为空的跳过）。 */
    public static List<String> allIconSlots(List<TabBarConfig.Entry> entries) {
        List<String> out = new ArrayList<>();
        if (entries == null) return out;
        // Entries with a null or empty iconRes give no slot, so the result can be shorter than
        // entries; a null list gives an empty result.
        for (TabBarConfig.Entry e : entries) {
            String iconRes = e.iconRes;
            if (iconRes != null && iconRes.length() > 0) out.add(PREFIX_ICON_SLOT + e.iconRes);
        }
        return out;
    }

    /** 逐格按 {@code icon.view.&lt;iconRes&gt;} 值重设图标。
     *
     * <p>远程图异步下载，不阻塞调用方。
     *
     * @param ctx      Context（用于读配置）
     * @param menu     已 inflate 的底栏 Menu
     * @param entries  注册表当前条目
     * @return 本次成功应用（含换图/去图/远程图）的格数；null 参 → 0
     */
    public static int apply(Context ctx, Menu menu, List<TabBarConfig.Entry> entries) {
        // These counters are reset before the argument checks, so a call with null arguments
        // leaves lastApplied and lastUnsupported at zero.
        lastApplied = 0;
        lastUnsupported = 0;
        if (ctx == null || menu == null || entries == null || entries.isEmpty()) return 0;

        int applied = 0;
        int unsupported = 0;
        int remote = 0;
        for (TabBarConfig.Entry e : entries) {
            MenuItem item = menu.findItem(e.itemId);
            // Entries whose item id is not in this menu are skipped without being counted.
            if (item == null) continue;
            String iconRes = e.iconRes;
            if (iconRes == null || iconRes.length() == 0) continue;
            String slot = PREFIX_ICON_SLOT + e.iconRes;

            /* 读配置值（该槽未下发 = null）。 */
            String value;
            // A read failure skips just this tab; the remaining tabs are still processed.
            try { value = RenderConfigProvider.copyOverride(ctx, "", slot); }
            catch (Throwable ignored) { continue; }  /* 读配置异常：放过，绝不拖垮 */
            if (value == null) continue;             /* 未配置：保留原图标 */
            // Null and whitespace-only values both mean unset and leave the current icon
            // untouched.
            if (value.trim().length() == 0) continue;

            // The slot key doubles as the remote cache key and the item-lookup key inside
            // applyOne.
            int r = applyOne(ctx, item, slot, value.trim());
            if (r == RES_REMOTE) remote++;
            // A started remote load counts as applied even though the download can still fail
            // later. RES_SKIP from applyOne is counted nowhere.
            if (r == RES_APPLIED || r == RES_REMOTE) applied++;
            else if (r == RES_UNKNOWN) {
                unsupported++;
                // Long values are cut for the log: a 50-character value shows its first 40
                // characters followed by three dots.
                String shown = value.trim().length() > 40 ? value.trim().substring(0, 40) + "..." : value.trim();
                android.util.Log.i("TabBarIcons", "底栏图标值不认识，本格保持原样：slot=" + slot + " value=" + shown);
            }
        }
        lastApplied = applied;
        lastUnsupported = unsupported;
        lastRemote = remote;
        return applied;
    }

    /** 远程图已开始加载。 */
    private static final int RES_REMOTE = 2;
    /** 未改图标。 */
    private static final int RES_SKIP   = 0;

    /** 单格应用：按 value 改该 item 的图标。
     *
     * <p>值是 http/https 时，后台线程下载，完成后主线程 setIcon 回到 item；
     * 下载失败保持原图。
     *
     * @param ctx     Context
     * @param item    该格 MenuItem
     * @param iconRes 该格槽位键（远程图的缓存 key；空时用 "icon.view."）
     * @param value   配置原值
     * @return RES_APPLIED=本地图或去图已换；RES_REMOTE=远程图已开始加载；
     *         RES_UNKNOWN=值不认识；RES_SKIP=未改
     */
    public static int applyOne(Context ctx, MenuItem item, String iconRes, String value) {
        if (item == null || value == null) return RES_SKIP;
        if (value.trim().length() == 0) return RES_SKIP;
        String v = value.trim();

        // The comparison happens after trimming, so " none " also clears the icon. It also comes
        // before the registry lookup, so none never reaches IconRegistry.
        if (KEEP_CLEAR.equals(v)) {
            try { item.setIcon(null); return RES_APPLIED; } catch (Throwable ignored) { return RES_SKIP; }
        }
        /* 远程图：异步下载，完成后回主线程换图。 */
        if (isRemote(v)) {
            // Without a slot key, every such item shares the bare prefix as its cache and lookup
            // key.
            String slot = iconRes != null && iconRes.length() > 0 ? iconRes : "icon.view.";
            // The item is remembered before the load starts. A download finishing later, or one
            // already running for this slot, then updates this item rather than an older one.
            remember(slot, item);
            applyRemote(ctx, item, slot, v);
            return RES_REMOTE;
        }
        // A registered name whose resource resolves to 0 falls through to RES_UNKNOWN; a setIcon
        // failure gives RES_SKIP.
        if (IconRegistry.has(v)) {
            int r = IconRegistry.resOf(v);
            if (r != 0) { try { item.setIcon(r); return RES_APPLIED; } catch (Throwable ignored) { return RES_SKIP; } }
        }
        return RES_UNKNOWN;
    }

    /** 远程图标应用：有缓存即时用，没有则异步下载。 */
    private static void applyRemote(final Context ctx, final MenuItem item, final String slot, final String url) {
        Drawable cached;
        // The cache is keyed by slot, not by URL. Once a slot holds an image, later calls reuse it
        // whatever URL they pass, and no new download starts.
        synchronized (IMG_CACHE) { cached = IMG_CACHE.get(slot); }
        if (cached != null) {
            try { item.setIcon(cached); } catch (Throwable ignored) { /* 异常静默：保持原图 */ }
            return;
        }
        requestRemote(ctx, slot, url);
    }

    /** 拉远程图（去重，后台下载）。同 slot 同时只跑一条。 */
    private static void requestRemote(final Context ctx, final String slot, final String url) {
        // The check and the mark happen under one lock, so two calls for the same slot start a
        // single thread. The second call returns at once and relies on LAST_ITEMS to get the
        // result onto its item.
        synchronized (IN_FLIGHT) {
            if (Boolean.TRUE.equals(IN_FLIGHT.get(slot))) return;  /* 已在拉 */
            IN_FLIGHT.put(slot, Boolean.TRUE);
        }
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                Drawable d = null;
                try { d = download(ctx, url); }
                catch (Throwable ignored) { /* 下载异常静默，保持原图 */ }
                // The in-flight mark is cleared before the result is checked, so a failed download
                // can be retried by a later apply.
                synchronized (IN_FLIGHT) { IN_FLIGHT.remove(slot); }
                if (d == null) {
                    android.util.Log.w("TabBarIcons", "底栏图标远程图下载失败（本格保持原样）：slot=" + slot);
                    return;
                }
                synchronized (IMG_CACHE) { IMG_CACHE.put(slot, d); }
                final Drawable fd = d;
                // setIcon is posted to the main looper because menu items drive views. The item is
                // looked up at that moment, so the newest item remembered for the slot gets the
                // image.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        /* 按 slot 找回 MenuItem 换图。 */
                        MenuItem lookup;
                        synchronized (LAST_ITEMS) { lookup = LAST_ITEMS.get(slot); }
                        if (lookup != null) {
                            try { lookup.setIcon(fd); } catch (Throwable ignored) { /* 异常静默：保持原图 */ }
                        }
                    }
                });
            }
        }, "tabbar-icon-" + slot);
        // As a daemon thread, the download doesn't keep the process alive while it is pending.
        t.setDaemon(true);
        t.start();
    }

    /** 给 slot 登记本格 MenuItem（远程下载后定位回相同 item）。 */
    private static void remember(String slot, MenuItem item) {
        synchronized (LAST_ITEMS) { LAST_ITEMS.put(slot, item); }
    }

    /** 远程图下载限额 512KB，连接/读取超时。 */
    private static final int IMG_MAX_BYTES = 512 * 1024;
    private static final int IMG_CONNECT_TIMEOUT_MS = 5000;
    private static final int IMG_READ_TIMEOUT_MS    = 8000;

    /* 远程图缓存（slot → Drawable）。 */
    private static final java.util.Map<String, Drawable> IMG_CACHE = new java.util.HashMap<>();
    /* 同 slot 的在飞请求标志，TRUE=正在拉。 */
    private static final java.util.Map<String, Boolean> IN_FLIGHT = new java.util.HashMap<>();

    /** 远程判断：http:// 或 https:// 开头才算远程链接。 */
    public static boolean isRemote(String v) {
        if (v == null) return false;
        String s = v.trim().toLowerCase(java.util.Locale.ROOT);
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /** 下载远程图标 → Bitmap → BitmapDrawable。超限、解码失败或任何异常返回 null。 */
    private static Drawable download(Context ctx, String url) {
        HttpURLConnection conn = null;
        java.io.InputStream in = null;
        java.io.ByteArrayOutputStream bos = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(IMG_CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(IMG_READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            in = conn.getInputStream();
            bos = new java.io.ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int n, total = 0;
            // Reading continues until the stream reports its end. The running total is checked
            // before each write, so any body past 524,288 bytes is rejected while exactly 512 KB
            // passes. Returning here still runs the finally block.
            while ((n = in.read(tmp)) > 0) {
                total += n;
                if (total > IMG_MAX_BYTES) return null;  /* 超限即弃 */
                bos.write(tmp, 0, n);
            }
            byte[] bytes = bos.toByteArray();
            // decodeByteArray gives null for bytes it can't decode; that becomes a null result,
            // which requestRemote logs as a failed download.
            android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bm == null) return null;
            // With no context, the drawable is built without resources.
            return new android.graphics.drawable.BitmapDrawable(ctx == null ? null : ctx.getResources(), bm);
        } catch (Throwable ignored) {
            return null;
        } finally {
            try { if (bos != null) bos.close(); } catch (Throwable ignored) {}
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

    /** 最后一次成功应用格数。 */
    public static int lastApplied() { return lastApplied; }

    /** 最后一次值不识别 → 保留原样的格数。 */
    public static int lastUnsupported() { return lastUnsupported; }

    /** 最后一次应用的远程图标格数。 */
    public static int lastRemote() { return lastRemote; }

    /* ============================================================================
     * 自检
     * ============================================================================ */

    /** 图标自检：{@code 0}=健康；{@code >0}=问题条数。
     *
     * <p>覆盖：(1) 已登记名能解出非 0 资源；(2) 未登记名解出 0；
     * (3) "none" 不算有效图标名；(4) {@link #isRemote} 对真 URL 命中，对本地图标名与畸形链接不命中。
     */
    public static int selfCheck() {
        // Each of the six checks below adds one on failure, so the result ranges from 0 to 6. The
        // first three depend on IconRegistry's contents.
        int bad = 0;
        /* (1) 已知登记名：resOf 必须非 0。 */
        if (IconRegistry.resOf("home_nav_bank") == 0) bad++;
        /* (2) 未登记名：resOf 必须返 0。 */
        if (IconRegistry.resOf("definitely_not_an_icon_xyz") != 0) bad++;
        /* (3) 保留值 none 不能被当成有效图标名。 */
        if (IconRegistry.has("none")) bad++;
        /* (4) 远程图判定：真 URL 命中。 */
        if (!isRemote("https://cdn.example/app/icon/mine.png")) bad++;
        /* (5) 远程图反例：本地图标名不命中。 */
        if (isRemote("ops_icon_home_nav_bank")) bad++;
        if (isRemote("http:/cdn.example/x.png")) bad++;  /* 少一个斜杠不算 */
        return bad;
    }
}
