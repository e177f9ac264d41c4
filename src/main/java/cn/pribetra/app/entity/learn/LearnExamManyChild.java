/*
 * A row holding an id, a title, an int questionNum, rightQuestion and rightRate figures, and int
 * isStudying and status flags. rightQuestion and rightRate are strings while questionNum is an
 * int, so computing a rate needs parsing; for example, "15" right of 20 gives 0.75.
 */
package cn.pribetra.app.entity.learn;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;

/** A paper under an exercise chapter: LearnExerciseManyAdapter's item type 1 (the chapter is 0). */
public class LearnExamManyChild implements Serializable, MultiItemEntity {
    private String id;
    private int isStudying;
    private int questionNum;
    private String rightQuestion;
    private String rightRate;
    private int status;
    private String title;
    /**
     * Starts false and changes only through setLastOne; nothing here works it out from the row's
     * position.
     */
    private boolean lastOne;

    public String getId() {
        return id;
    }

    public int getIsStudying() {
        return isStudying;
    }

    public int getQuestionNum() {
        return questionNum;
    }

    public String getRightQuestion() {
        return rightQuestion;
    }

    public String getRightRate() {
        return rightRate;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public boolean isLastOne() {
        return lastOne;
    }

    public void setLastOne(boolean lastOne) {
        this.lastOne = lastOne;
    }

    @Override
    public int getItemType() {
        return 1;
    }
}
