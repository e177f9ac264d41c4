/*
 * Builds one answer page per question for a ViewPager and records the user's picks into a shared,
 * position-indexed list of answer maps. instantiateItem inflates a page and bindItem fills it:
 * stem, media, options, answer line, analysis band, statistics, related content, VIP lock and peer
 * notes. Several of these parts come from asynchronous API calls that fill views when they return.
 * Picks go to recordAnswer, which stores the map, posts an AnswerEvent and calls
 * notifyDataSetChanged. Because getItemPosition returns POSITION_NONE, that call rebuilds every
 * live page with the current mode flags, so the setters must be called before the data changes to
 * take effect.
 */
package app.selmetro;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.ExamImgAdapter;
import cn.pribetra.app.adapter.learn.ExamItemAdapter;
import cn.pribetra.app.container.PackagingAttrs;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.entity.learn.AnswerStatic;
import cn.pribetra.app.entity.learn.ContentRelItem;
import cn.pribetra.app.entity.learn.ContentRelResult;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.entity.learn.FreeExamListBean;
import cn.pribetra.app.entity.learn.SceneQuotaBean;
import cn.pribetra.app.entity.learn.UnlockResultBean;
import cn.pribetra.app.layer.LayerPageActivity;
import cn.pribetra.app.system.activity.learn.SelmeTroActivity;
import cn.pribetra.app.system.activity.perm.Perm930Gate;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.ContentAccessUtils;
import cn.pribetra.app.uilts.ErrorLogger;
import cn.pribetra.app.uilts.ExamTextHelper;
import cn.pribetra.app.uilts.SceneQuotaBadge;
import cn.pribetra.app.uilts.ViewUtils;
import cn.pribetra.app.view.dialog.WrongReasonDialog;

import tag.TagContentView;

import de.greenrobot.event.EventBus;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.layer.PendingPage;

import app.listen.AnswerEvent;

/**
 * Answer-pager adapter for the exam page: answer recording, answered/review/exam modes,
 * wrong-question handling, related content, exam starting and peer notes.
 */
public class SelmeTroPagerAdapter extends PagerAdapter {
    /**
     * Question list shared with the caller; getCount returns its size and each page binds the
     * entry at its position.
     */
    private List<ExamJsonBean> beans;
    /**
     * Set only by the boolean constructor. When true, recordAnswer ignores picks and the answer
     * line shows the correct answer instead of the user's pick.
     */
    private boolean analysisMode;

    /** Display mode passed by the caller; analysis is shown for analysis mode unless this is 1. */
    private int displayMode = 0;

    /** Exam has been answered; show review state. */
    private boolean answered = false;

    /** Review mode: answers are not recorded and the analysis band is shown. */
    private boolean reviewMode = false;

    /** Exam mode: no feedback after answering. False means practice mode with immediate feedback. */
    private boolean examMode = true;

    /** Force the analysis band to show. */
    private boolean forceAnswerShown = false;
    /**
     * Stored by setFinishCallback; no method in this class reads it.
     */
    private Runnable finishCallback = null;

    /**
     * Host activity, package-visible so AnalysisUnlockRunner can check whether it is a
     * SelmeTroActivity and use it for toasts.
     */
    Activity activity;
    /**
     * Index-aligned with beans: entry i holds the answer map of question i, with keys such as
     * "answer_label", "answer", "correct_answer" and "question_id". setAnswerRecords replaces it,
     * and the item adapters receive the same list.
     */
    private ArrayList<HashMap<String, String>> answerRecords = new ArrayList<>();
    /**
     * Read once at construction, so the adapter keeps using the user id it saw then; it is passed
     * to the statistics, peer-note and wrong-reason calls.
     */
    private String userId;

    /**
     * Five labels indexed by bindQuestionMeta's band, which is the overall right rate divided by
     * 20 and capped at index 4.
     */
    private static final int[] difficultyLabels = {
            R.string.copy_qb_diff_1,
            R.string.copy_qb_diff_2,
            R.string.copy_qb_diff_3,
            R.string.copy_qb_diff_4,
            R.string.copy_qb_diff_5
    };

    /**
     * Integer-mode constructor: sets displayMode and leaves analysisMode false, so the
     * "analysisMode && displayMode != 1" test in bindItem is false for adapters built this way.
     */
    public SelmeTroPagerAdapter(Activity activity, List<ExamJsonBean> questions, int mode) {
        this.activity = activity;
        this.beans = questions;
        this.displayMode = mode;
        this.userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
    }

    /**
     * Boolean constructor: sets analysisMode and leaves displayMode at 0. With analysis true, the
     * analysis band is shown on every page and picks are not recorded.
     */
    public SelmeTroPagerAdapter(Activity activity, List<ExamJsonBean> questions, boolean analysis) {
        this.activity = activity;
        this.beans = questions;
        this.analysisMode = analysis;
        this.userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
    }

    /**
     * Fills one inflated page for the question at position. The page's look depends on answered,
     * reviewMode, analysisMode, displayMode, forceAnswerShown and the answer record at that
     * position.
     */
    private void bindItem(final View view, final int position) {
        ViewUtils.prepareView(view);
        // If position equals the list size, the prepared view is left without content.
        if (position == beans.size()) return;
        final ExamJsonBean bean = beans.get(position);
        String content;
        // A null type is treated as "0", so later type.equals calls never see null. Type "3"
        // selects the fill-in-the-blank branches here and in recordAnswer.
        final String type = bean.getType() == null ? "0" : bean.getType();

        // Apply settings: night mode and eye protection.
        try {
            boolean night = AppPreferences.getInstance().getBoolean("exam_night_mode", false);
            boolean eye = AppPreferences.getInstance().getBoolean("exam_eye_mode", false);
            // Night mode wins over eye mode. When neither is set, the inflated background stays
            // unchanged.
            if (night) {
                int color = ContextCompat.getColor(activity, R.color.legacy_neutral_text_strong);
                view.setBackgroundColor(color);
            } else if (eye) {
                int color = ContextCompat.getColor(activity, R.color.legacy_warn_soft);
                view.setBackgroundColor(color);
            }
            // Adjust text contrast for the stem and material group.
            TextView s_stem = view.findViewById(R.id.tvExamDesc);
            if (s_stem != null) {
                int textColor = night ? ContextCompat.getColor(activity, R.color.legacy_neutral_text_muted)
                        : (eye ? ContextCompat.getColor(activity, R.color.legacy_text_body_soft)
                        : ContextCompat.getColor(activity, R.color.text_main_v2));
                s_stem.setTextColor(textColor);
            }
            TextView s_material = view.findViewById(R.id.tvMaterialGroup);
            if (s_material != null) {
                int textColor = night ? ContextCompat.getColor(activity, R.color.legacy_neutral_text_muted)
                        : (eye ? ContextCompat.getColor(activity, R.color.legacy_text_body_soft)
                        : ContextCompat.getColor(activity, R.color.text_main_v2));
                s_material.setTextColor(textColor);
            }
        } catch (Exception ignored) {
            ErrorLogger.logIgnored(ignored);
        }

        // Looked up again outside the try block so the stem and material views stay available even
        // if the colour step threw.
        TextView s_stem = view.findViewById(R.id.tvExamDesc);
        s_stem.setTag("stem");
        TextView s_material = view.findViewById(R.id.tvMaterialGroup);

        // Apply font scale from settings.
        try {
            float scale = AppPreferences.getInstance().getFloat("exam_font_scale", 1.0f);
            // A zero or negative stored scale falls back to 1.0. The stem is then sized at 16sp
            // times the scale, for example 1.25 gives 20sp.
            if (scale <= 0) scale = 1.0f;
            s_stem.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16 * scale);
        } catch (Exception ignored) {
            ErrorLogger.logIgnored(ignored);
        }

