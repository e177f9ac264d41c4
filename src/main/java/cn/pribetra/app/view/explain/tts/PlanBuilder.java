/*
 * Turns one exam question into an ordered SpeechPlan that the player reads segment by segment.
 * Every segment goes through addSegment, which names it after its position at the moment it is
 * appended, so the order of appends fixes the utterance ids. The plan is built in two phases:
 * first the stem and options, then, only when withAnswer is set, an optional student clip, the
 * verdict, the answer and the analysis. In dialog mode, library clips that QuestionBank picks with
 * per-question seeds are woven in, and the optional clipCache is passed straight through to those
 * picks.
 */
package cn.pribetra.app.view.explain.tts;

import app.explain.ExamExplainScripts;
import app.listen.ListenSettings;

import cn.pribetra.app.entity.learn.ExamJsonBean;

import java.util.List;
import java.util.Map;

/**
 * 听题播放稿编排：把一道题编成 {@link SpeechPlan}（题干、选项、思考停顿、判词、答案、解析）。
 *
 * 段的 voice 是 utteranceId（listen_<段号>），index 是音色角色（0 题干 / 1 选项 / 2 答案 / 3 学生），
 * language 是高亮文字，speaker 是开念时的音效，cacheKey 是库句文件名（null 表示要合成）。
 * startIndex 是题干末段（念完进思考期），endIndex 是答案首段，repeatCount 是判词段，
 * ended 表示稿里含答案。
 */
final class PlanBuilder {

    private static final String WRONG_VERDICT = "不好意思，这道题你没答对，所以这道题就不能得分了。";
    private static final String RIGHT_VERDICT = "答对了，这题的分你拿到了。";

    private PlanBuilder() {
    }

    /** 题目的可证事实：错题本、收藏、有讲解、多选、材料题、考点名 */
    static QuestionBank.AnswerFlags flagsFor(ExamJsonBean q) {
        // A null question yields AnswerFlags exactly as its no-argument constructor leaves them.
        QuestionBank.AnswerFlags flags = new QuestionBank.AnswerFlags();
        if (q == null) {
            return flags;
        }
        flags.incorrect = notEmpty(q.getIncorrectQuestionId());
        // Only the exact value 1 counts as collected, as with isMaterial below.
        flags.collected = q.getIsCollect() == 1;
        flags.hasExplain = notEmpty(q.getAiExplainUrl());
        // Multi-choice is inferred from the answer's length after trimming: "AB" gives true, while
        // "B" and " B " give false.
        flags.multi = q.getAnswer() != null && q.getAnswer().trim().length() > 1;
        flags.material = q.getIsMaterial() == 1;
        flags.className = q.getQuestionClassName() == null ? "" : q.getQuestionClassName().trim();
        return flags;
    }

    /** 选项/题干富文本转成可念的纯文字 */
    static String formatContent(String html) {
        // Null becomes an empty string rather than reaching stripHtml.
        return html == null ? "" : ExamExplainScripts.stripHtml(html).trim();
    }

    /** 复述用户所选：「你选了 B，内容。」 */
    static String mergeAnswer(String label, String text) {
        if (label == null || label.trim().isEmpty()) {
            return "";
        }
        String body = text == null ? "" : text.trim();
        // For example, label "B" with text " 3 " gives "你选了 B，3。", and with empty text it gives
        // "你选了 B。".
        return "你选了 " + label.trim() + (body.isEmpty() ? "。" : "，" + body + "。");
    }

    static SpeechPlan buildPlaylist(ExamJsonBean q, int index, boolean withAnswer, Boolean correct,
                                    QuestionBank.AnswerFlags flags, boolean dialogMode) {
        // The same as buildPlan without a clip cache.
        return buildPlan(q, index, withAnswer, correct, flags, dialogMode, null);
    }

