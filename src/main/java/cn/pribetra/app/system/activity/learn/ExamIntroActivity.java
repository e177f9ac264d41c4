/*
 * Shows the pre-exam page, then on start either reuses a previously fetched paper or requests a
 * new one and opens the exam screen. onCreate reads the scene and course extras and the stored
 * user id, fills the text from render-config overrides, and asks for the remaining quota. The
 * start tap checks login and subject, and then tries the cache. The cache is a file in internal
 * storage (questions JSON) plus three preference keys (minutes, user exam id, exam id).
 * cacheMockPaper writes all four together, and the start tap reads them. Without a usable cache,
 * the page disables the start button, reports the scene use, then fetches, caches and launches.
 * Each network outcome re-enables the button.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.entity.learn.CoinProductBean;
import cn.pribetra.app.entity.learn.MockPaperBean;
import cn.pribetra.app.entity.learn.SceneQuotaBean;
import cn.pribetra.app.entity.learn.TodayNewCountBean;
import cn.pribetra.app.entity.learn.UseSceneBean;
import cn.pribetra.app.system.activity.base.ThemedActivity;
import cn.pribetra.app.system.activity.login.ChooseSubjectActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.ContentAccessUtils;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.SceneQuotaBadge;
import cn.pribetra.app.view.CommonTitleBar;

import com.google.gson.Gson;

import io.reactivex.disposables.Disposable;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Intro page shown before a mock exam. Start either reuses a cached paper or reports scene use and
 * fetches a new one. Both paths hand off to SelmeTroActivity and finish this page.
 */
public class ExamIntroActivity extends ThemedActivity {

    /**
     * Used for the title bar, for the toasts and for the exam title passed on. It can be null when
     * the extra is absent, and the title bar then falls back to a fixed title.
     */
    private String sceneName;
    /**
     * Sent twice in the useScene request, in the second and fourth argument positions.
     */
    private String sceneCode;
    /**
     * Never null after onCreate, where a missing extra becomes "". An empty or blank value blocks
     * the start tap.
     */
    private String courseTypeId;

    /**
     * Read from the "user_id" preference with "" as the default. An empty value stops the start
     * tap, the quota request and the coin preload.
     */
    private String userId;
    /**
     * Disabled while a paper fetch is running. restoreStartButton re-enables it on both success
     * and error.
     */
    private TextView startButton;

    /** 启动考试须知页；courseTypeId 为 null 时按空串传入。 */
    public static void launch(Context ctx, String sceneName, String sceneCode, String courseTypeId) {
        // These extra keys must match the ones read in onCreate.
        Intent intent = new Intent(ctx, ExamIntroActivity.class);
        intent.putExtra("scene_name", sceneName);
        intent.putExtra("scene_code", sceneCode);
        intent.putExtra("course_type_id", courseTypeId == null ? "" : courseTypeId);
        ctx.startActivity(intent);
    }


    /**
     * 在顶部显示剩余模考次数及场景附加信息。
     * 后台文案可覆盖本地文案，含 % 时按剩余次数格式化。
     */
    private void showQuotaRemain(int remain) {
        // quotaLine is assigned only in loadQuota, so this returns early until that method has
        // run.
        if (quotaLine == null) return;
        SceneQuotaBadge.refreshSceneQuota(this);


        // 后台文案优先（%d = remain），未配置时用本地文案
        String lineDefault = null;
        try {
            String ov = RenderConfigProvider.copyOverride(
                    this, "ExamIntroActivity", "view.tv_ei_quota_line");
            if (ov != null && !ov.trim().isEmpty()) {
                // An override such as "剩余 %d 次" with remain 3 becomes "剩余 3 次". A bare "%" with no
                // valid conversion throws inside format. The catch then leaves lineDefault null,
                // so the local string is used.
                if (ov.contains("%")) {
                    lineDefault = String.format(Locale.CHINA, ov, remain);
                } else lineDefault = ov;
            }
        } catch (Exception e) { LogUtils.logIgnored(e); }
        String quotaItem = lineDefault != null ? lineDefault
                : getString(R.string.copy_quota_remain_fmt, remain);
        // The result is the subtitle, then " · " and the quota text, then whatever buildExtraInfo
        // returns. That value starts with its own " · " when it is not empty.
        String text = getString(R.string.copy_ei_sub) + " · " + quotaItem + buildExtraInfo();
        quotaLine.setText(text);
    }

