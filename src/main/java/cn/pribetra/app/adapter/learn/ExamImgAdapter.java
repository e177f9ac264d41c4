/*
 * Shows the media attached to a question as thumbnails. Images load through Glide, while every
 * other type goes through ImageLoader with a video badge. Taps are handled by onMediaClick, which
 * opens the offline player for videos or a full-screen image pager over the URLs collected in the
 * constructor, starting at the tapped row.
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
import cn.pribetra.app.uilts.ImageLoader;
import cn.pribetra.app.view.dialog.BigImageDialog;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ExamImgAdapter extends ComRecyclerAdapter<ExamJsonBean.LstQuestionMediaBean> {
    private BigImageDialog previewDialog;
    private boolean selectable = false;
    /**
     * Built once from the constructor's data in order, so an index into it matches the adapter
     * position of the same item.
     */
    private List<String> imageUrls = new ArrayList<>();
    public ExamImgAdapter(Context context, @Nullable List<ExamJsonBean.LstQuestionMediaBean> data) {
        super(context, R.layout.adapter_img_exam, data);
        if (data != null) {
            if (data.size() > 0) {
                for (int i = 0; i < data.size(); i++) {
                    imageUrls.add(data.get(i).getUrl());
                }
            }
        }
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, final ExamJsonBean.LstQuestionMediaBean item) {
        RelativeLayout rl_exam = helper.getView(R.id.rl_exam);
        ImageView img_exam_info = helper.getView(R.id.img_exam_info);
        ImageView img_video = helper.getView(R.id.img_video);
        // Only "image" items load through Glide directly. Every other type, null included, is
        // center-cropped through ImageLoader and shows the video badge.
        if ("image".equals(item.getMediaType())) {
            Glide.with(context).load(item.getUrl()).into(img_exam_info);
            img_video.setVisibility(View.GONE);
        } else {
            ImageLoader.loadCenterCropImage(context, item.getUrl(), img_exam_info, 6000000L);
            img_video.setVisibility(View.VISIBLE);
        }
        // The listener is set again on every bind because holders are recycled; it captures this
        // row's item and holder.
        rl_exam.setOnClickListener(v -> onMediaClick(item, helper, v));
    }

    /**
     * A null type does nothing; "video" starts the player with the URL and an empty second
     * argument; "image" opens the pager at the holder's current adapter position. Any other type
     * is ignored, even though it still shows the video badge.
     */
    private void onMediaClick(ExamJsonBean.LstQuestionMediaBean item, BaseViewHolder helper, View v) {
        if (item.getMediaType() != null) {
            if ("video".equals(item.getMediaType())) {
                OfflineVideoPlayActivity.start(context, item.getUrl(), "");
            } else if ("image".equals(item.getMediaType())) {
                previewDialog = new BigImageDialog(context, imageUrls, helper.getAdapterPosition());
                previewDialog.show();
            }
        }
    }

    /**
     * Only stores the flag; convert and onMediaClick do not read it.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

}
