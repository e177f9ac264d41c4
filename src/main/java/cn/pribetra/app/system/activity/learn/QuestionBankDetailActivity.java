/*
 * Shows a question bank's detail screen: the course type id and title come from the launching
 * intent, the title fills the hero header, and three tabs switch between intro, catalog and
 * reviews. A TreeOutlineRenderer draws the catalog into catalogListLayout and reports back through
 * its Host callbacks. Those callbacks drive applyState, the stat text views and chapter
 * navigation. net() requires a stored user id before asking the renderer to load, and otherwise
 * sends the user to the login screen. The L5 page code is pushed onto PageBreadcrumb in
 * initUiAndListener and removed with popIfLast in onDestroy.
 */
package cn.pribetra.app.system.activity.learn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.layer.LayerPageRegistry;
import app.layer.PageBreadcrumb;
import app.layer.PageLabel;
import cn.pribetra.app.R;
import cn.pribetra.app.container.TreeOutlineRenderer;
import cn.pribetra.app.layer.LayerNavigator;
import cn.pribetra.app.layer.LayerPageActivity;
import cn.pribetra.app.share.ShareCenter;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.theme.ThemeBackgrounds;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.LoadingDialogs;

/** 题库详情页（L5）。 */
public class QuestionBankDetailActivity extends BaseActivity {

    /**
     * Intent extra keys shared by start() and initUiAndListener; both sides must use the same
     * constants.
     */
    private static final String EXTRA_COURSE_TYPE_ID = "courseTypeId";
    private static final String EXTRA_BANK_TITLE = "bankTitle";
    /**
     * Page codes resolved through LayerPageRegistry; L5 is also the breadcrumb entry for this
     * screen.
     */
    private static final String PAGE_CODE_L5 = "content.L5";
    private static final String PAGE_CODE_L6 = "content.L6";

    /**
     * Defaults only; initUiAndListener overwrites both from the intent.
     */
    private String courseTypeId = "";
    private String bankTitle = "题库详情";

    private TextView heroTitleView;
    private TextView statQuestionsView;
    private TextView statChaptersView;
    private TextView statRateView;

    private TextView tabIntro;
    private TextView tabCatalog;
    private TextView tabReviews;

    private LinearLayout introLayout;
    private LinearLayout catalogLayout;
    private LinearLayout reviewsLayout;

    /**
     * Catalog state views; showPanel makes at most one of list, loading, empty and error visible.
     */
    private LinearLayout catalogListLayout;
    private TextView catalogLoadingView;
    private TextView catalogEmptyView;
    private LinearLayout catalogErrorLayout;
    private TextView catalogRetryView;

    private TreeOutlineRenderer treeRenderer;
    /**
     * Non-null only while the loading state is active, so repeated loading reports do not stack
     * dialogs.
     */
    private Dialog loadingDialog;

    /**
     * Replaces null arguments so this launch path never stores a null extra.
     */
    public static void start(Context context, String courseTypeId, String bankTitle) {
        Intent intent = new Intent(context, QuestionBankDetailActivity.class);
        intent.putExtra(EXTRA_COURSE_TYPE_ID, courseTypeId == null ? "" : courseTypeId);
        intent.putExtra(EXTRA_BANK_TITLE, bankTitle == null ? "题库详情" : bankTitle);
        context.startActivity(intent);
    }

    @Override
    public String getActivityTitle() {
        return "题库详情";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_question_bank_detail;
    }

