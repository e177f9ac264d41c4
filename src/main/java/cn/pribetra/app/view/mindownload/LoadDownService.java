/*
 * Foreground service that keeps the list of video downloads and starts, pauses, queues or removes
 * them on request. startDownload and startDownloadWithFlag send intents whose "video_type" extra
 * picks the action in onStartCommand. Bound clients reach deleteVideo, getDownloadBeans and
 * stopDownloads through LocalBinder. downloadBeans is loaded in onCreate when external storage is
 * mounted and saved through DownloadListUtils after several actions. When wifi-only is on and
 * there is no wifi, starts are recorded in pendingWifiVideoIds and a connectivity receiver resumes
 * them once wifi connects.
 */
package cn.pribetra.app.view.mindownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.listen.ListenVoicePack;
import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.ForegroundServiceCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.litepal.LitePal;

//管理后台下载得service

public class LoadDownService extends Service
{

	private String tag = getClass().getSimpleName();

	private List<VideoLoadDownBean> downloadBeans;
	private BroadcastReceiver wifiReceiver;
	/**
	 * Static, so it outlives any one instance. While it is true, getDownloadBeans reads the list
	 * back from storage instead of returning the in-memory list.
	 */
	private static boolean isCreate = false;

	/**
	 * 因"仅wifi下载"而暂缓的视频id
	 */
	private final Set<String> pendingWifiVideoIds = new HashSet<>();

	public static void setCreated(boolean b){
		isCreate = b;
	}


	/**
	 * This uses startForegroundService, so the platform expects the service to go foreground
	 * promptly. onStartCommand calls showForegroundNotification for every type these send.
	 */
	public static void startDownload(String videoUrl,int type){
		Context cxt = AppUtils.getApp();
		Intent intent = new Intent(cxt, LoadDownService.class);
		intent.putExtra("video_type", type);
		intent.putExtra("video_url",videoUrl);
		cxt.startForegroundService(intent);
	}

	/**
	 * Adds "all_start_or_stop". For type 1, a flag of 1 means resume an entry already in the list,
	 * and when wifi is required every unfinished entry is deferred. Any other value means a new
	 * bean carried in the intent.
	 */
	public static void startDownloadWithFlag(String videoUrl, int type, int flag) {
		Context cxt = AppUtils.getApp();
		Intent intent = new Intent(cxt, LoadDownService.class);
		intent.putExtra("video_type", type);
		intent.putExtra("video_url",videoUrl);
		intent.putExtra("all_start_or_stop",flag);
		cxt.startForegroundService(intent);
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder();
	}


	/**
	 * 删除下载
	 */
	public void deleteVideo(String videoUrl, Callback callback){
		// The entry is paused before it is removed. The file is then deleted on the app executor,
		// and the callback runs on the main thread only if the file existed, so a missing file
		// gets no callback.
		VideoLoadDownBean bean= DownloadListUtils.findByUrl(downloadBeans, videoUrl);
		if (bean != null) {
			bean.pauseLoadDown();
			DownloadListUtils.removeByUrl(downloadBeans, videoUrl);
			File file = bean.getFile();
			if (file.exists()) {
				AppUtils.getApp().getExecutor().execute(() -> {
					file.delete();
					if (callback != null) {
						 AppUtils.getMainHandler().post(() -> {
							 callback.deleteSuccess();
						 });
					}
				});
			}
		}
		// stopSelf only schedules destruction, so the list is still saved after this call.
		stopIfIdle();
		DownloadListUtils.saveList(downloadBeans);
	}

	public List<VideoLoadDownBean> getDownloadBeans()
	{
		Log.e(tag, "isCreate: "+isCreate);
		if (isCreate){
			return DownloadListUtils.loadList();
		}
		else {
			return downloadBeans;
		}
	}

	public class LocalBinder extends Binder
	{
		public LoadDownService getService()
		{
			return LoadDownService.this;
		}
	}

