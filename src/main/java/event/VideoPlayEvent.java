/*
 * An immutable EventBus payload: the video URL, the user's video id, the title, the watched time
 * as an int and the video's time as a string, all fixed at construction.
 */
package event;

/**
 * Posted on the EventBus when a video of the course outline is tapped: the video page plays it,
 * from where the user last stopped.
 */
public class VideoPlayEvent {
    private final String videoUrl;
    private final String userVideoId;
    private final String title;
    /**
     * Kept as an int, unlike videoTime, which stays the string it was given; no unit is fixed
     * here.
     */
    private final int watchVideoTime;
    private final String videoTime;

    public VideoPlayEvent(String videoUrl, String userVideoId, String title, int watchVideoTime, String videoTime) {
        this.videoUrl = videoUrl;
        this.userVideoId = userVideoId;
        this.title = title;
        this.watchVideoTime = watchVideoTime;
        this.videoTime = videoTime;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getUserVideoId() {
        return userVideoId;
    }

    public String getTitle() {
        return title;
    }

    public int getWatchVideoTime() {
        return watchVideoTime;
    }
}
