/*
 * Shows the user's downloaded items in tabs keyed by DownloadItem.TYPES and lets the user open,
 * export or delete them. initUiAndListener builds the tabs, the adapter and the starting tab.
 * startBackgroundLoad then imports legacy files, clears the temp directory and revalidates the
 * license against the server on a worker thread, and calls refreshList back on the main thread.
 * Opening goes through onOpen or openItem into checkLicenseThen, which checks the owner, the local
 * license and, when needed, the server via onLicenseResult before any viewer or player starts.
 * Encrypted items are checked for corruption and are then either redownloaded through
 * RedownloadTask or decrypted on a worker thread by openDecrypted. currentTab and the adapter are
 * the shared state that refreshList reads after every change.
 */
package cn.pribetra.app.system.activity.dlzone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.learn.UseSceneBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.learn.OfflineVideoPlayActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.dialog.PaperExportSheet;
import cn.pribetra.app.view.download.dlzone.DlZoneExporter;
import cn.pribetra.app.view.download.dlzone.DlZoneStore;
import cn.pribetra.app.view.download.dlzone.DownloadItem;
import cn.pribetra.app.view.download.dlzone.LicenseStore;
import cn.pribetra.app.view.download.dlzone.OfflineCipher;
import cn.pribetra.app.view.download.dlzone.OfflineVideoHelper;

import com.google.android.material.tabs.TabLayout;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The adapter calls back into onOpen and onExport through the Listener interface, because the
 * activity passes itself as the listener when it creates DlZoneAdapter.
 */
public class DownloadZoneActivity extends BaseActivity implements DlZoneAdapter.Listener {

    // 页签与 DownloadItem 类型常量一一对应
    private static final String[] TAB_KEYS = DownloadItem.TYPES;

    private ImageView backButton;
    private TextView titleView;
    private TextView manageButton;
    private TextView spaceText;
    private TextView clearButton;
    private TabLayout tabLayout;
    private RecyclerView recyclerView;
    private View emptyLayout;
    private TextView emptyText;
    private View footerBar;
    private DlZoneAdapter adapter;
    /**
     * Type key that refreshList uses to filter items; "video" only holds until initUiAndListener
     * replaces it from the jump index, and a null value would show every item.
     */
    private String currentTab = "video";

    /**
     * 把下载条目映射到服务端 scene_key：口诀 → koujue_download；试卷 → paper_download；
     * 视频 → video_download；其余来源含"看图学习"或"口诀"的按口诀，否则按文档 doc_download。
     */
    private static String sceneKeyFor(DownloadItem item) {
        // The item's type is tested before its source, so a "paper" item whose source contains
        // either keyword still maps to paper_download. Example: type "doc" with a source
        // containing one of the two keywords gives koujue_download, and type "doc" with any other
        // source gives doc_download.
        if (item == null) return "koujue_download";
        if ("koujue".equals(item.type)) {
            return "koujue_download";
        }
        if ("paper".equals(item.type)) {
            return "paper_download";
        }
        if ("video".equals(item.type)) {
            return "video_download";
        }
        // A null source counts as empty, so it matches neither keyword and the item falls through
        // to doc_download.
        String src = item.source == null ? "" : item.source;
        if (src.contains("看图学习") || src.contains("口诀")) {
            return "koujue_download";
        }
        return "doc_download";
    }

    @Override
    public String getActivityTitle() {
        return "我的下载";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_download_zone;
    }

    /**
     * Left empty: list loading happens in startBackgroundLoad, which runs at the end of
     * initUiAndListener.
     */
    @Override
    protected void net() {
    }

