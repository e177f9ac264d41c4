package app.selmetro;

import cn.pribetra.app.adapter.learn.ExamItemAdapter;
import cn.pribetra.app.entity.learn.ExamJsonBean;

import java.util.HashMap;
import java.util.List;

/**
 * Binds one page's values so the adapter's answer click reaches SelmeTroPagerAdapter.onAnswerClick
 * with them plus the clicked labels and ids. answers is kept by reference.
 */
public final class ExamAnswerListener implements ExamItemAdapter.AnswerClickListener {
    public final SelmeTroPagerAdapter owner;
    public final String title;
    public final HashMap answers;
    public final ExamJsonBean examBean;
    public final int position;
    public final ExamItemAdapter adapter;

    public ExamAnswerListener(SelmeTroPagerAdapter owner, String title, HashMap answers, ExamJsonBean examBean, int position, ExamItemAdapter adapter) {
        this.owner = owner;
        this.title = title;
        this.answers = answers;
        this.examBean = examBean;
        this.position = position;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(List labels, List ids) {
        SelmeTroPagerAdapter.recordAnswerExternal(owner, title, answers, examBean, position, adapter, labels, ids);
    }
}
