/*
 * Shows a slider check that passes only when one drag starts near the left end, goes through
 * several user-driven progress updates, lasts a minimum time and is released near the right end.
 * The three seek bar callbacks share the touch state in the fields below. onStartTrackingTouch
 * resets that state, onProgressChanged counts steps, and onStopTrackingTouch judges the whole
 * drag. A pass sets a static flag, notifies the listener and closes the dialog shortly after. A
 * failed drag resets the slider and shows a toast.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppUtils;

public class SliderVerifyDialog extends Dialog {

    private OnPassListener passListener;
    /**
     * Set once by a successful drag. After that, progress and release callbacks return at once, so
     * nothing can be judged again.
     */
    private boolean finished = false;
    private boolean startedNearZero = false;
    private int progressChanges = 0;
    private long touchStartTime = 0;
    /**
     * Static, so the result outlives this dialog and any caller can read it through isPassed.
     * Volatile, so reads on other threads see the write. Nothing here resets it to false.
     */
    private static volatile boolean passed = false;

    public static boolean isPassed() {
        return passed;
    }

    public interface OnPassListener {
        void onPass();
    }

    public SliderVerifyDialog(Context context) {
        super(context, R.style.choose_dialog_style);
        setContentView(R.layout.dialog_slider_verify);

        final TextView stateText = findViewById(R.id.tv_sv_state);
        findViewById(R.id.tv_sv_close).setOnClickListener(this::onCloseClick);

        SeekBar sb = findViewById(R.id.sb_sv);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (finished) {
                    return;
                }
                if (fromUser) {
                    progressChanges++;
                    // Uses the same 95 threshold as the pass check, so the label shows done as
                    // soon as the thumb enters the end zone. The drag itself is still judged only
                    // on release.
                    stateText.setText(progress >= 95 ? R.string.copy_sv_state_done : R.string.copy_sv_state_idle);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Example: touching down at progress 8 sets this to true. Touching down at 40 sets
                // it to false, so that drag fails whatever follows.
                startedNearZero = seekBar.getProgress() <= 10;
                progressChanges = 0;
                touchStartTime = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (finished) {
                    return;
                }
                long dur = System.currentTimeMillis() - touchStartTime;
                // Worked example: a drag that starts at 0, fires 12 user changes, lasts 600 ms and
                // is released at 100 passes. The same drag done in 200 ms fails on the duration
                // rule.
                boolean pass = startedNearZero && progressChanges >= 5 && dur >= 250 && seekBar.getProgress() >= 95;
                if (pass) {
                    finished = true;
                    passed = true;
                    stateText.setText(R.string.copy_sv_state_done);
                    if (passListener != null) {
                        passListener.onPass();
                    }
                    // The 350 ms delay keeps the done label on screen before the dialog closes.
                    seekBar.postDelayed(() -> dismiss(), 350);
                } else {
                    // This reset fires onProgressChanged with fromUser false, so it is not counted
                    // as a step.
                    seekBar.setProgress(0);
                    startedNearZero = false;
                    progressChanges = 0;
                    stateText.setText(R.string.copy_sv_state_idle);
                    AppUtils.postToast(getContext().getString(R.string.copy_sv_fail));
                }
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    public SliderVerifyDialog setOnPassListener(OnPassListener l) {
        this.passListener = l;
        return this;
    }
}
