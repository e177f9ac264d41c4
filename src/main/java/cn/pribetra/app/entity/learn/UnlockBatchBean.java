package cn.pribetra.app.entity.learn;

import java.util.List;

/**
 * 批量查已解锁内容，返回 `data:{list:[...]}`。
 * <p>
 * {@code expireAt} 可能是 String 也可能是 Number，
 * 用 {@link Object} 接住，再在 {@link #expireAtMillis()} 里解析。
 */
public class UnlockBatchBean {
    private List<Item> list;

    public List<Item> getList() {
        return list;
    }

    public void setList(List<Item> list) {
        this.list = list;
    }

    public static class Item {
        private String contentId;
        /** Number 或 String，见类注释 */
        private Object expireAt;

        public String getContentId() {
            return contentId;
        }

        public Object getExpireAt() {
            return expireAt;
        }

        /**
         * 将 expireAt 转为毫秒数。兼容：
         * - Number → longValue
         * - String → parseLong
         * - 无法解析 → 0L
         */
        public long expireAtMillis() {
            // Number values lose any fraction: 12.9 becomes 12.
            if (expireAt instanceof Number) {
                return ((Number) expireAt).longValue();
            }
            // A null or any other type skips both branches and ends at 0L.
            if (expireAt instanceof String) {
                try {
                    // Whitespace is trimmed first: " 123 " gives 123. A value like "12.5" throws
                    // and falls through to 0L.
                    return Long.parseLong(((String) expireAt).trim());
                } catch (Throwable ignored) {
                }
            }
            return 0L;
        }

        public void setContentId(String contentId) {
            this.contentId = contentId;
        }

        public void setExpireAt(Object expireAt) {
            this.expireAt = expireAt;
        }
    }
}
