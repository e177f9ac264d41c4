/*
 * Builds the tiles of the poster share sheet: e[0] is the action key (share, group, save, copy)
 * and e[1] the label. Each tile gets a PosterClickListener that reads the poster, the tracking
 * values and the share text held here.
 */
package cn.pribetra.app.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import cn.pribetra.app.R;
import cn.pribetra.app.container.ToolCenter;
import cn.pribetra.app.container.page.BlockGrid;

/** 海报分享面板的格子工厂 */
class PosterCellFactory implements BlockGrid.CellFactory {
    final AlertDialog[] dialogs;
    final Activity activity;
    final Bitmap bitmap;
    final String scene;
    /**
     * Filled from the page argument of showPosterSheetWithTitles and used as the tracking page.
     */
    final String code;
    final String shareText;
    final int titleRes;
    PosterCellFactory(AlertDialog[] d, Activity a, Bitmap b, String s, String c, String st, int t) {
        dialogs = d;
        activity = a;
        bitmap = b;
        scene = s;
        code = c;
        shareText = st;
        titleRes = t;
    }
    @Override public View cell(Context cx, int w, String[] e) {
        String key = e[0];
        // The icon is picked by chained checks; any key other than group, save or copy, share
        // included, gets ic_share_v2.
        int icon = "group".equals(key) ? R.drawable.ic_share_group_v2 : R.drawable.ic_share_v2;
        icon = "save".equals(key) ? R.drawable.ic_share_save_v2 : icon;
        icon = "copy".equals(key) ? R.drawable.ic_copy_v2 : icon;
        View c = ToolCenter.buildTileRes(cx, e[1], key, "share_poster", icon, null);
        c.setOnClickListener(new PosterClickListener(this, key));
        return c;
    }
}
