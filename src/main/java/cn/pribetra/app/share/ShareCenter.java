/*
 * Central share entry point: invite links, a channel sheet routing to WeChat, clipboard, system
 * text share, a QR content image or a favorite callback, plus posters, gallery export and event
 * tracking. Most public entries first generate a QR bitmap asynchronously, then render a poster
 * and show a bottom sheet whose tiles call back into dispatchChannel or the poster actions. Every
 * failing step falls back to a simpler path, ending in a plain text share or a toast. Gallery
 * export passes a permission gate and, for some scenes, a backend usage count. Per-channel daily
 * counting is stored in AppPreferences and read back by hasChannelCountedToday.
 */
package cn.pribetra.app.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.pribetra.app.R;
import cn.pribetra.app.container.page.BlockGrid;
import cn.pribetra.app.entity.learn.UseSceneBean;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.EventTracker;
import cn.pribetra.app.uilts.PermAxis;

import app.invitecode.InviteManager;
import app.invitecode.ShareReporter;
import app.invitecode.WeChatShare;

import io.reactivex.disposables.Disposable;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 统一分享中心
 */
public final class ShareCenter {
    /**
     * Invoked when the favorite channel is picked. Passing a non-null instance is also what asks
     * ShareChannels for a list that can include favorite.
     */
    public interface FavoriteAction {
        void onFavorite();
    }

    private static final String TAG = "acme-share";
    /**
     * Used as the src value when buildShareLink gets a null or empty source.
     */
    private static final String DEFAULT_SHARE_SOURCE = "app";
    /**
     * The src value for links built by shareScorePoster.
     */
    public static final String CHANNEL_SCORE_POSTER = "score_poster";

    /** 带邀请码的邀请链接。 */
    public static String inviteLinkWithCode(String source, String code) {
        // The code is appended only when it is non-blank and the base has no code= yet; see
        // buildShareLink.
        return buildShareLink("https://acme.example/h5/invite", source, code);
    }

    /**
     * Same base as inviteLinkWithCode but never adds a code, so the link carries only src and,
     * when a user id is stored, from.
     */
    public static String inviteLink(String source) {
        return buildShareLink("https://acme.example/h5/invite", source, null);
    }

    /**
     * Opens the share flow without a favorite callback, so the favorite channel is not requested.
     */
    public static void shareWithDefaults(Activity activity, String title, String timelineTitle, String description, String source, String scene, String page) {
        shareWithPermission(activity, title, timelineTitle, description, source, scene, page, null);
    }

    /** 先经过导出权限门禁，通过后展示多渠道分享面板。 */
    public static void shareWithPermission(final Activity activity, final String title, final String timelineTitle, final String description, final String source, final String scene, final String page, final FavoriteAction favoriteAction) {
        // A null activity ends the flow silently, with nothing tracked.
        if (activity == null) return;
        String axis = PermAxis.sceneCategory(scene);
        // The sheet is built only inside the Allow callback, so the export gate, keyed by the
        // scene's category, decides whether anything appears.
        PermAxis.runIfUnlocked(activity, axis, "export", null, scene, new PermAxis.Allow() {
            @Override public void run() {
                showShareSheet(activity, title, timelineTitle, description, source, scene, page, favoriteAction);
            }
        });
    }

    private static void showShareSheet(Activity activity, String title, String timelineTitle, String description, String source, String scene, String page, FavoriteAction favoriteAction) {
        // Example: an empty cached code gives inviteLink(source); code AB12 gives the same link
        // with &code=AB12 placed before any &from.
        String code = InviteManager.getCachedMyInviteCode();
        String link = code.isEmpty() ? inviteLink(source) : inviteLinkWithCode(source, code);
        // Title, description and link joined by newlines. It is used by the more channel and as
        // the text fallback when a WeChat send fails.
        String shareText = joinShareText(title, description, link);
        // The custom sheet is tried first. Any throwable, including its own exception for an empty
        // channel list, falls back to the plain list dialog with the same arguments.
        try {
            showChannelSheet(activity, link, title, timelineTitle, description, shareText, scene, page, favoriteAction);
        } catch (Throwable e) {
            Log.w(TAG, "share sheet fail, fallback to list dialog", e);
            showChannelDialog(activity, link, title, timelineTitle, description, shareText, scene, page, favoriteAction);
        }
    }

