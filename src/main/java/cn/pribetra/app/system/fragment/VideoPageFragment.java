package cn.pribetra.app.system.fragment;

import android.content.Context;
import android.os.Bundle;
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

/**
 * 视频页（五格底栏的「视频」格，也由 VideoPageActivity 承载）：标题取 video_page 文案，
 * 其余板块（接着看、类型宫格、我的视频、免费专区）由 PageShell 按 video_page 配置挂载。
 */
public class VideoPageFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_page, container, false);
    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        TextView title = (TextView) root.findViewById(R.id.tv_video_title);
        String copy = UiLabels.copy(ctx, "video_page", "title", R.string.copy_video_title);
        if (title != null && copy != null && !copy.isEmpty()) {
            title.setText(copy);
        }
        LinearLayout shellHost = (LinearLayout) root.findViewById(R.id.video_shell_body);
        if (shellHost == null) {
            return;
        }
        PageShell.assembleEx(getActivity(), root, shellHost, "video_page", null,
                new PageShell.OnSceneClick() {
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
