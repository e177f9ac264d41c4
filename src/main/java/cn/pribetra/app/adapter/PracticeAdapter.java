/*
 * Builds one ViewPager page per question, showing the stem, any media, the options and, when the
 * page is allowed to show its result, the recorded answer, the correct answer, the analysis and a
 * related-content block loaded over the network. An option click goes from ExamItemAdapter to
 * onOptionAnswered, which joins the chosen labels and ids, judges correctness, stores a record in
 * answerRecords and notifies the listener. Whether a page shows its result depends on the shared
 * answered array, currentPosition and the reviewMode, frozen and showResult flags. Because
 * getItemPosition returns POSITION_NONE, each notifyDataSetChanged rebuilds every page, so flag
 * changes take effect. The listener must be set before any answer is recorded, because clicks are
 * dropped while it is null.
 */
package cn.pribetra.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.ExamImgAdapter;
import cn.pribetra.app.adapter.learn.ExamItemAdapter;
import cn.pribetra.app.entity.learn.ContentRelItem;
import cn.pribetra.app.entity.learn.ContentRelResult;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.layer.LayerPageActivity;
import cn.pribetra.app.system.activity.perm.Perm930Gate;
import cn.pribetra.app.uilts.ViewUtils;
import cn.pribetra.app.uilts.ExamTextHelper;
import cn.pribetra.app.uilts.TextCompareUtils;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.SpanUtils;
import cn.pribetra.app.uilts.AppUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.layer.PendingPage;

/** 题目分页适配器：逐题展示题干、选项、解析与内容关联。 */
public class PracticeAdapter extends PagerAdapter {

    /**
     * 题目作答回调。
     *
     * @param questionIndex 题目在列表中的下标
     * @param question      题目
     * @param answerLabels  用户选中的选项标签（例如 {@code "A"、"AC"}）
     * @param answerIds     用户选中的选项 id（逗号分隔，单选时为单个 id）
     * @param isCorrect     是否正确（与标准答案比对）
     */
    public interface OnQuestionAnswered {
        /**
         * Called from onOptionAnswered only after its early-return checks pass. In batch mode it
         * fires without the answer being stored in answerRecords or answered, so receivers cannot
         * rely on the adapter's own state matching what they were told.
         */
        void onAnswered(int questionIndex,
                        ExamJsonBean question,
                        String answerLabels,
                        String answerIds,
                        boolean isCorrect);
    }

    /**
     * Context for inflating pages, building rows and reading resources and colours; dpToPx also
     * reads display density from it.
     */
    private Activity activity;
    /**
     * Not copied: the constructor clears selection and fill state directly on these question
     * objects. The answered array and answerRecords are sized once from this list in the
     * constructor.
     */
    private List<ExamJsonBean> exams;
    //每道题目是否已作答（控制结果与解析的展示）
    private boolean[] answered;
    private boolean dirty = false;
    /**
     * Indices that setAllMarked(true) switched from unanswered to answered, so that
     * setAllMarked(false) can undo only those and leave questions the user really answered marked.
     */
    private final ArrayList<Integer> lockedPositions = new ArrayList<>();
    /**
     * Number of questions sharing each non-empty group id, counted in the constructor;
     * instantiateItem uses it as the group total and only shows group material when the total is
     * above 1.
     */
    private Map<String, Integer> groupCounts = new HashMap<>();
    /**
     * One slot per question, null until that question is answered, then a map with answer_label,
     * answer_id and correct_answer. The same list is handed to every ExamItemAdapter, so those
     * adapters see updates without being rebuilt.
     */
    private ArrayList<HashMap<String, String>> answerRecords = new ArrayList<>();
    /**
     * Only the page at this index can show its result, answer and analysis; setCurrentPosition
     * updates it.
     */
    private int currentPosition = 0;
    /**
     * When on, the current page shows its result even if unanswered, including while frozen.
     */
    private boolean reviewMode = false;
    /**
     * When on, onOptionAnswered judges and reports answers but neither marks them nor refreshes
     * pages.
     */
    private boolean batchMode = false;
    /** 冻结：作答只记录结果，不刷新界面；仅在复习模式下展示当前题结果 */
    private boolean frozen = false;
    /** 是否在解析区域追加“试用锁定提示” */
    private boolean showTryLock = false;
    /** 实时展示结果：当前题始终展示结果，且作答不再处理 */
    private boolean showResult = false;
    /**
     * Used only to post the refresh in setCurrentPosition to the main thread, so the refresh runs
     * after that method has returned.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * While null, onOptionAnswered returns before marking or recording anything.
     */
    private OnQuestionAnswered answerListener;

