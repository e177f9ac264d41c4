/*
 * Handles a tap on a share channel tile: it closes the sheet, then forwards the key and the
 * factory's share data to ShareCenter.dispatchChannel.
 */
package cn.pribetra.app.share;

import android.app.Dialog;
import android.view.View;

/** 分享渠道格子的点击处理 */
class ChannelClickListener implements View.OnClickListener {
    final ChannelCellFactory factory;
    final String channelKey;
    ChannelClickListener(ChannelCellFactory f, String k) {
        factory = f;
        channelKey = k;
    }
    @Override public void onClick(View v) {
        // The null check only guards the dismissal; the dispatch runs either way.
        Dialog d = factory.dialogs[0];
        if (d != null) d.dismiss();
        ShareCenter.dispatchChannel(factory.activity, channelKey, factory.link,
                factory.title, factory.timelineTitle, factory.description, factory.shareText,
                factory.scene, factory.page, factory.action);
    }
}
