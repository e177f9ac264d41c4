/*
 * Builds the discover page. It inflates the layout and fills the title from a configurable label
 * that has a string resource fallback. It then sets up two member cards and passes the
 * discover_page blocks to PageShell, which renders them into discover_shell_body. bindCardClicks
 * sets the card listeners only after hideCardViews has set both cards to GONE, so the cards are
 * hidden but still have handlers. onViewCreated stops early when there is no Context or no shell
 * host.
 */
package cn.pribetra.app.system.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.pribetra.app.R;
import cn.pribetra.app.container.PageRenderParser;
import cn.pribetra.app.container.SceneConfig;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.container.page.PageShell;
import cn.pribetra.app.system.activity.info.GridMemberActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

public class DiscoverFragment extends Fragment {

    /**
     * A card missing from the layout gives a null lookup and is skipped, so each card is handled
     * on its own.
     */
    private void bindCardClicks(View root) {
        // Hiding runs before the listeners are attached, so a card keeps its click handler even
        // though it is not shown.
        hideCardViews(root);
        View cardGrid = root.findViewById(R.id.b215_discover_grid_card);
        if (cardGrid != null) {
            cardGrid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The saved course code, or "7000" when none is stored, is passed to
                        // GridMemberActivity as the subjectCode extra.
                        String subjectCode = AppPreferences.getInstance().getStringOrDefault(
                                "user_choose_course_code", "7000");
                        Intent intent = new Intent(getActivity(), GridMemberActivity.class);
                        intent.putExtra("subjectCode", subjectCode);
                        startActivity(intent);
                    } catch (Throwable t) {
                        LogUtils.logIgnored(t);
                    }
                }
            });
        }
        View cardBundle = root.findViewById(R.id.b215_discover_bundle_card);
        if (cardBundle != null) {
            cardBundle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        // The target is named by a string, not a class reference, so a missing
                        // activity only shows up when it is launched, and the catch below absorbs
                        // that error.
                        intent.setClassName(getContext(),
                                "cn.pribetra.app.system.activity.info.BundleCenterActivity");
                        startActivity(intent);
                    } catch (Throwable t) {
                        LogUtils.logIgnored(t);
                    }
                }
            });
        }
    }

    /**
     * Each id is tried in its own try block, so a failure on one card still lets the other card be
     * hidden.
     */
    private void hideCardViews(View root) {
        int[] cardIds = new int[]{R.id.b215_discover_grid_card, R.id.b215_discover_bundle_card};
        for (int i = 0; i < cardIds.length; i++) {
            int id = cardIds[i];
            try {
                View cardView = root.findViewById(id);
                if (cardView != null) {
                    cardView.setVisibility(View.GONE);
                }
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
        }
        Log.i("yhzj", "discover member cards hidden (D-005)");
    }

    /**
     * The layout's own text stays in place when the view is absent or the value is null or empty.
     */
    private static void setTextIfNotEmpty(View root, int id, String value) {
        TextView tv = (TextView) root.findViewById(id);
        if (tv != null && value != null && !value.isEmpty()) {
            tv.setText(value);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_discover_page, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        Context ctx = getContext();
        // Without a Context neither the label lookup nor PageShell can run, so nothing is bound.
        if (ctx == null) {
            return;
        }
        // The title text comes from UiLabels.copy with scope discover_page and key title, with
        // copy_discover_title passed as the resource alternative.
        String gridCopy = UiLabels.copy(ctx, "discover_page", "title",
                R.string.copy_discover_title);
        setTextIfNotEmpty(root, R.id.tv_discover_title, gridCopy);
        // 会员网格卡片与资源包卡片
        bindCardClicks(root);
        LinearLayout shellHost = (LinearLayout) root.findViewById(R.id.discover_shell_body);
        // Without the shell container the page keeps only the title and card setup.
        if (shellHost == null) {
            return;
        }
        // 将 discover_page 的板块挂载到 PageShell
        PageShell.assembleEx(getActivity(), root, shellHost, "discover_page", null,
                new PageShell.OnSceneClick() {
                    // Both PageShell callbacks are empty, so taps on scenes or chips in the
                    // assembled blocks do nothing here.
                    @Override
                    public void onScene(PageRenderParser.Block block, SceneConfig scene, int sceneIndex) {
                    }
                },
                new PageShell.OnChipClick() {
                    @Override
                    public void onChip(PageRenderParser.Block block, String field,
                                       String sceneCode, int categoryIndex) {
                    }
                });
    }
}
