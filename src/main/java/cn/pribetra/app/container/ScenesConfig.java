/*
 * Builds the fixed catalogues of scene entries that the app's container pages show, and looks
 * entries up by their code. Each catalogue method allocates a new ArrayList of SceneConfig values
 * on every call, pairing a code string with string and drawable resource IDs and a boolean flag,
 * so nothing is shared between callers and no call order is needed. Lookup goes through byCode. It
 * searches the question-bank and practice-mode lists in an order chosen by a mode argument, then
 * every list returned by allSets, and returns the first entry whose code matches. ofCode wraps
 * that lookup with a placeholder entry for misses, and iconOf separately maps icon name strings to
 * drawable IDs.
 */
package cn.pribetra.app.container;

import cn.pribetra.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 场景配置：各容器页的场景/入口列表集中配置于此。
 */
public final class ScenesConfig {

    /**
     * Only static methods are used; the private constructor keeps the class from being
     * instantiated.
     */
    private ScenesConfig() {}

    // ---------------- 题库类 ----------------

    /** 题库 10 个场景。 */
    public static List<SceneConfig> questionBankScenes() {
        // A fresh list per call means a caller that sorts or removes entries changes only its own
        // copy. The codes daily, chapter, mock, zhen, special, random and free also occur in
        // practiceModes, so which entry a lookup returns depends on the mode passed to byCode.
        List<SceneConfig> list = new ArrayList<>();
        list.add(new SceneConfig("daily", R.string.scene_bank_daily_title, R.string.scene_bank_daily_desc, R.drawable.ops_icon_qb_scene_daily, false));
        list.add(new SceneConfig("chapter", R.string.scene_bank_chapter_title, R.string.scene_bank_chapter_desc, R.drawable.ops_icon_qb_scene_chapter, false));
        list.add(new SceneConfig("mock", R.string.scene_bank_mock_title, R.string.scene_bank_mock_desc, R.drawable.ops_icon_qb_scene_mock, false));
        list.add(new SceneConfig("zhen", R.string.scene_bank_zhen_title, R.string.scene_bank_zhen_desc, R.drawable.ops_icon_qb_scene_zhen, false));
        // In this list the fifth argument is true only for the vip entry; every other entry passes
        // false.
        list.add(new SceneConfig("vip", R.string.scene_bank_vip_title, R.string.scene_bank_vip_desc, R.drawable.ops_icon_qb_scene_vip, true));
        list.add(new SceneConfig("ucai", R.string.scene_bank_ucai_title, R.string.scene_bank_ucai_desc, R.drawable.ops_icon_qb_scene_ucai, false));
        list.add(new SceneConfig("special", R.string.scene_bank_special_title, R.string.scene_bank_special_desc, R.drawable.ops_icon_qb_scene_special, false));
        list.add(new SceneConfig("random", R.string.scene_bank_random_title, R.string.scene_bank_random_desc, R.drawable.ops_icon_qb_scene_random, false));
        list.add(new SceneConfig("smart", R.string.scene_bank_smart_title, R.string.scene_bank_smart_desc, R.drawable.ops_icon_qb_scene_smart, false));
        list.add(new SceneConfig("free", R.string.scene_bank_free_title, R.string.scene_bank_free_desc, R.drawable.ops_icon_qb_scene_free, false));
        return list;
    }

    /** 9 种练习模式。 */
    public static List<SceneConfig> practiceModes() {
        // Codes here that repeat question-bank codes (random, special, chapter, free, zhen, mock)
        // point at different title, description and icon resources. For example, random uses
        // scene_practice_random_title and ops_icon_practice_scene_random instead of the bank's.
        // The flag is true for free, wrong and mock only. Neither this list nor questionBankScenes
        // is in allSets, so byCode reaches them only through its first two loops.
        List<SceneConfig> list = new ArrayList<>();
        list.add(new SceneConfig("sequence", R.string.scene_practice_sequence_title, R.string.scene_practice_sequence_desc, R.drawable.ops_icon_practice_scene_order, false));
        list.add(new SceneConfig("random", R.string.scene_practice_random_title, R.string.scene_practice_random_desc, R.drawable.ops_icon_practice_scene_random, false));
        list.add(new SceneConfig("special", R.string.scene_practice_special_title, R.string.scene_practice_special_desc, R.drawable.ops_icon_practice_scene_type, false));
        list.add(new SceneConfig("chapter", R.string.scene_practice_chapter_title, R.string.scene_practice_chapter_desc, R.drawable.ops_icon_practice_scene_chapter, false));
        list.add(new SceneConfig("free", R.string.scene_practice_free_title, R.string.scene_practice_free_desc, R.drawable.ops_icon_practice_scene_essence, true));
        list.add(new SceneConfig("wrong", R.string.scene_practice_wrong_title, R.string.scene_practice_wrong_desc, R.drawable.ops_icon_practice_scene_error, true));
        list.add(new SceneConfig("recite", R.string.scene_practice_recite_title, R.string.scene_practice_recite_desc, R.drawable.ops_icon_practice_scene_koujue, false));
        list.add(new SceneConfig("zhen", R.string.scene_practice_zhen_title, R.string.scene_practice_zhen_desc, R.drawable.ops_icon_practice_scene_real, false));
        list.add(new SceneConfig("mock", R.string.scene_practice_mock_title, R.string.scene_practice_mock_desc, R.drawable.ops_icon_practice_scene_mock, true));
        return list;
    }

