/*
 * Builds the tool-tile grid for a configurable page and routes tile taps to screens. buildGrid
 * reads the page's ordered key-to-label map through keys and labels, or the built-in UiLabels
 * lists when nothing is configured. It drops keys rejected by AiSurface or by a local switch and
 * hands {key, label, badge} rows to BlockGrid, which calls back into buildTile for each view. A
 * tile's click listener calls open, which tries the page's configured entry reference, then its
 * configured jump, and only then a hard-coded key switch. All members are static and the class
 * holds no mutable state.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.gate.AppGate;
import cn.pribetra.app.container.layout.LayoutApplier;
import cn.pribetra.app.container.page.BlockGrid;
import cn.pribetra.app.container.route.ActionRouter;
import cn.pribetra.app.container.switches.AiSurface;
import cn.pribetra.app.entity.course.HomeCourse;
import cn.pribetra.app.system.activity.base.ActivityCenterActivity;
import cn.pribetra.app.system.activity.home.AllCourseActivity;
import cn.pribetra.app.system.activity.home.NewsListActivity;
import cn.pribetra.app.system.activity.info.VipCenterActivity;
import cn.pribetra.app.system.activity.learn.AlarmSettingActivity;
import cn.pribetra.app.system.activity.learn.AnalyzeDocActivity;
import cn.pribetra.app.system.activity.learn.BedtimeActivity;
import cn.pribetra.app.system.activity.learn.CardsActivity;
import cn.pribetra.app.system.activity.learn.EraseMarksActivity;
import cn.pribetra.app.system.activity.learn.GuardianDailyReportActivity;
import cn.pribetra.app.system.activity.learn.LevelMapActivity;
import cn.pribetra.app.system.activity.learn.PkActivity;
import cn.pribetra.app.system.activity.learn.PomodoroActivity;
import cn.pribetra.app.system.activity.learn.SearchByPhotoActivity;
import cn.pribetra.app.system.activity.learn.StreakSigninActivity;
import cn.pribetra.app.system.activity.learn.TeamActivity;
import cn.pribetra.app.system.activity.learn.UploadDocActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.system.activity.min.InviteActivity;
import cn.pribetra.app.system.activity.nurse.NurseExamBankActivity;
import cn.pribetra.app.system.activity.nurse.NurseWorkbenchActivity;
import cn.pribetra.app.uilts.AppConfig;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 工具中心：页面内的功能宫格。渲染层与跳转解耦。
 * 每个格子由「key（稳定标识）」「label（显示标题，可配置化覆盖）」「图标」「跳转动作」组成，
 * 跳转动作先走页面配置下发的去向，未配置时用字符串 key 分发。
 * <p>
 * 标题优先读页面配置，无配置时用内置默认值兜底。格子展示前过 AiSurface 门禁。
 */
public final class ToolCenter {
    /**
     * Holder of static helpers only, so instances are never created.
     */
    private ToolCenter() {}

    /**
     * Page identifier that callers can pass as the page argument to buildGrid, keys, labels or
     * open.
     */
    public static final String PAGE_DISCOVER = "discover_page";

