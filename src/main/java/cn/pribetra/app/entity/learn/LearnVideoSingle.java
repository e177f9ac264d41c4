/*
 * Read-only single video course: title, URL, status and watch time, plus its lesson list, where
 * each lesson carries ids, cost, trial and download values, size, length and its own URL and watch
 * time. Nothing in either class assigns the server fields, so they keep Java defaults unless
 * filled reflectively, for example by deserialization.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

import java.util.List;

public class LearnVideoSingle implements Serializable {
    private List<LstVideoBean> lstVideo;
    private int status;
    private String title;
    private String userVideoId;
    private String videoUrl;
    private int watchVideoTime;

    public List<LstVideoBean> getLstVideo() {
        return lstVideo;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getUserVideoId() {
        return userVideoId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public int getWatchVideoTime() {
        return watchVideoTime;
    }

    public static class LstVideoBean implements Serializable {
        private String chapterId;
        /**
         * Integer rather than int, so a missing cost reads as null, and unboxing that into an int
         * throws NullPointerException.
         */
        private Integer coinCost;
        private String courseId;
        private String id;
        private String isDownload;
        private Integer isTry;
        /**
         * Text here, while the outer course's status is an int.
         */
        private String status;
        private String title;
        private String videoId;
        private long videoSize;
        /**
         * The lesson length is text; nothing in this class parses it.
         */
        private String videoTime;
        private String videoUrl;
        private int watchVideoTime;
        /**
         * The only field with a setter, so it is the one value callers can change after the object
         * is filled.
         */
        private boolean check;

        public String getChapterId() {
            return chapterId;
        }

        public Integer getCoinCost() {
            return coinCost;
        }

        public String getCourseId() {
            return courseId;
        }

        public String getId() {
            return id;
        }

        public String getIsDownload() {
            return isDownload;
        }

        public Integer getIsTry() {
            return isTry;
        }

        public String getStatus() {
            return status;
        }

        public String getTitle() {
            return title;
        }

        public String getVideoId() {
            return videoId;
        }

        public long getVideoSize() {
            return videoSize;
        }

        public String getVideoTime() {
            return videoTime;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public int getWatchVideoTime() {
            return watchVideoTime;
        }

        public boolean isCheck() {
            return check;
        }

        public void setCheck(boolean check) {
            this.check = check;
        }
    }
}
