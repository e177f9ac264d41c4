/*
 * Binds course comment records into the adapter_comment_course row: the nickname or a fallback
 * string, the time, the comment text, a read-only star rating and a circular avatar loaded by
 * Glide.
 */
package cn.pribetra.app.adapter.comment;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.course.CommentCourseBean;
import cn.pribetra.app.view.StarRatingView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;

import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class CourseCommentAdapter extends ComRecyclerAdapter<CommentCourseBean.CommentsBean.RecordsBean> {


    public CourseCommentAdapter(Context context, @Nullable List<CommentCourseBean.CommentsBean.RecordsBean> data) {
        super(context, R.layout.adapter_comment_course, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, CommentCourseBean.CommentsBean.RecordsBean item) {
        TextView tv_user_name = helper.getView(R.id.tv_user_name);
        TextView tv_comment_time = helper.getView(R.id.tv_comment_time);
        TextView tv_comment_content = helper.getView(R.id.tv_comment_content);
        //评论头像
        ImageView userImage = helper.getView(R.id.img_user_avatar);
        StarRatingView mStarRatingView = helper.getView(R.id.star_row_comment);

        // A missing or empty nickname shows the fixed fallback string instead of a blank name.
        if (item.getNickName() == null || item.getNickName().isEmpty() || "".equals(item.getNickName())) {
            tv_user_name.setText(R.string.copy_java_course_comment_adapter_001);
        } else {
            tv_user_name.setText(item.getNickName());
        }

        tv_comment_time.setText(item.getTime());
        tv_comment_content.setText(item.getComment());

        // The rating is display-only: editing is turned off and the star size fixed at 11 before
        // the record's score level is applied.
        mStarRatingView.setEditable(false);
        mStarRatingView.setStarSize(11.0F);
        mStarRatingView.setRating(item.getScoreLevel());

        //评论头像
        Glide.with(context)
                .load(item.getHeadImg())
                .apply(new RequestOptions()
                        .circleCrop()
                        .placeholder(R.drawable.img_user_avatar_df))
                .into(userImage);

    }
}