        // Null content becomes empty, and the text is passed through normalizeVariant before
        // rendering.
        content = bean.getContent() == null ? "" : bean.getContent();

        if (content.isEmpty()) {
            content = "";
        }
        content = normalizeVariant(content);

        // Render the stem and the material group.
        ExamTextHelper.setExamStem(s_material, s_stem, bean, content);

        RecyclerView rvExamVideo = view.findViewById(R.id.recyclerViewExamVideo);
        RecyclerView rlvExamList = view.findViewById(R.id.recyclerViewExamList);
        rvExamVideo.setNestedScrollingEnabled(false);
        rlvExamList.setNestedScrollingEnabled(false);

        //判断是否需要显示视频
        if ((bean.getLstQuestionMedia() != null && bean.getLstQuestionMedia().size() > 0) || (bean.getVideoUrl() != null && !bean.getVideoUrl().isEmpty())) {
            rvExamVideo.setVisibility(View.VISIBLE);
            ExamImgAdapter videoAdapter;
            // A non-empty video URL takes precedence over the media list: it is wrapped as a
            // single item with media type "video", and the media list is not shown.
            if (bean.getVideoUrl() != null && !bean.getVideoUrl().isEmpty()) {
                ExamJsonBean.LstQuestionMediaBean media = new ExamJsonBean.LstQuestionMediaBean();
                media.setUrl(bean.getVideoUrl());
                media.setMediaType("video");
                List<ExamJsonBean.LstQuestionMediaBean> list = new ArrayList<>();
                list.add(media);
                videoAdapter = new ExamImgAdapter(activity, list);
            } else {
                videoAdapter = new ExamImgAdapter(activity, bean.getLstQuestionMedia());
            }
            videoAdapter.setSelectable(analysisMode);
            rvExamVideo.setAdapter(videoAdapter);


        } else {
            rvExamVideo.setVisibility(View.GONE);
        }

        final ExamItemAdapter itemAdapter = new ExamItemAdapter(activity, bean.getLstQuestionAnswer(), position, type);
        itemAdapter.setAnswerRecords(answerRecords);
        // Java precedence groups this as (answered && hasAnswered) || forceAnswerShown. Options
        // are revealed only for a question that already has a recorded pick, or when forced.
        itemAdapter.setReviewMode(answered && hasAnswered(position) || forceAnswerShown);
        rlvExamList.setAdapter(itemAdapter);

        // Reuse the stored answer record of this position, if any.
        HashMap<String, String> map = (answerRecords != null && position >= 0 && position < answerRecords.size() && answerRecords.get(position) != null)
                ? answerRecords.get(position) : new HashMap<String, String>();

        ExamAnswerListener answerListener = new ExamAnswerListener(
                this, type, map, bean, position, itemAdapter
        );
        itemAdapter.setAnswerClickListener(answerListener);

        LinearLayout analyzeContainer = view.findViewById(R.id.analyzeContainer);
        TextView tv_exam_source = view.findViewById(R.id.tv_exam_source);
        TextView tv_answer_user = view.findViewById(R.id.tv_answer_user);
        tv_answer_user.setTag("answer");
        TextView tv_user_do_number = view.findViewById(R.id.tv_user_do_number);
        TextView tv_user_do_rate = view.findViewById(R.id.tv_user_do_rate);
        TextView tv_all_do_num = view.findViewById(R.id.tv_all_do_num);
        TextView tv_all_do_rate = view.findViewById(R.id.tv_all_do_rate);
        TextView tv_analyze = view.findViewById(R.id.tv_analyze);
        tv_analyze.setTag("analysis");
        RecyclerView rlv_analyze_video = view.findViewById(R.id.rlv_analyze_video);
        rlv_analyze_video.setNestedScrollingEnabled(false);

        LinearLayout layout_answer = view.findViewById(R.id.layout_answer);

        //根据当前显示模式决定是否显示分析区域
        if ((answered && hasAnswered(position)) || (analysisMode && displayMode != 1) || forceAnswerShown) {
            // Passing -1 leaves out the difficulty part; loadAnswerStatistics binds the line again
            // with a real rate once the statistics arrive.
            bindQuestionMeta(tv_exam_source, bean, -1);
            String qid = bean.getId();
            loadAnswerStatistics(qid, tv_user_do_number,
                    tv_user_do_rate,
                    tv_all_do_num,
                    tv_all_do_rate,
                    tv_exam_source,
                    bean);
            analyzeContainer.setVisibility(VISIBLE);
        } else {
            analyzeContainer.setVisibility(GONE);
        }
        //答完题、浏览或解析模式时展开分析区域
        if ((answered && hasAnswered(position)) || reviewMode || (analysisMode && displayMode != 1) || forceAnswerShown) {
            analyzeContainer.setVisibility(VISIBLE);
        } else {
            analyzeContainer.setVisibility(GONE);
        }
        // Runs on every page bind, whichever branch above was taken.
        bindVipLock(view);

