/*
 * Fills the view fields of an ErrorCorrectionActivity from a root view when constructed, and
 * clears them again on unbind. Construction must come first; unbind works once, since a second
 * call finds target already null and throws.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.view.CommonTitleBar;

public class ErrorCorrectionActivity_ViewBinding implements Unbinder {
    /**
     * Set only between construction and unbind; null marks the bindings as cleared.
     */
    private ErrorCorrectionActivity target;

    @UiThread
    public ErrorCorrectionActivity_ViewBinding(ErrorCorrectionActivity target, View source) {
        this.target = target;

        // Each lookup takes the view with the given id from source and casts it to the field's
        // type; the quoted text names the field in the failure message.
        target.commonTitle = Utils.findRequiredViewAsType(source, R.id.common_title, "field 'commonTitle'", CommonTitleBar.class);
        target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
        target.edErrorContent = Utils.findRequiredViewAsType(source, R.id.ed_error_content, "field 'edErrorContent'", EditText.class);
        target.tvSubmit = Utils.findRequiredViewAsType(source, R.id.tv_submit, "field 'tvSubmit'", TextView.class);
        target.tvCount = Utils.findRequiredViewAsType(source, R.id.tv_count, "field 'tvCount'", TextView.class);
        target.tvBar = Utils.findRequiredViewAsType(source, R.id.tv_bar, "field 'tvBar'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ErrorCorrectionActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling target before clearing the fields makes any later unbind call throw instead of
        // clearing twice.
        this.target = null;

        target.commonTitle = null;
        target.recycler = null;
        target.edErrorContent = null;
        target.tvSubmit = null;
        target.tvCount = null;
        target.tvBar = null;
    }
}
