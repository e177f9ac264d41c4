/*
 * Decides whether a course or exercise tap is redirected, and if so finds a destination
 * asynchronously from the user's courses or the free question bank, running the caller's fallback
 * when nothing fits. enabled and waibaoCellOn gate entry from the rendered config. The course path
 * keeps courses that pass supports and sameSubject, and launches learning details for a single
 * match. takeOverPaper runs the course path for "习题" and passes openFreeChain as its fallback;
 * openFreeChain picks a category through match, pick and hasContent, and opens it only when
 * queryExamMany returns chapters.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.pribetra.app.container.scope.ScopeSources;
import cn.pribetra.app.container.switches.FeatureSwitch;
import cn.pribetra.app.entity.learn.FreeCourseBean;
import cn.pribetra.app.entity.learn.FreeExamManyBean;
import cn.pribetra.app.entity.learn.UserCourseBean;
import cn.pribetra.app.system.activity.learn.FreeCourseDetails;
import cn.pribetra.app.system.activity.learn.FreeCourseManyDetails;
import cn.pribetra.app.system.activity.learn.LearnDetailsActivity;
import cn.pribetra.app.uilts.AppPreferences;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * 外包跳转链入口：开关 content.waibao_chain 打开时接管课程/习题跳转，取不到结果时退回调用方的原逻辑。
 */
public final class OutsourceChainEntry {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private OutsourceChainEntry() {
    }

    /** 上次学习课程 id 的存储键。 */
    private static final String LAST_COURSE_ID = "video_last_course_id";

    /** 外包跳转链开关键。 */
    public static final String SWITCH = "content.waibao_chain";

    /** 该热区是否在配置记录的外包热区列表中。 */
    public static boolean waibaoCellOn(Context c, String cell) {
        // A null or empty cell returns false before any config is read.
        if (c == null || cell == null || cell.isEmpty()) return false;
        try {
            // Any exception while reading the cell list counts as "not listed", so a broken config
            // never causes a takeover.
            java.util.List<String> cells = RenderConfigProvider.rhymeFormWaibaoCells(c);
            return cells != null && cells.contains(cell);
        } catch (Throwable t) {
            return false;
        }
    }

    /** 开关判定：配置为空、解析异常或开关未开时为 false。 */
    public static boolean enabled(Context c, String device, String channel, String moduleCode) {
        try {
            String recipe = RenderConfigProvider.rawConfigJson(c);
            // A missing or empty config leaves the switch off without consulting FeatureSwitch;
            // any exception also yields false.
            if (recipe == null || recipe.isEmpty()) return false;
            return FeatureSwitch.isOn(recipe, SWITCH, device, channel, moduleCode, null, ScopeSources.deviceSeed(c), false);
        } catch (Throwable t) {
            return false;
        }
    }