    /** 给 labelId 文本里第一个全角冒号 "：" 之前的内容加粗；没有冒号时整段加粗。 */
    private void boldBeforeColon(int labelId) {
        TextView tv = findViewById(labelId);
        if (tv == null) return;
        String s = tv.getText().toString();
        // Only the full-width colon counts, so "规则:内容" with an ASCII colon gets bolded in full.
        // "规则：内容" gets bold on "规则" (idx 2).
        int idx = s.indexOf("：");
        if (idx < 0) idx = s.length();
        SpannableString ss = new SpannableString(s);
        // When the text starts with the colon, idx is 0 and the span covers nothing.
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ss);
    }

    /** 全部文案 key 化：无中台配置 = 沿用写死的原文；运营可在 ExamIntroActivity 节改写。
     *  考试时长：中台填了就用中台的，没填保留后端/缓存的。 */
    private void bindCopyTexts() {
        bindCopy(R.id.tv_intro_title, "view.tv_intro_title");
        TextView tvIntroTime = findViewById(R.id.tv_intro_time);
        if (tvIntroTime != null) {
            // The minutes go into the view before bindCopy at the next call. The text passed as
            // its fallback is then the resolved number, not the layout's text.
            int examTimeMinutes = resolveExamTime(
                    AppPreferences.getInstance().getIntOrDefault("mock_paper_cache_time", 120));
            tvIntroTime.setText(String.valueOf(examTimeMinutes));
        }
        bindCopy(R.id.tv_intro_time, "view.tv_intro_time");
        bindCopy(R.id.tv_intro_rule_1, "view.tv_intro_rule_1");
        bindCopy(R.id.ei_rules, "view.ei_rules");
        bindCopy(R.id.tv_exam_intro_row, "view.tv_exam_intro_row");
    }

    private void bindCopy(int viewId, String key) {
        TextView v = findViewById(viewId);
        if (v == null) return;
        // The view's current text is passed as the fallback copy, so anything written to the view
        // before this call becomes the default.
        RenderConfigProvider.bindCopy(v, this, "ExamIntroActivity", key, v.getText());
    }

    // ── MockPaper 预获取缓存（内部存储 + prefs） ──

    /** 清除已缓存的模考试卷 JSON，强制下次重新抽题。 */
    public static void deleteMockPaperCache() {
        try {
            // Uses the application instance instead of an activity, so this static method works
            // without this page.
            android.content.Context ctx = cn.pribetra.app.app.HjApplication.getInstance();
            java.io.File f = new java.io.File(ctx.getFilesDir(), "mock_paper_cache.json");
            // A failed delete is ignored. readMockPaperCache would then still find the file.
            if (f.exists()) f.delete();
        } catch (Exception e) { LogUtils.logIgnored(e); }
    }

    /**
     * 拼接模考场景的金币消耗与离线有效天数两段附加信息。
     * 两者都没有（或取不到配额）时返回空串。
     */
    private String buildExtraInfo() {
        try {
            // Looks up the quota entry under the "paper_view" scene key. A missing entry yields no
            // extra text.
            SceneQuotaBean entry = SceneQuotaBadge.getSceneQuota2("paper_view");
            if (entry == null) return "";
            StringBuilder sb = new StringBuilder();
            // A negative coin cost is clamped to 0, so it adds nothing. With cost 5 and 7 days the
            // result is " · <coin text> · <offline text>".
            int coin = Math.max(0, entry.getCoinCost());
            if (coin > 0) sb.append(" · ").append(getString(R.string.copy_perm930_exam_alt_coin_fmt, coin));
            // A null expire-days value counts as 0 and adds nothing.
            int days = entry.getExpireDays() == null ? 0 : entry.getExpireDays();
            if (days > 0) sb.append(" · ").append(getString(R.string.copy_perm930_exam_offline_fmt, days));
            return sb.toString();
        } catch (Throwable t) { LogUtils.logIgnored(t); return ""; }
    }

    /** 先上报场景使用次数并提示，无论结果如何都继续抽题。 */
    private void checkUsageThenFetch() {
        // VIP 或豁免时跳过预检直接抽题
        boolean unlocked = CoinManager.isVip(this) || ContentAccessUtils.isAccessLocked(this);
        // When this is true, the page skips the useScene report and fetches right away after a
        // toast.
        if (unlocked) {
            Toast.makeText(this, getString(R.string.copy_java_exam_intro_activity_005) + sceneName + getString(R.string.copy_java_exam_intro_activity_011), Toast.LENGTH_SHORT).show();
            fetchMockPaper();
            return;
        }
        // Both the success and the error path go on to fetchMockPaper, so the scene report never
        // stops the exam from loading. The 8-second timeout caps how long the report can delay it.
        ApiClients.getIpService()
                .useScene(userId, sceneCode, courseTypeId, sceneCode)
                .timeout(8, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<UseSceneBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(UseSceneBean bean) {
                        if (bean != null) {
                            int used = bean.getUsed();
                            // A negative limit is shown as a text label in place of a number. For
                            // example, used 2 with limit -1 shows "（2/<label>）".
                            int limit = bean.usableLimit();
                            // Exhaustion changes only the toast wording. The fetch at the end
                            // still runs.
                            if (bean.isExhausted()) {
                                Toast.makeText(ExamIntroActivity.this,
                                        getString(R.string.copy_java_exam_intro_activity_006) + used + "/" + limit + getString(R.string.copy_java_exam_intro_activity_012),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ExamIntroActivity.this,
                                        getString(R.string.copy_java_exam_intro_activity_007) + sceneName + "（" + used + "/" + (limit < 0 ? getString(R.string.copy_java_exam_intro_activity_013) : limit) + "）",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        fetchMockPaper();
                    }

                    @Override
                    public void onNetError(int code, String error) {
                        // 静默放行，不弹 toast
                        fetchMockPaper();
                    }
                });
    }

    /** 抽题并进入考试；失败时恢复开始按钮并提示。 */
    private void fetchMockPaper() {
        // The timeout here is much longer than the 8-second scene report. Both outcomes call
        // restoreStartButton.
        ApiClients.getIpService()
                .mockGetRandomPaper(userId, courseTypeId, 50)
                .timeout(45, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<MockPaperBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(MockPaperBean data) {
                        restoreStartButton();
                        // A null bean or an empty question list keeps this page open with a toast
                        // instead of launching.
                        if (data != null && data.getQuestions() != null && !data.getQuestions().isEmpty()) {
                            // The same JSON string is cached and passed on, so a later cached
                            // start gives SelmeTroActivity identical input.
                            String questionsJson = new Gson().toJson(data.getQuestions());
                            // The server's exam time is only the fallback. A valid render-config
                            // override wins over it.
                            int timeMin = resolveExamTime(data.getExamTime());
                            // The cache is written before launching, so a later start on this page
                            // can skip the network.
                            cacheMockPaper(questionsJson, timeMin, data.getUserExamId(), data.getExamId());
                            SelmeTroActivity.startWithJsonIds(ExamIntroActivity.this,
                                    questionsJson, sceneName + " · 模拟考试", timeMin, data.getUserExamId(), data.getExamId());
                            // The page closes once the exam screen starts, so going back does not
                            // return here.
                            finish();
                        } else {
                            Toast.makeText(ExamIntroActivity.this,
                                    getString(R.string.copy_java_exam_intro_activity_008), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onNetError(int code, String error) {
                        restoreStartButton();
                        Toast.makeText(ExamIntroActivity.this,
                            getString(R.string.copy_java_exam_intro_activity_009)+error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /** 读取内部存储的预获取试卷 JSON */
    private static String readMockPaperCache() {
        try {
            android.content.Context ctx = cn.pribetra.app.app.HjApplication.getInstance();
            java.io.File f = new java.io.File(ctx.getFilesDir(), "mock_paper_cache.json");
            // A missing file returns null, which onStartClicked treats as no cache.
            if (!f.exists()) return null;
            // The buffer is sized from the file length cast to int and filled by one read call.
            byte[] buf = new byte[(int) f.length()];
            java.io.FileInputStream fis = new java.io.FileInputStream(f);
            fis.read(buf);
            fis.close();
            return new String(buf, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** 把试卷 JSON 写入内部存储，时长和两个考试 id 写入 prefs */
    private static void cacheMockPaper(String questionsJson, int timeMin, String userExamId, String examId) {
        try {
            // Each new paper overwrites the previous cache file.
            File f = new File(HjApplication.getInstance().getFilesDir(), "mock_paper_cache.json");
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(questionsJson.getBytes("UTF-8"));
            fos.close();
            AppPreferences.getInstance().putInt("mock_paper_cache_time", timeMin);
            // Null ids are stored as "". A cache whose user exam id is "" is later deleted instead
            // of used.
            AppPreferences.getInstance().putString("mock_paper_cache_user_exam_id", userExamId == null ? "" : userExamId);
            AppPreferences.getInstance().putString("mock_paper_cache_exam_id", examId == null ? "" : examId);
        } catch (Exception e) { LogUtils.logIgnored(e); }
    }

    private TextView quotaLine;

    /** 重置开始按钮为可用状态 */
    private void restoreStartButton() {
        // Called from observer callbacks that run on the main thread through ioToMain, so touching
        // the view here is allowed.
        startButton.setEnabled(true);
        startButton.setText(startButton.getContext().getString(R.string.copy_java_exam_intro_activity_002));
    }

    /** 读当前剩余模考次数，显示到顶部——VIP 静默不显示 */
    private void loadQuota() {
        // This assignment is what lets showQuotaRemain draw anything.
        quotaLine = (TextView) findViewById(R.id.tv_ei_quota_line);
        if (quotaLine == null) return;
        // An exception from the VIP check is logged and the page goes on as if the user were not
        // VIP.
        try { if (CoinManager.isVip(this)) return; } catch (Exception e) { LogUtils.logIgnored(e); }
        if (userId == null || userId.isEmpty()) return;
        try {
            ApiClients.getIpService().getTodayNewCount(userId)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<TodayNewCountBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(TodayNewCountBean data) {
                            if (data == null) return;
                            // 负数视作 0
                            int n = data.getRemain();
                            // A remain of -2 is shown as 0.
                            if (n < 0) n = 0;
                            showQuotaRemain(n);
                        }
                    });
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }


    private void onStartClicked() {
        // 未登录：提示后直接返回
        if (userId == null || userId.isEmpty()) {
            Toast.makeText(this, getString(R.string.copy_java_exam_intro_activity_003), Toast.LENGTH_SHORT).show();
            return;
        }
        // 无科目：拦住并唤科目选择
        if (courseTypeId == null || courseTypeId.trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.copy_exam_intro_need_course), Toast.LENGTH_LONG).show();
            try {
                ChooseSubjectActivity.start(this, 0, "");
            } catch (Exception ignore) {
                LogUtils.logIgnored(ignore);
            }
            return;
        }
        try {
            // 1. 检查预获取缓存：userExamId 为空时视为无效缓存
            String cached = readMockPaperCache();
            // The cache is used only when the user exam id preference is non-empty. A file with id
            // "" is deleted and a new paper is fetched.
            if (cached != null) {
                String cachedUserExamId = AppPreferences.getInstance()
                        .getStringOrDefault("mock_paper_cache_user_exam_id", "");
                String cachedExamId = AppPreferences.getInstance()
                        .getStringOrDefault("mock_paper_cache_exam_id", "");
                if (cachedUserExamId == null || cachedUserExamId.isEmpty()) {
                    // 缓存无效 → 删除缓存，走正常流程重新获取
                    deleteMockPaperCache();
                } else {
                    // Cached minutes pass through resolveExamTime again, so a newer override also
                    // applies to a cached paper.
                    int timeMin = resolveExamTime(AppPreferences.getInstance()
                            .getIntOrDefault("mock_paper_cache_time", 120));
                    Toast.makeText(ExamIntroActivity.this,
                            getString(R.string.copy_java_exam_intro_activity_004), Toast.LENGTH_SHORT).show();
                    SelmeTroActivity.startWithJsonIds(this, cached,
                            sceneName + " · 模拟考试", timeMin, cachedUserExamId, cachedExamId);
                    finish();
                    return;
                }
            }
        } catch (Exception e) { LogUtils.logIgnored(e); }
        // 2. 无缓存，降级为原流程（手动获取）
        startButton.setEnabled(false);
        startButton.setText(startButton.getContext().getString(R.string.copy_java_exam_intro_activity_001));
        // onCreate also runs this, so the coin request is sent a second time here.
        loadCoinProducts();  // 开始考试前预加载金币商品
        checkUsageThenFetch();
    }

    /**
     * 解析考试时长（分钟）：中台 view.tv_intro_time 的覆盖优先——未配置或解析不出整数时
     * 用 fallback，并写 Log 说明时长来源：fallback > 0 取后端/缓存，否则兜底 120。
     */
    private int resolveExamTime(int fallback) {
        String ov = RenderConfigProvider.copyOverride(this, "ExamIntroActivity", "view.tv_intro_time");
        int minutes = parseDurationMinutes(ov);
        String source;
        // An override of "90分钟" gives 90 from the config. With no usable override and fallback 0,
        // the result is 120.
        if (minutes > 0) {
            source = "考试时长=" + minutes + " 分钟 来源=中台配置 view.tv_intro_time";
        } else {
            minutes = fallback > 0 ? fallback : 120;
            source = "考试时长=" + minutes + " 分钟 来源=" + (fallback > 0 ? "后端/缓存" : "兜底 120")
                    + "（中台 " + "view.tv_intro_time" + " 未配或解析失败）";
        }
        // Logs the chosen minutes and where they came from on every call, including the ones from
        // bindCopyTexts and the cache path.
        android.util.Log.i("ExamIntro", source);
        return minutes;
    }

    /** 从中台覆盖文本里抠考试时长（分钟）：认「123」「123分」「123分钟」「123min」等写法，
     *  纯文案解析不出返回 -1。 */
    private static int parseDurationMinutes(String ov) {
        if (ov == null) return -1;
        String s = ov.trim();
        int i = 0;
        int n = s.length();
        while (i < n && Character.isDigit(s.charAt(i))) i++;
        if (i == 0) return -1;                                    // 开头没整数 → 不是时长文案
        String rest = s.substring(i).trim();
        // "90 分钟" leaves "分钟" after the trim and is accepted. "90分钟左右" is rejected.
        if (!rest.isEmpty() && !rest.equals("分") && !rest.equals("分钟")
                && !rest.equalsIgnoreCase("m") && !rest.equalsIgnoreCase("min")
                && !rest.equalsIgnoreCase("mins") && !rest.equalsIgnoreCase("minute")
                && !rest.equalsIgnoreCase("minutes")) {
            return -1;                                            // 整数后带了别的内容 → 不认
        }
        try {
            // A digit run too long for int throws NumberFormatException, which is turned into -1.
            int v = Integer.parseInt(s.substring(0, i));
            // Values outside 1 to 600 are rejected, so resolveExamTime uses its fallback.
            return (v >= 1 && v <= 600) ? v : -1;                 // 越界视为配错，走兜底
        } catch (NumberFormatException ignore) {
            return -1;
        }
    }

    // ── 金币系统：预加载金币商品 ────────────────

    /** 调服务器预加载金币商品信息，同步 VIP 到期时间。失败不影响主流程。 */
    private void loadCoinProducts() {
        try {
            if (userId == null || userId.isEmpty()) return;
            ApiClients.getIpService()
                    .getCoinProducts(userId, courseTypeId)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<CoinProductBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(CoinProductBean bean) {
                            // Only a non-empty VIP end date is synced. The rest of the product
                            // data is not read here.
                            if (bean != null && bean.getVipEnd() != null
                                    && !bean.getVipEnd().isEmpty()) {
                                CoinManager.syncVipExpiry(ExamIntroActivity.this,
                                        bean.getVipEnd());
                            }
                        }

                        @Override
                        public void onNetError(int code, String error) {
                            // 预加载失败静默忽略，不影响主流程
                        }
                    });
        } catch (Exception e) { LogUtils.logIgnored(e); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_intro);

        Intent intent = getIntent();
        sceneName = intent.getStringExtra("scene_name");
        sceneCode = intent.getStringExtra("scene_code");
        courseTypeId = intent.getStringExtra("course_type_id");
        // Sets up the invariant that courseTypeId is never null.
        if (courseTypeId == null) courseTypeId = "";
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");

        // 标题栏用场景名，方便用户确认自己进入的是哪个模考
        CommonTitleBar bar = findViewById(R.id.common_title_exam_intro);
        if (bar != null) {
            bar.setmTitle(sceneName == null ? "模拟考试" : sceneName);
        }

        startButton = findViewById(R.id.tv_intro_start);
        // startButton must be assigned here, because restoreStartButton and onStartClicked use it
        // without a null check.
        startButton.setOnClickListener(v -> onStartClicked());

        // 预加载金币商品
        loadCoinProducts();

        // 中台文案全部 key 化——无配置 = 沿用原文
        bindCopyTexts();

        // 顶部显示剩余模考次数（VIP 不显示）
        loadQuota();

        // 规则冒号前的标签加粗
        boldBeforeColon(R.id.tv_intro_rule_1);
        // Bolding runs after bindCopyTexts, so it works on whatever text the copy binding left in
        // each rule view.
        boldBeforeColon(R.id.tv_intro_rule_2);
        boldBeforeColon(R.id.tv_intro_rule_3);
        boldBeforeColon(R.id.tv_intro_rule_4);
    }
}