        //填空题显示答案内容容器
        if (type.equals("3")) {
            try {
                layout_answer.removeAllViews();
                // The correct answer is split on commas, and each part becomes a numbered row
                // starting at 1. For example "x,y" gives rows 1 and 2. A null answer throws here
                // and is caught below.
                String[] answers = beans.get(position).getAnswer().split(",");
                for (int i = 0; i < answers.length; i++) {
                    TagContentView blankView = new TagContentView(activity);
                    blankView.setTagText(i + 1);
                    blankView.setContentText(activity.getString(R.string.copy_aa_answer_prefix) + answers[i]);
                    layout_answer.addView(blankView);
                }
                // For this question type the rows replace the single answer line, so that line is
                // hidden.
                tv_answer_user.setVisibility(GONE);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        } else { //选择题回答答案处理
            // In analysis mode no user pick is shown: only the correct answer, plus the
            // wrong-reason button and the knowledge-review banner.
            if (analysisMode) {
                tv_answer_user.setText(activity.getString(R.string.copy_java_do_error_adapter_001) + (bean.getAnswer() == null ? "" : bean.getAnswer()));
                bindWrongReason(view, bean);
                bindKnowledgeReview(view, bean);
            } else {
                // formatAnswer removes commas, so a stored "A,C" becomes "AC" before it is
                // compared with the question's answer. A missing pick becomes the unanswered text,
                // which is shown in the red branch unless the stored answer is that same text.
                if (formatAnswer(map.get("answer_label")).equals(bean.getAnswer())) {
                    tv_answer_user.setText(Html.fromHtml(
                            "正确答案：" + "<font color='" + colorHex(R.color.color_score_success) + "'>" + bean.getAnswer() + "</font>" + "；  您选择："
                                    + " <font color = '" + colorHex(R.color.color_score_success) + "'>" + formatAnswer(map.get("answer_label")) + "</font>"
                    ));
                    // For a correct pick both answers are shown in the success colour and the
                    // wrong-reason button is hidden.
                    hideWrongReason(view);
                } else {
                    Spanned s = Html.fromHtml(
                            "正确答案：" + "<font color='" + colorHex(R.color.color_score_success) + "'>" + bean.getAnswer() + "</font>" + "；  您选择："
                                    + " <font color = '" + colorHex(R.color.color_trade_red_deep) + "'>" + formatAnswer(map.get("answer_label")) + "</font>"
                    );
                    tv_answer_user.setText(s);
                    bindWrongReason(view, bean);
                    bindKnowledgeReview(view, bean);
                }
            }
        }


        //解析内容与相关内容
        tv_analyze.setText(AppUtils.parseContent(bean.getAnalysis()));
        // Runs for every page, so each bind also starts a request for related content and updates
        // the pending page id.
        loadRelatedContent(bean.getId(), view);
        // Analysis media are shown only when the list is non-empty; otherwise the list view is
        // hidden.
        if (bean.getLstAnalysisMedia() != null && bean.getLstAnalysisMedia().size() > 0) {
            rlv_analyze_video.setVisibility(VISIBLE);
            rlv_analyze_video.setAdapter(new ExamImgAdapter(activity, beans.get(position).getLstAnalysisMedia()));
        } else {
            rlv_analyze_video.setVisibility(GONE);
        }


    }

