/*
 * Groups a list of LearnExamManyChapter entries under one exam id and title, with an int flag for
 * whether the group is spread. The chapters list is stored and returned as the same reference. The
 * chapter class keeps its own boolean spread flag, separate from this int.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

/**
 * 学习-查看往期模拟卷 父级bean
 */
public class LearnExamManyBean {
    private int isSpread;
    private List<LearnExamManyChapter> lstExamChapter;
    private String userExamId;
    private String userExamTitle;

    public int getIsSpread() {
        return isSpread;
    }

    public List<LearnExamManyChapter> getLstExamChapter() {
        return lstExamChapter;
    }

    public String getUserExamId() {
        return userExamId;
    }

    public String getUserExamTitle() {
        return userExamTitle;
    }

    public void setIsSpread(int isSpread) {
        this.isSpread = isSpread;
    }

    public void setLstExamChapter(List<LearnExamManyChapter> lstExamChapter) {
        this.lstExamChapter = lstExamChapter;
    }

    public void setUserExamId(String userExamId) {
        this.userExamId = userExamId;
    }

    public void setUserExamTitle(String userExamTitle) {
        this.userExamTitle = userExamTitle;
    }
}
