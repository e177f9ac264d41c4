/*
 * Loads the chapter list for one course and category, renders it as a card of clickable rows
 * inside the given container, and reports progress to the host through onState codes. load
 * resolves ids through VideoChainSource and picks a request keyed by subject code or by user id.
 * On success it rebuilds the container and wires each row to host.onOpenVideoChapter; failures
 * become STATE_ERROR with a message. Subscriptions are tracked in a CompositeDisposable that
 * dispose clears, and each new load first disposes the previous in-flight request.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.learn.LearnVideoMany;
import cn.pribetra.app.entity.learn.VideoChapterBean;
import cn.pribetra.app.entity.learn.VideoChildBean;
import cn.pribetra.app.uilts.AppPreferences;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.CompositeDisposable;

/** VideoChapterRenderer — 章节列表渲染器。 */
public final class VideoChapterRenderer {

    /**
     * Codes passed to VideoChainHost.onState; STATE_CONTENT is sent only on the success path,
     * after the card is attached.
     */
    public static final int STATE_LOADING = 1;
    public static final int STATE_CONTENT = 0;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_ERROR = 3;

    private final VideoChainHost host;
    private final LinearLayout container;
    /**
     * Holds every request subscription so they can be cancelled together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Last in-flight request; disposing it at the start of load keeps a slower earlier response
     * from replacing the newer list.
     */
    private Disposable pending;

    public void dispose() {
        // clear rather than dispose keeps the composite usable, so the renderer can load again
        // after this call.
        disposables.clear();
    }

    public VideoChapterRenderer(VideoChainHost host, LinearLayout container) {
        this.host = host;
        this.container = container;
    }