    /**
     * 编一道题的播放稿。对话模式下加库句（开场、题尾追问、学生抢答），库句按 clipCache 计次。
     */
    static SpeechPlan buildPlan(ExamJsonBean q, int index, boolean withAnswer, Boolean correct,
                                QuestionBank.AnswerFlags flags, boolean dialogMode,
                                Map<String, Integer> clipCache) {
        SpeechPlan plan = new SpeechPlan();
        if (q == null) {
            return plan;
        }
        // Flags are derived from the question only when the caller supplied none.
        if (flags == null) {
            flags = flagsFor(q);
        }
        // The speed setting is read once, so every segment of this plan shares the same rate.
        float rate = ListenSettings.getTtsSpeed();
        // Seeds differ per question and per clip slot: for index 2 the seed is 93, and the
        // stem-tail, student and pre-analysis picks use 94, 95 and 96.
        long seed = (long) (index + 1) * 31;
        // No opening clip is added before the first question, index 0.
        if (dialogMode && index > 0) {
            addClip(plan, QuestionBank.pickQuestion(QuestionBank.Stage.OPEN, flags, seed, clipCache), rate);
        }
        if (flags.material) {
            addText(plan, formatContent(q.getMaterialContent()), 0, 300, rate, null, false);
        }
        // The index is zero-based, so index 0 is read as 第1题; this stem line is never blank, which
        // guarantees the plan has at least one segment from here on.
        addText(plan, "第" + (index + 1) + "题。" + formatContent(q.getContent()), 0, 300, rate, null, false);
        List<ExamJsonBean.LstQuestionAnswerBean> options = q.getLstQuestionAnswer();
        if (options != null) {
            for (ExamJsonBean.LstQuestionAnswerBean opt : options) {
                if (opt == null) {
                    continue;
                }
                String label = opt.getLabel() == null ? "" : opt.getLabel().trim();
                // A label-less option still reads as "、" plus its content; a null entry in the
                // list is skipped.
                addText(plan, label + "、" + formatContent(opt.getContent()), 1, 200, rate, null, false);
            }
        }
        if (dialogMode) {
            addClip(plan, QuestionBank.pickQuestion(QuestionBank.Stage.STEM_TAIL, flags, seed + 1, clipCache), rate);
        }
        // startIndex is the last segment before the thinking pause: the stem-tail clip in dialog
        // mode, otherwise the last option or the stem, so it is at least 0.
        plan.startIndex = plan.size() - 1;
        // The think time is turned into milliseconds, so 5 seconds becomes 5000; it is zero when
        // the answer follows directly.
        plan.pauseMillis = withAnswer ? 0 : ListenSettings.getThinkSeconds() * 1000L;
        // Without the answer the plan ends here: ended stays false, and endIndex and repeatCount
        // are not set.
        if (!withAnswer) {
            return plan;
        }
        plan.ended = true;
        // Recorded before anything is appended, so endIndex is the position of the first
        // answer-side segment.
        plan.endIndex = plan.size();
        if (dialogMode) {
            // 学生抢答：用户自己作答了就不念
            QuestionBank.Question student = QuestionBank.pickQuestion(QuestionBank.Stage.STUDENT, flags, seed + 2, clipCache);
            if (student != null) {
                // This is the only segment built with silent set to true; its clip file name is
                // the question id plus ".wav".
                addSegment(plan, student.text, student.level, 0, rate, null, student.id + ".wav", true);
            }
        }
        String answer = q.getAnswer() == null ? "" : q.getAnswer().trim();
        // A null correct picks the neutral line and, below, no sound effect; true and false pick
        // the right or wrong verdict and its effect.
        String verdict = correct == null ? "我们来看答案。" : (correct ? RIGHT_VERDICT : WRONG_VERDICT);
        // The verdict's position is taken before it is appended, so repeatCount points at the
        // verdict itself.
        plan.repeatCount = plan.size();
        addText(plan, verdict, 2, 200, rate, correct == null ? null : (correct ? "sfx_right" : "sfx_wrong"), false);
        // A missing or blank answer drops only this line; the verdict is still read.
        if (!answer.isEmpty()) {
            addText(plan, "正确答案是 " + answer + "。", 2, 300, rate, null, false);
        }
        String analysis = formatContent(q.getAnalysis());
        // The pre-analysis clip is picked only when there is analysis for it to lead into.
        if (!analysis.isEmpty()) {
            if (dialogMode) {
                addClip(plan, QuestionBank.pickQuestion(QuestionBank.Stage.PRE_ANALYSIS, flags, seed + 3, clipCache), rate);
            }
            addText(plan, analysis, 2, 0, rate, null, false);
        }
        return plan;
    }

    private static void addText(SpeechPlan plan, String text, int role, long delay, float rate, String sfx, boolean silent) {
        // Blank text adds no segment, so the positions, and with them the listen_ ids, stay
        // contiguous.
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        addSegment(plan, text, role, delay, rate, sfx, null, silent);
    }

    private static void addClip(SpeechPlan plan, QuestionBank.Question line, float rate) {
        // A null pick from QuestionBank adds nothing; otherwise the line's level becomes the voice
        // role and its id names the clip file.
        if (line != null) {
            addSegment(plan, line.text, line.level, 0, rate, null, line.id + ".wav", false);
        }
    }

    private static void addSegment(SpeechPlan plan, String text, int role, long delay, float rate, String sfx,
                                   String clip, boolean silent) {
        // The size before adding becomes the id suffix, so the third segment gets "listen_2"; the
        // spoken text doubles as the highlight text and the volume is always 1.
        int pos = plan.size();
        plan.add(new SpeechPlan.Segment(text, role, rate, delay, "listen_" + pos, text, sfx, clip, silent, 1f));
    }

    private static boolean notEmpty(String s) {
        // Whitespace-only text counts as empty.
        return s != null && !s.trim().isEmpty();
    }
}
