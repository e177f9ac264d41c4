/*
 * Runs the action of a poster sheet tile after dismissing the sheet. Save goes through exportImage
 * with its permission gate and metering, copy puts the share text on the clipboard, and group
 * sends the bitmap to WeChat. Any other key opens the system image chooser.
 */
package cn.pribetra.app.share;

import android.app.Dialog;
import android.view.View;

import cn.pribetra.app.R;

import app.invitecode.WeChatShare;

/** 海报分享面板中单个格子的点击处理 */
class PosterClickListener implements View.OnClickListener {
    final PosterCellFactory factory;
    final String key;
    PosterClickListener(PosterCellFactory f, String k) {
        factory = f;
        key = k;
    }
    @Override public void onClick(View v) {
        Dialog d = factory.dialogs[0];
        if (d != null) d.dismiss();
        if ("save".equals(key)) {
            ShareCenter.exportImage(factory.activity, factory.bitmap, factory.scene, factory.code);
        } else if ("copy".equals(key)) {
            ShareCenter.copyLink(factory.activity, factory.shareText, factory.scene, factory.code);
        } else if ("group".equals(key)) {
            // A return code of 0 counts as started. Any other code is tracked with the code
            // appended, e.g. 23 gives poster_wx_image_23, and a failure toast is shown.
            int code = WeChatShare.shareImage(factory.activity, factory.bitmap, false);
            if(code == 0){
                ShareCenter.trackShare(factory.activity,"share_start",factory.scene,factory.code,"poster_wx_image");
            }else{
                ShareCenter.trackShare(factory.activity,"share_fail",factory.scene,factory.code,"poster_wx_image_"+code);
                ShareCenter.showToast(factory.activity,factory.activity.getString(R.string.share_poster_group_fail));
            }
        } else {
            // On failure this adds a poster_build event on top of the share_fail/image event that
            // shareImage tracks itself.
            if(!ShareCenter.shareImage(factory.activity,factory.bitmap,factory.activity.getString(factory.titleRes),factory.scene,factory.code,factory.shareText))ShareCenter.trackShare(factory.activity,"share_fail",factory.scene,factory.code,"poster_build");
        }
    }
}
