/*
 * Shows a small rounded text label next to a card, creating it once in the card's parent and
 * reusing it afterwards. updateTryChip looks for a TextView tagged try_chip among the parent's
 * children. It creates one only when there is text to show and the anchor's context is an
 * Activity, then sets the text and visibility. applyChip only delegates to it.
 */
package cn.pribetra.app.uilts;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pribetra.app.R;

public final class TryChipHelper {

  public static void applyChip(View anchor, View firstCard, String text, int dp) {
    updateTryChip(anchor, firstCard, text, dp);
  }

  public static void updateTryChip(View anchor, View firstCard, String text, int dp) {
    if (anchor == null || firstCard == null) return;
    try {
      ViewGroup parent = (firstCard.getParent() instanceof ViewGroup) ? (ViewGroup) firstCard.getParent() : null;
      if (parent == null) return;

      TextView chip = null;
      for (int i = 0; i < parent.getChildCount(); i++) {
        View v = parent.getChildAt(i);
        // The tag lookup keeps each parent to one chip, so repeated calls update it instead of
        // adding more.
        if (v instanceof TextView && "try_chip".equals(v.getTag())) {
          chip = (TextView) v;
          break;
        }
      }

      boolean hasText = text != null && !text.trim().isEmpty();
      if (chip == null) {
        // With no chip yet, blank text means there is nothing to hide, so nothing is created.
        if (!hasText) return;
        Activity activity = (anchor.getContext() instanceof Activity) ? (Activity) anchor.getContext() : null;
        if (activity == null) return;

        chip = new TextView(activity);
        chip.setTag("try_chip");
        chip.setTextSize(11.5f);
        chip.setTextColor(activity.getResources().getColor(R.color.color_text_sub));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(activity.getResources().getColor(R.color.color_try_chip_bg));
        // dp is a pixels-per-dp factor from the caller; at 3 it gives a 27 px corner radius and 21
        // by 6 px padding.
        bg.setCornerRadius(9 * dp);
        chip.setBackground(bg);
        chip.setPadding(7 * dp, 2 * dp, 7 * dp, 2 * dp);

        ViewGroup.MarginLayoutParams lp;
        // A RelativeLayout parent gets the chip pinned right, aligned with firstCard's top and 15
        // dp from the edge; any other parent gets LinearLayout params, vertically centered with a
        // 6 dp left gap.
        if (parent instanceof RelativeLayout) {
          RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
          rp.addRule(RelativeLayout.ALIGN_TOP, firstCard.getId());
          rp.rightMargin = 15 * dp;
          lp = rp;
        } else {
          LinearLayout.LayoutParams lpLin = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          lpLin.gravity = Gravity.CENTER_VERTICAL;
          lpLin.leftMargin = 6 * dp;
          lp = lpLin;
        }
        parent.addView(chip, lp);
      }

      chip.setText(hasText ? text : "");
      // Blank text hides an existing chip with GONE rather than removing it.
      chip.setVisibility(hasText ? View.VISIBLE : View.GONE);
    } catch (Throwable ignored) {
      LogUtils.logIgnored(ignored);
    }
  }
}
