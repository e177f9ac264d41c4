/*
 * Connects a listening bar's buttons to a ListenPlayer and the static ListenSettings toggles, and
 * highlights a view inside the host's content by key. bindViews looks up the buttons, attaches
 * click handlers and calls refreshControls. Each click either flips a setting or calls the player,
 * then refreshes labels and styles. highlight resolves a key with findTargetView, undoes any
 * earlier highlight, swaps in the highlight background and tells the host. The trio
 * highlightedView, savedBackground and highlightedKey is shared by highlight, clearHighlight and
 * setBarVisible; all view access is null-checked, so calls made before bindViews have no effect.
 */
package cn.pribetra.app.view.explain.tts;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.LogUtils;

import app.listen.ListenSettings;
import app.listen.SoundEffectPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 听写控制栏的控件控制器。
 *
 * <p>负责按钮文案与选中态的刷新、点击分派给 {@link ListenPlayer}，以及按 key 高亮内容区里的目标控件。
 *
 * <p>与宿主的依赖只有 {@link Host}：取本页可高亮的内容根，以及高亮落定后的回调。
 */
public final class ListenBarController {

    /** 与宿主解耦的接口。 */
    public interface Host {
        /** 高亮时在其中查找目标控件的内容根；没有时返回 null。 */
        @Nullable
        View listenContentRoot();

        /** 目标控件高亮后回调。 */
        void onListenHighlighted(@Nullable View target);
    }

    private final Activity activity;
    private final ListenPlayer player;
    private final Host host;
    /**
     * Obtained once in the constructor; it is used only to preview the ask effect when sound
     * effects are switched on.
     */
    private final SoundEffectPlayer soundPlayer;

    /**
     * These stay null until bindViews receives a non-null root; every method that touches them
     * checks for null first.
     */
    private View rootView;
    private TextView playButton;
    private TextView progressText;
    private TextView withAnswerButton;
    private TextView autoplayButton;
    private TextView sfxButton;
    private TextView speedButton;

    /** 当前高亮：控件 + 其原背景（取消时还原）+ 对应 key。 */
    @Nullable
    private View highlightedView;
    /**
     * This can be null if the target had no background, and clearHighlight then restores exactly
     * that state.
     */
    @Nullable
    private Drawable savedBackground;
    @Nullable
    private String highlightedKey;

    public ListenBarController(@NonNull Activity activity, @NonNull ListenPlayer player, @NonNull Host host) {
        this.activity = activity;
        this.player = player;
        this.host = host;
        this.soundPlayer = SoundEffectPlayer.getInstance(activity);
    }

    /** 绑定听写控制栏的根视图与各按钮；根为 null 时只记下根。 */
    public void bindViews(@Nullable View root) {
        this.rootView = root;
        // On a null root, the button fields keep whatever an earlier bind found; no listeners are
        // attached and no refresh runs.
        if (root == null) return;
        playButton = root.findViewById(R.id.listen_play);
        progressText = root.findViewById(R.id.listen_progress);
        withAnswerButton = root.findViewById(R.id.listen_with_answer);
        autoplayButton = root.findViewById(R.id.listen_autoplay);
        sfxButton = root.findViewById(R.id.listen_sfx);
        speedButton = root.findViewById(R.id.listen_speed);
        TextView prevButton = root.findViewById(R.id.listen_prev);
        TextView nextButton = root.findViewById(R.id.listen_next);
        TextView replayButton = root.findViewById(R.id.listen_replay);
        TextView settingsButton = root.findViewById(R.id.listen_settings);

        if (playButton != null) playButton.setOnClickListener(this::onPlayClick);
        if (prevButton != null) prevButton.setOnClickListener(this::onPrevClick);
        if (nextButton != null) nextButton.setOnClickListener(this::onNextClick);
        if (replayButton != null) replayButton.setOnClickListener(this::onReplayClick);
        if (settingsButton != null) settingsButton.setOnClickListener(this::onSettingsClick);
        if (speedButton != null) speedButton.setOnClickListener(this::onSpeedClick);
        if (withAnswerButton != null) withAnswerButton.setOnClickListener(this::onWithAnswerClick);
        if (autoplayButton != null) autoplayButton.setOnClickListener(this::onAutoplayClick);
        if (sfxButton != null) sfxButton.setOnClickListener(this::onSfxClick);
        // Brings the labels and styles in line with the current settings and player state right
        // after binding.
        refreshControls();
    }

    private void onPlayClick(View v) {
        player.togglePause();
        // Refreshes after toggling so the label and style show the new isPlaying value.
        refreshControls();
    }

