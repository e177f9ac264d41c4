/*
 * Holds one news article's data as plain fields with getters and setters, and makes it Parcelable
 * so it can be passed between Android components. writeToParcel writes the fields in a fixed
 * order. The Parcel constructor, reached through CREATOR, reads them back in the same order, so
 * the two lists must stay aligned field for field and type for type. Flags such as isTop and isHot
 * are plain ints, and the list adapter treats any value above zero as set.
 */
package cn.pribetra.app.nursenews.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class News implements Parcelable {
    private String author;
    /** 栏目id */
    private String categoryId;
    /** 评论数 */
    private int commentCount;
    /**
     * Time values are kept as strings exactly as received; nothing in this class parses them.
     */
    private String createTime;
    private String teacher;
    private String color;
    /**
     * Hot flag; the list adapter shows the hot label when this is above zero and isTop is not.
     */
    private int isHot;
    private String id;
    private String pushTime;
    private int recommend;
    private int shareCount;
    /** 文章副标题 */
    private String subTitle;
    /** 文章摘要 */
    private String summary;
    /** 文章封面图 */
    private String thumbnail;
    /** 文章标题 */
    private String title;
    /**
     * Pinned flag; a value above zero makes the list adapter show the pinned label, which takes
     * priority over isHot.
     */
    private int isTop;
    private int upCount;
    private String url;
    private String link;
    /** 浏览数 */
    private int viewCount;
    private int isFavorite;
    private int isLogin;
    private String keywords;
    private int isRecommend;
    private String pushBy;
    private int isQuarters;
    private int isUp;
    private int source;
    private String updateBy;
    private String updateTime;
    private String createBy;
    private String templateUrl;
    private String showTime;
    private String banner;
    /**
     * Kept as a single string; nothing here splits or parses it.
     */
    private String relatedArticle;

    /**
     * Leaves strings null and ints zero; with zero isTop, isHot and viewCount, the adapter shows
     * no tag and "--" for views.
     */
    public News() {}

    /**
     * Parameters follow the field declaration order, so callers passing all 35 values by position
     * must keep that order. Neighbouring parameters of the same type can be swapped without a
     * compile error.
     */
    public News(String author, String categoryId, int commentCount, String createTime, String teacher, String color, int isHot, String id, String pushTime, int recommend, int shareCount, String subTitle, String summary, String thumbnail, String title, int isTop, int upCount, String url, String link, int viewCount, int isFavorite, int isLogin, String keywords, int isRecommend, String pushBy, int isQuarters, int isUp, int source, String updateBy, String updateTime, String createBy, String templateUrl, String showTime, String banner, String relatedArticle) {
        this.author = author;
        this.categoryId = categoryId;
        this.commentCount = commentCount;
        this.createTime = createTime;
        this.teacher = teacher;
        this.color = color;
        this.isHot = isHot;
        this.id = id;
        this.pushTime = pushTime;
        this.recommend = recommend;
        this.shareCount = shareCount;
        this.subTitle = subTitle;
        this.summary = summary;
        this.thumbnail = thumbnail;
        this.title = title;
        this.isTop = isTop;
        this.upCount = upCount;
        this.url = url;
        this.link = link;
        this.viewCount = viewCount;
        this.isFavorite = isFavorite;
        this.isLogin = isLogin;
        this.keywords = keywords;
        this.isRecommend = isRecommend;
        this.pushBy = pushBy;
        this.isQuarters = isQuarters;
        this.isUp = isUp;
        this.source = source;
        this.updateBy = updateBy;
        this.updateTime = updateTime;
        this.createBy = createBy;
        this.templateUrl = templateUrl;
        this.showTime = showTime;
        this.banner = banner;
        this.relatedArticle = relatedArticle;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so reading an int where a string was written, or skipping one, shifts every later
     * value. Null strings written by writeString come back as null.
     */
    protected News(Parcel in) {
        author = in.readString();
        categoryId = in.readString();
        commentCount = in.readInt();
        createTime = in.readString();
        teacher = in.readString();
        color = in.readString();
        isHot = in.readInt();
        id = in.readString();
        pushTime = in.readString();
        recommend = in.readInt();
        shareCount = in.readInt();
        subTitle = in.readString();
        summary = in.readString();
        thumbnail = in.readString();
        title = in.readString();
        isTop = in.readInt();
        upCount = in.readInt();
        url = in.readString();
        link = in.readString();
        viewCount = in.readInt();
        isFavorite = in.readInt();
        isLogin = in.readInt();
        keywords = in.readString();
        isRecommend = in.readInt();
        pushBy = in.readString();
        isQuarters = in.readInt();
        isUp = in.readInt();
        source = in.readInt();
        updateBy = in.readString();
        updateTime = in.readString();
        createBy = in.readString();
        templateUrl = in.readString();
        showTime = in.readString();
        banner = in.readString();
        relatedArticle = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(author);
        dest.writeString(categoryId);
        dest.writeInt(commentCount);
        dest.writeString(createTime);
        dest.writeString(teacher);
        dest.writeString(color);
        dest.writeInt(isHot);
        dest.writeString(id);
        dest.writeString(pushTime);
        dest.writeInt(recommend);
        dest.writeInt(shareCount);
        dest.writeString(subTitle);
        dest.writeString(summary);
        dest.writeString(thumbnail);
        dest.writeString(title);
        dest.writeInt(isTop);
        dest.writeInt(upCount);
        dest.writeString(url);
        dest.writeString(link);
        dest.writeInt(viewCount);
        dest.writeInt(isFavorite);
        dest.writeInt(isLogin);
        dest.writeString(keywords);
        dest.writeInt(isRecommend);
        dest.writeString(pushBy);
        dest.writeInt(isQuarters);
        dest.writeInt(isUp);
        dest.writeInt(source);
        dest.writeString(updateBy);
        dest.writeString(updateTime);
        dest.writeString(createBy);
        dest.writeString(templateUrl);
        dest.writeString(showTime);
        dest.writeString(banner);
        dest.writeString(relatedArticle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable: Android calls createFromParcel to rebuild a News from a Parcel and
     * newArray to allocate typed arrays, e.g. when a list of News is unparcelled.
     */
    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel in) {
            // Delegates to the protected Parcel constructor, the path that rebuilds an instance
            // from a Parcel.
            return new News(in);
        }

        @Override
        public News[] newArray(int size) {
            // Returns an array of nulls of the requested size for the framework to fill.
            return new News[size];
        }
    };

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getTeacher() {
        return teacher;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Read by the list adapter, which only checks it when getIsTop is zero or below.
     */
    public int getIsHot() {
        return isHot;
    }

    public void setIsHot(int isHot) {
        this.isHot = isHot;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPushTime() {
        return pushTime;
    }

    public void setPushTime(String pushTime) {
        this.pushTime = pushTime;
    }

    public int getRecommend() {
        return recommend;
    }

    public void setRecommend(int recommend) {
        this.recommend = recommend;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * A null or empty value makes the list adapter show its placeholder instead of loading an
     * image.
     */
    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * The list adapter sets this on the row as it is; a null title shows as empty text.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Checked first by the list adapter; any value above zero selects the pinned label.
     */
    public int getIsTop() {
        return isTop;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public int getUpCount() {
        return upCount;
    }

    public void setUpCount(int upCount) {
        this.upCount = upCount;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLink() {
        return link;
    }



    public void setLink(String link) {
        this.link = link;
    }

    /**
     * The list adapter shows values of zero or less as "--".
     */
    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    /**
     * Writes the same field as setViewCount, so either name updates the count that getViewCount
     * returns.
     */
    public void setView_count(int viewCount) {
        this.viewCount = viewCount;
    }

    /**
     * NewsRecyclerAdapter does not read this flag; like the other int flags, it is stored and
     * parcelled unchanged.
     */
    public int getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(int isFavorite) {
        this.isFavorite = isFavorite;
    }

    public int getIsLogin() {
        return isLogin;
    }

    public void setIsLogin(int isLogin) {
        this.isLogin = isLogin;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public int getIsRecommend() {
        return isRecommend;
    }

    public void setIsRecommend(int isRecommend) {
        this.isRecommend = isRecommend;
    }

    public String getPushBy() {
        return pushBy;
    }

    public void setPushBy(String pushBy) {
        this.pushBy = pushBy;
    }

    public int getIsQuarters() {
        return isQuarters;
    }

    public void setIsQuarters(int isQuarters) {
        this.isQuarters = isQuarters;
    }

    public int getIsUp() {
        return isUp;
    }

    public void setIsUp(int isUp) {
        this.isUp = isUp;
    }

    /**
     * Parcelled as an int between string fields, so its slot in the write and read order must keep
     * the int type on both sides.
     */
    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getUpdateBy() {
        return updateBy;
    }

    public void setUpdateBy(String updateBy) {
        this.updateBy = updateBy;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public void setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
    }

    public String getShowTime() {
        return showTime;
    }

    public void setShowTime(String showTime) {
        this.showTime = showTime;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    /**
     * Returns the stored string as is, which is null after the no-arg constructor or after a
     * parcel round trip of null.
     */
    public String getRelatedArticle() {
        return relatedArticle;
    }

    /**
     * This is the last field written and read in the parcel; a field added after it must go last
     * in both writeToParcel and the Parcel constructor.
     */
    public void setRelatedArticle(String relatedArticle) {
        this.relatedArticle = relatedArticle;
    }
}
