/*
 * Binds the answer rows of one exam question, as choice options or, for question type "3", as
 * numbered fill-in inputs. Each bind picks a layout by type, attaches a text watcher, and styles
 * the row from the item's selected flag or, in review mode, from the answer record for this
 * question. Option taps update the items' flags and the shared label and id lists, and text input
 * updates the fill answers and the label list. After each change both lists are handed to the
 * registered listener. Review mode and the answer records take effect only on the next bind.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.LogUtils;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExamItemAdapter extends ComRecyclerAdapter<ExamJsonBean.LstQuestionAnswerBean> {

    /**
     * Compared with "1", "2" and "3": "1" is single choice, "2" is multiple choice, and "3" shows
     * numbered text inputs instead of options.
     */
    private String questionType;
    /**
     * Index into answerRecords for review mode; any value outside the list's range means no record
     * is used.
     */
    private int questionIndex;
    /**
     * For choice types this holds the labels of the selected options. For type "3" it holds one
     * entry per row, in row order.
     */
    private List<String> selectedLabels = new ArrayList<>();
    private List<String> selectedIds = new ArrayList<>();
    private boolean reviewMode = false; // 是否处于回顾/解析模式
    /**
     * One map per question, read through the keys "answer_label" and "correct_answer".
     */
    private ArrayList<HashMap<String, String>> answerRecords = new ArrayList<>();
    private AnswerClickListener answerClickListener;

    public ExamItemAdapter(Context context, @Nullable List<ExamJsonBean.LstQuestionAnswerBean> data,
            int adapterPosition, String questionType) {
        super(context, R.layout.adapter_answer, data);
        this.questionIndex = adapterPosition;
        this.questionType = questionType;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, ExamJsonBean.LstQuestionAnswerBean item) {

        RelativeLayout fillLayout;
        RelativeLayout rl_answer = holder.getView(R.id.rl_answer);
        rl_answer.setTag("optrow");
        fillLayout = holder.getView(R.id.rl_answer_fill);
        TextView answerTv = holder.getView(R.id.tv_answer);
        TextView labelTv = holder.getView(R.id.tv_answer_tag);
        TextView numTv = holder.getView(R.id.tv_answer_tag2);
        ImageView ed_delete = holder.getView(R.id.ed_answer_delete);
        EditText ed_answer = holder.getView(R.id.ed_answer_fill);
        RecyclerView img_rl = holder.getView(R.id.rlv_img);

        // Clearing the text also hides the delete icon at once, without waiting for the watcher.
        ed_delete.setOnClickListener(v -> clearInput(ed_answer, ed_delete, v));

        if (questionType.equals("3")) {
            answerTv.setVisibility(View.GONE);
            labelTv.setVisibility(View.GONE);
            img_rl.setVisibility(View.GONE);
            ed_answer.setVisibility(View.VISIBLE);
            numTv.setVisibility(View.VISIBLE);
            fillLayout.setVisibility(View.VISIBLE);
            // Row numbers start at 1, so the first row shows "1".
            numTv.setText(String.valueOf(holder.getAdapterPosition() + 1));
            // Outside review mode, every type "3" bind rebuilds selectedLabels with one entry per
            // row: the row's stored fill answer, or a " " placeholder when it has none. With 3 empty
            // rows that gives [" ", " ", " "], so afterTextChanged can replace an entry by row index.
            if (!reviewMode) {
                selectedLabels.clear();
                for (int i = 0; i < getData().size(); i++) {
                    String fill = getData().get(i).getFillAnswer();
                    selectedLabels.add(i, TextUtils.isEmpty(fill) ? " " : fill);
                }
            }
        } else {
            answerTv.setVisibility(View.VISIBLE);
            labelTv.setVisibility(View.VISIBLE);
            img_rl.setVisibility(View.VISIBLE);
            ed_answer.setVisibility(View.GONE);
            fillLayout.setVisibility(View.GONE);
            numTv.setVisibility(View.GONE);

            labelTv.setText(item.getLabel());
            // 对内容做空保护和兜底，避免为空时出现空白填充
            String contentText = item.getContent() == null ? "" : item.getContent();
            if (contentText.isEmpty()) {
                contentText = context.getString(R.string.copy_java_exam_item_adapter_001);
            }
            answerTv.setText(contentText);
            // 应用答案字体缩放
            try {
                // A stored scale of zero or below falls back to 1.0. A scale of 1.2 gives 15 × 1.2
                // = 18sp.
                float exam = AppPreferences.getInstance().getFloat("exam_font_scale", 1.0f);
                float f = (!(exam <= 0) ? exam : 1.0f);
                answerTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f * f);
            } catch (Exception e) {
                LogUtils.logIgnored(e);
            }
        }

        // Only the first media entry's type decides whether an image adapter is attached to the
        // list.
        if ((item.getLstMedia() != null) && (item.getLstMedia().size() > 0)) {
            boolean isPhoto = item.getLstMedia().get(0).getMediaType().equals("image");
            img_rl.setVisibility(View.VISIBLE);
            if (isPhoto) {
                ExamAnswerImgAdapter adapter = new ExamAnswerImgAdapter(context, item.getLstMedia());
                img_rl.setAdapter(adapter);
            }
        } else {
            img_rl.setVisibility(View.GONE);
        }

        // Drop the watcher added by an earlier bind of this input.
        Object oldWatcher = ed_answer.getTag(R.id.ed_answer_fill);
        if (oldWatcher instanceof TextWatcher) {
            ed_answer.removeTextChangedListener((TextWatcher) oldWatcher);
        }

        // Each bind adds a new watcher and stores it under the input's tag so the next bind can
        // remove it. Without that, a recycled input would keep writing into the rows it was bound
        // to before.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only focused, non-empty edits are recorded. Text set during a bind (usually
                // without focus) and edits that empty the input leave the stored answer and the
                // list as they are.
                if (ed_answer.hasFocus() && !TextUtils.isEmpty(s)) {
                    // The row's entry is replaced by position. With [" ", " ", " "] and "x" typed
                    // in row 1, the list becomes [" ", "x", " "]. If the list is too short, the
                    // text is only inserted at that position.
                    if (selectedLabels.size() - 1 >= holder.getLayoutPosition()) {
                        selectedLabels.remove(holder.getLayoutPosition());
                    }
                    getData().get(holder.getLayoutPosition()).setFillAnswer(s + "");
                    selectedLabels.add(holder.getLayoutPosition(), String.valueOf(s));
                    if (null != answerClickListener) {
                        answerClickListener.onClick(selectedLabels, selectedIds);
                    }
                }
                // The delete icon follows the text length whether or not the input has focus.
                if (ed_answer.getText().toString().length() > 0) {
                    ed_delete.setVisibility(View.VISIBLE);
                } else {
                    ed_delete.setVisibility(View.GONE);
                }
            }
        };
        // The watcher is attached before the stored text is set, so afterTextChanged also runs for
        // that text and sets the delete icon's visibility.
        ed_answer.addTextChangedListener(watcher);
        ed_answer.setTag(R.id.ed_answer_fill, watcher);

        // An empty stored answer clears the input.
        if (!TextUtils.isEmpty(item.getFillAnswer())) {
            ed_answer.setText(item.getFillAnswer());
        } else {
            ed_answer.setText("");
        }
        ed_answer.setOnFocusChangeListener((v, hasFocus) -> moveCursorToEnd(ed_answer, v, hasFocus));
        // The selected flag sets the base style. In review mode the block below restyles the row
        // again.
        if (!item.ismSelected()) {
            setNormalState(rl_answer, labelTv, answerTv);
        } else {
            setSelectedState(rl_answer, labelTv, answerTv);
        }
        rl_answer.setOnClickListener(v -> onOptionClicked(holder, rl_answer, labelTv, answerTv, item, v));
        // 设置复习模式
        if (reviewMode) {
            HashMap<String, String> answerRecord = null;
            // A null list or an index outside its range leaves answerRecord null, and the row
            // falls back to the normal style.
            if (answerRecords != null && questionIndex >= 0 && questionIndex < answerRecords.size()) {
                answerRecord = answerRecords.get(questionIndex);
            }

            if (answerRecord != null) {
                String selLabel = item.getLabel();

                String answerLabel = answerRecord.get("answer_label");
                String correctAnswer = answerRecord.get("correct_answer");
                // These are substring tests on the label. With answer_label "AC" and
                // correct_answer "B", row B is styled correct, rows A and C wrong, and row D
                // normal. Correct takes priority over selected.
                boolean isSelected = (answerLabel != null && answerLabel.contains(selLabel));
                boolean isCorrect = (correctAnswer != null && correctAnswer.contains(selLabel));

                if (isCorrect) {
                    setCorrectState(rl_answer, labelTv, answerTv);
                } else if (isSelected) {
                    showWrongState(rl_answer, labelTv, answerTv);
                } else {
                    setNormalState(rl_answer, labelTv, answerTv);
                }
            } else {
                setNormalState(rl_answer, labelTv, answerTv);
            }
        }

        // Review mode locks the input so stored fill answers cannot change.
        if (reviewMode) {
            ed_answer.setEnabled(false);
            ed_answer.setClickable(false);
            ed_answer.setFocusable(false);
            ed_delete.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the adapter's own lists, not snapshots, so their contents change on later taps or
     * edits.
     */
    public interface AnswerClickListener {
        void onClick(List<String> mSelectedLabels, List<String> selectedIds);
    }

    public void setAnswerClickListener(AnswerClickListener answerClickListener) {
        this.answerClickListener = answerClickListener;
    }

    private static void clearInput(EditText ed, ImageView imgEd, View v) {
        ed.setText("");
        imgEd.setVisibility(View.GONE);
    }

    private static void moveCursorToEnd(EditText ed, View v, boolean hasFocus) {
        if (hasFocus) {
            ed.setSelection(ed.getText().toString().length());
        }
    }

    /**
     * Type "1" and type "2" update the flags and lists. Any other type changes nothing but still
     * notifies the listener with the current lists.
     */
    private void onOptionClicked(BaseViewHolder holder, RelativeLayout rl_answer, TextView labelTv, TextView answerTv,
            ExamJsonBean.LstQuestionAnswerBean item, View v) {
        if (questionType.equals("1")) { // 单选
            // In single choice the tapped item toggles and every other item is unselected.
            // Removing a label or id that is not present leaves the list unchanged.
            for (int i = 0; i < getData().size(); i++) {
                if (i == holder.getAdapterPosition()) {
                    if (!getData().get(i).ismSelected()) {
                        getData().get(i).setmSelected(true);
                        selectedLabels.add(getData().get(i).getLabel());
                        selectedIds.add(getData().get(i).getId());
                        setSelectedState(rl_answer, labelTv, answerTv);
                    } else {
                        getData().get(i).setmSelected(false);
                        selectedLabels.remove(getData().get(i).getLabel());
                        selectedIds.remove(getData().get(i).getId());
                    }
                } else {
                    getData().get(i).setmSelected(false);
                    selectedLabels.remove(getData().get(i).getLabel());
                    selectedIds.remove(getData().get(i).getId());
                }
            }
            // Rebinding every row restyles the other options from their now-cleared flags.
            notifyDataSetChanged();
        } else if (questionType.equals("2")) { // 多选
            // Multiple choice toggles only the tapped item. Labels and ids are then rebuilt from
            // every item whose flag is set, because a rebound page gets a new adapter with empty
            // lists while the items keep their flags.
            if (!item.ismSelected()) {
                item.setmSelected(true);
                notifyDataSetChanged();
                setSelectedState(rl_answer, labelTv, answerTv);
            } else {
                item.setmSelected(false);
                notifyDataSetChanged();
                setNormalState(rl_answer, labelTv, answerTv);
            }
            selectedLabels.clear();
            selectedIds.clear();
            for (ExamJsonBean.LstQuestionAnswerBean o : getData()) {
                if (o.ismSelected()) {
                    selectedLabels.add(o.getLabel());
                    selectedIds.add(o.getId());
                }
            }
        }
        if (null != answerClickListener) {
            answerClickListener.onClick(selectedLabels, selectedIds);
        }
    }

    /**
     * The label background is a letter shape for types "1" and "3" and a square frame for type
     * "2". The correct/wrong mark icon is hidden here.
     */
    private void setNormalState(View rl_answer, TextView labelTv, TextView answerTv) {
        if (rl_answer != null) {
            rl_answer.setBackgroundResource(R.drawable.opt_selector_v2);
            rl_answer.setSelected(false);
            // 隐藏标记图标
            ImageView markIcon = rl_answer.findViewById(R.id.iv_answer_mark);
            if (markIcon != null) {
                markIcon.setVisibility(View.GONE);
            }
        }
        labelTv.setBackgroundResource((questionType.equals("1") || questionType.equals("3"))
                ? R.drawable.opt_letter_v2
                : R.drawable.shape_frame_504f_20_square);
        labelTv.setTextColor(AppUtils.getColorById(R.color.color_text_aux));
        answerTv.setTextColor(AppUtils.getColorById(R.color.legacy_table_title));
    }

    /**
     * Only type "1" gets the round label, and every other type gets the square one. The mark icon
     * is left as it is.
     */
    private void setSelectedState(View rl_answer, TextView labelTv, TextView answerTv) {
        if (rl_answer != null) {
            rl_answer.setBackgroundResource(R.drawable.opt_selector_v2);
            rl_answer.setSelected(true);
        }
        labelTv.setBackgroundResource(questionType.equals("1")
                ? R.drawable.shape_round_exam_single
                : R.drawable.shape_frame_exam_square);
        labelTv.setTextColor(AppUtils.getColorById(R.color.white));
        answerTv.setTextColor(AppUtils.getColorById(R.color.color_brand_deep));
    }

    /**
     * Shows the correct mark icon and success colours. Unlike the normal and selected styles, it
     * does not change the row's selected state.
     */
    private void setCorrectState(View rl_answer, TextView labelTv, TextView answerTv) {
        if (rl_answer != null) {
            rl_answer.setBackgroundResource(R.drawable.opt_correct_v2);
            // 设置✅图标
            ImageView markIcon = rl_answer.findViewById(R.id.iv_answer_mark);
            if (markIcon != null) {
                markIcon.setImageResource(R.drawable.ic_answer_mark_correct_v2);
                markIcon.setVisibility(View.VISIBLE);
            }
        }
        labelTv.setBackgroundResource(questionType.equals("1")
                ? R.drawable.shape_round_analysis_single
                : R.drawable.shape_frame_analysis_square);
        labelTv.setTextColor(AppUtils.getColorById(R.color.white));
        answerTv.setTextColor(AppUtils.getColorById(R.color.color_success));
    }

    /**
     * Label and text colours change only for types "1" and "2". For type "3" only the row
     * background and mark icon change.
     */
    private void showWrongState(View rl_answer, TextView labelTv, TextView answerTv) {
        if (rl_answer != null) {
            rl_answer.setBackgroundResource(R.drawable.opt_wrong_v2);
            // 设置❌图标
            ImageView markIcon = rl_answer.findViewById(R.id.iv_answer_mark);
            if (markIcon != null) {
                markIcon.setImageResource(R.drawable.ic_answer_mark_wrong_v2);
                markIcon.setVisibility(View.VISIBLE);
            }
        }
        if (questionType.equals("1") || questionType.equals("2")) {
            labelTv.setBackgroundResource(R.drawable.shape_frame_4c_20);
            labelTv.setTextColor(AppUtils.getColorById(R.color.color_brand_deep));
            answerTv.setTextColor(AppUtils.getColorById(R.color.color_brand_deep));
        }
    }

    /**
     * The list is stored, not copied, and rows change only when they are bound again.
     */
    public void setAnswerRecords(ArrayList<HashMap<String, String>> answerRecords) {
        this.answerRecords = answerRecords;
    }

    // 设置复习模式
    public void setReviewMode(boolean reviewMode) {
        // Only rows bound after this call switch styles and lock their inputs.
        this.reviewMode = reviewMode;
    }

}
