/*
 * Binding for EmojiFragment. The constructor requires a NoScrollGridView with id gv in source,
 * which findRequiredViewAsType enforces, and then throws a NullPointerException. unbind always
 * throws IllegalStateException.
 */
package cn.pribetra.app.system.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.view.NoScrollGridView;

public class EmojiFragment_ViewBinding implements Unbinder {

    @UiThread
    public EmojiFragment_ViewBinding(EmojiFragment target, View source) {
        NoScrollGridView gv = Utils.findRequiredViewAsType(source, R.id.gv, "field 'gv'", NoScrollGridView.class);
        throw null;
    }

    @CallSuper
    @Override
    public void unbind() {
        throw new IllegalStateException("Bindings already cleared.");
    }
}