    // ---------------- 扩展入口 ----------------

    /** 学习报表与统计 5 个场景。 */
    public static List<SceneConfig> reportScenes() {
        // From here to the end of the file every entry passes false for the flag. These groups
        // prefix each code with the group name (report_, ach_, rank_ and so on), so none of their
        // codes equals an unprefixed question-bank or practice code that byCode checks first.
        List<SceneConfig> list = new ArrayList<>();
        // Resource names follow the pattern scene_<code>_title, scene_<code>_desc and
        // ops_icon_<code>. Adding an entry therefore means adding matching string and drawable
        // resources under the same names.
        list.add(new SceneConfig("report_learn", R.string.scene_report_learn_title, R.string.scene_report_learn_desc, R.drawable.ops_icon_report_learn, false));
        list.add(new SceneConfig("report_answer", R.string.scene_report_answer_title, R.string.scene_report_answer_desc, R.drawable.ops_icon_report_answer, false));
        list.add(new SceneConfig("report_practice", R.string.scene_report_practice_title, R.string.scene_report_practice_desc, R.drawable.ops_icon_report_practice, false));
        list.add(new SceneConfig("report_score", R.string.scene_report_score_title, R.string.scene_report_score_desc, R.drawable.ops_icon_report_score, false));
        list.add(new SceneConfig("report_radar", R.string.scene_report_radar_title, R.string.scene_report_radar_desc, R.drawable.ops_icon_report_radar, false));
        return list;
    }

    /** 成就激励 4 个场景。 */
    public static List<SceneConfig> achievementScenes() {
        List<SceneConfig> list = new ArrayList<>();
        list.add(new SceneConfig("ach_signin", R.string.scene_ach_signin_title, R.string.scene_ach_signin_desc, R.drawable.ops_icon_ach_signin, false));
        list.add(new SceneConfig("ach_medal", R.string.scene_ach_medal_title, R.string.scene_ach_medal_desc, R.drawable.ops_icon_ach_medal, false));
        list.add(new SceneConfig("ach_milestone", R.string.scene_ach_milestone_title, R.string.scene_ach_milestone_desc, R.drawable.ops_icon_ach_milestone, false));
        list.add(new SceneConfig("ach_level", R.string.scene_ach_level_title, R.string.scene_ach_level_desc, R.drawable.ops_icon_ach_level, false));
        return list;
    }

    /** 学霸排行榜 4 个场景。 */
    public static List<SceneConfig> rankScenes() {
        List<SceneConfig> list = new ArrayList<>();
        list.add(new SceneConfig("rank_weekly", R.string.scene_rank_weekly_title, R.string.scene_rank_weekly_desc, R.drawable.ops_icon_rank_weekly, false));
        list.add(new SceneConfig("rank_total", R.string.scene_rank_total_title, R.string.scene_rank_total_desc, R.drawable.ops_icon_rank_total, false));
        list.add(new SceneConfig("rank_subject", R.string.scene_rank_subject_title, R.string.scene_rank_subject_desc, R.drawable.ops_icon_rank_subject, false));
        list.add(new SceneConfig("rank_module", R.string.scene_rank_module_title, R.string.scene_rank_module_desc, R.drawable.ops_icon_rank_module, false));
        return list;
    }

