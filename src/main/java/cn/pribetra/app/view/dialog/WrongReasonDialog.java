/*
 * Lets the user pick why an answer was wrong and reports the choice as a code through
 * OnReasonSelected. The layout offers four fixed reasons, an optional free-text reason sent to the
 * server, a button that opens AiHistoryDialog, and extra buttons built from a server lexicon of
 * recommended reasons. onCreate reads the ids from setReasonIds only once, so setReasonIds must be
 * called before the dialog is first shown for the custom and history parts to appear. Every
 * selection goes through notifySelected and then dismisses.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.entity.learn.WrongReasonLexiconBean;
import cn.pribetra.app.theme.ThemeApplier;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 错题归因选择对话框。
 */
public class WrongReasonDialog extends Dialog implements View.OnClickListener {
    /**
     * Refilled on each lexicon response; it holds only recommended entries with a non-blank code,
     * in server order.
     */
    private final List<WrongReasonLexiconBean> mRecommendedReasons = new ArrayList<>();
    /**
     * Read at selection time, so it may be set any time before a choice; without it, selections
     * just close the dialog.
     */
    private OnReasonSelected mCallback;
    private String mQuestionBankId;
    private String mSubmissionId;

    public WrongReasonDialog(@NonNull Context context) {
        super(context, R.style.MyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wrong_reason);
        ThemeApplier.applyToWindow(getWindow());

        findViewById(R.id.tv_reason_misread).setOnClickListener(this);
        findViewById(R.id.tv_reason_calc).setOnClickListener(this);
        findViewById(R.id.tv_reason_concept).setOnClickListener(this);
        findViewById(R.id.tv_reason_blindspot).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);