    @Override
    protected void initUiAndListener() {
        backButton = findViewById(R.id.img_back);
        titleView = findViewById(R.id.tv_dlzone_title);
        manageButton = findViewById(R.id.tv_right);
        TextView docLibBtn = findViewById(R.id.tv_dlzone_doclib);
        // The doc library button is optional in the layout, so its listener is attached only when
        // the view exists.
        if (docLibBtn != null) {
            docLibBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DocLibraryActivity.launch(DownloadZoneActivity.this);
                }
            });
        }
        spaceText = findViewById(R.id.tv_space);
        clearButton = findViewById(R.id.tv_clear);
        emptyText = findViewById(R.id.tv_empty);
        emptyLayout = findViewById(R.id.empty_layout);
        footerBar = findViewById(R.id.footer_bar);
        tabLayout = findViewById(R.id.tab_layout);
        // Fills the tool grid host with the grid configured under the "download_zone" key, titled
        // from the download resource string.
        cn.pribetra.app.container.ToolGridBlock.render(this,
                (android.widget.LinearLayout) findViewById(R.id.tool_grid_host), "download_zone", R.string.tool_grid_title_download);
        recyclerView = findViewById(R.id.rv_items);

        // 有配置文案时：页签名和标题取配置，否则用默认资源
        LinkedHashMap<String, String> ov = null;
        // Any failure while loading configured labels is logged and leaves ov null, so both the
        // title and the tabs fall back to resource strings.
        try { ov = cn.pribetra.app.container.RenderConfigProvider.keyedLabels(this, "download_zone"); }
        catch (Throwable t) { cn.pribetra.app.uilts.LogUtils.logIgnored(t); }
        // Configured labels are used only when the map is non-empty; an empty map is treated like
        // no configuration.
        boolean discovery = (ov != null) && !ov.isEmpty();
        titleView.setText(discovery
                ? cn.pribetra.app.container.UiLabels.copy(this, "download_zone", "title", R.string.dlzone_title)
                : getString(R.string.dlzone_title));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Indexed in parallel with TAB_KEYS, so this array must list names in the same order as
        // DownloadItem.TYPES and have at least as many entries, or the loop below throws
        // ArrayIndexOutOfBoundsException.
        int[] defaultTabNames = {
                R.string.dlzone_tab_video, R.string.dlzone_tab_doc,
                R.string.dlzone_tab_paper, R.string.dlzone_tab_koujue};
        for (int i = 0; i < TAB_KEYS.length; i++) {
            // Labels are looked up by type key, so config entries under other keys are ignored; a
            // null or empty label falls back to the default name.
            String name = (ov == null) ? null : ov.get(TAB_KEYS[i]);
            TabLayout.Tab tab = tabLayout.newTab().setText(
                    (name != null && !name.isEmpty()) ? name : getString(defaultTabNames[i]));
            tabLayout.addTab(tab);
        }
        // The listener is added after the tabs, so the automatic selection of the first added tab
        // does not call refreshList before the adapter is created below.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                // An out-of-range position keeps the previous currentTab but still refreshes the
                // list.
                if (pos >= 0 && pos < TAB_KEYS.length) {
                    currentTab = TAB_KEYS[pos];
                }
                refreshList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        adapter = new DlZoneAdapter(this, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is toggled and then read back from the adapter, so the button text and
                // footer follow the adapter's actual state.
                adapter.setSelectionMode(!adapter.getSelectionMode());
                updateManageMode(adapter.getSelectionMode());
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        // 跳转页签：user_jump_index 为页签下标，越界时回到第一个页签
        int jumpIndex;
        // The index comes from the "user_jump_index" extra; a missing intent or missing extras, or
        // any exception while reading them, gives 0.
        try {
            Intent jumpIntent = getIntent();
            jumpIndex = (jumpIntent == null || jumpIntent.getExtras() == null) ? 0
                    : jumpIntent.getExtras().getInt("user_jump_index", 0);
        } catch (Throwable jt) {
            LogUtils.logIgnored(jt);
            jumpIndex = 0;
        }
        // Example: -1, or any value equal to or above TAB_KEYS.length, falls back to the first
        // tab.
        if (jumpIndex < 0 || jumpIndex >= TAB_KEYS.length) {
            jumpIndex = 0;
        }
        // currentTab is set directly because selecting the first tab, which is already selected,
        // fires only onTabReselected, and that does nothing. Selecting any other tab fires
        // onTabSelected, which also refreshes the list now that the adapter exists.
        currentTab = TAB_KEYS[jumpIndex];
        TabLayout.Tab targetTab = tabLayout.getTabAt(jumpIndex);
        if (targetTab != null) {
            targetTab.select();
        }

        // 后台线程：迁移 + 证书复验，完成后刷新列表
        startBackgroundLoad();
    }

    /** 后台线程加载：迁移历史文件、清理临时目录、复验证书，再回主线程刷新列表。 */
    private void startBackgroundLoad() {
        // The worker gives the application context to the file helpers; the activity itself is
        // passed only to revalidateLicense so that it can post the revocation toast on the main
        // thread.
        final Context appCtx = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 迁入历史离线文件
                OfflineVideoHelper.importAllLegacy(appCtx);
                // 清理临时解密目录
                DlZoneStore.resetTempDir(appCtx);
                // 按 scene 向服务端复验证书：服务端 enabled=0 ⇒ 清掉本地证书(文件不删)
                revalidateLicense(appCtx, DownloadZoneActivity.this);
                // refreshList touches views, so it is posted back to the main thread, and it runs
                // only after the import and revalidation have finished so the list reflects the
                // imported files.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
            }
        }, "dlzone-load").start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 回到页面时清理临时解密目录
        DlZoneStore.resetTempDir(getApplicationContext());
    }

    final void refreshList() {
        // Every item is loaded with a null type and then filtered in memory: a null currentTab
        // keeps all items, otherwise only items whose type equals the tab key are kept.
        List<DownloadItem> all = DlZoneStore.listByType(this, null);
        List<DownloadItem> filtered = new ArrayList<>();
        for (DownloadItem item : all) {
            if (currentTab == null || currentTab.equals(item.type)) {
                filtered.add(item);
            }
        }
        adapter.setItems(filtered);
        boolean empty = filtered.isEmpty();
        emptyLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyText.setText(emptyMessageId());

        long used = DlZoneStore.totalSize(this);
        long free = DlZoneStore.availableBytes(this);
        // A positive free value shows both used and free space; zero or negative free space uses
        // the unknown-space text, which shows only the used size.
        spaceText.setText(free > 0
                ? getString(R.string.dlzone_space, DlZoneStore.formatSize(used), DlZoneStore.formatSize(free))
                : getString(R.string.dlzone_space_unknown, DlZoneStore.formatSize(used)));
    }

    /**
     * Any tab key other than doc, paper or koujue, including video and null, gets the video empty
     * text.
     */
    private int emptyMessageId() {
        if ("doc".equals(currentTab)) return R.string.dlzone_empty_doc;
        if ("paper".equals(currentTab)) return R.string.dlzone_empty_paper;
        if ("koujue".equals(currentTab)) return R.string.dlzone_empty_koujue;
        return R.string.dlzone_empty_video;
    }

    private void updateManageMode(boolean manageMode) {
        // Manage mode shows the done text and the footer that holds the clear button; leaving
        // manage mode hides the footer.
        manageButton.setText(manageMode ? R.string.dlzone_manage_done : R.string.dlzone_manage);
        footerBar.setVisibility(manageMode ? View.VISIBLE : View.GONE);
        // 管理模式底栏统一显示"清空"，点击再二次确认（全部/所选）
        clearButton.setText(R.string.dlzone_clear);
    }

    private void confirmDelete() {
        final java.util.List<DownloadItem> targets = new java.util.ArrayList<DownloadItem>();
        // Selected ids are matched only against items in the current list, so only rows of the
        // current tab can be deleted.
        if (!adapter.getSelectedIds().isEmpty()) {
            for (DownloadItem it : adapter.getItems()) {
                if (adapter.getSelectedIds().contains(it.itemId)) targets.add(it);
            }
        } else {
            targets.addAll(adapter.getItems());   // 无勾选 = 清空当前页签
        }
        // When there is nothing to delete, no dialog is shown at all.
        if (targets.isEmpty()) return;
        // The message depends only on the count: one target uses the single-item confirmation,
        // while two or more use the delete-all text, even when they are just some selected items.
        int msg = targets.size() > 1 ? R.string.dlzone_delete_all_confirm : R.string.dlzone_delete_confirm;
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setNegativeButton(R.string.copy_se_cancel, null)
                .setPositiveButton(R.string.dlzone_delete, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface d, int w) {
                        // targets was captured before the dialog opened, so the deleted set is
                        // what the user confirmed; items are deleted one at a time on the main
                        // thread.
                        for (DownloadItem it : targets) {
                            DlZoneStore.deleteItem(DownloadZoneActivity.this, it);
                        }
                        // Selection mode is left and the list is reloaded, so deleted rows and
                        // stale selections disappear.
                        adapter.setSelectionMode(false);
                        updateManageMode(false);
                        refreshList();
                    }
                })
                .show();
    }

    @Override
    public void onOpen(final DownloadItem item) {
        if (item == null) {
            return;
        }
        // 文档/试卷/口诀先过授权校验再打开查看器，其余类型走 openItem
        Runnable go;
        // Doc, paper and koujue items are wrapped in a Runnable that checkLicenseThen runs only
        // once access is granted, possibly later after a server reply. Any other type goes to
        // openItem, which checks the license only for encrypted files.
        if ("doc".equals(item.type) || "paper".equals(item.type)) {
            go = new Runnable() { @Override public void run() {
                Intent i = new Intent(DownloadZoneActivity.this, ZoneDocViewerActivity.class);
                i.putExtra("dlzone_id", item.itemId);
                startActivity(i);
            }};
        } else if ("koujue".equals(item.type)) {
            go = new Runnable() { @Override public void run() {
                Intent i = new Intent(DownloadZoneActivity.this, ZoneKoujueViewerActivity.class);
                i.putExtra("dlzone_id", item.itemId);
                startActivity(i);
            }};
        } else {
            openItem(item);
            return;
        }
        checkLicenseThen(item, go);
    }

    @Override
    public void onExport(DownloadItem item) {
        // Items that DlZoneExporter rejects get a toast and no export sheet.
        if (!DlZoneExporter.isExportable(item)) {
            Toast.makeText(this, R.string.dlzone_export_only_doc, Toast.LENGTH_SHORT).show();
            return;
        }
        // 打开导出设置面板，导出完成后跳到结果页
        PaperExportSheet.openSheet(this, item, new PaperExportSheet.OnExported() {
            @Override
            public void onExported(String absolutePath, DownloadItem item) {
                // The callback can arrive after the page has closed, so results are dropped once
                // the activity is finishing.
                if (isFinishing()) return;
                // A null returned item is treated as type "", so it is not flagged as paper and
                // passes an empty type.
                boolean paper = "paper".equals(item == null ? "" : item.type);
                ExportDoneActivity.startExport(DownloadZoneActivity.this, absolutePath,
                        item == null ? "" : item.type, ExportDoneActivity.getBatchName(item), paper);
            }
        });
    }

    private void openItem(final DownloadItem item) {
        try {
            // Encrypted items go through checkLicenseThen and then openDownloaded; the catch below
            // covers only errors raised before that callback runs.
            if (item.encrypted) {
                // 先过授权校验，通过后才解密到临时缓存
                checkLicenseThen(item, new Runnable() {
                    @Override
                    public void run() {
                        openDownloaded(item);
                    }
                });
            } else {
                // 未加密文件直接交给播放页
                Intent intent = new Intent(this, OfflineVideoPlayActivity.class);
                // The stored path is handed to the player as it is, without a license check.
                intent.putExtra("video_url", item.path);
                intent.putExtra("video_title", item.title);
                startActivity(intent);
            }
        } catch (Exception e) {
            // A null exception message is replaced by fixed fallback text inside the open-failed
            // string.
            Toast.makeText(this, getString(R.string.dlzone_open_failed,
                    e.getMessage() == null ? "无法打开" : e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /** 本地文件损坏时提示重新下载，否则解密后打开。 */
    private void openDownloaded(DownloadItem item) {
        try {
            // A corrupted file leads to the redownload dialog instead of decryption.
            if (OfflineCipher.isCorrupted(DlZoneStore.fileOf(this, item))) {
                confirmRedownload(item);
                return;
            }
            openDecrypted(item);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.dlzone_open_failed,
                    e.getMessage() == null ? "无法打开" : e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 打开前的入口权限校验：记录属于其他账号则拒绝；本地证书有效则放行；
     * 否则有网时向服务端申请一次(enabled=0 则拒绝)，按返回的有效天数续签后再判定，无网则拒绝(文件本身保留)。
     */
    private void checkLicenseThen(final DownloadItem item, final Runnable onAllowed) {
        // The checks run in order: owner, local license, network and login, then one server
        // request. Only the server path is asynchronous, so onAllowed may run immediately or only
        // after the reply.
        if (item == null || onAllowed == null) {
            return;
        }
        // 跨账号隔离：该记录归别人，当前账号一律无权限
        // ownerOf 为空时不按跨账号处理，回落到本地证书校验
        String cur = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // A null user id is turned into an empty string, so the equals and isEmpty calls below
        // don't throw.
        if (cur == null) {
            cur = "";
        }
        String owner = OfflineVideoHelper.ownerOf(item);
        if (owner != null && !owner.isEmpty() && !owner.equals(cur)) {
            Toast.makeText(this, R.string.dlzone_license_other_account, Toast.LENGTH_LONG).show();
            return;
        }
        if (LicenseStore.isLicensed(this)) {
            onAllowed.run();
            return;
        }
        // 无可用证书：必须联网向服务端申请效期才能打开，无网或未登录一律拒绝
        if (!hasNetwork() || cur.isEmpty()) {
            Toast.makeText(this, R.string.dlzone_license_expired, Toast.LENGTH_LONG).show();
            return;
        }
        // 请求失败时按 0 天续签，交给 onLicenseResult 判定
        final String userId = cur;
        // The scene key sent to the server follows the item's type and source through sceneKeyFor.
        final String sceneKey = sceneKeyFor(item);
        try {
            // ioToMain delivers the callbacks on the main thread, where the toasts and onAllowed,
            // which starts activities, need to run.
            ApiClients.getIpService()
                    .useScene(userId, sceneKey)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<UseSceneBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(UseSceneBean bean) {
                            // Only an explicit enabled value of 0 refuses access here, and it does
                            // so without renewing; a null bean is treated as enabled with 0 days.
                            if (bean != null && bean.getEnabled() == 0) {
                                Toast.makeText(DownloadZoneActivity.this, R.string.dlzone_license_revoked,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Example: a null expireDays gives 0, while an expireDays of 30 renews
                            // for 30 days before the license is checked again.
                            int expireDays = (bean == null || bean.getExpireDays() == null) ? 0 : bean.getExpireDays();
                            onLicenseResult(userId, expireDays, onAllowed);
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogUtils.logIgnored(e);
                            // Errors, network failures and the catch below all renew with 0 days,
                            // so the final decision is whatever LicenseStore reports after that
                            // renewal.
                            onLicenseResult(userId, 0, onAllowed);
                        }

                        @Override
                        public void onNetError(int errorCode, String errorMsg) {
                            onLicenseResult(userId, 0, onAllowed);
                        }
                    });
        } catch (Throwable t) {
            onLicenseResult(userId, 0, onAllowed);
        }
    }

    /**
     * The license is renewed first and isLicensed is read again afterwards, so onAllowed runs only
     * if the renewal left a valid license.
     */
    private void onLicenseResult(String userId, int expireDays, Runnable onAllowed) {
        LicenseStore.renewLicense(this, userId, expireDays);
        if (LicenseStore.isLicensed(this)) {
            onAllowed.run();
        } else {
            Toast.makeText(this, R.string.dlzone_license_expired, Toast.LENGTH_LONG).show();
        }
    }

    /** 是否有可用网络。 */
    private boolean hasNetwork() {
        return isNetworkAvailable(this);
    }

    /** 静态版网络探测：供后台线程复验使用。 */
    private static boolean isNetworkAvailable(Context ctx) {
        // Static so that the worker thread in revalidateLicense can call it without an activity; a
        // missing ConnectivityManager or any exception counts as offline.
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 启动时按 scene 向服务端复验入口证书：任一 scene 的 enabled==0 ⇒ LicenseStore.deleteLicense
     * （删的是证书不是文件）；否则按服务端下发的有效天数续签。无网或未登录时不做任何处理。
     */
    private static void revalidateLicense(Context ctx, final Activity act) {
        // Runs on the "dlzone-load" worker thread and makes blocking network calls, so it must not
        // be called on the main thread.
        try {
            if (!isNetworkAvailable(ctx)) {
                return;   // 无网保留原证书
            }
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (uid == null || uid.isEmpty()) {
                return;
            }
            // A LinkedHashSet sends one request per distinct scene key, in the order the items are
            // listed; for example, three video items and one doc item give two requests.
            java.util.Set<String> scenes = new java.util.LinkedHashSet<String>();
            for (DownloadItem item : DlZoneStore.listByType(ctx, null)) {
                scenes.add(sceneKeyFor(item));
            }
            // With no downloaded items there is nothing to check, and the license is left
            // unchanged.
            if (scenes.isEmpty()) {
                return;
            }
            boolean revoked = false;
            int autoExpireDays = 0;   // 服务端下发的有效天数（取第一个大于 0 的值）
            for (String sceneKey : scenes) {
                try {
                    // Each scene is queried synchronously with an 8-second timeout; a timeout or
                    // an error throws and is caught below.
                    Data<UseSceneBean> d = ApiClients.getIpService()
                            .useScene(uid, sceneKey)
                            .timeout(8, java.util.concurrent.TimeUnit.SECONDS)
                            .blockingFirst();
                    UseSceneBean b = d == null ? null : d.data;
                    // The first scene with enabled 0 stops the loop, so the remaining scenes are
                    // not queried.
                    if (b != null && b.getEnabled() == 0) {
                        revoked = true;
                        break;
                    }
                    // Only the first positive value is kept. Example: scenes returning 0, 30 and
                    // 60 days renew the license for 30 days.
                    if (autoExpireDays <= 0 && b != null && b.getExpireDays() != null && b.getExpireDays() > 0) {
                        autoExpireDays = b.getExpireDays();
                    }
                } catch (Throwable t) {
                    // 该 scene 校验失败则跳过，继续查其余 scene
                    LogUtils.logIgnored(t);
                }
            }
            if (revoked) {
                // Only the license is removed; the downloaded files stay.
                LicenseStore.deleteLicense(ctx);
                android.util.Log.i("dlzone", "entry-audit: 服务端收回 ⇒ 清许可（文件不删）");
                // The toast is posted through the activity because this code runs on the worker
                // thread.
                if (act != null) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(act, R.string.dlzone_license_revoked, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            // When every scene failed, or none returned a positive number of days, the renewal
            // uses 0.
            LicenseStore.renewLicense(ctx, uid, autoExpireDays > 0 ? autoExpireDays : 0);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    private void confirmRedownload(final DownloadItem item) {
        // Asks before redownloading; cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.dlzone_redownload_title)
                .setMessage(R.string.dlzone_redownload_msg)
                .setNegativeButton(R.string.copy_se_cancel, null)
                .setPositiveButton(R.string.dlzone_redownload, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface d, int w) {
                        redownload(item);
                    }
                })
                .show();
    }

    private void redownload(final DownloadItem item) {
        // The download runs on its own "dlzone-redownload" thread, and RedownloadTask posts its
        // result back through this activity.
        Toast.makeText(this, R.string.dlzone_redownloading, Toast.LENGTH_SHORT).show();
        new Thread(new RedownloadTask(this, getApplicationContext(), item), "dlzone-redownload").start();
    }

    /** 解密到临时文件后交给播放页浏览。 */
    final void openDecrypted(final DownloadItem item) {
        // Package-private so that RedownloadDoneTask can call it after a redownload; the toast
        // appears at once while decryption runs on a worker thread.
        Toast.makeText(this, R.string.dlzone_opening, Toast.LENGTH_SHORT).show();
        final Context appCtx = getApplicationContext();
        // 解密大文件可能耗时，放子线程，完成后回主线程起播放页
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A decryption failure jumps to the catch and ends in the open-failed toast.
                    final File tmp = OfflineVideoHelper.decryptToCache(appCtx, item);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both states are checked because the page may be closing, or already
                            // destroyed, by the time decryption ends.
                            if (isFinishing() || isDestroyed()) {
                                OfflineVideoHelper.deleteQuietly(tmp);   // 页面已关闭，没人使用临时文件，直接删除
                                return;
                            }
                            Intent intent = new Intent(DownloadZoneActivity.this,
                                    OfflineVideoPlayActivity.class);
                            intent.putExtra("video_url", tmp.getAbsolutePath());
                            intent.putExtra("video_title", item.title);
                            // 标记为下载专区临时解密文件
                            intent.putExtra("dlzone_tmp", true);
                            startActivity(intent);
                        }
                    });
                } catch (final Exception e) {
                    final String msg = e.getMessage() == null ? "无法打开" : e.getMessage();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike the success path, only isFinishing is checked before the
                            // error toast is shown.
                            if (isFinishing()) {
                                return;
                            }
                            Toast.makeText(DownloadZoneActivity.this,
                                    getString(R.string.dlzone_open_failed, msg), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, "dlzone-decrypt").start();
    }
}
