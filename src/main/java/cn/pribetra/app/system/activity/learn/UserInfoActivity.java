/*
 * Loads the signed-in user's profile from the server, lets the user edit nickname, birthday, sex,
 * course and avatar, and posts the edited profile back. onCreate binds the views, picks the course
 * options from config, gathers the group card's rows and divider lines, and then rebuilds that
 * card from the profile_page config; the same rebuild runs again whenever the config changes. The
 * fields sex, courseCode, avatarBase64, avatarBytes and avatarUrl are written by loadProfile, the
 * two picker dialogs and onActivityResult, and saveProfile2 reads them all. collectCardItems has
 * to run before refreshCardLayout, because the rebuild returns early while the row map is empty.
 */
package cn.pribetra.app.system.activity.learn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.PageRenderParser;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.TaskEventReporter;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.container.VipGrowth;
import cn.pribetra.app.container.icon.IconRegistry;
import cn.pribetra.app.entity.learn.UserProfileBean;
import cn.pribetra.app.entity.learn.VipLevelBean;
import cn.pribetra.app.system.activity.base.ThemedActivity;
import cn.pribetra.app.system.activity.info.MemberIdentityActivity;
import cn.pribetra.app.system.activity.info.MemberLevelActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LocalAvatarFile;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.PermissionPicker;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import com.bumptech.glide.Glide;

import io.reactivex.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户信息编辑页 Activity
 * 对应布局：activity_user_info.xml
 * <p>
 * 支持功能：
 *   - 加载并展示用户信息（昵称、性别、生日、课程、头像）
 *   - 从相册选择头像（压缩为 256x256 后以 Base64 上传）
 *   - 选择性别（男 / 女）
 *   - 选择课程
 *   - 保存用户信息到服务器
 */
public class UserInfoActivity extends ThemedActivity {

    // ==================== 视图绑定 ====================
    private EditText nicknameInput;   // 昵称输入框
    /**
     * Birthday is free text: saveProfile2 sends it trimmed, exactly as typed, with no parsing or
     * validation.
     */
    private EditText birthdayInput;   // 生日输入框
    private TextView sexText;         // 性别展示文本
    private TextView courseText;      // 课程展示文本
    private ImageView avatarView;     // 头像展示图片

    // ==================== 用户数据 ====================
    private int sex = 0;                // 性别：0=未设置, 1=男, 2=女
    /**
     * An empty string means no course. findCourseName then shows "未设置", and saveProfile2 skips
     * storing it in preferences.
     */
    private String courseCode = "";     // 课程编码
    /**
     * Stays empty until a new image is picked; saveProfile2 uses emptiness here to choose between
     * uploading the new image and resending avatarUrl.
     */
    private String avatarBase64 = "";   // 头像 Base64 编码（上传用）
    /**
     * Set together with avatarBase64 from the same JPEG bytes; on save it is written to the local
     * avatar file.
     */
    private byte[] avatarBytes;         // 头像原始字节数组（本地保存用）
    /**
     * Holds whatever the server returned (data: URI, long raw Base64 or http URL); it is resent
     * unchanged when no new avatar was picked.
     */
    private String avatarUrl = "";      // 头像地址（从服务器拉取，URL 或 Base64）

    // ==================== 选择弹窗选项 ====================
    // 仅作 config 绑定前的最终兜底；真正显示以 config course_picker 为准（由方法填充）
    private String[] courseNames = UiLabels.courseNames();
    /**
     * Parallel to courseNames: index i of one array must describe index i of the other, because
     * findCourseName and the course picker both look up by shared index.
     */
    private String[] courseCodes = UiLabels.courseCodes();

    // ====================================================
    // 生命周期
    // ====================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_user_info);

        // 课程弹窗优先用 config 的 course_picker（code/label 可后台可配）
        Map<String, String> coursePicker = RenderConfigProvider.keyedLabels(this, "course_picker");
        // Both arrays are built from the same map, which keeps each code and its label at the same
        // index; a null or empty map keeps the built-in arrays.
        if (coursePicker != null && !coursePicker.isEmpty()) {
            courseCodes = coursePicker.keySet().toArray(new String[0]);
            courseNames = coursePicker.values().toArray(new String[0]);
        }   // config 空 → 沿用内置兜底

