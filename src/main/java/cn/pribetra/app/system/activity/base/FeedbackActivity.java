/*
 * Collects free-text feedback, optionally prefixed with a chosen type or category label, submits
 * it for the stored user, and shows up to five of that user's earlier feedback records. onCreate
 * reads the "feedback_type" extra to pick the title and decide which chip row appears: the
 * layout's type row for question errors and reports, or a category row built in code for
 * suggestions or no type. Chip taps update selectedType or selectedCategory, and submitFeedback
 * reads them to build the content prefix. Visible text can be replaced by RenderConfigProvider
 * overrides under the "accusation" scope. A successful submit toasts and closes the screen; a
 * failed one only toasts.
 */
package cn.pribetra.app.system.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.min.FeedbackRecordBean;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.CommonTitleBar;

import network.ApiClients;
import network.RxSchedulers;

import java.util.ArrayList;

/**
 * 公共 - 意见反馈
 * 提交成功后关闭 Activity
 */
public class FeedbackActivity extends ThemedAppCompatActivity {

    /**
     * Index into typeViews, or -1 when no type is chosen; a second tap on the same chip resets it
     * to -1.
     */
    private int selectedType = -1;
    private TextView[] typeViews;
    /**
     * Index into categoryViews, or -1; addCategoryChips sets it to 0, so a built category row
     * always starts with the first chip selected.
     */
    private int selectedCategory = -1;
    private TextView[] categoryViews;

    /**
     * The extra is added only when non-null; without it the screen falls back to the generic title
     * and shows category chips. FLAG_ACTIVITY_NEW_TASK is added for non-Activity contexts, which
     * cannot start an activity into an existing task.
     */
    public static void start(Context context, String feedbackType) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        if (feedbackType != null) {
            intent.putExtra("feedback_type", feedbackType);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        CommonTitleBar titleBar = findViewById(R.id.common_title);
        // 根据传入类型设置标题
        String feedbackType = getIntent().getStringExtra("feedback_type");
        // "question_error" and "report" get their own titles; any other value, including null,
        // uses the generic one. A non-null override on the next line replaces whichever was
        // picked.
        String defaultTitle = "question_error".equals(feedbackType) ? "试题纠错"
                : "report".equals(feedbackType) ? "问题报告" : "意见反馈";
        String titleText = RenderConfigProvider.copyOverride(this, "accusation", "title");
        if (titleBar != null) titleBar.setmTitle(titleText != null ? titleText : defaultTitle);

        RenderConfigProvider.bindCopyIfSet((TextView) findViewById(R.id.tv_feedback_hint), this, "accusation", "hint");
        EditText etFeedback = findViewById(R.id.et_feedback);
        // 可配置的输入框占位
        String hintText = RenderConfigProvider.copyOverride(this, "accusation", "input_hint");
        if (etFeedback != null && hintText != null) {
            etFeedback.setHint(hintText);
        }
        TextView btnSubmit = findViewById(R.id.btn_feedback_submit);
        RenderConfigProvider.bindCopyIfSet(btnSubmit, this, "accusation", "submit");

        if (btnSubmit != null) {
            // The listener captures the EditText, so the text is read at click time, not when the
            // screen is created.
            btnSubmit.setOnClickListener(v -> submitFeedback("accusation", etFeedback));
        }

        // 问题类型选择（纠错/报错模式显示）
        if ("question_error".equals(feedbackType) || "report".equals(feedbackType)) {
            LinearLayout typesRow = findViewById(R.id.ll_feedback_types);
            if (typesRow != null) {
                typesRow.setVisibility(View.VISIBLE);
                RenderConfigProvider.bindCopyIfSet((TextView) findViewById(R.id.tv_feedback_type_label), this, "accusation", "report_type_label");
                TextView tvStem = findViewById(R.id.tv_feedback_type_stem);
                TextView tvAnswer = findViewById(R.id.tv_feedback_type_answer);
                TextView tvAnalysis = findViewById(R.id.tv_feedback_type_analysis);
                TextView tvOther = findViewById(R.id.tv_feedback_type_other);
                typeViews = new TextView[]{tvStem, tvAnswer, tvAnalysis, tvOther};
                for (int i = 0; i < typeViews.length; i++) {
                    if (typeViews[i] != null) {
                        final int idx = i;
                        typeViews[i].setOnClickListener(v -> {
                            // Toggle: with selectedType 1, tapping chip 1 clears it to -1, while
                            // tapping chip 2 moves the selection to 2.
                            selectedType = (selectedType == idx) ? -1 : idx;
                            refreshTypeChips();
                        });
                    }
                }
                // Initial paint with nothing selected, so every type chip gets the normal text
                // colour.
                refreshTypeChips();
            }
        }

        // 建议类反馈显示分类标签
        if (feedbackType == null || "suggestion".equals(feedbackType)) {
            // Category chips appear only for null or "suggestion"; in question_error/report mode
            // categoryViews stays null, and other type values show neither row, so no prefix is
            // added.
            addCategoryChips("accusation");
        }

        // 历史反馈查询
        loadHistory("accusation");
    }

