/*
 * Shows a centred dialog with one row per engine voice. Tapping a row at once switches the engine
 * to that voice, saves it under the tts_sid preference and plays a spoken preview. Row position
 * maps to a voice code through VoiceOptions.getPitchCode, and the adapter compares that code with
 * selectedVoiceId to highlight the chosen row. A one-element array tracks the previewing row, so
 * the list can show a spinner there and the preview callback can tell whether it is still current.
 * Each dismissal runs onDialogDismissed, which stops speech and runs the caller's callback.
 */
package app.explain;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.explain.tts.TtsEngine;

import java.util.ArrayList;
import java.util.List;

import app.listen.VoiceOptions;

/**
 * Voice picker dialog: lists the TTS voices in a ListView, previews a voice
 * when its row is tapped and saves it as the selected voice.
 */
public class VoicePickerDialog {

    private final Activity activity;
    private final TtsEngine ttsPlayer;
    /**
     * Read once from the engine at construction; a null engine gives 0, and show() then does
     * nothing.
     */
    private final int voiceCount;
    /**
     * Holds a voice code from VoiceOptions.getPitchCode, not a row position; it is updated on each
     * tap.
     */
    private int selectedVoiceId;

    private Dialog dialog;
    private final Runnable onDismiss;

    public VoicePickerDialog(Activity activity, TtsEngine ttsPlayer,
            int selectedVoiceId, Runnable onDismiss) {
        this.activity = activity;
        this.ttsPlayer = ttsPlayer;
        this.voiceCount = ttsPlayer == null ? 0 : ttsPlayer.getVoiceCount();
        this.selectedVoiceId = selectedVoiceId;
        this.onDismiss = onDismiss;
    }

    /**
     * Turns a voice code into a 1-based display number by adding one to its index in VoiceOptions.
     */
    public static int displayNumber(int voiceId) {
        return VoiceOptions.indexOfPitch(voiceId) + 1;
    }

