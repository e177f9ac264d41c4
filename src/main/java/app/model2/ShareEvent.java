package app.model2;

/**
 * A share requested by the web page (share / share_img callbacks).
 */
public class ShareEvent extends ShareDialogEvent {
    String id;
    String url;
    String title;
    String thumbnail;
    String summary;
    String canComment;
    String canShare;
    String shareType;

    public ShareEvent(String id, String url, String title, String thumbnail, String summary,
                      String canComment, String canShare, String shareType) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.thumbnail = thumbnail;
        this.summary = summary;
        this.canComment = canComment;
        this.canShare = canShare;
        this.shareType = shareType;
    }
}
