/*
 * Stands in for the audio sub-chain: load logs the request and reports an empty state to the host
 * with a pending message chosen by kind, and it never adds views to the container. dispose holds
 * no resources and does nothing.
 */
package cn.pribetra.app.container;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import cn.pribetra.app.R;

/**
 * 音频子链渲染器：目前内容与接口未接入，加载时统一回报空态并给出待上线文案。
 */
public final class AudioChainRenderer {

    private static final String TAG = "AudioChain";

    public static final String KIND_LISTEN = "audio";
    public static final String KIND_SOLVE = "solve";

    public static final int STATE_CONTENT = AudioChainHost.STATE_CONTENT;
    public static final int STATE_LOADING = AudioChainHost.STATE_LOADING;
    public static final int STATE_EMPTY = AudioChainHost.STATE_EMPTY;
    public static final int STATE_ERROR = AudioChainHost.STATE_ERROR;

    private final AudioChainHost host;
    private final LinearLayout container;

    public AudioChainRenderer(AudioChainHost host, LinearLayout container) {
        this.host = host;
        this.container = container;
    }

    /**
     * 加载子链；宿主或容器缺失时不做任何事。
     * @param courseKey 课程 key，用于解析 courseTypeId(仅记日志)。
     * @param kind      KIND_LISTEN / KIND_SOLVE。
     */
    public void load(String courseKey, final String kind) {
        final Context context = host == null ? null : host.activity();
        // A null host also yields a null context here, so host.onState below is only reached with
        // both host and container present.
        if (context == null || container == null) {
            return;
        }
        // The resolved courseTypeId is used only in this log line and does not affect the reported
        // state.
        Log.i(TAG, "load kind=" + kind + " ct=" + VideoChainSource.resolveCourseTypeId(courseKey)
                + " state=empty(闸门B: 内容与接口未到)");
        // Only the exact "solve" kind gets the solve message; "audio", null or any other value
        // gets the listen message.
        host.onState(STATE_EMPTY, context.getString(KIND_SOLVE.equals(kind)
                ? R.string.copy_audio_chain_solve_pending
                : R.string.copy_audio_chain_listen_pending));
    }

    public void dispose() { }
}
