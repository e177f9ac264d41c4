/*
 * Pulls image addresses out of HTML img tags in document order and turns them into absolute URLs.
 * extractImageUrls runs the pattern, skips inline and script schemes, resolves each value with
 * resolveUrl against the base URL and drops duplicates by resolved value.
 */
package cn.pribetra.app.uilts;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>从 HTML 片段中提取图片引用，并将相对路径按照指定的基础地址解析为绝对 URL。</p>
 *
 * <p>使用示例：
 * <pre>
 * List&lt;String&gt; urls = ImageUrlParser.extractImageUrls(html, baseUrl);
 * for (String url : urls) {
 *     Glide.with(this).load(url).into(imageView);
 * }
 * </pre>
 */
public final class ImageUrlParser {

  /**
   * Matches a quoted src or data-src value, whichever attribute comes first in the tag: <img
   * data-src="a" src="b"> yields a, and <img src="b" data-src="a"> yields b. Unquoted values never
   * match.
   */
  private static final Pattern imgTagPattern = Pattern.compile(
      "<img\\b[^>]*?\\b(?:data-src|src)\\s*=\\s*[\"']([^\"']+)[\"']",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  static String resolveUrl(String candidate, String baseUrl) {
    if (candidate == null) {
      return null;
    }

    String trimmed = candidate.trim();
    if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
      return trimmed;
    }

    if (trimmed.startsWith("//")) {
      return "https:" + trimmed;
    }

    try {
      URI base = baseUrl != null ? URI.create(baseUrl.trim()) : null;
      URI resolved = base != null ? base.resolve(trimmed) : null;
      return resolved != null ? resolved.toString() : trimmed;
    } catch (Throwable ignored) {
      LogUtils.logIgnored(ignored);
      return trimmed;
    }
  }

  /**
   * 从 HTML 文本中按顺序提取所有图片引用。
   *
   * @param html    原始 HTML 文本，可为 null
   * @param baseUrl 用于解析相对地址的基础 URL，可为 null
   * @return 去重后的图片 URL 列表
   */
  public static List<String> extractImageUrls(String html, String baseUrl) {
    List<String> urls = new ArrayList<>();
    if (html == null || html.isEmpty()) {
      return urls;
    }

    Set<String> dedupe = new LinkedHashSet<>();
    Matcher matcher = imgTagPattern.matcher(html);
    while (matcher.find()) {
      String candidate = matcher.group(1) == null ? "" : matcher.group(1).trim();
      if (candidate.isEmpty()) {
        continue;
      }

      String lower = candidate.toLowerCase();
      // data:, javascript: and about: values are skipped before resolving, whatever their letter
      // case.
      if (lower.startsWith("data:") || lower.startsWith("javascript:") || lower.startsWith("about:")) {
        continue;
      }

      String resolved = resolveUrl(candidate, baseUrl);
      if (resolved == null || resolved.isEmpty()) {
        continue;
      }

      // Dedupe uses the resolved URL, so a relative and an absolute form of one image count once,
      // and first-seen order is kept.
      if (dedupe.add(resolved)) {
        urls.add(resolved);
      }
    }

    return urls;
  }
}
