/*
 * Maps News objects to and from the SQLite table NEWS through the greenDAO AbstractDao base class,
 * which calls the hooks here while inserting, updating and loading rows. Properties gives each of
 * the 35 fields an ordinal that is at once its column position in createTable, its cursor offset
 * in readEntity and, plus one, its bind index in both bindValues overloads, so all these lists
 * must keep the same order. No property is flagged as a primary key, so the key type is Void and
 * every key hook returns null or false. createTable must have run on a database before statements
 * bound here are executed against it.
 */
package cn.pribetra.app.nursenews.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Generic arguments fix the entity type to News and the key type to Void, so no value but null can
 * ever be returned as a key.
 */
public class NewsDao extends AbstractDao<News, Void> {

    /**
     * The SQL in createTable and dropTable writes the quoted name NEWS directly instead of using
     * this constant, so renaming the table means changing all three places.
     */
    public static final String TABLENAME = "NEWS";

    /**
     * Properties of entity News.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes the ordinal, Java type, field name, a primary-key flag and the
         * column name; the flag is false for all 35 entries, and the ordinal must equal the
         * column's position in createTable because readEntity reads by position rather than by
         * name.
         */
        public final static Property Author = new Property(0, String.class, "author", false, "AUTHOR");
        public final static Property CategoryId = new Property(1, String.class, "categoryId", false, "CATEGORY_ID");
        public final static Property CommentCount = new Property(2, int.class, "commentCount", false, "COMMENT_COUNT");
        public final static Property CreateTime = new Property(3, String.class, "createTime", false, "CREATE_TIME");
        public final static Property Teacher = new Property(4, String.class, "teacher", false, "TEACHER");
        public final static Property Color = new Property(5, String.class, "color", false, "COLOR");
        public final static Property IsHot = new Property(6, int.class, "isHot", false, "IS_HOT");
        /**
         * Despite its name this field is not a primary key (fourth argument false); its column is
         * only declared UNIQUE in createTable.
         */
        public final static Property Id = new Property(7, String.class, "id", false, "ID");
        public final static Property PushTime = new Property(8, String.class, "pushTime", false, "PUSH_TIME");
        public final static Property Recommend = new Property(9, int.class, "recommend", false, "RECOMMEND");
        public final static Property ShareCount = new Property(10, int.class, "shareCount", false, "SHARE_COUNT");
        public final static Property SubTitle = new Property(11, String.class, "subTitle", false, "SUB_TITLE");
        public final static Property Summary = new Property(12, String.class, "summary", false, "SUMMARY");
        public final static Property Thumbnail = new Property(13, String.class, "thumbnail", false, "THUMBNAIL");
        public final static Property Title = new Property(14, String.class, "title", false, "TITLE");
        public final static Property IsTop = new Property(15, int.class, "isTop", false, "IS_TOP");
        public final static Property UpCount = new Property(16, int.class, "upCount", false, "UP_COUNT");
        public final static Property Url = new Property(17, String.class, "url", false, "URL");
        public final static Property Link = new Property(18, String.class, "link", false, "LINK");
        public final static Property ViewCount = new Property(19, int.class, "viewCount", false, "VIEW_COUNT");
        public final static Property IsFavorite = new Property(20, int.class, "isFavorite", false, "IS_FAVORITE");
        public final static Property IsLogin = new Property(21, int.class, "isLogin", false, "IS_LOGIN");
        public final static Property Keywords = new Property(22, String.class, "keywords", false, "KEYWORDS");
        public final static Property IsRecommend = new Property(23, int.class, "isRecommend", false, "IS_RECOMMEND");
        public final static Property PushBy = new Property(24, String.class, "pushBy", false, "PUSH_BY");
        public final static Property IsQuarters = new Property(25, int.class, "isQuarters", false, "IS_QUARTERS");
        public final static Property IsUp = new Property(26, int.class, "isUp", false, "IS_UP");
        public final static Property Source = new Property(27, int.class, "source", false, "SOURCE");
        public final static Property UpdateBy = new Property(28, String.class, "updateBy", false, "UPDATE_BY");
        public final static Property UpdateTime = new Property(29, String.class, "updateTime", false, "UPDATE_TIME");
        public final static Property CreateBy = new Property(30, String.class, "createBy", false, "CREATE_BY");
        public final static Property TemplateUrl = new Property(31, String.class, "templateUrl", false, "TEMPLATE_URL");
        public final static Property ShowTime = new Property(32, String.class, "showTime", false, "SHOW_TIME");
        public final static Property Banner = new Property(33, String.class, "banner", false, "BANNER");
        public final static Property RelatedArticle = new Property(34, String.class, "relatedArticle", false, "RELATED_ARTICLE");
    };


    /**
     * Builds the DAO from a DaoConfig alone, without a session.
     */
    public NewsDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Passes the session to the base class together with the config; the session type is declared
     * in this package.
     */
    public NewsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement gains the IF NOT EXISTS clause, so calling it on a
        // database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns backed by Java int fields are INTEGER NOT NULL, since a primitive can never
        // carry null, while String fields are plain TEXT and accept NULL; ID is TEXT UNIQUE, so
        // inserting a second row with the same non-null id fails with a constraint error, while
        // under SQLite's rules several rows may share a NULL id.
        db.execSQL("CREATE TABLE " + constraint + "\"NEWS\" (" +
                "\"AUTHOR\" TEXT," + // 0: author
                "\"CATEGORY_ID\" TEXT," + // 1: categoryId
                "\"COMMENT_COUNT\" INTEGER NOT NULL ," + // 2: commentCount
                "\"CREATE_TIME\" TEXT," + // 3: createTime
                "\"TEACHER\" TEXT," + // 4: teacher
                "\"COLOR\" TEXT," + // 5: color
                "\"IS_HOT\" INTEGER NOT NULL ," + // 6: isHot
                "\"ID\" TEXT UNIQUE ," + // 7: id
                "\"PUSH_TIME\" TEXT," + // 8: pushTime
                "\"RECOMMEND\" INTEGER NOT NULL ," + // 9: recommend
                "\"SHARE_COUNT\" INTEGER NOT NULL ," + // 10: shareCount
                "\"SUB_TITLE\" TEXT," + // 11: subTitle
                "\"SUMMARY\" TEXT," + // 12: summary
                "\"THUMBNAIL\" TEXT," + // 13: thumbnail
                "\"TITLE\" TEXT," + // 14: title
                "\"IS_TOP\" INTEGER NOT NULL ," + // 15: isTop
                "\"UP_COUNT\" INTEGER NOT NULL ," + // 16: upCount
                "\"URL\" TEXT," + // 17: url
                "\"LINK\" TEXT," + // 18: link
                "\"VIEW_COUNT\" INTEGER NOT NULL ," + // 19: viewCount
                "\"IS_FAVORITE\" INTEGER NOT NULL ," + // 20: isFavorite
                "\"IS_LOGIN\" INTEGER NOT NULL ," + // 21: isLogin
                "\"KEYWORDS\" TEXT," + // 22: keywords
                "\"IS_RECOMMEND\" INTEGER NOT NULL ," + // 23: isRecommend
                "\"PUSH_BY\" TEXT," + // 24: pushBy
                "\"IS_QUARTERS\" INTEGER NOT NULL ," + // 25: isQuarters
                "\"IS_UP\" INTEGER NOT NULL ," + // 26: isUp
                "\"SOURCE\" INTEGER NOT NULL ," + // 27: source
                "\"UPDATE_BY\" TEXT," + // 28: updateBy
                "\"UPDATE_TIME\" TEXT," + // 29: updateTime
                "\"CREATE_BY\" TEXT," + // 30: createBy
                "\"TEMPLATE_URL\" TEXT," + // 31: templateUrl
                "\"SHOW_TIME\" TEXT," + // 32: showTime
                "\"BANNER\" TEXT," + // 33: banner
                "\"RELATED_ARTICLE\" TEXT);"); // 34: relatedArticle
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL fail; true turns
        // that case into no action.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NEWS\"";
        db.execSQL(sql);
    }

    /**
     * Fills the 35 placeholders of an Android statement for insert or update; index n always holds
     * the property with ordinal n minus one, because SQLite bind indexes start at 1.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, News entity) {
        // Clearing first matters because greenDAO reuses prepared statements: a String field that
        // is null on this entity is skipped below, and without the clear it would keep the
        // previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        String author = entity.getAuthor();
        if (author != null) {
            // Author has ordinal 0, so it binds at index 1; a null author leaves the slot unbound,
            // which after clearBindings is written as NULL.
            stmt.bindString(1, author);
        }
 
        String categoryId = entity.getCategoryId();
        if (categoryId != null) {
            stmt.bindString(2, categoryId);
        }
        // Int fields are bound unconditionally as longs, which satisfies the NOT NULL constraint
        // on their columns; a default 0 is stored as 0, not as NULL.
        stmt.bindLong(3, entity.getCommentCount());
 
        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(4, createTime);
        }
 
        String teacher = entity.getTeacher();
        if (teacher != null) {
            stmt.bindString(5, teacher);
        }
 
        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(6, color);
        }
        stmt.bindLong(7, entity.getIsHot());
 
        // Id goes to index 8 (ordinal 7); if it is null the row stores NULL, which the UNIQUE
        // constraint still lets through.
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(8, id);
        }
 
        String pushTime = entity.getPushTime();
        if (pushTime != null) {
            stmt.bindString(9, pushTime);
        }
        stmt.bindLong(10, entity.getRecommend());
        stmt.bindLong(11, entity.getShareCount());
 
        String subTitle = entity.getSubTitle();
        if (subTitle != null) {
            stmt.bindString(12, subTitle);
        }
 
        String summary = entity.getSummary();
        if (summary != null) {
            stmt.bindString(13, summary);
        }
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(14, thumbnail);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(15, title);
        }
        stmt.bindLong(16, entity.getIsTop());
        stmt.bindLong(17, entity.getUpCount());
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(18, url);
        }
 
        String link = entity.getLink();
        if (link != null) {
            stmt.bindString(19, link);
        }
        stmt.bindLong(20, entity.getViewCount());
        stmt.bindLong(21, entity.getIsFavorite());
        stmt.bindLong(22, entity.getIsLogin());
 
        String keywords = entity.getKeywords();
        if (keywords != null) {
            stmt.bindString(23, keywords);
        }
        stmt.bindLong(24, entity.getIsRecommend());
 
        String pushBy = entity.getPushBy();
        if (pushBy != null) {
            stmt.bindString(25, pushBy);
        }
        stmt.bindLong(26, entity.getIsQuarters());
        stmt.bindLong(27, entity.getIsUp());
        stmt.bindLong(28, entity.getSource());
 
        String updateBy = entity.getUpdateBy();
        if (updateBy != null) {
            stmt.bindString(29, updateBy);
        }
 
        String updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindString(30, updateTime);
        }
 
        String createBy = entity.getCreateBy();
        if (createBy != null) {
            stmt.bindString(31, createBy);
        }
 
        String templateUrl = entity.getTemplateUrl();
        if (templateUrl != null) {
            stmt.bindString(32, templateUrl);
        }
 
        String showTime = entity.getShowTime();
        if (showTime != null) {
            stmt.bindString(33, showTime);
        }
 
        String banner = entity.getBanner();
        if (banner != null) {
            stmt.bindString(34, banner);
        }
 
        String relatedArticle = entity.getRelatedArticle();
        if (relatedArticle != null) {
            // Index 35 is the last placeholder, matching ordinal 34 and the 35 columns created by
            // createTable.
            stmt.bindString(35, relatedArticle);
        }
    }

    /**
     * Same binding as the SQLiteStatement overload but through greenDAO's DatabaseStatement
     * wrapper; the two bodies must stay identical or rows written through the two paths would
     * differ.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, News entity) {
        // Cleared for the same reason as in the other overload, so skipped null strings end up as
        // NULL rather than stale values.
        stmt.clearBindings();
 
        String author = entity.getAuthor();
        if (author != null) {
            stmt.bindString(1, author);
        }
 
        String categoryId = entity.getCategoryId();
        if (categoryId != null) {
            stmt.bindString(2, categoryId);
        }
        // As in the other overload, primitive counters and flags are always bound, even when zero.
        stmt.bindLong(3, entity.getCommentCount());
 
        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(4, createTime);
        }
 
        String teacher = entity.getTeacher();
        if (teacher != null) {
            stmt.bindString(5, teacher);
        }
 
        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(6, color);
        }
        stmt.bindLong(7, entity.getIsHot());
 
        // Null ids are left unbound here too, so the column receives NULL.
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(8, id);
        }
 
        String pushTime = entity.getPushTime();
        if (pushTime != null) {
            stmt.bindString(9, pushTime);
        }
        stmt.bindLong(10, entity.getRecommend());
        stmt.bindLong(11, entity.getShareCount());
 
        String subTitle = entity.getSubTitle();
        if (subTitle != null) {
            stmt.bindString(12, subTitle);
        }
 
        String summary = entity.getSummary();
        if (summary != null) {
            stmt.bindString(13, summary);
        }
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(14, thumbnail);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(15, title);
        }
        stmt.bindLong(16, entity.getIsTop());
        stmt.bindLong(17, entity.getUpCount());
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(18, url);
        }
 
        String link = entity.getLink();
        if (link != null) {
            stmt.bindString(19, link);
        }
        stmt.bindLong(20, entity.getViewCount());
        stmt.bindLong(21, entity.getIsFavorite());
        stmt.bindLong(22, entity.getIsLogin());
 
        String keywords = entity.getKeywords();
        if (keywords != null) {
            stmt.bindString(23, keywords);
        }
        stmt.bindLong(24, entity.getIsRecommend());
 
        String pushBy = entity.getPushBy();
        if (pushBy != null) {
            stmt.bindString(25, pushBy);
        }
        stmt.bindLong(26, entity.getIsQuarters());
        stmt.bindLong(27, entity.getIsUp());
        stmt.bindLong(28, entity.getSource());
 
        String updateBy = entity.getUpdateBy();
        if (updateBy != null) {
            stmt.bindString(29, updateBy);
        }
 
        String updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindString(30, updateTime);
        }
 
        String createBy = entity.getCreateBy();
        if (createBy != null) {
            stmt.bindString(31, createBy);
        }
 
        String templateUrl = entity.getTemplateUrl();
        if (templateUrl != null) {
            stmt.bindString(32, templateUrl);
        }
 
        String showTime = entity.getShowTime();
        if (showTime != null) {
            stmt.bindString(33, showTime);
        }
 
        String banner = entity.getBanner();
        if (banner != null) {
            stmt.bindString(34, banner);
        }
 
        String relatedArticle = entity.getRelatedArticle();
        if (relatedArticle != null) {
            // Final slot 35, keeping the count in step with the other overload and the table
            // definition.
            stmt.bindString(35, relatedArticle);
        }
    }

    /**
     * There is no key column to read, so nothing is taken from the cursor and null, the only Void
     * value, is returned.
     */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    /** @inheritdoc */
    @Override
    public News readEntity(Cursor cursor, int offset) {
        // Reads the row at the cursor's current position, column by column, starting at offset;
        // with offset 0 the title comes from column 14, while with offset 5 (when the NEWS columns
        // follow five other columns in a joined result) it comes from column 19. Strings are
        // checked with isNull so SQL NULL becomes Java null; int columns are read directly because
        // the schema declares them NOT NULL.
        News entity = new News(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // author
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // categoryId
            cursor.getInt(offset + 2), // commentCount
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // createTime
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // teacher
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // color
            cursor.getInt(offset + 6), // isHot
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // id
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // pushTime
            cursor.getInt(offset + 9), // recommend
            cursor.getInt(offset + 10), // shareCount
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // subTitle
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // summary
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // thumbnail
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // title
            cursor.getInt(offset + 15), // isTop
            cursor.getInt(offset + 16), // upCount
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // url
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // link
            cursor.getInt(offset + 19), // viewCount
            cursor.getInt(offset + 20), // isFavorite
            cursor.getInt(offset + 21), // isLogin
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // keywords
            cursor.getInt(offset + 23), // isRecommend
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // pushBy
            cursor.getInt(offset + 25), // isQuarters
            cursor.getInt(offset + 26), // isUp
            cursor.getInt(offset + 27), // source
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // updateBy
            cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29), // updateTime
            cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // createBy
            cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31), // templateUrl
            cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32), // showTime
            cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33), // banner
            cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34) // relatedArticle
        );
        // A fresh News instance is returned on each call; no cache or identity lookup is consulted
        // here, since no key exists to look it up by.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, News entity, int offset) {
        // This variant refills an existing instance rather than creating one, overwriting all 35
        // fields with the same offsets as the constructor-based readEntity; a NULL string column
        // sets the field to null, so no earlier value survives the refresh.
        entity.setAuthor(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setCategoryId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // getInt is used without a null check because COMMENT_COUNT is NOT NULL; the same holds
        // for every int column below.
        entity.setCommentCount(cursor.getInt(offset + 2));
        entity.setCreateTime(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTeacher(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setColor(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIsHot(cursor.getInt(offset + 6));
        entity.setId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPushTime(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setRecommend(cursor.getInt(offset + 9));
        entity.setShareCount(cursor.getInt(offset + 10));
        entity.setSubTitle(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setSummary(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setThumbnail(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setTitle(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setIsTop(cursor.getInt(offset + 15));
        entity.setUpCount(cursor.getInt(offset + 16));
        entity.setUrl(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setLink(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setViewCount(cursor.getInt(offset + 19));
        entity.setIsFavorite(cursor.getInt(offset + 20));
        entity.setIsLogin(cursor.getInt(offset + 21));
        entity.setKeywords(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setIsRecommend(cursor.getInt(offset + 23));
        entity.setPushBy(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setIsQuarters(cursor.getInt(offset + 25));
        entity.setIsUp(cursor.getInt(offset + 26));
        entity.setSource(cursor.getInt(offset + 27));
        entity.setUpdateBy(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setUpdateTime(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        entity.setCreateBy(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        entity.setTemplateUrl(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
        entity.setShowTime(cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32));
        entity.setBanner(cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33));
        // The last setter reads offset plus 34, so the cursor must expose at least 35 columns from
        // offset onward.
        entity.setRelatedArticle(cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34));
     }
    
    /** @inheritdoc */
    @Override
    protected final Void updateKeyAfterInsert(News entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    
    /**
     * Always null, as entities of this table carry no key value.
     */
    @Override
    public Void getKey(News entity) {
        return null;
    }

    /**
     * Returns false for every entity, consistent with getKey never yielding a key.
     */
    @Override
    public boolean hasKey(News entity) {
        return false;
    }

    /**
     * Returns true unconditionally; the base class reads this flag when deciding whether entities
     * of this DAO may be updated.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
