/*
 * Lets the user search from one input box in two ways: exams are matched locally against a list
 * fetched once in onCreate, and questions are found through a network search. Each keystroke runs
 * onTextChanged. It switches between the initial layout (hot tags and history) and the result
 * layout (tab row), filters exams at once, and schedules a debounced question search. questionMode
 * decides which result list is visible, and lastQuery lets the debounce and tab paths skip
 * repeating a term. Submitting from the keyboard, a hot tag or a history chip saves the term to a
 * five-entry history kept as JSON in preferences; on the question tab it also searches at once.
 */
package cn.pribetra.app.system.activity.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import cn.pribetra.app.R;
import cn.pribetra.app.container.ChipBlockRenderer;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.container.ZeroQtyRows;
import cn.pribetra.app.entity.learn.FreeExamListBean;
import cn.pribetra.app.entity.learn.QuestionLite;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.system.activity.learn.SelmeTroActivity;
import cn.pribetra.app.system.activity.learn.PracticeActivity;
import cn.pribetra.app.theme.ThemeBackgrounds;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.ContentAccessUtils;
import cn.pribetra.app.uilts.GsonUtils;
import cn.pribetra.app.uilts.StatusBarPadding;
import cn.pribetra.app.uilts.SystemUtils;

import com.google.gson.reflect.TypeToken;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

// 搜索页：免费考试本地匹配 + “题目”Tab 接口搜题
public class SearchExamActivity extends ThemedAppCompatActivity {

    private EditText searchInput;
    // 考试Tab
    private RecyclerView resultList;
    private TextView emptyView;
    private SearchExamAdapter examAdapter;
    // 题目Tab
    private RecyclerView questionList;
    private TextView questionEmptyView;
    private SearchQuestionAdapter questionAdapter;

    private LinearLayout historySection, historyTags, hotTags;
    private TextView hotTitle, examTab, questionTab;
    private LinearLayout tabRow;

    /**
     * Empty until loadFreeExams succeeds, then replaced with a new filtered, de-duplicated list;
     * filterExams always reads whatever list is current.
     */
    private List<FreeExamListBean> examList = new ArrayList<>();
    /**
     * Final and reused: cleared and refilled on each successful question search, and handed to
     * questionAdapter by reference, so the adapter and this field always share one list.
     */
    private final ArrayList<QuestionLite> questions = new ArrayList<>();

    /**
     * Set when a question request is sent, not when it returns; runDelayedSearch and
     * onQuestionTabClick compare against it to avoid sending the same term twice, and setTabMode
     * treats an empty value as "nothing searched yet".
     */
    private String lastQuery = "";
    /**
     * Newest first; saveHistory keeps it at five entries or fewer, though a list loaded from
     * preferences is used as stored.
     */
    private ArrayList<String> historyList = new ArrayList<>();

    /**
     * false means the exam tab is active; it is read by filterExams, setTabMode and the question
     * search callback to decide which result views may be shown.
     */
    private boolean questionMode = false;
    /**
     * Bound to the main looper so the debounced runnable runs on the UI thread, where it can read
     * searchInput directly; onDestroy clears all of its callbacks.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * The single scheduled debounce runnable, kept so the next keystroke can cancel it before
     * posting a new one.
     */
    private Runnable pendingSearch;
    private static final long DEBOUNCE_MS = 600;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a touch-down outside the focused EditText triggers this; if the keyboard was
        // actually hidden the event is consumed, so that tap does not also reach the view
        // underneath.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (SystemUtils.isTouchOutsideEditText(v, ev)) {
                boolean hideKeyboard = SystemUtils.hideKeyboard(v.getWindowToken(), this);
                if (hideKeyboard) {
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_exam);
        StatusBarPadding.applyTopSafeArea(this);
        searchInput = findViewById(R.id.et_search_input);
        resultList = findViewById(R.id.rv_search_result);
        emptyView = findViewById(R.id.tv_search_empty);
        // The clear button starts hidden and is shown only by the text watcher once the box holds
        // any character.
        findViewById(R.id.iv_search_clear).setOnClickListener(this::onClearInputClick);
        // 缺省隐藏清空按钮
        findViewById(R.id.iv_search_clear).setVisibility(View.GONE);

