/*
 * Drives the task center screen: it fetches the user's tasks, sorts them into direction groups,
 * renders task rows and free-trial grids, and sends each tap either to a claim request or to the
 * page where the task can be done. Loading runs reloadTasks, then the task-center request, then
 * the legacy task list on failure (marked degraded), then the per-user copy written by cacheItems
 * through showLoadError, ending in an error bar or the error state. onTasksLoaded stores the list
 * in items, setItems picks selectedGroup, and renderGroups rebuilds the group container; scope tab
 * taps redraw from visibleItems. Claims go through taskClaim with TaskClaimer as fallback, and
 * successful and duplicate claims reload the list. Static helpers map task codes to target pages,
 * so openTaskTarget works without an instance of this screen.
 */
package cn.pribetra.app.system.activity.perm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.container.AxisListActivity;
import cn.pribetra.app.container.AxisRowOpen;
import cn.pribetra.app.container.CourseContext;
import cn.pribetra.app.container.QbankTypeGrid;
import cn.pribetra.app.container.SceneConfig;
import cn.pribetra.app.container.TaskClaimer;
import cn.pribetra.app.container.TaskEventReporter;
import cn.pribetra.app.entity.learn.ChapterTreeBean;
import cn.pribetra.app.entity.learn.FreeCourseBean;
import cn.pribetra.app.entity.learn.SigninRuleBean;
import cn.pribetra.app.entity.learn.TaskBean;
import cn.pribetra.app.entity.perm.TaskCenterBean;
import cn.pribetra.app.entity.perm.TaskCenterItemBean;
import cn.pribetra.app.entity.perm.TaskClaimResultBean;
import cn.pribetra.app.layer.LayerNavigator;
import cn.pribetra.app.layer.LayerPageActivity;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.base.FeedbackActivity;
import cn.pribetra.app.system.activity.dlzone.DownloadZoneActivity;
import cn.pribetra.app.system.activity.info.VipCenterActivity;
import cn.pribetra.app.system.activity.learn.BedtimeActivity;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;
import cn.pribetra.app.system.activity.learn.CollectExercisesActivity;
import cn.pribetra.app.system.activity.learn.ContributionActivity;
import cn.pribetra.app.system.activity.learn.ErrorExercisesActivity;
import cn.pribetra.app.system.activity.learn.ExplainLessonListActivity;
import cn.pribetra.app.system.activity.learn.MyFeedbackActivity;
import cn.pribetra.app.system.activity.learn.OfflineVideoPlayActivity;
import cn.pribetra.app.system.activity.learn.PointDetailsActivity;
import cn.pribetra.app.system.activity.learn.PomodoroActivity;
import cn.pribetra.app.system.activity.learn.StreakSigninActivity;
import cn.pribetra.app.system.activity.learn.TaskStayActivity;
import cn.pribetra.app.system.activity.learn.UserInfoActivity;
import cn.pribetra.app.system.activity.min.InviteActivity;
import cn.pribetra.app.system.activity.rhyme.DoRhymeActivity;
import cn.pribetra.app.system.activity.rhyme.RhymeModuleRouter;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.EventTracker;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.PaperDownloadHelper;
import cn.pribetra.app.uilts.StreakUtils;
import cn.pribetra.app.view.dialog.TaskGainDialog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.disposables.Disposable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import app.layer.LayerPageRegistry;
import app.layer.PageLabel;

/**
 * Field state below is shared by the load, render and claim paths; network callbacks are composed
 * with RxSchedulers.ioToMain before they write these fields or touch views.
 */
public class TaskCenterActivity extends BaseActivity {

    public static final int ZERO = 0;

    /** Direction order of the task groups. */
    private static final String[] GROUP_KEYS = new String[]{"exp", "keep", "spend", "invite", "ugc"};

    /**
     * Task codes of the daily trio card in the keep direction; pickTrio searches once per code in
     * this order, so the card lists its rows in this order when each code has its own item.
     */
    private static final String[] TRIO_CODES = new String[]{"daily_listen", "recite", "daily_5q"};

    /**
     * Arguments to setStateVisible, which shows exactly one of the content scroll, loading, empty
     * and error views for each value.
     */
    private static final int STATE_CONTENT = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_EMPTY = 2;
    private static final int STATE_ERROR = 3;

    private View newbieCard;
    private TextView newbieProgress;
    private LinearLayout newbieSteps;
    private TextView streakSub;
    private LinearLayout taskGroups;
    /**
     * Direction key from GROUP_KEYS whose tasks renderGroups lists. It can be preset from the
     * claim_dir extra and is kept across reloads while the new list still has that direction;
     * groupOf maps every item to one of the keys, so after setItems with a non-empty list it is
     * never null.
     */
    private String selectedGroup;
    /**
     * Task list currently shown, from the task-center response, the legacy list or the per-user
     * cache. Claim counts, the batch total, the error bar's pending count and findItemByCode all
     * read this field, so it must be set before they run.
     */
    private List<TaskCenterItemBean> items;
    private TextView degradedHint;
    /**
     * Last list handed to renderGroups, kept so a scope tab tap can redraw the groups without a
     * new request.
     */
    private List<TaskCenterItemBean> visibleItems;
    /**
     * Free-trial grid entries read by key (scope, unit, unitName, listCode, reward, rewardCode and
     * others). onTasksLoaded replaces it with each bean's value, including a bean built from the
     * legacy list; renderCached leaves it untouched.
     */
    private List<Map<String, Object>> freeGrids;
    private AlertDialog rulesDialog;
    /**
     * Readable text for the last task-center failure; showLoadError falls back to it when the
     * legacy request fails without a tip of its own.
     */
    private String errorTip;
    private String statusMessage;
    private ScrollView contentScroll;
    private View loadingView;
    private View emptyView;
    private View errorView;
    private TextView emptyTitle;
    private TextView emptyHint;
    private TextView errorTitle;
    private TextView errorHint;
    private LinearLayout emptyGoContent;
    private LinearLayout emptyGoShop;
    private TextView emptyGoContentText;
    private TextView emptyGoContentHint;
    private View errorBar;
    private TextView errorBarText;
    private TextView lastSyncText;
    private TextView pendingText;
    private TextView batchClaimButton;
    private TextView todayEarnedText;
    private TextView dailyCapText;
    private TextView claimCountText;
    private View dailyFill;
    /**
     * Time of the last successful load, or the sync time restored from the cache; syncAgeText
     * reports its age in the error bar, and zero reads as zero minutes.
     */
    private long lastSyncMillis = 0L;
    /**
     * Set once any list is on screen, from the server or the cache; while it is true,
     * showLoadError keeps the content visible and only adds the error bar.
     */
    private boolean loaded = false;
    /**
     * True when the list came from the legacy endpoint or a claim had to use TaskClaimer;
     * onTasksLoaded shows degradedHint from it, and a successful task-center load resets it to
     * false first.
     */
    private boolean degraded = false;
    /**
     * Set once the streak reward lookup found a milestone, shown now or already seen today, so
     * later reloads in this screen skip the request; until then every load asks again.
     */
    private boolean streakRewardShown = false;
    /** from onResume: reload w/o flicker */
    private boolean refreshOnResume = false;
    /**
     * Daily and streak counters mirrored here so cacheItems can store them next to the list and
     * renderCached can redraw them after a failed load.
     */
    private int dailyEarned = 0;
    private int dailyCap = 0;
    private int streakDays = 0;
    private int streakNextReward = 0;
    /**
     * Free-grid filter chosen by the scope tabs: all, qb, rhyme or video. It is compared with each
     * grid's scope value and survives reloads.
     */
    private String scope = "all";

    /**
     * Resolves a task's direction in a fixed order: the dir code, then the group code, when either
     * is exactly a GROUP_KEYS entry; then lists of known task codes; then the task type; otherwise
     * keep. A null item counts as exp. Because containsAny compares whole strings, "share_note"
     * lands in invite, while "share_note_2" falls through to the task type and, without a matching
     * type, to keep. Every result is one of the five keys.
     */
    private static String groupOf(TaskCenterItemBean item) {
        if (item == null) {
            return "exp";
        }
        String g = normalizeLower(item.getDirCode());
        if (containsAny(g, GROUP_KEYS)) {
            return g;
        }
        g = normalizeLower(item.groupCode());
        if (containsAny(g, GROUP_KEYS)) {
            return g;
        }
        // Known task codes are matched only after the direction fields, so an explicit dir code or
        // group code always overrides these lists.
        g = normalizeLower(item.getTaskCode());
        if (containsAny(g, "first_download", "download", "first_export", "export",
                "newbie_profile", "newbie_first_rhyme", "newbie_first_paper",
                "first_collect", "first_exam", "profile", "do_collect",
                "first_listen", "first_focus", "first_mindmap", "first_wrongbook")) {
            return "exp";
        }
        if (containsAny(g, "first_exchange", "exchange", "first_unlock", "unlock",
                "first_recharge", "first_member", "try_vip", "coin_addon",
                "consume_milestone_3", "consume_milestone_10")) {
            return "spend";
        }
        if (containsAny(g, "invite", "invite_friend", "invite_pay", "share", "share_note",
                "invite_first", "invite_ladder_3", "invite_ladder_5", "invite_ladder_10",
                "invitee_pay_bonus", "invitee_retain", "share_channel_wechat", "share_channel_timeline")) {
            return "invite";
        }
        if (containsAny(g, "ugc", "first_feedback", "feedback_question", "feedback_suggest",
                "contribute", "first_correction", "correction_adopted",
                "first_contrib", "contrib_milestone_5", "contrib_milestone_20", "contrib_milestone_50")) {
            return "ugc";
        }
        // Task type is checked last; only the exact values newbie and invite are recognised here.
        g = normalizeLower(item.getTaskType());
        if (containsAny(g, "newbie")) {
            return "exp";
        }
        if (containsAny(g, "invite")) {
            return "invite";
        }
        return "keep";
    }

    /** Opens a practice scene once both the free course and the chapter tree have arrived. */
    private static void tryOpenPractice(Activity activity, PracticeLoadState state, boolean exam) {
        // Both network callbacks call this method, so it waits until the free course has arrived
        // and the chapter tree request has finished, and refuses a second launch once one has
        // happened.
        if (state.launched || state.freeCourse == null || !state.treeReady) {
            return;
        }
        // Marked before the scenes are built so a later callback cannot open a second page, even
        // if this attempt ends in a toast.
        state.launched = true;
        // chapterMap is null when the tree request failed or timed out; the scenes are then built
        // from the free exam categories alone.
        List<SceneConfig> scenes = QbankTypeGrid.buildScenes(activity, state.freeCourse.getLstFreeExamCategory(),
                state.chapterMap);
        SceneConfig hit = pickScene(scenes, exam);
        if (hit == null) {
            Log.i("TaskCenter", "no_practice_type examLike=" + exam + " size=" + (scenes == null ? 0 : scenes.size()));
            showNoRouteToast(activity);
            return;
        }
        Log.i("TaskCenter", "practice_scene id=" + hit.sceneCode + " name=" + hit.name + " examLike=" + exam);
        // A false result means the scene had no route, and the user gets the same no-route toast
        // as when no scene was found.
        boolean ok = LayerNavigator.goSceneWithFeedback(activity, "content.L4", hit.sceneCode, null, null, null);
        if (!ok) {
            showNoRouteToast(activity);
        }
    }

    /**
     * Title text for a direction; any key other than keep, spend, invite or ugc, including null,
     * uses the exp title.
     */
    private String groupTitle(String group) {
        return getString("keep".equals(group) ? R.string.copy_perm930_dir_keep
                : "spend".equals(group) ? R.string.copy_perm930_dir_spend
                : "invite".equals(group) ? R.string.copy_perm930_dir_invite
                : "ugc".equals(group) ? R.string.copy_perm930_dir_ugc
                : R.string.copy_perm930_dir_exp);
    }

