/*
 * A title bar widget that inflates its layout into itself and looks up its child views by id. It
 * applies the XML attributes once, at construction, and then exposes setters and getters for
 * changing the bar at runtime. A click on the back icon calls the hosting Activity's
 * onBackPressed, and setOnBackClickListener replaces that default. Each visibility toggle uses
 * GONE rather than INVISIBLE, so a hidden item takes no space in the bar.
 */
package cn.pribetra.app.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import app.attrs.StyleableIds;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.pribetra.app.R;

public class CommonTitleBar extends FrameLayout{
    /**
     * Holds the binding made in initTitleBar; calling unbind on it sets every bound view field
     * back to null.
     */
    private Unbinder unbinder;
    @BindView(R.id.tv_left) TextView mLeftTv;
    @BindView(R.id.img_back_left) ImageView mBack;
    @BindView(R.id.tv_bar) AppCompatTextView mTitle;
    @BindView(R.id.tv_right) TextView mRightTv;
    @BindView(R.id.img_right) ImageView mImgRight;
    @BindView(R.id.img_right_2) ImageView mImgRight2;
    @BindView(R.id.img_right_3) ImageView mImgRight3;
    @BindView(R.id.view_divider) View mDivider;
    public CommonTitleBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initTitleBar(context,attrs);
    }
    private void initTitleBar(Context context, AttributeSet attrs) {
        // Inflates with attachToRoot true so the layout's views become children of this
        // FrameLayout, and this must run before bind, which searches this view's own children.
        LayoutInflater.from(context).inflate(R.layout.activity_title_bar, this,true);
        unbinder = ButterKnife.bind(this);
        if(attrs != null){
            // The numeric indices below are positions in the StyleableIds.commonTitleBar array, so
            // reordering that array changes which attribute each call reads.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.commonTitleBar);
            boolean showLeftText = typedArray.getBoolean(1,false);
            // By default the back icon and the title are shown, while the left text, right text
            // and right icon stay hidden unless the XML turns them on.
            boolean showBack = typedArray.getBoolean(0,true);
            boolean centerShowOrHide = typedArray.getBoolean(4,true);
            boolean rightShowOrHide = typedArray.getBoolean(3,false);
            boolean rightImg = typedArray.getBoolean(2,false);
            int rightTextColor=typedArray.getColor(10,getResources().getColor(R.color.color_3333));
            int leftTextColor=typedArray.getColor(7,getResources().getColor(R.color.color_3333));
            String title=typedArray.getString(11);
            String leftText=typedArray.getString(6);
            String rightText=typedArray.getString(9);
            int setBackRes=typedArray.getResourceId(5,R.drawable.ic_comment_left_back);
            // The default is a real drawable, so setRightImg is 0 only when the attribute itself
            // resolves to 0, and mImgRight normally receives an image even while it stays hidden.
            int setRightImg=typedArray.getResourceId(8,R.drawable.ic_comment_left_back);
            // Every value is read before recycle, because typedArray must not be touched after it
            // is returned to the pool.
            typedArray.recycle();
            mBack.setImageResource(setBackRes);
            mLeftTv.setVisibility(showLeftText?VISIBLE:GONE);
            mBack.setVisibility(showBack?VISIBLE:GONE);
            mTitle.setVisibility(centerShowOrHide?VISIBLE:GONE);
            mImgRight.setVisibility(rightImg?VISIBLE:GONE);
            mRightTv.setVisibility(rightShowOrHide?VISIBLE:GONE);
            mRightTv.setTextColor(rightTextColor);
            mLeftTv.setTextColor(leftTextColor);
            // The title is set even when null, which clears the layout's text, whereas the left
            // and right texts keep the layout's text unless a non-empty value is given.
            mTitle.setText(title);
            if(!TextUtils.isEmpty(rightText)) mRightTv.setText(rightText);
            if(!TextUtils.isEmpty(leftText)) mLeftTv.setText(leftText);
            if(setRightImg != 0) mImgRight.setImageResource(setRightImg);
        }
        // The default back listener is attached only when the context is an Activity, which makes
        // the cast in goBack valid; other contexts get no back action until setOnBackClickListener
        // is called.
        if(context  instanceof Activity){
            mBack.setOnClickListener(v -> goBack(context,v));
        }
    }
    private static void goBack(Context context, View v) {
        ((Activity)(context)).onBackPressed();
    }
    public TextView getRightText() {
        return mRightTv;
    }

    /**
     * Surrounding whitespace is trimmed, and an empty title gives an empty string.
     */
    public String getTitle(){
        return mTitle.getText().toString().trim();
    }

    public void setBackVisible(boolean visible) {
        mBack.setVisibility(visible ? VISIBLE : GONE);
    }
    public void setCenterShowOrHide(boolean centerShowOrHide) {
        mTitle.setVisibility(centerShowOrHide ? VISIBLE : GONE);
    }

    public void setDividerVisible(boolean visible) {
        mDivider.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Visibility follows the text, so null or "" hides the left label; setRightText, by contrast,
     * leaves visibility unchanged.
     */
    public void setLeftText(String txt) {
        mLeftTv.setText(txt);
        mLeftTv.setVisibility(TextUtils.isEmpty(txt) ? GONE : VISIBLE);
    }

    public void setLeftTextColor(int color) {
        mLeftTv.setTextColor(color);
    }

    public void setLeftTextVisible(boolean visible) {
        mLeftTv.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Replaces the Activity back action set in initTitleBar.
     */
    public void setOnBackClickListener(OnClickListener onClickListener) {
        mBack.setOnClickListener(onClickListener);
    }

    public void setOnRightIcon1ClickListener(OnClickListener onClickListener) {
        mImgRight.setOnClickListener(onClickListener);
    }

    public void setOnRightIcon2ClickListener(OnClickListener onClickListener) {
        mImgRight2.setOnClickListener(onClickListener);
    }

    public void setOnRightIcon3ClickListener(OnClickListener onClickListener) {
        mImgRight3.setOnClickListener(onClickListener);
    }

    /**
     * A resId of 0 only hides the icon and keeps its previous image, so a later
     * setRightIcon1Visible(true) shows the old drawable again.
     */
    public void setRightIcon1(int resId) {
        if (resId == 0) {
            mImgRight.setVisibility(GONE);
            return;
        }
        mImgRight.setImageResource(resId);
        mImgRight.setVisibility(VISIBLE);
    }

    public void setRightIcon1Visible(boolean visible) {
        mImgRight.setVisibility(visible ? VISIBLE : GONE);
    }
    public void setRightIcon2(int resId) {
        if (resId == 0) {
            mImgRight2.setVisibility(GONE);
            return;
        }
        mImgRight2.setImageResource(resId);
        mImgRight2.setVisibility(VISIBLE);
    }

    public void setRightIcon3(int resId) {
        if (resId == 0) {
            mImgRight3.setVisibility(GONE);
            return;
        }
        mImgRight3.setImageResource(resId);
        mImgRight3.setVisibility(VISIBLE);
    }

    /**
     * Despite the parameter name, this toggles the right text, not the title.
     */
    public void setRightShowOrHide(boolean centerShowOrHide) {
        mRightTv.setVisibility(centerShowOrHide ? VISIBLE : GONE);
    }


    public void setRightText(String txt) {
        mRightTv.setText(txt);
    }


    public void setRightTextColor(int color) {
        mRightTv.setTextColor(color);
    }


    public void setTitleColor(int titleColor){
        mTitle.setTextColor(titleColor);
    }
    public TextView getmLeftTv() {
        return mLeftTv;
    }

    public ImageView getmBack() {
        return mBack;
    }

    public TextView getmRightTv() {
        return mRightTv;
    }

    public ImageView getmImgRight() {
        return mImgRight;
    }

    /**
     * Has the same effect as setRightIcon1Visible.
     */
    public void setmImgRight(boolean visible ){
        mImgRight.setVisibility(visible ? VISIBLE : GONE);
    }

    public ImageView getmImgRight2() {
        return mImgRight2;
    }

    public ImageView getmImgRight3() {
        return mImgRight3;
    }

    public AppCompatTextView getmTitle() {
        return mTitle;
    }

    public void setmTitle(String title) {
        this.mTitle.setText(title);
    }
}
