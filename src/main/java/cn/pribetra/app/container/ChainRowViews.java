/*
 * Builds the chain screens' views in code: margined cards, wrapping chip rows, equal-width stat
 * cards, inflated chapter, child and single-lesson rows, hairlines and centered note rows. Each
 * builder returns a new view that is not yet attached, for the caller to add, and sizes everything
 * with dp() against the activity's display density. Row builders send clicks through ripple(),
 * which wraps the listener and replaces the row background with the theme's selectable background.
 * Null text shows as empty, and null or empty progress or button text hides its view.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;

import java.util.List;

/**
 * Chain · 行/卡视图构造。
 */
public final class ChainRowViews {
  /**
   * Tag that noteRow sets on a note whose text equals the loading string, so that view can be
   * found by this tag.
   */
  public static final String LAYER_BODY_LOADING_TAG = "layer_body:loading";

  private ChainRowViews() {}

  /**
   * Vertical, full-width container with the card background and a 12dp bottom margin, set through
   * LinearLayout params.
   */
  static LinearLayout card(Activity act) {
    LinearLayout c = new LinearLayout(act);
    c.setOrientation(LinearLayout.VERTICAL);
    c.setBackgroundResource(R.drawable.bg_card_v2);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.bottomMargin = dp(act, 12);
    c.setLayoutParams(lp);
    return c;
  }