    public void load(String courseId, String categoryId) {
        // The previous request is cancelled even when this call then returns early, so a missing
        // activity or container still leaves nothing pending.
        if (pending != null) {
            pending.dispose();
        }
        final Context ctx = host == null ? null : host.activity();
        if (ctx == null || container == null) {
            return;
        }
        final String cid = VideoChainSource.resolveCourseId(courseId);
        final String catId = categoryId == null ? "" : categoryId.trim();
        Log.i("VideoChain", "chapter load courseId=" + cid + " categoryId=" + catId);

        // 本地有科目 + 调用方已给 categoryId 时，按科目取章节，不要求登录。
        final String subjCode = VideoChainSource.resolveCourseTypeId("");
        // When true, the course id and user id checks below are skipped; otherwise both cid and
        // catId must be non-empty and a user id must be stored before any request goes out.
        final boolean subjFallback = !subjCode.isEmpty() && !catId.isEmpty();
        if (subjFallback) {
            Log.i("VideoChain", "chapter: 按科目取 subj=" + subjCode + " categoryId=" + catId);
        } else if (cid.isEmpty() || catId.isEmpty()) {
            host.onState(STATE_EMPTY, ctx.getString(R.string.copy_video_chain_need_category));
            return;
        } else if (userId().isEmpty()) {
            // 未登录：不发请求，直接给空态。
            Log.i("VideoChain", "chapter: 未登录 → 诚实空态（不再发请求）");
            host.onState(STATE_EMPTY, ctx.getString(R.string.view_chain_login_first));
            return;
        }

        // Loading is reported only after every early return, once a request is certain to be
        // issued.
        host.onState(STATE_LOADING, null);
        Observable<Data<LearnVideoMany>> obs = subjFallback
                ? ApiClients.getIpService().queryVideoManyByCourseType(subjCode, catId)
                : ApiClients.getIpService().queryVideoMany(userId(), catId, cid);
        // The 12-second timeout turns a stalled request into onError, so the host does not stay in
        // the loading state.
        obs.timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<LearnVideoMany>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored at subscribe time so the next load can cancel this request before
                        // it completes.
                        pending = d;
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(LearnVideoMany bean) {
                        // The activity is read again because it may be gone when the response
                        // arrives; the result is then dropped without any state change.
                        Activity act = host.activity();
                        if (act == null) {
                            return;
                        }
                        // 章节 id / 名称 / bean 与行下标对齐，供 onClick 分发到
                        // {@link VideoChainHost#onOpenVideoChapter}。
                        final List<ListRenderer.Item> items = new ArrayList<>();
                        final List<String> chapterIds = new ArrayList<>();
                        final List<String> chapterNames = new ArrayList<>();
                        final List<VideoChapterBean> chapterBeans = new ArrayList<>();
                        List<VideoChapterBean> list = bean == null
                                ? null : bean.getLstVideoChapter();
                        // -1 separates a null list from an empty one in the log line.
                        final int rawChapters = list == null ? -1 : list.size();
                        if (list != null) {
                            for (VideoChapterBean ch : list) {
                                // Null chapters are skipped before any add, so all four lists grow
                                // together and share indices, which the click handler relies on.
                                if (ch == null) {
                                    continue;
                                }
                                // A missing or empty title becomes the localized untitled text,
                                // and that same text is stored in chapterNames and handed on when
                                // the row is clicked.
                                final String title = (ch.getTitle() == null || ch.getTitle().isEmpty())
                                        ? act.getString(R.string.copy_video_chain_untitled_chapter)
                                        : ch.getTitle();
                                int secCount = ch.getUserVideos() == null ? 0 : ch.getUserVideos().size();
                                String sub = secCount > 0
                                        ? act.getString(R.string.copy_video_chain_section_count, secCount)
                                        : act.getString(R.string.copy_video_chain_chapter_no_video);
                                items.add(new ListRenderer.Item(3,
                                        title, sub, "", false, 0));
                                chapterIds.add(ch.getId() == null ? "" : ch.getId());
                                chapterNames.add(title);
                                chapterBeans.add(ch);
                            }
                        }
                        Log.i("VideoChain", "chapter success categoryId=" + catId
                                + " raw=" + rawChapters + " kept=" + items.size());
                        // Empty covers a null bean, a null list, or a list holding only nulls; the
                        // container keeps its old views in that case.
                        if (items.isEmpty()) {
                            host.onState(STATE_EMPTY, act.getString(R.string.copy_video_chain_no_chapter));
                            return;
                        }
                        // Old rows are removed only once there is content, and the whole list is
                        // rebuilt inside one card.
                        container.removeAllViews();
                        ViewGroup card = ChainRowViews.card(act);
                        for (int i = 0; i < chapterBeans.size(); i++) {
                            final View row = wbChapterRow(act, chapterBeans.get(i));
                            row.setClickable(true);
                            final int idx = i;
                            row.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (idx < 0 || idx >= chapterIds.size()) {
                                        return;
                                    }
                                    host.onOpenVideoChapter(
                                            catId,
                                            chapterIds.get(idx),
                                            chapterNames.get(idx));
                                }
                            });
                            card.addView(row);
                            // Separators go only between rows: three chapters give three rows and
                            // two hairlines.
                            if (i < chapterBeans.size() - 1) {
                                card.addView(ChainRowViews.hairline(act));
                            }
                        }
                        container.addView(card);
                        host.onState(STATE_CONTENT, null);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The superclass handler runs only for a non-null error; a null one still
                        // reaches the state update below.
                        if (e != null) {
                            super.onError(e);
                        }
                        Context c = host.activity();
                        // With an activity, the classified text is used, and a null result falls
                        // back to copy_plan_error; with no activity the message is an empty
                        // string.
                        String text = DataObserver.classifyText(e);
                        if (c == null) {
                            text = "";
                        } else if (text == null) {
                            text = c.getString(R.string.copy_plan_error);
                        }
                        host.onState(STATE_ERROR, text);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        Log.i("VideoChain", "chapter netError code=" + code);
                        // The server message is passed to the host as-is; only the code is logged.
                        host.onState(STATE_ERROR, msg);
                    }
                });
    }

    /**
     * 章节行：标题 + 时长计数 + 右侧状态图标。
     */
    private View wbChapterRow(Activity act, VideoChapterBean bean) {
        // A fresh row is inflated per chapter with no parent; the caller attaches it to the card.
        LayoutInflater inflater = LayoutInflater.from(act);
        View row = inflater.inflate(R.layout.adapter_many_learn, null, false);
        TextView tvTitle = row.findViewById(R.id.tv_exercise_name);
        TextView tvCount = row.findViewById(R.id.tv_exercise_num);
        ImageView dot = row.findViewById(R.id.img_item_state);
        ImageView img = row.findViewById(R.id.img_learn_state);
        View vline = row.findViewById(R.id.vertical_line);

        String title = bean == null || bean.getTitle() == null ? "" : bean.getTitle();
        tvTitle.setText(title.isEmpty() ? act.getString(R.string.copy_video_chain_untitled_chapter) : title);

        // status==1 → 未开始；==3 → 学习中（已看 / 总分钟）；其余按已完成。
        int totalSec = 0;
        // Sums each video's time string, treated as seconds; null videos, null times and
        // unparsable values are skipped, so one bad entry does not blank the total.
        if (bean != null && bean.getUserVideos() != null) {
            for (VideoChildBean video : bean.getUserVideos()) {
                if (video == null || video.getVideoTime() == null) {
                    continue;
                }
                try {
                    totalSec += Integer.parseInt(video.getVideoTime().trim());
                } catch (Throwable ignore) { }
            }
        }
        // Rounds to minutes with a floor of 1 for any positive total: 20 s gives 1, 90 s gives
        // round(1.5)=2, and 0 gives 0, which leaves meta empty.
        final int totalMin = totalSec <= 0 ? 0 : Math.max(1, Math.round(totalSec / 60.0f));
        final String st = bean == null || bean.getStatus() == null ? "" : bean.getStatus().trim();
        String meta = "";
        if ("1".equals(st)) {
            if (totalMin > 0) {
                meta = act.getString(R.string.view_chain_video_untouched_fmt, totalMin);
            }
        } else if ("3".equals(st)) {
            if (totalMin > 0) {
                // The watched value is shown unscaled beside the total minutes; a negative value
                // is clamped to 0.
                int watched = bean == null ? 0 : bean.getWatchVideoTime();
                if (watched < 0) {
                    watched = 0;
                }
                meta = act.getString(R.string.view_chain_video_learning_fmt, watched, totalMin);
            }
        } else if (totalMin > 0) {
            meta = act.getString(R.string.view_chain_video_done_fmt, totalMin);
        }
        tvCount.setText(meta);
        // Hidden rather than left blank whenever no format applied, which includes every status
        // when the total minutes are zero.
        tvCount.setVisibility(meta.isEmpty() ? View.GONE : View.VISIBLE);

        // 右侧：灰点 + 开启图标。
        try {
            // Wrapped in a catch-all, so a failure setting the dot does not stop the row from
            // being returned.
            dot.setBackgroundResource(R.drawable.dot_learn_off_v2);
        } catch (Throwable ignore) { }
        img.setBackgroundResource(R.drawable.ic_learn_open);
        // 单层级，竖线隐藏。
        vline.setVisibility(View.GONE);
        return row;
    }

    /** sp 中的用户 id；未登录为空串。 */
    private static String userId() {
        // Null is normalized to the empty string, so the isEmpty check in load cannot throw; empty
        // means no user id is stored.
        String s = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        return s == null ? "" : s;
    }
}
