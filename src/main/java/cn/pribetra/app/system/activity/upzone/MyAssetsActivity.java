/*
 * Shows the locally stored documents of one type per tab, and lets the user add new ones by
 * camera, album or file picker, delete them in a multi-select mode, and back up, restore or export
 * single items through the cloud archive. initUiAndListener builds the tabs from optional config
 * labels, selects the tab named in the intent and fills the list. refreshList filters DocStorage
 * items by currentType, or shows the entry rows and cloud counts of the last tab. Picker results
 * come back through onActivityResult and are imported on background threads. Each import, backup
 * or restore then reports through toast(), which also reloads the list. A camera capture is
 * tracked both in cameraFile and in the "upzone_cam_pending" preference, so it can still be found
 * after the activity is recreated.
 */
package cn.pribetra.app.system.activity.upzone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.document.DocExporter;
import app.document.DocImporter;
import app.document.DocItem;
import app.document.DocStorage;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.ToolGridBlock;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.learn.CollectExercisesActivity;
import cn.pribetra.app.system.activity.learn.SelmeTroActivity;
import cn.pribetra.app.system.activity.learn.DocConfirmActivity;
import cn.pribetra.app.system.activity.learn.ErrorExercisesActivity;
import cn.pribetra.app.system.activity.rhyme.KoujueCollectActivity;
import cn.pribetra.app.system.activity.rhyme.XuebaNoteListActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.MinorModeManager;
import cn.pribetra.app.uilts.PermissionPicker;
import cn.pribetra.app.view.dialog.CapabilitySheet;
import cn.pribetra.app.view.upload.upzone.UpZoneApi;
import cn.pribetra.app.view.upload.upzone.UpZoneArchive;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 资料包：按页签展示本地资料列表，提供上传（拍照 / 相册 / 文件）、管理删除、云端备份与恢复。
 * "其它"页签展示笔记、口诀、错题、收藏等入口及其云端条数。
 */
public class MyAssetsActivity extends BaseActivity implements UpZoneAdapter.Listener {

    /** 页签对应的资料类型，与 tab 顺序一致 */
    private static final String[] tabTypes = {"doc", "paper", "image", "ugc", "other"};

    private TabLayout tabLayout;
    private RecyclerView itemList;
    /**
     * Holds the selection mode and the selected ids. setManageMode only mirrors that mode in the
     * header and footer, so every toggle must update both together.
     */
    private UpZoneAdapter adapter;
    private TextView spaceText;
    private TextView manageText;
    private TextView uploadText;
    private TextView clearText;
    private TextView emptyText;
    private View emptyLayout;
    private View otherLayout;
    private View footerBar;

    /**
     * Always one of tabTypes. It drives the list filter and the empty hint, and it decides the
     * import type of non-image picker results in mimeToType. The default "doc" matches tab index
     * 0.
     */
    private String currentType = "doc";
    /**
     * Output file of the camera capture in progress, or null when none is pending. The field does
     * not survive recreation of the activity, so launchCamera also writes its path to a
     * preference.
     */
    private File cameraFile;

    /**
     * 进入时间戳（进入 Activity 时写）。onDestroy 时在未成年模式下把停留时长累加到 MinorModeManager.addUsedTime。
     */
    private long pageEnterTimeMs = 0L;

    @Override
    public String getActivityTitle() {
        return "我的资料";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_assets;
    }

