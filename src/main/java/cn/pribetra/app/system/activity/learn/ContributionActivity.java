/*
 * Shows the signed-in user's contribution summary: total, published and coin counts, adoption
 * rate, pending and correction details, and milestone rows with progress bars. initUiAndListener
 * binds the views, wires the upload and empty-state buttons, and starts the first loadData;
 * onResume reloads on every later resume. loadData reads the stored user id and shows a login
 * prompt when it is blank; otherwise it fetches a map from the contribution endpoint, which
 * bindData parses leniently through toInt and toMapList. showState switches between four panels,
 * and the hasData flag decides whether a failed refresh keeps the old content with a retry hint or
 * replaces it with the full error panel.
 */
package cn.pribetra.app.system.activity.learn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.BaseActivity;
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
 * 我的贡献页.
 *
 *   CTA : 去上传 → UploadDocActivity
 */
public class ContributionActivity extends BaseActivity {

    private LinearLayout contentView;
    private LinearLayout loadingView;
    private LinearLayout emptyView;
    private LinearLayout milestoneCard;
    private LinearLayout milestoneList;
    private TextView publishedText;
    private TextView passedText;
    private TextView rateText;
    private TextView coinText;
    private TextView detailText;
    private TextView milestoneFiredText;
    private TextView emptyTitleText;
    private TextView emptySubText;
    private TextView emptyActionText;
    /**
     * The login-or-upload handler is kept here so that state 2 can put it back on the empty action
     * after the error state has swapped in a retry handler.
     */
    private View.OnClickListener emptyActionListener;
    /**
     * Set by bindData to true once non-empty content is shown. While it is true, reloads skip the
     * loading panel and errors keep the existing content on screen.
     */
    private boolean hasData;
    /**
     * Set by the first onResume so that call does not repeat the load already started in
     * initUiAndListener; every later resume refreshes.
     */
    private boolean resumed;
    /**
     * Written by loadData from whether a user id exists. The empty action's click handler and
     * state 2 read it to choose between the login prompt and the upload prompt.
     */
    private boolean needLogin;

