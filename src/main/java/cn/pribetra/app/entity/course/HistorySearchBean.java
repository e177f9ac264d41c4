package cn.pribetra.app.entity.course;

import java.io.Serializable;

public class HistorySearchBean implements Serializable {
    private String keyWord;

    public String getKeyWord() {
        return keyWord;
    }
}
