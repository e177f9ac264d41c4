/*
 * Shows a membership campaign dialog, preferring content fetched from the server and falling back
 * to locally configured text. showMemberCampaign reads four local texts and starts one request for
 * the current user's campaign. On success it hands the returned map to showFromConfig; on an
 * error, a failed render or a thrown setup exception it calls showCampaignDialog with the local
 * texts instead. Both paths build the same card through tryShowDialog and record a per-user show
 * timestamp through markCampaignShown once the dialog appears. The static campaignInFlight flag is
 * shared across calls so a new request is not started while one is pending, and a call-to-action
 * link from server content is routed by handleCampaignAction.
 */
package app.membership;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.system.activity.info.VipCenterActivity;
import cn.pribetra.app.system.activity.perm.CoinWalletActivity;
import cn.pribetra.app.system.activity.perm.TaskCenterActivity;
import cn.pribetra.app.system.activity.web.WebActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 会员营销弹窗（活动 / Campaign）。
 * <p>
 * 说明：
 * - 优先拉取当前活动进行展示；
 * - 超时/失败回落到本地文案。
 */
public final class MemberCampaignDialog {

    /**
     * Set just before a request starts and cleared in each terminal callback and in the setup
     * catch, so a call made while a request is pending returns false without fetching or showing
     * anything.
     */
    private static volatile boolean campaignInFlight = false;

