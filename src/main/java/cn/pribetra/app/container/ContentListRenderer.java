/*
 * Loads a subject's chapter exams and renders them as list rows in the given LinearLayout,
 * reporting loading, content, empty and error states through Host. load issues the request with a
 * 12-second timeout. It receives results on the main thread, drops rows rejected by ZeroQtyRows
 * and keeps the survivors in lastExams. It then renders them at once and also batch-loads unlock
 * state, which re-renders the same list when done. Tapping a row opens the exam. Row actions 1 and
 * 2 pass through RowActions' gate with a runnable that re-renders and then opens or downloads the
 * paper. Request subscriptions are held in a CompositeDisposable that dispose clears.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.ChapterExamBean;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.ItemUnlockGate;
import cn.pribetra.app.uilts.PaperDownloadHelper;
import cn.pribetra.app.uilts.RowActions;
import cn.pribetra.app.uilts.SceneQuotaBadge;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.reactivex.disposables.CompositeDisposable;

public final class ContentListRenderer {

    /**
     * Passed to PaperDownloadHelper as the page identifier when a download is started from a row
     * action.
     */
    public static final String PAGE_CODE = "layer.content.L6";

    /**
     * load and classifyError tolerate a null activity, but renderItems and the result callbacks
     * call host.activity() without a null check.
     */
    public interface Host {
        Activity activity();

        void onState(int state, String message);

        void onOpenExam(String itemCode, String title);
    }

    /**
     * These four values are the only states passed to Host.onState; a message accompanies the
     * empty and error states.
     */
    public static final int STATE_LOADING = 1;

    public static final int STATE_CONTENT = 0;

    public static final int STATE_EMPTY = 2;

    public static final int STATE_ERROR = 3;

    /**
     * Scene keys: SCENE_VIEW is stored on every row and used as the gate key for viewing;
     * SCENE_DOWNLOAD is used for the download action.
     */
    private static final String SCENE_VIEW = "paper_view";
    private static final String SCENE_DOWNLOAD = "paper_download";

    private final Host host;
    private final LinearLayout container;
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Holds the last non-empty filtered result. A later load that comes back empty or fails does
     * not clear it, so refreshUnlockTags still re-renders that earlier list.
     */
    private ArrayList<ChapterExamBean> lastExams = new ArrayList<>();

    public ContentListRenderer(Host host, LinearLayout container) {
        this.host = host;
        this.container = container;
    }

    /**
     * Checked in order: timeouts (including the TimeoutException raised by the 12-second timeout
     * in load), unknown host, connection failure, then DataObserver's own text. A null from that
     * last step becomes the generic plan-error string. Returns "" when no activity is available.
     */
    private String classifyError(Throwable e) {
        Activity activity = host == null ? null : host.activity();
        if (activity == null) return "";
        if (e instanceof SocketTimeoutException
                || e instanceof TimeoutException) {
            return activity.getString(R.string.copy_tree_net_timeout);
        }
        if (e instanceof UnknownHostException) {
            return activity.getString(R.string.copy_tree_net_host);
        }
        if (e instanceof ConnectException) {
            return activity.getString(R.string.copy_tree_net_error);
        }
        String bridged = DataObserver.classifyText(e);
        return bridged == null ? activity.getString(R.string.copy_plan_error) : bridged;
    }

    /**
     * Collects distinct, non-empty exam ids in list order; the LinkedHashSet drops duplicates. If
     * no id qualifies, no batch request is made and no re-render follows. The callback redraws the
     * same list so rows can pick up the loaded unlock state.
     */
    private void loadUnlockTags(final ArrayList<ChapterExamBean> exams) {
        Activity activity = host == null ? null : host.activity();
        if (activity == null || exams == null || exams.isEmpty()) return;
        LinkedHashSet<String> codes = new LinkedHashSet<>();
        for (ChapterExamBean b : exams) {
            if (b == null) continue;
            String ic = b.getExamId();
            if (ic != null && !ic.isEmpty()) codes.add(ic);
        }
        if (codes.isEmpty()) return;
        ItemUnlockGate.loadBatch(activity, "exam", codes, new Runnable() {
            @Override
            public void run() {
                renderItems(exams);
            }
        });
    }

    /**
     * Builds three parallel lists: items, ids and costs. Null beans are skipped in all three, so a
     * row's position indexes the same exam in each.
     */
    private void renderItems(ArrayList<ChapterExamBean> exams) {
        ArrayList<ListRenderer.Item> items = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<Integer> costs = new ArrayList<>();
        // Quota is refreshed on every render, including re-renders after unlock loading and after
        // a gated action.
        SceneQuotaBadge.refreshSceneQuota(host.activity());
        for (ChapterExamBean bean : exams) {
            if (bean == null) continue;
            String name = bean.getTitle() == null ? host.activity().getString(R.string.copy_tree_chapter_exam) : bean.getTitle();
            Integer answered = bean.getAnsweredCount();
            int ansN = answered == null ? 0 : answered;
            // The subtitle depends on whether answeredCount is present and whether done equals 1.
            // With answered=5 and done=1, it shows question count, 5 and right rate. With
            // answered=5 and done=0, it shows question count and 5. With answered null and done=1,
            // it shows question count and rate. With answered null and done=0, it shows the
            // question count only.
            String sub = answered != null && bean.getDone() == 1
                    ? host.activity().getString(R.string.copy_qb_chapter_qty_rate_fmt,
                    bean.getQuestionNum(), ansN, bean.rightRatePercent())
                    : answered != null
                    ? host.activity().getString(R.string.copy_qb_chapter_qty_fmt, bean.getQuestionNum(), ansN)
                    : bean.getDone() == 1
                    ? host.activity().getString(R.string.copy_content_desc_rate, bean.getQuestionNum(), bean.rightRatePercent())
                    : host.activity().getString(R.string.copy_content_desc_num, bean.getQuestionNum());
            ListRenderer.Item item = new ListRenderer.Item(0, name, sub, "", false);
            Integer beanCost = bean.getCoinCost();
            // The row is free when isFree is true or coinCost is null. For example, isFree=null
            // with cost 20 gives 20, while isFree=true with cost 20 gives 0.
            int coinCost = (bean.getIsFree() != null && bean.getIsFree())
                    || beanCost == null ? 0 : beanCost;
            item.actions = 3;
            item.scene = SCENE_VIEW;
            item.sceneName = "查看试卷";
            item.cost = coinCost;
            item.unlockType = "exam";
            item.unlockId = bean.getExamId();
            items.add(item);
            ids.add(bean.getExamId());
            costs.add(coinCost);
        }
        // Existing rows are removed first, so each re-render replaces the list rather than
        // appending to it.
        container.removeAllViews();
        ListRenderer.render(host.activity(), container, items,
                new ListRenderer.OnItemClick() {
                    @Override
                    public void onItem(ListRenderer.Item item, int position) {
                        host.onOpenExam(ids.get(position), item.title);
                    }
                }, null, null, new ListRenderer.OnItemAction() {
                    @Override
                    public void onAction(final ListRenderer.Item item, final int position, int action) {
                        // Guards the parallel-list lookup; out-of-range positions are ignored.
                        if (position < 0 || position >= ids.size()) return;
                        final String examId = ids.get(position);
                        final String caption = item.title;
                        final int cost = position < costs.size() ? costs.get(position) : 0;
                        Activity act;
                        String sku;
                        String scene;
                        String docRef;
                        Runnable proceedAfterGate;
                        // Action 2 is download and action 1 is view; any other action value
                        // returns without calling the gate.
                        if (action == 2) {
                            act = host.activity();
                            sku = SCENE_DOWNLOAD;
                            scene = host.activity().getString(R.string.paper_title_download);
                            docRef = host.activity().getString(R.string.perm930_act_download);
                            // The runnable first redraws the rows, then reads user_id at the time
                            // it runs and opens the download-mode dialog for this exam.
                            proceedAfterGate = new Runnable() {
                                @Override
                                public void run() {
                                    renderItems(exams);
                                    String userId = AppPreferences.getInstance().getStringOrDefault(
                                            "user_id", "");
                                    PaperDownloadHelper.showModeDialog(host.activity(), userId, examId, caption,
                                            PaperDownloadHelper.createResultCallback(host.activity()),
                                            "app_longpress",
                                            PAGE_CODE);
                                }
                            };
                        } else if (action == 1) {
                            act = host.activity();
                            sku = SCENE_VIEW;
                            scene = "查看试卷";
                            docRef = host.activity().getString(R.string.perm930_act_view);
                            proceedAfterGate = new Runnable() {
                                @Override
                                public void run() {
                                    renderItems(exams);
                                    host.onOpenExam(examId, caption);
                                }
                            };
                        } else {
                            return;
                        }
                        // The gate receives the row's coin cost plus the "exam" type and exam id,
                        // together with the runnable for the chosen action.
                        RowActions.openRowWithGate(act, sku, scene, cost, docRef,
                                "exam", examId, proceedAfterGate);
                    }
                });
        // Reported after every render, so the unlock-load re-render also re-asserts the content
        // state.
        host.onState(STATE_CONTENT, null);
    }

    /**
     * clear() disposes the tracked subscriptions but leaves the composite usable, so load can
     * still be called afterwards.
     */
    public void dispose() {
        disposables.clear();
    }

    /**
     * Needs a non-null activity and container. A null or empty subjectId reports the empty state
     * with a prompt instead of making a request.
     */
    public void load(String subjectId) {
        Context c = host == null ? null : host.activity();
        if (c == null || container == null) return;
        if (subjectId == null || subjectId.isEmpty()) {
            host.onState(STATE_EMPTY, c.getString(R.string.copy_content_need_chapter));
            return;
        }
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // Guards against a null stored value so the request always receives a string.
        if (userId == null) userId = "";
        host.onState(STATE_LOADING, null);
        ApiClients.getIpService().getChapterExams(subjectId, userId)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<ChapterExamBean>>() {
                    @Override
                    public void onSuccess(ArrayList<ChapterExamBean> result) {
                        if (result == null || result.isEmpty()) {
                            host.onState(STATE_EMPTY, host.activity().getString(R.string.copy_content_empty));
                            return;
                        }
                        // Rows rejected by ZeroQtyRows are dropped. If every row is dropped, the
                        // result is treated as empty, just like a null or empty response.
                        ArrayList<ChapterExamBean> safe = new ArrayList<>();
                        for (ChapterExamBean b : result) {
                            if (ZeroQtyRows.keepPaper(b)) safe.add(b);
                        }
                        if (safe.isEmpty()) {
                            host.onState(STATE_EMPTY, host.activity().getString(R.string.copy_content_empty));
                            return;
                        }
                        lastExams = safe;
                        // Rendering happens immediately, without waiting for the unlock batch; the
                        // batch callback redraws once unlock state arrives.
                        loadUnlockTags(safe);
                        renderItems(safe);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The base handler runs only for a non-null error, but the error state is
                        // reported either way.
                        if (e != null) {
                            super.onError(e);
                        }
                        host.onState(STATE_ERROR, classifyError(e));
                    }

                    @Override
                    public void onNetError(int errCode, String msg) {
                        // Server-side failures report the message supplied by DataObserver as is,
                        // without going through classifyError.
                        host.onState(STATE_ERROR, msg);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering each subscription lets dispose cancel an in-flight request.
                        disposables.add(d);
                    }
                });
    }

    /**
     * Re-runs unlock loading on the last kept list, which redraws it after the batch completes;
     * does nothing before the first non-empty result.
     */
    public void refreshUnlockTags() {
        if (lastExams != null && !lastExams.isEmpty()) loadUnlockTags(lastExams);
    }
}
