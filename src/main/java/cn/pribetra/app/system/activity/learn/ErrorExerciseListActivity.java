/*
 * Shows one user's wrong-question collection for a course, grouped under title tabs. After
 * initUiAndListener reads the course extras and creates the adapters, net() fetches the titles and
 * then the list of the first title, choosing the single or multi list by the title's listType. A
 * tab click or a pull-to-refresh goes through reload, which loads the clicked title's list or
 * falls back to net(). Each load re-arms a 25-second check that shows the error text if nothing
 * arrived. The empty panel and the list card are toggled as a pair by showEmptyState and
 * showError.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.ManyExerciseAdapter;
import cn.pribetra.app.adapter.learn.SingleExerciseAdapter;
import cn.pribetra.app.adapter.learn.error.ErrorExercisesTitleAdapter;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.ZeroQtyRows;
import cn.pribetra.app.entity.learn.CollectExercisesMany;
import cn.pribetra.app.entity.learn.CollectExercisesSingle;
import cn.pribetra.app.entity.learn.UserErrorTitle;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.SwipeRefreshStyler;
import cn.pribetra.app.view.CommonTitleBar;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import app.model2.ShowProgressEvent;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

/**
 * 错题集列表
 */
public class ErrorExerciseListActivity extends BaseActivity {

    private List<CollectExercisesSingle> singleExercises;//单选

    /**
     * Initial backing list for manyAdapter; it starts empty until a multi list loads.
     */
    private List<MultiItemEntity> multiExercises;

    /**
     * Initial list for titleAdapter; a titles response replaces the adapter's data only when it
     * holds two or more titles.
     */
    private List<UserErrorTitle> titles;

    private String userId;//用户id

    private String courseId;

    private String courseName;

    private SingleExerciseAdapter singleAdapter;

    private ManyExerciseAdapter manyAdapter;

    /**
     * Title from the last tab click; it stays null until the first click, which makes reload fall
     * back to net().
     */
    private UserErrorTitle selectedTitle;
    ErrorExercisesTitleAdapter titleAdapter;
    /**
     * Index of the highlighted tab, reapplied after each titles load and on reload; it starts at 0
     * to match the first title that net() loads.
     */
    private int selectedTitlePos = 0;

    @BindView(R.id.common_title)
    CommonTitleBar commonTitle;

    @BindView(R.id.recycler_h)
    RecyclerView recyclerTitle;

    @BindView(R.id.recycler)
    RecyclerView recycler;

    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;

    @BindView(R.id.tv_eel_empty)
    TextView tvEelEmpty;

    @BindView(R.id.ll_list_card)
    LinearLayout llListCard;

    @BindView(R.id.ll_empty)
    LinearLayout llEmpty;
    /**
     * Bound to the main looper so the delayed check runs on the UI thread, where it reads adapters
     * and views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Shows the error state if nothing was loaded and no hint is shown after the delay
    private final Runnable hideEmptyRunnable = new Runnable() {
        @Override
        public void run() {
            // True when neither adapter has items; a null adapter counts as empty.
            boolean noData = !((manyAdapter != null && manyAdapter.getItemCount() != 0) || (singleAdapter != null && singleAdapter.getItemCount() != 0));
            // The hint counts as missing if the panel is absent or not visible, or the text is
            // absent or blank; a visible panel whose text is only spaces still counts as missing.
            boolean hintMissing = llEmpty == null || llEmpty.getVisibility() != View.VISIBLE || tvEelEmpty == null || tvEelEmpty.getText() == null || tvEelEmpty.getText().toString().trim().isEmpty();
            // The isFinishing check keeps the error state off a screen that is closing.
            if (noData && hintMissing && !isFinishing()) showError(true);
        }
    };




    /**
     * Starts this screen with the course id and name as extras; initUiAndListener reads them back
     * under the same two keys.
     */
    public static void start(Context context,String courseId,String courseName){
        Intent starter = new Intent(context, ErrorExerciseListActivity.class);
        starter.putExtra("course_id",courseId);
        starter.putExtra("course_name",courseName);
        context.startActivity(starter);
    }


    @Override
    public String getActivityTitle() {
        return "错题集列表";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_exercise_list;
    }

    @Override
    protected void initUiAndListener() {
        userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        // Missing extras or missing keys both end up as empty strings, so the requests never get a
        // null course id.
        courseId = getIntent().getExtras() == null ? "" : getIntent().getExtras().getString("course_id");
        courseName = getIntent().getExtras() == null ? "" : getIntent().getExtras().getString("course_name");
        if (courseId == null) courseId = "";
        if (courseName == null) courseName = "";
        singleExercises = new ArrayList<>();
        titles = new ArrayList<>();
        multiExercises = new ArrayList<>();
        titleAdapter = new ErrorExercisesTitleAdapter( mContext, titles);
        recyclerTitle.setAdapter(titleAdapter);
        recycler.setLayoutManager(new LinearLayoutManager(mContext));
        // Both list adapters exist before any request, so the callbacks and showError can call
        // setNewData on them; recycler is given one of them only when a list arrives.
        singleAdapter = new SingleExerciseAdapter( mContext, singleExercises, 1);
        manyAdapter = new ManyExerciseAdapter(multiExercises,  mContext, 1);
        commonTitle.setmTitle(courseName);
        String titleCopy = RenderConfigProvider.copyOverride(this, "ErrorExerciseListActivity", "bar_title");
        // A non-blank override replaces the course name in the title bar.
        if (titleCopy != null && titleCopy.trim().length() > 0) commonTitle.setmTitle(titleCopy);
        titleAdapter.setOnItemClickListener((adapter, view, position) -> {

            selectedTitle = (UserErrorTitle) adapter.getItem(position);
            selectedTitlePos = position;
            reload();
        });
        setupRefresh();
    }

