package cn.pribetra.app.container.icon;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import cn.pribetra.app.theme.ThemeTint;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.request.RequestOptions;

import java.util.Locale;

import com.bumptech.glide.load.DataSource;

/**
 * 图标的统一解析入口 —— 给关键词就出标准图标，给 URL 用网络图，都没有才原地不动。
 *
 * 解析顺序固定：
 *   1. name 为 {@link #TOKEN_NONE} → 清空图标
 *   2. name 在 {@link IconRegistry} 里 → 用内置图
 *   3. name 不在名录，但带了合法的 http/https URL → 用网络图
 *   4. 都没有 → 不动这个 View（不抛异常）
 *
 * 着色传 0 时用图标自身颜色，非 0 时按 ARGB 设 colorFilter。
 * 网络图交给传入的 {@link RemoteLoader}；没传时走 Glide。
 */
public final class IconResolver {

    private static final String TAG = "IconResolver";

    /** 显式表示 none 的关键词。和拿不到图标不同，它代表主动要求清空图标。 */
    public static final String TOKEN_NONE = "none";

    /**
     * apply 系列的返回值，表示图标来源：
     * <ul>
     *   <li>{@link #SOURCE_LOCAL} —— 名录内置图；</li>
     *   <li>{@link #SOURCE_REMOTE} —— 网络图；</li>
     *   <li>{@link #SOURCE_CLEAR} —— 图标被清空；</li>
     *   <li>{@link #SOURCE_KEEP} —— View 原样不动（空输入、坏 URL 或出错）。</li>
     * </ul>
     */
    public static final int SOURCE_KEEP = 0;
    public static final int SOURCE_LOCAL = 1;
    public static final int SOURCE_REMOTE = 2;
    public static final int SOURCE_CLEAR = 3;

    /**
     * Static-only utility; the private constructor keeps it from being instantiated.
     */
    private IconResolver() {}

    /**
     * 单次解析决策，不碰 View。
     *
     * <p>{@link #source} 为下列之一：
     * {@link #SOURCE_LOCAL}（用 {@code localRes}）·
     * {@link #SOURCE_REMOTE}（用 {@code remoteUrl}）·
     * {@link #SOURCE_CLEAR}（清空）·
     * {@link #SOURCE_KEEP}（原样不动）。
     * {@code name} 是规范化后的名录键，{@code null} 表示输入为空/空白。
     */
    public static final class Plan {
        public final int source;
        public final int localRes;
        public final String remoteUrl;
        public final String name;

        private Plan(int source, int localRes, String remoteUrl, String name) {
            this.source = source;
            this.localRes = localRes;
            this.remoteUrl = remoteUrl;
            this.name = name;
        }

        @Override
        public String toString() {
            return "IconPlan{source=" + source + ", name=" + name
                    + ", localRes=" + localRes + ", url=" + remoteUrl + "}";
        }

        /**
         * Reflects only the plan itself; applyOrClear still clears the view for a SOURCE_KEEP
         * plan.
         */
        public boolean touchesView() {
            return source != SOURCE_KEEP;
        }
    }

    /**
     * 远端图加载委托；传入后代替默认的 Glide 加载，本工具只把 url 传进来。
     */
    public interface RemoteLoader {
        /** @param imageView 目标 View。 */
        void load(ImageView imageView, String url);
    }

    /**
     * 给 ImageView 设上图标。
     *
     * @param imageView 目标；为 null 时直接返回 {@link #SOURCE_KEEP}。
     * @param name      关键词，可空。
     * @param url       兜底远端 URL，可空。
     * @return 来源常量（见本类 SOURCE_*）；{@link #SOURCE_KEEP} 表示未动 View。
     */
    public static int apply(ImageView imageView, String name, String url) {
        return core(imageView, name, url, null, 0, false);
    }

    /**
     * 带 ARGB 着色的版本；着色为 0 表示不着色。
     */
    public static int apply(ImageView imageView, String name, String url, int argbTint) {
        return core(imageView, name, url, null, argbTint, false);
    }

    /**
     * 显式远端加载版本：网络图交给传入的 {@link RemoteLoader}。
     */
    public static int apply(ImageView imageView, String name, String url, RemoteLoader loader) {
        return core(imageView, name, url, loader, 0, false);
    }

    /** 带 loader + 着色的全量入口。 */
    public static int apply(ImageView imageView, String name, String url,
                                 RemoteLoader loader, int argbTint) {
        return core(imageView, name, url, loader, argbTint, false);
    }

    /**
     * 与 {@link #apply} 的差别：解析不到且无远端时<b>清空</b>图标，不着色时也清除旧的 colorFilter，
     * 而不是原地保留旧 icon。复用同一个 ImageView、需要回到确定状态的调用方走这里。
     */
    public static int applyOrClear(ImageView imageView, String name, String url) {
        // An int parameter cannot take null, so null binds to the RemoteLoader overload. That
        // overload passes tint 0, so any old colorFilter is cleared.
        return applyOrClear(imageView, name, url, null);
    }

