/*
 * Shows the signed-in user's submitted corrections (tab 0) and opinions (tab 1) as cards built in
 * code. loadData reads the user id from AppPreferences and fetches the selected tab's list through
 * ApiClients on RxSchedulers. The success callbacks render rows, update the adoption-rate header
 * and switch the screen through showState, whose four states share the loading, empty and content
 * views. Failures go through showError, which keeps a list already on screen and only reveals a
 * banner, based on the hasData flag that rendering and tab switches maintain. The empty area
 * doubles as login prompt, error-with-retry and submit prompt, so showState rewires its button on
 * every call.
 */
package cn.pribetra.app.system.activity.learn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.base.FeedbackActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 我的反馈：Tab0 我的纠错，Tab1 我的意见/建议。
 *
 * 状态：加载 / 空 / 数据 / 错误；已有数据时错误只显示提示条；未登录显示登录引导。
 */
public class MyFeedbackActivity extends BaseActivity {

    private int tabIndex = 0;        // 0纠错的 1意见/建议

    private ScrollView scrollContent;
    private LinearLayout contentLayout;
    private LinearLayout loadingLayout;
    private LinearLayout emptyLayout;
    private LinearLayout rateLayout;
    private LinearLayout errorBanner;
    private LinearLayout listLayout;
    private TextView correctionTab;
    private TextView opinionTab;
    private TextView rateNumText;
    private TextView rateSubText;
    private TextView emptyTitleText;
    private TextView emptySubText;
    private TextView emptyGoButton;
    private TextView goButton;

    /**
     * True only while listLayout holds rows from a successful load; showError uses it to choose
     * between the full error state and the banner over the existing list.
     */
    private boolean hasData;
    /**
     * Set by loadData before it calls showState(2), so that state can tell the login prompt apart
     * from an empty list.
     */
    private boolean notLoggedIn;