  /**
   * 课名横排标签：按可用宽度自动换行。复用 R.layout.adapter_video_info_title 的标签样式，
   * selectedIndex 对应的标签高亮；点击回调标签下标。
   */
  static View chips(Activity act, List<String> names, int selectedIndex, OnChip l) {
    LinearLayout row = new LinearLayout(act);
    row.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.bottomMargin = dp(act, 12);
    row.setLayoutParams(lp);
    // Null or empty names give an empty container that still keeps its bottom margin.
    if (names == null || names.isEmpty()) return row;
    // The wrap width is the screen width minus 20dp, not the parent's measured width; for example,
    // 1080px at density 3 gives 1080 - 60 = 1020px.
    int containerW = act.getResources().getDisplayMetrics().widthPixels - dp(act, 20);
    LayoutInflater inflater = LayoutInflater.from(act);
    LinearLayout line = newLine(act);
    row.addView(line);
    int used = 0;
    for (int i = 0; i < names.size(); i++) {
      // Inflating against the current line without attaching gives the chip LinearLayout params
      // from its XML, so its margins can be counted below.
      View chip = inflater.inflate(R.layout.adapter_video_info_title, line, false);
      TextView tv = chip.findViewById(R.id.tv_name_video_title);
      tv.setText(names.get(i) != null ? names.get(i) : "");
      tv.setSingleLine(true);
      tv.setEllipsize(TextUtils.TruncateAt.END);
      // Caps one chip 40dp under the wrap width, so a long name is cut with an ellipsis instead of
      // growing past a line.
      tv.setMaxWidth(containerW - dp(act, 40));
      // 选中项用主题色描边，其余为灰色样式
      if (i == selectedIndex) {
        tv.setBackgroundResource(R.drawable.shape_frame_1cc_20);
        tv.setTextColor(act.getResources().getColor(R.color.color_main_theme));
      } else {
        tv.setBackgroundResource(R.drawable.shape_frame_9da3_20);
        tv.setTextColor(act.getResources().getColor(R.color.color_light_gray_text));
      }
      chip.setMinimumHeight(dp(act, 30));
      // Unspecified specs measure the chip at its natural width, which drives the wrapping before
      // any layout pass.
      chip.measure(
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      int w = chip.getMeasuredWidth();
      ViewGroup.LayoutParams clp = chip.getLayoutParams();
      if (clp instanceof ViewGroup.MarginLayoutParams) {
        ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) clp;
        w += m.leftMargin + m.rightMargin;
      }
      // Starts a new line when the chip would overflow; with 1020px, chips of 400, 400 and 300
      // fill 800 on line one, and the 300 starts line two. The used > 0 guard puts an over-wide
      // chip alone on the current empty line instead of opening another empty line before it.
      if (used > 0 && used + w > containerW) {
        line = newLine(act);
        row.addView(line);
        used = 0;
      }
      // Captures the loop index for the click; a null listener leaves the chip clickable but with
      // no effect.
      final int idx = i;
      chip.setClickable(true);
      chip.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (l != null) l.onChip(idx);
        }
      });
      line.addView(chip);
      used += w;
    }
    return row;
  }

  /**
   * Callback that receives the index, in the names list, of the tapped chip.
   */
  interface OnChip {
    void onChip(int index);
  }

  private static LinearLayout newLine(Activity act) {
    LinearLayout line = new LinearLayout(act);
    line.setOrientation(LinearLayout.HORIZONTAL);
    return line;
  }

  /**
   * Builds one card per index up to the shortest of titles, subs and bgColors, all of which must
   * be non-null; titleSizes may be null or shorter, and the default size then applies.
   */
  static View statCards(
      Activity act, String[] titles, String[] subs, int[] bgColors, float[] titleSizes) {
    LinearLayout row = new LinearLayout(act);
    row.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.bottomMargin = dp(act, 12);
    row.setLayoutParams(lp);
    int n = Math.min(titles.length, Math.min(subs.length, bgColors.length));
    for (int i = 0; i < n; i++) {
      LinearLayout card = new LinearLayout(act);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setGravity(Gravity.CENTER_VERTICAL);
      GradientDrawable bg = new GradientDrawable();
      bg.setCornerRadius(dp(act, 8));
      bg.setColor(bgColors[i]);
      card.setBackground(bg);
      card.setPadding(dp(act, 12), dp(act, 10), dp(act, 12), dp(act, 10));
      card.setMinimumHeight(dp(act, 72));
      // Zero width with weight 1 splits the row evenly among the cards; the 10dp left margin goes
      // only between cards.
      LinearLayout.LayoutParams cp =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      if (i > 0) {
        cp.leftMargin = dp(act, 10);
      }
      card.setLayoutParams(cp);

      TextView tvT = new TextView(act);
      tvT.setText(titles[i] != null ? titles[i] : "");
      tvT.setTextColor(0xFFFFFFFF);
      // 标题字号取 titleSizes 对应项，缺省 18sp
      tvT.setTextSize(titleSizes != null && i < titleSizes.length ? titleSizes[i] : 18f);
      tvT.setSingleLine(true);
      tvT.setEllipsize(TextUtils.TruncateAt.END);
      tvT.setTypeface(null, Typeface.BOLD);
      card.addView(tvT);

      TextView tvS = new TextView(act);
      tvS.setText(subs[i] != null ? subs[i] : "");
      // The subtitle is white with partial alpha, so it reads slightly dimmer than the bold title.
      tvS.setTextColor(0xE6FFFFFF);
      tvS.setTextSize(11);
      card.addView(tvS);

      row.addView(card);
    }
    return row;
  }

  static View chapterRow(
      Activity act, String name, String progress, boolean last, View.OnClickListener listener) {
    LayoutInflater inflater = LayoutInflater.from(act);
    // Inflated with no parent, so the root's XML layout params are dropped and the container
    // supplies its own.
    View layout = inflater.inflate(R.layout.adapter_many_learn_point, null, false);
    TextView tvName = layout.findViewById(R.id.tv_exercise_name);
    TextView tvNum = layout.findViewById(R.id.tv_exercise_num);
    ImageView state = layout.findViewById(R.id.img_item_state);
    ImageView contract = layout.findViewById(R.id.img_learn_state);
    View vertical = layout.findViewById(R.id.vertical_line);

    tvName.setText(name != null ? name : "");
    tvNum.setText(progress != null ? progress : "");
    tvNum.setVisibility(progress != null && !progress.isEmpty() ? View.VISIBLE : View.GONE);

    // Any failure while setting the dot background is swallowed so the row still builds.
    try {
      state.setBackgroundResource(R.drawable.dot_learn_off_v2);
    } catch (Throwable ignored) {
    }
    // last picks the close icon and shows the vertical line; otherwise the open icon is used and
    // the line is gone.
    contract.setBackgroundResource(
        last ? R.drawable.ic_learn_close : R.drawable.ic_learn_open);
    vertical.setVisibility(last ? View.VISIBLE : View.GONE);
    // Runs after the icons are set and replaces the root background with the theme's selectable
    // one.
    ripple(act, layout, listener);
    return layout;
  }

  static View childRow(
      Activity act,
      String name,
      String progress,
      String btnText,
      boolean btnActive,
      View.OnClickListener listener,
      View.OnClickListener btnListener) {
    // The action button shows only for non-empty btnText. btnActive only recolors it when true and
    // otherwise keeps the layout's color. The button listener is separate from the row listener.
    LayoutInflater inflater = LayoutInflater.from(act);
    View layout = inflater.inflate(R.layout.adapter_many_learn_point_child, null, false);
    TextView tvName = layout.findViewById(R.id.tv_exercise_name);
    TextView tvNum = layout.findViewById(R.id.tv_exercise_num);
    TextView btn = layout.findViewById(R.id.tv_continue_learn);

    tvName.setText(name != null ? name : "");
    tvNum.setText(progress != null ? progress : "");
    tvNum.setVisibility(progress != null && !progress.isEmpty() ? View.VISIBLE : View.GONE);

    if (btnText != null && !btnText.isEmpty()) {
      btn.setVisibility(View.VISIBLE);
      btn.setText(btnText);
      if (btnActive) {
        btn.setTextColor(act.getResources().getColor(R.color.color_brand_deep));
      }
      if (btnListener != null) {
        btn.setClickable(true);
        btn.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                btnListener.onClick(v);
              }
            });
      }
    } else {
      btn.setVisibility(View.GONE);
    }
    ripple(act, layout, listener);
    return layout;
  }

  static View hairline(Activity act) {
    View v = new View(act);
    v.setBackgroundColor(act.getResources().getColor(R.color.color_hairline));
    // The height is at least 1px, since dp(act, 1) rounds to 0 when density is below 0.5.
    v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(act, 1))));
    return v;
  }

  /** 单课行，使用 adapter_learn_point_single 布局。 */
  static View pointSingleRow(
      Activity act,
      String name,
      String progress,
      String btnText,
      boolean btnActive,
      View.OnClickListener listener,
      View.OnClickListener btnListener) {
    // Same text, button and click rules as childRow, applied to the single-lesson layout.
    LayoutInflater inflater = LayoutInflater.from(act);
    View layout = inflater.inflate(R.layout.adapter_learn_point_single, null, false);
    TextView tvName = layout.findViewById(R.id.tv_exercise_name);
    TextView tvNum = layout.findViewById(R.id.tv_exercise_num);
    TextView btn = layout.findViewById(R.id.tv_continue_learn);
    tvName.setText(name != null ? name : "");
    tvNum.setText(progress != null ? progress : "");
    tvNum.setVisibility(progress != null && !progress.isEmpty() ? View.VISIBLE : View.GONE);
    if (btnText != null && !btnText.isEmpty()) {
      btn.setVisibility(View.VISIBLE);
      btn.setText(btnText);
      if (btnActive) btn.setTextColor(act.getResources().getColor(R.color.color_brand_deep));
      if (btnListener != null) {
        btn.setClickable(true);
        btn.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                btnListener.onClick(v);
              }
            });
      }
    } else {
      btn.setVisibility(View.GONE);
    }
    ripple(act, layout, listener);
    return layout;
  }

  /** 灰色 11.5sp 居中提示行。文本为加载中文案时挂 LAYER_BODY_LOADING_TAG；highlight 且有 listener 时可点击。 */
  static View noteRow(Activity act, String text, boolean highlight, View.OnClickListener listener) {
    TextView tv = new TextView(act);
    tv.setText(text != null ? text : "");
    tv.setTextSize(11.5f);
    tv.setTextColor(act.getResources().getColor(R.color.color_text_aux));
    tv.setGravity(Gravity.CENTER);
    tv.setPadding(dp(act, 16), dp(act, 18), dp(act, 16), dp(act, 18));
    // contentEquals needs an exact match with the loading string resource; any other text gets no
    // tag.
    if (text != null && text.contentEquals(act.getString(R.string.copy_layer_loading))) {
      tv.setTag(LAYER_BODY_LOADING_TAG);
    }
    // Only a highlighted note with a listener becomes clickable and gets the selectable
    // background; other notes stay plain.
    if (highlight && listener != null) ripple(act, tv, listener);
    return tv;
  }

  /**
   * Sets the click wrapper only for a non-null listener, but always tries the background swap, so
   * a row without a listener still loses its layout background.
   */
  private static void ripple(Activity act, View view, View.OnClickListener listener) {
    if (view == null) return;
    if (listener != null) {
      view.setClickable(true);
      view.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              listener.onClick(v);
            }
          });
    }
    TypedValue outValue = new TypedValue();
    act.getTheme()
        .resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
    // A zero resourceId means the attribute did not resolve to a resource, and the existing
    // background is kept.
    if (outValue.resourceId != 0) {
      view.setBackgroundResource(outValue.resourceId);
    }
  }

  /**
   * Converts dp to pixels, rounded to nearest: 10dp at density 2.625 is 26.25 + 0.5, which
   * truncates to 26.
   */
  static int dp(Activity act, int v) {
    return (int) (v * act.getResources().getDisplayMetrics().density + 0.5f);
  }
}
