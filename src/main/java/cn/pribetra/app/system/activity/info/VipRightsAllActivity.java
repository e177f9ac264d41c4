/*
 * Builds a table of per-scene usage rights for the signed-in user, with one row per key in
 * RIGHT_KEYS and columns for the free limit, the VIP limit and an expiry value. onCreate wires the
 * views and calls loadRights, which resets the column lists and either binds an empty quota list
 * at once or asks the quota service for the user's scene quotas. bindQuotas turns whatever list it
 * gets into RightRow entries and the counters, and refreshTable redraws the LinearLayout from
 * rows, columnTitles and the only-diff switch. When the request is sent, rows stays empty until a
 * callback binds it, so the refreshTable in onCreate shows the empty view unless a callback has
 * already run; each callback then rebinds and redraws.
 */
package cn.pribetra.app.system.activity.info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.SceneQuotaBean;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VipRightsAllActivity extends ThemedAppCompatActivity {

    /**
     * Fixed row order of the table: bindQuotas emits one row per key here, whatever order the
     * server uses, and scene codes not listed are never shown.
     */
    private static final String[] RIGHT_KEYS = new String[]{
            "paper_view",
            "paper_download",
            "paper_export",
            "video_view",
            "video_download",
            "video_export",
            "koujue_view",
            "koujue_download",
            "koujue_export",
            "other_view",
            "other_download",
            "other_export"
    };

    private LinearLayout tableLayout;
    private TextView countView;
    private TextView emptyView;
    private Switch onlyDiffSwitch;
    /**
     * True only after a successful response was bound; an empty or failed load leaves it false.
     */
    private boolean fromServer = false;
    /**
     * enabledCount and disabledCount are counted only for server data, and a key absent from the
     * response counts as disabled, so for server data they always add up to RIGHT_KEYS.length.
     */
    private int enabledCount = 0;
    private int disabledCount = 0;
    /**
     * Its size sets how many value cells the header and every row get, and refreshTable needs at
     * least two.
     */
    private final List<String> columnTitles = new ArrayList<>();
    /**
     * Kept parallel to columnTitles; an empty hint adds no second line under that header cell.
     */
    private final List<String> columnHints = new ArrayList<>();
    private final List<RightRow> rows = new ArrayList<>();
    /**
     * Set by bindQuotas; while false, refreshTable shows only the empty view.
     */
    private boolean hasConfig = false;
    /**
     * Rows drawn by the last refreshTable that got past its empty check; the empty branch leaves
     * it unchanged.
     */
    private int shownCount = 0;

    /**
     * Does nothing for a null context; a non-Activity context has no task to join, so
     * FLAG_ACTIVITY_NEW_TASK is added, and any failure to start is logged and swallowed.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, VipRightsAllActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_rights_all);

        ImageView back = findViewById(R.id.img_ra_back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        tableLayout = findViewById(R.id.ll_ra_table);
        countView = findViewById(R.id.tv_ra_count);
        emptyView = findViewById(R.id.tv_ra_empty);
        onlyDiffSwitch = findViewById(R.id.sw_ra_onlydiff);
        if (onlyDiffSwitch != null) {
            // Toggling the switch only re-filters the rows already bound; it does not reload data.
            onlyDiffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.e("yhzj", "VIP_RIGHTS_ALL_FILTER only_diff=" + isChecked);
                    refreshTable();
                    Log.e("yhzj", "VIP_RIGHTS_ALL_FILTER_SHOWN " + shownCount + "/" + rows.size());
                }
            });
        }

        // loadRights must run first so the column titles exist before the table is drawn.
        loadRights();
        refreshTable();
        Log.e("yhzj", "VIP_RIGHTS_ALL_OPEN rows=" + rows.size() + " cols=" + columnTitles.size()
                + " configured=" + hasConfig + " serverBits=" + fromServer);
    }

    /**
     * Clearing all three lists first keeps a repeated call from duplicating columns or rows.
     */
    private void loadRights() {
        columnTitles.clear();
        columnHints.clear();
        rows.clear();
        columnTitles.add(getString(R.string.copy_perm930b_col_free));
        columnTitles.add(getString(R.string.copy_perm930b_col_vip));
        columnTitles.add(getString(R.string.copy_perm930b_col_expire));
        columnHints.add("");
        columnHints.add("");
        columnHints.add("");
        String userId = "";
        try {
            // A failed preference read is treated the same as having no user id.
            userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
        // Without a user id, every row shows the N/A text and both counters stay at zero.
        if (userId == null || userId.isEmpty()) {
            bindQuotas(new ArrayList<QuotaRow>(), false);
            return;
        }
        try {
            // The 12-second timeout turns a slow request into the onError path, which shows the
            // fallback table.
            ApiClients.getIpService().getSceneQuota(userId)
                    .timeout(12, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<ArrayList<SceneQuotaBean>>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                        }

                        @Override
                        public void onSuccess(ArrayList<SceneQuotaBean> list) {
                            List<QuotaRow> quotas = new ArrayList<>();
                            if (list != null) {
                                for (SceneQuotaBean item : list) {
                                    // Items without a scene code are dropped here; codes not in
                                    // RIGHT_KEYS are kept but never matched by bindQuotas.
                                    if (item != null && item.getSceneCode() != null) {
                                        quotas.add(new QuotaRow(
                                                item.getSceneCode(),
                                                item.getFreeLimit(),
                                                item.getFreePeriod(),
                                                item.getVipLimit(),
                                                item.getEnabled()));
                                    }
                                }
                            }
                            // Any successful reply, even an empty list, marks the data as coming
                            // from the server, so each key without enabled equal to 1 is shown and
                            // counted as disabled.
                            bindQuotas(quotas, true);
                            refreshTable();
                            showHint(true);
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                super.onError(e);
                            }
                            // A failure falls back to the same N/A table as a missing user id.
                            bindQuotas(new ArrayList<QuotaRow>(), false);
                            refreshTable();
                            showHint(false);
                        }

                        @Override
                        public void onNetError(int errorCode, String errorMsg) {
                            bindQuotas(new ArrayList<QuotaRow>(), false);
                            refreshTable();
                            showHint(false);
                        }
                    });
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
            // No refreshTable here: this path runs inside onCreate, whose following refreshTable
            // draws the bound rows.
            bindQuotas(new ArrayList<QuotaRow>(), false);
        }
    }

    /**
     * For each key, a linear scan takes the first QuotaRow whose key matches, so a duplicate code
     * later in the list is ignored.
     */
    private void bindQuotas(List<QuotaRow> quotaList, boolean fromSrv) {
        fromServer = fromSrv;
        enabledCount = 0;
        disabledCount = 0;
        rows.clear();
        for (int i = 0; i < RIGHT_KEYS.length; i++) {
            String key = RIGHT_KEYS[i];
            QuotaRow item = null;
            if (quotaList != null) {
                for (QuotaRow row : quotaList) {
                    if (row != null && key.equals(row.key)) {
                        item = row;
                        break;
                    }
                }
            }
            // A right counts as on only when enabled is exactly 1; a missing item is off.
            boolean bitOn = item != null && item.enabled == 1;
            boolean disabledServer = fromSrv && !bitOn;
            if (fromSrv) {
                if (bitOn) {
                    enabledCount++;
                } else {
                    disabledCount++;
                }
            }
            int labelRes = getBitLabelRes(key);
            // A key without a label resource falls back to the raw key as its display name.
            String name = labelRes != 0 ? getString(labelRes) : key;
            // The label cell shows the display name, then the raw key on a second line, plus a
            // disabled marker when server data marks the right off.
            StringBuilder keyText = new StringBuilder(name).append('\n').append(key);
            if (disabledServer) {
                keyText.append(" \u00b7 ").append(getString(R.string.copy_perm930b_bit_disabled));
            }
            String freeValue = item == null ? naText() : formatLimit(item.freeLimit, item.freePeriod);
            // QuotaRow holds a single period, so the VIP limit is formatted with the same period
            // as the free limit.
            String vipValue = item == null ? naText() : formatLimit(item.vipLimit, item.freePeriod);
            // The expiry column always shows the N/A text.
            String expireValue = naText();
            // Compares the formatted text, not the numbers: a free limit of 0 ("0") against a VIP
            // limit of -1 (unlimited text) differs, while 0 against 0 does not; a missing item
            // gives false, so it is hidden when only differences are shown.
            Boolean diffFilter = item != null && !freeValue.equals(vipValue);
            rows.add(new RightRow(keyText.toString(), new String[]{freeValue, vipValue, expireValue}, diffFilter));
        }
        // Since one row is added per key, this is true after any bind while RIGHT_KEYS is
        // non-empty.
        hasConfig = rows.size() > 0;
        showHint(fromSrv);
    }

    /**
     * Returns 1 when there are at least three columns, so the row check passed to isVisible starts
     * comparing from the second column.
     */
    private int getExpireColumn() {
        return columnTitles.size() >= 3 ? 1 : 0;
    }

    /**
     * Writes four lines: the filter explanation, a source line with the row count for server data
     * or the no-server text, the enabled/disabled summary and the expiry note.
     */
    private void showHint(boolean server) {
        TextView hintView = findViewById(R.id.tv_ra_onlydiff_hint);
        if (hintView == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append(getString(R.string.copy_perm930b_onlydiff_hint)).append('\n');
        text.append(server
                ? getString(R.string.copy_perm930b_rights_src_fmt, rows.size())
                : getString(R.string.copy_perm930b_rights_noserver)).append('\n');
        text.append(getString(R.string.copy_perm930b_rights_sum_fmt, enabledCount, disabledCount)).append('\n');
        text.append(getString(R.string.copy_perm930b_expire_na_note));
        hintView.setText(text.toString());
    }

    /**
     * Rebuilds every view from scratch on each call, so the switch can be toggled repeatedly
     * without stale rows.
     */
    private void refreshTable() {
        if (tableLayout == null) {
            return;
        }
        tableLayout.removeAllViews();
        // Without a switch in the layout, no filtering is applied.
        boolean onlyDiff = onlyDiffSwitch != null && onlyDiffSwitch.isChecked();
        if (!hasConfig || rows.isEmpty() || columnTitles.size() < 2) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            // The count shows zero here, while shownCount keeps its earlier value.
            updateCount(0, 0, onlyDiff);
            return;
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        tableLayout.addView(buildHeader());
        int shown = 0;
        for (int i = 0; i < rows.size(); i++) {
            RightRow row = rows.get(i);
            // With the filter off every row is drawn; with it on, only rows whose isVisible check
            // passes.
            if (!onlyDiff || row.isVisible(getExpireColumn())) {
                tableLayout.addView(buildRow(row));
                shown++;
            }
        }
        shownCount = shown;
        updateCount(shown, rows.size(), onlyDiff);
    }

    /**
     * Cells have zero width and share space by weight: with three columns the label column gets
     * 1.1 of 4.1 parts, about 27%, and each value column about 24%.
     */
    private LinearLayout buildHeader() {
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setPadding(dpToPx(4), dpToPx(8), dpToPx(4), dpToPx(4));
        header.addView(createCell(getString(R.string.copy_vcra_col_right), R.color.color_text_sub, true),
                weightParams(1.1f));
        for (int i = 0; i < columnTitles.size(); i++) {
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.addView(createCell(columnTitles.get(i), R.color.color_brand_deep, true), wrapParams());
            // The size check lets columnHints be shorter than columnTitles.
            String hint = columnHints.size() > i ? columnHints.get(i) : "";
            if (hint != null && hint.length() > 0) {
                col.addView(createCell(hint, R.color.color_text_sub, false), wrapParams());
            }
            header.addView(col, weightParams(1f));
        }
        return header;
    }

    private LinearLayout buildRow(RightRow row) {
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(dpToPx(4), dpToPx(8), dpToPx(4), dpToPx(8));
        line.addView(createCell(row.text, R.color.color_text_sub, false), weightParams(1.1f));
        // Looping over columnTitles, not over values, keeps each row aligned with the header;
        // valueAt fills missing cells with an empty string.
        for (int i = 0; i < columnTitles.size(); i++) {
            line.addView(createCell(row.valueAt(i), R.color.color_text_main, false), weightParams(1f));
        }
        return line;
    }

    private TextView createCell(String text, int colorRes, boolean bold) {
        TextView cell = new TextView(this);
        cell.setText(text);
        cell.setTextColor(getResources().getColor(colorRes));
        // getDimension already returns pixels, so the size is set in pixel units to avoid scaling
        // it a second time.
        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_aux));
        if (bold) {
            cell.setTypeface(cell.getTypeface(), Typeface.BOLD);
        }
        return cell;
    }

    private LinearLayout.LayoutParams weightParams(float weight) {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
    }

    private LinearLayout.LayoutParams wrapParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Rounds to the nearest pixel: 8 dp at density 2.75 gives 22.0 plus 0.5, cast to 22.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * With the filter on, the text gets total, shown and hidden counts, such as 12, 5 and 7;
     * otherwise only total and shown.
     */
    private void updateCount(int shownCount, int totalCount, boolean onlyDiff) {
        if (countView == null) {
            return;
        }
        String text;
        if (onlyDiff) {
            text = getString(R.string.copy_vcra_count_filtered,
                    totalCount, shownCount, totalCount - shownCount);
        } else {
            text = getString(R.string.copy_vcra_count, totalCount, shownCount);
        }
        countView.setText(text);
    }

    /**
     * Negative means unlimited and 0 is shown as "0" whatever the period; a positive limit uses
     * the limit format only for day, month, once or week, matched after trimming and ignoring
     * case, so 5 with " Day" uses the day label while 5 with "year" gives just "5".
     */
    private String formatLimit(int limit, String period) {
        if (limit < 0) {
            return getString(R.string.copy_perm930b_unlimited);
        }
        if (limit == 0) {
            return "0";
        }
        String unit = period == null ? "" : period.trim();
        int periodRes;
        if ("day".equalsIgnoreCase(unit)) {
            periodRes = R.string.copy_perm930b_period_day;
        } else if ("month".equalsIgnoreCase(unit)) {
            periodRes = R.string.copy_perm930b_period_month;
        } else if ("once".equalsIgnoreCase(unit)) {
            periodRes = R.string.copy_perm930b_period_once;
        } else if ("week".equalsIgnoreCase(unit)) {
            periodRes = R.string.copy_perm930b_period_week;
        } else {
            return String.valueOf(limit);
        }
        return getString(R.string.copy_perm930b_limit_fmt, getString(periodRes), limit);
    }

    private String naText() {
        return getString(R.string.copy_perm930b_na);
    }

    /**
     * Returns 0 for an unknown key, which bindQuotas checks before calling getString.
     */
    private static int getBitLabelRes(String key) {
        if ("paper_view".equals(key)) {
            return R.string.copy_perm930b_bit_paper_view;
        }
        if ("paper_download".equals(key)) {
            return R.string.copy_perm930b_bit_paper_download;
        }
        if ("paper_export".equals(key)) {
            return R.string.copy_perm930b_bit_paper_export;
        }
        if ("video_view".equals(key)) {
            return R.string.copy_perm930b_bit_video_view;
        }
        if ("video_download".equals(key)) {
            return R.string.copy_perm930b_bit_video_download;
        }
        if ("video_export".equals(key)) {
            return R.string.copy_perm930b_bit_video_export;
        }
        if ("koujue_view".equals(key)) {
            return R.string.copy_perm930b_bit_koujue_view;
        }
        if ("koujue_download".equals(key)) {
            return R.string.copy_perm930b_bit_koujue_download;
        }
        if ("koujue_export".equals(key)) {
            return R.string.copy_perm930b_bit_koujue_export;
        }
        if ("other_view".equals(key)) {
            return R.string.copy_perm930b_bit_other_view;
        }
        if ("other_download".equals(key)) {
            return R.string.copy_perm930b_bit_other_download;
        }
        if ("other_export".equals(key)) {
            return R.string.copy_perm930b_bit_other_export;
        }
        return 0;
    }

    /**
     * One table line: the label cell text, one value per column, and an optional precomputed
     * filter result.
     */
    private static final class RightRow {
        final String text;
        final String[] values;
        final Boolean filterFlag;

        RightRow(String text, String[] values, Boolean filterFlag) {
            this.text = text == null ? "" : text;
            this.values = values == null ? new String[0] : values;
            this.filterFlag = filterFlag;
        }

        /**
         * Compares the values from firstColumn onward; if fewer than two remain from there, it
         * compares from column 0 instead. With values {a, b, c}, a start of 1 compares b with c,
         * while a start of 2 leaves one value and falls back to comparing a with b and c.
         */
        boolean hasDifference(int firstColumn) {
            if (firstColumn < 0) {
                firstColumn = 0;
            }
            if (values.length - firstColumn < 2) {
                firstColumn = 0;
            }
            if (values.length - firstColumn < 2) {
                return false;
            }
            String first = valueAt(firstColumn);
            for (int i = firstColumn + 1; i < values.length; i++) {
                if (!first.equals(valueAt(i))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A non-null filterFlag decides on its own; only a null flag falls back to comparing the
         * cell values.
         */
        boolean isVisible(int firstColumn) {
            return filterFlag != null ? filterFlag : hasDifference(firstColumn);
        }

        /**
         * Out-of-range or null cells read as an empty string, and values are trimmed, so
         * surrounding spaces never count as a difference.
         */
        String valueAt(int index) {
            if (index < 0 || index >= values.length) {
                return "";
            }
            return values[index] == null ? "" : values[index].trim();
        }
    }

    /**
     * A null key or period becomes an empty string, so key matching in bindQuotas and the period
     * check in formatLimit never see null.
     */
    private static final class QuotaRow {
        final String key;
        final int freeLimit;
        final String freePeriod;
        final int vipLimit;
        final int enabled;

        QuotaRow(String key, int freeLimit, String freePeriod, int vipLimit, int enabled) {
            this.key = key == null ? "" : key;
            this.freeLimit = freeLimit;
            this.freePeriod = freePeriod == null ? "" : freePeriod;
            this.vipLimit = vipLimit;
            this.enabled = enabled;
        }
    }
}
