/*
 * Connects the views in AnswerReportActivity's layout to its fields and routes clicks to its
 * onViewClicked method, using Butter Knife's Utils helpers. The constructor looks up each view in
 * source by id and fails when a required view is missing or has the wrong type. Five clickable
 * views get debouncing listeners, and this class keeps its own reference to each so unbind can
 * detach them. unbind clears every field it set, plus those listeners, and works only once.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.view.CommonTitleBar;
import cn.pribetra.app.view.ScoringScaleView;

public class AnswerReportActivity_ViewBinding
        implements Unbinder {
    /**
     * The bound activity; it is set to null in unbind, which is how a second unbind call is
     * detected.
     */
    private AnswerReportActivity target;
    /**
     * These five references exist only so unbind can remove their click listeners.
     */
    private View viewLlParsing;
    private View viewRlAllParsingOne;
    private View viewRlErrorParsing;
    private View viewLlParsingOne;
    private View viewRlAllParsingTwo;

    /**
     * Must run on the UI thread; each lookup throws IllegalStateException, using the quoted
     * description, when the id is not found or the view is not of the requested class.
     */
    @UiThread
    public AnswerReportActivity_ViewBinding(AnswerReportActivity target, View source) {
        this.target = target;

        target.commonTitle = Utils.findRequiredViewAsType(source, R.id.common_title, "field 'commonTitle'", CommonTitleBar.class);
        target.scoringScale = Utils.findRequiredViewAsType(source, R.id.scoring_scale, "field 'scoringScale'", ScoringScaleView.class);
        target.tvUserScore = Utils.findRequiredViewAsType(source, R.id.tv_user_score, "field 'tvUserScore'", TextView.class);
        target.tvScore = Utils.findRequiredViewAsType(source, R.id.tv_score, "field 'tvScore'", TextView.class);
        target.tvMinScore = Utils.findRequiredViewAsType(source, R.id.tv_min_score, "field 'tvMinScore'", TextView.class);
        target.tvMaxScore = Utils.findRequiredViewAsType(source, R.id.tv_max_score, "field 'tvMaxScore'", TextView.class);
        target.tvUserRate = Utils.findRequiredViewAsType(source, R.id.tv_user_rate, "field 'tvUserRate'", TextView.class);
        target.tvAverageScore = Utils.findRequiredViewAsType(source, R.id.tv_average_score, "field 'tvAverageScore'", TextView.class);
        target.tvBeatRate = Utils.findRequiredViewAsType(source, R.id.tv_beat_rate, "field 'tvBeatRate'", TextView.class);
        target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler_report, "field 'recycler'", RecyclerView.class);
        target.recyclerAnalysis = Utils.findRequiredViewAsType(source, R.id.recycler_analysis, "field 'recyclerAnalysis'", RecyclerView.class);
        target.rlAllParsing = Utils.findRequiredViewAsType(source, R.id.rl_all_parsing, "field 'rlAllParsing'", TextView.class);

        // The lookup and the cast happen in separate steps because this view both fills a field
        // and receives a listener; the description names both uses.
        View viewLlParsing = Utils.findRequiredView(source, R.id.ll_parsing, "field 'llParsing' and method 'onViewClicked'");
        target.llParsing = Utils.castView(viewLlParsing, R.id.ll_parsing, "field 'llParsing'", LinearLayout.class);
        this.viewLlParsing = viewLlParsing;
        // Butter Knife's debouncing listener drops further clicks on any debounced view until the
        // main thread re-enables it, so a quick double tap reaches onViewClicked once.
        viewLlParsing.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // All five listeners call the same method, so onViewClicked must tell the views
                // apart from v.
                target.onViewClicked(v);
            }
        });

        View viewRlAllParsingOne = Utils.findRequiredView(source, R.id.rl_all_parsing_one, "field 'rlAllParsingOne' and method 'onViewClicked'");
        target.rlAllParsingOne = Utils.castView(viewRlAllParsingOne, R.id.rl_all_parsing_one, "field 'rlAllParsingOne'", RelativeLayout.class);
        this.viewRlAllParsingOne = viewRlAllParsingOne;
        viewRlAllParsingOne.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });

        View viewRlErrorParsing = Utils.findRequiredView(source, R.id.rl_error_parsing, "field 'rlErrorParsing' and method 'onViewClicked'");
        target.rlErrorParsing = Utils.castView(viewRlErrorParsing, R.id.rl_error_parsing, "field 'rlErrorParsing'", RelativeLayout.class);
        this.viewRlErrorParsing = viewRlErrorParsing;
        viewRlErrorParsing.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });

        // These two views are bound to fields only and get no listener.
        target.tvErrorReport = Utils.findRequiredViewAsType(source, R.id.tv_error_parsing, "field 'tvErrorReport'", TextView.class);
        target.imgErrorReport = Utils.findRequiredViewAsType(source, R.id.img_error_parsing, "field 'imgErrorReport'", ImageView.class);

        View viewLlParsingOne = Utils.findRequiredView(source, R.id.ll_parsing_one, "field 'llParsingOne' and method 'onViewClicked'");
        target.llParsingOne = Utils.castView(viewLlParsingOne, R.id.ll_parsing_one, "field 'llParsingOne'", LinearLayout.class);
        this.viewLlParsingOne = viewLlParsingOne;
        viewLlParsingOne.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });

        target.llAnswerReport = Utils.findRequiredViewAsType(source, R.id.ll_answer_report, "field 'llAnswerReport'", LinearLayout.class);
        target.rlBgReport = Utils.findRequiredViewAsType(source, R.id.rl_bg_report, "field 'rlBgReport'", LinearLayout.class);
        target.llAllData = Utils.findRequiredViewAsType(source, R.id.ll_all_data, "field 'llAllData'", LinearLayout.class);
        target.hiedAnswer = Utils.findRequiredViewAsType(source, R.id.tv_answer_analysis, "field 'hiedAnswer'", TextView.class);
        target.llAiAdvice = Utils.findRequiredViewAsType(source, R.id.ll_ai_advice, "field 'llAiAdvice'", LinearLayout.class);
        target.tvAiAdviceSummary = Utils.findRequiredViewAsType(source, R.id.tv_ai_advice_summary, "field 'tvAiAdviceSummary'", TextView.class);
        target.llAiAdviceRows = Utils.findRequiredViewAsType(source, R.id.ll_ai_advice_rows, "field 'llAiAdviceRows'", LinearLayout.class);
        target.mTvScore = Utils.findRequiredViewAsType(source, R.id.tv_report_score, "field 'mTvScore'", TextView.class);
        target.btnBuy = Utils.findRequiredViewAsType(source, R.id.button_report_buy, "field 'btnBuy'", Button.class);
        target.costLayout = Utils.findRequiredViewAsType(source, R.id.ll_cost_data, "field 'costLayout'", LinearLayout.class);
        target.tvUserScoreCost = Utils.findRequiredViewAsType(source, R.id.tv_user_score_two, "field 'tvUserScoreCost'", TextView.class);
        target.tvScoreCost = Utils.findRequiredViewAsType(source, R.id.tv_score_two, "field 'tvScoreCost'", TextView.class);
        target.tvMinScoreCost = Utils.findRequiredViewAsType(source, R.id.tv_min_score_two, "field 'tvMinScoreCost'", TextView.class);
        target.tvMaxScoreCost = Utils.findRequiredViewAsType(source, R.id.tv_max_score_two, "field 'tvMaxScoreCost'", TextView.class);
        target.rlBgReportCost = Utils.findRequiredViewAsType(source, R.id.rl_bg_report_two, "field 'rlBgReportCost'", RelativeLayout.class);
        target.scoringScaleCost = Utils.findRequiredViewAsType(source, R.id.scoring_scale_two, "field 'scoringScaleCost'", ScoringScaleView.class);
        // Kept as a plain View, so no cast or type check is done.
        target.vReport = Utils.findRequiredView(source, R.id.v_report, "field 'vReport'");
        target.tvTaskProgress = Utils.findRequiredViewAsType(source, R.id.tv_task_progress, "field 'tvTaskProgress'", TextView.class);
        target.tvUsedTime = Utils.findRequiredViewAsType(source, R.id.tv_used_time, "field 'tvUsedTime'", TextView.class);
        target.tvRecent10 = Utils.findRequiredViewAsType(source, R.id.tv_recent10, "field 'tvRecent10'", TextView.class);

        // This view fills no activity field and is bound only for its click, which is why its
        // description mentions just the method.
        View viewRlAllParsingTwo = Utils.findRequiredView(source, R.id.rl_all_parsing_two, "method 'onViewClicked'");
        this.viewRlAllParsingTwo = viewRlAllParsingTwo;
        viewRlAllParsingTwo.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // A local copy lets the field be set to null before the activity's fields are cleared.
        AnswerReportActivity target = this.target;
        if (target == null) {
            // A second unbind call fails here instead of silently doing nothing.
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            // Clearing each field means the activity no longer holds views from the layout once it
            // has been unbound.
            target.commonTitle = null;
            target.scoringScale = null;
            target.tvUserScore = null;
            target.tvScore = null;
            target.tvMinScore = null;
            target.tvMaxScore = null;
            target.tvUserRate = null;
            target.tvAverageScore = null;
            target.tvBeatRate = null;
            target.recycler = null;
            target.recyclerAnalysis = null;
            target.rlAllParsing = null;
            target.llParsing = null;
            target.rlAllParsingOne = null;
            target.rlErrorParsing = null;
            target.tvErrorReport = null;
            target.imgErrorReport = null;
            target.llParsingOne = null;
            target.llAnswerReport = null;
            target.rlBgReport = null;
            target.llAllData = null;
            target.hiedAnswer = null;
            target.llAiAdvice = null;
            target.tvAiAdviceSummary = null;
            target.llAiAdviceRows = null;
            target.mTvScore = null;
            target.btnBuy = null;
            target.costLayout = null;
            target.tvUserScoreCost = null;
            target.tvScoreCost = null;
            target.tvMinScoreCost = null;
            target.tvMaxScoreCost = null;
            target.rlBgReportCost = null;
            target.scoringScaleCost = null;
            target.vReport = null;
            target.tvTaskProgress = null;
            target.tvUsedTime = null;
            target.tvRecent10 = null;
            // Removing the listeners releases the activity, which every anonymous listener refers
            // to through target.
            this.viewLlParsing.setOnClickListener(null);
            this.viewLlParsing = null;
            this.viewRlAllParsingOne.setOnClickListener(null);
            this.viewRlAllParsingOne = null;
            this.viewRlErrorParsing.setOnClickListener(null);
            this.viewRlErrorParsing = null;
            this.viewLlParsingOne.setOnClickListener(null);
            this.viewLlParsingOne = null;
            this.viewRlAllParsingTwo.setOnClickListener(null);
            this.viewRlAllParsingTwo = null;
        }
    }
}
