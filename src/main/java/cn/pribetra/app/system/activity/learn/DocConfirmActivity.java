/*
 * Moves a paper made from a document through its panes. initUiAndListener reads the extras and
 * wires every button. net parses the questions JSON with Gson and chooses the error, empty or
 * question pane. showQuestions lists questions under one of three filters, and show keeps exactly
 * one of the loading, empty, error, content and success panes visible. save writes a HistoryRecord
 * through HistoryStore, whose JSON array in private preferences findMatchingRecord also searches
 * by document item.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.document.DocItem;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.system.activity.base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Confirms the questions made from an uploaded document: lists them (all, or only those missing
 * an answer or an analysis), and saving keeps the paper in the local history so it can be
 * answered now or later from the user's assets. Extras: "title", "questions_json" (the questions
 * as a JSON array) and "source" (the file name).
 */
public class DocConfirmActivity extends BaseActivity {
    /**
     * Filter codes passed from the filter buttons to showQuestions and keep; any other value
     * behaves like FILTER_ALL.
     */
    static final int FILTER_ALL = 0;
    static final int FILTER_MISSING = 1;
    static final int FILTER_LOW = 2;
    /**
     * Time limit in minutes handed to the exam screen when the paper is taken now.
     */
    static final int EXAM_MINUTES = 120;

    /**
     * These views are used without null checks from initUiAndListener on, so they must already be
     * bound by then.
     */
    View imgBack;
    LinearLayout vStepHost;
    TextView tvTitle;
    TextView tvSelected;
    View llLoading;
    TextView tvLoading;
    View llEmpty;
    Button btnEmptyBack;
    View llError;
    TextView tvError;
    Button btnRetry;
    ScrollView svContent;
    TextView tvTip;
    LinearLayout llQuestions;
    Button btnAdd;
    View llSuccess;
    TextView tvSuccess;
    TextView tvSource;
    TextView tvHint;
    Button btnSelmeTro;
    Button btnReviewPaper;
    Button btnToWrong;
    Button btnReview;
    Button btnBackMine;
    View llBottom;
    Button btnSave;
    TextView tvProgress;
    Button btnAll;
    Button btnPrev;
    Button btnNext;
    LinearLayout llFilter;
    TextView btnFilterAll;
    TextView btnFilterMissing;
    TextView btnFilterLow;

    private String title;
    private String questionsJson;
    private String source;
    /**
     * Filled by net from questionsJson and cleared at the start of each call, so Retry rebuilds
     * the list rather than appending to it.
     */
    private final List<ExamJsonBean> questions = new ArrayList<>();