    /**
     * 把受门禁过滤后的工具格按 layout 配置填进 container，这里只渲染内容，不碰父容器。
     * @return BlockGrid 填格的结果
     */
    public static int buildGrid(Context ctx, LinearLayout container, String page,
                                PageRenderParser.Block block) {
        // Returns 0 without touching anything when there is no context or target container.
        if (ctx == null || container == null) return 0;
        // Clearing first lets repeated calls replace the grid instead of appending to it; it also
        // means an empty label list leaves the container empty.
        container.removeAllViews();
        String[] ls = labels(ctx, page);
        // keys and labels read the same ordered map, so index i pairs a key with its label; when
        // keys is shorter, the key at that index becomes null.
        String[] ks = keys(ctx, page);
        if (ls.length == 0) return 0;
        // 门禁先筛 (key,label)，再交 BlockGrid 按列数填格
        final List<String[]> kept = new ArrayList<>();
        for (int i = 0; i < ls.length; i++) {
            String key = i < ks.length ? ks[i] : null;
            // Filtering happens before BlockGrid sees the list, so hidden keys leave no gap and
            // later tiles shift forward.
            if (!AiSurface.allowKey(ctx, key)) continue; // AI 不可见的 key 整条跳过
            // 被本地开关控制的 key，开关关了就直接剔除
            if ("bedtime".equals(key) && !AppConfig.isBedtimeEnabled()) continue;
            // Both feature switches are read on every build, so a rebuild picks up a changed
            // AppConfig value.
            if ("guardian_report".equals(key) && !AppConfig.isGuardianReportEnabled()) continue;
            // 格子角标(badge)取自块的 labelTags，取到便放进 String[2]
            String badge = block != null && block.labelTags != null ? block.labelTags.get(key) : null;
            // Each row is {key, label, badge}; the lambda below reads them back as d[0], d[1] and
            // d[2].
            kept.add(new String[]{key, ls[i], badge});
        }
        // Column count comes from the block together with its packaging resolved by
        // LayoutPackaging, and the row callback turns each kept row into a tile view, passing the
        // badge only when the row has a third element.
        return BlockGrid.fillStandard(ctx, container, kept,
                BlockGrid.columnsOf(block,
                        LayoutPackaging.of(ctx, block != null ? block.packaging : null)), 8,
                (c2, i, d) -> buildTile(c2, d[1], d[0], page, d.length > 2 ? d[2] : null));
    }

    /**
     * Convenience form without a badge.
     */
    private static View buildTile(Context ctx, String label, final String key, final String page) {
        return buildTile(ctx, label, key, page, null);
    }

    /**
     * Resolves the icon from the key with iconOf, so unknown keys get the default star, then
     * delegates to buildTileRes.
     */
    private static View buildTile(Context ctx, String label, final String key, final String page, String badge) {
        int res = iconOf(key);
        return buildTileRes(ctx, label, key, page, res, badge);
    }