    /** 带 ARGB 着色的版本。 */
    public static int applyOrClear(ImageView imageView, String name, String url, int argbTint) {
        return applyOrClear(imageView, name, url, null, argbTint);
    }

    /** 带 loader 的版本。 */
    public static int applyOrClear(ImageView imageView, String name, String url, RemoteLoader loader) {
        return core(imageView, name, url, loader, 0, true);
    }

    /** 全量入口：显式 loader + 着色。 */
    public static int applyOrClear(ImageView imageView, String name, String url,
                                        RemoteLoader loader, int argbTint) {
        return core(imageView, name, url, loader, argbTint, true);
    }

    /**
     *「远端优先」版本：有合法 URL 时先用 {@link Glide} 直接加载网络图；URL 不合法或发起加载时
     * 出错，才回落到 {@link #apply} 那套本地优先的解析。
     *
     * @param argbTint       手动着色；0 表示不着色。
     * @param placeholderRes 非 0 时作为 Glide 请求选项传入。
     * @return 来源常量（见本类 SOURCE_*）。
     */
    public static int applyRemoteFirst(ImageView imageView, String name, String url,
                                                int argbTint, int placeholderRes) {
        if (imageView == null) {
            // Same value as SOURCE_KEEP.
            return 0;
        }
        // Here the URL is checked before the name, the reverse of resolve, so a registry hit never
        // wins when a usable URL is given.
        String remote = normalizeUrl(url);
        if (remote != null) {
            try {
                RequestBuilder<Drawable> req = placeholderRes != 0
                        ? Glide.with(imageView.getContext())
                                .load(remote)
                                .apply(new RequestOptions().placeholder(placeholderRes))
                        : Glide.with(imageView.getContext()).load(remote);
                // Glide's into() starts the load asynchronously. The catch below only sees
                // failures raised while building or starting the request; a load that fails later
                // does not fall back to the local path.
                req.listener(new RemoteBrandTint(imageView))
                   .into(imageView);
                // Set right after the request starts, before the image arrives. SOURCE_REMOTE
                // likewise reports only that the request was started.
                if (argbTint != 0) imageView.setColorFilter(argbTint);
                return SOURCE_REMOTE;
            } catch (Throwable t) {
                // Glide 出错时回落到本地优先解析，不中断调用方流程。
                Log.w(TAG, "applyRemoteFirst failed, fallback to local-first");
                // 继续向下委托给 core，用 null loader。
            }
        }
        // Reached when the URL was empty or invalid, or the request threw. core re-runs resolve,
        // which may pick the same remote URL and load it through Glide again.
        return core(imageView, name, url, null, argbTint, false);
    }

    /**
     * 先按 {@link #apply} 设好图标，再用当前主题的 {@code packaging_token_text_sub} 色着色；
     * 主题 token 解析不到则不染色（保留图标自身颜色）。
     */
    public static int applyThemed(ImageView imageView, String name, String url) {
        int source = apply(imageView, name, url);
        if (imageView == null) return source;
        // Runs for whatever apply returned, including SOURCE_KEEP, so an unchanged old image also
        // gets the theme tint.
        Integer c = themeTintOf(imageView);   // 解析不到返回 null，不染色
        if (c != null) {
            try {
                imageView.setImageTintList(ColorStateList.valueOf(c));
            } catch (Throwable t) {
                Log.w(TAG, "setImageTintList failed, icon keeps its own color");
            }
        }
        return source;
    }

    /**
     * 统一实现。{@code clearWhenUnmatched} 为 true 时解析不到一律清空图标，不着色时清除旧 colorFilter；
     * 为 false 时解析不到不动 View。
     */
    private static int core(ImageView imageView, String name, String url, RemoteLoader loader,
                                 int argbTint, boolean clearWhenUnmatched) {
        if (imageView == null) return SOURCE_KEEP;
        // resolve never returns null, so plan fields are read without a check.
        Plan plan = resolve(name, url);
        try {
            // name 有值却没命中名录时留个日志，便于排查。
            if (plan.name != null && plan.source != SOURCE_LOCAL) {
                // The token none also reaches this log, since its plan is CLEAR rather than LOCAL.
                Log.w(TAG, "icon name not in registry, fell through: " + plan.name);
            }
            if (plan.source == SOURCE_LOCAL) {
                imageView.setImageResource(plan.localRes);
            } else if (plan.source == SOURCE_REMOTE) {
                if (loader != null) {
                    loader.load(imageView, plan.remoteUrl);
                } else {
                    // 没传 loader 时默认走 Glide；RemoteBrandTint 在图就绪时按主题着色。
                    Glide.with(imageView.getContext())
                            .load(plan.remoteUrl)
                            .listener(new RemoteBrandTint(imageView))
                            .into(imageView);
                }
            } else if (plan.source == SOURCE_CLEAR || clearWhenUnmatched) {
                // With clearWhenUnmatched, a SOURCE_KEEP plan is cleared too, but the method still
                // returns plan.source, which is SOURCE_KEEP.
                imageView.setImageDrawable(null);
            } else {
                // Only path that leaves the view untouched, so no tint is applied either.
                return SOURCE_KEEP;
            }
            // Applied after the image is set, for local, remote and cleared cases alike; for a
            // remote load this precedes the image arriving.
            if (argbTint != 0) {
                imageView.setColorFilter(argbTint);
            } else if (clearWhenUnmatched) {
                imageView.clearColorFilter();  // 清除旧 tint
            }
        } catch (Throwable t) {
            // 异常只记日志，不中断调用方流程。
            Log.w(TAG, "apply failed, keep view as-is");
            // Any failure, including one from a caller-supplied loader, reports SOURCE_KEEP even
            // if the image was already changed.
            return SOURCE_KEEP;
        }
        return plan.source;
    }

