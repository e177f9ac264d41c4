/*
 * Binds each enrolled-course row of a RecyclerView list: title, cover image, validity period,
 * learner count, and up to three progress rings with matching texts and action buttons. The base
 * adapter inflates adapter_user_course for the rows and calls convert with each row's bean.
 * convert reads the display type string ("1" to "7") to choose which rings, texts and buttons are
 * visible and which counts feed them. After that branch, the mode fixed at construction can hide
 * every action button and the divider, so that step must stay after the branch. formatProgress
 * supplies the question text when the answered count may be absent.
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
import cn.pribetra.app.entity.learn.UserCourseBean;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.TextRoundProgress;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.chad.library.adapter.base.BaseViewHolder;

import imageoptions.GlideOptions;

import java.util.List;

/**
 * The generic parameter ties the base adapter's data list to UserCourseBean, so convert receives
 * one such bean per row.
 */
public class UserCourseAdapter extends ComRecyclerAdapter<UserCourseBean> {

    /**
     * Only the value 1 has an effect: it hides the three action buttons and the divider on every
     * row. Any other value leaves them as the display-type branch set them. It is set once in the
     * constructor and has no setter.
     */
    private int mode;

    public UserCourseAdapter(Context context, @Nullable List<UserCourseBean> data, int mode) {
        // Passes the single row layout to the base adapter, which holds the context and data list
        // that convert uses.
        super(context, R.layout.adapter_user_course, data);
        this.mode = mode;
    }

    /**
     * 完成数或总数为空时返回可读文案，避免显示 null。
     */
    private static String formatProgress(Context ctx, Integer done, Integer total) {
        // Either count being null gives the unknown text. A total of zero is not treated specially
        // here and still goes to the format string.
        if (done == null || total == null) {
            return ctx.getString(R.string.copy_java_user_course_adapter_progress_unknown);
        }
        // With done 3 and total 10, the format resource receives 3 and 10 as its two arguments, in
        // that order.
        return ctx.getString(R.string.copy_java_user_course_adapter_progress_fmt, done, total);
    }