    /** AI 讲题辅导 3 个场景。 */
    public static List<SceneConfig> aiExplainScenes() {
        List<SceneConfig> list = new ArrayList<>();
        list.add(new SceneConfig("ai_explain_voice", R.string.scene_ai_explain_voice_title, R.string.scene_ai_explain_voice_desc, R.drawable.ops_icon_ai_explain_voice, false));
        list.add(new SceneConfig("ai_explain_plain", R.string.scene_ai_explain_plain_title, R.string.scene_ai_explain_plain_desc, R.drawable.ops_icon_ai_explain_plain, false));
        list.add(new SceneConfig("ai_explain_deep", R.string.scene_ai_explain_deep_title, R.string.scene_ai_explain_deep_desc, R.drawable.ops_icon_ai_explain_deep, false));
        return list;
    }

    /** AI 提分卡进阶 2 个场景。 */
    public static List<SceneConfig> aiCardScenes() {
        List<SceneConfig> list = new ArrayList<>();
        list.add(new SceneConfig("ai_card_fill", R.string.scene_ai_card_fill_title, R.string.scene_ai_card_fill_desc, R.drawable.ops_icon_ai_card_fill, false));
        list.add(new SceneConfig("ai_card_review", R.string.scene_ai_card_review_title, R.string.scene_ai_card_review_desc, R.drawable.ops_icon_ai_card_review, false));
        return list;
    }

    /** 知识点关联 4 个场景。 */
    public static List<SceneConfig> relateScenes() {
        List<SceneConfig> list = new ArrayList<>();
        list.add(new SceneConfig("relate_point", R.string.scene_relate_point_title, R.string.scene_relate_point_desc, R.drawable.ops_icon_relate_point, false));
        list.add(new SceneConfig("relate_drill", R.string.scene_relate_drill_title, R.string.scene_relate_drill_desc, R.drawable.ops_icon_relate_drill, false));
        list.add(new SceneConfig("relate_video", R.string.scene_relate_video_title, R.string.scene_relate_video_desc, R.drawable.ops_icon_relate_video, false));
        list.add(new SceneConfig("relate_rhyme", R.string.scene_relate_rhyme_title, R.string.scene_relate_rhyme_desc, R.drawable.ops_icon_relate_rhyme, false));
        return list;
    }

    /** 用户资料管理 4 个场景。 */
    public static List<SceneConfig> profileScenes() {
        List<SceneConfig> list = new ArrayList<>();
        list.add(new SceneConfig("profile_basic", R.string.scene_profile_basic_title, R.string.scene_profile_basic_desc, R.drawable.ops_icon_profile_basic, false));
        list.add(new SceneConfig("profile_avatar", R.string.scene_profile_avatar_title, R.string.scene_profile_avatar_desc, R.drawable.ops_icon_profile_avatar, false));
        list.add(new SceneConfig("profile_education", R.string.scene_profile_education_title, R.string.scene_profile_education_desc, R.drawable.ops_icon_profile_education, false));
        list.add(new SceneConfig("profile_tag", R.string.scene_profile_tag_title, R.string.scene_profile_tag_desc, R.drawable.ops_icon_profile_tag, false));
        return list;
    }

    /** 订单工单管理 3 个场景。 */
    public static List<SceneConfig> orderScenes() {
        List<SceneConfig> list = new ArrayList<>();
        list.add(new SceneConfig("order_list", R.string.scene_order_list_title, R.string.scene_order_list_desc, R.drawable.ops_icon_order_list, false));
        list.add(new SceneConfig("order_detail", R.string.scene_order_detail_title, R.string.scene_order_detail_desc, R.drawable.ops_icon_order_detail, false));
        list.add(new SceneConfig("order_refund", R.string.scene_order_refund_title, R.string.scene_order_refund_desc, R.drawable.ops_icon_order_refund, false));
        return list;
    }

    /** 题库套餐购买 3 个场景。 */
    public static List<SceneConfig> packageScenes() {
        List<SceneConfig> list = new ArrayList<>();
        list.add(new SceneConfig("package_all", R.string.scene_package_all_title, R.string.scene_package_all_desc, R.drawable.ops_icon_package_all, false));
        list.add(new SceneConfig("package_recommend", R.string.scene_package_recommend_title, R.string.scene_package_recommend_desc, R.drawable.ops_icon_package_recommend, false));
        list.add(new SceneConfig("package_expiring", R.string.scene_package_expiring_title, R.string.scene_package_expiring_desc, R.drawable.ops_icon_package_expiring, false));
        return list;
    }

