/*
 * Pairs a growth value with a list of levels, each giving a minimum growth, a coin reward, a name
 * and a status. No method here picks which level a growth value reaches.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class VipLevelBean {
    private int growth;
    private List<LevelBean> levels;

    /**
     * Static nested, so levels can be created without a VipLevelBean instance.
     */
    public static class LevelBean {
        private int coinReward;
        private long id;
        private String levelName;
        /**
         * Threshold value only; neither the order of the levels list nor uniqueness of thresholds
         * is enforced.
         */
        private int minGrowth;
        private int status;

        public int getCoinReward() {
            return this.coinReward;
        }

        public long getId() {
            return this.id;
        }

        public String getLevelName() {
            return this.levelName;
        }

        public int getMinGrowth() {
            return this.minGrowth;
        }

        public int getStatus() {
            return this.status;
        }

        public void setCoinReward(int coinReward) {
            this.coinReward = coinReward;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setLevelName(String levelName) {
            this.levelName = levelName;
        }

        public void setMinGrowth(int minGrowth) {
            this.minGrowth = minGrowth;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    public int getGrowth() {
        return this.growth;
    }

    /**
     * Returns the stored list reference, null until setLevels is called.
     */
    public List<LevelBean> getLevels() {
        return this.levels;
    }

    public void setGrowth(int growth) {
        this.growth = growth;
    }

    public void setLevels(List<LevelBean> list) {
        this.levels = list;
    }
}