    /**
     * A position counts as answered only if a record exists there and its "answer_label" is
     * non-empty. Out-of-range positions, null records and any thrown exception all return false.
     */
    private boolean hasAnswered(int position) {
        try {
            if (answerRecords != null && position >= 0 && position < answerRecords.size() && answerRecords.get(position) != null) {
                String a = answerRecords.get(position).get("answer_label");
                return a != null && !a.isEmpty();
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Drops the alpha byte and formats the colour as six hex digits for an HTML font tag. For
     * example 0xFF4CAF50 becomes "#4CAF50".
     */
    private String colorHex(int res) {
        return String.format("#%06X", (0xFFFFFF & activity.getResources().getColor(res)));
    }

    /**
     * Reveals the keyword once: state[0] is the one-element flag captured by bindKnowledgeReview's
     * click listener, and after the first reveal later taps return at once.
     */
    private static void toggleKnowledgeReview(Boolean[] state,
                                              TextView tvKeyword,
                                              TextView tvToggle,
                                              TextView tvProgress,
                                              View v) {
        try {
            if (Boolean.TRUE.equals(state[0])) {
                return;
            }
            state[0] = true;
            tvKeyword.setVisibility(VISIBLE);
            tvToggle.setText(R.string.copy_wrong_knowledge_review_shown);
            tvProgress.setText(R.string.copy_wrong_knowledge_review_done);
        } catch (Exception ignored) {
            ErrorLogger.logIgnored(ignored);
        }
    }

    /**
     * Opens the unlock dialog for the analysis scene "paper_view". AnalysisUnlockRunner is passed
     * as the callback, and any thrown error shows a fallback toast instead.
     */
    private void onUnlockAnalysis(View v) {
        try {
            SceneQuotaBean quota = SceneQuotaBadge.getSceneQuota2("paper_view");
            // The exam id is known only when hosted by SelmeTroActivity. Without it the coin cost
            // is forced to 0 and no exam target is passed.
            String examId = activity instanceof SelmeTroActivity ? ((SelmeTroActivity) activity).getExamId() : "";
            boolean hasExam = examId != null && !examId.isEmpty();
            // A negative quota cost is clamped to 0. A null quota gives 0 coins, 0 expiry days and
            // an empty task code, which sets the task flag to false.
            int coinCost = hasExam && quota != null ? Math.max(0, quota.getCoinCost()) : 0;
            int expireDays = quota != null && quota.getExpireDays() != null ? quota.getExpireDays() : 0;
            String taskCode = quota != null && quota.getTaskCode() != null ? quota.getTaskCode() : "";
            Perm930Gate.showUnlockDialog(
                    activity,
                    "paper_view",
                    "查看解析",
                    coinCost,
                    0,
                    taskCode != null && !taskCode.isEmpty(),
                    taskCode,
                    expireDays,
                    true,
                    activity.getString(R.string.copy_perm930_analysis_lock_sub),
                    hasExam ? "exam" : null,
                    hasExam ? examId : null,
                    new AnalysisUnlockRunner(this)
            );
        } catch (Throwable ignored) {
            ErrorLogger.logIgnored(ignored);
            AppUtils.showToastQueued(activity, AppUtils.getStringById(R.string.copy_java_exam_intro_activity_010));
        }
    }

    private void onAiAnalysis(View v) {
        try {
            // AI analysis is only reachable when the host is SelmeTroActivity; any other host gets a
            // toast.
            if (activity instanceof SelmeTroActivity) {
                ((SelmeTroActivity) activity).showAiDialog();
            } else {
                AppUtils.showToastQueued(activity, AppUtils.getStringById(R.string.copy_java_do_exam_adapter_007));
            }
        } catch (Exception ignored) {
            AppUtils.showToastQueued(activity, AppUtils.getStringById(R.string.copy_java_do_exam_adapter_007));
        }
    }

    /**
     * The tapped view is not needed; the dialog only needs the page root to append the new note.
     */
    private void onPublishNote(View root, View v) {
        showNoteDialog(root);
    }

    private void submitWrongReason(TextView tvWrongReason, String qid, String reason) {
        sendWrongReason(tvWrongReason, qid, reason);
    }

    /**
     * A null user id is sent as empty. The chosen reason text goes through submitWrongReason to
     * sendWrongReason, which updates tvWrongReason on success.
     */
    private void showWrongReasonDialog(String qid, TextView tvWrongReason, View v) {
        try {
            WrongReasonDialog dialog = new WrongReasonDialog(activity);
            dialog.setReasonIds(userId == null ? "" : userId, qid);
            dialog.setOnReasonSelected(text -> submitWrongReason(tvWrongReason, qid, text));
            dialog.show();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Stores the user's picks for the question at position and refreshes the pager. answers and
     * answerLabels come from the caller; for choice questions answers is sorted in place.
     */
    private void recordAnswer(String type, HashMap<String, String> map, ExamJsonBean bean, int position,
                              ExamItemAdapter itemAdapter, List<String> answers, List<String> answerLabels) {
        // Picks are ignored in review or analysis mode, so stored records and events are never
        // produced there.
        if (reviewMode || analysisMode) return;

        String answerContent, labelContent;

        // Fill-in answers keep the user's order and are joined with commas into both "answer" and
        // "answer_label". For example the blanks "3" and "5" give "3,5".
        if (type.equals("3")) {
            map.put("question_id", bean.getId());
            answerContent = joinList(answers, ",");
            labelContent = joinList(answers, ",");
            map.put("answer", answerContent);
        } else {
            // Choice picks are sorted, so the order of taps does not matter. For example taps C
            // then A give "AC" for "answer_label", while "answer" gets the labels joined with
            // commas.
            Collections.sort(answers, String::compareTo);
            map.put("question_id", bean.getId());
            answerContent = joinList(answers, "");
            labelContent = joinList(answerLabels, ",");
            map.put("answer", labelContent);
        }
        map.put("answer_label", answerContent);
        map.put("correct_answer", bean.getAnswer());
        // Replaces the slot in place, so answerRecords must already hold an entry at this
        // position; otherwise remove throws IndexOutOfBoundsException.
        answerRecords.remove(position);
        answerRecords.add(position, map);
        ErrorLogger.logDebug("输出答题内容 =====> " + map.get("answer_label") + "    第 " + position + " 题");
        // Picks are joined as stored in "answer_label" and compared with the stored answer as is.
        // For a choice question, "AC" matches only a correct answer written "AC".
        boolean isCorrect = answerContent.equals(bean.getAnswer());
        // Broadcast the picked answer.
        try {
            Log.i("ListenPicked", "作答投递 index=" + position + " label=" + joinList(answers, "")
                    + " correct=" + isCorrect + " examMode=" + examMode);
            EventBus.getDefault().post(
                    new AnswerEvent(position, joinList(answers, ""), isCorrect));
        } catch (Throwable ignored) {
            ErrorLogger.logIgnored(ignored);
        }

        // In exam mode the record is only stored and broadcast. In practice mode answered turns on
        // for the whole adapter, so after the rebuild below every page that has a recorded pick
        // shows its analysis.
        if (!examMode) { // Practice mode only.
            answered = true;
            showAnswerFeedback(isCorrect ? activity.getString(R.string.copy_java_do_exam_adapter_005) : activity.getString(R.string.copy_java_do_exam_adapter_006));
            try {
                itemAdapter.setReviewMode(true);
                itemAdapter.notifyDataSetChanged();
            } catch (Exception ignored) {
                ErrorLogger.logIgnored(ignored);
            }
        }

        // Because getItemPosition returns POSITION_NONE, this rebuilds all live pages, so the
        // analysis band and answer line reflect the new record.
        notifyDataSetChanged();
    }

    private void showToast(SpannableString s) {
        try {
            Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
            ErrorLogger.logIgnored(ignored);
        }
    }

    /**
     * Trims the input. For empty input it shows a toast and returns without saving, and the dialog
     * still closes as an AlertDialog button normally does.
     */
    private void publishNote(EditText input, View root, DialogInterface d, int w) {
        String content = input.getText() == null ? "" : input.getText().toString().trim();
        if (content.isEmpty()) {
            AppUtils.showToastQueued(activity, AppUtils.getStringById(R.string.copy_java_do_exam_adapter_010));
            return;
        }
        savePeerNote2(content, root);
    }

    /**
     * Returns "" for a null or empty list. Otherwise it puts the separator only between items, for
     * example ["A","C"] with "," gives "A,C".
     */
    private String joinList(List<String> list, String sep) {
        StringBuilder builder = new StringBuilder();
        if (list == null || list.isEmpty()) return "";
        for (int i = 0; i < list.size(); i++) {
            if (builder.length() > 0) builder.append(sep);
            builder.append(list.get(i));
        }
        return builder.toString();
    }

    /**
     * Loads peer notes into the page once per root view and appends each note title as a bullet
     * row.
     */
    private void loadPeerNotes(View root) {
        try {
            // The root's tag under R.id.tv_note_publish marks that notes were requested. It is set
            // before the user-id check, so a page without a user id is not asked again until the
            // page is inflated anew.
            if (root.getTag(R.id.tv_note_publish) != null) return;
            root.setTag(R.id.tv_note_publish, Boolean.TRUE);
            String uid = userId == null ? "" : userId;
            if (uid.isEmpty()) return;
            String courseCode = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
            ApiClients.getService()
                    .getPeerNotes(uid, courseCode == null ? "" : courseCode, 0L, 1, 10)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<Map<String, Object>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(@NonNull Map<String, Object> data) {
                            // The response must hold a "list" of maps. Entries that are not maps
                            // or that have no "title" are skipped, and an empty list leaves the
                            // empty-state view visible.
                            if (data == null) return;
                            Object listObj = data.get("list");
                            if (!(listObj instanceof List)) return;
                            List<?> notes = (List<?>) listObj;
                            if (notes.isEmpty()) return;
                            View empty = root.findViewById(R.id.ll_note_empty);
                            if (empty != null) empty.setVisibility(GONE);
                            LinearLayout list = root.findViewById(R.id.ll_note_list);
                            if (list == null) return;
                            for (Object o : notes) {
                                if (!(o instanceof Map)) continue;
                                Object t = ((Map) o).get("title");
                                if (t == null) continue;
                                TextView tv = new TextView(activity);
                                tv.setText("· " + t);
                                tv.setTextSize(13f);
                                tv.setTextColor(ContextCompat.getColor(activity, R.color.text_main_v2));
                                tv.setPadding(dp(4), dp(8), dp(4), dp(8));
                                list.addView(tv);
                            }
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                        }

                        @Override
                        public void onFinal() {
                        }
                    });
        } catch (Exception ignored) {
            ErrorLogger.logIgnored(ignored);
        }
    }

    /**
     * Shows a title and a loading line, then fetches related items for the question and replaces
     * them with up to four tappable rows, an empty message, or a retryable error.
     */
    private void loadRelatedContent(String questionId, View root) {
        // Remember the current question for the content page.
        PendingPage.setPending(questionId);
        if (questionId == null || questionId.isEmpty() || root == null) return;
        LinearLayout ll = root.findViewById(R.id.ll_rel);
        if (ll == null) return;
        // The container is cleared first, so calling this again, for example from the retry tap,
        // does not stack old rows.
        ll.removeAllViews();
        TextView title = new TextView(activity);
        title.setText(title.getContext().getString(R.string.copy_java_do_exam_adapter_001));
        title.setTextSize(PackagingAttrs.bodySp(activity));
        title.setTextColor(ContextCompat.getColor(activity, R.color.text_main_v2));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        ll.addView(title);
        // Placeholder line until the request returns.
        TextView loading = new TextView(activity);
        loading.setText(loading.getContext().getString(R.string.copy_java_do_exam_adapter_002));
        loading.setTextSize(11f);
        loading.setTextColor(ContextCompat.getColor(activity, R.color.text_muted_v2));
        ll.addView(loading);
        String courseCode = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        ApiClients.getService()
                .getContentRels("question", questionId, courseCode)
                .timeout(12, java.util.concurrent.TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ContentRelResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(@NonNull ContentRelResult result) {
                        // Skip if the container was detached meanwhile.
                        if (ll.getParent() == null) return;
                        ll.removeAllViews();
                        TextView t = new TextView(activity);
                        t.setText(t.getContext().getString(R.string.copy_java_do_exam_adapter_003));
                        t.setTextSize(13f);
                        t.setTextColor(ContextCompat.getColor(activity, R.color.text_main_v2));
                        t.setTypeface(null, android.graphics.Typeface.BOLD);
                        ll.addView(t);
                        // All groups are merged into one list in the order the map's values()
                        // gives them. Null groups are skipped.
                        java.util.List<ContentRelItem> all = new java.util.ArrayList<>();
                        if (result != null && result.getGroups() != null) {
                            for (java.util.List<ContentRelItem> g : result.getGroups().values()) {
                                if (g != null) all.addAll(g);
                            }
                        }
                        if (all.isEmpty()) {
                            TextView empty = new TextView(activity);
                            empty.setText(empty.getContext().getString(R.string.copy_java_do_exam_adapter_004));
                            empty.setTextSize(11f);
                            empty.setTextColor(ContextCompat.getColor(activity, R.color.text_muted_v2));
                            ll.addView(empty);
                            return;
                        }
                        // Show at most 4 rows.
                        int shown = 0;
                        for (ContentRelItem r : all) {
                            if (shown >= 4) break;
                            // Known item types get a fixed badge text; any other type, including
                            // null, gets the generic "内容" badge.
                            String tag = "exam".equals(r.getType()) ? "试卷"
                                    : "video".equals(r.getType()) ? "视频"
                                    : "knowledge".equals(r.getType()) ? "知识点"
                                    : "koujue".equals(r.getType()) ? "口诀"
                                    : "question".equals(r.getType()) ? "同类题" : "内容";
                            // A price suffix is added only for a positive coin cost, for example
                            // 30 gives " · 30学币".
                            String price = r.getCoinCost() > 0 ? " · " + r.getCoinCost() + "学币" : "";
                            // One tappable row per item.
                            LinearLayout rowLayout = new LinearLayout(activity);
                            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                            rowLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
                            rowLayout.setPadding(dp(10), dp(10), dp(10), dp(10));
                            android.graphics.drawable.GradientDrawable rbg = new android.graphics.drawable.GradientDrawable();
                            rbg.setColor(ContextCompat.getColor(activity, R.color.bg_subtle_v2));
                            rbg.setCornerRadius(dp(10));
                            rowLayout.setBackground(rbg);
                            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The name below uses
                            // width 0 with weight 1 so it fills the space left after the badge.
                            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
                            rlp.setMargins(dp(2), dp(4), dp(2), dp(4));
                            TextView badge = new TextView(activity);
                            badge.setText(tag);
                            badge.setTextSize(11f);
                            badge.setTextColor(ContextCompat.getColor(activity, R.color.color_dawn_top));
                            badge.setGravity(android.view.Gravity.CENTER);
                            badge.setPadding(dp(6), dp(2), dp(6), dp(2));
                            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
                            bg.setColor(ContextCompat.getColor(activity, R.color.color_brand_solid));
                            bg.setCornerRadius(dp(6));
                            badge.setBackground(bg);
                            rowLayout.addView(badge);
                            TextView name = new TextView(activity);
                            name.setText((r.getTitle() != null && !r.getTitle().isEmpty() ? r.getTitle() : "--") + price);
                            name.setTextSize(12f);
                            name.setTextColor(ContextCompat.getColor(activity, R.color.legacy_text_sub_a));
                            name.setMaxLines(2);
                            name.setEllipsize(android.text.TextUtils.TruncateAt.END);
                            name.setPadding(dp(8), 0, 0, 0);
                            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, -2, 1f);
                            name.setLayoutParams(np);
                            rowLayout.addView(name);
                            // The lambda captures this loop's item, so each row opens its own
                            // item.
                            rowLayout.setOnClickListener(v2 -> openRelatedItem(r));
                            ll.addView(rowLayout, rlp);
                            shown++;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The superclass handler runs only for a non-null throwable; the error
                        // line is shown in either case.
                        if (e != null) super.onError(e);
                        showRelatedError(ll, root, questionId, classifyText(e));
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        showRelatedError(ll, root, questionId, msg);
                    }

                    @Override
                    public void onFinal() {
                    }
                });
    }

    /**
     * Fetches answer statistics for one question and fills the count and rate lines from the first
     * entry only. An empty or null result leaves the views unchanged.
     */
    private void loadAnswerStatistics(String qid, TextView tvUserCount, TextView tvUserRate,
                                      TextView tvAllCount, TextView tvAllRate, TextView tvMeta, ExamJsonBean bean) {
        ApiClients.getService()
                .getAnswerStatic(userId, qid)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<AnswerStatic>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(@NonNull ArrayList<AnswerStatic> answerStatics) {
                        try {
                            if (answerStatics != null && answerStatics.size() > 0) {
                                tvUserCount.setText(new StringBuilder(activity.getString(R.string.copy_java_do_error_adapter_003))
                                        .append(answerStatics.get(0).getUserCount())
                                        .append(activity.getString(R.string.copy_java_learn_point_many_adapter_006)));
                                tvAllCount.setText(new StringBuilder(activity.getString(R.string.copy_java_do_error_adapter_005))
                                        .append(answerStatics.get(0).getAllCount())
                                        .append(activity.getString(R.string.copy_java_learn_point_many_adapter_006)));
                                tvUserRate.setText(
                                        new StringBuilder(activity.getString(R.string.copy_java_do_error_adapter_006))
                                                .append(answerStatics.get(0).getUserRightRate()).append("%"));
                                tvAllRate.setText(
                                        new StringBuilder(activity.getString(R.string.copy_java_do_error_adapter_007))
                                                .append(answerStatics.get(0).getAllRightRate()).append("%"));
                                int allCnt = answerStatics.get(0).getAllCount();
                                // The rate is used for difficulty only when at least one answer
                                // exists; otherwise -1 makes bindQuestionMeta leave out the
                                // difficulty part. For example 73.4 rounds to 73.
                                int allRatePct = allCnt > 0 ? (int) Math.round(answerStatics.get(0).getAllRightRate()) : -1;
                                bindQuestionMeta(tvMeta, bean, allRatePct);
                            }
                        } catch (Exception e) {
                            ErrorLogger.logDebug(e.toString());
                        }
                    }
                });
    }