    @Override
    public String getActivityTitle() {
        return getString(R.string.e_ugc_cb_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_contribution;
    }

    @Override
    protected void initUiAndListener() {
        contentView = findViewById(R.id.ll_cb_content);
        loadingView = findViewById(R.id.ll_cb_loading);
        emptyView = findViewById(R.id.ll_cb_empty);
        milestoneCard = findViewById(R.id.ll_cb_ms_card);
        milestoneList = findViewById(R.id.ll_cb_milestones);
        publishedText = findViewById(R.id.tv_cb_published);
        passedText = findViewById(R.id.tv_cb_passed);
        rateText = findViewById(R.id.tv_cb_rate);
        coinText = findViewById(R.id.tv_cb_coin);
        detailText = findViewById(R.id.tv_cb_detail);
        milestoneFiredText = findViewById(R.id.tv_cb_ms_fired);
        emptyTitleText = findViewById(R.id.tv_cb_empty_title);
        emptySubText = findViewById(R.id.tv_cb_empty_sub);
        emptyActionText = findViewById(R.id.tv_cb_empty_go);
        // The upload button may be absent from the layout, so a null lookup just leaves it
        // unwired.
        View go = findViewById(R.id.tv_cb_go);
        if (go != null) {
            go.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUploadActivity();
                }
            });
        }
        if (emptyActionText != null) {
            // The listener is stored as well as set, because the error state overwrites this
            // view's click handler and state 2 restores it from the field.
            emptyActionText.setOnClickListener(emptyActionListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // needLogin is read at click time, so the same listener goes to login or to
                    // upload depending on the most recent loadData.
                    if (needLogin) {
                        startActivity(new Intent(ContributionActivity.this, LoginActivity.class));
                    } else {
                        openUploadActivity();
                    }
                }
            });
        }
        // This is the first load. onResume skips its first call, so opening the page loads only
        // once.
        loadData();
    }

    /**
     * Loading is started from initUiAndListener and onResume rather than here.
     */
    @Override
    protected void net() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after creation, and the flag turns that first call into a
        // no-op. Later calls, such as returning from LoginActivity or UploadDocActivity, reload
        // the data.
        if (resumed) {
            loadData();
        } else {
            resumed = true;
        }
    }

    private void openUploadActivity() {
        // A failure to launch is logged and swallowed, so a tap on the upload buttons cannot end
        // the page.
        try {
            Intent intent = new Intent(this, UploadDocActivity.class);
            startActivity(intent);
        } catch (Throwable logged) {
            LogUtils.logIgnored(logged);
        }
    }

    /**
     * Decides between the login prompt and a network fetch. The fetch reports back through
     * bindData on success or showErrorState on any failure.
     */
    private void loadData() {
        String userId = currentUserId();
        // currentUserId returns "" for a missing, null, whitespace-only or unreadable id, so each
        // of these cases shows the login prompt without a request.
        if (userId.isEmpty()) {
            needLogin = true;
            showState(2);
            return;
        }
        needLogin = false;
        // Only a load with no content yet shows the spinner; refreshes leave the current content
        // visible until the result arrives.
        if (!hasData) {
            showState(1);
        }
        try {
            ApiClients.getIpService().contribution(userId)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<Map<String, Object>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            addDisposables(d);
                        }

                        @Override
                        public void onSuccess(Map<String, Object> data) {
                            bindData(data);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // General errors go through the same path as network errors, so both
                            // end in showErrorState.
                            onNetError(-1, null);
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            showErrorState();
                        }
                    });
        } catch (Throwable e) {
            // An exception thrown while building or subscribing the request is handled like a
            // failed response.
            LogUtils.logIgnored(e);
            showErrorState();
        }
    }

    /**
     * Keeps only the Map elements of a raw List and drops the rest. Anything that is not a List,
     * including null, yields an empty list, so callers never receive null. The unchecked cast
     * assumes the keys are strings.
     */
    private static List<Map<String, Object>> toMapList(Object raw) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (!(raw instanceof List)) {
            return list;
        }
        List<?> source = (List<?>) raw;
        for (Object item : source) {
            if (item instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) item;
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Lenient integer reading. A Number is truncated by intValue. A String is trimmed, parsed as a
     * double and truncated, so " 12.9 " gives 12. A Boolean gives 1 or 0. Null, unparsable text
     * and any other type give defaultValue.
     */
    private static int toInt(Object raw, int defaultValue) {
        if (raw instanceof Number) {
            return ((Number) raw).intValue();
        }
        if (raw instanceof String) {
            try {
                return (int) Double.parseDouble(((String) raw).trim());
            } catch (Throwable ignored) {
                return defaultValue;
            }
        }
        if (raw instanceof Boolean) {
            return ((Boolean) raw).booleanValue() ? 1 : 0;
        }
        return defaultValue;
    }

    private void bindData(Map<String, Object> data) {
        // Nothing is bound if the views were never found, which matches the same guard in
        // showState.
        if (contentView == null) {
            return;
        }
        // A default of -1 marks a missing value, and setCountText shows a dash for it. Fields that
        // default to 0 are only displayed when positive.
        int published = toInt(data == null ? null : data.get("publishedCount"), -1);
        int pending = toInt(data == null ? null : data.get("pendingCount"), 0);
        int rejected = toInt(data == null ? null : data.get("rejectedCount"), 0);
        int coins = toInt(data == null ? null : data.get("earnedCoins"), -1);
        int adoptRate = toInt(data == null ? null : data.get("adoptRate"), -1);
        int correction = toInt(data == null ? null : data.get("correctionCount"), 0);
        int correctionAdopted = toInt(data == null ? null : data.get("correctionAdopted"), 0);
        // The response counts as a failure only when all three headline values are missing; any
        // one of them is enough to show content.
        if (published < 0 && coins < 0 && adoptRate < 0) {
            showErrorState();
            return;
        }

        // Total submissions are published plus pending plus rejected, with negative parts clamped
        // to 0. For example, published 5, pending 2 and rejected -1 give 7. A missing published
        // count makes the total -1, which shows as a dash.
        int total = published >= 0 ? published + Math.max(0, pending) + Math.max(0, rejected) : -1;
        setCountText(publishedText, total);
        setCountText(passedText, published);
        if (rateText != null) {
            rateText.setText(adoptRate < 0
                    ? getString(R.string.e_ugc_cb_dash)
                    : getString(R.string.e_ugc_cb_rate_fmt, Integer.valueOf(adoptRate)));
        }
        setCountText(coinText, coins);
        if (detailText != null) {
            // Removes the retry click that showErrorState may have put on this view after an
            // earlier failed refresh.
            detailText.setOnClickListener(null);
            StringBuilder builder = new StringBuilder();
            if (pending > 0) {
                builder.append(getString(R.string.e_ugc_cb_pending_fmt, Integer.valueOf(pending)));
            }
            // The pending and correction segments are joined with " · " only when both are
            // present. If neither is present, the line is hidden.
            if (correction > 0) {
                if (builder.length() > 0) {
                    builder.append(" · ");
                }
                builder.append(getString(R.string.e_ugc_cb_correction_fmt,
                        Integer.valueOf(correction), Integer.valueOf(correctionAdopted)));
            }
            detailText.setText(builder.toString());
            detailText.setVisibility(builder.length() > 0 ? View.VISIBLE : View.GONE);
        }
        Object rawMilestones = data == null ? null : data.get("milestones");
        List<Map<String, Object>> milestones = toMapList(rawMilestones);
        // Only a value that toInt reads as exactly 1, such as 1, "1" or true, shows the milestone
        // notice.
        boolean eventFired = data != null && toInt(data.get("milestoneEventFired"), 0) == 1;
        bindMilestones(milestones);
        if (milestoneFiredText != null) {
            milestoneFiredText.setVisibility(eventFired ? View.VISIBLE : View.GONE);
        }
        // Empty requires a total of exactly 0, so a missing published count (total -1) still shows
        // the content panel with dashes. For example, published 0, pending 0, coins 0 and no
        // milestones give the empty prompt.
        boolean empty = total == 0 && coins <= 0 && milestones.isEmpty();
        // Clearing hasData on an empty result makes a later failure show the full error panel
        // instead of stale content.
        hasData = !empty;
        showState(empty ? 2 : 0);
    }

    private void bindMilestones(List<Map<String, Object>> milestones) {
        if (milestoneList == null) {
            return;
        }
        // Rows from an earlier load are removed first, so a refresh rebuilds the list instead of
        // appending duplicates.
        milestoneList.removeAllViews();
        if (milestoneCard != null) {
            // The whole milestone card is hidden when the list is empty.
            milestoneCard.setVisibility(milestones.isEmpty() ? View.GONE : View.VISIBLE);
        }
        for (Map<String, Object> milestone : milestones) {
            milestoneList.addView(createMilestoneView(milestone));
        }
    }

    private View createMilestoneView(Map<String, Object> milestone) {
        // The target is clamped to at least 1, so the progress ratio below never divides by zero.
        // A missing target is displayed as 1.
        final int target = Math.max(1, toInt(milestone.get("target"), 0));
        final int reward = toInt(milestone.get("reward"), 0);
        final int progress = Math.max(0, toInt(milestone.get("progress"), 0));
        // Reached and received come from the server flags, not from comparing progress with
        // target.
        boolean reachedFlag = toInt(milestone.get("reached"), 0) == 1;
        final boolean reached = reachedFlag;
        boolean receivedFlag = toInt(milestone.get("received"), 0) == 1;
        final boolean received = receivedFlag;
        // Progress is capped at the target for display. For example, progress 12 with target 10
        // shows 10/10.
        final int safeProgress = Math.min(target, progress);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dimenPx(R.dimen.gap_12), 0, dimenPx(R.dimen.gap_12));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout textBox = new LinearLayout(this);
        textBox.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(getString(R.string.e_ugc_ms_name_fmt, Integer.valueOf(target)));
        name.setTextColor(getResources().getColor(R.color.color_text_main));
        name.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, dimenPx(R.dimen.ts_body));
        name.setTypeface(null, Typeface.BOLD);
        textBox.addView(name);
        TextView progressText = new TextView(this);
        progressText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, dimenPx(R.dimen.ts_aux));
        progressText.setTextColor(getResources().getColor(R.color.color_text_aux));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progressParams.topMargin = dimenPx(R.dimen.gap_4);
        progressText.setLayoutParams(progressParams);
        // When reached, the reward is shown. Otherwise the remaining count is target minus
        // progress, floored at 0; for example, progress 3 with target 10 leaves 7.
        progressText.setText(reached
                ? getString(R.string.e_ugc_ms_progress_done_fmt,
                Integer.valueOf(safeProgress), Integer.valueOf(target), Integer.valueOf(reward))
                : getString(R.string.e_ugc_ms_progress_fmt,
                Integer.valueOf(safeProgress), Integer.valueOf(target), Integer.valueOf(Math.max(0, target - progress))));
        textBox.addView(progressText);
        // Zero width with weight 1 lets the text column take all spare space, which pushes the
        // state chip to the right edge.
        top.addView(textBox, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView state = new TextView(this);
        state.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, dimenPx(R.dimen.ts_body));
        state.setTypeface(null, Typeface.BOLD);
        // received only picks the chip text once the milestone is reached. Unreached rows show the
        // reward amount in gold with no chip background.
        if (reached) {
            state.setText(getString(received ? R.string.e_ugc_ms_chip_received : R.string.e_ugc_ms_chip_reached));
            state.setTextColor(getResources().getColor(R.color.color_text_sub));
            state.setBackgroundResource(R.drawable.bg_chip_off_v2);
            state.setPadding(dimenPx(R.dimen.gap_8), dimenPx(R.dimen.gap_4), dimenPx(R.dimen.gap_8), dimenPx(R.dimen.gap_4));
        } else {
            state.setText(getString(R.string.e_ugc_ms_reward_fmt, Integer.valueOf(reward)));
            state.setTextColor(getResources().getColor(R.color.color_gold_deep));
        }
        LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stateParams.leftMargin = dimenPx(R.dimen.gap_8);
        top.addView(state, stateParams);
        row.addView(top);

        final FrameLayout track = new FrameLayout(this);
        track.setBackgroundResource(R.drawable.bg_track_v2);
        LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dimenPx(R.dimen.dp_6));
        trackParams.topMargin = dimenPx(R.dimen.gap_8);
        track.setLayoutParams(trackParams);
        final View fill = new View(this);
        GradientDrawable fillDrawable = new GradientDrawable();
        fillDrawable.setShape(GradientDrawable.RECTANGLE);
        fillDrawable.setColor(getResources().getColor(R.color.color_brand_solid));
        fillDrawable.setCornerRadius(dimenPx(R.dimen.radius_s));
        fill.setBackground(fillDrawable);
        // The fill starts at zero width, because the track's width is unknown until layout.
        fill.setLayoutParams(new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT));
        track.addView(fill);
        row.addView(track);
        // 宽度需在布局完成后才能取得
        track.post(new Runnable() {
            @Override
            public void run() {
                // If the track has not been measured, the fill stays at zero width and the bar
                // looks empty.
                int width = track.getWidth();
                if (width <= 0) {
                    return;
                }
                ViewGroup.LayoutParams params = fill.getLayoutParams();
                // The fill width is the track width times safeProgress/target, capped at 1. For
                // example, a 300px track with 4 of 10 gives 120px.
                params.width = Math.max(0, (int) (width * Math.min(1f, (float) safeProgress / (float) target)));
                fill.setLayoutParams(params);
            }
        });
        return row;
    }

    /**
     * A negative value, used throughout as "unknown", is shown as the dash string instead of a
     * number.
     */
    private void setCountText(TextView view, int value) {
        if (view == null) {
            return;
        }
        view.setText(value < 0 ? getString(R.string.e_ugc_cb_dash) : String.valueOf(value));
    }

    private int dimenPx(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    /**
     * With content already shown, a failure keeps it and turns the detail line into a tappable
     * retry hint. Without content, the full error panel is shown.
     */
    private void showErrorState() {
        if (hasData) {
            showState(0);
            if (detailText != null) {
                detailText.setVisibility(View.VISIBLE);
                // This retry click stays on the detail line until the next bindData clears it.
                detailText.setText(getString(R.string.e_ugc_cb_error) + " · " + getString(R.string.e_ugc_mf_retry));
                detailText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadData();
                    }
                });
            }
            return;
        }
        showState(3);
    }

    /** 0 内容, 1 加载中, 2 空/未登录, 3 出错. */
    private void showState(int state) {
        // Without the content view nothing is switched, so a page whose views were not found stays
        // unchanged.
        if (contentView == null) {
            return;
        }
        contentView.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
        if (loadingView != null) {
            loadingView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        }
        if (emptyView != null) {
            // States 2 and 3 share one panel, so each branch below rewrites its title, subtitle
            // and action to match.
            emptyView.setVisibility(state == 2 || state == 3 ? View.VISIBLE : View.GONE);
        }
        if (state == 3) {
            if (emptyTitleText != null) {
                emptyTitleText.setText(getString(R.string.e_ugc_cb_error));
            }
            if (emptySubText != null) {
                emptySubText.setVisibility(View.VISIBLE);
                emptySubText.setText(getString(R.string.e_ugc_cb_error_sub));
            }
            if (emptyActionText != null) {
                emptyActionText.setText(getString(R.string.e_ugc_mf_retry));
                // This replaces emptyActionListener on the shared button. State 2 reinstalls the
                // stored listener, so the empty prompt never keeps a retry action.
                emptyActionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadData();
                    }
                });
            }
        } else if (state == 2) {
            if (emptyActionText != null) {
                // The stored listener is restored before the texts are set, so after an error the
                // button goes back to login or upload.
                emptyActionText.setOnClickListener(emptyActionListener);
            }
            if (needLogin) {
                if (emptyTitleText != null) {
                    emptyTitleText.setText(getString(R.string.e_ugc_need_login));
                }
                if (emptySubText != null) {
                    emptySubText.setVisibility(View.GONE);
                }
                if (emptyActionText != null) {
                    emptyActionText.setText(getString(R.string.copy_study_login));
                }
            } else {
                if (emptyTitleText != null) {
                    emptyTitleText.setText(getString(R.string.e_ugc_cb_empty_title));
                }
                if (emptySubText != null) {
                    emptySubText.setVisibility(View.VISIBLE);
                    emptySubText.setText(getString(R.string.e_ugc_cb_empty_sub));
                }
                if (emptyActionText != null) {
                    emptyActionText.setText(getString(R.string.e_ugc_cb_go));
                }
            }
        }
    }

    /**
     * Launches the page from any context and ignores a null one. A context that is not an Activity
     * needs FLAG_ACTIVITY_NEW_TASK to start an activity. Launch failures are logged and swallowed.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, ContributionActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * The stored id is trimmed, so whitespace-only counts as not logged in. Any failure reading
     * preferences is also treated as not logged in.
     */
    private String currentUserId() {
        try {
            String value = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            return value == null ? "" : value.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }
}
