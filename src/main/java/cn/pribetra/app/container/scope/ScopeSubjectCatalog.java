/*
 * Holds the set of subject codes the app currently knows and answers whether a user's subjects
 * include one of them. setCodes replaces the whole set and its source label and then invalidates
 * ScopeCache. An empty set counts as not connected, and anyKnown then allows everything.
 */
package cn.pribetra.app.container.scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 科目标签结构守卫：只认当前学科目录里存在的 code。
 *
 * <p>它不看 name、不做字符串模糊匹配；空目录按未接入处理，fail-open。
 */
public final class ScopeSubjectCatalog {

  private static volatile Set<String> codes = Collections.emptySet();
  private static volatile String source = "none";

  private ScopeSubjectCatalog() {}

  /** 安装学科目录。 */
  public static void setCodes(List<String> c, String src) {
    Set<String> next = new HashSet<>();
    if (c != null) {
      for (String code : c) {
        // Codes are trimmed, and blanks and nulls dropped; the HashSet removes duplicates.
        if (code != null && !code.trim().isEmpty()) {
          next.add(code.trim());
        }
      }
    }
    codes = Collections.unmodifiableSet(next);
    source = src == null ? "unknown" : src;
    // 目录一换，范围缓存整体失效
    ScopeCache.invalidateAll("subject_catalog");
  }

  /** 清空为未接入态。 */
  public static void clear() {
    setCodes(new ArrayList<>(), "cleared");
  }

  /** 已知学科 code 数量。 */
  public static int knownCount() {
    return codes.size();
  }

  /** 人读诊断。 */
  public static String describe() {
    return "count=" + codes.size() + " src=" + source;
  }

  /** 用户是否至少持有一个当前已知学科 code；目录未接入或用户无学科时 fail-open。 */
  public static boolean anyKnown(List<String> userSubjects) {
    // Example: with codes {1203}, user [" 1203"] gives true after trimming, while user [9999]
    // gives false.
    if (userSubjects == null || userSubjects.isEmpty() || codes.isEmpty()) {
      return true;
    }
    for (String code : userSubjects) {
      if (code != null && codes.contains(code.trim())) {
        return true;
      }
    }
    return false;
  }
}