    public static void start(Context context, String title, String questionsJson, String source) {
        context.startActivity(new Intent(context, DocConfirmActivity.class)
                .putExtra("title", title).putExtra("questions_json", questionsJson).putExtra("source", source));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_doc_confirm;
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.doc_confirm_title);
    }

    @Override
    protected void initUiAndListener() {
        title = getIntent().getStringExtra("title");
        questionsJson = getIntent().getStringExtra("questions_json");
        source = getIntent().getStringExtra("source");
        imgBack.setOnClickListener(v -> finish());
        btnEmptyBack.setOnClickListener(v -> finish());
        // Retry runs the same parse on the same extras.
        btnRetry.setOnClickListener(v -> net());
        btnFilterAll.setOnClickListener(v -> showQuestions(FILTER_ALL));
        btnFilterMissing.setOnClickListener(v -> showQuestions(FILTER_MISSING));
        btnFilterLow.setOnClickListener(v -> showQuestions(FILTER_LOW));
        btnAll.setOnClickListener(v -> showQuestions(FILTER_ALL));
        // Prev and Next scroll the view by one page; they do not step between questions.
        btnPrev.setOnClickListener(v -> svContent.pageScroll(View.FOCUS_UP));
        btnNext.setOnClickListener(v -> svContent.pageScroll(View.FOCUS_DOWN));
        btnAdd.setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> save());
        // Passes the raw JSON, not the parsed list, to the exam screen, along with EXAM_MINUTES.
        btnSelmeTro.setOnClickListener(v -> SelmeTroActivity.startDocImport(this, questionsJson, title, EXAM_MINUTES));
        btnReviewPaper.setOnClickListener(v -> showQuestions(FILTER_ALL));
        btnToWrong.setOnClickListener(v -> startActivity(new Intent(this, ErrorExercisesActivity.class).putExtra("scope", "user")));
        btnReview.setOnClickListener(v -> SrsReviewActivity.start(this));
        btnBackMine.setOnClickListener(v -> finish());
    }

    @Override
    protected void net() {
        questions.clear();
        try {
            // A null or empty extra makes Gson return null, which leaves the list empty. Malformed
            // JSON throws a RuntimeException, which is handled as unreadable.
            List<ExamJsonBean> list = new Gson().fromJson(questionsJson, new TypeToken<List<ExamJsonBean>>() { }.getType());
            if (list != null) questions.addAll(list);
        } catch (RuntimeException e) {
            show(llError);
            tvError.setText(R.string.doc_confirm_unreadable);
            return;
        }
        tvTitle.setText(title);
        // JSON that parses but holds no questions shows the empty pane with its back button.
        if (questions.isEmpty()) {
            show(llEmpty);
            return;
        }
        showQuestions(FILTER_ALL);
    }

    /** Whether a question passes the filter: missing = no answer, low = no analysis. */
    static boolean keep(ExamJsonBean q, int filter) {
        // A question with an answer but no analysis passes FILTER_LOW and fails FILTER_MISSING.
        if (filter == FILTER_MISSING) return TextUtils.isEmpty(q.getAnswer());
        if (filter == FILTER_LOW) return TextUtils.isEmpty(q.getAnalysis());
        return true;
    }

    private void showQuestions(int filter) {
        show(svContent);
        llBottom.setVisibility(View.VISIBLE);
        btnFilterAll.setSelected(filter == FILTER_ALL);
        btnFilterMissing.setSelected(filter == FILTER_MISSING);
        btnFilterLow.setSelected(filter == FILTER_LOW);
        llQuestions.removeAllViews();
        // Counts the questions that pass the filter, for the shown-of-total line.
        int shown = 0;
        for (int i = 0; i < questions.size(); i++) {
            ExamJsonBean q = questions.get(i);
            if (!keep(q, filter)) continue;
            shown++;
            TextView row = new TextView(this);
            row.setPadding(0, 16, 0, 16);
            // The number printed is the question's position in the full list, so under a filter
            // the numbers can skip, for example 2, 5, 7.
            row.setText(getString(R.string.doc_confirm_question, i + 1, q.getContent()));
            llQuestions.addView(row);
        }
        // Both lines use the full list size, whatever filter is active.
        tvSelected.setText(getString(R.string.doc_confirm_count, questions.size()));
        tvProgress.setText(getString(R.string.doc_confirm_shown, shown, questions.size()));
        tvTip.setText(shown == 0 ? getString(R.string.doc_confirm_none_in_filter) : "");
    }

    private void save() {
        HistoryRecord record = new HistoryRecord();
        record.title = title;
        record.questionsJson = questionsJson;
        record.source = source;
        record.savedAt = System.currentTimeMillis();
        // Every press adds a new record, so saving twice stores the paper twice.
        HistoryStore.save(this, record);
        show(llSuccess);
        llBottom.setVisibility(View.GONE);
        tvSuccess.setText(getString(R.string.doc_confirm_saved, questions.size()));
        tvSource.setText(source);
        tvHint.setText(R.string.doc_confirm_hint);
    }

    private void show(View pane) {
        // Exactly one pane ends up visible; a view not in this array hides all five.
        for (View v : new View[]{llLoading, llEmpty, llError, svContent, llSuccess}) {
            v.setVisibility(v == pane ? View.VISIBLE : View.GONE);
        }
        // The bottom bar belongs to the content pane only; showQuestions sets it visible again
        // after calling show.
        if (pane != svContent) llBottom.setVisibility(View.GONE);
    }

    /** A saved paper made from a document. */
    public static class HistoryRecord {
        public String title;
        public String questionsJson;
        public String source;
        public long savedAt;
    }

    /** Saved papers, newest first, kept in the app's preferences. */
    public static final class HistoryStore {
        /**
         * A preferences file separate from ArtRepository's, holding the records array under KEY.
         */
        static final String PREFS = "doc2exam_history";
        static final String KEY = "records";

        private HistoryStore() {
        }

        /**
         * Reads the array, puts the new record first and appends the existing ones, so index 0 is
         * always the newest.
         */
        static void save(Context context, HistoryRecord record) {
            JSONArray all = read(context);
            JSONArray out = new JSONArray();
            try {
                out.put(new JSONObject().put("title", record.title).put("questionsJson", record.questionsJson)
                        .put("source", record.source).put("savedAt", record.savedAt));
                for (int i = 0; i < all.length(); i++) out.put(all.get(i));
            } catch (org.json.JSONException e) {
                // On a JSON error the save is skipped, and the stored list stays as it was.
                return;
            }
            prefs(context).edit().putString(KEY, out.toString()).apply();
        }

        /** The newest record whose title is the document's title or whose source is its file name; null if none. */
        public static HistoryRecord findMatchingRecord(Context context, DocItem item) {
            if (item == null) return null;
            JSONArray all = read(context);
            // The scan starts at index 0, so the newest match is returned first.
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.optJSONObject(i);
                if (o == null) continue;
                String t = o.optString("title", "");
                String s = o.optString("source", "");
                // Both the stored title and the stored source are compared with item.title, and
                // empty stored values never match.
                if ((!t.isEmpty() && t.equals(item.title)) || (!s.isEmpty() && s.equals(item.title))) {
                    HistoryRecord r = new HistoryRecord();
                    r.title = t;
                    // A record saved with a null questionsJson has no such key, because
                    // JSONObject.put with a null value removes the key, so it reads back as null
                    // here.
                    r.questionsJson = o.optString("questionsJson", null);
                    r.source = s;
                    r.savedAt = o.optLong("savedAt");
                    return r;
                }
            }
            return null;
        }

        private static JSONArray read(Context context) {
            try {
                // Missing preferences give an empty array. Corrupt content is also treated as
                // empty, so the next save replaces it with just the new record.
                return new JSONArray(prefs(context).getString(KEY, "[]"));
            } catch (org.json.JSONException e) {
                return new JSONArray();
            }
        }

        private static SharedPreferences prefs(Context context) {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
    }
}
