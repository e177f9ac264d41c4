/*
 * Renders the home-page video chain. It first works out which courses to query: a subject, an
 * explicit course id, or the user's own courses. It then fetches category lists, merges and
 * de-duplicates them into chips, and loads chapters for the selected chip. Chapters can be
 * expanded to list child lessons. Tapping a lesson plays it in an inline player that is built on
 * the first render. A bottom-bar toggle switches to an audio mode, which hands playback to a
 * separate audio player, shows a listen bar and a notification, and runs a one-second tick. The
 * parallel base lists share indexes with selCat, and chapters are cached per category id. Host
 * callbacks report page states and open full-screen or native pages when inline play or chapter
 * fetching fails. dispose cancels requests, stops the notification, and releases both players.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.shuyu.gsyvideoplayer.GSYVideoManager;

import cn.pribetra.app.R;
import cn.pribetra.app.container.scope.ScopeSources;
import cn.pribetra.app.entity.learn.FreeCourseBean;
import cn.pribetra.app.entity.learn.LearnVideoMany;
import cn.pribetra.app.entity.learn.LearnVideoTitle;
import cn.pribetra.app.entity.learn.UserCourseBean;
import cn.pribetra.app.entity.learn.VideoChapterBean;
import cn.pribetra.app.entity.learn.VideoChildBean;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.download.dlzone.DownloadItem;
import cn.pribetra.app.view.download.dlzone.OfflineVideoHelper;
import cn.pribetra.app.view.explain.ExplainPlaybackService;
import cn.pribetra.app.view.video.GFVideoPlayer;

import com.shuyu.gsyvideoplayer.player.PlayerFactory;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.CompositeDisposable;

import player.PlayerBackend;

/**
 * 主页「视频」链路渲染器：分类 chip、章节/子视频列表，视频在本页内嵌 GSY 播放器播放，
 * 可切换为音频模式（听讲条 + 通知栏控制）。
 *
 * <p>学科裁剪：经 {@code subjectTokens} 对大类名做词命中（{@link SceneTaxonomy#matches}）。
 */
@SuppressWarnings("deprecation")
public final class VideoCategoryRenderer {

  /**
   * State codes sent through host.onState. FALLBACK_AXIS is sent when no course ids or no
   * categories could be found, and it carries a message string for the host.
   */
  public static final int STATE_CONTENT = 0, STATE_LOADING = 1, STATE_EMPTY = 2,
          STATE_ERROR = 3, STATE_FALLBACK_AXIS = 4;

  /** 底部栏的下载格是否显示。 */
  private static final boolean SHOW_DOWNLOAD_CELL = true;
  /**
   * Supplies the activity and receives state and navigation callbacks. Code that needs the
   * activity re-reads it on every call, because it may be null after the page has gone.
   */
  private final VideoChainHost host;
  /**
   * Every request subscription is added here from onSubscribe, so dispose can cancel all in-flight
   * category and chapter requests with one clear.
   */
  private final CompositeDisposable disposables = new CompositeDisposable();
  /**
   * Page root. ensurePlayer adds listHost first and then inserts the player card at index 0, the
   * audio cover at 1 and the title row at 2, leaving listHost last. The listen bar is later
   * inserted at index min(1, childCount).
   */
  private final LinearLayout container;

  /**
   * Vertical list that renderPage empties and refills each time with the chip strip and the
   * chapter and child rows. It is created lazily in ensurePlayer and dropped in dispose.
   */
  private LinearLayout listHost;
  // ===== 内嵌播放器与听讲条 =====
  private GFVideoPlayer vPlayer;
  /**
   * Rounded card that wraps the inline player. It is hidden while the audio player owns playback
   * and shown again when playback is handed back to video.
   */
  private FrameLayout playerHolder;
  /**
   * Centered play icon laid over the player card. It is hidden once any lesson starts inline.
   */
  private ImageView vCoverPlay;
  private TextView vTitleView;
  private TextView vTitleSubView;
  /**
   * Placeholder laid over the player area. It is visible only while audio mode is on and no lesson
   * url has been chosen.
   */
  private View audioCover;
  /**
   * Inflated lazily the first time audio mode is applied. Until then, it and every lb* view are
   * null, so each user of them checks for null first.
   */
  private View listenBar;
  private TextView lbPlay;
  private TextView lbPrev;
  private TextView lbNext;
  private TextView lbAutoplay;
  private TextView lbSpeed;
  private TextView lbProgress;
  /**
   * Sibling lessons of the current lesson; together with curIdx it drives prev/next stepping. It
   * also identifies the lesson used for permission checks, offline copies and downloads.
   */
  private List<VideoChildBean> curKids;
  /** 本地离线副本解出的明文音频文件，用完即删。 */
  private File localAudioPlain;

  /**
   * Returns null when nothing has been played yet (curIdx is -1) or when curIdx no longer fits
   * curKids.
   */
  private VideoChildBean currentLesson() {
    return (curKids != null && curIdx >= 0 && curIdx < curKids.size())
            ? curKids.get(curIdx) : null;
  }

  /**
   * Flipped by the listen bar autoplay button, which also switches its label.
   */
  private boolean autoNext = false;
  /**
   * Play state shown by the listen bar label and sent to the notification. playInline sets it to
   * true for each new lesson, and playAudioFrom sets it from the audio player's start result.
   */
  private boolean uiPlaying = true;
  /**
   * Set to false only by onPageBackground when it switches to audio. The tick pushes notification
   * updates only while this is true.
   */
  private boolean pageVisible = true;
  /**
   * Index into SPEEDS, advanced by the speed button with wrap-around. For example, from index 3
   * (2x) the next click gives (3 + 1) % 4 = 0, back to 1.0x.
   */
  private int speedIdx = 0;
  private static final float[] SPEEDS = {1.0f, 1.25f, 1.5f, 2f};

  /**
   * Transport callbacks from the playback service. Pause and play go through setUiPlaying, so the
   * active player, the listen bar label and the notification stay in step.
   */
  private final ExplainPlaybackService.Host audioHost = new ExplainPlaybackService.Host() {
    @Override
    public void onTransportPause() {
      setUiPlaying(false);
    }

    @Override
    public void onTransportPlay() {
      setUiPlaying(true);
    }

    @Override
    public void onTransportSeekTo(long pos) {
      // The seek goes to the audio player only when audio mode is on and playback has already been
      // handed off; otherwise it goes to the inline video player. The long position is cast to int
      // milliseconds, and failures are swallowed.
      try {
        if (audioMode && audioHandoff) {
          audioPlayer.seekTo((int) pos);
        } else if (vPlayer != null) {
          vPlayer.A((int) pos);
        }
      } catch (Throwable ignored) {
      }
    }
  };

  /**
   * Next and previous step through curKids via playStep, and do nothing without an activity.
   */
  private final ExplainPlaybackService.ExtendedHost audioExtHost = new ExplainPlaybackService.ExtendedHost() {
    @Override
    public void onTransportNext() {
      Activity a = host == null ? null : host.activity();
      if (a != null) {
        playStep(a, 1);
      }
    }

    @Override
    public void onTransportPrev() {
      Activity a = host == null ? null : host.activity();
      if (a != null) {
        playStep(a, -1);
      }
    }

    @Override
    public void onTransportSpeed() {
      // The speed action reuses the listen bar button's click handler, so cycling and labelling
      // live in one place. It is a no-op until the bar has been built.
      if (lbSpeed == null) {
        return;
      }
      lbSpeed.performClick();
    }
  };

  /**
   * Main-thread handler for the progress tick. uiTickTask reposts itself every 1000 ms until
   * applyAudioMode (turning audio off) or dispose removes it.
   */
  private final Handler uiTick = new Handler(Looper.getMainLooper());
  private final Runnable uiTickTask = new Runnable() {
    @Override
    public void run() {
      // Progress text is refreshed on every tick. The notification is pushed only while the page
      // is visible.
      refreshListenProgress();
      if (pageVisible) {
        pushAudioNotification(host == null ? null : host.activity());
      }
      uiTick.postDelayed(this, 1000L);
    }
  }

  ;

  /**
   * Parallel lists: one index means the same category chip in all five. applyCategories replaces
   * them together, so their sizes always match.
   */
  private ArrayList<ListRenderer.Item> baseItems = new ArrayList<>();
  private ArrayList<String> baseIds = new ArrayList<>();
  private ArrayList<String> baseNames = new ArrayList<>();
  private ArrayList<String> baseTypes = new ArrayList<>();
  /** 每个大类所属 course_id，供取章节接口用；按科目取时为空串。 */
  private ArrayList<String> baseOwners = new ArrayList<>();

  /**
   * Index into the base lists. It survives a reload while it is still in range; selectedCatId and
   * the related getters return "" for any index outside the lists.
   */
  private int selCat = 0; // 当前选中的分类 chip
  /**
   * Set only by fetchBySubject. Once non-empty, loadChaptersFor uses the subject chapter endpoint
   * for every category.
   */
  private String curCt = ""; // 按科目取数时的科目标识
  private boolean subjectRegistered; // 是否注册了具体学科
  private String[] subjectTokens;

  /** 已取到的各分类章节（按分类 id 缓存）。 */
  private final LinkedHashMap<String, ArrayList<VideoChapterBean>> chaptersOf = new LinkedHashMap<String, ArrayList<VideoChapterBean>>();
  private final LinkedHashSet<String> expandedChapters = new LinkedHashSet<String>();
  /**
   * Category ids with a chapter request in flight. This stops renderPage and onChip from starting
   * a second request for the same id; each callback removes the id first.
   */
  private final LinkedHashSet<String> loadingCats = new LinkedHashSet<String>();
  /**
   * When non-empty, this message replaces the selected category's chapters with a retry row. It is
   * cleared by the retry tap and by a chip change.
   */
  private String chapterFetchError = "";
  /**
   * Empty means no lesson has been chosen. Audio hand-over, the cover, the play button and the
   * fullscreen button all test for emptiness.
   */
  private String playingUrl = "";
  private String pageCourseId = "";
  private int playerHeightPx = 0;
  private String playingTitle = "";
  private String playingId = "";
  private boolean audioMode = false;      // 页面是否处于音频模式（后台自动或手动）
  private final ChainAudioPlayer audioPlayer = new ChainAudioPlayer();
  private boolean audioHandoff = false;     // 播放已交给纯音频播放器
  private boolean audioUserPinned = false;  // 用户手动开启了音频模式
  private int pendingVideoSeekMs = -1;    // 音频交回视频后待补的 seek 位置
  /**
   * Index of the current lesson in curKids, or -1 before any lesson has played.
   */
  private int curIdx = -1;
  /**
   * Built once by ensureBottomBar. It is reset to null if building fails, so the next render tries
   * again.
   */
  private View bottomBar;

