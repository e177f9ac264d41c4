/*
 * Long-pressing a rhyme item opens a one-option download dialog. When PermAxis.quotaHint returns
 * text, it goes on a second title line. Choosing the option passes this listener, with its
 * activity and item, to DownloadDialogClickListener.
 */
package cn.pribetra.app.system.activity.rhyme;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import cn.pribetra.app.entity.learn.KoujueBatchBean;
import cn.pribetra.app.uilts.PermAxis;

/*package*/ class DownloadLongClickListener implements View.OnLongClickListener {

	/*package*/ DownloadLongClickListener(DoRhymeActivity activity, KoujueBatchBean.ItemBean item) {

		this.activity = activity;
		this.item = item;
	}

	/*package*/ final DoRhymeActivity activity;
	/*package*/ final KoujueBatchBean.ItemBean item;

	@Override
	public boolean onLongClick(View v) {

		String quotaHint = PermAxis.quotaHint("koujue", "download");
		new AlertDialog.Builder(activity)
				.setTitle((quotaHint != null && !quotaHint.isEmpty()) ? ("下载口诀\n" + quotaHint) : "下载口诀")
				.setItems(new String[]{"下载到「我的下载」"}, new DownloadDialogClickListener(this))
				.show();
		// Returning true consumes the long press.
		return true;
	}
}
