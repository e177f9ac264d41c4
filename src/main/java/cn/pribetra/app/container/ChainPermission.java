package cn.pribetra.app.container;

import android.app.Activity;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.VideoChildBean;
import cn.pribetra.app.uilts.MinorModeManager;

/**
 * 视频链路的资源资格：青少年模式开启且今日时长已用完时不放行（提示后返回 false），其余放行。
 */
public final class ChainPermission {

    private ChainPermission() {}

    /** lesson 可为 null（整批下载时）。 */
    public static boolean canConsume(Activity act, VideoChildBean lesson) {
        if (act == null) return false;
        if (MinorModeManager.isMinorModeOn(act)
                && MinorModeManager.getUsedMinutes(act) >= MinorModeManager.getLimitMinutes(act)) {
            toast(act, R.string.chain_minor_limit);
            return false;
        }
        return true;
    }

    public static void toast(Activity act, int resId) {
        if (act == null || act.isFinishing()) return;
        Toast.makeText(act, resId, Toast.LENGTH_SHORT).show();
    }
}
