/*
 * Holds one document record's metadata, maps its numeric status and type key to display text, and
 * converts to and from a JSONObject. fromJson fills any missing key with the default the field
 * itself declares, and a null object yields a default item.
 */
package app.document;

import cn.pribetra.app.uilts.LogUtils;

import org.json.JSONObject;

/**
 * 资料一条记录的元数据。
 */
public class DocItem {

    /**
     * These four keys are the ones typeLabel maps; any other type value gets the generic fallback
     * label.
     */
    public static final String[] TYPES = {"doc", "paper", "image", "ugc"};

    public String id = "";
    public String type = "doc";          // 类型键:"doc" / "paper" / "image" / "ugc"
    public String title = "";            // 卡片标题
    public String source = "";           // 信息来源描述
    public String path = "";             // 加密文件的文件名
    public long sizeKB = 0L;             // 大小(KB，向上取整)
    public boolean encrypted = true;     // 是否已加密保存
    public long createdAt = 0L;          // 入库时间戳(毫秒)
    public int status = 40;              // 条目状态
    public String errorMsg = "";         // 失败原因
    public String hash = "";             // 内容 SHA-256 哈希(hex)
    public String objKey = "";           // 云端对象键
    public String examId = "";
    public String extra = "";            // 类型扩展数据

    public DocItem() {
    }

    public boolean isFailed() {
        return status == 50;
    }

    public boolean hasPath() {
        return path != null && !path.isEmpty();
    }

    /**
     * 是否已有云端副本：状态为已备份，或已写入对象键。
     */
    public boolean hasRemoteCopy() {
        // A non-empty object key counts as a remote copy even when the status is not 60.
        return status == 60 || (objKey != null && !objKey.isEmpty());
    }

    public boolean isProcessing() {
        // 10 and 20 are the two statuses counted as in progress; every other status, including 40,
        // is not.
        return status == 10 || status == 20;
    }

    /** 面向用户的状态文字 */
    public String statusText() {
        switch (status) {
            case 10:
                return "上传中";
            case 20:
                return "识别中";
            case 30:
                return "待校对";
            case 70:
                return "待审核";
            case 60:
                return "已备份";
            case 50:
                return "失败了";
            case 80:
                return "已退回";
            // The default covers 40, the status importUriAsync uses, and any code not listed.
            default:
                return "已入库";
        }
    }

    public String typeLabel() {
        if ("doc".equals(type)) {
            return "文档";
        }
        if ("paper".equals(type)) {
            return "试卷";
        }
        if ("image".equals(type)) {
            return "图片";
        }
        if ("ugc".equals(type)) {
            return "投稿";
        }
        return "资料";
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("type", type);
            o.put("title", title);
            o.put("source", source);
            o.put("path", path);
            o.put("sizeKB", sizeKB);
            o.put("encrypted", encrypted);
            o.put("createdAt", createdAt);
            o.put("status", status);
            // Optional string fields that are null are written as empty strings, and fromJson
            // reads them back as empty.
            o.put("errorMsg", errorMsg == null ? "" : errorMsg);
            o.put("hash", hash == null ? "" : hash);
            o.put("objKey", objKey == null ? "" : objKey);
            o.put("examId", examId == null ? "" : examId);
            o.put("extra", extra == null ? "" : extra);
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
        return o;
    }

    public static DocItem fromJson(JSONObject o) {
        DocItem it = new DocItem();
        if (o == null) {
            return it;
        }
        it.id = o.optString("id", "");
        it.type = o.optString("type", "doc");
        it.title = o.optString("title", "");
        it.source = o.optString("source", "");
        it.path = o.optString("path", "");
        it.sizeKB = o.optLong("sizeKB", 0);
        // A missing encrypted flag defaults to true and a missing status to 40, the same as the
        // field defaults, so a record without these keys reads as an encrypted item in the default
        // state.
        it.encrypted = o.optBoolean("encrypted", true);
        it.createdAt = o.optLong("createdAt", 0);
        it.status = o.optInt("status", 40);
        it.errorMsg = o.optString("errorMsg", "");
        it.hash = o.optString("hash", "");
        it.objKey = o.optString("objKey", "");
        it.examId = o.optString("examId", "");
        it.extra = o.optString("extra", "");
        return it;
    }
}
