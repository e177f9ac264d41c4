/*
 * Keeps the download list as a JSON array in a file named config inside a per-user download
 * directory. That directory is the app's external Downloads folder, then NEWYHZJ, then the stored
 * user_phone value. loadList reads and cleans the list, dropping entries whose file is gone and
 * repeated video ids, and saveList overwrites the file. findByUrl, removeByUrl and filterByState
 * work on lists held in memory. Every path goes through getDownloadDir, so a different stored
 * user_phone means a different directory and a different list.
 */
package cn.pribetra.app.view.mindownload;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.GsonUtils;

import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DownloadListUtils {
    /**
     * Matches by exact URL and returns the first hit; a null list or a null url gives null.
     */
    public static VideoLoadDownBean findByUrl(List<VideoLoadDownBean> list, String url) {
        if (list == null || url == null) {
            return null;
        }

        for (VideoLoadDownBean bean : list) {
            if (url.equals(bean.getUrl())) {
                return bean;
            }
        }

        return null;
    }

    /**
     * Returns null when no config file exists, or when parsing fails before the result list is
     * created; loadList turns that null into an empty list.
     */
    private static List<VideoLoadDownBean> readList() {
        File file = DownloadListUtils.getConfigFile();

        if (!file.exists()) {
            return null;
        }

        BufferedReader br = null;
        List<VideoLoadDownBean> tempUpdate = null;
        try {
            br = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();

            String text;
            // Lines are joined without separators, which leaves JSON text parseable.
            while ((text = br.readLine()) != null) {
                sb.append(text);
            }

            Type type = new TypeToken<List<VideoLoadDownBean>>() {
            }.getType();
            // Gson returns null for empty input; the loop below then throws, the catch prints the
            // error, and null is returned.
            List<VideoLoadDownBean> temp = GsonUtils.getGson().fromJson(sb.toString(), type);

            tempUpdate = new ArrayList<>();

            // Keeps only entries that have a fileDir whose file still exists under the current
            // download directory, so deleted files drop out of the list.
            for (VideoLoadDownBean bean : temp) {
                if (!TextUtils.isEmpty(bean.getFileDir())) {
                    Log.e("VideoLoadDownUtils", "getList: " + bean);
                    File downloadFile = new File(getDownloadDir(), bean.getFileDir());

                    if (downloadFile.exists()) {
                        tempUpdate.add(bean);
                    }
                }

            }


            // Removes later entries that repeat a video id, keeping the first, so ids a, b, a, c,
            // b become a, b, c. The inner loop walks backwards so removals don't shift indices it
            // still has to check. Every video id must be non-null.
            for (int i = 0; i < tempUpdate.size(); i++) {
                for (int j = tempUpdate.size() - 1; j > i; j--) {
                    if (tempUpdate.get(j).getVideoId().equals(tempUpdate.get(i).getVideoId())) {
                        tempUpdate.remove(j);
                    }
                }
            }


            return tempUpdate;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AppUtils.closeQuietly(br);
        }
        return tempUpdate;

    }

    /**
     * State 1 selects unfinished beans and state 2 finished ones; any other value, or a null list,
     * yields an empty list, never null.
     */
    public static List<VideoLoadDownBean> filterByState(List<VideoLoadDownBean> list, int state) {
        List<VideoLoadDownBean> newList = new ArrayList<>();

        if (list == null) {
            return newList;
        }

        for (VideoLoadDownBean bean : list) {
            Log.e("TAG", "getLoadDown: " + bean.getVideoId() + "    " + bean.getTitle());
            if (state == 1 && !bean.isCompleted()) {
                newList.add(bean);
            } else if (state == 2 && bean.isCompleted()) {
                newList.add(bean);
            }
        }
        return newList;
    }

    public static File getDownloadDir() {

        // Falls back to Hj only when getStringOrEmpty returns null.
        File file = new File(AppUtils.getApp().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "NEWYHZJ" + File.separator + (AppPreferences.getInstance().getStringOrEmpty("user_phone") == null ? "Hj" : AppPreferences.getInstance().getStringOrEmpty("user_phone")));


        return file;

    }

    public static File getConfigFile() {
        return new File(getDownloadDir(), "config");
    }


    public static List<VideoLoadDownBean> loadList() {

        List<VideoLoadDownBean> loadDownBeans = readList();
        return loadDownBeans == null ? new ArrayList<>() : loadDownBeans;
    }

    /**
     * Removes only the first bean with a matching URL; url must be non-null whenever the list is
     * non-null. Breaking right after the removal keeps the index inside the shrunk list.
     */
    public static void removeByUrl(List<VideoLoadDownBean> list, String url) {
        if (list == null) {
            return;
        }

        int count = list.size();
        for (int i = 0; i < count; i++) {
            if (url.equals(list.get(i).getUrl())) {
                list.remove(i);
                break;
            }
        }
    }

    /**
     * 保存下载列表
     */
    public static void saveList(List<VideoLoadDownBean> list) {
        // Writes nothing when user_id is null or empty. Otherwise the whole list overwrites the
        // file, with a null list saved as an empty array. The download directory must already
        // exist, or the write fails and the error is only printed.
        if (AppPreferences.getInstance().getStringOrEmpty("user_id") == null || AppPreferences.getInstance().getStringOrEmpty("user_id").equals(""))

        {

        } else

        {
            if (list == null) {
                list = new ArrayList<>();
            }

            File file = getConfigFile();
            BufferedWriter bw = null;
            try {
                bw = new BufferedWriter(new FileWriter(file), 1024);
                bw.write(GsonUtils.getGson().toJson(list));
                bw.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                AppUtils.closeQuietly(bw);
            }
        }


    }
}