	public interface Callback
	{
		void deleteSuccess();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// If storage is not mounted, downloadBeans stays null; onStartCommand returns before using
		// the list in that case.
		if (AppUtils.isExternalStorageMounted()) {
			downloadBeans = DownloadListUtils.loadList();
		}
		registerWifiReceiver();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// wifiReceiver is assigned before registration is tried, so a failed registration still
		// leaves it set; the catch keeps the unregister failure from breaking destroy.
		try {
			if (wifiReceiver != null) {
				unregisterReceiver(wifiReceiver);
				wifiReceiver = null;
			}
		} catch (Exception e) {
			Log.e(tag, "unregister wifi receiver fail: " + e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any start request clears the flag, so getDownloadBeans returns the in-memory list until
		// setCreated(true) is called again.
		isCreate = false;
		if (intent != null) {
			// A service started with startForegroundService must still post its notification
			// before going back to the background, even when nothing can be downloaded.
			if (!AppUtils.isExternalStorageMounted()) {
				showForegroundNotification();
				stopForeground(true);
				return START_NOT_STICKY;
			}
			//视频类型
			int videoType = intent.getIntExtra("video_type", 0);
			//视频是全部点击的还是单个点击的
			int flag = intent.getIntExtra("all_start_or_stop", 0);
			int lastItemPosition = intent.getIntExtra("last_wait_video", 0);

			String videoUrl = intent.getStringExtra("video_url");
			Log.e("TAG", "onStartCommand: "+videoType);
			// Types 2, 5, 4 and 6 fall through to the shared ending below, which notifies, stops
			// if idle and saves. Types 1, 3, 7 and 8 and unknown types return early and skip it,
			// and unknown types post no notification.
			switch (videoType) {
				case 2:
					String url = intent.getStringExtra("video_url");
					VideoLoadDownBean videoLoadDownBeanPlans  = DownloadListUtils.findByUrl(downloadBeans, url);
					if (videoLoadDownBeanPlans != null)
						videoLoadDownBeanPlans.pauseLoadDown();
					break;
				case 3: {
					VideoLoadDownBean videoLoadDownBean = DownloadListUtils.findByUrl(downloadBeans, videoUrl);
					if (videoLoadDownBean != null)
						videoLoadDownBean.startLoadDown();
					showForegroundNotification();
					return START_NOT_STICKY;
				}
				case 5: {
					// Reuses the variables declared in case 2. The entry is paused and dropped
					// from the list, and the shared ending saves the shorter list.
					url = intent.getStringExtra("video_url");
					videoLoadDownBeanPlans  = DownloadListUtils.findByUrl(downloadBeans, url);
					if (videoLoadDownBeanPlans != null) {
						videoLoadDownBeanPlans.pauseLoadDown();
						DownloadListUtils.removeByUrl(downloadBeans, url);
					}

					break;
				}
				case 1: {
					// 如果设置了"仅wifi可下载" 且当前不在Wifi网络,则暂不启动下载
					VideoLoadDownBean firstBean;
					if (1 == flag) {
						firstBean= DownloadListUtils.findByUrl(downloadBeans, videoUrl);
					} else {
						firstBean = (VideoLoadDownBean) intent.getSerializableExtra("video_download_bean");
						downloadBeans.add(firstBean);
					}
					// When the download is deferred, a flag of 1 records every unfinished entry in
					// the list, and otherwise only the new bean. The receiver registered in
					// onCreate starts them later.
					if (ListenVoicePack.isWifiOnly() && !isWifiConnected()) {
						List<VideoLoadDownBean> targets = 1 == flag ? downloadBeans : Collections.singletonList(firstBean);
						for (VideoLoadDownBean b : targets) {
							if (b != null && !b.isCompleted()) pendingWifiVideoIds.add(b.getVideoId());
						}
						Toast.makeText(getApplicationContext(), R.string.copy_setting_wifi_only_blocked, Toast.LENGTH_LONG).show();
						Log.i(tag, "wifi-only defer: " + pendingWifiVideoIds.size());
						showForegroundNotification();
						return START_NOT_STICKY;
					}
					firstBean.startLoadDown();
					showForegroundNotification();

					LitePal.deleteAll(VideoLoadDownBean.class,"videoId = ?", firstBean.getVideoId());
					return START_NOT_STICKY;
				}
				case 7://全部暂停
					stopDownloads();
					return START_NOT_STICKY;
				case 4:
				case 6:
					break;
				case 8: {
					VideoLoadDownBean videoLoadDownBean = (VideoLoadDownBean) intent.getSerializableExtra("video_download_bean");
					if (videoLoadDownBean != null) {
						// An existing entry with this bean's id counts as already
						// present, so no second entry is added.
						videoLoadDownBean.setFileDir("");
						videoLoadDownBean.waitLoadDown();
						// The bean is marked as waiting and written to LitePal, updating the row
						// with the same videoId if one exists.
						videoLoadDownBean.saveOrUpdate("videoId = ?", videoLoadDownBean.getVideoId());
						int index=0;
						for (VideoLoadDownBean bean : downloadBeans) {
							if (bean.getVideoId().equals(videoLoadDownBean.getVideoId())) {
								index++;
							}
						}
						if(index==0) {
							downloadBeans.add(videoLoadDownBean);
						}
						Log.e(tag, "等待 ++++++ onStartCommand: " + downloadBeans.size() + "   " + LitePal.findAll(VideoLoadDownBean.class).size());
					}
					return START_NOT_STICKY;
				}
				default:
					return START_NOT_STICKY;
			}
			showForegroundNotification();
			stopIfIdle();
			DownloadListUtils.saveList(downloadBeans);
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(tag, "Service is invoke onUnbind");
		return super.onUnbind(intent);
	}

	/***
	 * 停止所有的下载
	 */
	public void stopDownloads() {
		// Only entries returned for state 1 that are loading now are paused. The list is then
		// saved and the service stops, whatever the outcome.
		List<VideoLoadDownBean> loadDownBeans = DownloadListUtils.filterByState(downloadBeans, 1);
		for (VideoLoadDownBean downBean : loadDownBeans) {
			if(downBean.isLoadingNow()) {
				downBean.pauseLoadDown();
			}
		}
		DownloadListUtils.saveList(downloadBeans);
		stopForeground(true);
		stopSelf();
	}

	private void stopIfIdle() {
		// A single entry still loading keeps the service running. Otherwise, including when the
		// list is empty, the notification is dropped and the service stops.
		List<VideoLoadDownBean> runingTask = DownloadListUtils.filterByState(downloadBeans, 1);
		Log.e(tag, "isCanStopSerivce: "+runingTask);
		for (VideoLoadDownBean bean:runingTask) {
			if(bean.isLoadingNow()){
				return;
			}
		}
		stopForeground(true);
		stopSelf();
	}

	private boolean isWifiConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) return false;
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Wifi counts only when it is the active, connected network.
			return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
		} catch (Exception e) {
			return false;
		}
	}

