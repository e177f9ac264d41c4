/*
 * Compares the user's current membership level with the next one and lists only the rights the
 * next level adds. Below that it shows a card with the next level's coin reward and a button back
 * to the main screen. onCreate starts two independent requests, one for the level data and one for
 * the rights matrix; each callback, on success or error, sets its loaded flag and calls render.
 * render draws nothing until both flags are set, so it draws the page once, after whichever
 * response arrives last. buildDiffRows maps each matrix row to a level through findLevelIndex and
 * keeps the rights first gained exactly at the next level.
 */
package cn.pribetra.app.system.activity.info;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.container.VipGrowth;
import cn.pribetra.app.entity.learn.RightMatrixBean;
import cn.pribetra.app.entity.learn.VipLevelBean;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.uilts.StatusBarPadding;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 对比页：当前等级 vs 下一等级；只显示两者差异；底部「去做题赚下一段成长」。
 */
public class MemberCompareActivity extends ThemedAppCompatActivity {
    /**
     * The root that render clears and refills; all cards and the button are added here.
     */
    private LinearLayout container;
    /**
     * Null when the level request failed or returned nothing; render then shows the empty hint.
     */
    private VipLevelBean vipLevel;
    private List<RightMatrixBean.Row> matrixRows;
    /**
     * Both flags are set on error as well as on success, so a failed request still lets the page
     * render with whatever data it has.
     */
    private boolean levelLoaded;
    private boolean matrixLoaded;
    // rightCode -> rightName
    private final Map<String, String> rightNames = new LinkedHashMap<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_compare);
        ((ImageView) findViewById(R.id.img_member_compare_back)).setOnClickListener(v -> onBackClick(v));
        StatusBarPadding.applyTopSafeArea(this);
        container = findViewById(R.id.ll_member_compare_root);

        // A stored null is turned into "" before the request is made.
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        ApiClients.getInstance().queryVipLevel(userId != null ? userId : "")
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<VipLevelBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(VipLevelBean bean) {
                        vipLevel = bean;
                        levelLoaded = true;
                        render();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        levelLoaded = true;
                        render();
                    }
                });
        ApiClients.getInstance().queryRightMatrix()
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<RightMatrixBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(RightMatrixBean bean) {
                        // A null body or null list leaves matrixRows null, which render treats as
                        // having no matrix: the comparison card then shows only the no-difference
                        // hint.
                        matrixRows = bean == null ? null : bean.getList();
                        matrixLoaded = true;
                        render();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        matrixLoaded = true;
                        render();
                    }
                });
    }

    private void render() {
        // Makes render a no-op until both requests have finished, so the second completion does
        // the drawing.
        if (!levelLoaded || !matrixLoaded || container == null) {
            return;
        }
        // Clears earlier views so the page is rebuilt, not appended to.
        container.removeAllViews();
        java.util.List<VipLevelBean.LevelBean> levels = vipLevel == null ? null : vipLevel.getLevels();
        // With fewer than two levels there is nothing to compare, so only the empty hint is shown.
        if (levels == null || levels.size() < 2) {
            container.addView(createHint(getString(R.string.member_compare_empty)));
            return;
        }
        // A negative index from VipGrowth is clamped to 0, so the comparison starts from the first
        // level.
        int curIndex = VipGrowth.of(vipLevel.getGrowth(), levels).curIndex;
        if (curIndex < 0) {
            curIndex = 0;
        }
        // At the last level there is no next one; for example, with 4 levels and curIndex 3 the
        // "top" hint is shown instead.
        if (curIndex >= levels.size() - 1) {
            container.addView(createHint(getString(R.string.member_compare_top)));
            return;
        }
        VipLevelBean.LevelBean curLevel = levels.get(curIndex);
        VipLevelBean.LevelBean nextLevel = levels.get(curIndex + 1);

        // ---- 对比卡片 ----
        ViewGroup card = newCardLayout();
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        // Three equally weighted columns: right name, current level, next level. Level labels are
        // 1-based, so curIndex 1 shows levels 2 and 3; Math.max keeps the next label at 2 or more.
        header.addView(createCell(getString(R.string.member_compare_col_right), true, 0), weightParams(1f));
        header.addView(createCell(getString(R.string.member_compare_col_cur_fmt, curIndex + 1), true, 0), weightParams(1f));
        header.addView(createCell(getString(R.string.member_compare_col_next_fmt, Math.max(curIndex + 2, 2)), true, 0), weightParams(1f));
        card.addView(header);

        // 用权益矩阵比这两档真实差异；没矩阵则空
        int diffCount = 0;
        if (matrixRows != null) {
            // Every returned entry is a right the current level lacks and the next level has, so
            // each row is drawn as "no" then "yes" without reading the int array.
            Map<String, int[]> diff = buildDiffRows(matrixRows, levels, curIndex);
            for (Map.Entry<String, int[]> e : diff.entrySet()) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(dp(44));
                row.addView(createCell(e.getKey(), false, R.color.color_text_main), weightParams(1f));
                row.addView(createCell(getString(R.string.member_compare_no), false, R.color.color_text_muted), weightParams(1f));
                row.addView(createCell(getString(R.string.member_compare_yes), true, R.color.color_brand), weightParams(1f));
                card.addView(row);
                diffCount++;
            }
        }
        // Also reached when matrixRows is null, or when no right changes between the two levels.
        if (diffCount == 0) {
            card.addView(createHint(getString(R.string.member_compare_no_diff)));
        }
        container.addView(card);

        // ---- 下一等级理论成长奖励区（不假装用户已经到了这一档） ----
        int nextLevelNum = curIndex + 2; // 等级数从 1 起算 = curIndex+1 表示当前
        ViewGroup rewardCard = newCardLayout();
        rewardCard.addView(makeTitle(getString(R.string.member_compare_reward_title_fmt, nextLevelNum, nextLevel.getLevelName() == null ? "" : nextLevel.getLevelName())));
        rewardCard.addView(createHint(getString(R.string.member_compare_reward_sub)));
        // The coin line appears only for a positive reward; for zero or a negative value the card
        // shows just the title and subtitle.
        if (nextLevel.getCoinReward() > 0) {
            TextView coin = makeTextView(getString(R.string.member_identity_reward_fmt, nextLevel.getCoinReward()), R.color.color_gold_deep, R.dimen.ts_module, true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(8);
            rewardCard.addView(coin, lp);
        }
        container.addView(rewardCard);

        // ---- 底部 CTA：去做题赚下一段成长 ----
        TextView cta = makeTextView(getString(R.string.member_compare_go), R.color.color_bg, R.dimen.ts_module, true);
        cta.setBackgroundResource(R.drawable.bg_member_btn_rose);
        cta.setPadding(0, dp(12), 0, dp(12));
        cta.setClickable(true);
        cta.setFocusable(true);
        cta.setOnClickListener(v -> onGoClick(v));
        LinearLayout.LayoutParams ctaLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ctaLp.leftMargin = ctaLp.rightMargin = (int) getResources().getDimension(R.dimen.gap_page);
        ctaLp.topMargin = (int) getResources().getDimension(R.dimen.gap_card_gap);
        container.addView(cta, ctaLp);
        // Logs the 1-based current level, the number of difference rows and the next level's
        // reward each time the page is fully drawn.
        Log.e("yhzj", "MEMBER_COMPARE cur=" + (curIndex + 1) + " diffRows=" + diffCount + " nextReward=" + nextLevel.getCoinReward());
    }

    /**
     * Builds a vertical card with the gold background, inner padding on all sides, page-side
     * margins and the card gap above. Both the comparison card and the reward card use it.
     */
    private LinearLayout newCardLayout() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.bg_vip_card_gold_a6);
        int pad = (int) getResources().getDimension(R.dimen.gap_card_in);
        c.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = (int) getResources().getDimension(R.dimen.gap_page);
        lp.topMargin = (int) getResources().getDimension(R.dimen.gap_card_gap);
        c.setLayoutParams(lp);
        return c;
    }

    /**
     * Zero width plus a weight makes LinearLayout split the row by weight, so cells with equal
     * weight get equal widths.
     */
    private LinearLayout.LayoutParams weightParams(float w) {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w);
    }

    /**
     * 返回 权益名 -> [curHas, nextHas]（仅差异行），权益名取自 rightNames。
     */
    private Map<String, int[]> buildDiffRows(List<RightMatrixBean.Row> rows,
                                              List<VipLevelBean.LevelBean> levels, int curIndex) {
        // rightCode -> minimal levelIndex that has it
        Map<String, Integer> firstIdx = new LinkedHashMap<>();
        // For each right code, keeps the lowest level index that lists it; rows without a code, or
        // whose level cannot be matched, are skipped. Example with curIndex 1: a right first found
        // at index 2 gives curHas false and nextHas true, so it becomes a row. One first found at
        // index 0 is held by both levels and one first found at index 3 by neither, so both are
        // left out.
        for (RightMatrixBean.Row r : rows) {
            if (r == null || r.getRightCode() == null) continue;
            int idx = findLevelIndex(levels, r.getLevelId(), r.getLevelName());
            if (idx < 0) continue;
            Integer cur = firstIdx.get(r.getRightCode());
            if (cur == null || idx < cur) {
                firstIdx.put(r.getRightCode(), idx);
            }
            // record name (最近一次写入覆盖；同一 rightCode 名称应一致)
            rightNames.put(r.getRightCode(),
                    r.getRightName() == null ? r.getRightCode() : r.getRightName());
        }
        // Keyed by display name in insertion order, so rows follow the order in which codes first
        // appear in the matrix. Two codes with the same name end up as one entry.
        Map<String, int[]> out = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : firstIdx.entrySet()) {
            // A right held at curIndex is also held at curIndex + 1, so the only pair that passes
            // the check below is false then true.
            boolean curHas = e.getValue() <= curIndex;
            boolean nextHas = e.getValue() <= (curIndex + 1);
            if (curHas == nextHas) continue; // 同状态：不上对比
            String name = rightNames.get(e.getKey());
            if (name == null) name = e.getKey();
            out.put(name, new int[]{curHas ? 1 : 0, nextHas ? 1 : 0});
        }
        return out;
    }

    /**
     * Matches a matrix row to a level in three steps: by id, then by exact level name, then by
     * reading the first run of digits in the name as a 1-based level number. Example: with five
     * levels and no id or name match, "Level 3" gives index 2. "Level 9" is out of range and gives
     * -1, as does a null name.
     */
    private int findLevelIndex(List<VipLevelBean.LevelBean> levels, long levelId, String levelName) {
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).getId() == levelId) return i;
        }
        if (levelName != null) {
            for (int i = 0; i < levels.size(); i++) {
                String name = levels.get(i).getLevelName();
                if (name != null && name.equals(levelName)) return i;
            }
            Matcher m = Pattern.compile("(\\d+)").matcher(levelName);
            if (m.find()) {
                try {
                    int n = Integer.parseInt(m.group(1));
                    // parseInt throws for a run of digits too long for an int; that case is logged
                    // and treated as no match.
                    if (n >= 1 && n <= levels.size()) return n - 1;
                } catch (NumberFormatException e) {
                    LogUtils.logIgnored(e);
                }
            }
        }
        return -1;
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front and closes the
     * activities above it instead of stacking a new copy. Any failure to start it is logged and
     * ignored.
     */
    private void onGoClick(View view) {
        // 简单跳到首页去做题
        try {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    private int colorOf(int colorRes) {
        return getResources().getColor(colorRes);
    }

    /**
     * Creates centered text sized in pixels from a dimension resource; bold uses the default bold
     * typeface.
     */
    private TextView makeTextView(String text, int colorRes, int sizePixelRes, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(colorOf(colorRes));
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(sizePixelRes));
        tv.setGravity(Gravity.CENTER);
        if (bold) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return tv;
    }

    private TextView makeLeftTextView(String text, int colorRes, int sizePixelRes, boolean bold) {
        TextView tv = makeTextView(text, colorRes, sizePixelRes, bold);
        tv.setGravity(Gravity.START);
        return tv;
    }

    private TextView makeTitle(String text) {
        return makeLeftTextView(text, R.color.color_text_main, R.dimen.ts_module, true);
    }

    /**
     * A colorRes of 0 means the default secondary text color. Header cells are bold and use body
     * size; other cells use the smaller auxiliary size.
     */
    private TextView createCell(String text, boolean header, int colorRes) {
        return makeTextView(text, colorRes == 0 ? R.color.color_text_sub : colorRes,
                header ? R.dimen.ts_body : R.dimen.ts_aux, header);
    }

    /**
     * Left-aligned muted text with 6 dp of space above. It is used for the empty, top-level,
     * no-difference and reward subtitle messages.
     */
    private TextView createHint(String text) {
        TextView tv = makeLeftTextView(text, R.color.color_text_aux, R.dimen.ts_label, false);
        tv.setPadding(0, dp(6), 0, 0);
        return tv;
    }

    /**
     * Rounds to the nearest pixel: at density 3, 44 dp becomes 132.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
