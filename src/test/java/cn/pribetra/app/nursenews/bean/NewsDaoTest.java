/*
 * Opens a greenDAO session on a SQLite file under Robolectric, writes two stories and then a new
 * version of one of them. It checks that the id acts as the key: the rewrite replaces the row, a
 * category query finds the new title, and the table holds two rows.
 */
package cn.pribetra.app.nursenews.bean;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The NEWS table the news lists are cached in: a story is kept once, by its id. */
@RunWith(RobolectricTestRunner.class)
public class NewsDaoTest {

    private static News news(String id, String categoryId, String title) {
        News n = new News();
        n.setId(id);
        n.setCategoryId(categoryId);
        n.setTitle(title);
        return n;
    }

    @Test
    public void savingAStoryAgainReplacesItAndTheCategoryFindsIt() {
        DaoSession session = new DaoMaster(new DaoMaster.DevOpenHelper(
                RuntimeEnvironment.getApplication(), "news-test.db", null).getWritableDatabase()).newSession();
        NewsDao dao = session.getNewsDao();
        dao.insertOrReplaceInTx(Arrays.asList(news("601", "1", "旧标题"), news("603", "2", "夜班")));
        // The same id 601 comes with a new title, so insertOrReplace overwrites the stored row and
        // the count stays 2 instead of becoming 3.
        dao.insertOrReplace(news("601", "1", "新标题"));

        List<News> first = dao.queryBuilder().where(NewsDao.Properties.CategoryId.eq("1")).list();
        assertEquals(1, first.size());
        assertEquals("新标题", first.get(0).getTitle());
        assertEquals(2, dao.count());
    }
}
