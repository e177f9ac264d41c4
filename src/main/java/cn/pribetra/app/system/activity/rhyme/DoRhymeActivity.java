/*
 * Drives a recite session over one mnemonic batch. net loads every batch for the chosen course,
 * onBatchesLoaded picks one and fills items, and show renders items[position], so position and
 * items are the state every action shares. move steps through the list, and mark saves mastery for
 * the current item and then advances. The download helpers hand items to DlZoneKoujue with
 * onDownloaded as the result callback.
 */
package cn.pribetra.app.system.activity.rhyme;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.KoujueBatchBean;
import cn.pribetra.app.entity.learn.KoujueDownloadBatchBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.CommonTitleBar;
import cn.pribetra.app.view.download.dlzone.DlZoneKoujue;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

/**
 * 背口诀：按批次名（找不到时按 batchIndex 位置）取该批口诀，逐条显示；默写模式先遮住内容，
 * 点「显示口诀」再看；wrongOnly 只背未掌握的条目。「记住了 / 没记住」写回掌握度，
 * 长按内容可把这条（或整批）下载到「我的下载」。
 */
public class DoRhymeActivity extends BaseActivity {
    String userId;
    /**
     * Replaced by the loaded batch's own name once a batch is found; a single-item download uses
     * this value as the batch label.
     */
    String batchName;
    /** 长按下载时选中的口诀编号。 */
    long targetId;

    private int batchIndex;
    private boolean dictation;
    private boolean wrongOnly;
    /**
     * Holds only the entries kept after filtering; position indexes this list, not the server's
     * batch.
     */
    private final List<KoujueBatchBean.ItemBean> items = new ArrayList<>();
    private int position;