    /** 活动运营 3 个场景。 */
    public static List<SceneConfig> activityScenes() {
        List<SceneConfig> list = new ArrayList<>();
        list.add(new SceneConfig("activity_hot", R.string.scene_activity_hot_title, R.string.scene_activity_hot_desc, R.drawable.ops_icon_activity_hot, false));
        list.add(new SceneConfig("activity_mine", R.string.scene_activity_mine_title, R.string.scene_activity_mine_desc, R.drawable.ops_icon_activity_mine, false));
        list.add(new SceneConfig("activity_rule", R.string.scene_activity_rule_title, R.string.scene_activity_rule_desc, R.drawable.ops_icon_activity_rule, false));
        return list;
    }

    /** 裂变邀请 3 个场景。 */
    public static List<SceneConfig> inviteScenes() {
        List<SceneConfig> list = new ArrayList<>();
        list.add(new SceneConfig("invite_poster", R.string.scene_invite_poster_title, R.string.scene_invite_poster_desc, R.drawable.ops_icon_invite_poster, false));
        list.add(new SceneConfig("invite_record", R.string.scene_invite_record_title, R.string.scene_invite_record_desc, R.drawable.ops_icon_invite_record, false));
        list.add(new SceneConfig("invite_reward", R.string.scene_invite_reward_title, R.string.scene_invite_reward_desc, R.drawable.ops_icon_invite_reward, false));
        return list;
    }

    /** 用户反馈中心 3 个场景。 */
    public static List<SceneConfig> feedbackScenes() {
        List<SceneConfig> list = new ArrayList<>();
        list.add(new SceneConfig("feedback_question", R.string.scene_feedback_question_title, R.string.scene_feedback_question_desc, R.drawable.ops_icon_feedback_question, false));
        list.add(new SceneConfig("feedback_suggest", R.string.scene_feedback_suggest_title, R.string.scene_feedback_suggest_desc, R.drawable.ops_icon_feedback_suggest, false));
        list.add(new SceneConfig("feedback_report", R.string.scene_feedback_report_title, R.string.scene_feedback_report_desc, R.drawable.ops_icon_feedback_report, false));
        return list;
    }

    // ================= 内容与圈子分类 =================

    /** 内容分类：试卷 / 视频 / 知识点。 */
    public static List<SceneConfig> contentTypes() {
        List<SceneConfig> list = new ArrayList<>();
        // The content and circle catalogues reuse the shared ic_scene_*_v2 drawables rather than
        // per-entry icons, so one drawable can back several entries. For example,
        // ic_scene_quick_v2 appears for ctype_video, circle_publish, mnemo and the video entry.
        list.add(new SceneConfig("ctype_paper", R.string.scene_ctype_paper_title, R.string.scene_ctype_paper_desc, R.drawable.ic_scene_real_v2, false));
        list.add(new SceneConfig("ctype_video", R.string.scene_ctype_video_title, R.string.scene_ctype_video_desc, R.drawable.ic_scene_quick_v2, false));
        list.add(new SceneConfig("ctype_knowledge", R.string.scene_ctype_knowledge_title, R.string.scene_ctype_knowledge_desc, R.drawable.ic_scene_chapter_v2, false));
        return list;
    }

    /** 圈子：动态流 / 话题 / 悬赏 / 发布 / 关注 / 图片。 */
    public static List<SceneConfig> circleScenes() {
        List<SceneConfig> list = new ArrayList<>();
        list.add(new SceneConfig("circle_feed", R.string.scene_circle_feed_title, R.string.scene_circle_feed_desc, R.drawable.ic_scene_daily_v2, false));
        list.add(new SceneConfig("circle_topic", R.string.scene_circle_topic_title, R.string.scene_circle_topic_desc, R.drawable.ic_scene_target_v2, false));
        list.add(new SceneConfig("circle_bounty", R.string.scene_circle_bounty_title, R.string.scene_circle_bounty_desc, R.drawable.ic_scene_gift_v2, false));
        list.add(new SceneConfig("circle_publish", R.string.scene_circle_publish_title, R.string.scene_circle_publish_desc, R.drawable.ic_scene_quick_v2, false));
        list.add(new SceneConfig("circle_follow", R.string.scene_circle_follow_title, R.string.scene_circle_follow_desc, R.drawable.ic_scene_star_v2, false));
        list.add(new SceneConfig("circle_image", R.string.scene_circle_image_title, R.string.scene_circle_image_desc, R.drawable.ic_scene_placeholder_v2, false));
        return list;
    }

