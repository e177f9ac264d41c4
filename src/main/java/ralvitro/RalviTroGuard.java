/*
 * Runs five independent tamper and debugging checks on the running app and only records what they
 * find. runScan calls each check in its own try block, so one failing check cannot stop the
 * others. Each hit adds a short tag to a DetectionResult, which then builds a one-line summary, is
 * stored in the shared volatile lastResult and is logged. scanInBackground runs the same scan on a
 * daemon thread, and a check that fails internally counts as a miss.
 */
package ralvitro;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 04 §1.3 反调试降级版：命中只“记账 + 摘要”，绝不拦截或拦功能。
 *
 * 五条检测：
 * 1. 调试端口检测（Frida server 等常见 27042/27043/27047/27048/27049）
 * 2. /proc/self/status TracerPid 非 0（ptrace 附加痕迹）
 * 3. /proc/self/maps 出现 frida / xposed / substrate / magisk / gdbserver 关键字
 * 4. 模拟器 + 调试痕迹（已处于 Debug.isDebuggerConnected() 或常见模拟器指纹）
 * 5. APK 签名 SHA-256 与期望值不符
 */
public final class RalviTroGuard {

    private static final String TAG = "RalviTroGuard";

    /** 命中摘要 + 条目清单。 */
    public static final class DetectionResult {
        /**
         * Set only by buildSummary, so this stays false until a scan has finished.
         */
        public boolean detected;
        public final List<String> findings = new ArrayList<>();
        public String summary = "未扫描";

        void buildSummary() {
            // The assignment inside the condition sets detected as a side effect. For example, the
            // findings "frida-port" and "emulator-debug" give "命中 2 条 | frida-port |
            // emulator-debug".
            StringBuilder sb = new StringBuilder((detected = !findings.isEmpty()) ? "命中" : "未命中");
            sb.append(" ").append(findings.size()).append(" 条");
            for (String f : findings) {
                sb.append(" | ").append(f);
            }
            summary = sb.toString();
        }
    }

    /** 上一次扫描结果。 */
    private static volatile DetectionResult lastResult;

    // ========== 入口 ==========

    /**
     * 同步扫描一次。
     * 失败/异常一律吞掉，绝不向上抛。
     */
    public static DetectionResult runScan(Context ctx) {
        // The order of the checks below fixes the order of the tags in findings and in the
        // summary.
        DetectionResult r = new DetectionResult();
        try { if (detectFridaPorts())        r.findings.add("frida-port"); } catch (Throwable ignored) {}
        // A real tracer id of 0 and the 0 returned when the read fails both count as no tracer.
        try { int t = readTracerPid();       if (t > 0) r.findings.add("ptrace-tracer:" + t); } catch (Throwable ignored) {}
        // Only the first matched keyword is recorded, even when several were found.
        try { List<String> mh = detectMapHooks(); if (!mh.isEmpty()) r.findings.add("maps:" + mh.get(0)); } catch (Throwable ignored) {}
        try { if (isEmulatorLike())          r.findings.add("emulator-debug"); } catch (Throwable ignored) {}
        try { if (isSignatureSuspicious(ctx)) r.findings.add("signature-mismatch"); } catch (Throwable ignored) {}
        r.buildSummary();
        // Assigned only after buildSummary, so readers of the volatile field see a complete
        // result. Concurrent scans each overwrite it, and the last writer wins.
        lastResult = r;
        // 仅记账，不拦截
        try {
            Log.i(TAG, "04 §1.3 反调试五条：" + r.summary + "（降级不封禁：只记账，不拦功能）");
        } catch (Throwable ignored) {}
        return r;
    }

