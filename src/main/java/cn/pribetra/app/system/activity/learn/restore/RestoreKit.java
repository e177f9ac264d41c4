/*
 * Builds a screen's views in code, with no XML layouts: most factories size things in dp through
 * dpToPx, take colours from resources through resolveColor, and draw rounded fills and borders
 * with createRoundedBackground. Small pieces such as text, icons, tiles and chips are composed
 * into rows, cards, empty states and sheets. Interactive widgets keep their state inside listener
 * closures: the segmented control shares one list of segments across its click listeners, and the
 * toggle switch holds its on flag in a one-element array. addPressFeedback gives tappable views a
 * scale animation, while showToast and showBottomSheet attach short-lived views to an activity's
 * window and animate them in.
 */
package cn.pribetra.app.system.activity.learn.restore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pribetra.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static factories and has no state; every method needs a Context whose resources hold
 * the referenced colours and drawables.
 */
public final class RestoreKit {

    /**
     * Called with the index of the segment just tapped in createSegmentedControl, after the
     * segments have been restyled.
     */
    public interface OnPick {
        void onPick(int position);
    }

    /**
     * Called with the switch's new state after each tap on createToggleSwitch.
     */
    public interface OnToggle {
        void onToggle(boolean on);
    }

    /**
     * Replaces any touch listener already set on the view, so a caller's own OnTouchListener would
     * be lost.
     */
    public static void addPressFeedback(final View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewPropertyAnimator animator;
                // Down shrinks the view to 97% in 90 ms, and up or cancel springs it back over 160
                // ms. Other actions, such as move, leave the animation alone.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    animator = v.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    animator = v.animate().scaleX(1f).scaleY(1f).setDuration(160)
                            .setInterpolator(new DecelerateInterpolator());
                } else {
                    // Returning false in every branch leaves the event unconsumed, so the view's
                    // normal click handling still runs.
                    return false;
                }
                animator.start();
                return false;
            }
        });
    }

    /**
     * Draws a custom toast as a TextView on top of the activity's decor view instead of using the
     * system Toast: it fades in, stays for 2600 ms, then fades out and removes itself.
     */
    public static void showToast(Activity activity, String message) {
        final TextView toast = new TextView(activity);
        toast.setText(message);
        toast.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        toast.setTextColor(0xFFFFFFFF);
        toast.setPadding(dpToPx(activity, 16), dpToPx(activity, 12), dpToPx(activity, 16), dpToPx(activity, 12));
        toast.setBackground(createRoundedBackground(activity, 12, 0xFF1E1E24, 0x00000000, 0));
        toast.setElevation(dpToPx(activity, 8));
        // Assumes the window's decor view is a FrameLayout; the cast throws if it is not.
        FrameLayout parent = (FrameLayout) activity.getWindow().getDecorView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // Gravity puts the toast at bottom centre, and the 96 dp margin lifts it above content
        // near the bottom edge.
        params.bottomMargin = dpToPx(activity, 96);
        parent.addView(toast, params);

        // Alpha starts at 0 so the toast does not show at full opacity for a frame before the
        // fade-in starts.
        toast.setAlpha(0f);
        // Fades in over 200 ms and slides up 12 dp. The margin is negated because a negative
        // translationY moves the view upward.
        toast.animate().alpha(1f).translationY(-dpToPx(activity, 12)).setDuration(200).start();
        toast.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // If the toast has already been detached, getParent returns null, and the
                        // exception from the cast or call is swallowed here.
                        try {
                            ((ViewGroup) toast.getParent()).removeView(toast);
                        } catch (Exception ignored) {
                        }
                    }
                }).start();
            }
        }, 2600);
    }

    public static ScrollView createScrollView(Context context) {
        ScrollView scrollView = new ScrollView(context);
        // fillViewport stretches short content to the viewport's height, and turning off padding
        // clipping lets content scroll through the padding area.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setVerticalScrollBarEnabled(false);
        return scrollView;
    }

    public static LinearLayout createVerticalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout createHorizontalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Children are centred vertically, so rows mixing text, icons and switches line up on one
        // axis.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Gives a white-paper card a 20 dp corner radius, a 1 dp hairline border, 16 dp padding on all
     * sides and a slight 1 dp elevation.
     */
    public static LinearLayout createCardLayout(Context context) {
        LinearLayout layout = createVerticalLayout(context);
        layout.setBackground(createRoundedBackground(context, 20, resolveColor(context, R.color.rs_paper), resolveColor(context, R.color.color_hairline), 1));
        layout.setPadding(dpToPx(context, 16), dpToPx(context, 16), dpToPx(context, 16), dpToPx(context, 16));
        layout.setElevation(dpToPx(context, 1));
        return layout;
    }

    /**
     * Uses the same background as createCardLayout but with 14 dp side padding and only 2 dp top
     * and bottom, because list rows bring their own vertical padding.
     */
    public static LinearLayout createListCardLayout(Context context, int colorBg) {
        LinearLayout layout = createVerticalLayout(context);
        layout.setBackground(createRoundedBackground(context, 20, resolveColor(context, R.color.rs_paper), resolveColor(context, R.color.color_hairline), 1));
        layout.setPadding(dpToPx(context, 14), dpToPx(context, 2), dpToPx(context, 14), dpToPx(context, 2));
        layout.setElevation(dpToPx(context, 1));
        return layout;
    }

    /**
     * Central text factory that every other text helper calls. The size is in sp, and colorRes is
     * a colour resource ID, not a colour value.
     */
    public static TextView createTextView(Context context, String text, float sizeSp, int colorRes, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(resolveColor(context, colorRes));
        // Adds 3 dp of extra space between lines, with a multiplier of 1, on top of the font's
        // normal line height.
        textView.setLineSpacing(dpToPx(context, 3), 1f);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return textView;
    }

    public static TextView createTitleText(Context context, String text) {
        return createTextView(context, text, 17, R.color.color_text_main, true);
    }

    public static TextView createHeadline(Context context, String text) {
        return createTextView(context, text, 20, R.color.color_text_main, true);
    }

    public static TextView createCaption(Context context, String text) {
        return createTextView(context, text, 13, R.color.rs_ink3, false);
    }

    public static TextView createSubText(Context context, String text) {
        return createTextView(context, text, 15, R.color.color_text_sub, false);
    }

    public static TextView createBoldText(Context context, String text) {
        return createTextView(context, text, 15, R.color.color_text_main, true);
    }

    /**
     * Builds a row with a bold label on the left, and an optional value and chevron on the right.
     * A null value leaves out the value text, and a null listener leaves the row without press
     * feedback or click handling.
     */
    public static LinearLayout createListItem(Context context, String label, String value, boolean chevron, int valueColorRes, View.OnClickListener clickListener) {
        LinearLayout row = createHorizontalLayout(context);
        row.setPadding(dpToPx(context, 2), dpToPx(context, 14), dpToPx(context, 2), dpToPx(context, 14));

        TextView labelText = createBoldText(context, label);
        // Weight 1 with zero width lets the label take all the leftover width, pushing the value
        // and chevron to the row's right edge.
        labelText.setLayoutParams(createWeightedParams(1));
        row.addView(labelText);

        TextView valueText = null;
        if (value != null) {
            // A valueColorRes of 0 falls back to the secondary text colour.
            valueText = createTextView(context, value, 14, valueColorRes != 0 ? valueColorRes : R.color.color_text_sub, false);
            row.addView(valueText);
        }

        if (chevron) {
            ImageView chevronView = createIcon(context, R.drawable.rs_ic_chev, 16, R.color.rs_ink3);
            LinearLayout.LayoutParams chevronParams = createLayoutParams(dpToPx(context, 16), dpToPx(context, 16));
            chevronParams.leftMargin = dpToPx(context, 8);
            chevronView.setLayoutParams(chevronParams);
            row.addView(chevronView);
        }

        if (clickListener != null) {
            addPressFeedback(row);
            row.setOnClickListener(clickListener);
        }

        return row;
    }

    public static View createIndentedDivider(Context context) {
        View divider = new View(context);
        divider.setBackgroundColor(resolveColor(context, R.color.color_hairline));
        // Math.max keeps the line at least one pixel high even if rounding 1 dp on a very low
        // density gives 0.
        LinearLayout.LayoutParams params = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dpToPx(context, 1)));
        // The 2 dp left margin matches the 2 dp side padding of createListItem rows, so the
        // divider lines up with the row text.
        params.leftMargin = dpToPx(context, 2);
        divider.setLayoutParams(params);
        return divider;
    }

    public static View createHairline(Context context) {
        View divider = new View(context);
        divider.setBackgroundColor(resolveColor(context, R.color.color_hairline));
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dpToPx(context, 1))));
        return divider;
    }

    public static View createSpacer(Context context) {
        View spacer = new View(context);
        // Zero height with weight 1 makes the spacer take all the leftover height in a vertical
        // LinearLayout, pushing later siblings to the bottom.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return spacer;
    }

    public static ImageView createIcon(Context context, int iconRes, int sizeDp, int colorRes) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        // A colour filter tints every opaque pixel of the image with the resolved colour, so one
        // drawable can serve several colour roles.
        icon.setColorFilter(resolveColor(context, colorRes));
        icon.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(context, sizeDp), dpToPx(context, sizeDp)));
        return icon;
    }

    /**
     * A primary button has brand fill, white text and a 6 dp elevation; a secondary one has the
     * page colour and a 1 dp border. An iconRes of 0 means no leading icon.
     */
    public static TextView createButton(Context context, String text, int iconRes, boolean isPrimary) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dpToPx(context, 52));
        button.setPadding(dpToPx(context, 18), dpToPx(context, 14), dpToPx(context, 18), dpToPx(context, 14));
        if (isPrimary) {
            button.setTextColor(resolveColor(context, R.color.rs_white));
            button.setBackground(createRoundedBackground(context, 16, resolveColor(context, R.color.color_brand), 0, 0));
            button.setElevation(dpToPx(context, 6));
        } else {
            button.setTextColor(resolveColor(context, R.color.color_text_main));
            button.setBackground(createRoundedBackground(context, 16, resolveColor(context, R.color.color_bg), resolveColor(context, R.color.rs_line2), 1));
        }
        if (iconRes != 0) {
            Drawable icon = context.getResources().getDrawable(iconRes);
            int px = dpToPx(context, 18);
            // setCompoundDrawables uses the drawable's own bounds, so they must be set first or
            // the icon would draw at zero size. 18 dp at density 2.0 gives 36 by 36 pixels.
            icon.setBounds(0, 0, px, px);
            // The icon tint follows the text colour, so icon and label always match.
            icon.setTint(isPrimary ? resolveColor(context, R.color.rs_white) : resolveColor(context, R.color.color_text_main));
            button.setCompoundDrawables(icon, null, null, null);
            button.setCompoundDrawablePadding(dpToPx(context, 8));
        }
        addPressFeedback(button);
        return button;
    }

    /**
     * Makes a square 44 dp button showing a single 20 dp icon as its left compound drawable,
     * centred by the view's gravity. iconRes must be a real drawable because it is loaded with no
     * check for 0.
     */
    public static TextView createIconButton(Context context, int iconRes, View.OnClickListener clickListener) {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(context, 44), dpToPx(context, 44)));
        button.setBackground(createRoundedBackground(context, 14, resolveColor(context, R.color.color_bg), resolveColor(context, R.color.color_hairline), 1));
        Drawable icon = context.getResources().getDrawable(iconRes);
        int px = dpToPx(context, 20);
        icon.setBounds(0, 0, px, px);
        icon.setTint(resolveColor(context, R.color.color_text_main));
        button.setCompoundDrawables(icon, null, null, null);
        addPressFeedback(button);
        button.setOnClickListener(clickListener);
        return button;
    }

    // Square tile with a centered tinted icon sized to half the tile
    public static FrameLayout createIconTile(Context context, int iconRes, int bgColorRes, int iconColorRes, int sizeDp) {
        FrameLayout tile = new FrameLayout(context);
        // Larger tiles of 48 dp and up get a 16 dp corner radius and smaller ones 14 dp, which
        // keeps the rounding in proportion to the tile.
        tile.setBackground(createRoundedBackground(context, sizeDp >= 48 ? 16 : 14, resolveColor(context, bgColorRes), 0, 0));
        tile.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(context, sizeDp), dpToPx(context, sizeDp)));
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        icon.setColorFilter(resolveColor(context, iconColorRes));
        // The int cast truncates before conversion: a 44 dp tile gets a 22 dp icon, and a 45 dp
        // tile also gets 22 dp.
        int iconPx = dpToPx(context, (int) (sizeDp * 0.5f));
        tile.addView(icon, new FrameLayout.LayoutParams(iconPx, iconPx, Gravity.CENTER));
        return tile;
    }

    /**
     * Builds a selectable card with a 44 dp icon tile, a bold title and an optional small caption.
     * When selected, the tile flips to a solid brand colour with a white icon, and the card takes
     * the soft brand fill and border.
     */
    public static LinearLayout createOptionCard(Context context, int iconRes, String title, String subtitle, boolean selected, View.OnClickListener clickListener) {
        LinearLayout card = createVerticalLayout(context);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dpToPx(context, 10), dpToPx(context, 16), dpToPx(context, 10), dpToPx(context, 16));
        card.setBackground(createRoundedBackground(context, 18, resolveColor(context, selected ? R.color.rs_brand_soft : R.color.rs_paper),
                resolveColor(context, selected ? R.color.rs_brand_line : R.color.color_hairline), 1));
        card.setElevation(dpToPx(context, 1));
        card.addView(createIconTile(context, iconRes, selected ? R.color.color_brand : R.color.rs_brand_soft,
                selected ? R.color.rs_white : R.color.color_brand, 44));

        TextView titleText = createBoldText(context, title);
        titleText.setGravity(Gravity.CENTER);
        setTopMargin(titleText, context, 8);
        card.addView(titleText);

        if (subtitle != null) {
            TextView subtitleText = createCaption(context, subtitle);
            subtitleText.setGravity(Gravity.CENTER);
            // Shrinks the caption from its default 13 sp to 11.5 sp so it fits the narrow card.
            subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
            setTopMargin(subtitleText, context, 3);
            card.addView(subtitleText);
        }

        if (clickListener != null) {
            addPressFeedback(card);
            card.setOnClickListener(clickListener);
        }
        return card;
    }

    /**
     * The chip gets press feedback but no click listener; callers attach their own and call
     * styleChip to restyle it when the selection changes.
     */
    public static TextView createChip(Context context, String label, boolean selected) {
        TextView chip = new TextView(context);
        chip.setText(label);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dpToPx(context, 14), dpToPx(context, 7), dpToPx(context, 14), dpToPx(context, 7));
        styleChip(context, chip, selected);
        addPressFeedback(chip);
        return chip;
    }

    /**
     * Restyles an existing chip in place. A 99 dp radius is far larger than half the chip's
     * height, so its ends are fully rounded into a pill.
     */
    public static void styleChip(Context context, TextView chip, boolean selected) {
        if (selected) {
            chip.setBackground(createRoundedBackground(context, 99, resolveColor(context, R.color.rs_brand_soft), resolveColor(context, R.color.rs_brand_line), 1));
            chip.setTextColor(resolveColor(context, R.color.color_brand));
            chip.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        } else {
            chip.setBackground(createRoundedBackground(context, 99, resolveColor(context, R.color.color_bg), resolveColor(context, R.color.rs_line2), 1));
            chip.setTextColor(resolveColor(context, R.color.color_text_sub));
            chip.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
    }

    /**
     * Lays out the segments side by side on a rounded track with 3 dp of inner padding. A tap
     * restyles all the segments before the callback runs, so the callback sees the new selection
     * already drawn.
     */
    public static LinearLayout createSegmentedControl(final Context context, String[] labels, int selectedIndex, final OnPick callback) {
        LinearLayout track = createHorizontalLayout(context);
        track.setBackground(createRoundedBackground(context, 12, resolveColor(context, R.color.color_page_bg), 0, 0));
        track.setPadding(dpToPx(context, 3), dpToPx(context, 3), dpToPx(context, 3), dpToPx(context, 3));

        // One list is shared by every segment's click listener, so a tap on any segment can
        // restyle all the others.
        final List<TextView> segments = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            TextView segment = new TextView(context);
            segment.setText(labels[i]);
            segment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            segment.setGravity(Gravity.CENTER);
            segment.setPadding(dpToPx(context, 14), dpToPx(context, 7), dpToPx(context, 14), dpToPx(context, 7));
            LinearLayout.LayoutParams params = createWidthParams(ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                params.leftMargin = dpToPx(context, 2);
            }
            segment.setLayoutParams(params);
            segments.add(segment);
            // The loop index is copied into a final local because the anonymous listener can only
            // capture effectively final variables.
            final int position = i;
            segment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(context, segments, position);
                    if (callback != null) {
                        callback.onPick(position);
                    }
                }
            });
            track.addView(segment);
        }
        // The initial selection is drawn only after every segment is in the list; an index outside
        // the array leaves no segment highlighted.
        selectTab(context, segments, selectedIndex);
        return track;
    }

    /**
     * Exactly the segment at selectedIndex gets a raised, bold look with a rounded background, and
     * all the others are cleared to transparent with normal weight and no elevation.
     */
    private static void selectTab(Context context, List<TextView> views, int selectedIndex) {
        for (int i = 0; i < views.size(); i++) {
            TextView view = views.get(i);
            if (i == selectedIndex) {
                view.setBackground(createRoundedBackground(context, 9, resolveColor(context, R.color.color_bg), 0, 0));
                view.setTextColor(resolveColor(context, R.color.color_text_main));
                view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                view.setElevation(dpToPx(context, 1));
            } else {
                view.setBackgroundColor(0x00000000);
                view.setTextColor(resolveColor(context, R.color.color_text_sub));
                view.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                view.setElevation(0);
            }
        }
    }

    /**
     * The text column takes weight 1, so the switch always sits at the row's right edge. A null or
     * empty subtitle leaves out the caption.
     */
    public static LinearLayout createToggleRow(Context context, String title, String subtitle, boolean on, OnToggle callback) {
        LinearLayout row = createHorizontalLayout(context);
        row.setPadding(dpToPx(context, 2), dpToPx(context, 13), dpToPx(context, 2), dpToPx(context, 13));

        LinearLayout textLayout = createVerticalLayout(context);
        textLayout.setLayoutParams(createWeightedParams(1));
        textLayout.addView(createBoldText(context, title));
        if (subtitle != null && subtitle.length() > 0) {
            TextView subtitleText = createCaption(context, subtitle);
            setTopMargin(subtitleText, context, 3);
            textLayout.addView(subtitleText);
        }
        row.addView(textLayout);
        row.addView(createToggleSwitch(context, on, callback));
        return row;
    }

    /**
     * Builds a 46 by 28 dp switch from a track view and a 22 dp round thumb inset 3 dp. Moving the
     * thumb 18 dp to the right shows the on state: 3 + 22 + 18 = 43, which leaves the same 3 dp
     * gap against the 46 dp right edge.
     */
    public static View createToggleSwitch(final Context context, boolean on, final OnToggle callback) {
        FrameLayout wrapper = new FrameLayout(context);
        wrapper.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(context, 46), dpToPx(context, 28)));
        final View track = new View(context);
        track.setLayoutParams(new FrameLayout.LayoutParams(dpToPx(context, 46), dpToPx(context, 28)));
        final View thumb = new View(context);
        FrameLayout.LayoutParams thumbParams = new FrameLayout.LayoutParams(dpToPx(context, 22), dpToPx(context, 22));
        thumbParams.leftMargin = dpToPx(context, 3);
        thumbParams.topMargin = dpToPx(context, 3);
        thumb.setLayoutParams(thumbParams);
        thumb.setBackground(createRoundedBackground(context, 99, resolveColor(context, R.color.rs_white), 0, 0));
        // The elevation casts a small shadow so the white thumb stands out against the track.
        thumb.setElevation(dpToPx(context, 2));

        wrapper.addView(track);
        wrapper.addView(thumb);

        // A one-element array lets the listener change the on flag, which a captured local could
        // not do.
        final boolean[] checkedState = new boolean[]{on};
        styleToggleColors(context, track, thumb, on);
        wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state flips before the restyle, the animation and the callback, so all three
                // see the new value.
                checkedState[0] = !checkedState[0];
                styleToggleColors(context, track, thumb, checkedState[0]);
                thumb.animate()
                        .translationX(dpToPx(context, checkedState[0] ? 18 : 0))
                        .setDuration(180)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
                if (callback != null) {
                    callback.onToggle(checkedState[0]);
                }
            }
        });

        // The starting position is set without animation so a switch created in the on state does
        // not slide in when first shown.
        if (on) {
            thumb.setTranslationX(dpToPx(context, 18));
        }
        return wrapper;
    }

    private static void styleToggleColors(Context context, View track, View thumb, boolean on) {
        // Only the track changes colour, brand when on and the line grey when off. The thumb gets
        // a fresh white background each time.
        track.setBackground(createRoundedBackground(context, 99, resolveColor(context, on ? R.color.color_brand : R.color.rs_line2), 0, 0));
        thumb.setBackground(createRoundedBackground(context, 99, resolveColor(context, R.color.rs_white), 0, 0));
    }

    /**
     * Stacks a 112 dp rounded square holding a 52 dp brand-tinted icon, then a centred headline, a
     * message, and an optional row of chips. A null or empty facts array leaves out the chip row.
     */
    public static LinearLayout createEmptyState(Context context, int iconRes, String title, String message, String[] facts) {
        LinearLayout layout = createVerticalLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(0, dpToPx(context, 26), 0, dpToPx(context, 8));

        FrameLayout circle = new FrameLayout(context);
        circle.setBackground(createRoundedBackground(context, 32, resolveColor(context, R.color.rs_brand_soft), resolveColor(context, R.color.rs_brand_line), 1));
        circle.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(context, 112), dpToPx(context, 112)));
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        icon.setColorFilter(resolveColor(context, R.color.color_brand));
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dpToPx(context, 52), dpToPx(context, 52), Gravity.CENTER);
        circle.addView(icon, iconParams);
        layout.addView(circle);

        TextView titleText = createHeadline(context, title);
        titleText.setGravity(Gravity.CENTER);
        setTopMargin(titleText, context, 20);
        layout.addView(titleText);

        TextView messageText = createSubText(context, message);
        messageText.setGravity(Gravity.CENTER);
        // Side padding keeps long messages from running to the very edges of the screen.
        messageText.setPadding(dpToPx(context, 16), 0, dpToPx(context, 16), 0);
        setTopMargin(messageText, context, 8);
        layout.addView(messageText);

        if (facts != null && facts.length > 0) {
            LinearLayout factsRow = createHorizontalLayout(context);
            factsRow.setGravity(Gravity.CENTER);
            for (int i = 0; i < facts.length; i++) {
                TextView fact = createChip(context, facts[i], false);
                fact.setTextColor(resolveColor(context, R.color.color_text_sub));
                LinearLayout.LayoutParams params = createWidthParams(ViewGroup.LayoutParams.WRAP_CONTENT);
                // Each chip after the first gets an 8 dp left gap, so there is no gap before the
                // first chip.
                if (i > 0) {
                    params.leftMargin = dpToPx(context, 8);
                }
                factsRow.addView(fact, params);
            }
            setTopMargin(factsRow, context, 14);
            layout.addView(factsRow);
        }
        return layout;
    }

    /**
     * Puts a small icon before text that wraps, on a rounded tinted background. A strokeColorRes
     * of 0 passes stroke colour 0, which createRoundedBackground treats as no border, and an
     * iconRes of 0 leaves out the icon.
     */
    public static LinearLayout createIconRow(Context context, int iconRes, String text, int textColorRes, int bgColorRes, int strokeColorRes) {
        LinearLayout row = createHorizontalLayout(context);
        // Top gravity keeps the icon beside the first line when the text wraps, and the icon's 2
        // dp top margin lines it up with that line's text.
        row.setGravity(Gravity.TOP);
        row.setPadding(dpToPx(context, 13), dpToPx(context, 12), dpToPx(context, 13), dpToPx(context, 12));
        int bgColor = resolveColor(context, bgColorRes);
        int strokeColor = strokeColorRes == 0 ? 0 : resolveColor(context, strokeColorRes);
        row.setBackground(createRoundedBackground(context, 14, bgColor, strokeColor, 1));

        if (iconRes != 0) {
            ImageView icon = createIcon(context, iconRes, 17, textColorRes);
            LinearLayout.LayoutParams iconParams = createLayoutParams(dpToPx(context, 17), dpToPx(context, 17));
            iconParams.topMargin = dpToPx(context, 2);
            row.addView(icon, iconParams);
        }

        TextView textView = createTextView(context, text, 13, textColorRes, false);
        LinearLayout.LayoutParams textParams = createWeightedParams(1);
        textParams.leftMargin = dpToPx(context, 9);
        textView.setLayoutParams(textParams);
        row.addView(textView);
        return row;
    }

    /**
     * Builds a pill-shaped label with an optional leading icon. The icon and the bold text share
     * textColorRes, and the text gets a 4 dp left gap only when an icon is there.
     */
    public static LinearLayout createBadge(Context context, String label, int textColorRes, int bgColorRes, int iconRes) {
        LinearLayout badge = createHorizontalLayout(context);
        badge.setPadding(dpToPx(context, 9), dpToPx(context, 4), dpToPx(context, 9), dpToPx(context, 4));
        badge.setBackground(createRoundedBackground(context, 99, resolveColor(context, bgColorRes), 0, 0));
        if (iconRes != 0) {
            ImageView icon = createIcon(context, iconRes, 13, textColorRes);
            badge.addView(icon, createLayoutParams(dpToPx(context, 13), dpToPx(context, 13)));
        }
        TextView textView = createTextView(context, label, 11.5f, textColorRes, true);
        if (iconRes != 0) {
            LinearLayout.LayoutParams params = createWidthParams(ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = dpToPx(context, 4);
            textView.setLayoutParams(params);
        }
        badge.addView(textView);
        return badge;
    }

    /**
     * Draws an 8 dp high track with a brand fill whose width comes from completed. At density 2.0,
     * 0 completed counts as one unit, 0.3 dp, which rounds to 1 px. 100 completed gives 30 dp,
     * which is 60 px.
     */
    public static View createProgressBar(Context context, int completed) {
        FrameLayout track = new FrameLayout(context);
        track.setBackground(createRoundedBackground(context, 99, resolveColor(context, R.color.color_page_bg), 0, 0));
        track.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(context, 8)));

        View fill = new View(context);
        GradientDrawable fillDrawable = createRoundedBackground(context, 99, resolveColor(context, R.color.color_brand), 0, 0);
        fill.setBackground(fillDrawable);
        // Fill width grows by 0.3 dp per unit, at least one unit
        int width = Math.max(1, completed);
        int fillWidth = dpToPx(context, width * 3f / 10f);
        FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(0, dpToPx(context, 8));
        // Math.max keeps the fill at least one pixel wide after rounding.
        fillParams.width = Math.max(1, fillWidth);
        fill.setLayoutParams(fillParams);
        track.addView(fill);
        return track;
    }

    // Only takes effect when the view already has LinearLayout params
    public static View setTopMargin(View view, Context context, float dp) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).topMargin = dpToPx(context, dp);
            view.setLayoutParams(params);
        }
        return view;
    }

    /**
     * These small helpers all return LinearLayout params; width and height are raw pixels or the
     * MATCH_PARENT and WRAP_CONTENT constants, not dp.
     */
    public static LinearLayout.LayoutParams createLayoutParams(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    public static LinearLayout.LayoutParams createWidthParams(int width) {
        return new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static LinearLayout.LayoutParams createMatchWrapParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Zero width plus a weight shares out a horizontal LinearLayout's leftover width in proportion
     * to the weights.
     */
    public static LinearLayout.LayoutParams createWeightedParams(float weight) {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
    }

    public static LinearLayout.LayoutParams createParamsWithTopMargin(Context context, int width, int height, float topMarginDp) {
        LinearLayout.LayoutParams params = createLayoutParams(width, height);
        params.topMargin = dpToPx(context, topMarginDp);
        return params;
    }

    /**
     * Shows a full-screen translucent dialog with a scrim and a rounded sheet at the bottom
     * holding a drag handle and the given content. Tapping the scrim dismisses it, and the
     * returned Dialog lets the caller dismiss it from code.
     */
    public static Dialog showBottomSheet(final Activity activity, View sheetContent) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(resolveColor(activity, R.color.rs_scrim));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        LinearLayout sheet = createVerticalLayout(activity);
        sheet.setBackground(createRoundedBackground(activity, 24, resolveColor(activity, R.color.color_bg), 0, 0));
        sheet.setPadding(dpToPx(activity, 20), dpToPx(activity, 10), dpToPx(activity, 20), dpToPx(activity, 24));

        View handle = new View(activity);
        GradientDrawable handleBg = createRoundedBackground(activity, 99, resolveColor(activity, R.color.rs_line2), 0, 0);
        handle.setBackground(handleBg);
        handle.setLayoutParams(createLayoutParams(dpToPx(activity, 40), dpToPx(activity, 4)));
        sheet.addView(handle);

        // The 12 dp gap under the handle applies only if the caller already gave sheetContent
        // LinearLayout params.
        setTopMargin(sheetContent, activity, 12);
        sheet.addView(sheetContent);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(sheet, params);
        dialog.setContentView(root);

        if (dialog.getWindow() != null) {
            // The window fills the screen with a transparent background and no system dim, because
            // the root's scrim colour does the dimming instead.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            dialog.getWindow().setDimAmount(0f);
        }
        dialog.show();

        // The slide-up offset is set after show so the sheet starts 40 dp low and eases up over
        // 240 ms.
        sheet.setTranslationY(dpToPx(activity, 40));
        sheet.animate()
                .translationY(0)
                .setDuration(240)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        return dialog;
    }

    /**
     * A fill of 0 becomes fully transparent. The border is drawn only when both the stroke colour
     * and width are non-zero, and it is at least one pixel wide. Since 0 means "none", a real
     * colour value of 0x00000000 cannot be asked for as a fill or stroke.
     */
    public static GradientDrawable createRoundedBackground(Context context, float radiusDp, int fillColor, int strokeColor, float strokeDp) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dpToPx(context, radiusDp));
        if (fillColor != 0) {
            bg.setColor(fillColor);
        } else {
            bg.setColor(0x00000000);
        }
        if (strokeColor != 0 && strokeDp > 0) {
            bg.setStroke(Math.max(1, dpToPx(context, strokeDp)), strokeColor);
        }
        return bg;
    }

    public static int resolveColor(Context context, int colorRes) {
        // Uses the theme-less Resources.getColor, so the colour comes straight from the resource
        // value for the current configuration.
        return context.getResources().getColor(colorRes);
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 16 dp at
     * density 2.75 gives 44.0 + 0.5, which is 44. A negative dp value truncates toward zero
     * instead, so -12 dp at density 2.0 gives -23, not -24.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
