/*
 * Supplies multiple-choice practice questions for the current subject through a fallback chain: a
 * daily review request, then a special paper request, then a hard-coded bank. loadQuestions starts
 * the chain, and loadSpecialPaper takes over when the first request fails or converts to nothing.
 * The chain shares one AtomicBoolean with a 2.5-second main-thread timer, so whichever outcome
 * claims it first is the only one that reaches the callback. Both network converters turn server
 * data into QuestionItem objects, resolve the correct option through matchAnswerIndex, and keep
 * only items that pass isValid. The subject comes from the first scope code and the user from the
 * stored "user_id" preference.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.container.scope.ScopeSources;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.entity.learn.SrsDailyBean;
import cn.pribetra.app.uilts.AppConfig;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 各科目的题目来源。
 *
 * <p>加载顺序：
 * <ol>
 *     <li>优先 SRS 每日复习题目</li>
 *     <li>SRS 为空或失败时降级到专项试卷</li>
 *     <li>仍无结果（或 2.5 秒内未返回）则回落内置兜底题</li>
 * </ol>
 *
 * <p>全程容错、静默降级：网络失败、未配置科目或无用户 ID 时均不抛异常，改用内置题。</p>
 */
public final class SubjectQuestionSource {

    /**
     * An immutable question; the constructor swaps null arguments for empty values so callers
     * never need null checks, and the options array is stored as passed.
     */
    public static final class QuestionItem {
        public final String questionId;
        public final String content;
        public final String[] options;
        /** 正确选项下标（options 中的 index），-1 表示未知。 */
        public final int answerIndex;
        public final String analysis;
        public final String source;

        QuestionItem(String questionId, String content, String[] options,
                     int answerIndex, String analysis, String source) {
            this.questionId = questionId == null ? "" : questionId;
            this.content = content == null ? "" : content;
            this.options = options == null ? new String[0] : options;
            this.answerIndex = answerIndex;
            this.analysis = analysis == null ? "" : analysis;
            // A missing source is labelled "builtin", the same tag the hard-coded bank uses.
            this.source = source == null ? "builtin" : source;
        }

        /**
         * Returns an empty string for any out-of-range index, including -1, instead of throwing.
         */
        public String getOption(int index) {
            if (index >= 0 && index < options.length) return options[index];
            return "";
        }

        /**
         * Only content and option count are checked, so an item whose answer could not be resolved
         * (answerIndex -1) still counts as valid.
         */
        public boolean isValid() {
            return content.length() > 0 && options.length >= 2;
        }
    }

