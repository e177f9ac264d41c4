/*
 * Shows the wrong-question book: counters from queryWrongStats and course groups from
 * queryErrorExercises, filtered by the All, Review or Mastered tab. initUiAndListener wires up the
 * views and selects All. net() sends both requests for the same user id and course code. A pull to
 * refresh or a successful clear-all runs net() again. The groups field holds everything the server
 * returned; the tab only changes which groups the adapter gets, so switching tabs needs no new
 * request.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.ErrorExercisesBean;
import cn.pribetra.app.entity.learn.WrongStatsBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.CommonTitleBar;

import io.reactivex.disposables.Disposable;
import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrong-question book: the user's wrong questions grouped by course, with the counts of all,
 * pending and today's wrong questions. The "scope" extra ("user" or "subject") picks whether every
 * course or only the chosen one is listed. Tapping a group opens its question list.
 */
public class ErrorExercisesActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Tab ids used by selectTab and filter. They are only compared with ==, so their values just
     * need to differ.
     */
    static final int TAB_ALL = 0;
    static final int TAB_REVIEW = 1;
    static final int TAB_MASTERED = 2;

    CommonTitleBar commonTitle;
    RecyclerView recycler;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView tvWrongBooks;
    TextView tvWrongQues;
    TextView tvWrongReview;
    TextView tvWrongToday;
    TextView labelStat1;
    TextView labelStat2;
    TextView labelStat3;
    TextView labelStat4;
    TextView tvTabAll;
    TextView tvTabReview;
    TextView tvTabMastered;
    TextView tvSrcWrong;
    TextView tvSrcCollect;
    TextView tvEeDesc;
    LinearLayout llFilters;
    TextView fltType;
    TextView fltChapter;
    TextView fltReal;
    TextView fltTimes;
    HorizontalScrollView fltOptsScroll;
    LinearLayout fltOptsBox;
    TextView fltHint;
    LinearLayout llDist;
    LinearLayout distBody;
    LinearLayout distBars;
    TextView distSum;
    TextView distEmpty;
    TextView distByVolume;
    TextView distByTimes;
    TextView tvEeClear;
    TextView tvEeLeftover;
    LinearLayout llClearRow;

    /**
     * Read from preferences once during setup. It is an empty string when no user is stored, and
     * it is sent to the server as it is.
     */
    private String userId;
    private int tab = TAB_ALL;
    /**
     * Every group from the last successful response, unfiltered. tvWrongBooks counts these groups,
     * not the ones shown.
     */
    private final List<ErrorExercisesBean> groups = new ArrayList<>();
    private final GroupAdapter adapter = new GroupAdapter();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_error_exercises;
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.ee_title);
    }

    @Override
    protected void initUiAndListener() {
        userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        commonTitle.setOnBackClickListener(v -> finish());
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(this);
        tvTabAll.setOnClickListener(v -> selectTab(TAB_ALL));
        tvTabReview.setOnClickListener(v -> selectTab(TAB_REVIEW));
        tvTabMastered.setOnClickListener(v -> selectTab(TAB_MASTERED));
        tvSrcCollect.setOnClickListener(v -> startActivity(CollectExercisesActivity.class));
        tvEeClear.setOnClickListener(v -> clearAll());
        // This runs before any response arrives, so the first draw has no groups: distEmpty is
        // shown and the clear row is hidden until net() fills groups.
        selectTab(TAB_ALL);
    }

    @Override
    protected void net() {
        // Both requests use the same course code, so the counters and the groups cover the same
        // scope.
        String course = scopeCourseCode();
        ApiClients.getIpService().queryWrongStats(userId, course)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<WrongStatsBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(WrongStatsBean stats) {
                        // If tvWrongQues is null the bound views are gone, and the response is
                        // dropped.
                        if (stats == null || tvWrongQues == null) return;
                        tvWrongQues.setText(String.valueOf(stats.getTotal()));
                        tvWrongReview.setText(String.valueOf(stats.getPending()));
                        tvWrongToday.setText(String.valueOf(stats.getToday()));
                        // tvEeLeftover repeats the pending count inside the clear row's text.
                        tvEeLeftover.setText(getString(R.string.ee_leftover, stats.getPending()));
                    }
                });
        ApiClients.getIpService().queryErrorExercises(userId, course)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<ErrorExercisesBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(ArrayList<ErrorExercisesBean> data) {
                        // The list is cleared even when data is null, so an empty response empties
                        // the list instead of leaving stale groups.
                        groups.clear();
                        if (data != null) groups.addAll(data);
                        if (tvWrongBooks != null) showGroups();
                    }

                    @Override
                    public void onFinal() {
                        // Only the list request stops the refresh spinner, so the counters may
                        // still change after the spinner stops.
                        super.onFinal();
                        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onRefresh() {
        net();
    }

    /**
     * Marks exactly one tab view as selected and re-filters the groups already held, without a new
     * request.
     */
    private void selectTab(int which) {
        tab = which;
        tvTabAll.setSelected(which == TAB_ALL);
        tvTabReview.setSelected(which == TAB_REVIEW);
        tvTabMastered.setSelected(which == TAB_MASTERED);
        showGroups();
    }

    /** Groups shown under a tab: review keeps those with questions not yet mastered, mastered those with any mastered. */
    static List<ErrorExercisesBean> filter(List<ErrorExercisesBean> all, int tab) {
        // Take three groups: 5 wrong with 5 mastered, 4 wrong with 1 mastered, and 3 wrong with 0
        // mastered. All keeps all three. Review drops the first, since 5 - 5 = 0. Mastered drops
        // the last.
        List<ErrorExercisesBean> out = new ArrayList<>();
        for (ErrorExercisesBean g : all) {
            // A group with more mastered than wrong questions also gives a result of zero or less,
            // so it is left out of Review.
            if (tab == TAB_REVIEW && g.getIncorrectQuestionCount() - g.getMasteredCount() <= 0) continue;
            if (tab == TAB_MASTERED && g.getMasteredCount() <= 0) continue;
            out.add(g);
        }
        return out;
    }

    private void showGroups() {
        List<ErrorExercisesBean> shown = filter(groups, tab);
        tvWrongBooks.setText(String.valueOf(groups.size()));
        // distEmpty follows the filtered list, while the clear row follows all groups. So a tab
        // with nothing to show still offers clear-all when other groups exist.
        distEmpty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        llClearRow.setVisibility(groups.isEmpty() ? View.GONE : View.VISIBLE);
        adapter.setData(shown);
    }

    /**
     * Clears the wrong questions of the current course code on the server, then reloads counters
     * and groups through net(), but only on success. If the clear fails, the screen keeps its old
     * data.
     */
    private void clearAll() {
        ApiClients.getIpService().clearWrongAll(userId, scopeCourseCode())
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(Object value) {
                        net();
                    }
                });
    }

    /**
     * Keeps its own copy of the list, so later changes to groups do not reach it until setData is
     * called.
     */
    private class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<ErrorExercisesBean> data = new ArrayList<>();

        void setData(List<ErrorExercisesBean> items) {
            data.clear();
            data.addAll(items);
            // The whole list is redrawn on each call, because filtering can change any row.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are plain TextViews built in code, so a holder needs no view lookups and an
            // empty anonymous ViewHolder is enough.
            TextView row = new TextView(parent.getContext());
            int pad = getResources().getDimensionPixelSize(R.dimen.gap_12);
            row.setPadding(pad, pad, pad, pad);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ErrorExercisesBean g = data.get(position);
            ((TextView) holder.itemView).setText(getString(R.string.ee_group_row, g.getTitle(), g.getIncorrectQuestionCount(), g.getMasteredCount()));
            // The listener is set again on every bind because a recycled row may have shown
            // another group. It captures this row's group and opens that group's question list by
            // course id and title.
            holder.itemView.setOnClickListener(v -> ErrorExerciseListActivity.start(mContext, g.getCourseId(), g.getTitle()));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }
}
