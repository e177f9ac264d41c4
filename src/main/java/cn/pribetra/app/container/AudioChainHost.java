package cn.pribetra.app.container;

import android.app.Activity;

/** 音频子链宿主：提供 Activity 与状态出口，并承接各类跳转。 */
public interface AudioChainHost {

    /** 宿主 Activity；为 null 时子链不加载。 */
    Activity activity();

    /** 状态回报：STATE_CONTENT/LOADING/EMPTY/ERROR 及提示文案。 */
    void onState(int state, String message);

    /** 转到视频子链。 */
    void onGoVideoChain();

    /** 打开音频科目目录页。 */
    void onOpenAudioCategory(String courseTypeId, String categoryTypeId);

    /** 转到选择科目。 */
    void onGoChooseSubject();

    /**
     * Plain int codes, re-exported by AudioChainRenderer. The values must stay distinct.
     */
    int STATE_CONTENT = 0;
    int STATE_LOADING = 1;
    int STATE_EMPTY = 2;
    int STATE_ERROR = 3;
}
