/*
 * Groups unlocked courses under an axis string into Group entries, each holding its Item list, and
 * lists today's SceneUse records separately. All fields are public and have no accessors, and
 * every list starts as an empty ArrayList, so iterating a newly built instance yields nothing
 * instead of throwing on null.
 */
package cn.pribetra.app.entity.learn;

import java.util.ArrayList;
import java.util.List;

/**
 * 已解锁课程列表 + 今日使用记录。
 */
public class UnlockZoneData {

    /** 已解锁课程（按分类分组）：axis + groups。 */
    public String axis;
    /**
     * The empty list is created at declaration; it stays non-null only while nothing assigns null
     * to the field.
     */
    public List<Group> groups = new ArrayList<>();
    /** 今日使用记录。 */
    public List<SceneUse> sceneUnlocks = new ArrayList<>();

    /** 课程分类分组。 */
    public static class Group {
        public String groupId;
        public String groupName;
        /**
         * count is stored apart from items, and nothing keeps it equal to items.size().
         */
        public int count;
        public String courseTypeName;
        public List<Item> items = new ArrayList<>();
    }

    /** 今日使用记录项。 */
    public static class SceneUse {
        public String sceneCode;
        public int times;
        public int coinCost;
        public String lastTime;
    }

    /** 单条已解锁材料。 */
    public static class Item {
        public String entryKey;
        public String id;
        /** 题库编码 */
        public String listCode;
        public String title;
        public String categoryName;
        public String chapterName;
        public String unlockTime;
        /**
         * Times are kept as strings and never parsed in this class.
         */
        public String expireAt;
        public int itemCount;
        public int questionNum;
        public int coinCost;
        public String source;
        public String iconLocal;
        public String highlightCsv;
        public String openKind;
        public String openParams;
        public String itemKind;
        /** 配套视频地址 */
        public String videoUrl;
        /** 内容主体 */
        public String bodyText;
        /** 上次打开时间 */
        public String lastOpenTime;
        /** 有效位 */
        public int valid;
        /**
         * valid is an int and contentKind is free text; the class assigns no meaning to their
         * values.
         */
        public String contentKind;
    }
}
