/*
 * Lists the signed-in user's study plans as cards built in code, switching between the list, an
 * empty state and an error state. onCreate wires the buttons and calls loadPlans, which is also
 * the retry action. Without a stored user id, loadPlans shows the empty state and sends no
 * request. A successful response is deduplicated, and each remaining plan goes through
 * buildPlanCard, whose status pill comes from applyStatusTag. showEmptyState and showErrorState
 * each hide the list and the other state; a non-empty success makes the list visible again.
 */
package cn.pribetra.app.system.activity.info;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.StudyPlanListBean;
import cn.pribetra.app.layer.LayerNavigator;
import cn.pribetra.app.share.ShareCenter;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StudyPlanActivity extends ThemedAppCompatActivity {

    /**
     * Receives one card per plan. loadPlans empties it before each request and again on success.
     */
    private LinearLayout planListLayout;
    /**
     * Looked up once in onCreate; every later use null-checks it, as it does errorLayout.
     */
    private LinearLayout emptyLayout;
    private LinearLayout errorLayout;

    /**
     * Rounds to the nearest pixel. At density 1.5, 11 dp is 16.5 + 0.5 = 17.0, giving 17 px, while
     * 12 dp gives 18.0 + 0.5, which truncates to 18 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 状态胶囊：按计划状态设置文案、背景与文字颜色。
     */
    private void applyStatusTag(TextView tag, int status) {
        // Statuses 2 and 1 have their own text and style. Any other value, including 0 or a
        // negative number, gets the neutral one.
        if (status == 2) {
            tag.setText(tag.getContext().getString(R.string.copy_java_study_plan_activity_003));
            tag.setBackgroundResource(R.drawable.bg_vtag_success_v2);
            tag.setTextColor(getResources().getColor(R.color.color_ok_deep));
        } else if (status == 1) {
            tag.setText(tag.getContext().getString(R.string.copy_java_study_plan_activity_004));
            tag.setBackgroundResource(R.drawable.bg_vtag_rose_v2);
            tag.setTextColor(getResources().getColor(R.color.color_brand_deep));
        } else {
            tag.setText(tag.getContext().getString(R.string.copy_java_study_plan_activity_005));
            tag.setBackgroundResource(R.drawable.bg_vtag_neu_v2);
            tag.setTextColor(getResources().getColor(R.color.color_text_aux));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_plan);

        View backButton = findViewById(R.id.btn_study_plan_back);
        if (backButton != null) {
            backButton.setOnClickListener(v ->
                    finish());
        }

        // The share uses fixed title and body strings and does not include the user's plans.
        findViewById(R.id.btn_study_plan_share).setOnClickListener(v -> ShareCenter.shareWithDefaults(this, getString(R.string.share_timeline_title), getString(R.string.copy_mine_plan), getString(R.string.share_copy_bank_body), "study_plan", "study_plan", ""));

        findViewById(R.id.btn_plan_empty_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_plan_error_back).setOnClickListener(v -> finish());
        // The screen closes only when LayerNavigator.goSceneSimple reports that it opened the
        // daily scene. Otherwise it stays and shows a toast.
        findViewById(R.id.btn_plan_empty_go).setOnClickListener(v -> {
            if (LayerNavigator.goSceneSimple(this, "content.L4", "daily")) {
                finish();
            } else {
                AppUtils.showToast(this, AppUtils.getStringById(R.string.copy_java_study_plan_activity_006));
            }
        });
        // Retry reruns loadPlans, which hides the error layout before the new request.
        findViewById(R.id.btn_plan_error_retry).setOnClickListener(v -> loadPlans());

        planListLayout = findViewById(R.id.ll_plan_list);
        emptyLayout = findViewById(R.id.ll_plan_empty);
        errorLayout = findViewById(R.id.ll_plan_error);

        // Must follow the field lookups, since loadPlans and its callbacks use those layouts.
        loadPlans();
    }

    private void loadPlans() {
        // Clearing first stops a retry from stacking new cards on top of old ones.
        planListLayout.removeAllViews();
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }

        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // With no stored user id there is nothing to query, so the empty state is shown without a
        // network call.
        if (userId == null || userId.isEmpty()) {
            showEmptyState();
            return;
        }

        ApiClients.getInstance()
                .queryPlanList(userId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<StudyPlanListBean>() {
                    @Override
                    public void onSuccess(StudyPlanListBean response) {
                        // Clearing again keeps only this response's cards if two loads overlap,
                        // for example after repeated retry taps.
                        planListLayout.removeAllViews();
                        if (response != null && response.getList() != null
                                && !response.getList().isEmpty()) {
                            List<StudyPlanListBean.PlanBean> uniquePlans = new ArrayList<>();
                            Set<String> seen = new HashSet<>();
                            // Plans are deduplicated in list order, keeping the first plan with
                            // each key. Null entries are skipped.
                            for (StudyPlanListBean.PlanBean plan : response.getList()) {
                                if (plan == null) {
                                    continue;
                                }
                                // The key joins the trimmed name, daily goal, start date, end date
                                // and status. Names "Math" and "Math " with equal other fields
                                // collapse into one card, and a null name keys as empty.
                                String key = (plan.getPlanName() == null ? "" : plan.getPlanName().trim())
                                        + "|" + plan.getDailyGoal()
                                        + "|" + plan.getStartDate()
                                        + "|" + plan.getEndDate()
                                        + "|" + plan.getStatus();
                                if (seen.add(key)) {
                                    uniquePlans.add(plan);
                                }
                            }
                            // If every entry was null the list stays empty, and the code falls
                            // through to the empty state.
                            if (!uniquePlans.isEmpty()) {
                                for (StudyPlanListBean.PlanBean plan : uniquePlans) {
                                    planListLayout.addView(buildPlanCard(plan));
                                }
                                if (emptyLayout != null) {
                                    emptyLayout.setVisibility(View.GONE);
                                }
                                if (errorLayout != null) {
                                    errorLayout.setVisibility(View.GONE);
                                }
                                // 空态/错误态会隐藏列表，重试成功后需重新显示
                                ScrollView listScroll = StudyPlanActivity.this.findViewById(R.id.sv_plan_list);
                                if (listScroll != null) {
                                    listScroll.setVisibility(View.VISIBLE);
                                }
                                return;
                            }
                        }
                        // Reached for a null response, a null or empty list, or a list of only
                        // null plans.
                        showEmptyState();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Base handling runs first, then the error layout replaces the list.
                        super.onError(throwable);
                        showErrorState();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }
                });
    }

    /**
     * Builds a vertical card with a header row holding the name and status pill, a row with the
     * daily goal between two labels, a hairline and an optional date line. All sizes go through
     * dpToPx so they scale with screen density.
     */
    private View buildPlanCard(StudyPlanListBean.PlanBean plan) {
        Context context = this;

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card_module_v2);
        card.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMargins(0, 0, 0, dpToPx(12));
        card.setLayoutParams(cardParams);

        LinearLayout headRow = new LinearLayout(context);
        headRow.setOrientation(LinearLayout.HORIZONTAL);
        headRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView nameText = new TextView(context);
        String displayName = plan.getPlanName();
        // A null or blank name falls back to the same default title used for sharing.
        if (displayName == null || displayName.trim().isEmpty()) {
            displayName = getString(R.string.copy_mine_plan);
        }
        nameText.setText(displayName);
        nameText.setTextSize(12);
        nameText.setTypeface(Typeface.DEFAULT_BOLD);
        nameText.setTextColor(getResources().getColor(R.color.color_text_strong));
        nameText.setSingleLine(true);
        // Zero width with weight 1 lets the name take all the space the status pill leaves.
        // Single-line text keeps the header one row tall.
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        );
        headRow.addView(nameText, nameParams);

        TextView statusTag = new TextView(context);
        statusTag.setTextSize(11);
        statusTag.setTypeface(Typeface.DEFAULT_BOLD);
        statusTag.setGravity(Gravity.CENTER);
        statusTag.setPadding(dpToPx(10), 0, dpToPx(10), 0);
        // The pill has a fixed 26 dp height with 10 dp side padding; its text and colors come from
        // applyStatusTag.
        LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(26)
        );
        headRow.addView(statusTag, tagParams);
        applyStatusTag(statusTag, plan.getStatus());

        card.addView(headRow);

        LinearLayout metaRow = new LinearLayout(context);
        metaRow.setOrientation(LinearLayout.HORIZONTAL);
        metaRow.setGravity(Gravity.CENTER_VERTICAL);
        metaRow.setPadding(0, dpToPx(12), 0, 0);

        TextView dailyText = new TextView(context);
        dailyText.setText(dailyText.getContext().getString(R.string.copy_java_study_plan_activity_001));
        dailyText.setTextSize(11);
        dailyText.setTextColor(getResources().getColor(R.color.color_text_aux));
        metaRow.addView(dailyText);

        TextView goalText = new TextView(context);
        // The goal is shown as a bare number; the labels around it come from resources.
        goalText.setText(String.valueOf(plan.getDailyGoal()));
        goalText.setTextSize(12);
        goalText.setTypeface(Typeface.DEFAULT_BOLD);
        goalText.setTextColor(getResources().getColor(R.color.color_text_strong));
        metaRow.addView(goalText);

        TextView suffixText = new TextView(context);
        suffixText.setText(suffixText.getContext().getString(R.string.copy_java_study_plan_activity_002));
        suffixText.setTextSize(11);
        suffixText.setTextColor(getResources().getColor(R.color.color_text_aux));
        metaRow.addView(suffixText);

        card.addView(metaRow);

        View line = new View(context);
        line.setBackgroundResource(R.drawable.bg_hairline_v2);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(1)
        );
        lineParams.setMargins(0, dpToPx(12), 0, 0);
        card.addView(line, lineParams);

        String startDate = plan.getStartDate();
        String endDate = plan.getEndDate();
        String dateInfo = "";
        // Dates are joined with a tilde, and a missing side is left blank. Start "S" with a null
        // end gives "S ~ ", shown trimmed as "S ~". Both null give an empty string and both empty
        // give " ~ ", which trims to "~"; in both cases no date line is added.
        if (startDate != null || endDate != null) {
            dateInfo = (startDate != null ? startDate : "") + " ~ " + (endDate != null ? endDate : "");
        }
        if (!dateInfo.trim().isEmpty() && !dateInfo.trim().equals("~")) {
            TextView dateText = new TextView(context);
            dateText.setText(dateInfo.trim());
            dateText.setTextSize(11);
            dateText.setTextColor(getResources().getColor(R.color.color_text_aux));
            LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            dateParams.setMargins(0, dpToPx(10), 0, 0);
            card.addView(dateText, dateParams);
        }

        return card;
    }

    /**
     * Shows the empty layout and hides both the error layout and the list scroll view.
     */
    private void showEmptyState() {
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
        ScrollView sv = findViewById(R.id.sv_plan_list);
        if (sv != null) {
            sv.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors showEmptyState, with the error layout shown instead.
     */
    private void showErrorState() {
        if (errorLayout != null) {
            errorLayout.setVisibility(View.VISIBLE);
        }
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.GONE);
        }
        ScrollView sv = findViewById(R.id.sv_plan_list);
        if (sv != null) {
            sv.setVisibility(View.GONE);
        }
    }
}
