/*
 * Pairs two CommentMiddleBean groups, data and hot. The constructor takes both, and each can be
 * replaced later through its setter; the class does no merging and no checks.
 */
package cn.pribetra.app.entity.circle;

public class CommentParent {
    CommentMiddleBean data;
    CommentMiddleBean hot;

    public CommentParent(CommentMiddleBean data, CommentMiddleBean hot) {
        this.data = data;
        this.hot = hot;
    }

    public CommentMiddleBean getData() {
        return data;
    }

    public CommentMiddleBean getHot() {
        return hot;
    }

    public void setData(CommentMiddleBean data) {
        this.data = data;
    }

    public void setHot(CommentMiddleBean hot) {
        this.hot = hot;
    }
}
