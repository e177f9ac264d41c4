/*
 * Fills a stem TextView, and optionally a material TextView, for one exam question. setExamStem
 * passes no label override to bindExamText. For material questions with non-blank content,
 * bindExamText shows the material and labels both parts; otherwise it hides the material view and
 * indents the stem.
 */
package cn.pribetra.app.uilts;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.ExamJsonBean;

/**
 * 题目文本绑定辅助类。
 *
 * 材料题把“材料”和“题干”分别展示在两个 TextView 中；普通题只展示题干（首行缩进），材料控件隐藏。
 */
public final class ExamTextHelper {

    /**
     * 绑定材料 + 题干展示，题干标签使用默认值。
     */
    public static void setExamStem(TextView materialView, TextView stemView,
                                   ExamJsonBean examBean, String stem) {
        bindExamText(materialView, stemView, examBean, stem, null);
    }

    /**
     * 绑定材料 + 题干展示。
     *
     * @param materialView   材料 TextView，可为 null（为 null 时不处理材料）。
     * @param stemView       题干 TextView，为 null 时直接返回。
     * @param examBean       题目对象，可为 null。
     * @param stem           题干正文。
     * @param stemLabelOrNull 题干标签；为 null 时材料题使用默认题干标签，普通题不加标签。
     */
    public static void bindExamText(TextView materialView, TextView stemView,
                                    ExamJsonBean examBean, String stem, String stemLabelOrNull) {
        if (stemView == null) {
            return;
        }
        Context context = stemView.getContext();
        String material = examBean != null && examBean.getMaterialContent() != null
                ? examBean.getMaterialContent().trim() : "";
        String safeStem = stem != null ? stem : "";
        // Material is shown only when getIsMaterial() returns 1 and the trimmed content is
        // non-empty; a material question with blank material falls back to the plain layout.
        boolean showMaterial = examBean != null && examBean.getIsMaterial() == 1 && !material.isEmpty();
        int color = stemView.getResources().getColor(R.color.legacy_table_title);

        if (materialView != null) {
            if (showMaterial) {
                materialView.setVisibility(View.VISIBLE);
                materialView.setText(SpanUtils.create(context.getString(R.string.copy_exam_material_label))
                        .foregroundColor(color)
                        .bold()
                        .append(material)
                        .build());
            } else {
                materialView.setVisibility(View.GONE);
                // The text is cleared as well as hidden, so a reused view doesn't keep the
                // previous question's material.
                materialView.setText("");
            }
        }

        if (showMaterial) {
            // A caller-supplied label is used only in the material layout; in the plain layout the
            // label argument is ignored.
            String label = stemLabelOrNull != null
                    ? stemLabelOrNull
                    : context.getString(R.string.copy_exam_stem_label);
            stemView.setText(SpanUtils.create(label)
                    .foregroundColor(color)
                    .bold()
                    .append(safeStem.isEmpty() ? context.getString(R.string.copy_exam_stem_empty) : safeStem)
                    .build());
        } else {
            // Two full-width spaces give the first-line indent; an empty or null stem shows the
            // copy_exam_stem_empty string in both layouts.
            stemView.setText("　　" + (safeStem.isEmpty()
                    ? context.getString(R.string.copy_exam_stem_empty) : safeStem));
        }
    }
}
