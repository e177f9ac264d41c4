/*
 * Runs the batch download once PermAxis hands control back. It picks a user id, requests the
 * current page's batch from the API on the shared schedulers and subscribes DownloadBatchCallback
 * to the reply.
 */
package cn.pribetra.app.system.activity.rhyme;

import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.PermAxis;

import network.ApiClients;
import network.RxSchedulers;

/*package*/ class DownloadAllowAction implements PermAxis.Allow {

	/*package*/ DownloadAllowAction(DownloadDialogClickListener dialog) {

		this.dialog = dialog;
	}

	/*package*/ final DownloadDialogClickListener dialog;

	@Override
	public void run() {
		// 优先使用页面持有的用户 id，否则取本地保存的 user_id
		String uid = (dialog.longClick.activity.userId != null && !dialog.longClick.activity.userId.isEmpty())
				? dialog.longClick.activity.userId
				: AppPreferences.getInstance().getStringOrDefault("user_id", "");
		try {
			ApiClients.getInstance()
					.koujueDownloadBatch(uid, dialog.longClick.activity.batchName)
					.compose(RxSchedulers.applySchedulers())
					.subscribe(new DownloadBatchCallback(this));
		} catch (Throwable t) {
			// If building or subscribing the request throws, the long-pressed item is downloaded
			// on its own, as in the callback's failure paths.
			LogUtils.logError(t);
			dialog.longClick.activity.downloadItem(dialog.longClick.item);
		}
	}
}
