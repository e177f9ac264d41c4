/*
 * Binds twelve views of MindMapActivity: the constructor looks each one up in the source view by
 * id and assigns it to the matching activity field, and unbind sets those fields back to null.
 * Utils.findRequiredViewAsType fails when a view is missing or of the wrong type, naming the
 * quoted field in its message. unbind works once per binding; a second call throws because the
 * activity reference is already cleared.
 */
package cn.pribetra.app.system.activity.rhyme;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.view.CommonTitleBar;

public class MindMapActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; null marks the bindings as cleared.
     */
    private MindMapActivity activity;

    @UiThread
    public MindMapActivity_ViewBinding(MindMapActivity activity, View source) {
        this.activity = activity;

        activity.titleBar = Utils.findRequiredViewAsType(source, R.id.common_title, "field 'titleBar'", CommonTitleBar.class);
        activity.tvTabMindmap = Utils.findRequiredViewAsType(source, R.id.tv_tab_mindmap, "field 'tvTabMindmap'", TextView.class);
        activity.tvTabFlowchart = Utils.findRequiredViewAsType(source, R.id.tv_tab_flowchart, "field 'tvTabFlowchart'", TextView.class);
        activity.llCategory = Utils.findRequiredViewAsType(source, R.id.ll_category, "field 'llCategory'", LinearLayout.class);
        activity.tvMmSampleLabel = Utils.findRequiredViewAsType(source, R.id.tv_mm_sample_label, "field 'tvMmSampleLabel'", TextView.class);
        activity.spPreset = Utils.findRequiredViewAsType(source, R.id.sp_preset, "field 'spPreset'", Spinner.class);
        activity.llTheme = Utils.findRequiredViewAsType(source, R.id.ll_theme, "field 'llTheme'", LinearLayout.class);
        activity.llTools = Utils.findRequiredViewAsType(source, R.id.ll_tools, "field 'llTools'", LinearLayout.class);
        activity.panelSource = Utils.findRequiredViewAsType(source, R.id.panel_source, "field 'panelSource'", LinearLayout.class);
        activity.etSource = Utils.findRequiredViewAsType(source, R.id.et_source, "field 'etSource'", EditText.class);
        activity.btnGenerate = Utils.findRequiredViewAsType(source, R.id.btn_generate, "field 'btnGenerate'", Button.class);
        activity.webview = Utils.findRequiredViewAsType(source, R.id.wb_mindmap, "field 'webview'", WebView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MindMapActivity target = activity;
        // Clearing the reference before the fields makes a repeated unbind fail at once instead of
        // clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        activity = null;

        // Drops the activity's references to every bound view, the WebView included.
        target.titleBar = null;
        target.tvTabMindmap = null;
        target.tvTabFlowchart = null;
        target.llCategory = null;
        target.tvMmSampleLabel = null;
        target.spPreset = null;
        target.llTheme = null;
        target.llTools = null;
        target.panelSource = null;
        target.etSource = null;
        target.btnGenerate = null;
        target.webview = null;
    }
}
