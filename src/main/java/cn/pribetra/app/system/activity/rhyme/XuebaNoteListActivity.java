/*
 * Lists study notes under a horizontal row of category chips and opens a note's detail page when
 * it is tapped. net sends the category request and then starts loadNotes without waiting for
 * categories to arrive; both requests are filtered by the course code from getScopeCode. A chip
 * tap stores its id in selectedCategoryId and reloads only the notes. The chip row always starts
 * with an All chip whose id is 0, followed by the fetched categories. Each adapter reads a shared
 * list that its request callback clears and refills.
 */
package cn.pribetra.app.system.activity.rhyme;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.entity.learn.StudyNoteBean;
import cn.pribetra.app.entity.learn.StudyNoteCategoryBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class XuebaNoteListActivity extends BaseActivity {

    private RecyclerView categoryView;
    private RecyclerView notesView;
    private TextView emptyView;

    private CategoryAdapter categoryAdapter;
    private NoteAdapter noteAdapter;

    /**
     * Fetched categories; the chip adapter shows them one position later, after the All chip.
     */
    private final List<StudyNoteCategoryBean> categories = new ArrayList<>();
    /**
     * Notes for the current course and category, cleared and refilled on each successful load.
     */
    private final List<StudyNoteBean> notes = new ArrayList<>();

    @Override
    public String getActivityTitle() {
        return "学霸笔记";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_xueba_note_list;
    }

    @Override
    protected void initUiAndListener() {
        categoryView = findViewById(R.id.recycler_categories);
        notesView = findViewById(R.id.recycler_notes);
        emptyView = findViewById(R.id.tv_empty);

        categoryAdapter = new CategoryAdapter();
        // Chips scroll horizontally and notes vertically; both adapters start empty until the
        // callbacks in net fill them.
        categoryView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        categoryView.setAdapter(categoryAdapter);

        noteAdapter = new NoteAdapter();
        notesView.setLayoutManager(new LinearLayoutManager(this));
        notesView.setAdapter(noteAdapter);
    }

    @Override
    protected void net() {
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        String scopeCourseCode = getScopeCode();
        // The user id is checked only here; loadNotes, which chip taps also call, reads the id
        // again on its own.
        if (userId == null || userId.isEmpty()) {
            Toast.makeText(this, getString(R.string.copy_java_xueba_note_list_activity_001), Toast.LENGTH_SHORT).show();
            return;
        }

        // 先拉取分类用于筛选标签渲染。
        ApiClients.getInstance().getStudyNoteCategories(userId, scopeCourseCode)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<List<StudyNoteCategoryBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(List<StudyNoteCategoryBean> data) {
                        categories.clear();
                        if (data != null) {
                            categories.addAll(data);
                        }
                        categoryAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFinal() {
                    }

                    @Override
                    public void onNetError(int errorCode, String msg) {
                    }
                });
        // The note request goes out right after the category request, so either response can
        // arrive first.
        loadNotes();
    }

    // 课程码：优先取页面范围的课程码；带范围参数但没有课程码时为空，否则回退到用户所选课程
    private String getScopeCode() {
        // Never returns null. With no page code and no scope, a stored chosen course "X1" gives
        // "X1". With a scope but no page code, the result is empty even if a course is stored.
        String code = scopeCourseCode();
        if (code != null && !code.isEmpty()) return code;
        if (intentScope() != null) return "";
        code = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
        return code != null ? code : "";
    }

    private long selectedCategoryId = 0;  // 当前选中的分类 id，0 表示“全部”

    private void loadNotes() {
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // The category filter is read when the call is made, which is why chip taps set
        // selectedCategoryId before calling this method.
        ApiClients.getInstance()
                .getStudyNoteList(userId, getScopeCode(), selectedCategoryId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<List<StudyNoteBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(List<StudyNoteBean> data) {
                        notes.clear();
                        if (data != null) {
                            notes.addAll(data);
                        }
                        noteAdapter.notifyDataSetChanged();
                        // The empty text shows only after a successful load returns no notes; a
                        // failed load leaves both the list and the empty view as they were.
                        emptyView.setVisibility(notes.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onFinal() {
                    }

                    @Override
                    public void onNetError(int errorCode, String msg) {
                        Toast.makeText(XuebaNoteListActivity.this, getString(R.string.copy_java_xueba_note_list_activity_002), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sends the id and a title that is never null; a missing title becomes the same default text
     * the detail page uses.
     */
    private void openNote(StudyNoteBean item) {
        Intent intent = new Intent(this, XuebaNoteDetailActivity.class);
        intent.putExtra("noteId", item.getId());
        intent.putExtra("noteTitle", item.getTitle() == null ? "学霸笔记" : item.getTitle());
        startActivity(intent);
    }

    /**
     * One item_study_note row per entry in notes; the click listener captures the bound item, so
     * the tapped row opens that exact note.
     */
    private class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.NoteHolder> {

        class NoteHolder extends RecyclerView.ViewHolder {
            ImageView coverImage;
            TextView titleView;
            TextView descView;
            TextView coinView;

            NoteHolder(View itemView) {
                super(itemView);
                coverImage = itemView.findViewById(R.id.iv_cover);
                titleView = itemView.findViewById(R.id.tv_title);
                descView = itemView.findViewById(R.id.tv_desc);
                coinView = itemView.findViewById(R.id.tv_coin);
            }
        }

        @Override
        public NoteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.item_study_note, parent, false);
            return new NoteHolder(itemView);
        }

        @Override
        public void onBindViewHolder(NoteHolder holder, int position) {
            StudyNoteBean item = notes.get(position);
            holder.titleView.setText(item.getTitle() == null ? getString(R.string.copy_rhyme_module_notes) : item.getTitle());
            // The description joins a prefix string, the page count and a suffix string, so a
            // 12-page note reads as the prefix, " 12", then the suffix.
            holder.descView.setText(getString(R.string.copy_java_all_couser_adapter_003) + " " + item.getPageCount() + getString(R.string.copy_java_xueba_note_list_activity_003));
            // 仅付费且未解锁的笔记显示价格角标
            if (item.getCoinCost() > 0 && item.getUnlocked() != 1) {
                holder.coinView.setVisibility(View.VISIBLE);
                // For a cost of 30, the badge reads "¥30 " followed by the label string.
                holder.coinView.setText("¥" + item.getCoinCost() + " " + getString(R.string.copy_java_rhymelist_fragment_014));
            } else {
                holder.coinView.setVisibility(View.GONE);
            }

            Glide.with(XuebaNoteListActivity.this)
                    .load(item.getCoverUrl())
                    .apply(new com.bumptech.glide.request.RequestOptions().centerCrop().transform(new RoundedCorners(12 * (getResources().getDisplayMetrics().densityDpi / 160))).placeholder(R.drawable.default_pic1).error(R.drawable.default_pic1))
                    .into(holder.coverImage);

            holder.itemView.setOnClickListener(v -> openNote(item));
        }

        @Override
        public int getItemCount() {
            return notes.size();
        }
    }

    /**
     * Position 0 is the All chip with id 0; positions 1..n show categories 0..n-1.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryHolder> {

        class CategoryHolder extends RecyclerView.ViewHolder {
            TextView chipView;

            CategoryHolder(TextView v) {
                super(v);
                chipView = v;
            }
        }

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // chip 直接 new TextView，选中态在绑定时切换背景与文字颜色
            TextView chip = new TextView(XuebaNoteListActivity.this);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);
            // Margins and padding are raw pixel values, while text size 13 is in sp, the default
            // unit of setTextSize.
            lp.setMargins(6, 4, 6, 4);
            chip.setLayoutParams(lp);
            chip.setTextSize(13);
            chip.setTextColor(getResources().getColor(R.color.color_text_sub));
            chip.setPadding(24, 8, 24, 8);
            chip.setBackgroundResource(R.drawable.chip_bg_v2);
            return new CategoryHolder(chip);
        }

        @Override
        public void onBindViewHolder(CategoryHolder holder, int position) {
            // position=0 为“全部”伪分类（id=0），其余按 categories 偏移一位
            long catId = position == 0 ? 0 : categories.get(position - 1).getId();
            boolean isAll = position == 0;

            // 先设置 id/文案，再叠加选中样式
            // 全部 chip 的文案走配置层；具体分类名取自后台数据
            if (isAll) {
                holder.chipView.setId(R.id.tv_xnl_all);
                RenderConfigProvider.bindCopy(holder.chipView, XuebaNoteListActivity.this,
                        "XuebaNoteListActivity", "view.tv_xnl_all", "全部");
            } else {
                // Recycled chips reset to NO_ID, so a view that once showed All does not keep that
                // id once it shows a category.
                holder.chipView.setId(View.NO_ID);
                holder.chipView.setText(categories.get(position - 1).getName());
            }
            // Selection is recomputed on every bind because holders are reused; with selected id
            // 7, only the chip whose category id is 7 gets the selected style.
            holder.chipView.setSelected(catId == selectedCategoryId);

            // 选中态切换文字颜色与背景
            holder.chipView.setTextColor(
                    getResources().getColor(catId == selectedCategoryId ? R.color.color_brand_deep : R.color.color_text_sub));
            holder.chipView.setBackgroundResource(
                    catId == selectedCategoryId ? R.drawable.chip_on_v2 : R.drawable.chip_bg_v2);

            holder.chipView.setOnClickListener(v -> {
                // 更新选中 id，刷新分类并重新加载笔记列表
                selectedCategoryId = catId;
                // Rebinding every chip moves the highlight. Tapping the chip that is already
                // selected still reloads the notes.
                notifyDataSetChanged();
                loadNotes();
            });
        }

        @Override
        public int getItemCount() {
            // One more than the category count because of the All chip, so the row shows at least
            // one chip even when no categories load.
            return categories.size() + 1;
        }
    }
}
