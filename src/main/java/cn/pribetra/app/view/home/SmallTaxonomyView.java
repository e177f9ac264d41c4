/*
 * Shows course categories in a four-column grid that does not scroll and opens the course list for
 * the tapped category. The constructor inflates the layout and sets up the grid, adapter and click
 * handling, and setSmallTaxonomy fills in the data later. The click handler reads the local
 * taxonomies list by position, so that list has to stay in step with the adapter's items.
 */
package cn.pribetra.app.view.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.home.TaxonomyAdapter;
import cn.pribetra.app.entity.course.HomeCourse;
import cn.pribetra.app.layer.LayerNavigator;
import cn.pribetra.app.system.activity.home.AllCourseActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

//课程的小分类
public class SmallTaxonomyView extends FrameLayout {
    private RecyclerView recyclerView;
    private TaxonomyAdapter taxonomyAdapter;
    /**
     * Handed to the adapter when it is created. Later updates copy into it, so position lookups in
     * the click handler match what the grid shows.
     */
    private List<HomeCourse.CourseClassRecommendsBean> taxonomies = new ArrayList<>();
    private Context context;

    public SmallTaxonomyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_small_taxonomy, this);
        recyclerView = findViewById(R.id.recycler);
        setupRecycler();
    }

    private void setupRecycler() {
        // 禁止列表滚动
        GridLayoutManager gm = new GridLayoutManager(this.context, 4) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(gm);
        taxonomyAdapter = new TaxonomyAdapter(context, taxonomies);
        recyclerView.setAdapter(taxonomyAdapter);
        taxonomyAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                HomeCourse.CourseClassRecommendsBean item = (HomeCourse.CourseClassRecommendsBean) adapter.getItem(position);
                if (item == null) {
                    return;
                }
                if (item.getName() == null) return;

                // If the navigator reports true for this key, that replaces the course-list launch
                // below.
                if (LayerNavigator.navigate(context, "product.P1")) return;

                // The "全部" entry opens the full list with an empty type id, type "1" and its own
                // title. Any other entry passes the type id, type and name found in the local list
                // at the tapped position.
                if ("全部".equals(item.getName())) {
                    AllCourseActivity.start(context, "", "1", "全部课程");
                } else {
                    AllCourseActivity.start(context, taxonomies.get(position).getCourseTypeId(), String.valueOf(taxonomies.get(position).getType()), taxonomies.get(position).getName());
                }
            }
        });
    }

    /**
     * Null or empty input is ignored, and the current items stay. Non-empty input replaces the
     * contents of the local list, and the adapter is given the passed list.
     */
    public void setSmallTaxonomy(List<HomeCourse.CourseClassRecommendsBean> taxonomies) {
        if (taxonomies != null && taxonomies.size() > 0) {
            this.taxonomies.clear();
            this.taxonomies.addAll(taxonomies);
            taxonomyAdapter.setNewData(taxonomies);
        }
    }
}
