/*
 * Starts an export when the sheet's button is tapped. It holds the sheet, button, activity, item
 * and listener, which ExportCallback reads back once the export reports.
 */
package cn.pribetra.app.view.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.pribetra.app.view.download.dlzone.DlZoneExporter;
import cn.pribetra.app.view.download.dlzone.DownloadItem;

class ExportClickListener implements View.OnClickListener {
    final PaperExportSheet sheet;
    final TextView button;
    final Activity activity;
    final DownloadItem item;
    final PaperExportSheet.OnExported exported;

    ExportClickListener(PaperExportSheet sheet, TextView button, Activity activity, DownloadItem item, PaperExportSheet.OnExported exported) {
        this.sheet = sheet;
        this.button = button;
        this.activity = activity;
        this.item = item;
        this.exported = exported;
    }

    @Override
    public void onClick(View v) {
        // Disabling the button first blocks repeat taps while the export runs; only a failed
        // result turns it back on.
        button.setEnabled(false);
        button.setText("正在生成…");
        DlZoneExporter.export(activity, item, new ExportCallback(this));
    }
}