  private TextView barAudio;

  /**
   * Parses a seconds string. Null, blank or non-numeric text gives 0; for example " 90 " gives 90
   * and "1:30" gives 0.
   */
  private static int secOf(String s) {
    if (s == null) return 0;
    try {
      return Integer.parseInt(s.trim());
    } catch (Throwable t) {
      return 0;
    }
  }

  /**
   * Does no work; nothing is fetched or shown until load is called.
   */
  public VideoCategoryRenderer(VideoChainHost host, LinearLayout container) {
    this.host = host;
    this.container = container;
  }

  /** 载入分类列表；注册与否由 tokens 是否非空决定。 */
  public void load(String courseType, String courseId, String[] subjectTokens) {
    this.subjectTokens = subjectTokens;
    // Registration is inferred from the tokens here. Null or empty tokens mean not registered, so
    // addCategory rejects every category on the filtered pass, and keepAllOnUnmatched then refuses
    // the second pass. The result is the fallback state.
    this.subjectRegistered = subjectTokens != null && subjectTokens.length > 0;
    doLoad(courseType, courseId);
  }

  /** 载入分类列表，显式给出是否注册了具体学科。 */
  public void load(String courseType, String courseId, String[] subjectTokens, boolean subjectRegistered) {
    this.subjectTokens = subjectTokens;
    // The flag can disagree with the tokens. Registered with no tokens keeps every category on the
    // first pass. Not registered with tokens rejects all of them on the first pass, and the
    // unfiltered second pass then keeps them all, because keepAllOnUnmatched looks only at the
    // tokens.
    this.subjectRegistered = subjectRegistered;
    doLoad(courseType, courseId);
  }

  /**
   * Chooses the fetch route. A resolved subject goes to fetchBySubject. Otherwise, after the login
   * check, a resolved course id is fetched alone, and with neither subject nor course the user's
   * own courses are used.
   */
  private void doLoad(String ct, String courseId) {
    pageCourseId = courseId == null ? "" : courseId;
    Activity a = host == null ? null : host.activity();
    // Without an activity or a container nothing is requested and no state is reported, but
    // pageCourseId has already been updated.
    if (a == null || container == null) {
      return;
    }
    String subj = VideoChainSource.resolveCourseTypeId(ct);
    if (!subj.isEmpty()) {
      // 有科目 → 按科目取分类
      if (userId().isEmpty()) {
        Log.i("VideoChain", "category: 未登录 → 诚实空态（按科目链）");
        host.onState(STATE_EMPTY, a.getString(R.string.view_chain_login_first));
        return;
      }
      Log.i("VideoChain", "category: 按科目取 subj=" + subj);
      fetchBySubject(subj);
      return;
    }
    if (userId().isEmpty()) {
      Log.i("VideoChain",
              "category: 未登录 → 诚实空态（不再发请求）");
      host.onState(STATE_EMPTY, a.getString(R.string.view_chain_login_first));
      return;
    }
    // 课程号优先；否则按科目查课程；再否则按「我的课程」兜底
    String cid = VideoChainSource.resolveCourseTypeId(ct);
    String cidResolved = VideoChainSource.resolveCourseId(courseId);
    Log.i("VideoChain", "category load ct=" + cid
            + " courseId=" + cidResolved + " from=" + courseId);
    // An explicit, resolvable course id takes priority and becomes the only course walked by
    // stepCourse.
    if (!cidResolved.isEmpty()) {
      fetchByCourses(singleton(cidResolved));
    } else if (cid.isEmpty()) {
      Log.i("VideoChain",
              "category: 无科目且无课程 → 回落「我的已购课程」");
      fetchCourseIdByMyCourses();
    } else {
      fetchCourseIdBySubject(cid);
    }
  }

  /** 依次取各课程的大类并合并去重成 chip。 */
  private void fetchByCourses(final ArrayList<String> ids) {
    host.onState(STATE_LOADING, null);
    // Starts the sequential walk at index 0 with fresh accumulators. The last list is the shared
    // de-duplication key set for all courses, so a category returned by two courses becomes a
    // single chip. An empty ids list is applied at once and ends in the fallback state.
    stepCourse(ids, 0, new ArrayList<ListRenderer.Item>(), new ArrayList<String>(),
            new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>());
  }

  /** 按科目取所属大类（有 tokens 时词命中，全未命中则保留全部）。 */
  private void fetchBySubject(final String ct) {
    // Storing the subject here switches chapter loading to the subject endpoint for any category
    // chosen later.
    curCt = ct;
    host.onState(STATE_LOADING, null);
    ApiClients.getIpService().queryVideoTitleByCourseType(ct, userId())
            .timeout(12, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain())
            .subscribe(new DataObserver<ArrayList<LearnVideoTitle>>() {
              @Override
              public void onSuccess(ArrayList<LearnVideoTitle> list) {
                Activity a = host.activity();
                if (a == null) {
                  return;
                }
                ArrayList<ListRenderer.Item> b = new ArrayList<ListRenderer.Item>();
                ArrayList<String> ids = new ArrayList<String>();
                ArrayList<String> names = new ArrayList<String>();
                ArrayList<String> types = new ArrayList<String>();
                ArrayList<String> owners = new ArrayList<String>();
                ArrayList<String> seen = new ArrayList<String>();
                int raw = list == null ? -1 : list.size();
                // The first pass filters by registration and tokens. The owner is "" because
                // subject categories are not tied to one course. seen is shared by both passes,
                // but the second pass runs only when the first kept nothing.
                int kept = collectCategories(a, list, "", b, ids, names, types, owners, seen, true);
                // Example: tokens exist and every name misses, so pass one keeps 0 and pass two
                // keeps every named, de-duplicated category without filtering.
                if (kept == 0 && keepAllOnUnmatched()) {
                  Log.i("VideoChain", "tokens matched nothing, keep all (subject)");
                  kept = collectCategories(a, list, "", b, ids, names, types, owners, seen, false);
                }
                Log.i("VideoChain", "category subject=" + ct + " raw=" + raw + " added=" + kept);
                applyCategories(a, b, ids, names, types, owners);
              }

              @Override
              public void onNetError(int c, String m) {
                Log.i("VideoChain", "category subject netError ct=" + ct + " code=" + c);
                host.onState(STATE_ERROR, m);
              }

              @Override
              public void onError(Throwable e) {
                // super.onError is called only for a non-null error. The shown message comes from
                // classifyText, then a generic error string, or "" when there is no activity.
                if (e != null) {
                  super.onError(e);
                }
                Activity a = host.activity();
                String m = DataObserver.classifyText(e);
                host.onState(STATE_ERROR, a == null ? "" : m != null ? m : a.getString(R.string.copy_plan_error));
              }

              @Override
              public void onSubscribe(Disposable d) {
                disposables.add(d);
              }
            });
  }

  /** 按科目查课程号，再逐门取大类。 */
  private void fetchCourseIdBySubject(final String ct) {
    host.onState(STATE_LOADING, null);
    ApiClients.getIpService().queryFreeCourse(ct, userId())
            .timeout(12, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain())
            .subscribe(new DataObserver<FreeCourseBean>() {
              @Override
              public void onSuccess(FreeCourseBean bean) {
                ArrayList<String> ids = new ArrayList<>();
                // Course ids are normalised to trimmed strings. Null, blank and the literal text
                // "null" are skipped, and duplicates are dropped in first-seen order.
                if (bean != null && bean.getLstFreeExamCategory() != null) {
                  for (FreeCourseBean.LstFreeExamCategoryBean c : bean.getLstFreeExamCategory()) {
                    if (c == null || c.getCourseId() == null) {
                      continue;
                    }
                    String cid = String.valueOf(c.getCourseId()).trim();
                    if (!cid.isEmpty() && !"null".equals(cid) && !ids.contains(cid)) {
                      ids.add(cid);
                    }
                  }
                }
                // No usable course under this subject, so the host falls back to the axis list
                // page with a need-course message.
                if (ids.isEmpty()) {
                  Activity a = host.activity();
                  Log.i("VideoChain", "category: 科目下无课程 → 回落轴列表页");
                  host.onState(STATE_FALLBACK_AXIS, a == null ? "" : a.getString(R.string.copy_video_chain_need_course));
                  return;
                }
                Log.i("VideoChain", "category subject=" + ct + " courses=" + ids.size() + " " + ids);
                // The first course id is remembered through VideoChainSource before the per-course
                // walk begins.
                VideoChainSource.rememberCourseId(ids.get(0));
                fetchByCourses(ids);
              }

              @Override
              public void onNetError(int c, String m) {
                Log.i("VideoChain", "category netError code=" + c);
                host.onState(STATE_ERROR, m);
              }

              @Override
              public void onError(Throwable e) {
                if (e != null) {
                  super.onError(e);
                }
                Activity a = host.activity();
                String m = DataObserver.classifyText(e);
                host.onState(STATE_ERROR, a == null ? "" : m != null ? m : a.getString(R.string.copy_plan_error));
              }

              @Override
              public void onSubscribe(Disposable d) {
                disposables.add(d);
              }
            });
  }