    private void onPrevClick(View v) {
        player.showPreviousQuestion();
    }

    private void onNextClick(View v) {
        // While the player's question index is negative, a next click is ignored.
        if (player.getQuestionIndex() < 0) return;
        player.showNextQuestion();
    }

    private void onReplayClick(View v) {
        player.resume();
    }

    private void onSettingsClick(View v) {
        ListenSettingsDialog.showListenSettings(activity, this::onSettingsDialogDismissed);
    }

    /** 设置弹窗回调：刷新控件并继续播放。 */
    private void onSettingsDialogDismissed() {
        refreshControls();
        player.resume();
    }

    private void onSpeedClick(View v) {
        ListenSettingsDialog.showRemoteSpeedDialog(activity, this::onSettingsChanged);
    }

    private void onWithAnswerClick(View v) {
        // Read-answer is a stored static setting; resume lets playback carry on under the new
        // value.
        ListenSettings.setReadAnswer(!ListenSettings.isReadAnswer());
        refreshControls();
        player.resume();
    }

    private void onAutoplayClick(View v) {
        ListenSettings.setAutoplay(!ListenSettings.isAutoplay());
        // Unlike read-answer, toggling autoplay refreshes the bar but does not call player.resume.
        refreshControls();
    }

    private void onSfxClick(View v) {
        ListenSettings.setSfxEnabled(!ListenSettings.isSfxEnabled());
        refreshControls();
        // 打开音效时试播一声
        if (ListenSettings.isSfxEnabled()) soundPlayer.play("sfx_ask");
    }

    /** 速度弹窗回调：刷新控件并继续播放。 */
    private void onSettingsChanged() {
        refreshControls();
        player.resume();
    }

    /** 刷新三个开关的文案 + 选中态 + 播放按钮文案 + 速度文案。 */
    public void refreshControls() {
        // All three settings are read once, so each label and its style come from the same values.
        boolean sfxEnabled = ListenSettings.isSfxEnabled();
        boolean withAnswer = ListenSettings.isReadAnswer();
        boolean autoplay = ListenSettings.isAutoplay();
        if (playButton != null) {
            playButton.setText(player.isPlaying() ? R.string.copy_listen_pause : R.string.copy_listen_play);
        }
        if (withAnswerButton != null) {
            withAnswerButton.setText(withAnswer ? R.string.copy_listen_with_answer : R.string.copy_listen_without_answer);
        }
        if (autoplayButton != null) {
            autoplayButton.setText(autoplay ? R.string.copy_listen_autoplay_on : R.string.copy_listen_autoplay_off);
        }
        if (sfxButton != null) {
            sfxButton.setText(sfxEnabled ? R.string.copy_listen_sfx_on : R.string.copy_listen_sfx_off);
        }
        if (speedButton != null) {
            speedButton.setText(ListenSettings.formatSpeed(ListenSettings.getTtsSpeed()));
        }
        // The play button counts as "on" while the player reports playing.
        applyToggleStyle(playButton, player.isPlaying());
        applyToggleStyle(withAnswerButton, withAnswer);
        applyToggleStyle(autoplayButton, autoplay);
        applyToggleStyle(sfxButton, sfxEnabled);
    }

    /** 刷进度文案，无变化时短路。 */
    public void setProgressText(@Nullable String text) {
        if (progressText == null) return;
        String value = text == null ? "" : text;
        // A null text becomes "", so setProgressText(null) on a label that is already empty
        // returns here without calling setText.
        if (value.contentEquals(progressText.getText())) return;
        progressText.setText(value);
    }

    /** 显示/隐藏整条听写控制栏。隐藏时一并撤掉可能残留的控件高亮并清空状态。 */
    public void setBarVisible(boolean visible) {
        if (rootView != null) rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Only hiding clears the highlight; showing the bar leaves the highlight state as it is.
        if (!visible) clearHighlight();
    }

    /** 按开关状态设置控件的背景与文字颜色，文案不变。 */
    private void applyToggleStyle(@Nullable TextView view, boolean on) {
        if (view == null) return;
        // For example, on=true gives the seg_item_sel_v2 background with brand-deep text, and
        // on=false gives seg_track_v2 with aux text.
        int bg = on ? R.drawable.seg_item_sel_v2 : R.drawable.seg_track_v2;
        try {
            view.setBackgroundResource(bg);
            int color = on ? R.color.color_brand_deep : R.color.color_text_aux;
            // Any failure is logged and swallowed, so a styling error never breaks a click
            // handler.
            view.setTextColor(activity.getResources().getColor(color));
        } catch (Throwable e) {
            LogUtils.logThrowable(e);
        }
    }

