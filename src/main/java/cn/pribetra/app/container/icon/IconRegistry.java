package cn.pribetra.app.container.icon;

import android.util.Log;

import cn.pribetra.app.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 内置图标白名单：{@code name -> ops_icon_<name>} drawable 资源。
 *
 * <p>名非法 / 不在白名单时 {@link #resOf} 返回 0，由调用方决定不显示。
 */
public final class IconRegistry {

  /** 内置 icon 资源名前缀。 */
  public static final String RES_PREFIX = "ops_icon_";

  /**
   * Holds resource ids, not names, so isColoredEntryIcon can answer for a drawable id without a
   * name lookup.
   */
  private static final Set<Integer> COLORED_ENTRY;

  /** icon 名 → drawable 资源 id。 */
  private static final Map<String, Integer> LOCAL;

  /**
   * Inverse of LOCAL, built from it after it is filled; used by nameOf.
   */
  private static final Map<Integer, String> REVERSE;

  /** 保留原彩的入口图标（练习场景与刷题类型）。 */
  static {
    // Every id added here is also registered in LOCAL under the matching practice_scene_ or ic_
    // name, which lets isColoredEntryName answer true for those names.
    Set<Integer> ce = new HashSet<>();
    ce.add(R.drawable.ops_icon_practice_scene_order);
    ce.add(R.drawable.ops_icon_practice_scene_random);
    ce.add(R.drawable.ops_icon_practice_scene_type);
    ce.add(R.drawable.ops_icon_practice_scene_chapter);
    ce.add(R.drawable.ops_icon_practice_scene_essence);
    ce.add(R.drawable.ops_icon_practice_scene_error);
    ce.add(R.drawable.ops_icon_practice_scene_koujue);
    ce.add(R.drawable.ops_icon_practice_scene_real);
    ce.add(R.drawable.ops_icon_practice_scene_mock);
    ce.add(R.drawable.ops_icon_ic_choice);
    ce.add(R.drawable.ops_icon_ic_multi);
    ce.add(R.drawable.ops_icon_ic_judge);
    ce.add(R.drawable.ops_icon_ic_fill);
    ce.add(R.drawable.ops_icon_ic_case);
    // Wrapped so the set cannot change after class initialization.
    COLORED_ENTRY = Collections.unmodifiableSet(ce);
  }

  static {
    // Insertion order is kept, so names() and REVERSE iterate in the order of these put calls.
    LinkedHashMap<String, Integer> m = new LinkedHashMap<>();
    // Keys must already be lowercase and trimmed: lookups lowercase their input, so a key with an
    // uppercase letter or padding could never be found.
    m.put("home_nav_bank", R.drawable.ops_icon_home_nav_bank);
    m.put("home_nav_practice", R.drawable.ops_icon_home_nav_practice);
    m.put("home_nav_rhyme", R.drawable.ops_icon_home_nav_rhyme);
    m.put("home_nav_mine", R.drawable.ops_icon_home_nav_mine);
    m.put("home_nav_vip", R.drawable.ops_icon_home_nav_vip);
    m.put("home_nav_video", R.drawable.ops_icon_home_nav_video);
    m.put("home_nav_discover", R.drawable.ops_icon_home_nav_discover);
    m.put("qb_scene_daily", R.drawable.ops_icon_qb_scene_daily);
    m.put("qb_scene_chapter", R.drawable.ops_icon_qb_scene_chapter);
    m.put("qb_scene_mock", R.drawable.ops_icon_qb_scene_mock);
    m.put("qb_scene_zhen", R.drawable.ops_icon_qb_scene_zhen);
    m.put("qb_scene_vip", R.drawable.ops_icon_qb_scene_vip);
    m.put("qb_scene_ucai", R.drawable.ops_icon_qb_scene_ucai);
    m.put("qb_scene_special", R.drawable.ops_icon_qb_scene_special);
    m.put("qb_scene_random", R.drawable.ops_icon_qb_scene_random);
    m.put("qb_scene_smart", R.drawable.ops_icon_qb_scene_smart);
    m.put("qb_scene_free", R.drawable.ops_icon_qb_scene_free);
    // The ids from practice_scene_order to practice_scene_mock also appear in COLORED_ENTRY.
    m.put("practice_scene_order", R.drawable.ops_icon_practice_scene_order);
    m.put("practice_scene_random", R.drawable.ops_icon_practice_scene_random);
    m.put("practice_scene_type", R.drawable.ops_icon_practice_scene_type);
    m.put("practice_scene_chapter", R.drawable.ops_icon_practice_scene_chapter);
    m.put("practice_scene_essence", R.drawable.ops_icon_practice_scene_essence);
    m.put("practice_scene_error", R.drawable.ops_icon_practice_scene_error);
    m.put("practice_scene_koujue", R.drawable.ops_icon_practice_scene_koujue);
    m.put("practice_scene_real", R.drawable.ops_icon_practice_scene_real);
    m.put("practice_scene_mock", R.drawable.ops_icon_practice_scene_mock);

    // 刷题类型：单选/多选/判断/填空/案例分析
    m.put("ic_choice", R.drawable.ops_icon_ic_choice);
    // Like the ic_choice entry above, these ids are in COLORED_ENTRY too.
    m.put("ic_multi", R.drawable.ops_icon_ic_multi);
    m.put("ic_judge", R.drawable.ops_icon_ic_judge);
    m.put("ic_fill", R.drawable.ops_icon_ic_fill);
    m.put("ic_case", R.drawable.ops_icon_ic_case);

    // As in the entries above, each name points at the drawable whose resource name is RES_PREFIX
    // plus the name, the same string resourceNameOf builds.
    m.put("rhyme_module_mnemo", R.drawable.ops_icon_rhyme_module_mnemo);
    m.put("rhyme_module_template", R.drawable.ops_icon_rhyme_module_template);
    m.put("rhyme_module_mindmap", R.drawable.ops_icon_rhyme_module_mindmap);
    m.put("rhyme_module_checklist", R.drawable.ops_icon_rhyme_module_checklist);
    m.put("rhyme_module_picture", R.drawable.ops_icon_rhyme_module_picture);
    m.put("rhyme_module_formula", R.drawable.ops_icon_rhyme_module_formula);
    m.put("rhyme_module_notes", R.drawable.ops_icon_rhyme_module_notes);
    m.put("rhyme_module_pitfall", R.drawable.ops_icon_rhyme_module_pitfall);
    m.put("rhyme_module_rule", R.drawable.ops_icon_rhyme_module_rule);
    m.put("task_sign", R.drawable.ops_icon_task_sign);
    m.put("task_exam", R.drawable.ops_icon_task_exam);
    m.put("task_wrong", R.drawable.ops_icon_task_wrong);
    m.put("task_report", R.drawable.ops_icon_task_report);
    m.put("task_invite", R.drawable.ops_icon_task_invite);
    m.put("tool_photo_search", R.drawable.ops_icon_tool_photo_search);
    m.put("tool_doc_analyze", R.drawable.ops_icon_tool_doc_analyze);
    m.put("tool_doc2exam", R.drawable.ops_icon_tool_doc2exam);
    m.put("tool_erase_marks", R.drawable.ops_icon_tool_erase_marks);
    m.put("tool_wrong_retry", R.drawable.ops_icon_tool_wrong_retry);
    m.put("tool_doc_download", R.drawable.ops_icon_tool_doc_download);
    m.put("tool_offline_download", R.drawable.ops_icon_tool_offline_download);
    m.put("feedback_question", R.drawable.ops_icon_feedback_question);
    m.put("feedback_suggest", R.drawable.ops_icon_feedback_suggest);
    m.put("feedback_report", R.drawable.ops_icon_feedback_report);
    m.put("ach_signin", R.drawable.ops_icon_ach_signin);
    m.put("ach_medal", R.drawable.ops_icon_ach_medal);
    m.put("ach_milestone", R.drawable.ops_icon_ach_milestone);
    m.put("ach_level", R.drawable.ops_icon_ach_level);
    m.put("activity_hot", R.drawable.ops_icon_activity_hot);
    m.put("activity_mine", R.drawable.ops_icon_activity_mine);
    m.put("activity_rule", R.drawable.ops_icon_activity_rule);
    m.put("ai_card_fill", R.drawable.ops_icon_ai_card_fill);
    m.put("ai_card_review", R.drawable.ops_icon_ai_card_review);
    m.put("ai_explain_voice", R.drawable.ops_icon_ai_explain_voice);
    m.put("ai_explain_plain", R.drawable.ops_icon_ai_explain_plain);
    m.put("ai_explain_deep", R.drawable.ops_icon_ai_explain_deep);
    m.put("invite_poster", R.drawable.ops_icon_invite_poster);
    m.put("invite_record", R.drawable.ops_icon_invite_record);
    m.put("invite_reward", R.drawable.ops_icon_invite_reward);
    m.put("order_list", R.drawable.ops_icon_order_list);
    m.put("order_detail", R.drawable.ops_icon_order_detail);
    m.put("order_refund", R.drawable.ops_icon_order_refund);
    m.put("package_all", R.drawable.ops_icon_package_all);
    m.put("package_recommend", R.drawable.ops_icon_package_recommend);
    m.put("package_expiring", R.drawable.ops_icon_package_expiring);
    m.put("profile_basic", R.drawable.ops_icon_profile_basic);
    m.put("profile_avatar", R.drawable.ops_icon_profile_avatar);
    m.put("profile_education", R.drawable.ops_icon_profile_education);
    m.put("profile_tag", R.drawable.ops_icon_profile_tag);
    m.put("rank_weekly", R.drawable.ops_icon_rank_weekly);
    m.put("rank_total", R.drawable.ops_icon_rank_total);
    m.put("rank_subject", R.drawable.ops_icon_rank_subject);
    m.put("rank_module", R.drawable.ops_icon_rank_module);
    m.put("relate_point", R.drawable.ops_icon_relate_point);
    m.put("relate_drill", R.drawable.ops_icon_relate_drill);
    m.put("relate_video", R.drawable.ops_icon_relate_video);
    m.put("relate_rhyme", R.drawable.ops_icon_relate_rhyme);
    m.put("report_learn", R.drawable.ops_icon_report_learn);
    m.put("report_answer", R.drawable.ops_icon_report_answer);
    m.put("report_practice", R.drawable.ops_icon_report_practice);
    m.put("report_score", R.drawable.ops_icon_report_score);
    m.put("report_radar", R.drawable.ops_icon_report_radar);
    // qb_scene_sequence sits apart from the other qb_scene_ names; placement only changes
    // iteration order, not lookup.
    m.put("qb_scene_sequence", R.drawable.ops_icon_qb_scene_sequence);
    m.put("discover_course_all", R.drawable.ops_icon_discover_course_all);
    m.put("discover_course_cube", R.drawable.ops_icon_discover_course_cube);
    m.put("discover_course_license", R.drawable.ops_icon_discover_course_license);
    m.put("discover_course_more", R.drawable.ops_icon_discover_course_more);
    m.put("discover_course_paper", R.drawable.ops_icon_discover_course_paper);
    m.put("discover_course_primary", R.drawable.ops_icon_discover_course_primary);
    m.put("discover_course_senior", R.drawable.ops_icon_discover_course_senior);
    m.put("discover_course_skill", R.drawable.ops_icon_discover_course_skill);
    m.put("discover_course_teacher", R.drawable.ops_icon_discover_course_teacher);
    m.put("discover_course_c_med", R.drawable.ops_icon_discover_course_c_med);
    m.put("discover_course_exam", R.drawable.ops_icon_discover_course_exam);
    m.put("discover_course_nurse", R.drawable.ops_icon_discover_course_nurse);
    m.put("discover_course_w_med", R.drawable.ops_icon_discover_course_w_med);
    m.put("discover_news_career", R.drawable.ops_icon_discover_news_career);
    m.put("discover_news_clinic", R.drawable.ops_icon_discover_news_clinic);
    m.put("discover_news_drug", R.drawable.ops_icon_discover_news_drug);
    m.put("discover_news_exam", R.drawable.ops_icon_discover_news_exam);
    m.put("discover_news_firstaid", R.drawable.ops_icon_discover_news_firstaid);
    m.put("discover_news_headline", R.drawable.ops_icon_discover_news_headline);
    m.put("discover_news_more", R.drawable.ops_icon_discover_news_more);
    m.put("discover_news_policy", R.drawable.ops_icon_discover_news_policy);
    m.put("discover_news_psych", R.drawable.ops_icon_discover_news_psych);
    m.put("vip_rights_qbank", R.drawable.ops_icon_vip_rights_qbank);
    m.put("vip_rights_video", R.drawable.ops_icon_vip_rights_video);
    m.put("vip_rights_offline", R.drawable.ops_icon_vip_rights_offline);
    m.put("vip_rights_ai_solve", R.drawable.ops_icon_vip_rights_ai_solve);
    m.put("vip_rights_ai_explain", R.drawable.ops_icon_vip_rights_ai_explain);
    m.put("vip_rights_doc_exam", R.drawable.ops_icon_vip_rights_doc_exam);
    m.put("vip_rights_ai_card", R.drawable.ops_icon_vip_rights_ai_card);
    m.put("vip_rights_fast_parse", R.drawable.ops_icon_vip_rights_fast_parse);
    m.put("vip_rights_report", R.drawable.ops_icon_vip_rights_report);
    m.put("vip_rights_service", R.drawable.ops_icon_vip_rights_service);
    m.put("vip_rights_points", R.drawable.ops_icon_vip_rights_points);
    m.put("vip_rights_retry", R.drawable.ops_icon_vip_rights_retry);
    m.put("vip_asset_coin", R.drawable.ops_icon_vip_asset_coin);
    m.put("vip_asset_order", R.drawable.ops_icon_vip_asset_order);
    m.put("vip_asset_package", R.drawable.ops_icon_vip_asset_package);
    m.put("vip_asset_class", R.drawable.ops_icon_vip_asset_class);
    m.put("zone_unlock", R.drawable.ops_icon_zone_unlock);
    // Unmodifiable view, so names() can hand out its keySet without callers changing the
    // whitelist.
    LOCAL = Collections.unmodifiableMap(m);
    LinkedHashMap<Integer, String> rv = new LinkedHashMap<>();
    // If two names ever shared one id, the later put would win here and nameOf would return that
    // later name.
    for (Map.Entry<String, Integer> e : LOCAL.entrySet()) rv.put(e.getValue(), e.getKey());
    REVERSE = Collections.unmodifiableMap(rv);
  }

  private IconRegistry() {}

  /** 白名单是否含 {@code name}（非法 / null → false）。 */
  public static boolean has(String name) {
    // normalize returns null for null, blank or "null" input, which short-circuits to false before
    // the map is touched.
    String k = normalize(name);
    return k != null && LOCAL.containsKey(k);
  }

  /** 该资源是否属于保留原彩的入口图标。 */
  public static boolean isColoredEntryIcon(int resId) {
    // Works on any id, registered or not; only the ids in COLORED_ENTRY return true.
    return COLORED_ENTRY.contains(resId);
  }

  /** 该 icon 名是否在白名单内且属于保留原彩的入口图标。 */
  public static boolean isColoredEntryName(String name) {
    // Same normalization as has, so " Practice_Scene_Order " is accepted.
    String k = normalize(name);
    if (k == null) return false;
    // Example: "practice_scene_random" maps to an id in COLORED_ENTRY and yields true, while
    // "qb_scene_random" is registered but its id is not in the set, so it yields false.
    Integer r = LOCAL.get(k);
    return r != null && COLORED_ENTRY.contains(r);
  }

  /** 空白、Unicode 空格或 BOM。 */
  private static boolean isPad(char c) {
    // isWhitespace misses no-break spaces such as U+00A0, which isSpaceChar covers; U+FEFF is
    // neither, so it is tested on its own.
    return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == 0xFEFF;
  }

  /** 资源 id → icon 名（未注册返回 null）。 */
  public static String nameOf(int resId) {
    // 0 is what resOf returns for a miss, so it maps straight back to null without a map lookup.
    if (resId == 0) return null;
    return REVERSE.get(resId);
  }

  /** 全部白名单 icon 名（不可变集合）。 */
  public static Set<String> names() {
    // Order follows the put calls in the static block.
    return LOCAL.keySet();
  }

  /** 规范化标签名：去两端空白 / 转小写 / 空串与 "null" 按 null。 */
  public static String normalize(String name) {
    if (name == null) return null;
    // Only the two ends are trimmed; inner padding stays, so "home nav_bank" with a space still
    // misses.
    String k = trimUnicode(name);
    // Input made only of padding trims to an empty string and is treated like null.
    if (k.length() == 0) return null;
    // Compared after trimming and ignoring case, so " NULL " also yields null.
    if ("null".equalsIgnoreCase(k)) return null;
    // Locale.US keeps the mapping independent of the device locale; under a default such as
    // Turkish, "I" would lowercase to a dotless i and break matches like "IC_CHOICE".
    return k.toLowerCase(Locale.US);
  }

  /**
   * 名 → drawable 资源 id；非法 / 未注册返回 0（调用方据此决定不显示）。 未注册时记一行 info 日志。
   */
  public static int resOf(String name) {
    // Lookup goes through normalize, so case and surrounding padding in name do not matter.
    String k = normalize(name);
    // Null, blank or "null" names return 0 without logging; only a well-formed miss is logged.
    if (k == null) return 0;
    Integer r = LOCAL.get(k);
    if (r != null) return r;
    // The message carries the normalized name and the whitelist size, e.g. "icon name not in
    // whitelist: foo allowed=133".
    Log.i("IconRegistry", "icon name not in whitelist: " + k + " allowed=" + LOCAL.size());
    return 0;
  }

  /** 内置 icon 的资源名（{@code RES_PREFIX + name}）；归一化后无效返回 null。 */
  public static String resourceNameOf(String name) {
    String k = normalize(name);
    // Example: " Ic_Choice " gives "ops_icon_ic_choice"; the result is built from the name whether
    // or not it is registered.
    return k == null ? null : RES_PREFIX + k;
  }

  /** 白名单里已注册的 icon 名个数。 */
  public static int size() {
    return LOCAL.size();
  }

  /** 去两端的 Unicode 空格 / BOM。 */
  private static String trimUnicode(String s) {
    int begin = 0;
    // begin and end bound the kept range. The first loop skips leading pad characters and the
    // second stops at begin, so a string made only of padding leaves begin == end and yields an
    // empty string.
    int end = s.length();
    while (begin < end && isPad(s.charAt(begin))) begin++;
    while (end > begin && isPad(s.charAt(end - 1))) end--;
    return s.substring(begin, end);
  }
}
