/*
 * One exam question as read from JSON. It carries the prompt, answer and analysis text, media
 * lists for the question and the analysis, the answer options, grouping and material fields, and
 * question-class data. Setters exist only for the fields a screen changes at runtime, such as the
 * options, the collect state, type and the removed flag; the media, grouping and class fields stay
 * as read. The nested types model the options, each with its own media list and selection flag,
 * and the media entries.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

import java.util.List;

public class ExamJsonBean implements Serializable {
    private String aiExplainUrl;
    private String analysis;
    /**
     * A single String; the class does not fix how several choices are encoded in it. Each option's
     * rightAnswer in LstQuestionAnswerBean is a separate source of the same information.
     */
    private String answer;
    /**
     * collectQuestionId and isCollect each have their own setter, and nothing here keeps them in
     * step, so a caller that changes the collect state must update both.
     */
    private String collectQuestionId;
    private String content;
    private String groupId;
    /**
     * Has no setter, and the getter returns null if the data lacks it.
     */
    private List<String> groupOptions;
    private String id;
    private String incorrectQuestionId;
    /**
     * isCollect, isDisplay and isMaterial are ints rather than booleans; their meaning comes from
     * the data, not from this class.
     */
    private int isCollect;
    private int isDisplay;
    private int isMaterial;
    /**
     * The analysis and question media lists share LstQuestionMediaBean. Option media use the
     * separate LstMediaBean type, which has the same two fields, so code that handles media must
     * accept both types.
     */
    private List<LstQuestionMediaBean> lstAnalysisMedia;
    private List<LstQuestionAnswerBean> lstQuestionAnswer;
    private List<LstQuestionMediaBean> lstQuestionMedia;
    private String materialContent;
    private String questionClassDescribe;
    private String questionClassId;
    private String questionClassName;
    private String questionLevelPath;
    /**
     * smallIndex and sort are independent ints; neither is derived from the other or from the
     * question's position in a list.
     */
    private int smallIndex;
    private int sort;
    private String type;
    private String videoUrl;
    /**
     * Starts false and changes only through setRemoved.
     */
    private boolean removed;

    public String getAiExplainUrl() {
        return aiExplainUrl;
    }

    public String getAnalysis() {
        return analysis;
    }

    public String getAnswer() {
        return answer;
    }

    public String getCollectQuestionId() {
        return collectQuestionId;
    }

    public String getContent() {
        return content;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<String> getGroupOptions() {
        return groupOptions;
    }

    public String getId() {
        return id;
    }

    public String getIncorrectQuestionId() {
        return incorrectQuestionId;
    }

    public int getIsCollect() {
        return isCollect;
    }

    public int getIsDisplay() {
        return isDisplay;
    }

    public int getIsMaterial() {
        return isMaterial;
    }

    public List<LstQuestionMediaBean> getLstAnalysisMedia() {
        return lstAnalysisMedia;
    }

    public List<LstQuestionAnswerBean> getLstQuestionAnswer() {
        return lstQuestionAnswer;
    }

    public List<LstQuestionMediaBean> getLstQuestionMedia() {
        return lstQuestionMedia;
    }

    public String getMaterialContent() {
        return materialContent;
    }

    public String getQuestionClassDescribe() {
        return questionClassDescribe;
    }

    public String getQuestionClassId() {
        return questionClassId;
    }

    public String getQuestionClassName() {
        return questionClassName;
    }

    public String getQuestionLevelPath() {
        return questionLevelPath;
    }

    public int getSmallIndex() {
        return smallIndex;
    }

    public int getSort() {
        return sort;
    }

    public String getType() {
        return type;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setAiExplainUrl(String aiExplainUrl) {
        this.aiExplainUrl = aiExplainUrl;
    }

    public void setAnalysis(String analysis) {
        this.analysis = analysis;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setCollectQuestionId(String collectQuestionId) {
        this.collectQuestionId = collectQuestionId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsCollect(int isCollect) {
        this.isCollect = isCollect;
    }

    /**
     * Replaces the whole option list by reference, so later changes to the passed list show
     * through getLstQuestionAnswer.
     */
    public void setLstQuestionAnswer(List<LstQuestionAnswerBean> lstQuestionAnswer) {
        this.lstQuestionAnswer = lstQuestionAnswer;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * One answer option: an id, content, a label, a fillAnswer string, rightAnswer text and a
     * media list. mSelected is local state that stays false until setmSelected is called.
     */
    public static class LstQuestionAnswerBean implements Serializable {
        private String content;
        private String fillAnswer;
        private String id;
        private String label;
        private List<LstMediaBean> lstMedia;
        private String rightAnswer;
        private boolean mSelected;
        /**
         * Can be set but not read back through this class.
         */
        private int sort;

        public String getContent() {
            return content;
        }

        public String getFillAnswer() {
            return fillAnswer;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public List<LstMediaBean> getLstMedia() {
            return lstMedia;
        }

        public String getRightAnswer() {
            return rightAnswer;
        }

        public boolean ismSelected() {
            return mSelected;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setFillAnswer(String fillAnswer) {
            this.fillAnswer = fillAnswer;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setRightAnswer(String rightAnswer) {
            this.rightAnswer = rightAnswer;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public void setmSelected(boolean mSelected) {
            this.mSelected = mSelected;
        }

        /**
         * Option media entry with mediaType and url. Unlike LstQuestionMediaBean it has no
         * setters, so values come only from data.
         */
        public static class LstMediaBean implements Serializable {
            private String mediaType;
            private String url;

            public String getMediaType() {
                return mediaType;
            }

            public String getUrl() {
                return url;
            }
        }
    }

    /**
     * Question or analysis media entry. Unlike LstMediaBean it has setters, so callers can build
     * entries in code.
     */
    public static class LstQuestionMediaBean implements Serializable {
        private String mediaType;
        private String url;

        public String getMediaType() {
            return mediaType;
        }

        public String getUrl() {
            return url;
        }

        public void setMediaType(String mediaType) {
            this.mediaType = mediaType;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
