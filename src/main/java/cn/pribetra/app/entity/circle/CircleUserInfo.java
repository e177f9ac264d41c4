/*
 * Groups a circle user's fan, following and post counts, an int follow flag and the user itself.
 * Only getters are declared, so the fields keep their defaults of 0 and null unless something
 * writes them without going through these methods.
 */
package cn.pribetra.app.entity.circle;

import cn.pribetra.app.entity.min.Agent;

public class CircleUserInfo {
    private int fansCount;//粉丝
    private int follow;//是否关注
    private int followCount;//关注
    private int topicCount;//发布
    private Agent user;

    public int getFansCount() {
        return fansCount;
    }

    public int getFollow() {
        return follow;
    }

    public int getFollowCount() {
        return followCount;
    }

    public int getTopicCount() {
        return topicCount;
    }

    public Agent getUser() {
        return user;
    }
}