    private TextView progressView;
    private TextView titleView;
    private TextView contentView;
    private TextView showView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_do_rhyme;
    }

    @Override
    protected void initUiAndListener() {
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        batchName = getIntent().getStringExtra("batchName");
        batchIndex = getIntent().getIntExtra("batchIndex", 0);
        dictation = getIntent().getBooleanExtra("dictation", false);
        wrongOnly = getIntent().getBooleanExtra("wrongOnly", false);

        CommonTitleBar titleBar = findViewById(R.id.common_title);
        if (titleBar != null) titleBar.setmTitle(batchName != null ? batchName : getString(R.string.main_home));
        progressView = findViewById(R.id.tv_do_rhyme_progress);
        titleView = findViewById(R.id.tv_do_rhyme_title);
        contentView = findViewById(R.id.tv_do_rhyme_content);
        showView = findViewById(R.id.tv_do_rhyme_show);
        showView.setOnClickListener(v -> reveal());
        findViewById(R.id.tv_do_rhyme_prev).setOnClickListener(v -> move(-1));
        findViewById(R.id.tv_do_rhyme_next).setOnClickListener(v -> move(1));
        findViewById(R.id.tv_do_rhyme_known).setOnClickListener(v -> mark(true));
        findViewById(R.id.tv_do_rhyme_unknown).setOnClickListener(v -> mark(false));
        // Called before any data arrives, so the page starts in its empty state until net answers.
        show();
    }

    @Override
    protected void net() {
        String course = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        // The category argument is a fixed string; a missing course code is sent as an empty
        // string.
        ApiClients.getIpService().getKoujueByCategory(userId, "\u5168\u90e8", course == null ? "" : course)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<List<KoujueBatchBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(List<KoujueBatchBean> batches) {
                        onBatchesLoaded(batches);
                    }
                });
    }

    private void onBatchesLoaded(List<KoujueBatchBean> batches) {
        KoujueBatchBean batch = null;
        if (batches != null) {
            for (KoujueBatchBean b : batches) {
                // The loop has no break, so when several batches share the name the last one wins.
                if (b != null && batchName != null && batchName.equals(b.getBatchName())) batch = b;
            }
            // The index is used only when no name matched; an out-of-range index leaves batch null
            // and the list empty.
            if (batch == null && batchIndex >= 0 && batchIndex < batches.size()) batch = batches.get(batchIndex);
        }
        // Cleared even when no batch was found, so a failed lookup shows the empty view rather
        // than stale items.
        items.clear();
        if (batch != null && batch.getItems() != null) {
            batchName = batch.getBatchName();
            for (KoujueBatchBean.ItemBean item : batch.getItems()) {
                // Wrong-only practice keeps the items not yet mastered.
                if (item != null && (!wrongOnly || item.getMastery() <= 0)) items.add(item);
            }
        }
        position = 0;
        show();
    }

    private KoujueBatchBean.ItemBean current() {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    private void show() {
        KoujueBatchBean.ItemBean item = current();
        if (item == null) {
            progressView.setText("");
            titleView.setText(getString(R.string.copy_do_rhyme_empty));
            contentView.setText("");
            contentView.setOnLongClickListener(null);
            showView.setVisibility(View.GONE);
            return;
        }
        // Shown 1-based: position 0 of 5 items reads 1/5.
        progressView.setText((position + 1) + "/" + items.size());
        titleView.setText(item.getTitle());
        contentView.setText(item.getContent());
        // INVISIBLE keeps the content's space so the layout does not jump, and because show runs
        // on every move, the next item starts hidden again.
        contentView.setVisibility(dictation ? View.INVISIBLE : View.VISIBLE);
        showView.setVisibility(dictation ? View.VISIBLE : View.GONE);
        contentView.setOnLongClickListener(new DownloadLongClickListener(this, item));
    }

    private void reveal() {
        contentView.setVisibility(View.VISIBLE);
        showView.setVisibility(View.GONE);
    }

    private void move(int step) {
        int next = position + step;
        // At either end nothing moves; a toast appears only when stepping forward past the last
        // item of a non-empty list, for example 3 items at position 2 with step 1 gives next 3.
        if (next < 0 || next >= items.size()) {
            if (step > 0 && !items.isEmpty()) Toast.makeText(this, R.string.copy_do_rhyme_done, Toast.LENGTH_SHORT).show();
            return;
        }
        position = next;
        show();
    }

    /** 写回掌握度（记住了 = 1，没记住 = 0），然后到下一条。 */
    private void mark(boolean known) {
        KoujueBatchBean.ItemBean item = current();
        if (item == null) return;
        // The in-memory item is updated before the request, but items is not refiltered, so a
        // known item stays in a wrong-only session until the next reload.
        item.setMastery(known ? 1 : 0);
        ApiClients.getIpService().updateKoujueStatus(userId, item.getId(), known ? 1 : 0)
                .compose(RxSchedulers.ioToMain())
                .subscribe(known ? new FsrsWriteBackCallback(this) : new RhymeNoopCallback(this));
        // Advances right away without waiting for the request's result.
        move(1);
    }

    /** 把一条口诀存到「我的下载」。 */
    void downloadItem(KoujueBatchBean.ItemBean item) {
        if (item == null) return;
        DlZoneKoujue.downloadById(this, item.getId(), item.getTitle(), item.getContent(), item.getHighlight(),
                batchName, this::onDownloaded);
    }

    /** 整批下载；批次为空时返回 false，由调用方改为只下载这一条。 */
    boolean downloadBatch(KoujueDownloadBatchBean bean) {
        if (bean == null || bean.getItems() == null || bean.getItems().isEmpty()) return false;
        // Each item downloads through its own call, so onDownloaded may toast once per item; null
        // entries are skipped.
        for (KoujueDownloadBatchBean.Item item : bean.getItems()) {
            if (item == null) continue;
            DlZoneKoujue.downloadById(this, item.getId(), item.getTitle(), item.getContent(), item.getHighlight(),
                    bean.getBatchName(), this::onDownloaded);
        }
        return true;
    }

    private void onDownloaded(boolean ok, String message) {
        // A failure without a message shows an empty toast.
        Toast.makeText(this, ok ? getString(R.string.copy_do_rhyme_downloaded)
                : (message != null ? message : ""), Toast.LENGTH_SHORT).show();
    }

    @Override
    public String getActivityTitle() {
        return "背口诀";
    }
}
