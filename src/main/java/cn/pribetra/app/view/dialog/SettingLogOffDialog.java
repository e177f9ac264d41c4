/*
 * Shows a confirm dialog whose OK button text switches colour once the input field matches a fixed
 * confirmation phrase. onCreate looks up the views, then wires TextInputHelper to the input and OK
 * view so its state changes drive updateOkColor. All clicks go through onClick: cancel calls the
 * left listener or, if none is set, dismisses; OK calls the OK listener when one is set and never
 * dismisses by itself.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pribetra.app.R;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.uilts.TextInputHelper;

public class SettingLogOffDialog extends Dialog implements View.OnClickListener {


    private TextView okView;
    private TextView cancelView;
    private EditText inputView;

    private Context context;

    private onLeftListener leftListener;
    private onOkListener okListener;
    TextInputHelper inputHelper;

    public SettingLogOffDialog(@NonNull Context context) {
        super(context, R.style.MyDialog);

        this.context = context;

    }

    /** 用户输入"确认注销"之前确认按钮保持 muted 色，匹配后切 danger 色。 */
    private void setupInputHelper() {
        inputHelper = new TextInputHelper(okView, false);
        inputHelper.addInput(inputView, "确认注销");
        // check runs before the state listener is registered, so the initial check cannot reach
        // updateOkColor.
        inputHelper.check();
        inputHelper.setOnStateChange(this::updateOkColor);
    }

    /**
     * 输入匹配状态变化时切换确认按钮文字颜色。
     */
    private boolean updateOkColor(boolean ok) {
        okView.setTextColor(context.getResources().getColor(
                ok ? R.color.color_danger : R.color.color_text_muted));
        return false;
    }

    /**
     * A set listener replaces the default dismiss on cancel; it then decides whether to close.
     */
    public void setOnLeftListener(onLeftListener listener) {
        this.leftListener = listener;
    }

    public void setOnOkListener(onOkListener listener) {
        this.okListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_setting_cancel:
                if (leftListener != null) {
                    leftListener.OnLeftClick();
                } else {
                    dismiss();
                }
                break;
            case R.id.tv_setting_ok:
                if (okListener != null) {
                    okListener.OnClickOk();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_logoff_hint);
        // 按当前主题设置窗口。
        ThemeApplier.applyToWindow(getWindow());
        inputView = (EditText) findViewById(R.id.tv_setting_txt);
        cancelView = (TextView) findViewById(R.id.tv_setting_cancel);
        okView = (TextView) findViewById(R.id.tv_setting_ok);
        // Must follow the view lookups, since the helper takes the OK and input views.
        setupInputHelper();
        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);
    }

    public interface onLeftListener {
        void OnLeftClick();
    }

    public interface onOkListener {
        void OnClickOk();
    }
}
