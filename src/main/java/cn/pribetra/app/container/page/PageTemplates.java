package cn.pribetra.app.container.page;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.pribetra.app.container.ContainerDispatcher;
import cn.pribetra.app.container.PageRenderParser;
import cn.pribetra.app.container.note.NoteContainerRenderer;

/**
 * 区块模板视图：note-* 容器的区块画成一张手帐画布（区块样式包即画布主题，其 content 为正文）；
 * 其余区块没有模板，返回 null。
 */
final class PageTemplates {

    private static final int CANVAS_HEIGHT_DP = 240;

    private PageTemplates() {}

    static View render(PageShell.Host host, PageRenderParser.Block block) {
        if (host == null || host.context == null || block == null) return null;
        if (ContainerDispatcher.modeOf(block.container) != ContainerDispatcher.Mode.NOTE_CANVAS) return null;
        FrameLayout frame = new FrameLayout(host.context);
        int h = (int) (CANVAS_HEIGHT_DP * host.context.getResources().getDisplayMetrics().density + 0.5f);
        frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
        return NoteContainerRenderer.attach(host.context, frame, block.packaging) == null ? null : frame;
    }
}
