/*
 * Runs on the UI thread to consume quota on a successful non-free export and then report the
 * result.
 */
package cn.pribetra.app.view.download.dlzone;

class ExportResultPoster implements Runnable
{
	final ExportTask task;
	final String filename;
	final String error;

	ExportResultPoster(ExportTask task, String filename, String error)
	{
		this.task = task;
		this.filename = filename;
		this.error = error;
	}

	@Override
	public void run()
	{
		if (filename != null)
		{
			// Quota is consumed before the callback, so the caller sees the updated count.
			if (!task.free) ExportQuota.tryConsumeQuota(task.activity);
			task.callback.done(true, filename);
		}
		else
		{
			task.callback.done(false, error == null ? "导出失败" : error);
		}
	}
}
