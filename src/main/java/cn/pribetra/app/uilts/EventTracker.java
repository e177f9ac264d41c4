/*
 * Collects user-behaviour events through static helpers into a process-wide singleton, which
 * queues them in memory and posts them in batches to the collect endpoint as a form-encoded JSON
 * array. Each static track call builds a TrackEvent and enqueues it. enqueue triggers flush on
 * queue size or elapsed time, and flush hands a copied batch to a single background thread that
 * runs uploadBatch. Failed batches are appended to a pipe-separated text cache in
 * SharedPreferences. The constructor schedules replayCache on that same thread, so cached events
 * are resent before any new batch. Until initialize has run, getInstance returns null and every
 * static track call drops its event.
 */
package cn.pribetra.app.uilts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 用户行为埋点管理器
 *
 * <p>负责采集、批量缓存、上传用户行为事件到后端服务。
 * 支持答题行为、场景浏览等事件类型，通过内存队列批量上报（满 10 条或距上次上报超过 30 秒时）减少网络请求次数。
 * 上报失败的事件写入本地缓存，下次初始化时补报。
 *
 * <p>使用方式：通过 {@link #initialize(Context)} 初始化，通过 {@link #trackQuestionAnswer} 记录答题事件。
 */
public class EventTracker {

    /** 上报接口地址 */
    private static final String TRACK_API_URL = "https://api.example/study/track/collect";
    /** 最大缓存条数，超出后自动清理最旧数据 */
    private static final int MAX_CACHE_TRACKS = 500;
    /** 设备唯一标识 */
    private final String deviceId;
    /** 当前会话 ID，同一次应用生命周期内共用 */
    private final String sessionId;
    /** 埋点本地存储（失败缓存、设备 ID） */
    private final SharedPreferences prefs;
    /** 待上传的事件队列 */
    private final List<TrackEvent> pendingEvents = new ArrayList<>();
    /** 队列锁 */
    private final Object queueLock = new Object();
    /** 后台执行器 */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** 上次上报时间戳 */
    private volatile long lastFlushTime = 0;
    /** 应用上下文引用 */
    private final Context appContext;

    /**
     * Set once by initialize under the class lock; volatile so the unlocked first check there and
     * getInstance see a fully built object.
     */
    private static volatile EventTracker instance;

    /**
     * Prefers user_choose_course_code and falls back to user_choose_course when the first is null
     * or empty; any exception from the preference store yields an empty string, so callers never
     * get null.
     */
    public static String getChosenCourseCode() {
        try {
            String code = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
            if (code == null || code.isEmpty()) {
                code = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
            }
            return code != null ? code : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * 上报用户行为事件（通用模式）
     *
     * @param eventType 事件类型（如 state/business）
     * @param eventCode 事件代码（page_view/scene_click等）
     * @param page      所在页面
     * @param bizId     业务ID（questionId等）
     * @param scene     场景标识
     * @param ext       扩展信息JSON
     */
    public static void trackEvent(String eventType, String eventCode, String page, String bizId, String scene, String ext) {
        // Events raised before initialize find no tracker and are discarded rather than queued.
        EventTracker tracker = getInstance();
        if (tracker == null) return;
        tracker.enqueue(new TrackEvent(eventType, eventCode, page, bizId, scene, ext));
    }

    /**
     * 上报场景点击事件（委托 {@link #trackEvent} 通用模式）
     */
    public static void track(String eventType, String eventCode, String page, String bizId, String scene, String ext) {
        trackEvent(eventType, eventCode, page, bizId, scene, ext);
    }

    public static void trackSceneClick(String page, String sceneCode, String courseTypeCode) {
        // Scene clicks carry no bizId; the course type travels in ext as {"courseTypeCode":"..."},
        // with a null code written as an empty string.
        trackEvent("business", "scene_click", page, "", sceneCode, courseTypeJson(courseTypeCode));
    }

    /**
     * 上报场景曝光事件（委托 {@link #trackEvent} 通用模式）
     */
    public static void trackSceneExposure(String page, List<String> sceneCodes, String courseTypeCode) {
        // Null or empty lists emit nothing; otherwise each code becomes its own state event
        // sharing one ext string, so a long list can trigger a size-based flush part-way through
        // the loop.
        if (sceneCodes == null || sceneCodes.isEmpty()) {
            return;
        }
        String ext = courseTypeJson(courseTypeCode);
        for (String sceneCode : sceneCodes) {
            trackEvent("state", "scene_exposure", page, "", sceneCode != null ? sceneCode : "", ext);
        }
    }

    /**
     * 上报门槛拦截事件（委托 {@link #trackEvent} 通用模式）
     */
    public static void trackGateBlock(String page, String sceneCode, String gateCode, String courseTypeCode) {
        // Both values pass through escapeJson before being placed in the hand-built ext object,
        // and a null gate is written as an empty string.
        trackEvent("business", "gate_block", page, "", sceneCode,
                "{\"gate\":\"" + escapeJson(gateCode != null ? gateCode : "") + "\",\"courseTypeCode\":\"" + escapeJson(courseTypeCode) + "\"}");
    }

    /** 上报答题事件 */
    public static void trackQuestionAnswer(String questionId, String optionLabels, int isRight,
                                           long durationMs, String testId, String sceneCode, String confidence) {
        EventTracker tracker = getInstance();
        if (tracker == null) return;
        // ext is hand-built JSON: string fields go through escapeJson (null becomes empty),
        // isRight and durationMs are written as bare numbers, and sessionId is inserted unescaped
        // because it is hex digits from a UUID.
        String ext = "{\"questionId\":\"" + escapeJson(questionId) + "\""
                + ",\"options\":\"" + escapeJson(optionLabels) + "\""
                + ",\"isRight\":" + isRight
                + ",\"durationMs\":" + durationMs
                + ",\"catalogId\":\"" + escapeJson(testId) + "\""
                + ",\"scenario\":\"" + escapeJson(sceneCode) + "\""
                + ",\"sessionId\":\"" + tracker.sessionId + "\""
                + ",\"confidence\":\"" + escapeJson(confidence != null ? confidence : "") + "\""
                + "}";
        // The question id doubles as bizId, and page is fixed to exam.
        tracker.enqueue(new TrackEvent("business", "question_answer", "exam", questionId, sceneCode, ext));
    }

    /** 上报页面访问事件（委托 {@link #trackEvent} 通用模式） */
    public static void trackPageView(String page) {
        trackEvent("state", "page_view", page, "", "", "");
    }

    /** 上报页面停留事件（委托 {@link #trackEvent} 通用模式） */
    public static void trackPageStay(String page, long stayDurationMs) {
        // ext is a one-number object, e.g. a 4500 ms stay gives {"durationMs":4500}.
        trackEvent("state", "page_stay", page, "", "", "{\"durationMs\":" + stayDurationMs + "}");
    }

    public static EventTracker getInstance() {
        return instance;
    }

    /**
     * Double-checked lazy creation: only the first call's context is used, and later calls return
     * the existing instance and ignore their argument.
     */
    public static EventTracker initialize(Context context) {
        if (instance == null) {
            synchronized (EventTracker.class) {
                if (instance == null) {
                    instance = new EventTracker(context);
                }
            }
        }
        return instance;
    }

    private EventTracker(Context context) {
        // Keeps the application context rather than the caller's, so an Activity passed here is
        // not held by the singleton.
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences("yhzj_track", Context.MODE_PRIVATE);
        // 优先使用 AppPreferences 中的 device，其次本地保存的 device_id，都没有则生成新的
        String device = "";
        try {
            device = AppPreferences.getInstance().getStringOrDefault("device", "");
        } catch (Exception ignored) {
            // Any failure reading AppPreferences is treated as having no device value.
            LogUtils.logIgnored(ignored);
        }
        if (TextUtils.isEmpty(device)) {
            device = prefs.getString("device_id", "");
        }
        if (TextUtils.isEmpty(device)) {
            // A generated id is 32 uppercase hex characters (a UUID without dashes) and is
            // persisted under device_id, so later processes reuse it when AppPreferences has no
            // device.
            device = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
            prefs.edit().putString("device_id", device).apply();
        }
        this.deviceId = device;
        // The session id is created per instance, and the instance lives as long as the process,
        // so each process start gets a new session.
        this.sessionId = UUID.randomUUID().toString().replace("-", "");
        // Replay is queued as the first task on the single-thread executor, so cached events
        // upload before any batch this instance flushes.
        scheduleCacheReplay();
    }

    /**
     * Adds the event under queueLock and flushes when the queue reaches 10 events or 30 s have
     * passed since the last flush. lastFlushTime starts at 0, so the very first event flushes on
     * its own. No timer exists: the time rule is checked only on enqueue, so a lone event waits
     * until another arrives.
     */
    private void enqueue(TrackEvent event) {
        synchronized (queueLock) {
            pendingEvents.add(event);
            // Example: with lastFlushTime at 1,000,000, now at 1,025,000 and 4 events queued,
            // 25,000 < 30,000 and 4 < 10, so the event just waits.
            boolean shouldFlush = pendingEvents.size() >= 10
                    || System.currentTimeMillis() - lastFlushTime >= 30_000;
            if (shouldFlush) {
                // flush re-enters queueLock on the same thread, which Java monitors allow, so no
                // other thread can add between the size check and the drain.
                flush();
            }
        }
    }

    /**
     * Copies and clears the whole queue under the lock and stamps lastFlushTime, then uploads the
     * copy off-thread so callers never block on the network; an empty queue does nothing.
     */
    private void flush() {
        final List<TrackEvent> batch;
        synchronized (queueLock) {
            if (pendingEvents.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
            lastFlushTime = System.currentTimeMillis();
        }
        // The single executor thread runs batches one at a time in submission order.
        executor.execute(() -> flushBatch(batch));
    }

    private void flushBatch(List<TrackEvent> batch) {
        uploadBatch(batch);
    }

    /**
     * 使用 x-www-form-urlencoded 形式上报用户行为数据。
     * 字段约定：
     *  - userId：用户ID
     *  - deviceId：设备ID
     *  - appVersion：应用版本号
     *  - events：事件 JSON 数组，每项包含 eventType、eventCode、page、bizId、scene、ext（扩展信息JSON）、clientTime（客户端时间）
     *
     * @return 上报成功（或未同意协议而直接丢弃）时返回 true；失败时事件写入本地缓存并返回 false
     */
    private boolean uploadBatch(List<TrackEvent> batch) {
        // 未同意协议时直接丢弃，不上报
        if (!UserAgreementManager.isAgreed()) {
            Log.i("TrackSDK", "not agreed -> drop " + batch.size() + " events");
            // Returning true counts the drop as success, so no failed-event cache is written and
            // replayCache leaves its cache empty.
            return true;
        }

        try {
            String userId;
            try {
                // userId falls back to an empty string and is sent both as a header and as a form
                // field.
                userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            } catch (Exception e) {
                LogUtils.logIgnored(e);
                userId = "";
            }
            String appVersion = "";
            try {
                appVersion = "3.0.1";
            } catch (Exception e) {
                LogUtils.logIgnored(e);
            }

            // Builds the events array by hand: text fields are escaped, while ext is inserted raw,
            // so it must already be valid JSON; a blank ext is null in TrackEvent and comes out as
            // "ext":null.
            StringBuilder eventsBuilder = new StringBuilder("[");
            for (int i = 0; i < batch.size(); i++) {
                TrackEvent e = batch.get(i);
                if (i > 0) {
                    eventsBuilder.append(",");
                }
                // {"eventType":"state","eventCode":"page_view","page":"exam","bizId":"","scene":"","ext":null,"clientTime":1777961708812}
                eventsBuilder.append("{");
                eventsBuilder.append("\"eventType\":\"").append(escapeJson(e.eventType)).append("\",");
                eventsBuilder.append("\"eventCode\":\"").append(escapeJson(e.eventCode)).append("\",");
                eventsBuilder.append("\"page\":\"").append(escapeJson(e.page)).append("\",");
                eventsBuilder.append("\"bizId\":\"").append(escapeJson(e.bizId)).append("\",");
                eventsBuilder.append("\"scene\":\"").append(escapeJson(e.scene)).append("\",");
                String extJson = e.ext == null ? "null" : e.ext;
                eventsBuilder.append("\"ext\":").append(extJson).append(",");
                // clientTime is read when the batch is serialized, not when the event happened, so
                // events in one batch share near-identical stamps and replayed events carry the
                // replay time.
                eventsBuilder.append("\"clientTime\":").append(System.currentTimeMillis());
                eventsBuilder.append("}");
            }
            eventsBuilder.append("]");

            String eventsJson = eventsBuilder.toString();

            URL url = new URL(TRACK_API_URL);
            // Each upload opens a fresh connection with 8-second connect and read timeouts.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try {
                String loginDevice = "";
                try {
                    // The signing device comes from the default SharedPreferences entry device, a
                    // different store from the tracker's yhzj_track file, and falls back to this
                    // tracker's deviceId when empty.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                    loginDevice = sharedPreferences.getString("device", "");
                } catch (Exception e) {
                    LogUtils.logIgnored(e);
                }
                if (TextUtils.isEmpty(loginDevice)) {
                    // 默认配置中没有 device 时，退回 deviceId
                    loginDevice = deviceId;
                }
                String timestamp = String.valueOf(System.currentTimeMillis());
                // The signed string joins device, millisecond timestamp, the source value 4 and a
                // fixed suffix with colons, and the headers below carry the same device, timestamp
                // and source that went into it.
                String signStr = loginDevice + ":" + timestamp + ":4:YOUR_SIGN_SALT";
                String sign = FileNameUtils.sign(signStr);
                connection.setRequestProperty("device", loginDevice);
                connection.setRequestProperty("source", "4");      // 收集接口 source=4
                connection.setRequestProperty("timestamp", timestamp);
                connection.setRequestProperty("sign", sign);
                Log.e("TrackSDK", "send device=" + loginDevice + " ts=" + timestamp);
                connection.setRequestProperty("userId", userId);
            } catch (Exception e) {
                // A failure while setting these headers is only logged, and the request continues
                // with whatever headers were already set.
                LogUtils.logIgnored(e);
            }

            StringBuilder form = new StringBuilder();
            // Every form value is URL-encoded as UTF-8, so the JSON array's quotes and brackets
            // survive the form body.
            form.append("userId=").append(URLEncoder.encode(userId, "UTF-8"));
            form.append("&deviceId=").append(URLEncoder.encode(deviceId, "UTF-8"));
            form.append("&appVersion=").append(URLEncoder.encode(appVersion, "UTF-8"));
            form.append("&events=").append(URLEncoder.encode(eventsJson, "UTF-8"));

            byte[] body = form.toString().getBytes("UTF-8");
            OutputStream os = connection.getOutputStream();
            os.write(body);

            // getResponseCode sends the request and waits for the status line.
            int code = connection.getResponseCode();
            String respMsg = "";
            try {
                // Only one read of at most 512 bytes is inspected; an error status makes
                // getInputStream throw, leaving respMsg empty.
                InputStream is = connection.getInputStream();
                byte[] buf = new byte[512];
                int n = is.read(buf);
                if (n > 0) {
                    respMsg = new String(buf, 0, n, "UTF-8");
                }
            } catch (Exception e) {
                LogUtils.logIgnored(e);
            }
            connection.disconnect();
            Log.e("TrackSDK", "collect code=" + code + " body=" + respMsg + " events=" + batch.size());
            // Success needs HTTP 200 plus the text "code":0 in that first chunk: a body
            // {"code":0,...} passes, while a 200 with {"code":500} is cached for retry.
            boolean ok = code == 200 && respMsg.contains("\"code\":0");
            if (!ok) {
                cacheFailedEvents(batch);
            }
            return ok;
        } catch (Exception e) {
            Log.e("TrackSDK", "collect error: " + e.getClass().getSimpleName() + " " + (e.getMessage() != null ? e.getMessage() : ""), e);
            // Any exception, such as a timeout, caches the batch and reports failure.
            cacheFailedEvents(batch);
            return false;
        }
    }

    /**
     * Wraps a course type code as a one-field JSON object; null becomes an empty string.
     */
    private static String courseTypeJson(String courseTypeCode) {
        return "{\"courseTypeCode\":\"" + escapeJson(courseTypeCode) + "\"}";
    }

    private static String escapeJson(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"':  sb.append("\\\""); break;
                case '\n': sb.append("\\n");  break;
                case '\r': sb.append("\\r");  break;
                case '\t': sb.append("\\t");  break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Appends each event as one line eventType|eventCode|page|bizId|scene|ext. ext goes last, so
     * replayCache's split limit of 6 keeps any pipes inside ext together.
     */
    private void cacheFailedEvents(List<TrackEvent> batch) {
        try {
            String old = prefs.getString("track_queue_cache", "");
            StringBuilder sb = new StringBuilder(old == null ? "" : old);
            for (TrackEvent e : batch) {
                String safeExt = e.ext != null ? e.ext : "";
                sb.append(e.eventType).append('|')
                        .append(e.eventCode).append('|')
                        .append(e.page).append('|')
                        .append(e.bizId).append('|')
                        .append(e.scene).append('|')
                        .append(safeExt)
                        .append('\n');
            }
            String merged = sb.toString();
            String[] lines = merged.split("\n");
            if (lines.length > MAX_CACHE_TRACKS) {
                StringBuilder trimmed = new StringBuilder();
                for (int i = lines.length - MAX_CACHE_TRACKS; i < lines.length; i++) {
                    trimmed.append(lines[i]).append('\n');
                }
                merged = trimmed.toString();
            }
            // apply writes in the background; a failure anywhere in this method is only logged,
            // and the batch is then lost.
            prefs.edit().putString("track_queue_cache", merged).apply();
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    private void scheduleCacheReplay() {
        executor.execute(this::replayCache);
    }

    /**
     * Runs on the executor thread, parses the cache text back into events and sends them through
     * uploadBatch.
     */
    private void replayCache() {
        try {
            String cacheStr = prefs.getString("track_queue_cache", "");
            if (TextUtils.isEmpty(cacheStr)) {
                return;
            }
            String[] lines = cacheStr.split("\n");
            if (lines.length == 0) {
                return;
            }
            List<TrackEvent> recovered = new ArrayList<>();
            for (String line : lines) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // The split limit of 6 keeps ext intact even when it contains pipes; lines with
                // fewer than 5 fields are skipped, and an empty trailing ext becomes null in
                // TrackEvent.
                String[] parts = line.split("\\|", 6);
                if (parts.length < 5) {
                    continue;
                }
                String ext = parts.length > 5 ? parts[5] : "";
                recovered.add(new TrackEvent(parts[0], parts[1], parts[2], parts[3], parts[4], ext));
            }
            // All recovered events go up as a single batch of up to 500, regardless of the
            // 10-event flush size.
            // The cache is emptied before upload, and a failed upload writes the recovered events
            // back once.
            prefs.edit().putString("track_queue_cache", "").apply();
            boolean success = uploadBatch(recovered);
            if (success) {
                // On success, which includes the drop when no agreement has been given, the cache
                // stays empty.
                prefs.edit().putString("track_queue_cache", "").apply();
            }
            String msg = success
                    ? "离线缓存补报成功 " + recovered.size() + " 条"
                    : "离线缓存补报失败，保留 " + recovered.size() + " 条待下次";
            Log.e("TrackSDK", msg);
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * Immutable event record: null text fields become empty strings and a null or blank ext
     * becomes null, so serialization writes "" for text and null for a missing ext.
     */
    private static class TrackEvent {
        final String eventType;
        final String eventCode;
        final String page;
        final String bizId;
        final String scene;
        final String ext;

        TrackEvent(String eventType, String eventCode, String page, String bizId, String scene, String ext) {
            this.eventType = eventType != null ? eventType : "";
            this.eventCode = eventCode != null ? eventCode : "";
            this.page = page != null ? page : "";
            this.bizId = bizId != null ? bizId : "";
            this.scene = scene != null ? scene : "";
            this.ext = (ext == null || ext.trim().isEmpty()) ? null : ext;
        }
    }
}
