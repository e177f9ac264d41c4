package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class ExamFeedbackBean implements Serializable {
    private String id;
    private String typeContent;
    private boolean check;

    public String getId() {
        return id;
    }

    public String getTypeContent() {
        return typeContent;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
