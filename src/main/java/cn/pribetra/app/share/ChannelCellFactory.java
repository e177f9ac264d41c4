/*
 * Builds one tile per share channel for the grid in ShareCenter.showChannelSheet. Each tile reads
 * the channel key from e[0] and the label from e[1], and gets a ChannelClickListener that carries
 * all the share data held here. WeChat tiles keep their icon's own colours.
 */
package cn.pribetra.app.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.pribetra.app.container.ToolCenter;
import cn.pribetra.app.container.page.BlockGrid;

/** 分享渠道面板的格子工厂 */
class ChannelCellFactory implements BlockGrid.CellFactory{
    /**
     * One-slot holder shared with showChannelSheet. It is still empty while tiles are built and is
     * filled before the dialog shows, so listeners read it at click time.
     */
    final AlertDialog[] dialogs;
    final Activity activity;
    final String link;
    final String title;
    final String timelineTitle;
    final String description;
    final String shareText;
    final String scene;
    final String page;
    final ShareCenter.FavoriteAction action;
    ChannelCellFactory(AlertDialog[] dialog, Activity act, String lk, String t, String tt, String desc, String st, String s, String p, ShareCenter.FavoriteAction a){
        dialogs=dialog;
        activity=act;
        link=lk;
        title=t;
        timelineTitle=tt;
        description=desc;
        shareText=st;
        scene=s;
        page=p;
        action=a;
    }
    @Override public View cell(Context cx, int w, String[] e){
        String ck=e[0];
        View c=ToolCenter.buildTileRes(cx,e[1],ck,"share_panel",ShareCenter.channelIcon(ck),null);
        if(ShareCenter.isWechatChannel(ck))clearWechatIcon(c);
        c.setOnClickListener(new ChannelClickListener(this,ck));
        return c;
    }
    /** 微信渠道图标去掉着色滤镜，保留原色 */
    private static void clearWechatIcon(View c) { try {
        // Assumes the tile's first child holds the icon as its own first child; any other layout
        // throws, is swallowed, and leaves the tint.
        View m=((ViewGroup)((ViewGroup)c).getChildAt(0)).getChildAt(0);
        if(m instanceof ImageView)((ImageView)m).setColorFilter(null);
    } catch(Throwable ignore){} }
}
