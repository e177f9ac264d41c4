/*
 * Builds the ordered list of channels that the share panel shows. Each channel pairs a key, which
 * the click handler switches on, with a label read from string resources. getTitle supplies the
 * panel heading. getChannels builds a new list on every call, so callers may modify it.
 */
package cn.pribetra.app.share;

import android.content.Context;

import cn.pribetra.app.R;

import java.util.ArrayList;
import java.util.List;

/** 分享面板的渠道列表（key 与 ShareCenter.dispatchChannel 的分支一一对应）。 */
final class ShareChannels {
    /**
     * key stays the same in every language and is used for dispatch; label is the translated text
     * shown on screen.
     */
    static final class ShareChannel {
        final String key;
        final String label;

        ShareChannel(String key, String label) {
            this.key = key;
            this.label = label;
        }
    }

    private ShareChannels() {
    }

    static String getTitle(Context context) {
        return context.getString(R.string.share_chooser_default);
    }

    /** 微信好友、朋友圈、复制链接、生成图片、更多；可收藏时再加收藏。 */
    static List<ShareChannel> getChannels(Context context, boolean canFavorite) {
        List<ShareChannel> channels = new ArrayList<>();
        channels.add(new ShareChannel("session", context.getString(R.string.share_channel_session)));
        channels.add(new ShareChannel("timeline", context.getString(R.string.share_channel_timeline)));
        channels.add(new ShareChannel("copy_link", context.getString(R.string.share_channel_copy_link)));
        channels.add(new ShareChannel("save_image", context.getString(R.string.share_channel_save_image)));
        channels.add(new ShareChannel("more", context.getString(R.string.share_channel_more)));
        // Favorite is added last, so the other five channels keep positions 0 to 4 whether or not
        // it is present.
        if (canFavorite) {
            channels.add(new ShareChannel("favorite", context.getString(R.string.share_channel_favorite)));
        }
        return channels;
    }
}