    /**
     * Null contexts are ignored, and any failure to start the screen is logged rather than thrown
     * to the caller.
     */
    public static void launch(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, MyFeedbackActivity.class);
            // Starting an activity from a context that is not an Activity, such as an application
            // or service context, requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.e_ugc_mf_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_feedback;
    }

    /**
     * Every view lookup is null-checked before use. The listeners set here on emptyGoButton are
     * replaced by showState whenever it enters state 2 or 3. The tabs are painted before the first
     * load so the highlighted tab matches tabIndex.
     */
    @Override
    protected void initUiAndListener() {
        scrollContent = (ScrollView) findViewById(R.id.sv_mf_content);
        contentLayout = (LinearLayout) findViewById(R.id.ll_mf_content);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_mf_loading);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_mf_empty);
        rateLayout = (LinearLayout) findViewById(R.id.ll_mf_rate);
        errorBanner = (LinearLayout) findViewById(R.id.ll_mf_error_banner);
        listLayout = (LinearLayout) findViewById(R.id.ll_mf_list);
        correctionTab = (TextView) findViewById(R.id.tv_mf_tab_correction);
        opinionTab = (TextView) findViewById(R.id.tv_mf_tab_opinion);
        rateNumText = (TextView) findViewById(R.id.tv_mf_rate_num);
        rateSubText = (TextView) findViewById(R.id.tv_mf_rate_sub);
        emptyTitleText = (TextView) findViewById(R.id.tv_mf_empty_title);
        emptySubText = (TextView) findViewById(R.id.tv_mf_empty_sub);
        emptyGoButton = (TextView) findViewById(R.id.tv_mf_empty_go);
        goButton = (TextView) findViewById(R.id.tv_mf_go);

        if (correctionTab != null) {
            correctionTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(0);
                }
            });
        }
        if (opinionTab != null) {
            opinionTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(1);
                }
            });
        }
        View retryBanner = findViewById(R.id.tv_mf_banner_retry);
        if (retryBanner != null) {
            retryBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadData();
                }
            });
        }
        if (goButton != null) {
            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSubmit();
                }
            });
        }
        if (emptyGoButton != null) {
            emptyGoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSubmit();
                }
            });
        }

        updateTabs();
        loadData();
    }

    @Override
    protected void net() {
        // 数据拉取在 initUiAndListener 中触发。
    }

    /**
     * Each resume after the first reloads, so a list changed on another screen (for example after
     * openSubmit) is refreshed. The first call only sets the flag, so the load started from
     * initUiAndListener is not repeated.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 回到本页时刷新（首次显示除外）。
        if (resumed) {
            loadData();
        } else {
            resumed = true;
        }
    }

    /**
     * False until the first onResume has run.
     */
    private boolean resumed;

    // ------------------------------------------------------------------ 数据

    private void loadData() {
        // Picks the request by tabIndex, so the same call serves first load, retry, tab switch and
        // resume.
        String userId = currentUserId();
        // currentUserId never returns null; an empty id, including one from a failed preferences read,
        // is treated as logged out.
        if (userId.isEmpty()) {
            notLoggedIn = true;
            showState(2);
            return;
        }
        // showState(1) also hides an error banner left over from an earlier failure, so a later
        // success does not leave it showing.
        notLoggedIn = false;
        showState(1);
        if (tabIndex == 0) {
            loadCorrections(userId);
        } else {
            loadOpinions(userId);
        }
    }

    /**
     * Fetches the user's corrections and renders them with showCorrections. The subscription is
     * handed to addDisposables, and every error path ends in showError.
     */
    private void loadCorrections(String userId) {
        try {
            ApiClients.getInstance()
                    .listMyCorrections(userId)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<Map<String, Object>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            addDisposables(d);
                        }

                        @Override
                        public void onSuccess(Map<String, Object> data) {
                            showCorrections(data);
                        }

                        @Override
                        public void onNetError(int code, String errorMsg) {
                            showError();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Routes unexpected stream errors through the same path as server
                            // errors, so the UI handles both the same way.
                            onNetError(-1, null);
                        }
                    });
        } catch (Throwable t) {
            // Catches exceptions thrown while the request is being built or subscribed, before any
            // callback could run.
            LogUtils.logError(t);
            showError();
        }
    }

    /**
     * Same flow as loadCorrections, but for opinions, and results go to showOpinions.
     */
    private void loadOpinions(String userId) {
        try {
            ApiClients.getInstance()
                    .listMyOpinions(userId)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<Map<String, Object>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            addDisposables(d);
                        }

                        @Override
                        public void onSuccess(Map<String, Object> data) {
                            showOpinions(data);
                        }

                        @Override
                        public void onNetError(int code, String errorMsg) {
                            showError();
                        }

                        @Override
                        public void onError(Throwable e) {
                            onNetError(-1, null);
                        }
                    });
        } catch (Throwable t) {
            LogUtils.logError(t);
            showError();
        }
    }

    // ------------------------------------------------------------------ 渲染

    @SuppressWarnings("unchecked")
    private void showCorrections(Map<String, Object> data) {
        // Reads "list", "count" and "statusCount.adopted" from the response. It tolerates a null
        // map and fields that are missing or of the wrong type.
        if (listLayout == null) {
            return;
        }
        List<Map<String, Object>> list = toMapList(data == null ? null : data.get("list"));
        // The server count is used when it is positive. Otherwise the number of rows is used: with
        // no "count" and 5 rows, count becomes 5. With a null map the row list is empty, so count
        // becomes 0.
        int count = data == null ? list.size() : toInt(data.get("count"), list.size());
        if (count <= 0) {
            count = list.size();
        }
        // -1 marks "no server figure yet"; any negative value from statusCount also falls through
        // to counting rows.
        int adopted = -1;
        Object sc = data == null ? null : data.get("statusCount");
        if (sc instanceof Map && ((Map<String, Object>) sc).get("adopted") != null) {
            adopted = toInt(((Map<String, Object>) sc).get("adopted"), -1);
        }
        // The fallback counts only rows with adoptStatus 1. Rows with status 2, which statusText
        // labels as corrected, are not included.
        if (adopted < 0) {
            adopted = 0;
            for (Map<String, Object> m : list) {
                if (toInt(m.get("adoptStatus"), -1) == 1) {
                    adopted++;
                }
            }
        }
        // Runs before the empty check, so an empty tab still updates the header (to a dash and
        // zero counts).
        updateRate(count, adopted);

        listLayout.removeAllViews();
        // An empty list goes to state 2, which shows the empty-list message because loadData has
        // already cleared notLoggedIn.
        if (list.isEmpty()) {
            showState(2);
            hasData = false;
            return;
        }
        for (Map<String, Object> item : list) {
            listLayout.addView(createCorrectionRow(item));
        }
        hasData = true;
        showState(0);
    }

    /**
     * Opinions have no adoption figure. updateRate hides the header here anyway because tabIndex
     * is 1, so the arguments only matter for that early return.
     */
    private void showOpinions(Map<String, Object> data) {
        if (listLayout == null) {
            return;
        }
        List<Map<String, Object>> list = toMapList(data == null ? null : data.get("list"));
        updateRate(list.size(), 0);
        listLayout.removeAllViews();
        if (list.isEmpty()) {
            showState(2);
            hasData = false;
            return;
        }
        for (Map<String, Object> item : list) {
            listLayout.addView(createOpinionRow(item));
        }
        hasData = true;
        showState(0);
    }

    /**
     * The rate header appears only on tab 0. The percentage line and the "total/adopted" line are
     * filled separately, so either TextView may be missing from the layout.
     */
    private void updateRate(int total, int adopted) {
        if (rateLayout == null) {
            return;
        }
        if (tabIndex != 0) {
            rateLayout.setVisibility(View.GONE);
            return;
        }
        rateLayout.setVisibility(View.VISIBLE);
        if (rateNumText != null) {
            if (total > 0) {
                // Rounded percent. For example, 3 adopted of 7 gives 300/7 ≈ 42.86, shown as 43;
                // adopted larger than total can exceed 100.
                int rate = Math.round(adopted * 100f / total);
                rateNumText.setText(getString(R.string.e_ugc_mf_rate_num_fmt, rate));
            } else {
                // With no rows there is no meaningful rate, and the division is skipped, so a dash
                // is shown instead.
                rateNumText.setText(getString(R.string.e_ugc_cb_dash));
            }
        }
        if (rateSubText != null) {
            rateSubText.setText(getString(R.string.e_ugc_mf_rate_sub_fmt, total, adopted));
        }
    }

    /**
     * Builds one correction card: a bold title, a meta row with time and status plus either a
     * reward or a status chip, and then optional content and remark lines. Missing fields arrive
     * as empty strings through str.
     */
    private View createCorrectionRow(Map<String, Object> item) {
        int status = toInt(item.get("adoptStatus"), 0);
        String typeName = str(item.get("typeName"));
        String content = str(item.get("content"));
        String remark = str(item.get("adoptRemark"));
        String time = formatTime(str(item.get("createTime")));

        LinearLayout card = createCard();
        TextView title = new TextView(this);
        // With no type name, the bare title string is used instead of the formatted one.
        title.setText(typeName.isEmpty() ? getString(R.string.e_ugc_mf_row_title_bare)
                : getString(R.string.e_ugc_mf_row_title_fmt, typeName));
        title.setTextColor(getResources().getColor(R.color.color_text_main));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.ts_body));
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);

        LinearLayout metaRow = new LinearLayout(this);
        metaRow.setOrientation(LinearLayout.HORIZONTAL);
        metaRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mp.topMargin = dimenPx(R.dimen.gap_8);
        metaRow.setLayoutParams(mp);

        TextView meta = new TextView(this);
        meta.setText(getString(R.string.e_ugc_mf_row_sub_fmt, time, statusText(status)));
        meta.setTextColor(getResources().getColor(R.color.color_text_sub));
        meta.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.ts_aux));
        LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        metaRow.addView(meta, metaLp);

        // A positive reward replaces the status chip. The status still appears in the meta text
        // either way.
        int reward = parseReward(item);
        if (reward > 0) {
            TextView coin = new TextView(this);
            coin.setText(getString(R.string.e_ugc_mf_coin_fmt, reward));
            coin.setTextColor(getResources().getColor(R.color.color_gold_deep));
            coin.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.ts_body));
            coin.setTypeface(null, Typeface.BOLD);
            metaRow.addView(coin);
        } else {
            // The chip is highlighted for status 1 and 2 and greyed for pending (0), rejected (3)
            // and any unknown value.
            TextView chip = createChip(statusText(status), status == 1 || status == 2);
            metaRow.addView(chip);
        }
        card.addView(metaRow);

        if (!content.isEmpty()) {
            card.addView(createDetailText(content, R.color.color_text_sub));
        }
        if (!remark.isEmpty()) {
            // For rejected rows (status 3) the remark is worded as a reason and shown in the
            // secondary colour. For all other statuses it is worded as a remark and shown in the
            // brand colour.
            String line = status == 3
                    ? getString(R.string.e_ugc_mf_reason_fmt, remark)
                    : getString(R.string.e_ugc_mf_remark_fmt, remark);
            card.addView(createDetailText(line, status == 3
                    ? R.color.color_text_sub : R.color.color_brand_deep));
        }
        return card;
    }

    /**
     * Builds one opinion card. The "content" field serves as both the single-line title (cut by
     * truncateTitle and ellipsized) and the full detail text below it. A reply, when present, is
     * shown in the brand colour.
     */
    private View createOpinionRow(Map<String, Object> item) {
        int status = toInt(item.get("status"), 0);
        String type = str(item.get("content"));
        String reply = str(item.get("reply"));
        String time = formatTime(str(item.get("createTime")));

        LinearLayout card = createCard();
        TextView title = new TextView(this);
        title.setText(truncateTitle(type));
        title.setTextColor(getResources().getColor(R.color.color_text_main));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.ts_body));
        title.setTypeface(null, Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title);

        LinearLayout metaRow = new LinearLayout(this);
        metaRow.setOrientation(LinearLayout.HORIZONTAL);
        metaRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mp.topMargin = dimenPx(R.dimen.gap_8);
        metaRow.setLayoutParams(mp);

        TextView meta = new TextView(this);
        meta.setText(getString(R.string.e_ugc_mf_row_sub_fmt, time, opinionStatusText(status)));
        meta.setTextColor(getResources().getColor(R.color.color_text_sub));
        meta.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.ts_aux));
        metaRow.addView(meta, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Only replied opinions (status 1) get a highlighted chip; ignored and pending ones are
        // greyed.
        TextView chip = createChip(opinionStatusText(status), status == 1);
        metaRow.addView(chip);
        card.addView(metaRow);

        if (!type.isEmpty()) {
            card.addView(createDetailText(type, R.color.color_text_sub));
        }
        if (!reply.isEmpty()) {
            card.addView(createDetailText(
                    getString(R.string.e_ugc_mf_op_reply_fmt, reply), R.color.color_brand_deep));
        }
        return card;
    }

    /**
     * The bottom margin spaces consecutive cards inside listLayout; padding is the same on all
     * four sides.
     */
    private LinearLayout createCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card_surface_v2);
        int inPad = dimenPx(R.dimen.gap_card_in);
        card.setPadding(inPad, inPad, inPad, inPad);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.bottomMargin = dimenPx(R.dimen.gap_8);
        card.setLayoutParams(cp);
        return card;
    }

    /**
     * Line spacing adds gap_4 pixels on top of a 1.35 multiplier, and the top margin separates
     * each detail line from the row above it.
     */
    private TextView createDetailText(String text, int colorRes) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(getResources().getColor(colorRes));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.ts_aux));
        tv.setLineSpacing(dimenPx(R.dimen.gap_4), 1.35f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dimenPx(R.dimen.gap_4);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * Both states use the same chip background; only the text colour shows whether the chip is
     * active.
     */
    private TextView createChip(String text, boolean active) {
        TextView chip = new TextView(this);
        chip.setText(text);
        chip.setTextColor(getResources().getColor(active
                ? R.color.color_brand_deep : R.color.color_text_sub));
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.ts_label));
        chip.setBackgroundResource(R.drawable.bg_chip_off_v2);
        chip.setPadding(dimenPx(R.dimen.gap_8), dimenPx(R.dimen.gap_4),
                dimenPx(R.dimen.gap_8), dimenPx(R.dimen.gap_4));
        chip.setTypeface(null, Typeface.BOLD);
        return chip;
    }

    // ------------------------------------------------------------------ 状态 / 切换

    private void selectTab(int index) {
        // Re-selecting the current tab does nothing, so no request is made.
        if (tabIndex == index) {
            return;
        }
        tabIndex = index;
        updateTabs();
        // Clearing hasData and the old rows first means an error on the new tab shows the full
        // error state rather than a banner over the other tab's list.
        hasData = false;
        listLayout.removeAllViews();
        loadData();
    }

    /**
     * The selected tab gets the "on" chip background with white text, and the other tab gets the
     * "off" background with main text colour.
     */
    private void updateTabs() {
        boolean left = tabIndex == 0;
        if (correctionTab != null) {
            correctionTab.setBackgroundResource(left
                    ? R.drawable.bg_cat_chip_on_v2 : R.drawable.bg_cat_chip_off_v2);
            correctionTab.setTextColor(getResources().getColor(left
                    ? R.color.white : R.color.color_text_main));
        }
        if (opinionTab != null) {
            opinionTab.setBackgroundResource(left
                    ? R.drawable.bg_cat_chip_off_v2 : R.drawable.bg_cat_chip_on_v2);
            opinionTab.setTextColor(getResources().getColor(left
                    ? R.color.color_text_main : R.color.white));
        }
    }

    /**
     * Content, scroll view and floating submit button show only in state 0, loading only in 1, and
     * the shared empty area in both 2 and 3. Null views are skipped, and a missing contentLayout
     * makes the whole call a no-op.
     */
    private void showState(int state) {
        // state 0=数据 1=加载 2=空/未登录 3=错误
        if (contentLayout == null) {
            return;
        }
        boolean showContent = state == 0;
        contentLayout.setVisibility(showContent ? View.VISIBLE : View.GONE);
        if (scrollContent != null) {
            scrollContent.setVisibility(showContent ? View.VISIBLE : View.GONE);
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        }
        if (emptyLayout != null) {
            emptyLayout.setVisibility(state == 2 || state == 3 ? View.VISIBLE : View.GONE);
        }
        if (goButton != null) {
            goButton.setVisibility(showContent ? View.VISIBLE : View.GONE);
        }
        // The banner is hidden here but never shown, so state 0 leaves it as it was; showError
        // relies on this when it reveals the banner after switching to state 0.
        if (errorBanner != null && state != 0) {
            errorBanner.setVisibility(View.GONE);
        }
        // State 3 reuses the empty area, replacing its title, hiding the subtitle and turning its
        // button into a retry that calls loadData.
        if (state == 3) {
            // 错误：空状态区显示错误提示与重试按钮
            if (emptyTitleText != null) {
                emptyTitleText.setText(getString(R.string.e_ugc_mf_error_bare));
            }
            if (emptySubText != null) {
                emptySubText.setVisibility(View.GONE);
            }
            if (emptyGoButton != null) {
                emptyGoButton.setText(getString(R.string.e_ugc_mf_retry));
                emptyGoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadData();
                    }
                });
            }
        } else if (state == 2) {
            // The login branch sends the button to LoginActivity. The next resume then reloads and
            // picks up a newly stored user id.
            if (notLoggedIn) {
                if (emptyTitleText != null) {
                    emptyTitleText.setText(getString(R.string.e_ugc_need_login));
                }
                if (emptySubText != null) {
                    emptySubText.setVisibility(View.GONE);
                }
                if (emptyGoButton != null) {
                    emptyGoButton.setText(getString(R.string.copy_study_login));
                    emptyGoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(MyFeedbackActivity.this, LoginActivity.class));
                        }
                    });
                }
            } else {
                if (emptyTitleText != null) {
                    emptyTitleText.setText(getString(R.string.e_ugc_mf_empty_title));
                }
                if (emptySubText != null) {
                    // The subtitle is made visible again because the error and login variants hide
                    // it.
                    emptySubText.setVisibility(View.VISIBLE);
                    emptySubText.setText(getString(R.string.e_ugc_mf_empty_sub));
                }
                if (emptyGoButton != null) {
                    emptyGoButton.setText(getString(R.string.e_ugc_mf_go_submit));
                    emptyGoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openSubmit();
                        }
                    });
                }
            }
        }
    }

    /**
     * Failures that arrive while a list is shown keep that list and reveal the retry banner.
     * Without data, the full error state is shown.
     */
    private void showError() {
        // 已有数据时只轻提示（保留当前列表），不致命
        if (hasData) {
            showState(0);
            if (errorBanner != null) {
                errorBanner.setVisibility(View.VISIBLE);
            }
            return;
        }
        showState(3);
    }

    private void openSubmit() {
        // 去提交新反馈。
        FeedbackActivity.start(this, "suggestion");
    }

    // ------------------------------------------------------------------ 工具

    private String currentUserId() {
        // Returns the trimmed stored id, or "" when the value is null or the preferences read
        // throws; loadData treats "" as logged out.
        try {
            String id = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            return id == null ? "" : id.trim();
        } catch (Throwable t) {
            return "";
        }
    }

    private int dimenPx(int dimenId) {
        return getResources().getDimensionPixelSize(dimenId);
    }

    private String statusText(int status) {
        switch (status) {
            case 1:
                return getString(R.string.e_ugc_mf_st_adopted);
            case 2:
                return getString(R.string.e_ugc_mf_st_corrected);
            case 3:
                return getString(R.string.e_ugc_mf_st_rejected);
            case 0:
            default:
                return getString(R.string.e_ugc_mf_st_pending);
        }
    }

    private String opinionStatusText(int status) {
        switch (status) {
            case 1:
                return getString(R.string.e_ugc_mf_op_replied);
            case 2:
                return getString(R.string.e_ugc_mf_op_ignored);
            case 0:
            default:
                return getString(R.string.e_ugc_mf_op_pending);
        }
    }

    /**
     * Checks rewardCoin, then adoptReward, then reward, and keeps the first positive value. If
     * none is positive the result is clamped to 0, so a row with only negative values shows the
     * status chip.
     */
    private int parseReward(Map<String, Object> item) {
        int r = toInt(item.get("rewardCoin"), 0);
        if (r <= 0) {
            r = toInt(item.get("adoptReward"), 0);
        }
        if (r <= 0) {
            r = toInt(item.get("reward"), 0);
        }
        return Math.max(0, r);
    }

    /**
     * Null or blank input falls back to the opinion tab's label, so the title line is never empty.
     */
    private String truncateTitle(String type) {
        if (type == null) {
            return getString(R.string.e_ugc_mf_tab_opinion);
        }
        String t = type.trim();
        int nl = t.indexOf('\n');
        // After trimming, a newline cannot be at index 0, so any newline found here ends a
        // non-empty first line. Only that first line is kept, then cut to 24 characters: a
        // 30-character line keeps its first 24.
        if (nl > 0) {
            t = t.substring(0, nl);
        }
        if (t.isEmpty()) {
            return getString(R.string.e_ugc_mf_tab_opinion);
        }
        return t.length() > 24 ? t.substring(0, 24) : t;
    }

    /**
     * Normalises ISO-like timestamps for the meta line. Strings that don't match the expected
     * shape are returned with only these substitutions applied, and null becomes "".
     */
    private String formatTime(String datetime) {
        if (datetime == null) {
            return "";
        }
        // 去掉 'T'、小数秒与 "+0000"；完整日期时间时只取 "MM-dd HH:mm"
        String d = datetime.trim().replace('T', ' ');
        int dot = d.indexOf('.');
        if (dot > 0) {
            d = d.substring(0, dot);
        }
        d = d.replace("+0000", "").trim();
        // With a space at index 10 and at least 16 characters, "yyyy-MM-ddTHH:mm:ss.SSS+0000"
        // becomes "yyyy-MM-dd HH:mm:ss" and then "MM-dd HH:mm" (characters 5 to 15). A bare date
        // of 10 characters is returned unchanged.
        if (d.length() >= 16 && d.charAt(10) == ' ') {
            return d.substring(5, 16);
        }
        return d;
    }

    /**
     * Turns any value into trimmed text. Null and the literal text "null" both become "", so
     * callers can test isEmpty instead of checking for null.
     */
    private static String str(Object obj) {
        if (obj == null) {
            return "";
        }
        String s = String.valueOf(obj).trim();
        return "null".equals(s) ? "" : s;
    }

    /**
     * Returns a new list holding only the Map elements of a List input. Any other input, including
     * null, gives an empty list, and non-map elements are dropped.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> toMapList(Object obj) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (obj instanceof List) {
            for (Object item : (List<Object>) obj) {
                if (item instanceof Map) {
                    result.add((Map<String, Object>) item);
                }
            }
        }
        return result;
    }

    /**
     * Numbers are truncated by intValue, booleans map to 1 or 0, and all other types, including
     * null, give the fallback.
     */
    private static int toInt(Object obj, int fallback) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        if (obj instanceof String) {
            try {
                // Strings are parsed as doubles and then cast: "3.7" gives 3, and an unparsable
                // "abc" gives the fallback. A value too large for int saturates at
                // Integer.MAX_VALUE.
                return (int) Double.parseDouble(((String) obj).trim());
            } catch (Throwable ignored) {
                return fallback;
            }
        }
        if (obj instanceof Boolean) {
            return ((Boolean) obj) ? 1 : 0;
        }
        return fallback;
    }
}
