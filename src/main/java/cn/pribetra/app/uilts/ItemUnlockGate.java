/*
 * Decides whether a content item is unlocked for the current user and keeps unlock labels on cards
 * up to date. isUnlocked combines three in-memory sources: local grants written after a successful
 * probe, per-type server lists filled by loadBatch, and a type-level grant map from
 * loadGrantedTypes. It answers true, false, or null for unknown. registerLabel queues cards whose
 * state is unknown; 350 ms later they are flushed as one batch request per type, and the labels of
 * items then known to be unlocked are rewritten. probeUnlocked answers a single tap, and
 * reportTouch sends a view event at most once per type:id key held in a static set.
 */
package cn.pribetra.app.uilts;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.UnlockBatchBean;
import cn.pribetra.app.entity.learn.UnlockResultBean;

import com.google.gson.JsonObject;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 条目级解锁闸门 + 用户浏览行为上报。
 * <p>
 * 职能:
 * <ul>
 *   <li>{@link #isUnlocked} — 根据本地放行、服务端清单与 type 授权表判定条目是否已解锁。</li>
 *   <li>{@link #registerLabel} / {@link #loadBatch} — 合并批量查询条目解锁态并刷新卡片角标。</li>
 *   <li>{@link #probeUnlocked} — 点击时实时探测单个条目的解锁态。</li>
 *   <li>{@link #reportTouch} — 用户点开某条目时异步上报一条 {@code view} 行为。</li>
 * </ul>
 */
public final class ItemUnlockGate {

    /**
     * Receives a probe's answer; false also covers network failure, a missing user id and a
     * missing Activity.
     */
    public interface Probe {
        void onResult(boolean unlocked);
    }

    /** 服务端返回的 contentId -> 过期时刻(毫秒;0=永久)，按 unlockType 分组。 */
    private static final Map<String, Map<String, Long>> serverUnlocks = new HashMap<>();
    /** 本地放行记录:contentId -> 过期时刻(毫秒;0=永久)，按 unlockType 分组。 */
    private static final Map<String, Map<String, Long>> localUnlocks = new HashMap<>();
    /** 按 type 的授权 map（contentGrantedTypes 拉到）。key=unlockType。*/
    private static volatile Map<String, Boolean> grantedTypes = null;
    /**
     * Set when a grant request is sent; the 10-minute skip applies only once grantedTypes holds
     * data, so while it is null every call sends a request.
     */
    private static volatile long lastGrantedLoad = 0L;

    /** 同一会话内已上报过的 {@code type:contentId},避免重复上报。 */
    private static final Set<String> touchedKeys = new HashSet<>();

    /** 解锁徽标延后合并刷新，避免每张卡各打一条解锁请求。 */
    private static final List<Object[]> pendingLabels = new ArrayList<>();
    /**
     * True while a delayed flush is posted and has not run; it makes registrations within one 350
     * ms window share a single flush.
     */
    private static boolean flushScheduled = false;
    /**
     * Bound to the main looper, so the delayed flush and the label updates run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static void flushPendingOnDelay(Activity a) {
        flushPendingLabels(a);
    }

    /**
     * 登记一张卡片的解锁徽标。
     * 已有缓存结果 -> 不登记;否则进 pending 队列,延后合并 flush。
     */
    public static void registerLabel(Context ctx, String unlockType, String contentId, ViewGroup rail) {
        // Invalid arguments register nothing.
        if (unlockType == null || unlockType.isEmpty() || contentId == null
                || contentId.isEmpty() || rail == null) return;
        // 缓存已给出已解锁或未解锁 -> 不登记；只有未知状态进入 pending。
        Boolean cached = isUnlocked(unlockType, contentId);
        // Only an unknown (null) state is queued; a known result returns without touching the
        // label.
        if (Boolean.TRUE.equals(cached) || Boolean.FALSE.equals(cached)) return;
        synchronized (pendingLabels) {
            // Each entry is {weak rail, type, id}; the weak reference lets a scrolled-away card be
            // collected while it waits in the queue.
            pendingLabels.add(new Object[]{new WeakReference<>(rail), unlockType, contentId});
        }
        Log.i("UnlockLabel", "reg type=" + unlockType + " id=" + contentId
                + " rail=" + System.identityHashCode(rail));
        if (!flushScheduled) {
            flushScheduled = true;
            // The Activity comes from the first registration in the window; a non-Activity context
            // yields null, and the flush then drops the whole batch.
            final Activity a = ctx instanceof Activity ? (Activity) ctx : null;
            mainHandler.postDelayed(new Runnable() {
                @Override public void run() { flushPendingOnDelay(a); }
            }, 350L);
        }
    }

    private static void flushPendingLabels(Activity a) {
        final List<Object[]> batch;
        synchronized (pendingLabels) {
            // The queue is copied and cleared, and the flag reset, under one lock, so a
            // registration arriving during the flush starts a new window.
            batch = new ArrayList<>(pendingLabels);
            pendingLabels.clear();
            flushScheduled = false;
        }
        if (batch.isEmpty() || a == null || a.isFinishing()) return;
        Log.i("UnlockLabel", "flush entries=" + batch.size());
        // Groups ids by type in first-seen order, removing duplicates; e.g.
        // (course,a),(course,b),(quiz,a),(course,a) become course:[a,b] and quiz:[a], giving two
        // requests.
        Map<String, Set<String>> idsByType = new LinkedHashMap<>();
        for (Object[] e : batch) {
            String type = (String) e[1];
            String id = (String) e[2];
            Set<String> ids = idsByType.get(type);
            if (ids == null) {
                ids = new LinkedHashSet<>();
                idsByType.put(type, ids);
            }
            ids.add(id);
        }
        // A one-element array lets the callbacks share a countdown; with two types, the first
        // callback brings it to 1 and returns, and the second brings it to 0 and refreshes all
        // labels.
        final int[] remaining = {idsByType.size()};
        for (Map.Entry<String, Set<String>> grp : idsByType.entrySet()) {
            final String type = grp.getKey();
            loadBatch(a, type, grp.getValue(), new Runnable() {
                @Override
                public void run() {
                    // 所有 type 的批量查询都结束后再统一刷新
                    if (--remaining[0] > 0) return;
                    for (Object[] e : batch) {
                        try {
                            ViewGroup rail = (ViewGroup) ((WeakReference<?>) e[0]).get();
                            // A collected rail, or one with no children, has no label to update.
                            if (rail == null || rail.getChildCount() == 0) {
                                Log.i("UnlockLabel", "skip id=" + e[2]
                                        + " rail=" + (rail == null ? "null" : "child0"));
                                continue;
                            }
                            // The label is taken to be the rail's first child; anything other than
                            // a TextView is left alone.
                            View label = rail.getChildAt(0);
                            if (!(label instanceof TextView)) continue;
                            String t = (String) e[1];
                            String id = (String) e[2];
                            // 已解锁时改为解锁成功文案，其余情况不改。
                            if (Boolean.TRUE.equals(isUnlocked(t, id))) {
                                ((TextView) label).setText(R.string.copy_perm930_unlock_ok);
                            }
                        } catch (Throwable ignored) {
                            LogUtils.logIgnored(ignored);
                        }
                    }
                }
            });
        }
    }

    /**
     * Alias of registerLabel.
     */
    public static void attachUnlockState(Context ctx, String unlockType, String contentId, ViewGroup rail) {
        registerLabel(ctx, unlockType, contentId, rail);
    }

    /**
     * 最终判定:本地放行 || 服务端列表 || type 授权。未知返回 null。
     * 服务端无 entry 但 {@link #grantedTypes} 里对应 type=true 时返回 true。
     */
    public static synchronized Boolean isUnlocked(String unlockType, String contentId) {
        if (unlockType == null || contentId == null) return null;
        // Types are trimmed for lookups in both maps, so " course" and "course" share entries.
        Map<String, Long> local = localUnlocks.get(unlockType.trim());
        if (local != null) {
            Long expire = local.get(contentId);
            if (expire != null) {
                // An expiry of 0 or below means permanent; e.g. with now = 1000, an expiry of 900
                // is removed and the check falls through to the server list.
                if (expire <= 0L || expire >= System.currentTimeMillis()) return true;
                local.remove(contentId);
            }
        }
        // No server list for the type means nothing was fetched; only an explicit type grant turns
        // that into true, otherwise the state stays unknown.
        Map<String, Long> sMap = serverUnlocks.get(unlockType.trim());
        if (sMap == null) {
            // 服务端还没拉过这个 type 的清单 → 看 type 授权
            return Boolean.TRUE.equals(grantedFor(unlockType)) ? Boolean.TRUE : null;
        }
        Long expire = sMap.get(contentId);
        // A fetched list without this id is a definite false unless the whole type is granted.
        if (expire == null) {
            // 不在列表里时按 type 授权判定
            return Boolean.TRUE.equals(grantedFor(unlockType)) ? Boolean.TRUE : false;
        }
        if (expire <= 0L || expire >= System.currentTimeMillis()) return true;
        // An expired server entry is removed, then the answer falls back to the type grant.
        sMap.remove(contentId);
        return Boolean.TRUE.equals(grantedFor(unlockType)) ? Boolean.TRUE : false;
    }

    private static Boolean grantedFor(String type) {
        Map<String, Boolean> g = grantedTypes;
        // Null means the grant map is not loaded yet; once it is loaded, a type missing from it
        // counts as false.
        if (g == null || type == null) return null;
        Boolean v = g.get(type.trim());
        return v == null ? Boolean.FALSE : v;
    }

    /** 拉取 {@link #grantedTypes}（type -> allow 布尔），10 min 内不重复拉。 */
    public static void loadGrantedTypes(final Activity a) {
        long now = System.currentTimeMillis();
        if (grantedTypes != null && (now - lastGrantedLoad) < 600_000L) return;
        String uid = currentUserId();
        // No Activity or user id means no request; lastGrantedLoad is left unchanged.
        if (a == null || uid.isEmpty()) return;
        lastGrantedLoad = now;
        try {
            ApiClients.getIpService().contentGrantedTypes(uid)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<Map<String, Boolean>>() {
                        @Override public void onSuccess(Map<String, Boolean> data) {
                            // A null or empty response keeps the previous map; the reference is
                            // replaced whole, so readers see either the old or the new map.
                            if (data != null && !data.isEmpty()) {
                                grantedTypes = data;
                                android.util.Log.i("ItemUnlock", "type-granted loaded: " + data);
                            }
                        }
                        @Override public void onSubscribe(Disposable d) {}
                        @Override public void onNetError(int code, String msg) {}
                        @Override public void onFinal() {}
                    });
        } catch (Throwable ignored) { LogUtils.logIgnored(ignored); }
    }

    /**
     * 批量查询一组条目的解锁态，结果写入服务端缓存后执行 afterRefresh；
     * 参数无效、无有效 id 或请求失败时也会执行 afterRefresh。
     */
    public static void loadBatch(Activity a, String unlockType, Collection<String> contentIds,
                                 final Runnable afterRefresh) {
        // On any invalid input the callback still runs, so the flush countdown can reach zero.
        String uid = currentUserId();
        if (a == null || uid.isEmpty() || unlockType == null || unlockType.trim().isEmpty()
                || contentIds == null || contentIds.isEmpty()) {
            if (afterRefresh != null) afterRefresh.run();
            return;
        }
        // 顺手预拉 type 授权表(10 min 节流)
        loadGrantedTypes(a);
        // 拼接逗号分隔的 id 列表，最多取 100 个。
        StringBuilder free = new StringBuilder();
        int count = 0;
        // Ids are trimmed, blanks skipped and the list capped at 100; e.g. [" a", "", "b"] becomes
        // "a,b" with a count of 2.
        for (String id : contentIds) {
            if (id == null || id.trim().isEmpty()) continue;
            if (count > 0) free.append(',');
            free.append(id.trim());
            count++;
            if (count >= 100) break;
        }
        // If every id was blank, no request is made but the callback still runs.
        if (count == 0) {
            if (afterRefresh != null) afterRefresh.run();
            return;
        }
        try {
            final int idCount = count;
            ApiClients.getIpService().unlockedBatchStrict(uid, unlockType.trim(), free.toString(), "1")
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<UnlockBatchBean>() {
                        @Override public void onSuccess(UnlockBatchBean data) {
                            // Returned items are the unlocked ids with their expiry; items without
                            // a content id are skipped.
                            Map<String, Long> map = new HashMap<>();
                            if (data != null && data.getList() != null) {
                                for (UnlockBatchBean.Item item : data.getList()) {
                                    if (item == null || item.getContentId() == null) continue;
                                    map.put(item.getContentId(), item.expireAtMillis());
                                }
                            }
                            // This replaces the type's whole list, so a sent id missing from the
                            // reply reads as false afterwards unless the type is granted.
                            cacheServerUnlocks(unlockType, map);
                            Log.i("ItemUnlock", "loadBatch type=" + unlockType
                                    + " ids=" + idCount + " unlocked=" + map.size());
                            if (afterRefresh != null) afterRefresh.run();
                        }
                        @Override public void onSubscribe(Disposable d) {}
                        // On failure the cache is left as it was, and the callback still runs.
                        @Override public void onNetError(int code, String msg) {
                            Log.w("ItemUnlock", "loadBatch fail type=" + unlockType
                                    + " code=" + code + " ⇒ 不更新缓存（不猜）");
                            if (afterRefresh != null) afterRefresh.run();
                        }
                    });
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            if (afterRefresh != null) afterRefresh.run();
        }
    }

    /**
     * 点按时探测真实解锁态：有缓存结果直接回调；否则请求严格端点，
     * 命中时写入本地放行缓存并上报一次浏览行为。失败按未解锁处理。
     */
    public static void probeUnlocked(Activity a, final String unlockType, final String contentId,
                                      final Probe cb) {
        if (cb == null) return;
        // A known result answers at once; only an unknown state goes to the network.
        Boolean cached = isUnlocked(unlockType, contentId);
        if (cached != null) {
            Log.i("ItemUnlock", "probe cached type=" + unlockType + " id=" + contentId + " unlocked=" + cached);
            // 已解锁 → 上报一条 "view" 行为
            if (cached) reportTouch(unlockType, contentId);
            cb.onResult(cached);
            return;
        }
        String uid = currentUserId();
        // Without an Activity or user id the item is treated as locked.
        if (a == null || uid.isEmpty()) { cb.onResult(false); return; }
        try {
            ApiClients.getIpService().checkUnlockedStrict(uid, unlockType, contentId, "1")
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<UnlockResultBean>() {
                        @Override public void onSuccess(UnlockResultBean data) {
                            boolean unlocked = data != null && data.isUnlocked();
                            Log.i("ItemUnlock", "probe remote type=" + unlockType
                                    + " id=" + contentId + " unlocked=" + unlocked);
                            if (unlocked) {
                                // 把探测命中写入本地缓存，下次直接判定为已解锁
                                putLocalExpiry(unlockType, contentId,
                                        data == null ? 0L : parseExpireMillis(data.getExpireAt()));
                                // 上报一条 "view" 行为
                                reportTouch(unlockType, contentId);
                            }
                            cb.onResult(unlocked);
                        }
                        @Override public void onSubscribe(Disposable d) {}
                        @Override public void onNetError(int code, String msg) {
                            Log.w("ItemUnlock", "probe fail type=" + unlockType + " id=" + contentId
                                    + " code=" + code + " ⇒ 按未解锁处理");
                            cb.onResult(false); // 探测失败不放行
                        }
                    });
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            cb.onResult(false);
        }
    }

    public static synchronized void cacheServerUnlocks(String unlockType, Map<String, Long> contentIds) {
        if (unlockType == null || unlockType.trim().isEmpty()) return;
        // Stores a copy for the trimmed type; null becomes an empty list, which marks the type as
        // fetched, so its items read false unless the type is granted.
        serverUnlocks.put(unlockType.trim(), contentIds == null
                ? new HashMap<String, Long>() : new HashMap<>(contentIds));
    }

    public static synchronized void putServerExpiry(String unlockType, String contentId, long expireMillis) {
        if (unlockType == null || contentId == null) return;
        Map<String, Long> map = serverUnlocks.get(unlockType.trim());
        // Without an existing list for the type the value is dropped, so a single entry never
        // makes a partial list look complete.
        if (map == null) return;   // 还没有本 type 的服务端缓存时忽略
        map.put(contentId, expireMillis);
    }

    /** 写入本地放行记录;真实权限以服务端 {@link #probeUnlocked} 为准。 */
    public static synchronized void putLocalExpiry(String unlockType, String contentId, long expireMillis) {
        if (unlockType == null || contentId == null) return;
        Map<String, Long> map = localUnlocks.get(unlockType.trim());
        // The per-type map is created on first use, unlike putServerExpiry.
        if (map == null) { map = new HashMap<>(); localUnlocks.put(unlockType.trim(), map); }
        map.put(contentId, expireMillis);
    }

    /**
     * Returns an empty string when no id is stored or the preference read fails; callers skip
     * their requests on an empty id.
     */
    private static String currentUserId() {
        try {
            return AppPreferences.getInstance().getStringOrDefault("user_id", "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** 解析到期时间字符串（yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss）为毫秒；无效时返回 0。 */
    public static long parseExpireMillis(String value) {
        // Blank input yields 0, which the expiry checks read as permanent.
        if (value == null || value.trim().isEmpty()) return 0L;
        String v = value.trim();
        try {
            SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd");
            if (v.length() == 10) {
                // 仅日期：按当天 23:59:59 算到期
                return out.parse(v).getTime() + 24L * 3600 * 1000 - 1000;
            }
            // Any other length is parsed as a date-time; a parse failure falls to the catch and
            // returns 0.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v).getTime();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /** 用户对该条目发生了一次"浏览/打开"行为，异步上报一条 {@code view} 行为。
     *  同 (type,contentId) 会话期只上报一次。 */
    public static void reportTouch(final String unlockType, final String contentId) {
        if (unlockType == null || unlockType.isEmpty() || contentId == null || contentId.isEmpty()) return;
        // The key uses the untrimmed type, unlike the unlock maps.
        String key = unlockType + ":" + contentId;
        synchronized (touchedKeys) {
            // Set.add returns false for a key already present, so each type:id pair is sent at
            // most once while the set holds it.
            if (!touchedKeys.add(key)) return; // 同会话已上报过
        }
        final String uid = currentUserId();
        if (uid.isEmpty()) return;
        try {
            UnlockTouchApi.get().touch(uid, unlockType, contentId, "view")
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<JsonObject>() {
                        @Override public void onSubscribe(Disposable d) {}
                        @Override public void onSuccess(JsonObject data) {
                            android.util.Log.i("ItemUnlock", "touch ok type=" + unlockType + " id=" + contentId);
                        }
                    }.silent());
        } catch (Throwable t) { LogUtils.logIgnored(t); }
    }
}
