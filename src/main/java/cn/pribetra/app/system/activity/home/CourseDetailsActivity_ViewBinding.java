/*
 * Connects CourseDetailsActivity's view fields to the views of its layout and routes clicks on
 * four of them to onViewClicked. The constructor looks up every view once and assigns each one to
 * the activity. The four clickable views are also kept in this object so that unbind can remove
 * their listeners. unbind must be called exactly once; afterwards the activity's fields are null
 * and the binding cannot be reused.
 */
package cn.pribetra.app.system.activity.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.SuperSwipeRefreshLayout;
import cn.pribetra.app.view.EmptyView;
import cn.pribetra.app.view.video.DIYVideoPlayer;

import com.flyco.tablayout.SlidingTabLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

/**
 * Binds the views of CourseDetailsActivity and its four clickable views to onViewClicked. Each
 * required lookup throws if the layout lacks the id or the view has another type.
 */
public class CourseDetailsActivity_ViewBinding implements Unbinder {
  /**
   * unbind clears this field, and a null target is how a second unbind is detected.
   */
  private CourseDetailsActivity target;

  /**
   * These four fields keep the clickable views after target's fields are nulled, so unbind can
   * still detach their listeners.
   */
  private View viewImgBack;

  private View viewImgCollect;

  private View viewTvCourserDo;

  private View viewTvService;

  @UiThread
  public CourseDetailsActivity_ViewBinding(CourseDetailsActivity target) {
    // Uses the window's decor view as the lookup root, so the activity's content view must already
    // be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CourseDetailsActivity_ViewBinding(final CourseDetailsActivity target, View source) {
    this.target = target;

    // Reused for each clickable view: it is looked up once, cast into target's field, then given a
    // listener.
    View view;
    // The quoted text names the field in the message of the exception thrown on a failed lookup.
    target.appBar = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'appBar'", AppBarLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'toolbar'", Toolbar.class);
    target.toolbarLayout = Utils.findRequiredViewAsType(source, R.id.toolbar_layout, "field 'toolbarLayout'", CollapsingToolbarLayout.class);
    target.slidingTabLayout = Utils.findRequiredViewAsType(source, R.id.slid_tab, "field 'slidingTabLayout'", SlidingTabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
    target.detailPlayer = Utils.findRequiredViewAsType(source, R.id.gs_video_player, "field 'detailPlayer'", DIYVideoPlayer.class);
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    viewImgBack = view;
    // DebouncingOnClickListener lets one click through, then ignores further clicks on any bound
    // view until the main thread has handled a posted reset, so a fast double tap calls
    // onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // All four views call the same onViewClicked with the tapped view, so that handler must
        // tell them apart itself.
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_collect, "field 'imgCollect' and method 'onViewClicked'");
    target.imgCollect = Utils.castView(view, R.id.img_collect, "field 'imgCollect'", ImageView.class);
    viewImgCollect = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.tvGoodsOdds = Utils.findRequiredViewAsType(source, R.id.tv_goods_odds, "field 'tvGoodsOdds'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_courser_do, "field 'tvCourserDo' and method 'onViewClicked'");
    target.tvCourserDo = Utils.castView(view, R.id.tv_courser_do, "field 'tvCourserDo'", TextView.class);
    viewTvCourserDo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.tvLearnsNum = Utils.findRequiredViewAsType(source, R.id.tv_learns_num, "field 'tvLearnsNum'", TextView.class);
    target.tvCourserPrice = Utils.findRequiredViewAsType(source, R.id.tv_courser_price, "field 'tvCourserPrice'", TextView.class);
    target.tvOldPrice = Utils.findRequiredViewAsType(source, R.id.tv_old_price, "field 'tvOldPrice'", TextView.class);
    target.courseTimes = Utils.findRequiredViewAsType(source, R.id.tv_course_times, "field 'courseTimes'", TextView.class);
    target.courseDes = Utils.findRequiredViewAsType(source, R.id.tv_course_des, "field 'courseDes'", TextView.class);
    target.rlVideo = Utils.findRequiredViewAsType(source, R.id.rl_video, "field 'rlVideo'", RelativeLayout.class);
    target.rlTitleCourse = Utils.findRequiredViewAsType(source, R.id.rl_title_course, "field 'rlTitleCourse'", RelativeLayout.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'refreshLayout'", SuperSwipeRefreshLayout.class);
    target.rlBuy = Utils.findRequiredViewAsType(source, R.id.rl_buy, "field 'rlBuy'", RelativeLayout.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", EmptyView.class);
    // tvService is stored as a plain View with no cast, so any view class at this id is accepted.
    view = Utils.findRequiredView(source, R.id.tv_service, "field 'tvService' and method 'onViewClicked'");
    target.tvService = view;
    viewTvService = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CourseDetailsActivity target = this.target;
    // A second unbind throws here rather than failing later on the already-null views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so nothing can reach the activity through this binding any more.
    this.target = null;

    // Drops the activity's references to the views so they can be garbage collected along with the
    // layout.
    target.appBar = null;
    target.toolbar = null;
    target.toolbarLayout = null;
    target.slidingTabLayout = null;
    target.viewPager = null;
    target.detailPlayer = null;
    target.imgBack = null;
    target.imgCollect = null;
    target.tvGoodsOdds = null;
    target.tvCourserDo = null;
    target.tvLearnsNum = null;
    target.tvCourserPrice = null;
    target.tvOldPrice = null;
    target.courseTimes = null;
    target.courseDes = null;
    target.rlVideo = null;
    target.rlTitleCourse = null;
    target.refreshLayout = null;
    target.rlBuy = null;
    target.emptyView = null;
    target.tvService = null;

    // The listeners capture target, so they are removed from the kept views to stop them holding
    // on to the activity.
    viewImgBack.setOnClickListener(null);
    viewImgBack = null;
    viewImgCollect.setOnClickListener(null);
    viewImgCollect = null;
    viewTvCourserDo.setOnClickListener(null);
    viewTvCourserDo = null;
    viewTvService.setOnClickListener(null);
    viewTvService = null;
  }
}