    /**
     * 记忆口诀工具格子。
     */
    public static List<SceneConfig> mnemonicScenes() {
        List<SceneConfig> list = new ArrayList<>();
        // Codes here carry no group prefix, and the title keys drop the _title suffix
        // (scene_rhyme_grid_mnemo with scene_rhyme_grid_mnemo_desc). None of these nine codes
        // currently matches a question-bank or practice code. If one did, byCode would return the
        // bank or practice entry before reaching this list.
        list.add(new SceneConfig("mnemo", R.string.scene_rhyme_grid_mnemo, R.string.scene_rhyme_grid_mnemo_desc, R.drawable.ic_scene_quick_v2, false));
        list.add(new SceneConfig("template", R.string.scene_rhyme_grid_template, R.string.scene_rhyme_grid_template_desc, R.drawable.ic_task_doc_v2, false));
        list.add(new SceneConfig("mindmap", R.string.scene_rhyme_grid_mindmap, R.string.scene_rhyme_grid_mindmap_desc, R.drawable.ic_scene_target_v2, false));
        list.add(new SceneConfig("checklist", R.string.scene_rhyme_grid_checklist, R.string.scene_rhyme_grid_checklist_desc, R.drawable.ic_task_star_v2, false));
        list.add(new SceneConfig("picture", R.string.scene_rhyme_grid_picture, R.string.scene_rhyme_grid_picture_desc, R.drawable.ic_scene_placeholder_v2, false));
        list.add(new SceneConfig("formula", R.string.scene_rhyme_grid_formula, R.string.scene_rhyme_grid_formula_desc, R.drawable.ic_task_pen_v2, false));
        list.add(new SceneConfig("notes", R.string.scene_rhyme_grid_notes, R.string.scene_rhyme_grid_notes_desc, R.drawable.ic_scene_chapter_v2, false));
        list.add(new SceneConfig("pitfall", R.string.scene_rhyme_grid_pitfall, R.string.scene_rhyme_grid_pitfall_desc, R.drawable.ic_scene_fire_v2, false));
        list.add(new SceneConfig("rule", R.string.scene_rhyme_grid_rule, R.string.scene_rhyme_grid_rule_desc, R.drawable.ic_scene_random_v2, false));
        return list;
    }

    /** 视频入口。 */
    public static List<SceneConfig> videoScenes() {
        List<SceneConfig> list = new ArrayList<>();
        // This entry has the same code and resources as the ctype_video entry in contentTypes.
        // Because contentTypes comes earlier in allSets, byCode returns that entry, not this one,
        // though the two hold identical arguments.
        list.add(new SceneConfig("ctype_video", R.string.scene_ctype_video_title, R.string.scene_ctype_video_desc, R.drawable.ic_scene_quick_v2, false));
        return list;
    }

    // ---------------- 统一查找 ----------------

    /** 已知全部场景集合。 */
    public static List<List<SceneConfig>> allSets() {
        // Order decides precedence in byCode's final loop, where the first matching code wins, so
        // duplicates across sets such as ctype_video resolve to the earlier set. The question-bank
        // and practice lists are not included; byCode searches them separately before this.
        List<List<SceneConfig>> sets = new ArrayList<>();
        sets.add(profileScenes());
        sets.add(reportScenes());
        sets.add(orderScenes());
        sets.add(achievementScenes());
        sets.add(rankScenes());
        sets.add(aiExplainScenes());
        sets.add(aiCardScenes());
        sets.add(relateScenes());
        sets.add(packageScenes());
        sets.add(activityScenes());
        sets.add(inviteScenes());
        sets.add(feedbackScenes());
        sets.add(contentTypes());
        sets.add(circleScenes());
        sets.add(mnemonicScenes());
        sets.add(videoScenes());
        return sets;
    }

