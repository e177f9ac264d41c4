/*
 * Reacts to the dialog's only option by storing the item's id as the activity's targetId. It then
 * hands a DownloadAllowAction to PermAxis.runIfUnlocked for the koujue download scene on
 * rhyme_page.
 */
package cn.pribetra.app.system.activity.rhyme;

import android.content.DialogInterface;

import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.PermAxis;

/*package*/ class DownloadDialogClickListener implements DialogInterface.OnClickListener {

	/*package*/ DownloadDialogClickListener(DownloadLongClickListener longClick) {

		this.longClick = longClick;
	}

	/*package*/ final DownloadLongClickListener longClick;

	@Override
	public void onClick(DialogInterface dialog, int which) {

		try {
			longClick.activity.targetId = longClick.item.getId();
		} catch (Throwable t) {
			LogUtils.logError(t);
			// If reading the id throws, targetId is overwritten with 0 so no id from an earlier
			// press remains.
			longClick.activity.targetId = 0;
		}

		PermAxis.runIfUnlocked(longClick.activity, "koujue", "download", null,
				"rhyme_page",
				new DownloadAllowAction(DownloadDialogClickListener.this)
		);
	}
}
