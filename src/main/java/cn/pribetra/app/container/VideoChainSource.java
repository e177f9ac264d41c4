/*
 * Supplies fallback ids for the video fetch chain. rememberCourseId stores a trimmed course id in
 * preferences. resolveCourseId and resolveCourseTypeId return a non-blank argument trimmed, or
 * else read a stored value back. Every preference failure is logged and swallowed, so both
 * resolvers return a trimmed string and never null, with the empty string meaning nothing is
 * known.
 */
package cn.pribetra.app.container;

import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

/**
 * 视频拉取链路的回落源。
 *
 * <p>调用方给空值时，从 sp（{@value #SP_LAST_COURSE_ID}）回读最近一次记下的学科，
 * 让拉取链路仍然能拿到当前的科目。
 */
public final class VideoChainSource {
    /** 最近一次学科 id 的 sp 键：{@link #rememberCourseId} 写入，入参为空时回读。 */
    public static final String SP_LAST_COURSE_ID = "video_last_course_id";

    private VideoChainSource() {
    }

    /**
     * 把"当前选中学科"写入 sp，供之后的拉取回读。空值不写。
     */
    public static void rememberCourseId(final String courseId) {
        // Null or blank input returns before any write, so an empty selection never erases an
        // earlier remembered id.
        if (courseId == null || courseId.trim().isEmpty()) {
            return;
        }
        try {
            AppPreferences.getInstance().putString(SP_LAST_COURSE_ID, courseId.trim());
        } catch (Throwable ignore) { LogUtils.logIgnored(ignore); }
    }

    /**
     * 解析所需的 courseId：先用入参，缺省回落到 sp。
     */
    public static String resolveCourseId(final String courseIdParam) {
        // Null and whitespace-only arguments both count as absent; "  42 " returns "42" without
        // touching preferences.
        final String fromParam = courseIdParam == null ? "" : courseIdParam.trim();
        if (!fromParam.isEmpty()) {
            return fromParam;
        }
        String local = "";
        try {
            local = AppPreferences.getInstance().getStringOrDefault(SP_LAST_COURSE_ID, "");
        } catch (Throwable ignore) {
            LogUtils.logIgnored(ignore);
            local = "";
        }
        return local == null ? "" : local.trim();
    }

    /**
     * 同上，但针对 {@code courseTypeId}。
     *
     * <p>入参优先，缺省按 {@code user_choose_course_code} → {@code user_choose_course}
     * 次序回落到 sp。
     */
    public static String resolveCourseTypeId(final String paramCourseTypeId) {
        final String fromParam = paramCourseTypeId == null ? "" : paramCourseTypeId.trim();
        if (!fromParam.isEmpty()) {
            return fromParam;
        }
        String local = "";
        try {
            local = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
            // The second key is read only when the first is missing or blank; a throw from either
            // read yields the empty string.
            if (local == null || local.trim().isEmpty()) {
                local = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
            }
        } catch (Throwable ignore) {
            LogUtils.logIgnored(ignore);
            local = "";
        }
        return local == null ? "" : local.trim();
    }
}
