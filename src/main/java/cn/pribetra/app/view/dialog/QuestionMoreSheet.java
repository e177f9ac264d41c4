/*
 * Builds a centered settings card over a transparent full-screen dialog from groups of rows that a
 * builder collects; each row is a navigation row, a switch row or a font-size segment row. build
 * creates the dialog and calls setUpContent, which inflates the layout, stores the SettingsHost
 * and turns each group into views, adding every row to the shared rows list. refreshRows walks
 * that list on each show, after a segment tap and once segments are built, re-reading switch
 * states through State and the selected index through SettingsHost. After showing, a posted task
 * caps the card at 80% of screen height by shrinking the scroll view.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.MotionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 题目卡片内的"更多"设置面板。
 *
 * <p>全屏透明遮罩 + 居中卡片，点击遮罩或关闭按钮即关闭。内容由 Builder 按分组构造，
 * 每组可包含导航行、开关行和字号段行。
 */
public class QuestionMoreSheet extends Dialog {

    /** 字号四档所需的最小契约。 */
    public interface SettingsHost {
        /**
         * Compared with segment child positions 0 to 3 on every refresh; a value outside the built
         * range leaves no segment highlighted.
         */
        int fontIndex();
        /**
         * Receives the tapped segment's position; the sheet then reads fontIndex back, so the
         * highlight shows what the host stored.
         */
        void onFontIndex(int idx);
        /** 字号段文案，与 {@link #fontIndex()} 配对渲染。 */
        String[] fontLabels();
    }

    /** Switch 行状态回调：每次渲染行时询问当前真值。 */
    public interface State {
        /**
         * Read when a switch row is created and again on every refreshRows, so the switch follows
         * whatever this returns at those moments.
         */
        boolean get();
    }

    /** Switch 行切换回调；on=true 表示"切换到 on 标签所表达的状态"。 */
    public interface OnToggle {
        /**
         * Fires on every checked change of the switch, including a change made by refreshRows when
         * State disagrees with the switch, but not for the initial value set while the row is
         * built.
         */
        void on(boolean on);
    }

    /**
     * Every row of every group in build order, filled by createGroupView; refreshRows iterates
     * only this list, so rows reach it only through setUpContent.
     */
    private final List<QuestionRow> rows = new ArrayList<>();
    /**
     * Assigned in setUpContent before any group view is built, because buildFontSegments returns
     * without adding segments while this is null, and nothing builds them later.
     */
    private SettingsHost host;
    /**
     * Kept so limitCardHeight can shrink it; null when the layout lacks qm_scroll, in which case
     * the height cap is skipped.
     */
    private ScrollView scrollView;

    private QuestionMoreSheet(Context context) {
        super(context, R.style.QuestionSheetDialog);
    }

    /** 创建 Builder。 */
    public static QuestionMoreBuilder builder(Context context) {
        return new QuestionMoreBuilder(context);
    }

    // ---------------------------------------------------------------------------------------
    // 装配
    // ---------------------------------------------------------------------------------------

    @Override
    public void show() {
        // 每次展开刷新一遍行状态：避免上一次操作后 Switch/字号段停在旧值。
        refreshRows();
        super.show();
        // 高度上限（80% 屏高）：layout 完成后才能拿到自然高度。
        postCardHeightLimit();
    }

    /**
     * 装配 contentView、行视图和 window 属性。
     * Builder.build 里调。
     */
    private void setUpContent(List<QuestionGroup> groups, SettingsHost host) {
        // The content view must be set first: every findViewById here, and the title lookup in
        // build, depends on it.
        setContentView(R.layout.dialog_question_more_sheet);
        this.host = host;
        scrollView = findViewById(R.id.qm_scroll);

        // Root and close both only dismiss; no callback is told about the close.
        View root = findViewById(R.id.qm_root);
        if (root != null) root.setOnClickListener(this::onRootClick);
        View close = findViewById(R.id.qm_close);
        if (close != null) close.setOnClickListener(this::onCloseClick);

        // 遍历 Builder 收集的 group，逐个生成行容器
        LinearLayout groupsHost = findViewById(R.id.qm_groups);
        if (groupsHost != null) {
            // Groups are rendered in the order addGroup was called; host is already set at this
            // point, so font rows can build their segments.
            for (QuestionGroup group : groups) {
                groupsHost.addView(createGroupView(group));
            }
        }

        setupWindow();
    }

