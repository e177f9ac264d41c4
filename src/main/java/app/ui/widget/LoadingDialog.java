package app.ui.widget;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The progress dialog in its loading state (state 0).
 */
public class LoadingDialog extends UploadProgressDialog {

    public LoadingDialog(@NonNull Context context) {
        super(0, context);
    }
}
