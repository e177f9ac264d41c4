/*
 * Builds the nurse workbench screen entirely in code: a top bar, a header card showing today's
 * shift and this month's night count and hours from NurseShiftStore, a two-by-two grid of tool
 * tiles, and a disclaimer. onCreate assembles the tree from top to bottom and sets it as the
 * content view last. A click on a tile runs its Runnable, which starts another nurse activity, or
 * shows a toast when no Runnable is given. Colors and the tile text ids are looked up by resource
 * name at runtime.
 */
package cn.pribetra.app.system.activity.nurse;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.system.activity.base.ThemedActivity;

import java.util.Calendar;

/**
 * 护士工作台入口 Activity.
 */
public class NurseWorkbenchActivity extends ThemedActivity {

  public static void start(Context context) {
    // Only an Intent naming this class is sent, with no extras.
    context.startActivity(new Intent(context, NurseWorkbenchActivity.class));
  }

  /**
   * A full-width row of fixed height with no children serves as a vertical spacer between blocks.
   */
  private LinearLayout createRow(int heightPx) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, heightPx));
    return row;
  }

  private LinearLayout createColumn(int widthPx) {
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    // The height of 0 set here is replaced by the params passed to addView when the column is
    // placed in a grid row.
    col.setLayoutParams(new LinearLayout.LayoutParams(widthPx, 0));
    return col;
  }

  /**
   * Resolves a color by its resource name in this app's package. The name must exist as a color
   * resource, because otherwise getIdentifier returns 0 and the color lookup throws.
   */
  private int themeColor(String name) {
    return getResources().getColor(
        getResources().getIdentifier(name, "color", getPackageName()));
  }

  private int dp(int dp) {
    // Converts dp to pixels and rounds half up: at density 1.5, 3 dp gives 4.5 + 0.5, which is 5
    // px.
    return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
  }

  private void onBackClicked(View view) {
    finish();
  }

  private void openShiftCalendar() {
    NurseShiftActivity.launch(this);
  }

  private void openCalcTool() {
    NurseCalcActivity.launch(this);
  }

  private void openScaleTool() {
    cn.pribetra.app.system.activity.nurse.NurseScaleActivity.start(this);
  }

  private void openSbarTool() {
    cn.pribetra.app.system.activity.nurse.NurseSbarActivity.launch(this);
  }

  private void onToolClicked(Runnable openInner, String label, View view) {
    // A tile built with a Runnable opens its tool. Without one, a toast shows the tile label
    // followed by a shared message string.
    if (openInner != null) {
      openInner.run();
    } else {
      Toast.makeText(this, label + getString(R.string.copy_java_nurse_workbench_activity_010), Toast.LENGTH_SHORT).show();
    }
  }

  private int idOf(String name) {
    // Returns 0 when no id resource of that name exists.
    return getResources().getIdentifier(name, "id", getPackageName());
  }

  private LinearLayout buildHeader() {
    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.VERTICAL);
    header.setPadding(dp(16), dp(14), dp(16), dp(16));
    header.setBackgroundResource(R.drawable.bg_nurse_hero);

    RoundRectShape rr = new RoundRectShape(
        new float[]{22, 22, 22, 22, 22, 22, 22, 22}, null, null);
    ShapeDrawable clipShape = new ShapeDrawable(rr);
    clipShape.getPaint().setColor(0);
    header.setElevation(dp(8));

    header.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    TextView tag = new TextView(this);
    tag.setId(R.id.nursewor_tag);
    tag.setText(getString(R.string.copy_java_nurse_workbench_activity_004));
    tag.setTextColor(themeColor("nurse_brand_deep"));
    tag.setTextSize(11);
    tag.setBackground(getDrawable(R.drawable.bg_nurse_glass_tag));
    tag.setPadding(dp(10), dp(4), dp(10), dp(4));
    header.addView(tag);

    // 显示今日排班
    android.content.Context ctx = this;
    // Read once while the header is built, so the card shows the shift that was stored when the
    // activity was created.
    String todayShift = NurseShiftStore.getTodayShift(ctx);
    TextView big = new TextView(this);
    big.setId(R.id.nursewor_big);
    // Three cases are handled: nothing recorded, an off day, or a stored key shown by its full
    // label, which is the raw key itself if SHIFTS lacks it.
    if (todayShift == null) {
      big.setText(getString(R.string.copy_java_nurse_workbench_activity_005));
      big.setTextColor(themeColor("nurse_text_aux"));
    } else if ("off".equals(todayShift)) {
      big.setText(getString(R.string.copy_java_nurse_workbench_activity_006));
      big.setTextColor(themeColor("nurse_text_sub"));
    } else {
      String lb = NurseShiftStore.getShiftLabel(todayShift);
      big.setText(lb);
      big.setTextColor(themeColor("nurse_brand_deep"));
    }
    big.setTextSize(22);
    big.setTypeface(null, android.graphics.Typeface.BOLD);
    big.setPadding(0, dp(6), 0, 0);
    header.addView(big);

    // 副行：左侧本月统计 + 右侧护理提示气泡
    LinearLayout subRow = new LinearLayout(this);
    subRow.setOrientation(LinearLayout.HORIZONTAL);
    // The statistics text and the reminder pill sit vertically centered in one row.
    subRow.setGravity(Gravity.CENTER_VERTICAL);
    subRow.setPadding(0, dp(8), 0, 0);

    Calendar cal = Calendar.getInstance();
    // Calendar.MONTH is zero-based, which is what countMonth and formatDateKey expect.
    NurseShiftStore.MonthStats ms = NurseShiftStore.countMonth(
        ctx, cal.get(Calendar.YEAR),
        cal.get(Calendar.MONTH));
    // Local text used when no override is configured. Hours are truncated to a whole number, so
    // 20.0 shows as 20h.
    String monthFallback = getString(R.string.copy_java_nurse_workbench_activity_007)
        + ms.nightCount + getString(R.string.copy_java_nurse_workbench_activity_008) + (int) ms.totalHours + "h";
    // An override text for the view.nursewor_stat key is looked up, and its n and h tokens receive
    // the night count and the whole hours.
    String monthText = RenderConfigProvider.fillCopyTokens(
        RenderConfigProvider.copyOverride(this,
            "NurseWorkbenchActivity", "view.nursewor_stat"),
        "n", String.valueOf(ms.nightCount), "h", String.valueOf((int) ms.totalHours));
    TextView subLeft = new TextView(this);
    subLeft.setId(R.id.nursewor_stat);
    // A null result from the override path means the fallback built above is shown.
    subLeft.setText(monthText != null ? monthText : monthFallback);
    subLeft.setTextColor(themeColor("nurse_text_sub"));
    subLeft.setTextSize(11);
    subRow.addView(subLeft);

    TextView subRight = new TextView(this);
    subRight.setId(R.id.nursewor_remind);
    subRight.setText(getString(R.string.copy_java_nurse_workbench_activity_009));
    subRight.setTextColor(themeColor("nurse_brand_deep"));
    subRight.setTextSize(11);
    subRight.setBackground(getDrawable(R.drawable.bg_nurse_glass_tag));
    subRight.setPadding(dp(8), dp(3), dp(8), dp(3));
    LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    // The left margin separates the reminder pill from the statistics text.
    pillLp.leftMargin = dp(8);
    subRight.setLayoutParams(pillLp);
    subRow.addView(subRight);

    header.addView(subRow);
    // onCreate places the returned card on the page between two spacer rows.
    return header;
  }

  private LinearLayout buildToolTile(int idx, String title, String desc,
                                     int bgRes, final Runnable openInner) {
    LinearLayout tile = new LinearLayout(this);
    tile.setOrientation(LinearLayout.VERTICAL);
    tile.setPadding(dp(14), dp(14), dp(14), dp(14));
    tile.setBackgroundResource(bgRes);

    // Width 0 with weight 1 lets the tiles in a row split the width equally.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
    tile.setLayoutParams(lp);

    TextView icon = new TextView(this);
    // The icon is an empty 44 dp square whose look comes from the bg_nurse_tile drawable.
    icon.setBackgroundResource(R.drawable.bg_nurse_tile);
    icon.setGravity(Gravity.CENTER);
    icon.setText(" ");
    icon.setTextColor(themeColor("nurse_brand"));
    icon.setTextSize(16);
    LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(44), dp(44));
    icon.setLayoutParams(iconLp);
    tile.addView(icon);

    TextView nameTv = new TextView(this);
    // Ids are built from idx: idx 3 gives nursewor_c3n for the name and nursewor_c3d for the
    // description below. These names must exist as id resources.
    nameTv.setId(idOf("nursewor_c" + idx + "n"));
    nameTv.setText(title);
    nameTv.setTextColor(themeColor("nurse_text_main"));
    nameTv.setTextSize(14);
    nameTv.setTypeface(null, android.graphics.Typeface.BOLD);
    LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    nLp.topMargin = dp(8);
    nameTv.setLayoutParams(nLp);
    tile.addView(nameTv);

    TextView descTv = new TextView(this);
    descTv.setId(idOf("nursewor_c" + idx + "d"));
    descTv.setText(desc);
    descTv.setTextColor(themeColor("nurse_text_aux"));
    descTv.setTextSize(11);
    LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    dLp.topMargin = dp(2);
    descTv.setLayoutParams(dLp);
    tile.addView(descTv);

    final Runnable rRun = openInner;
    final String rTitle = title;
    // A click anywhere on the tile goes through onToolClicked with this tile's Runnable and title.
    tile.setOnClickListener(v -> onToolClicked(rRun, rTitle, v));
    return tile;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(16), dp(30), dp(16), dp(20));
    root.setBackgroundResource(R.drawable.bg_nurse_page);

    // Top bar
    LinearLayout topBar = new LinearLayout(this);
    topBar.setOrientation(LinearLayout.HORIZONTAL);
    topBar.setGravity(Gravity.CENTER_VERTICAL);

    TextView back = new TextView(this);
    back.setText(getString(R.string.copy_java_pomodoro_activity_001));
    back.setId(R.id.nursewor_back);
    back.setTextColor(themeColor("nurse_text_sub"));
    back.setTextSize(15);
    back.setPadding(0, dp(4), dp(10), dp(4));
    // Back only closes this activity.
    back.setOnClickListener(this::onBackClicked);
    topBar.addView(back);

    TextView title = new TextView(this);
    title.setId(R.id.nursewor_title);
    title.setText(getString(R.string.copy_java_nurse_workbench_activity_001));
    title.setTextSize(22);
    title.setTextColor(themeColor("nurse_text_main"));
    title.setTypeface(null, android.graphics.Typeface.BOLD);
    topBar.addView(title);
    root.addView(topBar);

    TextView subtitle = new TextView(this);
    subtitle.setId(R.id.nursewor_sub);
    subtitle.setText(getString(R.string.copy_java_nurse_workbench_activity_002));
    subtitle.setTextColor(themeColor("nurse_text_aux"));
    subtitle.setTextSize(11);
    root.addView(subtitle);

    // Spacer
    root.addView(createRow(dp(12)));

    // Header card (today shift)
    LinearLayout headerCard = buildHeader();
    root.addView(headerCard);

    // Spacer
    root.addView(createRow(dp(14)));

    // Tools grid: 2x2
    LinearLayout grid = new LinearLayout(this);
    // The grid is a vertical LinearLayout holding two horizontal rows with a spacer row between
    // them.
    grid.setId(R.id.nursewor_grid);
    grid.setOrientation(LinearLayout.VERTICAL);
    grid.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    // Row 1
    LinearLayout gRow1 = new LinearLayout(this);
    gRow1.setOrientation(LinearLayout.HORIZONTAL);
    gRow1.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    LinearLayout t1 = buildToolTile(1, "排班日历", "录班 · 夜班统计 · 提醒", R.drawable.bg_nurse_tool_entry, this::openShiftCalendar);
    // These params replace the ones set in buildToolTile. The 12 dp spacer column between the two
    // tiles leaves each tile half of the remaining width.
    gRow1.addView(t1, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

    LinearLayout gSpace1 = createColumn(dp(12));
    gRow1.addView(gSpace1, new LinearLayout.LayoutParams(dp(12), 0));

    LinearLayout t2 = buildToolTile(2, "临床计算器", "滴速 · 剂量 · 4-2-1 · BMI", R.drawable.bg_nurse_tool_entry, this::openCalcTool);
    gRow1.addView(t2, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
    grid.addView(gRow1);

    // Vertical 12 dp gap between the two grid rows.
    LinearLayout gRowSpacer = createRow(dp(12));
    grid.addView(gRowSpacer);

    // Row 2
    LinearLayout gRow2 = new LinearLayout(this);
    gRow2.setOrientation(LinearLayout.HORIZONTAL);
    gRow2.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    LinearLayout t3 = buildToolTile(3, "评估量表", "GCS · 疼痛 · Barthel", R.drawable.bg_nurse_tool_entry, this::openScaleTool);
    gRow2.addView(t3, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

    LinearLayout gSpace2 = createColumn(dp(12));
    gRow2.addView(gSpace2, new LinearLayout.LayoutParams(dp(12), 0));

    LinearLayout t4 = buildToolTile(4, "SBAR 交班", "结构化 · 一键复制", R.drawable.bg_nurse_tool_entry, this::openSbarTool);
    gRow2.addView(t4, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

    grid.addView(gRow2);
    root.addView(grid);

    // Disclaimer
    TextView discl = new TextView(this);
    discl.setId(R.id.nursewor_disc);
    discl.setText(getString(R.string.copy_java_nurse_workbench_activity_003));
    discl.setTextColor(themeColor("nurse_text_muted"));
    discl.setTextSize(11);
    discl.setPadding(0, dp(16), 0, 0);
    root.addView(discl);

    // The view tree is attached only after every child has been added.
    setContentView(root);
  }
}
