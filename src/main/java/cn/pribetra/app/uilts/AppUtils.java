/*
 * Static helpers built around the running HjApplication: resources, dp conversion, clipboard,
 * storage sizes, HTML text cleanup, title matching and toasts. Most methods reach the application
 * through getApp, so they depend on its instance being set. Text helpers return "" rather than
 * null for absent input. Toasts go through one main-looper Handler created when the class loads,
 * so postToast may be called from any thread and every toast shows on the UI thread.
 */
package cn.pribetra.app.uilts;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.entity.evenbus.SDSize;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app-wide helpers.
 */
public class AppUtils {

    /**
     * Bound to the main looper when the class loads, so it always posts to the UI thread,
     * whichever thread first touches the class.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 未登录：本地保存的 user_id 为空 / null / ""
     */
    public static boolean isLoggedOut() {
        // Reads with "" as the default, so a missing key also counts as logged out.
        return TextUtils.isEmpty(AppPreferences.getInstance().getStringOrDefault("user_id", ""));
    }


    /**
     * Decodes before checking, so an entity-encoded placeholder still maps to 暂无解析. Any text
     * containing 暂无解析 anywhere is replaced entirely by that word.
     */
    public static String parseContent(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        // 先解码 HTML 实体
        String result = decodeHtmlEntities(str);

        // 含特定占位词时统一返回「暂无解析」
        if (result.contains("本题较为基础，暂无解析") || result.contains("暂无解析")) {
            return "暂无解析";
        }
        return result;
    }

    public static String decodeHtmlEntities(String input) {
        // Null or empty input returns "" and never reaches the regex or Html.fromHtml.
        if (input == null || input.isEmpty()) return "";
        String result;
        try {
            // 正则匹配 &#数字;
            Pattern pattern = Pattern.compile("&#(\\d+);");
            Matcher matcher = pattern.matcher(input);
            StringBuffer sb = new StringBuffer();
            // Only decimal &#N; references are handled here. Named and hex entities are left for
            // Html.fromHtml.
            while (matcher.find()) {
                // A digit run too long for int, or a value outside the code point range, throws.
                // The catch then keeps the original input undecoded.
                int code = Integer.parseInt(matcher.group(1));
                // &#10; / &#13; 统一转成 \n
                String decodedChar = (code == 10 || code == 13) ? "\n" : new String(Character.toChars(code));
                // quoteReplacement stops a decoded $ or backslash from being read as a group
                // reference.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(decodedChar));
            }
            // Copies the text after the last match. Without this step, everything after the last
            // entity would be lost.
            matcher.appendTail(sb);
            result = sb.toString();
        } catch (Exception e) {
            LogUtils.logIgnored(e);
            result = input;
        }
        try {
            // 去掉 HTML 标签
            result = Html.fromHtml(result).toString();
            // For example, "&#60;b&#62;A&#60;/b&#62;" first becomes "<b>A</b>", and fromHtml then
            // strips the tags, leaving "A". The trim also drops newlines decoded at either end.
            return result != null ? result.trim() : "";
        } catch (Exception ex) {
            // The fallback starts from the original input, not the regex result, and only decodes
            // line breaks and &amp;.
            String fallback = input.replace("&#10;", "\n")
                    .replace("&#13;", "\n")
                    .replace("&amp;", "&");
            return fallback != null ? fallback : "";
        }
    }

