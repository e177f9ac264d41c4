/*
 * Neither method returns data, so the types must reach the screen through a callback.
 */
package cn.pribetra.app.observer.presenter;

/**
 * Loads the news types for the news screen, from the server or from the cache.
 */
public interface IPresenterNewsFragment {
    void getCache();

    void getNewsType();
}
