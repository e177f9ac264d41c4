/*
 * Looks up item statuses in a bundled JSON asset shaped as {"items":[{"id":...,"status":...}]} and
 * answers freeze checks from them. doc loads and parses the asset once under the class lock and
 * caches the result, including null. statusOf scans the items for the first matching id, and
 * isFrozen, isRatchet and allows all derive from that status string.
 */
package cn.pribetra.app.container;

import android.content.Context;

import cn.pribetra.app.uilts.LogUtils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 读取 assets/waibao_style_freeze.json，按条目的 status 判断样式是否处于冻结终态。
 * 文件只读一次，读取失败时视为无冻结条目。
 */
public final class StyleFreeze {

    public static final String ASSET = "waibao_style_freeze.json";

    /** 统计卡片条目 id。 */
    public static final String STAT_CARDS = "selfmade.stat_cards";

    private static JSONObject doc;
    private static boolean loaded;

    private StyleFreeze() {
    }

    /**
     * loaded is set before the null-context check, so the first call fixes the cached document for
     * the whole process. If that call has a null context, or the asset is missing or not valid
     * JSON, every later lookup returns "". The buffer is sized from in.available(), and the bytes
     * read are decoded as UTF-8.
     */
    private static synchronized JSONObject doc(final Context context) {
        if (loaded) {
            return doc;
        }
        loaded = true;
        if (context == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(ASSET);
            final byte[] buffer = new byte[in.available()];
            final int n = in.read(buffer);
            doc = new JSONObject(new String(buffer, 0, Math.max(n, 0), "UTF-8"));
        } catch (final Throwable ignored) {
            doc = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final Throwable e) {
                    LogUtils.logIgnored(e);
                }
            }
        }
        return doc;
    }

    /**
     * Returns "" when there is no document, for a null or empty id, when the items array is
     * missing, or when no id matches. Entries that are not objects are skipped, and the first
     * entry with the id wins over any later duplicates.
     */
    public static String statusOf(final Context context, final String itemId) {
        final JSONObject root = doc(context);
        if (root == null || itemId == null || itemId.isEmpty()) {
            return "";
        }
        try {
            final JSONArray items = root.optJSONArray("items");
            if (items == null) {
                return "";
            }
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                if (itemId.equals(item.optString("id", ""))) {
                    return item.optString("status", "");
                }
            }
        } catch (final Throwable ignored) {
            return "";
        }
        return "";
    }

    /** status 是否为 frozen。 */
    public static boolean isFrozen(final Context context, final String itemId) {
        return "frozen".equals(statusOf(context, itemId));
    }

    /** status 是否为 frozen_ratchet 或 replaced。 */
    public static boolean isRatchet(final Context context, final String itemId) {
        // Example: status "replaced" makes this true while isFrozen stays false.
        final String s = statusOf(context, itemId);
        return "frozen_ratchet".equals(s) || "replaced".equals(s);
    }

    /**
     * 条目未处于 frozen 时允许。
     */
    public static boolean allows(final Context context, final String itemId) {
        // Only the exact status "frozen" blocks. frozen_ratchet, replaced, unknown ids and an
        // unreadable asset all allow.
        return !isFrozen(context, itemId);
    }
}
