/*
 * A version-update prompt shown as an AlertDialog with a custom layout. It shows the given version
 * after a fixed prefix string and offers close and update actions. Its views exist only after
 * onCreate runs, once the dialog is shown. The update action is handed to the listener set with
 * setUpdateListener.
 */
package cn.pribetra.app.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.pribetra.app.R;
import cn.pribetra.app.theme.ThemeApplier;

import java.util.Objects;

public class UpdateVersionDialog extends AlertDialog {

    private Context context;
    private String version;

    private TextView codeView;
    private TextView updateView;
    private ImageView closeView;
    private onUpdateclickListener updateListener;

    public UpdateVersionDialog(Context context, String version) {
        super(context);
        this.context = context;
        this.version = version;
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onUpdateClick(View v) {
        // Expects setUpdateListener to have been called before the user taps update; the dialog
        // itself stays open.
        updateListener.onLeftClick();
    }

    public void showCloseButton(boolean show) {
        // Has an effect only after onCreate has found the close view.
        if (closeView != null) {
            closeView.setVisibility(View.VISIBLE);
        }
    }

    public void setUpdateListener(onUpdateclickListener updateListener) {
        this.updateListener = updateListener;
    }

    public interface onUpdateclickListener {
        void onLeftClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_version_layout);
        ThemeApplier.applyToWindow(getWindow());
        // Touches outside do not dismiss the dialog, but the back key still cancels it.
        setCanceledOnTouchOutside(false);
        setCancelable(true);

        codeView = findViewById(R.id.checkVersionCode);
        updateView = findViewById(R.id.checkVersionUpdate);
        closeView = findViewById(R.id.checkVersionClose);

        Objects.requireNonNull(closeView).setOnClickListener(this::onCloseClick);

        // A null version leaves the layout's own text in place.
        if (version != null) {
            codeView.setText(context.getString(R.string.copy_java_update_version_dialog_001) + version);
        }

        updateView.setOnClickListener(this::onUpdateClick);
    }
}
