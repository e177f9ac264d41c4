package bannerloader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads one banner page's image: {@link cn.pribetra.app.view.Banner} hands each item of its image list to it.
 */
public abstract class BannerImageLoader {

    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
