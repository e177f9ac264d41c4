/*
 * Carries one refresh flag, fixed by the constructor because no setter exists.
 */
package cn.pribetra.app.entity.course;

public class RefrshControler {
    private boolean isRefresh;

    public RefrshControler(boolean isRefresh) {
        this.isRefresh = isRefresh;
    }

    public boolean isRefresh() {
        return isRefresh;
    }
}