    public void show() {
        if (activity == null || activity.isFinishing() || ttsPlayer == null
                || voiceCount <= 0) {
            return;
        }

        View contentView = View.inflate(activity,
                R.layout.dialog_voice_picker, null);
        dialog = new Dialog(activity, R.style.choose_dialog_style);
        dialog.setContentView(contentView);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            // The dialog takes 92% of the screen width and 85% of its height; on a screen 1080
            // pixels wide the width becomes 993 after truncation.
            lp.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f);
            lp.height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.85f);
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }
        dialog.setCanceledOnTouchOutside(true);
        // The listener runs on every dismissal, including outside touches, so the preview is
        // stopped however the dialog closes.
        dialog.setOnDismissListener(this::onDialogDismissed);

        TextView voiceHint = contentView.findViewById(R.id.tv_voice_hint);
        // Saved so the hint can be restored when a preview finishes.
        CharSequence voiceHintDef = voiceHint.getText();

        // The list holds positions 0 to voiceCount-1; getView maps each to its voice code.
        List<Integer> voiceIds = new ArrayList<>();
        for (int i = 0; i < voiceCount; i++) {
            voiceIds.add(i);
        }

        // Position of the row being previewed, or -1.
        final int[] playId = {-1};
        ListView listView = contentView.findViewById(R.id.gv_voice_picker);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return voiceIds.size();
            }

            @Override
            public Object getItem(int position) {
                return voiceIds.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView,
                    ViewGroup parent) {
                // Rows are recycled, so every view property below is set on each call rather than
                // only at inflation.
                if (convertView == null) {
                    convertView = View.inflate(activity,
                            R.layout.item_voice_picker_row_v2, null);
                }
                int rowSid = VoiceOptions.getPitchCode(position);
                boolean selected = rowSid == selectedVoiceId;
                boolean auditioning = position == playId[0];

                TextView name = convertView.findViewById(R.id.vpi_name);
                TextView tag = convertView.findViewById(R.id.vpi_style);
                View bar = convertView.findViewById(R.id.vpi_bar);
                ImageView play = convertView.findViewById(R.id.vpi_play);
                ProgressBar spin = convertView.findViewById(R.id.vpi_spin);

                // Voice label, 1-based number and sid on the name line; the voice tag on the second line.
                name.setText(activity.getString(R.string.copy_explain_voice)
                        + (position + 1) + " · sid" + rowSid);
                tag.setText(VoiceOptions.getVoiceLabel(position));
                name.setTextColor(activity.getResources()
                        .getColor(selected ? R.color.color_brand_deep : R.color.color_text_main));
                tag.setTextColor(activity.getResources()
                        .getColor(selected ? R.color.color_text_sub : R.color.color_text_aux));
                convertView.setBackgroundResource(
                        selected ? R.drawable.bg_row_sel_pink_v2 : 0);
                bar.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                play.setVisibility(auditioning ? View.INVISIBLE : View.VISIBLE);
                spin.setVisibility(auditioning ? View.VISIBLE : View.GONE);
                return convertView;
            }
        };
        listView.setAdapter(adapter);

        TextView use = contentView.findViewById(R.id.tv_voice_picker_use);
        TextView cancel = contentView.findViewById(R.id.tv_voice_picker_cancel);

        // The voice is applied and saved on tap, before any button is pressed, so Use and Cancel
        // both keep it.
        listView.setOnItemClickListener((parent, view, pos, id) -> {
            int sid = VoiceOptions.getPitchCode(pos);
            selectedVoiceId = sid;
            ttsPlayer.setVoice(sid);
            try {
                AppPreferences.getInstance().putInt("tts_sid", sid);
            } catch (Exception e) {
                LogUtils.logIgnored(e);
            }
            String voiceName = "音色" + (pos + 1);
            // The hint shows the previewed voice until its preview ends,
            // unless another row was tapped meanwhile.
            String sidText = voiceName + " · sid" + sid;
            SpannableString trying = new SpannableString(
                    "试听中：" + sidText + "（点击其他音色继续试听）");
            // The colour and bold spans cover only sidText, starting after the four-character
            // prefix; for a 10-character sidText they cover 4 to 14.
            trying.setSpan(new ForegroundColorSpan(
                            activity.getResources().getColor(R.color.color_brand_deep)),
                    4, 4 + sidText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            trying.setSpan(new StyleSpan(Typeface.BOLD),
                    4, 4 + sidText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Marking the row before notifying makes getView swap its play icon for the spinner.
            playId[0] = pos;
            adapter.notifyDataSetChanged();
            voiceHint.setText(trying);
            ttsPlayer.speakPreview(sid,
                    "你好，我是" + voiceName + "。这是一段试听语音，你听一下这个音色怎么样。",
                    () -> {
                        // A later tap overwrites playId, so when an older preview finishes it
                        // leaves the newer row's spinner and hint alone.
                        if (playId[0] == pos) {
                            playId[0] = -1;
                            adapter.notifyDataSetChanged();
                            voiceHint.setText(voiceHintDef);
                        }
                    });
        });

        // Both buttons stop speech first. dismiss then triggers onDialogDismissed, which stops
        // again and runs onDismiss.
        Runnable stopAndDismiss = () -> {
            ttsPlayer.stop();
            dialog.dismiss();
        };
        use.setOnClickListener(v -> stopAndDismiss.run());
        cancel.setOnClickListener(v -> stopAndDismiss.run());

        dialog.show();
        ThemeApplier.applyToWindow(dialog.getWindow());
    }

    /**
     * Also reached when the dialog is dismissed by an outside touch, which does not go through
     * stopAndDismiss.
     */
    private void onDialogDismissed(DialogInterface dialogInterface) {
        ttsPlayer.stop();
        if (onDismiss != null) {
            onDismiss.run();
        }
    }
}