        hotTags = findViewById(R.id.ll_hot_tags);
        hotTitle = findViewById(R.id.tv_hot_title);
        historySection = findViewById(R.id.ll_history_section);
        historyTags = findViewById(R.id.ll_history_tags);
        findViewById(R.id.tv_clear_history).setOnClickListener(this::onClearHistoryClick);
        tabRow = findViewById(R.id.ll_tab_row);
        examTab = findViewById(R.id.tv_tab_exam);
        questionTab = findViewById(R.id.tv_tab_question);
        examTab.setOnClickListener(this::onExamTabClick);
        questionTab.setOnClickListener(this::onQuestionTabClick);
        questionList = findViewById(R.id.rv_search_question);
        questionEmptyView = findViewById(R.id.tv_search_empty_question);
        questionAdapter = new SearchQuestionAdapter();
        questionList.setLayoutManager(new LinearLayoutManager(this));
        questionList.setAdapter(questionAdapter);
        findViewById(R.id.iv_search_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.tv_search_cancel).setOnClickListener(this::onCancelClick);
        // Both adapters must exist before the first showResultState call with a keyword, because
        // setTabMode reads examAdapter's item count.
        examAdapter = new SearchExamAdapter();
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.setAdapter(examAdapter);

        // 热门标签（读配置，缺省用内置标签）
        String[] hot = RenderConfigProvider.loadLabels(this, "search_page", UiLabels.hotSearchTags());
        // Hot tags come from the "search_page" config, falling back to the built-in list. Tapping
        // one calls setText, which already fires the watcher (local filter plus debounced
        // schedule). submitSearch then saves history and, on the question tab, searches at once,
        // so the later debounced run finds the term equal to lastQuery and skips.
        ChipBlockRenderer.renderInline(this, hotTags, hot, "hot_tag",
                new ChipBlockRenderer.OnChipClick() {
                    @Override
                    public void onChip(String text, int index, boolean selected) {
                        searchInput.setText(text);
                        searchInput.setSelection(text.length());
                        filterExams(text);
                        submitSearch(text);
                    }
                });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 控制叉叉显隐
                findViewById(R.id.iv_search_clear).setVisibility((s == null || s.toString().isEmpty()) ? View.GONE : View.VISIBLE);
                // The clear button uses the untrimmed text but the layout uses the trimmed
                // keyword, so input of only spaces shows the clear button while staying in the
                // initial layout.
                String keyword = s == null ? "" : s.toString().trim();
                // 有输入 → 切到搜索结果态；清空 → 回到初始态
                showResultState(keyword);
                if (!keyword.isEmpty()) {
                    filterExams(keyword);  // 考试Tab当前匹配（本地）
                }
                // Called even with an empty keyword so that clearing the box cancels any pending
                // request.
                scheduleSearch(keyword);   // 题目Tab走接口（防抖）
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchInput.setOnEditorActionListener(this::onSearchAction);
        // History must be loaded before showResultState so the history section's visibility
        // reflects the saved list.
        historyList = loadHistory();
        renderHistoryTags();
        showResultState(searchInput.getText().toString().trim());
        // Asynchronous; exam results appear once onSuccess re-filters whatever text is in the box
        // by then.
        loadFreeExams();
        // 带入的搜索词 → 自动切到题目Tab搜题
        String jump = getIntent() == null ? null : getIntent().getStringExtra("keyword");
        if (jump != null && !jump.trim().isEmpty()) {
            String q = jump.trim();
            // setText fires the watcher (result layout, local filter, debounce). The tab switch
            // and direct search then set lastQuery, so the debounced run 600 ms later finds the
            // same term and does nothing.
            searchInput.setText(q);
            searchInput.setSelection(q.length());
            setTabMode(true); // 切到“题目”Tab
            searchQuestions2(q);
        }
    }


    @Override
    protected void onDestroy() {
        // 清理防抖待办，避免页面销毁后回调触发网络搜索
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onCancelClick(View v) {
        finish();
    }

    /**
     * Only the keyboard's search action is handled and consumed; any other action returns false
     * and keeps its default behaviour.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            submitSearch(searchInput.getText().toString().trim());
            return true;
        }
        return false;
    }

    private void onClearInputClick(View v) {
        searchInput.setText("");
    }

    /**
     * setText runs the watcher for the chip's term, then submitSearch moves the term to the front
     * of the history.
     */
    private void applyHistoryQuery(String query, View v) {
        searchInput.setText(query);
        searchInput.setSelection(query.length());
        submitSearch(query);
    }

    private void onClearHistoryClick(View v) {
        clearHistory();
    }

    private void onExamTabClick(View v) {
        setTabMode(false); // 在列表内搜
    }

    private void onQuestionTabClick(View v) {
        setTabMode(true); // 切到搜题
        String q = searchInput.getText().toString().trim();
        // A request is sent only for a non-empty term different from the last one searched, so
        // switching tabs back and forth reuses earlier question results.
        if (!q.isEmpty() && !q.equals(lastQuery)) {
            searchQuestions2(q);
        }
    }

    /**
     * Uses the stored user id and course code only; unlike searchQuestions2, there is no fallback
     * to another course key.
     */
    private void loadFreeExams() {
        // 读免费考试列表（按当前课程）
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        String cc = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        network.ApiClients.getInstance().getFreeExamList(uid == null ? "" : uid, cc).compose(network.RxSchedulers.applySchedulers()).subscribe(new network.DataObserver<List<FreeExamListBean>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNetError(int code, String msg) {
                // The error tip lands in the exam tab's empty view; a later showResultState or
                // filterExams call may hide or overwrite it.
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(network.DataObserver.netErrorTip(msg));
            }

            @Override
            public void onSuccess(List<FreeExamListBean> data) {
                // 过滤：课程标题不参与搜索；题数不符的试卷不参与搜索；同名试卷去重
                SearchExamActivity.this.examList = new java.util.ArrayList<>();
                // Entries pass three checks in order: not a course title, an accepted question
                // count, and a trimmed title not seen before. The first occurrence wins, so "Mock
                // A" and "Mock A " keep only the earlier entry, and a null title counts as "".
                if (data != null) {
                    java.util.Set<String> seen = new java.util.LinkedHashSet<>();
                    for (FreeExamListBean b : data) {
                        String t = b.getTitle() == null ? "" : b.getTitle();
                        if (AppUtils.isCourseTitle(t)) continue;
                        if (!ZeroQtyRows.keepQty(b.getQuestionNum())) continue;
                        if (!seen.add(t.trim())) continue;  // 同名只留一条
                        SearchExamActivity.this.examList.add(b);
                    }
                }
                // 考试Tab只在有关键词(filterExams)时才显示匹配项
                if (searchInput.getText().toString().trim().isEmpty()) {
                    // Re-applies the current text so the result area matches anything typed while
                    // the list was loading.
                    showResultState("");
                } else {
                    filterExams(searchInput.getText().toString().trim());
                }
            }
        });
    }

    private void showResultState(String keyword) {
        // The initial layout hides every result view. The result layout hands off to setTabMode
        // with the current mode, so the chosen tab survives edits to the text.
        boolean hasKeyword = keyword != null && !keyword.isEmpty();
        if (!hasKeyword) {
            hotTitle.setVisibility(View.VISIBLE);
            hotTags.setVisibility(View.VISIBLE);
            // History is shown only when non-empty; renderHistoryTags never sets this section
            // visible itself.
            historySection.setVisibility(historyList.isEmpty() ? View.GONE : View.VISIBLE);
            tabRow.setVisibility(View.GONE);
            resultList.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            questionList.setVisibility(View.GONE);
            questionEmptyView.setVisibility(View.GONE);
        } else {
            hotTitle.setVisibility(View.GONE);
            hotTags.setVisibility(View.GONE);
            historySection.setVisibility(View.GONE);
            tabRow.setVisibility(View.VISIBLE);
            setTabMode(questionMode); // 按当前Tab刷新结果区
        }
    }

    /**
     * Rebuilds every chip from scratch after each load, save or clear. An empty list also hides
     * the section, while a non-empty one leaves visibility to showResultState.
     */
    private void renderHistoryTags() {
        historyTags.removeAllViews();
        if (historyList.isEmpty()) {
            historySection.setVisibility(View.GONE);
            return;
        }
        for (String word : historyList) {
            TextView tv = new TextView(this);
            tv.setText(word);
            tv.setBackgroundResource(R.drawable.bg_chip_normal);
            tv.setTextColor(AppUtils.getColorById(R.color.color_text_main));
            tv.setTextSize(12f);
            tv.setPadding(toPx(12), toPx(6), toPx(12), toPx(6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = toPx(8);
            historyTags.addView(tv, lp);
            // Each chip's lambda captures its own word, so tapping it re-runs exactly that term.
            tv.setOnClickListener(vv -> applyHistoryQuery(word, vv));
        }
    }

    private int toPx(int dp) {
        // Rounds to the nearest pixel; at density 2.75, 12 dp becomes 33 px and 6 dp becomes 16.5,
        // which rounds to 17 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private ArrayList<String> loadHistory() {
        String raw = AppPreferences.getInstance().getStringOrEmpty("search_history");
        // A missing or empty value, or a JSON parse that fails or returns null, yields an empty
        // list, so the page still opens with no history.
        if (raw == null || raw.isEmpty()) return new ArrayList<>();
        try {
            // 用 TypeToken 取泛型类型反序列化
            java.lang.reflect.Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> list = GsonUtils.fromJsonType(raw, type);
            return list == null ? new ArrayList<>() : list;
        } catch (Exception e) {
            Log.e("yhzj", "loadHistory error: " + (e.getMessage() == null ? "" : e.getMessage()));
            return new ArrayList<>();
        }
    }

    private void saveHistory(String keyword) {
        // A repeated term is removed first and re-added at the front. Example: [a,b,c,d,e] plus
        // "c" gives [c,a,b,d,e], while plus "f" gives [f,a,b,c,d,e], trimmed to [f,a,b,c,d]. The
        // list is then written back and the chips redrawn.
        if (keyword == null || keyword.isEmpty()) return;
        historyList.remove(keyword);
        historyList.add(0, keyword);
        while (historyList.size() > 5) historyList.remove(historyList.size() - 1);
        AppPreferences.getInstance().putString("search_history", GsonUtils.toJson(historyList));
        renderHistoryTags();
    }

    private void clearHistory() {
        // Drops the stored key and the in-memory list; renderHistoryTags then hides the section
        // because the list is empty.
        AppPreferences.getInstance().remove("search_history");
        historyList.clear();
        renderHistoryTags();
    }

    private void filterExams(String keyword) {
        if (keyword == null || keyword.isEmpty()) {
            examAdapter.setItems(new ArrayList<>());
            resultList.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            return;
        }
        // Matches are case-sensitive substrings of title and category joined with no separator, so
        // title "Math" with category "Final" forms "MathFinal" and also matches "hFi". Results are
        // computed even on the question tab, so switching back shows them without refiltering.
        List<FreeExamListBean> result = new ArrayList<>();
        for (FreeExamListBean exam : examList) {
            String name = (exam.getTitle() == null ? "" : exam.getTitle()) + (exam.getCategoryName() == null ? "" : exam.getCategoryName());
            if (name.contains(keyword)) {
                result.add(exam);
            }
        }
        examAdapter.setItems(result);
        resultList.setVisibility(questionMode ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(!questionMode && result.isEmpty() ? View.VISIBLE : View.GONE);
        // The empty text is set even on the question tab, so it is ready when the user switches
        // back.
        if (result.isEmpty()) {
            emptyView.setText(getString(R.string.jtb_searchexamactivity_01) + keyword + getString(R.string.jtb_searchexamactivity_02));
        }
    }

    // 防抖：停止输入 600ms 后才发请求（考试Tab走本地，无需防抖）
    private void scheduleSearch(String keyword) {
        // The previous runnable is cancelled first, so at most one search is ever pending and only
        // the latest keyword can fire.
        if (pendingSearch != null) uiHandler.removeCallbacks(pendingSearch);
        if (keyword.isEmpty()) {
            pendingSearch = null;
            return;
        }
        // The keyword is captured now; runDelayedSearch later compares it with the live text to
        // detect edits made during the delay.
        pendingSearch = () -> runDelayedSearch(keyword);
        uiHandler.postDelayed(pendingSearch, DEBOUNCE_MS);
    }

    private void runDelayedSearch(String keyword) {
        // A request is sent only if the text is unchanged since scheduling and differs from
        // lastQuery.
        String cur = searchInput.getText().toString().trim();
        if (!cur.equals(keyword)) return; // 期间又改了词，丢弃旧请求
        if (cur.equals(lastQuery)) return;   // 已搜过，不重复请求
        searchQuestions2(cur);
    }

    // 提交搜索：存历史
    private void submitSearch(String keyword) {
        // Blank input is ignored entirely: no history entry and no layout change.
        if (keyword == null || keyword.isEmpty()) return;
        saveHistory(keyword);
        showResultState(keyword);        // 进入搜索结果态
        // On the exam tab nothing else is needed, since local results were already filtered as the
        // user typed.
        if (questionMode) searchQuestions2(keyword);
    }

    // 切Tab只换结果区，不重搜不清
    private void setTabMode(boolean question) {
        // Only re-styles the tabs and changes visibility. The question list or its empty view
        // shows only after a search has been sent; the exam branch shows the empty view whenever
        // the adapter holds no rows, using the text filterExams last set.
        questionMode = question;
        examTab.setBackground(question ? null : ThemeBackgrounds.createThemedBackground(examTab.getContext()));
        examTab.setTextColor(question ? AppUtils.getColorById(R.color.color_text_aux) : AppUtils.getColorById(R.color.color_brand_deep));
        questionTab.setBackground(question ? ThemeBackgrounds.createThemedBackground(questionTab.getContext()) : null);
        questionTab.setTextColor(question ? AppUtils.getColorById(R.color.color_brand_deep) : AppUtils.getColorById(R.color.color_text_aux));
        if (question) {
            resultList.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            boolean hasKeyword = !lastQuery.isEmpty();
            questionList.setVisibility(hasKeyword && !questions.isEmpty() ? View.VISIBLE : View.GONE);
            questionEmptyView.setVisibility(hasKeyword && questions.isEmpty() ? View.VISIBLE : View.GONE);
        } else {
            questionList.setVisibility(View.GONE);
            questionEmptyView.setVisibility(View.GONE);
            emptyView.setVisibility(examAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            resultList.setVisibility(View.VISIBLE);
        }
    }

    // 调接口全局搜题
    private void searchQuestions2(String keyword) {
        // lastQuery is recorded before the request, so even a failed request counts as searched
        // for the duplicate checks.
        if (keyword.isEmpty()) return;
        lastQuery = keyword;
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        String cc = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        // Falls back to the "user_choose_course" preference when no course code is stored.
        if (cc == null || cc.isEmpty()) cc = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
        network.ApiClients.getInstance().searchQuestions(uid == null ? "" : uid, cc == null ? "" : cc, keyword, 20).compose(network.RxSchedulers.applySchedulers()).subscribe(new network.DataObserver<java.util.ArrayList<QuestionLite>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNetError(int code, String msg) {
                // A network error only shows a toast; the lists keep whatever they showed before.
                AppUtils.postToast(network.DataObserver.netErrorTip(msg));
            }

            @Override
            public void onError(Throwable e) {
                Log.e("yhzj", "searchQuestions onError: " + (e == null ? "null" : e.toString()));
                // 优先显示分类文案，否则用默认提示
                String t = network.DataObserver.classifyText(e);
                AppUtils.postToast(t == null ? getString(R.string.copy_java_search_exam_activity_001) : t);
            }

            @Override
            public void onSuccess(java.util.ArrayList<QuestionLite> body) {
                // The shared list is refilled in place, then the adapter is reset with the same
                // reference.
                questions.clear();
                if (body != null) questions.addAll(body);
                questionAdapter.setItems(questions);
                if (questions.isEmpty()) {
                    questionList.setVisibility(View.GONE);
                    // Visibility honours questionMode, so results that arrive while the exam tab
                    // is active stay hidden until setTabMode(true) reveals them.
                    questionEmptyView.setVisibility(questionMode ? View.VISIBLE : View.GONE);
                    questionEmptyView.setText(questionEmptyView.getContext().getString(R.string.copy_java_search_exam_activity_002));
                } else {
                    questionList.setVisibility(questionMode ? View.VISIBLE : View.GONE);
                    questionEmptyView.setVisibility(View.GONE);
                }
            }
        });
    }

    // 题目类型中文
    private static String typeLabel(String type) {
        if ("1".equals(type)) {
            return "单选";
        }
        if ("2".equals(type)) {
            return "多选";
        }
        if ("3".equals(type)) {
            return "判断";
        }
        return "其它";
    }

    // 题目 Adapter：题干 + 题型角标 + 来源
    class SearchQuestionAdapter extends RecyclerView.Adapter<SearchQuestionAdapter.QuestionViewHolder> {
        private List<QuestionLite> items = new ArrayList<>();

        @NonNull
        @Override
        public QuestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SearchExamActivity.this).inflate(R.layout.item_search_question, parent, false);
            return new QuestionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull QuestionViewHolder holder, int position) {
            QuestionLite q = items.get(position);
            holder.contentView.setText(q.getContent() == null ? "--" : q.getContent());
            holder.typeView.setText(typeLabel(q.getType()));
            String src = q.getExamTitle();
            // The source line gets its prefix only when an exam title exists; otherwise it is
            // blank.
            holder.sourceView.setText(src == null || src.isEmpty() ? "" : getString(R.string.jtb_searchexamactivity_06) + src);
            // The divider is hidden on the last row only.
            holder.dividerView.setVisibility(position == items.size() - 1 ? View.GONE : View.VISIBLE);
            holder.itemView.setOnClickListener(v -> openQuestion(q, v));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        void setItems(List<QuestionLite> list) {
            // Keeps the caller's list without copying and redraws every row.
            items = list;
            notifyDataSetChanged();
        }

        // 有所属试卷 → 打开刷题；否则提示
        private void openQuestion(QuestionLite q, View v) {
            // Only questions with an exam id open practice; others show a toast. A null exam title
            // gets a default page title.
            if (q.getExamId() == null || q.getExamId().isEmpty()) {
                AppUtils.postToast(getString(R.string.jtb_searchexamactivity_07));
                return;
            }
            PracticeActivity.startWithGate(SearchExamActivity.this, q.getExamId(), q.getExamTitle() == null ? "题目练习" : q.getExamTitle(), "chapter", 1);
        }

        class QuestionViewHolder extends RecyclerView.ViewHolder {
            TextView contentView, typeView, sourceView;
            View dividerView;

            QuestionViewHolder(@NonNull View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.tv_q_content);
                typeView = itemView.findViewById(R.id.tv_q_type);
                sourceView = itemView.findViewById(R.id.tv_q_source);
                dividerView = itemView.findViewById(R.id.v_row_divider);
            }
        }
    }

    class SearchExamAdapter extends RecyclerView.Adapter<SearchExamAdapter.ExamViewHolder> {
        private List<FreeExamListBean> items = new ArrayList<>();

        @NonNull
        @Override
        public ExamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(SearchExamActivity.this).inflate(R.layout.item_search_exam, parent, false);
            return new ExamViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ExamViewHolder holder, int position) {
            FreeExamListBean e = items.get(position);
            holder.titleView.setText(e.getTitle() == null ? "--" : e.getTitle());
            // Question counts of zero or less show as 0, and the category is appended with a
            // separator only when present.
            holder.metaView.setText((e.getQuestionNum() > 0 ? e.getQuestionNum() : 0) + getString(R.string.jtb_searchexamactivity_04) + (e.getCategoryName() == null ? "" : " · " + e.getCategoryName()));
            holder.dividerView.setVisibility(position == items.size() - 1 ? View.GONE : View.VISIBLE);
            // Shows the free label when the exam is free or content access is locked; otherwise
            // "VIP", each with its own chip style.
            boolean free = e.getIsFree() || ContentAccessUtils.isAccessLocked(SearchExamActivity.this);
            holder.tagView.setText(free ? getString(R.string.jtb_searchexamactivity_05) : "VIP");
            if (free) {
                holder.tagView.setBackgroundResource(R.drawable.bg_chip_off_v2);
                holder.tagView.setTextColor(AppUtils.getColorById(R.color.color_text_sub));
            } else {
                holder.tagView.setBackgroundResource(R.drawable.bg_chip_gold_v2);
                holder.tagView.setTextColor(AppUtils.getColorById(R.color.color_gold_deep));
            }
            // 点击 → 章节类走刷题，否则开考试
            holder.itemView.setOnClickListener(v -> openExam(e, v));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        void setItems(List<FreeExamListBean> list) {
            items = list;
            notifyDataSetChanged();
        }

        // categoryName 或标题含"章节" → 走刷题，否则开考试
        private void openExam(FreeExamListBean e, View v) {
            // Either field containing "章节" routes to practice with the exam id. Otherwise the exam
            // opens through startExamTry, preferring the user exam id and using the exam id only
            // when that is null.
            boolean chapter = (e.getCategoryName() != null && e.getCategoryName().contains("章节"))
                    || (e.getTitle() != null && e.getTitle().contains("章节"));
            if (chapter) {
                PracticeActivity.startWithGate(SearchExamActivity.this, e.getExamId(), e.getTitle() == null ? "章节练习" : e.getTitle(), "chapter", 1);
            } else {
                SelmeTroActivity.startExamTry(SearchExamActivity.this, 0, e.getUserExamId() == null ? e.getExamId() : e.getUserExamId(), 0);
            }
        }

        class ExamViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView tagView;
            TextView metaView;
            View dividerView;

            ExamViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tv_result_title);
                tagView = itemView.findViewById(R.id.tv_result_tag);
                metaView = itemView.findViewById(R.id.tv_result_meta);
                dividerView = itemView.findViewById(R.id.v_row_divider);
            }
        }
    }

}
