/*
 * Binds feedback categories to checkbox-style rows for reporting an error in a question. The label
 * text comes from a keyed map that is loaded once from RenderConfigProvider, and the bean's own
 * type text is used when no label exists. The check state changes the icon visibility and the
 * frame background.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.entity.learn.ExamFeedbackBean;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.LinkedHashMap;
import java.util.List;

public class ErrorCorrectionAdapter extends ComRecyclerAdapter<ExamFeedbackBean> {
    /** Labels keyed by feedback id, loaded lazily from RenderConfigProvider. */
    private LinkedHashMap<String, String> labelMap;

    public ErrorCorrectionAdapter(Context context, @Nullable List<ExamFeedbackBean> data) {
        super(context, R.layout.adapter_error_correct, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, ExamFeedbackBean item) {
        FrameLayout cb_check = helper.getView(R.id.cb_check);
        ImageView cb_image = helper.getView(R.id.iv_cb_check);
        TextView tv_error_name = helper.getView(R.id.tv_error_name);
        tv_error_name.setText(getLabel(item));
        // The check is drawn by showing an icon over a background that changes, not by a CheckBox,
        // so a change only appears after the row is rebound.
        if (item.isCheck()) {
            cb_image.setVisibility(View.VISIBLE);
            cb_check.setBackgroundResource(R.drawable.bg_cb_on_v2);
        } else {
            cb_image.setVisibility(View.GONE);
            cb_check.setBackgroundResource(R.drawable.bg_cb_v2);
        }
    }

    /**
     * On the first call this loads the label map for the key "ErrorCorrectionActivity"; a null
     * result is replaced by an empty map, so the load is not repeated on every bind. A null id, or
     * a mapped value that is missing or empty, falls back to getTypeContent(); for example, id "3"
     * mapped to "" shows the type content.
     */
    private String getLabel(ExamFeedbackBean item) {
        if (labelMap == null) {
            labelMap = RenderConfigProvider.keyedLabels(context, "ErrorCorrectionActivity");
            if (labelMap == null) labelMap = new LinkedHashMap<>();
        }
        String id = item.getId();
        String mapped = id == null ? null : labelMap.get(id);
        return TextUtils.isEmpty(mapped) ? item.getTypeContent() : mapped;
    }
}
