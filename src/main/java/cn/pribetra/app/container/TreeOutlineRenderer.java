package cn.pribetra.app.container;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.ChapterTreeBean;
import cn.pribetra.app.uilts.AppPreferences;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.CompositeDisposable;

/**
 * 题库目录大纲：按 courseTypeId 取章节树（分组头 + 章节行「N 题 · 正确率」），画进 container；
 * 点章节回调 {@link Host#onOpenChapter}，并汇总题量、章节数与平均正确率交给 {@link Host#onStats}。
 * 状态码同 {@link ContentListRenderer}：0 内容，1 加载中，2 空，3 出错。
 */
public final class TreeOutlineRenderer {

    public interface Host {
        Activity activity();

        void onOpenChapter(String chapterId, String chapterTitle);

        void onState(int state, String message);

        void onStats(int totalQuestions, int chapterCount, int avgRate);
    }

    private final Host host;
    private final LinearLayout container;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public TreeOutlineRenderer(Host host, LinearLayout container) {
        this.host = host;
        this.container = container;
    }

    public void load(String courseTypeId) {
        final Activity a = host == null ? null : host.activity();
        if (a == null || container == null) return;
        if (courseTypeId == null || courseTypeId.isEmpty()) {
            host.onState(ContentListRenderer.STATE_EMPTY, a.getString(R.string.copy_tree_pick_course));
            return;
        }
        disposables.clear();
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        host.onState(ContentListRenderer.STATE_LOADING, null);
        ApiClients.getIpService().getChapterTree(userId == null ? "" : userId, courseTypeId)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<ChapterTreeBean>>() {
                    @Override public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override public void onSuccess(ArrayList<ChapterTreeBean> groups) {
                        render(groups);
                    }

                    @Override public void onError(Throwable e) {
                        if (e != null) super.onError(e);
                        host.onState(ContentListRenderer.STATE_ERROR, a.getString(R.string.copy_tree_net_error));
                    }

                    @Override public void onNetError(int code, String msg) {
                        host.onState(ContentListRenderer.STATE_ERROR, msg);
                    }
                });
    }

    private void render(ArrayList<ChapterTreeBean> groups) {
        Activity a = host.activity();
        if (a == null) return;
        container.removeAllViews();
        int questions = 0;
        int chapters = 0;
        double rateSum = 0;
        LinearLayout card = ChainRowViews.card(a);
        if (groups != null) {
            for (ChapterTreeBean g : groups) {
                if (g == null || g.getChapters() == null || g.getChapters().isEmpty()) continue;
                if (g.getName() != null && !g.getName().isEmpty()) {
                    card.addView(ChainRowViews.noteRow(a, g.getName(), true, null));
                }
                for (final ChapterTreeBean.Chapter c : g.getChapters()) {
                    if (c == null) continue;
                    chapters++;
                    questions += c.getQuestionCount();
                    rateSum += c.getRightRate();
                    final String title = c.getTitle() == null ? "" : c.getTitle();
                    String sub = a.getString(R.string.copy_content_desc_rate, c.getQuestionCount(), Math.round(c.getRightRate()));
                    card.addView(ChainRowViews.chapterRow(a, title, sub, false, new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            host.onOpenChapter(c.getId(), title);
                        }
                    }));
                }
            }
        }
        if (chapters == 0) {
            host.onStats(0, 0, 0);
            host.onState(ContentListRenderer.STATE_EMPTY, a.getString(R.string.copy_content_empty));
            return;
        }
        container.addView(card);
        host.onStats(questions, chapters, (int) Math.round(rateSum / chapters));
        host.onState(ContentListRenderer.STATE_CONTENT, null);
    }

    public void dispose() {
        disposables.clear();
    }
}
