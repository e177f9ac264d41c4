/*
 * Finds the body's direct child that contains an anchor id, or returns null if either id is
 * missing or the anchor lies outside the body.
 */
package cn.pribetra.app.container.page;

import android.view.View;
import android.view.ViewParent;

/** 页面区块锚点解析：只认页面主体内的区块。 */
final class BlockAnchors {

    private BlockAnchors() {
    }

    /** 返回锚点所在的、body 的直接子视图；锚点不在 body 内或 id 缺失时返回 null。 */
    static View unitInBody(View content, int bodyId, int anchorId) {
        if (content == null) return null;
        View body = content.findViewById(bodyId);
        if (body == null) return null;
        View candidate = content.findViewById(anchorId);
        if (candidate == null) return null;
        // Climbs through the parents. A non-View parent means the body was never met, which also
        // happens when the anchor is the body itself.
        while (true) {
            ViewParent parent = candidate.getParent();
            if (!(parent instanceof View)) return null;
            if (parent == body) return candidate;
            candidate = (View) parent;
        }
    }
}
