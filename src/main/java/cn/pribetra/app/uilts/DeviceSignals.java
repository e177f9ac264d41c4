/*
 * Collects a cached set of device integrity flags and a short hash of build properties, and hands
 * them out through buildDeviceInfo. The flags cover emulator markers, root markers, app paths
 * outside the usual data folders, and hooking libraries or classes in this process.
 * buildDeviceInfo calls collectSignals, which runs each check once under a class lock, stores the
 * map in a volatile static field and returns that same map on every later call. A flag is present
 * with value "1" only when its check returned true, and is never written as "0". A check that
 * throws leaves its flag absent, just like a false result.
 */
package cn.pribetra.app.uilts;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.pribetra.app.app.HjApplication;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DeviceSignals {

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private DeviceSignals() {
    }
    /**
     * Result of collectSignals, null until the first call finishes. It is volatile so the unlocked
     * first read in collectSignals sees a fully built map.
     */
    private static volatile Map<String, String> deviceSignals;
    private static String getBuildFingerprint() {
        return Build.FINGERPRINT;
    }

    /**
     * Returns null instead of throwing when the application instance cannot be obtained, so
     * isCloned can treat that as no signal.
     */
    private static Context getAppContext() {
        try {
            return HjApplication.getInstance();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Any Throwable, including ClassNotFoundException or linkage errors, counts as absent.
     * Class.forName also initializes the class when it loads it.
     */
    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Copies only the presence of key: the target always gets "1", and a key missing from source
     * stays missing rather than becoming "0".
     */
    private static void copySignal(Map<String, String> source, Map<String, String> target, String key) {
        if (source.containsKey(key)) {
            target.put(key, "1");
        }
    }

    /**
     * 采集所有设备信号。只执行一次，结果缓存。
     * 线程安全：双重检查锁定。
     */
    private static Map<String, String> collectSignals() {
        // The fast path reads the volatile field once into a local, so the null check and the
        // return see the same map.
        Map<String, String> cached = deviceSignals;
        if (cached != null) {
            return cached;
        }
        synchronized (DeviceSignals.class) {
            // Checked again under the lock because another thread may have finished collecting
            // while this one waited.
            if (deviceSignals != null) {
                return deviceSignals;
            }
            Map<String, String> signals = new HashMap<>();

            // Each check has its own try, so one failing check does not stop the later ones.
            try {
                if (isEmulator()) {
                    signals.put("isEmulator", "1");
                }
            } catch (Throwable ignored) {
            }

            try {
                if (isRooted()) {
                    signals.put("isRooted", "1");
                }
            } catch (Throwable ignored) {
            }

            try {
                if (isCloned()) {
                    signals.put("isCloned", "1");
                }
            } catch (Throwable ignored) {
            }

            try {
                if (isHookDetected()) {
                    signals.put("hookDetected", "1");
                }
            } catch (Throwable ignored) {
            }

            // If hashing fails, sha256Hex returns an empty string and that is still stored here;
            // buildDeviceInfo later drops it through its isEmpty check.
            try {
                signals.put("deviceFingerprint", buildDeviceFingerprint());
            } catch (Throwable ignored) {
            }

            LogUtils.logDebug("L7 device signals: " + signals);
            // Published only after every entry is in, so readers of the volatile field never see a
            // half-filled map. The same instance is returned on later calls, and buildDeviceInfo
            // copies from it instead of handing it out.
            deviceSignals = signals;
            return signals;
        }
    }

    /**
     * A SecurityException or other error while checking counts as the file not existing.
     */
    private static boolean fileExists(String path) {
        try {
            return new File(path).exists();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 基于多个硬件/系统属性生成设备指纹（SHA-256 的前 16 位）。
     */
    private static String buildDeviceFingerprint() {
        // Nine Build fields are joined with '|' and null fields become empty strings, so the
        // input, and therefore the hash, is fixed for a given build.
        StringBuilder sb = new StringBuilder(192);
        sb.append(nonNull(Build.FINGERPRINT)).append('|')
                .append(nonNull(Build.MODEL)).append('|')
                .append(nonNull(Build.MANUFACTURER)).append('|')
                .append(nonNull(Build.BRAND)).append('|')
                .append(nonNull(Build.DEVICE)).append('|')
                .append(nonNull(Build.PRODUCT)).append('|')
                .append(nonNull(Build.BOARD)).append('|')
                .append(nonNull(Build.HARDWARE)).append('|')
                .append(nonNull(Build.TYPE));
        String hash = sha256Hex(sb.toString());
        // Keeps the first 16 of the 64 hex characters, which is 64 bits of the digest. An empty
        // string from a failed digest passes through unchanged.
        return hash.length() >= 16 ? hash.substring(0, 16) : hash;
    }

    // ==================== 公开接口 ====================

    /**
     * 构建 deviceInfo Map。
     * 包含：安全信号（isEmulator/isRooted/isCloned/hookDetected）+ deviceFingerprint + deviceId
     */
    public static Map<String, String> buildDeviceInfo(String androidId) {
        // Builds a fresh map on each call, so callers may change it without touching the cached
        // signals.
        Map<String, String> signals = collectSignals();
        Map<String, String> deviceInfo = new HashMap<>();

        // 复制安全信号
        copySignal(signals, deviceInfo, "isEmulator");
        copySignal(signals, deviceInfo, "isRooted");
        copySignal(signals, deviceInfo, "isCloned");
        copySignal(signals, deviceInfo, "hookDetected");

        // 设备指纹
        String fingerprint = signals.get("deviceFingerprint");
        // An empty fingerprint, left by a failed digest, is omitted rather than sent as an empty
        // value.
        if (!TextUtils.isEmpty(fingerprint)) {
            deviceInfo.put("deviceFingerprint", fingerprint);
        }
        // deviceId（设备标识）
        if (!TextUtils.isEmpty(androidId)) {
            deviceInfo.put("deviceId", androidId);
        }

        return deviceInfo;
    }

    /**
     * Runs two independent path checks. An exception inside either is ignored and control falls
     * through to the next check or to false. getPackageName is called outside both try blocks, so
     * an error there reaches collectSignals, which then records no flag.
     */
    private static boolean isCloned() {
        Context context = getAppContext();
        if (context == null) return false;
        String packageName = context.getPackageName();
        try {
            String sourceDir = context.getApplicationInfo() == null
                    ? null : context.getApplicationInfo().sourceDir;
            // Any APK path not starting with /data/app returns true, for example one under
            // /system/app. A null sourceDir is not treated as a signal.
            if (sourceDir != null && !sourceDir.startsWith("/data/app")) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            File filesDir = context.getFilesDir();
            String filesDirPath = filesDir == null ? null : filesDir.getAbsolutePath();
            // Only files dirs under /data/user/0/ are compared. For example, package com.x with
            // files dir /data/user/0/com.y/files returns true. Paths under other user numbers or
            // /data/data/ are not examined at all.
            if (filesDirPath != null
                    && filesDirPath.startsWith("/data/user/0/")
                    && !filesDirPath.startsWith("/data/user/0/" + packageName + "/")
                    && !filesDirPath.startsWith("/data/user/0/" + packageName + File.separator)) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    // ==================== 模拟器检测 ====================

    private static boolean isEmulator() {
        // 1. Build.FINGERPRINT
        String fingerprint = nonNull(getBuildFingerprint());
        // Checks run in order and return on the first match. Every comparison is case-sensitive,
        // so a fingerprint containing "Unknown" does not match "unknown".
        if (fingerprint.startsWith("generic")
                || fingerprint.contains("unknown")
                || fingerprint.contains("vbox")
                || fingerprint.contains("emulator")) {
            return true;
        }

        // 2. Build.MODEL
        String model = nonNull(Build.MODEL);
        if (model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for")
                || model.contains("sdk_gphone")) {
            return true;
        }

        // 3. Build.HARDWARE
        String hardware = nonNull(Build.HARDWARE);
        if (hardware.contains("goldfish")
                || hardware.contains("ranchu")
                || hardware.contains("vbox")) {
            return true;
        }

        // 4. Build.PRODUCT
        String product = nonNull(Build.PRODUCT);
        if (product.contains("sdk_gphone")
                || product.contains("google_sdk")
                || product.contains("sdk_x86")) {
            return true;
        }

        // 5. Build.MANUFACTURER
        String manufacturer = nonNull(Build.MANUFACTURER);
        if (manufacturer.contains("Genymotion")) {
            return true;
        }

        // 6. ro.kernel.qemu
        if ("1".equals(getSystemProperty("ro.kernel.qemu"))) {
            return true;
        }

        // 7. QEMU 设备文件
        return fileExists("/dev/qemu_pipe")
                || fileExists("/dev/socket/qemud")
                || fileExists("/system/bin/qemud");

    }

    // ==================== Hook 检测 ====================

    private static boolean isHookDetected() {
        // 1. Xposed Framework
        if (classExists("de.robv.android.xposed.XposedBridge")
                || classExists("de.robv.android.xposed.XC_MethodHook")
                || classExists("de.robv.android.xposed.IXposedHookLoadPackage")) {
            // Class.forName here uses this class's loader, so a match means a framework class is
            // loadable inside this process.
            return true;
        }

        // 2. /proc/self/maps
        String maps = readFileHead("/proc/self/maps", 512 * 1024);
        // Only the first 512 KiB of this process's memory map listing is scanned, so a library
        // listed beyond that point is not seen. Lowercasing with Locale.ROOT makes the match
        // case-insensitive and independent of the device locale.
        if (maps != null) {
            String lowerMaps = maps.toLowerCase(Locale.ROOT);
            if (lowerMaps.contains("frida")
                    || lowerMaps.contains("gum-js")
                    || lowerMaps.contains("substrate")
                    || lowerMaps.contains("xposed")
                    || lowerMaps.contains("libsandhook")
                    || lowerMaps.contains("libhookzz")) {
                return true;
            }
        }

        // 3. Frida server 文件
        return fileExists("/data/local/tmp/frida-server")
                || fileExists("/data/local/tmp/re.frida.server");
    }

    /**
     * Returns on the first positive check: a listed path exists, build tags contain test-keys,
     * ro.debuggable is "1", or ro.secure is "0". A property that cannot be read gives null and
     * matches neither value.
     */
    private static boolean isRooted() {
        // 1. su 二进制文件
        String[] suPaths = {
                "/system/bin/su",
                "/system/xbin/su",
                "/sbin/su",
                "/system/su",
                "/vendor/bin/su",
                "/system/sbin/su",
                "/data/local/bin/su",
                "/data/local/xbin/su",
                "/system/bin/failsafe/su",
                "/sbin/.magisk",
                "/data/adb/magisk",
                "/system/xbin/daemonsu",
                "/system/app/Superuser.apk",
        };
        // The list holds directories and an APK as well as binaries; fileExists is true for any
        // kind of entry.
        for (String path : suPaths) {
            if (fileExists(path)) {
                return true;
            }
        }

        // 2. Build tags
        if (nonNull(Build.TAGS).contains("test-keys")) {
            return true;
        }

        // 3. ro.debuggable
        if ("1".equals(getSystemProperty("ro.debuggable"))) {
            return true;
        }

        // 4. ro.secure = 0 表示系统处于非安全模式
        return "0".equals(getSystemProperty("ro.secure"));

    }

    /**
     * SystemProperties is a hidden platform class, so it is reached by reflection. Any failure,
     * including a missing or blocked method, yields null.
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            Object result = method.invoke(null, key);
            return result == null ? null : String.valueOf(result);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads until end of file or maxChars, so the result may be shorter than the file; maxChars counts bytes. Missing,
     * unreadable, empty or failing files give null; the stream is always closed.
     */
    private static String readFileHead(String path, int maxChars) {
        FileInputStream fis = null;
        try {
            File file = new File(path);
            if (!file.exists() || !file.canRead()) return null;
            fis = new FileInputStream(file);
            // The buffer is allocated at the full limit up front, which is 512 KiB for the maps
            // check, even when the file is shorter.
            byte[] buffer = new byte[maxChars];
            int read = 0;
            int n;
            // Loops because one read may return fewer bytes than asked for. It stops at the limit,
            // or when read returns 0 or -1 at end of file.
            while (read < maxChars && (n = fis.read(buffer, read, maxChars - read)) > 0) {
                read += n;
            }
            if (read <= 0) return null;
            // A cut at the limit can split a multi-byte UTF-8 character; the String constructor
            // turns that into a replacement character instead of failing.
            return new String(buffer, 0, read, "UTF-8");
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns 64 lowercase hex characters, or an empty string if SHA-256 or UTF-8 is unavailable.
     */
    private static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xFF maps a negative byte into 0..255, so (byte)-1 becomes 255,
                // which is "ff". A single-digit result such as 0x0a, which is "a", gets a leading
                // zero so every byte takes exactly two characters.
                String s = Integer.toHexString(b & 0xFF);
                if (s.length() == 1) {
                    hex.append('0');
                }
                hex.append(s);
            }
            return hex.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }
}
