/*
 * Shows the image and video attachments of a question's answer as thumbnails that can be tapped.
 * Every URL is collected in the constructor so that tapping an image opens a full-screen pager
 * over all attachments, starting at that row. Tapping a video starts the offline player with that
 * URL instead.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.system.activity.learn.OfflineVideoPlayActivity;
import cn.pribetra.app.view.dialog.BigImageDialog;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ExamAnswerImgAdapter extends ComRecyclerAdapter<ExamJsonBean.LstQuestionAnswerBean.LstMediaBean> {
    private BigImageDialog previewDialog;
    /**
     * Filled only in the constructor, in data order, so it stays aligned with adapter positions
     * only while the list passed in is the one being shown.
     */
    private List<String> imageUrls = new ArrayList<>();
    public ExamAnswerImgAdapter(Context context, @Nullable List<ExamJsonBean.LstQuestionAnswerBean.LstMediaBean> data) {
        super(context, R.layout.adapter_img_exam, data);
        // Null or empty data leaves the URL list empty.
        if (data != null) {
            if (data.size() > 0) {
                for (int i = 0; i < data.size(); i++) {
                    imageUrls.add(data.get(i).getUrl());
                }
            }
        }
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper,  final ExamJsonBean.LstQuestionAnswerBean.LstMediaBean media) {
        RelativeLayout rl_exam = helper.getView(R.id.rl_exam);
        ImageView img_exam_info = helper.getView(R.id.img_exam_info);
        ImageView img_video = helper.getView(R.id.img_video);
        // Every media type, video included, loads its URL through Glide as the thumbnail.
        Glide.with(context).load(media.getUrl()).into(img_exam_info);
        // The video badge is hidden only for "image"; null and any other type show it.
        img_video.setVisibility("image".equals(media.getMediaType()) ? View.GONE : View.VISIBLE);

        rl_exam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null type, or any type other than "video" or "image", makes the tap do
                // nothing.
                if (media.getMediaType() != null) {
                    if ("video".equals(media.getMediaType())) {
                        OfflineVideoPlayActivity.start(context, media.getUrl(), "");
                    } else if ("image".equals(media.getMediaType())) {
                        // The pager gets the whole URL list with the row's current adapter
                        // position as the start index, so it opens on the tapped image.
                        previewDialog = new BigImageDialog(context, imageUrls, helper.getAdapterPosition());
                        previewDialog.show();
                    }
                }
            }
        });
    }
}