    /**
     * Saves a peer note and, once the server confirms, appends it to the page locally without
     * reloading the list.
     */
    private void savePeerNote2(String content, View root) {
        try {
            String uid = userId == null ? "" : userId;
            if (uid.isEmpty()) {
                AppUtils.showToastQueued(activity, AppUtils.getStringById(R.string.copy_java_do_exam_adapter_010));
                return;
            }
            String courseCode = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
            // The title is the first 20 characters, for example a 25-character note sends its
            // first 20 as the title and the whole text as content.
            String title = content.length() > 20 ? content.substring(0, 20) : content;
            ApiClients.getService()
                    .savePeerNote(uid, courseCode == null ? "" : courseCode, "", 0L, title, content)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<Map<String, Object>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(@NonNull Map<String, Object> data) {
                            appendNoteView(content, root);
                            AppUtils.showToastQueued(activity, AppUtils.getStringById(R.string.copy_java_do_exam_adapter_011));
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            AppUtils.showToastQueued(activity, AppUtils.getStringById(R.string.copy_java_do_exam_adapter_010));
                        }

                        @Override
                        public void onFinal() {
                        }
                    });
        } catch (Exception ignored) {
            ErrorLogger.logIgnored(ignored);
        }
    }

    /**
     * The colour is chosen by whether the text contains "正确": success colour if it does, red
     * otherwise. The toast is posted to the main handler.
     */
    private void showAnswerFeedback(String text) {
        try {
            int colorRes = text.contains("正确") ? R.color.color_score_success : R.color.color_trade_red_deep;
            int color = ContextCompat.getColor(activity, colorRes);
            SpannableString s = new SpannableString(text);
            s.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            AppUtils.getMainHandler().post(() -> showToast(s));
        } catch (Exception ignored) {
            ErrorLogger.logIgnored(ignored);
        }
    }

    private void showNoteDialog(View root) {
        try {
            EditText input = new EditText(activity);
            input.setHint(activity.getString(R.string.copy_java_do_exam_adapter_008));
            input.setMaxLines(5);
            input.setMinLines(3);
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.copy_java_do_exam_adapter_009))
                    .setView(input)
                    .setPositiveButton(activity.getString(R.string.copy_re_publish), (dialog, which) -> publishNote(input, root, dialog, which))
                    .setNegativeButton(activity.getString(R.string.copy_se_cancel), null)
                    .show();
        } catch (Exception ignored) {
            ErrorLogger.logIgnored(ignored);
        }
    }

    /**
     * Hides the empty-state view and appends one bullet row; it does nothing if the note list view
     * is missing.
     */
    private void appendNoteView(String content, View root) {
        try {
            View empty = root.findViewById(R.id.ll_note_empty);
            if (empty != null) empty.setVisibility(View.GONE);
            LinearLayout list = root.findViewById(R.id.ll_note_list);
            if (list == null) return;
            TextView tv = new TextView(activity);
            tv.setText("· " + content);
            tv.setTextSize(13f);
            tv.setTextColor(ContextCompat.getColor(activity, R.color.text_main_v2));
            tv.setPadding(dp(4), dp(8), dp(4), dp(8));
            list.addView(tv);
        } catch (Exception ignored) {
            ErrorLogger.logIgnored(ignored);
        }
    }

    /**
     * Static entry point that forwards to the private recordAnswer, so code outside this class can
     * record a pick on a given adapter.
     */
    public static void recordAnswerExternal(SelmeTroPagerAdapter adapter, String type, HashMap<String, String> map,
                                            ExamJsonBean bean, int position, ExamItemAdapter itemAdapter,
                                            List<String> answers, List<String> answerLabels) {
        adapter.recordAnswer(type, map, bean, position, itemAdapter, answers, answerLabels);
    }

    private void openRelatedItem(ContentRelItem r) {
        // Exam rows go through the unlock check; other rows open a content layer page.
        if ("exam".equals(r.getType())) {
            unlockAndStartExam(r);
            return;
        }
        // Question rows and all other non-exam types open different layer pages. Both get the
        // tapped item's id.
        String page = "question".equals(r.getType()) ? "layer_page.content.L12" : "layer_page.content.L11";
        LayerPageActivity.start(activity, page, null, null, r.getId());
    }

    /**
     * Replaces the container's content with one muted line. A tap on it runs loadRelatedContent
     * again for the same question and root, which clears the container first.
     */
    private void showRelatedError(LinearLayout ll, View root, String questionId, String msg) {
        try {
            // A detached container is left alone so a late response does not touch a page that has
            // been removed.
            if (ll.getParent() == null) return;
            ll.removeAllViews();
            TextView error = new TextView(activity);
            // A null or blank message falls back to the generic error string; otherwise the
            // trimmed message is shown.
            error.setText(msg == null || msg.trim().isEmpty() ? AppUtils.getStringById(R.string.copy_plan_error) : msg.trim());
            error.setTextSize(11f);
            error.setTextColor(ContextCompat.getColor(activity, R.color.text_muted_v2));
            error.setOnClickListener(v -> loadRelatedContent(questionId, root));
            ll.addView(error);
        } catch (Throwable ignored) {
            ErrorLogger.logIgnored(ignored);
        }
    }

    /**
     * Looks up the user's own exam record for examId in the free-exam list and starts the exam
     * with that record id if found.
     */
    private void startFreeExam(String uid, String examId) {
        try {
            String courseCode = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
            ApiClients.getService()
                    .getFreeExamList(uid, courseCode)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<List<FreeExamListBean>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(@NonNull List<FreeExamListBean> list) {
                            String userExamId = null;
                            if (list != null) {
                                for (FreeExamListBean b : list) {
                                    if (b != null && examId.equals(b.getExamId()) && b.getUserExamId() != null) {
                                        userExamId = b.getUserExamId();
                                        break;
                                    }
                                }
                            }
                            if (userExamId != null) {
                                SelmeTroActivity.startExam(activity, 0, userExamId);
                            } else {
                                // With no matching record, or after a network error, the exam is
                                // started with the exam id itself.
                                SelmeTroActivity.startExam(activity, 0, examId);
                            }
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            SelmeTroActivity.startExam(activity, 0, examId);
                        }
                    });
        } catch (Exception e) {
            AppUtils.showToastQueued(activity, AppUtils.getStringById(R.string.copy_java_do_exam_adapter_017));
        }
    }

    /**
     * Handles a tap on a related exam row: checks the id and the logged-in user, then starts free
     * or already unlocked exams, and offers recharge for locked paid exams.
     */
    private void unlockAndStartExam(ContentRelItem item) {
        try {
            String examId = item.getId();
            int coinCost = item.getCoinCost();
            if (examId == null || examId.isEmpty()) {
                AppUtils.showToastQueued(activity, AppUtils.getStringById(R.string.copy_java_do_exam_adapter_012));
                return;
            }
            // The user id is read fresh from preferences here, not taken from the userId field.
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (uid == null || uid.isEmpty()) {
                AppUtils.showToastQueued(activity, AppUtils.getStringById(R.string.copy_java_xueba_note_list_activity_001));
                return;
            }
            // Free exams start immediately; paid exams check and confirm unlock first.
            if (coinCost <= 0) {
                startFreeExam(uid, examId);
                return;
            }
            ApiClients.getService()
                    .checkUnlocked(uid, "exam", examId)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<UnlockResultBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(@NonNull UnlockResultBean r) {
                            // Unlocked paid exams go through the same start path as free ones.
                            if (r != null && r.isUnlocked()) {
                                startFreeExam(uid, examId);
                                return;
                            }
                            if (coinCost > 0) {
                                new android.app.AlertDialog.Builder(activity)
                                        .setTitle(activity.getString(R.string.copy_java_do_exam_adapter_013))
                                        .setMessage("「" + (item.getTitle() == null ? activity.getString(R.string.copy_java_do_exam_adapter_014) : item.getTitle()) + "」需要 " + coinCost + " 学币兑换\n\n当前余额不足或未兑换，可到「我的 - VIP/学币」充值后兑换")
                                        .setPositiveButton(activity.getString(R.string.copy_coin_grid_recharge), (dialog, which) -> {
                                            try {
                                                // The recharge button opens MainActivity with the
                                                // "goVip" extra set to true.
                                                if (activity instanceof Activity) {
                                                    activity.startActivity(new Intent(activity, MainActivity.class).putExtra("goVip", true));
                                                }
                                            } catch (Exception e) {
                                                ErrorLogger.logIgnored(e);
                                            }
                                        })
                                        .setNegativeButton(activity.getString(R.string.copy_se_cancel), null)
                                        .show();
                            } else {
                                AppUtils.showToastQueued(activity, AppUtils.getStringById(R.string.copy_java_do_exam_adapter_015));
                            }
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            AppUtils.showToastQueued(activity, AppUtils.getStringById(R.string.copy_java_do_exam_adapter_016));
                        }
                    });
        } catch (Exception e) {
            AppUtils.showToastQueued(activity, AppUtils.getStringById(R.string.copy_java_do_exam_adapter_017));
        }
    }

    /**
     * Sends the chosen reason. On a TRUE response the button shows the done text and is disabled,
     * so the same page cannot submit again.
     */
    private void sendWrongReason(TextView tvWrongReason, String qid, String reason) {
        ApiClients.getService()
                .setWrongReason(userId, qid, reason)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(@NonNull Boolean b) {
                        try {
                            if (Boolean.TRUE.equals(b) && tvWrongReason != null) {
                                tvWrongReason.setText(R.string.copy_wrong_reason_done);
                                tvWrongReason.setEnabled(false);
                            }
                        } catch (Exception e) {
                            ErrorLogger.logIgnored(e);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    /**
     * Null, empty and the literal "null" all become "未答". Otherwise commas are removed, so "A,C"
     * gives "AC".
     */
    private String formatAnswer(String answer) {
        if (answer == null || answer.equals("") || answer.equals("null")) {
            return "未答";
        }
        answer = answer.replace(",", "");
        return answer;
    }

    /**
     * Shows the knowledge-review banner for a wrongly answered question; the keyword is revealed on tap.
     */
    private void bindKnowledgeReview(View root, ExamJsonBean bean) {
        try {
            LinearLayout box = root.findViewById(R.id.ll_knowledge_review);
            if (box == null) return;
            TextView tvToggle = root.findViewById(R.id.tv_knowledge_review_toggle);
            TextView tvKeyword = root.findViewById(R.id.tv_knowledge_review_keyword);
            TextView tvProgress = root.findViewById(R.id.tv_knowledge_review_progress);
            if (tvToggle == null || tvKeyword == null || tvProgress == null) return;
            // The keyword is the question class name if non-blank, otherwise the level path,
            // passed through normalizeVariant. The banner is hidden unless both the keyword and
            // the incorrect-question id are non-blank.
            String keyword = bean == null ? null : normalizeVariant(
                    bean.getQuestionClassName() != null && !bean.getQuestionClassName().trim().isEmpty()
                            ? bean.getQuestionClassName()
                            : (bean.getQuestionLevelPath() == null ? "" : bean.getQuestionLevelPath())
            );
            String incorrectId = bean == null ? null : bean.getIncorrectQuestionId();
            if (incorrectId == null || incorrectId.trim().isEmpty() || keyword == null || keyword.trim().isEmpty()) {
                box.setVisibility(View.GONE);
                return;
            }
            box.setVisibility(VISIBLE);
            tvKeyword.setText(keyword.trim());
            tvKeyword.setVisibility(View.GONE);
            tvProgress.setText(R.string.copy_wrong_knowledge_review_progress);
            tvToggle.setText(R.string.copy_wrong_knowledge_review_toggle);
            // A one-element array is used as a mutable flag that the lambda can change. It is
            // created on each bind, so a rebuilt page starts hidden again.
            final Boolean[] revealed = {Boolean.FALSE};
            tvToggle.setOnClickListener(v -> {
                toggleKnowledgeReview(revealed, tvKeyword, tvToggle, tvProgress, v);
            });
        } catch (Exception ignored) {
            ErrorLogger.logIgnored(ignored);
        }
    }

    /**
     * Builds the line "source path · index · difficulty", leaving out empty parts, and hides the
     * view when nothing remains. Any exception also hides it.
     */
    private void bindQuestionMeta(TextView meta, ExamJsonBean bean, int rightRatePct) {
        if (meta == null || bean == null || activity == null) return;
        try {
            // Labels come from the render-config override when it is non-blank, otherwise from the
            // string resource.
            String sourceLabel = getConfigString("qb_source_prefix", R.string.copy_qb_source_prefix);
            String difficultyLabel = getConfigString("qb_difficulty_prefix", R.string.copy_qb_difficulty_prefix);
            String path = bean.getQuestionLevelPath();
            if (path == null || path.trim().isEmpty()) {
                path = bean.getQuestionClassName();
            }
            StringBuilder line = new StringBuilder();
            if (path != null && !path.trim().isEmpty()) {
                line.append(sourceLabel).append(path.trim());
            }
            // The index part is added only for a positive sort value.
            if (bean.getSort() > 0) {
                if (line.length() > 0) line.append(" · ");
                line.append(activity.getString(R.string.copy_qb_source_index, bean.getSort()));
            }
            if (rightRatePct >= 0 && difficultyLabels.length > 0) {
                if (line.length() > 0) line.append(" · ");
                // Each 20 points of right rate moves up one label, capped at the last. For example
                // 73 gives band 3, and 100 gives 5, capped to 4. The max with 0 guards negative
                // bands.
                int band = Math.min(rightRatePct / 20, difficultyLabels.length - 1);
                line.append(difficultyLabel).append(" ").append(activity.getString(difficultyLabels[Math.max(band, 0)]));
            }
            meta.setText(line.toString());
            meta.setVisibility(line.length() == 0 ? View.GONE : View.VISIBLE);
        } catch (Exception ignored) {
            meta.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the lock overlay when the resolved access state is VIP_BADGE or LOCKED. It also wires
     * the unlock, AI and note-publish buttons and starts loading peer notes.
     */
    private void bindVipLock(View root) {
        if (root == null) return;
        try {
            android.widget.FrameLayout lock = root.findViewById(R.id.ll_vip_lock);
            TextView tvUnlock = root.findViewById(R.id.tv_vip_unlock);
            TextView tvAi = root.findViewById(R.id.tv_ai_deep_analysis);
            // All three views must exist. Otherwise nothing is wired, not even the note loading
            // further down.
            if (lock == null || tvUnlock == null || tvAi == null) return;
            boolean unlocked = CoinManager.isVip(activity);
            ContentAccessUtils.AccessState access = ContentAccessUtils.resolveAccessState(
                    activity,
                    null,
                    "vip",
                    unlocked,
                    "view"
            );
            boolean locked = access == ContentAccessUtils.AccessState.VIP_BADGE || access == ContentAccessUtils.AccessState.LOCKED;
            lock.setVisibility(locked ? VISIBLE : View.GONE);
            tvUnlock.setText(R.string.copy_perm930_analysis_lock_btn);
            tvUnlock.setOnClickListener(this::onUnlockAnalysis);
            tvAi.setOnClickListener(this::onAiAnalysis);
            View tvPublish = root.findViewById(R.id.tv_note_publish);
            if (tvPublish != null) {
                tvPublish.setOnClickListener(v -> onPublishNote(root, v));
            }
            loadPeerNotes(root);
        } catch (Exception ignored) {
            ErrorLogger.logIgnored(ignored);
        }
    }

    /**
     * The wrong-reason button appears only when the question has a non-blank incorrect-question
     * id. A tap opens the reason dialog for that id.
     */
    private void bindWrongReason(View root, ExamJsonBean bean) {
        try {
            TextView tvWrongReason = root.findViewById(R.id.tv_wrong_reason);
            if (tvWrongReason == null) return;
            String qid = bean == null ? null : bean.getIncorrectQuestionId();
            if (qid == null || qid.trim().isEmpty()) {
                tvWrongReason.setVisibility(GONE);
                return;
            }
            tvWrongReason.setVisibility(View.VISIBLE);
            tvWrongReason.setOnClickListener(v -> {
                showWrongReasonDialog(qid, tvWrongReason, v);
            });
        } catch (Exception ignored) {
            ErrorLogger.logIgnored(ignored);
        }
    }

    /**
     * Collapses the listed variant phrases in order. For example "易错变形" becomes "易错" and "变形变形"
     * becomes "变形"; null or empty text gives "".
     */
    private String normalizeVariant(String text) {
        if (text == null || text.isEmpty()) return "";
        return text
                .replace("变形变形", "变形")
                .replace("预测变形", "预测")
                .replace("易错变形", "易错")
                .replace("逆向变形", "逆向")
                .replace("延伸变形", "延伸");
    }

    /**
     * A non-blank override from RenderConfigProvider for the "do_exam" scope wins. A blank
     * override or any thrown error falls back to the resource string.
     */
    private String getConfigString(String key, int fallbackResId) {
        try {
            String configured = RenderConfigProvider.copyOverride(activity, "do_exam", key);
            if (configured != null && !configured.trim().isEmpty()) {
                return configured;
            }
        } catch (Throwable ignored) {
            ErrorLogger.logIgnored(ignored);
        }
        return activity.getString(fallbackResId);
    }

    /**
     * Converts dp to pixels and rounds to nearest. For example at density 2.75, dp(10) is 27.5
     * plus 0.5, truncated to 28.
     */
    private int dp(int v) {
        float d = activity.getResources().getDisplayMetrics().density;
        return (int) (v * d + 0.5f);
    }

    private void hideWrongReason(View root) {
        try {
            TextView tvWrongReason = root.findViewById(R.id.tv_wrong_reason);
            if (tvWrongReason != null) {
                tvWrongReason.setVisibility(GONE);
            }
        } catch (Exception ignored) {
            ErrorLogger.logIgnored(ignored);
        }
    }

    /**
     * Clears the "n" marker of the answer record at the given position and rebinds the pages.
     *
     * @param index question position in array
     * @return true if the record had a marker and was reset
     */
    public boolean restartQuestion(int index) {
        try {
            if (answerRecords == null || index < 0 || index >= answerRecords.size()
                    || answerRecords.get(index) == null) return false;
            HashMap<String, String> m = answerRecords.get(index);
            // Only records that carry a non-empty "n" value can be restarted; a missing or empty
            // value returns false and leaves the record unchanged.
            String n = m.get("n");
            if (n == null || n.isEmpty()) return false;
            // Clear the marker and the wrong reason, restart the timer.
            m.put("n", "");
            m.remove("wrong_reason");
            m.put("start_time", String.valueOf(System.currentTimeMillis()));
            // Rebuilds all live pages so the reset record is shown right away.
            notifyDataSetChanged();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public int getCount() {
        // No extra page is added after the last question; the count equals the list size.
        return beans.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Pages are the inflated views themselves, so identity comparison is enough.
        return view == object;
    }

    /**
     * The list is stored as given, not copied, so the caller and this adapter share the same list;
     * it must hold a slot for each position before recordAnswer runs.
     */
    public void setAnswerRecords(ArrayList<HashMap<String, String>> records) {
        this.answerRecords = records;
    }

    public void setReviewMode(boolean review) {
        this.reviewMode = review;
    }

    public void setExamMode(boolean exam) {
        this.examMode = exam;
    }

    public void setFinishCallback(Runnable cb) {
        this.finishCallback = cb;
    }

    public void setForceAnswerShown(boolean show) {
        this.forceAnswerShown = show;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Every page is reported as changed, so notifyDataSetChanged destroys and rebuilds all
        // live pages. That is how mode changes and new answers reach pages already on screen.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view is inflated without a parent and bound before it is added to the container; the
        // returned view is the key checked by isViewFromObject.
        View view = View.inflate(activity, R.layout.item_do_exam, null);
        bindItem(view, position);
        container.addView(view);
        return view;
    }
}
