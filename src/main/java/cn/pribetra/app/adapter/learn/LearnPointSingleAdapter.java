/*
 * Binds a flat list of knowledge points to a one-layout adapter. When a RowActionListener is set,
 * it replaces each row's continue label with a rail of action buttons built by RowActions. convert
 * fills in the title, status text and connector lines, then calls addRowActions last, so the rail
 * step can hide the continue label that convert chose to show. Rail taps go back to the listener:
 * action 2 is a download and any other action is a view. Only rows bound after
 * setRowActionListener get a rail.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.learn.KnowledgeSingle;
import cn.pribetra.app.uilts.RowActions;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class LearnPointSingleAdapter extends ComRecyclerAdapter<KnowledgeSingle.LstKnowledgeBean> {

    public LearnPointSingleAdapter(Context context, @Nullable List<KnowledgeSingle.LstKnowledgeBean> data) {
        super(context, R.layout.adapter_learn_point_single, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, final KnowledgeSingle.LstKnowledgeBean item) {
        TextView tvExercise = holder.getView(R.id.tv_exercise_name);
        TextView tvExerciseNum = holder.getView(R.id.tv_exercise_num);
        View mBottomVerticalLine = holder.getView(R.id.bottom_vertical_line);
        TextView mTvContinueLearn = holder.getView(R.id.tv_continue_learn);
        View mVerticalLine = holder.getView(R.id.vertical_line);
        ImageView mGrayPoint = holder.getView(R.id.gray_point);

        tvExercise.setText(item.getTitle());
        final String statusTxt;
        // Status "2" wins first. Otherwise a positive watch count picks the second prefix, and
        // zero or less falls to the fixed label. For example, status "1" with 4 watches shows the
        // second prefix, the shared middle text, 4 and the suffix.
        if ("2".equals(item.getStatus())) {
            statusTxt = context.getString(R.string.copy_java_learn_point_single_adapter_003)
                    + context.getString(R.string.copy_java_learn_point_single_adapter_004)
                    + item.getWatchCount()
                    + context.getString(R.string.copy_java_learn_point_single_adapter_005);
        } else if (item.getWatchCount() > 0) {
            statusTxt = context.getString(R.string.copy_java_learn_point_single_adapter_006)
                    + context.getString(R.string.copy_java_learn_point_single_adapter_004)
                    + item.getWatchCount()
                    + context.getString(R.string.copy_java_learn_point_single_adapter_005);
        } else {
            statusTxt = tvExerciseNum.getContext().getString(R.string.copy_java_learn_point_single_adapter_001);
        }
        tvExerciseNum.setText(statusTxt);
        // The continue label is shown only when the watch flag is "3" and the status is not "1".
        if ("3".equals(item.getIsWatch()) && !"1".equals(item.getStatus())) {
            mTvContinueLearn.setVisibility(View.VISIBLE);
        } else {
            mTvContinueLearn.setVisibility(View.GONE);
        }
        // The first row hides its top connector and the last row hides its bottom connector; a
        // list of one item hides both.
        if (holder.getLayoutPosition() == 0) {
            mVerticalLine.setVisibility(View.INVISIBLE);
        } else {
            mVerticalLine.setVisibility(View.VISIBLE);
        }
        if (holder.getLayoutPosition() == getData().size() - 1) {
            mBottomVerticalLine.setVisibility(View.INVISIBLE);
        } else {
            mBottomVerticalLine.setVisibility(View.VISIBLE);
        }
        addRowActions(holder, item, mTvContinueLearn, tvExerciseNum);
    }

    /**
     * Callbacks for rail taps: onDownload for action 2, which also receives the ActionButtons
     * built for that row, and onView for every other action.
     */
    public interface RowActionListener {
        void onView(KnowledgeSingle.LstKnowledgeBean item);

        void onDownload(KnowledgeSingle.LstKnowledgeBean item, RowActions.ActionButtons actionButtons);
    }

    /**
     * Null until setRowActionListener is called; while it is null, addRowActions returns at once
     * and rows keep their continue label.
     */
    private RowActionListener rowActionListener;

    public void setRowActionListener(RowActionListener rowActionListener) {
        this.rowActionListener = rowActionListener;
    }

    // Hides the "continue" label and puts a rail of view/download actions in its place.
    private void addRowActions(BaseViewHolder holder, final KnowledgeSingle.LstKnowledgeBean item, TextView originalArrow, TextView statusView) {
        // Both guards return before touching any view, leaving the row exactly as convert set it.
        if (rowActionListener == null) return;
        if (!(originalArrow.getParent() instanceof ViewGroup)) return;
        // The label's click listener is removed as well as its visibility, so the label no longer
        // reacts to taps.
        originalArrow.setVisibility(View.GONE);
        originalArrow.setOnClickListener(null);
        ViewGroup parent = (ViewGroup) originalArrow.getParent();
        // The rail is looked up by tag inside the row's parent, so when a recycled holder is bound
        // again it reuses the rail it already added instead of stacking another.
        LinearLayout rail = parent.findViewWithTag("learn_point_row_rail");
        if (rail == null) {
            rail = new LinearLayout(context);
            rail.setOrientation(LinearLayout.HORIZONTAL);
            rail.setGravity(Gravity.CENTER_VERTICAL);
            rail.setTag("learn_point_row_rail");
            // In a RelativeLayout, the rail is pinned to the right edge, copies the label's top
            // and right margins, and gets a generated id so the title can be placed to its left
            // without overlapping it. Other parent types simply append the rail.
            if (parent instanceof RelativeLayout) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                if (originalArrow.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams originalParams = (RelativeLayout.LayoutParams) originalArrow.getLayoutParams();
                    params.topMargin = originalParams.topMargin;
                    params.rightMargin = originalParams.rightMargin;
                }
                rail.setId(View.generateViewId());
                parent.addView(rail, params);
                View title = holder.getView(R.id.tv_exercise_name);
                if (title != null && title.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
                    titleParams.addRule(RelativeLayout.LEFT_OF, rail.getId());
                    title.setLayoutParams(titleParams);
                }
            } else {
                parent.addView(rail);
            }
        }
        // A one-element array lets the anonymous listener read the ActionButtons that
        // createActions returns, because the listener is built before that value exists and Java
        // can capture only effectively final locals.
        final RowActions.ActionButtons[] actions = new RowActions.ActionButtons[1];
        actions[0] = RowActions.createActions(context, rail, 3, statusView, new RowActions.Listener() {
            @Override
            public void onAction(int action) {
                // Action 2 goes to onDownload together with this row's buttons; every other action
                // value goes to onView.
                if (action == 2) {
                    rowActionListener.onDownload(item, actions[0]);
                } else {
                    rowActionListener.onView(item);
                }
            }
        });
        // The download label is reset with three zeros on each bind. The accessibility description
        // is set only when both the actions object and its download button are non-null.
        RowActions.updateDownloadLabel(actions[0], 0, 0, 0);
        if (actions[0] != null && actions[0].downloadButton != null) {
            actions[0].downloadButton.setContentDescription(
                    actions[0].downloadButton.getContext().getString(R.string.perm930_act_download));
        }
    }

}
