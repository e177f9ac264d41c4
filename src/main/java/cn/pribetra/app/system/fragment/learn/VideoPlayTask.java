/*
 * Plays one flat-list video once onSingleVideoClick passes it through RowActions: run saves the
 * current progress with a reload, then loads and starts the chosen video and stores its id for
 * later progress posts.
 */
package cn.pribetra.app.system.fragment.learn;

import cn.pribetra.app.entity.learn.LearnVideoSingle;

class VideoPlayTask implements Runnable {
    final LearnVideoFragment fragment;
    final LearnVideoSingle.LstVideoBean video;

    VideoPlayTask(LearnVideoFragment fragment, LearnVideoSingle.LstVideoBean video) {
        super();
        this.fragment = fragment;
        this.video = video;
    }

    @Override
    public void run() {
        fragment.saveProgress(true);
        fragment.detailPlayer.setUp(this.video.getVideoUrl(), false, this.video.getTitle());
        fragment.detailPlayer.setPlayTag(this.video.getVideoUrl());
        fragment.detailPlayer.startPlayLogic();
        fragment.detailPlayer.setStatus("");
        // Only status "3" seeks: the watch time in minutes minus 30 seconds, e.g. 2 gives 90,000
        // ms.
        if ("3".equals(this.video.getStatus())) {
            fragment.detailPlayer.setSeekOnStart(this.video.getWatchVideoTime() * 60 * 1000 - 30 * 1000);
        }
        fragment.userVideoId =(this.video.getId());

    }
}
