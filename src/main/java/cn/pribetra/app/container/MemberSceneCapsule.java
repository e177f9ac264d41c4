package cn.pribetra.app.container;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.info.MemberOpenV9Activity;

/**
 * 会员场景胶囊：在一个场景的内容下追加一行"知识胶囊"，点开该科目、该场景的会员开通页。
 */
public final class MemberSceneCapsule {

    private MemberSceneCapsule() { }

    /**
     * Appends the capsule line for the scene to the container. When clickable, a tap opens
     * MemberOpenV9Activity with the subject (courseTypeId), the scene code and the scene name.
     */
    public static void attach(final Activity a, ViewGroup container, final String courseTypeId,
                              final String sceneCode, final String sceneName, boolean clickable) {
        if (a == null || container == null) return;
        container.addView(ChainRowViews.noteRow(a, a.getString(R.string.copy_v9_trial_capsule_sub_fmt, sceneName),
                clickable, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        MemberOpenV9Activity.start(a, courseTypeId, sceneCode, sceneName);
                    }
                }));
    }
}
