/*
 * Stores the signed-in user's avatar bytes as a local file and records the file path and owning
 * uid in preferences. getLocalAvatarFile returns the file only when that recorded uid matches the
 * current "user_id" and the file is non-empty, so an avatar from another account is never
 * returned. Saving writes a temporary file first and then moves it over the final name.
 * clearLocalAvatar removes both files and both preference entries. Errors are logged or turned
 * into null and never thrown.
 */
package cn.pribetra.app.uilts;

import android.content.Context;

import java.io.File;

/**
 * 本地头像文件（{@code files/avatar_local.jpg}）的读写。
 *
 * <p>SP 中记录文件路径与所属 uid，只有所属 uid 与当前 {@code user_id} 一致时才返回该文件。
 */
public final class LocalAvatarFile {

    /**
     * 把头像字节写入本地文件：先写临时文件再替换正式文件，替换失败时沿用临时文件；
     * 之后在 SP 记录文件路径和 uid。
     */
    public static void saveLocalAvatar(Context ctx, String uid, byte[] data) {
        if (ctx == null || data == null || data.length == 0) return;
        try {
            java.io.File dir = ctx.getFilesDir();
            if (dir == null) return;
            java.io.File target = new java.io.File(dir, "avatar_local.jpg");
            java.io.File tmp = new java.io.File(dir, "avatar_local.jpg.tmp");
            // If the write throws, the existing target file and the preference records are left
            // untouched, because the exception skips every step below.
            java.io.FileOutputStream out = new java.io.FileOutputStream(tmp);
            try {
                out.write(data);
                out.flush();
            } finally {
                out.close();
            }
            // The old file is deleted first because File.renameTo may fail when the destination
            // already exists.
            if (target.exists() && !target.delete()) {
                LogUtils.logIgnored(new java.io.IOException("avatar_local 旧文件删除失败"));
            }
            if (!tmp.renameTo(target)) {
                LogUtils.logIgnored(new java.io.IOException("avatar_local rename 失败，沿用 tmp"));
                // When the rename fails, the temporary path is recorded instead.
                // getLocalAvatarFile reads whatever path was stored, so it still finds the data.
                target = tmp;
            }
            AppPreferences.getInstance().putString("user_avatar_local_path", target.getAbsolutePath());
            // A null uid is stored as an empty string, and getLocalAvatarFile treats that as
            // having no owner and returns null.
            AppPreferences.getInstance().putString("user_avatar_local_uid", uid == null ? "" : uid);
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * 取当前账号的本地头像文件；路径未记录、uid 不一致或文件为空时返回 {@code null}。
     */
    public static File getLocalAvatarFile(Context ctx) {
        if (ctx == null) return null;
        try {
            String path = AppPreferences.getInstance().getStringOrDefault(
                    "user_avatar_local_path", "");
            if (path == null || path.trim().isEmpty()) return null;
            String savedUid = AppPreferences.getInstance().getStringOrDefault(
                    "user_avatar_local_uid", "");
            String curUid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            // An empty saved uid or current uid, or any mismatch between them, hides the file.
            if (savedUid == null || savedUid.isEmpty()) return null;
            if (curUid == null || curUid.isEmpty()) return null;
            if (!savedUid.equals(curUid)) return null;
            File f = new File(path);
            // A zero-length or missing file gives null, not an empty file.
            return f.isFile() && f.length() > 0 ? f : null;
        } catch (Exception ignore) {
            return null;
        }
    }

    /** 删除本地头像文件、临时文件及 SP 中的路径与 uid 记录。 */
    public static void clearLocalAvatar(Context ctx) {
        if (ctx == null) return;
        try {
            java.io.File dir = ctx.getFilesDir();
            if (dir != null) {
                java.io.File f = new java.io.File(dir, "avatar_local.jpg");
                // Delete results are ignored, but the preference entries are still removed below.
                if (f.exists()) f.delete();
                java.io.File t = new java.io.File(dir, "avatar_local.jpg.tmp");
                if (t.exists()) t.delete();
            }
            AppPreferences.getInstance().remove("user_avatar_local_path");
            AppPreferences.getInstance().remove("user_avatar_local_uid");
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

}
