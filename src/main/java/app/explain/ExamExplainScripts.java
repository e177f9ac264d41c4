/*
 * Turns one exam question bean into a timed narration script whose segments carry drawing marks
 * (write, circle, underline, check, cross, highlight, arrow) scheduled in milliseconds.
 * buildExplainScript strips HTML from the stem, analysis and options. It derives keywords, the
 * asked sentence and any negation word through the public helpers, then emits segments in a fixed
 * order: optional material, intro, one per option, answer, optional analysis extension, summary. A
 * running cursor sets each segment's start and is advanced by estimateSpeechMs after each segment;
 * every mark time is an offset from that cursor. The stop-word and negation arrays are the only
 * shared state and are only read.
 */
package app.explain;

import android.content.Context;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RuntimePackaging;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.view.explain.model.ExplainMark;
import cn.pribetra.app.view.explain.model.ExplainScript;
import cn.pribetra.app.view.explain.model.ExplainSegment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 根据一道考题生成「板书解讲」脚本。
 */
public final class ExamExplainScripts {

    // 常见停用词，用于从题干/题目中提取核心词
    private static final String[] stopWords = {
            "患者", "以下", "关于", "哪项", "正确", "错误", "下列", "属于", "不属于",
            "一个", "可以", "需要", "应该", "主要", "临床", "是指", "表现", "特点",
            "情况", "描述"
    };

    // 否定副词词典，用于反向选择题识别
    private static final String[] negationWords = {
            "不包括", "除外", "不属于", "错误的是",
            "不正确的", "哪项不对", "不是"
    };