  /** 无科目兜底：从「我的课程」取有视频的课程号（按视频数降序，最多 5 门）。 */
  private void fetchCourseIdByMyCourses() {
    host.onState(STATE_LOADING, null);
    ApiClients.getIpService().queryUserCourse(userId())
            .timeout(12, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain())
            .subscribe(new DataObserver<ArrayList<UserCourseBean>>() {
              @Override
              public void onSuccess(ArrayList<UserCourseBean> list) {
                ArrayList<UserCourseBean> withVideo = new ArrayList<UserCourseBean>();
                if (list != null) {
                  for (UserCourseBean it : list) {
                    // Only courses with a non-null, positive video count are considered.
                    if (it != null && it.getVideoCount() != null && it.getVideoCount() > 0) {
                      withVideo.add(it);
                    }
                  }
                }
                // Sorts by video count, highest first. For example, counts 3, 12 and 7 sort to 12,
                // 7 and 3.
                Collections.sort(withVideo, new Comparator<UserCourseBean>() {
                  @Override
                  public int compare(UserCourseBean o1, UserCourseBean o2) {
                    int a = o1.getVideoCount() == null ? 0 : o1.getVideoCount();
                    int b = o2.getVideoCount() == null ? 0 : o2.getVideoCount();
                    return b - a;
                  }
                });
                // Caps the list at five distinct ids. The cap checks ids.size(), so skipped or
                // duplicate entries do not use up a slot.
                final int CAP = 5;
                ArrayList<String> ids = new ArrayList<String>();
                for (UserCourseBean it : withVideo) {
                  if (ids.size() >= CAP) {
                    break;
                  }
                  // The course model id is preferred; the plain course id is used when the model
                  // id is null, blank or "null".
                  String id = it.getCourseModelId();
                  if (id == null || id.trim().isEmpty() || "null".equals(id.trim())) {
                    id = it.getCourseId();
                  }
                  if (id == null) {
                    continue;
                  }
                  String s = id.trim();
                  if (!s.isEmpty() && !"null".equals(s) && !ids.contains(s)) {
                    ids.add(s);
                  }
                }
                Activity a = host.activity();
                if (ids.isEmpty()) {
                  Log.i("VideoChain", "category: 我的课程也为空 → 回落轴列表页");
                  host.onState(STATE_FALLBACK_AXIS, a == null ? "" : a.getString(R.string.copy_video_chain_need_course));
                  return;
                }
                Log.i("VideoChain", "category myCourses=" + ids.size() + " " + ids);
                VideoChainSource.rememberCourseId(ids.get(0));
                fetchByCourses(ids);
              }

              @Override
              public void onNetError(int c, String m) {
                Log.i("VideoChain", "category myCourses netError code=" + c);
                Activity a = host.activity();
                // Network error text is trimmed. When it is null or empty, a server-busy string is
                // used instead.
                host.onState(STATE_ERROR, a == null ? "" : m != null && !m.trim().isEmpty() ? m.trim() : a.getString(R.string.copy_net_server_busy));
              }

              @Override
              public void onError(Throwable e) {
                if (e != null) {
                  super.onError(e);
                }
                Activity a = host.activity();
                String m = DataObserver.classifyText(e);
                host.onState(STATE_ERROR, a == null ? "" : m != null ? m : a.getString(R.string.copy_plan_error));
              }

              @Override
              public void onSubscribe(Disposable d) {
                disposables.add(d);
              }
            });
  }

  /** 取第 idx 门课的大类并入桶，然后递归下一门；全部取完后应用分类。 */
  private void stepCourse(final ArrayList<String> ids, final int idx,
                          final ArrayList<ListRenderer.Item> b, final ArrayList<String> cids, final ArrayList<String> names,
                          final ArrayList<String> types, final ArrayList<String> owners, final ArrayList<String> seen) {
    // Base case: every course has been fetched. Each success calls stepCourse with idx + 1, so
    // requests run one at a time, and chip order follows the order of ids and then the server's
    // order.
    if (idx >= ids.size()) {
      Activity a = host.activity();
      if (a == null) {
        return;
      }
      Log.i("VideoChain", "category merged courses=" + ids.size()
              + " kept=" + b.size());
      applyCategories(a, b, cids, names, types, owners);
      return;
    }
    final String cid = ids.get(idx);
    ApiClients.getIpService().queryLearnVideoTitle(userId(), cid)
            .timeout(12, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain())
            .subscribe(new DataObserver<ArrayList<LearnVideoTitle>>() {
              @Override
              public void onSuccess(ArrayList<LearnVideoTitle> list) {
                Activity a = host.activity();
                if (a == null) {
                  return;
                }
                int raw = list == null ? -1 : list.size();
                // The owner is this course's id, so chapter loading can later pass the owning
                // course for the chip.
                int kept = collectCategories(a, list, cid, b, cids, names, types, owners, seen, true);
                if (kept == 0 && keepAllOnUnmatched()) {
                  Log.i("VideoChain", "tokens matched nothing, keep all (course)");
                  kept = collectCategories(a, list, cid, b, cids, names, types, owners, seen, false);
                }
                Log.i("VideoChain", "category course=" + cid + " raw=" + raw + " added=" + kept);
                stepCourse(ids, idx + 1, b, cids, names, types, owners, seen);
              }

              @Override
              public void onNetError(int c, String m) {
                // A network error or other error at any course stops the walk. Categories gathered
                // from earlier courses are not applied, and the page shows the error state.
                Log.i("VideoChain", "category netError course=" + cid + " code=" + c);
                host.onState(STATE_ERROR, m);
              }

              @Override
              public void onError(Throwable e) {
                if (e != null) {
                  super.onError(e);
                }
                Activity a = host.activity();
                String m = DataObserver.classifyText(e);
                host.onState(STATE_ERROR, a == null ? "" : m != null ? m : a.getString(R.string.copy_plan_error));
              }

              @Override
              public void onSubscribe(Disposable d) {
                disposables.add(d);
              }
            });
  }

  /**
   * Returns how many entries were newly added. A null or empty list gives 0, which lets the caller
   * run the keep-all pass when tokens exist.
   */
  private int collectCategories(Activity a, ArrayList<LearnVideoTitle> list, String courseId,
                                ArrayList<ListRenderer.Item> b, ArrayList<String> cids, ArrayList<String> names,
                                ArrayList<String> types, ArrayList<String> owners, ArrayList<String> seen, boolean allowAll) {
    int added = 0;
    if (list != null && !list.isEmpty()) {
      for (LearnVideoTitle bean : list) {
        if (addCategory(a, bean, courseId, b, cids, names, types, owners, seen, allowAll)) {
          added++;
        }
      }
    }
    return added;
  }

  /**
   * Only the tokens decide whether the unfiltered second pass runs; subjectRegistered plays no
   * part.
   */
  private boolean keepAllOnUnmatched() {
    return subjectTokens != null && subjectTokens.length > 0;
  }

  /**
   * allowAll=true 时：未注册学科则不收录，注册了则按学科 tokens 词命中裁剪；
   * false 时全量收录。按 id（无 id 时按课程+名称）去重。返回是否入账。
   */
  private boolean addCategory(Activity a, LearnVideoTitle bean, String courseId,
                              ArrayList<ListRenderer.Item> b, ArrayList<String> cids, ArrayList<String> names,
                              ArrayList<String> types, ArrayList<String> owners, ArrayList<String> seen, boolean allowAll) {
    // Entries without a name never become chips, in either pass.
    if (bean == null || bean.getName() == null || bean.getName().isEmpty()) {
      return false;
    }
    if (allowAll && !subjectRegistered) {
      return false;
    }
    // Token matching is done by SceneTaxonomy.matches on the category name, and only on the
    // filtered pass.
    if (allowAll && subjectTokens != null && subjectTokens.length > 0
            && !SceneTaxonomy.matches(subjectTokens, bean.getName())) {
      return false;
    }
    String id = bean.getId() == null ? "" : bean.getId();
    // The de-duplication key is the id when present, otherwise the course id plus "|" plus the
    // name. For example, an id-less "Algebra" in courses "7" and "9" gives "7|Algebra" and
    // "9|Algebra", two separate chips.
    String key = id.isEmpty() ? (courseId + "|" + bean.getName()) : id;
    if (seen.contains(key)) {
      return false;
    }
    // The key is recorded before the item is built. Each of the five output lists then gets
    // exactly one entry, which keeps their indexes aligned.
    seen.add(key);
    // 副标题：有视频条数优先，否则用类型名
    String type = bean.getListType() == null ? "" : bean.getListType();
    String sub;
    // The subtitle uses the formatted video count when it is positive, otherwise the type name or
    // "".
    if (bean.getVideoCount() > 0) {
      sub = a.getString(R.string.copy_video_chain_video_count, bean.getVideoCount());
    } else {
      sub = bean.getTypeName() == null ? "" : bean.getTypeName();
    }
    // List type "1" gets the flat badge. Every other value, including "", gets the chapter badge.
    String badge = a.getString("1".equals(type)
            ? R.string.copy_video_chain_badge_flat : R.string.copy_video_chain_badge_chapter);
    b.add(new ListRenderer.Item(3, bean.getName(), sub, badge, false, 0));
    cids.add(id);
    names.add(bean.getName());
    types.add(type);
    owners.add(courseId);
    return true;
  }

  private void applyCategories(Activity a, ArrayList<ListRenderer.Item> items, ArrayList<String> ids,
                               ArrayList<String> names, ArrayList<String> types, ArrayList<String> owners) {
    // An empty result leaves the previous base lists and selCat untouched and sends the fallback
    // state.
    if (items.isEmpty()) {
      Log.i("VideoChain", "no courseId/category → fallback axis list");
      host.onState(STATE_FALLBACK_AXIS, a.getString(R.string.copy_video_chain_no_category));
      return;
    }
    // selCat is kept while it is in range for the new lists; otherwise it returns to the first
    // chip.
    if (selCat < 0 || selCat >= ids.size()) {
      selCat = 0;
    }
    // The lists are replaced by reference; every caller passes freshly built lists.
    baseItems = items;
    baseIds = ids;
    baseNames = names;
    baseTypes = types;
    baseOwners = owners;
    renderPage();
  }

  /**
   * Returns a one-element list holding the trimmed value, or an empty list for null or blank
   * input.
   */
  private static ArrayList<String> singleton(String s) {
    ArrayList<String> list = new ArrayList<String>();
    if (s != null && !s.trim().isEmpty()) {
      list.add(s.trim());
    }
    return list;
  }

  /**
   * Reads "user_id" from preferences. An empty result is treated as logged out by every caller.
   */
  private static String userId() {
    String s = AppPreferences.getInstance().getString("user_id", "");
    return s != null ? s : "";
  }

