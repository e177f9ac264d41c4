/*
 * Dialog that shows a status icon and a message for an image upload: spinning while loading or
 * uploading, and a success or fail icon when it ends. The starting state is passed to the
 * constructor and applied in onCreate after the views are inflated. Later calls to updateState
 * switch the icon, animation, message and outside-touch cancelling together. updateState depends
 * on loadingView and descView, so it can only run once onCreate has set them. The window is
 * centred and sized to its content.
 */
package app.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pribetra.app.R;
import cn.pribetra.app.theme.ThemeApplier;

/**
 * 描述：提交图片进度的弹窗
 */
public class UploadProgressDialog extends androidx.appcompat.app.AlertDialog {

    private ImageView loadingView;
    public TextView descView;  //描述信息

    private int uploadedCount;  //已经上传的图片数量
    private int totalCount;  //一共有多少张照片需要上传

    /**
     * Read in onCreate; later changes go through updateState, which does not store its argument
     * here.
     */
    private int state;       //状态：0-加载中；1-成功；2-失败；3-上传中


    /**
     * The state is only stored here and first shown when onCreate calls updateState.
     */
    public UploadProgressDialog(int state, @NonNull Context context) {
        this(context, R.style.choose_dialog_style);
        this.state = state;
    }

    protected UploadProgressDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Any state outside 0 to 3 leaves the icon unchanged and hides the message, because desc stays
     * empty.
     */
    public void updateState(int state) {
        String desc = "";
        switch (state) {
            case 0:
                //加载中
                loadingView.setImageResource(R.drawable.loading);
                startLoadingAnimation();
                // Touching outside is blocked while work is in progress and allowed once a result
                // is shown.
                setCanceledOnTouchOutside(false);
                break;
            case 1:
                //提交成功
                loadingView.clearAnimation();
                loadingView.setImageResource(R.drawable.success_ico);
                setCanceledOnTouchOutside(true);
                desc = "提交成功";
                break;
            case 2:
                //提交失败
                loadingView.clearAnimation();
                loadingView.setImageResource(R.drawable.fail_ico);
                setCanceledOnTouchOutside(true);
                desc = "提交失败";
                break;
            case 3:
                //上传中
                loadingView.setImageResource(R.drawable.loading);
                // e.g. uploadedCount 2 and totalCount 5 give "正在上传2/5张图片".
                desc = "正在上传" + uploadedCount + "/" + totalCount + "张图片";
                startLoadingAnimation();
                setCanceledOnTouchOutside(false);
                break;
        }
        descView.setText(desc);
        // An empty message, as in state 0, hides the text view so it takes no space.
        if (TextUtils.isEmpty(desc)) {
            descView.setVisibility(View.GONE);
        } else {
            descView.setVisibility(View.VISIBLE);
        }
    }

    protected void startLoadingAnimation() {
        // Rotates from 360 to 0 degrees about the view's centre, which turns it counter-clockwise,
        // one turn every 2 seconds, repeating forever.
        Animation rotateAnimation = new RotateAnimation(360, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(linearInterpolator);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);//设置动画的重复次数
        rotateAnimation.setFillAfter(true);//动画执行完成时停止在结束位置
        rotateAnimation.setStartOffset(10);//执行前的等待时间
        loadingView.setAnimation(rotateAnimation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // Inflated with no parent and then set as the dialog's content.
        View subView = LayoutInflater.from(context).inflate(R.layout.fragment_dialog_progress, null);
        setContentView(subView);
        ThemeApplier.applyToWindow(getWindow());
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();

        //隐藏掉标题下方的分割线
        //titleDivider 为代表分割线的id
        try {
            // Looks up the platform title divider by name; if it is not found, the exception that
            // follows is caught and printed, so setup goes on.
            int divierId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = findViewById(divierId);
            divider.setBackgroundColor(Color.TRANSPARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Centres the window and sizes it to its content.
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(layoutParams);

        loadingView = (ImageView) subView.findViewById(R.id.loading_iv);
        descView = (TextView) subView.findViewById(R.id.desc_tv);
        // The views exist only from here on, so the constructor's state is first applied now.
        updateState(state);
    }
}
