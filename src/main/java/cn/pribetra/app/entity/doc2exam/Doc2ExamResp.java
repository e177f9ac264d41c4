/*
 * Response shape with public fields and no accessors: code and msg, plus a Data object holding the
 * title, the questions and the counts.
 */
package cn.pribetra.app.entity.doc2exam;

import cn.pribetra.app.entity.learn.ExamJsonBean;

import java.util.List;

public class Doc2ExamResp {
    public int code;
    public String msg;
    public Data data;

    public static class Data {
        public String title;
        public String sourceType;
        public List<ExamJsonBean> questions;
        public int questionCount;
        public int textChars;
    }
}
