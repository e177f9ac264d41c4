/*
 * Builds the video page in onViewCreated. It sets the title from UiLabels copy and wires the
 * continue card. Then it either mounts the PageShell blocks at once or, when the type grid is
 * enabled and a subject is known, first fetches that subject's video titles, fills the grid and
 * mounts the blocks in the request's final callback. The subject is resolved once and shared by
 * the continue card, the grid request and every grid cell. Network callbacks check isAdded, so a
 * reply that arrives after the fragment leaves touches no views.
 */
package cn.pribetra.app.system.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.pribetra.app.R;
import cn.pribetra.app.container.TypeGridCell;
import cn.pribetra.app.container.TypeGridRows;
import cn.pribetra.app.container.VideoChainSource;
import cn.pribetra.app.container.VideoTypeGrid;
import cn.pribetra.app.entity.learn.LearnVideoSingle;
import cn.pribetra.app.entity.learn.LearnVideoTitle;
import cn.pribetra.app.layer.LayerPageActivity;
import cn.pribetra.app.system.activity.learn.OfflineVideoPlayActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.container.PageRenderParser;
import cn.pribetra.app.container.SceneConfig;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.container.page.PageShell;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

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
        // Without a context the fragment is not attached, so nothing is built.
        if (ctx == null) {
            return;
        }
        TextView title = (TextView) root.findViewById(R.id.tv_video_title);
        String copy = UiLabels.copy(ctx, "video_page", "title", R.string.copy_video_title);
        // Null or empty copy keeps the title set in the layout.
        if (title != null && copy != null && !copy.isEmpty()) {
            title.setText(copy);
        }
        final LinearLayout shellHost = (LinearLayout) root.findViewById(R.id.video_shell_body);
        // With no shell host the page stops here, before the continue card is wired.
        if (shellHost == null) {
            return;
        }
        // Resolved once and kept final, so the click listener and the callbacks below all use the
        // same value.
        final String subject = VideoChainSource.resolveCourseTypeId("");
        root.findViewById(R.id.card_video_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playContinue(subject);
            }
        });
        // 类型宫格（开关 video.home_by_category）：先铺格，再挂板块，空宫格由 VideoBlocks 收起
        if (!VideoTypeGrid.enabled(ctx) || subject.isEmpty()) {
            assemble(root, shellHost);
            return;
        }
        // Falls back to an empty user id, so the request never gets null.
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        ApiClients.getIpService().queryVideoTitleByCourseType(subject, userId == null ? "" : userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<LearnVideoTitle>>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(ArrayList<LearnVideoTitle> titles) {
                        // The grid is filled only on success. A failed request leaves it unfilled,
                        // and the blocks are still mounted below.
                        if (isAdded()) fillTypeGrid(root, subject, titles);
                    }
                    @Override public void onFinal() {
                        // On the request path the blocks are mounted here, not up front, so they
                        // are mounted once, after the reply.
                        if (isAdded()) assemble(root, shellHost);
                    }
                });
    }

    /**
     * Scene and chip taps get empty handlers, so taps on those blocks do nothing extra on this
     * page.
     */
    private void assemble(View root, LinearLayout shellHost) {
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

    /** 每个视频类型一格，点开该类型的视频章节。 */
    private void fillTypeGrid(View root, final String subject, List<LearnVideoTitle> titles) {
        final Context ctx = getContext();
        LinearLayout grid = (LinearLayout) root.findViewById(R.id.ll_video_grid);
        List<View> cells = new ArrayList<View>();
        // Builds one cell per scene that VideoTypeGrid derives from the fetched titles.
        for (final SceneConfig scene : VideoTypeGrid.buildScenes(ctx, titles)) {
            View cell = TypeGridCell.build(ctx, scene.name, scene.iconRes, false);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the layer page under the key prefix plus "content.L5#video", passing
                    // the shared subject and the tapped scene's code.
                    LayerPageActivity.start(ctx, LayerPageActivity.KEY_PREFIX + "content.L5#video",
                            subject, scene.sceneCode, null);
                }
            });
            cells.add(cell);
        }
        TypeGridRows.fill(ctx, grid, cells, 3);
    }

    /** 接着看：本科目里用户上次看的视频（没看过时为第一个）。 */
    private void playContinue(String subject) {
        ApiClients.getIpService().queryVideoSingleByCourseType(subject, "", "")
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<LearnVideoSingle>() {
                    @Override public void onSubscribe(Disposable d) {}
                    @Override public void onSuccess(LearnVideoSingle video) {
                        // Drops the reply if the fragment has left, since getContext would then be
                        // null.
                        if (!isAdded()) return;
                        // A missing video or an empty URL shows a toast instead of starting the
                        // player with nothing to play.
                        if (video == null || video.getVideoUrl() == null || video.getVideoUrl().isEmpty()) {
                            Toast.makeText(getContext(), R.string.copy_video_chain_no_video, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        OfflineVideoPlayActivity.start(getContext(), video.getVideoUrl(), video.getTitle(),
                                video.getUserVideoId());
                    }
                });
    }
}
