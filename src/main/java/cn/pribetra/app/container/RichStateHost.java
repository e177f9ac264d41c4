package cn.pribetra.app.container;

/**
 * 宿主可选实现的富状态接口：一次性接收状态类型及其文案、样式与回调。
 */
public interface RichStateHost {

    /**
     * These are plain ints, so the interface itself does not reject a state outside these four
     * codes.
     */
    int STATE_CONTENT = 0;
    int STATE_LOADING = 1;
    int STATE_EMPTY = 2;
    int STATE_ERROR = 3;

    /**
     * 富渲染入口。
     *
     * @param state    {@link #STATE_CONTENT}/{@link #STATE_LOADING}/{@link #STATE_EMPTY}/{@link #STATE_ERROR}
     * @param title    标题文案
     * @param desc     详述文案
     * @param style    样式码
     * @param onRetry  重试回调
     * @param btnText  按钮文案
     * @param onAction 按钮回调
     */
    void onStateRich(int state, String title, String desc, String style,
            Runnable onRetry, String btnText, Runnable onAction);
}