    /**
     * 构建一道考题的讲解脚本：材料 → 题干与关键词 → 逐个选项 → 答案 → 解析拓展 → 总结。
     * 每段的起始时间按估算的朗读时长依次累加。
     */
    public static ExplainScript buildExplainScript(ExamJsonBean q) {
        // A null question yields a script with no segments, and totalMs is not set here.
        ExplainScript script = new ExplainScript();
        if (q == null) return script;

        String stem = stripHtml(q.getContent());
        String analysis = stripHtml(q.getAnalysis());
        List<ExamJsonBean.LstQuestionAnswerBean> options = q.getLstQuestionAnswer();
        // The answer may name several labels; later checks use contains, so an answer "AC" matches
        // options labelled A and C.
        String correctLabel = q.getAnswer() == null ? "" : q.getAnswer();

        // 先找到正确选项索引（所有段落都要用）
        int correctIdx = findAnswerIndex(options, correctLabel);

        // ---- 材料题：先读一段材料 ----
        String matText = q.getIsMaterial() == 1 ? stripHtml(q.getMaterialContent()) : "";
        // With material, the intro starts after the material's estimated speech plus its 300 ms
        // pause; without it the intro starts at 0.
        long cursor;
        if (!matText.isEmpty()) {
            // When no app context is available, the intro resource text is dropped and only the
            // truncated material (70 chars plus ellipsis) is spoken.
            Context context = AppUtils.getApp();
            String spoken = (context == null ? "" : context.getString(R.string.copy_exam_explain_material_intro))
                    + truncateWithEllipsis(matText, 70) + "\u3002";
            script.addSegment(new ExplainSegment(spoken, 0L).setPauseAfter(300L));
            cursor = estimateSpeechMs(spoken) + 300L;
        } else {
            cursor = 0L;
        }

        // ---- 题干：题型、考点、问法、反向提示、关键词 ----
        String qType = questionTypeName(q);
        // keyLabel comes from the correct option and stem words that reappear in the analysis.
        // When it is empty, keywords falls back to extractKeywords on the stem, so keywords can be
        // non-empty while keyLabel is empty.
        String keyLabel = collectKeywords(stem, analysis, options, correctLabel);
        String keywords = keyLabel.isEmpty() ? extractKeywords(stem) : keyLabel;
        // Whether a question sentence was found selects which of the two negation warnings is
        // appended below.
        String askedPart = extractQuestionStem(stem);
        String negationPhrase = findNegationPhrase(stem);

        StringBuilder intro = new StringBuilder();
        intro.append("\u6765\u770b\u8fd9\u9053\u9898\uff0c\u8fd9\u662f\u4e00\u9053");
        intro.append(qType);
        intro.append("\u3002");
        if (keyLabel.isEmpty()) {
            intro.append("\u8003\u7684\u662f\u672c\u9898\u8003\u70b9\u3002");
        } else {
            intro.append("\u8003\u7684\u662f\u300c");
            intro.append(keyLabel);
            intro.append("\u300d\u3002");
        }
        if (askedPart.isEmpty()) {
            if (negationPhrase != null) {
                intro.append("\u6ce8\u610f\uff0c\u8fd9\u662f\u53cd\u5411\u9009\u62e9\u9898\uff0c\u9898\u5e72\u91cc\u6709");
                intro.append(negationPhrase);
                intro.append("\uff0c\u9009\u7684\u662f\u4e0d\u6b63\u786e\u7684\u3002");
            }
        } else {
            intro.append("\u9898\u76ee\u95ee\u4f60\uff1a");
            intro.append(askedPart);
            intro.append("\u3002");
            if (negationPhrase != null) {
                intro.append("\u6ce8\u610f\uff01");
                intro.append(negationPhrase);
                intro.append("\uff0c\u8fd9\u662f\u53cd\u5411\u9009\u62e9\uff0c\u9009\u7684\u662f\u4e0d\u6b63\u786e\u7684\u3002");
            }
        }
        // The spoken stem is cut to 60 chars plus a two-char ellipsis.
        if (!stem.isEmpty()) {
            intro.append("\u6211\u4eec\u8bfb\u4e00\u4e0b\u9898\u5e72\uff1a");
            intro.append(truncateWithEllipsis(stem, 60));
            intro.append("\u3002");
        }
        intro.append("\u6293\u4f4f\u5173\u952e\u8bcd\uff1a");
        intro.append(keywords);
        intro.append("\u3002");

        ExplainSegment seg = new ExplainSegment(intro.toString(), cursor);
        long introMs = estimateSpeechMs(intro.toString());
        if (!keywords.isEmpty()) {
            // 读到「抓住关键词」时开始书写关键词，随后逐个圈出
            long writeStart = Math.min(estimateSpeechMs(intro.substring(0, intro.length() - keywords.length() - 1)), Math.max(0L, introMs - 600L)) + cursor;
            // 510 ms per counted keyword char minus 90, with a floor of 600 ms: 4 chars give 1950
            // ms, and 1 char gives 420, which is raised to 600.
            long writeMs = Math.max(600L, countKeywordChars(keywords) * 510L - 90L);
            seg.addMark(ExplainMark.write(keywords, writeStart, writeMs, 0xFF1A3F9F));
            String[] kwParts = splitKeywords(keywords);
            // At most three circles, the first 400 ms after writing ends, each 900 ms after the
            // previous and lasting 700 ms.
            int circleCount = Math.min(kwParts.length, 3);
            for (int i = 0; i < circleCount; i++) {
                seg.addMark(ExplainMark.circle("desc", -1, kwParts[i],
                        writeStart + writeMs + 400L + i * 900L, 700L, brandColor()));
            }
        }
        // A non-null negation phrase implies a non-empty stem, so the stem-reading prefix is
        // present. Searching backwards from it finds the phrase in the spoken warning rather than
        // inside the quoted stem.
        if (negationPhrase != null) {
            // The circle starts 200 ms after the spoken warning reaches the negation word. It is
            // pulled earlier so it starts at least 300 ms before the intro's estimated end.
            seg.addMark(ExplainMark.circle("desc", -1, negationPhrase,
                    Math.min(estimateSpeechMs(intro.substring(0, intro.lastIndexOf(negationPhrase,
                            intro.lastIndexOf("\u6211\u4eec\u8bfb\u4e00\u4e0b\u9898\u5e72\uff1a")))) + cursor + 200L, cursor + introMs - 300L),
                    800L, 0xFFF56C6C));
        }
        // Only the spoken estimate advances the cursor; this segment's 500 ms pause, and the
        // pauses of every later segment, are not added to start times.
        script.addSegment(seg.setSpeed(0.97f).setPauseAfter(500L));
        cursor += introMs;

        // ---- 逐个选项分析 ----
        if (options != null) {
            for (int i = 0; i < options.size(); i++) {
                ExamJsonBean.LstQuestionAnswerBean optItem = options.get(i);
                String optContent = stripHtml(optItem == null ? "" : optItem.getContent());
                String optLabel = optItem != null && optItem.getLabel() != null ? optItem.getLabel() : "";
                // A label counts as correct by index, or by appearing in the answer string, which
                // marks every label of a multi-label key. This needs correctIdx >= 0, so an
                // unmatched answer marks no option correct. Empty labels are excluded because ""
                // is contained in any string.
                boolean isCorrect = i == correctIdx || (correctIdx >= 0 && !optLabel.isEmpty() && correctLabel.contains(optLabel));
                // Returns null when the analysis or option is empty or no sentence matches, in
                // which case no explanation is inserted.
                String matched = findMatchingSentence(analysis, optContent);
                StringBuilder optText = new StringBuilder();
                optText.append("\u9009\u9879");
                optText.append(optLabel);
                optText.append("\uff0c");
                optText.append(optContent);
                optText.append("\u3002");
                if (matched != null && !matched.isEmpty()) {
                    optText.append(matched);
                }
                if (isCorrect) {
                    optText.append("\u6240\u4ee5\u8fd9\u4e2a\u9009\u9879\u6b63\u786e\u3002");
                } else {
                    optText.append("\u6240\u4ee5\u8fd9\u4e2a\u9009\u9879\u4e0d\u5bf9\uff0c\u6392\u9664\u6389\u3002");
                    optText.append("\u9009\u8fd9\u4e2a\u9009\u9879\u7684\u540c\u5b66\u8981\u6ce8\u610f\u4e86\u3002");
                }
                ExplainSegment optSeg = new ExplainSegment(optText.toString(), cursor);
                if (!optContent.isEmpty()) {
                    // Marks target option index i. The underline starts 200 ms in; the check
                    // follows at 700 ms.
                    optSeg.addMark(ExplainMark.underline("option", i, optContent, cursor + 200L, 500L, 0xFF4D96FF));
                    if (isCorrect) {
                        optSeg.addMark(ExplainMark.check("option", i, optContent, cursor + 700L, 450L, 0xFF2FA06A));
                    } else {
                        // 读完选项内容后，在判定句附近打叉
                        long headMs = estimateSpeechMs("\u9009\u9879" + optLabel + "\uff0c" + optContent + "\u3002");
                        optSeg.addMark(ExplainMark.cross("option", i, optContent,
                                headMs + cursor + Math.max(0L, estimateSpeechMs(optText.toString()) - headMs - 900L),
                                400L, 0xFFF56C6C));
                    }
                }
                script.addSegment(optSeg.setSpeed(1.08f).setPauseAfter(150L));
                cursor += estimateSpeechMs(optText.toString());
            }
        }

        // ---- 公布答案 ----
        String answerText = "\u6392\u9664\u5176\u4ed6\u5e72\u6270\u9879\u540e\uff0c\u6b63\u786e\u7b54\u6848\u662f" + correctLabel + "\u3002";
        ExplainSegment answerSeg = new ExplainSegment(answerText, cursor);
        // correctIdx >= 0 only when options is non-null and holds that index, so the get calls
        // stay in range.
        if (correctIdx >= 0 && options.get(correctIdx).getContent() != null) {
            String corr = stripHtml(options.get(correctIdx).getContent());
            if (!corr.isEmpty()) {
                // Highlight at 150 ms, arrow at 700 ms and check at 1300 ms are staggered so each
                // lands after the previous one starts.
                answerSeg.addMark(ExplainMark.highlight("option", correctIdx, corr, cursor + 150L, 400L, 0x66FFD24D));
                answerSeg.addMark(ExplainMark.arrow("option", correctIdx, corr, cursor + 700L, 500L, 0xFFF56C6C));
                answerSeg.addMark(ExplainMark.check("option", correctIdx, corr, cursor + 1300L, 450L, 0xFF2FA06A));
            }
        }
        // The answer label is written whether or not an option matched, starting 300 ms into the
        // segment.
        answerSeg.addMark(ExplainMark.write("\u7b54\u6848" + correctLabel, 28.0f, cursor + 300L, 900L, brandDeepColor()));
        script.addSegment(answerSeg.setSpeed(0.96f).setPauseAfter(900L));
        cursor += estimateSpeechMs(answerText);

        // ---- 解析拓展 ----
        if (!analysis.isEmpty()) {
            // The analysis is cut to 80 chars plus ellipsis.
            String extText = "\u6700\u540e\u8865\u5145\u62d3\u5c55\u4e00\u4e0b\uff1a" + truncateWithEllipsis(analysis, 80);
            ExplainSegment extSeg = new ExplainSegment(extText, cursor);
            long extMs = estimateSpeechMs(extText);
            // 先圈出解析中出现的题干关键词，再用解析自身的关键词补足到 3 个
            String[] kwParts = splitKeywords(keywords);
            int circled = 0;
            for (String kw : kwParts) {
                if (circled >= 3) break;
                if (kw.length() >= 2 && analysis.contains(kw)) {
                    circled++;
                    extSeg.addMark(ExplainMark.circle("analysis", -1, kw, cursor + extMs / 5L * circled, 700L, 0xFF4D96FF));
                }
            }
            // Underlines fill the remaining slots up to three marks in total, at
            // extMs/4*(j+1+circled): with one circle and extMs 20000 they fall at 10000 and 15000
            // ms.
            String[] analysisParts = splitKeywords(extractKeywords(analysis));
            for (int j = 0; j < Math.min(analysisParts.length, 3 - circled); j++) {
                extSeg.addMark(ExplainMark.underline("analysis", -1, analysisParts[j],
                        cursor + extMs / 4L * (j + 1 + circled), 500L, 0xFF4D96FF));
            }
            script.addSegment(extSeg.setSpeed(0.98f).setPauseAfter(700L));
            cursor += extMs;
        }

        // ---- 总结 ----
        String keyPoint = firstKeyword(keywords);
        String summary = "\u603b\u7ed3\u4e00\u4e0b\uff1a\u8fd9\u9053\u9898\u9009" + correctLabel + "\u3002"
                + (keyPoint.isEmpty() ? "" : "\u8bb0\u4f4f\u5173\u952e\u70b9\uff0c" + keyPoint + "\u3002")
                + "\u4e0b\u4e00\u9898\u6211\u4eec\u7ee7\u7eed\u3002";
        script.addSegment(new ExplainSegment(summary, cursor).setSpeed(1.0f).setPauseAfter(800L));
        // The total is the summary start plus its estimate plus a 1200 ms tail.
        script.totalMs = cursor + estimateSpeechMs(summary) + 1200L;

        return script;
    }

