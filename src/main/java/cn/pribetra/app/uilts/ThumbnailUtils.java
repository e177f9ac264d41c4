/*
 * Scans the media list in order and returns the first url that is not blank; a null list, null
 * entries and blank urls all lead to null.
 */
package cn.pribetra.app.uilts;

import cn.pribetra.app.entity.circle.ThumbnailBean;

import java.util.List;

/**
 * Picks the thumbnail shown for a post: the first media entry with a url, else null.
 */
public class ThumbnailUtils {

    public static String getImageThumbnail(List<ThumbnailBean> medias) {
        if (medias == null) {
            return null;
        }
        for (ThumbnailBean media : medias) {
            // A url of only spaces counts as missing, but the url that is found is returned
            // untrimmed.
            if (media != null && media.getUrl() != null && !media.getUrl().trim().isEmpty()) {
                return media.getUrl();
            }
        }
        return null;
    }
}
