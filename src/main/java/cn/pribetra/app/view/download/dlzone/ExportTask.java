/*
 * Converts the outcome of buildPdf into either a display path or a user-facing error, then hands
 * both to ExportResultPoster on the activity's UI thread.
 */
package cn.pribetra.app.view.download.dlzone;

import android.app.Activity;
import android.content.Context;

/**
 * 导出工作线程：建 PDF（IO 重，不能上主线程）。
 *
 * 失败把人话错误回主线程；成功则回传展示路径，回 UI 线程后非免费时再占
 * 1 份月配额（只有成功才占）。
 */
class ExportTask implements Runnable
{
	final Context context;
	final DownloadRecord record;
	final Activity activity;

	/** 服务器确认免费 → 成功也不占本地月配额。*/
	final boolean free;

	final DlZoneExporter.Callback callback;

	ExportTask(Context context, DownloadRecord record, Activity activity,
	           boolean free, DlZoneExporter.Callback callback)
	{
		this.context = context;
		this.record = record;
		this.activity = activity;
		this.free = free;
		this.callback = callback;
	}

	@Override
	public void run()
	{
		String filename = null;
		String error = null;
		try
		{
			filename = DlZoneExporter.buildPdf(context, record);
		}
		catch (OfflineCipher.OfflineFormatException fe)
		{
			error = "离线文件已损坏，请在专区里删掉后重新下载";
		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			error = "导出失败：" + (msg == null ? e.getClass().getSimpleName() : msg);
		}
		final String fFilename = filename;
		final String fError = error;
		// Posted through the activity, so the result reaches the callback only through that
		// activity's UI thread.
		activity.runOnUiThread(new ExportResultPoster(this, fFilename, fError));
	}
}
