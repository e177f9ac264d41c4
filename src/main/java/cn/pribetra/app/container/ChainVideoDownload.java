/*
 * Starts an offline download of one lesson after a chain of checks: login,
 * ChainPermission.canConsume, presence of the lesson and URL, PermAxis.tryDownload and the
 * lesson's offline flag. If they pass, an asynchronous video_download quota lookup runs, and its
 * callbacks choose what happens next. The lesson may download at once, be handed to PermAxis or an
 * unlock panel, or download with a zero TTL when the lookup fails. Every path that downloads goes
 * through startDownload, which renews the local license with the server's expiry days and starts
 * LoadDownService.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.UseSceneBean;
import cn.pribetra.app.entity.learn.VideoChildBean;
import cn.pribetra.app.system.activity.perm.Perm930Gate;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.PermAxis;
import cn.pribetra.app.view.download.dlzone.LicenseStore;
import cn.pribetra.app.view.mindownload.LoadDownService;
import cn.pribetra.app.view.mindownload.VideoLoadDownBean;

import network.DataObserver;
import network.RxSchedulers;
import network.UserApiClient;

import io.reactivex.disposables.Disposable;

/**
 * Chain · 下载本讲。
 *
 * <p>先校验登录、{@link ChainPermission#canConsume}、权限轴与 {@code offline_allow}，再按
 * {@code video_download} 场景查询配额：
 * <ul>
 *   <li>未启用配额：直接下载；
 *   <li>配额用尽：交给权限轴或弹出解锁面板，解锁后再下载；
 *   <li>查询失败：记录降级后直接下载。
 * </ul>
 */
public final class ChainVideoDownload {
  /** 配额场景码。 */
  private static final String SCENE_VIDEO_DOWNLOAD = "video_download";

  private ChainVideoDownload() {}

  /**
   * 下载当前这一讲。已发起配额查询时返回 true；校验不通过返回 false。
   */
  public static boolean downloadCurrentLesson(
      Activity act, VideoChildBean lesson, String videoUrl, String title) {
    // Returns false on any failed check; true means the lookup was issued, before any callback has
    // run.
    if (act == null) return false;
    final String uid =
        AppPreferences.getInstance().getStringOrDefault("user_id", "");
    if (uid == null || uid.isEmpty()) {
      ChainPermission.toast(act, R.string.dlzone_need_login);
      return false;
    }
    // 无资源资格直接返回
    if (!ChainPermission.canConsume(act, lesson)) return false;
    if (lesson == null
        || videoUrl == null
        || videoUrl.isEmpty()
        || lesson.getVideoId() == null
        || lesson.getVideoId().isEmpty()) {
      Toast.makeText(act, R.string.view_chain_dl_pick_lesson, Toast.LENGTH_SHORT).show();
      return false;
    }
    // A false result from PermAxis ends here without any toast from this method.
    if (!PermAxis.tryDownload(act, "video", "offline_video")) return false;
    // offline_allow 为 "0" 的课不允许离线下载
    String oa = lesson.getOfflineAllow();
    // Only an explicit "0" after trimming blocks the download; null or any other value allows it.
    if (oa != null && "0".equals(oa.trim())) {
      Toast.makeText(act, R.string.view_chain_dl_not_allowed, Toast.LENGTH_SHORT).show();
      return false;
    }
    try {
      UserApiClient.getInstance()
          .useScene(uid, SCENE_VIDEO_DOWNLOAD)
          .compose(RxSchedulers.ioToMain())
          .subscribe(new DataObserver<UseSceneBean>() {
            @Override public void onSubscribe(Disposable d) {}
            @Override public void onSuccess(UseSceneBean data) {
              // A null result or enabled 0 means no quota applies, so the download starts with a
              // TTL of 0.
              if (data == null || data.getEnabled() == 0) {
                // 未启用配额：直接下载
                startDownload(act, lesson, uid, videoUrl, title, 0);
                return;
              }
              int used = data.getUsed();
              int max = data.usableLimit();
              boolean exhausted = data.isExhausted();
              // When PermAxis.promptDownload returns true, the flow stops and this callback starts
              // no download.
              if (exhausted) {
                // 配额用尽时先交给权限轴处理，已处理则结束
                if (PermAxis.promptDownload(act, "video", "offline_video")) {
                  return;
                }
              }
              // expire_days 为空时按 0 处理
              final int expireDays = data.getExpireDays() == null ? 0 : data.getExpireDays();
              if (exhausted) {
                Perm930Gate.trackQuotaHit(SCENE_VIDEO_DOWNLOAD, "used=" + used + "/" + max);
                // Cost prefers a positive cost, else the coin cost clamped at 0: cost 0 with coin
                // cost -5 gives 0, and with 20 gives 20. Balance likewise falls back to the local
                // CoinManager value when the server's is not positive.
                int cost = data.getCost() > 0 ? data.getCost() : Math.max(0, data.getCoinCost());
                int balance = data.getBalance() > 0 ? data.getBalance() : CoinManager.getBalance(act);
                String taskCode = data.getTaskCode() == null ? "" : data.getTaskCode();
                String unlockType = data.getUnlockType() != null ? data.getUnlockType() : "";
                // Task unlock needs a task code and an unlock type that is empty or contains task;
                // a present code with type coin is not eligible.
                boolean taskEligible = !taskCode.isEmpty() && (unlockType.isEmpty() || unlockType.contains("task"));
                // The lambda passed last is the download to run after unlocking, and it carries
                // expireDays as the license TTL.
                Perm930Gate.showUnlockPanel(act, SCENE_VIDEO_DOWNLOAD, "视频下载", cost, balance,
                    taskEligible, taskCode, expireDays, true,
                    () -> startDownload(act, lesson, uid, videoUrl, title, expireDays));
              } else {
                startDownload(act, lesson, uid, videoUrl, title, expireDays);
              }
            }
            @Override public void onNetError(int code, String msg) {
              // 业务失败：记录降级后直接下载
              Log.w("VideoChain", "useScene(video_download) 失败，降级放行 code=" + code + " msg=" + msg);
              Perm930Gate.logDegraded(act, SCENE_VIDEO_DOWNLOAD, "download-biz:" + code);
              startDownload(act, lesson, uid, videoUrl, title, 0);
            }
            // super.onError is skipped for a null error; either way the failure is logged as
            // degraded and the download goes ahead with a TTL of 0.
            @Override public void onError(Throwable e) {
              // 网络异常：记录降级后直接下载
              if (e != null) super.onError(e);
              Perm930Gate.logDegraded(act, SCENE_VIDEO_DOWNLOAD, "download-net");
              startDownload(act, lesson, uid, videoUrl, title, 0);
            }
          });
      return true;
    } catch (Throwable t) {
      // 调用异常：降级直接下载
      Log.w("VideoChain", "闸口调用异常，降级放行：" + t);
      // A throw while building or subscribing downloads directly and returns that result instead
      // of true.
      return startDownload(act, lesson, uid, videoUrl, title, 0);
    }
  }

