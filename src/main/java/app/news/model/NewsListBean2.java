/*
 * Holds a list of News records and returns it through getRecords, which overrides the BEAN method.
 */
package app.news.model;

import cn.pribetra.app.entity.min.BEAN;
import cn.pribetra.app.nursenews.bean.News;

import java.util.List;

public class NewsListBean2 extends BEAN {

    private List<News> records;

    @Override
    public List<News> getRecords() {
        return records;
    }

}
