/*
 * Shows one study note as a vertical list of page images, with a coin unlock bar and a share
 * button in the title bar. onCreate reads the note id and title from the Intent. initViews wires
 * the views and may replace the list with a note canvas. loadNote fetches the note and fills the
 * shared imageUrls list that both the adapter and the big-image dialog read. A successful unlock
 * calls loadNote again, so the pages and lock state refresh together.
 */
package cn.pribetra.app.system.activity.rhyme;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.ContainerDispatcher;
import cn.pribetra.app.container.ContainerRegistry;
import cn.pribetra.app.container.PageRenderParser;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.note.NoteContainerRenderer;
import cn.pribetra.app.entity.learn.StudyNoteBean;
import cn.pribetra.app.share.ShareCenter;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.CommonTitleBar;
import cn.pribetra.app.view.dialog.BigImageDialog;

import com.bumptech.glide.Glide;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class XuebaNoteDetailActivity extends ThemedAppCompatActivity {

    private CommonTitleBar titleBar;
    private LinearLayout unlockLayout;
    private TextView unlockHintView;
    private TextView unlockButton;
    private RecyclerView pagesView;

    private PageAdapter pageAdapter;
    /**
     * Read from the noteId extra in onCreate, and 0 when the extra is missing; the detail, unlock,
     * share and canvas calls all use it as is.
     */
    private long noteId;
    private StudyNoteBean note;
    /**
     * initViews uses this value, so onCreate replaces it from the noteTitle extra before initViews
     * runs, with the same text as the fallback.
     */
    private String title = "学霸笔记";

    /**
     * Page URLs in display order. The list is final, so the adapter and the dialog always see one
     * list, which loadNote clears and refills in place.
     */
    private final List<String> imageUrls = new ArrayList<>();

    /**
     * Holds no data of its own and reads imageUrls directly, so whoever changes imageUrls must
     * call notifyDataSetChanged afterwards.
     */
    private class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageHolder> {

        class PageHolder extends RecyclerView.ViewHolder {
            ImageView pageImage;

            PageHolder(View itemView) {
                super(itemView);
                pageImage = itemView.findViewById(R.id.iv_page);
            }
        }

        @Override
        public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.item_note_page, parent, false);
            return new PageHolder(itemView);
        }

        @Override
        public void onBindViewHolder(PageHolder holder, int position) {
            String url = imageUrls.get(position);
            // Glide shows default_pic1 both while the page loads and when the load fails, so a row
            // is never blank.
            Glide.with(XuebaNoteDetailActivity.this)
                    .load(url)
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.default_pic1).error(R.drawable.default_pic1))
                    .into(holder.pageImage);
            holder.pageImage.setOnClickListener(v -> {
                // 点击后用大图预览 Dialog 展示全部页面
                if (!imageUrls.isEmpty()) {
                    // The dialog gets the whole list plus the tapped index, so tapping the third
                    // page opens the preview at index 2 and the user can swipe to the others.
                    BigImageDialog dialog = new BigImageDialog(XuebaNoteDetailActivity.this, imageUrls, position);
                    dialog.show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return imageUrls.size();
        }
    }

    /** 构建含金币数字高亮的解锁提示文案，例如「本笔记需 30 学币 解锁」 */
    private CharSequence buildUnlockCost(int coinCost) {
        String cost = coinCost + " 学币";
        SpannableStringBuilder ssb = new SpannableStringBuilder("本笔记需 " + cost + " 解锁");
        // The span covers only the number and unit. For coinCost 30, start is 5 and cost "30 学币"
        // has 5 chars, so end is 10 and only that run turns gold and bold.
        int start = "本笔记需 ".length();
        int end = start + cost.length();
        // Exclusive bounds stop the styling from spreading to text inserted at either edge of the
        // cost.
        ssb.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.color_gold_deep)),
                start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(
                new StyleSpan(Typeface.BOLD),
                start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    private void initViews() {
        titleBar = findViewById(R.id.common_title);
        titleBar.setmTitle(title);
        // 右上角分享按钮
        if (titleBar != null) {
            ImageView imgRight = titleBar.getmImgRight();
            int size = getResources().getDimensionPixelSize(R.dimen.dp_44);
            int pad = getResources().getDimensionPixelSize(R.dimen.dp_10);
            imgRight.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imgRight.setPadding(pad, pad, pad, pad);
            // The cast assumes the right icon sits in a RelativeLayout; resizing its params to the
            // dp_44 square makes the whole padded area tappable.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgRight.getLayoutParams();
            params.width = size;
            params.height = size;
            imgRight.setLayoutParams(params);
            imgRight.setContentDescription(getString(R.string.share_chooser_default));
            titleBar.setRightIcon1(R.drawable.ic_sem_share_v2);
            titleBar.setOnRightIcon1ClickListener(this::shareNote);
        }

        unlockLayout = findViewById(R.id.layout_unlock);
        unlockHintView = findViewById(R.id.tv_unlock_hint);
        unlockButton = findViewById(R.id.tv_unlock_btn);

        pagesView = findViewById(R.id.recycler_pages);
        pageAdapter = new PageAdapter();
        pagesView.setLayoutManager(new LinearLayoutManager(this));
        pagesView.setAdapter(pageAdapter);

        unlockButton.setOnClickListener(this::onUnlockClick);

        // Runs last because it needs pagesView and its parent to exist already; the canvas may
        // hide the list.
        attachNoteContainer();
    }

    /**
     * True only when the code maps, through ContainerRegistry and ContainerDispatcher, to
     * NOTE_CANVAS; null or blank codes return false without calling the registry.
     */
    private static boolean isNoteCanvas(@Nullable String typeCode) {
        if (typeCode == null || typeCode.trim().isEmpty()) return false;
        return ContainerDispatcher.modeOf(ContainerRegistry.fromCode(typeCode))
                == ContainerDispatcher.Mode.NOTE_CANVAS;
    }

    /**
     * 右上角分享按钮点击。
     */
    private void shareNote(View view) {
        // The note title is used both as the share title and as the subtitle, and the note id goes
        // along as text with the note_detail tags.
        String shareTitle = title;
        String shareContent = getString(R.string.share_copy_bank_body);
        ShareCenter.shareWithDefaults(this, shareTitle, shareTitle, shareContent, "note_detail", "note_detail", String.valueOf(noteId));
    }

    private void onUnlockClick(View view) {
        unlockNote();
    }

    private void loadNote() {
        // An absent or empty stored user id sends the user to login and finishes this page, so no
        // detail request is made.
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        ApiClients.getInstance().getStudyNoteDetail(userId, noteId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<StudyNoteBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(StudyNoteBean data) {
                        // Replaces the pages wholesale; a null URL list leaves the list empty
                        // instead of keeping the earlier pages.
                        note = data;
                        imageUrls.clear();
                        if (data.getImgUrls() != null) {
                            imageUrls.addAll(data.getImgUrls());
                        }
                        pageAdapter.notifyDataSetChanged();

                        // Locked means a positive cost and an unlocked flag other than 1. Cost 30
                        // with flag 0 shows the bar, while cost 0 hides it whatever the flag says.
                        boolean needUnlock = data.getCoinCost() > 0 && data.getUnlocked() != 1;
                        // Visibility is set on every load, so the reload after a successful unlock
                        // hides the bar.
                        unlockLayout.setVisibility(needUnlock ? View.VISIBLE : View.GONE);
                        if (needUnlock) {
                            // 展示「本笔记需 {n} 学币 解锁」
                            unlockHintView.setText(buildUnlockCost(data.getCoinCost()));
                            unlockButton.setText(unlockButton.getContext().getString(R.string.copy_java_xueba_note_detail_activity_001));
                        }
                    }

                    @Override
                    public void onFinal() {
                    }

                    @Override
                    public void onNetError(int errorCode, String msg) {
                        // A failed load only shows a toast, and the page keeps whatever it showed
                        // before.
                        Toast.makeText(XuebaNoteDetailActivity.this, getString(R.string.copy_java_xueba_note_detail_activity_002), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void attachNoteContainer() {
        try {
            // The container type is looked up in the raw render config under the xueba_note_detail
            // key.
            String containerType = PageRenderParser.containerType(RenderConfigProvider.rawConfigJson(this), "xueba_note_detail");
            if (!isNoteCanvas(containerType)) return;
            // The canvas is mounted into the list's parent, so a parent that is not a ViewGroup
            // skips the canvas entirely.
            if (!(pagesView.getParent() instanceof ViewGroup)) return;
            // The list is hidden only when attach returns non-null, so it stays visible both when
            // nothing is attached and when an exception is swallowed below.
            if (NoteContainerRenderer.attach(this,
                    (ViewGroup) pagesView.getParent(),
                    RenderConfigProvider.packagingObject(this, "note"),
                    noteId) != null) {
                pagesView.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) /* 笔记画布挂载失败则保留列表 */ { }
    }

    private void unlockNote() {
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        ApiClients.getInstance().unlockStudyNote(userId, noteId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(Boolean data) {
                        // Only an explicit true counts as success. Null or false shows the failure
                        // toast, while true triggers loadNote to refresh the pages and hide the
                        // bar.
                        if (data != null && data) {
                            Toast.makeText(XuebaNoteDetailActivity.this, getString(R.string.copy_java_xueba_note_detail_activity_003), Toast.LENGTH_SHORT).show();
                            loadNote();
                        } else {
                            Toast.makeText(XuebaNoteDetailActivity.this, getString(R.string.copy_java_xueba_note_detail_activity_004), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFinal() {
                    }

                    @Override
                    public void onNetError(int errorCode, String msg) {
                        Toast.makeText(XuebaNoteDetailActivity.this, getString(R.string.copy_java_xueba_note_detail_activity_005), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xueba_note_detail);
        noteId = getIntent().getLongExtra("noteId", 0);
        title = getIntent().getStringExtra("noteTitle");
        if (title == null) title = "学霸笔记";

        // initViews must come before loadNote, because the load callback uses pageAdapter and the
        // unlock views that initViews sets up.
        initViews();
        loadNote();
    }
}
