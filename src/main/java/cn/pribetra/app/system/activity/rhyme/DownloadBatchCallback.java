/*
 * Handles the batch-download reply for the long-pressed item. A success is passed to the
 * activity's downloadBatch. When that returns false, the request errors, or the server answers
 * with a code other than 402 or 429, it falls back to downloadItem for that single item.
 */
package cn.pribetra.app.system.activity.rhyme;

import android.widget.Toast;

import cn.pribetra.app.entity.learn.KoujueDownloadBatchBean;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.PermAxis;

import network.DataObserver;

import io.reactivex.disposables.Disposable;

/*package*/ class DownloadBatchCallback extends DataObserver<KoujueDownloadBatchBean> {

	/*package*/ DownloadBatchCallback(DownloadAllowAction allowAction) {

		this.allow = allowAction;
	}

	private final DownloadAllowAction allow;

	@Override
	public void onError(Throwable t) {
		LogUtils.logError(t);
		allow.dialog.longClick.activity.downloadItem(allow.dialog.longClick.item);
	}

	@Override
	public void onSuccess(KoujueDownloadBatchBean bean) {
		if (!allow.dialog.longClick.activity.downloadBatch(bean)) {
			allow.dialog.longClick.activity.downloadItem(allow.dialog.longClick.item);
		}
	}

	@Override
	public void onNetError(int code, String message) {
		// 402 and 429 stop here with only a long toast, and 429 also calls the
		// koujue/download/quota unlock prompt, so neither triggers the single-item fallback. A
		// null or empty server message is replaced by the built-in text.
		if (code == 402) {
			Toast.makeText(
					allow.dialog.longClick.activity,
					(message != null && !message.isEmpty()) ? message : "这一批需要先解锁后才能下载",
					Toast.LENGTH_LONG
			).show();
		} else if (code == 429) {
			PermAxis.showUnlockPromptForScene(allow.dialog.longClick.activity, "koujue", "download", "quota");
			Toast.makeText(
					allow.dialog.longClick.activity,
					(message != null && !message.isEmpty()) ? message : "本月口诀下载额度已用完",
					Toast.LENGTH_LONG
			).show();
		} else {
			allow.dialog.longClick.activity.downloadItem(allow.dialog.longClick.item);
		}
	}

	@Override
	public void onSubscribe(Disposable d) {

	}

	@Override
	public void onFinal() {

	}
}
