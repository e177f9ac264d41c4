/*
 * Wraps Glide image loading with the app's placeholder drawables. Two of the methods return early
 * when the context is a destroyed Activity, because Glide.with rejects a destroyed Activity.
 * loadCenterCropImage sets the view's scale type itself and also shows an error drawable when the
 * load fails.
 */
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
        // A context that is not an Activity, such as the application context, never counts as
        // destroyed.
        return ctx instanceof Activity && ((Activity) ctx).isDestroyed();
    }

    public static void loadRoundedImage(Context c, String url, ImageView i, boolean doNotCrop) {
        if (isContextDestroyed(c)) return;
        // The first placeholder drawable is shown until the load finishes. dontAnimate turns off
        // the transition into the loaded image.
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

    // 加载居中裁剪图片
    public static void loadCenterCropImage(Context context, String url, ImageView imageView,long maxCache) {
        // The scale type is set on the view before the request starts, so the placeholder is also
        // center-cropped.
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