    /** 把图标资源名映射为本地 drawable 资源 ID；未知名返回占位图。 */
    public static int iconOf(String icon) {
        // A null name yields the placeholder instead of throwing from trim().
        if (icon == null) return R.drawable.ic_scene_placeholder_v2;
        // Matching is case-sensitive after trimming surrounding whitespace, so " ic_scene_vip_v2 "
        // resolves to ic_scene_vip_v2 while "IC_SCENE_VIP_V2" falls to the placeholder. The
        // accepted names are the icon_mode_* and ic_scene_*_v2 sets; the ops_icon_* drawables used
        // by the catalogue methods cannot be reached through this map.
        switch (icon.trim()) {
            case "icon_mode_order":      return R.drawable.icon_mode_order;
            case "icon_mode_random":     return R.drawable.icon_mode_random;
            case "icon_mode_essence":    return R.drawable.icon_mode_essence;
            case "icon_mode_error":      return R.drawable.icon_mode_error;
            case "icon_mode_type":       return R.drawable.icon_mode_type;
            case "icon_mode_chapter":    return R.drawable.icon_mode_chapter;
            case "icon_mode_mock":      return R.drawable.icon_mode_mock;
            case "icon_mode_koujue":     return R.drawable.icon_mode_koujue;
            case "icon_mode_real":       return R.drawable.icon_mode_real;
            case "ic_scene_daily_v2":       return R.drawable.ic_scene_daily_v2;
            case "ic_scene_chapter_v2":     return R.drawable.ic_scene_chapter_v2;
            case "ic_scene_mock_v2":        return R.drawable.ic_scene_mock_v2;
            case "ic_scene_real_v2":        return R.drawable.ic_scene_real_v2;
            case "ic_scene_vip_v2":         return R.drawable.ic_scene_vip_v2;
            case "ic_scene_random_v2":      return R.drawable.ic_scene_random_v2;
            case "ic_scene_fire_v2":        return R.drawable.ic_scene_fire_v2;
            case "ic_scene_target_v2":      return R.drawable.ic_scene_target_v2;
            case "ic_scene_review_v2":      return R.drawable.ic_scene_review_v2;
            // Any unrecognised name, including an empty string, maps to the placeholder, so every
            // path through this method returns one of the listed drawable IDs.
            default:                     return R.drawable.ic_scene_placeholder_v2;
        }
    }

    /** 按 code 查找。 */
    public static SceneConfig byCode(String code) {
        // With a null mode the question-bank list is searched before the practice list.
        return byCode(code, null);
    }

    /**
     * 按 code 查找。mode=practice_mode 时优先 practiceModes，再回退 questionBankScenes；
     * 其余情况优先 questionBankScenes，再回退 practiceModes；最后查找全部场景集合。
     */
    public static SceneConfig byCode(String code, String mode) {
        // A null code returns null at once; ofCode turns that into a fallback entry.
        if (code == null) return null;
        java.util.List<SceneConfig> first;
        java.util.List<SceneConfig> second;
        // The constant-first equals sends a null mode into the else branch, so only the exact
        // string practice_mode changes the order. Example: code "random" returns the
        // scene_bank_random_title entry by default and the scene_practice_random_title entry with
        // mode practice_mode. "wrong" exists only in practiceModes and is found by the second loop
        // in either mode.
        if ("practice_mode".equals(mode)) {
            first = practiceModes();
            second = questionBankScenes();
        } else {
            first = questionBankScenes();
            second = practiceModes();
        }
        // Each call rebuilds every list it touches. A lookup that falls through to allSets
        // allocates all sixteen of its lists plus the two searched here.
        for (SceneConfig c : first) if (code.equals(c.sceneCode)) return c;
        for (SceneConfig c : second) if (code.equals(c.sceneCode)) return c;
        // Codes found only in extension groups, such as ach_medal, are reached here, and the scan
        // stops at the first match in allSets order.
        for (List<SceneConfig> set : allSets()) {
            for (SceneConfig c : set) if (code.equals(c.sceneCode)) return c;
        }
        // Reached only when no list held the code.
        return null;
    }

    /** 按 code 查询容器注册表。 */
    public static cn.pribetra.app.container.ContainerRegistry resolve(String code) {
        // Delegates straight to ContainerRegistry.fromCode; none of the scene lists in this class
        // is consulted.
        return cn.pribetra.app.container.ContainerRegistry.fromCode(code);
    }

    /** 按 code 查找；未命中返回兜底项。 */
    public static SceneConfig ofCode(String code) {
        // A null mode gives the same bank-first search order as byCode(code).
        return ofCode(code, null);
    }

    /**
     * Works like byCode(code, mode) but never returns null: a miss yields a new entry built from
     * the code itself. Example: ofCode("unknown_x") returns an entry with code unknown_x, second
     * argument unknown_x, an empty third argument, the placeholder icon and false. ofCode(null)
     * gives "" for both code arguments.
     */
    public static SceneConfig ofCode(String code, String mode) {
        SceneConfig hit = byCode(code, mode);
        if (hit != null) return hit;
        // The returned entry is not added to any list, so a later byCode for the same code still
        // returns null.
        return new SceneConfig(code == null ? "" : code,
                code == null ? "" : code, "", R.drawable.ic_scene_placeholder_v2, false);
    }
}
