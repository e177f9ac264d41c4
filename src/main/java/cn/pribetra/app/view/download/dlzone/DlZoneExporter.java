/*
 * Routes an export request for a downloaded record into one of two pipelines and reports the
 * outcome through one Callback. Koujue records pass a permission gate, then the server builds the
 * PDF, and a background thread downloads it to a temp file and copies it into the public Downloads
 * folder. Doc and paper records go through a server free-check, an optional membership refresh and
 * a local monthly quota check. An ExportTask thread then decrypts each offline page, draws it with
 * a watermark and page footer into a PdfDocument, and saves it through saveToDownloads. Failures
 * become user-facing messages rather than thrown exceptions.
 */
package cn.pribetra.app.view.download.dlzone;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import cn.pribetra.app.entity.learn.CoinProductBean;
import cn.pribetra.app.entity.learn.KoujueExportBean;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.PermAxis;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 下载专区的「导出」：文档、试卷把离线包重建成 PDF，口诀由服务端生成 PDF，
 * 统一写进系统 Download/医护之家。
 *
 * 文档、试卷导出前先问服务器是否免费：免费直接导出；否则刷新会员信息后按
 * 本地月配额（ExportQuota，免费 1 份 / 会员 5 份）导出，成功后才占额。
 * 权限/限额菜单由 PermAxis 统一弹，这里不画 UI。
 *
 * 每页底部叠动态水印（昵称 · 手机号后四位 · 日期）与页码。
 *
 * 加密离线包：先由 {@link KeyStoreManager} 取解密钥，逐页
 * {@link PageStore#readPage} 解出页图喂进 PdfDocument。解密只在内存里，
 * 输出的 PDF 明文落在系统 Download/医护之家。
 */
public final class DlZoneExporter
{
	/** 导出结果回调（已在主线程）。ok 时 message 为展示路径，否则为失败原因。 */
	public interface Callback
	{
		/**
		 * Called once per attempt that reaches a result; on success message is a display path such
		 * as the Downloads subfolder plus file name, not an absolute file path.
		 */
		void done(boolean ok, String message);
	}

	/** 只有文档、试卷、口诀可导出。 */
	public static boolean isExportable(DownloadRecord r)
	{
		// A null record or any other type, for example a video record, returns false, so export
		// rejects it before any network call.
		return r != null && ("doc".equals(r.type) || "paper".equals(r.type) ||
		                     "koujue".equals(r.type));
	}

	/** 入口：校验可导出、离线许可与存储权限后，按类型分流导出。 */
	public static void export(final Activity act, final DownloadRecord r, final Callback cb)
	{
		// cb itself must be non-null, since every early return reports through it.
		if (act == null || r == null) { cb.done(false, "内容不存在"); return; }
		if (!isExportable(r))
		{
			cb.done(false, "只有文档、试卷和口诀可以导出");
			return;
		}
		// 加密离线包需要有效的本地许可
		if (r.encrypted && !LicenseStore.isLicensed(act)) {
			cb.done(false, "离线许可已过期，联网后即可继续使用");
			return;
		}
		// API<29 写系统 Download 要 WRITE_EXTERNAL_STORAGE：先查，缺则提示
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
		    && act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
		       != PackageManager.PERMISSION_GRANTED)
		{
			cb.done(false, "需要存储权限才能把 PDF 存到「下载/医护之家」，请在系统设置里允许后重试");
			return;
		}
		// Only the koujue branch skips the free-check and local quota below; its quota is enforced
		// by the server, which answers 429 when it is used up.
		if ("koujue".equals(r.type))
		{
			// 口诀走服务端导出（带二维码），过权限闸后再导出
			PermAxis.requestAllow(act, "koujue", "export", null, "rhyme_page", () ->
					exportKoujue(act, r, cb));
			return;
		}
		// 先问服务器：免费则直接导出；配额用尽（429）则提示；其余刷新会员后按本地月配额导出
		exportWithQuotaCheck(act, r, cb);
	}

	/** 口诀导出：服务端生成带二维码的 PDF，下到本地再存进「下载/医护之家」。 */
	private static void exportKoujue(final Activity act, final DownloadRecord r,
	                                  final Callback cb)
	{
		// A failure to read preferences leaves uid empty, which falls into the login prompt below
		// rather than crashing.
		String uid = "";
		try { uid = AppPreferences.getInstance().getStringOrDefault("user_id", ""); }
		catch (Throwable ig) { LogUtils.logIgnored(ig); }
		if (uid == null || uid.isEmpty())
		{
			cb.done(false, "登录后才能导出（导出会带上你的账号二维码）");
			return;
		}
		// 口诀按批次名导出；记录里没有批次名则提示重新下载
		final String batchName = getBatchName(r);
		if (batchName.isEmpty())
		{
			cb.done(false, "这一条口诀没有记下批次名（旧版下载的）—— 重新下载一次即可导出");
			return;
		}
		// Shown on the calling thread before the request starts, so export must be called from the
		// main thread.
		Toast.makeText(act, "正在生成带二维码的 PDF…", Toast.LENGTH_SHORT).show();
		try
		{
			ApiClients.getIpService()
					.koujueExport(uid, batchName, uid)
					.compose(RxSchedulers.ioToMain())
					.subscribe(new DataObserver<KoujueExportBean>()
					{
						// The subscription is never kept, so the request cannot be cancelled if
						// the activity goes away.
						@Override public void onSubscribe(io.reactivex.disposables.Disposable d) {}
						@Override public void onSuccess(KoujueExportBean resp)
						{
							final String url = resp == null ? null : resp.getUrl();
							if (url == null || url.isEmpty())
							{
								cb.done(false, "服务端没返回导出地址，请稍后再试");
								return;
							}
							// 下到临时 → 读字节 → 存进系统 Download/医护之家
							final Context app = act.getApplicationContext();
							// A plain thread is used because the download, the file read and the
							// MediaStore write all block; this subscriber callback runs on the
							// main thread after ioToMain.
							new Thread(new Runnable()
							{
								@Override public void run()
								{
									String okName = null, errMsg = null;
									File tmp = null;
									try
									{
										// The temp file has a fixed name and is deleted in the
										// finally block whether or not the save succeeded.
										tmp = new File(DlZoneStore.getTempDir(app), "koujue_export.pdf");
										RemoteFetcher.downloadFile(url, tmp);
										byte[] bytes = readFileBytes(tmp);
										// The saved name comes from the record title, not from the
										// server URL, so koujue and doc exports share one naming
										// rule.
										okName = saveToDownloads(app, buildFileName(r), bytes);
									}
									catch (Exception e)
									{
										errMsg = "导出失败：" + (e.getMessage() == null
												? e.getClass().getSimpleName() : e.getMessage());
									}
									finally { if (tmp != null) tmp.delete(); }
									// Final copies are needed for the inner Runnable; exactly one
									// of them is non-null unless the save returned null.
									final String fOk = okName, fErr = errMsg;
									act.runOnUiThread(new Runnable()
									{
										@Override public void run()
										{
											if (fOk != null) cb.done(true, fOk);
											else cb.done(false, fErr == null ? "导出失败" : fErr);
										}
									});
								}
							}, "koujue-export").start();
						}
						@Override public void onFinal() {}
						@Override public void onNetError(int code, String msg)
						{
							// 429 = 本月导出额度用完：弹配额提示
							if (code == 429)
							{
								try
								{
									PermAxis.showDenied(act, "koujue", "export", "quota");
									cb.done(false, msg != null && !msg.isEmpty()
											? msg : "本月导出额度已用完");
									return;
								}
								catch (Throwable ig) { LogUtils.logIgnored(ig); }
							}
							cb.done(false, msg == null || msg.isEmpty()
									? "导出失败：" + code : msg);
						}
					});
		}
		catch (Throwable t)
		{
			// Catches only synchronous failures while building or subscribing the request; errors
			// after that arrive through onNetError.
			cb.done(false, "导出失败：" + (t.getMessage() == null
					? t.getClass().getSimpleName() : t.getMessage()));
		}
	}

	/** 记录里取批次名（extra JSON 的 batchName）；取不到返空。 */
	private static String getBatchName(DownloadRecord r)
	{
		try
		{
			// Missing extra, malformed JSON or a missing key all yield an empty string, which
			// exportKoujue treats as a record made by an older download.
			if (r != null && r.extra != null && !r.extra.isEmpty())
				return new org.json.JSONObject(r.extra).optString("batchName", "").trim();
		}
		catch (Throwable ig) { /* ignore */ }
		return "";
	}

	/** 读文件全部字节（用于写进 MediaStore）。 */
	private static byte[] readFileBytes(File f) throws Exception
	{
		java.io.FileInputStream fis = new java.io.FileInputStream(f);
		try
		{
			// The buffer is sized from the file length up front; an empty file gets a 1-byte
			// buffer, the first read returns -1, and a 0-byte copy is returned.
			int n = (int) Math.max(1, f.length());
			byte[] buf = new byte[n];
			int read = 0;
			while (read < n)
			{
				int c = fis.read(buf, read, n - read);
				// Stops early if the file shrank while being read; the copy below trims the buffer
				// to what was actually read.
				if (c <= 0) break;
				read += c;
			}
			if (read == n) return buf;
			byte[] out = new byte[read];
			System.arraycopy(buf, 0, out, 0, read);
			return out;
		}
		finally { try { fis.close(); } catch (Exception ig) { /* ignore */ } }
	}

	/**
	 * 两段式配额闸（先服务器，后本地）。
	 *
	 * 服务器答免费 → 直接导出，不占本地月配额。
	 * 服务器答 429 → 弹配额提示，不导出。
	 * 其余（未登录、出错、非免费）→ 刷新会员后按本地月配额导出。
	 */
	private static void exportWithQuotaCheck(final Activity act, final DownloadRecord r, final Callback cb)
	{
		String uid = "";
		try { uid = AppPreferences.getInstance().getStringOrDefault("user_id", ""); }
		catch (Throwable ig) { LogUtils.logIgnored(ig); }
		// The action string tells the server which quota bucket to check: paper exports count
		// separately from all other exports.
		final String action = "paper".equals(r.type) ? "paper_export" : "other_export";
		// Without a stored user id the server cannot be asked, so the flow goes straight to the
		// local quota path.
		if (uid == null || uid.isEmpty()) { refreshVipThenExport(act, r, cb); return; }
		final String itype = "paper".equals(r.type) ? "exam"
				: ("koujue".equals(r.type) ? "koujue"
				: ("video".equals(r.type) ? "video" : "doc"));
		final String itemId = r.itemId != null ? r.itemId : "";
		try
		{
			ApiClients.getIpService().exportCheck2(uid, action, itype, itemId)
					.compose(RxSchedulers.ioToMain())
					.subscribe(new DataObserver<Map<String, Object>>()
					{
						@Override public void onSubscribe(io.reactivex.disposables.Disposable d) { }
						@Override public void onSuccess(Map<String, Object> f)
						{
							// 服务端确认免费：直接导出，不占本地月配额
							if (f != null && "true".equals(String.valueOf(f.get("free"))))
							{
								Log.i("claimDirect", "export free by free-list id=" + itemId);
								runExportTask(act, r, cb, true);
								return;
							}
							refreshVipThenExport(act, r, cb);
						}
						// Any transport or parsing error is treated as not free, so the local
						// quota still applies instead of blocking the export.
						@Override public void onError(Throwable e) { LogUtils.logIgnored(e); refreshVipThenExport(act, r, cb); }
						@Override public void onNetError(int code, String msg) {
							if (code == 429) {
								try {
									PermAxis.showDenied(act, "paper".equals(r.type) ? "paper" : "doc",
											"export", "quota");
								} catch (Throwable ig) { LogUtils.logIgnored(ig); }
								cb.done(false, msg != null && !msg.isEmpty() ? msg : "本月导出额度已用完");
								return;
							}
							refreshVipThenExport(act, r, cb);
						}
						@Override public void onFinal() { }
					});
		}
		catch (Throwable t) { LogUtils.logIgnored(t); refreshVipThenExport(act, r, cb); }
	}

	/** 刷新会员到期时间后按本地月配额导出；刷新失败也照常导出。 */
	private static void refreshVipThenExport(final Activity act, final DownloadRecord r, final Callback cb)
	{
		String uid = "";
		String cc = "";
		try {
			AppPreferences p = AppPreferences.getInstance();
			uid = p.getStringOrDefault("user_id", "");
			cc = p.getStringOrDefault("user_choose_course_code", "");
		} catch (Throwable ig) { LogUtils.logIgnored(ig); }
		// With no user id the membership refresh is skipped and the local quota is applied to
		// whatever membership state is already stored.
		if (uid == null || uid.isEmpty()) { startExport(act, r, cb); return; } // 无身份，直接按本地配额导出
		try
		{
			ApiClients.getIpService().getCoinProducts(uid, cc != null ? cc : "")
					.compose(RxSchedulers.ioToMain())
					.subscribe(new DataObserver<CoinProductBean>() {
						@Override
						public void onSuccess(CoinProductBean resp) {
							// The expiry is synced before startExport, so the quota check that
							// follows reads the refreshed value; an empty or missing vipEnd leaves
							// the stored one unchanged.
							if (resp != null && resp.getVipEnd() != null && !resp.getVipEnd().isEmpty())
								CoinManager.syncVipExpiry(act, resp.getVipEnd());
							startExport(act, r, cb);
						}
						@Override public void onError(Throwable e) {
							LogUtils.logIgnored(e); startExport(act, r, cb); }
						@Override public void onNetError(int code, String msg) {
							startExport(act, r, cb); }
						@Override public void onSubscribe(Disposable d) { }
					}.silent());
		}
		catch (Throwable t) { LogUtils.logIgnored(t); startExport(act, r, cb); }
	}

	/** 按本地月配额导出（非免费）。 */
	private static void startExport(Activity act, DownloadRecord r, Callback cb)
	{
		runExportTask(act, r, cb, false);
	}

	/** 真正去建 PDF。free=true 跳过配额；free=false 需有剩余额度，成功后占 1 份。 */
	private static void runExportTask(Activity act, DownloadRecord r, Callback cb, boolean free)
	{
		// The quota is only checked here; it is consumed later in ExportResultPoster and only when
		// the PDF was written.
		if (!free && ExportQuota.remainingQuota(act) <= 0)
		{
			cb.done(false, "本月导出额度已用完（免费 1 份/月 · 会员 5 份/月）");
			return;
		}
		// The application context goes to the worker for file and MediaStore work, while the
		// activity is kept only for posting the result back to the UI thread.
		final Context app = act.getApplicationContext();
		new Thread(new ExportTask(app, r, act, free, cb), "dlzone-export").start();
	}

	/** 下载侧动态水印：本人呢称 · 手机号后四位 · yyyy-MM-dd。 */
	public static String buildWatermark(Context ctx)
	{
		// Preference failures leave both empty, so the watermark falls back to the fixed prefix
		// plus the date.
		String name = "";
		String phone = "";
		try
		{
			AppPreferences p = AppPreferences.getInstance();
			name = p.getStringOrDefault("user_name", "");
			phone = p.getStringOrDefault("user_phone", "");
		}
		catch (Throwable ig) { LogUtils.logIgnored(ig); }
		if (name == null) name = "";
		if (phone == null) phone = "";
		// Only the last four characters are kept; a number shorter than four is appended whole.
		if (phone.length() >= 4) phone = phone.substring(phone.length() - 4);
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
		StringBuilder sb = new StringBuilder("医护之家 · 仅供个人学习");
		if (!name.isEmpty()) sb.append(" · ").append(name);
		if (!phone.isEmpty()) sb.append(" · ").append(phone);
		sb.append(" · ").append(date);
		return sb.toString();
	}

	/**
	 * 把离线包逐页解密重建成 PDF（每页叠动态水印与页码），写进系统
	 * Download/医护之家。
	 *
	 * @param ctx   应用 Context
	 * @param r     下载记录
	 * @return      写到系统 Download 的展示路径
	 */
	static String buildPdf(Context ctx, DownloadRecord r) throws Exception
	{
		// The page count is read from the package before the key is fetched, so an empty or
		// truncated package fails fast with OfflineFormatException, which ExportTask shows as a
		// damaged-file message.
		File pkg = DlZoneStore.itemFile(ctx, r);
		int total = PageStore.countPages(pkg);
		if (total <= 0) throw new OfflineCipher.OfflineFormatException("离线包不完整");
		// 逐页解密用钥
		final javax.crypto.SecretKey key = KeyStoreManager.getKey(ctx);
		// A watermark stored in the package manifest takes precedence; buildWatermark is used only
		// when it is empty or absent.
		String wm = PageStore.readManifest(pkg).optString("watermark", "");
		if (wm.isEmpty()) wm = buildWatermark(ctx);

		PdfDocument doc = new PdfDocument();
		Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Paint wmPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		wmPaint.setColor(Color.argb(90, 0, 0, 0));
		wmPaint.setTextSize(16f);
		Paint noPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		noPaint.setColor(Color.argb(110, 0, 0, 0));
		noPaint.setTextSize(14f);
		try
		{
			// Pages are numbered from 1, matching both the PdfDocument page number and the footer
			// text.
			for (int pno = 1; pno <= total; pno++)
			{
				byte[] webp = PageStore.readPage(pkg, pno, key);
				Bitmap pageBmp = BitmapFactory.decodeByteArray(webp, 0, webp.length);
				// A page that does not decode is skipped, so the PDF can have fewer pages than
				// total while the footer still reads pno / total.
				if (pageBmp == null) continue;
				PdfDocument.Page page = doc.startPage(
						new PdfDocument.PageInfo.Builder(595, 842, pno).create());
				Canvas canvas = page.getCanvas();
				canvas.drawColor(Color.WHITE);
				// 595 by 842 is A4 in points; the image area leaves 12 on each side and at the
				// top, plus 34 at the bottom for the footer.
				float maxW = 595f - 24f, maxH = 842f - 46f;
				// Fits the image inside the area and keeps its aspect ratio: a 1190x1684 bitmap
				// gives min(571/1190, 796/1684) ≈ 0.4727, so it is drawn about 562.5 wide and 796
				// tall, with a left edge near 16.25.
				float scale = Math.min(maxW / pageBmp.getWidth(), maxH / pageBmp.getHeight());
				float w = pageBmp.getWidth() * scale, h = pageBmp.getHeight() * scale;
				RectF dst = new RectF(
						(595f - w) / 2f,
						12f,
						(595f + w) / 2f,
						12f + h);
				canvas.drawBitmap(pageBmp, new Rect(0, 0, pageBmp.getWidth(), pageBmp.getHeight()),
						dst, bmpPaint);
				// Recycled right after drawing, so only one decoded page bitmap is held at a time.
				pageBmp.recycle();
				// 每页叠动态水印
				canvas.drawText(wm, 24f, 842f - 20f, wmPaint);
				String tail = pno + " / " + total;
				// Right-aligns the page number 24 points from the right edge, on the same baseline
				// as the watermark, 20 points above the bottom.
				canvas.drawText(tail, 595f - noPaint.measureText(tail) - 24f, 842f - 20f, noPaint);
				doc.finishPage(page);
			}
			// The whole PDF is buffered in memory before saving, so memory use grows with page
			// count.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			doc.writeTo(bos);
			byte[] pdfBytes = bos.toByteArray();
			String rel = buildFileName(r);
			return saveToDownloads(ctx, rel, pdfBytes);
		}
		finally
		{
			// Closing in finally releases the document even when a page read or the save throws.
			doc.close();
		}
	}

	private static String buildFileName(DownloadRecord r)
	{
		// A null record, null title or empty title falls back to a fixed default title.
		String title = r != null && r.title != null && !r.title.isEmpty()
				? r.title : "医护之家文档";
		// 净化文件名，防路径穿越/非法字符
		StringBuilder safe = new StringBuilder();
		// Keeps at most 40 characters and replaces path separators, reserved characters and
		// control characters with '_': "a/b:c" becomes "a_b_c".
		for (int i = 0; i < title.length() && safe.length() < 40; i++)
		{
			char c = title.charAt(i);
			boolean bad = (c == '/' || c == '\\' || c == ':' || c == '*' || c == '?'
					|| c == '"' || c == '<' || c == '>' || c == '|' || c < 0x20);
			safe.append(bad ? '_' : c);
		}
		String ts = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.CHINA).format(new Date());
		// The timestamp is to the minute, so two exports of the same title within one minute
		// produce the same name.
		return safe + "-" + ts + ".pdf";
	}

	/** 写入系统 Download/医护之家：API≥29 走 MediaStore，以下直接写公共目录并通知媒体扫描；返回展示路径。 */
	private static String saveToDownloads(Context ctx, String fileName, byte[] pdf) throws Exception
	{
		// From API 29 the MediaStore insert needs no storage permission; below that, export has
		// already checked WRITE_EXTERNAL_STORAGE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			ContentValues cv = new ContentValues();
			cv.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
			cv.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
			cv.put(MediaStore.Downloads.RELATIVE_PATH,
					Environment.DIRECTORY_DOWNLOADS + "/医护之家");
			Uri uri = ctx.getContentResolver()
					.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
			// A null Uri means the provider refused the insert, which is reported as the folder
			// being unwritable.
			if (uri == null) throw new IOException("系统下载目录不可写");
			OutputStream os = null;
			try
			{
				os = ctx.getContentResolver().openOutputStream(uri);
				if (os == null) throw new IOException("系统下载目录不可写");
				os.write(pdf);
				os.flush();
			}
			finally { OfflineCipher.closeQuietly(os); }
		}
		else
		{
			File dir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS), "医护之家");
			// Fails only when the folder is missing and cannot be created; an existing folder is
			// reused.
			if (!dir.exists() && !dir.mkdirs()) throw new IOException("建目录失败：" + dir.getAbsolutePath());
			File out = new File(dir, fileName);
			FileOutputStream fos = null;
			try
			{
				// An existing file with the same name is overwritten on this path.
				fos = new FileOutputStream(out);
				fos.write(pdf);
				fos.flush();
			}
			finally { OfflineCipher.closeQuietly(fos); }
			// The media scan makes the new file visible to other apps; its callback is null, so
			// the method does not wait for it.
			MediaScannerConnection.scanFile(ctx, new String[]{ out.getAbsolutePath() },
					new String[]{ "application/pdf" }, null);
		}
		// Returns the same relative display path on both API branches rather than a file system
		// path.
		return "下载/" + "医护之家" + "/" + fileName;
	}

}
