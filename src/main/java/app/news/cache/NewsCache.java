package app.news.cache;

import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.nursenews.bean.DaoSession;
import cn.pribetra.app.nursenews.bean.News;
import cn.pribetra.app.nursenews.bean.NewsDao;

import java.util.ArrayList;
import java.util.List;

/**
 * News already loaded, kept in the NEWS table so a category's list shows at once the next time.
 * Until the database is open (HjApplication opens it in the background) nothing is kept or found.
 */
public class NewsCache {
    private static final NewsCache INSTANCE = new NewsCache();

    public static NewsCache getInstance() {
        return INSTANCE;
    }

    private NewsDao dao() {
        DaoSession session = HjApplication.getDaoSession();
        return session == null ? null : session.getNewsDao();
    }

    /** Stores the news, replacing a stored story with the same id. */
    public void saveNews(List<News> news) {
        NewsDao dao = dao();
        if (dao == null || news == null || news.isEmpty()) {
            return;
        }
        dao.insertOrReplaceInTx(news);
    }

    /** The stored news of a category; none for no category. */
    public List<News> getNews(String categoryId) {
        NewsDao dao = dao();
        if (dao == null || categoryId == null || categoryId.isEmpty()) {
            return new ArrayList<>();
        }
        return dao.queryBuilder().where(NewsDao.Properties.CategoryId.eq(categoryId)).list();
    }
}