    public interface Callback {
        /**
         * @param list   题目列表（至少 1 题）
         * @param source "srs" / "special" / "builtin"
         */
        void onReady(List<QuestionItem> list, String source);
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Position here must line up with the first dimension of builtinBank; indexOfSubject turns a
     * subject code into that shared index, which also forms built-in question ids.
     */
    private static final String[] bankIds = {"7100", "500", "3200", "1800", "1700"};
    /** 各科目内置兜底题（顺序与 bankIds 对应）：题干、以 | 分隔的选项、正确答案 */
    private static String[][][] builtinBank = {
            {
                    {"成人正常静息心率范围是？", "60-100次/分|50-80次/分|80-120次/分", "60-100次/分"},
                    {"无菌包打开后超过多久不可再用？", "12小时|24小时|48小时", "24小时"},
                    {"皮下注射的进针角度约为？", "5度|30-40度|90度", "30-40度"},
                    {"成人心肺复苏胸外按压深度约为？", "5-6cm|2-3cm|8-10cm", "5-6cm"},
                    {"给氧时一般成人流量为？", "2-4L/min|8-10L/min|0.5L/min", "2-4L/min"},
                    {"口腔温度正常范围约为？", "36.3-37.2℃|35-36℃|37.5-38℃", "36.3-37.2℃"}
            },
            {
                    {"高血压诊断标准（未服降压药、非同日三次）是？", "≥140/90mmHg|≥120/80mmHg|≥160/100mmHg", "≥140/90mmHg"},
                    {"糖尿病患者低血糖时最先出现的症状常为？", "心慌、出汗、手抖|深大呼吸|皮肤干燥", "心慌、出汗、手抖"},
                    {"慢阻肺患者氧疗宜采用？", "低流量持续吸氧|高流量间断吸氧|高流量持续吸氧", "低流量持续吸氧"},
                    {"上消化道大出血首要的护理措施是？", "迅速建立静脉通路补充血容量|立即进食温热流食|腹部热水袋保暖", "迅速建立静脉通路补充血容量"},
                    {"急性心肌梗死最早、最突出的症状是？", "疼痛|发热|恶心呕吐", "疼痛"},
                    {"肝硬化腹水患者每日钠盐摄入宜限制在？", "1-2g|5-6g|不限制", "1-2g"}
            },
            {
                    {"成人心肺复苏胸外按压与人工呼吸的比例为？", "30:2|15:2|5:1", "30:2"},
                    {"医嘱「st」的含义是？", "立即执行|长期备用|必要时用", "立即执行"},
                    {"医院感染最重要、最简便的预防措施是？", "手卫生|戴手套|空气消毒", "手卫生"},
                    {"休克患者补液治疗时最简便有效的监测指标是？", "尿量|体温|身高", "尿量"},
                    {"护理不良事件上报的核心目的是？", "改进系统、预防再发|追究个人责任|完成考核指标", "改进系统、预防再发"},
                    {"静脉输液发生空气栓塞时应立即采取？", "左侧卧位并头低足高|右侧卧位并头高足低|平卧位", "左侧卧位并头低足高"}
            },
            {
                    {"具有清热解毒、消痈散结功效，被誉为「疮家圣药」的药物是？", "连翘|金银花|蒲公英", "连翘"},
                    {"具有补气升阳、益卫固表、利水消肿功效，为「补气之长」的药物是？", "黄芪|白术|防风", "黄芪"},
                    {"中药煎煮时，一般药物宜采用的煎法火候是？", "先武火煮沸再改文火慢煎|全程武火急煎|全程文火慢煎", "先武火煮沸再改文火慢煎"},
                    {"四气是指中药的？", "寒、热、温、凉|酸、苦、甘、辛、咸|升、降、浮、沉", "寒、热、温、凉"},
                    {"具有解表散寒、温中止呕功效，被称为「呕家圣药」的药物是？", "生姜|紫苏|白芷", "生姜"},
                    {"下列不属于大黄主要功效的是？", "补益肝肾|泻下攻积|清热泻火", "补益肝肾"}
            },
            {
                    {"阿司匹林最常见的不良反应是？", "胃肠道刺激与出血|听力下降|牙龈增生", "胃肠道刺激与出血"},
                    {"青霉素注射前必须做？", "皮肤过敏试验|肝功能检查|血常规", "皮肤过敏试验"},
                    {"硝酸甘油缓解心绞痛的首选给药途径是？", "舌下含服|口服|肌内注射", "舌下含服"},
                    {"服用他汀类药物期间应重点监测？", "肝功能与肌酸激酶|血糖|血尿酸", "肝功能与肌酸激酶"},
                    {"对乙酰氨基酚过量最易损伤的器官是？", "肝脏|肾脏|心脏", "肝脏"},
                    {"需冷藏（2-8℃）保存的常见生物制品是？", "胰岛素|阿莫西林胶囊|维生素C片", "胰岛素"}
            }
    };

    // ─── 对外入口 ────────────────────────────────────────────────────────────

    /** 直接取本地内置兜底题（同步，不触发网络） */
    public static java.util.List<QuestionItem> builtinQuestions(int needCount) {
        // A non-positive request becomes 1, so the returned list is never empty.
        if (needCount <= 0) needCount = 1;
        String code = currentSubjectCode();
        // An unknown or empty subject code resolves to index 0, so the first bank serves as the
        // default.
        int idx = indexOfSubject(code);
        String[][] bank = builtinBank[idx];
        java.util.List<QuestionItem> out = new java.util.ArrayList<>();
        // Entries repeat cyclically when more are requested than the bank holds. For example, 8
        // requested from a 6-entry bank yields entries 0 to 5 and then 0 and 1 again, and the
        // repeats reuse the same ids.
        for (int i = 0; i < needCount; i++) {
            String[] one = bank[i % bank.length];
            String[] options = one[1].split("\\|");
            // Each built-in answer is stored as the full option text, so the exact-text pass finds
            // it; the empty labels array makes the label pass a no-op.
            int answer = matchAnswerIndex(one[2], options, new String[0]);
            out.add(new QuestionItem(
                    "builtin_" + bankIds[idx] + "_" + (i % bank.length),
                    one[0], options, answer, "", "builtin"));
        }
        return out;
    }

