/*
 * Shows news as tabs, one page per news type that NewsTypePresenter reports back through
 * notifyChangeByNewsType. Types are requested only while titleTypes is still empty. Each new type
 * list refills titleTypes and updateTabs, which feeds the nav bar, builds the pages and then jumps
 * once to the tab named by the "news_zone" argument. Nav bar taps move the ViewPager, and page
 * changes move the nav bar and scroll it so the chosen item sits near the screen centre. Once the
 * view is created it also asks the server about the app version and may show an update dialog.
 */
package cn.pribetra.app.nursenews.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.CheckVersion;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.nursenews.activity.SearchActivity;
import cn.pribetra.app.nursenews.bean.SignSate;
import cn.pribetra.app.nursenews.bean.TitleType;
import cn.pribetra.app.nursenews.util.IViewNewsFragment;
import cn.pribetra.app.nursenews.view.NewsNavBar;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.DeviceInfo;
import cn.pribetra.app.uilts.EmptyUtils;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.MarketUtils;
import cn.pribetra.app.uilts.NotifySettings;
import cn.pribetra.app.uilts.SystemUtils;
import cn.pribetra.app.view.CommonTitleBar;
import cn.pribetra.app.view.UpdateVersionDialog;

import app.newsfeed.NewsTypePresenter;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import network.ApiClients;
import network.RxSchedulers;

import adapter.TabPagerAdapter;
import r0.EventBusFragment;
import app.news.fragment.NewsListFragment;

public class NewsFragment extends EventBusFragment implements IViewNewsFragment {
    @BindView(R.id.title_bar)
    CommonTitleBar mTitleBar;
    @BindView(R.id.news_nav_bar)
    NewsNavBar mNewsNavBar;
    @BindView(R.id.viewpager)
    ViewPager viewpager;
    /**
     * Last offset computed by computeNavOffset; it is returned again when the selected item's view
     * is not laid out.
     */
    private int navScrollOffset = 0;
    /**
     * Read from the arguments in onViewCreated and set back to null by selectZoneTab, so the jump
     * to a zone happens at most once.
     */
    private String newsZone;
    NewsTypePresenter presenter;


    /**
     * Only ever set to true here, when the last entry of the check-in log is positive.
     */
    boolean checkedInToday;
    SignSate signState;