    /**
     * 异步拉取活动并弹窗，始终返回 false；请求进行中时直接返回。
     */
    public static boolean showMemberCampaign(final Activity activity, String endDate, final Runnable onAction) {
        if (activity == null || activity.isFinishing()) return false;
        // Local texts are read before the in-flight check so they can be captured as finals by the
        // callbacks; a blank or missing one becomes null and later suppresses the local fallback
        // dialog entirely.
        final String titleValue = loadConfigText(activity, "member_campaign_title");
        final String ruleValue = loadConfigText(activity, "member_campaign_rule");
        final String ctaValue = loadConfigText(activity, "member_campaign_cta");
        // A non-blank endDate argument wins over the configured window text; only when it is null
        // or whitespace does the config value fill in.
        String safeEndDate = trimToNull(endDate);
        if (safeEndDate == null) safeEndDate = loadConfigText(activity, "member_campaign_window");
        final String windowValue = safeEndDate;
        if (campaignInFlight) return false;
        campaignInFlight = true;

        // Lets only the first terminal signal act: whichever callback flips it first clears the
        // flag and may show a dialog, and any later callback returns at once.
        final AtomicBoolean done = new AtomicBoolean(false);
        try {
            // The 3-second timeout turns a slow response into an error signal, so the local
            // fallback can take over instead of the user waiting indefinitely.
            ApiClients.getIpService()
                    .getCurrentCampaign(currentUserId())
                    .timeout(3, TimeUnit.SECONDS)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<Map<String, Object>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(Map<String, Object> data) {
                            if (!done.compareAndSet(false, true)) return;
                            campaignInFlight = false;
                            // The flag is cleared before this check, so a finishing activity does
                            // not leave later calls blocked.
                            if (activity.isFinishing()) return;
                            // showFromConfig returns false both when required server fields are
                            // missing and when building the dialog throws, and either case falls
                            // through to the local texts. The show is recorded here because
                            // showFromConfig does not record it itself, whereas showCampaignDialog
                            // does.
                            boolean ok = showFromConfig(activity, data, onAction);
                            if (ok) {
                                markCampaignShown();
                            } else {
                                showCampaignDialog(activity, titleValue, windowValue, ruleValue, ctaValue, onAction);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The superclass handler runs before the guard, so its handling
                            // happens even for a duplicate signal.
                            super.onError(e);
                            if (!done.compareAndSet(false, true)) return;
                            campaignInFlight = false;
                            if (activity.isFinishing()) return;
                            showCampaignDialog(activity, titleValue, windowValue, ruleValue, ctaValue, onAction);
                        }

                        @Override
                        public void onNetError(int code, String message) {
                            super.onNetError(code, message);
                            if (!done.compareAndSet(false, true)) return;
                            // Cleared before the login-error early return so those errors do not
                            // leave the flag set and block later calls.
                            campaignInFlight = false;
                            // 登录失效类错误不回落本地弹窗
                            if (code == 40009 || code == 401) return;
                            if (activity.isFinishing()) return;
                            showCampaignDialog(activity, titleValue, windowValue, ruleValue, ctaValue, onAction);
                        }
                    }.silent());
        } catch (Throwable error) {
            // Reached if building or subscribing the request throws synchronously; the flag is
            // reset and the local dialog is tried right away.
            campaignInFlight = false;
            LogUtils.logIgnored(error);
            showCampaignDialog(activity, titleValue, windowValue, ruleValue, ctaValue, onAction);
        }
        return false;
    }

    private static void showCampaignDialog(final Activity activity,
                                           final String title,
                                           final String windowText,
                                           final String body,
                                           final String ctaText,
                                           final Runnable onAction) {
        // Unlike the server path, the local dialog needs all four texts including the body, so a
        // missing body config hides it entirely; it also appends the boundary line and gives
        // onAction straight to the confirm button.
        if (title == null || windowText == null || body == null || ctaText == null) return;
        boolean ok = tryShowDialog(activity, title, null, windowText, body, ctaText, true, onAction);
        if (ok) {
            markCampaignShown();
        }
    }

    private static boolean showFromConfig(final Activity activity,
                                          Map<String, Object> config,
                                          final Runnable onAction) {
        if (config == null) return false;
        String title = trimToNull(mapText(config, "title"));
        String subtitle = trimToNull(mapText(config, "subtitle"));
        String body = trimToNull(mapText(config, "body"));
        String ctaText = trimToNull(mapText(config, "ctaText"));
        String windowText = trimToNull(mapText(config, "windowText"));
        final String ctaLink = trimToNull(mapText(config, "ctaLink"));
        // Title, windowText and ctaText are required; subtitle and body are optional and their
        // views are simply omitted. Values pass through mapText and then trimToNull, so
        // whitespace-only fields count as missing.
        if (title == null || windowText == null || ctaText == null) return false;
        // Server content gets no boundary line, and its confirm button goes through
        // handleCampaignAction so ctaLink decides the destination, with the caller's onAction used
        // only as the fallback.
        return tryShowDialog(activity, title, subtitle, windowText, body, ctaText, false, new Runnable() {
            @Override
            public void run() {
                handleCampaignAction(activity, ctaLink, title, onAction);
            }
        });
    }

    private static boolean tryShowDialog(final Activity activity,
                                         String title,
                                         String subtitle,
                                         String windowText,
                                         String body,
                                         String ctaText,
                                         boolean appendBoundary,
                                         final Runnable onAction) {
        if (activity == null || activity.isFinishing()) return false;
        // Repeats the required-field check so both callers get the same guarantee; body and
        // subtitle may be null.
        if (title == null || windowText == null || ctaText == null) return false;
        try {
            final Dialog dialog = createDialog(activity);
            LinearLayout root = createCardLayout(activity, dialog);

            // Child order fixes the visual order: badge, title, optional subtitle, window note,
            // optional body, optional boundary line, then the button row.
            root.addView(buildBadge(activity, title));
            root.addView(buildTitle(activity, title));
            if (subtitle != null) {
                root.addView(buildSubtitle(activity, subtitle));
            }
            root.addView(buildNoteCard(activity, windowText));

            if (body != null) {
                root.addView(buildDescription(activity, body));
            }
            if (appendBoundary) {
                root.addView(buildBoundaryText(activity));
            }
            root.addView(buildButtonRow(activity, dialog, ctaText, onAction));
            dialog.show();
            return true;
        } catch (Throwable error) {
            LogUtils.logIgnored(error);
            return false;
        }
    }

    private static void markCampaignShown() {
        try {
            String uid = currentUserId();
            // The key is per user: for example, user id 42 gives member_campaign_shown_42, and
            // with no id it is just the prefix. The value stored is epoch milliseconds as a
            // string.
            String key = "member_campaign_shown_" + (uid == null ? "" : uid);
            AppPreferences.getInstance().putString(key, String.valueOf(System.currentTimeMillis()));
            Log.e("AppLog", "MEMBER_CAMPAIGN show");
        } catch (Throwable error) {
            LogUtils.logIgnored(error);
        }
    }

    private static String mapText(Map<String, Object> data, String key) {
        Object value = data == null ? null : data.get(key);
        // Non-string values are stringified, so a numeric 5.0 in the map becomes "5.0"; an absent
        // key or a null map gives null.
        return value == null ? null : String.valueOf(value);
    }

    private static Dialog createDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        // No title bar and a transparent window background, so only the card's own drawable shows.
        // The 300dp width matches the card and the button split in buildButtonRow.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = dp(activity, 300);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        return dialog;
    }

    private static LinearLayout createCardLayout(Activity activity, Dialog dialog) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundResource(R.drawable.bg_vip_card_gold_a6);
        int padding = (int) activity.getResources().getDimension(R.dimen.gap_card_in);
        root.setPadding(padding, padding, padding, padding);
        // The content gets the same 300dp width, so the card fills the window sized in
        // createDialog.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                dp(activity, 300),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(root, params);
        return root;
    }

    private static View buildBadge(Activity activity, String title) {
        LinearLayout badgeHost = new LinearLayout(activity);
        badgeHost.setOrientation(LinearLayout.VERTICAL);
        badgeHost.setGravity(Gravity.CENTER);
        badgeHost.setBackgroundResource(R.drawable.bg_tile_brand_soft_v2);

        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.ic_scene_target_v2);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(activity, 24), dp(activity, 24));
        badgeHost.addView(icon, iconParams);

        // The title becomes the content description because the badge itself holds only an icon
        // and no text.
        badgeHost.setContentDescription(title);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(activity, 56), dp(activity, 56));
        badgeHost.setLayoutParams(params);
        return badgeHost;
    }

    private static TextView buildTitle(Activity activity, String title) {
        TextView view = createTextView(activity, title, R.color.color_text_main, R.dimen.ts_screen, true);
        view.setPadding(0, dp(activity, 12), 0, 0);
        return view;
    }

    private static TextView buildSubtitle(Activity activity, String subtitle) {
        TextView view = createTextView(activity, subtitle, R.color.color_text_sub, R.dimen.ts_aux, false);
        view.setPadding(0, dp(activity, 4), 0, 0);
        return view;
    }

    private static TextView buildNoteCard(Activity activity, String windowText) {
        // The window text is inserted into a string resource format rather than shown as is.
        String text = activity.getString(R.string.member_campaign_window_fmt, windowText);
        TextView note = createTextView(activity, text, R.color.color_text_sub, R.dimen.ts_aux, true);
        note.setBackgroundResource(R.drawable.bg_member_note_card);
        note.setPadding(dp(activity, 12), dp(activity, 6), dp(activity, 12), dp(activity, 6));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(activity, 10);
        note.setLayoutParams(params);
        return note;
    }

    private static TextView buildDescription(Activity activity, String body) {
        TextView view = createTextView(activity, body, R.color.color_text_main, R.dimen.ts_body_s, false);
        view.setPadding(0, dp(activity, 10), 0, 0);
        return view;
    }

    private static TextView buildBoundaryText(Activity activity) {
        TextView view = createTextView(activity,
                activity.getString(R.string.member_campaign_boundary),
                R.color.color_text_aux, R.dimen.ts_aux, false);
        view.setPadding(0, dp(activity, 6), 0, 0);
        return view;
    }

    private static View buildButtonRow(Activity activity, Dialog dialog, String ctaText, final Runnable onAction) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        int gap = (int) activity.getResources().getDimension(R.dimen.gap_card_in);
        // Splits the card's inner width into two buttons with a 10dp gap. For example, at density
        // 2 with a 32px gap_card_in, (600 - 64 - 20) / 2 = 258px each; the dismiss button's 10dp
        // right margin supplies the gap.
        int buttonWidth = (dp(activity, 300) - gap * 2 - dp(activity, 10)) / 2;

        TextView dismiss = buildActionButton(activity,
                activity.getString(R.string.member_campaign_dismiss),
                R.drawable.bg_member_pill_rose,
                R.color.color_brand_deep,
                buttonWidth,
                dp(activity, 10),
                new Runnable() {
                    @Override
                    public void run() {
                        // Dismiss only closes the dialog and never calls onAction.
                        dialog.dismiss();
                    }
                });
        TextView confirm = buildActionButton(activity,
                ctaText,
                R.drawable.bg_member_btn_rose,
                R.color.color_bg,
                buttonWidth,
                0,
                new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is closed first, so an action that starts another screen does
                        // not leave the dialog behind.
                        dialog.dismiss();
                        if (onAction != null) {
                            onAction.run();
                        }
                    }
                });
        row.addView(dismiss);
        row.addView(confirm);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(activity, 16);
        row.setLayoutParams(params);
        return row;
    }

    private static TextView buildActionButton(Activity activity,
                                              String text,
                                              int bgRes,
                                              int textColorRes,
                                              int buttonWidth,
                                              int rightMargin,
                                              final Runnable onClick) {
        TextView view = createTextView(activity, text, textColorRes, R.dimen.ts_body, true);
        view.setBackgroundResource(bgRes);
        view.setPadding(dp(activity, 8), dp(activity, 10), dp(activity, 8), dp(activity, 10));
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick.run();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                buttonWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = rightMargin;
        view.setLayoutParams(params);
        return view;
    }

    private static TextView createTextView(Activity activity,
                                           String text,
                                           int textColorRes,
                                           int textSizeRes,
                                           boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(activity.getResources().getColor(textColorRes));
        // Dimension resources are already converted to pixels, so the size is applied as px to
        // avoid scaling it a second time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(textSizeRes));
        view.setGravity(Gravity.CENTER);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    private static int dp(Activity activity, int value) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Rounds half up: for example, 3dp at density 1.5 gives 4.5 + 0.5 = 5px.
        return (int) (value * density + 0.5f);
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String safe = value.trim();
        // Both null and whitespace-only input map to null, which every required-field check here
        // relies on.
        return safe.isEmpty() ? null : safe;
    }

    private static String currentUserId() {
        try {
            // Never returns null: a missing preference or any exception yields an empty string,
            // which then serves both as the request's user id and in the shown key.
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            return uid == null ? "" : uid;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void handleCampaignAction(Activity activity, String action, String title, Runnable fallback) {
        if (activity == null || activity.isFinishing()) return;
        String safeAction = trimToNull(action);
        if (safeAction != null && safeAction.startsWith("native://")) {
            String route = safeAction.substring("native://".length()).trim();
            int q = route.indexOf('?');
            String key = q >= 0 ? route.substring(0, q) : route;
            key = key.toLowerCase(Locale.ROOT);
            try {
                if ("taskcenter".equals(key) || "task".equals(key)) {
                    TaskCenterActivity.start(activity, null);
                    return;
                }
                if ("vip".equals(key) || "vipcenter".equals(key)) {
                    activity.startActivity(new Intent(activity, VipCenterActivity.class));
                    return;
                }
                if ("wallet".equals(key) || "coin".equals(key)) {
                    CoinWalletActivity.start(activity);
                    return;
                }
                if ("main".equals(key) || "questionbank".equals(key) || "home".equals(key)) {
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                    return;
                }
            } catch (Throwable error) {
                LogUtils.logIgnored(error);
            }
            // Reached for an unrecognised key, or when starting the matched screen threw.
            if (fallback != null) fallback.run();
            return;
        }
        if (safeAction != null && (safeAction.startsWith("http://") || safeAction.startsWith("https://"))) {
            try {
                WebActivity.start(activity, title, safeAction);
                return;
            } catch (Throwable error) {
                LogUtils.logIgnored(error);
            }
        } else if (safeAction != null) {
            try {
                // Other schemes go to whichever app handles the URI; if none can, the exception is
                // logged and the fallback runs.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(safeAction)));
                return;
            } catch (Throwable error) {
                LogUtils.logIgnored(error);
            }
        }
        if (fallback != null) fallback.run();
    }

    private static String loadConfigText(Activity activity, String key) {
        String value = null;
        try {
            // Texts come from the vip_page overrides; a lookup that throws is treated the same as
            // a missing value.
            value = RenderConfigProvider.copyOverride(activity, "vip_page", key);
        } catch (Throwable error) {
            LogUtils.logIgnored(error);
        }
        return trimToNull(value);
    }
}
