/*
 * Declares the fields, component types, packaging keys and layout keys that the shell supports,
 * and publishes them as one JSON report. reportJson builds the report on first use and caches it
 * in lastReport. revision hashes that cached text. writeReport writes it to the app's files
 * directory and sets written on success, so ensureWritten skips later writes. The component types
 * combine the ContainerRegistry codes with the shell-native "custom" type.
 */
package cn.pribetra.app.container.page;

import android.content.Context;
import android.util.Log;

import cn.pribetra.app.container.ContainerRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 壳能力清单：列出支持的字段、组件、样式包键与布局键，生成 JSON 报告并写入文件。
 */
public final class Capability {

    /** 能力清单版本号。 */
    public static final String VERSION = "1";
    private static final String TAG = "Capability";
    /**
     * File name of the report inside the app's files directory.
     */
    public static final String REPORT_NAME = "capability_report.json";

    /** 清单是否已写入文件。 */
    private static volatile boolean written = false;
    /** 已生成的清单 JSON 缓存。 */
    private static volatile String lastReport = null;

    /** 支持的字段。 */
    private static final String[] FIELDS = {
            /* 页面 */ "pageCode", "courseTypeCode", "contentAccessLevel",
            /* 区域 */ "regions",
            /* 区块 */ "renderBlocks", "regionCode", "regionTitle", "sort", "containerType",
            /* 场景/源 */ "sceneCode", "sourceExtra",
            /* 容器参数/样式包 */ "params", "packaging",
            /* 访问 */ "accessLevel", "accessGate",
            /* 标签/展示 */ "available", "status", "labels", "labelsKeyed",
                "icon", "iconUrl",
            /* 适用范围 */ "scope", "subjects", "audience",
            "version", "time", "gray", "gate",
                "switches", "access", "pages"
    };

    /** 样式包 packaging 支持的键。 */
    private static final String[] PACKAGING_KEYS = {
            "tier", "typography", "token", "motion", "theme", "copy",
            "layout", "grid", "tree"
    };

    /** 容器布局 packaging.layout 支持的键。 */
    private static final String[] LAYOUT_KEYS = {
            "page_padding", "block_gap", "grid_columns", "card_radius",
            "chip_radius", "density", "component", "slots"
    };

    /** 壳原生渲染的容器类型。 */
    private static final String[] SHELL_NATIVE_TYPES = {
            "custom",
    };

    private Capability() {}

    /** 是否支持该组件类型；空类型视为支持。 */
    public static boolean componentSupported(String comp) {
        // The input is trimmed and lower-cased. The native types are checked first, then the
        // registry codes, which are compared exactly as they are.
        if (comp == null || comp.trim().isEmpty()) return true;
        String c = comp.trim().toLowerCase(Locale.ROOT);
        for (String t : SHELL_NATIVE_TYPES) if (t.equals(c)) return true;
        for (ContainerRegistry r : ContainerRegistry.values()) {
            if (r.code().equals(c)) return true;
        }
        return false;
    }

    /** 支持的组件类型（注册码表 + 壳原生类型）。 */
    public static List<String> components() {
        List<String> out = new ArrayList<>();
        for (ContainerRegistry r : ContainerRegistry.values()) out.add(r.code());
        // "custom" is appended only if the registry did not already list it.
        for (String t : SHELL_NATIVE_TYPES) if (!out.contains(t)) out.add(t);
        return out;
    }

    /** 尚未写入时写入清单文件。 */
    public static void ensureWritten(Context ctx) {
        // written is set only after a successful write, so a failed write is tried again on the
        // next call.
        if (written) return;
        writeReport(ctx);
    }

    /** 字段是否受支持。 */
    public static boolean fieldSupported(String field) {
        if (field == null || field.trim().isEmpty()) return false;
        // Matching uses the trimmed name and is case-sensitive: "regionCode " is supported, but
        // "RegionCode" is not.
        return new LinkedHashSet<>(Arrays.asList(FIELDS)).contains(field.trim());
    }

    /** 支持的字段（去重、保持顺序）。 */
    public static List<String> fields() {
        // The set drops repeated names but keeps the order in which each name first appears.
        return new ArrayList<>(new LinkedHashSet<>(Arrays.asList(FIELDS)));
    }

    /** 支持的布局键。 */
    public static List<String> layoutKeys() {
        return new ArrayList<>(Arrays.asList(LAYOUT_KEYS));
    }

    /** 支持的样式包键。 */
    public static List<String> packagingKeys() {
        return new ArrayList<>(Arrays.asList(PACKAGING_KEYS));
    }

    /** 清单文件（files/capability_report.json）。 */
    public static File reportFile(Context ctx) {
        if (ctx == null) return null;
        try {
            // The application context's files directory is used, whatever kind of context is
            // passed in.
            return new File(ctx.getApplicationContext().getFilesDir(), REPORT_NAME);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 能力清单 JSON，首次生成后缓存。
     */
    public static String reportJson(Context ctx) {
        // Once the report is cached, ctx is not read again, so the version name and code come from
        // the first call for the life of the process.
        if (lastReport != null) return lastReport;
        JSONObject o = new JSONObject();
        try {
            o.put("capabilityVersion", VERSION);
            o.put("platform", "android");
            o.put("appVersionName", versionName(ctx));
            o.put("appVersionCode", versionCode(ctx));
            o.put("fields", new JSONArray(fields()));
            o.put("components", new JSONArray(components()));
            o.put("packaging", new JSONArray(packagingKeys()));
            o.put("layout", new JSONArray(layoutKeys()));
            o.put("blockHost", "PageShell/1");
            // The report also names the block host and the path that slots are read from.
            o.put("slotsField", "packaging.layout.slots");
        } catch (Throwable t) {
            Log.w(TAG, "能力清单拼装异常：" + t);
        }
        // Whatever was put before an exception is still serialized and cached.
        String json = o.toString();
        lastReport = json;
        return json;
    }

    /**
     * 清单版本标签：清单 JSON 的 SHA-1 前 6 字节（12 位十六进制）；算不出时返回空串。
     */
    public static String revision(Context ctx) {
        try {
            // SHA-1 yields 20 bytes. The first 6 bytes become two lowercase hex digits each,
            // giving 12 characters in all.
            byte[] d = MessageDigest.getInstance("SHA-1")
                    .digest(reportJson(ctx).getBytes(Charset.forName("UTF-8")));
            StringBuilder h = new StringBuilder();
            for (int i = 0; i < 6 && i < d.length; i++) h.append(String.format("%02x", d[i]));
            return h.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    private static String versionName(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            String vn = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            // A missing version name becomes the empty string.
            return vn == null ? "" : vn;
        } catch (Throwable t) {
            return "";
        }
    }

    private static int versionCode(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            // Any failure, including a null ctx, returns 0.
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** 写入清单文件，成功返回 true。 */
    public static boolean writeReport(Context ctx) {
        File f = reportFile(ctx);
        if (f == null) return false;
        FileOutputStream fos = null;
        try {
            // The file is opened without append, so it replaces any earlier report.
            fos = new FileOutputStream(f);
            fos.write(reportJson(ctx).getBytes(Charset.forName("UTF-8")));
            fos.flush();
            // This is set after the flush, and a later failure while closing does not undo it.
            written = true;
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "能力清单落盘失败：" + t);
            return false;
        } finally {
            if (fos != null) {
                try { fos.close(); } catch (Throwable ignore) {}
            }
        }
    }
}
