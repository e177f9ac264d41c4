/*
 * Pairs a knowledge id and title with a chapterKnowledge list of ChapterKnowledgeBean entries,
 * which is null when absent. Every field is read-only.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

import java.util.List;

public class KnowledgeManyBean implements Serializable {
    private List<ChapterKnowledgeBean> chapterKnowledge;
    private String knowledgeId;
    private String knowledgeTitle;

    public List<ChapterKnowledgeBean> getChapterKnowledge() {
        return chapterKnowledge;
    }

    public String getKnowledgeId() {
        return knowledgeId;
    }

    public String getKnowledgeTitle() {
        return knowledgeTitle;
    }
}