	private void registerWifiReceiver() {
		try {
			wifiReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						// Acts only when wifi-only is on, wifi is now connected and at least one
						// id is waiting.
						if (!ListenVoicePack.isWifiOnly() || !isWifiConnected() || pendingWifiVideoIds.isEmpty()) return;
						List<String> ids = new ArrayList<>(pendingWifiVideoIds);
						// The set is copied and cleared first, so ids whose entries were removed
						// or have finished are dropped and never retried.
						pendingWifiVideoIds.clear();
						int resumed = 0;
						for (VideoLoadDownBean b : downloadBeans) {
							if (b != null && ids.contains(b.getVideoId()) && !b.isCompleted()) {
								b.startLoadDown();
								resumed++;
							}
						}
						if (resumed > 0) showForegroundNotification();
						Log.i(tag, "wifi-only resume: " + resumed);
					} catch (Exception e) {
						Log.e(tag, "wifi-only resume fail: " + e);
					}
				}
			};
			// A receiver registered this way runs on the main thread, the same thread as
			// onStartCommand, which also changes pendingWifiVideoIds.
			registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} catch (Exception e) {
			Log.e(tag, "register wifi receiver fail: " + e);
		}
	}

	/**
	 * 展示前台notification
	 */
	public void showForegroundNotification() {
		//创建通知渠道
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String CHANNEL_ID = "DownloadService";
		// The user-visible name of the channel.
		CharSequence name = "下载服务";
		// The user-visible description of the channel.
		String description = "下载管理";
		int importance = NotificationManager.IMPORTANCE_HIGH;
		// Creating a channel with an existing id on each call is allowed; the platform keeps the
		// channel and only updates what it permits, such as name and description.
		NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
		// Configure the notification channel.
		mChannel.setShowBadge(true);
		mChannel.setDescription(description);
		mChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
		mNotificationManager.createNotificationChannel(mChannel);

		Notification notification = new Notification.Builder(this)
				.setChannelId(CHANNEL_ID)
				.setContentTitle("示例应用")
				.setContentText(getString(R.string.copy_java_load_down_service_001))
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.app_logo)
				.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.app_logo))
				.build();
		ForegroundServiceCompat.startForegroundWithDefaultType(this, 301, notification);
	}
}