    /** 异步加载题目的内容关联区（知识点/口诀/视频等） */
    private void loadContentRels(final String questionId, final View view) {
        // The pending id is stored before the null check, so even a null or empty id overwrites
        // it.
        PendingPage.setPending(questionId);
        // PendingPage has already been updated above, so a call with a missing id or view still
        // replaces the pending value before returning.
        if (questionId == null || questionId.isEmpty() || view == null) return;
        final LinearLayout relLayout = (LinearLayout) view.findViewById(R.id.ll_rel);
        if (relLayout == null) return;
        // Clearing first lets retries from showRelError rebuild the block instead of stacking a
        // second header and loading row.
        relLayout.removeAllViews();
        // 区标题
        TextView t = new TextView(activity);
        t.setText(t.getContext().getString(R.string.copy_java_practice_adapter_001));
        t.setTextSize(13);
        t.setTextColor(ContextCompat.getColor(activity, R.color.text_main_v2));
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        relLayout.addView(t);
        // 加载中
        TextView loading = new TextView(activity);
        loading.setText(loading.getContext().getString(R.string.copy_java_practice_adapter_002));
        loading.setTextSize(11);
        loading.setTextColor(ContextCompat.getColor(activity, R.color.text_muted_v2));
        relLayout.addView(loading);
        // An empty course code is sent when the user has not chosen a course.
        String courseCode = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        // The request times out after 12 seconds and its callbacks are moved to the main thread by
        // ioToMain, which the view changes below require.
        ApiClients.getIpService().getContentRels("question", questionId, courseCode)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ContentRelResult>() {
                    // The Disposable is not kept, so the request keeps running after the page is
                    // rebuilt; the parent check in onSuccess is the only guard before touching
                    // views.
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(ContentRelResult result) {
                        if (relLayout.getParent() == null) return; // 视图已被移除
                        // Removes the header and loading row added before the request, then adds a
                        // new header.
                        relLayout.removeAllViews();
                        TextView hd = new TextView(activity);
                        hd.setText(hd.getContext().getString(R.string.copy_java_practice_adapter_003));
                        hd.setTextSize(13);
                        hd.setTextColor(ContextCompat.getColor(activity, R.color.text_main_v2));
                        hd.setTypeface(null, android.graphics.Typeface.BOLD);
                        relLayout.addView(hd);
                        // Items from all groups are merged in the map's iteration order, so which
                        // items make the cut below depends on that order.
                        java.util.List<ContentRelItem> flat = new java.util.ArrayList<>();
                        if (result != null && result.getGroups() != null) {
                            for (java.util.List<ContentRelItem> arr : result.getGroups().values()) {
                                if (arr != null) flat.addAll(arr);
                            }
                        }
                        if (flat.isEmpty()) {
                            TextView empty = new TextView(activity);
                            empty.setText(empty.getContext().getString(R.string.copy_java_practice_adapter_004));
                            empty.setTextSize(11);
                            empty.setTextColor(ContextCompat.getColor(activity, R.color.text_muted_v2));
                            relLayout.addView(empty);
                            return;
                        }
                        // At most four rows are shown; for example, groups holding 3 and 3 items
                        // give six merged items and only the first four get rows.
                        int max = Math.min(flat.size(), 4);
                        for (int i = 0; i < max; i++) {
                            final ContentRelItem item = flat.get(i);
                            // Maps known type codes to display labels; any other or null type
                            // falls back to the generic label.
                            String typeLabel = "exam".equals(item.getType()) ? "试卷"
                                    : "video".equals(item.getType()) ? "视频"
                                    : "knowledge".equals(item.getType()) ? "知识点"
                                    : "koujue".equals(item.getType()) ? "口诀"
                                    : "question".equals(item.getType()) ? "同类题" : "内容";
                            // The cost suffix appears only for a positive cost; a cost of 5 gives
                            // " · 5学币", and 0 gives nothing.
                            String coinHint = item.getCoinCost() > 0 ? " · " + item.getCoinCost() + "学币" : "";
                            TextView row = new TextView(activity);
                            // A null or empty title is shown as "--" so the row still has
                            // clickable text.
                            row.setText((item.getTitle() == null || item.getTitle().isEmpty() ? "--" : item.getTitle())
                                    + "  " + typeLabel + coinHint);
                            row.setTextSize(12);
                            row.setTextColor(ContextCompat.getColor(activity, R.color.color_brand_deep));
                            row.setPadding(dpToPx(4), dpToPx(10), dpToPx(4), dpToPx(10));
                            // Each row captures its own item, so the click opens that item's page.
                            row.setOnClickListener(v -> openRelatedItem(item));
                            relLayout.addView(row);
                        }
                    }
                    @Override public void onError(Throwable e) {
                        // Calls the base error handling only for a non-null throwable, then shows
                        // the classified message with a retry.
                        if (e != null) super.onError(e);
                        showRelError(relLayout, view, questionId, DataObserver.classifyText(e));
                    }
                    @Override public void onFinal() {}

                    @Override
                    public void onNetError(int code, String message) {
                        // Shows the server-side message; showRelError swaps a blank message for
                        // the generic error string.
                        showRelError(relLayout, view, questionId, message);
                    }
                });
    }

    /** 点击内容关联项：按类型选择场景码打开内容页 */
    private void openRelatedItem(ContentRelItem item) {
        // Questions open with scene L12; every other type, including unknown ones, opens with L11.
        String scene = "question".equals(item.getType()) ? "layer_page.content.L12" : "layer_page.content.L11";
        // The id passed is read from the clicked item.
        LayerPageActivity.start(activity, scene, null, null, item.getId());
    }

    /** 加载失败兜底：展示失败原因，点击重试 */
    private void showRelError(final LinearLayout relLayout, final View view,
                              final String questionId, final String reason) {
        try {
            // Skips the update when the layout has already been detached from its parent.
            if (relLayout.getParent() == null) return;
            relLayout.removeAllViews();
            TextView err = new TextView(activity);
            // The reason is trimmed before display; a null or blank reason shows the generic plan
            // error string instead.
            err.setText((reason == null || reason.trim().isEmpty()) ? AppUtils.getStringById(R.string.copy_plan_error) : reason.trim());
            err.setTextSize(11);
            err.setTextColor(ContextCompat.getColor(activity, R.color.text_muted_v2));
            err.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry reruns the whole load, which resets the pending page id, clears the
                    // layout and shows the loading row again.
                    loadContentRels(questionId, view);
                }
            });
            relLayout.addView(err);
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
    }

    /**
     * 在解析区下方显示试用提示文案与解锁入口。
     */
    private void addTryLockHint(View analyzeContainer) {
        try {
            // 避免重复添加（滑动复用 or 重新刷新）
            View existing = analyzeContainer.findViewWithTag("try_lock_rows");
            if (existing != null) return;

            final Context ctx = analyzeContainer.getContext();
            if (ctx == null) return;

            // Rows can only be added to a ViewGroup; any other container is left unchanged.
            if (!(analyzeContainer instanceof ViewGroup)) return;

            // If the context is not an Activity, act stays null and the upgrade row is shown but
            // does nothing when tapped.
            final Activity act = (ctx instanceof Activity) ? (Activity) ctx : null;

            TextView tvLockHint = new TextView(ctx);
            tvLockHint.setText(R.string.copy_try_lock_line);
            tvLockHint.setTextSize(11.5f);
            tvLockHint.setTextColor(ctx.getResources().getColor(R.color.color_text_aux));
            tvLockHint.setGravity(Gravity.CENTER);
            // Padding is 16dp converted by truncation; at density 2.0 that gives 32px on every
            // side.
            int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
            tvLockHint.setPadding(pad, pad, pad, pad);
            tvLockHint.setTag("try_lock_rows");

            ((ViewGroup) analyzeContainer).addView(tvLockHint);

            TextView tvUpgrade = new TextView(ctx);
            tvUpgrade.setText(R.string.copy_try_upgrade);
            tvUpgrade.setTextSize(11.5f);
            tvUpgrade.setTextColor(ctx.getResources().getColor(R.color.color_text_sub));
            tvUpgrade.setGravity(Gravity.CENTER);
            tvUpgrade.setPadding(pad, pad, pad, pad);
            tvUpgrade.setClickable(true);
            tvUpgrade.setOnClickListener(v -> {
                try {
                    if (act != null) {
                        // Opening the member centre is wrapped so that an exception from the gate
                        // is logged and does not crash the click.
                        Perm930Gate.openMemberCenter(act);
                    }
                } catch (Throwable e) {
                    LogUtils.logIgnored(e);
                }
            });
            ((ViewGroup) analyzeContainer).addView(tvUpgrade);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * 将字符串选项列表（"id|内容"）解析为 ExamJsonBean.LstQuestionAnswerBean 列表，
     * 供 ExamItemAdapter 渲染单个选项。
     *
     * @param options 原始选项列表，每项格式为 "id|内容"
     * @return 解析后的选项列表
     */
    private List<ExamJsonBean.LstQuestionAnswerBean> parseOptions(List<String> options) {
        List<ExamJsonBean.LstQuestionAnswerBean> result = new ArrayList<>();
        // A null list gives an empty list, so ExamItemAdapter gets no options rather than null.
        if (options == null) return result;
        for (String raw : options) {
            if (raw == null || raw.isEmpty()) continue;
            // 按第一个 '|' 分割 id 和内容
            String id = raw;
            String content = "";
            int sep = raw.indexOf('|');
            // Only a separator after the first character splits the entry: "A|text" gives id A and
            // content "text", "A|b|c" gives id A and content "b|c", while "|text" or "A" keeps the
            // whole string as id with empty content.
            if (sep > 0) {
                id = raw.substring(0, sep);
                content = raw.substring(sep + 1);
            }
            ExamJsonBean.LstQuestionAnswerBean bean = new ExamJsonBean.LstQuestionAnswerBean();
            bean.setId(id);
            // Because label equals id, the joined answer labels for these questions are built from
            // option ids.
            bean.setLabel(id);        // 用 id 作为选项标签
            bean.setContent(content);
            bean.setSort(0);
            result.add(bean);
        }
        return result;
    }

    private String normalizeVariantText(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        // Collapses doubled variant wording; the "变形变形" rule runs first, so "预测变形变形" becomes
        // "预测变形" and then "预测".
        return raw
                .replace("变形变形", "变形")
                .replace("预测变形", "预测")
                .replace("易错变形", "易错")
                .replace("逆向变形", "逆向")
                .replace("延伸变形", "延伸");
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel; 10dp at density 2.75 is 27.5,
        // which becomes 28.
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private boolean isAnswerCorrect(String labels, String rightLabel) {
        // Used for every question type except fill-in (type "3"), which is compared as a full
        // string in onOptionAnswered instead.
        return TextCompareUtils.sameLetters(labels, rightLabel);
    }

    /** 是否为当前位置 */
    private boolean isCurrent(int position) { return position == currentPosition; }

    /** 切换当前位置，需要展示结果时刷新页面 */
    public void setCurrentPosition(int position) {
        int prev = currentPosition;
        currentPosition = position;
        // Positions outside the answered array count as unanswered instead of throwing.
        boolean answeredHere = answered != null && position >= 0 && position < answered.length && answered[position];
        if (answeredHere) {
            dirty = true;
        }
        // Review and live-result modes always need the newly current page rebuilt; otherwise a
        // rebuild is needed only when the new page is answered and the adapter is not frozen.
        boolean needsRefresh = reviewMode || showResult || (!frozen && answeredHere);
        // No refresh when the position is unchanged. Moving from page 2 to an answered page 3
        // while not frozen rebuilds all pages, which shows page 3's result and hides page 2's.
        if (prev != position && needsRefresh) {
            // The posted refresh is wrapped in try/catch so a failure inside notifyDataSetChanged
            // is logged instead of crashing the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        PracticeAdapter.this.notifyDataSetChanged();
                    } catch (Throwable t) {
                        LogUtils.logIgnored(t);
                    }
                }
            });
        }
    }

    public PracticeAdapter(Activity ctx, List<ExamJsonBean> exams) {
        this.activity = ctx;
        this.exams = exams;
        // 重置所有选项的选中状态与填空答案
        try {
            // Selection flags and fill answers live on the shared question objects, so they are
            // cleared here so that a new adapter starts with no options chosen.
            if (exams != null) {
                for (ExamJsonBean q : exams) {
                    if (q == null || q.getLstQuestionAnswer() == null) continue;
                    for (ExamJsonBean.LstQuestionAnswerBean opt : q.getLstQuestionAnswer()) {
                        if (opt == null) continue;
                        opt.setmSelected(false);
                        opt.setFillAnswer("");
                    }
                }
            }
        } catch (Throwable t) { LogUtils.logIgnored(t); }
        // An empty list or null gives a zero-length array, so isAnswered returns false for every
        // position.
        answered = new boolean[(exams == null ? 0 : exams.size())];
        // Filling one null per question lets onOptionAnswered store records with set(position)
        // without resizing the list.
        if (exams != null) { for (int i = 0; i < exams.size(); i++) { answerRecords.add(null); } }
        if (exams != null) {
            for (ExamJsonBean e : exams) {
                if (e.getGroupId() != null && !e.getGroupId().isEmpty()) {
                    Integer c = groupCounts.get(e.getGroupId());
                    // Counts only non-empty group ids; for example, three questions with group
                    // "g1" give g1 → 3.
                    groupCounts.put(e.getGroupId(), c == null ? 1 : (c + 1));
                }
            }
        }
    }

    @Override
    public int getCount() { return exams == null ? 0 : exams.size(); }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // 始终返回 POSITION_NONE，刷新时让 ViewPager 销毁并重建所有页面
        return POSITION_NONE;
    }

    /**
     * The parameter shadows the field, so the current marker comes from the caller. Each map has
     * position, current ("1" or "0"), answer and answer_label (the same recorded label, or "" if
     * unanswered) and correct_answer ("" when missing). For example, an unanswered current
     * question 0 gives position "0", current "1" and empty answers.
     */
    public ArrayList<HashMap<String, String>> buildAnswerStates(int currentPosition) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        if (exams == null) {
            return list;
        }
        for (int i = 0; i < exams.size(); i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("position", String.valueOf(i));
            map.put("current", i == currentPosition ? "1" : "0");
            HashMap<String, String> answer = i < answerRecords.size() ? answerRecords.get(i) : null;
            String display = answer == null ? "" : answer.get("answer_label");
            map.put("answer", display == null ? "" : display);
            map.put("answer_label", display == null ? "" : display);
            ExamJsonBean exam = exams.get(i);
            map.put("correct_answer", exam != null && exam.getAnswer() != null ? exam.getAnswer() : "");
            list.add(map);
        }
        return list;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View itemView = View.inflate(activity, R.layout.item_do_exam, null);
        // The inflated page is added to the container and returned as its own key, which
        // isViewFromObject relies on.
        container.addView(itemView);
        // 显式隐藏顶栏
        View hdr = itemView.findViewById(R.id.layout_q_header);
        if (hdr != null) {
            ViewGroup.LayoutParams lp = hdr.getLayoutParams();
            // Setting the height to 0 hides the header while leaving it in the layout.
            lp.height = 0;
            hdr.setLayoutParams(lp);
        }
        // 题干卡片（card_q_body）顶部留出 gap_16 间距
        View cardBody = itemView.findViewById(R.id.card_q_body);
        if (cardBody != null) {
            ViewGroup.LayoutParams cbLp = cardBody.getLayoutParams();
            if (cbLp instanceof android.view.ViewGroup.MarginLayoutParams) {
                android.view.ViewGroup.MarginLayoutParams mlp = (android.view.ViewGroup.MarginLayoutParams) cbLp;
                mlp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.gap_16);
                cardBody.setLayoutParams(cbLp);
            }
        }
        ViewUtils.prepare(itemView);
        ExamJsonBean bean = exams.get(position);
        // A missing type is treated as "0" when passed to ExamItemAdapter.
        String examType = bean.getType() == null ? "0" : bean.getType();
        TextView tvExamDesc = itemView.findViewById(R.id.tvExamDesc);
        TextView tvMaterialGroup = itemView.findViewById(R.id.tvMaterialGroup);
        String gid = bean.getGroupId();
        Integer gCount = groupCounts.get(gid);
        // If the group id was not counted, an empty id gives 0 and a non-empty one gives 1, and
        // neither counts as grouped.
        int total = gCount == null ? (gid == null || gid.isEmpty() ? 0 : 1) : gCount;
        boolean grouped = gid != null && !gid.isEmpty() && total > 1;
        if (grouped) {
            if (tvMaterialGroup != null) {
                tvMaterialGroup.setVisibility(android.view.View.VISIBLE);
                // The first item of a group (small index 1 or less) shows the full material; later
                // items show a reference text that includes the group total.
                if (bean.getSmallIndex() <= 1) {
                    tvMaterialGroup.setText(SpanUtils.create(activity.getString(R.string.copy_exam_material_label))
                            .setForegroundColor(activity.getResources().getColor(R.color.legacy_table_title))
                            .setBold()
                            .append(bean.getMaterialContent() == null ? "" : bean.getMaterialContent())
                            .build());
                } else {
                    tvMaterialGroup.setText(activity.getString(R.string.copy_exam_group_material_ref, total));
                }
            }
            // The prefix is built from the small index and the total, for example item 2 of 3;
            // grouped stems skip normalizeVariantText.
            tvExamDesc.setText(SpanUtils.create(activity.getString(R.string.copy_exam_group_stem_prefix, bean.getSmallIndex(), total))
                    .setForegroundColor(activity.getResources().getColor(R.color.legacy_table_title))
                    .setBold()
                    .append(bean.getContent())
                    .build());
        } else {
            // Non-grouped stems pass through normalizeVariantText before ExamTextHelper lays out
            // the stem and material.
            ExamTextHelper.setExamStem(tvMaterialGroup, tvExamDesc, bean, bean.getContent() == null ? "" : normalizeVariantText(bean.getContent()));
        }
        RecyclerView rv_exam_video = itemView.findViewById(R.id.recyclerViewExamVideo);
        rv_exam_video.setNestedScrollingEnabled(false);
        ExamImgAdapter examImgAdapter;
        // 有 videoUrl 时只展示该视频，否则展示媒体列表
        if ((bean.getLstQuestionMedia() != null && bean.getLstQuestionMedia().size() > 0) ||
            (bean.getVideoUrl() != null && !bean.getVideoUrl().isEmpty())) {
            rv_exam_video.setVisibility(View.VISIBLE);
            // 如果有 videoUrl，创建一个包含该视频的列表
            if (bean.getVideoUrl() != null && !bean.getVideoUrl().isEmpty()) {
                ExamJsonBean.LstQuestionMediaBean videoMedia = new ExamJsonBean.LstQuestionMediaBean();
                videoMedia.setUrl(bean.getVideoUrl());
                videoMedia.setMediaType("video");
                List<ExamJsonBean.LstQuestionMediaBean> videoList = new ArrayList<>();
                videoList.add(videoMedia);
                examImgAdapter = new ExamImgAdapter(activity,videoList);
            } else {
                examImgAdapter = new ExamImgAdapter(activity,bean.getLstQuestionMedia());
            }
            rv_exam_video.setAdapter(examImgAdapter);
        } else {
            rv_exam_video.setVisibility(View.GONE);
        }
        RecyclerView rvOption = itemView.findViewById(R.id.recyclerViewExamList);
        rvOption.setNestedScrollingEnabled(false);
        List<ExamJsonBean.LstQuestionAnswerBean> modelBeanList = bean.getLstQuestionAnswer();
        // 若存在 groupOptions（字符串数组），优先用它构建选项列表
        List<String> groupOpts = bean.getGroupOptions();
        // When groupOptions is present, the parsed strings replace the question's own option beans
        // for this page.
        if (groupOpts != null && !groupOpts.isEmpty()) {
            modelBeanList = parseOptions(groupOpts);
        }
        ExamItemAdapter examAdapter = new ExamItemAdapter(activity, modelBeanList, position,examType);
        // Passes the shared record list so the option list can read answers recorded for any
        // question.
        examAdapter.setAnswerRecords(answerRecords);
        // Result display starts as answered-or-review on the current page only. Frozen narrows it
        // to review on the current page, and showResult then overrides both, so the current page
        // always shows its result and all others never do.
        boolean result = (answered[position] || reviewMode) && isCurrent(position);
        if (frozen) {
            // 冻结时仅在复习模式下展示当前题结果
            result = reviewMode && isCurrent(position);
        }
        // 实时展示模式：当前题始终展示结果
        if (showResult) {
            result = isCurrent(position);
        }
        examAdapter.setReviewMode(result);
        rvOption.setAdapter(examAdapter);
        // 选项作答回调
        examAdapter.setAnswerClickListener((labels, ids) -> {
            // Captures this page's position, question and option adapter so the answer is
            // attributed to the page that was clicked.
            onOptionAnswered(position, bean, examAdapter, labels, ids);
        });
        if (result) {
            // Related content is only requested for pages that show their result, and the request
            // is made again each time the page is rebuilt.
            loadContentRels(bean.getId(), itemView);   // 异步加载内容关联栏
            try {
                // 显示解析区域
                View analyzeContainer = itemView.findViewById(R.id.analyzeContainer);
                if (analyzeContainer != null) {
                    analyzeContainer.setVisibility(View.VISIBLE);
                    //需要时追加试用解锁提示
                    if (showTryLock) {
                        // addTryLockHint checks its tag, so calling it again for the same
                        // container adds no second copy.
                        addTryLockHint(analyzeContainer);
                    }
                }
                // 展示用户答案、正确答案与解析
                TextView tv_answer_user = itemView.findViewById(R.id.tv_answer_user);
                LinearLayout layout_answer = itemView.findViewById(R.id.layout_answer);
                TextView tv_analyze = itemView.findViewById(R.id.tv_analyze);
                // Holds null when the question is unanswered, for example in review mode, and then
                // the user-answer line is left as it is.
                HashMap<String,String> record = position < answerRecords.size() ? answerRecords.get(position) : null;
                String Right_Answer = bean.getAnswer() == null ? "" : bean.getAnswer().trim();
                if (record != null && tv_answer_user != null) {
                    // A record with a null label still shows the prefix followed by an empty
                    // answer.
                    tv_answer_user.setText(activity.getString(R.string.copy_java_practice_adapter_005) + (record.get("answer_label") == null ? "" : record.get("answer_label")));
                    // 已做题：用户答案对应到解析区 answer_user。
                    tv_answer_user.setVisibility(View.VISIBLE);
                }
                // The correct-answer row is rebuilt from scratch and shown only when the trimmed
                // answer is non-empty.
                if (layout_answer != null && Right_Answer != null && !Right_Answer.isEmpty()) {
                    layout_answer.removeAllViews();
                    TextView tv_right = new TextView(activity);
                    tv_right.setText(activity.getString(R.string.copy_java_do_error_adapter_001) + Right_Answer);
                    tv_right.setTextSize(14);
                    tv_right.setTextColor(activity.getResources().getColor(R.color.legacy_table_title));
                    layout_answer.addView(tv_right);
                    layout_answer.setVisibility(View.VISIBLE);
                }
                if (tv_analyze != null && bean.getAnalysis() != null && !bean.getAnalysis().isEmpty()) {
                    // The analysis is shown only when it is present and non-empty.
                    tv_analyze.setText(bean.getAnalysis());
                    tv_analyze.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                LogUtils.logIgnored(e);
            }
        }
        return itemView;
    }

    /**
     * 选项作答回调：记录作答、判定对错并通知监听器。
     *
     * <p>已作答且未冻结、没有监听器或处于实时展示模式时直接返回；
     * 批量模式下只判定并回调，不记录也不刷新。</p>
     */
    private void onOptionAnswered(int position,
                                  ExamJsonBean bean,
                                  ExamItemAdapter adapter,
                                  java.util.List<String> labels,
                                  java.util.List<String> optionIds) {
        // 已作答且未冻结时不再处理
        if (isAnswered(position) && !frozen) return;
        // Without a listener the click is ignored completely, so nothing is marked or recorded.
        if (answerListener == null) return;
        // 实时展示模式下不处理作答
        if (showResult) return;
        // 批量模式：只判定并回调，不记录也不刷新
        if (batchMode) {
            // Fill-in answers keep their input order; other types are sorted so the same choices
            // always give the same string.
            String bLabel = "3".equals(bean.getType()) ? joinNonBlank(labels, "") : joinSorted(labels, "");
            String bIds = joinSorted(optionIds, ",");
            // The same correctness rules as the normal path below, computed without touching
            // answered or answerRecords.
            boolean bCorrect = "3".equals(bean.getType())
                    ? !bLabel.replace(",", "").trim().isEmpty() && bLabel.replace(",", "").trim().equals(bean.getAnswer() == null ? "" : bean.getAnswer().replace(",", "").trim())
                    : isAnswerCorrect(bLabel, bean.getAnswer());
            answerListener.onAnswered(position, bean, bLabel, bIds, bCorrect);
            return;
        }

        // 标记本题已答
        answered[position] = true;

        // 非 groupOptions 题：从选项数据源读取已选项
        ExamItemAdapter uiAdapter = null;
        // Questions whose options came from groupOptions skip reading selection flags and use the
        // labels passed in the callback.
        if (!(bean.getGroupOptions() != null && !bean.getGroupOptions().isEmpty())) {
            uiAdapter = adapter;
        }
        java.util.List<ExamJsonBean.LstQuestionAnswerBean> finalLabels = uiAdapter == null ? null : uiAdapter.getData();
        java.util.List<String> optLabels = new java.util.ArrayList<>();
        java.util.List<String> optIds = new java.util.ArrayList<>();
        if (finalLabels != null) {
            for (ExamJsonBean.LstQuestionAnswerBean o : finalLabels) {
                if (o.ismSelected()) {
                    optLabels.add(o.getLabel());
                    optIds.add(o.getId());
                }
            }
        }
        // If no selection flags are set, the labels and ids from the click callback are used
        // instead.
        if (optLabels.isEmpty()) { optLabels = labels; optIds = optionIds; }
        // 填空题（type=3）按原顺序拼接非空标签，其余题型排序后拼接
        String label = "3".equals(bean.getType()) ? joinNonBlank(optLabels, "") : joinSorted(optLabels, "");
        String ids = joinSorted(optIds, ",");
        // 填空题按去逗号后的完整答案字符串比对
        boolean correct;
        if ("3".equals(bean.getType())) {
            // Commas are removed from both sides, so input pieces "x" and "y" joined as "xy" match
            // a stored answer "x,y"; an empty user answer is always wrong, even against an empty
            // stored answer.
            String u = label == null ? "" : label.replace(",", "").trim();
            String r = bean.getAnswer() == null ? "" : bean.getAnswer().replace(",", "").trim();
            correct = !u.isEmpty() && u.equals(r);
        } else {
            correct = isAnswerCorrect(label, bean.getAnswer());
        }

        //将本次作答结果记录到 answerRecords（供 buildAnswerStates 使用）
        HashMap<String, String> ansMap = new HashMap<>();
        ansMap.put("answer_label", label);
        ansMap.put("answer_id", ids);
        ansMap.put("correct_answer", bean.getAnswer());
        // Records outside the list's size are not stored, but the listener is still called.
        if (position < answerRecords.size()) answerRecords.set(position, ansMap);

        // 冻结（frozen=true）下只更新数据、不触发 UI 刷新
        if (!frozen) { dirty = true; notifyDataSetChanged(); }

        // The listener runs after the record is stored and any refresh has been requested.
        answerListener.onAnswered(position, bean, label, ids, correct);
        Log.i("yhzj", "practiceAnswer pos=" + position + " label=" + label);
    }

    public boolean isAnswered(int position) {
        // Positions at or past the array length count as unanswered.
        return position < answered.length && answered[position];
    }

    /** 将标签列表按升序排序后用分隔符拼接。 */
    private String joinSorted(java.util.List<String> labels, String separator) {
        if (labels == null || labels.size() == 0) return "";
        java.util.List<String> sorted = new java.util.ArrayList<>(labels);
        // 按字典序升序排列
        java.util.Collections.sort(sorted);
        StringBuilder sb = new StringBuilder();
        for (String label : sorted) {
            if (sb.length() > 0) sb.append(separator);
            sb.append(label);
        }
        return sb.toString();
    }

    /** 按原顺序拼接标签，跳过 null/空白项并去除首尾空白。 */
    private String joinNonBlank(java.util.List<String> labels, String separator) {
        if (labels == null || labels.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            if (label == null) continue;
            // Each entry is trimmed, and entries that are blank after trimming are skipped, so
            // separators never double up.
            String t = label.trim();
            if (t.isEmpty()) continue;
            if (sb.length() > 0) sb.append(separator);
            sb.append(t);
        }
        return sb.toString();
    }

    /** 冻结：作答后只记录结果，不刷新界面。 */
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        // Rebuilds pages so each page recomputes whether it shows its result under the new flag.
        notifyDataSetChanged();
    }

    /** 批量模式：开启后作答只判定并回调，不做记录与 UI 改动 */
    public void setBatchMode(boolean batch) { this.batchMode = batch; }

    public void setReviewMode(boolean on) {
        reviewMode = on;
        // Rebuilds pages so the current page shows or hides its result.
        notifyDataSetChanged();
    }

    public void setAnswerListener(OnQuestionAnswered listener) { this.answerListener = listener; }

    public void setAllMarked(boolean mark) {
        try {
            // The dirty flag follows the mark argument even when the method returns early below.
            dirty = mark;
            if (answered == null || exams == null) return;
            if (mark) {
                lockedPositions.clear();
                for (int i = 0; i < answered.length && i < exams.size(); i++) {
                    if (!answered[i]) {
                        // Only questions that were not answered are switched and remembered. While
                        // they stay marked and the adapter is not frozen, clicks on them are
                        // dropped by the answered check in onOptionAnswered.
                        answered[i] = true;
                        lockedPositions.add(i);
                    }
                }
            } else {
                // Reverts only the positions this method marked, skipping any index outside the
                // array.
                for (int i = 0; i < lockedPositions.size(); i++) {
                    int idx = lockedPositions.get(i);
                    if (idx >= 0 && idx < answered.length) {
                        answered[idx] = false;
                    }
                }
                lockedPositions.clear();
            }
            notifyDataSetChanged();
        } catch (Exception e) { LogUtils.logIgnored(e); }
    }

    public void setShowResult(boolean on) {
        showResult = on;
        // Rebuilds pages because showResult overrides every other rule for showing results.
        notifyDataSetChanged();
    }

    /**
     * 设置是否显示“试用锁定提示”（解析区底部）。
     */
    public void setShowTryLock(boolean on) {
        // No refresh here, so the hint appears only on pages built after this call.
        this.showTryLock = on;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key from instantiateItem is the page view itself, so it is removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Matches because instantiateItem returns the inflated view as the page key.
        return view == object;
    }
}
