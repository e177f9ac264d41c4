/*
 * Builds a TaskCenterItemBean from JSON with Gson, as a server answer would, then starts
 * TaskDetailActivity through its start helper from a plain host activity and checks the three
 * labels the page derives from the bean.
 */
package cn.pribetra.app.system.activity.perm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.perm.TaskCenterItemBean;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A task row opens its detail: name, description, reward and progress. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailActivityTest {
    @Test
    public void showsTheTask() {
        TaskCenterItemBean item = new Gson().fromJson("{\"taskName\":\"每日刷题\",\"description\":\"做满 20 题\","
                + "\"rewardCoin\":10,\"curValue\":5,\"targetValue\":20}", TaskCenterItemBean.class);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TaskDetailActivity.start(host, item);
        // The detail page is built from the Intent start queued on the host, so the bean reaches
        // it only through that Intent's extras.
        TaskDetailActivity activity = Robolectric.buildActivity(TaskDetailActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals("每日刷题", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // The reward and progress lines are formatted from rewardCoin 10 and from curValue 5 over
        // targetValue 20, giving exactly 完成可得 10 金币 and 进度 5/20.
        assertEquals("完成可得 10 金币", ((TextView) activity.findViewById(R.id.tv_task_reward)).getText().toString());
        assertEquals("进度 5/20", ((TextView) activity.findViewById(R.id.tv_task_progress)).getText().toString());
    }
}