  /**
   * True only when chapters for the selected category are cached and non-empty. It is false while
   * they are loading, after an error, or when the category is empty.
   */
  public boolean hasExpandableGroups() {
    ArrayList<VideoChapterBean> content = chaptersOf.get(selectedCatId());
    return content != null && !content.isEmpty();
  }

  /**
   * Collapses everything if any chapter of the selected category is expanded; otherwise expands
   * every chapter that has an id. For example, with chapters a, b and c and only b expanded, all
   * collapse and it returns false; with none expanded, all three open and it returns true.
   */
  public boolean toggleExpandAll() {
    ArrayList<VideoChapterBean> content = chaptersOf.get(selectedCatId());
    if (content == null || content.isEmpty()) {
      return false;
    }
    // One expanded chapter is enough to decide that this toggle collapses.
    boolean anyExpanded = false;
    for (VideoChapterBean bean : content) {
      if (bean != null && bean.getId() != null
              && expandedChapters.contains(bean.getId())) {
        anyExpanded = true;
        break;
      }
    }
    expandedChapters.clear();
    if (!anyExpanded) {
      for (VideoChapterBean bean : content) {
        if (bean != null && bean.getId() != null) {
          expandedChapters.add(bean.getId());
        }
      }
    }
    renderPage();
    // 返回是否变为全部展开
    return !anyExpanded;
  }

  /** 页面切到后台：视频播放中则自动切到音频模式。 */
  public void onPageBackground() {
    // Returns early without an inline player or when audio mode is already on. A pinned audio mode
    // therefore leaves pageVisible true, and the tick keeps pushing notifications.
    if (vPlayer == null || audioMode) {
      return;
    }
    Activity a = host == null ? null : host.activity();
    if (a == null) {
      return;
    }
    // No hand-over is started while the activity is finishing or destroyed.
    if (!a.isFinishing() && !a.isDestroyed()) {
      audioMode = true;
      // audioUserPinned stays false on this path, so onPageForeground switches back to video.
      pageVisible = false;
      applyAudioMode(a);
    }
  }

  /** 页面回到前台：手动开启的音频模式保持；后台自动切的恢复为视频。 */
  public void onPageForeground() {
    pageVisible = true;
    // A manually pinned audio mode survives the return to the foreground; only the bar, progress
    // and notification are refreshed.
    if (audioUserPinned) {
      Activity a = host == null ? null : host.activity();
      if (a != null) {
        if (listenBar != null) {
          listenBar.setVisibility(View.VISIBLE);
        }
        refreshListenProgress();
        pushAudioNotification(a);
      }
      return;
    }
    if (!audioMode) {
      return;
    }
    Activity a = host == null ? null : host.activity();
    if (a == null) {
      return;
    }
    // An automatic audio mode is undone here, and applyAudioMode hands playback back to the video
    // player at the audio position.
    audioMode = false;
    applyAudioMode(a);
  }

  /**
   * The manual toggle also sets the pinned flag to the new mode, so turning audio off unpins it as
   * well.
   */
  private void toggleAudioMode(Activity a) {
    audioMode = !audioMode;
    audioUserPinned = audioMode;
    applyAudioMode(a);
  }

  /**
   * Called on every toggle, on background and foreground changes, and after each renderPage in
   * audio mode. The audioHandoff guards in both hand-over methods keep repeated calls from
   * restarting playback.
   */
  private void applyAudioMode(Activity a) {
    try {
      // A failed listen bar is only logged; the rest still runs, with null views skipped.
      if (audioMode && listenBar == null) {
        ensureListenBar(a);
      }
    } catch (Throwable t) {
      Log.w("VideoChain", "听讲条起不来：" + t);
    }
    if (audioMode) {
      handOffAudioFromVideo(a);
    } else {
      handOffVideoFromAudio(a);
    }
    // The cover appears only in audio mode when no lesson url has been chosen.
    if (audioCover != null) {
      audioCover.setVisibility(audioMode && (playingUrl == null || playingUrl.isEmpty())
              ? View.VISIBLE : View.GONE);
    }
    if (listenBar != null) {
      listenBar.setVisibility(audioMode ? View.VISIBLE : View.GONE);
    }
    if (barAudio != null) {
      barAudio.setText(audioMode ? R.string.view_chain_audio_mode_on : R.string.view_chain_audio_mode);
      barAudio.setTextColor(a.getResources().getColor(audioMode ? R.color.color_brand_deep : R.color.color_text_aux));
    }
    // Registering both hosts routes notification transport actions back to this renderer while
    // audio mode is on.
    if (audioMode) {
      ExplainPlaybackService.registerHost(audioHost);
      ExplainPlaybackService.registerExtendedHost(audioExtHost);
      ExplainPlaybackService.setForeground(false);
      // Removing before posting keeps a single tick loop, even though applyAudioMode runs on every
      // render in audio mode.
      uiTick.removeCallbacks(uiTickTask);
      uiTick.post(uiTickTask);
      pushAudioNotification(a);
    } else {
      // Leaving audio mode stops the tick, detaches both hosts and stops the service's playback.
      uiTick.removeCallbacks(uiTickTask);
      ExplainPlaybackService.unregisterHost(audioHost);
      ExplainPlaybackService.unregisterExtendedHost(audioExtHost);
      ExplainPlaybackService.stopPlayback(a);
    }
    Log.i("VideoChain", "音频模式=" + audioMode);
  }

  /** 视频 → 音频接力：记下视频位置，暂停并释放视频，从该位置起播音频。 */
  private void handOffAudioFromVideo(Activity a) {
    // Re-entry guard; the flag stays set until handOffVideoFromAudio or dispose clears it.
    if (audioHandoff) {
      return;
    }
    // The flag is set before the url check. With no lesson chosen the hand-over counts as done, so
    // the next playInline sends the lesson straight to the audio path.
    audioHandoff = true;
    if (playingUrl == null || playingUrl.isEmpty()) {
      return;
    }
    // The position is read first, while the video session is still live, so audio resumes where
    // the video was.
    int pos = 0;
    try {
      pos = vPlayer == null ? 0 : vPlayer.getCurrentPositionWhenPlaying();
    } catch (Throwable ig) {
    }
    try {
      if (vPlayer != null) {
        vPlayer.getCurrentPlayer().onVideoPause();
      }
    } catch (Throwable ig) {
    }
    try {
      // The shared video manager is released so the video stops before the audio player starts.
      GSYVideoManager.releaseAllVideos();
    } catch (Throwable ig) {
    }
    if (playerHolder != null) {
      playerHolder.setVisibility(View.GONE);
    }
    startAudioForCurrent(pos);
  }

  /** 音频 → 视频接力：关音频播放器，按当前集从音频位置重新起播视频。 */
  private void handOffVideoFromAudio(Activity a) {
    if (!audioHandoff) {
      return;
    }
    // The audio position is taken before release so the video can resume from it.
    int pos = audioPlayer.pos();
    audioPlayer.release();
    // Any decrypted local audio file is deleted as soon as audio stops owning playback.
    cleanupLocalAudioPlain();
    audioHandoff = false;
    if (playerHolder != null) {
      playerHolder.setVisibility(View.VISIBLE);
    }
    if (playingUrl == null || playingUrl.isEmpty()) {
      return;
    }
    // playInline starts the video from the beginning. The stored position is applied afterwards by
    // polling until the player reports a duration.
    pendingVideoSeekMs = pos;
    playInline(a, playingUrl, playingTitle, playingId, curKids, curIdx);
    applyPendingVideoSeek();
    Log.i("VideoChain", "音频接力 音频→视频 pos=" + pos);
  }

  /** 播放器就绪后补 seek（接力回视频用，至多试 ~5s）。 */
  private void applyPendingVideoSeek() {
    // A zero or negative value means there is nothing to seek to, so a hand-back at position 0
    // simply starts from the start.
    if (pendingVideoSeekMs <= 0 || vPlayer == null) {
      return;
    }
    final int target = pendingVideoSeekMs;
    // First check after 250 ms, then every 250 ms for up to 20 runs in all, about 5 s. If the
    // player never reports a duration, the pending value stays set.
    vPlayer.postDelayed(new Runnable() {
      private int tries = 20;

      @Override
      public void run() {
        try {
          if (vPlayer == null) {
            return;
          }
          if (vPlayer.getDuration() > 0) { // 未就绪时 duration=0，seek 会丢
            vPlayer.A(target);
            pendingVideoSeekMs = -1;
            Log.i("VideoChain", "交回视频补 seek=" + target);
            return;
          }
        } catch (Throwable ig) {
        }
        if (--tries > 0) {
          try {
            vPlayer.postDelayed(this, 250L);
          } catch (Throwable ig) {
          }
        }
      }
    }, 250L);
  }

  private void startAudioForCurrent(int startMs) {
    if (playingUrl == null || playingUrl.isEmpty()) {
      return;
    }
    Activity a = host == null ? null : host.activity();
    // Does nothing when ChainPermission.canConsume rejects the current lesson.
    if (!ChainPermission.canConsume(a, currentLesson())) {
      return;
    }
    // Negative start positions are clamped to 0.
    int start = Math.max(0, startMs);
    // When offline, only a local downloaded copy can be played; a missing copy shows a toast and
    // nothing starts.
    if (!ChainPermission.online(a)) {
      // 离线：只能播本地副本
      DownloadItem item = ChainPermission.localCopyFor(a, currentLesson());
      if (item == null) {
        ChainPermission.toast(a, R.string.chain_offline_no_copy);
        return;
      }
      startAudioFromLocal(a, item, start);
      return;
    }
    playAudioFrom(playingUrl, start);
  }