    /**
     * Turns the multi response into a two-level list: a group is kept only if keepQty accepts its
     * total count and at least one sub-exam passes keepQty on its own count. The last kept sub of
     * each group is flagged with setLastOne. For subs A, B and C where B is rejected, the group
     * gets A (not last) then C (last). The input must not be null; callers pass only non-empty
     * lists.
     */
    public ArrayList<MultiItemEntity> buildMultiItems(List<CollectExercisesMany> list) {
        ArrayList<MultiItemEntity> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CollectExercisesMany many = list.get(i);
            if (many == null || !ZeroQtyRows.keepQty(many.getAllQuestionNum())) continue;
            List<CollectExercisesMany.UserExamsBean> subs = new ArrayList<>();
            if (many.getUserExams() != null) for (CollectExercisesMany.UserExamsBean bean : many.getUserExams()) if (bean != null && ZeroQtyRows.keepQty(bean.getQuestionNum())) subs.add(bean);
            // A group whose subs are all rejected is dropped entirely.
            if (subs.isEmpty()) continue;
            for (int k = 0; k < subs.size(); k++) {
                subs.get(k).setLastOne(k == subs.size() - 1);
                many.addSubItem(subs.get(k));

            }
            result.add(many);
        }
        return result;
    }

    @Override
    protected void net() {
        scheduleEmptyCheck();
        ApiClients.getIpService().queryErrorTitle(userId, courseId).timeout(20, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain()).subscribe(new DataObserver<ArrayList<UserErrorTitle>>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // A failed titles request hides the tab row as well as the lists.
                showError(true);
            }

            @Override
            public void onFinal() {
                LoadingDialogs.dismiss(loadDialog);
                // The spinner is stopped here only if it is shown; onSuccess also stops it
                // directly.
                if(swipeRefresh!=null&&swipeRefresh.isShown()){
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onNetError(int errorCode, String message) {
                super.onNetError(errorCode, message);
                showError(true);
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                addDisposables(disposable);
            }

            @Override
            public void onSuccess(ArrayList<UserErrorTitle> userErrorTitles) {
                if (userErrorTitles != null && userErrorTitles.size() > 0) {
                    // With a single title the tab row is hidden and titleAdapter keeps its old
                    // data.
                    if (userErrorTitles.size() > 1) {
                        recyclerTitle.setVisibility(View.VISIBLE);
                        titleAdapter.setNewData(userErrorTitles);
                        titleAdapter.setSelectedPosition(selectedTitlePos);
                    } else {
                        recyclerTitle.setVisibility(View.GONE);
                    }

                    // A listType of "1" loads the single list; any other value loads the multi
                    // list. This path always loads the title at index 0.
                    if (userErrorTitles.get(0).getListType().equals("1")) {
                        loadSingleExercises(userErrorTitles.get(0).getId());
                    } else {
                        loadMultiExercises(userErrorTitles.get(0).getId());
                    }
                } else {
                    // No titles: both lists are cleared and the empty hint is shown.
                    if(swipeRefresh!=null){
                        swipeRefresh.setRefreshing(false);
                    }
                    recyclerTitle.setVisibility(View.GONE);
                    manyAdapter.setNewData(new ArrayList<>());
                    singleAdapter.setNewData(new ArrayList<>());
                    showEmptyState(true);
                }
            }
        });
    }

    /**
     * Fetches the single list for title id; a failure calls showError(false), so the tab row stays
     * visible and another tab can still be picked.
     */
    private void loadSingleExercises(String id) {
        ApiClients.getIpService().queryErrorSingle(userId, courseId, id).timeout(20, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain()).subscribe(new DataObserver<ArrayList<CollectExercisesSingle>>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                showError(false);
            }

            @Override
            public void onFinal() {
                LoadingDialogs.dismiss(loadDialog);
                if(swipeRefresh!=null&&swipeRefresh.isShown()){
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onNetError(int errorCode, String message) {
                super.onNetError(errorCode, message);
                showError(false);
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                addDisposables(disposable);
            }

            @Override
            public void onSuccess(ArrayList<CollectExercisesSingle> userErrorTitles) {
                // The adapter is set on every success because the single and multi lists share one
                // RecyclerView.
                recycler.setAdapter(singleAdapter);
                if (userErrorTitles != null && userErrorTitles.size() > 0) {
                    singleAdapter.setNewData(userErrorTitles);
                } else {
                    singleAdapter.setNewData(new ArrayList<>());
                }
                // A null or empty response shows the hint; anything else hides it and shows the
                // list card.
                showEmptyState(userErrorTitles == null || userErrorTitles.isEmpty());
                if(swipeRefresh!=null){
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Fetches the multi list for title id and shows it through buildMultiItems; failures keep the
     * tab row visible, as in loadSingleExercises.
     */
    private void loadMultiExercises(String id) {
        ApiClients.getIpService().queryErrorMany(userId, courseId, id).timeout(20, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain()).subscribe(new DataObserver<ArrayList<CollectExercisesMany>>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                showError(false);
            }

            @Override
            public void onFinal() {
                LoadingDialogs.dismiss(loadDialog);
                if(swipeRefresh!=null&&swipeRefresh.isShown()){
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onNetError(int errorCode, String message) {
                super.onNetError(errorCode, message);
                showError(false);
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                addDisposables(disposable);
            }

            @Override
            public void onSuccess(ArrayList<CollectExercisesMany> list) {
                recycler.setAdapter(manyAdapter);
                if (list != null && list.size() > 0) {
                    manyAdapter.setNewData(buildMultiItems(list));
                } else {
                    manyAdapter.setNewData(new ArrayList<>());
                }
                // The hint depends on the raw response size, not on how many groups
                // buildMultiItems kept.
                showEmptyState(list == null || list.isEmpty());
                if(swipeRefresh!=null){
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Runs on the main thread for each ShowProgressEvent; the dialog it stores in loadDialog is
     * dismissed by the onFinal of whichever request finishes.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void showProgress(ShowProgressEvent showProgressEvent) {
        loadDialog = LoadingDialogs.show(this);
    }

    /**
     * Removing the pending check first means only the newest countdown runs: a refresh at 10 s
     * moves the check from 25 s to 35 s.
     */
    private void scheduleEmptyCheck() {
        handler.removeCallbacks(hideEmptyRunnable);
        handler.postDelayed(hideEmptyRunnable, 25000);
    }

    private void reload() {
        scheduleEmptyCheck();
        // The highlight and scroll are updated before the request, so the tab row reflects a click
        // at once.
        titleAdapter.setSelectedPosition(selectedTitlePos);
        titleAdapter.notifyDataSetChanged();
        scrollTitleTo(selectedTitlePos);
        try {
            // If no tab has been clicked yet, selectedTitle is null, so the titles and first list
            // are loaded again.
            if (selectedTitle == null) net();
            else if ("1".equals(selectedTitle.getListType())) loadSingleExercises(selectedTitle.getId());
            else loadMultiExercises(selectedTitle.getId());
        } catch (Exception e) {
            // Exceptions thrown while starting a request are only logged.
            LogUtils.logDebug(e.toString());
        }
    }

    /**
     * Posting defers the scroll until the row has been laid out. It aims one position early so the
     * neighbouring tab stays in view: pos 3 scrolls to 2, while pos 0 stays at 0.
     */
    private void scrollTitleTo(int pos) {
        if (recyclerTitle == null || pos < 0) return;
        recyclerTitle.post(() -> {
            try {
                recyclerTitle.scrollToPosition(Math.max(0, pos - 1));
            } catch (Throwable e) {
                LogUtils.logIgnored(e);
            }
        });
    }

    /**
     * The empty panel and the list card are shown as opposites; if the panel is missing, the empty
     * text view is toggled in its place.
     */
    private void setEmptyVisible(boolean show) {
        if (llEmpty != null) llEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
        else if (tvEelEmpty != null) tvEelEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
        if (llListCard != null) llListCard.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void setupRefresh() {
        // Swipe-to-refresh calls reload, so a refresh repeats the selected tab, or net() if no tab
        // was clicked.
        SwipeRefreshStyler.setRefreshingWithMainColor(swipeRefresh);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }

    /**
     * Returns at once if the views are gone. The hint text is the first non-blank of the two
     * override keys, then the string resource.
     */
    private void showEmptyState(boolean show) {
        if (tvEelEmpty == null) return;
        if (!show) {
            setEmptyVisible(false);
            return;
        }
        String text = RenderConfigProvider.copyOverride(this, "ErrorExerciseListActivity", "view.tv_eel_empty");
        if (text == null || text.trim().length() == 0) {
            text = RenderConfigProvider.copyOverride(this, "ErrorExerciseListActivity", "state.empty");
        }
        if (text == null || text.trim().length() == 0) text = getString(R.string.copy_java_error_exercises_activity_001);
        tvEelEmpty.setText(text);
        setEmptyVisible(true);
    }

    private void showError(boolean clearTitle) {
        if (tvEelEmpty == null) return;
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        // clearTitle is true only when the titles request fails; list failures keep the tabs.
        if (clearTitle && recyclerTitle != null) recyclerTitle.setVisibility(View.GONE);
        manyAdapter.setNewData(new ArrayList<>());
        singleAdapter.setNewData(new ArrayList<>());
        // Empties both lists before showing the error text, so the delayed check then finds no
        // data.
        tvEelEmpty.setText(getString(R.string.copy_java_do_exam_activity_032));
        setEmptyVisible(true);
    }
}
