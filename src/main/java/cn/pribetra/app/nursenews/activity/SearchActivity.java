/*
 * Runs a search screen that swaps two fragments in one container: an initial fragment, and a
 * result fragment built from a keyword. A keyword comes either from the keyboard's search action
 * or from an EventBus ValueHolder event. Only the keyboard path records the keyword in a per-user
 * list of up to five recent keywords, which is saved as one comma-joined preference string. The
 * cancel button and the back key both return from results to the initial fragment before they
 * close the screen. net() fills historyList, and onSearchAction reads it.
 */
package cn.pribetra.app.nursenews.activity;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.nursenews.fragment.SearchInitFragment;
import cn.pribetra.app.nursenews.fragment.SearchResultFragment;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.StringLists;
import cn.pribetra.app.uilts.SystemUtils;

import app.model2.ValueHolder;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity {

    @BindView(R.id.clear)
    ImageView mClear;
    @BindView(R.id.cancel_tv)
    TextView mCancelTv;
    @BindView(R.id.search_edit)
    EditText mSearchEdit;
    /**
     * Created once and re-added whenever the user leaves results, so the same instance is reused
     * each time.
     */
    private SearchInitFragment initFragment;
    /**
     * Replaced on every search. Its visibility decides whether cancel and back return to the
     * initial fragment or close the screen.
     */
    private SearchResultFragment resultFragment;
    /**
     * Recent keywords, oldest first. It holds the comma-split form of the stored string and is
     * written back to preferences after each keyboard search.
     */
    ArrayList<String> historyList;
    @BindView(R.id.search_well)
    View mSearchWell;


    private void loadHistory() {
        // getStringOrEmpty lets split run without a null check; e.g. "flu,asthma" becomes [flu,
        // asthma].
        String joined = AppPreferences.getInstance()
                .getStringOrEmpty(historyKey());
        historyList = StringLists.toArrayList(joined.split(","));
    }

    // History is stored per user, falling back to a shared key when no one is logged in
    private String historyKey() {
        String uid = AppPreferences.getInstance()
                .getStringOrDefault("user_id", "");
        if (uid == null || uid.isEmpty()) uid = "default";
        // e.g. user id "42" gives "history_42", and no user gives "history_default".
        return "history_" + uid;
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    public String getActivityTitle() {
        return "搜索";
    }

    @Override
    protected void initUiAndListener() {
        showInitFragment();
        setupListeners();
    }
    @Override
    protected void net() {
        loadHistory();
    }

    private void showInitFragment() {
        initFragment = new SearchInitFragment();
        addFragment(initFragment, R.id.container);
    }

    private void setupListeners() {
        mSearchEdit.setOnEditorActionListener(this::onSearchAction);
        mSearchEdit.setOnFocusChangeListener(this::onSearchFocusChanged);
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is trimmed first, so input of only spaces keeps the clear icon hidden.
                mClear.setVisibility(TextUtils.isEmpty(mSearchEdit.getText().toString().trim()) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @OnClick({R.id.cancel_tv, R.id.clear, R.id.search_edit})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_tv:
                // From results, cancel goes back to the initial fragment; otherwise it closes the
                // activity.
                if (resultFragment!=null&&resultFragment.isVisible()) {
                    addFragment(initFragment, R.id.container);
                } else
                    finish();
                break;
            case R.id.clear:
                mSearchEdit.setText("");
                break;
            // Clicks on the field itself fall through with no action.
            case R.id.search_edit:
                break;
        }
    }

    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String key = mSearchEdit.getText().toString().trim();
            // Blank input returns false, so the action is not consumed and neither the fragment
            // nor the history changes.
            if (TextUtils.isEmpty(key)) return false;
            resultFragment = SearchResultFragment.newInstance(key);
            addFragment(resultFragment, R.id.container);
            // Keep at most five recent searches, dropping the oldest
            if(!historyList.contains(key)) {
                // e.g. with [a, b, c, d, e], searching "f" drops "a" and gives [b, c, d, e, f];
                // searching "c" instead leaves the order unchanged.
                if(historyList.size()>=5) historyList.remove(0);
                historyList.add(key);
            }
            // The list is written back after every keyboard search, even when it did not change.
            AppPreferences.getInstance()
                    .putString(historyKey(),
                            StringLists.joinNonEmpty(historyList));
            // Returning true consumes the search action.
            return true;
        }
        return false;

    }
    @Override
    public void onBackPressed() {
        // Mirrors the cancel button, so both ways out behave the same.
        if (resultFragment!=null&&resultFragment.isVisible()) {
            addFragment(initFragment, R.id.container);
        } else
            super.onBackPressed();
    }
    private void onSearchFocusChanged(View v, boolean hasFocus) {
        // Swaps the search box background to show whether the field has focus.
        mSearchWell.setBackgroundResource(hasFocus ? R.drawable.search_focus_v2 : R.drawable.search_bg_v2);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void changeFrangment(ValueHolder stringValueHolder) {
        if (stringValueHolder==null){
            return;
        }
        String key = stringValueHolder.getValue();
        SystemUtils.hideKeyboardFromView(mSearchEdit);
        resultFragment = SearchResultFragment.newInstance(key);
        addFragment(resultFragment, R.id.container);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
