/*
 * Plain data holder that Gson serialises into the download zone's index; all fields are public and
 * set directly.
 */
package cn.pribetra.app.view.download.dlzone;

/**
 * 下载区里一条下载的记录：类型（video/doc/paper/koujue）、标题、来源、在下载区目录下的相对路径、
 * 是否加密、状态（1 可用、2 下载中、3 失败）、时间、证书到期、附加 JSON、大小与页数、失败原因。
 */
public class DownloadRecord {
    public static final int STATUS_READY = 1;
    /**
     * A new record's status is 0, which counts as neither ready nor failed.
     */
    public static final int STATUS_FAILED = 3;

    public String itemId;
    public String type;
    public String title;
    public String source;
    public String path;
    public boolean encrypted;
    public int status;
    public long createdAt;
    public long licenseExpireAt;
    public String extra;
    public long sizeKb;
    public int pages;
    public String errorMsg;

    public boolean isReady() {
        return status == STATUS_READY;
    }
}
