package cn.pribetra.app.uilts;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import cn.pribetra.app.R;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.RequestOptions;

public class ImageLoader {

    /** Activity 已销毁时不再加载图片。 */
    private static boolean isContextDestroyed(Context ctx) {
        // Glide throws when asked to load for a destroyed Activity. Other contexts, such as the
        // application context, always proceed.
        return ctx instanceof Activity && ((Activity) ctx).isDestroyed();
    }

    public static void loadRoundedImage(Context c, String url, ImageView i, boolean doNotCrop) {
        if (isContextDestroyed(c)) return;
        Glide.with(c)
                .load(url)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.default_pic1)
                        .centerCrop()
                        .dontAnimate()
                        .transform(new RoundedBitmapTransform(10)))
                .into(i);
    }

    public static void loadImage(Context c, String url, ImageView i) {
        if (isContextDestroyed(c)) return;
        Glide.with(c)
                .load(url)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.default_pic2)
                        .dontAnimate())
                .into(i);
    }


}
