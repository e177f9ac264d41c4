package cn.pribetra.app.container;

import android.app.Activity;

/**
 * 视频链路渲染器（分类 / 章节 / 列表）的宿主：提供 Activity，接收加载状态
 * （0 内容，1 加载中，2 空，3 出错）与各级点选。
 */
public interface VideoChainHost {

    Activity activity();

    void onState(int state, String message);

    /** 全屏播放一讲。 */
    void onPlayVideo(String url, String title, String contentId);

    void onOpenVideoChapter(String categoryId, String chapterId, String chapterName);

    void onVideoCategorySelected(String categoryId, String categoryName);

    void onOpenVideoCategory(String categoryId, String categoryName, String type, String owner);
}
