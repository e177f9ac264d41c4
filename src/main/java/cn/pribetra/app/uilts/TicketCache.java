/*
 * Keeps an in-memory, per-user list of entitlement entries that answers whether a subject and grid
 * code are covered. The list is backed by SharedPreferences and refreshed from the network.
 * findTicket first calls loadForCurrentUser, which swaps the list when the stored user id changes,
 * then refreshIfStale, which starts refreshTickets when the saved copy is at least ten minutes old
 * and no attempt began in the last thirty seconds. refreshTickets runs one request at a time. A
 * call made during a request sets a queued flag, and the end of that request runs one more
 * refresh. Successful responses replace and persist the list; failures keep the cached one.
 */
package cn.pribetra.app.uilts;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.entity.learn.MyGridBean;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TicketCache {

    /**
     * One preferences file; entries inside are keyed per user as tickets_<id> and saved_at_<id>.
     */
    private static final String PREF_NAME = "ticket_cache";
    /**
     * A cached list 10 minutes old or older counts as stale in refreshIfStale.
     */
    private static final long FOREGROUND_STALE_MS = 10 * 60 * 1000L;
    /**
     * Minimum gap of 30 seconds between refresh starts, measured from lastRefreshAt.
     */
    private static final long REFRESH_THROTTLE_MS = 30 * 1000L;
    /**
     * Guards user switches and the refreshing/refreshQueued handshake. Several reads of these
     * volatile fields happen without it.
     */
    private static final Object lock = new Object();

    /**
     * Empty means no user is loaded. Because it starts equal to the empty id, loadForCurrentUser
     * does nothing while nobody is logged in.
     */
    private static volatile String currentUserId = "";
    /**
     * Always replaced as a whole list and never changed in place, so findTicket can iterate a
     * snapshot without locking.
     */
    private static volatile List<TicketEntry> tickets = Collections.emptyList();
    /**
     * Time the current list was saved by a refresh or loaded from preferences. A value of 0 means
     * never, which refreshIfStale treats as stale.
     */
    private static volatile long ticketsSavedAt = 0L;
    private static volatile boolean refreshing = false;
    /**
     * Set when refreshTickets is called while a request is running. It is consumed once when that
     * request ends, so many calls during one request cause only one extra refresh.
     */
    private static volatile boolean refreshQueued = false;
    /**
     * Start time of the last refresh attempt, or the saved time right after a user's data is
     * loaded.
     */
    private static volatile long lastRefreshAt = 0L;

    /**
     * 按学科 + 网格码查找当前有效的 ticket，返回第一个命中的。
     */
    public static TicketEntry findTicket(String subjectCode, String gridCode) {
        // A missing or blank grid code never matches, even for tickets scoped to all grids.
        String gridCodeNorm = trimOrEmpty(gridCode);
        if (gridCodeNorm.isEmpty()) return null;
        try {
            loadForCurrentUser();
            // A refresh started here completes asynchronously, so this lookup still uses the list
            // loaded before it.
            refreshIfStale();
            // Reads the volatile field once, so a concurrent replacement cannot change the list
            // mid-loop.
            List<TicketEntry> snapshot = tickets;
            if (snapshot == null || snapshot.isEmpty()) return null;
            long nowMs = System.currentTimeMillis();
            String subjectCodeNorm = trimOrEmpty(subjectCode);
            // Returns the first match in list order, which is the order of the server items or of
            // the saved JSON array.
            for (TicketEntry ticket : snapshot) {
                if (ticket == null) continue;
                if (ticket.isActiveAt(nowMs)
                        && ticket.matchesSubject(subjectCodeNorm)
                        && ticket.matchesGrid(gridCodeNorm)) {
                    return ticket;
                }
            }
            return null;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return null;
        }
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    private static String getCurrentUserId() {
        try {
            // Trimmed, so ids that differ only by surrounding spaces count as the same user.
            return trimOrEmpty(AppPreferences.getInstance().getStringOrDefault("user_id", ""));
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return "";
        }
    }

    private static void loadForCurrentUser() {
        String userId = getCurrentUserId();
        // Fast unlocked check. The id is read again under the lock because another thread may have
        // switched users in the meantime.
        if (userId.equals(currentUserId)) return;
        synchronized (lock) {
            userId = getCurrentUserId();
            if (userId.equals(currentUserId)) return;
            currentUserId = userId;
            // Logging out clears the list and both timestamps, so the previous user's entries stop
            // answering lookups.
            if (userId.isEmpty()) {
                tickets = Collections.emptyList();
                ticketsSavedAt = 0L;
                lastRefreshAt = 0L;
                return;
            }
            SharedPreferences preferences = getPreferences();
            long savedAt = preferences == null ? 0L : preferences.getLong("saved_at_" + userId, 0L);
            String json = preferences == null ? "" : preferences.getString("tickets_" + userId, "");
            tickets = parseCachedTickets(json);
            ticketsSavedAt = savedAt;
            // With nothing stored, savedAt is 0, so both timestamps are 0 and the next
            // refreshIfStale refreshes at once.
            lastRefreshAt = savedAt;
        }
    }

    private static SharedPreferences getPreferences() {
        try {
            Context context = HjApplication.getInstance();
            if (context == null) return null;
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return null;
        }
    }

    /**
     * Skips null items, items whose state is "none" in any case, and items with no grid codes
     * unless the scope is "all". An empty gridCodes falls back to the single gridCode field.
     */
    private static List<TicketEntry> parseTickets(MyGridBean body) {
        List<TicketEntry> result = new ArrayList<>();
        if (body == null || body.getItems() == null) return result;
        for (MyGridBean.Item item : body.getItems()) {
            if (item == null) continue;
            String state = trimOrEmpty(item.getState());
            if ("none".equalsIgnoreCase(state)) continue;
            String subjectCode = trimOrEmpty(item.getSubjectCode());
            String scopeType = trimOrEmpty(item.getScopeType());
            String gridCodes = trimOrEmpty(item.getGridCodes());
            if (gridCodes.isEmpty()) {
                gridCodes = trimOrEmpty(item.getGridCode());
            }
            if (gridCodes.isEmpty() && !"all".equalsIgnoreCase(scopeType)) {
                continue;
            }
            // An empty scope is derived from the codes; for example "A1,B2" becomes "bundle".
            if (scopeType.isEmpty()) {
                scopeType = inferScopeType(gridCodes);
            }
            TicketEntry ticket = new TicketEntry(
                    subjectCode,
                    gridCodes,
                    scopeType,
                    item.getEndAt(),
                    state,
                    item.getSkuCode()
            );
            if (ticket.isUnscoped()) continue;
            result.add(ticket);
        }
        return result;
    }

    /**
     * Uses the same lookup, so it also reloads the user and may start a stale refresh.
     */
    public static boolean hasTicket(String subjectCode, String gridCode) {
        return findTicket(subjectCode, gridCode) != null;
    }

    /**
     * Malformed JSON yields an empty list and discards the whole cache. Non-object elements are
     * skipped and missing fields become empty strings. The state "none" is not filtered here, but
     * isActiveAt rejects such entries.
     */
    private static List<TicketEntry> parseCachedTickets(String json) {
        if (json == null || json.trim().isEmpty()) return Collections.emptyList();
        List<TicketEntry> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                TicketEntry ticket = new TicketEntry(
                        object.optString("subjectCode", ""),
                        object.optString("gridCodes", ""),
                        object.optString("scopeType", ""),
                        object.optString("endAt", ""),
                        object.optString("state", ""),
                        object.optString("skuCode", "")
                );
                if (ticket.isUnscoped()) continue;
                result.add(ticket);
            }
            return result;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return Collections.emptyList();
        }
    }

    /**
     * Clears the in-flight flag and takes the queued flag under the lock, then starts any rerun
     * after releasing it, so the request is not begun while holding the lock.
     */
    private static void onRefreshFailed() {
        boolean shouldRefreshAgain;
        synchronized (lock) {
            refreshing = false;
            shouldRefreshAgain = refreshQueued;
            refreshQueued = false;
        }
        if (shouldRefreshAgain) {
            refreshTickets();
        }
    }

    /**
     * Tries each pattern in strict mode at Asia/Shanghai time. Empty or unparseable input returns
     * 0, which isActiveAt treats as never expiring.
     */
    private static long parseEndTime(String endAt) {
        String value = trimOrEmpty(endAt);
        if (value.isEmpty()) return 0L;
        // parse(String) accepts a matching prefix, so a value with milliseconds is read by the
        // first pattern and its fraction is ignored. The date-only pattern comes last so a value
        // with a time is not cut to its date.
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.CHINA);
                formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                formatter.setLenient(false);
                Date date = formatter.parse(value);
                if (date == null) continue;
                long time = date.getTime();
                boolean dateOnly = "yyyy-MM-dd".equals(pattern);
                // A date-only value expires at the last millisecond of that day: its midnight plus
                // 86,400,000 ms, minus 1.
                return dateOnly ? time + 24 * 60 * 60 * 1000L - 1L : time;
            } catch (Throwable ignored) {
            }
        }
        return 0L;
    }

    public static void refreshTickets() {
        String userId = getCurrentUserId();
        // No request is made without a logged-in user.
        if (userId.isEmpty()) return;
        synchronized (lock) {
            // Only one request is in flight at a time; extra calls collapse into one queued rerun.
            if (refreshing) {
                refreshQueued = true;
                return;
            }
            refreshing = true;
            // Recorded at the start, so the 30-second throttle in refreshIfStale also covers
            // attempts that later fail.
            lastRefreshAt = System.currentTimeMillis();
        }
        try {
            ApiClients.getIpService().getMyGrids(userId)
                    .timeout(10, TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<MyGridBean>() {
                        @Override
                        public void onSuccess(MyGridBean body) {
                            List<TicketEntry> parsed = parseTickets(body);
                            boolean shouldRefreshAgain;
                            synchronized (lock) {
                                refreshing = false;
                                // The response is applied only if the same user is still logged
                                // in. Otherwise it is dropped, but a queued rerun still happens
                                // and fetches data for the current user.
                                if (userId.equals(getCurrentUserId())) {
                                    long savedAt = System.currentTimeMillis();
                                    tickets = parsed;
                                    currentUserId = userId;
                                    ticketsSavedAt = savedAt;
                                    // apply() writes to disk asynchronously, so holding the lock
                                    // here does not wait on storage.
                                    saveTickets(userId, parsed, savedAt);
                                }
                                shouldRefreshAgain = refreshQueued;
                                refreshQueued = false;
                            }
                            if (shouldRefreshAgain) {
                                refreshTickets();
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            LogUtils.logIgnored(throwable);
                            // A failure leaves tickets and ticketsSavedAt unchanged, so the old
                            // list keeps answering lookups and stays stale until a refresh
                            // succeeds.
                            onRefreshFailed();
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            Log.i("TicketCache", "refresh net error code=" + code + " ⇒ keep cached tickets");
                            onRefreshFailed();
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }
                    }.silent());
        } catch (Throwable t) {
            // If building or subscribing throws synchronously, both flags are reset so later
            // refreshes are not blocked; a queued rerun is dropped.
            synchronized (lock) {
                refreshing = false;
                refreshQueued = false;
            }
            LogUtils.logIgnored(t);
        }
    }

    /**
     * For example, data saved 11 minutes ago with the last attempt 40 seconds ago triggers a
     * refresh. If the last attempt was 10 seconds ago, refreshing waits until 30 seconds have
     * passed.
     */
    public static void refreshIfStale() {
        if (getCurrentUserId().isEmpty() || refreshing) return;
        long now = System.currentTimeMillis();
        boolean stale = ticketsSavedAt <= 0 || now - ticketsSavedAt >= FOREGROUND_STALE_MS;
        if (!stale) return;
        if (lastRefreshAt > 0 && now - lastRefreshAt < REFRESH_THROTTLE_MS) return;
        refreshTickets();
    }

    /**
     * Writes a JSON array whose keys are the ones parseCachedTickets reads, plus the save time.
     * endAt is stored as its original string and parsed again on load.
     */
    private static void saveTickets(String userId, List<TicketEntry> value, long savedAt) {
        try {
            SharedPreferences preferences = getPreferences();
            if (preferences == null) return;
            JSONArray array = new JSONArray();
            for (TicketEntry ticket : value) {
                if (ticket == null) continue;
                JSONObject object = new JSONObject();
                object.put("subjectCode", ticket.subjectCode);
                object.put("gridCodes", ticket.gridCodes);
                object.put("scopeType", ticket.scopeType);
                object.put("endAt", ticket.endAt);
                object.put("state", ticket.state);
                object.put("skuCode", ticket.skuCode);
                array.put(object);
            }
            preferences.edit()
                    .putString("tickets_" + userId, array.toString())
                    .putLong("saved_at_" + userId, savedAt)
                    .apply();
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * Any '*' means all grids, so "A1,*" becomes "all" because '*' is tested before the comma. A
     * comma means "bundle", anything else means "grid", and blank codes give an empty scope.
     */
    private static String inferScopeType(String gridCodes) {
        if (gridCodes == null || gridCodes.trim().isEmpty()) {
            return "";
        }
        String value = gridCodes.trim();
        if ("*".equals(value) || value.contains("*")) {
            return "all";
        }
        if (value.contains(",")) {
            return "bundle";
        }
        return "grid";
    }

    /**
     * All string fields are trimmed and never null, and endAtMillis is computed once from endAt
     * when the entry is built.
     */
    public static final class TicketEntry {
        final String subjectCode;
        final String gridCodes;
        final String scopeType;
        final String endAt;
        final String state;
        final String skuCode;
        final long endAtMillis;

        TicketEntry(String subjectCode, String gridCodes, String scopeType,
                    String endAt, String state, String skuCode) {
            this.subjectCode = trimOrEmpty(subjectCode);
            this.gridCodes = trimOrEmpty(gridCodes);
            this.scopeType = trimOrEmpty(scopeType);
            this.endAt = trimOrEmpty(endAt);
            this.state = trimOrEmpty(state);
            this.skuCode = trimOrEmpty(skuCode);
            this.endAtMillis = parseEndTime(this.endAt);
        }

        public String getEndAt() {
            return endAt;
        }

        public long getEndAtMillis() {
            return endAtMillis;
        }

        /**
         * State "none" is never active. An end time of 0, from a missing or unparseable value,
         * counts as no expiry; otherwise the entry is active only strictly before its end.
         */
        boolean isActiveAt(long nowMs) {
            if ("none".equalsIgnoreCase(state)) return false;
            return endAtMillis <= 0 || endAtMillis > nowMs;
        }

        boolean isUnscoped() {
            return gridCodes.isEmpty() && !"all".equalsIgnoreCase(scopeType);
        }

        /**
         * An empty or "*" subject on the ticket matches any query, even a blank one. Otherwise the
         * query must equal it, ignoring case.
         */
        boolean matchesSubject(String subjectCodeNorm) {
            if (subjectCode.isEmpty() || "*".equals(subjectCode)) return true;
            if (subjectCodeNorm == null || subjectCodeNorm.isEmpty()) return false;
            return subjectCode.equalsIgnoreCase(subjectCodeNorm);
        }

        /**
         * Scope "all" matches any non-blank grid. Otherwise each comma-separated code is trimmed
         * and compared ignoring case, so "A1, b2" matches "B2", and a "*" code matches everything.
         */
        boolean matchesGrid(String gridCodeNorm) {
            if (gridCodeNorm == null || gridCodeNorm.isEmpty()) return false;
            if ("all".equalsIgnoreCase(scopeType)) return true;
            if (gridCodes.isEmpty()) return false;
            String[] codes = gridCodes.split(",");
            for (String code : codes) {
                String value = trimOrEmpty(code);
                if (value.isEmpty()) continue;
                if ("*".equals(value) || value.equalsIgnoreCase(gridCodeNorm)) return true;
            }
            return false;
        }
    }
}