    /**
     * 通用 tile 构造：圆角底 + 单色图标(res 由调用方定) + 文字。
     * badge 非空时在文字下方叠一枚描边小角标。
     */
    public static View buildTileRes(Context ctx, String label, final String key, final String page, int res, String badge) {
        // The tile is a vertical column: icon frame on top, bold title under it, then the optional
        // badge.
        LinearLayout tile = new LinearLayout(ctx);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(0, dpToPx(ctx, 4), 0, dpToPx(ctx, 4));

        FrameLayout iconWrap = new FrameLayout(ctx);
        // The icon frame is a square whose side is LayoutApplier.tileDp() converted to pixels, so
        // every tile shares one size.
        iconWrap.setLayoutParams(new FrameLayout.LayoutParams(
                dpToPx(ctx, LayoutApplier.tileDp()), dpToPx(ctx, LayoutApplier.tileDp())));
        iconWrap.setBackgroundResource(R.drawable.bg_tile_v2);

        ImageView icon = new ImageView(ctx);
        // The icon is a smaller square of LayoutApplier.tileIconDp() pixels, centered inside the
        // frame.
        int is = dpToPx(ctx, LayoutApplier.tileIconDp());
        FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(is, is);
        ilp.gravity = Gravity.CENTER;
        icon.setLayoutParams(ilp);
        // 图标统一着品牌色
        icon.setImageResource(res);
        // The color filter tints whatever drawable res points to, so all icons render in the
        // single brand color regardless of their own colors.
        icon.setColorFilter(ctx.getResources().getColor(R.color.color_brand));
        icon.setContentDescription(label);
        iconWrap.addView(icon);

        tile.addView(iconWrap);

        // 标题文字，加粗
        TextView tv = new TextView(ctx);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the title spans the tile
        // and can center its text.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
        tp.topMargin = dpToPx(ctx, 4);
        tv.setLayoutParams(tp);
        tv.setText(label);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(ctx.getResources().getColor(R.color.color_text_strong));
        // Text size is given in raw pixels because getDimension already returns a pixel value.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.ts_aux));
        tv.setTypeface(null, Typeface.BOLD);
        tile.addView(tv);

        // A badge of only whitespace counts as absent.
        if (badge != null && !badge.trim().isEmpty()) {
            TextView b = new TextView(ctx);
            b.setText(badge);
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.ts_label));
            b.setTextColor(ctx.getResources().getColor(R.color.color_text_sub));
            b.setPadding(dpToPx(ctx, 6), dpToPx(ctx, 1), dpToPx(ctx, 6), dpToPx(ctx, 1));
            GradientDrawable d = new GradientDrawable();
            // A radius far larger than the badge's height rounds both ends fully, giving a pill
            // shape at any text length.
            d.setCornerRadius(dpToPx(ctx, 999));
            d.setStroke(dpToPx(ctx, 1), ctx.getResources().getColor(R.color.color_black_alpha_20));
            b.setBackground(d);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
            bp.topMargin = dpToPx(ctx, 2);
            tile.addView(b, bp);
        }
        // The listener captures ctx, page and key, so a tap uses the same page-aware routing as
        // open(ctx, page, key).
        tile.setOnClickListener(v -> open(ctx, page, key));
        return tile;
    }

    /** course_/news_ 格子的设计稿图标；其它 key 返回 0。 */
    public static int designIcon(String key) {
        // A null key returns 0, the same result as any key not listed below.
        if (key == null) return 0;
        switch (key) {
            case "course_01": return R.drawable.ops_icon_discover_course_all;
            case "course_02": return R.drawable.ops_icon_discover_course_primary;
            case "course_03": return R.drawable.ops_icon_discover_course_senior;
            case "course_04": return R.drawable.ops_icon_discover_course_license;
            case "course_05": return R.drawable.ops_icon_discover_course_w_med;
            case "course_06": return R.drawable.ops_icon_discover_course_c_med;
            case "course_07": return R.drawable.ops_icon_discover_course_nurse;
            case "course_08": return R.drawable.ops_icon_discover_course_exam;
            case "course_09": return R.drawable.ops_icon_discover_course_more;
            case "news_01":   return R.drawable.ops_icon_discover_news_headline;
            case "news_02":   return R.drawable.ops_icon_discover_news_policy;
            case "news_03":   return R.drawable.ops_icon_discover_news_exam;
            case "news_04":   return R.drawable.ops_icon_discover_news_clinic;
            case "news_05":   return R.drawable.ops_icon_discover_news_drug;
            case "news_06":   return R.drawable.ops_icon_discover_news_firstaid;
            case "news_07":   return R.drawable.ops_icon_discover_news_psych;
            case "news_08":   return R.drawable.ops_icon_discover_news_career;
            case "news_09":   return R.drawable.ops_icon_discover_news_more;
            default:          return 0;
        }
    }

    private static int dpToPx(Context ctx, int dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating: 4 dp at density 2.625 is
        // 10.5, plus 0.5 gives 11.0, so 11 px.
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /** key → 图标，未知 key 用默认星形图标。 */
    public static int iconOf(String key) {
        // A null key gets the same default star as unknown keys, so a tile always has some icon.
        if (key == null) return R.drawable.ic_scene_star_v2;
        switch (key) {
            case "gc_vip":          return R.drawable.ic_scene_vip_v2;
            case "guardian_report": return R.drawable.ic_report_v2;
            case "package":         return R.drawable.ic_scene_vip_v2;
            case "nurse_exam_bank": return R.drawable.ic_task_book_v2;
            case "cards":           return R.drawable.ic_task_diamond_v2;
            case "streak_signin":   return R.drawable.ic_task_calendar_v2;
            case "pomodoro":        return R.drawable.ic_task_refresh_v2;
            case "bedtime":         return R.drawable.ic_moon_v2;
            case "pk":              return R.drawable.ic_scene_fire_v2;
            case "team":            return R.drawable.ic_task_star_v2;
            case "level_map":       return R.drawable.ic_task_target_v2;
            case "alarm":           return R.drawable.ic_bell_v2;
            case "doc2exam":        return R.drawable.ic_task_doc_v2;
            case "analyze_doc":     return R.drawable.ic_task_chart_v2;
            case "erase_marks":     return R.drawable.ic_task_pen_v2;
            case "mindmap":         return R.drawable.ic_scene_chapter_v2;
            case "nurse_workbench": return R.drawable.ic_task_user_v2;
            case "activity":        return R.drawable.ic_scene_gift_v2;
            case "search_photo":    return R.drawable.ic_camera_v2;
            case "gc_course":       return R.drawable.ic_exam_book_v2;
            case "gc_exam":         return R.drawable.ic_task_book_v2;
            case "gc_notes":        return R.drawable.ic_doc_v2;
            case "gc_coin":         return R.drawable.ic_coin_gold_v2;
            case "gc_coupon":       return R.drawable.ic_scene_gift_v2;
            case "gc_bundle":       return R.drawable.ops_icon_package_all;
            case "gc_goods":        return R.drawable.ops_icon_vip_asset_package;
            case "gc_all":          return R.drawable.ops_icon_discover_course_all;
            default:                return R.drawable.ic_scene_star_v2;
        }
    }

    private static boolean isLogin() {
        try {
            // A user counts as logged in only when a non-empty user_id is stored.
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            return uid != null && !uid.isEmpty();
        } catch (Throwable e) {
            // A preferences failure is logged and treated as logged out, which sends streak_signin
            // through the login path.
            LogUtils.logError(e);
            return false;
        }
    }

    /** 取 page 下 key→label 映射；取不到或出错为 null。 */
    private static LinkedHashMap<String, String> keyed(Context ctx, String page) {
        // Any failure while reading render config is logged and reported as null, which keys and
        // labels treat like an unconfigured page.
        try { return RenderConfigProvider.keyedLabels(ctx, page); }
        catch (Throwable e) { LogUtils.logError(e); return null; }
    }

    /** 与 labels() 同序排列的 key。 */
    public static String[] keys(Context ctx, String page) {
        LinkedHashMap<String, String> m = keyed(ctx, page);
        if (m == null || m.isEmpty()) {
            // With no config the built-in key list is used; its order should match
            // UiLabels.mergeFeatures so buildGrid pairs each key with the right label.
            return UiLabels.mergeFeatureKeys(); // 未配置兜底
        }
        // LinkedHashMap keeps insertion order, so this array lines up index by index with the
        // labels returned for the same map.
        return m.keySet().toArray(new String[0]);
    }

    /** 按 page 解析标题：配置优先，无配置用内置默认。 */
    public static String[] labels(Context ctx, String page) {
        LinkedHashMap<String, String> m = keyed(ctx, page);
        if (m == null || m.isEmpty()) {
            return UiLabels.mergeFeatures();
        }
        return m.values().toArray(new String[0]);
    }

    /** 不带页面的快捷入口，直接按 key 跳转。 */
    public static void open(Context ctx, String key) {
        // A null page skips both configured routes and goes straight to the hard-coded switch.
        open(ctx, null, key);
    }

    /** 按 key 跳转。出错时给个兜底 Toast，不崩溃。 */
    public static void open(Context ctx, String page, String key) {
        // Does nothing when there is no context or key, so a tile without a key opens nothing.
        if (ctx == null || key == null) return;
        // 当前页格子：先走页面配置的二级入口，再走下发的 jump，
        // 未配/加载失败再落下面硬编码 switch（保底保留原有功能）。
        if (page != null && !page.isEmpty()) {
            // Errors while reading the entry reference are swallowed so routing falls through to
            // the configured jump.
            try {
                JSONObject er = RenderConfigProvider.keyedEntryRef(ctx, page, key);
                if (er != null) { // 格子带二级入口 → 走二级列表页
                    // Missing entryType, entryCode, label or styleCode fields become empty strings
                    // rather than nulls.
                    AxisListActivity.start(ctx, er.optString("entryType", ""),
                            er.optString("entryCode", ""), er.optString("label", ""), "",
                            er.optString("styleCode", ""));
                    Log.i("ToolCenter", "工具格按二级类型打开 page=" + page + " key=" + key
                            + " entry=" + er.optString("entryType", "") + "/" + er.optString("entryCode", ""));
                    return; // 已接管
                }
            } catch (Throwable ignore) { }
            // Errors here are swallowed as well, and a jump that ActionRouter.dispatch does not
            // handle also falls through to the switch.
            try {
                JSONObject jr = RenderConfigProvider.keyedJump(ctx, page, key);
                if (jr != null && ActionRouter.dispatch(ctx, jr)) {
                    Log.i("ToolCenter", "工具格去向按下发走 page=" + page + " key=" + key + " jump=" + jr);
                    return; // 已由下发的 jump 处理
                }
            } catch (Throwable ignore) { }
        }
        try {
            Intent i;
            // Cases that build an Intent break out and share the startActivity call below; the
            // others launch their own screen and return.
            switch (key) {
                case "cards":           i = new Intent(ctx, CardsActivity.class); break;
                case "search_photo":    i = new Intent(ctx, SearchByPhotoActivity.class); break;
                case "streak_signin":
                    // streak_signin is the only key here that checks login before opening.
                    if (!isLogin()) {
                        if (ctx instanceof Activity) {
                            // 登录成功后再进打卡页
                            AppGate.requireLogin((Activity) ctx, new AppGate.Action() {
                                @Override
                                public void run() {
                                    StreakSigninActivity.start(ctx);
                                }
                            });
                            return;
                        }
                        // Without an Activity there is no follow-up: the login screen opens, and
                        // the sign-in page has to be tapped again afterwards.
                        ctx.startActivity(new Intent(ctx, LoginActivity.class));
                        return;
                    }
                    StreakSigninActivity.start(ctx);
                    return;
                case "pomodoro":        i = new Intent(ctx, PomodoroActivity.class); break;
                case "bedtime":         BedtimeActivity.start(ctx); return;
                case "pk":              PkActivity.start(ctx); return;
                case "team":            TeamActivity.start(ctx); return;
                case "level_map":       LevelMapActivity.start(ctx); return;
                case "alarm":           AlarmSettingActivity.start(ctx); return;
                case "doc2exam":        i = new Intent(ctx, UploadDocActivity.class); break;
                case "analyze_doc":     AnalyzeDocActivity.start(ctx); return;
                case "erase_marks":     EraseMarksActivity.launch(ctx); return;
                case "guardian_report": GuardianDailyReportActivity.start(ctx); return;
                case "nurse_workbench": NurseWorkbenchActivity.start(ctx); return;
                case "nurse_exam_bank": NurseExamBankActivity.launch(ctx); return;
                case "package":         i = new Intent(ctx, VipCenterActivity.class); break;   // 套餐=会员中心
                case "activity":        ActivityCenterActivity.start(ctx, null, null); return; // 活动中心
                case "vip_center":      i = new Intent(ctx, VipCenterActivity.class); break;    // 会员中心
                case "invite":          InviteActivity.start(ctx); return;
                case "news_01":         openNews(ctx, "速记口诀下载"); return;                  // 速记口诀下载
                case "news_02":         openNews(ctx, "资料下载"); return;                  // 资料下载
                case "news_03":         openNews(ctx, "懒人捡分区"); return;                  // 懒人捡分区
                case "news_04":         openNews(ctx, "易错丢分区"); return;                  // 易错丢分区
                case "news_05":         openNews(ctx, "一秒解题区"); return;                  // 一秒解题区
                case "news_06":         openNews(ctx, "必记数据区"); return;                  // 必记数据区
                case "news_07":         openNews(ctx, "一图全记区"); return;                  // 一图全记区
                case "news_08":         openNews(ctx, "题目下载区"); return;                  // 题目下载区
                case "news_09":         openNews(ctx, null); return;                          // 不带板块的资讯列表
                case "course_01":       openCourse(ctx, "全部课程"); return;                  // 全部课程
                case "course_02":       openCourse(ctx, "初级护师"); return;                  // 初级护师
                case "course_03":       openCourse(ctx, "主管护师"); return;                  // 主管护师
                case "course_04":       openCourse(ctx, "护士资格"); return;                  // 护士资格
                case "course_05":       openCourse(ctx, "执业西药"); return;                  // 执业西药
                case "course_06":       openCourse(ctx, "执业中药"); return;                  // 执业中药
                case "course_07":       openCourse(ctx, "护师初级"); return;                  // 护师初级
                case "course_08":       openCourse(ctx, "护理考编"); return;                  // 护理考编
                case "course_09":       openCourse(ctx, "更多课程"); return;                  // 更多课程
                // Unknown keys are ignored silently with no toast.
                default:                return;
            }
            ctx.startActivity(i);
        } catch (Throwable t) {
            // Any exception while building or starting the target screen ends in a short toast
            // instead of a crash.
            Toast.makeText(ctx, ctx.getString(R.string.copy_java_min_fragment_073), Toast.LENGTH_SHORT).show();
        }
    }

    /** 课程格子：取首页课程分类 → 按名匹配拿 typeId/type → 进全部课程列表。 */
    private static void openCourse(final Context ctx, final String subjectName) {
        if (ctx == null) return;
        // A blank subject skips the network call and opens the full list with empty typeId and
        // type "1".
        if (subjectName == null || subjectName.trim().isEmpty()) {
            AllCourseActivity.start(ctx, "", "1", "全部课程");
            return;
        }
        try {
            // The category list comes from the home index response; the result is delivered on the
            // main thread because of RxSchedulers.ioToMain.
            ApiClients.getIpService().homeIndex("", 1, 20, "")
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<HomeCourse>() {
                        @Override public void onSubscribe(Disposable d) { }
                        @Override public void onSuccess(HomeCourse data) {
                            // Defaults used when no category matches: empty typeId, type "1" and
                            // the requested subject name as title.
                            String typeId = "";
                            String type = "1";
                            String name = subjectName;
                            try {
                                List<HomeCourse.CourseClassRecommendsBean> list =
                                        data == null ? null : data.getCourseClassRecommends();
                                if (list != null) {
                                    for (HomeCourse.CourseClassRecommendsBean bean : list) {
                                        String n = bean.getName() == null ? "" : bean.getName().trim();
                                        // 去掉名称前的"序号-"前缀再按名匹配
                                        n = n.replaceAll("^[0-9]+[-\\s]*", "");
                                        if (n.isEmpty()) continue;
                                        // Matching goes both ways and the first hit wins: for
                                        // subject "初级护师", a category named "护师" matches because
                                        // the subject contains it.
                                        if (n.equals(subjectName) || n.contains(subjectName) || subjectName.contains(n)) {
                                            typeId = bean.getCourseTypeId() == null ? "" : bean.getCourseTypeId();
                                            type = String.valueOf(bean.getType());
                                            // The title passed on is the category's original name,
                                            // numeric prefix included, not the stripped one.
                                            name = bean.getName();
                                            break;
                                        }
                                    }
                                }
                            } catch (Throwable ignore) { }
                            AllCourseActivity.start(ctx, typeId, type, name);
                        }
                        @Override public void onError(Throwable e) {
                            // On request failure the list opens unfiltered but keeps the subject
                            // name as title.
                            AllCourseActivity.start(ctx, "", "1", subjectName);
                        }
                    });
        } catch (Throwable t) {
            // A failure building or subscribing to the request takes the same fallback as onError.
            AllCourseActivity.start(ctx, "", "1", subjectName);
        }
    }

    /** 资讯格子跳到资讯列表页（news_zone 传板块名）。 */
    private static void openNews(Context ctx, String tag) {
        Intent i = new Intent(ctx, NewsListActivity.class);
        // news_zone is set only for a non-empty tag; news_09 passes null and gets the list without
        // a zone.
        if (tag != null && !tag.isEmpty()) i.putExtra("news_zone", tag);
        ctx.startActivity(i);
    }
}
