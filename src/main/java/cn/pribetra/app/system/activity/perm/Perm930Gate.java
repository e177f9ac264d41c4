/*
 * Gates paid unlocks and shows the popups around them. Pages call showUnlockPanel or one of its
 * variants. When no balance is given and a user id is stored, the balance is fetched from the
 * backend first, then Perm930UnlockDialog opens. Its coin button leads to startExchange and a
 * confirm dialog, and only confirming calls unlockContent (resource type and id given) or
 * unlockWithCoin (scene only). On success, both write paths report a business event, update the
 * cached balance and local unlock keys, and run the caller's refresh callback. On a transport
 * error or a thrown exception they take a degrade path that still runs the callback. The static
 * subject, grid and source codes set through configure or setCodes are read by the unlock dialog
 * and by openMemberCenter when they run, so they must be set before those calls to route member
 * buttons. The other public methods build standalone themed dialogs through the shared
 * createDialog and view helpers, which skip missing views.
 */
package cn.pribetra.app.system.activity.perm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.icon.IconTags;
import cn.pribetra.app.entity.learn.CoinBalanceBean;
import cn.pribetra.app.entity.learn.UnlockResultBean;
import cn.pribetra.app.entity.learn.UseSceneBean;
import cn.pribetra.app.system.activity.info.MemberOpenV9Activity;
import cn.pribetra.app.system.activity.info.VipCenterActivity;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.uilts.ExpiringKeyStore;
import cn.pribetra.app.uilts.EventTracker;
import cn.pribetra.app.uilts.ErrorLogger;
import cn.pribetra.app.uilts.ItemUnlockGate;
import cn.pribetra.app.uilts.MemberChecker;
import cn.pribetra.app.uilts.Prefs;
import cn.pribetra.app.view.dialog.Perm930UnlockDialog;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Holds no instance state: every member is static, and the only mutable state is the three
 * volatile code fields below.
 */
public final class Perm930Gate {
    /**
     * Sent as the module name with every business event, and as the third argument to
     * continueWithCoin.
     */
    private static final String DATA_MODULE = "perm930_gate";

    /** Member product codes used by the member entries. */
    private static volatile String subjectCode = "";
    /**
     * An empty subject code means "not configured", which makes the member buttons open VIP center
     * instead of the member sheet. The fields are volatile, so a value written by setCodes on one
     * thread is seen by listeners that read it later on the UI thread.
     */
    private static volatile String gridCode = "";

    /** Sets subject and grid codes with an empty source. */
    public static void configure(String subject, String grid) {
        // Clears any previously set source code, because it passes an empty source.
        setCodes(subject, grid, "");
    }

    /**
     * Null becomes empty and values are trimmed, so the later isEmpty checks also treat
     * whitespace-only codes as unset.
     */
    public static void setCodes(String subject, String grid, String source) {
        subjectCode = subject == null ? "" : subject.trim();
        gridCode = grid == null ? "" : grid.trim();
        sourceCode = source == null ? "" : source.trim();
    }

    /* ================ Unlock panel entry ================
     * Pages reuse this gate instead of hand-writing dialogs / toasts / tracking. */

    /**
     * Unlock panel entry for pages.
     *
     * @param scene       unlock scene key
     * @param name        resource name
     * @param cost        coin cost
     * @param coins       user coins (0 or less = query from backend)
     * @param earnEnabled whether the task entry is shown
     * @param taskCode    task code
     * @param days        duration for timed resources
     * @param showTry     whether to show the trial
     */
    public static void showUnlockPanel(Activity activity, String scene, String name, int cost,
                                       int coins, boolean earnEnabled, String taskCode, int days,
                                       boolean showTry, Runnable onChanged) {
        // Forwards with an empty trial label.
        showUnlockPanelLabeled(activity, scene, name, cost, coins, earnEnabled, taskCode, days,
                showTry, "", onChanged);
    }

    /** Same as above but also passes a trial label. */
    public static void showUnlockPanelLabeled(Activity activity, String scene, String name, int cost,
                                              int coins, boolean earnEnabled, String taskCode,
                                              int days, boolean showTry, String trialTag,
                                              Runnable onChanged) {
        // Passes null resource type and id, so a coin confirm from this panel always goes through
        // the scene coin API (unlockWithCoin), never the content API.
        showUnlockDialog(activity, scene, name, cost, coins, earnEnabled, taskCode, days, showTry,
                trialTag, null, null, onChanged);
    }