    /** 拉取当前科目题目，依次尝试 SRS、专项试卷、内置题；回调只触发一次。 */
    public static void loadQuestions(final Context ctx, final int wantCount, final Callback callback) {
        // With no callback, nothing is requested at all.
        if (callback == null) return;
        final int need = wantCount > 0 ? wantCount : 1;
        // Without the feature flag, a subject code or a real user id, no request is attempted and
        // built-in questions are delivered synchronously.
        if (!AppConfig.isSubjectToolsEnabled() || currentSubjectCode().isEmpty() || !hasUserId()) {
            callback.onReady(builtinQuestions(need), "builtin");
            return;
        }
        // Shared by the timer and every network outcome; the first compareAndSet(false, true)
        // wins, and every later result is silently dropped.
        final AtomicBoolean done = new AtomicBoolean(false);
        // 看门狗，保证 2.5 秒内一定有结果回调
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The timer is never cancelled. If a network result was already delivered, this
                // check fails and the timer does nothing; otherwise it delivers built-ins and
                // makes any later network result a no-op.
                if (done.compareAndSet(false, true)) {
                    callback.onReady(builtinQuestions(need), "builtin");
                }
            }
        }, 2500L);
        // User and subject are read once, so the fallback request uses the same values as the
        // first one.
        final String userId = currentUserId();
        final String subjectCode = currentSubjectCode();
        final int requested = need;
        try {
            ApiClients.getIpService().getSrsDaily(userId, need, subjectCode)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<SrsDailyBean>() {
                        @Override public void onSubscribe(Disposable d) {}
                        @Override
                        public void onSuccess(SrsDailyBean bean) {
                            List<QuestionItem> list = convertSrsDaily(bean);
                            // An empty conversion, for instance when every question lacks content
                            // or has fewer than two options, moves on to the special paper request
                            // rather than straight to the built-in bank.
                            if (!list.isEmpty()) {
                                if (done.compareAndSet(false, true)) callback.onReady(list, "srs");
                            } else {
                                loadSpecialPaper(userId, subjectCode, requested, callback, done);
                            }
                        }
                        // Both failure paths degrade the same way as an empty result.
                        @Override public void onError(Throwable t) {
                            loadSpecialPaper(userId, subjectCode, requested, callback, done);
                        }
                        @Override public void onNetError(int c, String m) {
                            loadSpecialPaper(userId, subjectCode, requested, callback, done);
                        }
                    });
        } catch (Throwable t) {
            // A failure while building or subscribing to the request is logged and handled like a
            // network failure.
            LogUtils.logIgnored(t);
            loadSpecialPaper(userId, subjectCode, need, callback, done);
        }
    }

    // ─── 内部 ───────────────────────────────────────────────────────────────

    private static void loadSpecialPaper(String userId, String subjectCode, final int needCount,
                                          final Callback callback, final AtomicBoolean done) {
        // Skips the second request when the timer has already delivered a result.
        if (done.get()) return;
        try {
            ApiClients.getIpService()
                    .getSpecialPaper(userId, subjectCode, needCount)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<ArrayList<ExamJsonBean>>() {
                        @Override public void onSubscribe(Disposable d) {}
                        @Override
                        public void onSuccess(ArrayList<ExamJsonBean> list) {
                            // The "special" argument becomes each item's source field.
                            List<QuestionItem> items = convertExamBeans(list, "special");
                            if (done.compareAndSet(false, true)) {
                                // An empty special paper result still counts as the final answer,
                                // but built-in questions are delivered in its place and tagged
                                // "builtin".
                                callback.onReady(items.isEmpty() ? builtinQuestions(needCount) : items,
                                        items.isEmpty() ? "builtin" : "special");
                            }
                        }
                        @Override public void onError(Throwable t) {
                            if (done.compareAndSet(false, true)) {
                                callback.onReady(builtinQuestions(needCount), "builtin");
                            }
                        }
                        @Override public void onNetError(int c, String m) {
                            if (done.compareAndSet(false, true)) {
                                callback.onReady(builtinQuestions(needCount), "builtin");
                            }
                        }
                    });
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            if (done.compareAndSet(false, true)) {
                callback.onReady(builtinQuestions(needCount), "builtin");
            }
        }
    }

    /**
     * Skips beans that are null, lack content, or have fewer than two answers, so every kept item
     * already meets the option-count rule of isValid.
     */
    private static List<QuestionItem> convertExamBeans(List<ExamJsonBean> beans, String source) {
        List<QuestionItem> out = new ArrayList<>();
        if (beans == null) return out;
        for (ExamJsonBean bean : beans) {
            if (bean == null || bean.getContent() == null) continue;
            List<ExamJsonBean.LstQuestionAnswerBean> answers = bean.getLstQuestionAnswer();
            if (answers == null || answers.size() < 2) continue;

            String[] options = new String[answers.size()];
            String[] labels = new String[answers.size()];
            int rightIdx = -1;
            for (int i = 0; i < answers.size(); i++) {
                ExamJsonBean.LstQuestionAnswerBean a = answers.get(i);
                // Null options or labels become empty strings, which keeps option positions
                // aligned with the answer list and stops empty labels from ever matching in
                // matchAnswerIndex.
                options[i] = a != null && a.getContent() != null ? a.getContent().trim() : "";
                labels[i] = a != null && a.getLabel() != null ? a.getLabel().trim() : "";
                // When several answers carry the "1" flag, the last one wins.
                if (a != null && "1".equals(a.getRightAnswer())) rightIdx = i;
            }
            // The textual answer takes priority over the flag, which is used only when no match is
            // found. For example, an answer "c" with labels A, B, C gives 2.
            int answerIndex = matchAnswerIndex(bean.getAnswer(), options, labels);
            if (answerIndex < 0) answerIndex = rightIdx;

            QuestionItem item = new QuestionItem(
                    bean.getId(),
                    bean.getContent().trim(),
                    options,
                    answerIndex,
                    bean.getAnalysis(),
                    source
            );
            if (item.isValid()) out.add(item);
        }
        return out;
    }

    /**
     * Same mapping as convertExamBeans but with no right-answer flag to fall back on, so an
     * unmatched answer stays -1.
     */
    private static List<QuestionItem> convertSrsDaily(SrsDailyBean bean) {
        List<QuestionItem> out = new ArrayList<>();
        if (bean == null || bean.getQuestions() == null) return out;
        for (SrsDailyBean.Question q : bean.getQuestions()) {
            if (q == null || q.getContent() == null) continue;
            List<SrsDailyBean.Option> opts = q.getOptions();
            if (opts == null || opts.size() < 2) continue;
            String[] options = new String[opts.size()];
            String[] labels = new String[opts.size()];
            for (int i = 0; i < opts.size(); i++) {
                SrsDailyBean.Option o = opts.get(i);
                options[i] = o != null && o.getContent() != null ? o.getContent().trim() : "";
                labels[i] = o != null && o.getLabel() != null ? o.getLabel().trim() : "";
            }
            int answerIndex = matchAnswerIndex(q.getAnswer(), options, labels);
            QuestionItem item = new QuestionItem(
                    q.getQuestionId(), q.getContent().trim(), options, answerIndex,
                    q.getAnalysis(), "srs"
            );
            if (item.isValid()) out.add(item);
        }
        return out;
    }

    /**
     * Linear search over bankIds; a null or unlisted code gives 0.
     */
    private static int indexOfSubject(String code) {
        if (code != null) {
            for (int i = 0; i < bankIds.length; i++) {
                if (bankIds[i].equals(code)) return i;
            }
        }
        return 0;
    }

    /**
     * A user id of "0" is treated the same as having no user.
     */
    private static boolean hasUserId() {
        String u = currentUserId();
        return !u.isEmpty() && !"0".equals(u);
    }

    /** 按选项内容 / 标签 / 字母 推断正确选项下标。 */
    private static int matchAnswerIndex(String answer, String[] options, String[] labels) {
        // Tries three passes in order: exact trimmed option text, then a case-insensitive label
        // match, then a bare letter taken by position. For example, " b " trims to "b" and
        // uppercases to "B"; if no option or label matches, the letter pass returns 1.
        if (answer == null) return -1;
        String ans = answer.trim();
        if (ans.isEmpty()) return -1;
        for (int i = 0; i < options.length; i++) {
            if (ans.equals(options[i])) return i;
        }
        // Spaces are removed from the answer but not from the labels, so a label containing a
        // space can never match.
        String upper = ans.toUpperCase(Locale.ROOT).replace(" ", "");
        for (int i = 0; i < labels.length; i++) {
            String lab = labels[i];
            if (!lab.isEmpty() && upper.equals(lab.toUpperCase(Locale.ROOT))) return i;
        }
        // 单个字母答案，如 "A" 对应下标 0
        for (int i = 0; i < options.length && i < 26; i++) {
            // The loop bound of 26 keeps the letters within A to Z even when there are more
            // options.
            String letter = String.valueOf((char) ('A' + i));
            if (upper.equals(letter)) return i;
        }
        return -1;
    }

    // ─── 科目 / 用户上下文 ──────────────────────────────────────────────────

    public static String currentSubjectCode() {
        // Uses only the first scope code, trimmed. An empty list, a null entry or any thrown error
        // all give an empty string, which loadQuestions treats as "no subject".
        try {
            List<String> codes = ScopeSources.subjectCodes();
            if (codes != null && !codes.isEmpty()) {
                String code = codes.get(0);
                return code == null ? "" : code.trim();
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        return "";
    }

    /**
     * Looks up the name at the same index as the matching code in two parallel arrays. It stops at
     * the shorter array and returns an empty string when nothing matches or a lookup throws.
     */
    public static String currentCourseName() {
        String code = currentSubjectCode();
        if (code.isEmpty()) return "";
        try {
            String[] codes = UiLabels.courseCodes();
            String[] names = UiLabels.courseNames();
            for (int i = 0; i < codes.length && i < names.length; i++) {
                if (code.equals(codes[i])) return names[i];
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        return "";
    }

    private static String currentUserId() {
        try {
            // Any failure reading preferences gives an empty id, which makes hasUserId false and
            // keeps loadQuestions on the built-in path.
            String v = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            return v == null ? "" : v;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return "";
        }
    }
}
