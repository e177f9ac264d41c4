/*
 * Adds to DownloadRecord the ordered list of types behind the download-zone tabs and a Chinese
 * display label for each type.
 */
package cn.pribetra.app.view.download.dlzone;

/**
 * 下载区条目：一条下载记录，外加页签用的类型表与类型名。
 */
public class DownloadItem extends DownloadRecord {
    /** 下载区页签依次对应的类型。 */
    public static final String[] TYPES = {"video", "doc", "paper", "koujue"};

    public String typeLabel() {
        if ("video".equals(type)) return "视频";
        if ("doc".equals(type)) return "资料";
        if ("paper".equals(type)) return "试卷";
        if ("koujue".equals(type)) return "口诀";
        // Any other type, including null, gets the generic "文件" label.
        return "文件";
    }
}