        // The ids must already be set here, because bindCustomSubmit and bindAiHistoryButton
        // decide visibility from them only once.
        bindReasonLabels();
        bindCustomSubmit();
        bindAiHistoryButton();
        loadRecommendedReasons();
    }

    public void setOnReasonSelected(OnReasonSelected callback) {
        mCallback = callback;
    }

    /**
     * 可把这两个 ID 一起传进来。
     *
     * <p>这样既能支持自定义归因提交，也能拉“AI 记录”。</p>
     */
    public void setReasonIds(String questionBankId, String submissionId) {
        mQuestionBankId = questionBankId;
        mSubmissionId = submissionId;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Cancel closes the dialog without reporting anything.
        if (id == R.id.tv_cancel) {
            dismiss();
            return;
        }

        // The fixed reasons map to the codes misread, calc, concept and blind_spot; an unmatched
        // id leaves reason null and only dismisses.
        String reason = null;
        if (id == R.id.tv_reason_misread) {
            reason = "misread";
        } else if (id == R.id.tv_reason_calc) {
            reason = "calc";
        } else if (id == R.id.tv_reason_concept) {
            reason = "concept";
        } else if (id == R.id.tv_reason_blindspot) {
            reason = "blind_spot";
        }
        if (reason != null) {
            notifySelected(reason);
        }
        dismiss();
    }

    private void bindReasonLabels() {
        bindCopyLabel(R.id.tv_reason_misread, "view.wr_reason_misread");
        bindCopyLabel(R.id.tv_reason_calc, "view.wr_reason_calc");
        bindCopyLabel(R.id.tv_reason_concept, "view.wr_reason_concept");
        bindCopyLabel(R.id.tv_reason_blindspot, "view.wr_reason_blindspot");
    }

    /**
     * Missing views are skipped, so a layout without one of the labels still works.
     */
    private void bindCopyLabel(int viewId, String copyKey) {
        TextView view = findViewById(viewId);
        if (view == null) {
            return;
        }
        RenderConfigProvider.bindCopy(view, getContext(), "WrongReasonDialog", copyKey, view.getText());
    }

    private void bindCustomSubmit() {
        TextView submitView = findViewById(R.id.tv_reason_custom_submit);
        if (submitView == null) {
            return;
        }

        // A custom reason needs both ids. If either is null or blank, the whole custom row is
        // hidden and the submit button gets no listener.
        if (mQuestionBankId == null || mQuestionBankId.trim().isEmpty()
                || mSubmissionId == null || mSubmissionId.trim().isEmpty()) {
            View customLayout = findViewById(R.id.ll_reason_custom);
            if (customLayout != null) {
                customLayout.setVisibility(View.GONE);
            }
            return;
        }

        submitView.setOnClickListener(v -> submitCustomReason(submitView, v));
    }

    private void submitCustomReason(TextView submitView, View source) {
        EditText editText = findViewById(R.id.et_reason_custom);
        if (editText == null) {
            return;
        }

        // Whitespace-only input is ignored, so "  " sends nothing.
        String reason = editText.getText() == null ? "" : editText.getText().toString().trim();
        if (reason.isEmpty()) {
            return;
        }

        // Disabled while the request runs so repeated taps cannot send duplicates; every path that
        // does not succeed re-enables it.
        submitView.setEnabled(false);
        ApiClients.getIpService().submitCustomWrongReason(mQuestionBankId, mSubmissionId, reason)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<Map<String, Object>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onSuccess(Map<String, Object> data) {
                        // Only a Boolean true under "success" counts. A string "true" or a missing
                        // key keeps the dialog open with the button enabled again.
                        boolean success = data != null && Boolean.TRUE.equals(data.get("success"));
                        if (success) {
                            submitView.setText(R.string.copy_wrong_reason_custom_done);
                            // The caller receives the fixed code "custom", not the typed text.
                            notifySelected("custom");
                            dismiss();
                            return;
                        }
                        submitView.setEnabled(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        submitView.setEnabled(true);
                    }
                });
    }

    private void bindAiHistoryButton() {
        TextView historyView = findViewById(R.id.tv_reason_ai_history);
        if (historyView == null) {
            return;
        }

        // The history button is shown only when a question bank id is set.
        historyView.setVisibility(mQuestionBankId != null && !mQuestionBankId.trim().isEmpty()
                ? View.VISIBLE : View.GONE);
        historyView.setOnClickListener(v -> showAiHistory(v));
    }

    private void showAiHistory(View source) {
        // Opens the history dialog on top, using the question bank id as its lookup id; this
        // dialog stays open underneath.
        AiHistoryDialog dialog = new AiHistoryDialog(getContext(), mQuestionBankId);
        dialog.show();
    }

    private void loadRecommendedReasons() {
        LinearLayout holder = findViewById(R.id.ll_reason_ai_list);
        if (holder == null) {
            return;
        }

        ApiClients.getIpService().queryWrongReasonLexicon()
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<WrongReasonLexiconBean>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onSuccess(ArrayList<WrongReasonLexiconBean> data) {
                        // A null or empty response leaves the panel untouched, so only the four
                        // fixed reasons remain.
                        if (data == null || data.isEmpty()) {
                            return;
                        }

                        // Cleared before filling, so a repeated response does not duplicate
                        // entries in this list.
                        mRecommendedReasons.clear();
                        for (WrongReasonLexiconBean item : data) {
                            if (item != null && item.isRecommended() && item.getCode() != null
                                    && !item.getCode().trim().isEmpty()) {
                                mRecommendedReasons.add(item);
                            }
                        }

                        if (mRecommendedReasons.isEmpty()) {
                            return;
                        }

                        // The holder's parent is treated as the panel and made visible only when
                        // at least one recommended reason passes the filter.
                        View panel = holder.getParent() instanceof View ? (View) holder.getParent() : null;
                        if (panel != null) {
                            panel.setVisibility(View.VISIBLE);
                        }

                        for (WrongReasonLexiconBean item : mRecommendedReasons) {
                            TextView button = new TextView(getContext());
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    resources().getDimensionPixelSize(R.dimen.dp_42));
                            button.setLayoutParams(lp);
                            button.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_selector_v2);
                            button.setGravity(Gravity.CENTER);
                            button.setPadding(0, 0, 0, 0);
                            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources().getDimension(R.dimen.ts_body));
                            // The label is the trimmed name, or the code when the name is null or
                            // blank; for example, a name of " " with code "x" shows "x".
                            button.setText(item.getName() != null && !item.getName().trim().isEmpty()
                                    ? item.getName().trim() : item.getCode());
                            button.setTextColor(resources().getColor(R.color.color_text_main));
                            // The lambda captures this item, so each button reports its own code.
                            button.setOnClickListener(v -> onReasonClicked(item, v));
                            holder.addView(button);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // 词库只是辅助能力，失败时继续保留原本 4 分类即可。
                    }
                }.silent());
    }

    /**
     * A recommended reason reports its lexicon code directly, then closes the dialog.
     */
    private void onReasonClicked(WrongReasonLexiconBean item, View source) {
        notifySelected(item.getCode());
        dismiss();
    }

    /**
     * Every choice passes through here; with a null callback it does nothing.
     */
    final void notifySelected(String reason) {
        if (mCallback != null) {
            mCallback.onSelected(reason);
        }
    }

    private Resources resources() {
        return getContext().getResources();
    }

    /**
     * 回调接口。
     */
    public interface OnReasonSelected {
        void onSelected(String reason);
    }
}
