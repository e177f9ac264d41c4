/*
 * Shows a full-screen, swipeable gallery of images given as URLs, opening at a chosen index. The
 * constructor copies the list, and onCreate makes the window transparent and full size. An inline
 * PagerAdapter then creates one zoomable PhotoView per page, loads its image with Glide, and
 * removes the view again when the pager drops the page. Tapping a photo dismisses the dialog.
 */
package cn.pribetra.app.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.pribetra.app.R;
import cn.pribetra.app.theme.ThemeApplier;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class BigImageDialog extends AlertDialog {
    private Context context;
    /**
     * Filled once in the constructor; addAll copies the caller's entries, and a null list throws
     * there.
     */
    private List<String> imageUrls = new ArrayList<>();
    private ViewPager viewPager;
    private int startPosition;

    public BigImageDialog(@NonNull Context context, List<String> data, int pos) {
        super(context);
        this.context = context;
        this.startPosition = pos;
        imageUrls.addAll(data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_big_image);
        ThemeApplier.applyToWindow(getWindow());
        // A transparent background and a MATCH_PARENT layout let the pager cover the whole screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Outside taps do not close it; besides the back key, the photo tap listener below is the
        // way out.
        setCanceledOnTouchOutside(false);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageUrls == null ? 0 : imageUrls.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the view itself as the page key, so an identity
                // comparison is enough.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                PhotoView imgView = new PhotoView(context);
                imgView.setOnPhotoTapListener(new OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(ImageView view, float x, float y) {
                        BigImageDialog.this.dismiss();
                    }
                });
                // Loads a tenth-size thumbnail first and shows img_default until the image
                // arrives.
                Glide.with(context).load(imageUrls.get(position)).thumbnail(0.1f).apply(
                        new RequestOptions().placeholder(R.drawable.img_default)
                ).into(imgView);
                container.addView(imgView);
                return imgView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // Jumps to the start page without animation after the adapter is set. ViewPager clamps an
        // out-of-range start, so 9 with 3 images opens the last one.
        viewPager.setCurrentItem(startPosition, false);
    }
}