    /** Unlock dialog with an optional resource type and id. */
    public static void showUnlockDialog(Activity activity, String scene, String name, int cost,
                                        int coins, boolean earnEnabled, String taskCode, int days,
                                        boolean showTry, String trialTag, String sourceType,
                                        String sourceId, Runnable onChanged) {
        // A finishing activity cannot host a dialog, so nothing is shown and onChanged is not run.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // coins unknown -> query the backend balance first
        if (coins <= 0) {
            // Only a stored, non-empty user id enables the backend query. Without one, control
            // falls through to the locally cached balance below.
            String uid = "";
            try {
                uid = Prefs.getInstance().getStringOrDefault("user_id", "");
            } catch (Throwable e) {
                ErrorLogger.logIgnored(e);
            }
            if (uid != null && !uid.isEmpty()) {
                try {
                    final int finalCost = cost;
                    final int findalDays = days;
                    final Activity finalActivity = activity;
                    final String finalTrialTag = trialTag;
                    // Taken before the request, so a failed query falls back to the balance cached
                    // at call time.
                    final int prevCoins = getCoinCount(activity);
                    // The 8-second timeout bounds the wait before the panel appears. ioToMain
                    // delivers callbacks on the main thread, so the recursive showUnlockDialog
                    // calls below build the dialog on the UI thread.
                    ApiClients.getIpService().getCoinBalance(uid)
                            .timeout(8, TimeUnit.SECONDS)
                            .compose(RxSchedulers.ioToMain())
                            .subscribe(new DataObserver<CoinBalanceBean>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onSuccess(CoinBalanceBean data) {
                                    // A null response body counts as a balance of 0.
                                    int latest = data == null ? 0 : data.getBalance();
                                    // Only a positive balance is cached; a reported 0 leaves the
                                    // cached value as it was.
                                    if (latest > 0) {
                                        try {
                                            MemberChecker.setBalance(finalActivity, latest);
                                        } catch (Throwable e) {
                                            ErrorLogger.logIgnored(e);
                                        }
                                    }
                                    // Re-enters with a known balance when one exists. For example,
                                    // latest 40 gives coins 40, which skips this query branch and
                                    // builds the dialog directly. Latest 0 with a cached 25 passes
                                    // 25.
                                    showUnlockDialog(finalActivity, scene, name, finalCost,
                                            latest > 0 ? latest : prevCoins, earnEnabled,
                                            taskCode, findalDays, showTry, finalTrialTag,
                                            sourceType, sourceId, onChanged);
                                }

                                @Override
                                public void onNetError(int code, String msg) {
                                    // On a server-reported error, the panel still opens with the
                                    // pre-query cached balance.
                                    showUnlockDialog(finalActivity, scene, name, finalCost,
                                            prevCoins > 0 ? prevCoins : 0, earnEnabled,
                                            taskCode, findalDays, showTry, finalTrialTag,
                                            sourceType, sourceId, onChanged);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    ErrorLogger.logIgnored(e);
                                    showUnlockDialog(finalActivity, scene, name, finalCost,
                                            prevCoins > 0 ? prevCoins : 0, earnEnabled,
                                            taskCode, findalDays, showTry, finalTrialTag,
                                            sourceType, sourceId, onChanged);
                                }

                                @Override
                                public void onFinal() {
                                }
                            });
                    // Returns so the panel is built only from the callback, not also here.
                    return;
                } catch (Throwable e) {
                    // If building or subscribing the request throws, execution continues to the
                    // local-cache path below.
                    ErrorLogger.logIgnored(e);
                }
            }
        }
        // Reached when there is no user id or the request could not start. The cached balance may
        // itself be 0, in which case the panel shows 0.
        if (coins <= 0) {
            coins = getCoinCount(activity); // fall back to the locally cached balance
        }
        final Runnable done = onChanged;
        // Whether the cost is positive is passed as its own flag, so a free resource builds a
        // panel without a price.
        final Perm930UnlockDialog dialog = new Perm930UnlockDialog(activity, name, cost, coins,
                cost > 0, earnEnabled, taskCode, days, showTry, trialTag);
        // The static codes are copied into the dialog here, so a later setCodes call does not
        // change an already open panel's trial source or member product.
        dialog.setTrialSource(sourceCode);
        dialog.setMemberProduct(subjectCode, gridCode);
        dialog.setSourceInfo(sourceType, sourceId);
        // The balance shown in the panel is also passed to the confirm dialog as its balance line.
        final int finalCoins = coins;
        dialog.setListener(new Perm930UnlockDialog.Listener() {
            @Override
            public void onCoin() {
                // Does not write directly: startExchange first shows the confirm dialog. This
                // Runnable runs only after a successful write or a degrade path, never after a
                // rejected write. It closes the panel and then calls the caller's onChanged.
                startExchange(activity, scene, name, cost, finalCoins, days, sourceType,
                        sourceId, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The user may have closed the panel while the request was running, so
                            // it is dismissed only if it is still showing.
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Throwable e) {
                            ErrorLogger.logIgnored(e);
                        }
                        if (done != null) {
                            done.run();
                        }
                    }
                });
            }

            @Override
            public void onTask() {
                // onTask and onEarn both open the task center. The events differ only in detail:
                // the task code here, "from=lack" for the insufficient-balance entry.
                trackEvent("task_entry_click", scene, "taskCode=" + (taskCode == null ? "" : taskCode));
                try {
                    TaskCenterActivity.launch(activity);
                } catch (Throwable e) {
                    ErrorLogger.logIgnored(e);
                }
            }

            @Override
            public void onEarn() {
                trackEvent("task_entry_click", scene, "from=lack");
                try {
                    TaskCenterActivity.launch(activity);
                } catch (Throwable e) {
                    ErrorLogger.logIgnored(e);
                }
            }

            @Override
            public void onMember() {
                // The event records both codes even when they are empty. Routing then uses the
                // subject code: set means the member page with grid and source, empty means VIP
                // center.
                trackEvent("unlock_member_click", scene, "grid=" + gridCode
                        + " subject=" + subjectCode);
                try {
                    if (subjectCode != null && !subjectCode.isEmpty()) {
                        MemberOpenV9Activity.start(activity, subjectCode, gridCode, sourceCode);
                    } else {
                        activity.startActivity(new android.content.Intent(activity, VipCenterActivity.class));
                    }
                } catch (Throwable e) {
                    ErrorLogger.logIgnored(e);
                }
            }

            @Override
            public void onRecharge() {
                try {
                    // Opens the recharge page. The panel stays open and onChanged is not run.
                    activity.startActivity(new android.content.Intent(activity, CoinRechargeActivity.class));
                } catch (Throwable e) {
                    ErrorLogger.logIgnored(e);
                }
            }
        });
        dialog.show();
        // Tracked after show with the cost and the balance actually displayed, which may come from
        // the backend or from the cache.
        trackEvent("unlock_panel_show", scene, "cost=" + cost + " balance=" + coins);
    }

    /**
     * Written by setCodes, passed as the trial source to the unlock dialog, and passed to the
     * member page.
     */
    private static volatile String sourceCode = "";

    public static String getSourceCode() {
        return sourceCode;
    }

    /** Business dimension event. */
    public static void trackEvent(String name, String scene, String detail) {
        // Wraps a non-blank detail as the single "detail" field of a JSON object. For example,
        // "cost=30 balance=12" becomes {"detail":"cost=30 balance=12"}. A null or blank detail
        // sends empty metadata. Any exception from the tracker is logged and swallowed, so
        // tracking never breaks the calling flow.
        try {
            String metadata = "";
            if (detail != null && !detail.trim().isEmpty()) {
                metadata = "{\"detail\":\"" + detail + "\"}";
            }
            EventTracker.trackEvent("business", name, DATA_MODULE, "", scene, metadata);
        } catch (Throwable e) {
            ErrorLogger.logIgnored(e);
        }
    }

    /**
     * Shortcut that reports a quota_hit event through the same business tracker.
     */
    public static void trackQuotaHit(String scene, String detail) {
        trackEvent("quota_hit", scene, detail);
    }

    /** Current coin balance, or 0 when it cannot be read. */
    private static int getCoinCount(Activity activity) {
        // Any throwable yields 0. Callers treat 0 as an unknown balance, for example the fail
        // dialog switches to its "unknown" body.
        try {
            return MemberChecker.getBalance(activity);
        } catch (Throwable e) {
            return 0;
        }
    }

    /** User id from preferences, or empty. */
    private static String getUserId() {
        // Never returns null. Empty means no user is logged in, and both write paths stop with a
        // login toast in that case.
        try {
            String value = Prefs.getInstance().getStringOrDefault("user_id", "");
            return value == null ? "" : value;
        } catch (Throwable e) {
            return "";
        }
    }

    /** Shows a long toast unless the text is empty. */
    private static void showToast(Activity activity, String text) {
        // Null or blank text shows nothing, so callers can pass a missing server message without
        // checking it.
        if (activity == null || text == null || text.trim().isEmpty()) {
            return;
        }
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /* ================ Exchange write + write-failure degrade ================
     * Failures go to the fail popup or the degrade path and must NOT crash. */

    /**
     * Shows the exchange confirm dialog; resources with type and id unlock through the
     * content API, others through the coin scene API.
     */
    public static void startExchange(final Activity activity, final String scene, final String name,
                                     final int cost, final int coins, final int days,
                                     final String resourceType, final String resourceId,
                                     final Runnable onChanged) {
        // No confirm dialog and no write when the activity is gone.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Timed means both resource type and id are non-empty. That single flag picks both the
        // delivery text and which write API runs after confirm.
        final boolean timed = resourceType != null && !resourceType.isEmpty()
                && resourceId != null && !resourceId.isEmpty();
        String deliver;
        if (timed) {
            // Zero or negative days default to 7. The expiry is now plus total days in
            // milliseconds; 24L forces long arithmetic, so 30 days = 2,592,000,000 ms does not
            // overflow int.
            final int total = days > 0 ? days : 7;
            // The expiry date is formatted with a fixed Chinese-locale month/day pattern and
            // passed to the format string together with the day count.
            final String expire = new SimpleDateFormat("M 月 d 日", Locale.CHINA).format(
                    new Date(System.currentTimeMillis() + total * 24L * 60L * 60L * 1000L));
            deliver = activity.getString(R.string.copy_perm930_unlock_deliver_days_fmt, expire, total);
        } else {
            // Non-timed resources show a delivery line built from the resource name, with null
            // becoming empty.
            deliver = activity.getString(R.string.copy_perm930_unlock_deliver_fmt,
                    name == null ? "" : name);
        }
        // The write is wrapped and deferred: it runs only from the confirm button, so cancelling
        // or tapping outside writes nothing.
        final Runnable confirmedWrite = new Runnable() {
            @Override
            public void run() {
                if (timed) {
                    unlockContent(activity, scene, resourceType, resourceId, cost, onChanged);
                } else {
                    unlockWithCoin(activity, scene, cost, onChanged);
                }
            }
        };
        // Integer.MIN_VALUE hides the stock row. The panel balance is passed as-is, and because 0
        // is not negative it shows as a known balance of 0, not as unknown.
        showExchangeConfirm(activity, name, cost, coins, Integer.MIN_VALUE, deliver, confirmedWrite);
    }

    /** Unlocks or renews a timed content resource through the content unlock API. */
    public static void unlockContent(final Activity activity, final String scene,
                                     final String contentType, final String contentId,
                                     final int fallbackCost, final Runnable onChanged) {
        // Unlike the dialog methods, this does not check isFinishing, because it shows no dialog
        // before the request.
        if (activity == null) {
            return;
        }
        final String uid = getUserId();
        // Without a user id, only a login toast is shown: no request is made and onChanged is not
        // run.
        if (uid.isEmpty()) {
            showToast(activity, activity.getString(R.string.copy_perm930_unlock_login_first));
            return;
        }
        try {
            // The 15-second timeout covers the write. The scene is sent with the content type and
            // id.
            ApiClients.getIpService().unlockContentWithScene(uid, contentType, contentId, scene)
                    .timeout(15, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<UnlockResultBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(UnlockResultBean data) {
                            // Only an explicit unlocked flag counts as success. A null body, or
                            // one without the flag, takes the failure branch below.
                            if (data != null && data.isUnlocked()) {
                                // Prefers the server-reported cost for the event and the toast,
                                // and falls back to the caller's cost when the server reports 0 or
                                // less.
                                int cost = data.getCost() > 0 ? data.getCost() : fallbackCost;
                                trackEvent("unlock_content_ok", scene, "type=" + contentType
                                        + " id=" + contentId + " cost=" + cost
                                        + " renewed=" + data.isRenewed());
                                // As in the balance query, only a positive returned balance
                                // overwrites the cached one.
                                if (data.getBalance() > 0) {
                                    try {
                                        MemberChecker.setBalance(activity, data.getBalance());
                                    } catch (Throwable e) {
                                        ErrorLogger.logIgnored(e);
                                    }
                                }
                                // Records the server expiry for this type and id, parsed from the
                                // response's expireAt, so local gate checks can use the server's
                                // date.
                                ItemUnlockGate.putServerExpiry(contentType, contentId,
                                        ItemUnlockGate.parseExpireMillis(data.getExpireAt()));
                                try {
                                    // Also records a composite key of scene, type and id. A
                                    // failure here is logged and does not stop the success toast
                                    // or the refresh.
                                    ExpiringKeyStore.putCompositeKey(scene, contentType, contentId);
                                } catch (Throwable e) {
                                    ErrorLogger.logIgnored(e);
                                }
                                // The toast depends on the result: already valid, renewed with
                                // cost, or newly unlocked with cost.
                                if (data.isAlready()) {
                                    showToast(activity, activity.getString(R.string.copy_perm930_unlock_already_valid));
                                } else {
                                    showToast(activity, activity.getString(data.isRenewed()
                                            ? R.string.copy_perm930_unlock_renew_ok_fmt
                                            : R.string.copy_perm930_unlock_coin_ok_fmt, cost));
                                }
                                if (onChanged != null) {
                                    onChanged.run();
                                }
                                return;
                            }
                            // A response arrived but did not unlock. The event logs the caller's
                            // cost, because the server cost is not trusted on failure.
                            trackEvent("unlock_content_fail", scene, "type=" + contentType
                                    + " id=" + contentId + " cost=" + fallbackCost);
                            String message;
                            // A recharge-needed response shows the shortfall. For example, a cost
                            // of 30 with a cached balance of 12 shows 18. A balance at or above
                            // the cost clamps to 0.
                            if (data != null && data.isNeedRecharge()) {
                                message = activity.getString(R.string.copy_perm930_unlock_lack_fmt,
                                        Math.max(0, fallbackCost - getCoinCount(activity)));
                            } else {
                                message = data != null && data.getMsg() != null
                                        && !data.getMsg().trim().isEmpty()
                                        ? data.getMsg() : activity.getString(R.string.copy_perm930_unlock_fail);
                            }
                            showToast(activity, message);
                            // Reported as not a network error. A missing message passes an empty
                            // reason, and the fail dialog replaces it with its generic reason
                            // through firstNonEmpty.
                            showUnlockFailDialog(activity, scene, fallbackCost, getCoinCount(activity),
                                    false, data == null || data.getMsg() == null ? "" : data.getMsg());
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            trackEvent("unlock_content_fail", scene, "code=" + code);
                            // Detects a shortage only by substring: either the COIN_NOT_ENOUGH
                            // code or the second marker text in the error message.
                            boolean lack = msg != null
                                    && (msg.contains("COIN_NOT_ENOUGH") || msg.contains("不足"));
                            showToast(activity, lack
                                    ? activity.getString(R.string.copy_perm930_unlock_lack_fmt,
                                    Math.max(0, fallbackCost - getCoinCount(activity)))
                                    : activity.getString(R.string.copy_perm930_unlock_fail));
                            // The network flag is set only when the error is not a shortage. A
                            // shortage uses the shortfall text as its reason; otherwise the raw
                            // message is used, with null becoming empty.
                            showUnlockFailDialog(activity, scene, fallbackCost, getCoinCount(activity),
                                    !lack, lack ? activity.getString(R.string.copy_perm930_unlock_lack_fmt,
                                            Math.max(0, fallbackCost - getCoinCount(activity))) : msg == null ? "" : msg);
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                // Passes only non-null errors on to the base observer's handling.
                                super.onError(e);
                            }
                            // Degrade path: the result of the write is unknown. No local key or
                            // expiry is stored, but onChanged runs so the caller can refresh from
                            // the server.
                            logDegraded(activity, scene, "content-unlock-net");
                            showToast(activity, activity.getString(R.string.copy_perm930_unlock_degraded));
                            if (onChanged != null) {
                                onChanged.run();
                            }
                        }
                    });
        } catch (Throwable e) {
            // Reached when creating or subscribing the request throws synchronously. It takes the
            // same degrade path as a transport error.
            logDegraded(activity, scene, "content-unlock-throw");
            showToast(activity, activity.getString(R.string.copy_perm930_unlock_degraded));
            if (onChanged != null) {
                onChanged.run();
            }
        }
    }

    /**
     * Coin unlock through the scene API. Deduct failure shows the fail popup and must NOT
     * crash or mark a local unlock.
     */
    public static void unlockWithCoin(final Activity activity, final String scene,
                                      final int cost, final Runnable onChanged) {
        // Same structure as unlockContent, but the unlock is keyed by scene only and the response
        // carries no expiry.
        if (activity == null) {
            return;
        }
        final String uid = getUserId();
        if (uid.isEmpty()) {
            showToast(activity, activity.getString(R.string.copy_perm930_unlock_login_first));
            return;
        }
        try {
            // Sends the gate's module name with the user id and scene, under the same 15-second
            // timeout as the content write.
            ApiClients.getIpService().continueWithCoin(uid, scene, DATA_MODULE)
                    .timeout(15, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<UseSceneBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(UseSceneBean data) {
                            // A missing body or a false ok flag goes to the failure branch.
                            if (data != null && data.isOk()) {
                                trackEvent("unlock_coin_ok", scene, "cost=" + cost);
                                showToast(activity, activity.getString(R.string.copy_perm930_unlock_coin_ok_fmt,
                                        data.getCost() > 0 ? data.getCost() : cost));
                                try {
                                    // Records the scene alone as unlocked, unlike the composite
                                    // key used for content.
                                    ExpiringKeyStore.putKey(scene);
                                } catch (Throwable e) {
                                    ErrorLogger.logIgnored(e);
                                }
                                if (onChanged != null) {
                                    onChanged.run();
                                }
                            } else {
                                trackEvent("unlock_coin_fail", scene, "cost=" + cost);
                                // The message is either the server text or the generic failure
                                // text, so the fail dialog receives a non-blank reason here.
                                String msg = data == null || data.getMsg() == null
                                        || data.getMsg().trim().isEmpty()
                                        ? activity.getString(R.string.copy_perm930_unlock_fail)
                                        : data.getMsg();
                                showToast(activity, msg);
                                showUnlockFailDialog(activity, scene, cost, getCoinCount(activity),
                                        false, msg);
                            }
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            trackEvent("unlock_coin_fail", scene, "code=" + code);
                            // Uses the same two shortage markers as the content path.
                            boolean notEnough = msg != null
                                    && (msg.contains("COIN_NOT_ENOUGH") || msg.contains("不足"));
                            String toast = notEnough
                                    ? activity.getString(R.string.copy_perm930_unlock_lack_fmt,
                                    Math.max(0, cost - getCoinCount(activity)))
                                    : activity.getString(R.string.copy_perm930_unlock_fail);
                            showToast(activity, toast);
                            // On a shortage, the reason shown is the same text as the toast.
                            // Otherwise it is the raw server message, with null becoming empty.
                            showUnlockFailDialog(activity, scene, cost, getCoinCount(activity),
                                    !notEnough, notEnough ? toast : msg == null ? "" : msg);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Forwards non-null errors to the base observer before degrading.
                            if (e != null) {
                                super.onError(e);
                            }
                            logDegraded(activity, scene, "coin-write-net");
                            showToast(activity, activity.getString(R.string.copy_perm930_unlock_degraded));
                            if (onChanged != null) {
                                onChanged.run(); // degrade: let the caller refresh
                            }
                        }
                    });
        } catch (Throwable e) {
            // Same degrade path as above, for a request that throws before any callback.
            logDegraded(activity, scene, "coin-write-throw");
            showToast(activity, activity.getString(R.string.copy_perm930_unlock_degraded));
            if (onChanged != null) {
                onChanged.run();
            }
        }
    }

    /** Popup shown when a coin deduction or content unlock fails. */
    public static android.app.Dialog showUnlockFailDialog(Activity activity, String scene,
                                                          int cost, int coins,
                                                          boolean networkError,
                                                          String reason) {
        // Returns null when it cannot show. Callers in this class ignore the returned dialog.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final Dialog dialog = createDialog(activity, R.layout.dialog_perm930_fail);
        // A positive balance is put into the body text. A balance of 0 or less, including an
        // unreadable one, shows the unknown-balance body.
        setDialogText(dialog, R.id.tv_fl_body, coins > 0
                ? activity.getString(R.string.copy_perm930b_fail_body_fmt, coins)
                : activity.getString(R.string.copy_perm930b_fail_body_unknown));
        setDialogText(dialog, R.id.tv_fl_cost,
                activity.getString(R.string.copy_perm930b_fail_cost));
        setDialogText(dialog, R.id.tv_fl_state,
                activity.getString(R.string.copy_perm930b_fail_state));
        // A blank reason falls back to a network or a generic reason depending on the flag. A
        // non-blank reason is shown trimmed.
        setDialogText(dialog, R.id.tv_fl_reason, firstNonEmpty(reason,
                activity.getString(networkError ? R.string.copy_perm930b_fail_reason_net
                        : R.string.copy_perm930b_fail_reason)));

        // Each action dismisses the fail dialog first, then navigates, so returning to the page
        // does not show a stale popup.
        bindClick(dialog, R.id.tv_fl_earn, new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                try {
                    TaskCenterActivity.launch(activity);
                } catch (Throwable e) {
                    ErrorLogger.logIgnored(e);
                }
            }
        });
        bindClick(dialog, R.id.tv_fl_recharge, new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                try {
                    activity.startActivity(new Intent(activity, CoinRechargeActivity.class));
                } catch (Throwable e) {
                    ErrorLogger.logIgnored(e);
                }
            }
        });
        // The OK button only closes the dialog; nothing is retried or written.
        bindClick(dialog, R.id.tv_fl_ok, new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
        dialog.show();
        // Tracked after show with the cost and the network flag.
        trackEvent("coin_deduct_fail_show", scene,
                "cost=" + cost + " net=" + networkError);
        return dialog;
    }

    /** Logs a degraded gate path and reports it as a business event. */
    public static void logDegraded(Activity activity, String scene, String reason) {
        try {
            // Writes a warning to logcat and reports a gate_degraded business event, with the
            // reason in a JSON "reason" field; a null reason becomes empty. Tracker failures are
            // swallowed.
            Log.w("Perm930Gate", "gate_degraded scene=" + scene + " reason=" + reason);
            EventTracker.trackEvent("business", "gate_degraded", DATA_MODULE, "",
                    scene, "{\"reason\":\"" + (reason == null ? "" : reason) + "\"}");
        } catch (Throwable e) {
            ErrorLogger.logIgnored(e);
        }
    }

    /* ================ Exchange confirm ================
     * Resource name, cost, balance before/after, deliver-to, stock.
     * Confirm = write; cancel = no write. */

    /**
     * Exchange confirm dialog.
     *
     * @param stock Integer.MIN_VALUE hides the row, -1 unknown, positive count, else sold out
     * @param deliverTo shown verbatim
     */
    public static android.app.Dialog showExchangeConfirm(Activity activity, String name,
                                                         int cost, int balance, int stock,
                                                         String deliverTo, final Runnable onConfirm) {
        // Returns null without showing anything, so onConfirm never runs for a finishing activity.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final Dialog dialog = createDialog(activity, R.layout.dialog_perm930_exchange_confirm);
        // A null or blank name becomes an empty string in the subtitle.
        String resourceName = name == null || name.trim().isEmpty() ? "" : name;
        setDialogText(dialog, R.id.tv_ec_sub,
                activity.getString(R.string.copy_perm930b_ex_sub_fmt, resourceName));
        // The price line is shown only for a positive cost; a free resource hides it.
        TextView priceView = findTextView(dialog, R.id.tv_ec_price);
        if (priceView != null) {
            if (cost > 0) {
                priceView.setVisibility(View.VISIBLE);
                priceView.setText(activity.getString(R.string.copy_perm930_unlock_price_fmt, cost));
            } else {
                priceView.setVisibility(View.GONE);
            }
        }
        setDialogText(dialog, R.id.tv_ec_cost_hint, cost > 0
                ? activity.getString(R.string.copy_perm930b_ex_cost_hint_fmt, cost)
                : activity.getString(R.string.copy_perm930b_ex_cost_hint_free));
        // A negative balance means unknown. Zero counts as known.
        boolean knownBalance = balance >= 0;
        setDialogText(dialog, R.id.tv_ec_balance, knownBalance
                ? activity.getString(R.string.copy_perm930b_ex_balance_fmt, balance)
                : activity.getString(R.string.copy_perm930b_ex_balance_unknown));
        // The deduct row is shown only for a positive cost.
        setViewHidden(dialog, R.id.tv_ec_deduct, cost <= 0);
        setDialogText(dialog, R.id.tv_ec_deduct, cost > 0
                ? activity.getString(R.string.copy_perm930b_ex_deduct_fmt, cost) : "");
        // The after-balance row needs a positive cost and a known balance. The value is clamped at
        // 0. For example, a balance of 100 with a cost of 30 shows 70, and a balance of 50 with a
        // cost of 80 shows 0.
        setViewHidden(dialog, R.id.tv_ec_after, cost <= 0 || !knownBalance);
        setDialogText(dialog, R.id.tv_ec_after, cost > 0 && knownBalance
                ? activity.getString(R.string.copy_perm930b_ex_after_fmt, Math.max(0, balance - cost)) : "");
        // Stock mapping: MIN_VALUE leaves stockText null and hides the row; -1 shows unknown; 5
        // shows the count 5; 0 shows sold out.
        String stockText = null;
        if (stock != Integer.MIN_VALUE) {
            if (stock == -1) {
                stockText = activity.getString(R.string.copy_perm930b_ex_stock_unknown);
            } else if (stock > 0) {
                stockText = activity.getString(R.string.copy_perm930b_ex_stock_fmt, stock);
            } else {
                stockText = activity.getString(R.string.copy_perm930b_ex_stock_sold_out);
            }
        }
        setViewHidden(dialog, R.id.tv_ec_stock, stockText == null);
        setDialogText(dialog, R.id.tv_ec_stock, stockText == null ? "" : stockText);
        setDialogText(dialog, R.id.tv_ec_deliver, deliverTo == null || deliverTo.trim().isEmpty()
                ? activity.getString(R.string.copy_perm930b_ex_deliver_unknown) : deliverTo);

        // The sold-out button state is decided by stock == 0 alone.
        boolean soldOut = stock == 0;
        TextView confirm = findTextView(dialog, R.id.tv_ec_confirm);
        if (confirm != null) {
            if (soldOut) {
                confirm.setText(R.string.copy_perm930b_ex_sold_out_action);
                confirm.setBackgroundResource(R.drawable.bg_btn_shadow_primary_disabled_v2);
                confirm.setClickable(false); // sold out: dark, not clickable
            } else {
                confirm.setClickable(true);
                final TextView finalConfirm = confirm;
                finalConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finalConfirm.setClickable(false); // disable to prevent double submit
                        finalConfirm.setText(R.string.copy_perm930b_ex_confirming);
                        // The dialog is dismissed before the write, so the write's toast or fail
                        // dialog appears over the page and not behind this dialog.
                        dialog.dismiss();
                        if (onConfirm != null) {
                            onConfirm.run(); // only here is write allowed
                        }
                    }
                });
            }
        }
        // Besides the cancel button, tapping outside also closes the dialog without writing,
        // because createDialog enables cancel on touch outside.
        bindClick(dialog, R.id.tv_ec_cancel, new Runnable() {
            @Override
            public void run() {
                dialog.dismiss(); // cancel -> no write, no deduct
            }
        });
        // Opens the notice sheet on top, and leaves this confirm dialog open underneath.
        bindClick(dialog, R.id.tv_ec_notice, new Runnable() {
            @Override
            public void run() {
                showExchangeNotice(activity);
            }
        });
        dialog.show();
        // Tracked with an empty scene, because this method receives none.
        trackEvent("exchange_confirm_show", "", "cost=" + cost + " stock=" + stock);
        return dialog;
    }

    /** Exchange notice sheet. */
    public static android.app.Dialog showExchangeNotice(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // The notice sheet has only an OK button, which closes it.
        final Dialog dialog = createDialog(activity, R.layout.dialog_perm930_exchange_notice);
        bindClick(dialog, R.id.tv_en_ok, new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
        dialog.show();
        trackEvent("exchange_notice_show", "", "");
        return dialog;
    }

    /* ================ Member reissue reminder ================
     * Cancel writes nothing. */

    /**
     * Reissue reminder. Show rules are the caller's job; {@code onGo} runs on the go button.
     */
    public static android.app.Dialog showResignNotice(Activity activity, final Runnable onGo) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final Dialog dialog = createDialog(activity, R.layout.dialog_perm930_resign);
        // The go button closes the reminder first, then runs the caller's action, if any.
        bindClick(dialog, R.id.tv_rs_go, new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (onGo != null) {
                    onGo.run();
                }
            }
        });
        bindClick(dialog, R.id.tv_rs_later, new Runnable() {
            @Override
            public void run() {
                dialog.dismiss(); // cancel -> no write at all
            }
        });
        dialog.show();
        trackEvent("resign_notice_show", "", "");
        return dialog;
    }

    /* ================ Member center entry ================
     * Opens the grid member sheet when a subject code is set, else the VIP center. */

    public static void openMemberCenter(Activity activity) {
        // Does nothing for a null activity. Any failure to start the page is logged and swallowed.
        if (activity == null) {
            return;
        }
        try {
            String subject = subjectCode;
            String grid = gridCode;
            // The member sheet is addressed by class name string, and its extras are attached only
            // for non-empty codes.
            android.content.Intent intent = buildMemberSheetIntent(activity);
            if (subject != null && !subject.isEmpty()) {
                intent.putExtra("subjectCode", subject);
            }
            if (grid != null && !grid.isEmpty()) {
                intent.putExtra("gridCode", grid);
            }
            // The subject code alone decides the target. A grid code set without a subject code
            // still opens VIP center.
            activity.startActivity(subject == null || subject.isEmpty()
                    ? new android.content.Intent(activity, VipCenterActivity.class) : intent);
        } catch (Throwable e) {
            ErrorLogger.logIgnored(e);
        }
    }

    /* ================ Daily quota / streak reward ================ */

    /**
     * Risk-event popup for an exhausted daily quota.
     *
     * @param used_ used today
     * @param quota today's limit; the quota row shows only if > 0
     * @param tomorrow available tomorrow; the row shows only if > 0
     * @param traceId server trace id; shown only if non-empty
     */
    public static android.app.Dialog showRiskDialog(Activity activity, int used_,
                                                    int quota, int tomorrow,
                                                    String traceId) {
        // Returns null for a missing or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final Dialog dialog = createDialog(activity, R.layout.dialog_perm930_risk);
        setDialogText(dialog, R.id.tv_rk_body,
                activity.getString(R.string.copy_perm930b_risk_body_reject));

        // A quota of 0 or less hides the whole quota row, and the today and tomorrow texts are
        // then left unset.
        boolean showQuota = quota > 0;
        setViewHidden(dialog, R.id.ll_rk_quota, !showQuota);
        if (showQuota) {
            // A negative used count is shown as 0. For example, used -1 with quota 5 shows 0 and
            // 5.
            setDialogText(dialog, R.id.tv_rk_today,
                    activity.getString(R.string.copy_perm930b_risk_today_fmt,
                            Math.max(0, used_), quota));
            // The tomorrow line is shown only for a positive count.
            boolean showTomorrow = tomorrow > 0;
            setViewHidden(dialog, R.id.tv_rk_tomorrow, !showTomorrow);
            setDialogText(dialog, R.id.tv_rk_tomorrow, showTomorrow
                    ? activity.getString(R.string.copy_perm930b_risk_tomorrow_fmt, tomorrow)
                    : "");
        }

        // the idempotency row is always hidden
        setViewHidden(dialog, R.id.ll_rk_idem, true);
        // The trace label text is set on every call; the server trace line below is separate.
        setDialogText(dialog, R.id.tv_rk_trace,
                activity.getString(R.string.copy_perm930b_risk_trace));

        // The server trace line is shown only for a non-blank id, and the id is trimmed before
        // formatting.
        boolean showServer = traceId != null && !traceId.trim().isEmpty();
        setViewHidden(dialog, R.id.tv_rk_server, !showServer);
        setDialogText(dialog, R.id.tv_rk_server, showServer
                ? activity.getString(R.string.copy_perm930b_risk_server_fmt, traceId.trim())
                : "");

        bindClick(dialog, R.id.tv_rk_ok, new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The event detail records the raw values, for example "used=3/5", without the clamp used
        // in the display.
        trackEvent("risk_hit_show", "", "used=" + used_ + "/" + quota);
        return dialog;
    }

    /**
     * Streak reward popup.
     *
     * @param rewardSlices_ streak reward amount
     * @param source reason from backend
     * @param onGo run when the go button is tapped
     */
    public static android.app.Dialog showStreakReward(Activity activity, int streakDays_,
                                                      int consecutiveDays_, int rewardSlices_,
                                                      String source, final Runnable onGo) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // The check runs before any view is built, so a zero streak or reward creates no dialog.
        if (consecutiveDays_ <= 0 || rewardSlices_ <= 0) {
            return null; // needs a streak day and a reward
        }
        final Dialog dialog = createDialog(activity, R.layout.dialog_perm930_streak_reward);
        setDialogText(dialog, R.id.tv_sr_day,
                activity.getString(R.string.copy_perm930b_streak_day_fmt, consecutiveDays_));
        // The amount row is shown explicitly before its text is set.
        setViewHidden(dialog, R.id.tv_sr_amount, false);
        setDialogText(dialog, R.id.tv_sr_amount,
                activity.getString(R.string.copy_perm930b_streak_amount_fmt, rewardSlices_));
        // The streak days are clamped at 0 for display. The consecutive days and the reward are
        // already known to be positive here.
        setDialogText(dialog, R.id.tv_sr_body, activity.getString(
                R.string.copy_perm930b_streak_body_fmt, Math.max(0, streakDays_), consecutiveDays_, rewardSlices_));
        // A null or blank source shows the not-available text; otherwise the source is trimmed.
        String sourceText = source == null || source.trim().isEmpty()
                ? activity.getString(R.string.copy_perm930b_na) : source.trim();
        setDialogText(dialog, R.id.tv_sr_src,
                activity.getString(R.string.copy_perm930b_streak_src_fmt, sourceText));

        // The go button dismisses the dialog, then runs onGo. The OK button below only dismisses.
        bindClick(dialog, R.id.tv_sr_go, new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (onGo != null) {
                    onGo.run();
                }
            }
        });
        bindClick(dialog, R.id.tv_sr_ok, new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
        dialog.show();
        trackEvent("streak_reward_show", "",
                "day=" + consecutiveDays_ + " reward=" + rewardSlices_);
        return dialog;
    }

    /** Centered themed dialog at 86% of the screen width. */
    private static Dialog createDialog(Activity context, int layoutId) {
        // Sets up the dialog in order: app dialog style, then layout, then icon tags on the decor
        // view, then the window theme, then window size and position.
        Dialog dialog = new Dialog(context, R.style.choose_dialog_style);
        dialog.setContentView(layoutId);
        try {
            // Icon tagging failures are logged and do not stop the dialog from being built.
            IconTags.applyTree(dialog.getWindow() == null ? null : dialog.getWindow().getDecorView());
        } catch (Throwable e) {
            ErrorLogger.logIgnored(e);
        }
        ThemeApplier.applyToWindow(dialog.getWindow());
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own background and corners show.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            // The width is 86% of the screen, truncated. For example, 1080 px gives 928 px. The
            // height wraps the content.
            params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.86f);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Does nothing if the view is missing or is not a TextView. Null text is written as empty.
     */
    private static void setDialogText(Dialog dialog, int id, CharSequence text) {
        TextView view = findTextView(dialog, id);
        if (view != null) {
            view.setText(text == null ? "" : text);
        }
    }

    /**
     * A view that exists but is not a TextView makes the cast throw, and the catch turns that into
     * null, the same as a missing view.
     */
    private static TextView findTextView(Dialog dialog, int id) {
        try {
            return (TextView) dialog.findViewById(id);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * A missing view is skipped; otherwise the view is set to GONE or VISIBLE, so a hidden row
     * takes no space.
     */
    private static void setViewHidden(Dialog dialog, int id, boolean hidden) {
        View view = dialog.findViewById(id);
        if (view != null) {
            view.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A missing view is skipped, so layouts without a given button still work. A null action makes
     * the click do nothing.
     */
    private static void bindClick(Dialog dialog, int id, final Runnable action) {
        View view = dialog.findViewById(id);
        if (view == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action != null) {
                    action.run();
                }
            }
        });
    }

    /**
     * Returns the trimmed value when it has text, and otherwise the fallback untrimmed.
     */
    private static String firstNonEmpty(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * Builds an explicit intent by class name, without a compile-time reference to the sheet
     * class.
     */
    private static android.content.Intent buildMemberSheetIntent(Activity activity) {
        android.content.Intent intent = new android.content.Intent();
        intent.setClassName(activity,
                "cn.pribetra.app.system.activity.info.GridMemberSheet");
        return intent;
    }
}
