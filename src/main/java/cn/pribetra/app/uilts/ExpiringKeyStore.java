/*
 * Records one-shot keys that stay valid for 10 seconds after they are put. Each consume call
 * removes the key and returns true only if it was still within its time. Composite entries join
 * key, sessionId and attemptId into a single map key. Expired entries are not swept; they stay in
 * the map until consumed or overwritten. All access is synchronized on the class.
 */
package cn.pribetra.app.uilts;

import java.util.HashMap;
import java.util.Map;

/**
 * 仅在内存中保留短时有效(10 秒)的一次性键值记录。
 *
 * <p>组合 key 由 key、sessionId、attemptId 拼成。
 */
public final class ExpiringKeyStore {
    private static final Map<String, Long> expiryMap = new HashMap<>();

    private static String buildKey(String key, String sessionId, String attemptId) {
        // For example, ("pay", " s1 ", "a2") gives "pay|s1:a2".
        return key.trim() + "|" + (sessionId == null ? "" : sessionId.trim()) + ":" + (attemptId == null ? "" : attemptId.trim());
    }

    /**
     * 记录短时效 key（10 秒）。
     */
    public static synchronized void putKey(String key) {
        if (key == null || key.trim().isEmpty()) return;
        // Putting the same key again replaces its expiry, setting it to 10 seconds from now.
        expiryMap.put(key.trim(), System.currentTimeMillis() + 10000);
    }

    /**
     * 记录组合 key（10 秒）;任一部分为空时退回只记录 key。
     */
    public static synchronized void putCompositeKey(String key, String sessionId, String attemptId) {
        if (key == null || key.trim().isEmpty()
                || sessionId == null || sessionId.trim().isEmpty()
                || attemptId == null || attemptId.trim().isEmpty()) {
            // If any part is blank, only the plain key is recorded. That entry can only be
            // consumed through consumeKey, because consumeCompositeKey returns false for the same
            // input.
            putKey(key);
            return;
        }
        expiryMap.put(buildKey(key, sessionId, attemptId), System.currentTimeMillis() + 10000);
    }

    /**
     * 取出并移除 key,未过期时返回 true。
     */
    public static synchronized boolean consumeKey(String key) {
        if (key == null || key.trim().isEmpty()) return false;
        Long exp = expiryMap.remove(key.trim());
        // The entry is removed even when it has expired, so a second consume always returns false.
        // The comparison is inclusive at the exact expiry millisecond.
        return exp != null && exp >= System.currentTimeMillis();
    }

    public static synchronized boolean consumeCompositeKey(String key, String sessionId, String attemptId) {
        if (key == null || key.trim().isEmpty()
                || sessionId == null || sessionId.trim().isEmpty()
                || attemptId == null || attemptId.trim().isEmpty()) {
            return false;
        }
        Long exp = expiryMap.remove(buildKey(key, sessionId, attemptId));
        return exp != null && exp >= System.currentTimeMillis();
    }
}