    /**
     * 找解析中与某个选项内容匹配的句子。
     */
    public static String findMatchingSentence(String analysis, String optionText) {
        // Any missing input or exception yields null, so callers only need a null check.
        try {
            if (analysis == null || analysis.isEmpty() || optionText == null || optionText.isEmpty()) return null;
            String clean = stripHtml(analysis).replace("\n", "");
            // The lookbehind split keeps each terminating punctuation mark at the end of its
            // sentence.
            String[] sentences = clean.split("(?<=[。！？!?；;])");
            String stem = optionText;
            // Strip common suffixes from short option text for broader matching
            if (optionText.length() > 3 && "性的了是言话".indexOf(optionText.charAt(optionText.length() - 1)) >= 0) {
                stem = optionText.substring(0, optionText.length() - 1);
            }
            for (String sentence : sentences) {
                String trimmed = sentence.trim();
                // Sentences shorter than 4 chars are skipped. The first matching sentence wins and
                // is cut to 40 chars plus ellipsis.
                if (trimmed.length() < 4) continue;
                if (trimmed.contains(optionText) || (stem.length() >= 2 && trimmed.contains(stem))) {
                    return truncateWithEllipsis(trimmed, 40);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 检测题干中是否有否定副词，返回匹配到的否定词或 null。
     */
    public static String findNegationPhrase(String content) {
        // Words are tried in array order, so when the stem holds several, the earliest listed one
        // is returned.
        if (content == null || content.isEmpty()) return null;
        String clean = stripHtml(content);
        for (String word : negationWords) {
            if (clean.contains(word)) return word;
        }
        return null;
    }

    // ===== 辅助方法 =====

    private static int brandColor() {
        // A runtime "brand" token overrides the fixed ARGB fallback.
        Integer c = RuntimePackaging.token("brand");
        return c == null ? 0xFFFF5A1F : c;
    }

    private static int brandDeepColor() {
        Integer c = RuntimePackaging.token("brand_deep");
        return c == null ? 0xFFC03A0A : c;
    }

    /** 统计关键词串中的有效字数（不计 ·、半角空格和全角空格）。 */
    private static int countKeywordChars(String s) {
        // Used to size the keyword write duration, so separators and spaces add no time.
        if (s == null || s.isEmpty()) return 0;
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '·' && c != ' ' && c != '\u3000') count++;
        }
        return count;
    }

    /**
     * 返回答案中包含其标签的第一个选项的索引，找不到时返回 -1。
     */
    private static int findAnswerIndex(List<ExamJsonBean.LstQuestionAnswerBean> options, String answer) {
        // Matching is by substring, so each option whose label occurs in the answer qualifies, but
        // only the first is returned.
        if (options == null || answer == null || answer.isEmpty()) return -1;
        for (int i = 0; i < options.size(); i++) {
            ExamJsonBean.LstQuestionAnswerBean opt = options.get(i);
            if (opt == null || opt.getLabel() == null) continue;
            if (answer.contains(opt.getLabel())) return i;
        }
        return -1;
    }

    private static String firstKeyword(String keywords) {
        if (keywords == null || keywords.isEmpty()) return "";
        String[] parts = splitKeywords(keywords);
        return parts.length > 0 ? parts[0] : "";
    }

    /**
     * Accepts 2 to 8 chars with no ASCII digit; full-width digits are not rejected.
     */
    private static boolean isKeywordCandidate(String word) {
        if (word == null || word.length() < 2 || word.length() > 8) return false;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (c >= '0' && c <= '9') return false; // 排除含数字的词如"1小时"
        }
        return true;
    }

    /**
     * Substring test, so any word containing a stop word anywhere is rejected.
     */
    private static boolean containsStopWord(String text) {
        for (String sw : stopWords) {
            if (text.contains(sw)) return true;
        }
        return false;
    }

    /**
     * Order is kept by the LinkedHashSet: the correct option's text comes first if it is a
     * candidate, then stem fragments that reappear in the analysis, until three entries. The
     * result looks like "a · b · " with a trailing separator. Any exception gives "".
     */
    public static String collectKeywords(String stem, String analysis,
            List<ExamJsonBean.LstQuestionAnswerBean> options,
            String answer) {
        try {
            Set<String> kp = new LinkedHashSet<>();
            // 1. 正确选项的内容（最重要）
            int answerIdx = findAnswerIndex(options, answer);
            if (answerIdx >= 0 && options.get(answerIdx).getContent() != null) {
                String optText = stripHtml(options.get(answerIdx).getContent());
                if (isKeywordCandidate(optText) && !containsStopWord(optText)) {
                    kp.add(optText);
                }
            }
            // 2. 其他关键词（从题干中提取，出现在解析里的优先）
            String cleanStem = stripHtml(stem);
            String cleanAnalysis = analysis == null ? "" : stripHtml(analysis);
            // With an empty analysis, only the correct option's text can be collected.
            if (!cleanAnalysis.isEmpty()) {
                for (String word : cleanStem.split("[，。、；:：\\s（）()【】\\[\\]]+")) {
                    word = word == null ? "" : word.trim();
                    if (!isKeywordCandidate(word) || containsStopWord(word)) continue;
                    if (cleanAnalysis.contains(word) && !kp.contains(word)) {
                        kp.add(word);
                    }
                    // The size check follows each fragment, so at most three entries are kept even
                    // when the option text was added first.
                    if (kp.size() >= 3) break;
                }
            }
            StringBuilder sb = new StringBuilder();
            for (String k : kp) sb.append(k).append(" · ");
            String result = sb.toString().replace("· ·", "·");
            // The result is cut at 60 chars, which can split a keyword mid-way.
            if (result.length() > 60) result = result.substring(0, 60);
            return result;
        } catch (Exception e) {
            return "";
        }
    }

    /** 去掉 HTML 标签并还原常见实体。 */
    public static String stripHtml(String html) {
        // Line-break tags become newlines before the other tags are removed, so line breaks
        // survive as text.
        if (html == null) return "";
        return html.replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("<[^>]+>", "")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .trim();
    }

    /**
     * 粗略估算朗读时长（毫秒）：每字 260ms，另加 400ms；空文本按 800ms 计。
     */
    static long estimateSpeechMs(String text) {
        // Example: a 10-char text gives 10*260+400 = 3000 ms, while an empty one gives 800 ms.
        if (text == null || text.isEmpty()) return 800;
        return text.length() * 260L + 400L;
    }

    /**
     * 超过 {@code maxLen} 字符时截断并附 “……”，否则原样返回（null 返回空串）。
     */
    private static String truncateWithEllipsis(String s, int maxLen) {
        // Truncated results are maxLen plus the two ellipsis chars long.
        if (s != null && s.length() > maxLen) {
            return s.substring(0, maxLen) + "\u2026\u2026";
        }
        return s == null ? "" : s;
    }

    /** 提取关键词，最多 3 个，用 · 连接，总长不超过 60 字符。 */
    public static String extractKeywords(String text) {
        try {
            if (text == null || text.isEmpty()) return "";
            String clean = stripHtml(text);
            // Stop words become commas, so they act as split points, and the first three remaining
            // fragments of at least 2 chars are kept in text order.
            for (String sw : stopWords) clean = clean.replace(sw, "，");
            StringBuilder sb = new StringBuilder();
            int count = 0;
            // Unlike collectKeywords, brackets and the full-width colon are not separators here.
            for (String part : clean.split("[，。、；:\\s]+")) {
                if (part != null && part.length() >= 2 && count < 3) {
                    sb.append(part).append(" · ");
                    count++;
                }
            }
            String result = sb.toString().replace("· ·", "·");
            return result.length() > 60 ? result.substring(0, 60) : result;
        } catch (Exception e) { return ""; }
    }

    /** 提取问句：最后一个问号及其前 18 个字；没有问号时取末 16 个字。 */
    public static String extractQuestionStem(String content) {
        try {
            if (content == null || content.isEmpty()) return "";
            String clean = stripHtml(content);
            // A full-width question mark is preferred over an ASCII one. The result includes the
            // mark, giving at most 19 chars: a mark at index 30 returns substring(12, 31).
            int q = clean.lastIndexOf("？");
            if (q < 0) q = clean.lastIndexOf("?");
            if (q >= 0) {
                int start = Math.max(0, q - 18);
                return clean.substring(start, q + 1);
            }
            // With no question mark, the last 16 chars are returned, or the whole text if it is
            // shorter.
            return clean.length() > 16 ? clean.substring(clean.length() - 16) : clean;
        } catch (Exception e) { return ""; }
    }

    /**
     * 根据题目类型字段返回中文题型名称。
     * 题型提取源：
     * <ul>
     *   <li>"2" 或含"多选" → "多选题"</li>
     *   <li>"3" 或含"判断" → "判断题"</li>
     *   <li>"4" 或含"填空" → "填空题"</li>
     *   <li>含"单选" 或默认 → "单选题"</li>
     * </ul>
     * 兼容字段: type(String), questionClassName。
     */
    public static String questionTypeName(ExamJsonBean q) {
        try {
            // A non-empty class name takes precedence over the type code; an unrecognised class
            // name is returned unchanged. Any exception, including a null question, yields the
            // single-choice default.
            String qcn = q.getQuestionClassName();
            if (qcn != null && !qcn.isEmpty()) {
                if (qcn.contains("多选")) return "多选题";
                if (qcn.contains("判断")) return "判断题";
                if (qcn.contains("填空")) return "填空题";
                if (qcn.contains("单选")) return "单选题";
                return qcn;
            }
            String type = q.getType() == null ? "" : q.getType();
            switch (type) {
                case "2": return "多选题";
                case "3": return "判断题";
                case "4": return "填空题";
                default:  return "单选题";
            }
        } catch (Exception e) {
            return "单选题";
        }
    }

    /** 将形如 "名1 · 名2 · 名3 · " 的字符串拆成长度不少于 2 的关键词。 */
    private static String[] splitKeywords(String kwDisplay) {
        // Trimmed parts shorter than 2 chars are dropped, so the trailing " · " produces no empty
        // entry.
        if (kwDisplay == null || kwDisplay.isEmpty()) return new String[0];
        List<String> result = new ArrayList<>();
        for (String part : kwDisplay.split("·")) {
            part = part == null ? "" : part.trim();
            if (part.length() >= 2) result.add(part);
        }
        return result.toArray(new String[0]);
    }

}
