/*
 * Turns a list of SceneConfig entries for the question_type page into a filter card and a list of
 * type rows inside the host's container. load gets the configs from RenderConfigProvider and
 * reports loading, empty or error through notifyState, or hands them to render. render copies the
 * list, clears the filter and calls buildAll, which rebuilds the card and the row holder from the
 * fields types and selected. Tapping a chip stores its index and posts a full rebuild. Tapping a
 * row passes its scene code and title to Host.onOpenType.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;

import java.util.ArrayList;
import java.util.List;

public final class QuestionTypeRenderer {
    /**
     * Used as the state argument to Host.onState and RichStateHost.onStateRich.
     */
    public static final int STATE_CONTENT = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_ERROR = 3;

    /**
     * The page code under which RenderConfigProvider.load looks up the type list.
     */
    public static final String PAGE_QUESTION_TYPE = "question_type";

    /** 宿主页面提供的能力：当前页面、状态回调、题型点击回调。
     *  标题栏和覆盖层都由页面自理，控制器只管数据。 */
    public interface Host {
        Activity activity();
        void onState(int state, String message);
        /** 题型行点击回调：场景编码、题型名。 */
        void onOpenType(String sceneCode, String typeName);
    }

    private final Host host;
    private final LinearLayout container;
    private List<SceneConfig> types = new ArrayList<>();
    /** 当前选中题型筛选：-1=全部题型。 */
    private int selected = -1;
    /** 题型行容器。 */
    private LinearLayout listHolder;

    public QuestionTypeRenderer(Host host, LinearLayout container) {
        this.host = host;
        this.container = container;
    }

    /**
     * chapterCode is only checked for being present; the list itself is loaded by page code alone.
     */
    public void load(String chapterCode) {
        Activity act = host == null ? null : host.activity();
        if (act == null || container == null) return;
        if (chapterCode == null || chapterCode.isEmpty()) {
            host.onState(STATE_EMPTY, act.getString(R.string.copy_qtype_need_chapter));
            return;
        }
        // Loading is reported first, and the load then runs synchronously on the calling thread.
        host.onState(STATE_LOADING, null);
        List<SceneConfig> configs;
        try {
            configs = RenderConfigProvider.load(act, PAGE_QUESTION_TYPE);
        } catch (Throwable t) {
            // Any throw from the provider becomes the error state, with no retry action.
            notifyState(STATE_ERROR, act.getString(R.string.copy_qtype_error),
                    act.getString(R.string.copy_qtype_error_desc), null, null);
            return;
        }
        if (configs == null || configs.isEmpty()) {
            notifyState(STATE_EMPTY, act.getString(R.string.copy_qtype_empty),
                    act.getString(R.string.copy_qtype_empty_desc),
                    act.getString(R.string.copy_qtype_back_content), new Runnable() {
                        @Override public void run() {
                            host.activity().finish();
                        }
                    });
            return;
        }
        render(configs);
    }

    public void render(List<SceneConfig> configs) {
        Activity act = host == null ? null : host.activity();
        if (act == null || container == null) return;
        // Copies the list so later changes to the caller's list do not reach the rows.
        types = configs == null ? new ArrayList<SceneConfig>() : new ArrayList<>(configs);
        // Reset because selected is an index into the previous list.
        selected = -1;
        if (types.isEmpty()) {
            notifyState(STATE_EMPTY, act.getString(R.string.copy_qtype_empty),
                    act.getString(R.string.copy_qtype_empty_desc),
                    act.getString(R.string.copy_qtype_back_content), new Runnable() {
                        @Override public void run() {
                            host.activity().finish();
                        }
                    });
            return;
        }
        // Views are built before CONTENT is reported, so the host shows them already filled.
        buildAll(act);
        host.onState(STATE_CONTENT, null);
    }

    /** 释放：清空题型并丢掉行容器引用；容器本身由宿主页面自理。 */
    public void dispose() {
        // A rebuild posted by selectAndRebuild before dispose can still run and recreate
        // listHolder.
        types = new ArrayList<>();
        listHolder = null;
    }

    private void buildAll(Activity act) {
        // Everything is rebuilt, including the chips, so their highlighted state follows the
        // current selected.
        container.removeAllViews();
        container.addView(buildFilterCard(act));
        listHolder = new LinearLayout(act);
        listHolder.setOrientation(LinearLayout.VERTICAL);
        container.addView(listHolder, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        renderRows(act);
    }

    /** 题型筛选卡：全部题型 + 各题型 chip 平铺，点即切换。 */
    private View buildFilterCard(final Activity act) {
        LinearLayout card = card(act);
        // 按可用宽度手动折行：chip 依次排，放不下换行。
        int maxW = act.getResources().getDisplayMetrics().widthPixels - dp(act, 64);
        LinearLayout line = newLine(act, card, true);
        float lineW = 0;
        int n = types.size() + 1; // 第 0 位=全部题型
        for (int i = 0; i < n; i++) {
            // Chip 0 maps to -1 (all types), and chip i maps to types index i - 1.
            final int idx = i == 0 ? -1 : i - 1;
            String name = i == 0
                    ? act.getString(R.string.copy_qtype_all)
                    : safeName(act, types.get(i - 1));
            // A blank name gets no chip, but the other chips keep their indexes into types.
            if (name.isEmpty()) continue;
            TextView chip = chip(act, name, idx == selected);
            int w = measureChip(chip);
            // A chip wider than a whole line is capped at maxW and measured again, so it sits
            // alone on its line.
            if (w > maxW) { // 单个过宽：截断兜底
                chip.setMaxWidth(maxW);
                w = measureChip(chip);
            }
            int gap = lineW > 0 ? dp(act, 6) : 0;
            // Wrap example: with maxW 300, lineW 250, a gap of 18 and a chip of 40, 308 is over
            // 300, so the chip starts a new line with no gap and lineW becomes 40.
            if (lineW > 0 && lineW + gap + w > maxW) { // 放不下换行
                line = newLine(act, card, false);
                lineW = 0;
                gap = 0;
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (lineW > 0) lp.leftMargin = dp(act, 6);
            line.addView(chip, lp);
            lineW += gap + w;
            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The activity is looked up again at click time and not taken from the build
                    // call.
                    selectAndRebuild(host.activity(), idx);
                }
            });
        }
        return card;
    }

    private TextView chip(Activity act, String text, boolean on) {
        TextView tv = new TextView(act);
        tv.setText(text);
        tv.setTextSize(11);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setIncludeFontPadding(false);
        tv.setPadding(dp(act, 10), 0, dp(act, 10), 0); // 垂直居中由 gravity 负责
        // Only the chip whose index equals selected gets the on background and brand colour.
        tv.setBackgroundResource(on ? R.drawable.chip_on_v2 : R.drawable.bg_chip_pill_line);
        tv.setTextColor(act.getResources().getColor(on ? R.color.color_brand_deep : R.color.color_text_strong));
        tv.setMinHeight(dp(act, 24));
        return tv;
    }

    private static int measureChip(TextView tv) {
        // The bare UNSPECIFIED constant is a zero-size unspecified spec, so the chip reports its
        // own wanted width, capped by any max width set.
        tv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return tv.getMeasuredWidth();
    }

    private LinearLayout newLine(Activity act, LinearLayout card, boolean first) {
        LinearLayout line = new LinearLayout(act);
        line.setOrientation(LinearLayout.HORIZONTAL);
        // 行内 chip 垂直居中。
        line.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        if (!first) lp.topMargin = dp(act, 6);
        card.addView(line, lp);
        return line;
    }

    private LinearLayout card(Activity act) {
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card_v2);
        card.setPadding(dp(act, 16), dp(act, 12), dp(act, 16), dp(act, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(act, 16);
        card.setLayoutParams(lp);
        return card;
    }

    private int dp(Activity act, int val) {
        // Rounds to the nearest pixel: density 2.75 times 6 is 16.5, and adding 0.5 before
        // truncating gives 17.
        return (int) (act.getResources().getDisplayMetrics().density * val + 0.5f);
    }

    private void selectAndRebuild(final Activity act, int idx) {
        // Stored at once, so the posted rebuild and its row filter both see the new index.
        selected = idx;
        // 推后一帧重建：当前还在旧 chip 的点击回调里，不在回调中直接清空容器。
        if (act == null || container == null) return;
        container.post(new Runnable() {
            @Override
            public void run() {
                if (container == null) return;
                buildAll(act);
            }
        });
    }

    /**
     * Does nothing until buildAll has created listHolder.
     */
    private void renderRows(Activity act) {
        if (listHolder == null) return;
        List<ListRenderer.Item> items = new ArrayList<>();
        List<SceneConfig> shown = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            // With a filter set, only the row at that index is shown; null entries are skipped in
            // both cases.
            if (selected >= 0 && i != selected) continue;
            SceneConfig s = types.get(i);
            if (s == null) continue;
            ListRenderer.Item item = new ListRenderer.Item(3, safeName(act, s), safeDesc(act, s),
                    s.vip ? act.getString(R.string.copy_list_badge_vip) : "", s.vip, s.iconRes);
            items.add(item);
            shown.add(s);
        }
        final String[] codes = new String[shown.size()];
        // codes runs parallel to items, so a click position maps straight to the scene code shown
        // in that row.
        for (int i = 0; i < shown.size(); i++) codes[i] = shown.get(i).sceneCode;
        ListRenderer.render(act, listHolder, items, new ListRenderer.OnItemClick() {
            @Override
            public void onItem(ListRenderer.Item item, int position) {
                // Positions outside the built rows are ignored.
                if (host != null && position >= 0 && position < codes.length) {
                    host.onOpenType(codes[position], item.title);
                }
            }
        });
    }

    private static String safeName(Context ctx, SceneConfig s) {
        if (s == null) return "";
        return s.title(ctx).trim();
    }

    private static String safeDesc(Context ctx, SceneConfig s) {
        if (s == null) return "";
        return s.subtitle(ctx).trim();
    }

    private void notifyState(int state, String title, String desc,
                             String actionLabel, Runnable action) {
        Activity act = host == null ? null : host.activity();
        // Only a RichStateHost activity receives the description and the action; any other host
        // gets just the state and the title.
        if (act instanceof RichStateHost) {
            ((RichStateHost) act).onStateRich(state, title, desc, actionLabel, action, null, null);
        } else {
            host.onState(state, title);
        }
    }
}