    /** 取消当前高亮：还原背景并清空状态。可重入，无高亮时 no-op。 */
    public void clearHighlight() {
        if (highlightedView != null) {
            try {
                // Puts back the exact drawable saved in highlight; a saved null removes the
                // background.
                highlightedView.setBackgroundDrawable(savedBackground);
            } catch (Throwable e) {
                LogUtils.logThrowable(e);
            }
        }
        highlightedView = null;
        savedBackground = null;
        highlightedKey = null;
    }

    /**
     * 按 key 高亮对应控件；与当前 key 相同则什么都不做，key 为 null 时取消高亮。
     * 找不到控件时只记下 key 并告警；找到则替换背景，并经 {@link Host#onListenHighlighted} 回调。
     */
    public void highlight(@Nullable String key) {
        if (key == null) {
            clearHighlight();
            return;
        }
        // A repeat key returns before any lookup or callback. This also applies to a key whose
        // earlier lookup missed, so that key is not searched again until the highlight changes.
        if (key.equals(highlightedKey)) return;
        View target = findTargetView(key);
        // Clearing before saving the new background matters when the new target is the view
        // already highlighted: the original drawable is restored first, so the highlight drawable
        // is not saved as the "original".
        clearHighlight();
        if (target == null) {
            // The missed key is still recorded while no view is held, so clearHighlight will
            // restore nothing.
            highlightedKey = key;
            Log.w("Listen", "高亮打空 " + key + "（本页无对应控件）");
            return;
        }
        Log.i("Listen", "高亮 " + key);
        highlightedKey = key;
        highlightedView = target;
        // The background is saved before it is replaced so clearHighlight can undo it.
        savedBackground = target.getBackground();
        try {
            target.setBackgroundResource(R.drawable.bg_listen_hl);
        } catch (Throwable e) {
            LogUtils.logThrowable(e);
        }
        // The host is called only when a target view was found and highlighted.
        if (host != null) host.onListenHighlighted(target);
    }

    /**
     * 把 key 解析成内容根里的 View。
     * <ul>
     *   <li>opt:&lt;文字&gt;：先找 tag 为「optrow」且含该文字的选项行；找不到再按 tag 等于该文字查找。</li>
     *   <li>其他 key：按 tag 查找。</li>
     * </ul>
     */
    @Nullable
    private View findTargetView(@Nullable String key) {
        if (host == null) return null;
        View root = host.listenContentRoot();
        if (root == null || key == null) return null;

        // For example, "opt:B" gives opt "B". Every view tagged "optrow" is collected in tree
        // order, and the first row whose subtree holds a TextView reading "b" or "B" (after
        // trimming) is returned.
        if (key.startsWith("opt:")) {
            String opt = key.substring("opt:".length());
            // A bare "opt:" resolves to nothing and performs no search.
            if (opt.isEmpty()) return null;
            List<View> rows = new ArrayList<>();
            collectTaggedViews(root, "optrow", rows);
            for (View row : rows) {
                if (containsText(row, opt)) return row;
            }
            // 兜底：按 tag 等于选项文字查找，取第一个
            List<View> tagged = new ArrayList<>();
            collectTaggedViews(root, opt, tagged);
            return !tagged.isEmpty() ? tagged.get(0) : null;
        }

        // findViewWithTag compares tags with equals and can match the root itself.
        View direct = root.findViewWithTag(key);
        return direct;
    }

    /** 递归收集子树中 tag 等于给定值的 View。 */
    private static void collectTaggedViews(@Nullable View root, @NonNull String tag, @NonNull List<View> out) {
        if (root == null) return;
        // The root is tested before its children, so out is filled in pre-order and tagged.get(0)
        // is the first match in that order.
        if (tag.equals(root.getTag())) out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTaggedViews(group.getChildAt(i), tag, out);
            }
        }
    }

    /** 递归判断某 View 子树里是否有 TextView 文字等于目标文字（按完整文字匹配，避免误中长段落）。 */
    private static boolean containsText(@Nullable View root, @NonNull String target) {
        if (root instanceof TextView) {
            CharSequence text = ((TextView) root).getText();
            // The whole trimmed text must match, ignoring case: " b " matches "B", but "B. apple"
            // does not.
            if (text != null && target.equalsIgnoreCase(text.toString().trim())) return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), target)) return true;
            }
        }
        return false;
    }

}
