/*
 * Builds the listen-mode settings sheet and the single-choice pickers it opens. Each choice is
 * written straight into ListenSettings, TtsModeResolver or TtsEngine, with no save step.
 * showListenSettings assembles a QuestionMoreSheet whose rows launch per-setting AlertDialogs, and
 * it adds the offline voice-pack group only when the resolver selects the local engine. Most
 * pickers store the value, dismiss, then call notifyChanged, which fires the caller's OnChanged
 * and shows a "saved" toast. Choosing an engine shows the sheet again so its summaries match the
 * new mode, while the pack dialog polls download state each second on the main looper.
 */
package cn.pribetra.app.view.explain.tts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.dialog.QuestionMoreSheet;

import app.listen.ListenVoicePack;
import app.listen.ListenSettings;
import app.listen.TtsModeResolver;
import app.listen.VoiceOptions;

/**
 * 听题参数设置：控制车速 / 思考时间 / 朗读答案等。
 *
 * <p>所有项都即点即生效，无需保存按钮。
 */
public final class ListenSettingsDialog {

    /** 车速档位及其标签 */
    private static final float[] SPEEDS = ListenSettings.SPEED_OPTIONS;
    /**
     * Labels are read from indexes 0 through 4 of SPEEDS, so SPEED_OPTIONS must hold at least five
     * entries or class initialisation throws ArrayIndexOutOfBoundsException. showSpeedPicker uses
     * the chosen label position to index SPEEDS, so label i always stands for SPEEDS[i].
     */
    private static final String[] SPEED_LABELS = new String[]{
            ListenSettings.formatSpeed(SPEEDS[0]),
            ListenSettings.formatSpeed(SPEEDS[1]),
            ListenSettings.formatSpeed(SPEEDS[2]),
            ListenSettings.formatSpeed(SPEEDS[3]),
            ListenSettings.formatSpeed(SPEEDS[4]),
    };

    /** 设置有变更时回调 */
    public interface OnChanged {
        /**
         * Called after a setting has been written; every call site in this class null-checks the
         * listener before calling it.
         */
        void onListenSettingsChanged();
    }

