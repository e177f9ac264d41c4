/*
 * Inflates an empty-state layout, fills in its title, description and optional action button, and
 * lays it full size over the activity's content root. It returns the added view, or null when
 * nothing was added.
 */
package app.ui.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.uilts.LogUtils;

public final class EmptyStateHelper {

    /**
     * Returns null if the activity is null or finishing, if the content root is not a ViewGroup,
     * or if adding the view throws. A resource id of 0 means "not given".
     */
    public static View showEmptyState(Activity activity, int titleResId, int descResId,
                                      int buttonResId, View.OnClickListener buttonListener) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        View view = activity.findViewById(android.R.id.content);
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup contentView = (ViewGroup) view;
        // attachToRoot is false, so the view gets params from the parent but is only added further
        // down, with explicit full-size params.
        View emptyView = LayoutInflater.from(activity)
                .inflate(R.layout.view_empty_state_v2, contentView, false);

        TextView tvTitle = emptyView.findViewById(R.id.tv_empty_title);
        // With a title id of 0 the layout's own title text is kept.
        if (tvTitle != null && titleResId != 0) {
            tvTitle.setText(titleResId);
        }

        TextView tvDesc = emptyView.findViewById(R.id.tv_empty_desc);
        if (tvDesc != null) {
            if (descResId != 0) {
                tvDesc.setText(descResId);
            } else {
                tvDesc.setVisibility(View.GONE);
            }
        }

        TextView btnAction = emptyView.findViewById(R.id.btn_empty_action);
        if (btnAction != null) {
            // The button is shown only when both a label and a listener are given.
            if (buttonResId != 0 && buttonListener != null) {
                btnAction.setText(buttonResId);
                btnAction.setOnClickListener(buttonListener);
                btnAction.setVisibility(View.VISIBLE);
            } else {
                btnAction.setVisibility(View.GONE);
            }
        }

        emptyView.setBackgroundResource(R.color.color_page_bg);
        try {
            // The view is added last, so it is drawn over everything already in the content root.
            contentView.addView(emptyView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Throwable ignored) {
            return null;
        }

        try {
            // A theming failure is logged but the view stays in place and is still returned.
            ThemeApplier.applyTheme(emptyView);
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }

        return emptyView;
    }
}