    List<CheckBox> checkBoxList = new ArrayList<>();
    List<TextView> textViewList = new ArrayList<>();
    List<TitleType> titleTypes = new ArrayList<>();
    List<Fragment> pageFragments = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_news;
    }

    @Override
    public String getTitle() {
        return mTitleBar.getTitle();
    }

    /**
     * Returns early once types are loaded, so the calls from onResume and onHiddenChanged do not
     * refetch; presenter must already exist, which onViewCreated ensures.
     */
    public void loadNewsTypes() {
        if (!titleTypes.isEmpty()) {
            return;
        }
        presenter.getNewsType();
    }

    private void selectZoneTab() {
        String target = newsZone;
        if (target == null || target.trim().isEmpty()) return;

        // Strips a leading number and any dashes or spaces after it, e.g. "03-Surgery" or "5
        // Surgery" become "Surgery".
        String targetClean = target.trim().replaceAll("^[0-9]+[-\\s]*", "").trim();
        // 用完就清除
        newsZone = null;

        if (targetClean.isEmpty() || titleTypes.isEmpty() || viewpager == null || mNewsNavBar == null) return;

        // 1) 精确匹配优先，其次包含匹配
        int matchPosition = -1;
        // An exact match on the trimmed title wins and stops the loop, otherwise the first title
        // containing the target is kept; for titles ["Internal Medicine", "Medicine"] and target
        // "Medicine", index 0 is held by containment, then index 1 matches exactly.
        for (int i = 0; i < titleTypes.size(); i++) {
            TitleType item = titleTypes.get(i);
            String title = (item == null) ? null : item.getTitle();
            if (title != null) {
                if (title.trim().equals(targetClean)) {
                    matchPosition = i;
                    break;
                }
                if (matchPosition < 0 && title.contains(targetClean)) {
                    matchPosition = i;
                }
            }
        }

        if (matchPosition < 0) return;

        // 2) 切换 ViewPager 和 NewsNavBar
        viewpager.setCurrentItem(matchPosition, false);
        // ViewPager reports a selection only when the page changes, so the nav bar is set directly
        // for the case where the match is already the current page.
        mNewsNavBar.setCurrentPosition(matchPosition);

    }

    /**
     * Null or empty lists leave the current tabs unchanged; otherwise titleTypes is refilled in
     * place, which keeps the same list instance the nav bar was given.
     */
    @Override
    public void notifyChangeByNewsType(List<TitleType> types) {

        if (types == null) {
            return;
        }
        if (types.isEmpty()) {
            return;
        }

        if (titleTypes == null) {
            return;
        }
        titleTypes.clear();
        titleTypes.addAll(types);

        updateTabs();
    }

    @Override
    public void notifyChangeBySign(SignSate signSate) {

        // Stored even when null, before the null check.
        this.signState = signSate;
        if (signSate == null) {
            return;
        }

        String last_checkin = signState.getLast_checkin();
        List<Integer> days = signState.getCheckin_log();

        // Takes the last entry of the check-in log, or 0 for an empty log; a positive value marks
        // today as checked in.
        int index = days.size() - 1;
        int flag = index >= 0 ? days.get(index) : 0;
        if (flag > 0) {
            checkedInToday = true;
        }


        if (last_checkin != null) {
            // Keeps the first ten characters of last_checkin; a shorter string makes substring
            // throw StringIndexOutOfBoundsException.
            AppPreferences.getInstance().putStringCompat("today", last_checkin.substring(0, 10), true);
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.unSubscribe();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        loadNewsTypes();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        loadNewsTypes();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        if (getArguments() != null) {
            newsZone = getArguments().getString("news_zone");
        }

        // The presenter is created before initListeners and checkAppVersion; every later
        // loadNewsTypes call relies on it.
        presenter = new NewsTypePresenter(this, mContext);
        initListeners();

        checkAppVersion();

    }

    private void checkAppVersion() {
        // An empty app version is sent as "0".
        String currentVersionName = EmptyUtils.isEmpty2(DeviceInfo.getAppVersion()) ? "0" : DeviceInfo.getAppVersion();
        ApiClients.getIpService()
                .checkVersion(currentVersionName, "", "2")
                .compose(RxSchedulers.<Data<CheckVersion>>ioToMain())
                .subscribe(new Observer<Data<CheckVersion>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Data<CheckVersion> data) {
                        if (data == null || data.data == null) {
                            return;
                        }
                        try {
                            LogUtils.logDebug("当前版本号:" + currentVersionName + "后台返回版本号：" + data.data.getVersion() + "，更新方式 " + data.data.getIsUpdate());
                            int updateMode = data.data.getIsUpdate();
                            // The server reply is logged first, and the dialog is skipped entirely
                            // when the user has turned off upgrade popups.
                            if (!NotifySettings.isUpgradePopupEnabled(getActivity())) {
                                LogUtils.logDebug("升级提醒已按用户偏好关闭，跳过自动弹窗");
                                return;
                            }
                            UpdateVersionDialog dialog = new UpdateVersionDialog(getActivity(), data.data.getVersion());
                            dialog.setUpdateListener(() -> onUpdateDecided(updateMode, dialog));
                            // Mode 0 shows the dialog with no close button and mode 1 with one;
                            // any other mode builds a dialog but never shows it.
                            if (updateMode == 0) {
                                dialog.show();
                                dialog.showCloseButton(false);
                            } else if (updateMode == 1) {
                                dialog.show();
                                dialog.showCloseButton(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * In mode 0 the dialog is dismissed before the store opens; in mode 1 it stays open behind the
     * store.
     */
    private void onUpdateDecided(int updateMode, UpdateVersionDialog dialog) {
        if (updateMode == 0) {
            dialog.dismiss();
        }
        MarketUtils.openAppStore(getActivity());
    }

    private void initListeners() {
        mTitleBar.setLeftTextVisible(false);
        mTitleBar.setOnBackClickListener(NewsFragment::onBackClick);
        mTitleBar.setOnRightIcon1ClickListener(this::onSearchClick);

        mNewsNavBar.setOnItemClickListener((position, label) ->
                onNavItemSelected(position, label));

        viewpager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mNewsNavBar.setCurrentPosition(position);
                int offset = computeNavOffset(position);
                navScrollOffset = offset;
                mNewsNavBar.smoothScrollBy(offset, 0);
            }
        });
    }

    /**
     * Returns how far the nav bar must scroll to centre the item; e.g. an item from 300 to 500 px
     * on a 720 px screen has centre 400, giving 400 - 360 = 40 px to the right.
     */
    private int computeNavOffset(int position) {
        LinearLayoutManager lm = (LinearLayoutManager) mNewsNavBar.getLayoutManager();
        View child = lm.findViewByPosition(position);
        if (child == null) {
            return navScrollOffset;
        }
        int childLeft = lm.getDecoratedLeft(child);
        int childRight = lm.getDecoratedRight(child);
        int screen = SystemUtils.getScreenWidth(getActivity());
        int center = (childLeft + childRight) / 2;
        return center - (screen / 2);
    }

    private static void onBackClick(View v) {

    }

    private void onSearchClick(View v) {
        Intent intent = new Intent(mContext, SearchActivity.class);
        mContext.startActivity(intent);
    }

    private void onNavItemSelected(int position, String label) {
        viewpager.setCurrentItem(position, false);
    }

    /**
     * For each type it reuses a child fragment already registered under the switcher tag for the
     * pager id and index, or else creates a NewsListFragment with that index and the type's id, so
     * page order matches titleTypes.
     */
    private void setupPagerAdapter() {
        pageFragments.clear();
        for (int i = 0; i < titleTypes.size(); i++) {
            TitleType type = titleTypes.get(i);
            Fragment existing = getChildFragmentManager().findFragmentByTag(
                    "android:switcher:" + viewpager.getId() + ":" + i);
            if (existing == null) {
                Fragment frag = new NewsListFragment();
                Bundle args = new Bundle();
                args.putInt("position", i);
                args.putString("id", type.getId());
                frag.setArguments(args);
                pageFragments.add(frag);
            } else {
                pageFragments.add(existing);
            }
        }
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager(), pageFragments);
        viewpager.setAdapter(adapter);
    }

    /**
     * Pages must exist before selectZoneTab runs, because its setCurrentItem needs an adapter with
     * enough items.
     */
    private void updateTabs() {
        if (mNewsNavBar != null) {
            mNewsNavBar.setData(titleTypes);
            if (!titleTypes.isEmpty()) {
                setupPagerAdapter();
                selectZoneTab();
            }
        }
    }

}
