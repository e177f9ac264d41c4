/*
 * Represents one video download and drives it. Persisted fields hold the URL, course, chapter,
 * section and video ids, sizes, byte position and flags; DownloadListUtils saves them as JSON, and
 * the class also extends LitePalSupport. startLoadDown creates a FileDownloader that reports back
 * through the ProgressListener methods here. onPreExecute records the starting offset and checks
 * free space, update advances position and marks completion, and onError flags failure. Progress
 * reaches the registered UpdateProgressListener on the main thread through one reused
 * ProgressRunnable.
 */
package cn.pribetra.app.view.mindownload;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.evenbus.StoreSpaceNot;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.FileNameUtils;
import cn.pribetra.app.uilts.FileSizeFormatter;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class VideoLoadDownBean extends LitePalSupport implements Serializable, ProgressResponseBody.ProgressListener {
    /**
     * Transient fields are skipped by Java serialization and, by default, by Gson, so each reload
     * from the config file starts them at their defaults.
     */
    private transient FileDownloader downloader;


    private transient UpdateProgressListener updateListener;
    private transient SpeedMonitorStub speedMonitor;
    /**
     * Byte offset at which the current request began; update adds the bytes counted in that
     * request to it.
     */
    private transient long tempPositon;
    private transient String allSize;
    private transient boolean isLoadingNow;
    private transient boolean isWaiting;
    private transient boolean isError;
    private transient ProgressRunnable runnable;


    private String url;
    private String courseId;
    private String chapterId;
    private String videoId;
    private String sectionId;
    private long totality;
    private long totalityTwo;
    /**
     * Absolute number of bytes written so far; startLoadDown resumes the download from this
     * offset.
     */
    private long position;
    private String title;
    private boolean isCompleted = false;
    private boolean haveAuthentication;
    private String fileDir;
    private boolean isChoose = false;
    private boolean isOpen;

    /**
     * 是否加入等待队列
     */
    private boolean isWait;

    private boolean isLastWait;


    /**
     * Formats totality once and caches the text; the cached text stays even if setTotality is
     * called later, and an empty result is formatted again.
     */
    public String getAllSize() {
        if (!TextUtils.isEmpty(allSize)) {
            return allSize;
        } else {
            allSize = FileSizeFormatter.formatFileSize(totality);
            return allSize;
        }
    }


    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    /**
     * Beans are equal when their URLs match, which List.contains and List.remove(Object) rely on;
     * this bean's URL must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof VideoLoadDownBean && getUrl().equals(((VideoLoadDownBean) obj).getUrl());
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public boolean isWaiting() {
        return isWaiting;
    }

    public void setWaiting(boolean waiting) {
        isWaiting = waiting;
    }

    public boolean isLoadingNow() {
        return isLoadingNow;
    }

    public void setLoadingNow(boolean loadingNow) {
        isLoadingNow = loadingNow;
    }

    /**
     * Uses the same FileNameUtils name that startLoadDown stores in fileDir, so both refer to one
     * file in the current user's download directory.
     */
    public File getFile() {
        return new File(DownloadListUtils.getDownloadDir(), FileNameUtils.getFileName(getUrl()));
    }


    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public long getTotality() {
        return totality;
    }

    public void setTotality(long totality) {
        this.totality = totality;
    }

    public long getTotalityTwo() {
        return totalityTwo;
    }

    public void setTotalityTwo(long totalityTwo) {
        this.totalityTwo = totalityTwo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public boolean isHaveAuthentication() {
        return haveAuthentication;
    }

    public void setHaveAuthentication(boolean haveAuthentication) {
        this.haveAuthentication = haveAuthentication;
    }

    public String getFileDir() {
        return fileDir;
    }

    public void setFileDir(String fileDir) {
        this.fileDir = fileDir;
    }

    public boolean isChoose() {
        return isChoose;
    }

    public void setChoose(boolean choose) {
        isChoose = choose;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public boolean isWait() {
        return isWait;
    }

    public void setWait(boolean wait) {
        isWait = wait;
    }

    public boolean isLastWait() {
        return isLastWait;
    }

    public void setLastWait(boolean lastWait) {
        isLastWait = lastWait;
    }

    public void setUpdateListener(UpdateProgressListener listener) {
        updateListener = listener;
    }

    public void waitLoadDown() {
        isWaiting = true;


    }

    /**
     * Tolerates a missing downloader and snapshots position into tempPositon.
     */
    public void pauseLoadDown() {
        if (downloader != null) {
            downloader.cancel();
        }


        isLoadingNow = false;

        tempPositon = position;

    }


    /**
     * Unlike pauseLoadDown, needs a downloader already created by startLoadDown.
     */
    public void pauseDownload() {

        isLoadingNow = false;

        downloader.cancel();

    }


    public void startLoadDown() {
        File dir = DownloadListUtils.getDownloadDir();
        // If the directory had to be created, the earlier downloader is dropped so a fresh one
        // targets a file in the new directory.
        if (!dir.exists()) {
            dir.mkdirs();
            downloader = null;
        }

        // A downloader is reused across pause and resume; a bean restored with position 300
        // requests bytes from 300 onward.
        if (downloader == null) {
            fileDir = FileNameUtils.getFileName(getUrl());
            File file = new File(dir, fileDir);
            downloader = new FileDownloader(getUrl(), file, this);
        }


        isLoadingNow = true;
        downloader.startDownload(position);
    }

    @Override
    public String toString() {
        return "VideoLoadDownBean{" +
                "downloader=" + downloader +
                ", updateListener=" + updateListener +
                ", speedMonitor=" + speedMonitor +
                ", tempPositon=" + tempPositon +
                ", allSize='" + allSize + '\'' +
                ", isLoadingNow=" + isLoadingNow +
                ", isWaiting=" + isWaiting +
                ", isError=" + isError +
                ", runnable=" + runnable +
                ", url='" + url + '\'' +
                ", courseId='" + courseId + '\'' +
                ", chapterId='" + chapterId + '\'' +
                ", videoId='" + videoId + '\'' +
                ", sectionId='" + sectionId + '\'' +
                ", totality=" + totality +
                ", totalityTwo=" + totalityTwo +
                ", position=" + position +
                ", title='" + title + '\'' +
                ", isCompleted=" + isCompleted +
                ", haveAuthentication=" + haveAuthentication +
                ", fileDir='" + fileDir + '\'' +
                ", isChoose=" + isChoose +
                ", isOpen=" + isOpen +
                ", isWait=" + isWait +
                ", isLastWait=" + isLastWait +
                '}';
    }

    @Override
    public void onPreExecute(long contentLength) {


        Log.e("TAG", "onPreExecute:   contentLength:" + contentLength + "  position:" + position);

        // contentLength is the size of this response body, so adding position gives the full size:
        // position 300 and contentLength 700 give 1000. tempPositon is reset so update counts from
        // this request's start.
        totalityTwo = contentLength + position;

        tempPositon = position;


        // Compares free space on external Downloads storage against totality, not against the
        // remaining bytes. If space is not larger, the download is cancelled, an error is posted,
        // a toast is shown, a StoreSpaceNot event is sent, and LoadDownService.startDownload is
        // called with this url and 4.
        if (AppUtils.getApp().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getFreeSpace() > totality) {

        } else {
            downloader.cancel();
            downloader.notifyError();
            AppUtils.showToast(AppUtils.getApp(), AppUtils.getStringById(R.string.copy_java_video_load_down_bean_001));

            EventBus.getDefault().post(new StoreSpaceNot());

            LoadDownService.startDownload(url, 4);

        }
    }

    @Override
    public void update(String url, long totalBytes, boolean done) {

        // position becomes tempPositon plus totalBytes; with tempPositon 300 and totalBytes 200 it
        // is 500.
        position = tempPositon + totalBytes;
        Log.e("TAG", "update: tempPositon:" + tempPositon + " totalBytes:" + totalBytes + "   position:" + position + "  done:" + done);

        if (done) {
            position = tempPositon + totalBytes;
            isCompleted = true;
            isLoadingNow = false;

            // On completion, LoadDownService is started with video_type 6.
            Context context = AppUtils.getApp();
            Intent intent = new Intent(context, LoadDownService.class);
            intent.putExtra("video_type", 6);
            context.startService(intent);

        }

        if (updateListener != null) {
            // One runnable is reused for every post; it reads position when it runs, so queued
            // posts all report the latest value, and once done is set it stays true.
            if (runnable == null) {
                runnable = new ProgressRunnable();
            }
            if (done) {
                runnable.setDone(true);
            }

            AppUtils.getMainHandler().post(runnable);
        }


    }

    /**
     * Reached through FileDownloader.notifyError on the main thread; it clears the loading flag so
     * the bean can be started again.
     */
    @Override
    public void onError() {
        isError = true;
        isLoadingNow = false;
        if (updateListener != null) {
            updateListener.onError();
        }


    }


    /**
     * Inner class, so it reads the bean's current url and position and calls the listener on the
     * main thread.
     */
    class ProgressRunnable implements Runnable {

        private boolean done;

        public void setDone(boolean done) {
            this.done = done;
        }

        @Override
        public void run() {
            if (updateListener != null) {
                updateListener.update(url, position, done);
            }
        }
    }
}
