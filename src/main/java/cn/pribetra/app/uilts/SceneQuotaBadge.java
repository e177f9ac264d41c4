/*
 * Builds the badge text for a paid scene. The badge depends on the caller's member, trial and
 * price flags, plus a per-scene quota cache. refreshSceneQuota fills that cache from the server at
 * most once every ten minutes after a successful fetch. buildBadge reads from the cache only when
 * the caller passes no positive coin cost or needs the unlock type. The cache map is guarded by
 * locking on itself, and the load flags are volatile fields written after each refill. Any failure
 * gives the empty badge instead of an exception.
 */
package cn.pribetra.app.uilts;

import android.content.Context;
import android.util.Log;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.SceneQuotaBean;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 场景额度角标工具类:按会员状态、试用、解锁价与缓存的场景额度组装角标文案。
 */
public final class SceneQuotaBadge {

    /**
     * 角标显示结果。{@code text} 为空串时表示不需要显示角标。
     */
    public static final class BadgeInfo {
        /**
         * The text is never null, because the constructor turns null into an empty string.
         */
        public final String text;
        /** 是否是锁定类角标(会员专享 / 解锁价)。 */
        public final boolean locked;

        BadgeInfo(String text, boolean locked) {
            this.text = text == null ? "" : text;
            this.locked = locked;
        }

        public boolean isTextEmpty() {
            return text.isEmpty();
        }
    }

    /** 不显示角标 */
    public static final BadgeInfo EMPTY_BADGE = new BadgeInfo("", false);

    /** sceneCode → 场景额度缓存。访问时以自身加锁。 */
    private static final Map<String, SceneQuotaBean> sceneQuotaCache = new HashMap<>();

    /** 是否已成功拉取过一次场景额度。 */
    private static volatile boolean quotaLoaded = false;

    /** 上次成功拉取的时间(毫秒)。 */
    private static volatile long quotaLoadedAt = 0L;

    /** 角标降级档位,不小于 0。 */
    private static volatile int fallbackLevel = 0;


    /** 取角标降级档位。 */
    public static int getFallbackLevel() {
        return fallbackLevel;
    }

    /** 设置角标降级档位,负数按 0 处理。 */
    public static void setFallbackLevel(int level) {
        // For example, -3 becomes 0 and 2 stays 2.
        fallbackLevel = level <= 0 ? 0 : level;
    }

    // ───────── 端侧组装入口 ─────────

    /**
     * 把场景额度数据组装成角标。
     *
     * @param ctx        取文本资源用
     * @param sceneCode  场景编号,用于查缓存中的解锁价与解锁方式
     * @param isMember   会员状态;true 不显示角标,null 表示未知
     * @param coinCost   金币解锁价,&lt;=0 时取缓存中该场景的解锁价
     * @param memberOnly 显示会员专享角标
     * @param trial      显示试用角标
     * @param hidden     不显示角标
     */
    public static BadgeInfo buildBadge(Context ctx,
                                       String sceneCode,
                                       Boolean isMember,
                                       int coinCost,
                                       boolean memberOnly,
                                       boolean trial,
                                       boolean hidden) {
        // The checks run in a fixed order: hidden, member, member-only, trial, coin cost, and then
        // known non-member. The first one that applies decides the badge. For example, with
        // isMember null, no flags and a caller cost of 0, a cached coin cost of 20 gives a locked
        // unlock-price badge for 20. With no cached cost, the result is empty. If isMember is
        // false and the cached unlock type is "VIP_month", the result is the member badge.
        if (ctx == null) {
            return EMPTY_BADGE;
        }
        try {
            if (hidden) {
                return EMPTY_BADGE;
            }
            if (Boolean.TRUE.equals(isMember)) {
                return EMPTY_BADGE;
            }
            if (memberOnly) {
                return new BadgeInfo(ctx.getString(R.string.copy_perm930_assets_member), true);
            }
            if (trial) {
                return new BadgeInfo(ctx.getString(R.string.copy_perm930_badge_try), false);
            }
            if (coinCost <= 0) {
                coinCost = getCoinCost(sceneCode);
            }
            if (coinCost > 0) {
                return new BadgeInfo(ctx.getString(R.string.copy_perm930_unlock_price_fmt, coinCost), true);
            }
            if (Boolean.FALSE.equals(isMember)) {
                if (isMemberUnlock(sceneCode)) {
                    return new BadgeInfo(ctx.getString(R.string.copy_perm930_assets_member), true);
                }
                return new BadgeInfo(ctx.getString(R.string.copy_perm930_badge_lock), false);
            }
            return EMPTY_BADGE;
        } catch (Throwable t) {
            // Resource errors, such as a missing string, also end here and give the empty badge.
            LogUtils.logIgnored(t);
            return EMPTY_BADGE;
        }
    }