    /** 后台异步入口：在守护线程中执行一次扫描。 */
    public static void scanInBackground(final Context ctx) {
        try {
            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    try { runScan(ctx); } catch (Throwable ignored) {}
                }
            }, "yhzj-ralvitro");
            // As a daemon, this thread does not keep the process alive while the scan is still
            // running.
            t.setDaemon(true);
            t.start();
        } catch (Throwable ignored) {}
    }

    // ========== 五条检测细节 ==========

    /** 1. 常见 Frida server 端口：27042/27043 等；用 connect 试一下。 */
    private static final int[] DEBUG_PORTS = {27042, 27043, 27047, 27048, 27049};

    private static boolean detectFridaPorts() {
        for (int port : DEBUG_PORTS) {
            // A new socket is made for each port because a closed socket cannot connect again.
            Socket s = new Socket();
            boolean ok = false;
            try {
                // The timeout is 120 ms per port, so five unanswered ports can take about 600 ms
                // in total, while refused connections fail much sooner.
                s.connect(new InetSocketAddress("127.0.0.1", port), 120);
                ok = true;
            } catch (Throwable ignored) {
                // 大概率拒绝连接 → 没开端口，正常情况
            } finally {
                try { s.close(); } catch (Throwable ignored) {}
            }
            if (ok) return true;
        }
        return false;
    }

    /** 2. /proc/self/status 的 TracerPid: 字段；非 0 表示被 ptrace 附加。 */
    private static int readTracerPid() {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/self/status"));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    // 10 is the length of "TracerPid:". A value that is not a number throws, is
                    // caught, and the method returns 0.
                    String v = line.substring(10).trim();
                    return Integer.parseInt(v);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (br != null) try { br.close(); } catch (Throwable ignored) {}
        }
        return 0;
    }

    /** 3. /proc/self/maps 找 hook 框架关键字。 */
    private static final String[] HOOK_KEYWORDS = {
            "frida", "xposed", "substrate", "magisk", "gdbserver", "re.frida.server"
    };

    private static List<String> detectMapHooks() {
        List<String> hits = new ArrayList<>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            int seen = 0;
            // seen++ caps the scan at 20000 lines. The check runs after readLine, so one extra
            // line is read but not scanned.
            while ((line = br.readLine()) != null && seen++ < 20000) {
                // Lowercasing with the root locale makes the match case-insensitive whatever the
                // device locale is.
                String lower = line.toLowerCase(Locale.ROOT);
                for (String kw : HOOK_KEYWORDS) {
                    // The contains check keeps each keyword at most once, in the order of its
                    // first appearance.
                    if (lower.contains(kw) && !hits.contains(kw)) {
                        hits.add(kw);
                    }
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (br != null) try { br.close(); } catch (Throwable ignored) {}
        }
        return hits;
    }

    /** 4. 模拟器 + 调试：Debug.isDebuggerConnected()，Build 指纹带模拟器关键字，或存在模拟器设备文件。 */
    private static final String[] EMULATOR_FINGERPRINTS = {
            "generic", "unknown", "sdk", "emulator", "vbox", "goldfish", "ranchu", "qemu"
    };
    private static final String[] EMULATOR_DEVICE_PATH = {
            "/dev/socket/qemud", "/dev/qemu_pipe", "/sys/qemu_trace"
    };

    private static boolean isEmulatorLike() {
        // A connected debugger counts as a hit on its own, before any emulator test.
        if (Debug.isDebuggerConnected()) return true;
        StringBuilder sb = new StringBuilder();
        sb.append(Build.FINGERPRINT).append(' ').append(Build.MODEL).append(' ')
                .append(Build.MANUFACTURER).append(' ').append(Build.PRODUCT).append(' ')
                .append(Build.HARDWARE).append(' ').append(Build.BOARD);
        // Build fields are joined by spaces, so any substring match counts. For example, a model
        // name that merely contains "sdk" hits.
        String all = sb.toString().toLowerCase(Locale.ROOT);
        for (String fp : EMULATOR_FINGERPRINTS) {
            if (all.contains(fp)) return true;
        }
        for (String p : EMULATOR_DEVICE_PATH) {
            try {
                // Any one existing path is enough, and an exception on one path just moves on to
                // the next.
                if (new File(p).exists()) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /** 5. APK 签名 SHA-256 与硬编码的期望值比对。 */
    private static final String EXPECTED_SIGNING_SHA256 = "5884485f83d60b873df484b9ee5b48a1afc469053d4976e4d5aaf427f5deffa8";

    private static boolean isSignatureSuspicious(Context ctx) {
        // A null context or an unreadable signature returns false, so failures never produce a
        // signature finding.
        if (ctx == null) return false;
        String sig = getSigningSha256(ctx);
        return sig != null && !EXPECTED_SIGNING_SHA256.equalsIgnoreCase(sig);
    }

    /**
     * 取当前 APK 的签名 SHA-256（16 进制小写）。
     * 取不到返回 null。
     */
    public static String getSigningSha256(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // From API 28 the signingInfo API is used; older levels fall back to the signatures
            // array.
            if (Build.VERSION.SDK_INT >= 28) {
                android.content.pm.PackageInfo pi = pm.getPackageInfo(
                        ctx.getPackageName(),
                        android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi == null || pi.signingInfo == null) return null;
                // With multiple signers the current content signers are used; otherwise the
                // certificate history is used. Only entry 0 of either array is hashed.
                Signature[] sigs = pi.signingInfo.hasMultipleSigners()
                        ? pi.signingInfo.getApkContentsSigners()
                        : pi.signingInfo.getSigningCertificateHistory();
                if (sigs == null || sigs.length == 0) return null;
                return sha256Hex(sigs[0].toByteArray());
            } else {
                android.content.pm.PackageInfo pi = pm.getPackageInfo(
                        ctx.getPackageName(),
                        android.content.pm.PackageManager.GET_SIGNATURES);
                if (pi == null || pi.signatures == null || pi.signatures.length == 0) return null;
                return sha256Hex(pi.signatures[0].toByteArray());
            }
        } catch (Throwable t) {
            // Any failure, such as a missing package or a null context, yields null.
            return null;
        }
    }

    private static String sha256Hex(byte[] in) {
        try {
            byte[] dig = MessageDigest.getInstance("SHA-256").digest(in);
            // A SHA-256 digest is 32 bytes, which makes 64 hex characters.
            StringBuilder sb = new StringBuilder(64);
            for (byte b : dig) {
                // Masking with 0xF removes sign extension. For example, byte 0xA5 (-91) shifts to
                // -6, masks to 10 and gives 'a', then -91 & 0xF gives '5'.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Throwable ignored) {
            // Reached only if the digest cannot be computed, for instance on null input.
            return null;
        }
    }

}