    /**
     * Called for each row being shown, including rows whose views are reused from another bean.
     * Any widget state that a branch below does not set is carried over from the bean that view
     * showed before.
     */
    @Override
    protected void convert(@NonNull BaseViewHolder holder, UserCourseBean model) {
        // Title, validity and learner-count views are filled for every display type, including a
        // null one.
        TextView courseDes = holder.getView(R.id.tv_course_des);
        TextView courseTime = holder.getView(R.id.tv_course_time);
        TextView courseLearnNum = holder.getView(R.id.tv_course_learn_num);

        // The three description texts, rings and buttons are positional slots. Depending on the
        // display type, the "video" slot may show question or knowledge-point counts, and the
        // "exercise" slot may show knowledge-point counts.
        TextView videoDes = holder.getView(R.id.tv_video_des);
        TextView exerciseDes = holder.getView(R.id.tv_exercise_des);
        TextView pointDes = holder.getView(R.id.tv_point_des);

        TextView lookVideo = holder.getView(R.id.tv_look_video);
        TextView doExercise = holder.getView(R.id.tv_do_exercise);
        TextView lookPoint = holder.getView(R.id.tv_look_point);

        View line = holder.getView(R.id.v_line);

        // Taps on the three buttons are routed to the adapter's item-child click listener, which
        // tells them apart by view id. They are registered on every row, whichever buttons the
        // display type leaves visible.
        holder.addOnClickListener(R.id.tv_look_video)
                .addOnClickListener(R.id.tv_do_exercise)
                .addOnClickListener(R.id.tv_look_point);

        TextRoundProgress videoProgress = holder.getView(R.id.pg_video);
        TextRoundProgress exerciseProgress = holder.getView(R.id.pg_exercise);
        TextRoundProgress pointProgress = holder.getView(R.id.pg_point);

        ImageView courseImg = holder.getView(R.id.img_course);

        // Only the string "2" selects the lifetime text. Null or any other value shows the open
        // and close times joined by " - ", with a missing time replaced by an empty string; an
        // open time A with a null close time gives the prefix followed by "A - ".
        if (model.getIsForever() != null && "2".equals(model.getIsForever())) {
            //终身有效  2
            courseTime.setText(courseTime.getContext().getString(R.string.copy_java_user_course_adapter_001));
        } else {
            //1 普通有效时间
            courseTime.setText(context.getString(R.string.copy_java_user_course_adapter_035) + (model.getValidityOpenTime() == null ? "" : model.getValidityOpenTime()) + " - " + (model.getValidityCloseTime() == null ? "" : model.getValidityCloseTime()));
        }
        // The sold count is concatenated as it is, in front of the suffix resource.
        courseLearnNum.setText(model.getSaleed() + context.getString(R.string.copy_java_user_course_adapter_036));

        // A non-null type outside "1" to "7" matches no branch, so no visibility, text or ring in
        // the slots is changed for that row.
        if (model.getDisplayType() != null) {
            LogUtils.logDebug("课程类型 : " + model.getDisplayType());

            // Type "1" uses two slots, videos and questions, and hides the third ring, text and
            // button.
            if ("1".equals(model.getDisplayType())) {
                // 视频 + 练习题
                videoDes.setVisibility(View.VISIBLE);
                exerciseDes.setVisibility(View.VISIBLE);
                pointDes.setVisibility(View.GONE);

                videoProgress.setVisibility(View.VISIBLE);
                exerciseProgress.setVisibility(View.VISIBLE);
                pointProgress.setVisibility(View.GONE);

                lookVideo.setVisibility(View.VISIBLE);
                doExercise.setVisibility(View.VISIBLE);
                lookPoint.setVisibility(View.GONE);

                lookVideo.setText(lookVideo.getContext().getString(R.string.copy_java_user_course_adapter_002));
                doExercise.setText(doExercise.getContext().getString(R.string.copy_java_user_course_adapter_003));

                /// 有数据才赋值
                if (model.getVideoCount() != 0) {
                    // Reached only for a non-zero total, which keeps setMax from getting 0. Only
                    // this branch resets the video ring to 0 when the total is zero; the other
                    // branches leave that ring as it was.
                    videoProgress.setMax(model.getVideoCount());
                    videoProgress.setProgress(model.getVideoedCount());
                    videoProgress.setText(videoProgress.getContext().getString(R.string.copy_java_user_course_adapter_005));
                } else {
                    videoProgress.setProgress(0);
                    videoProgress.setText(videoProgress.getContext().getString(R.string.copy_java_user_course_adapter_005));
                }
                // With a zero question total, the exercise ring keeps its previous max, progress
                // and caption.
                if (model.getQuestionCount() != 0) {
                    exerciseProgress.setMax(model.getQuestionCount());
                    exerciseProgress.setProgress(model.getQuestionedCount());
                    exerciseProgress.setText(exerciseProgress.getContext().getString(R.string.copy_java_user_course_adapter_006));
                }

                // For example, 4 watched of 12 gives "4/12" followed by the unit resource. Unlike
                // the ring, this text is set even when the total is 0, which gives "0/0".
                videoDes.setText(model.getVideoedCount() + "/" + model.getVideoCount() + context.getString(R.string.copy_java_user_course_adapter_037));

                // The answered count comes from the nullable getter, so an absent value yields the
                // unknown text instead of a number.
                exerciseDes.setText(formatProgress(exerciseDes.getContext(),
                        model.getQuestionedCountOrNull(), model.getQuestionCount()));

            } else if ("2".equals(model.getDisplayType())) {
                // 视频 +  练习题 + 知识点
                videoDes.setVisibility(View.VISIBLE);
                exerciseDes.setVisibility(View.VISIBLE);
                pointDes.setVisibility(View.VISIBLE);

                videoProgress.setVisibility(View.VISIBLE);
                exerciseProgress.setVisibility(View.VISIBLE);
                pointProgress.setVisibility(View.VISIBLE);

                lookVideo.setVisibility(View.VISIBLE);
                doExercise.setVisibility(View.VISIBLE);
                lookPoint.setVisibility(View.VISIBLE);

                // Type "2" shows all three slots (videos, questions and knowledge points), and
                // each ring is guarded by its own non-zero total.
                lookVideo.setText(lookVideo.getContext().getString(R.string.copy_java_user_course_adapter_007));
                doExercise.setText(doExercise.getContext().getString(R.string.copy_java_user_course_adapter_008));
                lookPoint.setText(lookPoint.getContext().getString(R.string.copy_java_user_course_adapter_009));

                /// 有数据才赋值
                if (model.getVideoCount() != 0) {
                    videoProgress.setMax(model.getVideoCount());
                    videoProgress.setProgress(model.getVideoedCount());
                    videoProgress.setText(videoProgress.getContext().getString(R.string.copy_java_user_course_adapter_010));
                }
                if (model.getQuestionCount() != 0) {
                    exerciseProgress.setMax(model.getQuestionCount());
                    exerciseProgress.setProgress(model.getQuestionedCount());
                    exerciseProgress.setText(exerciseProgress.getContext().getString(R.string.copy_java_user_course_adapter_011));
                }
                if (model.getKgCount() != 0) {
                    pointProgress.setMax(model.getKgCount());
                    pointProgress.setProgress(model.getKgedCount());
                    pointProgress.setText(pointProgress.getContext().getString(R.string.copy_java_user_course_adapter_012));
                }

                videoDes.setText(model.getVideoedCount() + "/" + model.getVideoCount() + context.getString(R.string.copy_java_user_course_adapter_037));

                exerciseDes.setText(formatProgress(exerciseDes.getContext(),
                        model.getQuestionedCountOrNull(), model.getQuestionCount()));

                // For example, 2 of 5 knowledge points gives "2/5" followed by the point unit
                // resource.
                pointDes.setText(model.getKgedCount() + "/" + model.getKgCount() + context.getString(R.string.copy_java_user_course_adapter_038));

            } else if ("3".equals(model.getDisplayType())) {
                // 视频 + 知识点
                videoDes.setVisibility(View.VISIBLE);
                // Type "3" uses two slots: the video slot for videos and the exercise slot for
                // knowledge-point counts. The lookPoint text is still set although that button is
                // hidden.
                exerciseDes.setVisibility(View.VISIBLE);
                pointDes.setVisibility(View.GONE);

                videoProgress.setVisibility(View.VISIBLE);
                exerciseProgress.setVisibility(View.VISIBLE);
                pointProgress.setVisibility(View.GONE);

                lookVideo.setVisibility(View.VISIBLE);
                doExercise.setVisibility(View.VISIBLE);
                lookPoint.setVisibility(View.GONE);

                lookVideo.setText(lookVideo.getContext().getString(R.string.copy_java_user_course_adapter_013));
                doExercise.setText(doExercise.getContext().getString(R.string.copy_java_user_course_adapter_014));
                lookPoint.setText(lookPoint.getContext().getString(R.string.copy_java_user_course_adapter_015));

                /// 有数据才赋值
                if (model.getVideoCount() != 0) {
                    videoProgress.setMax(model.getVideoCount());
                    videoProgress.setProgress(model.getVideoedCount());
                    videoProgress.setText(videoProgress.getContext().getString(R.string.copy_java_user_course_adapter_016));
                }
                if (model.getKgCount() != 0) {
                    // In this branch the exercise ring is driven by knowledge-point totals, not by
                    // question counts.
                    exerciseProgress.setMax(model.getKgCount());
                    exerciseProgress.setProgress(model.getKgedCount());
                    exerciseProgress.setText(exerciseProgress.getContext().getString(R.string.copy_java_user_course_adapter_017));
                }

                videoDes.setText(model.getVideoedCount() + "/" + model.getVideoCount() + context.getString(R.string.copy_java_user_course_adapter_037));

                exerciseDes.setText(model.getKgedCount() + "/" + model.getKgCount() + context.getString(R.string.copy_java_user_course_adapter_038));

            } else if ("4".equals(model.getDisplayType())) {
                // 知识点 + 练习题
                videoDes.setVisibility(View.VISIBLE);
                // Type "4" moves questions into the video slot and knowledge points into the
                // exercise slot.
                exerciseDes.setVisibility(View.VISIBLE);
                pointDes.setVisibility(View.GONE);

                videoProgress.setVisibility(View.VISIBLE);
                exerciseProgress.setVisibility(View.VISIBLE);
                pointProgress.setVisibility(View.GONE);

                lookVideo.setVisibility(View.VISIBLE);
                doExercise.setVisibility(View.VISIBLE);
                lookPoint.setVisibility(View.GONE);

                lookVideo.setText(lookVideo.getContext().getString(R.string.copy_java_user_course_adapter_018));
                doExercise.setText(doExercise.getContext().getString(R.string.copy_java_user_course_adapter_019));
                lookPoint.setText(lookPoint.getContext().getString(R.string.copy_java_user_course_adapter_020));

                /// 有数据才赋值
                if (model.getQuestionCount() != 0) {
                    // The first ring shows answered questions over total questions; for example, a
                    // total of 20 with 5 answered gives max 20 and progress 5.
                    videoProgress.setMax(model.getQuestionCount());
                    videoProgress.setProgress(model.getQuestionedCount());
                    videoProgress.setText(videoProgress.getContext().getString(R.string.copy_java_user_course_adapter_021));
                }
                if (model.getKgCount() != 0) {
                    exerciseProgress.setMax(model.getKgCount());
                    exerciseProgress.setProgress(model.getKgedCount());
                    exerciseProgress.setText(exerciseProgress.getContext().getString(R.string.copy_java_user_course_adapter_022));
                }

                /// 文本
                videoDes.setText(formatProgress(videoDes.getContext(),
                        model.getQuestionedCountOrNull(), model.getQuestionCount()));

                exerciseDes.setText(model.getKgedCount() + "/" + model.getKgCount() + context.getString(R.string.copy_java_user_course_adapter_038));

            } else if ("5".equals(model.getDisplayType())) {
                // 视频
                videoDes.setVisibility(View.VISIBLE);
                // Types "5", "6" and "7" each show a single slot, always the video slot, and hide
                // the other two rings, texts and buttons. The hidden buttons still receive their
                // texts.
                exerciseDes.setVisibility(View.GONE);
                pointDes.setVisibility(View.GONE);

                videoProgress.setVisibility(View.VISIBLE);
                exerciseProgress.setVisibility(View.GONE);
                pointProgress.setVisibility(View.GONE);

                lookVideo.setVisibility(View.VISIBLE);
                doExercise.setVisibility(View.GONE);
                lookPoint.setVisibility(View.GONE);

                lookVideo.setText(lookVideo.getContext().getString(R.string.copy_java_user_course_adapter_023));
                doExercise.setText(doExercise.getContext().getString(R.string.copy_java_user_course_adapter_024));
                lookPoint.setText(lookPoint.getContext().getString(R.string.copy_java_user_course_adapter_025));

                /// 有数据才赋值
                if (model.getVideoCount() != 0) {
                    videoProgress.setMax(model.getVideoCount());
                    videoProgress.setProgress(model.getVideoedCount());
                    videoProgress.setText(videoProgress.getContext().getString(R.string.copy_java_user_course_adapter_026));
                }

                /// 文本
                videoDes.setText(model.getVideoedCount() + "/" + model.getVideoCount() + context.getString(R.string.copy_java_user_course_adapter_037));


            } else if ("6".equals(model.getDisplayType())) {
                // 练习题
                videoDes.setVisibility(View.VISIBLE);
                exerciseDes.setVisibility(View.GONE);
                pointDes.setVisibility(View.GONE);

                videoProgress.setVisibility(View.VISIBLE);
                exerciseProgress.setVisibility(View.GONE);
                pointProgress.setVisibility(View.GONE);

                lookVideo.setVisibility(View.VISIBLE);
                doExercise.setVisibility(View.GONE);
                lookPoint.setVisibility(View.GONE);

                lookVideo.setText(lookVideo.getContext().getString(R.string.copy_java_user_course_adapter_027));
                doExercise.setText(doExercise.getContext().getString(R.string.copy_java_user_course_adapter_028));
                lookPoint.setText(lookPoint.getContext().getString(R.string.copy_java_user_course_adapter_029));

                /// 有数据才赋值
                if (model.getQuestionCount() != 0) {
                    // Type "6" puts question counts in the video slot, and its text falls back to
                    // the unknown wording when the answered count is null.
                    videoProgress.setMax(model.getQuestionCount());
                    videoProgress.setProgress(model.getQuestionedCount());
                    videoProgress.setText(videoProgress.getContext().getString(R.string.copy_java_user_course_adapter_030));
                }

                /// 文本
                videoDes.setText(formatProgress(videoDes.getContext(),
                        model.getQuestionedCountOrNull(), model.getQuestionCount()));

            } else if ("7".equals(model.getDisplayType())) {
                // 知识点
                videoDes.setVisibility(View.VISIBLE);
                exerciseDes.setVisibility(View.GONE);
                pointDes.setVisibility(View.GONE);

                videoProgress.setVisibility(View.VISIBLE);
                exerciseProgress.setVisibility(View.GONE);
                pointProgress.setVisibility(View.GONE);

                lookVideo.setVisibility(View.VISIBLE);
                doExercise.setVisibility(View.GONE);
                lookPoint.setVisibility(View.GONE);

                lookVideo.setText(lookVideo.getContext().getString(R.string.copy_java_user_course_adapter_031));
                doExercise.setText(doExercise.getContext().getString(R.string.copy_java_user_course_adapter_032));
                lookPoint.setText(lookPoint.getContext().getString(R.string.copy_java_user_course_adapter_033));

                /// 有数据才赋值
                if (model.getKgCount() != 0) {
                    // Type "7" puts knowledge-point counts in the video slot, guarded by a
                    // non-zero total like the other rings.
                    videoProgress.setMax(model.getKgCount());
                    videoProgress.setProgress(model.getKgedCount());
                    videoProgress.setText(videoProgress.getContext().getString(R.string.copy_java_user_course_adapter_034));
                }

                /// 文本
                videoDes.setText(model.getKgedCount() + "/" + model.getKgCount() + context.getString(R.string.copy_java_user_course_adapter_038));

            }

        } else {
            // Reached only for a null display type. The first ring's caption becomes a resource
            // prefix plus the holder's layout position; at position 3, "3" is appended. Nothing
            // else in the slots is changed.
            videoProgress.setText(context.getString(R.string.copy_java_user_course_adapter_039) + holder.getLayoutPosition());
        }

        // Runs after the type branch, so it overrides whatever visibility that branch gave the
        // buttons. The rings and texts stay as the branch left them.
        if (mode == 1) {
            lookVideo.setVisibility(View.GONE);
            doExercise.setVisibility(View.GONE);
            lookPoint.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        }

        // The title is set for every display type, after the branch.
        courseDes.setText(model.getTitle());

        // Glide loads the cover into the row's image view using the base adapter's context. The
        // centre crop is applied before the 5-pixel corner rounding, so the corners are cut on the
        // already-cropped image. The default drawable shows until the load completes.
        Glide.with(context)
                .load(model.getImageUrl())
                .apply(new GlideOptions().transform(new CenterCrop(), new RoundedCorners(5)).
                placeholder(R.drawable.img_default))
                .into(courseImg);
    }
}
