/*
 * Stores a download count and a JSON-encoded list of download beans in a private preferences file
 * of its own, separate from the default preferences AppPreferences uses. Writes use apply, so they
 * reach memory at once and disk in the background. Reads and writes log at error level under a
 * fixed tag.
 */
package cn.pribetra.app.uilts;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.view.mindownload.VideoLoadDownBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class VideoDownloadPrefs {

    private static String logTag = "SharedPreferenceUtil";

    // SharedPreferences 取值快捷方法
    public static SharedPreferences getPrefs() {
        // Uses HjApplication.getInstance() directly as the Context, so it must be available before
        // any method here runs.
        Context context = HjApplication.getInstance();
        return context.getSharedPreferences("my_wait_video", Context.MODE_PRIVATE);
    }

    // 清空全部数据
    public static void clearAll() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.clear();
        editor.apply();

        // apply updates the in-memory copy immediately, so this read already sees the cleared file
        // and logs null.
        Log.e(logTag, "clearShared: " + getVideoList());
    }

    /**
     * 获取下载总数量
     */
    public static int getDownloadCount() {
        return getPrefs().getInt("VIDEO_DOWNLOAD_COUNT", 0);
    }

    /**
     * Returns null, not an empty list, when nothing is stored. The list is decoded anew on each
     * call, and the TypeToken keeps its element type.
     */
    public static List<VideoLoadDownBean> getVideoList() {
        String json = getPrefs().getString("VIDEO_LIST_DATA", "");
        List<VideoLoadDownBean> temp = null;
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            temp = gson.fromJson(json, new TypeToken<List<VideoLoadDownBean>>() {
            }.getType());
        }
        if (temp != null) {
            Log.e(logTag, "getList: " + temp);
        }

        return temp;
    }

    /**
     * 设置下载总数量
     */
    public static void setDownloadCount(int downloadCount) {
        // apply returns before the disk write finishes, but a getDownloadCount called right after
        // already sees the new value.
        Log.e(logTag, "setDownloadCount: " + downloadCount);
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("VIDEO_DOWNLOAD_COUNT", downloadCount);
        editor.apply();
    }
}
