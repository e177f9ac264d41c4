/*
 * Holds progress counters: knowledgeCount and knowledgeMasterCount as ints and rankRate as text.
 * It has plain accessors.
 */
package cn.pribetra.app.entity.learn;

public class KnowledgeSpeed {
    private int knowledgeCount;
    /**
     * Nothing here keeps knowledgeMasterCount at or below knowledgeCount. An int percentage of the
     * two throws ArithmeticException when knowledgeCount is 0.
     */
    private int knowledgeMasterCount;
    /**
     * A String, not a number, so comparing or computing with it needs parsing first.
     */
    private String rankRate;

    public int getKnowledgeCount() {
        return this.knowledgeCount;
    }

    public int getKnowledgeMasterCount() {
        return this.knowledgeMasterCount;
    }

    public String getRankRate() {
        return this.rankRate;
    }

    public void setKnowledgeCount(int knowledgeCount) {
        this.knowledgeCount = knowledgeCount;
    }

    public void setKnowledgeMasterCount(int knowledgeMasterCount) {
        this.knowledgeMasterCount = knowledgeMasterCount;
    }

    public void setRankRate(String rankRate) {
        this.rankRate = rankRate;
    }
}
