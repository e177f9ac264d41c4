/*
 * Lets a user report a problem with one exam question by ticking feedback types from a
 * server-supplied list, typing text, or both, then posts it and shows a full-screen receipt.
 * initUiAndListener wires the list, the character counter and the submit button, and net loads the
 * feedback types into examFeedbacks, whose check flags drive refreshSubmitButton and
 * collectCheckedIds. submitFeedback sends userId, the trimmed text, examId and feedbackIds; a zero
 * response code leads to showResultView, which lays a programmatically built page over the
 * window's content frame. That page then fills in asynchronously: loadTaskAndHistory queries the
 * task list and the user's correction list, and a positive reward starts loadCoinBalance. The
 * submitting flag and the resultView reference stop a second request or a second overlay from
 * starting while one exists.
 */
package cn.pribetra.app.system.activity.learn;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.ErrorCorrectionAdapter;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.learn.CoinBalanceBean;
import cn.pribetra.app.entity.learn.ExamFeedbackBean;
import cn.pribetra.app.entity.perm.TaskCenterBean;
import cn.pribetra.app.entity.perm.TaskCenterItemBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.perm.TaskCenterActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.view.CommonTitleBar;

import com.chad.library.adapter.base.BaseQuickAdapter;

import network.ApiClients;
import network.BaseObserver;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ErrorCorrectionActivity extends BaseActivity {
    @BindView(R.id.common_title)
    CommonTitleBar commonTitle;

    @BindView(R.id.ed_error_content)
    EditText edErrorContent;

    @BindView(R.id.recycler)
    RecyclerView recycler;

    @BindView(R.id.tv_bar)
    TextView tvBar;
    @BindView(R.id.tv_count)
    TextView tvCount;

    @BindView(R.id.tv_submit)
    TextView tvSubmit;

    /**
     * Read once in initUiAndListener. It is sent with the submission, and its trimmed form decides
     * whether the post-submit lookups in loadTaskAndHistory run at all.
     */
    private String userId;
    private ErrorCorrectionAdapter adapter;
    /**
     * Comes from the "exam_id" extra, or is empty when the intent has no extras. It is both the
     * question being reported and the fallback key used when matching the user's correction list.
     */
    private String examId;
    /**
     * Rebuilt from scratch by collectCheckedIds on every item tap, in list order; ticking the
     * beans with ids 3 and 7 gives "3,7".
     */
    private String feedbackIds;// 选中的反馈类型Id，逗号分隔
    /**
     * Holds the same bean objects the adapter renders, so a check flag toggled through the
     * adapter's item is visible to hasCheckedItem and collectCheckedIds.
     */
    private List<ExamFeedbackBean> examFeedbacks;

    /** 防重复提交：请求进行中为 true */
    private boolean submitting = false;
    /** 提交成功后覆盖在页面上的全屏结果视图 */
    private View resultView;
    /**
     * Written together with taskFinished in the task-center callback, and only then is
     * loadCoinBalance started, so the balance callback always reads both already filled.
     */
    private int rewardCoin = 0;          // task_center 返回的 first_correction 奖励金币数
    private boolean taskFinished = false;
    private TextView coinText;           // 金币奖励大字
    private TextView receiptHint;        // 无奖励时显示的回执提示
    private TextView numberText;         // 反馈编号
    private TextView balanceText;        // 任务状态 / 金币余额
    private android.widget.LinearLayout numberRow; // 编号行容器，无编号时整行隐藏

    @Override
    protected int getLayoutId() {
        return R.layout.activity_error_correction;
    }

    @Override
    protected void initUiAndListener() {
        userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        Bundle bundle = getIntent().getExtras();
        // When extras exist but carry no exam_id key, Bundle.getString yields null;
        // findMatchingFeedbackCode checks for a null id before using it.
        examId = bundle == null ? "" : bundle.getString("exam_id");
        examFeedbacks = new ArrayList<>();
        recycler.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter starts on the same empty list as examFeedbacks. net later hands the adapter
        // the response list itself, while examFeedbacks receives copies of the same references.
        adapter = new ErrorCorrectionAdapter(mContext, examFeedbacks);
        recycler.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Toggling mutates the shared bean. Only that row is redrawn, and then the id
                // string and the button state are recomputed from all beans.
                ExamFeedbackBean item = (ExamFeedbackBean) adapter.getItem(position);
                item.setCheck(!item.isCheck());
                adapter.notifyItemChanged(position);
                collectCheckedIds();
            }
        });
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitFeedback();
            }
        });
        edErrorContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The counter shows the raw, untrimmed length, for example "12/200", while the
                // submit rule counts the trimmed text, so the two can differ when there are
                // leading or trailing spaces.
                tvCount.setText(charSequence.length() + "/200");
                refreshSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Runs before any feedback type is loaded, so at this point only text already in the field
        // can enable the button.
        refreshSubmitButton();
        // tv_bar 文案由 RenderConfig 下发，缺省用标题栏标题
        RenderConfigProvider.bindCopy(tvBar, this, "ErrorCorrectionActivity", "view.tv_bar",
                commonTitle.getTitle());
        // Must run after the views are bound, because it inserts a card into the submit button's
        // parent.
        addReceiptCard();
    }

    @Override
    protected void net() {
        // The response replaces the list only when it is non-empty. A null or empty result keeps
        // whatever is already shown and just re-evaluates the button.
        ApiClients.getIpService()
                .queryExamFeedback()
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<ExamFeedbackBean>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is handed to the base class's disposable collection,
                        // the same as every other request in this activity.
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(ArrayList<ExamFeedbackBean> examFeedbackBeans) {
                        if (examFeedbackBeans != null && examFeedbackBeans.size() > 0) {
                            // examFeedbacks keeps its own list instance while the adapter switches
                            // to the response list. Both hold the same bean objects, which is what
                            // lets hasCheckedItem see taps made through the adapter.
                            examFeedbacks.clear();
                            examFeedbacks.addAll(examFeedbackBeans);
                            adapter.setNewData(examFeedbackBeans);
                        }
                        refreshSubmitButton();
                    }
                });
    }

    /** 是否勾选了任一反馈类型 */
    private boolean hasCheckedItem() {
        // Linear scan that returns true at the first checked bean. An empty list gives false,
        // leaving the text length as the only way to enable submission.
        for (int i = 0; i < examFeedbacks.size(); i++) {
            if (examFeedbacks.get(i).isCheck()) return true;
        }
        return false;
    }

    private void collectCheckedIds() {
        // Joins the ids of checked beans with commas, adding the separator only before the second
        // and later entries. Checked ids 3 and 7 give "3,7"; no checked bean gives an empty
        // string.
        StringBuffer feedbackContents = new StringBuffer();
        StringBuffer feedbackIdSb = new StringBuffer();
        for (int i = 0; i < examFeedbacks.size(); i++) {
            ExamFeedbackBean item = examFeedbacks.get(i);
            if (item.isCheck()) {
                if (feedbackContents.length() > 0) {
                    feedbackContents.append(",");
                    feedbackIdSb.append(",");
                }
                feedbackContents.append(item.getTypeContent());
                feedbackIdSb.append(item.getId());
            }
        }
        feedbackIds = feedbackIdSb.toString();
        refreshSubmitButton();
    }

    private boolean hasTooShortFeedbackContent() {
        // The text is trimmed before counting, so surrounding spaces don't count: "  abcd  " trims
        // to 4 characters and is still too short.
        String text = edErrorContent.getText().toString().trim();
        return text.length() < 5;
    }

    /** 勾选了反馈类型或输入至少 5 个字时可提交；不可提交时呈禁用态（alpha+灰字），可提交时为品牌态 */
    private void refreshSubmitButton() {
        // Either condition enables the button. One ticked type with an empty field passes, and so
        // do no ticks with "hello" (5 trimmed characters); no ticks with "hey" keeps it disabled
        // at alpha 0.5 with the muted colour.
        boolean enable = hasCheckedItem() || !hasTooShortFeedbackContent();
        tvSubmit.setEnabled(enable);
        tvSubmit.setAlpha(enable ? 1f : 0.5f);
        tvSubmit.setTextColor(enable
                ? mContext.getResources().getColor(R.color.color_brand_deep)
                : mContext.getResources().getColor(R.color.color_text_muted));
    }

    /** 提交试题反馈，成功后显示全屏结果页 */
    private void submitFeedback() {
        // Guards against double taps. The flag is set before the request starts and is cleared
        // only in onNext or onError.
        if (submitting) return;
        final String content = edErrorContent.getText().toString().trim();
        submitting = true;
        // The button is disabled directly rather than through refreshSubmitButton, so it keeps its
        // enabled alpha and colour while the request runs.
        tvSubmit.setEnabled(false);
        ApiClients.getIpService()
                .addExamFeedback(userId, content, examId, feedbackIds)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new BaseObserver<Data>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onNext(Data data) {
                        // The server's message is shown for both outcomes before branching on the
                        // code.
                        AppUtils.postToast(data.getMsg());
                        submitting = false;
                        // A refused submission (non-zero code) leaves the form up for a retry.
                        if (data.getCode() != 0) {
                            refreshSubmitButton();
                            return;
                        }
                        // On success the button is not re-enabled; the overlay covers the form
                        // from here on.
                        showResultView(examId, content);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // After the base observer's own error handling, the flag is cleared and
                        // the button state recomputed from the current form, which allows a retry.
                        super.onError(e);
                        submitting = false;
                        refreshSubmitButton();
                    }
                });
    }

    /** 提交成功后覆盖显示全屏结果页：回执卡、操作卡（我的反馈 / 再次反馈）和底部按钮栏（任务中心 / 完成） */
    private void showResultView(final String examId, final String content) {
        // resultView is the single-overlay guard. It is assigned just before the page is attached,
        // so a repeated call returns while an overlay exists.
        if (resultView != null) return;
        if (isFinishing()) return;
        try {
            // The page is attached to the window's content frame rather than to the activity
            // layout, so it sits above the whole form, title bar included. A missing frame simply
            // closes the activity.
            final ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
            if (root == null) { finish(); return; }

            final android.widget.LinearLayout page = new android.widget.LinearLayout(this);
            page.setOrientation(android.widget.LinearLayout.VERTICAL);
            page.setBackgroundColor(getResources().getColor(R.color.color_page_bg));

            // 顶部标题
            TextView success = new TextView(this);
            success.setText(R.string.e_ugc_ok_title);
            success.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.ts_screen_s));
            success.setTextColor(getResources().getColor(R.color.color_text_strong));
            success.setTypeface(null, android.graphics.Typeface.BOLD);
            success.setGravity(Gravity.CENTER);
            success.setPadding(0, dp(16), 0, dp(12));
            page.addView(success, new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // 可滚动主体
            ScrollView scroll = new ScrollView(this);
            // fillViewport, together with the zero height and weight 1 below, lets the scroll area
            // take all the height between the heading and the bottom bar, which stays pinned at
            // the bottom.
            scroll.setFillViewport(true);
            scroll.setVerticalScrollBarEnabled(false);
            android.widget.LinearLayout body = new android.widget.LinearLayout(this);
            body.setOrientation(android.widget.LinearLayout.VERTICAL);
            scroll.addView(body, new android.widget.FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            page.addView(scroll, new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            // 回执卡：金币、任务状态、回执提示、编号、处理结果
            android.widget.LinearLayout receipt = createCardLayout();
            // 金币大字，有奖励时才显示
            coinText = new TextView(this);
            coinText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.ts_display_m));
            coinText.setTextColor(getResources().getColor(R.color.color_gold_deep));
            coinText.setTypeface(null, android.graphics.Typeface.BOLD);
            coinText.setGravity(Gravity.CENTER);
            // The coin line starts hidden and the receipt hint visible. The task-center callback
            // swaps them only when it finds a positive reward.
            coinText.setVisibility(View.GONE);
            receipt.addView(coinText);
            // 任务状态 / 余额，有奖励时才显示
            balanceText = new TextView(this);
            balanceText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.ts_aux));
            balanceText.setTextColor(getResources().getColor(R.color.color_text_sub));
            balanceText.setGravity(Gravity.CENTER);
            balanceText.setVisibility(View.GONE);
            android.widget.LinearLayout.LayoutParams balanceLp = new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            balanceLp.topMargin = dp(4);
            receipt.addView(balanceText, balanceLp);
            // 回执提示，有奖励时隐藏
            receiptHint = new TextView(this);
            receiptHint.setText(R.string.e_ugc_ecor_receipt);
            receiptHint.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.ts_aux));
            receiptHint.setTextColor(getResources().getColor(R.color.color_text_sub));
            receiptHint.setGravity(Gravity.CENTER);
            receiptHint.setLineSpacing(dp(2), 1.3f);
            receipt.addView(receiptHint);
            // 编号行，查到匹配的反馈后才显示
            numberRow = addInfoRow(receipt, getString(R.string.e_ugc_ok_no_k), false);
            // Index 1 is the value TextView because addInfoRow adds the label first and the value
            // second; changing that order breaks this cast.
            numberText = (TextView) numberRow.getChildAt(1);
            // The number row stays hidden unless findMatchingFeedbackCode later returns a code.
            numberRow.setVisibility(View.GONE);
            // 处理结果行
            android.widget.LinearLayout result = addInfoRow(receipt, getString(R.string.e_ugc_ok_result_k), false);
            ((TextView) result.getChildAt(1)).setText(getString(R.string.e_ugc_ok_result));
            body.addView(receipt);

            // 操作卡：我的反馈 + 再次反馈
            android.widget.LinearLayout action = createCardLayout();
            // Each action row gets one listener that fires from both the row and its small button.
            action.addView(createActionRow(
                    R.string.e_ugc_ok_go_mine, R.string.e_ugc_ok_go_mine_sub, false,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MyFeedbackActivity.launch(ErrorCorrectionActivity.this);
                        }
                    }));
            action.addView(createActionRow(
                    R.string.e_ugc_ok_again, R.string.e_ugc_ok_again_sub, true,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 提示后移除结果页并关闭页面
                            AppUtils.postToast(getString(R.string.e_ugc_ok_again_toast));
                            // This row and the Done button both remove the overlay and close the
                            // activity; this one adds only the toast first.
                            removeResultView();
                            finish();
                        }
                    }));
            body.addView(action);

            // 底部按钮栏：任务中心 + 完成
            android.widget.LinearLayout bar = new android.widget.LinearLayout(this);
            bar.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            android.widget.LinearLayout.LayoutParams barLp = new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            barLp.setMargins(dp(16), dp(8), dp(16), dp(16));
            bar.setLayoutParams(barLp);
            // 跳转任务中心；失败时只记录，不影响主流程
            TextView taskCenter = new TextView(this);
            taskCenter.setText(R.string.e_ugc_ok_task_center);
            taskCenter.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.ts_body));
            taskCenter.setTextColor(getResources().getColor(R.color.color_brand_deep));
            taskCenter.setTypeface(null, android.graphics.Typeface.BOLD);
            taskCenter.setGravity(Gravity.CENTER);
            taskCenter.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_selector_v2);
            taskCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens the task center with no extra argument. Any throwable is logged,
                        // and the overlay stays as it was.
                        TaskCenterActivity.start(ErrorCorrectionActivity.this, null);
                    } catch (Throwable e) {
                        LogUtils.logIgnored(e);
                    }
                }
            });
            // A zero width with weight 1 on both buttons splits the bar evenly; Done's 12dp left
            // margin forms the gap between them.
            bar.addView(taskCenter, new android.widget.LinearLayout.LayoutParams(0, dp(44), 1f));
            TextView done = new TextView(this);
            done.setText(R.string.e_ugc_ok_done);
            done.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.ts_body));
            done.setTextColor(getResources().getColor(R.color.white));
            done.setTypeface(null, android.graphics.Typeface.BOLD);
            done.setGravity(Gravity.CENTER);
            done.setBackgroundResource(R.drawable.bg_btn_brand_solid_v2);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeResultView();
                    finish();
                }
            });
            android.widget.LinearLayout.LayoutParams doneLp = new android.widget.LinearLayout.LayoutParams(0, dp(44), 1f);
            doneLp.leftMargin = dp(12);
            bar.addView(done, doneLp);
            page.addView(bar);

            // Stored before attaching so that the guard at the top of this method already sees it.
            resultView = page;
            root.addView(page, new android.widget.FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // 后台加载任务奖励和反馈编号，失败时静默
            loadTaskAndHistory(examId, content);
        } catch (Throwable e) {
            // Any failure while building the overlay closes the activity instead. On success the
            // submit button was never re-enabled, so the bare form would not allow another
            // submission.
            LogUtils.logIgnored(e);
            finish();
        }
    }

    /** 创建卡片容器 */
    private android.widget.LinearLayout createCardLayout() {
        // Each call builds a fresh vertical card with equal inner padding, 16dp side margins and a
        // dimension-defined gap below it, ready to be added to the scroll body.
        android.widget.LinearLayout card = new android.widget.LinearLayout(this);
        card.setOrientation(android.widget.LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card_surface_v2);
        card.setPadding(getResources().getDimensionPixelSize(R.dimen.gap_card_in),
                getResources().getDimensionPixelSize(R.dimen.gap_card_in),
                getResources().getDimensionPixelSize(R.dimen.gap_card_in),
                getResources().getDimensionPixelSize(R.dimen.gap_card_in));
        android.widget.LinearLayout.LayoutParams cardLp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(dp(16), 0, dp(16), getResources().getDimensionPixelSize(R.dimen.gap_card_gap));
        card.setLayoutParams(cardLp);
        return card;
    }

    /** 回执信息行：左侧标签 + 右侧值（第 2 个子 View）；hideValue 为 true 时隐藏值 */
    private android.widget.LinearLayout addInfoRow(android.widget.LinearLayout parent, String keyText, boolean hideValue) {
        // Builds a label/value pair and adds it to parent itself. The value takes the remaining
        // width through weight 1 and is right-aligned, so long values wrap inside that space.
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        android.widget.LinearLayout.LayoutParams rlp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = dp(10);
        row.setLayoutParams(rlp);
        TextView key = new TextView(this);
        key.setText(keyText);
        key.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.ts_aux));
        key.setTextColor(getResources().getColor(R.color.color_text_sub));
        row.addView(key, new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView value = new TextView(this);
        value.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.ts_aux));
        value.setTextColor(getResources().getColor(R.color.color_text_main));
        value.setGravity(Gravity.END);
        value.setVisibility(hideValue ? View.GONE : View.VISIBLE);
        android.widget.LinearLayout.LayoutParams vlp = new android.widget.LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        vlp.leftMargin = dp(12);
        row.addView(value, vlp);
        parent.addView(row);
        return row;
    }

    /** 操作按钮行：标题+引导、右侧固定尺寸薄按钮，整行可点 */
    private android.widget.LinearLayout createActionRow(int titleRes, int actionRes, boolean primary,
            View.OnClickListener listener) {
        // Left column with the title and the subtitle takes the remaining width; the button on the
        // right has a fixed 56x30dp size and a 12dp left margin.
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        android.widget.LinearLayout.LayoutParams rlp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = dp(8);
        row.setLayoutParams(rlp);
        android.widget.LinearLayout left = new android.widget.LinearLayout(this);
        left.setOrientation(android.widget.LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(titleRes);
        title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.ts_body));
        title.setTextColor(getResources().getColor(R.color.color_text_main));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        left.addView(title);
        TextView sub = new TextView(this);
        sub.setText(actionRes);
        sub.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.ts_aux));
        sub.setTextColor(getResources().getColor(R.color.color_text_aux));
        left.addView(sub);
        row.addView(left, new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView btn = new TextView(this);
        btn.setText(R.string.e_ugc_ok_go);
        btn.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.ts_aux));
        btn.setTypeface(null, android.graphics.Typeface.BOLD);
        btn.setGravity(Gravity.CENTER);
        // primary selects the filled brand background with white text; otherwise the outlined
        // background with brand-coloured text is used.
        btn.setTextColor(getResources().getColor(primary ? R.color.white : R.color.color_brand_deep));
        btn.setBackgroundResource(primary
                ? R.drawable.bg_btn_brand_solid_v2 : R.drawable.bg_btn_shadow_primary_v2);
        android.widget.LinearLayout.LayoutParams btnLp = new android.widget.LinearLayout.LayoutParams(
                dp(56), dp(30));
        btnLp.leftMargin = dp(12);
        row.addView(btn, btnLp);
        row.setOnClickListener(listener);
        btn.setOnClickListener(listener);
        return row;
    }

    private int dp(int dpValue) {
        // Rounds to the nearest pixel by adding 0.5 before truncation. At density 2.75, dp(16) is
        // 44.0 + 0.5 and becomes 44, and dp(2) is 5.5 + 0.5 and becomes 6.
        return (int) (dpValue * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 在提交按钮上方插入回执提示卡，文案由 RenderConfig 下发；失败时只记录 */
    private void addReceiptCard() {
        try {
            View submit = tvSubmit;
            // Returns quietly if the button has no ViewGroup parent. Any exception while building
            // is logged, and the form works without the card.
            if (submit == null || !(submit.getParent() instanceof ViewGroup)) return;
            ViewGroup parent = (ViewGroup) tvSubmit.getParent();
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setBackgroundResource(R.drawable.bg_card_brand_soft_v2);
            int pad = dp(12);
            card.setPadding(pad, pad, pad, pad);
            TextView text = new TextView(this);
            text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.ts_aux));
            text.setTextColor(getResources().getColor(R.color.color_text_main));
            text.setLineSpacing(dp(2), 1.3f);
            RenderConfigProvider.bindCopy(text, this, "ErrorCorrectionActivity", "ugc.receipt",
                    getString(R.string.e_ugc_ecor_receipt));
            card.addView(text, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLp.topMargin = dp(16);
            // Inserting at the button's current index places the card directly before it and
            // pushes the button one slot down: a button at index 3 ends up at 4, with the card at
            // 3.
            parent.addView(card, parent.indexOfChild(tvSubmit), cardLp);
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    /** 结果页显示后加载 first_correction 任务奖励与反馈编号，失败均静默，不影响主流程 */
    private void loadTaskAndHistory(final String submittedExamId, final String submittedContent) {
        // A null userId is treated as empty. With no id, neither lookup runs and the overlay keeps
        // its default hint and hidden number row.
        final String uid = userId == null ? "" : userId.trim();
        if (uid.isEmpty()) return;
        // 1) 查询 first_correction 任务的奖励与完成状态
        try {
            // The two lookups are independent requests, each in its own try block, so a failure to
            // start one does not stop the other. Their callbacks may arrive in either order.
            ApiClients.getIpService()
                    .taskCenter(uid, "")
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<TaskCenterBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            addDisposables(d);
                        }

                        @Override
                        public void onSuccess(TaskCenterBean data) {
                            int reward = 0;
                            boolean finished = false;
                            if (data != null && data.allItems() != null) {
                                for (TaskCenterItemBean it : data.allItems()) {
                                    if (it == null) continue;
                                    // Task codes are compared after trimming and lower-casing with
                                    // Locale.ROOT, so " First_Correction " matches. Only the first
                                    // matching item is read.
                                    if (!"first_correction".equals(it.getTaskCode() == null ? "" : it.getTaskCode().trim().toLowerCase(Locale.ROOT))) continue;
                                    // A negative reward is clamped to 0, which keeps the default
                                    // receipt hint.
                                    reward = Math.max(0, it.getRewardCoin());
                                    finished = it.isFinished();
                                    break;
                                }
                            }
                            // 有奖励才显示金币与任务状态，否则保留默认回执提示
                            if (reward > 0 && coinText != null) {
                                rewardCoin = reward;
                                taskFinished = finished;
                                coinText.setText(getString(R.string.e_ugc_ok_coin_fmt, reward));
                                coinText.setVisibility(View.VISIBLE);
                                if (receiptHint != null) receiptHint.setVisibility(View.GONE);
                                if (balanceText != null) {
                                    balanceText.setVisibility(View.VISIBLE);
                                    // Finished tasks get the finished text, and others get the
                                    // to-do format with the reward filled in. loadCoinBalance may
                                    // later overwrite only the finished case.
                                    balanceText.setText(getString(finished
                                            ? R.string.e_ugc_ok_task_finished
                                            : R.string.e_ugc_ok_task_todo_fmt, reward));
                                }
                                // 再异步加载金币余额
                                loadCoinBalance(uid);
                            }
                        }
                    }.silent());
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
        // 2) 在我的纠错列表中匹配刚提交的反馈，生成编号
        try {
            // A null or blank submission becomes an empty string, which switches off the
            // exact-text match and leaves only the question-id fallback.
            final String content = submittedContent == null ? "" : submittedContent.trim();
            ApiClients.getIpService()
                    .listMyCorrections(uid)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<Map<String, Object>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            addDisposables(d);
                        }

                        @Override
                        public void onSuccess(Map<String, Object> data) {
                            String no = findMatchingFeedbackCode(data, content, submittedExamId);
                            if (no != null && numberRow != null && numberText != null) {
                                numberText.setVisibility(View.VISIBLE);
                                numberText.setText(getString(R.string.e_ugc_ok_no_fmt, no));
                                numberRow.setVisibility(View.VISIBLE);
                            }
                        }
                    }.silent());
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    /** 任务已完成时，在状态行显示奖励数与金币余额；失败时静默 */
    private void loadCoinBalance(String uid) {
        try {
            ApiClients.getIpService()
                    .getCoinBalance(uid)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<CoinBalanceBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            addDisposables(d);
                        }

                        @Override
                        public void onSuccess(CoinBalanceBean data) {
                            // Overwrites the status line only for a finished task with a positive
                            // reward, combining the reward and the returned balance. For an
                            // unfinished task the to-do text set earlier stays.
                            if (data != null && balanceText != null && rewardCoin > 0 && taskFinished) {
                                balanceText.setText(getString(R.string.e_ugc_ok_task_done_fmt,
                                        rewardCoin, data.getBalance()));
                            }
                        }
                    }.silent());
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    /** 先按内容精确匹配刚提交的反馈，其次取第一条题目Id相同的反馈，生成编号；找不到返回 null */
    private String findMatchingFeedbackCode(Map<String, Object> data, String submittedContent, String submittedExamId) {
        // Expects a map whose "list" entry is a List of row maps; any other shape gives null, and
        // non-map rows are skipped. Example: with rows A (same questionId, other text) and B (text
        // equal to the submission), B returns at once; with no text match, A is used.
        if (data == null) return null;
        Object rowsObj = data.get("list");
        if (!(rowsObj instanceof List)) return null;
        List<?> rows = (List<?>) rowsObj;
        Map<?, ?> questionMatch = null;
        for (Object rowObj : rows) {
            if (!(rowObj instanceof Map)) continue;
            Map<?, ?> row = (Map<?, ?>) rowObj;
            Object contentObj = row.get("content");
            // A null content counts as an empty string, which never equals a non-empty submission.
            String rowContent = contentObj == null ? "" : String.valueOf(row.get("content")).trim();
            if (!submittedContent.isEmpty() && submittedContent.equals(rowContent)) {
                return buildFeedbackCode(row.get("id"), String.valueOf(row.get("createTime")));
            }
            // Only the first row whose trimmed questionId equals the trimmed exam id is kept as
            // the fallback. A null or blank exam id disables this path.
            if (questionMatch == null && submittedExamId != null && !submittedExamId.trim().isEmpty()) {
                String questionId = row.get("questionId") == null ? "" : String.valueOf(row.get("questionId")).trim();
                if (submittedExamId.trim().equals(questionId)) {
                    questionMatch = row;
                }
            }
        }
        return questionMatch != null
                ? buildFeedbackCode(questionMatch.get("id"), String.valueOf(questionMatch.get("createTime")))
                : null;
    }

    private String buildFeedbackCode(Object idObj, String ts) {
        // A whole-number id parsed from the JSON map arrives as a Double: 42.0 reads as 42.
        if (idObj instanceof Double && (Double) idObj % 1 == 0) idObj = ((Double) idObj).longValue();
        String id = idObj == null ? "" : String.valueOf(idObj).trim();
        // A missing id, or one whose text form is the literal "null", yields no code, so the
        // number row stays hidden.
        if (id.isEmpty() || "null".equals(id)) return null;
        String day = ts == null ? "" : ts.replace('T', ' ').trim();
        String ymd = "";
        // A date is used only when the text has at least 10 characters with dashes at positions 4
        // and 7, as in a yyyy-MM-dd prefix. With id 42 that gives "FB-yyyyMMdd-42". A missing
        // createTime arrives here as "null", which is too short, giving "FB-42".
        if (day.length() >= 10 && day.charAt(4) == '-' && day.charAt(7) == '-') {
            ymd = day.substring(0, 4) + day.substring(5, 7) + day.substring(8, 10);
        }
        return ymd.isEmpty() ? "FB-" + id : "FB-" + ymd + "-" + id;
    }

    /** 移除全屏结果视图 */
    private void removeResultView() {
        // Detaches the page from whatever parent now holds it. The field is cleared either way,
        // which reopens the guard in showResultView.
        if (resultView != null) {
            ViewParent p = resultView.getParent();
            if (p instanceof ViewGroup) {
                ((ViewGroup) p).removeView(resultView);
            }
        }
        resultView = null;
    }


    @Override
    public String getActivityTitle() {
        return "试题纠错";
    }

}
