/*
 * The constructor looks up tv_learn_left as a required TextView and discards the result. It then
 * runs throw null, which raises NullPointerException. unbind always throws IllegalStateException,
 * so neither method completes normally.
 */
package cn.pribetra.app.system.fragment.learn;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class LearnFragment_ViewBinding implements Unbinder {
    @UiThread
    public LearnFragment_ViewBinding(LearnFragment target, View source) {
        Utils.findRequiredViewAsType(source, R.id.tv_learn_left, "field 'tvLearnLeft'", TextView.class);
        throw null;
    }

    @Override
    @CallSuper
    public void unbind() {
        throw new IllegalStateException("Bindings already cleared.");
    }
}