    private static void showChannelDialog(final Activity activity, final String link, final String title, final String timelineTitle, final String description, final String shareText, final String scene, final String page, final FavoriteAction favoriteAction) {
        try {
            boolean canFavorite = favoriteAction != null;
            // The names are built in the same order as the channels, so the index the list dialog
            // reports maps straight back to a channel key in onChannelPicked.
            final List<ShareChannels.ShareChannel> channels = ShareChannels.getChannels(activity, canFavorite);
            String[] names = new String[channels.size()];
            for (int i = 0; i < channels.size(); i++) {
                names[i] = channels.get(i).label;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(ShareChannels.getTitle(activity))
                    .setItems(names, (dialog, which) -> onChannelPicked(activity, channels, link, title, timelineTitle, description, shareText, scene, page, favoriteAction, dialog, which))
                    .setNegativeButton(R.string.share_channel_cancel, null)
                    .show();
        } catch (Throwable e) {
            // If even the list dialog fails, the content is shared directly to a WeChat chat with
            // the app logo as thumbnail. Inside shareToWechat, shareText still serves as the text
            // fallback.
            Log.w(TAG, "channel dialog fail, fallback to session", e);
            shareToWechat(activity, link, title, description, appLogoBitmap(activity), false, shareText, scene, page);
        }
    }

    /**
     * Builds a bottom sheet inside an AlertDialog: a handle, a title, a channel grid and a cancel
     * button. It throws when no channel is available, so that showShareSheet can switch to the
     * list dialog.
     */
    public static void showChannelSheet(Activity activity, String link, String title, String timelineTitle, String description, String shareText, String scene, String page, FavoriteAction favoriteAction) {
        List<ShareChannels.ShareChannel> channels = ShareChannels.getChannels(activity, favoriteAction != null);
        if (channels.isEmpty()) throw new IllegalStateException("no channel to show");
        // A one-element array lets the tile listeners, which are created before the dialog exists,
        // reach it later. It is filled right after create() and before show().
        final AlertDialog[] dialogHolder = new AlertDialog[1];
        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(activity.getResources().getColor(R.color.color_bg));
        float radius = activity.getResources().getDimension(R.dimen.radius_xl);
        // Only the top-left and top-right corners get the radius. The bottom corners stay square
        // because the window is anchored at the bottom.
        background.setCornerRadii(new float[]{radius, radius, radius, radius, 0f, 0f, 0f, 0f});
        sheet.setBackground(background);
        sheet.setPadding(dimenPixels(activity, R.dimen.dp_16), dimenPixels(activity, R.dimen.dp_8), dimenPixels(activity, R.dimen.dp_16), dimenPixels(activity, R.dimen.dp_12));

        // A decorative handle bar; no touch handling is attached to it.
        View handle = new View(activity);
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dimenPixels(activity, R.dimen.dp_40), dimenPixels(activity, R.dimen.dp_4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.topMargin = dimenPixels(activity, R.dimen.dp_4);
        handle.setLayoutParams(handleParams);
        GradientDrawable handleBg = new GradientDrawable();
        handleBg.setColor(0xFFE3E1E3);
        handleBg.setCornerRadius(dimenPixels(activity, R.dimen.dp_2));
        handle.setBackground(handleBg);
        sheet.addView(handle);

        TextView titleView = new TextView(activity);
        titleView.setText(ShareChannels.getTitle(activity));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.ts_module));
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(activity.getResources().getColor(R.color.color_text_strong));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dimenPixels(activity, R.dimen.dp_10);
        titleView.setLayoutParams(titleParams);
        sheet.addView(titleView);

        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        gridParams.topMargin = dimenPixels(activity, R.dimen.dp_12);
        grid.setLayoutParams(gridParams);
        sheet.addView(grid);
        // Each pair is {key, label}, which ChannelCellFactory reads as e[0] and e[1].
        List<String[]> pairs = new ArrayList<>();
        for (ShareChannels.ShareChannel channel : channels) {
            pairs.add(new String[]{channel.key, channel.label});
        }
        BlockGrid.fill(activity, grid, pairs, 4, "portal", false, "",
                new ChannelCellFactory(dialogHolder, activity, link, title, timelineTitle, description, shareText, scene, page, favoriteAction));

        TextView cancel = new TextView(activity);
        cancel.setText(R.string.share_channel_cancel);
        cancel.setGravity(Gravity.CENTER);
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.ts_body));
        cancel.setTextColor(activity.getResources().getColor(R.color.color_text_main));
        cancel.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_sm_v2);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dimenPixels(activity, R.dimen.dp_44));
        cancelParams.topMargin = dimenPixels(activity, R.dimen.dp_16);
        cancel.setLayoutParams(cancelParams);
        sheet.addView(cancel);

        // The holder is assigned before show(), so both the cancel button and any tile can dismiss
        // this dialog once it is visible.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(sheet).create();
        dialogHolder[0] = dialog;
        cancel.setOnClickListener(v -> dialogHolder[0].dismiss());
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Window attributes change after show() and only when a window exists. The window is made
        // transparent so the rounded background shows, anchored at the bottom, full width, and
        // dimmed behind at 0.45.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount = 0.45f;
            window.setAttributes(lp);
        }
    }

    /**
     * Converts a dimension resource to whole pixels via getDimensionPixelSize.
     */
    private static int dimenPixels(Activity activity, int res) {
        return activity.getResources().getDimensionPixelSize(res);
    }

    /**
     * which indexes the same channels list that the dialog labels were built from.
     */
    private static void onChannelPicked(Activity activity, List<ShareChannels.ShareChannel> channels, String link, String title, String timelineTitle, String description, String shareText, String scene, String page, FavoriteAction favoriteAction, DialogInterface dialog, int which) {
        dispatchChannel(activity, channels.get(which).key, link, title, timelineTitle, description, shareText, scene, page, favoriteAction);
    }

    /**
     * Routes a channel key: copy_link copies the bare link, more shares the joined text through
     * the system chooser, save_image renders a QR content image, and favorite runs the callback if
     * there is one. Every other key, group included, goes to WeChat. This is shared by the list
     * dialog and ChannelClickListener.
     */
    static void dispatchChannel(Activity activity, String key, String link, String title, String timelineTitle, String description, String shareText, String scene, String page, FavoriteAction favoriteAction) {
        if ("copy_link".equals(key)) {
            copyLink(activity, link, scene, page);
        } else if ("more".equals(key)) {
            shareText(activity, title, shareText, scene, page);
        } else if ("save_image".equals(key)) {
            shareContentImage(activity, title, description, link, scene, page);
        } else if ("favorite".equals(key)) {
            if (favoriteAction != null) favoriteAction.onFavorite();
        } else {
            boolean moments = "timeline".equals(key);
            // Only timeline uses timelineTitle, with share_timeline_title when it is null or
            // blank; other keys send title unchanged.
            String chTitle = moments ? (timelineTitle == null || timelineTitle.trim().isEmpty() ? activity.getString(R.string.share_timeline_title) : timelineTitle) : title;
            boolean shared = shareToWechat(activity, link, chTitle, description, appLogoBitmap(activity), moments, shareText, scene, page);
            // 仅微信会话/朋友圈派发成功后上报渠道计数
            if (shared && ("session".equals(key) || "timeline".equals(key))) {
                // The report is fire-and-forget: dispatchChannel does not wait for it, and a group
                // send never reaches this line.
                reportShareChannel(activity, moments, scene);
            }
        }
    }

    /**
     * 上报一次微信会话/朋友圈分享；后端确认计数后记下当天日期。失败只记日志。
     */
    private static void reportShareChannel(final Activity activity, final boolean timeline, final String scene) {
        // Everything runs inside a try, so a failure while building the request only logs.
        try {
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            // Without a stored user id, no report is sent and no day is recorded.
            if (uid == null || uid.trim().isEmpty()) return;
            String dim = timeline ? "timeline" : "wechat";
            String today = todayDate();
            // One event id per user, channel and day, e.g. uid 42 on a session send gives
            // share_channel:42:wechat:yyyyMMdd with today's digits.
            String tid = "share_channel:" + uid + ":" + dim + ":" + today;
            // Reports one share_channel event; results arrive on the main thread through ioToMain.
            ApiClients.getIpService().taskEvent(uid, "share_channel", tid, 1)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<Boolean>() {
                        @Override public void onSubscribe(Disposable d) {}
                        @Override public void onSuccess(Boolean counted) {
                            // A null result counts as not counted, so only an explicit true
                            // records the day.
                            boolean done = counted != null && counted;
                            if (done) markChannelCounted(timeline, today);
                            // dim goes in the page slot and the outcome in the channel slot.
                            trackShare(activity, "share_channel_report", scene, dim, done ? "counted" : "not_counted");
                        }
                        // Network errors only log and leave the stored day unchanged, so
                        // hasChannelCountedToday keeps its old answer.
                        @Override public void onNetError(int code, String msg) {
                            android.util.Log.w(TAG, "share channel report fail " + code + " " + msg);
                        }
                    });
        } catch (Throwable e) {
            android.util.Log.w(TAG, "reportShareChannel fail", e);
        }
    }

    private static void markChannelCounted(boolean timeline, String today) {
        try {
            // Timeline and session days are stored under separate keys, and each write overwrites
            // the earlier day.
            AppPreferences.getInstance().putString(timeline ? "share_channel_day_timeline" : "share_channel_day_session", today);
        } catch (Throwable e) { android.util.Log.w(TAG, "markChannelCounted fail", e); }
    }

    private static String todayDate() {
        // Locale.ROOT keeps the digits independent of the device locale. The same format is both
        // written and compared, so the two stay consistent.
        try { return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date()); }
        catch (Throwable e) { return ""; }
    }

    /** 分享渠道当天是否已被后端计数：是返回 1，否则或读取失败返回 0。 */
    public static int hasChannelCountedToday(boolean timeline) {
        try {
            String d = AppPreferences.getInstance().getStringOrDefault(timeline ? "share_channel_day_timeline" : "share_channel_day_session", "");
            // Only an exact match with today's yyyyMMdd string returns 1; a day stored earlier
            // returns 0.
            return d != null && d.trim().equals(todayDate()) ? 1 : 0;
        } catch (Throwable e) { return 0; }
    }


    /**
     * 生成带二维码的内容图片并导出；生成失败时改为分享文字。
     */
    public static void shareContentImage(final Activity activity, final String title, final String description, final String url, final String scene, final String page) {
        if (activity == null) return;
        // A non-blank url is trimmed and used; otherwise an invite link with src content_image is
        // built. The same value feeds both the QR code and the text fallback.
        String fallbackUrl = url != null && !url.trim().isEmpty() ? url.trim() : inviteLink("content_image");
        // share_start is tracked before the QR code exists, so any later failure adds a share_fail
        // event after it.
        trackShare(activity, "share_start", scene, page, "content_image");
        QrCode.generate(activity, fallbackUrl, 600, activity.getResources().getColor(R.color.color_text_main), activity.getResources().getColor(R.color.white), new QrCode.Callback() {
            @Override public void onReady(Bitmap qr) {
                try {
                    SharePosterRenderer.DefaultPosterData data = new SharePosterRenderer.DefaultPosterData();
                    // When the title is one of the generic chooser titles and a description
                    // exists, the trimmed description becomes the header. Example: a title equal
                    // to share_chooser_default with description ' Unit 3 ' gives the header 'Unit
                    // 3'.
                    String headerTitle = isChooserTitle(activity, title) && description != null && !description.trim().isEmpty() ? description.trim() : title;
                    data.title = headerTitle;
                    // The description is blanked only when it was promoted to the header, so it is
                    // not printed twice. Otherwise it is kept as given, untrimmed.
                    data.description = isChooserTitle(activity, title) && headerTitle.equals(description == null ? null : description.trim()) ? "" : description;
                    data.qrCode = qr;
                    Bitmap poster = SharePosterRenderer.renderDefaultPoster(activity, data);
                    // A null poster is handled like a build failure: it is tracked and replaced by
                    // the text share.
                    if(poster==null){trackShare(activity,"share_fail",scene,page,"content_image_null");shareTextFallback(activity,title,description,fallbackUrl,scene,page);return;}
                    // This goes through exportImage, so the export gate and metering apply to
                    // content images as well.
                    exportImage(activity,poster,scene,page);
                } catch (Throwable e) {
                    Log.e(TAG, "content image build fail", e);
                    trackShare(activity, "share_fail", scene, page, "content_image_build");
                    // The fallback uses the original title, not the promoted header.
                    shareTextFallback(activity, title, description, fallbackUrl, scene, page);
                }
            }
            @Override public void onFail(String reason) {
                Log.w(TAG, "content image qr fail: " + reason);
                trackShare(activity, "share_fail", scene, page, "content_image_qr");
                // A QR failure takes the same text fallback, under its own tracking channel.
                shareTextFallback(activity, title, description, fallbackUrl, scene, page);
            }
        });
    }

    /** 保存图片到系统相册，Android 10+ 走 MediaStore，低版本写公共 Pictures 目录。*/
    static boolean saveImageToGallery(Activity activity, Bitmap bitmap, String scene, String page) {
        // The file name carries the current time in milliseconds, in the form
        // acme_share_<millis>.png.
        try {
            String fileName = "acme_share_" + System.currentTimeMillis() + ".png";
            OutputStream os;
            // On Android 10 and later the image is inserted through MediaStore under a Pictures
            // subfolder. A null Uri is turned into an exception so it reaches the failure path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Acme");
                Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IllegalStateException("gallery insert returned null");
                os = activity.getContentResolver().openOutputStream(uri);
            } else {
                // Older versions write straight into the public Pictures directory; despite its
                // name, this variable holds the file, not a folder.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);
                os = new FileOutputStream(dir);
            }
            // A null stream from the resolver also ends in the failure branch.
            if (os == null) throw new IllegalStateException("gallery open stream failed");
            // Written as PNG, for which Bitmap.compress ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            os.close();
            // Success is tracked and toasted here, so callers need to give no further feedback.
            trackShare(activity, "share_save_image", scene, page, "gallery");
            showToast(activity, activity.getString(R.string.share_save_ok));
            return true;
        } catch (Throwable e) {
            // Every failure is tracked as share_fail/gallery, shows a toast and returns false.
            Log.e(TAG, "saveImageToGallery fail", e);
            trackShare(activity, "share_fail", scene, page, "gallery");
            showToast(activity, activity.getString(R.string.share_save_fail));
            return false;
        }
    }

    /**
     * 统一图片导出入口：先检查导出权限；计量场景先向后端登记一次使用，再保存到相册。
     * 计量场景返回 true 仅表示已发起，保存结果通过 Toast 提示。
     */
    public static boolean exportImage(final Activity activity, final Bitmap bmp, final String scene, final String page) {
        // Invalid input returns false with no tracking or toast.
        if (activity == null || bmp == null || bmp.isRecycled()) return false;
        // If the export gate refuses, nothing is saved and false is returned.
        if (!checkExportPermission(activity, scene)) return false;
        String code = exportSceneFor(scene);
        // Unmetered scenes save synchronously, so the return value is the real save result.
        if (code == null) return saveImageToGallery(activity, bmp, scene, page); // 无计量场景直接放行
        try {
            // Metered scenes ask the backend to record one use. UseSceneCallback then saves, or
            // shows the unlock dialog, when the answer arrives.
            ApiClients.getIpService().useScene(currentUserId(activity), code)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new UseSceneCallback(activity, bmp, scene, page, code));
        } catch (Throwable e) {
            // 链路异常时按放行保存
            android.util.Log.w(TAG, "导出轴闸口调用异常，降级放行：" + e);
            // If the request cannot even be set up, the image is saved anyway and that result is
            // returned.
            return saveImageToGallery(activity, bmp, scene, page);
        }
        // true here only means the request was sent; the outcome is reported later by toast.
        return true;
    }

    /**
     * Tracks with title in the page slot. A non-blank url is needed for the QR code; without one
     * it falls back to the text share, or shows nothing when fallbackText is empty.
     */
    public static void sharePoster(Activity activity, String title, String url, SharePosterRenderer.BrandPosterData posterData, String fallbackText, String scene) {
        if (activity == null) return;
        trackShare(activity, "share_start", scene, title, "poster");
        if (url == null || url.trim().isEmpty()) {
            trackShare(activity, "share_fail", scene, title, "poster_no_url");
            if (fallbackText != null && !fallbackText.isEmpty()) {
                shareText(activity, activity.getString(R.string.share_chooser_invite), fallbackText, scene, title);
            }
            return;
        }
        QrCode.generate(activity, url, 600, activity.getResources().getColor(R.color.color_text_main), activity.getResources().getColor(R.color.white), new QrCode.Callback() {
            @Override public void onReady(Bitmap qr) {
                try {
                    // The caller's data object is reused and modified: its code becomes title (or
                    // empty) and its qrCode the new bitmap.
                    SharePosterRenderer.BrandPosterData data = posterData == null ? new SharePosterRenderer.BrandPosterData() : posterData;
                    data.code = title == null ? "" : title;
                    data.qrCode = qr;
                    Bitmap poster = SharePosterRenderer.renderBrandPoster(activity, data);
                    // url becomes the sheet's share text, and title its tracking page.
                    showPosterSheet(activity, poster, url, title, scene);
                } catch (Throwable e) {
                    Log.e(TAG, "poster build fail", e);
                    trackShare(activity, "share_fail", scene, title, "poster_build");
                    if (fallbackText != null && !fallbackText.isEmpty()) {
                        shareText(activity, activity.getString(R.string.share_chooser_invite), fallbackText, scene, title);
                    } else {
                        showToast(activity, activity.getString(R.string.share_poster_fail));
                    }
                }
            }
            @Override public void onFail(String reason) {
                Log.w(TAG, "qr fail: " + reason);
                // The QR failure reason is appended to the tracking channel, e.g. the reason
                // timeout gives qr_timeout.
                trackShare(activity, "share_fail", scene, title, "qr_" + reason);
                if (fallbackText != null && !fallbackText.isEmpty()) {
                    shareText(activity, activity.getString(R.string.share_chooser_invite), fallbackText, scene, title);
                } else {
                    showToast(activity, activity.getString(R.string.share_poster_fail));
                }
            }
        });
    }

    /**
     * Builds a score poster whose QR code points to an invite link with src score_poster; any QR
     * or render failure shares the joined text instead.
     */
    public static void shareScorePoster(final Activity activity, final String score, final String highlights, final String description, final String scene, final String page) {
        if (activity == null) return;
        String code = InviteManager.getCachedMyInviteCode();
        final String resultLink = code.isEmpty() ? inviteLink(CHANNEL_SCORE_POSTER) : inviteLinkWithCode(CHANNEL_SCORE_POSTER, code);
        // The score is inserted into share_copy_score_body; a null score inserts an empty string.
        final String copy = activity.getString(R.string.share_copy_score_body, score == null ? "" : score);
        // The score chooser title, the copy text and the link, joined by newlines for the text
        // fallback.
        final String shareText = joinShareText(activity.getString(R.string.share_chooser_score), copy, resultLink);
        trackShare(activity, "share_start", scene, page, "score_poster");
        QrCode.generate(activity, resultLink, 600, activity.getResources().getColor(R.color.color_text_main), activity.getResources().getColor(R.color.white), new QrCode.Callback() {
            @Override public void onReady(Bitmap qr) {
                try {
                    SharePosterRenderer.ScorePosterData data = new SharePosterRenderer.ScorePosterData();
                    data.score = score;
                    data.highlights = highlights;
                    // A blank description on the poster is replaced by the score copy.
                    data.description = description == null || description.trim().isEmpty() ? copy : description;
                    data.qrCode = qr;
                    Bitmap poster = SharePosterRenderer.renderScorePoster(activity, data);
                    if (poster == null) { trackShare(activity, "share_fail", scene, page, "score_poster_null"); shareText(activity, activity.getString(R.string.share_chooser_score), shareText, scene, page); return; }
                    // The link becomes the sheet's copy text, and the invite code fills the page
                    // slot, so the poster tiles track the code as page. The sheet title is
                    // share_chooser_score and the system chooser title is share_chooser_image.
                    showPosterSheetWithTitles(activity, poster, resultLink, code, scene, R.string.share_chooser_score, R.string.share_chooser_image);
                } catch (Throwable e) {
                    Log.e(TAG, "score poster build fail", e);
                    trackShare(activity, "share_fail", scene, page, "score_poster_build");
                    shareText(activity, activity.getString(R.string.share_chooser_score), shareText, scene, page);
                }
            }
            @Override public void onFail(String reason) {
                Log.w(TAG, "score qr fail: " + reason);
                trackShare(activity, "share_fail", scene, page, "score_qr_" + reason);
                shareText(activity, activity.getString(R.string.share_chooser_score), shareText, scene, page);
            }
        });
    }

    /**
     * desc is null, so the message text carries an invite link with src image_share.
     */
    public static boolean shareImage(Activity activity, Bitmap bmp, String title, String scene, String page) {
        return shareImage(activity, bmp, title, scene, page, null);
    }

    public static boolean shareImage(Activity activity, Bitmap bmp, String title, String scene, String page, String desc) {
        if (activity == null || bmp == null || bmp.isRecycled()) return false;
        trackShare(activity, "share_start", scene, page, "image");
        try {
            // The PNG goes to an mm folder in the cache dir. A failed mkdirs is only logged, after
            // which the write fails into the catch.
            File dir = new File(activity.getCacheDir(), "mm");
            if (!dir.exists()) {
                boolean created = dir.mkdirs();
                if (!created) Log.w(TAG, "cache dir create fail: " + dir);
            }
            File file = new File(dir, "share_" + System.currentTimeMillis() + ".png");
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            // The authority is packageName plus .fileProvider and must match a FileProvider
            // declared in the manifest; otherwise getUriForFile throws and the share fails.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // A non-blank desc replaces the invite link as the text after the title, e.g. title T
            // and desc L give T, a newline, then L.
            String link = desc != null && !desc.trim().isEmpty() ? desc.trim() : inviteLink("image_share");
            String text = joinShareText(title, null, link);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // Lets the receiving app read the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, title == null ? activity.getString(R.string.share_chooser_image) : title));
            // share_success means the chooser was opened, not that the user completed the share.
            trackShare(activity, "share_success", scene, page, "image");
            ShareReporter.reportShared();
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "shareImage fail", e);
            trackShare(activity, "share_fail", scene, page, "image");
            showToast(activity, activity.getString(R.string.share_fail_retry));
            return false;
        }
    }

    /**
     * Maps four scenes to the paper_export metering code; null or any other scene returns null and
     * skips metering.
     */
    private static String exportSceneFor(String scene) {
        if (scene == null) return null;
        // 这几个导出场景统一按 paper_export 计量
        if ("bank_detail".equals(scene) || "wrong_share".equals(scene) || "wrong_list".equals(scene)
                || "explain_page".equals(scene)) return "paper_export";
        return null; // 其它场景不计量，直接放行
    }

    /** 导出权限检查，检查本身出错时放行。 */
    private static boolean checkExportPermission(Activity activity, String scene) {
        // Always checks the paper_export key whatever the scene is; the scene is only passed along
        // to PermAxis. An exception in the check allows the export.
        try {
            return cn.pribetra.app.uilts.PermAxis.ensureUnlockedWithKey(activity, "paper_export",
                    activity.getString(cn.pribetra.app.R.string.copy_perm930_unlock_scene_export),
                    "export", null, scene);
        } catch (Throwable e) { return true; }
    }

    /**
     * Returns the stored user id, or an empty string when it is missing or unreadable.
     */
    private static String currentUserId(Activity activity) {
        try { String uid = AppPreferences.getInstance().getStringOrDefault("user_id", ""); return uid == null ? "" : uid; }
        catch (Throwable e) { return ""; }
    }

    /**
     * 图片分享失败时的文字兜底：按行拼接标题、描述和链接后分享。
     */
    private static void shareTextFallback(Activity activity, String title, String desc, String url, String scene, String page) {
        // Example: title ' A ', desc null and url 'u' give A, a newline, then u.
        StringBuilder sb = new StringBuilder();
        if (title != null && !title.trim().isEmpty()) sb.append(title.trim());
        if (desc != null && !desc.trim().isEmpty()) { if (sb.length() > 0) sb.append('\n'); sb.append(desc.trim()); }
        if (url != null && !url.trim().isEmpty()) { if (sb.length() > 0) sb.append('\n'); sb.append(url.trim()); }
        // When all three parts are blank, nothing is shared and only the poster failure toast
        // appears.
        if (sb.length() == 0) { showToast(activity, activity.getString(R.string.share_poster_fail)); return; }
        showToast(activity, activity.getString(R.string.share_image_to_text));
        shareText(activity, activity.getString(R.string.share_chooser_default), sb.toString(), scene, page);
    }

    /**
     * Keys whose tiles keep their original icon colours in ChannelCellFactory.
     */
    static boolean isWechatChannel(String key) {
        return "session".equals(key) || "group".equals(key) || "timeline".equals(key);
    }

    static int channelIcon(String key) {
        if ("session".equals(key)) return R.drawable.ic_share_wx;
        if ("group".equals(key)) return R.drawable.ic_share_wxq;
        if ("timeline".equals(key)) return R.drawable.ic_share_moments_v2;
        if ("copy_link".equals(key)) return R.drawable.ic_copy_v2;
        if ("more".equals(key)) return R.drawable.ic_share_v2;
        if ("save_image".equals(key)) return R.drawable.ic_share_save_v2;
        // Any unlisted key, favorite included, gets this icon.
        return R.drawable.ic_fav_off_v2;
    }

    public static boolean shareToWechat(Activity activity, String link, String title, String desc, Bitmap thumb, boolean timeline, String fallbackText, String scene, String page) {
        if (activity == null) return false;
        // The channel name used for tracking; a failure appends the code, e.g. wx_session_fail_24.
        String channel = timeline ? "wx_timeline" : "wx_session";
        trackShare(activity, "share_start", scene, page, channel);
        int code;
        try {
            code = WeChatShare.shareWebPage(activity, link, title, desc, thumb, timeline);
        } catch (Throwable e) {
            Log.e(TAG, "shareToWechat fail", e);
            // An exception is reported as code 26, which wxFailReason does not list, so the
            // generic error reason is shown.
            code = 26;
        }
        if (code != 0) {
            trackShare(activity, "share_fail", scene, page, channel + "_fail_" + code);
            showToast(activity, activity.getString(R.string.share_wx_fail_reason, wxFailReason(activity, code)));
            // A failed send also opens the system text share when fallback text exists, using the
            // title or the default chooser title as subject.
            if (fallbackText != null && !fallbackText.trim().isEmpty()) {
                String subject = title == null ? activity.getString(R.string.share_chooser_default) : title;
                shareText(activity, subject, fallbackText, scene, page);
            }
            return false;
        }
        // A zero code is tracked as share_dispatch and counted through ShareReporter.
        trackShare(activity, "share_dispatch", scene, page, channel);
        ShareReporter.reportShared();
        return true;
    }

    /**
     * 在链接后追加来源 src、邀请码 code（链接中尚无时）和当前用户 from。
     */
    public static String buildShareLink(String baseUrl, String sc, String art) {
        // A blank base yields an empty string, not a link.
        if (baseUrl == null || baseUrl.trim().isEmpty()) return "";
        String clean = baseUrl.trim();
        StringBuilder sb = new StringBuilder(clean);
        // Uses & when the base already has a query, otherwise ?.
        sb.append(clean.contains("?") ? '&' : '?');
        // Example: a base without a query, sc null, art ' AB ' and user id 42 give
        // base?src=app&code=AB&from=42. Values are appended as given, except that art is trimmed.
        sb.append("src=").append(sc == null || sc.isEmpty() ? DEFAULT_SHARE_SOURCE : sc);
        // Skipped when the base already contains code= anywhere, so an existing code is kept.
        if (!clean.contains("code=") && art != null && !art.trim().isEmpty()) sb.append("&code=").append(art.trim());
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // from is added only when a user id is stored.
        if (uid != null && !uid.isEmpty()) sb.append("&from=").append(uid);
        return sb.toString();
    }

    private static String wxFailReason(Context context, int code) {
        // Maps known WeChatShare codes to readable reasons. Any other code, including 26 from an
        // exception, gets the generic reason.
        switch (code) {
            case 23:
                return context.getString(R.string.share_wx_reason_no_wx);
            case 24:
                return context.getString(R.string.share_wx_reason_low_version);
            case 27:
                return context.getString(R.string.share_wx_reason_bad_param);
            case 25:
                return context.getString(R.string.share_wx_reason_rejected);
            case 21:
                return context.getString(R.string.share_wx_reason_no_appid);
            default:
                return context.getString(R.string.share_wx_reason_error);
        }
    }

    /**
     * True when the trimmed title equals one of seven generic chooser titles. This lets
     * shareContentImage use the description as the poster header instead.
     */
    private static boolean isChooserTitle(Activity activity, String title) {
        if (activity == null || title == null) return false;
        String value = title.trim();
        int[] ids = {
                R.string.share_chooser_default,
                R.string.share_chooser_image,
                R.string.share_chooser_invite,
                R.string.share_chooser_poster,
                R.string.share_chooser_question,
                R.string.share_chooser_score,
                R.string.share_chooser_wrong
        };
        for (int id : ids) {
            if (value.equals(activity.getString(id))) return true;
        }
        return false;
    }

    public static Bitmap appLogoBitmap(Context context) {
        if (context == null) return null;
        try {
            // A decode failure returns null, and callers then pass a null thumbnail to
            // WeChatShare.
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo);
        } catch (Throwable e) {
            Log.w(TAG, "decode app_logo fail", e);
            return null;
        }
    }

    public static String joinShareText(String title, String desc, String link) {
        // Each non-blank part is trimmed and followed by a newline, and the final trim drops the
        // trailing newline when link is blank. Example: ' Hi ', '' and 'L' give Hi, a newline,
        // then L; all blank gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (title != null && !title.trim().isEmpty()) sb.append(title.trim()).append('\n');
        if (desc != null && !desc.trim().isEmpty()) sb.append(desc.trim()).append('\n');
        if (link != null && !link.trim().isEmpty()) sb.append(link.trim());
        return sb.toString().trim();
    }

    public static void shareText(Activity activity, String title, String text, String scene, String page) {
        // A null activity or blank text returns without tracking.
        if (activity == null || text == null || text.trim().isEmpty()) return;
        trackShare(activity, "share_start", scene, page, "text");
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The subject is set only for a non-empty title, and a null title makes the chooser
            // use share_chooser_default.
            if (title != null && !title.isEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(Intent.createChooser(intent, title == null ? activity.getString(R.string.share_chooser_default) : title));
            // As in shareImage, success is tracked as soon as the chooser starts.
            trackShare(activity, "share_success", scene, page, "text");
            ShareReporter.reportShared();
        } catch (Throwable e) {
            Log.e(TAG, "shareText fail", e);
            trackShare(activity, "share_fail", scene, page, "text");
            showToast(activity, activity.getString(R.string.share_fail_retry));
        }
    }

    /**
     * 复制分享链接到剪贴板。
     */
    public static boolean copyLink(Activity activity, String link, String scene, String page) {
        // Copies the trimmed value. dispatchChannel passes the bare link, while the poster sheet
        // passes its share text.
        if (activity == null || link == null || link.trim().isEmpty()) return false;
        try {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // A missing clipboard service is handled like any other failure.
            if (cm == null) throw new IllegalStateException("clipboard service unavailable");
            cm.setPrimaryClip(ClipData.newPlainText("acme_share_link", link.trim()));
            trackShare(activity, "share_copy_link", scene, page, "copy");
            showToast(activity, activity.getString(R.string.share_copy_link_ok));
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "copyLink fail", e);
            trackShare(activity, "share_fail", scene, page, "copy");
            showToast(activity, activity.getString(R.string.share_copy_link_fail));
            return false;
        }
    }
    static void showToast(Context context, String text) {
        try {
            // Toast failures only log, so failure paths can call this without another try.
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Log.w(TAG, "toast fail: " + text, e);
        }
    }

    static void trackShare(Context context, String action, String scene, String page, String channel) {
        // Nulls become empty strings before EventTracker sees them.
        String safeScene = scene == null ? "" : scene;
        String safePage = page == null ? "" : page;
        String safeChannel = channel == null ? "" : channel;
        try {
            // Every share event goes to the business category with an empty last field, and
            // tracking failures never reach the caller.
            EventTracker.trackEvent("business", action, safeScene, safePage, safeChannel, "");
        } catch (Throwable e) {
            Log.w(TAG, "share track fail: " + action, e);
        }
    }

    /**
     * Uses share_chooser_poster both as the sheet title and as the system chooser title.
     */
    private static void showPosterSheet(final Activity activity, final Bitmap poster, final String shareLink, final String page, final String scene) {
        showPosterSheetWithTitles(activity, poster, shareLink, page, scene, R.string.share_chooser_poster, R.string.share_chooser_poster);
    }

    /**
     * Builds the poster sheet: a preview, two hint lines, four action tiles and a cancel button.
     * Any exception while building or showing skips the sheet and opens the system image share
     * directly, with shareText as the message text.
     */
    private static void showPosterSheetWithTitles(final Activity activity, final Bitmap poster, final String shareText, final String page, final String scene, int sheetTitleRes, int shareTitleRes) {
        // Declared outside the try; it plays the same late-binding role as in showChannelSheet.
        final AlertDialog[] dialogHolder = new AlertDialog[1];
        try {
            LinearLayout sheet = new LinearLayout(activity);
            sheet.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable background = new GradientDrawable();
            background.setColor(activity.getResources().getColor(R.color.color_bg));
            float radius = activity.getResources().getDimension(R.dimen.radius_xl);
            background.setCornerRadii(new float[]{radius, radius, radius, radius, 0f, 0f, 0f, 0f});
            sheet.setBackground(background);
            sheet.setPadding(dimenPixels(activity, R.dimen.dp_16), dimenPixels(activity, R.dimen.dp_8), dimenPixels(activity, R.dimen.dp_16), dimenPixels(activity, R.dimen.dp_12));

            View handle = new View(activity);
            LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dimenPixels(activity, R.dimen.dp_40), dimenPixels(activity, R.dimen.dp_4));
            handleParams.gravity = Gravity.CENTER_HORIZONTAL;
            handleParams.topMargin = dimenPixels(activity, R.dimen.dp_4);
            handle.setLayoutParams(handleParams);
            GradientDrawable handleBg = new GradientDrawable();
            handleBg.setColor(0xFFE3E1E3);
            handleBg.setCornerRadius(dimenPixels(activity, R.dimen.dp_2));
            handle.setBackground(handleBg);
            sheet.addView(handle);

            TextView titleView = new TextView(activity);
            titleView.setText(activity.getString(sheetTitleRes));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.ts_module));
            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setTextColor(activity.getResources().getColor(R.color.color_text_strong));
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
            titleParams.topMargin = dimenPixels(activity, R.dimen.dp_10);
            titleView.setLayoutParams(titleParams);
            sheet.addView(titleView);

            LinearLayout topRow = new LinearLayout(activity);
            topRow.setOrientation(LinearLayout.HORIZONTAL);
            topRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams topRowParams = new LinearLayout.LayoutParams(-1, -2);
            topRowParams.topMargin = dimenPixels(activity, R.dimen.dp_12);
            topRow.setLayoutParams(topRowParams);

            // The preview box is 4:5. For example, if dp_120 resolves to 360 px, the width is
            // 360*4/5 = 288 px, and the poster is scaled to fit inside it without cropping.
            int targetH = dimenPixels(activity, R.dimen.dp_120);
            int targetW = targetH * 4 / 5;
            ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            GradientDrawable imageBg = new GradientDrawable();
            imageBg.setColor(activity.getResources().getColor(R.color.color_surface_tile));
            imageBg.setCornerRadius(activity.getResources().getDimension(R.dimen.radius_m));
            imageView.setBackground(imageBg);
            imageView.setImageBitmap(poster);
            topRow.addView(imageView, new LinearLayout.LayoutParams(targetW, targetH));

            LinearLayout descCol = new LinearLayout(activity);
            descCol.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 lets the hint column take the rest of the row.
            LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(0, -2, 1f);
            descParams.leftMargin = dimenPixels(activity, R.dimen.dp_12);
            descCol.setLayoutParams(descParams);
            descCol.addView(makeHintText(activity, R.string.share_poster_preview_hint));
            descCol.addView(makeHintText(activity, R.string.share_poster_save_hint));
            topRow.addView(descCol);
            sheet.addView(topRow);

            LinearLayout gridRoot = new LinearLayout(activity);
            gridRoot.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-1, -2);
            gridParams.topMargin = dimenPixels(activity, R.dimen.dp_12);
            gridRoot.setLayoutParams(gridParams);
            sheet.addView(gridRoot);
            // Fixed tile order; the keys share, group, save and copy must match PosterCellFactory
            // and PosterClickListener.
            List<String[]> items = new ArrayList<>();
            items.add(new String[]{"share", activity.getString(R.string.share_poster_channel_share)});
            items.add(new String[]{"group", activity.getString(R.string.share_poster_channel_group)});
            items.add(new String[]{"save", activity.getString(R.string.share_poster_channel_save)});
            items.add(new String[]{"copy", activity.getString(R.string.share_channel_copy_link)});
            // The factory receives page in its code slot, plus shareText, which the copy tile and
            // the chooser message use.
            BlockGrid.fill(activity, gridRoot, items, 4, "portal", false, "",
                    new PosterCellFactory(dialogHolder, activity, poster, scene, page, shareText, shareTitleRes));

            TextView cancel = new TextView(activity);
            cancel.setText(R.string.share_channel_cancel);
            cancel.setGravity(Gravity.CENTER);
            cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.ts_body));
            cancel.setTextColor(activity.getResources().getColor(R.color.color_text_main));
            cancel.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_sm_v2);
            LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(-1, dimenPixels(activity, R.dimen.dp_44));
            cancelParams.topMargin = dimenPixels(activity, R.dimen.dp_16);
            cancel.setLayoutParams(cancelParams);
            sheet.addView(cancel);

            AlertDialog dialog = new AlertDialog.Builder(activity).setView(sheet).create();
            dialogHolder[0] = dialog;
            cancel.setOnClickListener(v -> dialogHolder[0].dismiss());
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(-1, -2);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.dimAmount = 0.45f;
                window.setAttributes(lp);
            }
        } catch (Throwable e) {
            Log.w(TAG, "poster sheet fail, share directly", e);
            // Fallback: share the poster image directly, titled with the share title resource.
            shareImage(activity, poster, activity.getString(shareTitleRes), scene, page, shareText);
        }
    }

    /**
     * Builds one secondary-style text line for the hint column.
     */
    private static TextView makeHintText(Activity activity, int res) {
        TextView text = new TextView(activity);
        text.setText(res);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.ts_aux));
        text.setTextColor(activity.getResources().getColor(R.color.color_text_sub));
        return text;
    }
}