    @Override
    protected void initUiAndListener() {
        // The push happens before describePath is read below; onDestroy undoes it with popIfLast.
        PageBreadcrumb.push(PAGE_CODE_L5);
        courseTypeId = getIntent().getStringExtra(EXTRA_COURSE_TYPE_ID);
        if (courseTypeId == null) courseTypeId = "";
        bankTitle = getIntent().getStringExtra(EXTRA_BANK_TITLE);
        // Unlike start(), an empty title also falls back to the default, not just null.
        if (bankTitle == null || bankTitle.isEmpty()) bankTitle = "题库详情";

        heroTitleView = findViewById(R.id.tv_p0_hero_title);
        statQuestionsView = findViewById(R.id.tv_p0_stat_questions);
        statChaptersView = findViewById(R.id.tv_p0_stat_chapters);
        statRateView = findViewById(R.id.tv_p0_stat_rate);
        tabIntro = findViewById(R.id.tv_tab_intro);
        tabCatalog = findViewById(R.id.tv_tab_catalog);
        tabReviews = findViewById(R.id.tv_tab_reviews);
        introLayout = findViewById(R.id.ll_p0_intro);
        catalogLayout = findViewById(R.id.ll_p0_catalog);
        reviewsLayout = findViewById(R.id.ll_p0_reviews);
        catalogListLayout = findViewById(R.id.ll_catalog_list);
        catalogLoadingView = findViewById(R.id.tv_catalog_loading);
        catalogEmptyView = findViewById(R.id.tv_catalog_empty);
        catalogErrorLayout = findViewById(R.id.ll_catalog_error);
        catalogRetryView = findViewById(R.id.tv_catalog_retry);

        if (heroTitleView != null) heroTitleView.setText(bankTitle);

        // The Host links renderer output back into this screen: state goes to applyState, stats
        // fill the header, and chapter taps open the L6 page.
        treeRenderer = new TreeOutlineRenderer(new TreeOutlineRenderer.Host() {
            @Override public Activity activity() { return QuestionBankDetailActivity.this; }
            @Override public void onOpenChapter(String chapterId, String chapterTitle) {
                // If no page is registered under the L6 code, a chapter tap does nothing.
                PageLabel l6 = LayerPageRegistry.findByCode(PAGE_CODE_L6);
                if (l6 != null) {
                    LayerPageActivity.startWithTitle(QuestionBankDetailActivity.this, l6.getKey(), courseTypeId, chapterId);
                }
            }
            @Override public void onState(int state, String message) {
                applyState(state, message);
            }
            @Override public void onStats(int totalQuestions, int chapterCount, int avgRate) {
                if (statQuestionsView != null) statQuestionsView.setText(String.valueOf(totalQuestions));
                if (statChaptersView != null) statChaptersView.setText(String.valueOf(chapterCount));
                // The rate is shown as a percentage, e.g. avgRate 87 becomes "87%".
                if (statRateView != null) statRateView.setText(avgRate + "%");
            }
        }, catalogListLayout);

        // The subtitle appears only when the breadcrumb path is non-empty; the nav code, if
        // resolved, is appended after a separator string.
        TextView heroSubView = findViewById(R.id.tv_p0_hero_sub);
        if (heroSubView != null) {
            String path = PageBreadcrumb.describePath();
            String navCode = LayerNavigator.resolveNavCode(this, PAGE_CODE_L5);
            if (!path.isEmpty()) {
                String sub = path;
                if (!navCode.isEmpty()) sub += getString(R.string.copy_java_question_bank_detail_activity_003) + navCode;
                heroSubView.setText(sub);
                heroSubView.setVisibility(View.VISIBLE);
                heroSubView.setOnClickListener(this::onHeroSubClick);
            } else {
                heroSubView.setVisibility(View.GONE);
            }
        }

        // One listener serves all three tabs; selectTab tells them apart by view identity.
        View.OnClickListener tabListener = this::onIntroTabClick;
        if (tabIntro != null) tabIntro.setOnClickListener(tabListener);
        if (tabCatalog != null) tabCatalog.setOnClickListener(tabListener);
        if (tabReviews != null) tabReviews.setOnClickListener(tabListener);
        if (catalogRetryView != null) catalogRetryView.setOnClickListener(this::onRetryClick);
        View emptyAction = findViewById(R.id.btn_qbd_empty_action);
        if (emptyAction != null) emptyAction.setOnClickListener(this::onEmptyActionClick);
        View startButton = findViewById(R.id.btn_dock_start);
        if (startButton != null) startButton.setOnClickListener(this::onStartClick);
        View shareButton = findViewById(R.id.btn_dock_share);
        if (shareButton != null) shareButton.setOnClickListener(this::onShareClick);

        // The intro tab is shown first.
        selectTab(tabIntro);
    }

