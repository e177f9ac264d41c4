/*
 * Maps page names, class names and route codes to AI capability keys, and maps container pages to
 * a list of capabilities. Lookups trim the input and compare both the trimmed input and its simple
 * name against each entry, returning the first match. AiSurface tries capabilitiesOfContainer
 * first and falls back to capabilityOf; null from both means the page is not gated.
 */
package cn.pribetra.app.container.switches;

/**
 * 页面名 → 能力点的映射——由 AiSurface 用它把一个 Activity 归到对应能力点上。
 *
 * <p>新增 AI 页面，把它名字加到对应能力点那一列即可。
 *
 * <p>匹配：传入页面名（或类名）原样及"简单名"（去包名、去内部类后缀）都比较；
 * 同一页面可登记多个名字（别名 / 路由码）。
 */
public final class AiRoute {

  private AiRoute() {}

  /** [能力点, 页面名...]——一行一个能力点。页面名可写简单名，也可写路由码（下划线）。 */
  private static final String[][] TABLE = {
    {AiSurface.CAP_CARDS, "cards", "ai_card_page", "review_cards", "CardsActivity", "ReviewCardsActivity"},
    {AiSurface.CAP_DOC_ANALYZE, "analyze_doc", "doc_analyze", "AnalyzeDocActivity", "DocScenePickActivity", "SceneStyleActivity", "DocArtworkActivity", "DocAssetsActivity"},
    {
      AiSurface.CAP_DOC2EXAM,
      "doc2exam", "upload_doc", "doc_confirm",
      "DocConfirmActivity", "UploadDocActivity",
      "DocMyPapersActivity", "DocPaperDetailActivity",
      "ManualEntryActivity", "DocTemplateActivity", "DocHelpActivity",
      "DocShotGuideActivity"
    },
    {AiSurface.CAP_SEARCH_PHOTO, "search_photo", "photo_search", "SearchByPhotoActivity"},
    {AiSurface.CAP_ERASE_MARKS, "erase_marks", "EraseMarksActivity"},
    {AiSurface.CAP_RESTORE_PAPER, "restore_paper", "RestorePaperActivity"},
    {AiSurface.CAP_EXPLAIN, "ai_explain_page", "explain_mode", "ExplainActivity", "ExplainLessonListActivity", "whiteboard", "video_blackboard", "audio_listen"},
    {AiSurface.CAP_SCENE3D, "model3d", "video_3d", "Model3dListActivity"},
    {AiSurface.CAP_TTS, "audio_solve"},
  };

  /**
   * 容器 key → 依赖的能力集合：把一个容器识别为 AI 容器，走"任一能力开即放行"。
   */
  private static final class Container {
    final String[] keys;
    final String[] caps;

    Container(String[] keys, String[] caps) {
      this.keys = keys;
      this.caps = caps;
    }
  }

  /**
   * Each entry lists its keys and the capabilities, any one of which opens it; only my_assets /
   * MyAssetsActivity is registered.
   */
  private static final Container[] CONTAINERS = {
    // 我的数字资产：任一子能力开着就放行该父页。
    new Container(new String[] {"my_assets", "MyAssetsActivity"},
        new String[] {
            AiSurface.CAP_SEARCH_PHOTO,
            AiSurface.CAP_DOC_ANALYZE,
            AiSurface.CAP_DOC2EXAM,
            AiSurface.CAP_ERASE_MARKS,
            AiSurface.CAP_RESTORE_PAPER
        }),
  };

  /** 容器 key（或类名）→ 依赖的能力点副本；不是登记的容器返回 null */
  public static String[] capabilitiesOfContainer(String pageOrClass) {
    if (pageOrClass == null) return null;
    String simple = pageOrClass.trim();
    if (simple.isEmpty()) return null;
    simple = simpleName(simple);
    for (Container c : CONTAINERS) {
      for (String key : c.keys) {
        if (key.equals(simple) || key.equals(pageOrClass.trim())) {
          // A clone is returned so callers cannot alter the shared capability array.
          return c.caps.clone();
        }
      }
    }
    return null;
  }

  /** 页面名（或类名）→ 能力点；找不到返回 null（该页不归 AiSurface 管，照常放行） */
  public static String capabilityOf(String pageOrClass) {
    if (pageOrClass == null) return null;
    String simple = pageOrClass.trim();
    if (simple.isEmpty()) return null;

    // 原样（命中路由码）与简单名（命中类名）都试
    simple = simpleName(simple);
    // Column 0 of each row is the capability and the later columns are names, so a name listed in
    // two rows resolves to the earlier row.
    for (String[] row : TABLE) {
      String cap = row[0];
      for (int i = 1; i < row.length; i++) {
        if (row[i].equals(pageOrClass.trim()) || row[i].equals(simple)) {
          return cap;
        }
      }
    }
    return null;
  }

  /** 登记的能力点个数 */
  public static int capabilityCount() {
    // Counts rows, one per capability: nine in the table.
    return TABLE.length;
  }

  /** 登记表的条目总数（含每行的能力点） */
  public static int entryCount() {
    int n = 0;
    // Each row length includes its capability column, so the total is larger than the number of
    // names.
    for (String[] row : TABLE) n += row.length;
    return n;
  }

  /** 取简单名：去包名、去内部类（$）后缀 */
  public static String simpleName(String pageOrClass) {
    // Example: "cn.x.CardsActivity$1" becomes "CardsActivity"; a route code with no '.' or '$' is
    // returned unchanged.
    String s = pageOrClass == null ? "" : pageOrClass;
    int dot = s.lastIndexOf('.');
    if (dot >= 0) s = s.substring(dot + 1);
    int dollar = s.lastIndexOf('$');
    if (dollar >= 0) s = s.substring(0, dollar);
    return s;
  }
}