  /** 后台线程解出本地副本再播；解不开则回退在线地址。 */
  private void startAudioFromLocal(final Activity a, final DownloadItem item, final int start) {
    // The hand-over flag and pause label are set at once, before decryption finishes, so the
    // listen bar already shows playback as starting.
    audioHandoff = true;
    if (lbPlay != null) {
      lbPlay.setText(R.string.copy_listen_pause);
    }
    // Decryption runs on a worker thread. Both outcomes are posted back with runOnUiThread,
    // because the audio player and views are used on the main thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        final File plain;
        try {
          plain = OfflineVideoHelper.decryptToPlain(a, item);
        } catch (Throwable t) {
          // If decryption fails, playback falls back to the online url at the same start position.
          Log.w("VideoChain", "本地副本解开失败：" + t);
          if (a != null) {
            a.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                playAudioFrom(playingUrl, start);
              }
            });
          }
          return;
        }
        if (a == null) {
          return;
        }
        a.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The file handle is kept so cleanupLocalAudioPlain can delete it on hand-back or in
            // dispose.
            localAudioPlain = plain;
            playAudioFrom(plain.getAbsolutePath(), start);
          }
        });
      }
    }, "chain-audio-local").start();
  }

  private void playAudioFrom(String src, int startMs) {
    // The start result decides uiPlaying and the label. The hand-over flag is set even when
    // starting fails.
    boolean ok = audioPlayer.play(src, startMs);
    audioHandoff = true;
    uiPlaying = ok;
    if (lbPlay != null) {
      lbPlay.setText(ok ? R.string.copy_listen_pause : R.string.copy_listen_play);
    }
    Log.i("VideoChain", "音频播放器起播 pos=" + startMs + " ok=" + ok);
  }

  private void cleanupLocalAudioPlain() {
    // The field is cleared before deleting, so a second call does nothing. Delete failures are
    // ignored.
    File plain = localAudioPlain;
    localAudioPlain = null;
    if (plain != null) {
      try {
        OfflineVideoHelper.deletePlain(plain);
      } catch (Throwable ignored) {
      }
    }
  }

  private void pushAudioNotification(Activity a) {
    if (a == null || !audioMode) {
      return;
    }
    // 接力态无视频播放器也照常推送；既无播放器又未接力才跳过
    if (!audioHandoff && vPlayer == null) {
      return;
    }
    try {
      // Title, duration, position and speed come from whichever player is active: the audio player
      // after hand-over, otherwise the video.
      ExplainPlaybackService.startPlaybackWithSubtext(a, playingTitle,
              activeDur(), uiPlaying, activePos(), SPEEDS[speedIdx],
              a.getString(R.string.view_chain_audio_mode_notify));
    } catch (Throwable t) {
      Log.w("VideoChain", "通知栏更新失败：" + t);
    }
  }

  private void setUiPlaying(boolean playing) {
    // The state is recorded first; the call is then routed to the audio player when it owns
    // playback, otherwise to the inline video player.
    uiPlaying = playing;
    try {
      if (audioMode && audioHandoff) {
        if (playing) {
          audioPlayer.resume();
        } else {
          audioPlayer.pause();
        }
      } else if (vPlayer != null) {
        if (playing) {
          vPlayer.getCurrentPlayer().onVideoResume(false);
        } else {
          vPlayer.getCurrentPlayer().onVideoPause();
        }
      }
      if (lbPlay != null) {
        lbPlay.setText(playing ? R.string.copy_listen_pause : R.string.copy_listen_play);
      }
    } catch (Throwable t) {
      Log.w("VideoChain", "播放暂停失败：" + t);
    }
    if (audioMode) {
      pushAudioNotification(host == null ? null : host.activity());
    }
  }

  private void hide(View root, int id) {
    try {
      // A widget missing from the inflated layout is simply skipped.
      View v = root.findViewById(id);
      if (v != null) {
        v.setVisibility(View.GONE);
      }
    } catch (Throwable e) {
      /* ignore: optional widget */
    }
  }

  /** 听讲条：播放/暂停、上一课/下一课、自动连播、倍速、进度。 */
  private void ensureListenBar(final Activity a) {
    // Built once; later audio-mode changes only switch its visibility.
    if (listenBar != null) {
      return;
    }
    // Inflated without a parent and attached to container at the end of this method.
    listenBar = LayoutInflater.from(a).inflate(R.layout.view_listen_bar, null, false);
    listenBar.setVisibility(View.VISIBLE);
    lbPlay = (TextView) listenBar.findViewById(R.id.listen_play);
    lbPrev = (TextView) listenBar.findViewById(R.id.listen_prev);
    lbNext = (TextView) listenBar.findViewById(R.id.listen_next);
    lbAutoplay = (TextView) listenBar.findViewById(R.id.listen_autoplay);
    lbSpeed = (TextView) listenBar.findViewById(R.id.listen_speed);
    lbProgress = (TextView) listenBar.findViewById(R.id.listen_progress);
    // Controls the listen bar layout offers but this page does not use are hidden.
    hide(listenBar, R.id.listen_replay);
    hide(listenBar, R.id.listen_settings);
    hide(listenBar, R.id.listen_with_answer);
    hide(listenBar, R.id.listen_sfx);
    lbPrev.setText(R.string.view_chain_prev_lesson);
    lbNext.setText(R.string.view_chain_next_lesson);
    lbPlay.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The play button acts only when an inline player exists. In audio mode with no lesson
        // chosen, it shows a pick-a-lesson toast instead.
        if (vPlayer == null) {
          return;
        }
        if (audioMode && (playingUrl == null || playingUrl.isEmpty())) {
          Toast.makeText(a, R.string.view_chain_audio_pick_lesson, Toast.LENGTH_SHORT).show();
          return;
        }
        try {
          setUiPlaying(!uiPlaying);
        } catch (Throwable t) {
          Log.w("VideoChain", "播放暂停失败：" + t);
        }
      }
    });
    lbPrev.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        playStep(a, -1);
      }
    });
    lbNext.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        playStep(a, 1);
      }
    });
    lbAutoplay.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        autoNext = !autoNext;
        lbAutoplay.setText(autoNext ? R.string.view_chain_autoplay_on : R.string.view_chain_autoplay_off);
      }
    });
    lbSpeed.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Each click advances one step through 1.0, 1.25, 1.5 and 2x, then wraps to 1.0. The speed
        // is set on both the audio and video players at once.
        speedIdx = (speedIdx + 1) % SPEEDS.length;
        float speed = SPEEDS[speedIdx];
        // The label shows the float as text, for example "1.25" or "2.0".
        lbSpeed.setText(a.getString(R.string.view_chain_speed_fmt, String.valueOf(speed)));
        try {
          audioPlayer.setSpeed(speed);
          if (vPlayer != null) {
            vPlayer.setSpeed(speed);
          }
        } catch (Throwable t) {
          Log.w("VideoChain", "倍速设置失败：" + t);
        }
      }
    });
    // The starting labels match the first build, when autoNext is false and speedIdx is 0.
    lbAutoplay.setText(R.string.view_chain_autoplay_off);
    lbSpeed.setText(a.getString(R.string.view_chain_speed_fmt, "1.0"));
    // Placed right after the player card, or at index 0 when the container is still empty.
    container.addView(listenBar, Math.min(1, container.getChildCount()));
    refreshListenProgress();
  }

  private void refreshListenProgress() {
    if (lbProgress == null) {
      return;
    }
    // Skipped when neither audio mode nor an inline player could supply a position.
    if (!audioMode && vPlayer == null) {
      return;
    }
    try {
      // Shown as "mm:ss / mm:ss" of the active source, for example "02:05 / 10:00".
      lbProgress.setText(fmtMs(activePos()) + " / " + fmtMs(activeDur()));
    } catch (Throwable ignored) {
    }
  }

  private void playStep(Activity a, int delta) {
    // Does nothing until a lesson has been played from a child list.
    if (curKids == null || curIdx < 0) {
      return;
    }
    int next = curIdx + delta;
    // For example, curIdx 0 with delta -1 gives -1, out of range, so the first-lesson toast shows.
    // A null sibling at a valid index is ignored without a toast.
    if (next >= 0 && next < curKids.size()) {
      VideoChildBean bean = curKids.get(next);
      if (bean == null) {
        return;
      }
      playInline(a, bean.getVideoUrl(), bean.getTitle() == null ? "" : bean.getTitle(),
              bean.getId() == null ? "" : bean.getId(), curKids, next);
      return;
    }
    Toast.makeText(a, delta < 0 ? R.string.view_chain_first_lesson : R.string.view_chain_last_lesson,
            Toast.LENGTH_SHORT).show();
  }

  /** 在页内播放器中播放一课；无内嵌播放器或无地址时交给宿主全屏播放。 */
  private void playInline(Activity a, String url, String title, String id, List<VideoChildBean> kids, int idx) {
    // The lesson is recorded before any playback is attempted, so the full-screen fallback,
    // downloads and later hand-overs all see the same lesson.
    playingUrl = url == null ? "" : url;
    playingTitle = title == null ? "" : title;
    playingId = id == null ? "" : id;
    curKids = kids;
    curIdx = idx;
    // Each new lesson is treated as playing; playAudioFrom corrects this if the audio player fails
    // to start.
    uiPlaying = true;
    if (lbPlay != null) {
      lbPlay.setText(R.string.copy_listen_pause);
    }
    if (vPlayer != null && !playingUrl.isEmpty()) {
      // In audio mode the new lesson goes straight to the audio player from position 0; the video
      // player is not set up.
      if (audioMode) {
        startAudioForCurrent(0);
        renderPage();
        refreshListenProgress();
        pushAudioNotification(a);
        return;
      }
      try {
        vPlayer.setUp(playingUrl, false, playingTitle);
        vPlayer.setPlayTag("chain_video");
        vPlayer.H();
      } catch (Throwable t) {
        Log.w("VideoChain", "页内播放失败，回落到全屏页：" + t);
        // If inline setup fails, the host opens its full-screen page. The title, cover and render
        // steps below still run.
        host.onPlayVideo(playingUrl, playingTitle, playingId);
      }
      updateInlineTitle(playingTitle);
      scheduleTitleDuration();
      if (vCoverPlay != null) {
        vCoverPlay.setVisibility(View.GONE);
      }
      renderPage();
      if (audioMode) {
        refreshListenProgress();
      }
      return;
    }
    // With no inline player or an empty url, the host's full-screen page receives the lesson as it
    // is.
    host.onPlayVideo(playingUrl, playingTitle, playingId);
  }

  private void updateInlineTitle(String title) {
    if (vTitleView == null) {
      return;
    }
    Context ctx = vTitleView.getContext();
    // An empty title falls back to a default string. The title row starts hidden and is shown
    // here.
    vTitleView.setText(TextUtils.isEmpty(title) ? ctx.getString(R.string.b214_video_title_default) : title);
    View row = (View) vTitleView.getParent();
    if (row != null) {
      row.setVisibility(View.VISIBLE);
    }
    refreshInlineTitleSub();
  }

  /** 播放器准备好后才能读到真时长，延时补刷一次副标题。 */
  private void scheduleTitleDuration() {
    if (vPlayer == null) {
      return;
    }
    // Rechecks after 1.5 s. If the player is still not ready, the subtitle keeps showing the
    // unknown-duration text.
    vPlayer.postDelayed(new Runnable() {
      @Override
      public void run() {
        refreshInlineTitleSub();
      }
    }, 1500L);
  }

  private void refreshInlineTitleSub() {
    if (vTitleSubView == null || vPlayer == null) {
      return;
    }
    Context ctx = vTitleSubView.getContext();
    String subject = "";
    try {
      // The subject name comes from ScopeSources; a failure leaves it empty.
      subject = ScopeSources.subjectDisplayName();
    } catch (Throwable ignored) {
    }
    int dur = 0;
    try {
      dur = vPlayer.getDuration();
    } catch (Throwable ignored) {
    }
    // With a subject, the subtitle is formatted as subject plus duration; without one, it shows
    // only the duration.
    String durText = dur > 0 ? formatDuration(dur) : ctx.getString(R.string.b214_video_duration_unknown);
    vTitleSubView.setText(!TextUtils.isEmpty(subject)
            ? ctx.getString(R.string.b214_video_sub_fmt, subject, durText) : durText);
  }

  private void hideGysTopTitle() {
    try {
      if (vPlayer == null) {
        return;
      }
      // The view id "layout_top" is looked up by name at runtime. A result of 0 means the layout
      // has no such view, so nothing is hidden.
      int topId = vPlayer.getResources()
              .getIdentifier("layout_top", "id", vPlayer.getContext().getPackageName());
      if (topId != 0) {
        View top = vPlayer.findViewById(topId);
        if (top != null) {
          top.setVisibility(View.GONE);
        }
      }
    } catch (Throwable ignored) {
    }
  }

  private void initInlinePlayer() {
    try {
      // The manager class is set through PlayerFactory's static setter, so it applies to players
      // created after this call.
      PlayerFactory.setManagerClass(PlayerBackend.class);
      vPlayer.setNeedShowWifiTip(false);
      vPlayer.getBackButton().setVisibility(View.GONE);
      // 全屏按钮交给宿主打开全屏播放页
      vPlayer.getFullscreenButton().setVisibility(View.VISIBLE);
      // The fullscreen button hands the current lesson to the host, and does nothing before a
      // lesson is chosen.
      vPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (!playingUrl.isEmpty()) {
            host.onPlayVideo(playingUrl, playingTitle, playingId);
          }
        }
      }

              );
    } catch (Throwable t) {
      Log.w("VideoChain", "inline player init 部分失败：" + t);
    }
  }

  private static String fmtMs(int ms) {
    // Zero or negative gives "00:00". Minutes are not capped at 60; for example, 125400 ms gives
    // "02:05" and 3725000 ms gives "62:05".
    if (ms <= 0) {
      return "00:00";
    }
    int s = ms / 1000;
    return String.format(java.util.Locale.US, "%02d:%02d", s / 60, s % 60);
  }

  private String formatDuration(int ms) {
    int s = ms / 1000;
    // Minutes are not zero-padded; for example, 65000 ms gives "1:05".
    return String.format(Locale.CHINA, "%d:%02d", s / 60, s % 60);
  }

  private int activeDur() {
    // The audio player is the source only while audio mode is on and playback has been handed off;
    // otherwise the video is used.
    return audioMode && audioHandoff ? audioPlayer.duration() : videoDur();
  }

  private int activePos() {
    return audioMode && audioHandoff ? audioPlayer.pos() : videoPos();
  }

  private int videoDur() {
    // Returns 0 without a player or when the call fails.
    int d = 0;
    try {
      if (vPlayer != null) {
        d = vPlayer.getDuration();
      }
    } catch (Throwable ignored) {
    }
    return d;
  }

  private int videoPos() {
    int p = 0;
    try {
      if (vPlayer != null) {
        p = vPlayer.getCurrentPositionWhenPlaying();
      }
    } catch (Throwable ignored) {
    }
    return p;
  }

  /** 渲染分类 chip 与章节区：加载中/出错/空态/章节树。 */
  private void renderPage() {
    // Nothing is drawn without an activity or container.
    Activity a = host == null ? null : host.activity();
    if (a == null || container == null) {
      return;
    }
    // Until a category list has been applied, there is nothing to render.
    if (baseNames.isEmpty()) {
      return;
    }
    // The host is told the selected category on every render, not only when it changes.
    host.onVideoCategorySelected(selectedCatId(), selectedCatName());
    // The player and bottom bar are built lazily on the first render with categories.
    ensurePlayer(a);
    ensureBottomBar(a);
    listHost.removeAllViews();
    listHost.addView(chipStrip(a));
    // Null means not fetched yet. A loading note, or the error with a retry, is shown, and a fetch
    // starts only when there is no error and none is in flight.
    ArrayList<VideoChapterBean> content = chaptersOf.get(selectedCatId());
    if (content == null) {
      boolean hasError = !chapterFetchError.isEmpty();
      listHost.addView(ChainRowViews.noteRow(a, hasError ? chapterFetchError : a.getString(R.string.copy_layer_loading), hasError,
              new View.OnClickListener() {
                public void onClick(View v) {
                  // Retry clears the error and re-renders, which shows the loading note, before
                  // fetching again with no native fallback.
                  chapterFetchError = "";
                  renderPage();
                  loadChaptersFor(selectedCatId(), false);
                }
              }));
      if (!hasError && !loadingCats.contains(selectedCatId())) {
        loadChaptersFor(selectedCatId(), false);
      }
    } else if (content.isEmpty()) {
      // An empty cached list shows a no-video note instead of chapters.
      listHost.addView(ChainRowViews.noteRow(a, a.getString(R.string.copy_video_chain_chapter_no_video), false, null));
    } else {
      for (int ci = 0; ci < content.size(); ci++) {
        VideoChapterBean bean = content.get(ci);
        if (bean == null) {
          continue;
        }
        listHost.addView(chapterRow(a, bean));
        // Child rows appear only under chapters whose id is in the expanded set.
        if (bean.getId() != null && expandedChapters.contains(bean.getId())) {
          List<VideoChildBean> children = bean.getUserVideos();
          if (children == null || children.isEmpty()) {
            listHost.addView(ChainRowViews.noteRow(a, a.getString(R.string.copy_video_chain_chapter_no_video), false, null));
          } else {
            for (int ki = 0; ki < children.size(); ki++) {
              VideoChildBean child = children.get(ki);
              if (child != null) {
                // The last-child flag hides the connector line below the final row.
                listHost.addView(childRow(a, child, children, ki, ki == children.size() - 1));
              }
            }
          }
        }
      }
    }
    // Content is reported even when only a loading or error note is shown, because the chip strip
    // is always present.
    host.onState(STATE_CONTENT, null);
    // 重新渲染后仍处于音频模式时重新应用，保持听讲条显示
    if (audioMode) {
      applyAudioMode(a);
    }
  }

  /** 分类 chip 条：按可用宽度自动换行。 */
  private View chipStrip(Activity a) {
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    // Line capacity is the screen width minus 20 dp; each pill's text is capped a further 40 dp
    // below that.
    int cap = a.getResources().getDisplayMetrics().widthPixels - ChainRowViews.dp(a, 20);
    LayoutInflater inf = LayoutInflater.from(a);
    LinearLayout line = newLine(a);
    col.addView(line);
    int lineW = 0;
    for (int i = 0; i < baseNames.size(); i++) {
      View pill = inf.inflate(R.layout.adapter_video_info_title, line, false);
      TextView t = (TextView) pill.findViewById(R.id.tv_name_video_title);
      t.setText(baseNames.get(i) == null ? "" : baseNames.get(i));
      t.setSingleLine(true);
      t.setEllipsize(TextUtils.TruncateAt.END);
      t.setMaxWidth(cap - ChainRowViews.dp(a, 40));
      t.setBackgroundResource(i == selCat ? R.drawable.shape_frame_1cc_20 : R.drawable.shape_frame_9da3_20);
      t.setTextColor(a.getResources().getColor(i == selCat ? R.color.color_main_theme : R.color.color_light_gray_text));
      pill.setMinimumHeight(ChainRowViews.dp(a, 30));
      // Measured unconstrained to get the pill's natural width; horizontal margins are added
      // below.
      pill.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
              View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      int w = pill.getMeasuredWidth();
      {
        ViewGroup.LayoutParams lp = pill.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
          ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
          w += mlp.leftMargin + mlp.rightMargin;
        }
      }
      // Wraps only when the line already holds a pill and this one would overflow, so a line's
      // first pill is always placed. For example, with cap 1000 px, 600 used and a 450 px pill, a
      // new line starts.
      if (lineW > 0 && lineW + w > cap) {
        line = newLine(a);
        col.addView(line);
        lineW = 0;
      }
      final int idx = i;
      pill.setClickable(true);
      pill.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          onChip(idx);
        }
      });
      line.addView(pill);
      lineW += w;
    }
    return col;
  }

  private static LinearLayout newLine(Activity a) {
    LinearLayout line = new LinearLayout(a);
    line.setOrientation(LinearLayout.HORIZONTAL);
    return line;
  }

  /** 点 chip = 切换分类并取章节。 */
  private void onChip(int i) {
    // Out-of-range taps and taps on the chip already selected are ignored.
    if (i < 0 || i >= baseNames.size() || i == selCat) {
      return;
    }
    selCat = i;
    expandedChapters.clear();
    chapterFetchError = "";
    host.onVideoCategorySelected(selectedCatId(), selectedCatName());
    // A user tap fetches with native fallback. The renderPage that follows sees the id in
    // loadingCats and does not start a second fetch.
    if (!chaptersOf.containsKey(selectedCatId())) {
      loadChaptersFor(selectedCatId(), true);
    }
    renderPage();
  }

  private String selectedCatId() {
    // Returns "" when selCat is out of range or the stored id is null; an empty id makes
    // loadChaptersFor return at once.
    return selCat >= 0 && selCat < baseIds.size() && baseIds.get(selCat) != null ? baseIds.get(selCat) : "";
  }

  private String selectedCatName() {
    return selCat >= 0 && selCat < baseNames.size() && baseNames.get(selCat) != null ? baseNames.get(selCat) : "";
  }

  private String selectedCatType() {
    return selCat >= 0 && selCat < baseTypes.size() && baseTypes.get(selCat) != null ? baseTypes.get(selCat) : "";
  }

  private String selectedCatOwner() {
    return selCat >= 0 && selCat < baseOwners.size() && baseOwners.get(selCat) != null ? baseOwners.get(selCat) : "";
  }

  /**
   * Returns the first matching index, so for repeated ids the first chip's name, type and owner
   * are used.
   */
  private int indexOfCat(String id) {
    if (id == null) {
      return -1;
    }
    for (int i = 0; i < baseIds.size(); i++) {
      if (id.equals(baseIds.get(i))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Each of these returns "" for an unknown id or a null entry.
   */
  private String nameOf(String id) {
    int i = indexOfCat(id);
    return i < 0 || baseNames.get(i) == null ? "" : baseNames.get(i);
  }

  private String typeOf(String id) {
    int i = indexOfCat(id);
    return i < 0 || baseTypes.get(i) == null ? "" : baseTypes.get(i);
  }

  private String ownerOf(String id) {
    int i = indexOfCat(id);
    return i < 0 || baseOwners.get(i) == null ? "" : baseOwners.get(i);
  }

  /**
   * 取某分类的章节。用户点选且失败或为空时交给宿主打开原生分类页；
   * 否则把错误/空态显示在当前页。
   */
  private void loadChaptersFor(String id, final boolean openNativeIfFail) {
    final Activity a = host == null ? null : host.activity();
    // Without an activity or a non-empty id nothing is requested.
    if (a == null || id == null || id.isEmpty()) {
      return;
    }
    // Cached chapters are rendered without a request.
    if (chaptersOf.containsKey(id)) {
      renderPage();
      return;
    }
    // A request for this id is already in flight, so this call does nothing.
    if (loadingCats.contains(id)) {
      return;
    }
    loadingCats.add(id);
    final String catId = id;
    Log.i("VideoChain", "L4 chapters cat=" + id
            + " ct=" + curCt + " course=" + ownerOf(id));
    // The endpoint is chosen as follows. In subject mode chapters are fetched by course type.
    // Otherwise a resolvable owner course uses the user endpoint with the resolved id, and any
    // other case passes the raw owner, which may be "".
    String courseUid = VideoChainSource.resolveCourseId(ownerOf(catId));
    boolean subjectMode = curCt != null && !curCt.isEmpty();
    boolean useCourseL4 = !subjectMode
            && courseUid != null && !courseUid.isEmpty();
    if (useCourseL4) {
      VideoChainSource.rememberCourseId(courseUid);
      Log.i("VideoChain", "L4 chapters 走用户态(带 userId) course=" + courseUid);
    }
    (subjectMode ? ApiClients.getIpService().queryVideoManyByCourseType(curCt, catId)
            : useCourseL4 ? ApiClients.getIpService().queryVideoMany(userId(), catId, courseUid)
            : ApiClients.getIpService().queryVideoMany(userId(), catId, ownerOf(catId)))
            .timeout(12, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain())
            .subscribe(new DataObserver<LearnVideoMany>() {
              @Override
              public void onSuccess(LearnVideoMany data) {
                // The id is removed first on every path, so a later retry or selection can request
                // it again.
                loadingCats.remove(catId);
                if (host.activity() == null) {
                  return;
                }
                ArrayList<VideoChapterBean> content = new ArrayList<VideoChapterBean>();
                List<VideoChapterBean> src = data == null
                        ? null : data.getLstVideoChapter();
                if (src != null) {
                  for (VideoChapterBean bean : src) {
                    if (bean != null) {
                      content.add(bean);
                    }
                  }
                }
                Log.i("VideoChain", "L4 chapters cat=" + catId
                        + " kept=" + content.size());
                // When a user tap returns no chapters, the host opens its native category page and
                // nothing is cached, so selecting the chip again requests again.
                if (content.isEmpty()) {
                  if (openNativeIfFail) {
                    host.onOpenVideoCategory(catId, nameOf(catId), typeOf(catId), ownerOf(catId));
                    return;
                  } else {
                    // An empty result is cached only when the fetch was not user-initiated.
                    chaptersOf.put(catId, content); // 缓存空结果，renderPage 显示空态
                    renderPage();
                  }
                } else {
                  chaptersOf.put(catId, content);
                  renderPage();
                }
              }

              @Override
              public void onNetError(int code, String msg) {
                loadingCats.remove(catId);
                Log.i("VideoChain", "L4 chapters netError cat=" + catId
                        + " code=" + code);
                if (openNativeIfFail) {
                  host.onOpenVideoCategory(catId, nameOf(catId), typeOf(catId), ownerOf(catId));
                  return;
                }
                // Errors for a category that is no longer selected are dropped, and nothing is
                // cached for it.
                if (!catId.equals(selectedCatId())) {
                  return;
                }
                // Empty error text falls back to a server-busy message.
                chapterFetchError = msg == null || msg.trim().isEmpty()
                        ? a.getString(R.string.copy_net_server_busy) : msg.trim();
                renderPage();
              }

              @Override
              public void onError(Throwable e) {
                loadingCats.remove(catId);
                if (e != null) {
                  super.onError(e);
                }
                if (host.activity() == null) {
                  return;
                }
                Log.i("VideoChain", "L4 chapters error cat=" + catId);
                if (openNativeIfFail) {
                  host.onOpenVideoCategory(catId, nameOf(catId), typeOf(catId), ownerOf(catId));
                  return;
                }
                if (!catId.equals(selectedCatId())) {
                  return;
                }
                String msg = DataObserver.classifyText(e);
                chapterFetchError = msg == null ? a.getString(R.string.copy_plan_error) : msg;
                renderPage();
              }

              @Override
              public void onSubscribe(Disposable d) {
                disposables.add(d);
              }
            });
  }

  /** 章节行：标题、状态文、状态点、展开箭头；点击切换展开。 */
  private View chapterRow(final Activity a, final VideoChapterBean bean) {
    LayoutInflater inf = LayoutInflater.from(a);
    View row = inf.inflate(R.layout.adapter_many_learn, null, false);
    // Chapters without an id share the key "", so expanding one expands all of them.
    final String cid = bean.getId() == null ? "" : bean.getId();
    boolean expanded = expandedChapters.contains(cid);

    TextView name = (TextView) row.findViewById(R.id.tv_exercise_name);
    TextView sub = (TextView) row.findViewById(R.id.tv_exercise_num);
    ImageView dot = (ImageView) row.findViewById(R.id.img_item_state);
    ImageView arrow = (ImageView) row.findViewById(R.id.img_learn_state);
    View vline = row.findViewById(R.id.vertical_line);

    // A null or empty title shows an untitled-chapter string.
    String text = bean.getTitle() == null || bean.getTitle().isEmpty() ? a.getString(R.string.copy_video_chain_untitled_chapter) : bean.getTitle();
    name.setText(text);
    String sig = chapterSub(a, bean);
    sub.setText(sig);
    sub.setVisibility(sig.isEmpty() ? View.GONE : View.VISIBLE);

    // The dot and arrow reflect status and expansion; the vertical line appears only when the
    // chapter is expanded.
    dot.setBackgroundResource(dotRes(bean.getStatus()));
    arrow.setBackgroundResource(expanded ? R.drawable.ic_learn_close : R.drawable.ic_learn_open);
    vline.setVisibility(expanded ? View.VISIBLE : View.GONE);

    row.setClickable(true);
    final String keyCid = cid;
    row.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The click toggles only this chapter, then the whole page re-renders.
        if (expandedChapters.contains(keyCid)) {
          expandedChapters.remove(keyCid);
        } else {
          expandedChapters.add(keyCid);
        }
        renderPage();
      }
    }

            );
    return row;
  }

  /** 子视频行：标题、状态文，学习中显示「继续学习」；点击页内播放。 */
  private View childRow(final Activity a, VideoChildBean bean, final List<VideoChildBean> kids, final int idx, boolean last) {
    View row = LayoutInflater.from(a).inflate(R.layout.adapter_many_learn_child, null, false);
    TextView name = (TextView) row.findViewById(R.id.tv_exercise_name);
    TextView sub = (TextView) row.findViewById(R.id.tv_exercise_num);
    TextView cont = (TextView) row.findViewById(R.id.tv_continue_learn);
    View bottomLine = row.findViewById(R.id.bottom_vertical_line);
    final String title = bean.getTitle() == null ? "" : bean.getTitle();
    name.setText(title);
    sub.setText(videoSub(a, bean));
    // Status "3" shows the continue label.
    boolean learning = "3".equals(bean.getStatus());
    cont.setVisibility(learning ? View.VISIBLE : View.GONE);
    if (learning) {
      // For an in-progress lesson, the continue label is re-anchored to the bottom of the status
      // text instead of below it, and the name loses its left-of rule.
      ViewGroup.LayoutParams lp = cont.getLayoutParams();
      if (lp instanceof RelativeLayout.LayoutParams) {
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
        rlp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.tv_exercise_num);
        rlp.addRule(RelativeLayout.BELOW, 0);
        rlp.topMargin = 0;
        cont.setLayoutParams(rlp);
      }
      ViewGroup.LayoutParams nlp = name.getLayoutParams();
      if (nlp instanceof RelativeLayout.LayoutParams) {
        ((RelativeLayout.LayoutParams) nlp).addRule(RelativeLayout.LEFT_OF, 0);
      }
    }
    // The connector line is hidden under the last child of a chapter.
    bottomLine.setVisibility(last ? View.GONE : View.VISIBLE);
    final String url = bean.getVideoUrl();
    final String vid = bean.getId() != null ? bean.getId() : "";
    row.setClickable(true);
    row.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Plays within the chapter's own child list, so prev/next stay inside this chapter.
        playInline(a, url, title, vid, kids, idx);
      }
    });
    return row;
  }

  /** 章节状态文：时长取各子视频时长之和，和为 0 时用章节自身时长。 */
  private String chapterSub(Activity a, VideoChapterBean bean) {
    // For example, children with times "300", "420" and null sum to 720 s; an all-zero sum falls
    // back to the chapter's own time.
    int total = 0;
    List<VideoChildBean> kids = bean.getUserVideos();
    if (kids != null) {
      for (VideoChildBean k : kids) {
        if (k != null) {
          total += secOf(k.getVideoTime());
        }
      }
    }
    if (total <= 0) {
      total = secOf(bean.getVideoTime());
    }
    return stageText(a, bean.getStatus(), bean.getWatchVideoTime(), total);
  }

  private String videoSub(Activity a, VideoChildBean bean) {
    return stageText(a, bean.getStatus(), bean.getWatchVideoTime(), secOf(bean.getVideoTime()));
  }

  /** 阶段文：status=3 学习中、status=1 未学，其余为已学完；时长按分钟取整，至少 1 分钟。 */
  private String stageText(Activity a, String status, int watchSec, int videoSec) {
    if (a == null) {
      return "";
    }
    // Minutes are rounded with a floor of 1. For example, 720 s gives 12, 150 s gives 3 (2.5
    // rounds up), and 20 s gives 1.
    int totalMin = Math.round(videoSec / 60.0f);
    if (totalMin < 1) {
      totalMin = 1;
    }
    // Status "3" means learning and shows the clamped watch seconds. Status "1" means untouched,
    // and anything else is shown as done.
    String st = status == null ? "" : status.trim();
    if ("3".equals(st)) {
      return a.getString(R.string.view_chain_video_learning_fmt, Math.max(0, watchSec), totalMin);
    }
    if ("1".equals(st)) {
      return a.getString(R.string.view_chain_video_untouched_fmt, totalMin);
    }
    return a.getString(R.string.view_chain_video_done_fmt, totalMin);
  }

  /** 状态点：status=3 用主题色实心点，其余灰点。 */
  private int dotRes(String status) {
    // Only status "3" gets the theme-coloured dot.
    String s = status == null ? "" : status.trim();
    return "3".equals(s) ? R.drawable.shape_round_theme_bg_20 : R.drawable.shape_round_9d_90;
  }

  /** 底部栏（音频模式开关、下载）：优先挂到 Activity 根 LinearLayout，否则挂到列表末尾。 */
  private void ensureBottomBar(final Activity a) {
    if (bottomBar != null) {
      return;
    }
    try {
      bottomBar = LayoutInflater.from(a).inflate(R.layout.view_chain_video_bottom, null, false);
      barAudio = (TextView) bottomBar.findViewById(R.id.chain_audio_mode);
      TextView down = (TextView) bottomBar.findViewById(R.id.chain_video_download);
      down.setVisibility(SHOW_DOWNLOAD_CELL ? View.VISIBLE : View.GONE);
      barAudio.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          toggleAudioMode(a);
        }
      }

              );
      down.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          ChainVideoDownload.downloadCurrentLesson(a, currentLesson(), playingUrl, playingTitle);
        }
      }

              );
      // The bar is attached to the activity's first content child when that child is a
      // LinearLayout, otherwise appended to listHost.
      ViewGroup content = (ViewGroup) a.getWindow().getDecorView()
              .findViewById(android.R.id.content);
      View activityContent = content != null && content.getChildCount() > 0
              ? content.getChildAt(0) : null;
      if (activityContent instanceof LinearLayout) {
        ((LinearLayout) activityContent).addView(bottomBar);
      } else if (listHost != null) {
        listHost.addView(bottomBar);
      }
    } catch (Throwable t) {
      Log.w("VideoChain", "底部条起不来：" + t);
      // Reset on failure so the next render tries again.
      bottomBar = null;
    }
  }

  /** 建内嵌播放器区：圆角播放器卡片、中央播放键、音频模式遮罩、标题行。 */
  private void ensurePlayer(final Activity a) {
    // listHost is created even if the player cannot be built, so the category list can still
    // render.
    if (listHost == null) {
      listHost = new LinearLayout(a);
      listHost.setOrientation(LinearLayout.VERTICAL);
    }
    // A non-null player means the card, cover and title row already exist.
    if (vPlayer != null) {
      return;
    }
    // listHost is added to the container only once.
    if (listHost.getParent() == null) {
      container.addView(listHost);
    }
    try {
      vPlayer = (GFVideoPlayer) LayoutInflater.from(a).inflate(R.layout.view_chain_video_player, container, false);
      initInlinePlayer();
      // Uses the layout's fixed height when positive, otherwise 200 dp. For example, at density
      // 3.0 this gives (int) 600.5 = 600 px.
      int h = vPlayer.getLayoutParams() != null && vPlayer.getLayoutParams().height > 0
              ? vPlayer.getLayoutParams().height
              : (int) (200 * a.getResources().getDisplayMetrics().density + 0.5f);
      playerHolder = new FrameLayout(a);
      playerHolder.addView(vPlayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h));
      playerHolder.setBackgroundResource(R.drawable.b214_player_card);
      // Corners are clipped to a 12 dp radius through the outline.
      final float rPx = 12 * a.getResources().getDisplayMetrics().density;
      playerHolder.setOutlineProvider(new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline out) {
          out.setRoundRect(0, 0, view.getWidth(), view.getHeight(), rPx);
        }
      });
      playerHolder.setClipToOutline(true);
      vCoverPlay = new ImageView(a);
      vCoverPlay.setImageResource(R.drawable.b214_ic_play_white);
      vCoverPlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
      // The central play icon is 48 dp square.
      int btn = (int) (48 * a.getResources().getDisplayMetrics().density + 0.5f);
      FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(btn, btn, android.view.Gravity.CENTER);
      playerHolder.addView(vCoverPlay, blp);
      hideGysTopTitle();
      int dp16 = (int) (16 * a.getResources().getDisplayMetrics().density + 0.5f);
      int dp12 = (int) (12 * a.getResources().getDisplayMetrics().density + 0.5f);
      LinearLayout.LayoutParams pslp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      pslp.leftMargin = dp16;
      pslp.rightMargin = dp16;
      pslp.topMargin = dp12;
      // The card goes first in the container, above everything else.
      container.addView(playerHolder, 0, pslp);
      // 音频模式且未选课时显示的遮罩
      {
        TextView cover = new TextView(a);
        cover.setText(R.string.view_chain_audio_mode_cover);
        cover.setGravity(android.view.Gravity.CENTER);
        cover.setTextColor(a.getResources().getColor(R.color.color_text_aux));
        cover.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, a.getResources().getDimension(R.dimen.ts_aux));
        FrameLayout fl = new FrameLayout(a);
        fl.setBackgroundColor(a.getResources().getColor(R.color.color_page_bg));
        fl.addView(cover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        fl.setVisibility(View.GONE);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
        clp.leftMargin = dp16;
        clp.rightMargin = dp16;
        // The audio cover sits at index 1 with the same height as the player card.
        container.addView(fl, 1, clp);
        audioCover = fl;
      }
      // 播放器下方的标题行（标题 + 副标题）
      {
        LinearLayout trow = new LinearLayout(a);
        trow.setOrientation(LinearLayout.HORIZONTAL);
        trow.setGravity(android.view.Gravity.BOTTOM);
        trow.setPadding(dp16, dp12, dp16, 0);
        vTitleView = new TextView(a);
        vTitleView.setTextColor(a.getResources().getColor(R.color.color_text_strong));
        vTitleView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, a.getResources().getDimension(R.dimen.ts_screen));
        vTitleView.setTypeface(vTitleView.getTypeface(), Typeface.BOLD);
        vTitleView.setMaxLines(1);
        vTitleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        trow.addView(vTitleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        vTitleSubView = new TextView(a);
        vTitleSubView.setTextColor(a.getResources().getColor(R.color.color_text_sub));
        vTitleSubView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, a.getResources().getDimension(R.dimen.ts_body_s));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.leftMargin = (int) (8 * a.getResources().getDisplayMetrics().density + 0.5f);
        sp.bottomMargin = (int) (2 * a.getResources().getDisplayMetrics().density + 0.5f);
        vTitleSubView.setLayoutParams(sp);
        trow.addView(vTitleSubView);
        trow.setVisibility(View.GONE);
        // The title row sits at index 2 and stays hidden until a lesson title is shown.
        container.addView(trow, 2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      }
    } catch (Throwable t) {
      Log.w("VideoChain", "inline player 起不来，回落到原全屏页：" + t);
      // If building fails, vPlayer stays null, so lessons go to the host's full-screen page.
      vPlayer = null;
    }
  }

  /** 退页：取消请求、停通知栏与心跳、释放播放器并清理本地明文音频。 */
  public void dispose() {

    // clear cancels every in-flight request while leaving the container usable.
    disposables.clear();
    try {
      uiTick.removeCallbacks(uiTickTask);
      ExplainPlaybackService.unregisterHost(audioHost);
      ExplainPlaybackService.unregisterExtendedHost(audioExtHost);
      Activity a = host == null ? null : host.activity();
      if (a != null) {
        ExplainPlaybackService.stopPlayback(a);
      }
    } catch (Throwable t) {
    }
    try {
      // Player references are dropped before the shared video manager is released.
      vPlayer = null;
      vCoverPlay = null;
      vTitleView = null;
      vTitleSubView = null;
      GSYVideoManager.releaseAllVideos();
    } catch (Throwable t) {
    }
    try {
      // Releases the audio player, resets the hand-over flag and deletes any decrypted local audio
      // file.
      audioPlayer.release();
      audioHandoff = false;
      cleanupLocalAudioPlain();
    } catch (Throwable t) {
    }
    // The list host is dropped; a later render creates a new one.
    listHost = null;
  }

}