        nicknameInput = findViewById(R.id.et_nickname);
        birthdayInput = findViewById(R.id.et_birthday);
        sexText = findViewById(R.id.tv_sex);
        courseText = findViewById(R.id.tv_course);
        avatarView = findViewById(R.id.iv_avatar);

        // Tapping the avatar row opens the album; the result returns through onActivityResult with
        // request code 1001.
        findViewById(R.id.rl_avatar).setOnClickListener(this::onAvatarClicked);

        // 会员等级行与身份中心行：网络拉取当前等级作副标题，点击进入对应页面
        bindMemberSection();

        // Back just finishes the page, so unsaved edits are dropped without asking.
        findViewById(R.id.img_back).setOnClickListener(this::onBackClicked);
        findViewById(R.id.rl_sex).setOnClickListener(this::onSexClicked);
        findViewById(R.id.rl_course).setOnClickListener(this::onCourseClicked);
        findViewById(R.id.tv_save).setOnClickListener(this::onSaveClicked);

        bindCopyLabels();      // 文案可后台配置覆盖（profile_page）
        // Must run before the rebuild, which does nothing while cardItems is empty and needs the
        // dividers in their original layout order.
        collectCardItems();    // 收集卡片内各行（重排之前，供生效名单/列数/排序用）
        refreshCardLayout();   // 按名单过滤、按配置图标渲染、按生效列数重排（网格自适应）

