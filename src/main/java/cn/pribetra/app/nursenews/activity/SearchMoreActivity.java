/*
 * Searches courses on the server and shows the results in a paged, pull-to-refresh list, while the
 * user's search history from the server is shown as tappable tags. Three panels take turns: the
 * hint text, the history tags and the result list, and each network callback shows one and hides
 * the others. initUiAndListener sets up the adapter and listeners and reads the user id, and net()
 * then loads the history. searchCourses runs for the keyboard search action, a history tag tap,
 * pull-to-refresh and load-more. Callers that start a new search set pageNo to 1 first, while
 * load-more reuses the page number that the last successful response advanced.
 */
package cn.pribetra.app.nursenews.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.home.HotCourseAdapter;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.course.HistorySearchBean;
import cn.pribetra.app.entity.course.HotCourseBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.home.CourseDetailsActivity;
import cn.pribetra.app.system.activity.learn.LearnDetailsActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.SwipeRefreshStyler;
import cn.pribetra.app.uilts.SystemUtils;
import cn.pribetra.app.view.EmptyView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import network.ApiClients;
import network.BaseObserver;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class SearchMoreActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    @BindView(R.id.ed_search_content)
    EditText edSearchContent;
    @BindView(R.id.img_delete_content)
    ImageView imgDeleteContent;
    @BindView(R.id.tv_search_cancel)
    TextView tvSearchCancel;
    @BindView(R.id.tv_delete_history)
    TextView tvDeleteHistory;
    @BindView(R.id.flow_history)
    TagFlowLayout flowHistory;
    @BindView(R.id.fl_history)
    LinearLayout flHistory;
    @BindView(R.id.empty_view)
    EmptyView emptyView;
    @BindView(R.id.rlv_search)
    RecyclerView rlvSearch;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.search_well)
    View searchWell;
    @BindView(R.id.tv_hint_guide)
    TextView tvHintGuide;
    /**
     * Copy of the tags currently shown; the tag click listener indexes into it by position.
     */
    private List<HistorySearchBean> historyList;
    private List<HotCourseBean.RecordsBean> records;
    /**
     * Read from preferences in initUiAndListener and sent with every history, search and delete
     * request.
     */
    private String userId;
    private HotCourseAdapter adapter;
    private void searchCourses() {
        // Hides the hint and history panels so only the result list is visible while a search
        // runs.
        tvHintGuide.setVisibility(View.GONE);
        flHistory.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        String searchContent = "";
        // searchContent ends up as the trimmed text, so blank input sends an empty keyword rather
        // than being rejected.
        if (!edSearchContent.getText().toString().trim().equals("")) {
            searchContent = edSearchContent.getText().toString().trim();
        }
        // pageNo and pageSize are inherited fields; pageNo is the page requested next.
        ApiClients.getIpService().homeCourseSearch(searchContent, pageNo, pageSize, userId)
        .compose(RxSchedulers.ioToMain())
        .subscribe(new DataObserver<HotCourseBean>() {
            @Override
            public void onSuccess(HotCourseBean data) {
                if (adapter == null) {
                    return;
                }
                // A total of zero puts the empty view in place of the list.
                if (data.getTotal() == 0) {
                    adapter.setEmptyView(emptyView);
                }
                if (data.getRecords() != null && !data.getRecords().isEmpty()) {
                    // e.g. page 1 returns ten records: they replace the list and pageNo becomes 2.
                    // The next load-more then asks for page 2 and appends.
                    adapter.loadMoreComplete();
                    int pageNumber = pageNo;
                    BaseQuickAdapter adapterFinal = adapter;
                    List<HotCourseBean.RecordsBean> list = data.getRecords();
                    if (pageNumber == 1) {
                        adapterFinal.setNewData(list);
                    } else {
                        adapterFinal.addData(list);
                    }
                    pageNo++;
                } else {
                    // An empty page ends load-more. On page 1 the list is also replaced, which
                    // clears results from an earlier search.
                    adapter.loadMoreEnd();
                    if (SearchMoreActivity.this.pageNo == 1) {
                        adapter.setNewData(data.getRecords());
                    }
                }
            }

            @Override
            public void onSubscribe(Disposable d) {
                addDisposables(d);
            }

            @Override
            public void onFinal() {
                super.onFinal();
                if (refreshLayout!= null) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onNetError(int code, String msg) {
                super.onNetError(code, msg);
                adapter.setEmptyView(emptyView);
            }
        });
    }
    private void deleteHistory() {
        // Passes the user id and an empty second argument. Only a reply code of 0 switches to the
        // hint panel, but the server's message is shown as a toast either way.
        ApiClients.getIpService().deleteHistorySearch(userId, "")
        .compose(RxSchedulers.ioToMain())
        .subscribe(new BaseObserver<Data>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposables(d);
            }

            @Override
            public void onNext(Data data) {
                if(data.getCode() == 0) {
                    flHistory.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.GONE);
                    tvHintGuide.setVisibility(View.VISIBLE);
                }
                AppUtils.postToast(data.getMsg().toString());
            }
        });
    }
    private void showHistory(ArrayList<HistorySearchBean> historys) {
        // The field is refilled from the response so that tag positions match list positions.
        historyList.clear();
        historyList.addAll(historys);
        flowHistory.setAdapter(new TagAdapter<HistorySearchBean>(historys) {
            @Override
            public View getView(FlowLayout parent, int position, HistorySearchBean tag) {
                TextView tv = (TextView) LayoutInflater.from(mContext).inflate(R.layout.adapter_history_search, flowHistory, false);
                // Long keywords are cut to ten characters
                String str = tag.getKeyWord();
                if (str != null && str.length() > 10) {
                    // e.g. a 12-character keyword shows as its first 10 characters followed by
                    // "...".
                    str = str.substring(0, 10) + "...";
                } else if (str == null) {
                    str = "";
                }
                tv.setText(str);
                return tv;

            }
        });
        flowHistory.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // Fills the search field with the full keyword, not the shortened label, and
                // starts a fresh search from page 1.
                if (historyList.get(position) != null) {
                    edSearchContent.setText(historyList.get(position).getKeyWord());
                    pageNo = 1;
                    searchCourses();
                }
                return false;
            }
        });
    }
    private void onSearchFocusChanged(View v, boolean hasFocus) {
        searchWell.setBackgroundResource(hasFocus ? R.drawable.search_focus_v2 : R.drawable.search_bg_v2);
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_more;
    }

    @Override
    public String getActivityTitle() {
        return "搜索";
    }
    @Override
    protected void initUiAndListener() {
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        records = new ArrayList<>();
        historyList = new ArrayList<>();
        rlvSearch.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new HotCourseAdapter(mContext, records);
        rlvSearch.setAdapter(adapter);
        // The bound empty view is replaced by a new one carrying the not-found text; this new
        // instance is what the adapter shows when there are no results.
        emptyView = new EmptyView(mContext);
        emptyView.setText(emptyView.getContext().getString(R.string.copy_java_search_more_activity_001));
        SwipeRefreshStyler.setRefreshingWithMainColor(refreshLayout);
        refreshLayout.setRefreshing(false);
        refreshLayout.setOnRefreshListener(this);
        // Load-more is triggered as the RecyclerView scrolls and calls onLoadMoreRequested.
        adapter.setOnLoadMoreListener(this, rlvSearch);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                HotCourseBean.RecordsBean subject = (HotCourseBean.RecordsBean) adapter.getItem(position);
                // Type 1 opens the learning detail screen, passing the display type as a string;
                // any other type opens the course detail screen by id.
                if (subject.getType() == 1) {
                    LearnDetailsActivity.launch(SearchMoreActivity.this.mContext,String.valueOf(subject.getDisplayType()),
                            subject.getId(),"",0,subject.getCourseName(),
                            null,subject.getImgUrl());
                } else {
                    CourseDetailsActivity.start(SearchMoreActivity.this.mContext, subject.getId());
                }
            }
        });
        edSearchContent.setOnFocusChangeListener((v, hasFocus) -> onSearchFocusChanged(v, hasFocus));
        edSearchContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Starts a new search from page 1 and hides the keyboard; returning true consumes
                // the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    pageNo = 1;
                    searchCourses();
                    SystemUtils.hideKeyboardFromView(edSearchContent);
                    return true;
                }
                return false;
            }
        });
        edSearchContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the untrimmed length, so spaces alone still show the delete icon.
                if (edSearchContent != null && edSearchContent.getText().toString().length() > 0) {
                    imgDeleteContent.setVisibility(View.VISIBLE);
                } else {
                    imgDeleteContent.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    @Override
    protected void net() {
        ApiClients.getIpService().courseHistorySearch(userId)
        .compose(RxSchedulers.ioToMain())
        .subscribe(new DataObserver<ArrayList<HistorySearchBean>>() {
            @Override
            public void onSuccess(ArrayList<HistorySearchBean> data) {
                // A non-empty history shows the tags; a null or empty one falls back to the hint
                // text.
                if (data != null && data.size() > 0) {
                    tvHintGuide.setVisibility(View.GONE);
                    flHistory.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                    showHistory(data);
                } else {
                    flHistory.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.GONE);
                    tvHintGuide.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSubscribe(Disposable d) {
                addDisposables(d);
            }
        });
    }
    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads from the first page.
        pageNo = 1;
        searchCourses();
    }
    @OnClick({R.id.img_delete_content, R.id.tv_search_cancel, R.id.tv_delete_history})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_delete_content:
                // Empties the field and the results, then reloads the history so that the history
                // or hint panel comes back.
                edSearchContent.setText("");
                adapter.setNewData(new ArrayList<>());
                net();
                break;
            case R.id.tv_search_cancel:
                finish();
                break;
            case R.id.tv_delete_history:
                deleteHistory();
                break;
        }
    }
    @Override
    public void onLoadMoreRequested() {
        // Uses the current pageNo, which the last successful page has already advanced.
        searchCourses();
    }
}