    /**
     * 关闭流
     *
     * @param x 可关闭的流
     */
    public static void closeQuietly(Closeable x) {
        // A null stream is skipped. An IOException from close is printed, not rethrown, but other
        // runtime exceptions still propagate.
        try {
            if (x != null) {
                x.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 复制文本到剪切板
     *
     * @param label       剪切板标签
     * @param textContent 想要复制的文本内容
     */
    public static void copyLabeledText(Context c, String label, String textContent) {
        ClipData textCd = ClipData.newPlainText(label, textContent);
        ClipboardManager clipboardManager = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(textCd);
    }

    public static void copyText(Context c, String textContent) {
        ClipboardManager clipboardManager = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the text without a label.
        clipboardManager.setText(textContent);
    }

    /**
     * 删除光标前的单个字符
     *
     * @param editText 目标 {@link EditText}
     */
    public static void deleteLastChar(EditText editText) {
        // Sends a soft-keyboard delete key-down, so the field reacts as to a typed backspace,
        // removing the character before the cursor or the selection.
        editText.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    }

    /**
     * dp 转 px，返回 int
     */
    public static int dpToPx(float dp) {
        // Converts using the application's display metrics, not those of any particular window.
        return dpToPxWithContext(getApp(), dp);
    }

    /**
     * dp 转 px，返回 int
     *
     * @param c  使用的 {@link Context}
     * @param dp 要转换的 dp 值
     */
    public static int dpToPxWithContext(Context c, float dp) {
        // The result is truncated toward zero. For example, 10.5 dp at density 1.5 is 15.75 px and
        // returns 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    /**
     * 获取 {@link HjApplication} 实例
     */
    public static HjApplication getApp() {
        return HjApplication.getInstance();
    }


    /**
     * 根据 Android 资源 id 获取颜色
     *
     * @param id color 资源 id
     */
    public static int getColorById(@ColorRes int id) {
        return ContextCompat.getColor(
                getApp(), id);
    }


    /**
     * 根据 Android 资源 id 获取 {@link Drawable}
     *
     * @param id drawable 资源 id
     */
    public static Drawable getDrawableById(@DrawableRes int id) {
        return ContextCompat.getDrawable(
                getApp(), id);
    }

    /**
     * 获取可用储存空间大小
     */
    public static long getFreeSpace2() {
        // Returns bytes free on the volume that holds the app's external downloads folder.
        return getApp().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getFreeSpace();
    }


    /**
     * List 大小判空
     *
     * @param l 待判断 List
     * @return 如果是空，则返回 0，反之返回正确的大小
     */
    public static int sizeOf(List l) {
        return l == null ? 0 : l.size();
    }


    /**
     * 获取主线程的 {@link Handler}
     */
    public static Handler getMainHandler() {
        return mainHandler;
    }


    /**
     * 获取已用、剩余空间信息
     */
    public static SDSize getStorageInfo() {

        // Without mounted external storage, both values read "0K".
        if (!isExternalStorageMounted()) {

            return new SDSize("0K", "0K");
        }

        long total = getApp().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getFreeSpace();
        long availbale = getApp().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getTotalSpace();

        String freeSpace = FileSizeFormatter.formatSize(total);
        // Used space is total minus free. For example, a 64 GB volume with 20 GB free reports 44
        // GB used.
        String usedSpace = FileSizeFormatter.formatSize(availbale - total);
        // SDSize gets used space first, then free space.
        return new SDSize(usedSpace, freeSpace);
    }


    /**
     * 根据 Android 资源 id 获取字符串
     */
    public static String getStringById(@StringRes int id) {
        return getApp().getString(id);
    }

    /**
     * 检查标题是否包含课程/班次类关键词
     */
    public static boolean isCourseTitle(String title) {
        // Null or empty titles never count as course titles.
        if (title == null || title.isEmpty()) return false;
        // These are plain substring checks, case-sensitive except that both spellings of vip are
        // listed. "特训班" already covers "真题特训班".
        return title.contains("免费课程") ||
                title.contains("通关班") ||
                title.contains("无忧班") ||
                title.contains("王牌班") ||
                title.contains("真题特训班") ||
                title.contains("特训班") ||
                title.contains("课程") ||
                title.contains("班次") ||
                title.contains("全程班") ||
                title.contains("vip") ||
                title.contains("VIP");
    }

    /**
     * 判断外部存储是否可用
     */
    public static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 宽松匹配：标题含全名，或含去掉「执业资格/资格」后的核心段（地区·科目·方向等）
     */
    public static boolean matchesTitle(String title, String query) {
        // A missing title or query counts as a match, so callers filter nothing when either is
        // absent.
        if (title == null || title.isEmpty()) return true;
        if (query == null || query.trim().isEmpty()) return true;
        String q = query.trim();
        // The trimmed full query is tried first, before any stripping.
        if (title.contains(q)) return true;

        // Strips qualification wording, the fixed year prefixes and 考试 to get the core. For
        // example, "护士执业资格考试" gives "护士".
        String core = q.replace("执业资格", "").replace("资格", "");
        // Only these two year prefixes are removed, so a query with any other year keeps it in the
        // core.
        core = core.replace("2026年", "").replace("2025年", "");
        core = core.replace("考试", "").trim();
        // A query made only of stripped words matches any title.
        if (core.isEmpty()) return true;
        if (title.contains(core)) return true;

        // Splits on middle dot, whitespace, dashes, bars and common punctuation. Each fragment of
        // 2 or more characters is tried alone, so "内科·护士" matches a title containing just "内科".
        String[] parts = core.split("[·\\s\\-—|、，,（）()]");
        for (String p : parts) {
            p = p.trim();
            // Fragments of one character are skipped, so a single character cannot match almost
            // any title.
            if (p.length() >= 2 && title.contains(p)) {
                return true;
            }
        }
        // Reached only when neither the full query, the core nor any long-enough fragment appears
        // in the title.
        return false;
    }

    // ================ Toast（统一投递到主线程显示） ================
    private static void showToastNow(final String text) {
        try {
            // Uses the application context, and a failure is logged and not passed to the caller.
            Toast.makeText(getApp(), text, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            LogUtils.logDebug("showSingleToast error " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    /**
     * 带 Context 的调用：忽略传入的 Context，统一走 {@link #postToast}。
     */
    public static void showToast(android.content.Context unused, String text) {
        // The Context argument is ignored; the toast always uses the application context.
        postToast(text);
    }

    /**
     * Behaves exactly like showToast: the Context argument is ignored and the text goes through
     * postToast.
     */
    public static void showToastQueued(android.content.Context unused, String text) {
        postToast(text);
    }

    /**
     * 去掉首尾空白后为空则不提示；经主线程 Handler 投递，任意线程可调用。
     */
    public static void postToast(final String text) {
        // Null, empty or whitespace-only text shows nothing, and shown text is trimmed.
        if (text == null) return;
        // The trimmed text is both what is checked for emptiness and what is shown.
        final String key = text.trim();
        if (key.isEmpty()) return;
        try {
            // The toast is always posted, even from the main thread, so it appears after the
            // current message finishes.
            mainHandler.post(() -> showToastNow(key));
        } catch (Exception e) {
            // A failure to post is only logged, so the caller never sees an exception.
            LogUtils.logDebug("showSingleToast post error " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }
}
