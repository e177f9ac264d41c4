/*
 * Shows the result of a reward: amount, source, an optional balance, an optional destination link,
 * and wallet and OK buttons. Callers set the title, destination, claimed state and listeners
 * before the first show, because onCreate reads them once to fill the views. In the claimed state
 * the amount line is hidden and a note is shown instead, with the balance when it is positive.
 * Each button dismisses the dialog first and then calls its listener if one is set.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.theme.ThemeApplier;

public class TaskGainDialog extends Dialog {

    public interface Listener {
        void onWallet();
    }

    public interface DestListener {
        void onDest();
    }

    /**
     * Fixed at construction. A null source is stored as an empty string, so the source line always
     * formats.
     */
    private final int amount;
    private final String source;
    private final int balance;
    private String title;
    private String destHint;
    private String destText;
    private Listener walletListener;
    private DestListener destListener;
    /**
     * Set by markClaimed or markDuplicated. It swaps the amount line for the note line when
     * onCreate runs.
     */
    private boolean claimed;

    public TaskGainDialog(Context context, int amount, String source, int balance) {
        super(context, R.style.choose_dialog_style);
        this.amount = amount;
        this.source = source == null ? "" : source;
        this.balance = balance;
    }

    /**
     * Both strings are trimmed. An empty hint hides the destination row, and an empty text hides
     * the link; each is decided on its own.
     */
    public void setDestination(String hint, String text, DestListener destListener) {
        this.destHint = hint == null ? "" : hint.trim();
        this.destText = text == null ? "" : text.trim();
        this.destListener = destListener;
    }

    public void markClaimed() {
        this.claimed = true;
    }

    /**
     * A duplicated result is shown exactly like an already claimed one.
     */
    public void markDuplicated() {
        markClaimed();
    }

    public void setWalletListener(Listener l) {
        this.walletListener = l;
    }

    public TaskGainDialog setGainTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_perm930_task_gain);

        ThemeApplier.applyToWindow(getWindow());
        Window win = getWindow();
        if (win != null) {
            win.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.gravity = Gravity.CENTER;
            // The width is 78% of the screen width. Example: 1080 px gives 842.4, truncated to
            // 842.
            lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.78f);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            win.setAttributes(lp);
        }

        setCanceledOnTouchOutside(true);

        // A null or blank title keeps the title from the layout.
        if (title != null && !title.trim().isEmpty()) {
            TextView titleView = findViewById(R.id.tv_gain_title);
            if (titleView != null) {
                titleView.setText(title.trim());
            }
        }

        TextView amountView = findViewById(R.id.tv_gain_amount);
        if (amountView != null) {
            if (claimed) {
                amountView.setVisibility(View.GONE);
            } else {
                amountView.setText(getContext().getString(R.string.copy_perm930_gain_amount_fmt, amount));
            }
        }

        TextView sourceView = findViewById(R.id.tv_gain_source);
        if (sourceView != null) {
            sourceView.setText(getContext().getString(R.string.copy_perm930_gain_source_fmt, source));
        }

        TextView idemView = findViewById(R.id.tv_gain_idem);
        if (idemView != null) {
            if (claimed) {
                idemView.setVisibility(View.VISIBLE);
                // Example: when claimed with balance 20, the note uses the format with 20. With
                // balance 0 it uses the no-balance message.
                if (balance > 0) {
                    idemView.setText(getContext().getString(R.string.copy_perm930_gain_idem_fmt, balance));
                } else {
                    idemView.setText(getContext().getString(R.string.copy_perm930_gain_idem_no_balance));
                }
            } else {
                idemView.setVisibility(View.GONE);
            }
        }

        TextView balanceView = findViewById(R.id.tv_gain_balance);
        if (balanceView != null) {
            // Depends only on balance, not on claimed. So a claimed result with balance 20 shows
            // the number both here and in the note above.
            if (balance > 0) {
                balanceView.setVisibility(View.VISIBLE);
                balanceView.setText(getContext().getString(R.string.copy_perm930_gain_balance_fmt, balance));
            } else {
                balanceView.setVisibility(View.GONE);
            }
        }

        View destRow = findViewById(R.id.ll_gain_dest);
        TextView destHintView = findViewById(R.id.tv_gain_dest_hint);
        // Only the hint decides whether the destination row shows. The row is changed only when
        // both the row and the hint view exist in the layout.
        boolean showDest = destHint != null && !destHint.isEmpty();
        if (destRow != null && destHintView != null) {
            if (showDest) {
                destRow.setVisibility(View.VISIBLE);
                destHintView.setText(destHint);
            } else {
                destRow.setVisibility(View.GONE);
            }
        }

        View destView = findViewById(R.id.tv_gain_dest);
        if (destView != null) {
            // An empty link text hides the link even when the destination row is visible.
            if (destText == null || destText.isEmpty()) {
                destView.setVisibility(View.GONE);
            } else {
                destView.setVisibility(View.VISIBLE);
                ((android.widget.TextView) destView).setText(destText);
                destView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (destListener != null) {
                            destListener.onDest();
                        }
                    }
                });
            }
        }

        View walletBtn = findViewById(R.id.tv_gain_wallet);
        if (walletBtn != null) {
            walletBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (walletListener != null) {
                        walletListener.onWallet();
                    }
                }
            });
        }

        View okBtn = findViewById(R.id.tv_gain_ok);
        if (okBtn != null) {
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
