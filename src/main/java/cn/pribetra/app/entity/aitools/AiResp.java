/*
 * Holds the reply of an AI tool call in one shape: an int code and a message, plus one Data object
 * whose fields cover what the different tools return. Data's list fields are filled with the small
 * item classes declared alongside it. Everything is a public field with no logic. A caller reads
 * only the fields its own tool fills and leaves the rest at their defaults.
 */
package cn.pribetra.app.entity.aitools;

import cn.pribetra.app.entity.learn.ExamJsonBean;

import java.util.List;

/**
 * 通用 AI 工具响应。直接套 backend {code,msg,data}；具体字段按 tool 不同取 data 下相应字段。
 */
public class AiResp {
    public int code;
    public String msg;
    /**
     * Null until assigned, so check it before reading any tool field.
     */
    public Data data;

    public static class Data {
        // 通用
        public Boolean ok;
        // gen / build / run
        public List<SceneItem> scenes;
        public String firstScene;
        public String pdfBase64;
        public String imageBase64;
        /**
         * Primitive fields default to 0 or false, so a tool that omits them cannot be told apart
         * from one that sends 0 or false. Only ok is a Boolean, so only ok can show absence as
         * null.
         */
        public int nLines;
        public int total;
        public String engine;
        // lint
        public List<LintItem> errors;
        // feynman chat
        public String text;
        // subject
        public String subject;
        // diag（AI 诊断批改）
        public String examTitle;  // 试卷标题
        public int pageCount;     // 识别页数
        public List<ExamJsonBean> questions;
        public String questionId;
        // bank 题库（错题本）
        public String wrongId;     // 错题 id
        public int attempts;       // 做题次数
        /**
         * empty, added and already are primitive booleans that start false, unlike ok above.
         */
        public boolean empty;
        public boolean added;
        public String batchName;   // 错题分类
        public List<BlockItem> blocks;
        public int state;
        public String trap;        // 易错点
        public String materialId;
        public String core;        // 考点
        public String mnemonic;    // 速记口诀
        public String cardId;
        public int dueCount;       // 到期数
        public List<CardItem> cards;     // 到期清单
        public String step;
        public List<PointItem> points; // 考点清单
        public int saved;
        public boolean already;
        public int figs;
    }
    /**
     * Due time is kept as a raw string and is not parsed here.
     */
    public static class CardItem {
        public String cardId;
        public String title;
        public String content;
        public String batchName; // 错题分类
        public String due;       // 到期时间
    }
    public static class BlockItem {
        public int line;
        public String t;
        public String text;
    }
    public static class LintItem {
        public String kind;
        public int line;
        public String rule;
        public String msg;
    }
    /**
     * The item classes are static nested, so they can be created without an enclosing AiResp
     * instance.
     */
    public static class SceneItem {
        public String template;
        public String mode;
        public String state;
        public String code;
        public String render;
        public String defaultState;
        public List<String> states;
        public int attempts;
        public String err;
        public String text;
        public String name;
    }
    // 考点清单：每点 {title,detail}
    public static class PointItem {
        public String title;
        public String detail;
    }
}
