/*
 * Holds the mutable state of one paper in the restore flow: its content blocks, its file and
 * progress fields, and its layout and export settings. Fields are public and are read and written
 * directly by the pages and by RestorePaperStore, which persists only a subset of the settings.
 * toJson gathers the title, blocks and layout options for export, while safeFileName and the count
 * methods derive values from the title and the blocks.
 */
package cn.pribetra.app.system.activity.learn.restore;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Working state and settings of one restored paper (used by the whole restore flow). */
public class RestorePaperState {
    /**
     * The id comes from the current time in milliseconds, so two states created in the same
     * millisecond share an id.
     */
    public String id = String.valueOf(System.currentTimeMillis());
    public String title = "";
    public List<Block> blocks = new ArrayList<>();
    public Bitmap thumbnail;
    public File tempFile; public Uri uri;
    public int exportState; public String lastError = "";
    public String errorCode = "";
    public int pageIndex, pageCount;
    public File pdfFile, file;
    public int layoutVersion, gridSize;
    public long startTime, endTime;
    public String state = "idle";
    public String sourcePath = "";
    public String outputPath = "";
    /**
     * Counts blocks of any type whose text is not blank. Null and whitespace-only text are
     * skipped, and unlike countStemBlocks the result can be 0.
     */
    public int countFilledBlocks() {
        int n = 0;
        for (Block b : blocks) {
            if (b.text != null && b.text.trim().length() > 0) n++;
        }
        return n;
    }

    // ── 排版设置 ──
    public int blankStyle = 0;               // 作答空位样式
    public int lineLen = 1;                  // 空格长度
    public int answerLines = 3;             // 简答/解答空格（行）
    public boolean keepNo = true;            // 保留题号
    public boolean keepHeadNote = true;    // 保留卷首说明
    public boolean keepCover = true;       // 保留卷首信息
    public boolean keepPrintedAnswer = true; // 保留已有答案
    public boolean dropWatermark = true;     // 去除水印
    /**
     * These are indices into the name arrays of the settings page, four entries for layout and
     * three for paper.
     */
    public int layout = 0;
    public int paper = 0;
    public int breakMode = 0;
    public float fontSize = 10.5f;
    public float leading = 1.45f;
    public int marginMm = 17;

    public boolean autoSave = true;
    public int exportFormat = 0;           // 0 PDF 1 Word
    public boolean showAnswers = false;
    public boolean withWatermark = true;   // 水印
    public int quality = 1;
    public boolean autoConfirm = false;    // 自动确认
    public boolean autoExport = false;     // 自动导出
    public boolean wifiOnly = false;       // 仅 Wi-Fi
    /**
     * RestorePaperStore.refreshQuota overwrites both quota values from preferences.
     */
    public int quotaUsed = 0, quotaLimit = 10;

    public boolean enabled = false;

    /**
     * The selected flag lives only in memory, because Block.toJson writes only type (under key
     * "t"), text and line.
     */
    public static class Block { public String type = "stem"; public String text = ""; public int line = 0; public boolean selected;
    public Block() {} public Block(String t, String s, int l) { type = t; text = s; line = l; } public JSONObject toJson() { JSONObject o = new JSONObject(); try { o.put("t", type); o.put("text", text); o.put("line", line);} catch (Exception ignored) {} return o; } }

    /** 试卷及排版设置收集 for export. */
    public JSONObject toJson() {
        // Any JSON exception is swallowed, so a failed put can return a partly filled object.
        // Export and keep-settings fields are not part of the output.
        JSONObject o = new JSONObject(); try {
            o.put("title", title);
            JSONArray a = new JSONArray(); for (Block b : blocks) a.put(b.toJson());
            o.put("blocks", a);
            o.put("layout", layout); o.put("paper", paper);
            o.put("fontSize", fontSize); o.put("leading", leading);
            o.put("marginMm", marginMm);
            o.put("breakMode", breakMode);
            o.put("blankStyle", blankStyle); o.put("lineLen", lineLen); o.put("answerLines", answerLines);
            o.put("withWatermark", withWatermark);
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * A null or blank title falls back to a fixed default name. Each run of path-unsafe characters
     * or whitespace becomes a single hyphen, and the result is cut to 24 characters. For example,
     * "Math: Unit 3" becomes "Math-Unit-3".
     */
    public String safeFileName() { String t = title == null || title.trim().length() == 0 ? "空白卷" : title.trim(); t = t.replaceAll("[\\\\/:*?\"<>|\\s]+", "-"); if (t.length() > 24) t = t.substring(0, 24); return t; }
    /** 非空题干块数量，至少为 1。 */
    public int countStemBlocks() { int n = 0; for (Block b : blocks) if ("stem".equals(b.type) && b.text != null && b.text.trim().length() > 0) n++; return Math.max(n, 1); }

    /**
     * These fields are the entries of the JSON array kept by RestorePaperStore. thumb and pdf hold
     * file paths, which removeHistory deletes once no entry uses them any more.
     */
    public static class HistoryItem {
        public String id, title, when, status, thumb, pdf, blocks; public int pages, questions, figs;
    }
}
