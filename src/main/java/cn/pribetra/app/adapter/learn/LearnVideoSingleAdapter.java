/*
 * Binds a flat, single-level list of videos drawn as a vertical timeline. Each row gets a title, a
 * duration or progress line, a dot and a continue label, chosen by the same status strings "1" and
 * "3" with an else branch. The connector lines above and below a row are hidden for the first and
 * last positions, so the timeline starts and ends at the list's edges. An optional permission
 * badge, when the layout has one, passes its taps on to the whole row.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.learn.LearnVideoSingle;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class LearnVideoSingleAdapter extends ComRecyclerAdapter<LearnVideoSingle.LstVideoBean> {
    private LearnVideoSingle video;

    public LearnVideoSingleAdapter(Context context, @Nullable List<LearnVideoSingle.LstVideoBean> data) {
        super(context, R.layout.adapter_learn_video_single, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, LearnVideoSingle.LstVideoBean item) {
        TextView tv_exercise_name = holder.getView(R.id.tv_exercise_name);
        TextView tv_exercise_num = holder.getView(R.id.tv_exercise_num);
        TextView tv_continue_learn = holder.getView(R.id.tv_continue_learn);
        View bottom_vertical_line = holder.getView(R.id.bottom_vertical_line);
        View vertical_line = holder.getView(R.id.vertical_line);
        ImageView imageView = holder.getView(R.id.gray_point);
        tv_exercise_name.setText(item.getTitle());
        // Only status "3" shows the watched time and the continue label; a null status falls to
        // the else branch.
        if ("1".equals(item.getStatus())) {
            tv_exercise_num.setText(context.getString(R.string.copy_java_learn_video_single_adapter_001) + toMinutes(item.getVideoTime()) + context.getString(R.string.copy_java_learn_video_single_adapter_002));
            imageView.setBackgroundResource(R.drawable.dot_learn_off_v2);
            tv_continue_learn.setVisibility(View.GONE);
        } else if ("3".equals(item.getStatus())) {
            tv_exercise_num.setText(context.getString(R.string.copy_java_learn_video_single_adapter_003) + item.getWatchVideoTime() + context.getString(R.string.copy_java_learn_video_single_adapter_004) + toMinutes(item.getVideoTime()) + context.getString(R.string.copy_java_learn_video_single_adapter_002));
            imageView.setBackgroundResource(R.drawable.dot_learn_on_v2);
            tv_continue_learn.setVisibility(View.VISIBLE);
        } else {
            tv_exercise_num.setText(context.getString(R.string.copy_java_learn_video_single_adapter_005) + toMinutes(item.getVideoTime()) + context.getString(R.string.copy_java_learn_video_single_adapter_002));
            imageView.setBackgroundResource(R.drawable.dot_learn_ok_v2);
            tv_continue_learn.setVisibility(View.GONE);
        }
        // INVISIBLE, not GONE, keeps the line's space so the dot stays aligned with the other
        // rows.
        if (holder.getLayoutPosition() == 0) {
            vertical_line.setVisibility(View.INVISIBLE);
        } else {
            vertical_line.setVisibility(View.VISIBLE);
        }
        // The index is compared with getData().size() - 1; for a one-item list both lines are
        // hidden.
        if (holder.getLayoutPosition() == getData().size() - 1) {
            bottom_vertical_line.setVisibility(View.INVISIBLE);
        } else {
            bottom_vertical_line.setVisibility(View.VISIBLE);
        }

        // 权限标识：点击时转交给整个条目
        TextView tvPerm = holder.getView(R.id.tv_perm_badge_video);
        // getView returns null when the inflated layout has no badge view, so the badge setup is
        // skipped.
        if (tvPerm != null) {
            View itemView = holder.itemView;
            item.getCoinCost();
            tvPerm.setVisibility(View.VISIBLE);
            // Resource id 0 clears any background left on a recycled badge.
            tvPerm.setBackgroundResource(0);
            tvPerm.setTextColor(context.getResources().getColor(R.color.color_text_sub));
            tvPerm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // performClick runs whatever click listener the row has, so tapping the badge
                    // acts like tapping the row.
                    itemView.performClick();
                }
            });
        }
    }

    public void setVideo(LearnVideoSingle video) {
        this.video = video;
    }

    /**
     * videoTime 按秒解析（取整），换算为四舍五入的分钟数，至少 1；含冒号、非正数或无法解析时返回 0。
     */
    private static int toMinutes(String videoTime) {
        // Same conversion as in LearnVideoManyAdapter: for example, "90" seconds gives 1.5
        // minutes, which rounds to 2.
        if (videoTime == null) return 0;
        try {
            if (videoTime.trim().indexOf(':') >= 0) return 0;
            int s = (int) Double.parseDouble(videoTime.trim());
            if (s <= 0) return 0;
            return Math.max(1, Math.round(s / 60.0F));
        } catch (Throwable t) {
            return 0;
        }
    }

}
