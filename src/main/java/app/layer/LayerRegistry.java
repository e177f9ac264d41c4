/*
 * Builds a static map from layer code to AxisSystem node once, during class initialization, and
 * answers lookups from it. initLayers first registers a default node for every sequence number of
 * each category. The question-bank and business builders then put detailed nodes with entries,
 * typed exits, labels and metrics, and each replaces any earlier node stored under the same code.
 * getLayers hands out a read-only copy of the nodes in map order. findLayer resolves a trimmed
 * code, falls back to unknownLayer and logs only misses that match CODE_PATTERN.
 */
package app.layer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 层注册表：按分类登记全部层号，未知 layerCode 兜底到 {@link #unknownLayer}。
 */
public final class LayerRegistry {

    /**
     * Shared fallback node that findLayer returns for null, blank and unregistered codes. It is
     * built with background() but is never passed to register or registerChecked, so this instance
     * is never among the values getLayers returns.
     */
    public static final AxisSystem unknownLayer = AxisSystem.builder("unknown", "未知层")
            .background()
            .build();

    /**
     * Keyed by each node's getCode(). As a LinkedHashMap it iterates in first-insertion order: a
     * later put under an existing code replaces the node but keeps its original slot, while a new
     * code such as content.L3#video is appended when it is registered. Static initializers run in
     * text order, so this declaration must stay above the static block that fills it.
     */
    private static final Map<String, AxisSystem> LAYERS = new LinkedHashMap<>();

    /** 查重登记：同 code 已注册时记入重复码列表，并覆盖原登记。 */
    private static final List<String> duplicateCodes = new ArrayList<>();

    /**
     * Not set where it is declared. The static block assigns it only after initLayers returns, so
     * anything reached during registration must not call findLayer, whose miss path would
     * dereference a still-null pattern.
     */
    private static final Pattern CODE_PATTERN;

    static {
        // Fills LAYERS before any caller outside the initializer can read it; initLayers explains
        // why its three stages run in that order.
        initLayers();
        // Accepts dot-separated words of letters or underscores whose last segment is one
        // upper-case letter followed by digits. For example, content.L13 and user.U12 match.
        // content.L3#video fails on the '#', content fails for lacking a dot, and content.l3 fails
        // on the lower-case letter.
        CODE_PATTERN = Pattern.compile("^[A-Za-z_]+(\\.[A-Za-z_]+)*\\.[A-Z]\\d+$");
    }

    /**
     * Copies the current values into a new ArrayList before wrapping it, so each call allocates a
     * fresh snapshot in LAYERS iteration order. Mutating calls on the result throw
     * UnsupportedOperationException, and because it is a copy, even those could not alter the map.
     */
    public static List<AxisSystem> getLayers() {
        return Collections.unmodifiableList(new ArrayList<>(LAYERS.values()));
    }

    /**
     * Resolves a code to its node and never returns null: null input and every miss yield
     * unknownLayer. Surrounding whitespace is ignored, so " content.L8 " finds the same node as
     * content.L8.
     */
    public static AxisSystem findLayer(String layerCode) {
        // Checked before trim, so a null code cannot throw.
        if (layerCode == null) return unknownLayer;
        // The lookup is exact and case-sensitive after trimming, so Content.L8 misses.
        AxisSystem layer = LAYERS.get(layerCode.trim());
        if (layer != null) return layer;
        // 未知兜底：形态合法才提示（多为层号拼写错/注册表漏登记），避免自定义 code 刷屏。
        String c = layerCode.trim();
        // Logs only well-formed codes. content.L13 writes a log line and returns unknownLayer.
        // Free-form text, a blank string or a suffixed miss such as content.L3#vidoe returns
        // unknownLayer silently. Every miss logs again, because nothing records which codes were
        // already reported.
        if (!c.isEmpty() && CODE_PATTERN.matcher(c).matches()) {
            DebugLog.log("LayerRegistry", "未知 layerCode=\"" + c + "\" → GENERIC 兜底（请核对层号拼写）");
        }
        return unknownLayer;
    }

    /**
     * Linear scan used by registerCategory. A null or empty array means no sequence is blocked and
     * yields false.
     */
    private static boolean containsIndex(int[] arr, int v) {
        if (arr == null) return false;
        for (int x : arr) if (x == v) return true;
        return false;
    }

    /**
     * Unconditional put used by both detailed builders. Replacing an existing code, such as a
     * default from registerCategories, leaves no trace in duplicateCodes.
     */
    private static void register(AxisSystem l) {
        LAYERS.put(l.getCode(), l);
    }

    /**
     * Used only by registerCategory. When the code is already present it is added to
     * duplicateCodes, but only the first time, so a code seen three times is listed once. The new
     * node replaces the old one in either case.
     */
    private static void registerChecked(AxisSystem l) {
        if (LAYERS.containsKey(l.getCode()) && !duplicateCodes.contains(l.getCode())) {
            duplicateCodes.add(l.getCode());
        }
        LAYERS.put(l.getCode(), l);
    }

    /** 注册：先按分类登记全部层号的默认节点，再覆盖注册题库域 / 业务域的详细层。 */
    private static void initLayers() {
        // Order matters. Category defaults go in first so that detailed nodes from the two
        // builders replace any default stored under the same code. Running registerCategories last
        // would put bare defaults back over every detailed node sharing a code. Within each
        // builder, a later register under an existing code would likewise win.
        registerCategories();
        buildQuestionBankLayers();
        buildBusinessLayers();
    }

    /**
     * 题库域（content 分类）各层及用户报告/设置层：入口、出边与度量来源。
     */
    private static void buildQuestionBankLayers() {
        // Root of the content chain. Unlike every other layer in this builder it sets no metricId,
        // and it is the only layer anywhere here with a PARALLEL exit, to ops.O1. Layers in this
        // builder attach a PageSourceInfo through metricSource, whereas buildBusinessLayers only
        // sets metricName.
        register(AxisSystem.builder("content.L1", "大科目")
                .entry("QuestionBankFragment.btn_select_subject")
                .exit(ExitKind.DRILL, "content.L2").exit(ExitKind.CROSS, "task.T6")
                .exit(ExitKind.CROSS, "product.P4").exit(ExitKind.CROSS, "content.L6")
                .exit(ExitKind.CROSS, "coin.C5").exit(ExitKind.CROSS, "content.L8")
                .exit(ExitKind.CROSS, "user.U6").exit(ExitKind.CROSS, "coin.C2")
                .exit(ExitKind.PARALLEL, "ops.O1").label("tree")
                .metricSource(PageSourceInfo.of("科目选择完成率", "完成选科的会话数", "进入题库首页的会话数",
                        "TrackSDK scene_click/scene_exposure@question_bank_home"))
                .build());

        // From here on, each plain content layer Ln names L(n−1) as its metricId, ending with
        // content.L12 naming content.L11. Its entry is the previous layer's code rather than a UI
        // element name.
        register(AxisSystem.builder("content.L2", "小科目")
                .metricId("content.L1").entry("content.L1")
                .exit(ExitKind.DRILL, "content.L3").exit(ExitKind.CROSS, "coin.C2").label("tree")
                .metricSource(PageSourceInfo.of("科目切换刷新成功率", "切换后内容成功刷新次数", "科目切换次数",
                        "TrackSDK scene_click@question_bank_home"))
                .build());

        // 类型节点（L3 拆 3 兄弟：video/audio/audioSolve，各自入口+子树）
        register(AxisSystem.builder("content.L3", "类型(试卷/视频/知识点)")
                .metricId("content.L2").entry("content.L2")
                .exit(ExitKind.DRILL, "content.L4")
                .exit(ExitKind.SIBLING, "content.L3#video")
                .exit(ExitKind.SIBLING, "content.L3#audio")
                .exit(ExitKind.SIBLING, "content.L3#audioSolve")
                .exit(ExitKind.DRILL, "content.L8").exit(ExitKind.DRILL, "content.L7")
                .exit(ExitKind.DRILL, "content.L11").exit(ExitKind.DRILL, "content.L6")
                .exit(ExitKind.CROSS, "coin.C2").label("list")
                .metricSource(PageSourceInfo.of("三类型Tab点击率", "类型Tab点击次数", "类型层曝光次数",
                        "TrackSDK scene_click/scene_exposure"))
                .build());
        // Branch codes carry a #suffix, and CODE_PATTERN rejects '#', so a findLayer miss on a
        // mistyped suffixed code returns unknownLayer without a log line. Each of the three type
        // branches points UP to content.L3, which in turn lists all three as SIBLING exits.
        register(AxisSystem.builder("content.L3#video", "视频(类型节点)").metricId("content.L3").entry("content.L3")
                .exit(ExitKind.DRILL, "content.L4#video")
                .exit(ExitKind.UP, "content.L3")
                .label("list")
                .metricSource(PageSourceInfo.of("视频子链进入率", "进入视频子链的会话数", "视频主屏会话数",
                        "TrackSDK scene_click@video_page"))
                .build());
        // Besides drilling further down the video chain, this level crosses back to the plain
        // chain through SIBLING content.L4 and DRILL content.L7.
        register(AxisSystem.builder("content.L4#video", "视频二级类型").metricId("content.L3#video").entry("content.L3#video")
                .exit(ExitKind.DRILL, "content.L5#video")
                .exit(ExitKind.DRILL, "content.L6#video")
                .exit(ExitKind.UP, "content.L3#video")
                .exit(ExitKind.SIBLING, "content.L4")
                .exit(ExitKind.DRILL, "content.L7").label("list")
                .metricSource(PageSourceInfo.of("视频类目点击率", "视频类目点击次数", "视频类目曝光次数",
                        "TrackSDK scene_click@layer_page.content.L4#video"))
                .build());
        // Both metricId and entry name content.L4#video, mirroring how content.L5 sits under
        // content.L4.
        register(AxisSystem.builder("content.L5#video", "视频章节").metricId("content.L4#video")
                .entry("content.L4#video")
                .exit(ExitKind.DRILL, "content.L6#video")
                .exit(ExitKind.UP, "content.L4#video").label("tree")
                .metricSource(PageSourceInfo.of("视频章节展开率", "章节展开次数", "章节层曝光次数",
                        "TrackSDK scene_click@layer_page.content.L5#video"))
                .build());
        // Has two entries, because content.L4#video drills both here and into L5#video. Its LOOP
        // exit targets its own code, so any walk that follows LOOP edges must stop on nodes it has
        // already visited.
        register(AxisSystem.builder("content.L6#video", "视频列表").metricId("content.L5#video")
                .entry("content.L5#video", "content.L4#video")
                .exit(ExitKind.LOOP, "content.L6#video")
                .exit(ExitKind.UP, "content.L5#video").label("list")
                .metricSource(PageSourceInfo.of("视频播放率", "视频播放次数", "视频列表曝光次数",
                        "TrackSDK scene_click@layer_page.content.L6#video"))
                .build());
        // The audio branches enter from a UI element rather than from content.L3, although
        // metricId still names content.L3. audio and audioSolve list each other as SIBLING exits.
        register(AxisSystem.builder("content.L3#audio", "音频听课(类型节点)").metricId("content.L3")
                .entry("VideoPageFragment.ll_video_grid")
                .exit(ExitKind.DRILL, "content.L4#audio")
                .exit(ExitKind.SIBLING, "content.L3#audioSolve").exit(ExitKind.UP, "content.L3")
                .label("list")
                .metricSource(PageSourceInfo.of("音频听课进入率", "进入音频听课子链的会话数", "视频页会话数",
                        "TrackSDK scene_click@video_page.audio_listen"))
                .build());
        // Drills into content.L4#solve, whose suffix differs from this node's audioSolve suffix;
        // lookups must use the exact string registered below.
        register(AxisSystem.builder("content.L3#audioSolve", "音频讲题(类型节点)").metricId("content.L3")
                .entry("VideoPageFragment.ll_video_grid")
                .exit(ExitKind.DRILL, "content.L4#solve")
                .exit(ExitKind.SIBLING, "content.L3#audio").exit(ExitKind.UP, "content.L3")
                .label("list")
                .metricSource(PageSourceInfo.of("音频讲题进入率", "进入音频讲题子链的会话数", "视频页会话数",
                        "TrackSDK scene_click@video_page.audio_solve"))
                .build());
        // Has no DRILL exit. Apart from going UP, it only offers SIBLING jumps to the video list
        // and the plain content.L4 list.
        register(AxisSystem.builder("content.L4#audio", "音频听课二级类型").metricId("content.L3#audio")
                .entry("content.L3#audio").exit(ExitKind.UP, "content.L3#audio")
                .exit(ExitKind.SIBLING, "content.L4")
                .exit(ExitKind.SIBLING, "content.L4#video")
                .label("list")
                .metricSource(PageSourceInfo.of("音频听课类目点击率", "音频类目点击次数", "音频类目曝光次数",
                        "TrackSDK scene_click@layer_page.content.L4#audio"))
                .build());
        // Same shape as content.L4#audio, one level below the audioSolve branch. Its SIBLING exits
        // reach the audio and video lists but not the plain content.L4.
        register(AxisSystem.builder("content.L4#solve", "音频讲题二级类型").metricId("content.L3#audioSolve")
                .entry("content.L3#audioSolve").exit(ExitKind.UP, "content.L3#audioSolve")
                .exit(ExitKind.SIBLING, "content.L4#audio").exit(ExitKind.SIBLING, "content.L4#video")
                .label("list")
                .metricSource(PageSourceInfo.of("音频讲题类目点击率", "音频讲题类目点击次数", "音频讲题类目曝光次数",
                        "TrackSDK scene_click@layer_page.content.L4#solve"))
                .build());

        // 二级类型
        register(AxisSystem.builder("content.L4", "二级类型").metricId("content.L3")
                .entry("QuestionBankFragment.gv_scenes")
                .exit(ExitKind.DRILL, "content.L5").exit(ExitKind.DRILL, "content.L6")
                .exits(ExitTarget.branch("coin.C4", "locked"))
                .exit(ExitKind.CROSS, "coin.C2").label("list")
                .metricSource(PageSourceInfo.of("二级类型点击率", "二级类型点击次数", "二级类型曝光次数",
                        "TrackSDK scene_click/scene_exposure@question_bank_home"))
                .build());
        // Every plain content layer from L2 through L6 keeps a CROSS exit to coin.C2.
        register(AxisSystem.builder("content.L5", "章节").metricId("content.L4").entry("content.L4")
                .exit(ExitKind.DRILL, "content.L6").exit(ExitKind.CROSS, "coin.C2")
                .label("tree")
                .metricSource(PageSourceInfo.of("章节树展开率", "章节展开次数", "章节层曝光次数",
                        "TrackSDK scene_click@question_bank_home"))
                .build());
        // Declares content.L5 as its only entry, even though content.L3 and content.L4 also drill
        // into it. Entries and exits are passed to the builder separately here, so this code does
        // not keep the two lists in step.
        register(AxisSystem.builder("content.L6", "内容(试卷/视频/知识点)").metricId("content.L5")
                .entry("content.L5")
                .exit(ExitKind.DRILL, "content.L8").exit(ExitKind.DRILL, "content.L7")
                .exit(ExitKind.CROSS, "coin.C2").label("list")
                .metricSource(PageSourceInfo.of("卷打开率", "卷打开次数", "卷曝光次数",
                        "TrackSDK scene_click/scene_exposure"))
                .build());

        // From content.L7 onward, the coin.C2 cross exit appears only on L8 and L12. L7 crosses to
        // user.U6 instead.
        register(AxisSystem.builder("content.L7", "题型").metricId("content.L6").entry("content.L6")
                .exit(ExitKind.DRILL, "content.L8").exit(ExitKind.CROSS, "user.U6")
                .label("list")
                .metricSource(PageSourceInfo.of("题型练习进入率", "题型练习进入次数", "题型层曝光次数",
                        "TrackSDK scene_click@practice_mode"))
                .build());
        // Question node with two entries, L6 and L7, and the most exits in the chain. Its LOOP to
        // content.L12 pairs with L12's LOOP back here, forming a cycle. Its metric source is a
        // table name, whereas every other metricSource in this builder starts with TrackSDK.
        register(AxisSystem.builder("content.L8", "题目").metricId("content.L7")
                .entry("content.L6", "content.L7")
                .exit(ExitKind.DRILL, "content.L9").exit(ExitKind.LOOP, "content.L12")
                .exit(ExitKind.CROSS, "coin.C2").exit(ExitKind.CROSS, "ai.A3").exit(ExitKind.DRILL, "content.L10")
                .label("exam")
                .metricSource(PageSourceInfo.of("做题完成率", "完成答题数", "开始答题数",
                        "t_user_question_answer"))
                .build());
        // Returns UP to content.L8 and crosses to user.U6 and ai.A2. user.U6 lists content.L9
        // among its entries, so the link runs both ways.
        register(AxisSystem.builder("content.L9", "答题统计").metricId("content.L8").entry("content.L8")
                .exit(ExitKind.UP, "content.L8").exit(ExitKind.CROSS, "user.U6").exit(ExitKind.CROSS, "ai.A2")
                .label("data")
                .metricSource(PageSourceInfo.of("报告查看率", "报告页查看次数", "答题完成次数",
                        "TrackSDK page_view@report_page"))
                .build());
        // metricId names content.L9 while the entry is content.L8, so metric order and navigation
        // order differ from this layer on.
        register(AxisSystem.builder("content.L10", "考点定位").metricId("content.L9")
                .entry("content.L8").exit(ExitKind.DRILL, "content.L11").exit(ExitKind.CROSS, "content.L8")
                .label("relate")
                .metricSource(PageSourceInfo.of("考点页到达率", "考点页到达次数", "题目详情曝光次数",
                        "TrackSDK page_view@relate_page"))
                .build());
        // Both L10 and L11 keep a CROSS exit back to content.L8 alongside their forward DRILL.
        register(AxisSystem.builder("content.L11", "关联内容").metricId("content.L10")
                .entry("content.L10").exit(ExitKind.DRILL, "content.L12").exit(ExitKind.CROSS, "content.L8")
                .label("relate")
                .metricSource(PageSourceInfo.of("关联内容点击率", "关联项点击次数", "关联区曝光次数",
                        "TrackSDK scene_click@relate_page"))
                .build());
        // Carries the only DEEPLINK exit in the registry, pointing back to content.L10.
        register(AxisSystem.builder("content.L12", "举一反三").metricId("content.L11")
                .entry("content.L8").exit(ExitKind.LOOP, "content.L8").exit(ExitKind.DEEPLINK, "content.L10")
                .exit(ExitKind.CROSS, "coin.C2").label("relate")
                .metricSource(PageSourceInfo.of("同类题回做率", "同类题回做次数", "同类题推荐曝光次数",
                        "TrackSDK scene_click@relate_page"))
                .build());

        // 用户域：学习报告、用户设置
        register(AxisSystem.builder("user.U6", "学习报告").metricId("user.U5")
                .entry("user.U3", "content.L9")
                .exit(ExitKind.CROSS, "content.L8").exit(ExitKind.CROSS, "data.D4")
                .exit(ExitKind.CROSS, "ai.A4").exit(ExitKind.CROSS, "data.D5").label("report")
                .metricSource(PageSourceInfo.of("报告后回做率", "报告后发起练习次数", "报告查看次数",
                        "TrackSDK page_view@report_page"))
                .build());
        // Registered in this builder next to user.U6 rather than with the other user layers. Its
        // metricId jumps to user.U3 instead of the previous sequence number.
        register(AxisSystem.builder("user.U12", "用户设置与偏好").metricId("user.U3")
                .entry("user.U3").exit(ExitKind.CROSS, "ops.O5").exit(ExitKind.CROSS, "ops.O1")
                .exit(ExitKind.CROSS, "vip.V2").label("custom")
                .metricSource(PageSourceInfo.of("设置项可关率", "可被用户关闭的运营打扰项数", "运营打扰项总数",
                        "TrackSDK page_view@setting_page"))
                .build());
    }

    /** 业务域：用户档案/商品/货币/销售/任务成长/VIP会员/运营/数据/教务/ai。 */
    private static void buildBusinessLayers() {
        // 用户域
        register(AxisSystem.builder("user.U3", "我的档案")
                .metricId("user.U2").entry("MinFragment.img_user_info")
                .exit(ExitKind.DRILL, "user.U6").exit(ExitKind.DRILL, "user.U7")
                .exit(ExitKind.CROSS, "sale.S3").label("profile").exit(ExitKind.CROSS, "content.L8")
                .metricName("画像字段补全率")
                .build());
        // user.U4 and user.U5 drill into each other, as do user.U3 and user.U7. DRILL edges alone
        // therefore already contain cycles, and graph walks cannot treat them as a tree.
        register(AxisSystem.builder("user.U4", "学习统计").metricId("user.U3")
                .entry("MinFragment.my_study_report")
                .exit(ExitKind.DRILL, "user.U6").exit(ExitKind.DRILL, "user.U5")
                .exit(ExitKind.CROSS, "sale.S4").label("data")
                .exit(ExitKind.CROSS, "content.L8").metricName("学习统计查看率")
                .build());
        // Entered from a UI element and points back to user.U4 with its only DRILL exit.
        register(AxisSystem.builder("user.U5", "用户资产")
                .metricId("user.U4").entry("MinFragment.tv_collect_exercises")
                .exit(ExitKind.DRILL, "user.U4")
                .label("data").exit(ExitKind.CROSS, "coin.C2").metricName("资产页到达率")
                .build());
        register(AxisSystem.builder("user.U7", "用户标签")
                .metricId("user.U3").entry("user.U3")
                .exit(ExitKind.DRILL, "user.U3").label("profile")
                .exit(ExitKind.CROSS, "user.U6").metricName("标签命中率")
                .build());
        // user.U8 and user.U9 enter from activity names rather than layer codes and each have a
        // single CROSS exit.
        register(AxisSystem.builder("user.U8", "用户关系")
                .metricId("user.U3").entry("InviteActivity")
                .exit(ExitKind.CROSS, "coin.C2").label("invite")
                .metricName("邀请转化率")
                .build());
        register(AxisSystem.builder("user.U9", "用户权益")
                .metricId("user.U3").entry("VipCenterActivity")
                .exit(ExitKind.CROSS, "vip.V2").label("member")
                .metricName("权益查看率")
                .build());

        // 产品域
        // 跨域出边经 ExitKind.CROSS 指向其它分类；域内 exit 多为 DRILL。
        register(AxisSystem.builder("product.P1", "商品分类")
                .metricId(null).entry("SmallTaxonomyView.recycler")
                .exit(ExitKind.DRILL, "product.P2").label("biz").exit(ExitKind.CROSS, "coin.C2")
                .metricName("分类浏览率")
                .build());
        // Drills into both P3 and P5 and crosses to coin.C5, which several product layers also
        // cross into.
        register(AxisSystem.builder("product.P2", "商品定义(SKU)").metricId("product.P1")
                .entry("CourseDetailsActivity").exit(ExitKind.DRILL, "product.P3").exit(ExitKind.DRILL, "product.P5")
                .label("biz").exit(ExitKind.CROSS, "coin.C5").metricName("商品详情到达率")
                .build());
        register(AxisSystem.builder("product.P3", "商品规格").metricId("product.P2")
                .entry("product.P2").exit(ExitKind.DRILL, "product.P4").label("biz")
                .exit(ExitKind.CROSS, "coin.C5").metricName("规格选择率")
                .build());
        // In this category metricId and edges diverge. P4 is entered from P1 while naming P3 as
        // metricId, and P5 names P4 although it is drilled into from P2.
        register(AxisSystem.builder("product.P4", "商品定价").metricId("product.P3")
                .entry("product.P1").exit(ExitKind.CROSS, "coin.C5")
                .exit(ExitKind.DRILL, "product.P7").label("biz").metricName("价签展示准确率")
                .build());
        register(AxisSystem.builder("product.P5", "商品打包").metricId("product.P4")
                .entry("MyPackageActivity").exit(ExitKind.DRILL, "product.P8").label("package")
                .exit(ExitKind.CROSS, "coin.C2").metricName("套餐购买转化率")
                .build());
        // Names P2 as metricId. No detailed register call here uses product.P6 or product.P10, so
        // whatever registerCategories stored for those sequences stays in the map.
        register(AxisSystem.builder("product.P7", "商品权限").metricId("product.P2")
                .entry("VipLockDialog").exit(ExitKind.CROSS, "content.L6").label("member")
                .exit(ExitKind.CROSS, "vip.V3").metricName("解锁成功率")
                .build());
        register(AxisSystem.builder("product.P8", "商品订单").metricId("product.P5")
                .entry("MyOrderActivity").exit(ExitKind.DRILL, "product.P9").label("order")
                .exit(ExitKind.CROSS, "coin.C2").metricName("下单完成率")
                .build());
        // Closes the order path P5→P8→P9 and crosses back to content.L6.
        register(AxisSystem.builder("product.P9", "商品履约").metricId("product.P8")
                .entry("product.P8").exit(ExitKind.CROSS, "content.L6").label("order")
                .metricName("履约成功率")
                .build());

        // 账户/货币域 coin
        register(AxisSystem.builder("coin.C2", "账户").metricId(null)
                .entry("MinFragment.tv_my_coin_balance")
                .exit(ExitKind.DRILL, "coin.C3").exit(ExitKind.DRILL, "coin.C4")
                .exit(ExitKind.CROSS, "task.T3").exit(ExitKind.CROSS, "content.L6")
                .label("coin").metricName("余额查看率")
                .build());
        // coin.C3 and coin.C6 LOOP back to the account node coin.C2, which itself drills into C3
        // and C4.
        register(AxisSystem.builder("coin.C3", "学币明细").metricId("coin.C2")
                .entry("MinFragment.li_coin_flow").exit(ExitKind.LOOP, "coin.C2")
                .label("coin").exit(ExitKind.CROSS, "product.P4").metricName("流水查看率")
                .build());
        register(AxisSystem.builder("coin.C4", "交易").metricId("coin.C2")
                .entry("CoinRechargeActivity").exit(ExitKind.DRILL, "coin.C6").label("coin")
                .exit(ExitKind.CROSS, "product.P4").metricName("充值成功率")
                .build());
        // Entered from a content code. content.L1 and several product layers cross into it, and it
        // crosses back to content.L6 and product.P4.
        register(AxisSystem.builder("coin.C5", "商品价").metricId("coin.C4")
                .entry("content.L6").exit(ExitKind.CROSS, "content.L6").label("coin")
                .exit(ExitKind.CROSS, "product.P4").metricName("学币价展示准确率")
                .build());
        register(AxisSystem.builder("coin.C6", "规则").metricId("coin.C4")
                .entry("CoinRechargeActivity").exit(ExitKind.LOOP, "coin.C2").label("coin")
                .exit(ExitKind.CROSS, "content.L6").metricName("档位点击率")
                .build());
        // Entered from ops.O1 and targeted by ops.O8's CROSS exit. coin.C1, C7, C9 and C10 get no
        // detailed node in this builder.
        register(AxisSystem.builder("coin.C8", "定价促销").metricId("coin.C5")
                .entry("ops.O1").exit(ExitKind.DRILL, "coin.C5").label("coin")
                .exit(ExitKind.CROSS, "content.L6").metricName("促销核销率")
                .build());

        // 销售域 sale
        register(AxisSystem.builder("sale.S3", "画像").metricId("sale.S2")
                .entry("user.U3").exit(ExitKind.CROSS, "user.U3").label("profile")
                .metricName("画像复用率")
                .build());
        // The sale category is split: S3 to S5 use literal codes here, while S1, S2 and S6 to S10
        // are built further down through AxisKeys.makeKey.
        register(AxisSystem.builder("sale.S4", "埋点").metricId("sale.S3")
                .entry("TrackSDK").exit(ExitKind.CROSS, "data.D1").label("data")
                .metricName("埋点上报成功率")
                .build());
        // S5 and ops.O4 point at each other. S5 enters from and crosses to O4, and O4 crosses back
        // to S5.
        register(AxisSystem.builder("sale.S5", "触点").metricId("sale.S4")
                .entry("ops.O4").exit(ExitKind.CROSS, "ops.O4").label("msg")
                .metricName("触点触达率")
                .build());

        // 任务/成长域 task
        register(AxisSystem.builder("task.T1", "任务分类")
                .metricId(null).entry("MinFragment.li_task_center")
                .exit(ExitKind.DRILL, "task.T2").exit(ExitKind.DRILL, "task.T3")
                .label("task").exit(ExitKind.CROSS, "coin.C2").metricName("任务中心到达率")
                .build());
        register(AxisSystem.builder("task.T2", "任务定义")
                .metricId("task.T1").entry("task.T1")
                .exit(ExitKind.DRILL, "task.T3").label("task").exit(ExitKind.CROSS, "coin.C2")
                .metricName("任务领取率")
                .build());
        // Drilled into from task.T1 and task.T2 and crossed into from coin.C2, yet its entry is an
        // activity name rather than a layer code.
        register(AxisSystem.builder("task.T3", "任务执行")
                .metricId("task.T2").entry("StreakSigninActivity")
                .exit(ExitKind.DRILL, "task.T4").label("task").exit(ExitKind.CROSS, "coin.C2")
                .metricName("任务完成率")
                .build());
        // T4 and T5 both list task.T2 as their entry, although the DRILL edges reach them through
        // T3 and T4.
        register(AxisSystem.builder("task.T4", "任务奖励")
                .metricId("task.T3").entry("task.T2")
                .exit(ExitKind.CROSS, "coin.C2").exit(ExitKind.DRILL, "task.T5").label("task")
                .metricName("奖励到账率")
                .build());
        register(AxisSystem.builder("task.T5", "任务统计")
                .metricId("task.T4").entry("task.T2")
                .exit(ExitKind.CROSS, "user.U6").label("data")
                .metricName("统计查看率")
                .build());

        // Crossed into from content.L1 and from ops.O3, ops.O4 and ops.O5. It shares its display
        // name, entry string and metricName with ops.O3.
        register(AxisSystem.builder("task.T6", "活动运营")
                .metricId("task.T5").entry("ActivityCenterActivity")
                .exit(ExitKind.DRILL, "task.T7").exit(ExitKind.CROSS, "user.U8")
                .exit(ExitKind.CROSS, "coin.C2").label("activity").metricName("活动参与率")
                .build());
        register(AxisSystem.builder("task.T7", "成就系统")
                .metricId("task.T6").entry("task.T6")
                .exit(ExitKind.DRILL, "task.T8").label("achievement").exit(ExitKind.CROSS, "coin.C2")
                .metricName("成就解锁率")
                .build());
        // The SIBLING exit targets the suffixed code task.T8#total. As with the content branches,
        // the '#' keeps a miss on it out of findLayer's logging.
        register(AxisSystem.builder("task.T8", "排行榜")
                .metricId("task.T7").entry("TeamActivity")
                .exit(ExitKind.SIBLING, "task.T8#total")
                .exit(ExitKind.DRILL, "task.T9").label("rank").exit(ExitKind.CROSS, "coin.C2")
                .metricName("榜单查看率")
                .build());
        // Drills back to task.T2 and is crossed into from ops.O1 and ai.A7.
        register(AxisSystem.builder("task.T9", "任务推荐")
                .metricId("task.T8").entry("task.T2")
                .exit(ExitKind.DRILL, "task.T2").label("task").exit(ExitKind.CROSS, "coin.C2")
                .metricName("推荐任务点击率")
                .build());

        // VIP/会员域 vip
        register(AxisSystem.builder("vip.V1", "会员等级")
                .metricId(null).entry("VipCenterActivity", "MinFragment.tv_vip_center")
                .exit(ExitKind.DRILL, "vip.V2").label("member").exit(ExitKind.CROSS, "content.L6")
                .metricName("会员页到达率")
                .build());
        // Reuses user.U9's metricName and crosses to it, while user.U9 crosses back here.
        register(AxisSystem.builder("vip.V2", "权益矩阵")
                .metricId("vip.V1").entry("vip.V1")
                .exit(ExitKind.DRILL, "vip.V5").exit(ExitKind.CROSS, "user.U9")
                .exit(ExitKind.DRILL, "vip.V3").exit(ExitKind.CROSS, "content.L6")
                .label("member").metricName("权益查看率")
                .build());
        // V3 LOOPs to V1, and V8 further down LOOPs back to V3.
        register(AxisSystem.builder("vip.V3", "会员开通")
                .metricId("vip.V2").entry("vip.V1")
                .exit(ExitKind.LOOP, "vip.V1").exit(ExitKind.DRILL, "vip.V4").label("member")
                .exit(ExitKind.CROSS, "content.L6").metricName("开通成功率")
                .build());
        // Every vip layer from V1 to V8 keeps a CROSS exit to content.L6.
        register(AxisSystem.builder("vip.V4", "会员状态")
                .metricId("vip.V3").entry("VIPFragment.tv_vip_status")
                .exit(ExitKind.DRILL, "vip.V8").label("member")
                .exit(ExitKind.CROSS, "content.L6").metricName("状态展示准确率")
                .build());
        register(AxisSystem.builder("vip.V5", "权益消费")
                .metricId("vip.V4").entry("vip.V2")
                .exit(ExitKind.CROSS, "content.L6").exit(ExitKind.DRILL, "vip.V6")
                .label("member").metricName("权益消费率")
                .build());
        // Drills back to the root vip.V1 as well as forward to vip.V7.
        register(AxisSystem.builder("vip.V6", "成长体系")
                .metricId("vip.V5").entry("vip.V1")
                .exit(ExitKind.DRILL, "vip.V1").exit(ExitKind.DRILL, "vip.V7")
                .label("member").exit(ExitKind.CROSS, "content.L6").metricName("成长值增长用户占比")
                .build());
        register(AxisSystem.builder("vip.V7", "会员特权")
                .metricId("vip.V6").entry("vip.V2")
                .exit(ExitKind.CROSS, "content.L6").label("member").metricName("特权使用率")
                .build());
        register(AxisSystem.builder("vip.V8", "续费召回")
                .metricId("vip.V7").entry("vip.V4")
                .exit(ExitKind.LOOP, "vip.V3").label("member").exit(ExitKind.CROSS, "content.L6")
                .metricName("续费率")
                .build());

        // 运营域 ops
        register(AxisSystem.builder("ops.O1", "运营位")
                .metricId(null).entry("QuestionBankFragment.ll_vip_banner")
                .exit(ExitKind.DRILL, "ops.O3").exit(ExitKind.DRILL, "ops.O2")
                .exit(ExitKind.DRILL, "ops.O7").exit(ExitKind.DRILL, "ops.O8").label("banner")
                .exit(ExitKind.CROSS, "content.L6")
                .exit(ExitKind.CROSS, "user.U6").exit(ExitKind.CROSS, "task.T9")
                .exit(ExitKind.CROSS, "content.L11")
                .exit(ExitKind.CROSS, "content.L12").exit(ExitKind.CROSS, "ai.A4")
                .metricName("banner 点击率")
                .build());
        // ops.O2 and ops.O8 name ops.O1 as their entry, while O3 and O7 enter from activity or
        // dialog names. ops.O1 drills into all four.
        register(AxisSystem.builder("ops.O2", "内容分发")
                .metricId("ops.O1").entry("ops.O1")
                .exit(ExitKind.CROSS, "content.L6").exit(ExitKind.DRILL, "ops.O6")
                .label("list").metricName("差额位点击率 + 推荐位点击率")
                .build());
        // Crosses to task.T6 and matches it in display name, entry and metricName.
        register(AxisSystem.builder("ops.O3", "活动运营")
                .metricId("ops.O2").entry("ActivityCenterActivity")
                .exit(ExitKind.CROSS, "task.T6").label("activity")
                .metricName("活动参与率")
                .build());
        // ops.O4 and ops.O5 drill into each other. O4 has two entry strings, and its DRILL exit to
        // content.L8 leaves the ops category.
        register(AxisSystem.builder("ops.O4", "推送触达")
                .metricId("ops.O3").entry("MessageCenterActivity", "MinFragment.iv_mine_msg")
                .exit(ExitKind.DRILL, "content.L8").exit(ExitKind.DRILL, "ops.O5").exit(ExitKind.CROSS, "sale.S5")
                .label("msg").exit(ExitKind.CROSS, "task.T6").metricName("推送到达率 + 点击率")
                .build());
        register(AxisSystem.builder("ops.O5", "触达策略")
                .metricId("ops.O4").entry("ops.O4")
                .exit(ExitKind.DRILL, "ops.O4").label("msg")
                .exit(ExitKind.CROSS, "task.T6").metricName("频控违规率=0")
                .build());
        // Enters from an activity name and crosses to content.L6 only.
        register(AxisSystem.builder("ops.O6", "内容审核")
                .metricId("ops.O5").entry("FeedbackActivity")
                .exit(ExitKind.CROSS, "content.L6").label("feedback")
                .exit(ExitKind.CROSS, "content.L6").metricName("纠错闭环率")
                .build());
        // The only UP edge outside the content category, returning to ops.O1.
        register(AxisSystem.builder("ops.O7", "版本运营")
                .metricId("ops.O6").entry("UpdateVersionDialog")
                .exit(ExitKind.UP, "ops.O1").label("banner").exit(ExitKind.CROSS, "content.L6")
                .metricName("更新采纳率")
                .build());
        // Shares its metricName with coin.C8 and crosses into it.
        register(AxisSystem.builder("ops.O8", "商业化运营")
                .metricId("ops.O7").entry("ops.O1")
                .exit(ExitKind.CROSS, "coin.C8").label("banner")
                .metricName("促销核销率")
                .build());

        // 数据域 data
        register(AxisSystem.builder("data.D4", "指标体系")
                .metricId("data.D3").entry("data.D5")
                .exit(ExitKind.DRILL, "data.D5").label("data").exit(ExitKind.CROSS, "user.U6")
                .metricName("指标口径一致率")
                .build());
        // data.D5 is the hub of this category: D4, D6, D7 and D8 all list it as their entry, and
        // D8 LOOPs back to it. Every data layer from D4 to D8 crosses to user.U6.
        register(AxisSystem.builder("data.D5", "看板报表")
                .metricId("data.D4").entry("LearnReportActivity")
                .exit(ExitKind.DRILL, "data.D6").exit(ExitKind.CROSS, "user.U6")
                .label("report").metricName("报表查看率")
                .build());
        register(AxisSystem.builder("data.D6", "数据洞察")
                .metricId("data.D5").entry("data.D5")
                .exit(ExitKind.DRILL, "data.D7").label("data").exit(ExitKind.CROSS, "user.U6")
                .metricName("洞察页到达率")
                .build());
        register(AxisSystem.builder("data.D7", "数据预警")
                .metricId("data.D6").entry("data.D5")
                .exit(ExitKind.DRILL, "data.D8").label("data").exit(ExitKind.CROSS, "user.U6")
                .metricName("预警触发准确率")
                .build());
        register(AxisSystem.builder("data.D8", "数据导出")
                .metricId("data.D7").entry("data.D5")
                .exit(ExitKind.LOOP, "data.D5").label("data").exit(ExitKind.CROSS, "user.U6")
                .metricName("导出成功率")
                .build());

        // 教务域 edu
        // 教务组织根
        register(
                AxisSystem.builder("edu.J1", "教务组织")
                        .metricId(null)
                        .background()
                        .exit(ExitKind.DRILL, "edu.J2")
                        .label("course")
                        .exit(ExitKind.CROSS, "user.U6")
                        .metricName("师生绑定率")
                        .build()
        );
        // edu.J1 above is built with background() and has no entry. Each of J2 to J10 names the
        // previous sequence as its metricId.
        register(
                AxisSystem.builder("edu.J2", "班级管理")
                        .metricId("edu.J1")
                        .entry("VIPFragment.rv_my_course")
                        .exit(ExitKind.DRILL, "edu.J3")
                        .label("course")
                        .exit(ExitKind.CROSS, "user.U6")
                        .metricName("班次到达率")
                        .build()
        );
        register(
                AxisSystem.builder("edu.J3", "教学计划")
                        .metricId("edu.J2")
                        .entry("StudyPlanActivity")
                        .exit(ExitKind.DRILL, "edu.J4")
                        .label("course")
                        .exit(ExitKind.CROSS, "user.U6")
                        .metricName("计划完成率")
                        .build()
        );
        // Drills to both J6 and J5, yet J6 and J7 list edu.J2 as their entry.
        register(
                AxisSystem.builder("edu.J4", "教学实施")
                        .metricId("edu.J3")
                        .entry("LearnFragment.rlv_have_course")
                        .exit(ExitKind.DRILL, "edu.J6")
                        .exit(ExitKind.DRILL, "edu.J5")
                        .label("course")
                        .exit(ExitKind.CROSS, "user.U6")
                        .metricName("完课率")
                        .build()
        );
        // Starts the J5→J8→J9→J10 run through DRILL edges.
        register(
                AxisSystem.builder("edu.J5", "督学跟进")
                        .metricId("edu.J4")
                        .entry("GuardianDailyReportActivity")
                        .exit(ExitKind.DRILL, "edu.J8")
                        .label("course")
                        .exit(ExitKind.CROSS, "user.U6")
                        .metricName("督学响应率")
                        .build()
        );
        register(
                AxisSystem.builder("edu.J6", "作业测评")
                        .metricId("edu.J5")
                        .entry("edu.J2")
                        .exit(ExitKind.DRILL, "edu.J7")
                        .label("course")
                        .exit(ExitKind.CROSS, "user.U6")
                        .metricName("作业提交率")
                        .build()
        );
        register(
                AxisSystem.builder("edu.J7", "答疑辅导")
                        .metricId("edu.J6")
                        .entry("edu.J2")
                        .exit(ExitKind.LOOP, "edu.J6")
                        .label("course")
                        .exit(ExitKind.CROSS, "user.U6")
                        .metricName("答疑 24h 响应率")
                        .build()
        );
        register(
                AxisSystem.builder("edu.J8", "学情管理")
                        .metricId("edu.J7")
                        .entry("edu.J5")
                        .exit(ExitKind.CROSS, "user.U6")
                        .exit(ExitKind.DRILL, "edu.J9")
                        .label("course")
                        .metricName("学情预警准确率")
                        .build()
        );
        // J9 LOOPs back to J2, and J7 above LOOPs back to J6.
        register(
                AxisSystem.builder("edu.J9", "售后客服")
                        .metricId("edu.J8")
                        .entry("MinFragment.my_online_service")
                        .exit(ExitKind.LOOP, "edu.J2")
                        .exit(ExitKind.DRILL, "edu.J10")
                        .label("msg")
                        .exit(ExitKind.CROSS, "user.U6")
                        .metricName("客服响应率")
                        .build()
        );
        // The only edu layer without a CROSS exit to user.U6. It crosses to sale.S2, whose node is
        // built below with AxisKeys.makeKey("sale", "S2").
        register(
                AxisSystem.builder("edu.J10", "交付闭环")
                        .metricId("edu.J9")
                        .entry("edu.J8")
                        .exit(ExitKind.CROSS, "sale.S2")
                        .label("invite")
                        .metricName("转介绍率")
                        .build()
        );

        // ai 域
        register(AxisSystem.builder("ai.A2", "能力层")
                .metricId("ai.A1").entry("SrsReviewActivity")
                .exit(ExitKind.CROSS, "content.L8").label("data")
                .metricName("每日复习队列完成数（北极星）")
                .build());
        // 内容域
        register(AxisSystem.builder("ai.A3", "内容域")
                .metricId("ai.A2").entry("ExplainDialog")
                .exit(ExitKind.CROSS, "content.L10").label("ai-explain")
                .metricName("讲解播放完成率")
                .build());
        // 用户域
        register(AxisSystem.builder("ai.A4", "用户域")
                .metricId("ai.A3").entry("user.U6")
                .exit(ExitKind.CROSS, "user.U6").label("report")
                .metricName("诊断命中率")
                .build());

        // sale 域
        register(AxisSystem.builder(AxisKeys.makeKey("sale", "S1"), "渠道")
                .metricId(null)
                .entry("ops.O1").exit(ExitKind.DRILL, AxisKeys.makeKey("sale", "S2")).label("data")
                .metricName("渠道覆盖率")
                .build());
        // Both metricId and entry name the makeKey result for sale S1. The DRILL chain runs S1→S2
        // and then into the literal sale.S3 code.
        register(AxisSystem.builder(AxisKeys.makeKey("sale", "S2"), "线索")
                .metricId(AxisKeys.makeKey("sale", "S1"))
                .entry(AxisKeys.makeKey("sale", "S1")).exit(ExitKind.DRILL, AxisKeys.makeKey("sale", "S3")).label("list")
                .metricName("线索认领率")
                .build());
        // Names sale S5 as both metricId and entry, starting the DRILL run S6→S7→S8→S9→S10.
        register(AxisSystem.builder(AxisKeys.makeKey("sale", "S6"), "跟进")
                .metricId(AxisKeys.makeKey("sale", "S5"))
                .entry(AxisKeys.makeKey("sale", "S5")).exit(ExitKind.DRILL, AxisKeys.makeKey("sale", "S7")).label("msg")
                .metricName("48小时跟进率")
                .build());
        // Continues the sale DRILL run, each node naming the previous sequence as both metricId
        // and entry.
        register(AxisSystem.builder(AxisKeys.makeKey("sale", "S7"), "归因复盘")
                .metricId(AxisKeys.makeKey("sale", "S6"))
                .entry(AxisKeys.makeKey("sale", "S6")).exit(ExitKind.DRILL, AxisKeys.makeKey("sale", "S8")).label("report")
                .metricName("首末触归因覆盖率")
                .build());
        // Same pattern as sale S7, one step further.
        register(AxisSystem.builder(AxisKeys.makeKey("sale", "S8"), "转化策略")
                .metricId(AxisKeys.makeKey("sale", "S7"))
                .entry(AxisKeys.makeKey("sale", "S7")).exit(ExitKind.DRILL, AxisKeys.makeKey("sale", "S9")).label("list")
                .metricName("策略命中率")
                .build());
        // Same pattern again, drilling into sale S10.
        register(AxisSystem.builder(AxisKeys.makeKey("sale", "S9"), "客户关系(CRM)")
                .metricId(AxisKeys.makeKey("sale", "S8"))
                .entry(AxisKeys.makeKey("sale", "S8")).exit(ExitKind.DRILL, AxisKeys.makeKey("sale", "S10")).label("msg")
                .metricName("商机转化率")
                .build());
        // The LOOP to sale S5 closes the S5–S10 run into a cycle.
        register(AxisSystem.builder(AxisKeys.makeKey("sale", "S10"), "销售自动化")
                .metricId(AxisKeys.makeKey("sale", "S9"))
                .entry(AxisKeys.makeKey("sale", "S9")).exit(ExitKind.LOOP, AxisKeys.makeKey("sale", "S5")).label("list")
                .metricName("自动化生效率")
                .build());

        // ai 域其余层
        register(AxisSystem.builder(AxisKeys.makeKey("ai", "A1"), "数据底座")
                .metricId(null)
                .entry("data.D1")
                .exit(ExitKind.DRILL, AxisKeys.makeKey("ai", "A5")).label("data")
                .metricName("语料覆盖率")
                .build());
        // 学币域
        register(AxisSystem.builder(AxisKeys.makeKey("ai", "A5"), "学币域")
                .metricId(AxisKeys.makeKey("ai", "A4"))
                .entry(AxisKeys.makeKey("ai", "A4"))
                .exit(ExitKind.CROSS, "coin.C3").label("report")
                .metricName("学币建议采纳率")
                .build());
        // 销售域
        register(AxisSystem.builder(AxisKeys.makeKey("ai", "A6"), "销售域")
                .metricId(AxisKeys.makeKey("ai", "A5"))
                .entry("leadGrade/suggest")
                .exit(ExitKind.CROSS, "sale.S6").label("report")
                .metricName("线索建议采纳率")
                .build());
        // 任务域
        register(AxisSystem.builder(AxisKeys.makeKey("ai", "A7"), "任务域")
                .metricId(AxisKeys.makeKey("ai", "A6"))
                .entry(AxisKeys.makeKey("ai", "A6"))
                .exit(ExitKind.CROSS, "task.T9").label("list")
                .metricName("任务推荐命中率")
                .build());
        // 会员域
        register(AxisSystem.builder(AxisKeys.makeKey("ai", "A8"), "会员域")
                .metricId(AxisKeys.makeKey("ai", "A7"))
                .entry(AxisKeys.makeKey("ai", "A7"))
                .exit(ExitKind.CROSS, "vip.V8").label("member")
                .metricName("续费预测准确率")
                .build());
        // 运营域
        register(AxisSystem.builder(AxisKeys.makeKey("ai", "A9"), "运营域")
                .metricId(AxisKeys.makeKey("ai", "A8"))
                .entry(AxisKeys.makeKey("ai", "A8"))
                .exit(ExitKind.CROSS, "ops.O5").label("report")
                .metricName("触达策略采纳率")
                .build());
        // 教务域
        register(AxisSystem.builder(AxisKeys.makeKey("ai", "A10"), "教务域")
                .metricId(AxisKeys.makeKey("ai", "A9"))
                .entry(AxisKeys.makeKey("ai", "A9"))
                .exit(ExitKind.CROSS, "edu.J6").label("report")
                .metricName("组卷建议采纳率")
                .build());
        // 自进化：回环至能力层 ai.A2
        register(AxisSystem.builder(AxisKeys.makeKey("ai", "A11"), "自进化")
                .metricId(AxisKeys.makeKey("ai", "A10"))
                .entry(AxisKeys.makeKey("ai", "A10"))
                .exit(ExitKind.LOOP, AxisKeys.makeKey("ai", "A2")).label("report")
                .metricName("机制生效率")
                .build());
    }

    /**
     * Registers eleven categories, each name array giving sequence numbers 1 to n. content and edu
     * pass null, so none of their defaults is background. A blocked number above an array's length
     * would never match.
     */
    private static void registerCategories() {
        registerCategory("content", new String[]{"大科目", "小科目", "类型", "二级类型", "章节", "内容", "题型", "题目", "答题统计", "考点定位", "关联内容", "举一反三"}, null);
        // user has twelve names and blocks 1, 2, 10 and 11, so 用户群体, 用户分层, 用户生命周期 and 用户价值(LTV)
        // become background defaults.
        registerCategory("user", new String[]{"用户群体", "用户分层", "用户个体(画像)", "用户行为", "用户资产", "用户报告", "用户标签", "用户关系", "用户权益", "用户生命周期", "用户价值(LTV)", "用户设置与偏好"}, new int[]{1, 2, 10, 11});
        registerCategory("product", new String[]{"商品分类", "商品定义(SKU)", "商品规格", "商品定价", "商品打包", "商品上架", "商品权限", "商品订单", "商品履约", "商品数据"}, new int[]{6, 10});
        registerCategory("coin", new String[]{"货币定义", "账户", "流水", "交易", "商品价", "规则", "风控对账", "定价促销", "预算控制", "财务结算"}, new int[]{1, 7, 9, 10});
        // sale blocks seven of its ten sequences; only 3, 4 and 5 stay unblocked.
        registerCategory("sale", new String[]{"渠道", "线索", "画像", "埋点", "触点", "跟进", "归因复盘", "转化策略", "客户关系(CRM)", "销售自动化"}, new int[]{1, 2, 6, 7, 8, 9, 10});
        registerCategory("task", new String[]{"任务分类", "任务定义", "任务执行", "任务奖励", "任务统计", "活动运营", "成就系统", "排行榜", "任务推荐", "任务风控"}, new int[]{10});
        registerCategory("vip", new String[]{"会员等级", "权益矩阵", "会员开通", "会员状态", "权益消费", "成长体系", "会员特权", "续费召回", "会员风控", "会员数据"}, new int[]{9, 10});
        registerCategory("ops", new String[]{"运营位", "内容分发", "活动运营", "推送触达", "触达策略", "内容审核", "版本运营", "商业化运营", "内容生产", "运营效果"}, new int[]{9, 10});
        registerCategory("data", new String[]{"数据采集", "数据存储", "数据加工", "指标体系", "看板报表", "数据洞察", "数据预警", "数据导出", "数据治理", "数据服务"}, new int[]{1, 2, 3, 9, 10});
        registerCategory("edu", new String[]{"教务组织", "班级管理", "教学计划", "教学实施", "督学跟进", "作业测评", "答疑辅导", "学情管理", "售后客服", "交付闭环"}, null);
        // ai lists eleven names and blocks eight of them; only sequences 2, 3 and 4 stay
        // unblocked.
        registerCategory("ai", new String[]{"数据底座", "能力层", "内容域", "用户域", "学币域", "销售域", "任务域", "会员域", "运营域", "教务域", "自进化"}, new int[]{1, 5, 6, 7, 8, 9, 10, 11});
    }

    /** 按分类登记层号（序号从 1 起）；blockedSequences 中的序号登记为背景层。 */
    private static void registerCategory(String categoryName, String[] layerNames, int[] blockedSequences) {
        // The prefix string returned by getPrefix is prepended to each sequence number before
        // makeKey builds the key.
        String prefix = AxisKeys.getPrefix(categoryName);
        int next;
        // i is the 0-based array index and next is the 1-based sequence, and the loop advances by
        // assigning i = next. For product with blocked {6, 10}, i = 5 gives next = 6, so 商品上架 is
        // built as background, and i = 9 gives next = 10 for 商品数据. The other eight nodes are
        // plain.
        for (int i = 0; i < layerNames.length; i = next) {
            next = i + 1;
            AxisSystem.AxisSystemBuilder builder = AxisSystem.builder(AxisKeys.makeKey(categoryName, prefix + next), layerNames[i]);
            // With a null blockedSequences, containsIndex returns false, so every layer stays
            // plain.
            if (containsIndex(blockedSequences, next)) {
                builder.background();
            }
            // Uses registerChecked instead of register, so a code produced twice across categories
            // is noted in duplicateCodes before being replaced.
            registerChecked(builder.build());
        }
    }
}
