/*
 * Works out a member's current level, the next level's name, the percent progress between the two
 * and the growth still needed, from a growth value and a level table. of scans the whole list,
 * then returns an immutable Result. Nothing is stored between calls.
 */
package cn.pribetra.app.container;

import cn.pribetra.app.entity.learn.VipLevelBean;

import java.util.List;

/**
 * 会员成长档位推导——纯函数：把「当前成长值 + 档位表」算成当前档 / 进度 / 距下档还差多少。
 */
public final class VipGrowth {

    private VipGrowth() {
    }

    /**
     * 当前档位 + 距下一档的进度。
     *
     * @param curIndex 当前档索引；未匹配任何档为 -1。
     * @param curName  当前档名（未匹配空串）。
     * @param nextName 下一档名（已顶档空串）。
     * @param percent  距下档已走进度 0~100（已顶档 0）。
     * @param gap      距下档差的成长值（已顶档 0）。
     */
    public static final class Result {
        public final int curIndex;
        public final String curName;
        public final String nextName;
        public final int percent;
        public final int gap;

        /**
         * Null names become empty strings, so callers can display every field without null checks.
         */
        Result(int curIndex, String curName, String nextName, int percent, int gap) {
            this.curIndex = curIndex;
            this.curName = curName == null ? "" : curName;
            this.nextName = nextName == null ? "" : nextName;
            this.percent = percent;
            this.gap = gap;
        }
    }

    /**
     * 推导。当前档取最后一个 {@code minGrowth <= growth} 的档位。
     * <p>进度 = (成长-当前minG)/(下档minG-当前minG)，限制在 0~100。
     */
    public static Result of(int growth, List<VipLevelBean.LevelBean> levels) {
        // Every non-null level whose minGrowth is reached overwrites curIndex, so the last
        // matching entry in list order wins; with thresholds [0, 100, 500] and growth 120 it ends
        // at index 1.
        int curIndex = -1;
        if (levels != null) {
            for (int i = 0; i < levels.size(); i++) {
                VipLevelBean.LevelBean lv = levels.get(i);
                if (lv != null && growth >= lv.getMinGrowth()) {
                    curIndex = i;
                }
            }
        }
        VipLevelBean.LevelBean cur = (curIndex >= 0 && levels != null) ? levels.get(curIndex) : null;
        if (cur == null) {
            // A null or empty table, or growth below every threshold, gives index -1 with empty
            // names and zeros.
            return new Result(-1, "", "", 0, 0);
        }
        String nextName = "";
        int percent = 0;
        int gap = 0;
        // At the last entry, or when the next entry is null, nextName stays empty and percent and
        // gap stay 0.
        if (levels != null && curIndex + 1 < levels.size()) {
            VipLevelBean.LevelBean next = levels.get(curIndex + 1);
            if (next != null) {
                nextName = next.getLevelName();
                int span = next.getMinGrowth() - cur.getMinGrowth();
                gap = next.getMinGrowth() - growth;
                // Clamped so that growth at or past the next threshold reads as 0 still needed.
                if (gap < 0) {
                    gap = 0;
                }
                // A zero or negative span leaves percent at 0 and avoids dividing by zero; cur
                // 100, next 500, growth 120 gives round(100*20/400)=5, with gap 380.
                if (span > 0) {
                    int p = (int) Math.round(100.0 * (growth - cur.getMinGrowth()) / span);
                    if (p < 0) {
                        p = 0;
                    }
                    if (p > 100) {
                        p = 100;
                    }
                    percent = p;
                }
            }
        }
        return new Result(curIndex, cur.getLevelName(), nextName, percent, gap);
    }
}
