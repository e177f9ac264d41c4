/*
 * Binds an expandable two-level list of knowledge-point chapters (type 0) and their points (type
 * 1). Chapter rows show a count summary chosen by status and expand or collapse their points on
 * tap. Point rows show a watch-count summary and open PointDetailsActivity with the point's course
 * id, knowledge id, title and id. Statuses are strings compared as "1".equals(...), so a null
 * status falls to the default branch instead of throwing.
 */
package cn.pribetra.app.adapter.learn;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.ChapterKnowledgeBean;
import cn.pribetra.app.entity.learn.UseKnowledgesBean;
import cn.pribetra.app.system.activity.learn.PointDetailsActivity;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public class LearnPointManyAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    /**
     * Type 0 uses the chapter layout and type 1 the point layout; convert casts by the same
     * numbers, to ChapterKnowledgeBean and UseKnowledgesBean.
     */
    public LearnPointManyAdapter(List<MultiItemEntity> data) {
        super(data);
        addItemType(0, R.layout.adapter_many_learn_point);
        addItemType(1, R.layout.adapter_many_learn_point_child);
    }

    @Override
    protected void convert(@NonNull final BaseViewHolder holder, MultiItemEntity item) {
        // Any view type other than 0 or 1 binds nothing.
        switch (holder.getItemViewType()) {
            case 0:
                final ChapterKnowledgeBean chapter = (ChapterKnowledgeBean) item;
                TextView tvChapter = holder.getView(R.id.tv_exercise_name);
                TextView tvPointNum = holder.getView(R.id.tv_exercise_num);
                final ImageView mImgState = holder.getView(R.id.img_item_state);
                final ImageView mImgLearnState = holder.getView(R.id.img_learn_state);
                final View mVerticalLine = holder.getView(R.id.vertical_line);
                // Every chapter branch ends with this same off dot, so the state icon does not
                // change with status.
                mImgState.setBackgroundResource(R.drawable.dot_learn_off_v2);
                tvChapter.setText(chapter.getTitle());
                // Statuses "1" and "2" report the total count with different prefixes. Any other
                // value, including null, reports mastered over total: 3 mastered of 10 reads as
                // the prefix, 3, the fixed separator, 10 and the fixed trailing label.
                if ("1".equals(chapter.getStatus())) {
                    tvPointNum.setText(new StringBuilder(mContext.getString(R.string.copy_java_learn_point_many_adapter_001)).append(chapter.getAllCount()).append(mContext.getString(R.string.copy_java_learn_point_many_adapter_002)));
                } else if ("2".equals(chapter.getStatus())) {
                    tvPointNum.setText(new StringBuilder(mContext.getString(R.string.copy_java_learn_point_many_adapter_003)).append(chapter.getAllCount()).append(mContext.getString(R.string.copy_java_learn_point_many_adapter_002)));
                    mImgState.setBackgroundResource(R.drawable.dot_learn_off_v2);
                } else {
                    tvPointNum.setText(new StringBuilder(mContext.getString(R.string.copy_java_learn_point_many_adapter_004)).append(chapter.getMasterCount()).append(" / 共").append(chapter.getAllCount()).append("知识点"));
                    mImgState.setBackgroundResource(R.drawable.dot_learn_off_v2);
                }
                // The connector and the open/close icon are set from the chapter's expanded flag
                // on every bind.
                if (chapter.isExpanded()) {
                    mVerticalLine.setVisibility(View.VISIBLE);
                    mImgLearnState.setBackgroundResource(R.drawable.ic_learn_close);
                } else {
                    mVerticalLine.setVisibility(View.GONE);
                    mImgLearnState.setBackgroundResource(R.drawable.ic_learn_open);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, because expanding or collapsing rows
                        // above shifts this chapter's position after binding.
                        int pos = holder.getAdapterPosition();
                        // expand and collapse insert or remove this chapter's points below pos
                        // through the base adapter; the icon and line on this holder are then
                        // changed directly.
                        if (chapter.isExpanded()) {
                            collapse(pos);
                            mImgLearnState.setBackgroundResource(R.drawable.ic_learn_close);
                            mVerticalLine.setVisibility(View.GONE);
                        } else {
                            expand(pos);
                            mImgLearnState.setBackgroundResource(R.drawable.ic_learn_open);
                            mVerticalLine.setVisibility(View.VISIBLE);
                        }
                    }
                });
                break;
            case 1:
                final UseKnowledgesBean useKnowledgesBean = (UseKnowledgesBean) item;
                TextView mTvKnowledge = holder.getView(R.id.tv_exercise_name);
                TextView mTvNum = holder.getView(R.id.tv_exercise_num);
                TextView mContinueLearn = holder.getView(R.id.tv_continue_learn);
                View mGrayPoint = holder.getView(R.id.gray_point);
                View mBottomView = holder.getView(R.id.bottom_vertical_line);
                mTvKnowledge.setText(useKnowledgesBean.getTitle());
                // The continue label appears only when the watch flag is "3" and the status is not
                // "1"; a null status counts as not "1".
                if ("3".equals(useKnowledgesBean.getIsWatch()) && !"1".equals(useKnowledgesBean.getStatus())) {
                    mContinueLearn.setVisibility(View.VISIBLE);
                } else {
                    mContinueLearn.setVisibility(View.GONE);
                }
                // Statuses "1" and "2" differ only in the prefix before the watch count. Any other
                // status sets neither text nor dot.
                if ("1".equals(useKnowledgesBean.getStatus())) {
                    mTvNum.setText(new StringBuilder(mContext.getString(R.string.copy_java_learn_point_many_adapter_005)).append(useKnowledgesBean.getWatchCount()).append(mContext.getString(R.string.copy_java_learn_point_many_adapter_006)));
                    mGrayPoint.setBackgroundResource(R.drawable.dot_learn_off_v2);
                } else if ("2".equals(useKnowledgesBean.getStatus())) {
                    mTvNum.setText(new StringBuilder(mContext.getString(R.string.copy_java_learn_point_many_adapter_007)).append(useKnowledgesBean.getWatchCount()).append(mContext.getString(R.string.copy_java_learn_point_many_adapter_006)));
                    mGrayPoint.setBackgroundResource(R.drawable.dot_learn_off_v2);
                }
                // The last point of a chapter hides its bottom connector so the line stops at the
                // group's end.
                if (useKnowledgesBean.isLastOne()) {
                    mBottomView.setVisibility(View.GONE);
                } else {
                    mBottomView.setVisibility(View.VISIBLE);
                }
                // mContext is the base adapter's context; a tap opens the detail screen for this
                // point using four fields of the bean.
                holder.itemView.setOnClickListener(v -> {
                    PointDetailsActivity.start(mContext, useKnowledgesBean.getCourseId(), useKnowledgesBean.getKnowledgeId(), useKnowledgesBean.getTitle(), useKnowledgesBean.getId());
                });
                break;
        }
    }
}