    @Override
    protected void net() {
        // With no stored user id, the screen toasts and opens login, and no load is requested.
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.isEmpty()) {
            AppUtils.showToastQueued(this, getString(R.string.copy_login_first));
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        if (treeRenderer != null) treeRenderer.load(courseTypeId);
    }

    @Override
    protected void onDestroy() {
        // Releases the renderer before the breadcrumb entry is removed.
        if (treeRenderer != null) treeRenderer.dispose();
        PageBreadcrumb.popIfLast(PAGE_CODE_L5);
        super.onDestroy();
    }

    // state: 0 = list, 1 = loading, 2 = empty, anything else = error
    private void applyState(int state, String msg) {
        // While loading, a new dialog is created only when none is already showing.
        if (state == 1) {
            showPanel(1);
            if (loadingDialog == null) loadingDialog = LoadingDialogs.show(this, getString(R.string.copy_bank_loading));
            return;
        }
        // Any non-loading state dismisses the dialog and clears the field, so the next load
        // creates a fresh one.
        LoadingDialogs.dismiss(loadingDialog); loadingDialog = null;
        if (state == 0) { showPanel(0); return; }
        if (state == 2) {
            // A null or empty message keeps the empty view's existing text.
            if (catalogEmptyView != null && msg != null && !msg.isEmpty()) catalogEmptyView.setText(msg);
            showPanel(2); return;
        }
        // Any other value, e.g. -1 or 5, shows the error panel.
        showPanel(3);
    }

    private void onHeroSubClick(View v) {
        // Looks up the same code as PAGE_CODE_L5 and opens it through the generic layer page by
        // key.
        PageLabel l0 = LayerPageRegistry.findByCode("content.L5");
        if (l0 != null) LayerPageActivity.start(this, l0.getKey());
    }

    private void onIntroTabClick(View v) { selectTab(v); }

    /**
     * Retry and the empty-state action both rerun net(), which repeats the login check.
     */
    private void onRetryClick(View v) { net(); }

    private void onEmptyActionClick(View v) { net(); }

    /**
     * Only switches to the catalog tab; it does not trigger a load.
     */
    private void onStartClick(View v) { if (tabCatalog != null) selectTab(tabCatalog); }

    private void onShareClick(View v) {
        // Shares using the course type id as the identifying value, with the same title string
        // passed twice.
        ShareCenter.shareWithDefaults(
                this,
                getString(R.string.share_timeline_title),
                getString(R.string.share_timeline_title),
                getString(R.string.share_copy_bank_body),
                "bank_detail",
                "bank_detail",
                courseTypeId);
    }

    /**
     * Compares by reference; a view that is none of the tabs would hide all three content layouts.
     */
    private void selectTab(View selected) {
        boolean intro = selected == tabIntro;
        boolean catalog = selected == tabCatalog;
        boolean reviews = selected == tabReviews;
        styleTab(tabIntro, intro);
        styleTab(tabCatalog, catalog);
        styleTab(tabReviews, reviews);
        introLayout.setVisibility(intro ? View.VISIBLE : View.GONE);
        catalogLayout.setVisibility(catalog ? View.VISIBLE : View.GONE);
        reviewsLayout.setVisibility(reviews ? View.VISIBLE : View.GONE);
    }

    private void styleTab(TextView tab, boolean selected) {
        if (tab == null) return;
        // The selected tab gets a themed background; the others have their background cleared to
        // null.
        tab.setBackground(selected ? ThemeBackgrounds.createThemedBackground(tab.getContext()) : null);
        tab.setTextColor(getResources().getColor(selected ? R.color.color_brand_deep : R.color.color_text_aux));
    }

    /**
     * Panel codes: 0 list, 1 loading, 2 empty, 3 error.
     */
    private void showPanel(int state) {
        if (catalogLoadingView != null) catalogLoadingView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        if (catalogEmptyView != null) catalogEmptyView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        if (catalogErrorLayout != null) catalogErrorLayout.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
        if (catalogListLayout != null) catalogListLayout.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
    }

}