    /** 目录是否有题：questionCount>0 或 examCount>0。 */
    static boolean hasContent(FreeCourseBean.LstFreeExamCategoryBean cat) {
        if (cat == null) {
            return false;
        }
        try {
            // questionCount is a string: "  3 " trims to 3 and returns true. A non-numeric value
            // such as "abc" throws, the exception is swallowed, and the check falls through to
            // examCount.
            String qc = cat.getQuestionCount();
            if (qc != null && !qc.trim().isEmpty() && Long.parseLong(qc.trim()) > 0) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            Object ec = cat.getExamCount();
            // examCount is an Object, so String.valueOf accepts numbers or strings: Integer 0
            // gives "0", which is not positive. A value like 2.0 gives "2.0", which Long.parseLong
            // rejects, so the result is false.
            if (ec != null && Long.parseLong(String.valueOf(ec).trim()) > 0) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** 诊断用：所选目录是按关键词、场景名命中，还是兜底选中。 */
    private static String hitBy(String sceneName, String[] tokens, FreeCourseBean.LstFreeExamCategoryBean cat) {
        if (cat == null) return "none";
        // Tokens are checked before the scene name here, while pick tries the scene name first. A
        // category matching both is therefore reported as "taxonomy". "first" covers both
        // name-blind rounds of match.
        if (tokens != null) for (String tok : tokens) if (tok != null && !tok.trim().isEmpty() && cat.getName() != null && cat.getName().contains(tok.trim())) return "taxonomy";
        if (sceneName != null && cat.getName() != null && cat.getName().contains(sceneName.trim())) return "sceneName";
        return "first";
    }

    /** 选目录：按名命中且有题 → 按名命中 → 首个有题 → 首个。 */
    static FreeCourseBean.LstFreeExamCategoryBean match(FreeCourseBean bean, String sceneName, String[] tokens) {
        // A null bean or an empty category list yields null, which openFreeChain logs as
        // no_category before running its fallback.
        if (bean == null || bean.getLstFreeExamCategory() == null || bean.getLstFreeExamCategory().isEmpty()) return null;
        java.util.List<FreeCourseBean.LstFreeExamCategoryBean> lst = bean.getLstFreeExamCategory();
        // 首轮：按名命中且有题 → 次轮：按名命中 → 末轮：首个有题 → 兜底首个
        FreeCourseBean.LstFreeExamCategoryBean byName = pick(lst, sceneName, tokens, true);
        if (byName != null) return byName;
        FreeCourseBean.LstFreeExamCategoryBean byNameEmpty = pick(lst, sceneName, tokens, false);
        if (byNameEmpty != null) return byNameEmpty;
        // Third round ignores names entirely and takes the earliest category that has questions.
        for (FreeCourseBean.LstFreeExamCategoryBean c : lst) if (hasContent(c)) return c; // 首个有题目录（与名称无关）
        // If every earlier round failed, the list head is returned; a null head element makes the
        // result null.
        FreeCourseBean.LstFreeExamCategoryBean first = lst.get(0); return first != null ? first : null;
    }

    /** 按场景名或关键词（trim 后非空）命中目录名；requireContent 时要求目录有题。 */
    private static FreeCourseBean.LstFreeExamCategoryBean pick(java.util.List<FreeCourseBean.LstFreeExamCategoryBean> lst, String sceneName, String[] tokens, boolean requireContent) {
        // In each round the scene name scans the whole list before any token is tried. For [A
        // named with a token, B containing the scene name], B wins even though A comes first.
        if (sceneName != null && !sceneName.trim().isEmpty()) for (FreeCourseBean.LstFreeExamCategoryBean c : lst) if (c != null && c.getName() != null && c.getName().contains(sceneName.trim()) && (!requireContent || hasContent(c))) return c;
        // Categories form the outer loop and tokens the inner one, so the earliest matching
        // category wins whatever the token order.
        if (tokens != null) for (FreeCourseBean.LstFreeExamCategoryBean c : lst) if (c != null && c.getName() != null && (!requireContent || hasContent(c))) for (String tok : tokens) if (tok != null && !tok.trim().isEmpty() && c.getName().contains(tok.trim())) return c;
        return null;
    }

    /**
     * 其他类格子选课：在用户课程中取支持知识点、且与 user_course 同学科的课程，恰好一门时回调该课程，否则回调 null。
     */
    public static void pickCourseForCell(Activity context, CoursePick cb) {
        // A null context or callback returns without ever calling back.
        if (context == null || cb == null) return;
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // With no user id the callback fires synchronously with null, and no request is made.
        if (userId == null || userId.isEmpty()) { cb.onPicked(null); return; }
        ApiClients.getIpService().queryUserCourse(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<UserCourseBean>>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(ArrayList<UserCourseBean> result) {
                        // Keeps courses whose displayType supports "知识点" and, if user_course is
                        // set, whose title has the same subject. It counts them in n and keeps the
                        // first one, replaced by a later match whose id equals the last studied
                        // course. Unlike the course chain, several matches still give null even
                        // when the last studied course is among them.
                        int n = 0; UserCourseBean picked = null; String prefer; try { prefer = AppPreferences.getInstance().getStringOrDefault("user_course", ""); } catch (Throwable t) { prefer = ""; } prefer = prefer == null ? "" : prefer.trim(); String lastCourse = null; try { lastCourse = AppPreferences.getInstance().getStringOrDefault("video_last_course_id", ""); } catch (Throwable t) {} if (result != null) for (UserCourseBean course : result) { if (course == null) continue; if (!supports("知识点", course.getDisplayType())) continue; if (!prefer.isEmpty() && !sameSubject(prefer, course.getTitle())) continue; n++; if (picked == null) picked = course; if (lastCourse != null && !lastCourse.isEmpty() && lastCourse.equals(course.getCourseId())) picked = course; }
                        // Only a single match is delivered; zero or two or more give null.
                        cb.onPicked(n == 1 ? picked : null);
                    }
                    // Request errors and network errors both deliver null, so the callback is
                    // always answered once the request is made.
                    @Override public void onError(Throwable e) { super.onError(e); cb.onPicked(null); }
                    @Override public void onNetError(int code, String message) { cb.onPicked(null); }
                });
    }

    /** 去数字和标点后一方包含另一方即视为同学科；任一方为空或 a 短于 2 字时也视为相同。 */
    static boolean sameSubject(String a, String b) { String an = normSubject(a), bn = normSubject(b); if (an.isEmpty() || bn.isEmpty()) return true; if (an.length() < 2) return true; return bn.contains(an) || an.contains(bn); }
    /**
     * Strips ASCII and fullwidth digits, whitespace including the ideographic space, and the
     * listed Chinese and ASCII punctuation; null becomes "".
     */
    private static String normSubject(String s) { if (s == null) return ""; return s.replaceAll("[0-9０-９\\s\u3000·・,，.。、\\-—_()（）\\[\\]【】《》]", "").trim(); }

    /**
     * Receives the single matching course, or null for no match, ambiguity, no login or a failed
     * request.
     */
    public interface CoursePick { void onPicked(UserCourseBean course); }

    /**
     * 该 displayType 是否支持所给类别：视频 = 1/2/3/5，习题 = 1/2/4/6，知识点 = 2/3/4/7。
     */
    static boolean supports(String cate, String displayType) {
        // A category other than 视频, 习题 or 知识点 returns false, so the course chain counts zero
        // matches and falls back.
        if (cate == null || displayType == null) return false;
        String dt = displayType.trim();
        // The sets overlap: "2" supports all three categories, "5" only video, "6" only exercises,
        // "7" only knowledge points.
        boolean video = "1".equals(dt) || "2".equals(dt) || "3".equals(dt) || "5".equals(dt);
        boolean exercise = "1".equals(dt) || "2".equals(dt) || "4".equals(dt) || "6".equals(dt);
        boolean point = "2".equals(dt) || "3".equals(dt) || "4".equals(dt) || "7".equals(dt);
        if ("视频".equals(cate)) return video;
        if ("习题".equals(cate)) return exercise;
        if ("知识点".equals(cate)) return point;
        return false;
    }

    /**
     * 课程跳转链：开关打开时接管。
     *
     * @param subTitle 类别：视频/习题/知识点
     * @param fallback 未能跳转时执行的原逻辑
     * @return true=接管跳转链 false=未接管，调用方走原逻辑
     */
    public static boolean takeOverCourseChain(Activity context, String device, String channel, String moduleCode, String subTitle, Runnable fallback) {
        // Only the global switch is checked here; the cell-level overload also accepts cells in
        // the config list.
        if (context == null || !enabled(context, device, channel, moduleCode)) return false;
        return takeOverCourseChainCore(context, device, channel, moduleCode, subTitle, fallback);
    }

    /**
     * Defaults index to 0.
     */
    public static boolean takeOverCourseChainForCell(Activity context, String device, String channel, String moduleCode, String subTitle, Runnable fallback) {
        return takeOverCourseChainForCell(context, device, channel, moduleCode, subTitle, 0, fallback);
    }

    /** 热区级入口：开关打开或该热区属外包热区时接管。 */
    public static boolean takeOverCourseChainForCell(Activity context, String device, String channel, String moduleCode, String subTitle, int index, Runnable fallback) {
        if (context == null) return false;
        // Takes over when either the switch is on or moduleCode is in the config's cell list.
        if (!enabled(context, device, channel, moduleCode) && !waibaoCellOn(context, moduleCode)) return false;
        return takeOverCourseChainCore(context, device, channel, moduleCode, subTitle, index, fallback);
    }

    /**
     * 跳转核心：按类别在用户课程中取唯一匹配课程进入学习详情；0 或多门时执行 fallback。未登录时返回 false。
     */
    private static boolean takeOverCourseChainCore(Activity context, String device, String channel, String moduleCode, String subTitle, Runnable fallback) {
        // Delegates with index 0.
        return takeOverCourseChainCore(context, device, channel, moduleCode, subTitle, 0, fallback);
    }

    private static boolean takeOverCourseChainCore(Activity context, String device, String channel, String moduleCode, String subTitle, int index, Runnable fallback) {
        // When no user is logged in it returns false synchronously and never runs fallback, so the
        // caller's own logic runs instead.
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.isEmpty()) return false;
        ApiClients.getIpService().queryUserCourse(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<UserCourseBean>>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(ArrayList<UserCourseBean> result) {
                        // 只取与 user_course 同学科的课程
                        String scienceCode = ""; try { scienceCode = AppPreferences.getInstance().getStringOrDefault("user_course", ""); } catch (Throwable t) {} scienceCode = scienceCode == null ? "" : scienceCode.trim();
                        // 同科多门时优先上次学习课程
                        String lastCourseId = null; try { lastCourseId = AppPreferences.getInstance().getStringOrDefault("video_last_course_id", ""); } catch (Throwable ignored) {}
                        // picked holds the first match, or the last studied course if it appears;
                        // n counts every match.
                        UserCourseBean picked = null; int n = 0;
                        if (result != null) for (UserCourseBean c : result) {
                            if (c == null) continue;
                            boolean okCate = supports(subTitle, c.getDisplayType());
                            if (!okCate) continue;
                            if (!scienceCode.isEmpty() && !sameSubject(scienceCode, c.getTitle())) { Log.i("WaibaoChain", "course skip 科目不符 subject=" + scienceCode + " course=" + c.getTitle()); continue; }
                            n++; if (picked == null) picked = c;
                            if (lastCourseId != null && !lastCourseId.isEmpty() && lastCourseId.equals(c.getCourseId())) picked = c; // 上次学习课程在场→优先
                        }
                        // Example: matches A and B with B last studied gives picked=B and n=2,
                        // raised to 1, so B opens. If the last studied course is absent, picked=A
                        // and n=2, so it falls back.
                        if (n != 1 && picked != null && lastCourseId != null && !lastCourseId.isEmpty() && lastCourseId.equals(picked.getCourseId())) n = 1; // 多门但命中上次学习课程→按唯一处理
                        if (n == 1 && picked != null) {
                            Log.i("WaibaoChain", "course scene=" + moduleCode + " sub=" + subTitle + " course=" + picked.getCourseId());
                            // Passes the category as subTitle, the cell index and moduleCode as
                            // scene along with the course fields.
                            LearnDetailsActivity.launchWithScene(context, picked.getDisplayType(), picked.getCourseId(), subTitle, index, picked.getTitle(), picked.getCourseModelId(), null, moduleCode);
                            return;
                        }
                        // 0 或 ≥2（歧义）→ 退回原逻辑
                        Log.i("WaibaoChain", "course fallback sub=" + subTitle + " scene=" + moduleCode + " n=" + n);
                        // fallback is run without a null check, so callers must pass a non-null
                        // Runnable whenever a takeover can happen.
                        fallback.run();
                    }
                    // Request and network failures also end in fallback, so every request outcome
                    // ends in exactly one of launch or fallback.
                    @Override public void onError(Throwable e) { super.onError(e); Log.i("WaibaoChain", "course fallback sub=" + subTitle + " reason=error"); fallback.run(); }
                    @Override public void onNetError(int code, String message) { Log.i("WaibaoChain", "course fallback sub=" + subTitle + " reason=net" + code); fallback.run(); }
                });
        // True is returned before the request finishes. The caller must not run its own logic,
        // because the result arrives later as a launch or fallback.
        return true;
    }

    /**
     * 习题跳转链：开关判定 → 课程跳转链（习题）；课程跳转链未能跳转时走免费题库链 {@link #openFreeChain}。
     *
     * @param scienceName 场景名，用于匹配目录名
     * @param tokens     匹配目录名的关键词
     * @param fallback   免费题库链也无结果时执行
     * @return true=接管跳转链 false=未接管（调用方照常走原逻辑）
     */
    public static boolean takeOverPaper(Activity context, String device, String channel, String moduleCode, String scienceName, String[] tokens, Runnable fallback) {
        if (context == null || !enabled(context, device, channel, moduleCode)) return false;
        // The user id is read here so the lambda below can pass it to openFreeChain; with no login
        // nothing is taken over.
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.isEmpty()) return false;
        // If the course chain finds one exercise course, the free chain never runs; otherwise
        // openFreeChain becomes its fallback. The switch is checked again inside, and that call's
        // result is returned.
        return takeOverCourseChain(context, device, channel, moduleCode, "习题",
                () -> openFreeChain(context, userId, moduleCode, scienceName, tokens, fallback));
    }

    /** 免费题库链：queryFreeCourse 选目录 → queryExamMany 有题则打开目录详情，否则执行 fallback。 */
    private static void openFreeChain(Activity context, String userId, String moduleCode, String scienceName, String[] tokens, Runnable fallback) {
        // Prefers user_choose_course_code and uses user_choose_course only when it is empty; when
        // both are empty the fallback runs at once with no request.
        String chooseCourse = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        if (chooseCourse == null || chooseCourse.isEmpty())
            chooseCourse = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
        if (chooseCourse == null || chooseCourse.isEmpty()) { fallback.run(); return; }
        ApiClients.getIpService().queryFreeCourse(chooseCourse, userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<FreeCourseBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(FreeCourseBean bean) {
                        // Picks a category with match; a null result ends the chain.
                        FreeCourseBean.LstFreeExamCategoryBean cat = match(bean, scienceName, tokens);
                        if (cat == null) {
                            Log.i("WaibaoChain", "paper fallback scene=" + moduleCode + " reason=no_category");
                            fallback.run();
                            return;
                        }
                        Log.i("WaibaoChain", "paper free-chain scene=" + moduleCode + " tokens=" + (tokens == null ? 0 : tokens.length) + " cat=" + cat.getName() + " listType=" + cat.getListType() + " hitBy=" + hitBy(scienceName, tokens, cat));
                        // The second request uses the chosen category's id and course type id; cat
                        // is captured for the nested callbacks.
                        ApiClients.getIpService().queryExamMany(userId, cat.getId(), cat.getCourseTypeId())
                                .compose(RxSchedulers.ioToMain())
                                .subscribe(new DataObserver<FreeExamManyBean>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                    }

                                    @Override
                                    public void onSuccess(FreeExamManyBean bEam) {
                                        // 章节列表为空 → 不跳转，执行 fallback
                                        boolean nonEmpty = bEam != null && bEam.getLstExamChapter() != null && !bEam.getLstExamChapter().isEmpty();
                                        // A null bean or an empty chapter list opens nothing and
                                        // runs fallback.
                                        if (!nonEmpty) {
                                            Log.i("WaibaoChain", "paper fallback scene=" + moduleCode + " reason=free_chain_empty cat=" + cat.getName());
                                            fallback.run();
                                            return;
                                        }
                                        // listType=1 进单卷详情，否则进多卷详情
                                        if ("1".equals(cat.getListType()))
                                            FreeCourseDetails.start(context, cat.getCourseTypeId(), cat.getId(), 1, cat.getName());
                                        else
                                            FreeCourseManyDetails.start(context, cat.getCourseTypeId(), cat.getId(), 2, cat.getName());
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // Failures of the chapter request also run fallback, after
                                        // the base class handles the error.
                                        super.onError(e);
                                        fallback.run();
                                    }

                                    @Override
                                    public void onNetError(int code, String message) {
                                        // A network failure runs fallback like any other failure.
                                        fallback.run();
                                    }
                                });
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures of the category request run fallback after logging the reason.
                        super.onError(e);
                        Log.i("WaibaoChain", "paper fallback scene=" + moduleCode + " reason=error");
                        fallback.run();
                    }

                    @Override
                    public void onNetError(int code, String message) {
                        // The network code goes into the log before fallback.
                        Log.i("WaibaoChain", "paper fallback scene=" + moduleCode + " reason=net" + code);
                        fallback.run();
                    }
                });
    }
}
