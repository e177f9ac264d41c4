/*
 * Shows up to three advertisement images on the home page, one large and two small, and opens a
 * web page for the one tapped. setAdvData stores the list and loads images by position: index 0
 * goes to the large view, and 1 and 2 go to the small ones. onClick uses the same indexes to pick
 * the link, so the stored list is state shared between loading and clicking.
 */
package cn.pribetra.app.view.home;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.course.HomeCourse;
import cn.pribetra.app.system.activity.login.UserRulesWebActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页中的广告控件
 */
public class AdvertView extends FrameLayout implements View.OnClickListener {
    private ImageView bigAdView, smallOneView, smallTwoView;
    /**
     * setAdvData assigns this without copying, and it may become null. It starts empty, so a tap
     * before any data arrives finds no link and opens nothing.
     */
    private List<HomeCourse.AdvertisementsBean> adverts = new ArrayList<>();
    private Context context;
    private boolean isLoaded = false;

    private boolean isRefreshing = false;

    public AdvertView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_advert, this);
        bigAdView = findViewById(R.id.img_big_ad);
        smallOneView = findViewById(R.id.img_ad_small_one);
        smallTwoView = findViewById(R.id.img_ad_small_two);
        setClickListeners();
    }

    private void setClickListeners() {
        bigAdView.setOnClickListener(this);
        smallOneView.setOnClickListener(this);
        smallTwoView.setOnClickListener(this);
    }

    /**
     * A slot is filled only when the list reaches its index, so with two adverts the second small
     * view keeps whatever it showed before. Failed loads show the default image, and every slot
     * uses a centre crop with 12-pixel rounded corners.
     */
    private void loadImages(List<HomeCourse.AdvertisementsBean> adverts) {
        if (adverts == null) {
            return;
        }
        //大图
        if (adverts.size() > 0) {
            Glide.with(context).load(adverts.get(0).getImageUrl()).apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(12))
                    .error(R.drawable.img_default)).into(bigAdView);
        }
        if (adverts.size() > 1) {
            Glide.with(context).load(adverts.get(1).getImageUrl()).apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(12))
                    .error(R.drawable.img_default)).into(smallOneView);
        }
        if (adverts.size() > 2) {
            Glide.with(context).load(adverts.get(2).getImageUrl()).apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(12))
                    .error(R.drawable.img_default)).into(smallTwoView);
        }
    }

    @Override
    public void onClick(View v) {//0,1,2
        // The intent gets share_url only if the list has an entry for the tapped view; for
        // example, with one advert, a tap on the first small view adds no URL.
        Intent intent = new Intent(context, UserRulesWebActivity.class);
        intent.putExtra("share_title", "内容详情");
        if (v.getId() == R.id.img_big_ad) {//大图
            if (adverts != null && adverts.size() > 0) {
                intent.putExtra("share_url", adverts.get(0).getAdLinkUrl());
            }
        } else if (v.getId() == R.id.img_ad_small_one) {//小图1
            if (adverts != null && adverts.size() > 1) {
                intent.putExtra("share_url", adverts.get(1).getAdLinkUrl());
            }
        } else {//小图2
            if (adverts != null && adverts.size() > 2) {
                intent.putExtra("share_url", adverts.get(2).getAdLinkUrl());
            }
        }
        // Nothing is launched when no entry was found for the tapped view or its link is null or
        // blank.
        String url = intent.getStringExtra("share_url");
        if (url != null && !url.trim().isEmpty()) {
            context.startActivity(intent);
        }
    }

    /**
     * With a null list, no images load and later taps open no page.
     */
    public void setAdvData(List<HomeCourse.AdvertisementsBean> advData) {
        this.adverts = advData;
        loadImages(advData);
    }
}
