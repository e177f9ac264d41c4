/*
 * Lets different content types supply a nickname, avatar, text and thumbnail in one way, each as a
 * string.
 */
package cn.pribetra.app.entity.circle;

public interface CrossTarget {
    /**
     * 用户昵称
     **/
    String getNickName();

    /**
     * 用户头像
     **/
    String getImageHead();

    /**
     * 内容
     **/
    String getImageText();

    /**
     * 内容展示图片
     **/
    String getImageThum();
}