    /**
     * 窗口：透明背景、全屏，内容居中。
     */
    private void setupWindow() {
        Window w = getWindow();
        if (w == null) return;
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A full-screen transparent window lets the root act as the tap-to-dismiss area around the
        // centered card.
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.gravity = Gravity.CENTER;
        w.setAttributes(lp);
        // 动效关闭时不播窗口进场/退场动画。
        if (!MotionManager.isEnabled()) {
            w.setWindowAnimations(0);
        }
    }

    /**
     * 后置限制卡片最大高度（≤ 80% 屏高），内容超出时由 ScrollView 滚动。
     * 需在 layout 完成后测量。
     */
    private void postCardHeightLimit() {
        View card = findViewById(R.id.qm_card);
        if (card == null) return;
        card.post(() -> limitCardHeight(card));
    }

    /**
     * Only the scroll view is shrunk, by the card's overflow, so the fixed parts of the card keep
     * their size. Example: a 2000 px screen gives maxPx 1600; a card measured at 1900 has surplus
     * 300, so a 1500 px scroll view is set to 1200. Cards at or under the cap are untouched, and
     * the result is clamped at 0 when the surplus exceeds the scroll view's height.
     */
    private void limitCardHeight(View card) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int maxPx = (int) (dm.heightPixels * 0.80f);
        if (scrollView != null && card.getMeasuredHeight() > maxPx) {
            int surplus = card.getMeasuredHeight() - maxPx;
            ViewGroup.LayoutParams sp = scrollView.getLayoutParams();
            sp.height = Math.max(0, scrollView.getMeasuredHeight() - surplus);
            scrollView.setLayoutParams(sp);
        }
    }

    // ---------------------------------------------------------------------------------------
    // 行渲染
    // ---------------------------------------------------------------------------------------

    /**
     * 一行可视化：标题 + 右侧可选 value 文字 + 可选开关 / 字号段。
     * 由 Builder 收集，build 时渲染。
     */
    private static final class QuestionRow {
        /**
         * Selects rendering in createRowView and refreshRows: 0 navigation, 1 switch, 2 font
         * segments; any other value is treated as navigation.
         */
        final int type;
        /**
         * Only used to pick the row view's id in rowIdForKey.
         */
        final String key;
        final String title;
        final String value;
        final Runnable action;
        final State state;
        final OnToggle toggle;
        final String onLabel;
        final String offLabel;
        /**
         * The inflated row view, set in createRowView; refreshRows skips rows whose view is still
         * null.
         */
        View view;

        QuestionRow(String key, String title, String value, int type,
                    Runnable action, State state, OnToggle toggle,
                    String onLabel, String offLabel) {
            this.key = key;
            this.title = title;
            this.value = value;
            this.type = type;
            this.action = action;
            this.state = state;
            this.toggle = toggle;
            this.onLabel = onLabel;
            this.offLabel = offLabel;
        }
    }

    /**
     * A titled list of rows in insertion order; the group builder appends to it and
     * createGroupView renders it.
     */
    private static final class QuestionGroup {
        final String title;
        final List<QuestionRow> rows = new ArrayList<>();
        QuestionGroup(String title) { this.title = title; }
    }

    /**
     * Builds a vertical block of the inflated group title followed by a card container holding the
     * rows, with a hairline divider only between neighbours. Example: three rows give row,
     * divider, row, divider, row; an empty group gives the title and an empty card. Each row is
     * added to the rows list before its view is created, so the refresh at the end of
     * buildFontSegments already sees the current row.
     */
    private View createGroupView(QuestionGroup g) {
        Context ctx = getContext();
        LinearLayout group = new LinearLayout(ctx);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 分组 title：item_question_more_group 样式
        View titleView = LayoutInflater.from(ctx).inflate(
                R.layout.item_question_more_group, null);
        ((TextView) titleView).setText(g.title);
        group.addView(titleView);

        // rows container：卡片背景 + 左右外边距 gap_page
        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundResource(R.drawable.bg_card_raise_v2);
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int m = ctx.getResources().getDimensionPixelSize(R.dimen.gap_page);
        cLp.setMarginStart(m);
        cLp.setMarginEnd(m);
        container.setLayoutParams(cLp);

        for (int i = 0; i < g.rows.size(); i++) {
            QuestionRow row = g.rows.get(i);
            rows.add(row);
            container.addView(createRowView(row));
            if (i < g.rows.size() - 1) container.addView(createDivider(ctx));
        }
        group.addView(container);
        return group;
    }

    private View createDivider(Context ctx) {
        View v = new View(ctx);
        v.setBackgroundColor(ctx.getResources().getColor(R.color.color_hairline));
        v.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ctx.getResources().getDimensionPixelSize(R.dimen.dp_1)));
        return v;
    }

    /**
     * Inflates the shared row layout, assigns an id from the key, and makes visible only the parts
     * the row type uses; missing child views are tolerated by the null checks.
     */
    private View createRowView(QuestionRow row) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.item_question_more_row, null);
        v.setId(rowIdForKey(row.key));
        TextView titleView = v.findViewById(R.id.qm_row_title);
        titleView.setText(row.title);
        TextView valueView = v.findViewById(R.id.qm_row_value);
        Switch sw = v.findViewById(R.id.qm_row_switch);
        LinearLayout seg = v.findViewById(R.id.qm_row_seg);
        View arrow = v.findViewById(R.id.qm_row_arrow);
        // Stored before the type switch so refreshes, including the one buildFontSegments
        // triggers, can find this row's child views.
        row.view = v;
        switch (row.type) {
            case 1:  // 开关
                // Switch and segment rows are not clickable as a whole; input goes to the switch
                // or to the individual segment items.
                v.setClickable(false);
                if (sw != null) {
                    sw.setVisibility(View.VISIBLE);
                    // The checked state is set before the listener is attached, so building the
                    // row does not call toggle.
                    sw.setChecked(row.state != null && row.state.get());
                    sw.setOnCheckedChangeListener((btn, isChecked) -> onToggleChanged(row, valueView, btn, isChecked));
                    // A switch row shows its on/off label and ignores row.value.
                    applyRowText(valueView, row, sw.isChecked());
                }
                break;
            case 2:  // 字号段
                v.setClickable(false);
                if (seg != null) {
                    seg.setVisibility(View.VISIBLE);
                    // Segment rows show nothing when no host was set, since buildFontSegments then
                    // returns at once.
                    buildFontSegments(seg);
                }
                break;
            case 0:  // 导航行
            default:
                // Value text is shown only when it is non-null and non-empty.
                if (valueView != null && row.value != null && !row.value.isEmpty()) {
                    valueView.setText(row.value);
                    valueView.setVisibility(View.VISIBLE);
                }
                if (arrow != null) {
                    arrow.setVisibility(View.VISIBLE);
                }
                // Only navigation rows get a row-level click handler.
                v.setOnClickListener(view -> onRowClick(row, view));
                break;
        }
        return v;
    }

    /** Switch 切换时通知回调 + 同步文案。 */
    private void onToggleChanged(QuestionRow row, TextView valueView,
                                 CompoundButton btn, boolean isChecked) {
        // The callback runs before the label changes, so it sees the new checked value.
        if (row.toggle != null) row.toggle.on(isChecked);
        applyRowText(valueView, row, isChecked);
    }

    /** 导航行点击：关闭面板 → 投递 action。 */
    private void onRowClick(QuestionRow row, View view) {
        // Dismiss first, then run the action, so the action runs with the sheet already closed; if
        // the sheet is not showing the action still runs.
        if (isShowing()) dismiss();
        if (row.action != null) row.action.run();
    }

    /** 同步行右侧文字：开关行按状态切换 on/off label；缺少 label 时不动。 */
    private void applyRowText(TextView valueView, QuestionRow row, boolean checked) {
        if (valueView == null || row.onLabel == null || row.offLabel == null) return;
        valueView.setText(checked ? row.onLabel : row.offLabel);
        valueView.setVisibility(View.VISIBLE);
    }

    // ---------------------------------------------------------------------------------------
    // 字号段
    // ---------------------------------------------------------------------------------------

    /** 根据行 key 给对应行容器视图定 id。 */
    private static int rowIdForKey(String key) {
        // Fixed keys map to fixed view ids so callers can locate a row by id; null and unknown
        // keys share qm_row, and two rows with the same key get the same id.
        if (key == null) return R.id.qm_row;
        switch (key) {
            case "teacher":  return R.id.qm_row_teacher;
            case "collect":  return R.id.qm_row_collect;
            case "remove":   return R.id.qm_row_remove;
            case "font":     return R.id.qm_row_font;
            case "speak":    return R.id.qm_row_speak;
            case "recite":   return R.id.qm_row_recite;
            case "annotate": return R.id.qm_row_annotate;
            case "practice": return R.id.qm_row_practice;
            case "voice":    return R.id.qm_row_voice;
            case "mark":     return R.id.qm_row_mark;
            case "card":     return R.id.qm_row_card;
            case "fix":      return R.id.qm_row_fix;
            case "share":    return R.id.qm_row_share;
            case "night":    return R.id.qm_row_night;
            // 听力菜单的行：
            case "ls_pack":        return R.id.ls_row_pack;
            case "ls_autoplay":    return R.id.ls_row_autoplay;
            case "ls_chatty":      return R.id.ls_row_chatty;
            case "ls_role_stem":   return R.id.ls_row_role_stem;
            case "ls_role_option": return R.id.ls_row_role_option;
            case "ls_role_answer": return R.id.ls_row_role_answer;
            case "ls_speed":       return R.id.ls_row_speed;
            case "ls_engine":      return R.id.ls_row_engine;
            case "ls_answer":      return R.id.ls_row_answer;
            case "ls_think":       return R.id.ls_row_think;
            case "ls_sfx":         return R.id.ls_row_sfx;
            case "calculator":     return R.id.qm_row_calculator;
            case "3d":             return R.id.qm_row_3d;
            case "eye":            return R.id.qm_row_eye;
            default:         return R.id.qm_row;  // 占位
        }
    }

    /**
     * Creates up to four segment TextViews with ids qm_row_seg_0 to qm_row_seg_3, each reporting
     * its position on tap. The label count limits them: two labels give two items, more than four
     * give four, and null labels give four unlabeled items. Ends with refreshRows so the current
     * fontIndex is highlighted at once.
     */
    private void buildFontSegments(LinearLayout seg) {
        if (host == null) return;
        if (seg.getChildCount() > 0) return;   // 已构建过，避免重复 add
        String[] labels = host.fontLabels();
        int[] ids = new int[]{R.id.qm_row_seg_0, R.id.qm_row_seg_1,
                R.id.qm_row_seg_2, R.id.qm_row_seg_3};
        for (int i = 0; i < ids.length; i++) {
            // Stops at the label count so labels[i] stays in range.
            if (labels != null && i >= labels.length) break;
            TextView item = new TextView(getContext());
            item.setId(ids[i]);
            item.setGravity(Gravity.CENTER);
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getContext().getResources().getDimension(R.dimen.ts_label));
            item.setTextColor(getContext().getResources().getColor(R.color.color_text_muted));
            if (labels != null) item.setText(labels[i]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    getContext().getResources().getDimensionPixelSize(R.dimen.dp_38),
                    getContext().getResources().getDimensionPixelSize(R.dimen.dp_30));
            item.setLayoutParams(lp);
            int idx = i;
            item.setOnClickListener(view -> onFontSegmentClick(idx, view));
            seg.addView(item);
        }
        // 构建完即同步当前选中
        refreshRows();
    }

    private void onFontSegmentClick(int idx, View view) {
        // host is non-null here because segments exist only when it was set before building.
        host.onFontIndex(idx);
        refreshRows();
    }

    // ---------------------------------------------------------------------------------------
    // 重新渲染
    // ---------------------------------------------------------------------------------------

    private void refreshRows() {
        // Resyncs every rendered row from its sources; navigation rows keep the value text they
        // were built with.
        for (QuestionRow row : rows) {
            if (row.view == null) continue;
            switch (row.type) {
                case 1:  // 开关：同步 checked + 右侧 on/off 文字
                    Switch sw = row.view.findViewById(R.id.qm_row_switch);
                    if (sw != null) {
                        boolean on = row.state != null && row.state.get();
                        // setChecked runs only when the values differ; when it does, the attached
                        // listener fires and calls toggle.on with the State value.
                        if (sw.isChecked() != on) sw.setChecked(on);
                        TextView tv = row.view.findViewById(R.id.qm_row_value);
                        applyRowText(tv, row, on);
                    }
                    break;
                case 2:  // 字号段：根据 host.fontIndex() 切换高亮
                    if (host == null) break;
                    int idx = host.fontIndex();
                    LinearLayout seg = row.view.findViewById(R.id.qm_row_seg);
                    if (seg == null) break;
                    // 容器子项按 add 顺序对应 idx
                    for (int i = 0; i < seg.getChildCount(); i++) {
                        TextView item = (TextView) seg.getChildAt(i);
                        boolean sel = (i == idx);
                        item.setBackgroundResource(sel
                                ? R.drawable.seg_item_sel_v2
                                : android.R.color.transparent);
                        item.setTextColor(getContext().getResources().getColor(
                                sel ? R.color.color_brand : R.color.color_text_muted));
                    }
                    break;
                case 0:  // 导航行：value 由调用方维护，无需主动同步
                default:
                    break;
            }
        }
    }

    private void onRootClick(View view) { dismiss(); }

    private void onCloseClick(View view) { dismiss(); }

    // ---------------------------------------------------------------------------------------
    // Builder
    // ---------------------------------------------------------------------------------------

    public static final class QuestionMoreBuilder {
        private final Context context;
        /**
         * Groups in call order; build renders them in this order.
         */
        private final List<QuestionGroup> groups = new ArrayList<>();
        /**
         * Passed to the sheet in build; without it font segment rows stay empty.
         */
        private SettingsHost host;
        private String title;

        QuestionMoreBuilder(Context context) {
            this.context = context;
        }

        public QuestionMoreBuilder setSettingsHost(SettingsHost host) {
            this.host = host;
            return this;
        }

        public QuestionMoreBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * 起一个分组。返回的子 Builder 后续 addXxxRow 都进这一组，
         * 调 {@link QuestionGroupBuilder#end()} 收回外层 Builder。
         */
        public QuestionGroupBuilder addGroup(String groupTitle) {
            // The group is registered immediately, so a group with no rows still renders its title
            // and an empty card.
            QuestionGroup g = new QuestionGroup(groupTitle);
            groups.add(g);
            return new QuestionGroupBuilder(g);
        }

        public QuestionMoreSheet build() {
            QuestionMoreSheet sheet = new QuestionMoreSheet(context);
            // Rendering happens here rather than in onCreate, so the row views exist before show.
            sheet.setUpContent(groups, host);
            // The title is applied after setUpContent because qm_title exists only once the
            // content view is set; a null or empty title leaves the layout's own text.
            if (title != null && !title.isEmpty()) {
                TextView tv = sheet.findViewById(R.id.qm_title);
                if (tv != null) tv.setText(title);
            }
            return sheet;
        }

        /** 分组子 Builder：addXxxRow 系列向组内追加一行后返回自身。 */
        public final class QuestionGroupBuilder {
            private final QuestionGroup group;
            QuestionGroupBuilder(QuestionGroup group) { this.group = group; }

            /**
             * Works because the group builder is an inner class bound to the builder that created
             * it.
             */
            public QuestionMoreBuilder end() { return QuestionMoreBuilder.this; }

            /** 字号段行：按 SettingsHost 渲染字号档位，不绑 action / 开关。 */
            public QuestionGroupBuilder addPlainRow(String key, String title) {
                // Adds a type 2 row with no action, state or labels; everything it shows comes
                // from SettingsHost.
                group.rows.add(new QuestionRow(key, title, null, 2, null, null, null, null, null));
                return this;
            }

            /** 行点击：action 之前先 dismiss 面板。 */
            public QuestionGroupBuilder addActionRow(String key, String title, Runnable action) {
                // Delegates to addNavRow with no value, so the row shows only its title and arrow.
                return addNavRow(key, title, null, action);
            }

            /** 带右侧 value 文本的导航行。 */
            public QuestionGroupBuilder addNavRow(String key, String title,
                                                  String value, Runnable action) {
                // Type 0 row; the value is fixed at build time and is not refreshed later.
                group.rows.add(new QuestionRow(key, title, value, 0, action, null, null, null, null));
                return this;
            }

            /**
             * 开关行：切换 Switch 时回调 toggle；右侧文字由开关状态决定。
             *
             * @param key         行 key，决定行视图 id
             * @param title       主标题
             * @param onLabel     开=true 时右侧文字
             * @param offLabel    关=false 时右侧文字
             * @param state       状态读取器，每次渲染时被询问
             * @param toggle      Switch 切换回调
             */
            public QuestionGroupBuilder addSwitchRow(String key, String title,
                                                     String onLabel, String offLabel,
                                                     State state, OnToggle toggle) {
                // Type 1 row; the value text appears only when both labels are non-null.
                group.rows.add(new QuestionRow(key, title, null, 1, null,
                        state, toggle, onLabel, offLabel));
                return this;
            }
        }
    }

}
