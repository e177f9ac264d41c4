/*
 * Shows a downloaded, encrypted, multi-page document. initUiAndListener looks up the item from the
 * "dlzone_id" extra and stops with a message in the state bar if the item is missing, belongs to
 * another account, has a lapsed license, has no pages, or its key cannot be obtained. Only after
 * all of these pass does it attach the pager adapter. Each page the pager creates calls loadPage,
 * which either serves a bitmap from a three-entry LRU or decrypts and decodes the page on a
 * background thread and posts the result back. The cache recycles bitmaps only after onDestroy
 * sets destroying, because during paging an evicted bitmap may still be on screen.
 */
package cn.pribetra.app.system.activity.dlzone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.download.dlzone.DlZoneStore;
import cn.pribetra.app.view.download.dlzone.DownloadItem;
import cn.pribetra.app.view.download.dlzone.KeyStoreManager;
import cn.pribetra.app.view.download.dlzone.LicenseStore;
import cn.pribetra.app.view.download.dlzone.OfflineVideoHelper;
import cn.pribetra.app.view.download.dlzone.PageStore;

import java.io.File;

import javax.crypto.SecretKey;

/**
 * 离线文档阅读页：每页按需解密→解码成一张位图，套进 {@link ZonePageView} 显示；
 * 翻页用 {@link ViewPager}，已解码位图最多缓存 3 页，离页时回收。
 */
public class ZoneDocViewerActivity extends BaseActivity {

    private TextView pageText;

    private TextView stateText;

    private ViewPager pager;

    /**
     * docFile, key and pageCount are all set in initUiAndListener before the adapter is attached.
     * The loader threads read them, so that order must hold.
     */
    private File docFile;

    private SecretKey key;

    private int pageCount;

    private DownloadItem document;

    /** 离页时置位：此后移出缓存的位图才回收，翻页途中逐出的位图可能仍在显示。 */
    private volatile boolean destroying;

    /** 已解码的页位图 LRU：最多 3 张，离页时回收位图。 */
    private final LruCache<Integer, Bitmap> bitmapCache = new LruCache<Integer, Bitmap>(3) {
        // This runs on eviction, on replacement and on evictAll. While destroying is false nothing
        // is recycled, so a page pushed out as a fourth one is cached stays valid in any view
        // still showing it.
        @Override
        protected void entryRemoved(boolean evicted, @NonNull Integer position,
                                    @NonNull Bitmap oldValue, Bitmap newValue) {
            if (destroying && oldValue != null && !oldValue.isRecycled()) {
                oldValue.recycle();
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_zone_doc_viewer;
    }

    @Override
    protected void net() {
    }

    @Override
    public String getActivityTitle() {
        return "我的下载";
    }

    @Override
    protected void initUiAndListener() {
        ImageView back = findViewById(R.id.img_back);
        TextView title = findViewById(R.id.tv_title);
        pageText = findViewById(R.id.tv_page);
        stateText = findViewById(R.id.tv_state);
        pager = findViewById(R.id.vp_pages);
        back.setOnClickListener(view -> finish());

        String dzId = getIntent() == null ? null : getIntent().getStringExtra("dlzone_id");
        document = DlZoneStore.findItemById(this, dzId);
        if (document == null) {
            stateText.setText("打不开这份离线内容，请回「我的下载」重新下载");
            return;
        }
        // 条目带归属账号且与当前登录账号不一致时拦截；无归属时放行。
        String accountId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        String ownerId = OfflineVideoHelper.getOwnerId(document);
        // A null account is treated as "", so the comparison cannot throw. An owner of "42" with
        // no logged-in account is blocked, and an empty owner always passes.
        if (ownerId != null && !ownerId.isEmpty()
                && !ownerId.equals(accountId == null ? "" : accountId)) {
            stateText.setText(R.string.dlzone_license_other_account);
            return;
        }
        // 授权过期时拦截并提示。
        if (!LicenseStore.isLicensed(this)) {
            stateText.setText(R.string.dlzone_license_expired);
            return;
        }
        title.setText(document.title);

        docFile = DlZoneStore.getContentFile(this, document);
        // A count of zero or less stops here, before any adapter exists, so getCount never sees an
        // unusable value.
        pageCount = PageStore.countPages(docFile);
        if (pageCount <= 0) {
            stateText.setText("打不开这份离线内容，请回「我的下载」重新下载");
            return;
        }
        try {
            key = KeyStoreManager.getKey(this);
        } catch (Exception ex) {
            // The key error text is shown as-is, and the pager stays without an adapter.
            stateText.setText(ex.getMessage());
            return;
        }

        // Clears any earlier message before paging starts.
        stateText.setText("");
        pager.setAdapter(new PageAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePageText(position);
            }
        });
        // onPageSelected does not fire for the initial page, so the first label is set by hand.
        updatePageText(0);
    }

    /** 切到某页的页码文案。 */
    private void updatePageText(int position) {
        // The 0-based position becomes 1-based. Position 0 of a 12-page document passes 1 and 12.
        pageText.setText(getString(R.string.dlzone_viewer_page, position + 1, pageCount));
    }

    /** 取第 position 页（0 基）位图：命中缓存直接显示；未命中则起线程解密并解码。 */
    private void loadPage(final ZonePageView view, final int position) {
        Bitmap cached = bitmapCache.get(position);
        // The recycled check guards against entries recycled during teardown.
        if (cached != null && !cached.isRecycled()) {
            view.setImageBitmap(cached);
            view.fitToView();
            return;
        }
        // Clears the view so it shows nothing rather than stale content while the page decodes.
        view.setImageBitmap(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // PageStore is addressed by 1-based page numbers, hence position + 1.
                    byte[] jpeg = PageStore.readPage(docFile, position + 1, key);
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    if (bitmap == null) {
                        throw new PageLoadException("第 " + (position + 1) + " 页解不开");
                    }
                    // The bitmap is cached before it is posted, so a later instantiation of the
                    // same page hits the cache even if this view is gone.
                    bitmapCache.put(position, bitmap);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips drawing into an activity that is already closing.
                            if (isFinishing()) {
                                return;
                            }
                            view.setImageBitmap(bitmap);
                            view.fitToView();
                        }
                    });
                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failure replaces the state bar text and leaves the page view
                            // blank.
                            stateText.setText(ex.getMessage() == null
                                    ? "这一页打不开" : ex.getMessage());
                        }
                    });
                }
            }
        }, "dlzone-page").start();
    }

    /** 单页解码失败：把页号带到状态条。 */
    private static class PageLoadException extends Exception {

        PageLoadException(String message) {
            super(message);
        }
    }

    /** 翻页适配器：每页一个 {@link ZonePageView}，实例化时加载该页位图。 */
    private class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.item_zone_page, container, false);
            ZonePageView view = page.findViewById(R.id.page_view);
            container.addView(page);
            // ViewPager also instantiates neighbouring pages, so loading starts for the pages
            // beside the current one.
            loadPage(view, position);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position,
                                @NonNull Object object) {
            // Removing the view does not touch the cache, so going back to a recently seen page
            // reuses its bitmap without decoding again.
            container.removeView((View) object);
        }
    }

    @Override
    protected void onDestroy() {
        // bitmapCache 持有整页位图，离页前整批回收，不等 GC。
        destroying = true;
        try {
            bitmapCache.evictAll();
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
        super.onDestroy();
    }
}
