/*
 * Bottom-anchored share sheet that turns a tapped option into an integer flag for the caller.
 * onCreate sets the layout, applies the theme to the window, stretches it to full width with
 * wrapped height, and registers this dialog as click handler for the four option views and the
 * close icon. onClick maps the view id to flag 1 to 4 for the options in the order of their
 * fields, or 0 for close, and hands it to ShareBackListener.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pribetra.app.R;
import cn.pribetra.app.theme.ThemeApplier;

public class ShareDialog extends Dialog implements View.OnClickListener {

    private TextView friendView;
    private TextView circleView;
    private TextView qqView;
    private TextView qqZoneView;
    private ImageView closeView;
    private Context context;
    private ShareBackListener shareListener;

    public ShareDialog(@NonNull Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
    }

    public void setShareBackListener(ShareBackListener shareListener) {
        this.shareListener = shareListener;
    }

    @Override
    public void onClick(View v) {
        // The dialog never dismisses itself here, not even for close (flag 0); with no listener
        // set, every tap does nothing.
        switch (v.getId()) {
            case R.id.tv_share_friend:
                if (shareListener == null) {
                    return;
                }
                shareListener.shareBack(1);
                break;
            case R.id.tv_share_circle:
                if (shareListener == null) {
                    return;
                }
                shareListener.shareBack(2);
                break;
            case R.id.tv_share_qq:
                if (shareListener == null) {
                    return;
                }
                shareListener.shareBack(3);
                break;
            case R.id.tv_share_qqzone:
                if (shareListener == null) {
                    return;
                }
                shareListener.shareBack(4);
                break;
            case R.id.img_share_close:
                if (shareListener == null) {
                    return;
                }
                shareListener.shareBack(0);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        // 按当前主题设置窗口。
        ThemeApplier.applyToWindow(getWindow());
        Window window = getWindow();
        // Anchored at the bottom with full width and wrapped height, so the sheet spans the screen
        // edge to edge.
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        friendView = (TextView) findViewById(R.id.tv_share_friend);
        circleView = (TextView) findViewById(R.id.tv_share_circle);
        qqView = (TextView) findViewById(R.id.tv_share_qq);
        qqZoneView = (TextView) findViewById(R.id.tv_share_qqzone);
        closeView = (ImageView) findViewById(R.id.img_share_close);

        friendView.setOnClickListener(this);
        circleView.setOnClickListener(this);
        qqView.setOnClickListener(this);
        qqZoneView.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }

    public interface ShareBackListener {
        /**
         * flag is 0 for close and 1 to 4 for the share options.
         */
        void shareBack(int flag);
    }

}
