/*
 * Loads a two-level subject list from the network and shows it as tappable rows built in code,
 * then hands one chosen second-level entry to a listener. onCreate sizes the window, finds the row
 * container, scroll view and hint, and only then starts loadSubjects. A successful response fills
 * subjects, and refreshRows rebuilds every row from subjects plus expandedIndex. Tapping a parent
 * either picks its only child at once, toggles its children open or closed, or collapses
 * everything when it has no children. Tapping a child builds a SubjectChoice.Item, dismisses the
 * dialog and reports the item.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.gate.SubjectChoice;
import cn.pribetra.app.entity.subject.SubjectChooseBean;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class SubjectPickerDialog extends Dialog {

    public interface OnPickedListener {
        void onPicked(SubjectChoice.Item item);
    }

    private final Context context;

    private ScrollView scrollView;
    private LinearLayout rowContainer;
    private TextView hintView;

    /**
     * Replaced wholesale on each successful load. Row listeners capture indices into this list, so
     * those indices follow its current order.
     */
    private final List<SubjectChooseBean> subjects = new ArrayList<>();
    /**
     * Index into subjects of the parent whose children are shown, or -1 for none. Holding one
     * index means at most one parent is expanded at a time.
     */
    private int expandedIndex = -1;

    private OnPickedListener pickedListener;

    public SubjectPickerDialog(Context context) {
        super(context, R.style.choose_dialog_style);
        this.context = context;
    }

    private int getColor3(int color) {
        return context.getResources().getColor(color);
    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel. Example: 1 dp at
     * density 1.5 gives 1.5 + 0.5 = 2.0, so 2 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Turns a dimension into sp because TextView.setTextSize(float) reads its argument as sp.
     * Dividing the pixel value by scaledDensity undoes the scaling that getDimension applied.
     * Example: 42 px at scaledDensity 3 gives 14 sp.
     */
    private float getTextSizeSp(int dimenResId) {
        float px = context.getResources().getDimension(dimenResId);
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public SubjectPickerDialog setOnPickedListener(OnPickedListener listener) {
        this.pickedListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_subject_pick);

        // A theming failure is logged and ignored, so the dialog still opens.
        try {
            ThemeApplier.applyToWindow(getWindow());
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }

        Window win = getWindow();
        if (win != null) {
            win.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.gravity = Gravity.CENTER;
            // The width is 86% of the screen width. Example: 1080 px gives 928.8, truncated to
            // 928.
            lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.86f);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            win.setAttributes(lp);
        }

        setCanceledOnTouchOutside(true);

        rowContainer = findViewById(R.id.ll_gate_subject_rows);
        scrollView = findViewById(R.id.sv_gate_subject);
        hintView = findViewById(R.id.tv_gate_subject_hint);

        View cancel = findViewById(R.id.tv_gate_subject_cancel);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // Runs last so that hintView is already found when showHint first runs.
        loadSubjects();
    }

    private void loadSubjects() {
        showHint(R.string.copy_gate_subject_loading, true);
        try {
            // The callbacks below touch views directly, and a response can arrive while the
            // loading hint is still showing.
            ApiClients.getIpService().coureList()
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<ArrayList<SubjectChooseBean>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(ArrayList<SubjectChooseBean> data) {
                            // Clearing first makes a repeated load replace the list instead of
                            // appending to it. A null response is treated the same as an empty
                            // list.
                            subjects.clear();
                            if (data != null) {
                                subjects.addAll(data);
                            }
                            if (subjects.isEmpty()) {
                                showHint(R.string.copy_gate_subject_empty, true);
                                return;
                            }
                            showHint(0, false);
                            refreshRows();
                        }

                        @Override
                        public void onNetError(int d, String msg) {
                            super.onNetError(d, msg);
                            showHint(R.string.copy_gate_subject_error, true);
                        }
                    });
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            showHint(R.string.copy_gate_subject_error, true);
        }
    }

    private void showHint(int resId, boolean show) {
        if (hintView == null) {
            return;
        }
        // A resId of 0 keeps the current text, so showHint(0, false) only hides the hint.
        if (resId != 0) {
            hintView.setText(resId);
        }
        hintView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void refreshRows() {
        if (rowContainer == null) {
            return;
        }
        // Rows are rebuilt from scratch, so the views always match the current subjects and
        // expandedIndex.
        rowContainer.removeAllViews();
        int rows = 0;
        for (int parentIndex = 0; parentIndex < subjects.size(); parentIndex++) {
            final SubjectChooseBean parent = subjects.get(parentIndex);
            if (parent == null) {
                continue;
            }

            // A copy of the loop index so the anonymous listener can capture it.
            int finalParentIndex = parentIndex;
            View parentRow = createRow(parent.getName(), true, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubjectClick(finalParentIndex, parent);
                }
            });
            rowContainer.addView(parentRow);
            rows++;

            List<SubjectChooseBean.LowerLevelsBean> lowers = parent.getLowerLevels();
            // A parent with a null child list still gets its own row; it just has no children to
            // expand.
            if (lowers == null) {
                lowers = new ArrayList<>();
            } else {
                lowers = new ArrayList<>(lowers);
            }

            // Children are inserted directly under their parent, and only for the expanded parent.
            if (expandedIndex == parentIndex) {
                for (final SubjectChooseBean.LowerLevelsBean lower : lowers) {
                    if (lower == null) {
                        continue;
                    }
                    View childRow = createRow(lower.getName(), false, false, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectItem(lower);
                        }
                    });
                    rowContainer.addView(childRow);
                    rows++;
                }
            }
        }

        if (scrollView != null) {
            ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
            // More than 6 rows caps the scroll view at 300 dp so the list scrolls. Example: 4
            // parents plus 3 expanded children make 7 rows and get the 300 dp cap, while 4 parents
            // alone wrap their content.
            lp.height = rows > 6 ? dpToPx(300) : ViewGroup.LayoutParams.WRAP_CONTENT;
            scrollView.setLayoutParams(lp);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    private void onSubjectClick(int parentIndex, SubjectChooseBean bean) {
        List<SubjectChooseBean.LowerLevelsBean> lowers = bean.getLowerLevels();
        // With no children there is nothing to pick or expand, so any open parent is collapsed.
        if (lowers == null || lowers.isEmpty()) {
            expandedIndex = -1;
            refreshRows();
            return;
        }
        // A single child is picked at once, without expanding.
        if (lowers.size() == 1) {
            selectItem(lowers.get(0));
            return;
        }
        // Tapping the expanded parent again collapses it. Tapping a different parent moves the
        // expansion there.
        expandedIndex = (expandedIndex == parentIndex) ? -1 : parentIndex;
        refreshRows();
    }

    private void selectItem(SubjectChooseBean.LowerLevelsBean lower) {
        if (lower == null) {
            return;
        }
        // The item is built before dismiss, and the listener is called after dismiss, so it runs
        // while the dialog is already closing.
        SubjectChoice.Item item = new SubjectChoice.Item(lower.getId(), lower.getCode(), lower.getName());
        dismiss();
        if (pickedListener != null) {
            pickedListener.onPicked(item);
        }
    }

    /**
     * Builds a vertical row made of a 44 dp label and a 1 dp divider. Child rows get a 16 dp left
     * indent and the sub text color; parent rows use the main text color.
     */
    private View createRow(String text, boolean parent, boolean checked, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);

        TextView label = new TextView(context);
        label.setText(text == null ? "" : text);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(44)));
        int leftPad = parent ? 0 : 16;
        label.setPadding(dpToPx(leftPad), 0, 0, 0);
        label.setTextSize(getTextSizeSp(R.dimen.ts_body));
        label.setTextColor(getColor3(checked
                ? R.color.color_brand
                : (parent ? R.color.color_text_main : R.color.color_text_sub)));
        // The listener is set on both the label and the row, so taps on the label and taps on the
        // divider strip both count.
        if (listener != null) {
            label.setOnClickListener(listener);
            row.setOnClickListener(listener);
        }
        row.addView(label);

        View div = new View(context);
        div.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(1)));
        div.setBackgroundColor(getColor3(R.color.color_hairline));
        row.addView(div);
        return row;
    }
}
