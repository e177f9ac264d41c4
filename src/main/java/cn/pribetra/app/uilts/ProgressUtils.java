/*
 * Reads a saved progress entry stored as "index|total" for a user, map and node, and turns it into
 * a whole percentage.
 */
package cn.pribetra.app.uilts;

public class ProgressUtils {
    public static int getPercent(String userId, String mapId, String nodeId) {
        String raw = loadProgress(userId, mapId, nodeId);
        if (raw == null) return -1;
        try {
            String[] parts = raw.split("\\|");
            int idx = Integer.parseInt(parts[0]);
            int total = Integer.parseInt(parts[1]);
            if (total > 0) {
                // Example: "3|5" gives round(300/5) = 60. A total of 0, a missing part or a
                // non-number returns -1.
                return Math.round(idx * 100f / total);
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    private static String loadProgress(String userId, String mapId, String nodeId) {
        if (userId == null || userId.isEmpty()) return null;
        if (mapId == null || nodeId == null || mapId.isEmpty() || nodeId.isEmpty()) return null;
        String key = "map_progress_" + userId + "_" + mapId + "_" + nodeId;
        String value = AppPreferences.getInstance().getStringOrDefault(key, "");
        // An empty stored string is treated the same as a missing entry.
        return (value == null || value.isEmpty()) ? null : value;
    }

    public static boolean isComplete(String userId, String mapId, String nodeId) {
        // A node counts as complete at 60 percent or more. Missing progress gives -1, which is
        // false.
        return getPercent(userId, mapId, nodeId) >= 60;
    }
}