    /**
     * Converts dp to pixels, rounding to nearest: 36dp at density 1.5 gives 54 + 0.5 = 54.5,
     * truncated to 54.
     */
    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (v * d + 0.5f);
    }

    /**
     * 代码动态构建反馈分类标签行与奖励提示卡，插入到 feedback_shell_body 顶部。
     */
    private void addCategoryChips(String scope) {
        // Any failure is logged and the section is not added, because it is attached to the shell
        // only at the very end.
        try {
            LinearLayout shell = findViewById(R.id.feedback_shell_body);
            if (shell == null) return;

            String[] labels = {
                    getString(R.string.e_ugc_fb_type_suggest),
                    getString(R.string.e_ugc_fb_type_problem),
                    getString(R.string.e_ugc_fb_type_content),
                    getString(R.string.e_ugc_fb_type_other),
            };

            LinearLayout section = new LinearLayout(this);
            section.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            slp.bottomMargin = dp(12);
            section.setLayoutParams(slp);

            TextView label = new TextView(this);
            label.setText(R.string.e_ugc_fb_type_label);
            label.setTextColor(getResources().getColor(R.color.color_text_sub));
            label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.ts_aux));
            RenderConfigProvider.bindCopyIfSet(label, this, scope, "opinion_type_label");
            section.addView(label);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = dp(8);
            row.setLayoutParams(rlp);

            // One chip per label, so four; the array is later read by refreshCategoryChips and
            // submitFeedback.
            categoryViews = new TextView[labels.length];
            for (int i = 0; i < labels.length; i++) {
                final int idx = i;
                TextView chip = new TextView(this);
                chip.setText(labels[i]);
                chip.setGravity(Gravity.CENTER);
                chip.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.ts_aux));
                chip.setOnClickListener(v -> onCategoryClicked(idx, v));
                // Zero width with weight 1 makes the four chips share the row width equally; only
                // chips after the first get a left margin, giving 8dp gaps between them.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, dp(36), 1f);
                if (i > 0) lp.leftMargin = dp(8);
                chip.setLayoutParams(lp);
                categoryViews[i] = chip;
                row.addView(chip);
            }
            section.addView(row);

            TextView reward = new TextView(this);
            reward.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.ts_aux));
            reward.setTextColor(getResources().getColor(R.color.color_text_main));
            reward.setLineSpacing(dp(2), 1.3f);
            reward.setBackgroundResource(R.drawable.bg_card_brand_soft_v2);
            int pad = getResources().getDimensionPixelSize(R.dimen.gap_12);
            reward.setPadding(pad, pad, pad, pad);
            // Unlike bindCopyIfSet, this call passes the bundled tip string as the fallback text.
            RenderConfigProvider.bindCopy(reward, this, scope,
                    "opinion_reward_tip", getString(R.string.e_ugc_fb_tip));
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.topMargin = dp(12);
            reward.setLayoutParams(tlp);
            section.addView(reward);

            // Preselecting the first category means a suggestion is prefixed even if the user
            // never taps a chip.
            selectedCategory = 0;
            refreshCategoryChips();
            // Index 0 places the section above the shell's existing children.
            shell.addView(section, 0);
        } catch (Throwable ignored) {
            LogUtils.logError(ignored);
        }
    }

    /**
     * Selects without toggling, so unlike the type chips a category cannot be cleared once chosen.
     */
    private void onCategoryClicked(int idx, View v) {
        selectedCategory = idx;
        refreshCategoryChips();
    }

    /**
     * Selected chip gets the "on" background and white text; all others get the "off" background
     * and main text colour.
     */
    private void refreshCategoryChips() {
        if (categoryViews == null) {
            return;
        }
        for (int i = 0; i < categoryViews.length; i++) {
            TextView tv = categoryViews[i];
            if (tv == null) {
                continue;
            }
            boolean on = selectedCategory == i;
            tv.setBackgroundResource(on ? R.drawable.bg_cat_chip_on_v2
                    : R.drawable.bg_cat_chip_off_v2);
            tv.setTextColor(getResources().getColor(
                    on ? R.color.white : R.color.color_text_main));
        }
    }

    /**
     * Type chips only change text colour: brand colour for the selected index, main colour for the
     * rest.
     */
    private void refreshTypeChips() {
        if (typeViews == null) return;
        for (int i = 0; i < typeViews.length; i++) {
            if (typeViews[i] != null) {
                typeViews[i].setTextColor(getResources().getColor(
                        selectedType == i ? R.color.color_brand_deep : R.color.color_text_main));
            }
        }
    }

    /**
     * 提交意见，成功后 Toast 并 finish()
     */
    private void submitFeedback(String scope, EditText etFeedback) {
        try {
            // A missing view or text yields "", and trimming turns whitespace-only input into "",
            // so both hit the empty-input toast and return without a request.
            String content = etFeedback != null && etFeedback.getText() != null
                    ? etFeedback.getText().toString().trim() : "";
            if (content.isEmpty()) {
                Toast.makeText(this, getString(R.string.copy_java_min_fragment_068), Toast.LENGTH_SHORT).show();
                return;
            }

            // 试题纠错类型作为内容前缀
            if (selectedType >= 0 && typeViews != null && typeViews[selectedType] != null) {
                content = "[" + typeViews[selectedType].getText().toString() + "] " + content;
            } else if (selectedCategory >= 0 && categoryViews != null
                    && categoryViews[selectedCategory] != null) {
                // 否则以建议分类作为内容前缀
                content = "[" + categoryViews[selectedCategory].getText().toString() + "] "
                        + content;
            }

            // An absent user id falls back to "", so the request is still sent, with an empty id.
            String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            // Overrides are read before subscribing so the callbacks only choose between these
            // values and the bundled strings.
            String successText = RenderConfigProvider.copyOverride(this, scope, "thanks");
            String failureText = RenderConfigProvider.copyOverride(this, scope, "fail");
            // Success goes to onSubmitSuccess and any error to onSubmitFailed; nothing else reacts
            // to the request.
            ApiClients.getInstance().submitOpinion(userId != null ? userId : "", content)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(
                            data -> onSubmitSuccess(successText, data),
                            throwable -> onSubmitFailed(failureText, throwable)
                    );
        } catch (Exception e) {
            // Only exceptions thrown while building or subscribing land here; request errors go
            // through onSubmitFailed instead.
            Toast.makeText(this, getString(R.string.copy_java_min_fragment_071), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the screen only on success.
     */
    private void onSubmitSuccess(String successText, Data data) throws Exception {
        Toast.makeText(this, successText != null ? successText : getString(R.string.copy_java_min_fragment_069), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Leaves the screen open with the typed text intact so the user can resubmit.
     */
    private void onSubmitFailed(String failureText, Throwable throwable) throws Exception {
        Toast.makeText(this, failureText != null ? failureText : getString(R.string.copy_java_min_fragment_070), Toast.LENGTH_SHORT).show();
    }

    /**
     * 查询当前用户的历史反馈，未登录时跳过。
     */
    private void loadHistory(String scope) {
        try {
            // A missing or blank user id means not logged in, so history is skipped and its
            // section is never made visible.
            String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (userId == null || userId.trim().isEmpty()) {
                return;
            }
            // Errors go to the no-op ignoreError, so a failed history load leaves the section
            // hidden without any message.
            ApiClients.getInstance().listMyOpinion(userId.trim())
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(
                            data -> onHistoryLoaded(data),
                            throwable -> ignoreError(throwable)
                    );
        } catch (Exception ignored) { }
    }

    /**
     * A null response or payload returns early, so the history section stays as the layout left
     * it.
     */
    private void onHistoryLoaded(Data data) throws Exception {
        if (data == null || data.data == null) {
            return;
        }
        showHistory((ArrayList<FeedbackRecordBean>) data.data);
    }

    private void showHistory(ArrayList<FeedbackRecordBean> records) {
        LinearLayout listContainer = findViewById(R.id.ll_feedback_history_items);
        View history = findViewById(R.id.ll_feedback_history);
        if (listContainer == null || history == null) {
            return;
        }
        // An empty list returns before the section is made visible.
        if (records == null || records.isEmpty()) {
            return;
        }
        // Clears earlier rows so a repeated call does not stack duplicate entries.
        listContainer.removeAllViews();
        int idx = 0;
        for (FeedbackRecordBean r : records) {
            // Stops at the first null record or after five entries, so 8 records produce 5 rows.
            if (r == null || idx >= 5) {
                break;
            }
            idx++;
            // A non-blank reply selects the "replied" status, the darker text colour, and an extra
            // reply line.
            boolean replied = r.getReply() != null && !r.getReply().trim().isEmpty();
            StringBuilder sb = new StringBuilder();
            // Row text is "status · createTime", then the content on the next line, then the reply
            // prefix and reply when present; missing time or content is simply left out.
            sb.append(getString(replied ? R.string.copy_feedback_status_replied : R.string.copy_feedback_status_wait));
            if (r.getCreateTime() != null) {
                sb.append(" · ").append(r.getCreateTime());
            }
            if (r.getContent() != null) {
                sb.append("\n").append(r.getContent());
            }
            if (replied) {
                sb.append("\n").append(getString(R.string.copy_feedback_reply_prefix)).append(r.getReply());
            }
            TextView item = new TextView(this);
            item.setText(sb.toString());
            item.setTextColor(getResources().getColor(replied ? R.color.color_text_main : R.color.color_text_sub));
            float d = getResources().getDisplayMetrics().density;
            item.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.ts_aux));
            // 8dp truncated, not rounded: at density 2.625 that is 21px of space below each row.
            int vMargin = (int) (8 * d);
            item.setPadding(0, 0, 0, vMargin);
            listContainer.addView(item);
            // Dividers go only between rows: with 3 records they follow rows 1 and 2; with 7
            // records they follow rows 1–4 but not the fifth, the last one shown.
            if (idx < records.size() && idx < 5) {
                View divider = new View(this);
                divider.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
                divider.setBackgroundColor(getResources().getColor(R.color.color_hairline));
                listContainer.addView(divider);
            }
        }
        // The section becomes visible only after its rows have been rebuilt.
        history.setVisibility(View.VISIBLE);
    }

    /**
     * Deliberately empty error handler used for the history request.
     */
    private static void ignoreError(Throwable t) {
    }
}
