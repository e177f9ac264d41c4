package cn.pribetra.app.entity.base;

/**
 * userEveryOpen: flag true sends the user to choose a subject first.
 */
public class EveryOpenBean {
    private boolean flag;

    public boolean isFlag() {
        return flag;
    }
}
