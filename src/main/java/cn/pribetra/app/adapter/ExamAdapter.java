/*
 * Binds a list of exam rows into a RecyclerView. Each row's view, download, tap and long-press
 * actions are handed to RowActions with an action name, a coin cost and a per-exam key. The
 * constructor asks ItemUnlockGate to batch-load unlock state for the rows' exam numbers under the
 * "exam" category, and it redraws the whole list once that load completes. The view and download
 * callbacks also redraw the list before forwarding to the optional click or long-click listener. A
 * listener that was never set only means the callback ends after the redraw.
 */
package cn.pribetra.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.FreeExamListBean;
import cn.pribetra.app.uilts.ItemUnlockGate;
import cn.pribetra.app.uilts.RowActions;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class ExamAdapter extends RecyclerView.Adapter<ExamAdapter.ExamViewHolder> {
    /**
     * Held by reference as passed in. getItemCount and onBindViewHolder index it directly, so it
     * must be non-null.
     */
    private List<ExamItem> exams;
    /**
     * Used for inflating, for string lookups and for every RowActions call. Unlock state is only
     * batch-loaded when this is an Activity.
     */
    Context context;

    public interface OnExamClickListener {
        /**
         * position is the adapter position captured when the row was bound, not read again at
         * click time.
         */
        void onExamClick(int position, ExamItem item);
    }

    OnExamClickListener clickListener;

    public void setOnExamClickListener(OnExamClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnExamLongClickListener {
        /**
         * From the long-press path the return value becomes the handled flag. From the download
         * callback the return value is ignored.
         */
        boolean onExamLongClick(int position, ExamItem item);
    }

    OnExamLongClickListener longClickListener;

    public void setOnExamLongClickListener(OnExamLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Plain row data. With the five-argument constructor, freeExam stays null and coinCost stays
     * 0, so onBindViewHolder treats the row as free.
     */
    public static class ExamItem {
        public int examNumber;
        public String title;
        public String subtitle;
        public int questionCount;
        public int durationMinutes;
        public FreeExamListBean freeExam;
        public int coinCost;

        public ExamItem(int examNumber, String title, String subtitle, int questionCount, int durationMinutes) {
            this.examNumber = examNumber;
            this.title = title;
            this.subtitle = subtitle;
            this.questionCount = questionCount;
            this.durationMinutes = durationMinutes;
        }

        public ExamItem(int examNumber, String title, String subtitle, int questionCount, int durationMinutes, FreeExamListBean freeExam) {
            this(examNumber, title, subtitle, questionCount, durationMinutes);
            this.freeExam = freeExam;
            // The cost is read from the bean once, here. Binding does not ask the bean for it
            // again.
            this.coinCost = freeExam != null ? freeExam.getCoinCost() : 0;
        }
    }

    public ExamAdapter(Context context, List<ExamItem> exams) {
        this.context = context;
        this.exams = exams;
        refreshUnlockState();
    }

    /**
     * Prefers the bean's non-empty examId and otherwise falls back to examNumber as text. For
     * example, examNumber 7 with no bean gives "7", and a null item gives "0".
     */
    static String examKeyOf(ExamItem item) {
        if (item != null && item.freeExam != null) {
            String examId = item.freeExam.getExamId();
            if (examId != null && !examId.isEmpty()) return examId;
        }
        return String.valueOf(item == null ? 0 : item.examNumber);
    }

    public void refreshUnlockState() {
        // With an empty list, or with a Context that is not an Activity, nothing is loaded.
        if (exams == null || exams.isEmpty()) return;
        Activity activity = context instanceof Activity ? (Activity) context : null;
        if (activity == null) return;
        // LinkedHashSet drops duplicate exam numbers while keeping list order. The keys here are
        // always the exam number, whereas examKeyOf prefers examId.
        Collection<String> keys = new LinkedHashSet<>();
        for (ExamItem exam : exams) {
            if (exam != null) keys.add(String.valueOf(exam.examNumber));
        }
        if (keys.isEmpty()) return;
        // Redraws every row once the batch finishes so that the loaded state is shown.
        ItemUnlockGate.loadBatch(activity, "exam", keys, new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @NonNull
    @Override
    public ExamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_exam, parent, false);
        return new ExamViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ExamViewHolder holder, int position) {
        ExamItem item = exams.get(position);
        holder.titleView.setText(item.title);
        // Joins the subtitle, question count, a localized string and the minutes. A null subtitle
        // prints as "null".
        holder.infoView.setText(item.subtitle + " · " + item.questionCount + context.getString(R.string.copy_java_exam_adapter_002) + item.durationMinutes);
        // A row is free when it has no bean, when the bean reports free, or when the title
        // contains the literal checked here. Free rows pass a coin cost of 0 to every RowActions
        // call.
        boolean isFree = item.freeExam == null
                || item.freeExam.getIsFree()
                || (item.title != null && item.title.contains("免费"));
        int coin = isFree ? 0 : item.coinCost;
        // Builds 3 action buttons beside the info view. Action 2 runs the download path and every
        // other action runs the view path, both keyed by examKeyOf.
        RowActions.createActionButtons(context, holder.actionsView,
                3, holder.infoView, "exam", examKeyOf(item),
                new RowActions.Listener() {
                    @Override
                    public void onAction(int action) {
                        if (action == 2) {
                            RowActions.openRowWithGate(context, "paper_download", "下载试卷", coin,
                                    "下载", "exam", examKeyOf(item), new Runnable() {
                                        @Override
                                        public void run() {
                                            // Redraws first, then forwards to the long-click
                                            // listener with the position captured at bind time.
                                            notifyDataSetChanged();
                                            if (longClickListener != null) {
                                                longClickListener.onExamLongClick(position, item);
                                            }
                                        }
                                    });
                        } else {
                            RowActions.openRowWithGate(context, "paper_view", "查看试卷", coin,
                                    "查看", "exam", examKeyOf(item), new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                            if (clickListener != null) {
                                                clickListener.onExamClick(position, item);
                                            }
                                        }
                                    });
                        }
                    }
                });
        // Tapping the whole row uses the same view action name, cost and key as the view button.
        RowActions.bindClick(holder.itemView, context, "paper_view", "查看试卷", coin, "查看", "exam", examKeyOf(item), new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                if (clickListener != null) {
                    clickListener.onExamClick(position, item);
                }
            }
        });
        // Passes the download action name and cost but no category or exam key. The press counts
        // as handled only when a long-click listener exists and returns true.
        RowActions.bindLongPress(holder.itemView, context, "paper_download", "下载试卷", coin, "下载",
                new RowActions.LongPressAction() {
                    @Override
                    public boolean run() {
                        return longClickListener != null && longClickListener.onExamLongClick(position, item);
                    }
                });
    }

    @Override
    public int getItemCount() {
        return exams.size();
    }

    /**
     * Looks up the three views once per inflated row, so binding never repeats findViewById.
     */
    static class ExamViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView infoView;
        ViewGroup actionsView;
        ExamViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_exam_title);
            infoView = itemView.findViewById(R.id.tv_exam_info);
            actionsView = itemView.findViewById(R.id.ll_exam_actions);
        }
    }
}