    /**
     * Runs as the warm-up completion callback from switchEngine and returns early if the activity
     * is finishing. On success it shows a done toast and notifies the listener. On failure it
     * toasts lastErrorText, or a generic reason when that is null or empty, and does not notify.
     */
    private static void showZipResult(Activity act, TtsEngine local, OnChanged onChanged) {
        if (act.isFinishing()) return;
        if (local.isZipVoiceReady()) {
            Toast.makeText(act, R.string.copy_listen_engine_zip_done, Toast.LENGTH_LONG).show();
            if (onChanged != null) onChanged.onListenSettingsChanged();
        } else {
            String reason = local.lastErrorText();
            if (reason == null || reason.isEmpty()) {
                reason = act.getString(R.string.copy_listen_engine_zip_failed_unknown);
            }
            Toast.makeText(act,
                    act.getString(R.string.copy_listen_engine_zip_failed, reason),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same picker as the settings row, but with toast=true: it shows a toast naming the chosen
     * speed instead of the generic saved toast.
     */
    public static void showRemoteSpeedDialog(Activity act, OnChanged onChanged) {
        showSpeedPicker(act, onChanged, true);
    }

    /**
     * Any Throwable while building or showing the sheet is logged and swallowed, so a failure just
     * means no sheet appears. Nav-row summaries are snapshots taken now, while switch rows read
     * their state through the ListenSettings getters passed as method references.
     */
    public static void showListenSettings(Activity act, OnChanged onChanged) {
        try {
            boolean useLocal = TtsModeResolver.resolveUseLocal(act);
            // A resolver mode of exactly "auto" is shown as chosen remotely; any other stored mode
            // is shown as the user's own choice.
            String modeSrc = "auto".equals(TtsModeResolver.getMode(act))
                    ? act.getString(R.string.copy_listen_engine_from_remote)
                    : act.getString(R.string.copy_listen_engine_from_user);
            QuestionMoreSheet.QuestionMoreBuilder b = QuestionMoreSheet.builder(act)
                    .setTitle(act.getString(R.string.copy_listen_settings_title))
                    // ── 播放 ─────────────────────────────────────
                    .addGroup(act.getString(R.string.copy_ls_group_play))
                    .addNavRow("ls_engine", act.getString(R.string.copy_listen_engine_label),
                            engineSummary(act, useLocal, modeSrc),
                            () -> openEngineDialog(act, onChanged))
                    .addNavRow("ls_speed", act.getString(R.string.copy_listen_speed),
                            currentSpeedLabel(), () -> openSpeedDialog(act, onChanged))
                    .end()
                    // ── 节奏 ──────────────────────────────────────
                    .addGroup(act.getString(R.string.copy_ls_group_pace))
                    .addNavRow("ls_think", act.getString(R.string.copy_listen_think),
                            ListenSettings.getThinkSeconds() + act.getString(R.string.copy_listen_think_unit),
                            () -> openThinkDialog(act, onChanged))
                    .addSwitchRow("ls_answer", act.getString(R.string.copy_listen_read_answer_label),
                            act.getString(R.string.copy_qm_value_on),
                            act.getString(R.string.copy_qm_value_off),
                            ListenSettings::isReadAnswer,
                            on -> onAnswerToggled(onChanged, on))
                    .addSwitchRow("ls_autoplay", act.getString(R.string.copy_listen_autoplay_label),
                            act.getString(R.string.copy_qm_value_on),
                            act.getString(R.string.copy_qm_value_off),
                            ListenSettings::isAutoplay,
                            on -> onAutoplayToggled(onChanged, on))
                    .addSwitchRow("ls_sfx", act.getString(R.string.copy_listen_sfx_label),
                            act.getString(R.string.copy_qm_value_on),
                            act.getString(R.string.copy_qm_value_off),
                            ListenSettings::isSfxEnabled,
                            on -> onSfxToggled(onChanged, on))
                    .end();
            // ── 离线声音包：仅本地模式显示 ────────────────
            QuestionMoreSheet sheet = (useLocal
                    ? b.addGroup(act.getString(R.string.copy_ls_group_local))
                        .addNavRow("ls_pack", act.getString(R.string.copy_listen_pack_label),
                                packStatusText(act),
                                () -> onPackClick(act, onChanged))
                        .addNavRow("ls_role_stem", act.getString(R.string.copy_listen_role_stem),
                                roleLabel(0), () -> openRoleStemDialog(act, onChanged))
                        .addNavRow("ls_role_option", act.getString(R.string.copy_listen_role_option),
                                roleLabel(1), () -> openRoleOptionDialog(act, onChanged))
                        .addNavRow("ls_role_answer", act.getString(R.string.copy_listen_role_answer),
                                roleLabel(2), () -> openRoleAnswerDialog(act, onChanged))
                        .addNavRow("ls_chatty", act.getString(R.string.copy_listen_chatty_label),
                                ListenSettings.getSpeedLabel(ListenSettings.getChattyLevel()),
                                () -> openChattyDialog(act, onChanged))
                        .end()
                    : b).build();
            // 诊断入口放在弹窗底部：短按复制，长按标题也可复制。
            addDiagEntry(act, sheet);
            sheet.show();
        } catch (Throwable ignored) {
            // Swallowing here keeps a settings-screen failure from crashing the calling activity.
            LogUtils.logIgnored(ignored);
        }
    }

    /** 当前选中引擎的副标题：本地显示模式来源，系统额外标注是否可用。 */
    private static String engineSummary(Activity act, boolean useLocal, String modeSrc) {
        // The local engine gets no availability suffix; only the system engine is checked.
        if (useLocal) {
            return act.getString(R.string.copy_ls_engine_local) + " · " + modeSrc;
        }
        String s = act.getString(R.string.copy_ls_engine_system) + " · " + modeSrc;
        try {
            // If the availability check throws, the summary is returned without the unavailable
            // suffix.
            if (!SystemTtsEngine.getInstance(act).isAvailable()) {
                s += " · " + act.getString(R.string.copy_ls_engine_unavailable);
            }
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
        return s;
    }

    /** 离线声音包当前状态文案：已就绪 / 下载中 / 未下载及大小。 */
    private static String packStatusText(Activity act) {
        try {
            // Ready is checked before downloading, so a finished pack never reads as in progress.
            if (ListenVoicePack.isPackReady(act)) {
                return act.getString(R.string.copy_ls_pack_ready);
            }
            if (ListenVoicePack.isDownloading()) {
                // Progress can be negative (showPackDialog treats pct < 0 as unknown), so it is
                // clamped to 0; for example, -1 is shown as 0%.
                int pct = ListenVoicePack.getDownloadProgress();
                return act.getString(R.string.copy_ls_pack_downloading,
                        Math.max(0, pct));
            }
            return act.getString(R.string.copy_ls_pack_absent,
                    ListenVoicePack.getPackSizeMb());
        } catch (Throwable ignored) {
            // Any failure yields an empty summary rather than breaking the sheet.
            return "";
        }
    }

    /**
     * which comes from showEngineDialog, where index 0 is system and 1 is local; any value of 0 or
     * below takes the system path. The system path stores "system" and turns off listen mode on
     * the instance peekInstance returns, if any. The local path stores "local" and switches to
     * VITS. Both paths then show the settings sheet again so its summaries reflect the change.
     */
    private static void onEngineSelected(Activity act, OnChanged onChanged, int which) {
        if (which <= 0) {
            TtsModeResolver.setMode(act, "system");
            try {
                TtsEngine engine = TtsEngine.peekInstance();
                if (engine != null) engine.setListenMode(false);
            } catch (Throwable ignored) { LogUtils.logIgnored(ignored); }
            Toast.makeText(act, R.string.copy_listen_engine_system_toast, Toast.LENGTH_LONG).show();
            notifyChanged(act, onChanged);
        } else {
            TtsModeResolver.setMode(act, "local");
            switchEngine(act, onChanged, false);
        }
        showListenSettings(act, onChanged);
    }

    private static void onDiagClick(Activity act, View v) { copyDiagnostics(act); }

    /**
     * Returning true consumes the long press so no click follows it.
     */
    private static boolean onDiagLongClick(Activity act, View v) {
        copyDiagnostics(act);
        return true;
    }

    /**
     * The diagnostics text is copied only when a ClipboardManager is returned; any exception is
     * logged and no toast is shown.
     */
    private static void copyDiagnostics(Activity act) {
        try {
            String text = ListenVoicePack.buildDiagnostics(act);
            ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("listen-diag", text));
            }
            Toast.makeText(act, R.string.copy_listen_diag_copied, Toast.LENGTH_LONG).show();
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
        }
    }

    /** 在弹窗 groups 末尾追加诊断入口，并给标题加长按复制。 */
    private static void addDiagEntry(Activity act, QuestionMoreSheet sheet) {
        // Both lookups go through the built sheet's views by id; if either view is missing, that
        // part is skipped. The entry is appended after the existing groups so it sits at the
        // bottom.
        try {
            LinearLayout groups = sheet.findViewById(R.id.qm_groups);
            if (groups != null) {
                TextView entry = new TextView(act);
                entry.setId(R.id.ls_diag_entry);
                entry.setText(R.string.copy_ls_diag_entry);
                // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX
                // to avoid scaling it twice.
                entry.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.getResources().getDimension(R.dimen.ts_aux));
                entry.setTextColor(act.getResources().getColor(R.color.color_text_muted));
                entry.setGravity(Gravity.CENTER);
                int pad = act.getResources().getDimensionPixelSize(R.dimen.gap_12);
                entry.setPadding(0, pad, 0, pad);
                entry.setOnClickListener(v -> onDiagClick(act, v));
                groups.addView(entry);
            }
            TextView titleV = sheet.findViewById(R.id.qm_title);
            if (titleV != null) {
                titleV.setOnLongClickListener(v -> onDiagLongClick(act, v));
            }
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
    }

    private static void openEngineDialog(Activity act, OnChanged onChanged) {
        showEngineDialog(act, onChanged);
    }

    private static void openSpeedDialog(Activity act, OnChanged onChanged) {
        showSpeedDialog(act, onChanged);
    }

    private static void openChattyDialog(Activity act, OnChanged onChanged) {
        showChattyDialog(act, onChanged);
    }

    private static void openThinkDialog(Activity act, OnChanged onChanged) {
        showThinkDialog(act, onChanged);
    }

    /**
     * Switch toggles write and notify without a toast, unlike the pickers that go through
     * notifyChanged.
     */
    private static void onAnswerToggled(OnChanged onChanged, boolean on) {
        ListenSettings.setReadAnswer(on);
        if (onChanged != null) onChanged.onListenSettingsChanged();
    }

    private static void onAutoplayToggled(OnChanged onChanged, boolean on) {
        ListenSettings.setAutoplay(on);
        if (onChanged != null) onChanged.onListenSettingsChanged();
    }

    private static void onSfxToggled(OnChanged onChanged, boolean on) {
        ListenSettings.setSfxEnabled(on);
        if (onChanged != null) onChanged.onListenSettingsChanged();
    }

    private static void onPackClick(Activity act, OnChanged onChanged) {
        ensurePack(act, onChanged);
    }

    /**
     * Role indexes 0 (stem), 1 (option) and 2 (answer) match the roleLabel calls used for the
     * sheet's summaries.
     */
    private static void openRoleStemDialog(Activity act, OnChanged onChanged) {
        showRoleDialog(act, onChanged, 0, R.string.copy_listen_role_stem);
    }

    private static void openRoleOptionDialog(Activity act, OnChanged onChanged) {
        showRoleDialog(act, onChanged, 1, R.string.copy_listen_role_option);
    }

    private static void openRoleAnswerDialog(Activity act, OnChanged onChanged) {
        showRoleDialog(act, onChanged, 2, R.string.copy_listen_role_answer);
    }

    // ── 车速 ────────────────────────────────────────────────

    /** 当前车速的可读标签；不在档位内时直接格式化。 */
    private static String currentSpeedLabel() {
        // Floats are compared with a 0.01 tolerance: a stored speed within 0.01 of an option uses
        // that option's label, and anything else is formatted from the raw value.
        float cur = ListenSettings.getTtsSpeed();
        for (int i = 0; i < SPEEDS.length; i++) {
            if (Math.abs(SPEEDS[i] - cur) < 0.01f) return SPEED_LABELS[i];
        }
        return ListenSettings.formatSpeed(cur);
    }

    private static void showSpeedDialog(Activity act, OnChanged onChanged) {
        showSpeedPicker(act, onChanged, false);
    }

    private static void showSpeedPicker(final Activity act, final OnChanged onChanged, final boolean toast) {
        float cur = ListenSettings.getTtsSpeed();
        // If no option matches, index 1 is pre-checked. The loop does not break, so if two options
        // fall within tolerance, the later one wins.
        int sel = 1;
        for (int i = 0; i < SPEEDS.length; i++) {
            if (Math.abs(SPEEDS[i] - cur) < 0.01f) { sel = i; }
        }
        new AlertDialog.Builder(act)
                .setTitle(R.string.copy_listen_speed)
                .setSingleChoiceItems(SPEED_LABELS, sel, (d, which) -> {
                    ListenSettings.setTtsSpeed(SPEEDS[which]);
                    d.dismiss();
                    // The remote-speed path toasts the chosen label and notifies directly; the
                    // settings path uses notifyChanged's generic saved toast instead.
                    if (toast) {
                        Toast.makeText(act, act.getString(R.string.copy_listen_speed_switched, SPEED_LABELS[which]), Toast.LENGTH_SHORT).show();
                        if (onChanged != null) onChanged.onListenSettingsChanged();
                    } else {
                        notifyChanged(act, onChanged);
                    }
                })
                .setNegativeButton(R.string.copy_java_do_exam_activity_044, null)
                .show();
    }

    // ── 思考时间 ────────────────────────────────────────────
    private static void showThinkDialog(Activity act, OnChanged onChanged) {
        int[] opts = ListenSettings.PAUSE_OPTIONS;
        String[] labels = new String[opts.length];
        // Index 1 is pre-checked when the stored think time is not one of PAUSE_OPTIONS; labels
        // are the seconds value followed by the unit string.
        int sel = 1;
        for (int i = 0; i < opts.length; i++) {
            labels[i] = opts[i] + act.getString(R.string.copy_listen_think_unit);
            if (opts[i] == ListenSettings.getThinkSeconds()) sel = i;
        }
        new AlertDialog.Builder(act)
                .setTitle(R.string.copy_listen_think)
                .setSingleChoiceItems(labels, sel, (d, which) -> {
                    ListenSettings.setThinkSeconds(opts[which]);
                    d.dismiss();
                    notifyChanged(act, onChanged);
                })
                .setNegativeButton(R.string.copy_java_do_exam_activity_044, null)
                .show();
    }

    // ── 闲聊程度 ────────────────────────────────────────────
    private static void showChattyDialog(final Activity act, final OnChanged onChanged) {
        // Three fixed chatty levels use the speed labels for 0 to 2, and the stored level is used
        // directly as the checked index, so it is expected to be in that range.
        String[] labels = new String[]{
                ListenSettings.getSpeedLabel(0),
                ListenSettings.getSpeedLabel(1),
                ListenSettings.getSpeedLabel(2),
        };
        new AlertDialog.Builder(act)
                .setTitle(R.string.copy_listen_chatty_label)
                .setSingleChoiceItems(labels, ListenSettings.getChattyLevel(), (d, which) -> {
                    d.dismiss();
                    ListenSettings.setChattyLevel(which);
                    notifyChanged(act, onChanged);
                })
                .setNegativeButton(R.string.copy_java_do_exam_activity_044, null)
                .show();
    }

    /**
     * Shared by the pickers: the listener is notified first, then a short saved toast is shown.
     */
    private static void notifyChanged(Activity act, OnChanged onChanged) {
        if (onChanged != null) onChanged.onListenSettingsChanged();
        Toast.makeText(act, R.string.copy_listen_settings_saved, Toast.LENGTH_SHORT).show();
    }

    // ══════════ 离线模式设置（引擎 / 下载 / 角色） ══════════

    /** 语音引擎单选：系统 TTS / 本地(VITS)。 */
    private static void showEngineDialog(final Activity act, final OnChanged onChanged) {
        String[] labels = new String[]{
                act.getString(R.string.copy_listen_engine_system),
                act.getString(R.string.copy_listen_engine_vits),
        };
        boolean useLocal = TtsModeResolver.resolveUseLocal(act);
        // Index 1 means local and 0 means system, the same mapping onEngineSelected uses when
        // reading which.
        int sel = useLocal ? 1 : 0;
        new AlertDialog.Builder(act)
                .setTitle(R.string.copy_listen_engine_label)
                .setSingleChoiceItems(labels, sel,
                        (d, which) -> onEnginePicked(act, onChanged, d, which))
                .setNegativeButton(R.string.copy_java_do_exam_activity_044, null)
                .show();
    }

    /**
     * The picker is dismissed before the selection is applied, because onEngineSelected ends by
     * showing the settings sheet again.
     */
    private static void onEnginePicked(final Activity act, final OnChanged onChanged, DialogInterface d, int which) {
        d.dismiss();
        onEngineSelected(act, onChanged, which);
    }

    /**
     * 切换本地引擎并提示结果。
     *
     * @param zipVoice  true=切到 ZipVoice，false=切到默认 VITS
     */
    private static void switchEngine(final Activity act, final OnChanged onChanged, boolean zipVoice) {
        // The engine name is written before reset so the reset instance loads the newly chosen
        // engine.
        TtsEngine.setEngine(zipVoice ? "zipvoice" : "vits");
        if (!zipVoice) {
            // 重置实例，让其按新引擎加载
            TtsEngine.getInstance(act).reset();
            Toast.makeText(act,
                    act.getString(R.string.copy_listen_engine_switch_toast,
                            act.getString(R.string.copy_listen_engine_vits)),
                    Toast.LENGTH_SHORT).show();
            notifyChanged(act, onChanged);
            return;
        }
        TtsEngine local;
        try {
            local = TtsEngine.getInstance(act);
            local.reset();
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
            // 即便实例获取失败，引擎设置也已写入，只通知变更
            if (onChanged != null) onChanged.onListenSettingsChanged();
            return;
        }
        // If ZipVoice is already usable after the reset, the switch completes at once with a short
        // toast.
        if (local.isZipVoiceReady()) {
            Toast.makeText(act,
                    act.getString(R.string.copy_listen_engine_switch_toast,
                            act.getString(R.string.copy_listen_engine_zip_short)),
                    Toast.LENGTH_SHORT).show();
            notifyChanged(act, onChanged);
            return;
        }
        // 尚未就绪：先提示，再异步预热，完成后提示结果。
        Toast.makeText(act,
                act.getString(R.string.copy_listen_engine_zip_fallback, TtsEngine.getZipVoiceBundleSizeMb()),
                Toast.LENGTH_LONG).show();
        // The listener fires now, before warm-up finishes, and fires again through showZipResult
        // only if warm-up succeeds.
        if (onChanged != null) onChanged.onListenSettingsChanged();

        local.warmUp(() -> showZipResult(act, local, onChanged));
    }

    /** 角色音色单选，选中后试听。 */
    private static void showRoleDialog(final Activity act, final OnChanged onChanged, final int role, int titleRes) {
        // selIdx stays 0 when the stored code matches no option. Label i pairs with
        // getPitchCode(i), so which maps back to a code the same way.
        int cur = ListenSettings.getSidValue(role);
        int total = VoiceOptions.getPitchCount();
        String[] labels = new String[total];
        int selIdx = 0;
        for (int i = 0; i < total; i++) {
            int code = VoiceOptions.getPitchCode(i);
            labels[i] = VoiceOptions.getVoiceLabel(i);
            if (code == cur) selIdx = i;
        }
        new AlertDialog.Builder(act)
                .setTitle(titleRes)
                .setSingleChoiceItems(labels, selIdx, (d, which) -> {
                    int code = VoiceOptions.getPitchCode(which);
                    // The code is saved before the preview, so the new voice is kept even if
                    // previewing throws, which previewVoice swallows.
                    ListenSettings.setSid(role, code);
                    // 试听所选音色
                    previewVoice(act, code);
                    d.dismiss();
                    notifyChanged(act, onChanged);
                })
                .setNegativeButton(R.string.copy_java_do_exam_activity_044, null)
                .show();
    }

    /**
     * The preview is skipped when the engine is not available, and any exception is logged so a
     * failed preview never affects the saved setting.
     */
    private static void previewVoice(Activity act, int sid) {
        try {
            TtsEngine local = TtsEngine.getInstance(act);
            if (!local.isAvailable()) return; // 未就绪时不试听
            local.speakPreview(sid, act.getString(R.string.copy_listen_preview_text), null);
        } catch (Throwable ignored) {
            // 试听失败不影响设置
            LogUtils.logIgnored(ignored);
        }
    }

    private static String roleLabel(int role) {
        int pitch = ListenSettings.getSidValue(role);
        int idx = VoiceOptions.indexOfPitch(pitch);
        // A stored pitch that is not among the options shows "-".
        return idx < 0 ? "-" : VoiceOptions.getVoiceLabel(idx);
    }

    // ══════════ 音频包下载 dialog：手动触发 + 实时进度 ══════════

    /** 音包已就绪时直接提示，否则打开下载弹窗。 */
    private static void ensurePack(final Activity act, final OnChanged onChanged) {
        // When the pack is already present, only a toast is shown and no dialog opens.
        if (ListenVoicePack.isPackReady(act)) {
            Toast.makeText(act, R.string.copy_listen_pack_ready_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        showPackDialog(act, onChanged);
    }

    /**
     * 本地音包下载弹窗：每秒刷新进度与状态，未在下载时显示重试按钮，
     * 音包就绪后自动关闭。
     */
    private static void showPackDialog(final Activity act, final OnChanged onChanged) {
        View view = LayoutInflater.from(act).inflate(R.layout.dialog_listen_pack, null);
        final TextView stateText = (TextView) view.findViewById(R.id.listen_pack_state);
        final TextView hintText = (TextView) view.findViewById(R.id.listen_pack_hint);
        final TextView retryBtn = (TextView) view.findViewById(R.id.listen_pack_retry);
        final ProgressBar bar = (ProgressBar) view.findViewById(R.id.listen_pack_bar);

        final AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle(R.string.copy_listen_pack_dialog_title)
                .setView(view)
                .setNegativeButton(R.string.copy_listen_pack_close, null)
                .create();

        // Posting to the main looper keeps every refresh, and the view updates it makes, on the UI
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                // Polling stops once the activity is finishing or the dialog is no longer showing,
                // so a refresh that runs after closing touches nothing.
                if (act.isFinishing() || !dlg.isShowing()) return;
                try {
                    int pct = ListenVoicePack.getDownloadProgress();
                    // A negative progress is treated as unknown and leaves the bar unchanged;
                    // values above 100 are capped at 100.
                    if (pct >= 0) {
                        bar.setProgress(Math.min(100, pct));
                    }
                    setTextIfChanged(stateText, ListenVoicePack.getStateSummary(act));
                    boolean needRetry = ListenVoicePack.needsRetryHint(act);
                    // While a download runs, the button is hidden. Otherwise it shows retry after
                    // a failure, or the mobile-data confirm text when idle. The failed hint takes
                    // priority over the running and idle hints.
                    boolean running = ListenVoicePack.isDownloading();
                    retryBtn.setVisibility(running ? View.GONE : View.VISIBLE);
                    setTextIfChanged(retryBtn,
                            act.getString(needRetry ? R.string.copy_listen_pack_retry : R.string.copy_listen_pack_mobile_yes));
                    setTextIfChanged(hintText,
                            act.getString(needRetry ? R.string.copy_listen_pack_hint_failed
                                    : (running ? R.string.copy_listen_pack_hint_running
                                    : R.string.copy_listen_pack_hint_idle)));
                    // Once the pack is ready, this notifies, toasts and dismisses; the dismiss
                    // listener then removes any pending refresh.
                    if (ListenVoicePack.isPackReady(act)) {
                        if (onChanged != null) onChanged.onListenSettingsChanged();
                        Toast.makeText(act, R.string.copy_listen_pack_ready_toast, Toast.LENGTH_SHORT).show();
                        dlg.dismiss();
                        return;
                    }
                    // Each run schedules the next one second later. If an exception is thrown
                    // first, the catch does not reschedule, so polling stops.
                    handler.postDelayed(this, 1000L);
                } catch (Throwable ex) {
                    LogUtils.logIgnored(ex);
                }
            }
        };
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retrying text and hidden button give immediate feedback before the request
                // is made; the posted refresh then replaces them with real state.
                setTextIfChanged(stateText, act.getString(R.string.copy_listen_pack_retrying));
                retryBtn.setVisibility(View.GONE);
                ListenVoicePack.confirmMobileAndRequest(act, null, null);
                handler.post(refresh);
            }
        });

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) {
                // Removing the callbacks stops the one-second polling loop when the dialog closes
                // by any route.
                handler.removeCallbacks(refresh);
            }
        });

        // The dialog must be showing before the first refresh, since refresh returns at once when
        // isShowing is false.
        dlg.show();

        // A download is requested only when none is running, so reopening the dialog does not
        // start a second download.
        if (!ListenVoicePack.isDownloading()) {
            // 未在下载时发起下载
            ListenVoicePack.requestPack(act, null, null);
        }
        handler.post(refresh);
    }

    /** 文本有变化时才更新 */
    private static void setTextIfChanged(TextView view, String text) {
        // A null view or text is ignored, and unchanged text is not set again, which avoids
        // redundant setText calls on every one-second tick.
        if (view == null || text == null) return;
        CharSequence cur = view.getText();
        if (text.contentEquals(cur)) return;
        view.setText(text);
    }
}
