/*
 * Wraps a list of FreeExamMany headers together with an int isSpread flag. The list is kept and
 * returned by reference and is null until set.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class FreeExamManyBean {
    /**
     * An int here, while FreeExamMany.isSpread is a boolean; the two fields are separate.
     */
    private int isSpread;
    private List<FreeExamMany> lstExamChapter;

    public int getIsSpread() {
        return this.isSpread;
    }

    public List<FreeExamMany> getLstExamChapter() {
        return this.lstExamChapter;
    }

    public void setIsSpread(int isSpread) {
        this.isSpread = isSpread;
    }

    public void setLstExamChapter(List<FreeExamMany> lstExamChapter) {
        this.lstExamChapter = lstExamChapter;
    }
}