        // Config may arrive after onCreate, so the listener reruns the card rebuild when it does;
        // onDestroy removes it again.
        RenderConfigProvider.addConfigListener(configChangeListener); // config 异步返回后补应用
        // Runs last, so the callback finds every view already bound.
        loadProfile();
    }

    /** config 重新拉取后：用新名单/列数重排卡片 */
    private final RenderConfigProvider.OnConfigChanged configChangeListener =
            this::refreshCardLayout;

    /** profile_page 的 userinfo_group_card 块（生效名单/列数/顺序/自配图标靠它）。 */
    private PageRenderParser.Block findCardBlock() {
        // Catching Throwable means any config failure returns null, which refreshCardLayout treats
        // as no config and so keeps the default card.
        try {  // 任何异常回退默认展示
            List<PageRenderParser.Block> blocks =
                    RenderConfigProvider.pageBlocks(this, "profile_page");
            if (blocks == null) return null;
            for (PageRenderParser.Block b : blocks) {
                // The first available block with this region code wins; blocks that are
                // unavailable or have another code are skipped.
                if (b != null && "userinfo_group_card".equals(b.regionCode) && b.available)
                    return b;
            }
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
        return null;
    }

    /** 用 group_card 收集的各行，按 config 名单/列数/排序重排（config 缺失则保留默认效果）。
     *  列数 N≥2 时以横向 LinearLayout 网格重排（列自等宽填满、行间复用原分隔线）— 无最大限制。 */
    private final LinkedHashMap<String, View> cardItems = new LinkedHashMap<>();
    /**
     * Plain View children of the card, in layout order; the rebuild places them between rows
     * again.
     */
    private final List<View> dividers = new ArrayList<>();

    /**
     * Rebuilds the card: reset visibility, choose the visible rows in config order, add icons,
     * detach every row, then add the rows back as a single column or as a grid. Any exception is
     * logged, and the card is left as it stands at that point.
     */
    private void refreshCardLayout() {
        try {
        ViewGroup card = findViewById(R.id.userinfo_group_card);
        if (card == null || cardItems.isEmpty()) return;
        PageRenderParser.Block group = findCardBlock();
        List<String> sceneCodes = group == null ? null : group.sceneCodes;
        // A value of 0 or 1 gives one row per line; 2 or more packs that many rows side by side on
        // each line.
        int columns = group == null ? 0 : group.gridColumns;   // 0/1=不分栏；≥2=横向网格
        Map<String, String> sceneIcons = group == null ? null : group.sceneIcons;

        // Rows hidden by an earlier config become visible again, so a changed list can bring them
        // back.
        for (View row : cardItems.values()) if (row != null) row.setVisibility(View.VISIBLE);
        List<View> visible = new ArrayList<>();
        if (sceneCodes != null && !sceneCodes.isEmpty()) {
            // Visible order follows the config list; codes are trimmed before lookup, and codes
            // with no matching row are skipped.
            for (String c : sceneCodes) {
                View row = c == null ? null : cardItems.get(c.trim());
                if (row != null) visible.add(row);
            }
            // Rows absent from the list are hidden, but they are still detached and are not
            // re-added below.
            for (Map.Entry<String, View> e : cardItems.entrySet())   // 名单外整卡隐藏
                if (!sceneCodes.contains(e.getKey()) && e.getValue() != null)
                    e.getValue().setVisibility(View.GONE);
        } else {
            visible.addAll(cardItems.values());   // 未配名单 → 保留默认效果（全显示）
        }
        // When no listed code matched a row, this returns before the card is cleared, so the
        // current arrangement stays.
        if (visible.isEmpty()) return;

        // Icons are added before rows are re-parented; they live inside the row views, so they
        // move with them.
        applyCardIcons(sceneIcons);   // 后台引用 → 图标插到文案左侧（编译期场景→图标表）

        // In single-column mode this detaches the rows themselves; in grid mode it only detaches
        // the horizontal wrappers, which still hold their rows.
        card.removeAllViews();
        // A view that still has a parent cannot be added elsewhere, so every row is detached from
        // any old wrapper first.
        for (View row : cardItems.values())   // 网格模式下行仍挂在旧的横向行容器里，先摘下
            if (row != null && row.getParent() instanceof ViewGroup)
                ((ViewGroup) row.getParent()).removeView(row);
        if (columns >= 2) {
            // Example: 5 visible rows with columns 2 give lines [0,1], [2,3] and [4]. The last
            // line holds one row, which then takes the full width.
            for (int i = 0; i < visible.size(); i += columns) {
                int end = Math.min(i + columns, visible.size());
                LinearLayout rowLayout = new LinearLayout(this);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                for (int j = i; j < end; j++) {
                    View v = visible.get(j);
                    ViewGroup.LayoutParams old = v.getLayoutParams();
                    // Width 0 with weight 1 gives each column an equal share of the line; the row
                    // keeps its old height, or wraps content when it had no params.
                    rowLayout.addView(v, new LinearLayout.LayoutParams(
                            0, old == null ? ViewGroup.LayoutParams.WRAP_CONTENT : old.height, 1f));
                }
                card.addView(rowLayout);
                // No divider follows the last line. The divider index i / columns is 0, then 1,
                // and is capped at the last collected divider.
                if (end < visible.size() && !dividers.isEmpty())   // 行间分隔复用原分隔线
                    card.addView(dividers.get(Math.min(i / columns, dividers.size() - 1)));
            }
        } else {
            // Dividers are used in their original order, one between each pair of rows; once they
            // run out, the remaining rows get none.
            int div = 0;
            for (int i = 0; i < visible.size(); i++) {
                card.addView(visible.get(i));
                if (i < visible.size() - 1 && div < dividers.size())
                    card.addView(dividers.get(div++));
            }
        }
        } catch (Throwable e) {
            LogUtils.logIgnored(e);   // 卡片重排异常 → 保留布局默认展示，不影响编辑
        }
    }

    /** 按 config 给各行标题前插入图标（清掉上次加的，幂等；无 config 图标 → 无图标）。 */
    private void applyCardIcons(Map<String, String> sceneIcons) {
        // Only rows that are ViewGroups can hold an icon; any other row is skipped.
        for (Map.Entry<String, View> e : cardItems.entrySet()) {
            if (!(e.getValue() instanceof ViewGroup)) continue;
            ViewGroup row = (ViewGroup) e.getValue();
            // Icons added earlier carry the tag Boolean.TRUE and are removed first, so repeated
            // refreshes replace icons rather than stacking them.
            for (int i = row.getChildCount() - 1; i >= 0; i--)
                if (Boolean.TRUE.equals(row.getChildAt(i).getTag()))
                    row.removeViewAt(i);
            // Without an icon map, this pass leaves each row with no icon at all.
            if (sceneIcons == null || sceneIcons.isEmpty()) continue;
            String code = sceneIcons.get(e.getKey());   // 未配 sceneIcon → 无图标
            // A result of 0 counts as no icon, which covers both an unset code and a code the
            // registry gives 0 for.
            int res = code == null ? 0 : IconRegistry.resOf(code.trim());
            if (res == 0) continue;
            android.widget.ImageView iv = new android.widget.ImageView(this);
            iv.setTag(Boolean.TRUE);
            iv.setImageResource(res);
            // Sizes are in dp: at density 2.0 the icon is 32x32 px with a 12 px right margin.
            float dp = getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Math.round(16 * dp), Math.round(16 * dp));
            lp.gravity = android.view.Gravity.CENTER_VERTICAL;
            lp.rightMargin = Math.round(6 * dp);
            // Index 0 places the icon before the row's title text.
            row.addView(iv, 0, lp);
        }
    }

    /**
     * Each label takes its profile_page config text for the given key, with the string resource
     * passed as the fallback.
     */
    private void bindCopyLabels() {
        Activity a = this;
        String dp = "profile_page";
        RenderConfigProvider.bindCopy((TextView) findViewById(R.id.tv_uinfo_avatar_label),
                a, dp, "row_avatar", getString(R.string.copy_uinfo_avatar));
        RenderConfigProvider.bindCopy((TextView) findViewById(R.id.tv_uinfo_nickname_label),
                a, dp, "row_nickname", getString(R.string.copy_uinfo_nickname));
        RenderConfigProvider.bindCopy((TextView) findViewById(R.id.tv_uinfo_avatar_hint),
                a, dp, "avatar_hint", getString(R.string.copy_uinfo_avatar_hint));
        RenderConfigProvider.bindCopy((TextView) findViewById(R.id.tv_uinfo_reward),
                a, dp, "reward", getString(R.string.copy_uinfo_reward));
    }

    /** 会员等级行与身份中心行：设置副标题并绑定点击跳转。 */
    private void bindMemberSection() {
        // May be null when the layout has no such row; the click binding below checks for that.
        View levelRow = findViewById(R.id.rl_member_level);
        // 身份中心行：本地读已戴身份 → 副标题「已佩戴：xxx」；未戴/读取异常 → 保留布局默认副标题
        try {
            android.widget.TextView replyView = findViewById(R.id.tv_member_profile_identity);
            // Only a non-empty worn identity replaces the subtitle; null, empty or an exception
            // keeps the layout default.
            String wearing = MemberIdentityActivity.loadWearing();
            if (replyView != null && wearing != null && !wearing.isEmpty())
                replyView.setText(getString(R.string.member_profile_identity_worn_fmt, wearing));
        } catch (Throwable e) {
            LogUtils.logIgnored(e);   // 读取异常 → 保留默认副标题
        }
        View identityRow = findViewById(R.id.rl_member_identity);

        // 会员等级行副标题：当前等级 + 经验值（等级基于经验值；网络异常→错误文案）
        android.widget.TextView levelReplyView = findViewById(R.id.tv_member_profile_level);
        // With no stored id the request still goes out, using an empty id.
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // ioToMain delivers the callbacks on the main thread, where they update the subtitle view.
        ApiClients.getIpService().queryVipLevel(uid != null ? uid : "")
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<VipLevelBean>() {
                    @Override public void onSubscribe(Disposable d) { }
                    @Override public void onSuccess(VipLevelBean data) {
                        // A missing body, an empty level list or a missing view leaves the
                        // subtitle unchanged.
                        if (data == null || data.getLevels() == null || data.getLevels().isEmpty()
                                || levelReplyView == null) return;
                        // curIndex is computed by VipGrowth from the growth value and the level
                        // list.
                        int curlv = VipGrowth
                                .of(data.getGrowth(), data.getLevels()).curIndex;

                        String lv = "";
                        // The level name is used only when the index is inside the list and the
                        // name is non-null; otherwise it stays "".
                        if (curlv >= 0 && curlv < data.getLevels().size() && data.getLevels().get(curlv).getLevelName() != null) {
                            lv = data.getLevels().get(curlv).getLevelName();
                        }
                        // Level numbers shown are 1-based: curIndex 2 displays as 3, and a
                        // negative index displays as 1 with an empty name.
                        levelReplyView.setText(getString(R.string.member_profile_level_fmt, (Math.max(curlv, 0)) + 1, lv, data.getGrowth()));
                        Log.e("yhzj","MEMBER_PROFILE_LEVEL "+getString(R.string.member_profile_level_fmt,(Math.max(curlv,0)) + 1, lv, data.getGrowth()));

                    }
                    @Override public void onError(Throwable e) {
                        super.onError(e);
                        // On failure the subtitle switches to the error text instead of keeping
                        // its default.
                        if (levelReplyView != null)
                            levelReplyView.setText(getString(R.string.member_profile_level_error));
                    }
                });

        if (levelRow != null) {
            levelRow.setClickable(true);
            levelRow.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A failure to launch is only logged, and the edit page stays usable.
                    try { startActivity(new Intent(UserInfoActivity.this, MemberLevelActivity.class)); }
                    catch (Throwable e) { LogUtils.logIgnored(e); }   // 入口失败静默，不影响编辑页
                }
            });
        }

        // Same pattern as the level row: a null row is skipped and launch errors are only logged.
        if (identityRow != null) {   // 点击进入身份中心
            identityRow.setClickable(true);
            identityRow.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {try { startActivity(new Intent(UserInfoActivity.this, MemberIdentityActivity.class)); }
                catch (Throwable e) { LogUtils.logIgnored(e); }  }  // 入口失败静默，不影响编辑页
            });
        }
    }

    /** 把各 sceneCode 行（Java 编译期绑定）收进 LinkedHashMap，后台只决定显隐与顺序。 */
    private void collectCardItems() {
        // Keys are the scene codes the config refers to; insertion order is the default order when
        // config gives no list.
        ViewGroup card = findViewById(R.id.userinfo_group_card);
        if (card == null) return;
        // A row missing from the layout is stored as null; refreshCardLayout and applyCardIcons
        // both skip null values.
        cardItems.put("avatar", card.findViewById(R.id.rl_avatar));
        cardItems.put("nickname", card.findViewById(R.id.rl_nickname));
        cardItems.put("sex", card.findViewById(R.id.rl_sex));
        cardItems.put("birthday", card.findViewById(R.id.rl_birthday));
        cardItems.put("course", card.findViewById(R.id.rl_course));
        cardItems.put("member_level", card.findViewById(R.id.rl_member_level));
        cardItems.put("member_identity", card.findViewById(R.id.rl_member_identity));
        // 收集行间分隔线：卡片直接子元素里的纯 View（行都是 ViewGroup，新增 TextView 类行不受影响）
        for (int i = 0; i < card.getChildCount(); i++) {
            View c = card.getChildAt(i);
            // The exact class check counts only bare View instances, so TextView or other subclass
            // children are never taken as dividers.
            if (c.getClass() == View.class) dividers.add(c);   // 纯 View = 分隔线
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops a later config change from rebuilding the card of a destroyed
        // activity.
        RenderConfigProvider.removeConfigListener(configChangeListener);
        super.onDestroy();
    }

    // ====================================================
    // 数据加载
    // ====================================================

    /**
     * 从服务器加载用户信息并填充到界面
     */
    private void loadProfile() {
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");

        // The result arrives on the main thread through ioToMain; a null body is ignored.
        ApiClients.getIpService().getProfile(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<UserProfileBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(UserProfileBean data) {
                        if (data == null) return;
                        // The nickname and birthday fields are overwritten only when the server
                        // sent a value.
                        if (data.getNickname() != null)
                            nicknameInput.setText(data.getNickname() == null ? "" : data.getNickname());
                        if (data.getBirthday() != null) birthdayInput.setText(data.getBirthday() == null ? "" : data.getBirthday());
                        // Sex codes are 0 (not set), 1 and 2; any other value shows as not set but
                        // keeps the muted color only for 0.
                        sex = data.getSex();
                        courseCode = (data.getCourseTypeId() == null ? "" : data.getCourseTypeId());

                        // 展示性别（0=未设置, 1=男, 2=女）
                        String sexLabel = sex == 1 ? "男" : sex == 2 ? "女" : "未设置";
                        sexText.setText(sexLabel);
                        // Unset values use the muted color, and set values use the strong color.
                        sexText.setTextColor(getResources().getColor(sex == 0 ? R.color.color_text_muted : R.color.color_text_strong));

                        // 展示课程名称
                        String courseName = findCourseName(courseCode);
                        courseText.setText(courseName);
                        // The muted color is picked by comparing against the same "未设置" text that
                        // findCourseName returns.
                        courseText.setTextColor(getResources().getColor("未设置".equals(courseName) ? R.color.color_text_muted : R.color.color_text_strong));

                        // 解析并展示头像
                        avatarUrl = data.getAvatar() != null ? data.getAvatar() : "";
                        if (avatarView != null && !avatarUrl.isEmpty()) {
                            try {
                                // 判断是否为 Base64 格式（含 data: 前缀或长度较长）
                                if (avatarUrl.startsWith("data:") || avatarUrl.length() > 200) {
                                    String base64Data = avatarUrl.startsWith("data:")
                                            ? avatarUrl.substring(avatarUrl.indexOf(",") + 1)
                                            : avatarUrl;
                                    // Bytes that do not decode to an image give a null bitmap,
                                    // which clears the view.
                                    byte[] bytes = Base64.decode(base64Data, Base64.NO_WRAP);
                                    avatarView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                                } else if (avatarUrl.startsWith("http")) {
                                    // 网络 URL，直接用 Glide 加载
                                    Glide.with(UserInfoActivity.this)
                                            .load(avatarUrl)
                                            .into(avatarView);
                                }
                            } catch (Exception e) {
                                LogUtils.logIgnored(e);
                            }
                        } else if (avatarView != null) {
                            // 从本地文件加载头像
                            File file = LocalAvatarFile.getLocalAvatarFile(UserInfoActivity.this);
                            if (file != null) {
                                try {
                                    Glide.with(UserInfoActivity.this)
                                            .load(file)
                                            .into(avatarView);
                                } catch (Exception e) {
                                    LogUtils.logIgnored(e);
                                }
                            }
                        }
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // A network error shows a toast, and the fields keep their layout
                        // defaults.
                        Toast.makeText(UserInfoActivity.this, getString(R.string.copy_java_user_info_activity_001), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 根据课程编码查找对应的课程名称
     */
    private String findCourseName(String code) {
        // Linear scan over the parallel arrays; a null code never equals any entry, so it yields
        // "未设置".
        for (int i = 0; i < courseCodes.length; i++) {
            if (courseCodes[i].equals(code)) {
                return courseNames[i];
            }
        }
        return "未设置";
    }

    // ====================================================
    // 头像选择
    // ====================================================

    /**
     * 点击头像区域 — 请求相册权限并打开相册选取图片
     */
    private void onAvatarClicked(View v) {
        pickAvatar();
    }

    /**
     * 打开系统相册选取头像图片
     */
    private void pickAvatar() {
        // The request code must match the 1001 checked in onActivityResult.
        PermissionPicker.openAlbumOrToast(this, 1001, R.string.copy_java_user_info_activity_002);
    }

    /**
     * 处理相册返回的图片结果
     * 将图片裁剪为中心正方形并缩放至 256x256，转为 Base64 编码并展示
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a URI are ignored.
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                // 读取原始图片
                InputStream in = getContentResolver().openInputStream(data.getData());
                // The stream is read fully before it is closed.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (in != null) in.close();

                // Content that does not decode as an image stops here, and the avatar fields stay
                // unchanged.
                if (bitmap == null) {
                    Toast.makeText(this, getString(R.string.copy_java_user_info_activity_003), Toast.LENGTH_SHORT).show();
                    return;
                }

                // 裁剪为中心正方形
                int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                Bitmap squareBitmap = Bitmap.createBitmap(bitmap,
                        (bitmap.getWidth() - size) / 2,
                        (bitmap.getHeight() - size) / 2,
                        size, size);

                // 缩放至 256x256
                Bitmap compressed = Bitmap.createScaledBitmap(squareBitmap, 256, 256, true);
                // createBitmap can return the source itself when the crop covers the whole image,
                // so recycling both would recycle it twice.
                if (squareBitmap != bitmap) squareBitmap.recycle();
                bitmap.recycle();

                // 压缩为 JPEG 并转为 Base64
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 80; these bytes are both uploaded and saved locally.
                compressed.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                compressed.recycle();

                byte[] imageBytes = baos.toByteArray();
                // NO_WRAP keeps the Base64 on one line with no line breaks inside it.
                avatarBase64 = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
                avatarBytes = baos.toByteArray();

                // 展示预览
                avatarView.setImageBitmap(BitmapFactory.decodeByteArray(
                        baos.toByteArray(), 0, baos.size()));

                // The new avatar is only held in fields; it reaches the server only when the user
                // saves.
                Toast.makeText(this, getString(R.string.copy_java_user_info_activity_004), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any failure shows a toast; fields assigned before the failure point stay
                // assigned.
                Toast.makeText(this, getString(R.string.copy_java_user_info_activity_005), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ====================================================
    // 性别选择
    // ====================================================

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * 点击性别行 — 弹出性别选择对话框
     */
    private void onSexClicked(View v) {
        showSexPicker();
    }

    private void onSaveClicked(View v) {
        // Validation, the local avatar save and the upload all happen in saveProfile2.
        saveProfile2();
    }

    /**
     * 显示性别选择弹窗
     */
    private void showSexPicker() {
        // A null config title falls back to the string resource.
        String sextitle = RenderConfigProvider.copyOverride(this, "profile_page", "dialog_sex");
        new AlertDialog.Builder(this)
                .setTitle(sextitle != null ? sextitle : getString(R.string.copy_java_user_info_activity_009))
                .setItems(new String[]{"男", "女"}, (dialog, which) -> {
                    // Item 0 maps to sex 1 and item 1 maps to sex 2, matching the codes
                    // loadProfile reads.
                    sex = which == 0 ? 1 : 2;
                    sexText.setText(which == 0 ? getString(R.string.copy_java_user_info_activity_010) : getString(R.string.copy_java_user_info_activity_011));
                    sexText.setTextColor(getResources().getColor(R.color.color_text_strong));
                })
                .show();
    }

    // ====================================================
    // 课程选择
    // ====================================================

    /**
     * 点击课程行 — 弹出课程选择列表
     */
    private void onCourseClicked(View v) {
        showCoursePicker();
    }

    /**
     * 显示课程选择弹窗
     */
    private void showCoursePicker() {
        // 标题文案可由 config copy_override(dialog_course) 覆盖，无则内置兜底
        String t = RenderConfigProvider.copyOverride(this, "profile_page", "dialog_course");
        new AlertDialog.Builder(this)
                .setTitle(t != null ? t : getString(R.string.copy_java_user_info_activity_012))
                .setItems(courseNames, (dialog, which) -> {
                    // which indexes courseNames, the array shown in the list, so courseCodes must
                    // keep the same order.
                    courseCode = courseCodes[which];
                    courseText.setText(courseNames[which]);
                    courseText.setTextColor(getResources().getColor(R.color.color_text_strong));
                })
                .show();
    }

    // ====================================================
    // 保存用户信息
    // ====================================================

    /**
     * 收集输入数据，校验昵称后保存到服务器
     * 上传字段：userId, 昵称, 头像, 性别, 生日, 课程编码
     */
    private void saveProfile2() {
        String nickname = nicknameInput.getText().toString().trim();
        // An empty or all-space nickname stops the save before anything is written.
        if (TextUtils.isEmpty(nickname)) {
            Toast.makeText(this, getString(R.string.copy_java_user_info_activity_006), Toast.LENGTH_SHORT).show();
            return;
        }

        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        String birthday = birthdayInput.getText().toString().trim();
        // Sends the new Base64 when one was picked; otherwise it resends the server value, which
        // may be "".
        String head = TextUtils.isEmpty(avatarBase64) ? avatarUrl : avatarBase64;

        // 新选了头像时按 userId 保存到本地文件
        boolean profileHasAvatar = !TextUtils.isEmpty(avatarBase64) && avatarBytes != null;
        // The local file is written before the upload, so it is kept even when the save then
        // fails.
        if (profileHasAvatar) {
            LocalAvatarFile.saveLocalAvatar(this, userId, avatarBytes);
        }

        ApiClients.getIpService().saveProfile(userId, nickname, head, sex, birthday, courseCode)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(Object data) {
                        Toast.makeText(UserInfoActivity.this, getString(R.string.copy_java_user_info_activity_007), Toast.LENGTH_SHORT).show();
                        // Reported only after the server accepts the save.
                        TaskEventReporter.reportOnce("profile");   // 资料保存成功 → 上报「完善资料」事件
                        // 保存课程选择到偏好
                        if (!courseCode.isEmpty()) {
                            // An empty course code leaves any stored preference unchanged.
                            AppPreferences.getInstance().putString("user_choose_course_code", courseCode);
                        }
                        // The page closes only on success; on failure it stays open so the user
                        // can retry.
                        finish();
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // The server message is appended to the failure text.
                        Toast.makeText(UserInfoActivity.this, getString(R.string.copy_java_user_info_activity_008) + msg, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // ====================================================
    // 静态启动方法
    // ====================================================

    /**
     * 启动用户信息页的便捷方法
     *
     * @param activity 来源页面上下文
     */
    public static void start(Activity activity) {
        // The caller's activity is the launch context, so no extra flags are needed.
        activity.startActivity(new Intent(activity, UserInfoActivity.class));
    }
}