  // 续期许可、构造下载 bean 并启动 LoadDownService
  private static boolean startDownload(
      Activity act, VideoChildBean lesson, String uid, String videoUrl, String title,
      int serverTtlDays) {
    try {
      // 按服务端给出的有效天数续期本地许可
      long until = LicenseStore.renewLicense(act, uid, serverTtlDays);

      VideoLoadDownBean bean = new VideoLoadDownBean();
      bean.setUrl(videoUrl);
      // The title falls back from the argument to the lesson title, then to an empty string.
      String t = (title != null && !title.isEmpty()) ? title : (lesson.getTitle() != null ? lesson.getTitle() : "");
      bean.setTitle(t);
      bean.setCourseId(lesson.getCourseId());
      bean.setChapterId(lesson.getChapterId());
      bean.setVideoId(lesson.getVideoId());
      bean.setTotality(lesson.getVideoSize());
      bean.setFileDir("");

      Intent intent = new Intent(act, LoadDownService.class);
      intent.putExtra("video_url", bean.getUrl());
      intent.putExtra("video_type", 8);
      intent.putExtra("last_wait_video", 1);
      intent.putExtra("video_download_bean", bean);
      act.startService(intent);
      android.util.Log.i("VideoChain", "下载这一讲 videoId=" + bean.getVideoId() + " uid=" + uid
          + " license=" + until + " serverTtlDays=" + serverTtlDays);

      Toast.makeText(act, R.string.view_chain_dl_started, Toast.LENGTH_SHORT).show();
      return true;
    } catch (Throwable t) {
      // Any failure, including from the license renewal, shows a toast with the error text and
      // returns false.
      android.util.Log.w("VideoChain", "加入下载失败：" + t);
      Toast.makeText(act, act.getString(R.string.dlzone_open_failed, t.toString()),
          Toast.LENGTH_SHORT).show();
      return false;
    }
  }
}
