/*
 * Routes banner taps through ActionRouter, passing the banner's link url as a side value and
 * tagging the source as "exam_banner". The one-argument overload reads the jump type code and
 * payload off the banner, converts the code through JumpType.fromCode, and then calls the typed
 * overload.
 */
package cn.pribetra.app.container;

import android.content.Context;

import cn.pribetra.app.container.route.ActionRouter;
import cn.pribetra.app.entity.course.HomeCourse;

/**
 * banner 点击跳转：统一交 ActionRouter 分发，来源标记为 "exam_banner"。
 */
public final class BannerJumpDispatcher {
    private BannerJumpDispatcher() {}

    /** 按跳转类型与 payload 分发；source 非空时附带其 bannerLinkUrl。 */
    public static void dispatch(Context ctx,
                                JumpType type, String payload, HomeCourse.BannersBean source) {
        // A null context or type returns without routing anything.
        if (ctx == null || type == null) return;
        ActionRouter.dispatch(ctx, type, payload, source == null ? null : source.getBannerLinkUrl(), "exam_banner");
    }

    /** 便捷形：从 banner 取跳转类型与 payload(null 转空串)后分发。 */
    public static void dispatch(Context ctx, HomeCourse.BannersBean b) {
        if (ctx == null || b == null) return;
        JumpType type = JumpType.fromCode(b.getJumpType());
        String payload = b.getJumpPayload();
        // A missing payload is sent as an empty string, and the banner is passed on so its link
        // url reaches the router.
        dispatch(ctx, type, payload == null ? "" : payload, b);
    }
}
