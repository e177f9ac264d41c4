/*
 * Holds a fixed in-memory list of spoken lines for a question-explaining voice flow and picks one
 * line per request. The static initializer fills the shared list once, when the class loads. Each
 * entry carries a stage, a tier, a condition keyword and an emotion, and no code here adds or
 * removes entries after that. pickQuestion keeps the entries that match the stage, the T1/T2
 * tiers, the caller's AnswerFlags (through checkCondition) and a per-id usage map, then uses the
 * seed to index the survivors. pickFillQuestion is the FILL shortcut. findById, describeFlags and
 * isFillerId are helpers over ids and flags. Callers own the usage map and must pass the same map
 * on every call for the three-use limit to hold.
 */
package cn.pribetra.app.view.explain.tts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 讲题语音问句库。
 *
 * 三类字段:
 * <ul>
 *   <li>阶段 (Stage): 句子在讲题流程中出现的位置。</li>
 *   <li>档次 (Tier): T1 通用 / T2 题级 / T3 态级 / T5 时段级。</li>
 *   <li>前置条件 (Condition, 可证事实开关): 由 {@link AnswerFlags#checkCondition} 判定是否满足。</li>
 * </ul>
 *
 * <p>选取: pickQuestion(stage, flags, seed, badCountByStage) 在 T1+T2 候选中按条件过滤,
 * 同一条句子被选中 3 次后不再入选。
 */
public final class QuestionBank {

    // ==================== 枚举定义 ====================

    /** 档次（层级）。 */
    public enum Tier { T1, T2, T3, T5 }

    /** 讲题阶段 */
    public enum Stage {
        /**
         * Every stage below has at least one entry in the static block. A stage added here without
         * entries makes pickQuestion return null for it.
         */
        OPEN,
        STEM_HINT,
        REVIEW,
        HOOK,
        STEM_TAIL,
        HURRY,
        STUDENT,
        PRE_ANALYSIS,
        FILL,
        MICRO,
        CALL,
        LIVE_OPEN,
        AFTER_VERDICT,
        OPEN_LIB,
        CLOSE_LIB,
        /**
         * Holds cd5 through cd1. isFillerId treats any id beginning with "cd" as filler.
         */
        COUNTDOWN
    }

    /** 情绪标记（题目级语义标签） */
    public enum Emotion {
        /**
         * Also the value the Question constructor substitutes when it is given a null reaction.
         */
        NONE,       // 无特定情绪
        Q,          // 探询
        WOW,        // 嚯意外
        HAPPY,      // 悦
        ANGRY,      // 怒
        FEAR,       // 慌
        /**
         * RAGE is the only emotion pickQuestion inspects. It adds the incorrect flag as an extra
         * requirement on top of the entry's own condition.
         */
        RAGE        // 真愤怒
    }

    // ==================== 题目数据类 ====================

    /**
     * 题目不可变值类。
     */
    public static final class Question {
        /**
         * Key for findById, for the caller's usage map and for the prefix tests in isFillerId.
         * findById calls equals on it, so it must not be null.
         */
        public final String id;
        public final Tier tier;
        /**
         * pickQuestion compares this by identity against the requested stage.
         */
        public final Stage stage;
        /**
         * Every entry in the static block uses 0, except the s-series student lines, which use 3.
         */
        public final int level;
        public final String text;
        /**
         * checkCondition matches this exactly and case-sensitively. A null value is treated like
         * "none".
         */
        public final String condition; // none/incorrect/collect/class/explain/sameclass/multi/material/...
        /**
         * Never null after construction, because the constructor maps null to NONE.
         */
        public final Emotion reaction;

        /**
         * Package-private, so code outside this package cannot create entries.
         */
        Question(String id, Tier tier, Stage stage, int level, String text,
                 String condition, Emotion reaction) {
            this.id = id;
            this.tier = tier;
            this.stage = stage;
            this.level = level;
            this.text = text;
            this.condition = condition;
            // Normalising null here lets pickQuestion compare against RAGE without a null check.
            this.reaction = reaction == null ? Emotion.NONE : reaction;
        }
    }

    // ==================== AnswerFlags 可证事实开关 ====================

    /**
     * 可证事实开关集合，pickQuestion 在选句前读取。
     * className 为空表示没有考点名。
     */
    public static final class AnswerFlags {
        /**
         * Each boolean backs exactly one condition keyword in checkCondition. All of them default
         * to false, so a fresh instance satisfies only "none" and null conditions.
         */
        public boolean incorrect;
        public boolean collected;
        public boolean hasExplain;
        public boolean sameClassAhead;
        public boolean multi;
        public boolean material;
        /**
         * answerRight and answerWrong are set independently. If both are true, the HAPPY and ANGRY
         * AFTER_VERDICT lines compete in the same pool.
         */
        public boolean answerRight;
        public boolean answerWrong;
        /**
         * Gates the FEAR lines in HURRY. c1–c4 use "none", so they stay eligible when this is
         * false.
         */
        public boolean hurryWindow;
        /**
         * The field is public and mutable and may be set to null. hasClassName and describeFlags
         * both handle null.
         */
        public String className = "";

        public boolean hasClassName() {
            // Null and empty are treated alike, so "class" entries need a name with at least one
            // character.
            return className != null && !className.isEmpty();
        }

        /** 判定本 Question 的 condition 在本 flags 下是否满足。 */
        public boolean checkCondition(String condition) {
            // Every T1 line without a fact dependency is registered with "none", so this branch
            // admits most of the list.
            if (condition == null || "none".equals(condition)) {
                return true;
            }
            if ("incorrect".equals(condition)) {
                return incorrect;
            }
            if ("collect".equals(condition)) {
                return collected;
            }
            // The only keyword that reads className instead of a boolean field.
            if ("class".equals(condition)) {
                return hasClassName();
            }
            if ("explain".equals(condition)) {
                return hasExplain;
            }
            if ("sameclass".equals(condition)) {
                return sameClassAhead;
            }
            if ("multi".equals(condition)) {
                return multi;
            }
            if ("material".equals(condition)) {
                return material;
            }
            // The keyword is lower-case "answerright", which differs from the field name. A
            // condition spelled "answerRight" would fall through to false.
            if ("answerright".equals(condition)) {
                return answerRight;
            }
            if ("answerwrong".equals(condition)) {
                return answerWrong;
            }
            if ("hurrywindow".equals(condition)) {
                return hurryWindow;
            }
            // Unknown keywords fail, and so does any difference in spelling or case, which
            // silently removes that entry from selection. This also covers "weakpoint" and
            // "serverrate" on the T3/T5 entries, though pickQuestion has already dropped those
            // tiers before it calls here.
            return false;
        }
    }

    // ==================== 题库集合 ====================

    private static final List<Question> questions = new ArrayList<>();

    // ==================== 问题定义 ====================

    private static void addQuestion(String id, Tier tier, Stage stage, int level,
                                    String text, String condition) {
        // Shorthand for entries with no emotion tag; it passes NONE explicitly.
        addQuestionWithReaction(id, tier, stage, level, text, condition, Emotion.NONE);
    }

    private static void addQuestionWithReaction(String id, Tier tier, Stage stage, int level,
                                                String text, String condition, Emotion reaction) {
        // The list field is declared above the static block, and static initializers run in
        // textual order. If the declaration were moved below the block, this add would run against
        // a list that does not exist yet. Insertion order also fixes the candidate order inside
        // pickQuestion.
        questions.add(new Question(id, tier, stage, level, text, condition, reaction));
    }

    static {
        // STEM_TAIL（题尾追问）
        addQuestion("q1", Tier.T1, Stage.STEM_TAIL, 0, "是什么呢？", "none");
        // Adding, removing or reordering any entry of a stage shifts which line a given seed
        // returns for that stage, because pickQuestion indexes candidates in list order.
        addQuestion("q2", Tier.T1, Stage.STEM_TAIL, 0, "你选哪个？", "none");
        addQuestion("q3", Tier.T1, Stage.STEM_TAIL, 0, "选什么？说说看。", "none");
        addQuestion("q4", Tier.T1, Stage.STEM_TAIL, 0, "想好了吗？", "none");
        addQuestion("q5", Tier.T1, Stage.STEM_TAIL, 0, "有答案了吗？", "none");

        // OPEN（开场/切题）
        addQuestion("o1", Tier.T1, Stage.OPEN, 0, "来，这道题有意思。", "none");
        addQuestion("o2", Tier.T1, Stage.OPEN, 0, "我们看下一题。", "none");
        addQuestion("o3", Tier.T1, Stage.OPEN, 0, "注意听，这题不简单。", "none");

        // FILL（填充型）
        addQuestion("g1", Tier.T1, Stage.FILL, 0, "稍等，我组织一下语言。", "none");
        addQuestion("g2", Tier.T1, Stage.FILL, 0, "我看怎么给你说呢。", "none");
        addQuestion("g3", Tier.T1, Stage.FILL, 0, "稍等，我捋一下。", "none");
        addQuestion("g4", Tier.T1, Stage.FILL, 0, "嗯，我想想怎么说。", "none");
        addQuestion("g5", Tier.T1, Stage.FILL, 0, "这个地方得说清楚。", "none");
        addQuestion("g6", Tier.T1, Stage.FILL, 0, "等一下，别急。", "none");

        // Registered under PRE_ANALYSIS, not FILL, despite sitting among the FILL lines. n1 below
        // likewise joins the OPEN pool.
        addQuestion("a1", Tier.T1, Stage.PRE_ANALYSIS, 0, "好，我们看解析。", "none");
        addQuestion("n1", Tier.T1, Stage.OPEN, 0, "来，下一题。", "none");

        // HURRY（紧急型）
        addQuestion("c1", Tier.T1, Stage.HURRY, 0, "还有三秒，快点。", "none");
        addQuestion("c2", Tier.T1, Stage.HURRY, 0, "时间不多了，想好没有？", "none");
        addQuestion("c3", Tier.T1, Stage.HURRY, 0, "来，最后一秒。", "none");
        addQuestion("c4", Tier.T1, Stage.HURRY, 0, "快选，别犹豫。", "none");

        // STUDENT（学生视角）
        addQuestion("s1", Tier.T1, Stage.STUDENT, 3, "嗯……我选 B。", "none");
        addQuestion("s2", Tier.T1, Stage.STUDENT, 3, "我有点犹豫。", "none");
        addQuestion("s3", Tier.T1, Stage.STUDENT, 3, "等一下，我再想想。", "none");
        addQuestion("s4", Tier.T1, Stage.STUDENT, 3, "我好像选错了。", "none");
        // Registered under FILL, not STUDENT, so it competes in pickFillQuestion draws alongside
        // the g and z lines.
        addQuestion("s5", Tier.T1, Stage.FILL, 3, "啊？为什么？", "none");
        addQuestion("s6", Tier.T1, Stage.STUDENT, 3, "明白了。", "none");

        // REVIEW（提醒警告型）
        addQuestion("p1", Tier.T1, Stage.REVIEW, 0, "这个选项有个坑。", "none");
        addQuestion("p2", Tier.T1, Stage.REVIEW, 0, "这题容易绕。", "none");
        addQuestion("p3", Tier.T1, Stage.REVIEW, 0, "这个点容易混。", "none");
        addQuestion("p4", Tier.T1, Stage.REVIEW, 0, "注意，这里有陷阱。", "none");
        addQuestion("p5", Tier.T1, Stage.REVIEW, 0, "这题出得挺巧。", "none");

        // HOOK（悬念制造型）
        addQuestion("p6", Tier.T1, Stage.HOOK, 0, "别急着选，看清楚。", "none");
        addQuestion("p7", Tier.T1, Stage.HOOK, 0, "想清楚再选。", "none");
        addQuestion("p8", Tier.T1, Stage.HOOK, 0, "这题没那么简单。", "none");

        // T2 题级（依赖可证事实）
        addQuestion("e1", Tier.T2, Stage.REVIEW, 0, "这题你在错题本里。", "incorrect");
        // T2 lines outrank T1 for the same stage. With incorrect=true and collected=false, a
        // REVIEW pick chooses only between e1 and e2, and every T1 REVIEW line is skipped.
        addQuestion("e2", Tier.T2, Stage.REVIEW, 0, "你上次就错在这。", "incorrect");
        addQuestion("e3", Tier.T2, Stage.REVIEW, 0, "你收藏过这题。", "collect");
        // Example with className non-empty and multi=true: the STEM_HINT T2 pool is [e4a, e4b,
        // e4c, e7] in list order, so seed 10 gives index 10 mod 4 = 2, which is e4c. No
        // t3_11–t3_20 line is reachable on that call.
        addQuestion("e4a", Tier.T2, Stage.STEM_HINT, 0, "这题考的是", "class");
        addQuestion("e4b", Tier.T2, Stage.STEM_HINT, 0, "", "class");
        addQuestion("e4c", Tier.T2, Stage.STEM_HINT, 0, "，高频考点。", "class");
        addQuestion("e5", Tier.T2, Stage.OPEN, 0, "这题我讲过一版。", "explain");
        addQuestion("e6", Tier.T2, Stage.STEM_HINT, 0, "前面那道题就是这个考点。", "sameclass");
        addQuestion("e7", Tier.T2, Stage.STEM_HINT, 0, "这是多选题，别只选一个。", "multi");
        addQuestion("e8", Tier.T2, Stage.STEM_HINT, 0, "先把材料看清楚。", "material");

        // T3 态级
        addQuestion("t3a", Tier.T3, Stage.OPEN, 0, "你这个考点错得比较多。", "weakpoint");
        // T3 entries never come out of pickQuestion, which keeps only T1 and T2. findById still
        // returns them.
        addQuestion("t3b", Tier.T3, Stage.FILL, 0, "结合你的情况，我分析一下。", "weakpoint");
        addQuestion("t3c", Tier.T3, Stage.FILL, 0, "你这个情况比较特殊，我好好想想。", "weakpoint");
        // T5 时段级
        addQuestion("t5a", Tier.T5, Stage.REVIEW, 0, "这个很多同学错了。", "serverrate");
        // T5 entries are likewise excluded by the tier filter, and their "serverrate" keyword is
        // not one that checkCondition knows.
        addQuestion("t5b", Tier.T5, Stage.REVIEW, 0, "这题正确率不高。", "serverrate");

        // MICRO（衔接短词）
        addQuestion("m1", Tier.T1, Stage.MICRO, 0, "来，", "none");
        addQuestion("m2", Tier.T1, Stage.MICRO, 0, "那么，", "none");
        addQuestion("m3", Tier.T1, Stage.MICRO, 0, "我们看，", "none");
        addQuestion("m4", Tier.T1, Stage.MICRO, 0, "好，", "none");
        addQuestion("m5", Tier.T1, Stage.MICRO, 0, "嗯，", "none");
        addQuestion("m6", Tier.T1, Stage.MICRO, 0, "所以，", "none");
        addQuestion("m7", Tier.T1, Stage.MICRO, 0, "注意，", "none");
        addQuestion("m8", Tier.T1, Stage.MICRO, 0, "对，", "none");
        addQuestion("m9", Tier.T1, Stage.MICRO, 0, "接着看，", "none");
        addQuestion("m10", Tier.T1, Stage.MICRO, 0, "再说一次，", "none");
        addQuestion("m11", Tier.T1, Stage.MICRO, 0, "停一下，", "none");
        addQuestion("m12", Tier.T1, Stage.MICRO, 0, "我们回到题目。", "none");

        // CALL（召唤短句）
        addQuestion("v1", Tier.T1, Stage.CALL, 0, "来，看过来。", "none");
        addQuestion("v2", Tier.T1, Stage.CALL, 0, "来，注意听。", "none");
        addQuestion("v3", Tier.T1, Stage.CALL, 0, "来，看这里。", "none");
        addQuestion("v4", Tier.T1, Stage.CALL, 0, "你注意到了吗？我告诉你。", "none");
        addQuestion("v5", Tier.T1, Stage.CALL, 0, "听好了。", "none");

        // REVIEW（强调）
        addQuestion("h1", Tier.T1, Stage.REVIEW, 0, "记住，考试就这么考。", "none");
        addQuestion("h2", Tier.T1, Stage.REVIEW, 0, "这个点我反复讲。", "none");
        addQuestion("h3", Tier.T1, Stage.REVIEW, 0, "你别急着选。", "none");
        addQuestion("h4", Tier.T1, Stage.REVIEW, 0, "这题有坑，我告诉你。", "none");

        // FILL（口误/停顿）
        addQuestion("z1", Tier.T1, Stage.FILL, 0, "嗯……怎么这么眼熟。", "none");
        addQuestion("z2", Tier.T1, Stage.FILL, 0, "等等，我先抄下来。", "none");
        addQuestion("z3", Tier.T1, Stage.FILL, 0, "我说快了，重来。", "none");
        addQuestion("z4", Tier.T1, Stage.FILL, 0, "让我想想怎么说。", "none");

        // LIVE_OPEN（直播开场）
        addQuestion("lv1", Tier.T1, Stage.LIVE_OPEN, 0, "来，同学们，我们看下一题。", "none");
        addQuestion("lv2", Tier.T1, Stage.LIVE_OPEN, 0, "这道题我们一起看。", "none");
        addQuestion("lv3", Tier.T1, Stage.LIVE_OPEN, 0, "你们先自己选，选完我告诉你。", "none");
        addQuestion("lv4", Tier.T1, Stage.LIVE_OPEN, 0, "这一句记一下。", "none");
        addQuestion("lv5", Tier.T1, Stage.LIVE_OPEN, 0, "跟上我的节奏。", "none");
        addQuestion("lv6", Tier.T1, Stage.LIVE_OPEN, 0, "我们继续。", "none");

        // PRE_ANALYSIS（强调）
        addQuestion("h5", Tier.T1, Stage.PRE_ANALYSIS, 0, "记牢了，考试必考。", "none");
        addQuestion("h6", Tier.T1, Stage.PRE_ANALYSIS, 0, "这个知识点，年年考。", "none");
        addQuestion("h7", Tier.T1, Stage.PRE_ANALYSIS, 0, "我不说第二遍。", "none");
        addQuestion("h8", Tier.T1, Stage.PRE_ANALYSIS, 0, "你要是选错，我跟你急。", "none");

        // PRE_ANALYSIS（停顿）
        addQuestion("z5", Tier.T1, Stage.PRE_ANALYSIS, 0, "这个数……有点问题。", "none");
        addQuestion("z6", Tier.T1, Stage.PRE_ANALYSIS, 0, "我们一步一步来。", "none");
        addQuestion("z7", Tier.T1, Stage.PRE_ANALYSIS, 0, "我先看一眼选项。", "none");
        addQuestion("z8", Tier.T1, Stage.PRE_ANALYSIS, 0, "好，我捋清楚了。", "none");

        // 探询 STEM_TAIL
        addQuestionWithReaction("xq1", Tier.T1, Stage.STEM_TAIL, 0, "是不是这样？", "none", Emotion.Q);
        // The Q tag has no effect on selection. These lines join the ordinary STEM_TAIL pool with
        // q1–q5.
        addQuestionWithReaction("xq2", Tier.T1, Stage.STEM_TAIL, 0, "你想过为什么吗？", "none", Emotion.Q);
        addQuestionWithReaction("xq3", Tier.T1, Stage.STEM_TAIL, 0, "那问题出在哪？", "none", Emotion.Q);

        // 意外 REVIEW
        addQuestionWithReaction("xw1", Tier.T1, Stage.REVIEW, 0, "哎？这个也能对？", "none", Emotion.WOW);
        // WOW lines use "none", so they are always eligible for REVIEW unless a T2 REVIEW line
        // shuts out the whole T1 pool.
        addQuestionWithReaction("xw2", Tier.T1, Stage.REVIEW, 0, "出乎意料吧。", "none", Emotion.WOW);
        addQuestionWithReaction("xw3", Tier.T1, Stage.REVIEW, 0, "我第一眼也愣了。", "none", Emotion.WOW);

        // 答对 AFTER_VERDICT
        addQuestionWithReaction("xh1", Tier.T1, Stage.AFTER_VERDICT, 0, "漂亮，就是这个。", "answerright", Emotion.HAPPY);
        // Eligible only when answerRight is true. Otherwise no HAPPY line can appear for
        // AFTER_VERDICT.
        addQuestionWithReaction("xh2", Tier.T1, Stage.AFTER_VERDICT, 0, "答得好。", "answerright", Emotion.HAPPY);
        addQuestionWithReaction("xh3", Tier.T1, Stage.AFTER_VERDICT, 0, "这题你稳了。", "answerright", Emotion.HAPPY);

        // 答错 AFTER_VERDICT
        addQuestionWithReaction("xa1", Tier.T1, Stage.AFTER_VERDICT, 0, "这个错，我不接受。", "answerwrong", Emotion.ANGRY);
        // ANGRY lines need only answerWrong. They stay eligible when incorrect is false, while the
        // RAGE lines below do not.
        addQuestionWithReaction("xa2", Tier.T1, Stage.AFTER_VERDICT, 0, "这题都能错？", "answerwrong", Emotion.ANGRY);
        addQuestionWithReaction("xa3", Tier.T1, Stage.AFTER_VERDICT, 0, "慢一点，看清楚。", "answerwrong", Emotion.ANGRY);

        // 答错（真愤怒）AFTER_VERDICT
        addQuestionWithReaction("xr1", Tier.T1, Stage.AFTER_VERDICT, 0, "这个我必须再强调一遍。", "answerwrong", Emotion.RAGE);
        // RAGE lines need answerWrong to pass checkCondition and incorrect to pass the separate
        // RAGE check in pickQuestion. With answerWrong alone they drop out, and only the ANGRY
        // answerwrong lines remain.
        addQuestionWithReaction("xr2", Tier.T1, Stage.AFTER_VERDICT, 0, "这题我真急了。", "answerwrong", Emotion.RAGE);

        // 慌 HURRY
        addQuestionWithReaction("xf1", Tier.T1, Stage.HURRY, 0, "这一步错了，后面全崩。", "hurrywindow", Emotion.FEAR);
        // When hurryWindow is false, HURRY falls back to c1–c4 only.
        addQuestionWithReaction("xf2", Tier.T1, Stage.HURRY, 0, "考试就考这个，别丢分。", "hurrywindow", Emotion.FEAR);
        addQuestionWithReaction("xf3", Tier.T1, Stage.HURRY, 0, "时间不多了，稳住。", "hurrywindow", Emotion.FEAR);

        // OPEN_LIB（开题句库）
        addQuestion("t1_01", Tier.T1, Stage.OPEN_LIB, 0, "同学们，看下一题。", "none");
        addQuestion("t1_02", Tier.T1, Stage.OPEN_LIB, 0, "同学们，跟上我。", "none");
        addQuestion("t1_03", Tier.T1, Stage.OPEN_LIB, 0, "同学们，我们继续。", "none");
        addQuestion("t1_04", Tier.T1, Stage.OPEN_LIB, 0, "同学们，注意听。", "none");
        addQuestion("t1_05", Tier.T1, Stage.OPEN_LIB, 0, "同学们，看我这里。", "none");
        addQuestion("t1_06", Tier.T1, Stage.OPEN_LIB, 0, "同学们，这题有意思。", "none");
        addQuestion("t1_07", Tier.T1, Stage.OPEN_LIB, 0, "同学们，先读题干。", "none");
        addQuestion("t1_08", Tier.T1, Stage.OPEN_LIB, 0, "同学们，别走神。", "none");
        addQuestion("t1_09", Tier.T1, Stage.OPEN_LIB, 0, "同学们，注意力收回来。", "none");
        addQuestion("t1_10", Tier.T1, Stage.OPEN_LIB, 0, "同学们，一起过一遍。", "none");
        addQuestion("t1_11", Tier.T1, Stage.OPEN_LIB, 0, "同学们，接着往下看。", "none");
        addQuestion("t1_12", Tier.T1, Stage.OPEN_LIB, 0, "同学们，我们接着讲。", "none");
        addQuestion("t1_13", Tier.T1, Stage.OPEN_LIB, 0, "同学们，注意听这句。", "none");
        addQuestion("t1_14", Tier.T1, Stage.OPEN_LIB, 0, "同学们，认真看题。", "none");
        addQuestion("t1_15", Tier.T1, Stage.OPEN_LIB, 0, "同学们，重点来了。", "none");
        addQuestion("t1_16", Tier.T1, Stage.OPEN_LIB, 0, "好，我们看下一题。", "none");
        addQuestion("t1_17", Tier.T1, Stage.OPEN_LIB, 0, "这道题，我们一起过。", "none");
        addQuestion("t1_18", Tier.T1, Stage.OPEN_LIB, 0, "跟上节奏，别掉队。", "none");
        addQuestion("t1_19", Tier.T1, Stage.OPEN_LIB, 0, "眼睛看屏幕，跟上。", "none");
        addQuestion("t1_20", Tier.T1, Stage.OPEN_LIB, 0, "打起精神，下一题。", "none");
        addQuestion("t1_21", Tier.T1, Stage.OPEN_LIB, 0, "同学们，倒计时了。", "none");
        addQuestion("t1_22", Tier.T1, Stage.OPEN_LIB, 0, "来，五秒钟准备。", "none");
        addQuestion("t1_23", Tier.T1, Stage.OPEN_LIB, 0, "同学们，准备接题。", "none");
        addQuestion("t1_24", Tier.T1, Stage.OPEN_LIB, 0, "倒计时开始，看题。", "none");
        addQuestion("t1_25", Tier.T1, Stage.OPEN_LIB, 0, "来，数到一就看题。", "none");

        // MICRO（衔接句库）
        addQuestion("t2_01", Tier.T1, Stage.MICRO, 0, "同学们，那么，", "none");
        addQuestion("t2_02", Tier.T1, Stage.MICRO, 0, "同学们，我们看，", "none");
        addQuestion("t2_03", Tier.T1, Stage.MICRO, 0, "同学们，接下来，", "none");
        addQuestion("t2_04", Tier.T1, Stage.MICRO, 0, "再看这里，", "none");
        addQuestion("t2_05", Tier.T1, Stage.MICRO, 0, "同学们，接着看，", "none");
        addQuestion("t2_06", Tier.T1, Stage.MICRO, 0, "那么，", "none");
        addQuestion("t2_07", Tier.T1, Stage.MICRO, 0, "同学们，所以，", "none");
        addQuestion("t2_08", Tier.T1, Stage.MICRO, 0, "然后我们看，", "none");
        addQuestion("t2_09", Tier.T1, Stage.MICRO, 0, "同学们，往下看，", "none");
        addQuestion("t2_10", Tier.T1, Stage.MICRO, 0, "再看一遍，", "none");
        addQuestion("t2_11", Tier.T1, Stage.MICRO, 0, "同学们，注意这里，", "none");
        addQuestion("t2_12", Tier.T1, Stage.MICRO, 0, "到这一步，", "none");
        addQuestion("t2_13", Tier.T1, Stage.MICRO, 0, "同学们，回到题目，", "none");
        addQuestion("t2_14", Tier.T1, Stage.MICRO, 0, "拉回来看，", "none");
        addQuestion("t2_15", Tier.T1, Stage.MICRO, 0, "同学们，看下一句，", "none");
        addQuestion("t2_16", Tier.T1, Stage.MICRO, 0, "顺着往下，", "none");
        addQuestion("t2_17", Tier.T1, Stage.MICRO, 0, "同学们，接着讲，", "none");
        addQuestion("t2_18", Tier.T1, Stage.MICRO, 0, "我们说回来，", "none");
        addQuestion("t2_19", Tier.T1, Stage.MICRO, 0, "同学们，看这一步，", "none");
        addQuestion("t2_20", Tier.T1, Stage.MICRO, 0, "继续往下。", "none");

        // REVIEW / STEM_HINT（警觉句库）
        addQuestion("t3_01", Tier.T1, Stage.REVIEW, 0, "这里有坑，别急。", "none");
        addQuestion("t3_02", Tier.T1, Stage.REVIEW, 0, "这个点容易混。", "none");
        addQuestion("t3_03", Tier.T1, Stage.REVIEW, 0, "别急着选。", "none");
        addQuestion("t3_04", Tier.T1, Stage.REVIEW, 0, "看清楚再选。", "none");
        addQuestion("t3_05", Tier.T1, Stage.REVIEW, 0, "这一项是干扰项。", "none");
        addQuestion("t3_06", Tier.T1, Stage.REVIEW, 0, "这题最容易错。", "none");
        addQuestion("t3_07", Tier.T1, Stage.REVIEW, 0, "别被选项带跑。", "none");
        addQuestion("t3_08", Tier.T1, Stage.REVIEW, 0, "选项差别很小。", "none");
        addQuestion("t3_09", Tier.T1, Stage.REVIEW, 0, "小心以偏概全。", "none");
        addQuestion("t3_10", Tier.T1, Stage.REVIEW, 0, "考试就爱考这里。", "none");
        addQuestion("t3_11", Tier.T1, Stage.STEM_HINT, 0, "题干里有关键词。", "none");
        addQuestion("t3_12", Tier.T1, Stage.STEM_HINT, 0, "注意否定词。", "none");
        addQuestion("t3_13", Tier.T1, Stage.STEM_HINT, 0, "数字要看清楚。", "none");
        addQuestion("t3_14", Tier.T1, Stage.STEM_HINT, 0, "单位别弄混。", "none");
        addQuestion("t3_15", Tier.T1, Stage.STEM_HINT, 0, "先看问的是什么。", "none");
        addQuestion("t3_16", Tier.T1, Stage.STEM_HINT, 0, "别漏掉条件。", "none");
        addQuestion("t3_17", Tier.T1, Stage.STEM_HINT, 0, "读题时划重点。", "none");
        addQuestion("t3_18", Tier.T1, Stage.STEM_HINT, 0, "记住这个区别。", "none");
        addQuestion("t3_19", Tier.T1, Stage.STEM_HINT, 0, "这一步最容易错。", "none");
        addQuestion("t3_20", Tier.T1, Stage.STEM_HINT, 0, "题干很长，别慌。", "none");

        // FILL / HURRY（思考等待句库）
        addQuestion("t4_01", Tier.T1, Stage.FILL, 0, "给你几秒想想。", "none");
        addQuestion("t4_02", Tier.T1, Stage.FILL, 0, "慢慢想，别急。", "none");
        addQuestion("t4_03", Tier.T1, Stage.FILL, 0, "想好了再选。", "none");
        addQuestion("t4_04", Tier.T1, Stage.FILL, 0, "我等你几秒。", "none");
        addQuestion("t4_05", Tier.T1, Stage.FILL, 0, "先自己想一下。", "none");
        addQuestion("t4_06", Tier.T1, Stage.FILL, 0, "稍等，我看看。", "none");
        addQuestion("t4_07", Tier.T1, Stage.FILL, 0, "停一下，想清楚。", "none");
        addQuestion("t4_08", Tier.T1, Stage.FILL, 0, "用十秒想一下。", "none");
        addQuestion("t4_09", Tier.T1, Stage.FILL, 0, "你可以先排除。", "none");
        addQuestion("t4_10", Tier.T1, Stage.FILL, 0, "想不出来没关系。", "none");
        addQuestion("t4_11", Tier.T1, Stage.FILL, 0, "我们一步一步来。", "none");
        addQuestion("t4_12", Tier.T1, Stage.FILL, 0, "先看题干再选。", "none");
        addQuestion("t4_13", Tier.T1, Stage.FILL, 0, "你选，我等着。", "none");
        addQuestion("t4_14", Tier.T1, Stage.FILL, 0, "不急，想明白。", "none");
        addQuestion("t4_15", Tier.T1, Stage.FILL, 0, "再想三秒。", "none");
        addQuestion("t4_16", Tier.T1, Stage.FILL, 0, "好，时间到。", "none");
        // Same text as xf3 but a separate id, so the usage map counts the two apart and the
        // sentence can be spoken up to six times.
        addQuestionWithReaction("t4_17", Tier.T1, Stage.HURRY, 0, "时间不多了，稳住。", "hurrywindow", Emotion.FEAR);
        addQuestionWithReaction("t4_18", Tier.T1, Stage.HURRY, 0, "最后几秒，抓关键。", "hurrywindow", Emotion.FEAR);
        addQuestionWithReaction("t4_19", Tier.T1, Stage.HURRY, 0, "快点，别犹豫。", "hurrywindow", Emotion.FEAR);
        addQuestionWithReaction("t4_20", Tier.T1, Stage.HURRY, 0, "还剩几秒，选一个。", "hurrywindow", Emotion.FEAR);

        // AFTER_VERDICT / REVIEW（判定反馈句库）
        addQuestionWithReaction("t5_01", Tier.T1, Stage.AFTER_VERDICT, 0, "漂亮，就是这个。", "answerright", Emotion.HAPPY);
        // These repeat the xh and xa texts under new ids. Because counts are keyed by id, each
        // copy has its own three-use allowance.
        addQuestionWithReaction("t5_02", Tier.T1, Stage.AFTER_VERDICT, 0, "答得好。", "answerright", Emotion.HAPPY);
        addQuestionWithReaction("t5_03", Tier.T1, Stage.AFTER_VERDICT, 0, "这题你稳了。", "answerright", Emotion.HAPPY);
        addQuestionWithReaction("t5_04", Tier.T1, Stage.AFTER_VERDICT, 0, "就应该这样。", "answerright", Emotion.HAPPY);
        addQuestionWithReaction("t5_05", Tier.T1, Stage.AFTER_VERDICT, 0, "思路很清楚。", "answerright", Emotion.HAPPY);
        addQuestionWithReaction("t5_06", Tier.T1, Stage.AFTER_VERDICT, 0, "稳得很，继续。", "answerright", Emotion.HAPPY);
        addQuestionWithReaction("t5_07", Tier.T1, Stage.AFTER_VERDICT, 0, "满分节奏。", "answerright", Emotion.HAPPY);
        addQuestionWithReaction("t5_08", Tier.T1, Stage.AFTER_VERDICT, 0, "这样学就对了。", "answerright", Emotion.HAPPY);
        addQuestionWithReaction("t5_09", Tier.T1, Stage.AFTER_VERDICT, 0, "这个错，我不接受。", "answerwrong", Emotion.ANGRY);
        addQuestionWithReaction("t5_10", Tier.T1, Stage.AFTER_VERDICT, 0, "这题都能错？", "answerwrong", Emotion.ANGRY);
        addQuestionWithReaction("t5_11", Tier.T1, Stage.AFTER_VERDICT, 0, "慢一点，看清楚。", "answerwrong", Emotion.ANGRY);
        addQuestionWithReaction("t5_12", Tier.T1, Stage.AFTER_VERDICT, 0, "别慌，我们复盘。", "answerwrong", Emotion.ANGRY);
        addQuestionWithReaction("t5_13", Tier.T1, Stage.AFTER_VERDICT, 0, "错在这里，记住。", "answerwrong", Emotion.ANGRY);
        addQuestionWithReaction("t5_14", Tier.T1, Stage.AFTER_VERDICT, 0, "这个坑很常见。", "answerwrong", Emotion.ANGRY);
        addQuestionWithReaction("t5_15", Tier.T1, Stage.AFTER_VERDICT, 0, "再算一遍。", "answerwrong", Emotion.ANGRY);
        addQuestionWithReaction("t5_16", Tier.T1, Stage.AFTER_VERDICT, 0, "看错了吧。", "answerwrong", Emotion.ANGRY);
        addQuestionWithReaction("t5_17", Tier.T1, Stage.REVIEW, 0, "哎？这个也能对？", "none", Emotion.WOW);
        addQuestionWithReaction("t5_18", Tier.T1, Stage.REVIEW, 0, "出乎意料吧。", "none", Emotion.WOW);
        addQuestionWithReaction("t5_19", Tier.T1, Stage.REVIEW, 0, "我第一眼也愣了。", "none", Emotion.WOW);
        addQuestionWithReaction("t5_20", Tier.T1, Stage.REVIEW, 0, "有点意思。", "none", Emotion.WOW);

        // CLOSE_LIB（收题句库）
        addQuestion("t6_01", Tier.T1, Stage.CLOSE_LIB, 0, "同学们，这题就到这里。", "none");
        addQuestion("t6_02", Tier.T1, Stage.CLOSE_LIB, 0, "是不是很简单。", "none");
        addQuestion("t6_03", Tier.T1, Stage.CLOSE_LIB, 0, "同学们，离上岸又近一步。", "none");
        addQuestion("t6_04", Tier.T1, Stage.CLOSE_LIB, 0, "同学们，这题你拿下了。", "none");
        addQuestion("t6_05", Tier.T1, Stage.CLOSE_LIB, 0, "同学们，保持这状态。", "none");
        addQuestion("t6_06", Tier.T1, Stage.CLOSE_LIB, 0, "又是收获满满的一题。", "none");
        addQuestion("t6_07", Tier.T1, Stage.CLOSE_LIB, 0, "同学们，稳住往下走。", "none");
        addQuestion("t6_08", Tier.T1, Stage.CLOSE_LIB, 0, "同学们，越做越顺了。", "none");
        addQuestion("t6_09", Tier.T1, Stage.CLOSE_LIB, 0, "同学们，一题一题来。", "none");
        addQuestion("t6_10", Tier.T1, Stage.CLOSE_LIB, 0, "记住它，别再丢分。", "none");
        addQuestion("t6_11", Tier.T1, Stage.CLOSE_LIB, 0, "同学们，这题解决了。", "none");
        addQuestion("t6_12", Tier.T1, Stage.CLOSE_LIB, 0, "你比刚才更稳了。", "none");
        addQuestion("t6_13", Tier.T1, Stage.CLOSE_LIB, 0, "保持住，别松劲。", "none");
        addQuestion("t6_14", Tier.T1, Stage.CLOSE_LIB, 0, "这一分，不能丢。", "none");
        addQuestion("t6_15", Tier.T1, Stage.CLOSE_LIB, 0, "同学们，继续加油。", "none");
        addQuestion("t6_16", Tier.T1, Stage.CLOSE_LIB, 0, "又搞定一题。", "none");
        addQuestion("t6_17", Tier.T1, Stage.CLOSE_LIB, 0, "一题一题攒实力。", "none");
        addQuestion("t6_18", Tier.T1, Stage.CLOSE_LIB, 0, "别急，稳稳往前。", "none");
        addQuestion("t6_19", Tier.T1, Stage.CLOSE_LIB, 0, "好，我们下一题。", "none");
        addQuestion("t6_20", Tier.T1, Stage.CLOSE_LIB, 0, "同学们，下题见。", "none");

        // r 系列补充句
        addQuestion("t1_r1", Tier.T1, Stage.OPEN_LIB, 0, "同学们，来看一下。", "none");
        addQuestion("t1_r2", Tier.T1, Stage.OPEN_LIB, 0, "来，看下一道题。", "none");
        addQuestion("t1_r3", Tier.T1, Stage.OPEN_LIB, 0, "同学们，来看这题。", "none");
        addQuestion("t1_r4", Tier.T1, Stage.OPEN_LIB, 0, "来，同学们看一眼。", "none");
        addQuestion("t2_r1", Tier.T1, Stage.MICRO, 0, "所以说呢，", "none");
        addQuestion("t2_r2", Tier.T1, Stage.MICRO, 0, "然后呢，", "none");
        addQuestion("t2_r3", Tier.T1, Stage.MICRO, 0, "所以这个，", "none");
        addQuestion("t2_r4", Tier.T1, Stage.MICRO, 0, "同学们，我们来看，", "none");
        addQuestion("t3_r1", Tier.T1, Stage.REVIEW, 0, "这里重点是这两个。", "none");
        addQuestion("t3_r2", Tier.T1, Stage.REVIEW, 0, "你要看关键词。", "none");
        addQuestion("t3_r3", Tier.T1, Stage.REVIEW, 0, "同学们，注意了。", "none");
        addQuestion("t3_r4", Tier.T1, Stage.REVIEW, 0, "这里重点看。", "none");
        addQuestion("t4_r1", Tier.T1, Stage.FILL, 0, "回忆一下，思考一下。", "none");
        addQuestion("t4_r2", Tier.T1, Stage.FILL, 0, "再给你三秒钟。", "none");
        addQuestion("t4_r3", Tier.T1, Stage.FILL, 0, "抓紧时间。", "none");
        addQuestion("t4_r4", Tier.T1, Stage.FILL, 0, "自己先想一下。", "none");
        addQuestion("t5_r1", Tier.T1, Stage.REVIEW, 0, "对不对？", "none");
        addQuestion("t5_r2", Tier.T1, Stage.REVIEW, 0, "是不是？", "none");
        addQuestion("t5_r3", Tier.T1, Stage.REVIEW, 0, "能理解吧？", "none");
        addQuestion("t5_r4", Tier.T1, Stage.REVIEW, 0, "对不对，同学们？", "none");
        addQuestion("t6_r1", Tier.T1, Stage.CLOSE_LIB, 0, "同学们，非常简单。", "none");
        addQuestion("t6_r2", Tier.T1, Stage.CLOSE_LIB, 0, "是不是非常简单。", "none");
        addQuestion("t6_r3", Tier.T1, Stage.CLOSE_LIB, 0, "同学们，记住它。", "none");
        addQuestion("t6_r4", Tier.T1, Stage.CLOSE_LIB, 0, "你必须记住。", "none");
        addQuestion("t6_r5", Tier.T1, Stage.CLOSE_LIB, 0, "同学们，是不是很简单？", "none");

        // s 系列补充句
        addQuestion("t1_s1", Tier.T1, Stage.OPEN_LIB, 0, "同学们，我们看一下。", "none");
        addQuestion("t1_s2", Tier.T1, Stage.OPEN_LIB, 0, "来，同学们看这里。", "none");
        addQuestion("t1_s3", Tier.T1, Stage.OPEN_LIB, 0, "来，我们看一下。", "none");
        addQuestion("t1_s4", Tier.T1, Stage.OPEN_LIB, 0, "同学们，看这里。", "none");
        addQuestion("t1_s5", Tier.T1, Stage.OPEN_LIB, 0, "同学们，看好了。", "none");
        addQuestion("t1_s6", Tier.T1, Stage.OPEN_LIB, 0, "来，看一下这题。", "none");
        addQuestion("t2_s1", Tier.T1, Stage.MICRO, 0, "同学们，继续往下讲。", "none");
        addQuestion("t2_s2", Tier.T1, Stage.MICRO, 0, "同学们，然后呢？", "none");
        addQuestion("t2_s3", Tier.T1, Stage.MICRO, 0, "同学们，所以说，", "none");
        addQuestion("t2_s4", Tier.T1, Stage.MICRO, 0, "我们继续往后看。", "none");
        addQuestion("t2_s5", Tier.T1, Stage.MICRO, 0, "接着看后面。", "none");
        addQuestion("t2_s6", Tier.T1, Stage.MICRO, 0, "说完这个再看。", "none");
        addQuestion("t2_s7", Tier.T1, Stage.MICRO, 0, "同学们，往下说。", "none");
        addQuestion("t2_s8", Tier.T1, Stage.MICRO, 0, "这一块看完了。", "none");
        addQuestion("t3_s1", Tier.T1, Stage.REVIEW, 0, "圈出关键词。", "none");
        addQuestion("t3_s2", Tier.T1, Stage.REVIEW, 0, "关键词在前半句。", "none");
        addQuestion("t3_s3", Tier.T1, Stage.REVIEW, 0, "先圈关键词。", "none");
        addQuestion("t3_s4", Tier.T1, Stage.REVIEW, 0, "看圈出来的关键词。", "none");
        addQuestion("t3_s5", Tier.T1, Stage.REVIEW, 0, "关键词就是得分点。", "none");
        addQuestion("t3_s6", Tier.T1, Stage.REVIEW, 0, "抓关键词就行。", "none");
        addQuestion("t4_s1", Tier.T1, Stage.FILL, 0, "我给你们看一下。", "none");
        addQuestion("t4_s2", Tier.T1, Stage.FILL, 0, "你们抓紧时间。", "none");
        addQuestion("t4_s3", Tier.T1, Stage.FILL, 0, "先自己做一遍。", "none");
        addQuestion("t4_s4", Tier.T1, Stage.FILL, 0, "我等你一下。", "none");
        addQuestion("t4_s5", Tier.T1, Stage.FILL, 0, "想清楚再选。", "none");
        addQuestion("t4_s6", Tier.T1, Stage.FILL, 0, "时间够，别慌。", "none");
        // Only some s-series AFTER_VERDICT lines carry an emotion and condition. t5_s4 and t5_s5
        // are plain "none" REVIEW lines.
        addQuestionWithReaction("t5_s1", Tier.T1, Stage.AFTER_VERDICT, 0, "哎呀，可惜了。", "answerwrong", Emotion.ANGRY);
        addQuestionWithReaction("t5_s2", Tier.T1, Stage.AFTER_VERDICT, 0, "全部答对。", "answerright", Emotion.HAPPY);
        addQuestionWithReaction("t5_s3", Tier.T1, Stage.AFTER_VERDICT, 0, "答对了。", "answerright", Emotion.HAPPY);
        addQuestion("t5_s4", Tier.T1, Stage.REVIEW, 0, "同学们，对不对？", "none");
        addQuestion("t5_s5", Tier.T1, Stage.REVIEW, 0, "是不是都对？", "none");
        addQuestionWithReaction("t5_s6", Tier.T1, Stage.AFTER_VERDICT, 0, "太可惜了。", "answerwrong", Emotion.ANGRY);
        addQuestion("t6_s1", Tier.T1, Stage.CLOSE_LIB, 0, "把答案记住了。", "none");
        addQuestion("t6_s2", Tier.T1, Stage.CLOSE_LIB, 0, "同学们，你还得记住它。", "none");
        addQuestion("t6_s3", Tier.T1, Stage.CLOSE_LIB, 0, "怎么记住它呢？", "none");
        addQuestion("t6_s4", Tier.T1, Stage.CLOSE_LIB, 0, "同学们，非常好。", "none");
        addQuestion("t6_s5", Tier.T1, Stage.CLOSE_LIB, 0, "简单吧？记住就行。", "none");
        addQuestion("t6_s6", Tier.T1, Stage.CLOSE_LIB, 0, "同学们，记住就不丢分。", "none");

        // COUNTDOWN（倒计时）
        addQuestion("cd5", Tier.T1, Stage.COUNTDOWN, 0, "五", "none");
        // Listed from cd5 down to cd1. pickQuestion does not walk them in sequence: with a fresh
        // map, seed 0 gives cd5 and seed 4 gives cd1.
        addQuestion("cd4", Tier.T1, Stage.COUNTDOWN, 0, "四", "none");
        addQuestion("cd3", Tier.T1, Stage.COUNTDOWN, 0, "三", "none");
        addQuestion("cd2", Tier.T1, Stage.COUNTDOWN, 0, "二", "none");
        addQuestion("cd1", Tier.T1, Stage.COUNTDOWN, 0, "一", "none");
    }

    // ==================== 选取算法 ====================

    /**
     * 按 id 精确查询。
     *
     * @param id 问题 ID（如 "q1"、"cd5"、"t5_07"）
     * @return 匹配的 Question，未找到返回 null
     */
    public static Question findById(String id) {
        // Linear scan in insertion order that returns the first id match. A null id never equals a
        // stored id, so it ends in the null return.
        for (Question q : questions) {
            if (q.id.equals(id)) {
                return q;
            }
        }
        // Reached for unknown ids and for null.
        return null;
    }

    /**
     * 把可证事实开关拼成一行文字；flags 为 null 时按全默认值输出。
     */
    public static String describeFlags(AnswerFlags flags) {
        // Reassigning the local parameter leaves the caller's reference untouched. The default
        // instance prints every flag as false and an empty class.
        if (flags == null) {
            flags = new AnswerFlags();
        }
        // Fields are emitted in a fixed order as name=value pairs separated by spaces, with
        // className last.
        StringBuilder builder = new StringBuilder().append("可证事实 incorrect=").append(flags.incorrect)
                .append(" collected=").append(flags.collected).append(" hasExplain=").append(flags.hasExplain)
                .append(" sameClassAhead=").append(flags.sameClassAhead).append(" multi=").append(flags.multi)
                .append(" material=").append(flags.material).append(" answerRight=").append(flags.answerRight)
                .append(" answerWrong=").append(flags.answerWrong).append(" hurryWindow=").append(flags.hurryWindow)
                .append(" class=");
        String className = flags.className;
        // Null is printed as nothing, because StringBuilder.append with a null String would
        // otherwise add the text "null".
        return builder.append(className == null ? "" : className).toString();
    }

    /**
     * 判断 id 是否属于串场类句子：t1_/t2_/t4_/cd 前缀，m/v/g 加数字编号，
     * 以及 h/z 加首位不大于 4 的数字编号。
     */
    public static boolean isFillerId(String id) {
        // Guards the charAt calls below.
        if (id == null || id.isEmpty()) {
            return false;
        }
        // Prefix tests come first. "t3_", "t5_" and "t6_" ids are not filler, and anything
        // starting with "cd" is, e.g. "cd3" returns true and "t5_07" returns false.
        if (id.startsWith("t1_") || id.startsWith("t2_") || id.startsWith("t4_") || id.startsWith("cd")) {
            return true;
        }
        char first = id.charAt(0);
        if (first == 'm' || first == 'v' || first == 'g') {
            // The second character must be a digit: "m10" and "v4" return true, "m" and "mx"
            // return false.
            return id.length() > 1 && Character.isDigit(id.charAt(1));
        }
        if (first == 'h' || first == 'z') {
            // Compares character codes, so the second character must be a digit from 0 to 4. "h3"
            // and "z4" return true; "h5" and "z8" return false.
            return id.length() > 1 && Character.isDigit(id.charAt(1)) && id.charAt(1) <= '4';
        }
        // Every other id is not filler, e.g. "q1", "e4a", "xq1" and "lv2".
        return false;
    }

    /**
     * 选取一条 FILL 阶段问句，委托 {@link #pickQuestion}。
     *
     * @param flags      当前可证事实开关（不为 null）
     * @param seed       随机种子（同 seed 选同一条）
     * @param badCountByStage 每条句子的已选次数，可为 null
     * @return 选中的 FILL Question；无可用句子时返回 null
     */
    public static Question pickFillQuestion(AnswerFlags flags, long seed,
                                            Map<String, Integer> badCountByStage) {
        // Shares pickQuestion's side effect: a non-null map gets the chosen id's count
        // incremented.
        Question q = pickQuestion(Stage.FILL, flags, seed, badCountByStage);
        if (q != null) {
            return q;
        }
        return null;
    }

    /**
     * 通用题目选取函数。
     *
     * <p>选题规则：
     * <ol>
     *   <li>从 questions 列表筛选 stage 匹配的问题，仅 T1/T2 入选</li>
     *   <li>condition 过滤：flags 开关满足（{@link AnswerFlags#checkCondition}）</li>
     *   <li>RAGE「真愤怒」护栏：只有 incorrect=true（在错题本）才能用</li>
     *   <li>次数护栏：同一条句子已被选中 3 次则跳过</li>
     *   <li>tier 优先级：有 T2 候选时只在 T2 中选，否则在 T1 中选</li>
     *   <li>用 floorMod(seed, count) 选取，保证同 seed 可复现</li>
     * </ol>
     *
     * @param stage          讲题阶段
     * @param flags          可证事实开关
     * @param seed           随机种子
     * @param badCountByStage 计数表：key = 问题 ID，value = 该句已被选中的次数；可为 null
     * @return 选中的 Question，如果无可用问题则返回 null
     */
    public static Question pickQuestion(Stage stage, AnswerFlags flags, long seed,
                                        Map<String, Integer> badCountByStage) {
        // Two buckets keep list order inside each tier, which the seed index below depends on.
        List<Question> tierT1 = new ArrayList<>();
        List<Question> tierT2 = new ArrayList<>();
        for (Question q : questions) {
            // flags is dereferenced only after stage and tier match, so it must be non-null
            // whenever the requested stage has T1 or T2 entries.
            if (q.stage != stage) {
                continue;
            }
            // 仅 T1 + T2 进入候选
            if (q.tier != Tier.T1 && q.tier != Tier.T2) {
                continue;
            }
            // condition 过滤
            if (!flags.checkCondition(q.condition)) {
                continue;
            }
            // RAGE 护栏：愤怒型题若 incorrect=false 不出
            if (q.reaction == Emotion.RAGE && !flags.incorrect) {
                // Because every RAGE entry also carries "answerwrong", a RAGE line needs both
                // answerWrong and incorrect set.
                continue;
            }
            // 次数护栏
            if (badCountByStage != null && badCountByStage.containsKey(q.id)) {
                // Unboxes the stored count, so each value present in the map must be non-null.
                int cnt = badCountByStage.get(q.id);
                // Counts 0–2 pass. An id stored as 3 or more is skipped for the rest of the
                // session that uses this map.
                if (cnt >= 3) {
                    continue;
                }
            }
            // Only T1 and T2 reach this point, so the else branch is always T2.
            if (q.tier == Tier.T1) {
                tierT1.add(q);
            } else {
                tierT2.add(q);
            }
        }

        // tier 优先级：有 T2 候选时只在 T2 中选
        List<Question> candidates = tierT2.isEmpty() ? tierT1 : tierT2;
        // Both buckets empty means candidates is empty too. Returning here also prevents floorMod
        // from dividing by zero.
        if (tierT1.isEmpty() && tierT2.isEmpty()) {
            return null;
        }

        // floorMod keeps the index in [0, size) even for negative seeds, e.g. seed -7 with 5
        // candidates gives 3, so the int cast is exact. Example: FILL with default flags and a
        // fresh map has 37 T1 candidates, and seed 40 gives 40 mod 37 = 3, which is g4. The same
        // seed returns the same line only while flags and counts are unchanged; once an entry
        // reaches 3, the list shrinks and the index lands elsewhere.
        int idx = (int) Math.floorMod(seed, (long) candidates.size());
        Question q = candidates.get(idx);
        // Records the pick in the caller's map, which must accept put calls. With null, no limit
        // is tracked.
        if (badCountByStage != null) {
            String id = q.id;
            if (!badCountByStage.containsKey(id)) {
                // The first pick of an id stores 1.
                badCountByStage.put(id, 1);
            } else {
                // The third pick stores 3, which excludes that id on the next call that uses this
                // map.
                badCountByStage.put(id, badCountByStage.get(id) + 1);
            }
        }
        return q;
    }
}
