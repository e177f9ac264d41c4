package cn.pribetra.app.uilts;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import cn.pribetra.app.R;

public class ImageLoader2 {

    // 加载居中裁剪图片
    public static void loadCenterCropImage(Context context, String url, ImageView imageView,long maxCache) {
        // The scale type is set on the view itself before the request. Glide.with ties the load to
        // the lifecycle of context.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP); // 居中裁剪

        Glide.with(context)
                .asDrawable().apply(new com.bumptech.glide.request.RequestOptions()
                        .frame(3000000L)
                        .centerCrop()
                        .error(R.drawable.default_pic1)  // 默认图片
                        .placeholder(R.drawable.default_pic1))            // 默认图片
                .load(url)                     // 图片的 URL
                .into(imageView);              // 加载到 ImageView 上
    }


}
