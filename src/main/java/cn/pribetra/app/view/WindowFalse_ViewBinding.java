/*
 * Binds views from a source hierarchy to a WindowFalse and forwards their clicks to its onClick,
 * then undoes both in unbind. The constructor looks up seven views by id. It casts four of them
 * into the target's fields, and every one of the seven gets a debouncing click listener that calls
 * target.onClick. The binding keeps its own reference to each view so unbind can remove the
 * listeners. unbind may run only once, because a second call finds target already null and throws.
 */
package cn.pribetra.app.view;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class WindowFalse_ViewBinding implements Unbinder {
  /**
   * Holds the bound WindowFalse until unbind; null here means the bindings were already cleared.
   */
  private WindowFalse target;

  /**
   * These view references exist only so unbind can detach listeners; three of them (translucent,
   * cancel, popup) have no matching field on the target.
   */
  private View commentEditView;

  private View sendTextView;

  private View emojiIconView;

  private View emojiView;

  private View translucentView;

  private View cancelTextView;

  private View falsePopupView;

  @UiThread
  public WindowFalse_ViewBinding(WindowFalse target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method, and the required lookup reports it if the
    // id is not found in source.
    view = Utils.findRequiredView(source, R.id.comment_edit, "field 'mCommentEdit' and method 'onClick'");
    target.mCommentEdit = Utils.castView(view, R.id.comment_edit, "field 'mCommentEdit'", EditText.class);
    commentEditView = view;
    // All seven listeners call the same target.onClick, so the target must tell sources apart by
    // the View it receives, such as by its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.send_tv, "field 'mSendTv' and method 'onClick'");
    target.mSendTv = Utils.castView(view, R.id.send_tv, "field 'mSendTv'", TextView.class);
    sendTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.emoji_iv, "field 'mEmojiIv' and method 'onClick'");
    target.mEmojiIv = Utils.castView(view, R.id.emoji_iv, "field 'mEmojiIv'", ImageView.class);
    emojiIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.emoji, "field 'mEmoji' and method 'onClick'");
    // The cast checks the view's class, so the layout must declare an EmojiPanel under this id.
    target.mEmoji = Utils.castView(view, R.id.emoji, "field 'mEmoji'", EmojiPanel.class);
    emojiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // This id is bound only for its click listener and is not stored on the target.
    view = Utils.findRequiredView(source, R.id.translucent_view, "method 'onClick'");
    translucentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_tv_news, "method 'onClick'");
    cancelTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.false_popup_window, "method 'onClick'");
    falsePopupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WindowFalse target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first means any later call hits the check above instead of nulling fields
    // twice.
    this.target = null;

    target.mCommentEdit = null;
    target.mSendTv = null;
    target.mEmojiIv = null;
    target.mEmoji = null;

    // Removing listeners drops the anonymous classes that still capture the target, so views
    // outliving the binding no longer reach it.
    commentEditView.setOnClickListener(null);
    commentEditView = null;
    sendTextView.setOnClickListener(null);
    sendTextView = null;
    emojiIconView.setOnClickListener(null);
    emojiIconView = null;
    emojiView.setOnClickListener(null);
    emojiView = null;
    translucentView.setOnClickListener(null);
    translucentView = null;
    cancelTextView.setOnClickListener(null);
    cancelTextView = null;
    falsePopupView.setOnClickListener(null);
    falsePopupView = null;
  }
}
