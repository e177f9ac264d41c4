/*
 * Shows the search start screen, made of hot keywords loaded from the server and a search history
 * kept per user in AppPreferences. The history is stored as one comma-joined string under a
 * per-user key, and refreshHistoryView rebuilds historyKeywords from it and hides the history
 * section when that list is empty. Tapping a hot or history tag posts a ValueHolder with the
 * keyword on the default EventBus and adds the keyword to the history if it is new. Each tag
 * adapter wraps its list object itself, so the lists are changed in place and then
 * notifyDataChanged is called.
 */
package cn.pribetra.app.nursenews.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.StringLists;

import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import de.greenrobot.event.EventBus;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import app.model2.ValueHolder;

import io.reactivex.disposables.Disposable;

import base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchInitFragment extends BaseFragment {

    @BindView(R.id.hot_flow)
    TagFlowLayout mHotFlow;
    @BindView(R.id.history_flow)
    TagFlowLayout mHistoryFlow;
    @BindView(R.id.layout_history_search)
    LinearLayout layoutHistorySearch;
    @BindView(R.id.hot_error_bar)
    View mHotErrorBar;
    @BindView(R.id.hot_retry_tv)
    TextView mHotRetry;
    @BindView(R.id.txt_search_clear)
    TextView tvClear;

    private TagAdapter<String> historyAdapter;
    private TagAdapter<String> hotAdapter;
    /**
     * Same instance that historyAdapter holds; refill it rather than reassign it.
     */
    private ArrayList<String> historyKeywords = new ArrayList<>();
    private final List<String> hotKeywords = new ArrayList<>();

    @Override
    protected void loadData() {

    }

    private void refreshHistoryView() {
        String history = AppPreferences.getInstance().getStringOrEmpty(getHistoryKey());

        // The string is split on commas, so a keyword containing a comma comes back as separate
        // entries.
        ArrayList<String> earls = StringLists.toArrayList(history.split(","));

        historyKeywords.clear();
        if (earls != null)
            historyKeywords.addAll(earls);

        boolean visible = historyKeywords != null && !historyKeywords.isEmpty();
        layoutHistorySearch.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (historyAdapter != null) {
            historyAdapter.notifyDataChanged();
        }
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_init;
    }

    /**
     * Null or empty results keep the previous keywords; a failure shows the error bar, which
     * onRetryClick hides before loading again.
     */
    private void loadHotKeywords() {
        ApiClients.getIpService().searchHotKey()
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<List<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(List<String> results) {
                        if (results == null || results.isEmpty()) return;
                        hotKeywords.clear();
                        hotKeywords.addAll(results);
                        if (hotAdapter != null) {
                            hotAdapter.notifyDataChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (mHotErrorBar != null) {
                            mHotErrorBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    protected void onRestoreState(Bundle savedState) {

    }

    /**
     * E.g. user_id "42" gives "history_42", while a missing or empty id gives "history_default".
     */
    private String getHistoryKey() {
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        return "history_" + (userId == null || userId.isEmpty() ? "default" : userId);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // History is reloaded each time the fragment is shown again, picking up changes saved
        // elsewhere under the same key.
        if (!hidden) {
            refreshHistoryView();
        }
    }

    @Override
    public void onViewCreated(@Nullable View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both adapters are set up before the request starts, so onSuccess can notify the hot
        // adapter, and before refreshHistoryView notifies the history adapter.
        initHotFlow();
        initHistoryFlow();
        loadHotKeywords();

        mHotRetry.setOnClickListener(this::onRetryClick);
        tvClear.setOnClickListener(this::onClearClick);

        refreshHistoryView();
    }

    private void initHistoryFlow() {
        historyAdapter = new TagAdapter<String>(historyKeywords) {
            @Override
            public View getView(FlowLayout parent, int position, String keyword) {
                View item = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_search_lv, parent, false);
                TextView history = item.findViewById(R.id.item_history_tv);
                history.setText(keyword);
                ImageView delete = item.findViewById(R.id.history_delete);
                delete.setOnClickListener(v -> removeHistoryItem(position, v));
                return item;
            }

            private void removeHistoryItem(int position, View view) {
                // position was captured when the tag was built, so it is range-checked against the
                // current list before removal.
                if (position < 0 || position >= historyKeywords.size()) return;
                historyKeywords.remove(position);
                persistHistory();
                refreshHistoryView();
            }
        };
        mHistoryFlow.setAdapter(historyAdapter);
        mHistoryFlow.setOnTagClickListener(this::onHistoryTagClick);
    }

    private void initHotFlow() {
        hotAdapter = new TagAdapter<String>(hotKeywords) {
            @Override
            public View getView(FlowLayout parent, int position, String keyword) {
                TextView item = (TextView) LayoutInflater.from(getContext())
                        .inflate(R.layout.item_search_gv, parent, false);
                item.setText(keyword);
                return item;
            }
        };
        mHotFlow.setAdapter(hotAdapter);
        mHotFlow.setOnTagClickListener(this::onHotTagClick);
    }

    private boolean onHistoryTagClick(View view, int position, FlowLayout parent) {
        saveSearchKeyword(historyKeywords.get(position));
        return true;
    }

    private boolean onHotTagClick(View view, int position, FlowLayout parent) {
        saveSearchKeyword(hotKeywords.get(position));
        return true;
    }

    private void onRetryClick(View v) {
        mHotErrorBar.setVisibility(View.GONE);
        loadHotKeywords();
    }

    private void onClearClick(View v) {
        historyKeywords.clear();
        persistHistory();
        refreshHistoryView();
    }

    /**
     * The event is posted on every tap, duplicates included; a new keyword is appended at the end,
     * while an existing one keeps its place.
     */
    private void saveSearchKeyword(String keyword) {
        EventBus.getDefault().post(new ValueHolder(keyword));

        boolean exists = false;
        for (String k : historyKeywords) {
            if (k.equals(keyword)) {
                exists = true;
            }
        }
        if (!exists) {
            historyKeywords.add(keyword);
            persistHistory();
            refreshHistoryView();
        }
    }

    private void persistHistory() {
        // Writes the list under the current user's key; refreshHistoryView reads it back by
        // splitting on commas.
        AppPreferences.getInstance().putString(getHistoryKey(), StringLists.joinNonEmpty(historyKeywords));
    }


    @Override
    public String getTitle() {
        return null;
    }
}
