package cn.pribetra.app.container.page;

import android.content.Context;
import android.view.View;

import cn.pribetra.app.container.PageRenderParser;

/**
 * 壳内渲染单元：按页面码和区块认领区块，取出并绑定区块视图。
 */
public interface BlockView {

    /**
     * 本单元对应的区块码。
     */
    String regionCode();

    /**
     * 是否处理本页的该区块。
     *
     * @param pageCode 当前页面码
     * @param b        区块
     */
    boolean accepts(String pageCode, PageRenderParser.Block b);

    /**
     * 取出本单元的区块视图。
     *
     * @param host 上下文
     * @param body 页面内容视图
     * @param b    区块
     * @return 区块视图；取不到返回 null
     */
    View sectionView(Context host, View body, PageRenderParser.Block b);

    /**
     * 绑定区块视图。
     *
     * @param host    页面宿主
     * @param b       区块
     * @param section 区块视图，可能为 null
     * @return true 表示已接管该区块
     */
    boolean bind(PageShell.Host host, PageRenderParser.Block b, View section);
}
