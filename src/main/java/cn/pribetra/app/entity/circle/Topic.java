/*
 * Serializable data bean for one topic post, filled and read through plain getters and setters. It
 * also answers the CrossTarget interface by mapping four of its fields onto that interface's
 * methods: the media list gives the thumbnail, the poster's photo gives the head image, the
 * nickname gives the name, and the content gives the text. Several names come in two spellings
 * (areaCode and area_code, deleteTime and delete_time, isFollow and is_follow). Each spelling is
 * its own field, so writing one leaves the other unchanged.
 */
package cn.pribetra.app.entity.circle;

import cn.pribetra.app.uilts.ThumbnailUtils;

import java.io.Serializable;
import java.util.List;

public class Topic implements Serializable, CrossTarget {
    private String adcode;
    private String address;
    private String areaCode;
    private String area_code;
    private String circle;
    private String city;
    private String citycode;
    /**
     * The count and flag fields are ints, so any of them not yet set reads 0 rather than null.
     */
    private int commentCount;
    private String content;
    private String createBy;
    private String createTime;
    private String deleteBy;
    private String deleteTime;
    private String delete_time;
    private String id;
    private String images;
    private int isTop;
    private int isUp;
    /**
     * latitude and latitudeX are independent fields of different types, and nothing here converts
     * one into the other, so each must be set on its own.
     */
    private double latitude;
    private int latitudeX;
    /**
     * longitude and longitudeX follow the same rule as the latitude pair: two separate values with
     * no conversion between them.
     */
    private double longitude;
    private int longitudeX;
    private int relayCount;
    private int shareCount;
    private int source;
    private int state;
    private String subjectTitle;
    /**
     * thumbnail is a plain string list kept apart from medias; getImageThum reads medias only, so
     * filling thumbnail alone does not change the CrossTarget thumbnail.
     */
    private List<String> thumbnail;
    private int type;
    private int upCount;
    private String updateBy;
    private String updateTime;
    /**
     * The deprecation mark sits only on the field, so the getUserId and setUserId accessors below
     * carry no deprecation warning for their callers.
     */
    @Deprecated
    private String userId;
    private String userNickname;
    private String userPhoto;
    private String videos;
    private int isFollow;
    private int is_follow;
    /**
     * Source list for getImageThum; it stays null until setMedias is called.
     */
    private List<ThumbnailBean> medias;

    @Override
    public String getImageThum() {
        // Hands the whole medias list to ThumbnailUtils; which entry becomes the thumbnail, and
        // what a null or empty list yields, is decided there.
        return ThumbnailUtils.getImageThumbnail(medias);
    }

    @Override
    public String getImageHead() {
        // The head image is the poster's photo, the same value getUserPhoto returns.
        return userPhoto;
    }

    @Override
    public String getNickName() {
        // The CrossTarget name is userNickname, identical to getUserNickname.
        return userNickname;
    }

    @Override
    public String getImageText() {
        // The CrossTarget text is the post content, identical to getContent.
        return content;
    }

    /**
     * Capitalised field with lower-case accessors isLoadMore and setLoadMore; it is not transient,
     * so it is serialized along with the topic data.
     */
    private boolean LoadMore;//流加载更多

    public boolean isLoadMore() {
        return LoadMore;
    }

    public void setLoadMore(boolean loadMore) {
        LoadMore = loadMore;
    }

    public String getAdcode() {
        return adcode;
    }

    public String getAddress() {
        return address;
    }

    public String getAreaCode() {
        return areaCode;
    }

    /**
     * area_code is a separate field from areaCode; setting one never fills the other, so a reader
     * must use the one the data was written into.
     */
    public String getArea_code() {
        return area_code;
    }

    public String getCircle() {
        return circle;
    }

    public String getCity() {
        return city;
    }

    public String getCitycode() {
        return citycode;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public String getContent() {
        return content;
    }

    public String getCreateBy() {
        return createBy;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getDeleteBy() {
        return deleteBy;
    }

    public String getDeleteTime() {
        return deleteTime;
    }

    /**
     * delete_time is stored apart from deleteTime, with no syncing between the two.
     */
    public String getDelete_time() {
        return delete_time;
    }

    public String getId() {
        return id;
    }

    public String getImages() {
        return images;
    }

    public int getIsTop() {
        return isTop;
    }

    public int getIsUp() {
        return isUp;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getLatitudeX() {
        return latitudeX;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getLongitudeX() {
        return longitudeX;
    }

    public int getRelayCount() {
        return relayCount;
    }

    public int getShareCount() {
        return shareCount;
    }

    public int getSource() {
        return source;
    }

    public int getState() {
        return state;
    }

    public String getSubjectTitle() {
        return subjectTitle;
    }

    public List<String> getThumbnail() {
        return thumbnail;
    }

    public int getType() {
        return type;
    }

    public int getUpCount() {
        return upCount;
    }

    public String getUpdateBy() {
        return updateBy;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserNickname() {
        return userNickname;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public String getVideos() {
        return videos;
    }

    public void setAdcode(String adcode) {
        this.adcode = adcode;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setArea_code(String area_code) {
        this.area_code = area_code;
    }

    public void setCircle(String circle) {
        this.circle = circle;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCitycode(String citycode) {
        this.citycode = citycode;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDeleteBy(String deleteBy) {
        this.deleteBy = deleteBy;
    }

    public void setDeleteTime(String deleteTime) {
        this.deleteTime = deleteTime;
    }

    public void setDelete_time(String delete_time) {
        this.delete_time = delete_time;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public void setIsUp(int isUp) {
        this.isUp = isUp;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLatitudeX(int latitudeX) {
        this.latitudeX = latitudeX;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLongitudeX(int longitudeX) {
        this.longitudeX = longitudeX;
    }

    public void setRelayCount(int relayCount) {
        this.relayCount = relayCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setSubjectTitle(String subjectTitle) {
        this.subjectTitle = subjectTitle;
    }

    public void setThumbnail(List<String> thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpCount(int upCount) {
        this.upCount = upCount;
    }

    public void setUpdateBy(String updateBy) {
        this.updateBy = updateBy;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public void setVideos(String videos) {
        this.videos = videos;
    }

    public int getIsFollow() {
        return isFollow;
    }

    public void setIsFollow(int isFollow) {
        this.isFollow = isFollow;
    }

    /**
     * is_follow is independent of isFollow; both default to 0 and change only through their own
     * setters.
     */
    public int getIs_follow() {
        return is_follow;
    }

    public void setIs_follow(int is_follow) {
        this.is_follow = is_follow;
    }

    public List<ThumbnailBean> getMedias() {
        return medias;
    }

    /**
     * Stores the given list reference as is, so later changes to that list show up in
     * getImageThum.
     */
    public void setMedias(List<ThumbnailBean> medias) {
        this.medias = medias;
    }
}