    /**
     * Glide 加载监听：图就绪时交给 {@link ThemeTint#applyBrandTint(Drawable, View)} 按主题着色。
     * 两个回调都返回 false，显示和失败处理仍由 Glide 自己完成。
     */
    private static final class RemoteBrandTint implements RequestListener<Drawable> {
        /**
         * Holds the view that started the request so the ready drawable can be tinted against it.
         */
        private final ImageView mView;
        RemoteBrandTint(ImageView view) { mView = view; }
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                     boolean isFirstResource) {
            // false = 不吃失败，让 Glide 的默认失败处理继续跑。
            return false;
        }
        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                        DataSource source, boolean isFirstResource) {
            try {
                // Tint failures are swallowed so they never stop Glide from displaying the image.
                ThemeTint.applyBrandTint(resource, mView);
            } catch (Throwable t) {
                Log.w(TAG, "remote icon brand tint skipped");
            }
            return false; // false → 让 Glide 继续设图。
        }
    }

    /** URL 须是 http/https；以 // 开头的补 https:；空或非法返回 null。 */
    public static String normalizeUrl(String urlLike) {
        if (urlLike == null) return null;
        String trimmed = urlLike.trim();
        // The literal text "null", in any case, counts as no URL.
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) return null;
        String lower = trimmed.toLowerCase(Locale.US);
        if (lower.startsWith("http:") || lower.startsWith("https:")) {
            if (lower.startsWith("http://") || lower.startsWith("https://")) return trimmed;
            return null;
        }
        // "//example.com/icon.png" 补 https:；其它 scheme 一律拒绝。
        if (trimmed.startsWith("//")) return "https:" + trimmed;
        return null;
    }

    /** 纯决策，不碰 ImageView。 */
    public static Plan resolve(String name, String url) {
        // Plan.name carries this key and the log prints it, not the raw input.
        String key = IconRegistry.normalize(name);
        // 显式 none 先于查表处理，保证总能清空图标。
        if (key != null && TOKEN_NONE.equalsIgnoreCase(key)) {
            // none is matched case-insensitively on the normalized key.
            return new Plan(SOURCE_CLEAR, 0, null, key);
        }
        // A registry hit wins over any URL; the URL is only consulted when resOf returns 0.
        int local = IconRegistry.resOf(key);
        if (local != 0) return new Plan(SOURCE_LOCAL, local, null, key);
        String remote = normalizeUrl(url);
        if (remote != null) return new Plan(SOURCE_REMOTE, 0, remote, key);
        // Nothing matched. The key is still carried so core can log a non-empty unmatched name.
        return new Plan(SOURCE_KEEP, 0, null, key);
    }

    /**
     * 当前主题 {@code packaging_token_text_sub} 的颜色；解析不到返回 null（不染色）。
     */
    public static Integer themeTintOf(View tintHost) {
        try {
            if (tintHost == null) return null;
            TypedValue tv = new TypedValue();
            if (tintHost.getContext().getTheme()
                    .resolveAttribute(cn.pribetra.app.R.attr.packaging_token_text_sub, tv, true)) {
                // A literal color in the theme is returned as-is.
                if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                    return tv.data;
                }
                // Otherwise the attribute points at a resource, whose color is loaded through the
                // single-argument Resources.getColor.
                if (tv.resourceId != 0) {
                    return tintHost.getContext().getResources().getColor(tv.resourceId);
                }
            }
        } catch (Throwable t) {
            // 主题 token 不可解析时返回 null。
            Log.w(TAG, "theme token not resolvable, skip tint");
        }
        // Also reached when the attribute resolves to neither a color nor a resource id.
        return null;
    }
}
