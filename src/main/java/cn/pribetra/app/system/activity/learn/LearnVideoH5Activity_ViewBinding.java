/*
 * Assigns the video page's WebView, back image and title text to LearnVideoH5Activity's fields by
 * id, and sets them to null again on unbind. No click listeners are attached here, because the
 * activity sets its own back listener.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class LearnVideoH5Activity_ViewBinding implements Unbinder {
  private LearnVideoH5Activity target;

  public LearnVideoH5Activity_ViewBinding(LearnVideoH5Activity target) {
    // This constructor searches from the window's decor view, so the content view must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  public LearnVideoH5Activity_ViewBinding(LearnVideoH5Activity target, View source) {
    this.target = target;

    target.videoWeb = Utils.findRequiredViewAsType(source, R.id.video_web, "field 'videoWeb'", WebView.class);
    target.backImg = Utils.findRequiredViewAsType(source, R.id.img_back, "field 'backImg'", ImageView.class);
    target.videoTitle = Utils.findRequiredViewAsType(source, R.id.video_title, "field 'videoTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    LearnVideoH5Activity target = this.target;
    // A null target means unbind has already run. A second call throws rather than clearing the
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.videoWeb = null;
    target.backImg = null;
    target.videoTitle = null;
  }
}
