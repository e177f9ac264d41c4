/*
 * Builds and shows a bottom sheet for exporting one download item. It has rows for format,
 * watermark, save location, remaining quota and the item's title, plus an export button and a
 * cancel link. openSheet is the only way in: it builds the views in code and shows the dialog. The
 * export button gets an ExportClickListener, which drives the export and later either closes the
 * sheet or turns the button back on.
 */
package cn.pribetra.app.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.download.dlzone.DownloadItem;
import cn.pribetra.app.view.download.dlzone.ExportQuota;

/**
 * 试卷导出底部抽屉。
 */
public class PaperExportSheet extends Dialog {

    public interface OnExported {
        void onExported(String savedPath, DownloadItem target);
    }

    /**
     * Private, so sheets are made only through openSheet, which builds the content before show.
     */
    private PaperExportSheet(Activity activity) {
        super(activity);
    }

    public static void openSheet(Activity activity, DownloadItem target, OnExported onExported) {
        // Returns without showing when the activity or item is missing or the activity is
        // finishing, so no dialog is attached to a finishing activity.
        if (activity == null || target == null || activity.isFinishing()) return;
        PaperExportSheet sheet = new PaperExportSheet(activity);
        sheet.buildContent(activity, target, onExported);
        sheet.show();
    }

    private void buildContent(Activity activity, DownloadItem target, OnExported onExported) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        int pad = dpToPx(activity, 20);
        int padV = dpToPx(activity, 16);
        content.setPadding(pad, padV, pad, padV);

        TextView title = new TextView(activity);
        title.setText(R.string.bline_export_title);
        title.setTextColor(activity.getResources().getColor(R.color.color_text_strong));
        title.setTextSize(17f);
        title.setTypeface(null, Typeface.BOLD);
        content.addView(title);

        // An empty value makes this row show its label alone, styled as a smaller grey hint.
        content.addView(createInfoRow(activity, activity.getString(R.string.bline_export_preview), "", true));
        content.addView(createInfoRow(activity, activity.getString(R.string.bline_export_kv_format),
                activity.getString(R.string.bline_export_kv_format_val), false));
        content.addView(createInfoRow(activity, activity.getString(R.string.bline_export_kv_watermark),
                activity.getString(R.string.bline_export_kv_watermark_val), false));
        content.addView(createInfoRow(activity, activity.getString(R.string.bline_export_kv_save),
                activity.getString(R.string.bline_export_kv_save_val), false));
        // The quota text is read once here and is not refreshed while the sheet is open.
        content.addView(createInfoRow(activity, activity.getString(R.string.bline_export_kv_quota),
                quotaText(activity), false));
        // A null or empty title falls back to an unnamed placeholder.
        String taskName = (target.title != null && !target.title.isEmpty())
                ? target.title : "（未命名）";
        content.addView(createInfoRow(activity, "当前试卷", taskName, false));

        TextView hint = new TextView(activity);
        hint.setText(R.string.bline_export_task_hint);
        hint.setTextColor(activity.getResources().getColor(R.color.color_brand_deep));
        hint.setTextSize(11.5f);
        hint.setPadding(0, dpToPx(activity, 8), 0, dpToPx(activity, 10));
        content.addView(hint);

        TextView cta = new TextView(activity);
        cta.setText(R.string.bline_export_cta);
        cta.setGravity(Gravity.CENTER);
        cta.setTextColor(Color.WHITE);
        cta.setTextSize(15f);
        cta.setTypeface(null, Typeface.BOLD);
        cta.setBackgroundResource(R.drawable.bg_btn_primary);
        cta.setPadding(0, dpToPx(activity, 12), 0, dpToPx(activity, 12));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with the height of its text.
        LinearLayout.LayoutParams ctaLp = new LinearLayout.LayoutParams(
                -1, -2);
        content.addView(cta, ctaLp);

        TextView cancel = new TextView(activity);
        cancel.setText("取消");
        cancel.setGravity(Gravity.CENTER);
        cancel.setTextColor(activity.getResources().getColor(R.color.color_text_sub));
        cancel.setTextSize(13f);
        cancel.setPadding(0, dpToPx(activity, 10), 0, 0);
        content.addView(cancel);

        // The listener gets this sheet and the button so the result can dismiss the sheet or
        // restore the button.
        cta.setOnClickListener(new ExportClickListener(this, cta, activity, target, onExported));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Window setup comes after setContentView: full width, content height, pinned to the
        // bottom, with a transparent window background behind the white content.
        setContentView(content);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = -1;
            lp.height = -2;
            lp.gravity = Gravity.BOTTOM;
            w.setAttributes(lp);
        }
        setCanceledOnTouchOutside(true);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 5 dp at density 1.5 gives 7.5 +
     * 0.5 = 8 px.
     */
    private static int dpToPx(Context ctx, int dp) {
        float d = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * d + 0.5f);
    }

    /**
     * Builds one text row; with a value it reads label, full-width colon, value. isHint picks grey
     * 12sp text with 6/2 dp padding instead of strong 13.5sp text with 5/5 dp.
     */
    private static TextView createInfoRow(Context ctx, String label, String value, boolean isHint) {
        TextView tv = new TextView(ctx);
        String text = (value == null || value.isEmpty()) ? label : (label + "：" + value);
        tv.setText(text);
        tv.setTextColor(ctx.getResources().getColor(
                isHint ? R.color.color_text_sub : R.color.color_text_strong));
        tv.setTextSize(isHint ? 12f : 13.5f);
        tv.setPadding(0, dpToPx(ctx, isHint ? 6 : 5), 0, dpToPx(ctx, isHint ? 2 : 5));
        return tv;
    }

    /**
     * A remaining count of 0 or less reports the quota as used up, with the monthly limit.
     * Otherwise it shows the remaining count and the limit, and adds a member tag only when the
     * limit exceeds 1: 3 of 10 gets the tag, 1 of 1 does not.
     */
    private static String quotaText(Context ctx) {
        try {
            int rem = ExportQuota.remainingQuota(ctx);
            int lim = ExportQuota.monthlyLimit(ctx);
            if (rem <= 0) return "已用完（" + lim + " 次/月）";
            String tier = lim > 1 ? " · 会员" : "";
            return "剩 " + rem + " 次（" + lim + " 次/月" + tier + "）";
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return "—";
        }
    }
}