    /** Shows the streak milestone popup once per milestone and day. */
    private void maybeShowStreakReward(TaskCenterBean bean) {
        // Nothing to announce without a positive streak; the flag also stops repeat lookups once a
        // milestone has been handled in this screen.
        if (streakRewardShown || bean == null || bean.getStreakDays() <= 0) {
            return;
        }
        // The user id feeds both the request and the per-day seen key, so an empty id ends the
        // check.
        final String uid = currentUserId();
        if (uid.isEmpty()) {
            return;
        }
        try {
            ApiClients.getIpService().getSigninRule(uid)
                    .timeout(10, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<SigninRuleBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(SigninRuleBean data) {
                            if (data == null || data.getLadder() == null) {
                                return;
                            }
                            SigninRuleBean.Item hit = null;
                            // Keeps the last extra-reward step with a positive coin amount, so
                            // with extra steps on days 3 and 7 the day 7 step is the one
                            // announced.
                            for (SigninRuleBean.Item it : data.getLadder()) {
                                if (it != null && it.getIsExtra() == 1 && it.getRewardCoin() > 0) {
                                    hit = it;
                                }
                            }
                            // A non-positive day index does not form a usable seen key, so the
                            // popup is skipped.
                            if (hit == null || hit.getDayIndex() <= 0) {
                                return;
                            }
                            String seenKey = rewardSeenKey(uid, hit.getDayIndex());
                            // Already shown for this milestone today, from this or an earlier
                            // screen: only the in-memory flag is set.
                            if (hasSeenReward(seenKey)) {
                                streakRewardShown = true;
                                return;
                            }
                            // The flag and the preference are written before the popup opens, so a
                            // reload finishing while it is visible returns early instead of
                            // showing another one.
                            streakRewardShown = true;
                            markRewardSeen(seenKey);
                            // The popup's action opens the streak sign-in page on top of the task
                            // center.
                            Perm930Gate.showStreakReward(
                                    TaskCenterActivity.this, data.getContinuousDays(), hit.getDayIndex(),
                                    hit.getRewardCoin(), data.getSource(), new Runnable() {
                                        @Override
                                        public void run() {
                                            TaskCenterActivity.openStreakSignin(TaskCenterActivity.this);
                                        }
                                    });
                        }

                        // Failures stay silent; streakRewardShown remains false, so the next
                        // successful load tries the lookup again.
                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                super.onError(e);
                            }
                        }

                        @Override
                        public void onNetError(int errorCode, String msg) {
                        }
                    });
        } catch (Throwable ignore) {
            // Failing to build or subscribe the request only logs; the task list is already on
            // screen at this point.
            LogUtils.logIgnored(ignore);
        }
    }

    /**
     * Lists the directions that have at least one item, in GROUP_KEYS order regardless of item
     * order: items mapping to invite, keep and exp give [exp, keep, invite], and an empty list
     * gives an empty result.
     */
    private static List<String> availableGroups(List<TaskCenterItemBean> src) {
        List<String> out = new ArrayList<>();
        for (String group : GROUP_KEYS) {
            for (TaskCenterItemBean it : src) {
                if (group.equals(groupOf(it))) {
                    out.add(group);
                    break;
                }
            }
        }
        return out;
    }

    private String normalizeTaskKey(String key) {
        return TaskCenterItemBean.normalizeKey(key);
    }

    private View createDivider() {
        View divider = new View(this);
        divider.setBackgroundColor(getResources().getColor(R.color.color_hairline));
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.dp_1)));
        return divider;
    }

    private void onTaskRewarded(TaskCenterItemBean item, int reward, int balance) {
        // The dialog title is the task code followed by " · " and the name when both exist, e.g.
        // "daily_listen · Listen", or whichever one is present. Both analytics events carry the
        // reward as a small JSON payload, and tracking failures never block the dialog; the reload
        // afterwards redraws the row in its claimed state.
        String code = item.getTaskCode() == null ? "" : item.getTaskCode().trim();
        String name = code.isEmpty() ? (item.getTaskName() == null ? "" : item.getTaskName())
                : code + (item.getTaskName() == null || item.getTaskName().trim().isEmpty()
                ? "" : " · " + item.getTaskName());
        try {
            EventTracker.trackEvent("business", "task_complete", "task_center", code, "",
                    "{\"reward\":" + reward + "}");
            EventTracker.trackEvent("business", "coin_earn", "task_center", code, "",
                    "{\"amount\":" + reward + "}");
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        showGainDialog(reward, name, balance, reward);
        reloadTasks();
    }

    /** Loads the first item of the free list and downloads it as a paper. */
    private void loadFreeSectionAndDownload(String listCode, String subjectCode,
                                            final TaskCenterItemBean item, final boolean freeEntryFree) {
        android.util.Log.i("claimDirect", "downloadList listCode=" + listCode + " freeEntryFree=" + freeEntryFree);
        // Page 1 with size 1 means only the first entry of the free list is fetched and
        // downloaded.
        Map<String, Object> q = new HashMap<>();
        q.put("listCode", listCode);
        q.put("subjectCode", subjectCode == null ? "" : subjectCode);
        q.put("page", 1);
        q.put("size", 1);
        try {
            ApiClients.getIpService().axisListItems(q)
                    .timeout(8, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<Map<String, Object>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(Map<String, Object> data) {
                            // firstItemMap returns null when the response has no usable first
                            // entry; that case ends in the not-open toast below.
                            Map<String, Object> item0 = firstItemMap(data);
                            android.util.Log.i("claimDirect", "itemKeys=" + (item0 == null ? "null" : item0.keySet()) + " free=" + (item0 == null ? "?" : item0.get("free")));
                            // String.valueOf turns a missing value into the text "null", so both
                            // "" and "null" count as absent and the item's id is tried next.
                            String examId = item0 == null ? "" : String.valueOf(item0.get("contentId"));
                            if (examId.isEmpty() || "null".equals(examId)) {
                                examId = item0 == null ? "" : String.valueOf(item0.get("id"));
                            }
                            if (examId.isEmpty() || "null".equals(examId)) {
                                android.util.Log.i("claimDirect", "downloadNoItem");
                                TaskCenterActivity.this.toastRes(R.string.copy_claim_not_open);
                                return;
                            }
                            android.util.Log.i("claimDirect", "downloadFreeSection examId=" + examId);
                            String uId;
                            try {
                                // A missing or unreadable user id becomes an empty string, which
                                // is passed to the download helpers as is.
                                uId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
                            } catch (Throwable t) {
                                LogUtils.logIgnored(t);
                                uId = "";
                            }
                            String title = item0.get("title") == null ? "" : String.valueOf(item0.get("title"));
                            // The server's free flag may be a Boolean, a number or text: any
                            // positive number counts as free, and text must be "1", "1.0" or
                            // "true" in any case, so "yes" or "0" mean not free.
                            Object freeOnServer = item0.get("free");
                            boolean freeItem;
                            if (freeOnServer instanceof Boolean) {
                                freeItem = (Boolean) freeOnServer;
                            } else if (freeOnServer instanceof Number) {
                                freeItem = ((Number) freeOnServer).doubleValue() > 0;
                            } else {
                                String fs = freeOnServer == null ? "" : String.valueOf(freeOnServer).trim();
                                freeItem = "1".equals(fs) || "1.0".equals(fs) || "true".equalsIgnoreCase(fs);
                            }
                            android.util.Log.i("claimDirect", "downloadKind free=" + freeItem);
                            // Either the free entry or the item itself being free picks the plain
                            // download; otherwise the download goes through the unlock flow. Both
                            // use the brush kind and the claim_free_section source.
                            if (freeEntryFree || freeItem) {
                                PaperDownloadHelper.downloadFree(TaskCenterActivity.this, uId, examId, "brush",
                                        title, PaperDownloadHelper.resolveTarget(TaskCenterActivity.this), "claim_free_section");
                            } else {
                                PaperDownloadHelper.downloadWithUnlock(TaskCenterActivity.this, uId, examId, "brush",
                                        title, PaperDownloadHelper.resolveTarget(TaskCenterActivity.this), "claim_free_section");
                            }
                        }

                        // A failed lookup tells the user the content is not open, the same message
                        // as an empty list.
                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                super.onError(e);
                            }
                            TaskCenterActivity.this.toastRes(R.string.copy_claim_not_open);
                        }

                        @Override
                        public void onNetError(int errorCode, String msg) {
                            TaskCenterActivity.this.toastRes(R.string.copy_claim_not_open);
                        }
                    }.silent());
        } catch (Throwable t) {
            // Building or subscribing the request failed before any callback, and the same toast
            // covers it.
            LogUtils.logIgnored(t);
            toastRes(R.string.copy_claim_not_open);
        }
    }

    /**
     * A keyword matches only when it equals the whole value, with no substring search:
     * containsAny("invite_pay", "invite") is false while containsAny("invite", "invite") is true.
     * A null or empty value, or a null keyword array, gives false; groupOf and openTaskTarget trim
     * and lower-case values before calling it.
     */
    private static boolean containsAny(String value, String... keywords) {
        if (value == null || value.isEmpty() || keywords == null) {
            return false;
        }
        for (String kw : keywords) {
            if (value.equals(kw)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Label of the current scope tab, the same text buildScopeTabs uses; any scope other than qb,
     * rhyme or video reads as the all label.
     */
    private String scopeLabel() {
        if ("qb".equals(scope)) {
            return "题库";
        }
        if ("rhyme".equals(scope)) {
            return "口诀";
        }
        if ("video".equals(scope)) {
            return "视频";
        }
        return "全部";
    }

    /** Maps a task code to its landing page; returns false when no route is known. */
    private static boolean routeTask(final Activity activity, String code) {
        // Branches are tried top to bottom and the first exact match wins, so the order of the
        // lists decides the page for a code. Once any branch matched, runGuarded returns true even
        // when opening the page threw, so openTaskTarget does not route the biz event as well;
        // false comes only from a null or empty code or no match.
        if (code == null || code.isEmpty()) {
            return false;
        }
        Runnable runnable;
        if (containsAny(code, "newbie_profile", "profile", "user_info", "complete_profile", "first_profile")) {
            runnable = () -> openUserInfo(activity);
        } else if (containsAny(code, "newbie_first_rhyme", "recite", "rhyme", "first_rhyme", "recite_streak")) {
            runnable = () -> openRhyme(activity);
        } else if (containsAny(code, "daily_listen", "first_listen")) {
            runnable = () -> openAudioListen(activity);
        } else if (containsAny(code, "newbie_first_paper", "first_paper", "diagnose", "daily_1paper", "exam",
                "first_exam", "mock", "do_exam", "mock_exam")) {
            runnable = () -> openMockExam(activity);
        } else if (containsAny(code, "daily", "daily_5q", "first20", "batch50", "correct", "do_question", "chapter",
                "practice")) {
            runnable = () -> openPractice(activity);
        } else if (containsAny(code, "weekly_review", "daily_review", "wrong", "do_wrong")) {
            runnable = () -> openWrongBook(activity);
        } else if (containsAny(code, "first_focus", "focus_done", "pomodoro")) {
            runnable = () -> openPomodoro(activity);
        } else if (containsAny(code, "collect", "first_collect", "do_collect")) {
            runnable = () -> openCollect(activity);
        } else if (containsAny(code, "sign", "daily_checkin", "checkin", "check_in")) {
            runnable = () -> openSignin(activity);
        } else if (containsAny(code, "invite", "invite_friend", "share", "share_note")) {
            runnable = () -> openInviteShare(activity);
        } else if (containsAny(code, "invite_first", "invite_ladder_3", "invite_ladder_5", "invite_ladder_10",
                "invitee_pay_bonus", "share_channel_wechat", "share_channel_timeline", "share_channel")) {
            runnable = () -> openInviteLadder(activity);
        } else if (containsAny(code, "first_correction", "correction_adopted", "correction", "do_correction")) {
            runnable = () -> openMyFeedback(activity);
        } else if (containsAny(code, "first_feedback", "feedback", "feedback_question", "feedback_suggest")) {
            runnable = () -> openFeedback(activity);
        } else if (containsAny(code, "first_contrib", "contribute", "contrib", "contrib_milestone_5",
                "contrib_milestone_20", "contrib_milestone_50")) {
            runnable = () -> openContribution(activity);
        } else if (containsAny(code, "invite_pay", "member", "vip", "member_pay")) {
            runnable = () -> openVipCenter(activity);
        } else if (containsAny(code, "first_exchange", "exchange")) {
            runnable = () -> openExchange(activity);
        } else if (containsAny(code, "first_unlock", "unlock")) {
            runnable = () -> openFreeUnlock(activity);
        } else if (containsAny(code, "first_download", "download")) {
            runnable = () -> openDownloadZone(activity);
        } else if (containsAny(code, "first_export", "export")) {
            runnable = () -> openExportZone(activity);
        } else if (containsAny(code, "daily_listen", "do_listen")) {
            runnable = () -> openListenStay(activity);
        } else if (containsAny(code, "recite_streak")) {
            runnable = () -> openReciteStreak(activity);
        } else if (containsAny(code, "daily_study_time", "study_time")) {
            runnable = () -> openStudyTime(activity);
        } else if (containsAny(code, "weekly_paper")) {
            runnable = () -> openWeeklyPaper(activity);
        } else if (containsAny(code, "daily_5q", "first20", "batch50", "daily_1paper")) {
            runnable = () -> openDailyPractice(activity);
        } else if (containsAny(code, "first_recharge", "recharge")) {
            runnable = () -> openRecharge(activity);
        } else if (containsAny(code, "coin_addon")) {
            runnable = () -> openCoinAddon(activity);
        } else if (containsAny(code, "daily_sleep", "sleep_check")) {
            runnable = () -> openBedtime(activity);
        } else {
            // Last known code; anything else returns false and lets openTaskTarget try the biz
            // event or show the no-route hint.
            if (!containsAny(code, "invitee_retain")) {
                return false;
            }
            runnable = () -> openInviteRetain(activity);
        }
        return runGuarded(activity, runnable);
    }

    /** Task code to the free-entry scope and unit used to open its experience. */
    private static String[] landingSlotFor(String code) {
        // Five codes have a direct free entry; each pair is the scope and unit sent to freeEntry,
        // and the unit is later passed to the opened page. Any other code, including null, gives
        // null and handleClaimTap shows the no-landing toast.
        if (containsAny(code, "newbie_first_rhyme")) return new String[]{"rhyme", "mnemo"};
        if (containsAny(code, "first_mindmap")) return new String[]{"rhyme", "mindmap"};
        if (containsAny(code, "first_listen")) return new String[]{"video", "audio_listen"};
        if (containsAny(code, "newbie_first_paper", "first_collect")) return new String[]{"qb", "chapter"};
        return null;
    }

    /**
     * Opens the coin exchange store for the dialogs and the empty-state button; start failures are
     * logged and ignored.
     */
    private void openExchangeStore() {
        try {
            ExchangeStoreActivity.start(this);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /** Free grids filtered by the selected scope tab. */
    private List<Map<String, Object>> visibleFreeGrids() {
        // Returns a new list each time, empty when no grids arrived. With scope all every grid
        // passes; otherwise only grids whose scope equals it, so a grid without a scope, read as
        // "null", appears only under all.
        List<Map<String, Object>> out = new ArrayList<>();
        if (freeGrids == null) {
            return out;
        }
        for (Map<String, Object> g : freeGrids) {
            if (!"all".equals(scope) && !scope.equals(String.valueOf(g.get("scope")))) {
                continue;
            }
            out.add(g);
        }
        return out;
    }

    /**
     * Handles the go button of experience rows. Profile and focus tasks open their page through
     * normal routing, first_download resolves the free chapter list and downloads its first paper,
     * first_export routes to the export zone, and the remaining codes with a landing slot open the
     * first item of their free list. Each path that needs the chosen course stops with the
     * no-landing toast when the course code is empty.
     */
    private void handleClaimTap(final TaskCenterItemBean item) {
        String code = normalizeLower(item.getTaskCode());
        if (isProfileOrFocus(code)) {
            android.util.Log.i("claimDirect", "pageTask code=" + code);
            openTaskTarget(this, item);
            return;
        }
        String subject = "";
        if (containsAny(code, "first_download")) {
            try {
                subject = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
            if (subject == null || subject.isEmpty()) {
                toastRes(R.string.copy_claim_no_landing);
                return;
            }
            android.util.Log.i("claimDirect", "downloadEntry subject=" + subject);
            final String subjectCode = subject;
            try {
                // The download path always asks for the question-bank chapter entry of the chosen
                // subject.
                ApiClients.getIpService().freeEntry("qb", "chapter", subject)
                        .timeout(8, TimeUnit.SECONDS)
                        .compose(RxSchedulers.ioToMain())
                        .subscribe(new DataObserver<Map<String, Object>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onSuccess(Map<String, Object> map) {
                                // A missing or empty listCode means the subject has no free list,
                                // which ends in the not-open toast.
                                Object listCodeValue = map == null ? null : map.get("listCode");
                                if (!(listCodeValue instanceof String) || ((String) listCodeValue).isEmpty()) {
                                    TaskCenterActivity.this.toastRes(R.string.copy_claim_not_open);
                                    return;
                                }
                                String listCode = (String) listCodeValue;
                                Object f = map == null ? null : map.get("free");
                                // The entry-level free flag counts as true for Boolean.TRUE, any
                                // positive number or the text "true" in any case; it is passed on
                                // so a free entry downloads without the unlock step.
                                boolean freeEntryFree = Boolean.TRUE.equals(f) || (f instanceof Number && ((Number) f).doubleValue() > 0)
                                        || "true".equalsIgnoreCase(String.valueOf(f));
                                loadFreeSectionAndDownload(listCode, subjectCode, item, freeEntryFree);
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (e != null) {
                                    super.onError(e);
                                }
                                TaskCenterActivity.this.toastRes(R.string.copy_claim_not_open);
                            }

                            @Override
                            public void onNetError(int errorCode, String msg) {
                                TaskCenterActivity.this.toastRes(R.string.copy_claim_not_open);
                            }
                        }.silent());
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
                toastRes(R.string.copy_claim_not_open);
            }
            return;
        }
        if (containsAny(code, "first_export")) {
            android.util.Log.i("claimDirect", "exportEntry -> dlzone koujue");
            openTaskTarget(this, item);
            return;
        }
        // Codes without a free entry slot cannot be opened directly from this button.
        final String[] slot = landingSlotFor(code);
        if (slot == null) {
            android.util.Log.i("claimDirect", "noLanding code=" + code);
            toastRes(R.string.copy_claim_no_landing);
            return;
        }
        try {
            subject = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        if (subject == null || subject.isEmpty()) {
            toastRes(R.string.copy_claim_no_landing);
            return;
        }
        android.util.Log.i("claimDirect", "openExperienceDirect code=" + item.getTaskCode() + " scope=" + slot[0] + " unit=" + slot[1] + " subject=" + subject);
        final String subjectCode = subject;
        try {
            // freeEntry resolves which free list backs this scope and unit for the subject; its
            // listCode then goes to openFreeSection, with the unit forwarded for pages that need
            // it.
            ApiClients.getIpService().freeEntry(slot[0], slot[1], subject)
                    .timeout(8, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<Map<String, Object>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(Map<String, Object> map) {
                            Object listCodeValue = map == null ? null : map.get("listCode");
                            if (!(listCodeValue instanceof String) || ((String) listCodeValue).isEmpty()) {
                                android.util.Log.i("claimDirect", "noFreeSection");
                                TaskCenterActivity.this.toastRes(R.string.copy_claim_not_open);
                                return;
                            }
                            openFreeSection((String) listCodeValue, subjectCode, slot[1], item);
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                super.onError(e);
                            }
                            TaskCenterActivity.this.toastRes(R.string.copy_claim_not_open);
                        }

                        @Override
                        public void onNetError(int errorCode, String msg) {
                            TaskCenterActivity.this.toastRes(R.string.copy_claim_not_open);
                        }
                    }.silent());
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            toastRes(R.string.copy_claim_not_open);
        }
    }

    /** First entry of the "items" list, or null when there is none. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> firstItemMap(Map<String, Object> data) {
        // Reads data.items and returns its first element only when it is a map; a missing key, a
        // non-list value, an empty list or a non-map first element all give null. Example:
        // {items:[{id:7}]} yields {id:7}.
        if (data == null) return null;
        Object it = data.get("items");
        if (!(it instanceof List)) return null;
        List<Object> list = (List<Object>) it;
        return (list.isEmpty() || !(list.get(0) instanceof Map)) ? null : (Map<String, Object>) list.get(0);
    }

    /** Opens the first item of a free list according to its openKind / openParams. */
    private void openFreeSection(final String listCode, final String subjectCode, final String unit,
                                 TaskCenterItemBean item) {
        // Page 1 with size 1 means only the first entry of the list is fetched.
        Map<String, Object> q = new HashMap<>();
        q.put("listCode", listCode);
        q.put("subjectCode", subjectCode == null ? "" : subjectCode);
        q.put("page", 1);
        q.put("size", 1);
        try {
            ApiClients.getIpService().axisListItems(q)
                    .timeout(8, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<Map<String, Object>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(Map<String, Object> data) {
                            Map<String, Object> itemTop = firstItemMap(data);
                            if (itemTop == null) {
                                android.util.Log.i("claimDirect", "emptyFreeSection list=" + listCode);
                                TaskCenterActivity.this.toastRes(R.string.copy_claim_not_open);
                                return;
                            }
                            // String.valueOf gives "null" for a missing key, so an absent
                            // openKind, params value or title becomes the text "null" rather than
                            // an empty string; extractQueryParam then finds no parameter in it.
                            String openKind = String.valueOf(itemTop.get("openKind"));
                            String openParams = String.valueOf(itemTop.get("openParams"));
                            android.util.Log.i("claimDirect", "free list=" + listCode + " openKind=" + openKind + " params=" + openParams);
                            String titleDisp = String.valueOf(itemTop.get("title"));
                            // Paper items open the paper list screen; a userExamId inside
                            // openParams wins, and contentId is the fallback when that parameter
                            // is missing.
                            if ("paper".equals(openKind)) {
                                String userExamId = extractQueryParam(openParams, "userExamId");
                                if (userExamId == null || userExamId.isEmpty()) {
                                    userExamId = String.valueOf(itemTop.get("contentId"));
                                }
                                android.util.Log.i("claimDirect", "startWithPaper examId=" + userExamId);
                                AxisListActivity.startWithPaper(TaskCenterActivity.this, userExamId, titleDisp);
                            } else if ("video".equals(openKind)) {
                                String videoUrl = extractQueryParam(openParams, "url");
                                String subId = extractQueryParam(openParams, "subId");
                                if (videoUrl != null && !videoUrl.isEmpty()) {
                                    android.util.Log.i("claimDirect", "playVideo subId=" + subId);
                                    OfflineVideoPlayActivity.start(TaskCenterActivity.this, videoUrl, titleDisp, subId);
                                } else {
                                    TaskCenterActivity.this.toastRes(R.string.copy_claim_not_open);
                                }
                            } else {
                                // For every other kind a koujueBatch parameter takes precedence,
                                // even over knowledge, and opens the recite page at index 0 of
                                // that batch with the unit as form key and the list code attached.
                                String koujueBatch = extractQueryParam(openParams, "koujueBatch");
                                if (koujueBatch != null && !koujueBatch.isEmpty()) {
                                    android.util.Log.i("claimDirect", "openRhyme batch=" + koujueBatch);
                                    Intent intent = new Intent(TaskCenterActivity.this, DoRhymeActivity.class);
                                    intent.putExtra("batchName", koujueBatch);
                                    intent.putExtra("batchIndex", 0);
                                    intent.putExtra("rhymeFormKey", unit);
                                    intent.putExtra("mmListCode", listCode);
                                    startActivity(intent);
                                } else if ("knowledge".equals(openKind)) {
                                    android.util.Log.i("claimDirect", "openPoint contentId=" + itemTop.get("contentId"));
                                    PointDetailsActivity.start(
                                            TaskCenterActivity.this, "", String.valueOf(itemTop.get("contentId")),
                                            titleDisp, "");
                                } else {
                                    // Without an openKind, try the L4 layer page first.
                                    boolean handled = false;
                                    // Only an openKind sent as an empty string reaches this L4
                                    // attempt, since a missing one reads as "null"; the page opens
                                    // only when the registry has a non-empty key for content.L4.
                                    if (openKind.isEmpty()) {
                                        try {
                                            PageLabel l4 = LayerPageRegistry.findByCode("content.L4");
                                            if (l4 != null && l4.getKey() != null && !l4.getKey().isEmpty()) {
                                                android.util.Log.i("claimDirect", "openL4 unit=" + unit);
                                                LayerPageActivity.start(
                                                        TaskCenterActivity.this, l4.getKey(), subjectCode, "knowledge", "",
                                                        "rhyme_page", unit, titleDisp, null);
                                                handled = true;
                                            }
                                        } catch (Throwable ignore) {
                                            LogUtils.logIgnored(ignore);
                                        }
                                    }
                                    if (!handled) {
                                        try {
                                            // Next, AxisRowOpen gets the raw item map; an
                                            // exception counts as not handled.
                                            if (AxisRowOpen.openEntry(
                                                    TaskCenterActivity.this, "rhyme_page", unit, listCode, itemTop)) {
                                                handled = true;
                                                android.util.Log.i("claimDirect", "openEntry ok kind=" + openKind);
                                            }
                                        } catch (Throwable ignore) {
                                            LogUtils.logIgnored(ignore);
                                        }
                                    }
                                    if (!handled) {
                                        // Last resort: rhyme_form items go to the rhyme module for
                                        // the unit, everything else gets the not-open toast.
                                        if ("rhyme_form".equals(openKind)) {
                                            android.util.Log.i("claimDirect", "rhymeFallback unit=" + unit);
                                            RhymeModuleRouter.start(TaskCenterActivity.this, unit);
                                        } else {
                                            android.util.Log.i("claimDirect", "noOpenKind kind=" + openKind);
                                            TaskCenterActivity.this.toastRes(R.string.copy_claim_not_open);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                super.onError(e);
                            }
                            TaskCenterActivity.this.toastRes(R.string.copy_claim_not_open);
                        }

                        @Override
                        public void onNetError(int errorCode, String msg) {
                            TaskCenterActivity.this.toastRes(R.string.copy_claim_not_open);
                        }
                    }.silent());
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            toastRes(R.string.copy_claim_not_open);
        }
    }

    /** Drops a leading "label ·" prefix. */
    private static String stripLeadingLabel(String s) {
        // Example: "Chapter 2 · Linear equations" becomes "Linear equations". A dot at index 0 or
        // as the last character leaves the trimmed text unchanged, and null or blank input gives
        // an empty string.
        if (s == null) return "";
        s = s.trim();
        if (s.isEmpty()) return "";
        int i = s.indexOf('·');
        if (i > 0 && i + 1 < s.length()) s = s.substring(i + 1).trim();
        return s;
    }

    /**
     * Opens a free grid's content for the chosen subject. With a known listCode it records a try_
     * event for the unit, asks freeEntry for a ticket in the background and opens the list at once
     * without waiting for that answer; without one it first resolves the list through freeEntry.
     * The scope parameter here is the grid's scope and shadows the tab field.
     */
    private void claimFreeGrid(final String scope, final String unit, final String listCode) {
        String subject;
        try {
            subject = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            subject = "";
        }
        // No chosen course means no subject to query, so the grid cannot be opened.
        if (subject == null || subject.isEmpty()) {
            toastRes(R.string.copy_claim_no_landing);
            return;
        }
        android.util.Log.i("claimDirect", "freeGrid scope=" + scope + " unit=" + unit + " subject=" + subject + " listCode=" + listCode);
        if (listCode != null && !listCode.isEmpty()) {
            try {
                // The event name is try_ plus the unit, e.g. try_mindmap, reported with today's
                // business date and the reporter's next sequence number; reporting failures do not
                // stop the open.
                String biz = TaskEventReporter.todayBizDate();
                TaskEventReporter.report("try_" + unit, 1, biz,
                        TaskEventReporter.nextSeq("try_" + unit));
            } catch (Throwable ignored) {
                LogUtils.logIgnored(ignored);
            }
            String uid = "";
            try {
                uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            } catch (Throwable ig) {
                LogUtils.logIgnored(ig);
            }
            try {
                // This call carries the user id and only logs the returned ticket; its result does
                // not gate the open below.
                ApiClients.getIpService().freeEntry(scope, unit, subject, uid)
                        .timeout(8, TimeUnit.SECONDS)
                        .compose(RxSchedulers.ioToMain())
                        .subscribe(new DataObserver<Map<String, Object>>() {
                            @Override
                            public void onSubscribe(Disposable d) { }
                            @Override
                            public void onSuccess(Map<String, Object> gate) {
                                android.util.Log.i("claimDirect", "freeTicket=" + (gate == null ? null : gate.get("ticket")));
                            }
                            @Override
                            public void onError(Throwable e) { if (e != null) super.onError(e); }
                            @Override
                            public void onNetError(int errorCode, String msg) { }
                        }.silent());
            } catch (Throwable ignore) { LogUtils.logIgnored(ignore); }
            openFreeSection(listCode, subject, unit, null);
            return;
        }
        final String subjectCode = subject;
        try {
            // Without a listCode the three-argument freeEntry resolves one, and openFreeSection
            // runs only after it answers.
            ApiClients.getIpService().freeEntry(scope, unit, subject)
                    .timeout(8, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<Map<String, Object>>() {
                        @Override
                        public void onSubscribe(Disposable d) { }
                        @Override
                        public void onSuccess(Map<String, Object> map) {
                            Object lc = map == null ? null : map.get("listCode");
                            if (!(lc instanceof String) || ((String) lc).isEmpty()) {
                                TaskCenterActivity.this.toastRes(R.string.copy_claim_not_open);
                                return;
                            }
                            openFreeSection((String) lc, subjectCode, unit, null);
                        }
                        @Override
                        public void onError(Throwable e) {
                            if (e != null) super.onError(e);
                            TaskCenterActivity.this.toastRes(R.string.copy_claim_not_open);
                        }
                        @Override
                        public void onNetError(int errorCode, String msg) {
                            TaskCenterActivity.this.toastRes(R.string.copy_claim_not_open);
                        }
                    }.silent());
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            toastRes(R.string.copy_claim_not_open);
        }
    }

    /** Hides the old daily earned/cap bar. */
    private void hideLegacyDailyBar() {
        // Runs on every setDaily, so these views stay hidden after each load or cache redraw; the
        // fill bar is hidden through its parent so the whole track disappears, and each view may
        // be absent from the layout.
        try {
            View label = findViewById(R.id.copy_perm930_task_today_label_2);
            if (label != null) {
                label.setVisibility(View.GONE);
            }
            if (todayEarnedText != null) {
                todayEarnedText.setVisibility(View.GONE);
            }
            if (dailyCapText != null) {
                dailyCapText.setVisibility(View.GONE);
            }
            if (dailyFill != null && dailyFill.getParent() instanceof View) {
                ((View) dailyFill.getParent()).setVisibility(View.GONE);
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /** Loads the free course and chapter tree in parallel, then opens a practice scene. */
    private static void loadPracticeScenes(final Activity activity, final boolean exam) {
        // CourseContext resolves the current course; an empty result means there is nothing to
        // practise and the user gets the no-route toast.
        String course = CourseContext.resolve("");
        if (course.isEmpty()) {
            showNoRouteToast(activity);
            return;
        }
        try {
            // One state object is shared by both requests, and whichever finishes last lets
            // tryOpenPractice open the scene.
            final PracticeLoadState state = new PracticeLoadState();
            // This request has no timeout and only its success sets freeCourse, so the launch
            // waits for it.
            ApiClients.getIpService().queryFreeCourseScoped(course, "", "paid")
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<FreeCourseBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(FreeCourseBean data) {
                            state.freeCourse = data;
                            tryOpenPractice(activity, state, exam);
                        }
                    });
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            // The chapter tree has a 2.5 second timeout, and its error paths still mark the tree
            // ready so practice can open without chapter data.
            ApiClients.getIpService().getChapterTree(uid != null ? uid : "", course)
                    .timeout(2500, TimeUnit.MILLISECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<ArrayList<ChapterTreeBean>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        @SuppressWarnings({"rawtypes", "unchecked"})
                        public void onSuccess(ArrayList<ChapterTreeBean> tree) {
                            // Maps each tree node's id to a copy of its chapters, with an empty
                            // list for nodes without chapters; null nodes and null ids are
                            // skipped.
                            HashMap map = new HashMap();
                            if (tree != null) {
                                for (ChapterTreeBean t : tree) {
                                    if (t != null && t.getId() != null) {
                                        map.put(t.getId(), t.getChapters() == null
                                                ? new ArrayList<ChapterTreeBean.Chapter>() : new ArrayList<>(t.getChapters()));
                                    }
                                }
                            }
                            state.chapterMap = map;
                            state.treeReady = true;
                            tryOpenPractice(activity, state, exam);
                        }

                        @Override
                        public void onError(Throwable t) {
                            android.util.Log.i("TaskCenter", "practice tree 未到（本轮不摘 0 题型）：" + t);
                            state.treeReady = true;
                            tryOpenPractice(activity, state, exam);
                        }

                        @Override
                        public void onNetError(int errorCode, String msg) {
                            state.treeReady = true;
                            tryOpenPractice(activity, state, exam);
                        }
                    }.silent());
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            showNoRouteToast(activity);
        }
    }

    /**
     * Chooses a row icon by substring tests on the lower-cased task code, or on the biz event when
     * the code is empty; the first test that matches wins. "share_checkin" gets the calendar icon
     * because sign and checkin are tested before share, and "daily_review" gets the refresh icon
     * because review is tested before daily. Codes matching nothing use the target icon.
     */
    public static int taskIconRes(String taskCode, String bizEvent) {
        String code = taskCode == null ? "" : taskCode.toLowerCase(Locale.ROOT);
        String event = bizEvent == null ? "" : bizEvent.toLowerCase(Locale.ROOT);
        if (code.isEmpty()) {
            code = event;
        }
        if (code.contains("sign") || code.contains("checkin")) {
            return R.drawable.ic_task_calendar_v2;
        }
        if (code.contains("share")) {
            return R.drawable.ic_task_share_v2;
        }
        if (code.contains("invite") || code.contains("profile")) {
            return R.drawable.ic_task_user_v2;
        }
        if (code.contains("wrong") || code.contains("review") || code.contains("refresh")) {
            return R.drawable.ic_task_refresh_v2;
        }
        if (code.contains("rhyme") || code.contains("koujue") || code.contains("recite")) {
            return R.drawable.ic_task_book_v2;
        }
        if (code.contains("paper") || code.contains("exam") || code.contains("question")
                || code.contains("batch") || code.contains("daily")) {
            return R.drawable.ic_task_chart_v2;
        }
        if (code.contains("level") || code.contains("growth") || code.contains("milestone")) {
            return R.drawable.ic_task_diamond_v2;
        }
        if (code.contains("campaign") || code.contains("activity")) {
            return R.drawable.ic_scene_fire_v2;
        }
        return R.drawable.ic_task_target_v2;
    }

    /**
     * Returns to the main screen on its news tab with NEW_TASK set; start failures are logged and
     * ignored.
     */
    private void openNewsTab() {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("main_tab", "news");
            startActivity(intent);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * Type for items built from the legacy task list: a category for which normalizeTaskKey
     * returns non-null wins; otherwise only the biz event do_wrong, trimmed and in any case,
     * yields behavior, and everything else is other.
     */
    private String classifyTaskType(String code, String bizEvent, String category) {
        String g = normalizeTaskKey(category);
        if (g != null) {
            return g;
        }
        String key = ((code == null ? "" : code) + " "
                + (bizEvent == null ? "" : bizEvent)).toLowerCase(Locale.ROOT).trim();
        String event = bizEvent != null ? bizEvent.trim().toLowerCase(Locale.ROOT) : "";
        if ("do_wrong".equals(event)) {
            return "behavior";
        }
        key.isEmpty();
        return "other";
    }

    private void onStreakEntryClick() {
        // When the user's streak is no longer alive the resign notice comes first and its action
        // opens sign-in. With no user id, or when the check throws, sign-in opens directly.
        String uid = currentUserId();
        if (!uid.isEmpty()) {
            try {
                if (!StreakUtils.isStreakAlive(uid)) {
                    Perm930Gate.showResignNotice(this, new Runnable() {
                        @Override
                        public void run() {
                            TaskCenterActivity.openStreakSignin(TaskCenterActivity.this);
                        }
                    });
                    return;
                }
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
        }
        openStreakSignin(this);
    }

    /**
     * Profile and focus tasks are completed on their own pages, so handleClaimTap routes them
     * instead of opening free content.
     */
    private static boolean isProfileOrFocus(String key) {
        return containsAny(key, "newbie_profile", "first_focus");
    }

    /**
     * Null-tolerant entry to the streak sign-in page; start failures are logged and ignored.
     */
    static void openStreakSignin(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            activity.startActivity(new Intent(activity, StreakSigninActivity.class));
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * True only when the preference holds true for the key; read failures count as not seen, so
     * the popup may show again.
     */
    private static boolean hasSeenReward(String key) {
        try {
            return AppPreferences.getInstance().getBoolean(key, false);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads one key from an a=b&c=d string without URL decoding: for "userExamId=42&url=x" and key
     * userExamId it returns "42". Pairs without '=' or with an empty key are skipped, the first
     * match wins, and a missing key or null input gives "" rather than null.
     */
    private static String extractQueryParam(String params, String key) {
        if (params == null || key == null) return "";
        for (String kv : params.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && key.equals(kv.substring(0, eq))) return kv.substring(eq + 1);
        }
        return "";
    }

    /**
     * Treats a task as offline when its chip, why text or description contains one of the listed
     * Chinese markers, or offline, disabled or unavailable in any case. The English test runs on a
     * lower-cased copy and the Chinese test on the original text; a null item is never
     * unavailable.
     */
    private static boolean isUnavailable(TaskCenterItemBean item) {
        if (item == null) {
            return false;
        }
        String hay = item.getChip() + " " + item.getWhy() + " "
                + (item.getDescription() == null ? "" : item.getDescription());
        String eh = hay.toLowerCase(Locale.ROOT);
        return hay.contains("下线") || hay.contains("下架") || hay.contains("停用")
                || eh.contains("offline") || eh.contains("disabled") || eh.contains("unavailable");
    }

    /** Picks the first scene whose name matches the exam or practice keywords, else the first one. */
    private static SceneConfig pickScene(List<SceneConfig> scenes, boolean exam) {
        // Keyword priority beats list order: the outer loop walks the keywords, so a scene
        // matching the first keyword wins even when it comes later in the list. Exam and practice
        // mode use different keyword lists; with no match the first scene is used, and null or
        // empty input gives null.
        if (scenes == null || scenes.isEmpty()) {
            return null;
        }
        String[] pri = exam
                ? new String[]{"模拟", "摸底", "预测", "模考", "全真", "押题", "冲刺"}
                : new String[]{"章节", "同步", "每日", "专项", "必考", "十大", "练习"};
        for (String key : pri) {
            for (SceneConfig s : scenes) {
                if (s != null && s.name != null && s.name.contains(key)) {
                    return s;
                }
            }
        }
        return scenes.get(0);
    }

    /**
     * Looks an item up in the current list by task code, ignoring case and surrounding spaces on
     * the item's side; a null or empty code, or no list yet, gives null.
     */
    private TaskCenterItemBean findItemByCode(String code) {
        if (code != null && !code.isEmpty() && items != null) {
            for (TaskCenterItemBean it : items) {
                if (it != null && code.equalsIgnoreCase(normalizeLower(it.getTaskCode()))) {
                    return it;
                }
            }
        }
        return null;
    }

    /**
     * Cached counters are stored as strings; blank, missing or non-numeric values and read
     * failures fall back to def.
     */
    private int readIntPref(String key, int def) {
        try {
            String v = AppPreferences.getInstance().getStringOrDefault(key, "");
            if (v != null && !v.trim().isEmpty()) {
                return Integer.parseInt(v.trim());
            }
        } catch (Throwable ignore) {
            // use default
        }
        return def;
    }

    private static void openUserInfo(Activity activity) {
        UserInfoActivity.start(activity);
    }

    private void onTasksLoaded(TaskCenterBean bean) {
        // A null bean shows the empty state and leaves the previous list, counters and error bar
        // as they were.
        if (bean == null) {
            setStateVisible(STATE_EMPTY, getString(R.string.copy_perm930_task_empty),
                    getString(R.string.copy_perm930_task_empty_hint));
            return;
        }
        // The sync time and loaded flag are set before cacheItems runs, so the stored sync time
        // belongs to this load; the error state and the controls showErrorBar disabled are reset
        // here.
        List<TaskCenterItemBean> merged = bean.allItems();
        lastSyncMillis = System.currentTimeMillis();
        loaded = true;
        errorTip = null;
        statusMessage = null;
        if (errorBar != null) {
            errorBar.setVisibility(View.GONE);
        }
        if (batchClaimButton != null) {
            batchClaimButton.setEnabled(true);
            batchClaimButton.setAlpha(1f);
        }
        View streakAction = findViewById(R.id.tv_streak_action);
        if (streakAction != null) {
            streakAction.setEnabled(true);
            streakAction.setAlpha(1f);
        }
        // An empty list still counts as loaded and clears the error bar, but shows the empty state
        // and hides the batch button.
        if (merged.isEmpty()) {
            setStateVisible(STATE_EMPTY, getString(R.string.copy_perm930_task_empty),
                    getString(R.string.copy_perm930_task_empty_hint));
            setBatchClaimCount(0);
            return;
        }
        // Counters are set before cacheItems so the stored earned, cap and streak values match
        // this list.
        setDailyFromBean(bean);
        if (newbieCard != null) {
            newbieCard.setVisibility(View.GONE);
        }
        setStreakFromBean(bean);
        // freeGrids must be in place before setItems, because renderGroups reads it while drawing
        // the exp and keep directions.
        freeGrids = bean.getFreeGrids();
        cacheItems(merged);
        setItems(merged);
        degradedHint.setVisibility(degraded ? View.VISIBLE : View.GONE);
        // setBatchClaimCount totals rewards from the items field, so it runs after setItems has
        // stored the new list.
        setBatchClaimCount(claimableItems(merged).size());
        updateEmptyState(merged);
        setStateVisible(STATE_CONTENT, null, null);
        maybeShowStreakReward(bean);
    }

    private static void openRhyme(Activity activity) {
        activity.startActivity(new Intent(activity, DoRhymeActivity.class));
    }

    /**
     * Shows the batch button only when at least two items are claimable; its label carries the sum
     * of their positive rewards, so rewards 5, 10 and -1 give 15. Returns at once while the button
     * reference is null.
     */
    private void setBatchClaimCount(int count) {
        if (batchClaimButton == null) {
            return;
        }
        if (count < 2) {
            batchClaimButton.setVisibility(View.GONE);
            return;
        }
        int total = 0;
        for (TaskCenterItemBean it : claimableItems(items)) {
            total += Math.max(0, it.getRewardCoin());
        }
        batchClaimButton.setVisibility(View.VISIBLE);
        batchClaimButton.setEnabled(true);
        batchClaimButton.setAlpha(1f);
        batchClaimButton.setText(getString(R.string.copy_perm930_batch_btn_fmt, total));
    }

    private static void openInviteLadder(Activity activity) {
        InviteActivity.start(activity);
    }

    /**
     * Writes the number of claimable, unexpired, available items into the daily hint and makes it
     * visible.
     */
    private void updateClaimCount() {
        if (claimCountText == null) {
            return;
        }
        int count = claimableItems(items).size();
        claimCountText.setVisibility(View.VISIBLE);
        claimCountText.setText(getString(R.string.copy_claim_can_claim_fmt, count));
    }

    private static void openMyFeedback(Activity activity) {
        MyFeedbackActivity.launch(activity);
    }

    /**
     * Rebuilds the group container from scratch: try_ rows are never listed, items outside
     * selectedGroup are filtered out, exp adds the scope tabs and free grids, keep adds today's
     * rotating free grid and the trio card, and the remaining rows go into one card under the
     * today header with open tasks first.
     */
    private void renderGroups(List<TaskCenterItemBean> src) {
        if (taskGroups == null || src == null) {
            return;
        }
        visibleItems = src;
        taskGroups.removeAllViews();
        List<TaskCenterItemBean> shown = new ArrayList<>();
        for (TaskCenterItemBean it : src) {
            // try_ rows belong to the free grids and are never listed as tasks here.
            if (it == null || normalizeLower(it.getTaskCode()).startsWith("try_")) {
                continue;
            }
            if (selectedGroup != null && !selectedGroup.equals(groupOf(it))) {
                continue;
            }
            shown.add(it);
        }
        // The free grid block needs at least one grid; its header count is the number left after
        // the scope filter, which may be zero.
        if ("exp".equals(selectedGroup) && freeGrids != null && !freeGrids.isEmpty()) {
            taskGroups.addView(buildScopeTabs());
            List<Map<String, Object>> grids = visibleFreeGrids();
            taskGroups.addView(sectionHeader("\u529f\u80fd\u4f53\u9a8c \u00b7 \u514d\u8d39 \u00b7 " + scopeLabel(),
                    grids.size()));
            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup card = createCard();
            for (int i = 0; i < grids.size(); i++) {
                card.addView(buildFreeGridRow(inflater, grids.get(i)));
                if (i < grids.size() - 1) {
                    card.addView(createDivider());
                }
            }
            taskGroups.addView(card);
            TextView note = new TextView(this);
            note.setText("\u70b9\u4e00\u4e0b\u76f4\u63a5\u8fdb\u5185\u5bb9\uff08\u505a\u9898 / \u901f\u80cc\u53e3\u8bc0 / \u770b\u89c6\u9891\uff09\u00b7 \u514d\u8d39\u8282 0 \u5143 \u00b7 \u4e2d\u53f0\u53ef\u6539\u6bcf\u683c\u514d\u8d39\u54ea\u4e2a\u5217\u8868");
            note.setTextColor(getResources().getColor(R.color.color_text_sub));
            note.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_aux));
            note.setPadding(0, getResources().getDimensionPixelSize(R.dimen.gap_8), 0, 0);
            taskGroups.addView(note);
        }
        if ("keep".equals(selectedGroup) && freeGrids != null && !freeGrids.isEmpty()) {
            taskGroups.addView(sectionHeader("\u4eca\u5929\u7684\u514d\u8d39\u529f\u80fd", 1));
            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup card = createCard();
            // One free grid per day, rotating by day number.
            int index = (int) (System.currentTimeMillis() / 86400000L) % freeGrids.size();
            card.addView(buildFreeGridRow(inflater, freeGrids.get(Math.abs(index))));
            taskGroups.addView(card);
            TextView note = new TextView(this);
            note.setText("\u6bcf\u5929\u8f6e\u6362\u4e00\u4e2a\u529f\u80fd\u514d\u8d39\u4f53\u9a8c\uff08\u4e2d\u53f0\u53ef\u6392\u671f\uff09\u00b7 \u5b8c\u6210\u5373\u53ef\u9886\u5b66\u5e01");
            note.setTextColor(getResources().getColor(R.color.color_text_sub));
            note.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_aux));
            note.setPadding(0, getResources().getDimensionPixelSize(R.dimen.gap_8), 0, 0);
            taskGroups.addView(note);
        }
        // The trio is built only for keep and gets its own card only when at least two of its
        // items exist; with fewer they stay in the ordinary list.
        List<TaskCenterItemBean> trio = "keep".equals(selectedGroup) ? pickTrio(shown)
                : new ArrayList<TaskCenterItemBean>();
        if (trio.size() >= 2) {
            renderTrio(trio);
            shown.removeAll(trio);
        }
        // Nothing left after the filters and the trio means no today card is added.
        if (shown.isEmpty()) {
            return;
        }
        // Open tasks first, then finished or expired ones.
        List<TaskCenterItemBean> ordered = new ArrayList<>();
        for (TaskCenterItemBean it : shown) {
            if (!it.isFinished() && !it.isExpired()) {
                ordered.add(it);
            }
        }
        for (TaskCenterItemBean it : shown) {
            if (it.isFinished() || it.isExpired()) {
                ordered.add(it);
            }
        }
        // The header count is the number of open items in this card, after trio rows were removed.
        taskGroups.addView(sectionHeader(getString(R.string.copy_perm930_section_today), countUnfinished(shown)));
        LayoutInflater inflater = LayoutInflater.from(this);
        ViewGroup card = createCard();
        for (int i = 0; i < ordered.size(); i++) {
            card.addView(buildTaskRow(inflater, ordered.get(i)));
            if (i < ordered.size() - 1) {
                card.addView(createDivider());
            }
        }
        taskGroups.addView(card);
    }

    private static void openFeedback(Activity activity) {
        FeedbackActivity.start(activity, "suggestion");
    }

    private void updateHeader(List<TaskCenterItemBean> src) {
        // Shows the selected direction's title when the layout has a title view, then refreshes
        // the claimable count.
        try {
            View title = findViewById(R.id.tv_task_title);
            if (title instanceof TextView && selectedGroup != null) {
                ((TextView) title).setText(groupTitle(selectedGroup));
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        updateClaimCount();
    }

    private static void openContribution(Activity activity) {
        ContributionActivity.start(activity);
    }

    private void updateEmptyState(List<TaskCenterItemBean> src) {
        if (emptyGoContent == null || emptyGoContentText == null) {
            return;
        }
        // While claimable or open tasks remain the content button offers a reload; otherwise it
        // points to content through bindEmptyActions, which also rebinds the shop button.
        if (!claimableItems(src).isEmpty() || countUnfinished(src) > 0) {
            emptyGoContentText.setText(R.string.copy_perm930_empty_go_done);
            if (emptyGoContentHint != null) {
                emptyGoContentHint.setText(R.string.copy_perm930_empty_go_done_hint);
            }
            emptyGoContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskCenterActivity.this.reloadTasks();
                }
            });
        } else {
            emptyGoContentText.setText(R.string.copy_perm930_empty_go_content);
            if (emptyGoContentHint != null) {
                emptyGoContentHint.setText(R.string.copy_perm930_empty_go_content_hint);
            }
            // The reload listener is cleared before bindEmptyActions sets the news-tab listener.
            emptyGoContent.setOnClickListener(null);
            bindEmptyActions();
        }
    }

    private static void openVipCenter(Activity activity) {
        activity.startActivity(new Intent(activity, VipCenterActivity.class));
    }

    private void showErrorBar(String tip) {
        // Keeps stale content visible but marks it: the bar text holds the age of the last sync
        // and the reason, the pending text counts claimable items, and the batch and streak
        // actions stay disabled until onTasksLoaded re-enables them.
        if (errorBar == null) {
            return;
        }
        errorBar.setVisibility(View.VISIBLE);
        // Blank or null tips fall back to the generic task error text.
        String safeTip = tip == null || tip.trim().isEmpty() ? getString(R.string.copy_perm930_task_error) : tip.trim();
        if (errorBarText != null) {
            errorBarText.setText(getString(R.string.copy_perm930_err_bar, syncAgeText(), safeTip));
        }
        if (lastSyncText != null) {
            lastSyncText.setText(getString(R.string.copy_perm930_last_sync) + " " + syncAgeText());
        }
        if (pendingText != null) {
            List<TaskCenterItemBean> can = claimableItems(items);
            // An empty string hides the pending count when nothing is claimable.
            pendingText.setText(can.isEmpty() ? "" :
                    getString(R.string.copy_perm930_pending_sync_fmt, can.size()));
        }
        if (batchClaimButton != null) {
            batchClaimButton.setEnabled(false);
            batchClaimButton.setAlpha(0.5f);
        }
        View streakAction = findViewById(R.id.tv_streak_action);
        if (streakAction != null) {
            streakAction.setEnabled(false);
            streakAction.setAlpha(0.5f);
        }
    }

    private static void openExchange(Activity activity) {
        activity.startActivity(new Intent(activity, ExchangeStoreActivity.class));
    }

    private void renderCached() {
        // Redraws the list and counters restored by loadCachedItems without touching freeGrids or
        // the error bar; a zero cap is passed as null, which setDaily stores as 0 again. Empty or
        // null items do nothing.
        if (items == null || items.isEmpty()) {
            return;
        }
        setDaily(dailyEarned, dailyCap > 0 ? Integer.valueOf(dailyCap) : null);
        setStreak(streakDays, streakNextReward);
        setItems(items);
        setBatchClaimCount(claimableItems(items).size());
        updateEmptyState(items);
        if (newbieCard != null) {
            newbieCard.setVisibility(View.GONE);
        }
    }

    private static void openFreeUnlock(Activity activity) {
        // Unlock tasks reuse the practice scene loader in practice mode.
        loadPracticeScenes(activity, false);
    }

    private void setItems(List<TaskCenterItemBean> src) {
        // Keeps the selected direction while the list still contains it, otherwise selects the
        // first available one in GROUP_KEYS order: a preset invite with no invite tasks becomes
        // exp when exp tasks exist. The header is updated before the groups are drawn.
        items = src;
        List<String> groups = availableGroups(src);
        if (selectedGroup == null || !groups.contains(selectedGroup)) {
            selectedGroup = groups.isEmpty() ? null : groups.get(0);
        }
        updateHeader(src);
        renderGroups(src);
    }

    private static void openDownloadZone(Activity activity) {
        // Opens the download zone with jump index 2; openExportZone opens the same page with index
        // 3.
        activity.startActivity(new Intent(activity, DownloadZoneActivity.class)
                .putExtra("user_jump_index", 2));
    }

    private void setDaily(int earned, Integer cap) {
        // A null cap is stored as 0; the legacy bar is hidden and the claim count refreshed on
        // every call.
        dailyEarned = earned;
        dailyCap = cap == null ? 0 : cap.intValue();
        hideLegacyDailyBar();
        updateClaimCount();
    }

    private static void openExportZone(Activity activity) {
        activity.startActivity(new Intent(activity, DownloadZoneActivity.class)
                .putExtra("user_jump_index", 3));
    }

    private void setDailyFromBean(TaskCenterBean bean) {
        setDaily(bean.getDailyEarned(), bean.getDailyCap());
    }

    private static void openListenStay(Activity activity) {
        // TaskStayActivity is opened with a number per task family: 3 here, 2 for daily practice,
        // 4 for recite streak, 5 for study time and 6 for the weekly paper.
        TaskStayActivity.start(activity, 3);
    }

    private void setStreak(int days, int nextReward) {
        // Stores the counters only when the subtitle view exists. Zero days shows the plain
        // subtitle; positive days show the days and the next reward, e.g. 4 and 20.
        if (streakSub == null) {
            return;
        }
        streakDays = days;
        streakNextReward = nextReward;
        streakSub.setText(days > 0
                ? getString(R.string.copy_perm930_streak_entry_sub_fmt, days, nextReward)
                : getString(R.string.copy_perm930_streak_entry_sub));
    }

    private static void openAudioListen(Activity activity) {
        // Opens the lesson list in audio listen mode through the bline_audio_listen extra.
        Intent intent = new Intent(activity, ExplainLessonListActivity.class);
        intent.putExtra("bline_audio_listen", true);
        activity.startActivity(intent);
    }

    private void setStreakFromBean(TaskCenterBean bean) {
        setStreak(bean.getStreakDays(), bean.getStreakNextReward());
    }

    private static void openReciteStreak(Activity activity) {
        TaskStayActivity.start(activity, 4);
    }

    private void renderTrio(List<TaskCenterItemBean> trio) {
        // Adds the trio header, one card with a divider between rows and a centred note with page
        // margins; the caller removes these items from the ordinary list afterwards.
        taskGroups.addView(trioHeader(trio));
        LayoutInflater inflater = LayoutInflater.from(this);
        ViewGroup card = createCard();
        for (int i = 0; i < trio.size(); i++) {
            card.addView(buildTaskRow(inflater, trio.get(i)));
            if (i < trio.size() - 1) {
                card.addView(createDivider());
            }
        }
        taskGroups.addView(card);
        TextView note = new TextView(this);
        note.setText(R.string.copy_perm930c_trio_note);
        note.setTextColor(getResources().getColor(R.color.color_text_sub));
        note.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_aux));
        note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.gap_page);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.gap_page);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.gap_8);
        note.setLayoutParams(params);
        taskGroups.addView(note);
    }

    private static void openStudyTime(Activity activity) {
        TaskStayActivity.start(activity, 5);
    }

    /** Restores the last synced task list and counters for the current user. */
    private List<TaskCenterItemBean> loadCachedItems() {
        // Cache keys carry the user id, so another user's list is never restored; without an id
        // nothing is read.
        String uid = currentUserId();
        if (uid.isEmpty()) {
            return null;
        }
        try {
            String raw = AppPreferences.getInstance().getStringOrDefault("task_center_last_items_" + uid, "");
            if (raw == null || raw.trim().isEmpty()) {
                return null;
            }
            String syncRaw = AppPreferences.getInstance().getStringOrDefault("task_center_last_sync_" + uid, "0");
            // A missing or unparsable sync time becomes 0, which is replaced by the current time
            // below.
            long sync = 0L;
            try {
                sync = Long.parseLong(syncRaw == null ? "0" : syncRaw.trim());
            } catch (Throwable ignore) {
                // use 0
            }
            // Each array element is mapped to a bean with Gson; non-object elements and items
            // without a task code are dropped, and an empty result counts as no cache.
            JsonArray arr = new JsonParser().parse(raw).getAsJsonArray();
            List<TaskCenterItemBean> out = new ArrayList<>();
            Gson gson = new Gson();
            for (JsonElement e : arr) {
                if (e == null || !e.isJsonObject()) {
                    continue;
                }
                TaskCenterItemBean it = gson.fromJson(e, TaskCenterItemBean.class);
                if (it != null && it.getTaskCode() != null && !it.getTaskCode().isEmpty()) {
                    out.add(it);
                }
            }
            if (out.isEmpty()) {
                return null;
            }
            // On success the list and all counters replace the current fields, ready for
            // renderCached.
            items = out;
            // Zero falls back to the current time, so the error bar then reads just now.
            lastSyncMillis = sync > 0 ? sync : System.currentTimeMillis();
            dailyEarned = readIntPref("task_center_last_earned_" + uid, 0);
            dailyCap = readIntPref("task_center_last_cap_" + uid, 0);
            streakDays = readIntPref("task_center_last_streak_days_" + uid, 0);
            streakNextReward = readIntPref("task_center_last_streak_next_" + uid, 0);
            return out;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return null;
        }
    }

    private static void openWeeklyPaper(Activity activity) {
        TaskStayActivity.start(activity, 6);
    }

    /** Opens the page where a task can be done; try_ rows go to the experience direction. */
    public static void openTaskTarget(Activity activity, TaskCenterItemBean item) {
        if (activity == null || item == null) {
            return;
        }
        // Normal codes try the task code first and the biz event second, skipping the second when
        // it is empty or equal to the code; no route shows the no-route hint. A try_ prefix on
        // either field instead opens a new task center on the exp direction with a hint toast.
        String codeL = normalizeLower(item.getTaskCode());
        String bizEvL = normalizeLower(item.getBizEvent());
        if (!codeL.startsWith("try_") && !bizEvL.startsWith("try_")) {
            if (routeTask(activity, codeL)) {
                return;
            }
            if (!bizEvL.isEmpty() && !bizEvL.equals(codeL) && routeTask(activity, bizEvL)) {
                return;
            }
            try {
                Log.i("TaskCenter", "no_route code=" + codeL + " bizEvent=" + bizEvL + " name=" + item.getTaskName());
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
            Toast.makeText(activity, activity.getString(R.string.copy_perm930b_no_route_hint),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Log.i("TaskCenter", "try_row \u2192 \u4f53\u9a8c\u9886\u53d6\u529f\u80fd\u683c\u884c code=" + codeL);
        try {
            Toast.makeText(activity, activity.getString(R.string.copy_claim_try_goto_hint),
                    Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        // start adds claim_dir=exp, which preselects the experience direction and hides the streak
        // entry on the new screen.
        start(activity, "exp");
    }

    private static void openDailyPractice(Activity activity) {
        TaskStayActivity.start(activity, 2);
    }

    private static boolean runGuarded(Activity activity, Runnable block) {
        // Runs an open action and shows the go hint when it throws; it returns true either way, so
        // a matched route is never followed by a second routing attempt.
        try {
            block.run();
        } catch (Throwable t) {
            try {
                Toast.makeText(activity, activity.getString(
                        R.string.copy_perm930_task_go_hint), Toast.LENGTH_LONG).show();
            } catch (Throwable ignore) {
                LogUtils.logIgnored(ignore);
            }
        }
        return true;
    }

    private static void openRecharge(Activity activity) {
        activity.startActivity(new Intent(activity, CoinRechargeActivity.class));
    }

    /** Stores the task list and counters so they can be shown when the next load fails. */
    private void cacheItems(List<TaskCenterItemBean> src) {
        // Empty lists and unknown users are not cached, so a later failed load can still show the
        // previous non-empty list.
        if (src == null || src.isEmpty()) {
            return;
        }
        String uid = currentUserId();
        if (uid.isEmpty()) {
            return;
        }
        try {
            // Writes a fixed set of fields per item as a JSON array that loadCachedItems reads
            // back with Gson.
            JsonArray arr = new JsonArray();
            for (TaskCenterItemBean it : src) {
                if (it == null) {
                    continue;
                }
                JsonObject o = new JsonObject();
                o.addProperty("taskCode", it.getTaskCode());
                o.addProperty("taskName", it.getTaskName());
                o.addProperty("rewardCoin", it.getRewardCoin());
                o.addProperty("bizEvent", it.getBizEvent());
                o.addProperty("taskType", it.getTaskType());
                o.addProperty("category", it.getCategory());
                o.addProperty("group", it.getGroup());
                o.addProperty("description", it.getDescription());
                o.addProperty("chip", it.getChip());
                o.addProperty("why", it.getWhy());
                o.addProperty("expireAt", it.getExpireAt());
                o.addProperty("curValue", it.getCurValue());
                o.addProperty("targetValue", it.getTargetValue());
                o.addProperty("todayCount", it.getTodayCount());
                o.addProperty("dailyLimit", it.getDailyLimit());
                o.addProperty("status", it.getStatus());
                o.addProperty("done", it.isDone());
                o.addProperty("claimed", it.isClaimed());
                o.addProperty("progressDone", it.isProgressDone());
                arr.add(o);
            }
            // The list, sync time and four counters use the same per-user key suffix that
            // loadCachedItems reads; counters are stored as strings to match readIntPref.
            AppPreferences.getInstance().putString("task_center_last_items_" + uid, arr.toString());
            AppPreferences.getInstance().putString("task_center_last_sync_" + uid, String.valueOf(lastSyncMillis));
            AppPreferences.getInstance().putString("task_center_last_earned_" + uid, String.valueOf(dailyEarned));
            AppPreferences.getInstance().putString("task_center_last_cap_" + uid, String.valueOf(dailyCap));
            AppPreferences.getInstance().putString("task_center_last_streak_days_" + uid, String.valueOf(streakDays));
            AppPreferences.getInstance().putString("task_center_last_streak_next_" + uid, String.valueOf(streakNextReward));
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    private static void openCoinAddon(Activity activity) {
        ExchangeStoreActivity.start(activity);
    }

    private View sectionHeader(String title, int count) {
        // Header whose note is the section count format filled with count, e.g. 3 for three open
        // tasks.
        return buildSectionHeader(title, getString(R.string.copy_perm930_section_cnt_fmt, count));
    }

    private static void openBedtime(Activity activity) {
        BedtimeActivity.start(activity);
    }

    private View buildSectionHeader(String title, String note) {
        // The title takes the remaining width through weight 1, which pushes the note to the right
        // edge; the margins line the header up with the cards.
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.gap_page);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.gap_page);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.gap_16);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.gap_8);
        header.setLayoutParams(params);
        TextView titleText = new TextView(this);
        titleText.setText(title);
        titleText.setTextColor(getResources().getColor(R.color.color_text_strong));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_module));
        titleText.getPaint().setFakeBoldText(true);
        titleText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(titleText);
        TextView noteText = new TextView(this);
        noteText.setText(note == null ? "" : note);
        noteText.setTextColor(getResources().getColor(R.color.color_text_sub));
        noteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_aux));
        header.addView(noteText);
        return header;
    }

    private static void openInviteRetain(Activity activity) {
        InviteActivity.start(activity);
    }

    private void setProgressWidth(View bar, int percent) {
        // Sizes a fill bar inside a FrameLayout track to the percent clamped to 0..100: with a 600
        // px track, 45 gives 270 px and 130 gives 600 px. The cast to FrameLayout.LayoutParams
        // requires the fill to sit in a FrameLayout.
        if (bar == null) {
            return;
        }
        View parent = (View) bar.getParent();
        int parentWidth = parent == null ? 0 : parent.getWidth();
        // Before layout the parent has no width yet, so estimate it from the screen.
        int fullWidth = parentWidth <= 0
                ? getResources().getDisplayMetrics().widthPixels
                - getResources().getDimensionPixelSize(R.dimen.gap_page) * 2
                - getResources().getDimensionPixelSize(R.dimen.gap_card_in) * 2
                - getResources().getDimensionPixelSize(R.dimen.tile_size)
                - getResources().getDimensionPixelSize(R.dimen.gap_12) : parentWidth;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bar.getLayoutParams();
        params.width = Math.max(0, fullWidth * Math.min(100, Math.max(0, percent)) / 100);
        bar.setLayoutParams(params);
    }

    private static void openMockExam(Activity activity) {
        // Exam-like tasks use the same loader with the exam keywords ranked first.
        loadPracticeScenes(activity, true);
    }

    private void showLoadError(String msg) {
        // Last step of a failed load: tries the per-user cache when nothing is loaded yet; if a
        // list is then available it stays on screen with the error bar, otherwise the full error
        // state shows the tip or the generic hint.
        String tip = msg != null && !msg.trim().isEmpty() ? msg.trim() : errorTip;
        statusMessage = tip;
        // The cache is read only when no list is on screen, so a list already shown is never
        // replaced by older cached data.
        if (!loaded || items == null || items.isEmpty()) {
            if (loadCachedItems() != null) {
                loaded = true;
                renderCached();
            }
        }
        if (loaded && items != null && !items.isEmpty()) {
            setStateVisible(STATE_CONTENT, null, null);
            showErrorBar(tip);
            return;
        }
        String title = getString(R.string.copy_perm930_task_error);
        String hint = tip == null || tip.trim().isEmpty() ? getString(R.string.copy_perm930_task_error_hint) : tip.trim();
        setStateVisible(STATE_ERROR, title, hint);
    }

    private static void openPractice(Activity activity) {
        loadPracticeScenes(activity, false);
    }

    private void showGainDialog(int reward, String name, int balance, int amount) {
        // Reward dialog offering the exchange store and the coin wallet as next steps.
        TaskGainDialog dialog = new TaskGainDialog(this, reward, name, balance);
        dialog.setDestination(getString(R.string.copy_perm930_dir_go_shop_hint, 30),
                getString(R.string.copy_perm930_dir_go_shop), new TaskGainDialog.DestListener() {
                    @Override
                    public void onDest() {
                        TaskCenterActivity.this.openExchangeStore();
                    }
                });
        dialog.setWalletListener(new TaskGainDialog.Listener() {
            @Override
            public void onWallet() {
                CoinWalletActivity.start(TaskCenterActivity.this);
            }
        });
        dialog.show();
    }

    private int countUnfinished(List<TaskCenterItemBean> src) {
        // Counts items neither finished nor expired; null items and a null list count as zero.
        int n = 0;
        if (src != null) {
            for (TaskCenterItemBean it : src) {
                if (it != null && !it.isFinished() && !it.isExpired()) {
                    n++;
                }
            }
        }
        return n;
    }

    private static void openWrongBook(Activity activity) {
        activity.startActivity(new Intent(activity, ErrorExercisesActivity.class).putExtra("scope", "subject"));
    }

    private void showAlreadyClaimedDialog(TaskCenterItemBean item, int balance) {
        String code = item.getTaskCode() == null ? "" : item.getTaskCode().trim();
        String name = code.isEmpty() ? (item.getTaskName() == null ? "" : item.getTaskName())
                : code + (item.getTaskName() == null || item.getTaskName().trim().isEmpty()
                ? "" : " · " + item.getTaskName());
        // Same dialog as a reward but with zero reward and the duplicate mark; the balance is
        // whatever the caller has, 0 when no server balance came back.
        TaskGainDialog dialog = new TaskGainDialog(this, 0, name, balance);
        dialog.markDuplicated();
        dialog.setDestination(getString(R.string.copy_perm930_dir_go_shop_hint, 30),
                getString(R.string.copy_perm930_dir_go_shop), new TaskGainDialog.DestListener() {
                    @Override
                    public void onDest() {
                        TaskCenterActivity.this.openExchangeStore();
                    }
                });
        dialog.setWalletListener(new TaskGainDialog.Listener() {
            @Override
            public void onWallet() {
                CoinWalletActivity.start(TaskCenterActivity.this);
            }
        });
        dialog.show();
    }

    private void bindEmptyActions() {
        // Binds the empty state's two buttons to the news tab and the exchange store;
        // updateEmptyState may later replace the content button's listener with a reload.
        if (emptyGoContent != null) {
            emptyGoContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskCenterActivity.this.openNewsTab();
                }
            });
        }
        if (emptyGoShop != null) {
            emptyGoShop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskCenterActivity.this.openExchangeStore();
                }
            });
        }
    }

    private static void openPomodoro(Activity activity) {
        activity.startActivity(new Intent(activity, PomodoroActivity.class));
    }

    private void showRiskDialog(TaskCenterItemBean item, String msg) {
        // Shows the risk dialog with today's count, the daily limit and the reward, all 0 for a
        // null item, and tracks the hit with used and limit as JSON, e.g. {"used":3,"limit":3}.
        int limit = item == null ? 0 : item.getDailyLimit();
        int used = item == null ? 0 : item.getTodayCount();
        int reward = item == null ? 0 : item.getRewardCoin();
        try {
            EventTracker.trackEvent("business", "task_claim_risk_hit", "task_center",
                    item != null && item.getTaskCode() != null ? item.getTaskCode() : "", "",
                    "{\"used\":" + used + ",\"limit\":" + limit + "}");
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        Perm930Gate.showRiskDialog(this, used, limit, reward, msg);
    }

    private LinearLayout buildScopeTabs() {
        // Four equal-width tabs, each showing its label and the number of grids in that scope. A
        // tap only changes scope and redraws from visibleItems, which rebuilds these tabs with the
        // new selection; no request is made.
        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        int gap = getResources().getDimensionPixelSize(R.dimen.gap_4);
        String[][] options = {{"all", "全部"}, {"qb", "题库"}, {"rhyme", "口诀"}, {"video", "视频"}};
        for (int i = 0; i < 4; i++) {
            final String[] option = options[i];
            TextView tab = new TextView(this);
            tab.setText(option[1] + " " + countGrids(option[0]));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_label));
            tab.setGravity(Gravity.CENTER);
            boolean selected = scope.equals(option[0]);
            tab.setTextColor(getResources().getColor(selected ? R.color.btn_primary_text : R.color.color_text_sub));
            tab.setBackgroundResource(selected ? R.drawable.bg_btn_shadow_primary_selector_v2
                    : R.drawable.bg_tile_v2);
            int horizontal = gap * 2;
            tab.setPadding(horizontal, gap, horizontal, gap);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            params.rightMargin = gap;
            tab.setLayoutParams(params);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskCenterActivity.this.scope = option[0];
                    if (TaskCenterActivity.this.visibleItems != null) {
                        TaskCenterActivity.this.renderGroups(TaskCenterActivity.this.visibleItems);
                    }
                }
            });
            tabs.addView(tab);
        }
        return tabs;
    }

    private static void openCollect(Activity activity) {
        activity.startActivity(new Intent(activity, CollectExercisesActivity.class).putExtra("scope", "user"));
    }

    private void showRules() {
        // Replaces any dialog still open with a fresh one; the reference is kept so onDestroy can
        // dismiss it.
        try {
            if (rulesDialog != null && rulesDialog.isShowing()) {
                rulesDialog.dismiss();
            }
            rulesDialog = new AlertDialog.Builder(this).setTitle(R.string.copy_task2_rules_title)
                    .setMessage(R.string.copy_task2_rules_body)
                    .setPositiveButton(R.string.copy_perm930_gain_ok, null).create();
            rulesDialog.show();
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    private View buildFreeGridRow(LayoutInflater inflater, Map<String, Object> grid) {
        // Builds one free-grid row from the grid map, inflated without a parent; the progress box
        // is hidden because grids have no progress.
        View row = inflater.inflate(R.layout.item_task_center_row, null);
        TextView nameText = (TextView) row.findViewById(R.id.tv_task_name);
        TextView descText = (TextView) row.findViewById(R.id.tv_task_desc);
        TextView rewardText = (TextView) row.findViewById(R.id.tv_task_reward);
        TextView action = (TextView) row.findViewById(R.id.tv_task_action);
        View progressBox = row.findViewById(R.id.ll_task_progress);
        if (progressBox != null) {
            progressBox.setVisibility(View.GONE);
        }
        // Missing keys become empty strings, except unitName, which falls back to the unit.
        final String scope = String.valueOf(grid.get("scope") == null ? "" : grid.get("scope"));
        final String unit = String.valueOf(grid.get("unit") == null ? "" : grid.get("unit"));
        String unitName = String.valueOf(grid.get("unitName") == null ? unit : grid.get("unitName"));
        String parentModule = String.valueOf(grid.get("parentModule") == null ? "" : grid.get("parentModule"));
        String listName = String.valueOf(grid.get("listName") == null ? "" : grid.get("listName"));
        String contentKind = String.valueOf(grid.get("contentKind") == null ? "" : grid.get("contentKind"));
        final String listCode = String.valueOf(grid.get("listCode") == null ? "" : grid.get("listCode"));
        nameText.setText(unitName);
        String actionHint = "paper".equals(contentKind) ? "\u70b9\u4e00\u4e0b\u76f4\u63a5\u505a\u9898"
                : "video".equals(contentKind) ? "\u70b9\u4e00\u4e0b\u76f4\u63a5\u770b\u89c6\u9891"
                : "\u70b9\u4e00\u4e0b\u76f4\u63a5\u901f\u80cc\u53e3\u8bc0 / \u770b\u5bfc\u56fe";
        // The source line names the parent module when present, then the free section with its
        // leading label removed or a fixed fallback text when none is left, then a hint chosen by
        // contentKind: paper, video or anything else.
        String section = stripLeadingLabel(listName);
        descText.setVisibility(View.VISIBLE);
        descText.setText((!parentModule.isEmpty() ? "\u6765\u81ea " + parentModule + " \u00b7 " : "")
                + "\u514d\u8d39\u8282\uff1a" + (section.isEmpty() ? "\u5168\u79d1" : section) + " \u00b7 "
                + actionHint);
        int reward;
        try {
            // The reward may arrive as a number or as text: 5.0 gives 5, "12" gives 12, and text
            // that is not an integer, such as "abc", gives 0.
            Object rewardValue = grid.get("reward");
            if (rewardValue instanceof Number) {
                reward = ((Number) rewardValue).intValue();
            } else if (rewardValue != null) {
                reward = Integer.parseInt(String.valueOf(rewardValue).trim());
            } else {
                reward = 0;
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            reward = 0;
        }
        // rewardCode links the grid to a task in items; a missing code becomes "" and finds
        // nothing.
        final TaskCenterItemBean rewardItem = findItemByCode(
                String.valueOf(grid.get("rewardCode") == null ? "" : grid.get("rewardCode")));
        rewardText.setText(reward > 0 ? "+" + reward + " \u5b66\u5e01" : "0 \u5143");
        // A claimable linked task turns the action into a claim button, a finished one shows a
        // disabled done chip, and otherwise, including with no linked task, the action opens the
        // content like the row does.
        if (rewardItem != null && rewardItem.canClaim()) {
            action.setText("\u53ef\u9886\u53d6");
            action.setBackgroundResource(R.drawable.bg_btn_shadow_primary_selector_v2);
            action.setTextColor(getResources().getColor(R.color.btn_primary_text));
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskCenterActivity.this.claimTask(rewardItem);
                }
            });
        } else if (rewardItem != null && rewardItem.isFinished()) {
            action.setText("\u5df2\u5b8c\u6210");
            action.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_disabled_v2);
            action.setTextColor(getResources().getColor(R.color.color_score_success));
            action.setClickable(false);
        } else {
            action.setText("\u53bb\u4f53\u9a8c");
            action.setBackgroundResource(R.drawable.bg_btn_shadow_primary_selector_v2);
            action.setTextColor(getResources().getColor(R.color.btn_primary_text));
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskCenterActivity.this.claimFreeGrid(scope, unit, listCode);
                }
            });
        }
        // Tapping the row itself always opens the content, even when the action button claims.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskCenterActivity.this.claimFreeGrid(scope, unit, listCode);
            }
        });
        return row;
    }

    private static void openSignin(Activity activity) {
        openStreakSignin(activity);
    }

    private void setStateVisible(int state, String title, String hint) {
        // Exactly one of the four views is visible; titles fall back to the generic empty or error
        // text, while a null hint leaves the previous hint text in place.
        contentScroll.setVisibility(state == STATE_CONTENT ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == STATE_EMPTY ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state != STATE_ERROR ? View.GONE : View.VISIBLE);
        if (state == STATE_EMPTY) {
            emptyTitle.setText(title == null ? getString(R.string.copy_perm930_task_empty) : title);
            if (hint != null) {
                emptyHint.setText(hint);
            }
        }
        if (state == STATE_ERROR) {
            errorTitle.setText(title == null ? getString(R.string.copy_perm930_task_error) : title);
            if (hint != null) {
                errorHint.setText(hint);
            }
        }
    }

    private View buildTaskRow(LayoutInflater inflater, final TaskCenterItemBean item) {
        // Builds one task row: icon, name, reward, description, optional progress bar and an
        // action whose look and target depend on the task's state.
        View row = inflater.inflate(R.layout.item_task_center_row, taskGroups, false);
        ImageView icon = (ImageView) row.findViewById(R.id.iv_task_icon);
        TextView nameText = (TextView) row.findViewById(R.id.tv_task_name);
        TextView descText = (TextView) row.findViewById(R.id.tv_task_desc);
        View progressBox = row.findViewById(R.id.ll_task_progress);
        TextView progressText = (TextView) row.findViewById(R.id.tv_task_progress);
        TextView rewardText = (TextView) row.findViewById(R.id.tv_task_reward);
        TextView action = (TextView) row.findViewById(R.id.tv_task_action);
        TextView state = (TextView) row.findViewById(R.id.tv_task_state);
        icon.setImageResource(taskIconRes(item.getTaskCode(), item.getBizEvent()));
        nameText.setText(item.getTaskName() == null ? "" : item.getTaskName());
        rewardText.setText(getString(R.string.copy_perm930_task_reward_fmt, Math.max(0, item.getRewardCoin())));
        String desc = item.getDescription() == null ? "" : item.getDescription().trim();
        // Progress uses target and current value when a target is set, else the daily limit and
        // today's count: targetValue 0, dailyLimit 3 and todayCount 1 gives 1/3.
        int target = item.getTargetValue() > 0 ? item.getTargetValue() : item.getDailyLimit();
        int current = item.getTargetValue() > 0 ? item.getCurValue() : item.getTodayCount();
        String code = normalizeLower(item.getTaskCode());
        // daily_listen and recite_streak get their own progress sentences, and recite_streak
        // switches to the full variant once current reaches target; other rows use the
        // description, then the why text, then a plain progress line.
        if (target > 0 && "daily_listen".equals(code)) {
            desc = getString(R.string.copy_perm930c_row_listen_fmt, current, target);
        } else if (target > 0 && "recite_streak".equals(code)) {
            if (current >= target) {
                desc = getString(R.string.copy_perm930c_row_streak_full_fmt, current, target);
            } else {
                desc = getString(R.string.copy_perm930c_row_streak_fmt, current, target);
            }
        } else {
            if (desc.isEmpty()) {
                desc = item.getWhy();
            }
            if (desc.isEmpty() && target > 0) {
                desc = getString(R.string.copy_perm930_task_progress_fmt, current, target);
            }
        }
        if (desc.isEmpty()) {
            descText.setVisibility(View.GONE);
        } else {
            descText.setVisibility(View.VISIBLE);
            descText.setText(desc);
        }
        // Experience rows never show the progress bar, and their description is replaced with the
        // free section name plus the free tag, or the first-free hint when the section is empty.
        boolean experience = "exp".equals(groupOf(item));
        if (target > 0 && !experience) {
            progressBox.setVisibility(View.VISIBLE);
            progressText.setText(getString(R.string.copy_perm930_task_progress_fmt, current, target));
            setProgressWidth(row.findViewById(R.id.v_task_progress_fill), item.progressPercent());
        } else {
            progressBox.setVisibility(View.GONE);
        }
        if (experience) {
            String section = stripLeadingLabel(item.getFreeListName());
            descText.setVisibility(View.VISIBLE);
            descText.setText(section.isEmpty() ? getString(R.string.copy_claim_first_free_hint)
                    : section + " · " + getString(R.string.copy_claim_free_tag));
        }
        // Available, unexpired rows are active: finished ones show a disabled done chip, claimable
        // ones claim, others go to the task. Offline or expired rows are dimmed, unclickable and
        // explain why.
        boolean unavailable = isUnavailable(item);
        if (!unavailable && !item.isExpired()) {
            if (item.isFinished()) {
                if (state != null) {
                    state.setVisibility(View.GONE);
                }
                action.setText(getString(R.string.copy_perm930_task_done_chip));
                action.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_disabled_v2);
                action.setTextColor(getResources().getColor(R.color.color_score_success));
                action.setClickable(false);
            } else {
                View.OnClickListener listener;
                if (item.canClaim()) {
                    // A server chip text overrides the default claim label.
                    action.setText(item.getChip().isEmpty() ? getString(R.string.copy_perm930_task_claim)
                            : item.getChip());
                    action.setBackgroundResource(R.drawable.bg_btn_shadow_primary_selector_v2);
                    action.setTextColor(getResources().getColor(R.color.btn_primary_text));
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TaskCenterActivity.this.claimTask(item);
                        }
                    };
                } else {
                    // Without a chip the go label depends on the direction.
                    action.setText(item.getChip().isEmpty() ? goLabel(groupOf(item)) : item.getChip());
                    action.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_sm_selector_v2);
                    action.setTextColor(getResources().getColor(R.color.color_brand_deep));
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Experience tasks go through handleClaimTap to open free content
                            // directly; all others route by code.
                            if ("exp".equals(TaskCenterActivity.groupOf(item))) {
                                TaskCenterActivity.this.handleClaimTap(item);
                            } else {
                                TaskCenterActivity.openTaskTarget(TaskCenterActivity.this, item);
                            }
                        }
                    };
                }
                action.setOnClickListener(listener);
            }
        } else {
            action.setText(unavailable ? getString(R.string.copy_perm930b_task_offline)
                    : getString(R.string.copy_perm930b_task_expired));
            action.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_disabled_v2);
            action.setTextColor(getResources().getColor(R.color.color_text_muted));
            action.setClickable(false);
            row.setAlpha(0.6f);
            nameText.setTextColor(getResources().getColor(R.color.color_text_muted));
            rewardText.setTextColor(getResources().getColor(R.color.color_text_muted));
            descText.setVisibility(View.VISIBLE);
            descText.setText(getString(unavailable ? R.string.copy_perm930b_task_offline_hint
                    : R.string.copy_perm930b_task_expired_hint));
            if (state != null) {
                state.setVisibility(View.VISIBLE);
                state.setText(unavailable ? getString(R.string.copy_perm930b_task_offline)
                        : getString(R.string.copy_perm930b_task_expired));
            }
        }
        // Tapping anywhere else on the row opens the task detail page, whatever its state.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskDetailActivity.start(TaskCenterActivity.this, item);
            }
        });
        return row;
    }

    private static void openInviteShare(Activity activity) {
        InviteActivity.start(activity);
    }

    public static void launch(Context context) {
        // Opens the task center with no preset direction.
        start(context, null);
    }

    public static void start(Context context, String claimDir) {
        // An optional claim_dir preselects a direction and hides the streak entry. A context that
        // is not an activity needs NEW_TASK to start an activity; null contexts and start failures
        // are ignored.
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, TaskCenterActivity.class);
            if (claimDir != null && !claimDir.isEmpty()) {
                intent.putExtra("claim_dir", claimDir);
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    private LinearLayout createCard() {
        // Card container for rows: vertical, card background, inner side padding and page margins;
        // callers add rows and dividers.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card_surface_v2);
        int padding = getResources().getDimensionPixelSize(R.dimen.gap_card_in);
        card.setPadding(padding, 0, padding, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.gap_page);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.gap_page);
        card.setLayoutParams(params);
        return card;
    }

    private TaskCenterBean toTaskCenterBean(List<TaskBean> src) {
        // Converts the legacy task list into the bean onTasksLoaded expects; only the task list is
        // filled, so daily, streak and free grid values stay at the bean's defaults. Null entries
        // are skipped, and the task type comes from classifyTaskType.
        TaskCenterBean bean = new TaskCenterBean();
        List<TaskCenterItemBean> out = new ArrayList<>();
        if (src != null) {
            for (TaskBean t : src) {
                if (t == null) {
                    continue;
                }
                TaskCenterItemBean it = new TaskCenterItemBean();
                it.setTaskCode(t.getTaskCode());
                it.setTaskName(t.getTaskName());
                it.setRewardCoin(t.getRewardCoin());
                it.setDailyLimit(t.getDailyLimit());
                it.setTodayCount(t.getTodayCount());
                it.setDone(t.isDone());
                it.setCurValue(t.getCurValue());
                it.setTargetValue(t.getTargetValue());
                it.setProgressDone(t.isProgressDone());
                it.setBizEvent(t.getBizEvent());
                it.setTaskType(classifyTaskType(t.getTaskCode(), t.getBizEvent(), t.getCategory()));
                out.add(it);
            }
        }
        bean.setTasks(out);
        return bean;
    }

    private static String rewardSeenKey(String uid, int dayIndex) {
        // Builds a key per user, milestone and day, with the date as yyyyMMdd in the Asia/Shanghai
        // zone so the day changes at the same moment on every device: user u1 and day index 7 give
        // task_streak_reward_seen_u1_7_ followed by that date.
        DateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        df.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return "task_streak_reward_seen_" + uid + "_" + dayIndex + "_" + df.format(new Date());
    }

    private void toast(String msg) {
        // Long toast that ignores null or blank messages, such as a TaskClaimer failure without
        // text.
        if (msg != null && !msg.trim().isEmpty()) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /** Claims through the legacy claimer when the task-center claim is unavailable. */
    private void claimFallback(final TaskCenterItemBean item, String reason) {
        // Marks the screen degraded and reports why, then claims through TaskClaimer with the
        // row's own reward. Duplicates show the already-claimed dialog and reload, risk messages
        // open the risk dialog, other failures toast their text.
        markDegraded("claim-fallback:" + (reason == null ? "" : reason));
        TaskClaimer.claim(this, item.getTaskCode(), item.getRewardCoin(), new TaskClaimer.Callback() {
            @Override
            public void onAlreadyClaimed() {
                TaskCenterActivity.this.showAlreadyClaimedDialog(item, 0);
                TaskCenterActivity.this.reloadTasks();
            }

            @Override
            public void onFail(String msg) {
                if (TaskCenterActivity.isRiskMessage(msg)) {
                    TaskCenterActivity.this.showRiskDialog(item, msg);
                    return;
                }
                TaskCenterActivity.this.toast(msg);
            }

            @Override
            public void onSuccess(int balance) {
                // TaskClaimer reports only the balance, so the dialog uses the reward from the
                // row.
                TaskCenterActivity.this.onTaskRewarded(item, item.getRewardCoin(), balance);
            }
        });
    }

    /**
     * Loads the task list for the current user: the task-center endpoint first, the legacy list on
     * any failure, then the cache or the error state through showLoadError.
     */
    private void reloadTasks() {
        // The resume flag is consumed here, so only the first reload after onResume keeps the
        // current view instead of switching to the loading state.
        boolean refresh = refreshOnResume;
        refreshOnResume = false;
        final String uid = currentUserId();
        // Without a user id the empty state asks the user to log in and no request is sent.
        if (uid.isEmpty()) {
            setStateVisible(STATE_EMPTY, getString(R.string.copy_task_login_first),
                    getString(R.string.copy_perm930_task_empty_hint));
            return;
        }
        if (!refresh) {
            setStateVisible(STATE_LOADING, null, null);
        }
        try {
            String course = "";
            try {
                course = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
            // A missing course code is sent as empty; the request times out after 12 seconds.
            ApiClients.getIpService().taskCenter(uid, course == null ? "" : course)
                    .timeout(12, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<TaskCenterBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(TaskCenterBean data) {
                            // Success resets the degraded flag and error tip before drawing, so an
                            // earlier fallback's hint disappears.
                            degraded = false;
                            errorTip = null;
                            onTasksLoaded(data);
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                super.onError(e);
                            }
                            // Both failure paths keep a readable tip and move on to the legacy
                            // list, passing the reason on for the degraded report.
                            errorTip = DataObserver.classifyText(e);
                            loadTasksFallback(uid, errorTip);
                        }

                        @Override
                        public void onNetError(int errorCode, String msg) {
                            errorTip = DataObserver.netErrorTip(msg);
                            loadTasksFallback(uid, msg);
                        }
                    });
            // Returns once the subscription is set up; the lines below run only if building it
            // threw.
            return;
        } catch (Throwable ignore) {
        }
        errorTip = null;
        loadTasksFallback(uid, null);
    }

    private String syncAgeText() {
        // Formats the age of lastSyncMillis: under a minute reads just now, under an hour gives
        // minutes, otherwise whole hours, so 150 minutes reads as 2 hours. A zero time reads as 0
        // minutes.
        if (lastSyncMillis <= 0L) {
            return getString(R.string.copy_perm930_min_ago_fmt, 0);
        }
        long diff = System.currentTimeMillis() - lastSyncMillis;
        if (diff < 60_000L) {
            return getString(R.string.copy_perm930_just_now);
        }
        long minute = diff / 60_000L;
        if (minute < 60L) {
            return getString(R.string.copy_perm930_min_ago_fmt, (int) minute);
        }
        return getString(R.string.copy_perm930_hour_ago_fmt, (int) (minute / 60L));
    }

    private void claimTask(final TaskCenterItemBean item) {
        // Claims one task through taskClaim and reads the answer in a fixed order: duplicated,
        // granted or success, repeated, duplicate message, risk message, then the TaskClaimer
        // fallback. Without a user id, or for a blank task code, it only shows a toast.
        String uid = currentUserId();
        int messageRes;
        if (uid.isEmpty()) {
            messageRes = R.string.copy_login_first;
        } else {
            if (item.getTaskCode() != null && !item.getTaskCode().trim().isEmpty()) {
                try {
                    ApiClients.getIpService().taskClaim(uid, item.getTaskCode(), "")
                            .timeout(15, TimeUnit.SECONDS)
                            .compose(RxSchedulers.ioToMain())
                            .subscribe(new DataObserver<TaskClaimResultBean>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onSuccess(TaskClaimResultBean result) {
                                    // Duplicates are checked before grants, so a result flagged
                                    // both ways shows the already-claimed dialog.
                                    if (result != null && result.isDuplicated()) {
                                        showAlreadyClaimedDialog(item, result.getBalance());
                                        reloadTasks();
                                        return;
                                    }
                                    // A positive server reward wins; otherwise the row's reward is
                                    // shown, so server 0 with row 10 shows 10.
                                    if (result != null && (result.isGranted() || result.isSuccess())) {
                                        onTaskRewarded(item,
                                                result.getReward() > 0 ? result.getReward() : item.getRewardCoin(),
                                                result.getBalance());
                                        return;
                                    }
                                    String msg = result == null ? null : result.getMsg();
                                    if (result != null && result.isRepeated()) {
                                        showAlreadyClaimedDialog(item, result.getBalance());
                                        reloadTasks();
                                        return;
                                    }
                                    // The message tests run in order, so a text matching both
                                    // duplicate and risk phrases is treated as a duplicate.
                                    if (isDuplicateMessage(msg)) {
                                        showAlreadyClaimedDialog(item, result == null ? 0 : result.getBalance());
                                        reloadTasks();
                                        return;
                                    }
                                    if (isRiskMessage(msg)) {
                                        showRiskDialog(item, msg);
                                        return;
                                    }
                                    // Any other answer, including a null result, goes to the
                                    // legacy claimer.
                                    claimFallback(item, msg);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    if (e != null) {
                                        super.onError(e);
                                    }
                                    claimFallback(item, null);
                                }

                                @Override
                                public void onNetError(int errorCode, String msg) {
                                    // A net error carrying code 200 is treated as a successful
                                    // claim with the row's reward and a balance of 0.
                                    if (errorCode == 200) {
                                        onTaskRewarded(item, item.getRewardCoin(), 0);
                                        return;
                                    }
                                    if (isDuplicateMessage(msg)) {
                                        showAlreadyClaimedDialog(item, 0);
                                        reloadTasks();
                                        return;
                                    }
                                    if (isRiskMessage(msg)) {
                                        showRiskDialog(item, msg);
                                        return;
                                    }
                                    claimFallback(item, msg);
                                }
                            }.silent());
                } catch (Throwable t) {
                    claimFallback(item, null);
                }
                return;
            }
            // Reached only with a user id but a blank task code.
            messageRes = R.string.copy_task_claim_fail;
        }
        toast(getString(messageRes));
    }

    private void loadTasksFallback(String uid, final String reason) {
        // Second stage of reloadTasks: the legacy list, converted and shown as degraded on
        // success; its failures go to showLoadError, which tries the cache.
        try {
            ApiClients.getIpService().getTasks(uid)
                    .timeout(12, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<List<TaskBean>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(List<TaskBean> data) {
                            // degraded is set before markDegraded reports the reason and before
                            // onTasksLoaded reads it for the hint.
                            degraded = true;
                            errorTip = null;
                            markDegraded("task-center-fallback:" + (reason == null ? "" : reason));
                            onTasksLoaded(toTaskCenterBean(data));
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                super.onError(e);
                            }
                            showLoadError(DataObserver.classifyText(e));
                        }

                        @Override
                        public void onNetError(int errorCode, String msg) {
                            showLoadError(DataObserver.netErrorTip(msg));
                        }
                    });
        } catch (Throwable t) {
            showLoadError(getString(R.string.copy_perm930_task_error));
        }
    }

    private static void showNoRouteToast(Activity activity) {
        // Used by the static routes, which have no instance toast helper; toast failures are
        // logged.
        try {
            Toast.makeText(activity, activity.getString(R.string.copy_perm930b_no_route_hint),
                    Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    private void toastRes(int resId) {
        try {
            Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    private static boolean isDuplicateMessage(String msg) {
        // Detects duplicates by fixed Chinese phrases in the trimmed message; null or blank
        // messages never match.
        if (msg == null || msg.trim().isEmpty()) {
            return false;
        }
        String m = msg.trim();
        return m.contains("额度已用完") || m.contains("奖励已领完")
                || m.contains("预算") || m.contains("明天再来");
    }

    private void markDegraded(String reason) {
        // Backslashes are escaped before quotes so the reason fits inside a JSON string: the input
        // a"b becomes a\"b, while escaping quotes first would double the added backslash. reason
        // must not be null.
        degraded = true;
        try {
            String safeReason = reason.replace("\\", "\\\\").replace("\"", "\\\"");
            EventTracker.trackEvent("business", "gate_degraded", "task_center", "", "",
                    "{\"reason\":\"" + safeReason + "\"}");
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    private List<TaskCenterItemBean> claimableItems(List<TaskCenterItemBean> src) {
        // Claimable means canClaim, not expired and not offline; the batch button, claim counts,
        // pending count and empty state all use this same test.
        List<TaskCenterItemBean> out = new ArrayList<>();
        if (src != null) {
            for (TaskCenterItemBean it : src) {
                if (it != null && it.canClaim() && !it.isExpired() && !isUnavailable(it)) {
                    out.add(it);
                }
            }
        }
        return out;
    }

    private static boolean isRiskMessage(String msg) {
        // Detects risk by fixed Chinese phrases on the trimmed message, or risk, abuse or limit in
        // any case on a lower-cased copy; null or blank messages never match.
        if (msg == null || msg.trim().isEmpty()) {
            return false;
        }
        String m = msg.trim();
        String e = m.toLowerCase(Locale.ROOT);
        return m.contains("防刷") || m.contains("风控") || m.contains("上限")
                || m.contains("超出") || m.contains("超过") || m.contains("频次")
                || m.contains("频繁") || m.contains("拒绝") || m.contains("重复计")
                || m.contains("次数已达") || m.contains("已达上限")
                || e.contains("risk") || e.contains("abuse") || e.contains("limit");
    }

    private View trioHeader(List<TaskCenterItemBean> trio) {
        // Counts trio items that are finished or ready to claim, so the header shows 2/3 when one
        // of three tasks is still in progress.
        int done = 0;
        for (TaskCenterItemBean it : trio) {
            if (it != null && (it.isFinished() || it.canClaim())) {
                done++;
            }
        }
        return buildSectionHeader(getString(R.string.copy_perm930c_trio_title),
                getString(R.string.copy_perm930c_trio_cnt_fmt, done, trio.size()));
    }

    private int countGrids(String gridScope) {
        // Tab count: all counts every grid, other scopes count grids whose scope equals the key;
        // with no grids every tab shows 0.
        if (freeGrids == null) {
            return 0;
        }
        if ("all".equals(gridScope)) {
            return freeGrids.size();
        }
        int count = 0;
        for (Map<String, Object> g : freeGrids) {
            if (gridScope.equals(String.valueOf(g.get("scope")))) {
                count++;
            }
        }
        return count;
    }

    private static String normalizeLower(String value) {
        // Trims and lower-cases with the root locale so codes compare the same under every device
        // language; null becomes empty.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /** Picks one item per daily trio code. */
    private static List<TaskCenterItemBean> pickTrio(List<TaskCenterItemBean> src) {
        // For each trio code, takes the first item whose group is daily_trio or whose task code
        // equals that code. A daily_trio item satisfies every code, so the same item can be found
        // more than once; the contains check keeps it once, and the result holds at most three
        // items.
        List<TaskCenterItemBean> out = new ArrayList<>();
        if (src == null) {
            return out;
        }
        for (String code : TRIO_CODES) {
            for (TaskCenterItemBean it : src) {
                if (it == null || !"daily_trio".equals(normalizeLower(it.getGroup()))
                        && !code.equals(normalizeLower(it.getTaskCode()))) {
                    continue;
                }
                if (!out.contains(it)) {
                    out.add(it);
                }
                break;
            }
        }
        return out;
    }

    private String goLabel(String group) {
        // Go-button label per direction; unknown keys use the exp label.
        return getString("keep".equals(group) ? R.string.copy_claim_go_keep
                : "spend".equals(group) ? R.string.copy_claim_go_spend
                : "invite".equals(group) ? R.string.copy_claim_go_share
                : "ugc".equals(group) ? R.string.copy_claim_go_ugc
                : R.string.copy_claim_go_exp);
    }

    private static void markRewardSeen(String key) {
        // Stores the seen flag under the key from rewardSeenKey; write failures are logged and the
        // popup may show again.
        try {
            AppPreferences.getInstance().putBoolean(key, Boolean.TRUE);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    private String currentUserId() {
        // Current user id from preferences; null or a read failure gives an empty string, which
        // callers treat as logged out.
        String result = "";
        try {
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (uid != null) {
                result = uid;
            }
        } catch (Throwable ignore) {
        }
        return result;
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_perm930_task_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_task_center;
    }

    @Override
    protected void initUiAndListener() {
        // Binds views and listeners, applies the claim_dir direction and starts the first load;
        // listeners are attached only when their views exist in the layout.
        contentScroll = (ScrollView) findViewById(R.id.sv_task_content);
        loadingView = findViewById(R.id.ll_state_loading);
        emptyView = findViewById(R.id.ll_state_empty);
        errorView = findViewById(R.id.ll_state_error);
        emptyTitle = (TextView) findViewById(R.id.tv_state_empty_title);
        emptyHint = (TextView) findViewById(R.id.tv_state_empty_hint);
        errorTitle = (TextView) findViewById(R.id.tv_state_error_title);
        errorHint = (TextView) findViewById(R.id.tv_state_error_hint);
        emptyGoContent = (LinearLayout) findViewById(R.id.ll_empty_go_content);
        emptyGoShop = (LinearLayout) findViewById(R.id.ll_empty_go_shop);
        emptyGoContentText = (TextView) findViewById(R.id.tv_empty_go_content);
        emptyGoContentHint = (TextView) findViewById(R.id.tv_empty_go_content_hint);
        bindEmptyActions();
        errorBar = findViewById(R.id.ll_err_bar);
        errorBarText = (TextView) findViewById(R.id.tv_err_bar);
        lastSyncText = (TextView) findViewById(R.id.tv_err_last);
        pendingText = (TextView) findViewById(R.id.tv_err_pending);
        View errorRetry = findViewById(R.id.tv_err_retry);
        if (errorRetry != null) {
            errorRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskCenterActivity.this.reloadTasks();
                }
            });
        }
        String claimDir = null;
        // The batch button reference stays null here, so setBatchClaimCount returns without
        // showing it.
        batchClaimButton = null;
        todayEarnedText = (TextView) findViewById(R.id.tv_today_earned);
        dailyCapText = (TextView) findViewById(R.id.tv_daily_cap);
        claimCountText = (TextView) findViewById(R.id.tv_daily_hint);
        dailyFill = findViewById(R.id.v_daily_fill);
        newbieCard = findViewById(R.id.ll_newbie);
        newbieProgress = (TextView) findViewById(R.id.tv_newbie_progress);
        newbieSteps = (LinearLayout) findViewById(R.id.ll_newbie_steps);
        streakSub = (TextView) findViewById(R.id.tv_streak_sub);
        taskGroups = (LinearLayout) findViewById(R.id.ll_task_groups);
        degradedHint = (TextView) findViewById(R.id.tv_task_degraded);
        try {
            if (getIntent() != null) {
                claimDir = getIntent().getStringExtra("claim_dir");
            }
            // Only an exact direction key is accepted; other values leave the choice to setItems.
            if (claimDir != null && containsAny(claimDir, GROUP_KEYS)) {
                selectedGroup = claimDir;
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        View back = findViewById(R.id.iv_task_back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskCenterActivity.this.finish();
                }
            });
        }
        View rules = findViewById(R.id.tv_task_rules);
        if (rules != null) {
            rules.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskCenterActivity.this.showRules();
                }
            });
        }
        View streakEntry = findViewById(R.id.ll_streak_entry);
        if (streakEntry != null) {
            // Any claim_dir extra, valid or not, hides the streak entry.
            if (getIntent() != null && getIntent().getStringExtra("claim_dir") != null) {
                streakEntry.setVisibility(View.GONE);
            }
            streakEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskCenterActivity.this.onStreakEntryClick();
                }
            });
        }
        View streakAction = findViewById(R.id.tv_streak_action);
        if (streakAction != null) {
            streakAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskCenterActivity.this.onStreakEntryClick();
                }
            });
        }
        View retry = findViewById(R.id.tv_task_retry);
        if (retry != null) {
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskCenterActivity.this.reloadTasks();
                }
            });
        }
        // Starts the first load with the loading state shown.
        reloadTasks();
    }

    @Override
    protected void net() {
    }

    @Override
    protected void onDestroy() {
        // Dismisses the rules dialog before the window goes away and drops the reference.
        try {
            if (rulesDialog != null && rulesDialog.isShowing()) {
                rulesDialog.dismiss();
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        rulesDialog = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // contentScroll is null until initUiAndListener has bound the views; after that each
        // resume reloads with refreshOnResume set, so the current list stays visible while the
        // request runs.
        if (contentScroll == null) {
            return;
        }
        refreshOnResume = true;
        reloadTasks();
    }

    /**
     * Shared by the free course and chapter tree callbacks of one practice launch; launched makes
     * sure only one of them opens a scene.
     */
    private static final class PracticeLoadState {
        volatile FreeCourseBean freeCourse;
        volatile Map<String, ArrayList<ChapterTreeBean.Chapter>> chapterMap;
        volatile boolean treeReady, launched;
    }
}
