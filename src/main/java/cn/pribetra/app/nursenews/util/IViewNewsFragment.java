/*
 * The presenter pushes its results through these two callbacks: the list of news type tabs, and
 * the user's check-in state.
 */
package cn.pribetra.app.nursenews.util;

import cn.pribetra.app.nursenews.bean.SignSate;
import cn.pribetra.app.nursenews.bean.TitleType;

import java.util.List;

/**
 * The news screen as its presenter sees it.
 */
public interface IViewNewsFragment {
    void notifyChangeByNewsType(List<TitleType> types);

    void notifyChangeBySign(SignSate signSate);
}
