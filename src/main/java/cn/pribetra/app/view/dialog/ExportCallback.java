/*
 * Handles the export result for one sheet. A failure restores the button and posts a toast. A
 * success closes the sheet and passes the message on as the saved path.
 */
package cn.pribetra.app.view.dialog;

import cn.pribetra.app.R;
import cn.pribetra.app.view.download.dlzone.DlZoneExporter;

class ExportCallback implements DlZoneExporter.Callback {
    final ExportClickListener clickListener;

    ExportCallback(ExportClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void done(boolean success, String msg) {
        // Restoring the label and enabled state lets the user try again after a failure.
        if(!success) {
            clickListener.button.setEnabled(true);
            clickListener.button.setText(R.string.bline_export_cta);
            clickListener.button.post(new FailToastRunnable(this, msg));
            return;
        }

        clickListener.sheet.dismiss();
        if(clickListener.exported != null) {
            clickListener.exported.onExported(msg, clickListener.item);
        }
    }
}