    // ───────── 拉取与缓存 ─────────

    /**
     * 拉一次场景额度数据写入缓存。上次成功拉取后 10 分钟内不重复拉取;失败时保留原缓存。
     */
    public static void refreshSceneQuota(Context ctx) {
        if (ctx == null) return;
        long now = System.currentTimeMillis();
        // 600_000 ms is 10 minutes. quotaLoaded becomes true only after a non-empty success, so
        // failed or empty responses are retried on every call.
        if (quotaLoaded && now - quotaLoadedAt < 600_000) {
            return;
        }
        String userId;
        try {
            userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return;
        }
        if (userId == null || userId.isEmpty()) {
            return;
        }
        try {
            ApiClients.getIpService().getSceneQuota(userId)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<ArrayList<SceneQuotaBean>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(ArrayList<SceneQuotaBean> data) {
                            if (data == null || data.isEmpty()) {
                                return;
                            }
                            synchronized (sceneQuotaCache) {
                                // The cache is cleared and refilled under one lock, so readers
                                // never see a mix of old and new entries. Scenes missing from the
                                // new list are dropped, entries with a null code are skipped, and
                                // for a duplicate code the last one wins.
                                sceneQuotaCache.clear();
                                for (SceneQuotaBean b : data) {
                                    if (b != null && b.getSceneCode() != null) {
                                        sceneQuotaCache.put(b.getSceneCode(), b);
                                    }
                                }
                            }
                            // The flags are set after the lock is released, once the new entries
                            // are already visible.
                            quotaLoaded = true;
                            quotaLoadedAt = System.currentTimeMillis();
                        }

                        @Override
                        public void onNetError(int fact, String msg) {
                            // On failure the previous cache stays in place and the ten-minute
                            // window does not restart.
                            Log.i("Perm930Badge", "getSceneQuota 失败，角标退化为内容级 fact code=" + fact);
                        }
                    });
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }


    // ───────── 缓存查询 ─────────

    /** 查询缓存中的场景额度数据,未命中返回 null。 */
    public static SceneQuotaBean getSceneQuota2(String sceneCode) {
        // Returns null for a null or empty code as well as for a miss.
        return findQuota(sceneCode);
    }

    private static SceneQuotaBean findQuota(String sceneCode) {
        if (sceneCode == null || sceneCode.isEmpty()) return null;
        synchronized (sceneQuotaCache) {
            return sceneQuotaCache.get(sceneCode);
        }
    }

    private static boolean isMemberUnlock(String sceneCode) {
        SceneQuotaBean b = findQuota(sceneCode);
        if (b == null) {
            return false;
        }
        String type = b.getUnlockType();
        if (type == null) {
            return false;
        }
        String norm = type.toLowerCase(Locale.ROOT);
        // The match is a case-insensitive substring check, so values such as "MEMBER_ONLY" or
        // "vip_month" count as member unlock.
        return norm.contains("member") || norm.contains("vip");
    }

    private static int getCoinCost(String sceneCode) {
        SceneQuotaBean b = findQuota(sceneCode);
        // A negative cached cost is treated as 0, meaning no price badge.
        return b == null ? 0 : Math.max(0, b.getCoinCost());
    }

    // ───────── 角标组装 ─────────

    /**
     * 视频观看场景的角标。
     *
     * @param ctx       取文本资源用
     * @param viewType  观看类型,1 显示试用角标
     * @param viewPrice 解锁价
     */
    public static BadgeInfo buildVideoViewBadge(Context ctx,
                                                Integer viewType,
                                                Integer viewPrice) {
        // When both are null, only a cached coin cost for "video_view" can produce a badge.
        // Otherwise, since isMember is null, the result is empty.
        if (viewType == null && viewPrice == null) {
            return buildBadge(ctx, "video_view", null, 0, false, false, false);
        }
        boolean isTrial = viewType != null && viewType == 1;
        int price = viewPrice == null ? 0 : viewPrice;
        // For example, viewType 0 with price 0 gives the member-only badge, viewType 0 with price
        // 30 gives an unlock badge for 30, and viewType 1 gives the trial badge whatever the
        // price.
        boolean memberOnly = !isTrial && price <= 0;
        return buildBadge(ctx, "video_view", null, price, memberOnly, isTrial, false);
    }
}
