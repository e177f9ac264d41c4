/*
 * Loads one category's videos from the network API and draws them as rows in a card inside the
 * given container, with an inline player set up above the card. It can load either a flat list or
 * the children of one chapter. load picks the mode and the endpoint. Each fetch callback appends
 * to the shared rows, gates and lessons lists and to local url, title and id pools, all aligned by
 * index. finish then copies and clears the shared lists and builds one gated row per entry.
 * Progress goes to the host through onState with the STATE_ codes, and dispose cancels requests
 * and releases the player.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.LearnVideoMany;
import cn.pribetra.app.entity.learn.LearnVideoSingle;
import cn.pribetra.app.entity.learn.SceneQuotaBean;
import cn.pribetra.app.entity.learn.VideoChapterBean;
import cn.pribetra.app.entity.learn.VideoChildBean;
import cn.pribetra.app.system.activity.perm.Perm930Gate;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.RowActions;
import cn.pribetra.app.uilts.SceneQuotaBadge;
import cn.pribetra.app.uilts.TryChipHelper;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

public final class VideoListRenderer {

    /**
     * These codes are the first argument of host.onState: loading before each request, content
     * once the card is added, empty for missing input or no videos, and error for failed requests.
     */
    public static final int STATE_CONTENT = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_ERROR = 3;

    /**
     * Supplies the activity and receives state changes plus play requests that the inline player
     * does not handle.
     */
    private final VideoChainHost host;

    private final LinearLayout container;
    /**
     * Created with the renderer and set up again on every finish; dispose releases it.
     */
    private final ChainInlinePlayer player = new ChainInlinePlayer();

    /**
     * Collects the subscriptions of both fetch paths so that dispose can cancel any request still
     * in flight.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Holds per-video cells {title, status, video time, watched time} that the fetch callbacks
     * fill and finish drains; index i matches the entries in gates and lessons.
     */
    private final ArrayList<String[]> rows = new ArrayList<>();

    /**
     * Holds {isTry, coinCost} per video in the same order as rows; either value may be null, and
     * finish treats a missing pair as not-try and cost 0.
     */
    private final ArrayList<Integer[]> gates = new ArrayList<>();

    /**
     * Holds the lesson beans built by lessonOf, used for the lock and unlock video id and as the
     * download target.
     */
    private final ArrayList<VideoChildBean> lessons = new ArrayList<>();

    /**
     * Set from the resolved course type id at the start of every load, before any early return; it
     * is the subject key for access checks, Perm930Gate registration and the prompt log.
     */
    private String subjectCode = "";

    /**
     * 60_000 ms equals one minute of free play before the prompt bar appears.
     */
    private static final long TRY_WINDOW_MS = 60_000L;
    /**
     * The handler is created lazily on the main looper, and tryRunnable keeps the single pending
     * prompt so that a new try play replaces it instead of stacking.
     */
    private android.os.Handler tryHandler;
    private Runnable tryRunnable;

    public VideoListRenderer(@NonNull VideoChainHost host,
                             @NonNull LinearLayout container) {
        this.host = host;
        this.container = container;
    }

    /**
     * Subject mode applies when a course type id resolves non-empty and a category is given, and
     * it skips the login check. Otherwise both course id and category are required and a stored
     * user id must exist, or an empty state is shown and no request is sent. For example, category
     * "7" with chapter "7" or "" loads the flat list, while chapter "12" loads that chapter's
     * children.
     */
    public void load(@Nullable String rawCourseId,
                     @Nullable String rawCategoryId,
                     @Nullable String rawChapterId) {
        // With no activity there is nothing to draw into or take strings from, so the call returns
        // without reporting any state.
        final Context ctx = host == null ? null : host.activity();
        if (ctx == null || container == null) return;

        String courseId = VideoChainSource.resolveCourseId(rawCourseId);
        String categoryId = rawCategoryId == null ? "" : rawCategoryId.trim();
        String chapterId = rawChapterId == null ? "" : rawChapterId.trim();
        Log.i("VideoChain", "list load courseId=" + courseId
                + " categoryId=" + categoryId + " chapterId=" + chapterId);

        // The result is kept in subjectCode before the mode checks, so gating in later rows uses
        // it even when this load stops early.
        final String subjectTypeId = VideoChainSource.resolveCourseTypeId("");
        subjectCode = subjectTypeId;
        final boolean subjectMode = !subjectTypeId.isEmpty()
                && !categoryId.isEmpty();
        if (!subjectMode) {
            if (courseId.isEmpty() || categoryId.isEmpty()) {
                host.onState(STATE_EMPTY, ctx.getString(R.string.copy_video_chain_need_category));
                return;
            }
            if (userId().isEmpty()) {
                Log.i("VideoChain", "list: 未登录 → 诚实空态（不再发请求）");
                host.onState(STATE_EMPTY, ctx.getString(R.string.view_chain_login_first));
                return;
            }
        } else {
            Log.i("VideoChain", "list: 按科目取 subj=" + subjectTypeId + " categoryId=" + categoryId);
        }

        // A chapter equal to the category means the category itself was chosen, so only a distinct
        // chapter id uses the chapter request.
        if (!chapterId.isEmpty() && !chapterId.equals(categoryId)) {
            fetchChapterChildren(courseId, categoryId, chapterId,
                    subjectMode ? subjectTypeId : "");
        } else {
            fetchFlat(courseId, categoryId, subjectMode ? subjectTypeId : "");
        }
    }

    /**
     * Queries by course type when courseTypeId is non-empty, otherwise by user, category and
     * course id; the request fails with a timeout after 12 seconds. Each non-null entry adds
     * exactly one element to items, every pool, rows, gates and lessons, so index i refers to the
     * same video in all of them.
     */
    private void fetchFlat(@NonNull String courseId,
                           @NonNull String categoryId,
                           @Nullable String courseTypeId) {
        // Loading is reported before subscribing so the host can show progress while the request
        // runs.
        host.onState(STATE_LOADING, null);
        ((courseTypeId != null && !courseTypeId.isEmpty())
                ? ApiClients.api().queryVideoSingleByCourseType(courseTypeId, categoryId, "")
                : ApiClients.api().queryVideoSingle(userId(), categoryId, courseId))
                .timeout(12, java.util.concurrent.TimeUnit.SECONDS)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<LearnVideoSingle>() {

                    @Override
                    public void onNetError(int code, String msg) {
                        Log.i("VideoChain", "list(flat) netError code=" + code);
                        host.onState(STATE_ERROR, msg);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering here lets dispose cancel this request before its callbacks
                        // touch views.
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(LearnVideoSingle data) {
                        Activity act = host.activity();
                        // If the activity is gone by the time the response arrives, the result is
                        // dropped and no state is reported.
                        if (act == null) return;
                        // Refreshes the scene quota data before badgeOf is called for each row.
                        SceneQuotaBadge.refreshSceneQuota(act);
                        ArrayList<ListRenderer.Item> items = new ArrayList<>();
                        ArrayList<String> urlPool = new ArrayList<>();
                        ArrayList<String> titlePool = new ArrayList<>();
                        ArrayList<String> idPool = new ArrayList<>();
                        List<LearnVideoSingle.LstVideoBean> lst = data == null ? null : data.getLstVideo();
                        // A value of -1 marks a missing list, so the log can tell it apart from an
                        // empty list (0).
                        int raw = lst == null ? -1 : lst.size();
                        if (lst != null) {
                            for (LearnVideoSingle.LstVideoBean it : lst) {
                                if (it == null) continue;
                                String ttl = it.getTitle();
                                // An empty title falls back to the untitled string, and that same
                                // text goes to the pool and to rows, so the row label and the
                                // player title match.
                                if (ttl == null || ttl.isEmpty()) {
                                    ttl = act.getString(R.string.copy_video_chain_untitled_video);
                                }
                                final SceneQuotaBadge.BadgeInfo bd =
                                        videoBadge(act, it.getIsTry(), it.getCoinCost());
                                ListRenderer.Item item = new ListRenderer.Item(3, ttl,
                                        fmtTime(act, it.getVideoTime()),
                                        bd.text, bd.locked, 0);
                                items.add(item);
                                String u = it.getVideoUrl();
                                // A null URL is stored as "" so that every video still occupies
                                // its slot in the pool.
                                urlPool.add(u == null ? "" : it.getVideoUrl());
                                titlePool.add(ttl);
                                idPool.add(it.getId() == null ? "" : it.getId());
                                gates.add(new Integer[]{it.getIsTry(), it.getCoinCost()});
                                // Flat entries carry no offline flag, so null is passed and
                                // lessonOf leaves the bean's default.
                                lessons.add(lessonOf(it.getId(), it.getVideoId(), ttl, it.getVideoUrl(),
                                        it.getCourseId(), it.getChapterId(), it.getVideoSize(), null));
                                // A null status or video time becomes "", and the watched time is
                                // stringified, so wbVideoRow always gets four cells.
                                rows.add(new String[]{
                                        ttl,
                                        it.getStatus() == null ? "" : it.getStatus(),
                                        it.getVideoTime() == null ? "" : it.getVideoTime(),
                                        String.valueOf(it.getWatchVideoTime())});
                            }
                        }
                        Log.i("VideoChain", "list(flat) success categoryId=" + categoryId
                                + " raw=" + raw + " kept=" + items.size());
                        finish(items, urlPool, titlePool, idPool);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The parent handler runs only for a real throwable. The shown text comes
                        // from classifyText, falls back to copy_plan_error, and is "" when the
                        // activity is gone.
                        if (e != null) super.onError(e);
                        final Context err = host.activity();
                        final String text = DataObserver.classifyText(e);
                        host.onState(STATE_ERROR, err == null ? ""
                                : (text == null ? err.getString(R.string.copy_plan_error) : text));
                    }
                });
    }

    /**
     * Queries the chapter list for the category, by course type or by user, with the same
     * 12-second timeout. Only the videos of the first chapter whose trimmed id equals chapterId
     * are kept. With no match, items stays empty and finish reports the empty state.
     */
    private void fetchChapterChildren(@NonNull String courseId,
                                      @NonNull String categoryId,
                                      @NonNull String chapterId,
                                      @Nullable String courseTypeId) {
        host.onState(STATE_LOADING, null);
        ((courseTypeId != null && !courseTypeId.isEmpty())
                ? ApiClients.api().queryVideoManyByCourseType(courseTypeId, categoryId)
                : ApiClients.api().queryVideoMany(userId(), categoryId, courseId))
                .timeout(12, java.util.concurrent.TimeUnit.SECONDS)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<LearnVideoMany>() {

                    @Override
                    public void onNetError(int code, String msg) {
                        Log.i("VideoChain", "list(chapter) netError code=" + code);
                        host.onState(STATE_ERROR, msg);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(LearnVideoMany data) {
                        Activity act = host.activity();
                        if (act == null) return;
                        // These buffers and the shared lists are filled in the same way as in the
                        // flat path, so finish can consume either result unchanged.
                        ArrayList<ListRenderer.Item> items = new ArrayList<>();
                        ArrayList<String> urlPool = new ArrayList<>();
                        ArrayList<String> titlePool = new ArrayList<>();
                        ArrayList<String> idPool = new ArrayList<>();
                        VideoChapterBean hit = null;
                        List<VideoChapterBean> chapters =
                                data == null ? null : data.getLstVideoChapter();
                        if (chapters != null) {
                            for (VideoChapterBean ch : chapters) {
                                if (ch == null || ch.getId() == null) continue;
                                // chapterId was already trimmed in load, so only the server id
                                // needs trimming here; the first match wins and later duplicates
                                // are ignored.
                                if (chapterId.equals(ch.getId().trim())) { hit = ch; break; }
                            }
                        }
                        if (hit != null && hit.getUserVideos() != null) {
                            for (VideoChildBean it : hit.getUserVideos()) {
                                if (it == null) continue;
                                String ttl = it.getTitle();
                                if (ttl == null || ttl.isEmpty()) {
                                    ttl = act.getString(R.string.copy_video_chain_untitled_video);
                                }
                                final SceneQuotaBadge.BadgeInfo bd =
                                        videoBadge(act, it.getIsTry(), it.getCoinCost());
                                ListRenderer.Item item = new ListRenderer.Item(3, ttl,
                                        fmtTime(act, it.getVideoTime()),
                                        bd.text, bd.locked, 0);
                                items.add(item);
                                String u = it.getVideoUrl();
                                urlPool.add(u == null ? "" : it.getVideoUrl());
                                titlePool.add(ttl);
                                idPool.add(it.getId() == null ? "" : it.getId());
                                gates.add(new Integer[]{it.getIsTry(), it.getCoinCost()});
                                // Chapter children carry an offline flag, which lessonOf copies
                                // onto the lesson when it is non-null.
                                lessons.add(lessonOf(it.getId(), it.getVideoId(), ttl, it.getVideoUrl(),
                                        it.getCourseId(), it.getChapterId(), it.getVideoSize(),
                                        it.getOfflineAllow()));
                                rows.add(new String[]{
                                        ttl,
                                        it.getStatus() == null ? "" : it.getStatus(),
                                        it.getVideoTime() == null ? "" : it.getVideoTime(),
                                        String.valueOf(it.getWatchVideoTime())});
                            }
                        }
                        Log.i("VideoChain", "list(chapter) chapterId=" + chapterId
                                + " hit=" + (hit != null) + " kept=" + items.size());
                        finish(items, urlPool, titlePool, idPool);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e != null) super.onError(e);
                        final Context err = host.activity();
                        final String text = DataObserver.classifyText(e);
                        host.onState(STATE_ERROR, err == null ? ""
                                : (text == null ? err.getString(R.string.copy_plan_error) : text));
                    }
                });
    }

    /**
     * items serves only to detect an empty result; the rows themselves come from the rows, gates
     * and lessons fields and the three pools. Those shared lists are copied and cleared before the
     * loop, so the closures below keep their own data while a later load starts from empty lists.
     */
    private void finish(@NonNull ArrayList<ListRenderer.Item> items,
                        @NonNull ArrayList<String> urlPool,
                        @NonNull ArrayList<String> titlePool,
                        @NonNull ArrayList<String> idPool) {
        final Activity act = host.activity();
        if (act == null) return;
        if (items.isEmpty()) {
            host.onState(STATE_EMPTY, act.getString(R.string.copy_video_chain_no_video));
            return;
        }
        try {
            // A registration failure is only reported, and rendering continues.
            Perm930Gate.registerFamily(subjectCode, "video_axis",
                    act.getString(R.string.main_video));
        } catch (Throwable ignore) {
            cn.pribetra.app.uilts.LogUtils.report(ignore);
        }
        // Old rows and the earlier player setup are cleared before the player is set up again and
        // the new card is added.
        container.removeAllViews();
        // Full-screen requests from the inline player go straight to the host with the same url,
        // title and content id.
        player.ensure(act, container, new ChainInlinePlayer.Fullscreen() {
            @Override
            public void onFullscreen(String url, String title, String contentId) {
                host.onPlayVideo(url, title, contentId);
            }
        });
        final android.view.ViewGroup card = ChainRowViews.card(act);
        final ArrayList<String[]> rowsCopy = new ArrayList<>(rows);
        rows.clear();
        final ArrayList<Integer[]> gatesCopy = new ArrayList<>(gates);
        gates.clear();
        final ArrayList<VideoChildBean> lessonsCopy = new ArrayList<>(lessons);
        lessons.clear();
        for (int i = 0; i < rowsCopy.size(); i++) {
            // Every pool lookup checks its bounds, so a list shorter than rowsCopy yields null
            // instead of throwing.
            final Integer rbTry = (i < gatesCopy.size() && gatesCopy.get(i) != null)
                    ? gatesCopy.get(i)[0] : null;
            final Integer rbCoin = (i < gatesCopy.size() && gatesCopy.get(i) != null)
                    ? gatesCopy.get(i)[1] : null;
            // A null or negative coin cost becomes 0; for example -5 gives 0 and 30 stays 30.
            final int rbCost = (int) (rbCoin == null ? 0 : Math.max(0, rbCoin));
            final String rbUrl = (i < urlPool.size()) ? urlPool.get(i) : null;
            final String rbTitle = (i < titlePool.size()) ? titlePool.get(i) : null;
            final String rbId = (i < idPool.size()) ? idPool.get(i) : null;
            final VideoChildBean rbLesson = (i < lessonsCopy.size()) ? lessonsCopy.get(i) : null;
            final String rowUrl = rbUrl;
            final String rowTitle = rbTitle;
            final String rowId = rbId;
            // Tries the inline player first; when play returns false, the host plays the video
            // instead.
            final Runnable playAction = new Runnable() {
                @Override
                public void run() {
                    if (!player.play(rowUrl, rowTitle, rowId)) {
                        host.onPlayVideo(rowUrl, rowTitle, rowId);
                    }
                }
            };
            // A try video (isTry 1) plays at once and schedules the prompt. Otherwise a VIP or a
            // user with video_axis access plays directly, and anyone else goes through
            // gateWithCoins with playAction as the continuation. The lock id is the lesson's
            // videoId when non-empty, else its id.
            final Runnable gateEnter = new Runnable() {
                @Override
                public void run() {
                    final boolean tryFree = rbTry != null && rbTry == 1;
                    if (tryFree) {
                        playAction.run();
                        scheduleTryPrompt(act);
                        return;
                    }
                    if (!CoinManager.isVip(act) && !CoinManager.hasAccess(act, subjectCode,
                            "video_axis")) {
                        final String vid = (rbLesson != null && rbLesson.getVideoId() != null
                                && !rbLesson.getVideoId().isEmpty())
                                ? rbLesson.getVideoId() : (rbLesson == null ? null : rbLesson.getId());
                        RowActions.gateWithCoins(act, "video_view", "视频观看",
                                rbCost, act.getString(R.string.perm930_act_view), "video", vid,
                                playAction);
                    } else {
                        playAction.run();
                    }
                }
            };
            // Passing true for the last row hides its bottom line. The empty permText hides the
            // old badge, so loggedIn has no effect here.
            View row = wbVideoRow(act, rowsCopy.get(i), i == rowsCopy.size() - 1, "", false);
            // Only the first row gets the try chip. Its text is empty unless that video is a try
            // video and the user is neither VIP nor has access; a failure here is reported without
            // blocking the row.
            if (i == 0) {
                try {
                    boolean tryOn = (i < gatesCopy.size() && gatesCopy.get(i) != null
                            && gatesCopy.get(i)[0] != null && gatesCopy.get(i)[0] == 1);
                    boolean premium = CoinManager.isVip(act)
                            || CoinManager.hasAccess(act, subjectCode,
                            "video_axis");
                    TryChipHelper.applyChip(row,
                            row.findViewById(R.id.tv_exercise_name),
                            (tryOn && !premium) ? act.getString(R.string.copy_video_try_chip) : "",
                            (int) act.getResources().getDisplayMetrics().density);
                } catch (Throwable ignore) {
                    cn.pribetra.app.uilts.LogUtils.report(ignore);
                }
            }
            // The view button and the row click both run the same gateEnter, so every path to
            // playback passes the gate.
            attachRowActions930(act, row, (int) rbCost, rbLesson, rowUrl, rowTitle, rowId,
                    gateEnter);
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gateEnter.run();
                }
            });
            card.addView(row);
            // Separators go between rows only, never after the last one.
            if (i < rowsCopy.size() - 1) {
                card.addView(ChainRowViews.hairline(act));
            }
        }
        container.addView(card);
        host.onState(STATE_CONTENT, null);
    }

    /**
     * Reads the video_view scene quota. A missing quota gives a coin cost of 0, zero expire days
     * and an empty task code, and the task flag is true only for a non-empty code. Any exception
     * is reported and no dialog is shown.
     */
    private static void showVideoLock(@NonNull Activity act, @NonNull final Runnable enter) {
        try {
            SceneQuotaBean q0 = SceneQuotaBadge.getSceneQuota2("video_view");
            int coin = q0 == null ? 0 : (int) Math.max(0, q0.getCoinCost());
            int expireDays = (int) (q0 != null && q0.getExpireDays() != null
                    ? q0.getExpireDays() : 0);
            String tcode = q0 != null && q0.getTaskCode() != null ? q0.getTaskCode() : "";
            Perm930Gate.showLockDialog(act, "video_view", "视频观看", (int) coin, 0,
                    !tcode.isEmpty(), tcode, (int) expireDays, true,
                    act.getString(R.string.copy_perm930_video_lock_sub_course), enter);
        } catch (Throwable t) {
            cn.pribetra.app.uilts.LogUtils.report(t);
        }
    }

    /**
     * Adds a horizontal button strip next to the row's name, or to the row itself when the name
     * has no parent group. The strip shows the unlock state, then view and download buttons; view
     * runs viewEnter, and download uses rbLesson or a fallback lesson built from id, title and
     * URL. It returns early without an activity or when the row is not a ViewGroup.
     */
    private static void attachRowActions930(@Nullable final Activity act,
                                            @NonNull View row,
                                            final int rbCost,
                                            @Nullable final VideoChildBean rbLesson,
                                            final String rbUrl, final String rbTitle,
                                            final String rbId,
                                            @NonNull final Runnable viewEnter) {
        if (act == null || !(row instanceof ViewGroup)) return;
        final TextView numView = row.findViewById(R.id.tv_exercise_num);
        final View name = row.findViewById(R.id.tv_exercise_name);
        ViewGroup parent;
        if (name != null && name.getParent() instanceof ViewGroup) {
            parent = (ViewGroup) name.getParent();
        } else {
            parent = (ViewGroup) row;
        }

        final android.widget.LinearLayout btns = new android.widget.LinearLayout(act);
        btns.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        // In a RelativeLayout the strip is pinned to the right edge and bottom-aligned with
        // tv_exercise_num; any other parent just appends it.
        if (parent instanceof android.widget.RelativeLayout) {
            android.widget.RelativeLayout.LayoutParams rp =
                    new android.widget.RelativeLayout.LayoutParams(
                            android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
                            android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
            rp.addRule(android.widget.RelativeLayout.ALIGN_BOTTOM, R.id.tv_exercise_num);
            rp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
            rp.bottomMargin = 0;
            parent.addView(btns, rp);
        } else {
            parent.addView(btns);
        }

        // The video id is the lesson's videoId when non-empty, else the lesson id, and null when
        // there is no lesson.
        String vidForLock = (rbLesson != null && rbLesson.getVideoId() != null
                && !rbLesson.getVideoId().isEmpty())
                ? rbLesson.getVideoId() : (rbLesson == null ? null : rbLesson.getId());
        cn.pribetra.app.uilts.ItemUnlockGate.attachUnlockState(act, "video", vidForLock, btns);

        try {
            final TextView tv = row.findViewById(R.id.tv_exercise_num);
            if (tv != null) {
                // The number text is kept to one ellipsized line so it cannot wrap beneath the
                // buttons.
                tv.setSingleLine(true);
                tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
                // Each time the strip is laid out, the number text's right margin is set to the
                // strip width plus gap_8; for example a 120 px strip and an 8 px gap give 128. A
                // zero width is skipped, and the margin is only written when it changes, so layout
                // requests do not repeat.
                btns.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int l, int t, int r, int b,
                                               int ol, int ot, int oR, int ob) {
                        int w = r - l;
                        if (w <= 0) return;
                        try {
                            if (tv.getLayoutParams() != null &&
                                    tv.getLayoutParams() instanceof android.widget.RelativeLayout.LayoutParams) {
                                android.widget.RelativeLayout.LayoutParams lp =
                                        (android.widget.RelativeLayout.LayoutParams) tv.getLayoutParams();
                                int desired = w + act.getResources().getDimensionPixelSize(R.dimen.gap_8);
                                if (lp.rightMargin != desired) {
                                    lp.rightMargin = desired;
                                    tv.setLayoutParams(lp);
                                }
                            }
                        } catch (Throwable ignore) {
                            cn.pribetra.app.uilts.LogUtils.report(ignore);
                        }
                    }
                });
            }
        } catch (Throwable ignore) {
            cn.pribetra.app.uilts.LogUtils.report(ignore);
        }

        final String lockVideoId = (rbLesson != null && rbLesson.getVideoId() != null
                && !rbLesson.getVideoId().isEmpty())
                ? rbLesson.getVideoId() : (rbLesson == null ? null : rbLesson.getId());
        RowActions.ActionButtons ab = cn.pribetra.app.uilts.RowActions.addActionButtons(act, btns,
                3, numView, "video", lockVideoId,
                new cn.pribetra.app.uilts.RowActions.Listener() {
                    @Override
                    public void onAction(int action) {
                        // 1 = view, 2 = download
                        if (action == 1) {
                            viewEnter.run();
                        } else if (action == 2) {
                            ChainVideoDownload.downloadCurrentLesson(act,
                                    rbLesson != null ? rbLesson : fallbackLesson(rbId, rbTitle, rbUrl),
                                    rbUrl, rbTitle);
                        }
                    }
                });
        if (ab != null) {
            // Clearing the minimum height lets the buttons shrink to their content in the compact
            // row.
            if (ab.viewButton != null) ab.viewButton.setMinHeight(0);
            if (ab.downloadButton != null) ab.downloadButton.setMinHeight(0);
        }
        // The badge from the inflated layout is hidden, since the strip now shows the lock state.
        View legacy = row.findViewById(R.id.tv_perm_badge_video);
        if (legacy != null) legacy.setVisibility(View.GONE);
    }

    /**
     * The lesson gets an empty videoId, so lessonOf substitutes the id as videoId.
     */
    private static VideoChildBean fallbackLesson(String id, String title, String url) {
        return lessonOf(id, "", title, url, "", "", 0, null);
    }

    /**
     * When both values are null the result is "none". isTry 1 gives "try" even with a cost, a
     * positive cost gives "coin", and everything else, such as isTry 0 with cost 0, gives "vip".
     */
    private static String videoGateOf(@Nullable Integer isTry, @Nullable Integer coinCost) {
        if (isTry == null && coinCost == null) return "none";
        if (isTry != null && isTry == 1) return "try";
        if (coinCost != null && coinCost > 0) return "coin";
        return "vip";
    }

    /**
     * Does nothing for a VIP or a user with access. Otherwise it cancels any pending prompt and
     * posts a new one for 60 seconds later, which shows the bar only if the container is still
     * attached then.
     */
    private void scheduleTryPrompt(@NonNull Activity act) {
        if (act == null) return;
        try {
            if (cn.pribetra.app.uilts.CoinManager.isVip(act)
                    || cn.pribetra.app.uilts.CoinManager.hasAccess(act, subjectCode,
                    "video_axis")) {
                return;
            }
            if (tryHandler == null) {
                tryHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            }
            if (tryRunnable != null) tryHandler.removeCallbacks(tryRunnable);
            tryRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (container == null || !container.isAttachedToWindow()) return;
                        showTryPromptBar(act);
                    } catch (Throwable t) {
                        cn.pribetra.app.uilts.LogUtils.report(t);
                    }
                }
            };
            tryHandler.postDelayed(tryRunnable, TRY_WINDOW_MS);
        } catch (Throwable t) {
            cn.pribetra.app.uilts.LogUtils.report(t);
        }
    }

    /**
     * The tag check allows at most one bar per container. The bar opens the upgrade page on click,
     * and errors are reported rather than thrown.
     */
    private void showTryPromptBar(@NonNull Activity act) {
        try {
            if (container == null) return;
            if (container.findViewWithTag("try_prompt_bar") != null) return;

            TextView b = new TextView(act);
            String code = "";
            try {
                code = Perm930Gate.currentOffer();
            } catch (Throwable ignore) {
                cn.pribetra.app.uilts.LogUtils.report(ignore);
            }
            // Without an offer code the plain call to action is used; otherwise the code is
            // formatted into the text.
            String tail = (code == null || code.isEmpty())
                    ? act.getString(R.string.copy_video_try_cta)
                    : act.getString(R.string.copy_video_try_cta_fmt, code);
            b.setText(act.getString(R.string.copy_video_try_title) + "　·　" + tail);
            b.setTextSize(11.5f);
            b.setTextColor(act.getResources().getColor(R.color.color_text_sub));
            b.setGravity(Gravity.CENTER);
            // Uses 14 dp of padding on each side; at density 3 that is 42 px.
            int pad = (int) (14 * act.getResources().getDisplayMetrics().density);
            b.setPadding(pad, pad, pad, pad);
            b.setTag("try_prompt_bar");
            b.setClickable(true);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Perm930Gate.openUpgrade(act);
                    } catch (Throwable t) {
                        cn.pribetra.app.uilts.LogUtils.report(t);
                    }
                }
            });
            // min(1, count) places the bar right after the first child, or at index 0 when the
            // container is empty.
            container.addView(b, Math.min(1, container.getChildCount()));
            Log.i("yhzj", "video_try_prompt show subj=" + subjectCode);
        } catch (Throwable t) {
            cn.pribetra.app.uilts.LogUtils.report(t);
        }
    }

    /**
     * clear cancels the pending subscriptions but leaves the CompositeDisposable reusable, so a
     * later load can still register new ones.
     */
    public void dispose() {
        disposables.clear();
        player.release();
    }

    /**
     * A missing or null stored value becomes "", which load treats as not logged in.
     */
    private static String userId() {
        String v = AppPreferences.getInstance().getString("user_id", "");
        return v == null ? "" : v;
    }

    /**
     * A plain positive number of seconds is formatted as minutes and seconds: "125" gives 2 and 5,
     * and "90.7" truncates to 90, giving 1 and 30. Zero, negative, colon-form or unparsable values
     * come back trimmed as they are.
     */
    private static String fmtTime(@NonNull Activity act, @Nullable String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty()) return "";
        try {
            if (s.indexOf(':') < 0) {
                double sec = Double.parseDouble(s);
                int total = (int) sec;
                if (total > 0) {
                    int m = total / 60;
                    int ss = total % 60;
                    return act.getString(R.string.copy_video_chain_duration, m, ss);
                }
            }
        } catch (Throwable ignore) {
            cn.pribetra.app.uilts.LogUtils.report(ignore);
        }
        return s;
    }

    private static SceneQuotaBadge.BadgeInfo videoBadge(@NonNull Activity act,
                                                        @Nullable Integer isTry,
                                                        @Nullable Integer coinCost) {
        // Delegates to badgeOf, which returns the text and locked flag used for each item.
        return SceneQuotaBadge.badgeOf(act, isTry, coinCost);
    }

    /**
     * Every null string becomes "", and a blank videoId falls back to the id. The offline flag is
     * set only when it is given, and videoSize is copied as is.
     */
    private static VideoChildBean lessonOf(String id, String videoId, String title, String url,
                                           String courseId, String chapterId, long videoSize,
                                           @Nullable String offlineAllow) {
        VideoChildBean l = new VideoChildBean();
        l.setId(id == null ? "" : id);
        l.setVideoId((videoId != null && !videoId.trim().isEmpty()) ? videoId : (id == null ? "" : id));
        l.setTitle(title == null ? "" : title);
        l.setVideoUrl(url == null ? "" : url);
        l.setCourseId(courseId == null ? "" : courseId);
        l.setChapterId(chapterId == null ? "" : chapterId);
        l.setVideoSize(videoSize);
        if (offlineAllow != null) l.setOfflineAllow(offlineAllow);
        return l;
    }

    /**
     * Inflates a row without a parent and fills it from cells {title, status, video time,
     * watched}; missing cells default to "", and watched defaults to "0". Status "1" and "3"
     * choose their own text and dot, and "3" also shows the continue label; any other status uses
     * the third style.
     */
    private View wbVideoRow(@NonNull Activity act, @NonNull String[] cells, boolean hideTail,
                            String permText, boolean loggedIn) {
        View v = LayoutInflater.from(act).inflate(R.layout.adapter_learn_video_single, null, false);
        TextView name = v.findViewById(R.id.tv_exercise_name);
        TextView num = v.findViewById(R.id.tv_exercise_num);
        TextView cont = v.findViewById(R.id.tv_continue_learn);
        ImageView dot = v.findViewById(R.id.gray_point);
        View hr = v.findViewById(R.id.bottom_vertical_line);
        String n = cells != null && cells.length >= 1 && cells[0] != null ? cells[0] : "";
        name.setText(n.isEmpty() ? act.getString(R.string.copy_video_chain_untitled_video) : n);
        String st = cells != null && cells.length >= 2 && cells[1] != null ? cells[1].trim() : "";
        String tl = cells != null && cells.length >= 3 && cells[2] != null ? cells[2] : "";
        String watched = cells != null && cells.length >= 4 && cells[3] != null ? cells[3] : "0";
        int dotRes;
        if ("1".equals(st)) {
            num.setText(act.getString(R.string.copy_java_learn_video_single_adapter_001) + minutesOf(tl)
                    + act.getString(R.string.copy_java_learn_video_single_adapter_002));
            cont.setVisibility(View.GONE);
            dotRes = R.drawable.dot_learn_off_v2;
        } else if ("3".equals(st)) {
            num.setText(act.getString(R.string.copy_java_learn_video_single_adapter_003) + watched
                    + act.getString(R.string.copy_java_learn_video_single_adapter_004) + minutesOf(tl)
                    + act.getString(R.string.copy_java_learn_video_single_adapter_002));
            cont.setVisibility(View.VISIBLE);
            dotRes = R.drawable.dot_learn_on_v2;
        } else {
            num.setText(act.getString(R.string.copy_java_learn_video_single_adapter_005) + minutesOf(tl)
                    + act.getString(R.string.copy_java_learn_video_single_adapter_002));
            cont.setVisibility(View.GONE);
            dotRes = R.drawable.dot_learn_ok_v2;
        }
        dot.setBackgroundResource(dotRes);
        if (hr != null) {
            hr.setVisibility(hideTail ? View.GONE : View.VISIBLE);
        }
        TextView permBadge = v.findViewById(R.id.tv_perm_badge_video);
        if (permBadge != null) {
            // A blank permText hides the badge; otherwise loggedIn picks between the gold pill
            // style and the outline style.
            if (permText == null || permText.trim().isEmpty()) {
                permBadge.setVisibility(View.GONE);
            } else {
                permBadge.setText(permText);
                permBadge.setBackgroundResource(loggedIn
                        ? R.drawable.bg_chip_pill_gold
                        : R.drawable.bg_chip_pill_line);
                permBadge.setTextColor(act.getResources().getColor(loggedIn
                        ? R.color.color_gold_deep : R.color.color_text_strong));
                permBadge.setVisibility(View.VISIBLE);
            }
        }
        return v;
    }

    /**
     * Rounds plain seconds to the nearest minute, with a minimum of 1 for any positive value: 29
     * gives 1, 90 gives 2 (1.5 rounds up) and 150 gives 3. Colon-form, non-positive or unparsable
     * input gives 0; an empty string fails to parse, is reported, and also gives 0.
     */
    private static int minutesOf(@Nullable String raw) {
        if (raw == null) return 0;
        String s = raw.trim();
        try {
            if (s.indexOf(':') < 0) {
                double sec = Double.parseDouble(s);
                int total = (int) sec;
                if (total > 0) return Math.max(1, Math.round(total / 60f));
            }
        } catch (Throwable ignore) {
            cn.pribetra.app.uilts.LogUtils.report(ignore);
        }
        return 0;
    }
}
