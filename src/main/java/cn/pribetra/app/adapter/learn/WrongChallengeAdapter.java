/*
 * Builds a collapsible two-level list of wrong questions: header rows (type 0) show a title, a
 * count and an expand arrow, and child rows (type 1) show a shortened question text, a one-line
 * meta summary and either a checkbox or redo/delete buttons. `convert` sends each row to
 * `bindChapter` or `bindWrong` by view type. `selectMode` decides which controls a child row
 * shows, and the checkbox and row taps add or remove question ids in the shared `selectedIds` set
 * before calling `onSelectChanged`. Header taps expand or collapse a chapter only outside select
 * mode, and all callbacks go through the optional `actionListener`.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.WrongChallengeBean;
import cn.pribetra.app.uilts.AppContext;
import cn.pribetra.app.uilts.ErrorLogger;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.Set;

/**
 * 错题挑战 Adapter
 * <p>
 * 使用可折叠的多类型列表：
 * - 一级节点 ChapterItem（标题 + 计数）
 * - 二级节点 WrongItem（题干 + 元数据 + 操作）
 * <p>
 * 选择模式通过 selectMode 字段切换：
 * - 选择模式：显示选择框
 * - 普通模式：显示"重做/删除"按钮
 */
public class WrongChallengeAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    /** 操作回调 */
    public interface OnWrongActionListener {
        /** 选中状态变化 */
        void onSelectChanged();
        /** 单条重做 */
        void onRedo(WrongChallengeBean bean);
        /** 单条删除 */
        void onDeleteOne(WrongChallengeBean bean);
        /** 长按 */
        void onLongPress(WrongChallengeBean firstBean);
    }

    private Context context;
    /** 是否进入选择模式 */
    private boolean selectMode = false;
    /** 已选题目 questionId 集合 */
    private Set<String> selectedIds;
    /**
     * Every callback checks this for null first, so rows stay usable, just silent, when no
     * listener is present.
     */
    private OnWrongActionListener actionListener;

    /**
     * 高亮元数据文本里的"答错N次"片段（错次大于 1 时）
     */
    private CharSequence highlightWrongCount(String text, int wrongCount) {
        // The span is set on a copy of the meta text, so the returned text carries the colour
        // while the string itself is unchanged.
        SpannableString ss = new SpannableString(text);
        // 错次不大于 1 时不高亮
        if (wrongCount > 1) {
            // Example: for "Math · 答错3次", errorStart is 7 and the tail is "答错3次". timesIdx is 3,
            // so errorEnd = 7 + 3 + 1 = 11, and the span covers exactly "答错3次".
            int errorStart = text.indexOf("答错");
            if (errorStart >= 0) {
                // 从"答错"位置之后找第一个"次"，到这个"次"就是 "答错N次" 的整个结尾
                String tail = text.substring(errorStart);
                int timesIdx = tail.indexOf("次");
                // The tail starts with "答", so index 0 can never be "次". Any match is therefore
                // above 0, and no match (-1) skips the highlight.
                if (timesIdx > 0) {
                    int errorEnd = errorStart + timesIdx + 1;
                    // 高亮整段"答错N次"
                    ForegroundColorSpan span = new ForegroundColorSpan(AppContext.getColorById(R.color.color_f67c));
                    try {
                        ss.setSpan(span, errorStart, errorEnd,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        ErrorLogger.logIgnored(e);
                    }
                }
            }
        }
        // The spanned text is wrapped in a builder, and that builder is what `bindWrong` sets on
        // the meta view.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(ss);
        return builder;
    }

    /**
     * Starts with no data. Rows are supplied later as ChapterItem headers holding WrongItem
     * children.
     */
    protected WrongChallengeAdapter() {
        super(null);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, MultiItemEntity item) {
        // View type 0 comes from ChapterItem.getItemType. Any other type is cast to WrongItem.
        if (helper.getItemViewType() == 0) {
            bindChapter(helper, (ChapterItem) item);
        } else {
            bindWrong(helper, (WrongItem) item);
        }
    }

    private void bindChapter(BaseViewHolder helper, ChapterItem item) {
        // Stored from the header view so the count text below can read string resources.
        context = helper.itemView.getContext();
        TextView tvTitle = helper.getView(R.id.tv_chapter_title);
        TextView tvCount = helper.getView(R.id.tv_chapter_count);
        ImageView img = helper.getView(R.id.img_chapter_arrow);

        tvTitle.setText(item.getTitle());
        // The count is placed between two string resources to form the header's count label.
        tvCount.setText(context.getString(R.string.copy_java_wrong_challenge_adapter_001) + item.getCount() + context.getString(R.string.copy_java_wrong_challenge_adapter_002));
        img.setImageResource(item.isExpanded()
                ? R.drawable.ic_expand_course
                : R.drawable.ic_collapse_course);

        // The holder is captured so the click can read the current adapter position at tap time
        // rather than at bind time.
        helper.itemView.setOnClickListener(v -> onChapterClick(helper, item, v));
    }

    private void bindWrong(BaseViewHolder helper, WrongItem item) {
        WrongChallengeBean d = item.bean;
        TextView tvContent = helper.getView(R.id.tv_wrong_content);
        // 元数据单行显示
        TextView tvMeta = helper.getView(R.id.tv_wrong_meta);
        TextView btnRedo = helper.getView(R.id.tv_wrong_redo);
        TextView btnDelete = helper.getView(R.id.tv_wrong_delete);
        CheckBox cbCheck = helper.getView(R.id.cb_wrong_check);

        // 题干 ≤ 36 字截断
        String content = d.getContent() == null ? "" : d.getContent();
        // Example: a 40-character question keeps its first 36 characters plus "…", 37 in all. A
        // text of exactly 36 is left whole.
        if (content.length() > 36) {
            content = content.substring(0, 36) + "…";
        }
        tvContent.setText(content);

        // 元数据行 = 分类 · 小节 · 答错N次 · 日期（一行内紧凑显示）
        String cat = d.getCategoryName() == null ? "" : d.getCategoryName();
        String chap = d.getChapterName() == null ? "" : d.getChapterName();

        // Category and chapter are joined by "·" without spaces. Only one is used if the other is
        // empty. Example: empty category, chapter "B", count 1, no date gives "B · 答错1次", which is
        // not highlighted because the count is 1.
        StringBuilder metaSb = new StringBuilder();
        if (!cat.isEmpty()) {
            metaSb.append(cat);
            if (!chap.isEmpty()) metaSb.append("·").append(chap);
        } else if (!chap.isEmpty()) {
            metaSb.append(chap);
        }
        // The " · " separator is added only when a category or chapter was written, so the text
        // never starts with a separator.
        if (metaSb.length() > 0) metaSb.append(" · ");
        metaSb.append("答错").append(d.getWrongCount()).append("次");
        String dateStr = formatDate(d.getLastWrongAt());
        if (!dateStr.isEmpty()) {
            metaSb.append(" · ").append(dateStr);
        }
        tvMeta.setText(highlightWrongCount(metaSb.toString(), d.getWrongCount()));

        // Both branches set every control's visibility and listeners, because recycled rows may
        // arrive bound for the other mode.
        if (selectMode) {
            cbCheck.setVisibility(View.VISIBLE);
            btnRedo.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
            // The checked state comes from the id set, not from the view, so a recycled checkbox
            // shows the right state for this question.
            cbCheck.setChecked(selectedIds.contains(d.getQuestionId()));
            cbCheck.setOnClickListener(v -> onCheckChanged(cbCheck, d, v));
            helper.itemView.setOnClickListener(v -> onItemToggle(d, cbCheck, v));
        } else {
            cbCheck.setVisibility(View.GONE);
            btnRedo.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.VISIBLE);
            // Clearing these removes the select-mode handlers a recycled row may still hold from
            // an earlier bind.
            cbCheck.setOnClickListener(null);
            btnRedo.setOnClickListener(v -> onRedoClick(d, v));
            btnDelete.setOnClickListener(v -> onDeleteClick(d, v));
            helper.itemView.setOnClickListener(null);
        }

        // 长按回调
        helper.itemView.setOnLongClickListener(v -> onLongClick(d, v));
    }

    private String formatDate(String raw) {
        // Keeps at most the first 10 characters. A 19-character timestamp keeps 10, and a shorter
        // string is returned as is.
        if (raw == null || raw.isEmpty()) return "";
        // 取前 10 位日期部分
        if (raw.length() >= 10) {
            return raw.substring(0, 10);
        }
        return raw;
    }

    private void onChapterClick(BaseViewHolder helper, ChapterItem item, View view) {
        if (selectMode) return;
        // NO_POSITION means the holder is no longer tied to an adapter row, so expanding or
        // collapsing would target a wrong row.
        int pos = helper.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;
        if (item.isExpanded()) {
            collapse(pos);
        } else {
            expand(pos);
        }
    }

    private void onCheckChanged(CheckBox cbCheck, WrongChallengeBean d, View view) {
        // By the time the click listener runs, the checkbox has already flipped, so its current
        // state is the new state.
        if (cbCheck.isChecked()) {
            selectedIds.add(d.getQuestionId());
        } else {
            selectedIds.remove(d.getQuestionId());
        }
        if (actionListener != null) actionListener.onSelectChanged();
    }

    private void onItemToggle(WrongChallengeBean d, CheckBox cbCheck, View view) {
        // A row tap does not flip the checkbox itself, so the new state is taken from the set and
        // pushed to the box by hand.
        boolean newState = !selectedIds.contains(d.getQuestionId());
        if (newState) {
            selectedIds.add(d.getQuestionId());
        } else {
            selectedIds.remove(d.getQuestionId());
        }
        cbCheck.setChecked(newState);
        if (actionListener != null) actionListener.onSelectChanged();
    }

    private void onRedoClick(WrongChallengeBean d, View view) {
        if (actionListener != null) actionListener.onRedo(d);
    }

    private void onDeleteClick(WrongChallengeBean d, View view) {
        if (actionListener != null) actionListener.onDeleteOne(d);
    }

    private boolean onLongClick(WrongChallengeBean d, View view) {
        // 非选择模式下通知长按
        if (!selectMode && actionListener != null) {
            actionListener.onLongPress(d);
            // Returning true consumes the long press, so no normal click follows. In select mode,
            // false lets the event go on.
            return true;
        }
        return false;
    }

    /** 一级节点：折叠头 */
    public static class ChapterItem extends AbstractExpandableItem<WrongItem> implements MultiItemEntity {
        private String title;
        private int count;

        public ChapterItem(String title, int count) {
            this.title = title;
            this.count = count;
        }

        public String getTitle() {
            return title;
        }

        public int getCount() {
            return count;
        }

        @Override
        public int getItemType() {
            // Must match the view type `convert` treats as a header.
            return 0;
        }

        @Override
        public int getLevel() {
            // Level 0 marks these as the top nodes that expand and collapse their WrongItem
            // children.
            return 0;
        }
    }

    /** 二级节点：错题卡片 */
    public static class WrongItem implements MultiItemEntity {
        /**
         * The question whose data `bindWrong` renders. It is package-private and has no setter.
         */
        WrongChallengeBean bean;

        @Override
        public int getItemType() {
            return 1;
        }
    }
}
