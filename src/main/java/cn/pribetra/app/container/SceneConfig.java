/*
 * Immutable description of one scene cell: a code, title and subtitle given either as literal text
 * or as string resources, an icon resource, a VIP flag, a badge, an emphasis flag and an optional
 * jump. Every shorter constructor funnels into the twelve-argument one, which turns a null badge,
 * jump or icon URL into an empty string. name and desc are kept as null on purpose, because title
 * and subtitle use null to fall back to the resource id.
 */
package cn.pribetra.app.container;

import android.content.Context;

import androidx.annotation.StringRes;

import org.json.JSONObject;

/**
 * 场景单元格的可配置模型。
 *
 *  - sceneCode：稳定场景编码
 *  - name / nameRes：名称文案（name 优先，nameRes 兜底）
 *  - desc / descRes：副标题文案（desc 优先，descRes 兜底）
 *  - iconRes：drawable 资源 id
 *  - vip：是否打 VIP 角标
 *  - jumpType / jumpTarget：可选的跳转动作
 */
public class SceneConfig {

    public final String sceneCode;
    public final String name;
    public final int nameRes;
    public final String desc;
    public final int descRes;
    public final int iconRes;
    public final boolean vip;
    public final String badge;
    public final boolean strong;
    public final String jumpType;
    public final String jumpTarget;
    public final String iconUrl;

    public SceneConfig(String sceneCode, @StringRes int nameRes, @StringRes int descRes, int iconRes, boolean vip) {
        // Resource-only form: name and desc stay null, so title and subtitle read nameRes and
        // descRes.
        this(sceneCode, null, nameRes, null, descRes, iconRes, vip, "", false);
    }

    public SceneConfig(String sceneCode, String name, @StringRes int nameRes, String desc, @StringRes int descRes,
            int iconRes, boolean vip, String badge, boolean strong) {
        this(sceneCode, name, nameRes, desc, descRes, iconRes, vip, badge, strong, "", "", "");
    }

    public SceneConfig(String sceneCode, String name, @StringRes int nameRes, String desc, @StringRes int descRes,
            int iconRes, boolean vip, String badge, boolean strong, String jumpType, String jumpTarget, String iconUrl) {
        this.sceneCode = sceneCode;
        this.name = name;
        this.nameRes = nameRes;
        this.desc = desc;
        this.descRes = descRes;
        this.iconRes = iconRes;
        this.vip = vip;
        // Normalizing to empty strings here lets jumpAction test jumpType.isEmpty() without a null
        // check.
        this.badge = badge == null ? "" : badge;
        this.strong = strong;
        this.jumpType = jumpType == null ? "" : jumpType;
        this.jumpTarget = jumpTarget == null ? "" : jumpTarget;
        this.iconUrl = iconUrl == null ? "" : iconUrl;
    }

    public SceneConfig(String sceneCode, String name, String desc, int iconRes, boolean vip) {
        this(sceneCode, name, desc, iconRes, vip, "", false);
    }

    public SceneConfig(String sceneCode, String name, String desc, int iconRes, boolean vip,
            String jumpType, String jumpTarget, String iconUrl) {
        // The literal-text forms pass 0 for both resource ids, so a null name or desc here yields
        // an empty title or subtitle.
        this(sceneCode, name, 0, desc, 0, iconRes, vip, "", false, jumpType, jumpTarget, iconUrl);
    }

    public SceneConfig(String sceneCode, String name, String desc, int iconRes, boolean vip, String badge, boolean strong) {
        this(sceneCode, name, 0, desc, 0, iconRes, vip, badge, strong);
    }

    /** 是否有本地文案：有 nameRes，或 name 非空且不等于 sceneCode。 */
    public boolean hasLocalCopy() {
        // Returns false only when there is no nameRes and name is null or equal to sceneCode; an
        // empty name with nameRes 0 still returns true.
        if (nameRes == 0) {
            String name = this.name;
            if (name == null || name.equals(sceneCode)) {
                return false;
            }
        }
        return true;
    }

    /** 由 jumpType / jumpTarget 组装跳转动作；无 jumpType 或出错时返回 null。 */
    public JSONObject jumpAction() {
        if (jumpType.isEmpty()) {
            return null;
        }
        try {
            // Example: jumpType "web" and jumpTarget "x" give {type: "web", payload: "x", source:
            // "axis_entry"}; any exception while building gives null.
            JSONObject action = new JSONObject();
            action.put("type", jumpType);
            action.put("payload", jumpTarget);
            action.put("source", "axis_entry");
            return action;
        } catch (Exception e) {
            return null;
        }
    }

    /** 副标题：desc 优先，其次 descRes；都没有则返回空串。 */
    public String subtitle(Context context) {
        String desc = this.desc;
        // A non-null desc wins even when it is empty, so "" suppresses descRes; a null context
        // also yields "".
        if (desc != null) {
            return desc;
        }
        int descRes = this.descRes;
        if (descRes != 0 && context != null) {
            return context.getString(descRes);
        }
        return "";
    }

    /** 标题：name 优先，其次 nameRes；都没有则返回空串。 */
    public String title(Context context) {
        String name = this.name;
        if (name != null) {
            return name;
        }
        int nameRes = this.nameRes;
        if (nameRes != 0 && context != null) {
            return context.getString(nameRes);
        }
        return "";
    }
}
