/*
 * Public mutable fields for one media item, plus a b_2 value.
 */
package model;

import tv.danmaku.ijk.media.player.b_2;

public class MediaInfo {
    public String title;
    public String url;
    public String imagePath;
    public String coverUrl;
    public String description;
    public b_2 player;

}