    @Override
    protected void initUiAndListener() {
        // Taken first so that onDestroy measures the whole stay on the page.
        pageEnterTimeMs = System.currentTimeMillis();
        TextView titleText = findViewById(R.id.tv_upzone_title);
        manageText = findViewById(R.id.tv_manage);
        uploadText = findViewById(R.id.tv_upload);
        spaceText = findViewById(R.id.tv_space);
        clearText = findViewById(R.id.tv_clear);
        emptyText = findViewById(R.id.tv_empty);
        View emptyCta = findViewById(R.id.tv_empty_cta);
        emptyLayout = findViewById(R.id.empty_layout);
        footerBar = findViewById(R.id.footer_bar);
        otherLayout = findViewById(R.id.other_layout);
        tabLayout = findViewById(R.id.tab_layout);
        itemList = findViewById(R.id.rv_items);
        // 工具卡 block
        ToolGridBlock.render(this,
                findViewById(R.id.tool_grid_host),
                "my_assets",
                R.string.tool_grid_title_assets);

        // 页签文案配置；拉取失败或为空时各处退回内置文案
        LinkedHashMap<String, String> exerciseRouteLabels = null;
        // A failure here is logged and swallowed, which leaves the labels null, so the title and
        // every tab fall back to built-in strings.
        try {
            exerciseRouteLabels = RenderConfigProvider
                    .keyedLabels(this, "my_assets");
        } catch (Throwable exerciseRouteError) {
            LogUtils.logIgnored(exerciseRouteError);
        }
        // Only the title depends on this flag. Tabs look up their own key, so a config that has
        // just a "paper" label gives a custom paper tab and default text on the other four.
        boolean useRenderConfig = exerciseRouteLabels != null && !exerciseRouteLabels.isEmpty();
        // 区块标题：有配置时走 UiLabels.copy2，否则用内置文案
        titleText.setText(useRenderConfig
                ? UiLabels.copy2(this, "my_assets", "title", R.string.upzone_title)
                : getString(R.string.upzone_title));

        // 页签：配置里有对应类型的文案就用，否则用 R.string.upzone_tab_*
        int[] tabDefaultRes = { R.string.upzone_tab_doc, R.string.upzone_tab_paper,
                R.string.upzone_tab_image, R.string.upzone_tab_ugc, R.string.upzone_tab_other };
        // Tabs are added in tabTypes order, so a tab position indexes both tabTypes and
        // tabDefaultRes. The two arrays must stay aligned.
        for (int i = 0; i < tabTypes.length; i++) {
            String typeKey = tabTypes[i];
            String routeLabel = exerciseRouteLabels != null ? exerciseRouteLabels.get(typeKey) : null;
            tabLayout.addTab(tabLayout.newTab().setText(
                    routeLabel != null && !routeLabel.isEmpty() ? routeLabel : getString(tabDefaultRes[i])));
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // An out-of-range position keeps the previous type, but the list is still
                // refreshed.
                int pos = tab.getPosition();
                if (pos >= 0 && pos < tabTypes.length) {
                    currentType = tabTypes[pos];
                }
                // 切换 tab 时关闭管理模式（如果开着），并让头部按钮 / footer_bar 立即切回
                if (adapter != null && adapter.isSelectionMode()) {
                    adapter.setSelectionMode(false);
                    setManageMode(false);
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

        // The activity is both the context and the listener, which routes tile taps to onPrimary
        // and onSecondary.
        adapter = new UpZoneAdapter(this, this);
        itemList.setLayoutManager(new LinearLayoutManager(this));
        itemList.setAdapter(adapter);

        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        // 头部"管理"按钮：切换多选模式 + 同步文字 + footer_bar 显隐
        manageText.setOnClickListener(v -> {
            // One tap flips the adapter mode and the header and footer state together.
            boolean newMode = !adapter.isSelectionMode();
            adapter.setSelectionMode(newMode);
            setManageMode(newMode);
        });

        // 头部"上传"和空态按钮都唤起上传面板
        uploadText.setOnClickListener(v -> showAddSheet());
        emptyCta.setOnClickListener(v -> showAddSheet());

        // 管理模式下"删除/清空"：确认后删除选中项，未选中时删除当前列表全部
        clearText.setOnClickListener(v -> confirmDeleteSelected());
        // 监听选中变化刷新"删除/清空"按钮文字
        adapter.setSelectionChangedCallback(this::updateClearButton);

        // "其它"页各行入口：未登录 toast 提示且不跳转，已登录打开对应页面
        bindLoginClick(R.id.row_other_note, () -> openActivity(XuebaNoteListActivity.class));
        // Wrong-answer and favourites pages are opened with the "scope"="user" extra. Note and
        // rhyme pages get no extra.
        bindLoginClick(R.id.row_other_koujue, () -> openActivity(KoujueCollectActivity.class));
        bindLoginClick(R.id.row_other_wrong, () -> openActivityAsUser(ErrorExercisesActivity.class));
        bindLoginClick(R.id.row_other_collect, () -> openActivityAsUser(CollectExercisesActivity.class));

        // 默认选中 intent.getStringExtra("upzone_type") 命中的 tab（"doc"/"paper" 等）；
        // 未命中保持默认 doc / index=0。
        int defaultTabIdx = 0;
        // An absent or unknown "upzone_type" leaves index 0, and any error while reading the
        // intent is logged and ignored.
        try {
            String requestedType = getIntent() != null ? getIntent().getStringExtra("upzone_type") : null;
            if (requestedType != null) {
                for (int i = 0; i < tabTypes.length; i++) {
                    if (requestedType.equals(tabTypes[i])) {
                        defaultTabIdx = i;
                        break;
                    }
                }
            }
        } catch (Throwable error) {
            LogUtils.logIgnored(error);
        }
        // The first tab is auto-selected when it is added, so calling select() on index 0 only
        // counts as a reselection and does not refresh. Setting the type here and calling
        // refreshList below covers that case. Other indices go through onTabSelected as well, so
        // they refresh twice.
        currentType = tabTypes[defaultTabIdx];
        TabLayout.Tab preSelectedTab = tabLayout.getTabAt(defaultTabIdx);
        if (preSelectedTab != null) {
            preSelectedTab.select();
        }
        refreshList();

        // 刷新云端可用状态（不弹提示，无回调）
        UpZoneArchive.checkServer(getApplicationContext(), false, null);

        // 拉四块云端资料条数
        loadOwnedCounts();
    }

    /** 拉四块云端资料条数显示到"其它"页的 4 行右侧（笔记 / 口诀 / 错题 / 收藏） */
    private void loadOwnedCounts() {
        // 先清空，避免页面初始显示脏值
        setCountText(R.id.tv_count_note, null);
        // A null count shows the "none" text until the request answers.
        setCountText(R.id.tv_count_koujue, null);
        setCountText(R.id.tv_count_wrong, null);
        setCountText(R.id.tv_count_collect, null);
        // The request is sent with an empty parameter map. setCountText posts through
        // runOnUiThread, so the observer can run on any thread.
        UpZoneApi.get().ownedCounts(new HashMap<>()).subscribe(new Observer<Data<JsonObject>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Data<JsonObject> body) {
                // A null body or value leaves the "none" texts in place. A missing or null key
                // shows "none" just for its own row.
                JsonObject v = body == null ? null : body.getValue();
                if (v == null) return;
                setCountText(R.id.tv_count_note, readCount(v, "note"));
                setCountText(R.id.tv_count_koujue, readCount(v, "koujue"));
                setCountText(R.id.tv_count_wrong, readCount(v, "wrong"));
                setCountText(R.id.tv_count_collect, readCount(v, "collect"));
            }

            @Override
            public void onError(Throwable e) {
                // 未登录或网络失败：只记录日志，不打扰用户
                LogUtils.logIgnored(e);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Login is judged only by a non-empty "user_id" preference.
     */
    private boolean isLoggedIn() {
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        return uid != null && !uid.isEmpty();
    }

    /**
     * 给 row 绑定"登录态敏感"点击：未登录 toast 拦截，已登录执行 action。
     */
    private void bindLoginClick(int viewId, Runnable action) {
        // If the row is missing from the layout, it is simply left without a click handler.
        View v = findViewById(viewId);
        if (v == null) return;
        v.setOnClickListener(view -> {
            // Checked at click time, so logging in later works without rebinding the row.
            if (!isLoggedIn()) {
                Toast.makeText(this, R.string.upzone_need_login, Toast.LENGTH_SHORT).show();
                return;
            }
            action.run();
        });
    }

    /**
     * For example, a count of 3 is formatted into upzone_other_count, while null falls back to
     * upzone_other_none.
     */
    private void setCountText(int viewId, Integer count) {
        runOnUiThread(() -> {
            TextView tv = findViewById(viewId);
            if (tv == null) return;
            tv.setText(count == null ? getString(R.string.upzone_other_none) : getString(R.string.upzone_other_count, count));
        });
    }

    /**
     * Returns null when the key is absent, JSON null or not numeric (getAsInt throws and the error
     * is logged). For {"note":5,"wrong":null}, note gives 5 and wrong gives null.
     */
    private Integer readCount(JsonObject v, String key) {
        try {
            if (v.has(key) && !v.get(key).isJsonNull()) return v.get(key).getAsInt();
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
        return null;
    }

    /**
     * Imports a local file off the UI thread using the application context. Both outcomes go
     * through toast(), which also reloads the list.
     */
    private void importFileInBackground(File source, String docType, String title) {
        Context ctx = getApplicationContext();
        new Thread(() -> {
            try {
                DocItem item = DocImporter.importFile(ctx, source, docType, null, title,
                        40);
                toast(getString(R.string.upzone_import_ok, item.typeLabel()));
            } catch (Exception e) {
                // Deleting the failed source keeps it out of the cache directory, where the scan
                // for upzone_cam_ files could pick it up again later.
                source.delete();
                toast(getString(R.string.upzone_import_failed, errorMessage(e)));
            }
        }, "upzone-import-file").start();
    }

    /**
     * The content belongs to the provider, so nothing is deleted on failure. The display name is
     * used both as file name and title, and typeLabel supplies the label.
     */
    private void importUriInBackground(Uri uri, String fileName, String docType) {
        Context ctx = getApplicationContext();
        new Thread(() -> {
            try {
                DocItem item = DocImporter.importUri(ctx, uri, fileName, docType, fileName,
                        typeLabel(docType), 40);
                toast(getString(R.string.upzone_import_ok, item.typeLabel()));
            } catch (Exception e) {
                toast(getString(R.string.upzone_import_failed, errorMessage(e)));
            }
        }, "upzone-import").start();
    }

    /**
     * 拍照结果落地，依次尝试：
     *   1) 预设 cameraFile / 偏好里登记的路径 / 缓存目录里最新的拍照文件
     *   2) extras 里的缩略图，落盘后入库
     *   3) 返回的 URI
     * 其它请求码（相册 / 文件）按返回的 URI 入库
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result, including album or file, drops the capture file and its
        // registration, so a later result cannot pick up a stale path.
        if (resultCode != RESULT_OK) {
            if (cameraFile != null) { cameraFile.delete(); cameraFile = null; }
            // 清掉登记的待拍照路径
            AppPreferences.getInstance().putString("upzone_cam_pending", "");
            return;
        }
        // 5103 is the request code used by launchCamera.
        if (requestCode == 5103) {
            // 先看偏好里登记的 cameraFile 路径，页面重建丢引用时兜底
            File pending = findPendingCameraFile();
            cameraFile = null;
            AppPreferences.getInstance().putString("upzone_cam_pending", "");
            if (pending == null || !pending.exists()) {
                // 没有拍照文件：把 extras 里的缩略图落盘再入库
                Bitmap bitmap = data == null || data.getExtras() == null
                        ? null : (Bitmap) data.getExtras().get("data");
                // The thumbnail is written as a quality-90 JPEG with the upzone_shot_ prefix,
                // which the cache scan ignores. If cache/mm does not exist, the stream throws,
                // pending becomes null and the flow ends at the failure toast.
                if (bitmap != null) {
                    pending = new File(new File(getCacheDir(), "mm"),
                            "upzone_shot_" + System.currentTimeMillis() + ".jpg");
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(pending);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.flush();
                    } catch (Exception e) {
                        LogUtils.logIgnored(e);
                        pending = null;
                    } finally {
                        if (fos != null) { try { fos.close(); } catch (Exception ignored) {} }
                    }
                } else if (data != null && data.getData() != null) {
                    // 缩略图也没有就走 URI 分支入库
                    importUriInBackground(data.getData(), "拍照", "image");
                    return;
                }
            }
            // Reached both with a found capture file and with a freshly written thumbnail file.
            if (pending != null && pending.exists()) {
                importFileInBackground(pending, "image", "拍照");
                return;
            }
            // Shown when no capture file, no thumbnail and no URI produced anything.
            Toast.makeText(this, getString(R.string.upzone_import_failed, "没拍到照片"), Toast.LENGTH_LONG).show();
            return;
        }
        // Album (5102) and file (5101) results land here. A result without a URI is dropped
        // silently.
        Uri uri = data == null ? null : data.getData();
        if (uri == null) return;
        // String.valueOf turns an unknown type into "null", which then takes the tab-based branch
        // of mimeToType. For example, "image/png" maps to image, while a PDF maps to paper on the
        // paper tab and to doc elsewhere.
        String mime = String.valueOf(getContentResolver().getType(uri));
        importUriInBackground(uri, queryDisplayName(uri), mimeToType(mime));
    }

    /**
     * 拍照的待处理文件：优先 cameraFile，丢引用就从偏好里拿登记的路径，
     * 偏好里也没有登记时，再兜底从缓存目录里取最新一条 upzone_cam_ 前缀的文件
     */
    private File findPendingCameraFile() {
        // Search order: the live field, then the registered path, then a cache scan.
        if (cameraFile != null && cameraFile.exists()) {
            return cameraFile;
        }
        String path = AppPreferences.getInstance().getStringOrDefault("upzone_cam_pending", "");
        if (path != null && !path.isEmpty()) {
            File f = new File(path);
            if (f.exists()) return f;
            // The registered file was not written, so older capture files are not used instead.
            return null;
        }
        // 最后兜底：扫缓存目录里最近一条 upzone_cam_ 前缀文件
        File capDir = new File(getCacheDir(), "mm");
        // Scans only when no path was registered at all, and keeps the file with the newest
        // lastModified. The result is null if the directory cannot be listed or nothing matches.
        File latest = null;
        File[] list = capDir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (!f.isFile() || !f.getName().startsWith("upzone_cam_")) continue;
                if (latest == null || f.lastModified() > latest.lastModified()) {
                    latest = f;
                }
            }
        }
        return latest;
    }

    /**
     * 唤起 CapabilitySheet（拍照 / 从相册 / 从文件管理器），选中后走 launchCamera / launchPicker。
     * 未成年模式下有拦截提示时只 toast，不唤起。
     */
    private void showAddSheet() {
        // A non-null message means minor mode blocks uploads right now.
        String minorBlock = MinorModeManager.getBlockMessage(this);
        if (minorBlock != null) {
            Toast.makeText(this, minorBlock, Toast.LENGTH_LONG).show();
            return;
        }
        CapabilitySheet.show(this, new CapabilitySheet.Picker() {
            @Override
            public void onCamera() {
                launchCamera();
            }

            @Override
            public void onAlbum() {
                launchPicker(5102, "image/*");
            }

            @Override
            public void onFile() {
                launchPicker(5101, "*/*");
            }
        });
    }

    // ---------- 本地文件 ----------

    /** 启动相机：输出文件经 FileProvider.getUriForFile 转成 content:// URI 交给相机 */
    private void launchCamera() {
        try {
            File dir = new File(getCacheDir(), "mm");
            if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("no dir");
            // The timestamp in the name keeps each capture unique, and the upzone_cam_ prefix is
            // what the fallback scan looks for.
            cameraFile = new File(dir, "upzone_cam_" + System.currentTimeMillis() + ".jpg");
            // 登记 cameraFile 路径：onActivityResult 时丢了引用用来兜底
            AppPreferences.getInstance().putString("upzone_cam_pending", cameraFile.getAbsolutePath());
            // FileProvider.getUriForFile throws if no provider is declared with this authority or
            // its paths do not cover cache/mm. That error lands in the catch below.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", cameraFile);
            PermissionPicker.openCameraWithUri(this, uri, 5103, R.string.upzone_no_picker);
        } catch (Throwable t) {
            // Any failure resets both records, so result handling does not look for a file that
            // was never handed to the camera.
            cameraFile = null;
            AppPreferences.getInstance().putString("upzone_cam_pending", "");
            Toast.makeText(this, R.string.upzone_no_picker, Toast.LENGTH_LONG).show();
        }
    }

    private void launchPicker(int requestCode, String mimeType) {
        PermissionPicker.openFilePicker(this, mimeType, getString(R.string.upzone_upload), requestCode, R.string.upzone_no_picker);
    }

    // ---------- 刷新 & 交互 ----------

    private void refreshList() {
        // The last tab is a static panel of entry rows and is never filtered.
        boolean otherType = "other".equals(currentType);
        otherLayout.setVisibility(otherType ? View.VISIBLE : View.GONE);
        // "其它"分类下不显示头部"管理/上传"按钮
        manageText.setVisibility(otherType ? View.GONE : View.VISIBLE);
        uploadText.setVisibility(otherType ? View.GONE : View.VISIBLE);
        if (otherType) {
            // "其它"分类不用列表/空态/footer，只显示各区入口
            if (adapter.isSelectionMode()) {
                adapter.setSelectionMode(false);
                setManageMode(false);
            }
            itemList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            footerBar.setVisibility(View.GONE);
        } else {
            // Every refresh reloads all items and filters them in memory by exact type match.
            List<DocItem> all = DocStorage.listItems(this, null);
            List<DocItem> filtered = new ArrayList<>();
            for (DocItem item : all) {
                if (currentType != null && !currentType.equals(item.type)) continue;
                filtered.add(item);
            }
            adapter.setItems(filtered);

            // The list and the empty layout are exclusive, and the hint text follows the current
            // tab.
            boolean empty = filtered.isEmpty();
            emptyLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
            itemList.setVisibility(empty ? View.GONE : View.VISIBLE);
            emptyText.setText(emptyHintRes());
        }
        // Space usage is updated on every refresh, including the last tab.
        updateSpaceText();
    }

    /**
     * "doc" and any other value fall through to the doc hint.
     */
    private int emptyHintRes() {
        if ("paper".equals(currentType)) return R.string.upzone_empty_paper;
        if ("image".equals(currentType)) return R.string.upzone_empty_image;
        if ("ugc".equals(currentType)) return R.string.upzone_empty_ugc;
        return R.string.upzone_empty_doc;
    }

    /** 切换管理模式：进入时隐藏"上传"并显示底部 footer_bar，退出时相反 */
    private void setManageMode(boolean selecting) {
        // Does not touch the adapter, so callers set adapter.setSelectionMode to the same value.
        manageText.setText(selecting ? R.string.upzone_manage_done : R.string.upzone_manage);
        uploadText.setVisibility(selecting ? View.GONE : View.VISIBLE);
        footerBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
        updateClearButton();
    }

    /** 刷新底部按钮文字：有选中显示"删除"，无选中显示"清空" */
    private void updateClearButton() {
        if (clearText == null || adapter == null) return;
        // The label matches what confirmDeleteSelected will do: delete the selection, or clear the
        // whole list.
        boolean has = !adapter.getSelectedIds().isEmpty();
        clearText.setText(has ? R.string.upzone_delete : R.string.upzone_clear);
    }

    private void updateSpaceText() {
        long used = DocStorage.usedSpace(this);
        long total = DocStorage.totalSpace(this);
        // A total of zero or less is treated as unknown capacity, so only used space is shown.
        if (total > 0) {
            spaceText.setText(getString(R.string.upzone_space, DocStorage.formatSize(used), DocStorage.formatSize(total)));
        } else {
            spaceText.setText(getString(R.string.upzone_space_unknown, DocStorage.formatSize(used)));
        }
    }

    /**
     * Supplies the label for URI imports, and unknown types get the default label.
     */
    private String typeLabel(String type) {
        if ("paper".equals(type)) return "文档转试卷";
        if ("image".equals(type)) return "图片";
        if ("ugc".equals(type)) return "投稿";
        return "我的资料";
    }

    /**
     * The MIME type wins for images. Other files take "paper" only on the paper tab, and "doc"
     * everywhere else, including the image and ugc tabs.
     */
    private String mimeToType(String mime) {
        if (mime != null && mime.startsWith("image/")) return "image";
        if ("paper".equals(currentType)) return "paper";
        return "doc";
    }

    private String queryDisplayName(Uri uri) {
        Cursor c = null;
        // The cursor is closed in finally even when the name is returned early.
        try {
            c = getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String name = c.getString(idx);
                    if (!TextUtils.isEmpty(name)) return name;
                }
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        } finally {
            if (c != null) c.close();
        }
        // Fallback order: the provider display name, then the last path segment, then a fixed
        // default name.
        String last = uri.getLastPathSegment();
        return TextUtils.isEmpty(last) ? "未命名资料" : last;
    }

    // ---------- 交互回调 ----------

    /**
     * 点击整张 tile：
     *   - isFailed 或 hasPath：进入阅读器 UpZoneViewerActivity
     *   - 否则查找匹配的历史记录，有题库 JSON 则进入 SelmeTroActivity 答题，没有则提示
     */
    @Override
    public void onPrimary(DocItem item) {
        if (item == null) return;
        // Failed items and items with a stored path both open the viewer by id.
        if (item.isFailed() || item.hasPath()) {
            Intent intent = new Intent(this, UpZoneViewerActivity.class);
            intent.putExtra("upzone_id", item.id);
            startActivity(intent);
            return;
        }
        // 有匹配的题库 JSON → 进入答题
        DocConfirmActivity.HistoryRecord record = DocConfirmActivity.HistoryStore.findMatchingRecord(this, item);
        if (record != null && record.questionsJson != null && !record.questionsJson.isEmpty()) {
            SelmeTroActivity.startDocImport(this, record.questionsJson, record.title, 120);
            return;
        }
        Toast.makeText(this, R.string.upzone_viewer_missing, Toast.LENGTH_LONG).show();
    }

    /**
     * 点击次按钮：
     *   - 无本地文件但有云端副本 → 从云端恢复
     *   - 有本地文件但无云端副本 → 上传备份
     *   - 有本地文件且有云端副本 → 解密导出
     */
    @Override
    public void onSecondary(DocItem item) {
        if (item == null) return;
        // Needs both a path and an existing file, so an item whose file has gone counts as
        // remote-only.
        boolean hasLocal = item.hasPath() && DocStorage.localFile(this, item).exists();
        // Remote only leads to restore, and local only leads to backup. Having both leads to
        // export, and having neither does nothing.
        if (!hasLocal && item.hasRemoteCopy()) {
            restoreArchive(item);
            return;
        }
        if (hasLocal && !item.hasRemoteCopy()) {
            backupItem(item);
            return;
        }
        if (hasLocal) {
            exportItem(item);
        }
    }

    /** 云端不可用时先刷新状态并提示，用户再点一次才上传；可用时直接上传备份 */
    private void backupItem(DocItem item) {
        // When the server is not ready, this tap only rechecks it and toasts the result. No upload
        // is queued, so the user has to tap again.
        if (!UpZoneArchive.isServerOk()) {
            UpZoneArchive.checkServer(getApplicationContext(), true, new UpZoneArchive.Cb() {
                @Override
                public void ok(String msg) {
                    toast("云端已可用，再点一次「备份」即可上传");
                }

                @Override
                public void fail(String msg) {
                    toast(getString(R.string.upzone_server_off));
                }
            });
            return;
        }
        // A failure message from the archive is shown as it is.
        UpZoneArchive.backup(getApplicationContext(), item, new UpZoneArchive.Cb() {
            @Override
            public void ok(String msg) {
                toast(getString(R.string.upzone_backup_ok));
            }

            @Override
            public void fail(String msg) {
                toast(msg);
            }
        });
    }

    private void restoreArchive(DocItem item) {
        UpZoneArchive.restore(getApplicationContext(), item, new UpZoneArchive.Cb() {
            @Override
            public void ok(String msg) {
                toast(getString(R.string.upzone_restore_ok));
            }

            @Override
            public void fail(String msg) {
                toast(msg);
            }
        });
    }

    /**
     * Runs on the UI thread, skips a finishing activity, and reloads the list after every message.
     * This is how background import, backup and restore results reach the list.
     */
    private void toast(final String msg) {
        runOnUiThread(() -> {
            if (isFinishing()) return;
            Toast.makeText(MyAssetsActivity.this, msg, Toast.LENGTH_LONG).show();
            refreshList();
        });
    }

    /**
     * 管理模式下的删除：
     *   - 有选中 → 只删除选中的条目
     *   - 无选中 → 删除当前列表全部
     */
    private void confirmDeleteSelected() {
        // Walks the shown items, so selected ids outside the current list are ignored and the
        // order follows the list.
        final List<DocItem> toDelete = new ArrayList<>();
        if (!adapter.getSelectedIds().isEmpty()) {
            for (DocItem item : adapter.getItems()) {
                if (adapter.getSelectedIds().contains(item.id)) toDelete.add(item);
            }
        } else {
            toDelete.addAll(adapter.getItems());
        }
        // An empty tab with nothing selected shows no dialog.
        if (toDelete.isEmpty()) return;
        // Any count above one uses the "delete all" confirmation, even when only some items are
        // selected.
        new AlertDialog.Builder(this)
                .setMessage(toDelete.size() > 1 ? R.string.upzone_delete_all_confirm : R.string.upzone_delete_confirm)
                .setNegativeButton(R.string.copy_se_cancel, null)
                .setPositiveButton(R.string.upzone_delete, (dialog, which) -> {
            // Deletion runs on the UI thread inside the dialog callback, and then manage mode is
            // closed before the refresh.
            for (DocItem item : toDelete) {
                DocStorage.deleteItem(this, item);
            }
            // 用 setManageMode 一并还原头部按钮 + 关闭 footer_bar
            adapter.setSelectionMode(false);
                    setManageMode(false);
                    refreshList();
                }).show();
    }

    private static String errorMessage(Throwable t) {
        // A null throwable or message falls back to a fixed text.
        return t == null || t.getMessage() == null ? "没存下来" : t.getMessage();
    }

    @Override
    protected void net() {
        // 暂不调外部接口
    }

    @Override
    protected void onResume() {
        super.onResume();
        DocExporter.clearExports(getApplicationContext());
        // Guards against a resume before initUiAndListener has created the adapter.
        if (adapter != null) {
            // 回到页面时刷新列表
            refreshList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DocExporter.clearExports(getApplicationContext());
        // 未成年模式下把页内停留时长计入防沉迷总时长
        if (pageEnterTimeMs > 0 && MinorModeManager.isMinorModeOn(this)) {
            MinorModeManager.addUsedTime(getApplicationContext(), System.currentTimeMillis() - pageEnterTimeMs);
        }
    }

    private void openActivity(Class<?> clz) {
        Intent intent = new Intent(this, clz);
        startActivity(intent);
    }

    private void openActivityAsUser(Class<?> clz) {
        // Same as openActivity, but with the "scope"="user" extra.
        Intent intent = new Intent(this, clz).putExtra("scope", "user");
        startActivity(intent);
    }

    private void exportItem(DocItem item) {
        // 解密导出较耗时，放后台线程跑，拿到结果后回 UI 线程 Toast
        new Thread(() -> {
            try {
                String out = DocExporter.decryptAndExport(MyAssetsActivity.this.getApplicationContext(), item);
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    Toast.makeText(MyAssetsActivity.this, getString(R.string.upzone_export_ok, out), Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                toast(getString(R.string.upzone_open_failed, errorMessage(e)));
            }
        }, "upzone-export").start();
    }
}
