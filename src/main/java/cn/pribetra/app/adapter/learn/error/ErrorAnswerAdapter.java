/*
 * Renders the answer options of one question from the wrong-question set, in a way set by `mode`.
 * Mode "1" keeps one option selected, mode "2" toggles options independently, and mode "3" shows a
 * text field per blank. Choices are stored on the beans with `setmSelected` and in the
 * `selectedLabels`/`selectedIds` lists, which are passed to the AnswerClickLitener after each
 * change. When `DoErrorActivity.lookMode` is set, each row is restyled from this question's entry
 * in `DoErrorActivity.answerData`, found by `questionIndex`, to mark the recorded and correct
 * labels.
 */
package cn.pribetra.app.adapter.learn.error;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.adapter.learn.ExamAnswerImgAdapter;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.system.activity.learn.DoErrorActivity;
import cn.pribetra.app.system.activity.learn.SelmeTroActivity;
import cn.pribetra.app.uilts.AppContext;
import cn.pribetra.app.uilts.ErrorLogger;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ErrorAnswerAdapter extends ComRecyclerAdapter<ExamJsonBean.LstQuestionAnswerBean> {

    private String mode;
    private AnswerClickLitener answerListener;
    private List<String> selectedLabels;
    /**
     * Unlike selectedLabels, this list is created once and keeps ids across binds.
     */
    private List<String> selectedIds = new ArrayList<>();
    /**
     * Key into DoErrorActivity.answerData for the recorded answers used in review styling.
     */
    private int questionIndex;
    private ExamAnswerImgAdapter imgAdapter;

    public ErrorAnswerAdapter(Context context, @Nullable List<ExamJsonBean.LstQuestionAnswerBean> data,
            int questionIndex, String mode) {
        super(context, R.layout.adapter_answer, data);
        this.questionIndex = questionIndex;
        this.mode = mode;
    }

    private static void clearFillAnswer(EditText ed_answers, ImageView ed_del, View view) {
        // Clearing the text also hides the delete icon at once, without waiting for the text
        // watcher.
        ed_answers.setText("");
        ed_del.setVisibility(View.GONE);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, ExamJsonBean.LstQuestionAnswerBean bean) {
        View answerLayout = helper.getView(R.id.rl_answer);
        View layoutFill = helper.getView(R.id.rl_answer_fill);
        TextView answerTagFill = helper.getView(R.id.tv_answer);
        TextView answerTag = helper.getView(R.id.tv_answer_tag);
        TextView answerTagFill2 = helper.getView(R.id.tv_answer_tag2);
        EditText ed_answers = helper.getView(R.id.ed_answer_fill);
        ImageView ed_del = helper.getView(R.id.ed_answer_delete);
        RecyclerView rlv_img = helper.getView(R.id.rlv_img);
        helper.getLayoutPosition();
        ed_del.setOnClickListener(v -> clearFillAnswer(ed_answers, ed_del, v));
        // Each bind replaces the shared list, so the list passed to the listener holds what was
        // added since the most recent bind.
        selectedLabels = new ArrayList<>();
        if (mode.equals("3")) {
            answerTagFill.setVisibility(View.GONE);
            answerTag.setVisibility(View.GONE);
            rlv_img.setVisibility(View.GONE);
            ed_answers.setVisibility(View.VISIBLE);
            answerTagFill2.setVisibility(View.VISIBLE);
            layoutFill.setVisibility(View.VISIBLE);
            answerTagFill2.setText((helper.getAdapterPosition() + 1) + "");
            // One placeholder per row lets afterTextChanged replace entries by row index. Example:
            // 3 blanks give [" ", " ", " "].
            if (!SelmeTroActivity.showAnswers) {
                selectedLabels.clear();
                for (int i = 0; i < getData().size(); i++) {
                    selectedLabels.add(i, " ");
                }
            }
        } else {
            answerTagFill.setVisibility(View.VISIBLE);
            answerTag.setVisibility(View.VISIBLE);
            rlv_img.setVisibility(View.VISIBLE);
            ed_answers.setVisibility(View.GONE);
            layoutFill.setVisibility(View.GONE);
            answerTagFill2.setVisibility(View.GONE);
            answerTag.setText(bean.getLabel());
        }
        // The option content is set in every mode, even where its view is hidden.
        answerTagFill.setText(bean.getContent());

        if (bean.getLstMedia() != null && bean.getLstMedia().size() > 0) {
            // Only the first media item's type is checked. An image adapter is attached just for
            // image media, though the list view is shown for any media.
            String mediaType = bean.getLstMedia().get(0).getMediaType();
            boolean isImageType = mediaType.equals("image");
            rlv_img.setVisibility(View.VISIBLE);
            if (isImageType) {
                imgAdapter = new ExamAnswerImgAdapter(context, bean.getLstMedia());
                rlv_img.setAdapter(imgAdapter);
            }
        } else {
            rlv_img.setVisibility(View.GONE);
        }
        // A stored fill answer is restored into the field. Otherwise only the hint is shown.
        if (TextUtils.isEmpty(bean.getFillAnswer())) {
            ed_answers.setHint(R.string.copy_java_error_answer_adapter_002);
        } else {
            ed_answers.setText(bean.getFillAnswer() + "");
        }
        ed_answers.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only changes made while the field is focused are written back, so text set
                // during binding does not overwrite the data.
                if (ed_answers.hasFocus()) {
                    if (!TextUtils.isEmpty(s)) {
                        // Replaces the entry at this row's index. Example: [" ", " ", " "] with
                        // "x" typed in row 1 becomes [" ", "x", " "].
                        if ((selectedLabels.size() - 1) >= helper.getAdapterPosition()) {
                            selectedLabels.remove(helper.getAdapterPosition());
                        }
                        getData().get(helper.getAdapterPosition()).setFillAnswer(s + "");
                        selectedLabels.add(helper.getAdapterPosition(), String.valueOf(s));
                        if (answerListener != null)
                            answerListener.onClick(selectedLabels, selectedIds);
                    }
                }
                // The delete icon follows the field's length for every text change, focused or
                // not.
                if (ed_answers.getText().toString().length() > 0) {
                    ed_del.setVisibility(View.VISIBLE);
                } else {
                    ed_del.setVisibility(View.GONE);
                }
            }
        });
        HashMap<String, String> m = DoErrorActivity.answerData.get(questionIndex);
        // The style starts from the bean's stored selection, so rebinding after
        // notifyDataSetChanged redraws every row correctly.
        if (!bean.ismSelected()) {
            setNormalStyle(answerTag, answerTagFill);
        } else {
            setSelectedStyle(answerTag, answerTagFill);
        }
        answerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For each row, the tapped row is selected only if it was not already selected,
                // and all other rows are cleared. Tapping the selected option therefore clears it
                // too.
                if (mode.equals("1")) {
                    for (int i = 0; i < getData().size(); i++) {
                        if (i == helper.getAdapterPosition() && !getData().get(i).ismSelected()) {
                            getData().get(i).setmSelected(true);
                            selectedLabels.add(getData().get(i).getLabel());
                            selectedIds.add(getData().get(i).getId());
                            setSelectedStyle(answerTag, answerTagFill);
                        } else {
                            getData().get(i).setmSelected(false);
                            selectedLabels.remove(getData().get(i).getLabel());
                            selectedIds.remove(getData().get(i).getId());
                        }
                    }
                    // Rebinds all rows so that rows cleared in the loop lose their selected style.
                    notifyDataSetChanged();
                } else if (mode.equals("2")) {
                    // Mode "2" toggles only the tapped option and leaves the others as they are.
                    if (!bean.ismSelected()) {
                        bean.setmSelected(true);
                        notifyDataSetChanged();
                        selectedLabels.add(bean.getLabel());
                        selectedIds.add(bean.getId());
                        setSelectedStyle(answerTag, answerTagFill);
                    } else {
                        bean.setmSelected(false);
                        notifyDataSetChanged();
                        selectedLabels.remove(bean.getLabel());
                        selectedIds.remove(bean.getId());
                        setNormalStyle(answerTag, answerTagFill);
                    }
                } else {
                    // Other modes, including the fill-in mode, ignore option taps and do not
                    // notify the listener.
                    return;
                }
                if (answerListener != null)
                    answerListener.onClick(selectedLabels, selectedIds);
            }
        });
        // In review, the field cannot take focus, so afterTextChanged never writes edits back to
        // the data.
        if (DoErrorActivity.lookMode) {
            ed_answers.setFocusable(false);
            setNormalStyle(answerTag, answerTagFill);
            // `contains` is a substring test on the stored label string, for example "A,C"
            // contains "C".
            if (m.get("answer_label") != null && (m.get("answer_label")).contains(bean.getLabel())) {
                applyLabelHighlight(answerTag, answerTagFill);
            }
            // Applied after the recorded-answer highlight, so a label that is both recorded and
            // correct ends up with the selected style.
            if (m.get("correct_answer") != null && (m.get("correct_answer")).contains(bean.getLabel())) {
                setSelectedStyle(answerTag, answerTagFill);
            }
            if (mode.equals("3")) {
                try {
                    // The part at this row's position is compared with the typed text. Example:
                    // "a,b" at position 1 compares with "b". A missing correct_answer or a row
                    // with no matching part ends in the catch.
                    String[] correctAnswers = (m.get("correct_answer")).split(",");
                    ErrorLogger.logVerbose("testTag", correctAnswers[helper.getLayoutPosition()] + " , " + ed_answers.getText().toString().trim() + " ,getContent:" + bean.getContent());
                    if (correctAnswers[helper.getLayoutPosition()].equals(ed_answers.getText().toString().trim())) {
                        ed_answers.setTextColor(AppContext.getColorById(R.color.color_brand_deep));
                    } else {
                        // An empty wrong blank is filled with a string resource so the row is not
                        // left blank in review.
                        if (ed_answers.getText().toString().trim().equals("")) {
                            ed_answers.setText(ed_answers.getContext().getString(R.string.copy_java_error_answer_adapter_001));
                        }
                        ed_answers.setTextColor(AppContext.getColorById(R.color.color_brand_deep));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setNormalStyle(TextView answerTag, TextView answerTagFill) {
        // Modes "1" and "3" use the rounded frame, and other modes use the square one.
        answerTag.setBackgroundResource(mode.equals("1") || mode.equals("3") ? R.drawable.shape_frame_504f_20 : R.drawable.shape_frame_504f_20_square);
        answerTag.setTextColor(AppContext.getColorById(R.color.legacy_table_title));
        answerTagFill.setTextColor(AppContext.getColorById(R.color.legacy_table_title));
    }

    private void setSelectedStyle(TextView answerTag, TextView answerTagFill) {
        // Only mode "1" gets the round selected shape.
        answerTag.setBackgroundResource(mode.equals("1") ? R.drawable.shape_round_exam_single : R.drawable.shape_frame_exam_square);
        answerTag.setTextColor(AppContext.getColorById(R.color.white));
        answerTagFill.setTextColor(AppContext.getColorById(R.color.color_brand_deep));
    }

    private void applyLabelHighlight(TextView answerTag, TextView answerTagFill) {
        // Has an effect only in mode "1". Other modes keep whatever style the row already has.
        if (mode.equals("1")) {
            answerTag.setBackgroundResource(R.drawable.shape_frame_4c_20);
            answerTag.setTextColor(AppContext.getColorById(R.color.color_brand_deep));
            answerTagFill.setTextColor(AppContext.getColorById(R.color.color_brand_deep));
        }
    }

    /**
     * Receives the current label and id lists after every selection or fill-in change.
     */
    public interface AnswerClickLitener {
        void onClick(List<String> selectedLabels, List<String> selectedIds);
    }

    public void setAnswerClickListener(AnswerClickLitener answerListener) {
        this.answerListener = answerListener;
    }
}
