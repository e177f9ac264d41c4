/*
 * Holds a fixed, read-only table that maps icon names to IconGlyph objects, each built from an
 * array of SVG path-data strings and an int array with one value per string. The static block
 * fills an insertion-ordered map once, when the class is initialized, then stores only an
 * unmodifiable view of it in ALL. get looks up a glyph by exact key, and size reports how many
 * entries there are. No other state exists and nothing writes to the table after initialization,
 * so callers need no setup beyond loading the class. The absolute points the paths reach lie on a
 * 0 to 24 grid, matching VIEWPORT.
 */
package cn.pribetra.app.container.icon;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utility holder with only static members. Its table is complete once the JVM has run the static
 * block during class initialization, which happens before the first call to get or size returns.
 */
public final class IconGlyphData {
    /**
     * Side length of the square grid the path strings are written against. The widest circles span
     * 12 minus 8 to 12 plus 8 on each axis, so dividing any absolute coordinate by VIEWPORT gives
     * a fraction between 0 and 1.
     */
    public static final int VIEWPORT = 24;

    /**
     * Blocks instantiation, so every use goes through the static get and size.
     */
    private IconGlyphData() {}

    /**
     * Name-to-glyph table, assigned once at the end of the static block and shared by all callers.
     * Only the unmodifiable view is stored, so nothing outside the static block can add, replace
     * or remove entries.
     */
    private static final Map<String, IconGlyph> ALL;
    static {
        // LinkedHashMap keeps insertion order. The entries below are listed in ascending
        // code-point order of their keys; for example tool_doc2exam comes before tool_doc_analyze
        // because '2' sorts before '_'. A put with a key that is already present would silently
        // replace the earlier glyph, so keys must stay unique.
        Map<String, IconGlyph> m = new LinkedHashMap<>();
        // Each entry pairs SVG path strings with an int array holding one value per string, in the
        // same order, and every entry here keeps the two lengths equal. This entry has three paths
        // and three values. The first path traces a closed rectangle from (4.4,16.6) to (8.4,20)
        // with absolute M and L commands, 4 units wide and 3.4 tall.
        m.put("ach_level", new IconGlyph(new String[]{"M4.4,16.6 L8.4,16.6 L8.4,20 L4.4,20 Z","M10,12.6 L14,12.6 L14,20 L10,20 Z","M15.6,8.6 L19.6,8.6 L19.6,20 L15.6,20 Z"}, new int[]{0,2,2}));
        // One string can hold several subpaths. M12,12 m-6.4,0 moves to the centre and then steps
        // left to (5.6,12). The two arcs then go to (18.4,12) and back, drawing a full circle of
        // radius 6.4. A second circle, of radius 4.6, follows in the same string, so this first
        // path holds two concentric outlines that share a single value.
        m.put("ach_medal", new IconGlyph(new String[]{"M12,12 m-6.4,0 a6.4,6.4 0 1,0 12.8,0 a6.4,6.4 0 1,0 -12.8,0 M12,12 m-4.6,0 a4.6,4.6 0 1,0 9.2,0 a4.6,4.6 0 1,0 -9.2,0","M8.6,12.6 L6.4,20 L12,17.2 L17.6,20 L15.4,12.6 Z"}, new int[]{1,2}));
        m.put("ach_milestone", new IconGlyph(new String[]{"M6.4,3.8 L7.8,3.8 L7.8,20.2 L6.4,20.2 Z","M8.4,5 L18.6,8.2 L8.4,11.4 Z"}, new int[]{0,2}));
        m.put("ach_signin", new IconGlyph(new String[]{"M4.6,6.4 L19.4,6.4 L19.4,19.4 L4.6,19.4 Z M6.2,8 L17.8,8 L17.8,17.8 L6.2,17.8 Z","M7.2,4.4 L8.8,4.4 L8.8,7.6 L7.2,7.6 Z","M15.2,4.4 L16.8,4.4 L16.8,7.6 L15.2,7.6 Z","M8.6,13.6 L11,16 L15.6,11.2 L16.7,12.3 L11,18 Z"}, new int[]{1,2,2,2}));
        // Cubic curves (C) and a relative arc (a) can mix in one path. Here a5.4,5.4 0 0,1 -10.8,0
        // runs from (17.4,13) to (6.6,13), a half circle of radius 5.4 that closes the bottom of
        // the outline.
        m.put("activity_hot", new IconGlyph(new String[]{"M12,3.4 C13.6,6.6 17.4,8.4 17.4,13 a5.4,5.4 0 0,1 -10.8,0 C6.6,10.4 8.4,9.4 9.4,6.8 C10.2,8.6 11.4,9.6 12,3.4 Z"}, new int[]{0}));
        m.put("activity_mine", new IconGlyph(new String[]{"M12,12 m-4.2,0 a4.2,4.2 0 1,0 8.4,0 a4.2,4.2 0 1,0 -8.4,0 M12,12 m-2.6,0 a2.6,2.6 0 1,0 5.2,0 a2.6,2.6 0 1,0 -5.2,0","M4.4,19.6 a7.6,7.6 0 0,1 11.2,-6.8 a7.6,7.6 0 0,0 -11.2,6.8 Z","M15.4,9.4 L17.1,11.6 L20.4,7.6 L21.5,8.6 L17.1,14.2 L14.3,10.4 Z"}, new int[]{1,2,2}));
        m.put("activity_rule", new IconGlyph(new String[]{"M5.4,3.6 L15.4,3.6 L18.6,6.8 L18.6,20.4 L5.4,20.4 Z","M7.4,9.6 L16.6,9.6 L16.6,11 L7.4,11 Z","M7.4,12.8 L16.6,12.8 L16.6,14.2 L7.4,14.2 Z","M7.4,16 L13.6,16 L13.6,17.4 L7.4,17.4 Z"}, new int[]{0,2,2,2}));
        m.put("ai_card_fill", new IconGlyph(new String[]{"M4.4,6.4 L19.6,6.4 L19.6,17.6 L4.4,17.6 Z","M8.6,9.6 L15.4,9.6 L15.4,11.2 L8.6,11.2 Z","M8.6,13 L12.6,13 L12.6,14.6 L8.6,14.6 Z"}, new int[]{0,2,2}));
        m.put("ai_card_review", new IconGlyph(new String[]{"M6.4,7.4 L17.6,7.4 L17.6,16.6 L6.4,16.6 Z","M9.2,4.6 L14.8,4.6 L14.8,6.6 L9.2,6.6 Z","M11.8,10.4 L14.6,12 L11.8,13.6 Z"}, new int[]{0,2,2}));
        // The three paths are two concentric circle pairs (radii 8 and 6.4, then 4 and 2.4) and a
        // 1.6-unit square at (11.2,11.2). The value array {1,3,2} is matched to them element by
        // element.
        m.put("ai_explain_deep", new IconGlyph(new String[]{"M12,12 m-8,0 a8,8 0 1,0 16,0 a8,8 0 1,0 -16,0 M12,12 m-6.4,0 a6.4,6.4 0 1,0 12.8,0 a6.4,6.4 0 1,0 -12.8,0","M12,12 m-4,0 a4,4 0 1,0 8,0 a4,4 0 1,0 -8,0 M12,12 m-2.4,0 a2.4,2.4 0 1,0 4.8,0 a2.4,2.4 0 1,0 -4.8,0","M11.2,11.2 L12.8,11.2 L12.8,12.8 L11.2,12.8 Z"}, new int[]{1,3,2}));
        m.put("ai_explain_plain", new IconGlyph(new String[]{"M4.4,5.6 L19.6,5.6 L19.6,15.6 L12.4,15.6 L9,19 L9,15.6 L4.4,15.6 Z","M7.2,8.4 L16.8,8.4 L16.8,9.8 L7.2,9.8 Z","M7.2,11.2 L13.6,11.2 L13.6,12.6 L7.2,12.6 Z"}, new int[]{0,2,2}));
        m.put("ai_explain_voice", new IconGlyph(new String[]{"M5.6,9.8 L8.8,9.8 L13.2,6 L13.2,18 L8.8,14.2 L5.6,14.2 Z","M15.4,9.4 L16.6,9.4 a3.4,3.4 0 0,1 0,5.2 L15.4,14.6 a2,2 0 0,0 0,-5.2 Z","M17.8,7 L19,7 a6,6 0 0,1 0,10 L17.8,17 a4.6,4.6 0 0,0 0,-10 Z"}, new int[]{0,2,2}));
        // Compact syntax without commas also appears. In M4 4h7v7H4z, lowercase h and v are
        // relative and H is absolute, tracing (4,4), (11,4), (11,11) and (4,11) before closing.
        // The string then repeats this for three more 7-unit squares. Whatever parses these
        // strings has to accept this form as well as the comma-separated one above.
        m.put("discover_course_all", new IconGlyph(new String[]{"M4 4h7v7H4zM13 4h7v7h-7zM4 13h7v7H4zM13 13h7v7h-7z"}, new int[]{0}));
        // The second string never closes, so it describes an open curve from (5,19), not a filled
        // region.
        m.put("discover_course_c_med", new IconGlyph(new String[]{"M5 19c0-8 5-13 14-14 0 9-5 14-14 14z","M5 19c3-4 7-7 11-9"}, new int[]{0,2}));
        m.put("discover_course_cube", new IconGlyph(new String[]{"M12 4l7 4v8l-7 4-7-4V8z","M12 12l7-4M12 12v8M12 12L5 8"}, new int[]{0,2}));
        m.put("discover_course_exam", new IconGlyph(new String[]{"M7 3h7l5 5v13H7z","M10 14l2 2 4-4"}, new int[]{0,2}));
        m.put("discover_course_license", new IconGlyph(new String[]{"M6 4h8l4 4v12H6z","M9 12h6M9 16h6"}, new int[]{0,2}));
        // Tokens here are separated only by spaces, and a minus sign can end one number and start
        // the next: 0-2.6 reads as 0 followed by -2.6. Each string draws a full circle of radius
        // 1.3 from two half arcs. Starting at x 4.7, 10.7 and 16.7, the circles are centred at x
        // 6, 12 and 18 on y 12.
        m.put("discover_course_more", new IconGlyph(new String[]{"M4.7 12a1.3 1.3 0 1 0 2.6 0a1.3 1.3 0 1 0-2.6 0","M10.7 12a1.3 1.3 0 1 0 2.6 0a1.3 1.3 0 1 0-2.6 0","M16.7 12a1.3 1.3 0 1 0 2.6 0a1.3 1.3 0 1 0-2.6 0"}, new int[]{0,2,2}));
        m.put("discover_course_nurse", new IconGlyph(new String[]{"M12 21a9 9 0 1 0 0-18 9 9 0 0 0 0 18z","M12 8v8M8 12h8"}, new int[]{0,2}));
        m.put("discover_course_paper", new IconGlyph(new String[]{"M5 4h11v16H5z","M8 9h5M8 13h5M8 17h3"}, new int[]{0,2}));
        m.put("discover_course_primary", new IconGlyph(new String[]{"M4 6h7v13H4z","M13 6h7v13h-7z"}, new int[]{0,2}));
        // By SVG number rules a second decimal point starts a new number. So 3.7.5 is 3.7 then
        // 0.5, 2.6.6 is 2.6 then 0.6, and 3.7-.5 is 3.7 then -0.5. After an l command, each
        // further pair is another relative line, so the star is one run of implicit segments
        // ending in z.
        m.put("discover_course_senior", new IconGlyph(new String[]{"M12 4l2 3.5 3.7.5-2.7 2.6.6 3.7L12 12.6l-3.6 1.7.6-3.7L6.3 8l3.7-.5z"}, new int[]{0}));
        m.put("discover_course_skill", new IconGlyph(new String[]{"M14 4l6 6-9 9H5v-6z"}, new int[]{0}));
        m.put("discover_course_teacher", new IconGlyph(new String[]{"M9 6l9 6-9 6z"}, new int[]{0}));
        m.put("discover_course_w_med", new IconGlyph(new String[]{"M4.5 14.5l10-10a3.54 3.54 0 0 1 5 5l-10 10a3.54 3.54 0 0 1-5-5z","M9 10l5 5"}, new int[]{0,2}));
        m.put("discover_news_career", new IconGlyph(new String[]{"M5 19l5-5 3 3 6-7","M14 10h5v5"}, new int[]{0,2}));
        // Uses the same path strings as discover_course_primary, but each entry builds its own
        // IconGlyph from its own array literals, so editing one entry leaves the other key
        // unchanged.
        m.put("discover_news_clinic", new IconGlyph(new String[]{"M4 6h7v13H4z","M13 6h7v13h-7z"}, new int[]{0,2}));
        m.put("discover_news_drug", new IconGlyph(new String[]{"M12 4l7 3v6c0 4-3 6.2-7 7-4-.8-7-3-7-7V7z"}, new int[]{0}));
        m.put("discover_news_exam", new IconGlyph(new String[]{"M7 17h10l-1.2-2.2V10a3.8 3.8 0 0 0-7.6 0v4.8z","M10 20h4"}, new int[]{0,2}));
        m.put("discover_news_firstaid", new IconGlyph(new String[]{"M12 19.5s-7-4.4-7-9.2A4 4 0 0 1 12 7.4a4 4 0 0 1 7 2.9c0 4.8-7 9.2-7 9.2z"}, new int[]{0}));
        // Identical data to discover_course_paper. As with the other repeated entries, each key
        // must be edited in its own entry.
        m.put("discover_news_headline", new IconGlyph(new String[]{"M5 4h11v16H5z","M8 9h5M8 13h5M8 17h3"}, new int[]{0,2}));
        // Same three circles as discover_course_more, written with commas and a space before each
        // negative value. Both spellings produce the same points.
        m.put("discover_news_more", new IconGlyph(new String[]{"M4.7,12a1.3,1.3 0 1,0 2.6,0a1.3,1.3 0 1,0 -2.6,0","M10.7,12a1.3,1.3 0 1,0 2.6,0a1.3,1.3 0 1,0 -2.6,0","M16.7,12a1.3,1.3 0 1,0 2.6,0a1.3,1.3 0 1,0 -2.6,0"}, new int[]{0,2,2}));
        // Repeats the paths of discover_course_license under a separate key.
        m.put("discover_news_policy", new IconGlyph(new String[]{"M6 4h8l4 4v12H6z","M9 12h6M9 16h6"}, new int[]{0,2}));
        m.put("discover_news_psych", new IconGlyph(new String[]{"M5 6h14v9H9l-4 3z"}, new int[]{0}));
        m.put("feedback_question", new IconGlyph(new String[]{"M12,12 m-8,0 a8,8 0 1,0 16,0 a8,8 0 1,0 -16,0 M12,12 m-6.2,0 a6.2,6.2 0 1,0 12.4,0 a6.2,6.2 0 1,0 -12.4,0","M11.2,7.4 L12.8,7.4 L12.8,13.4 L11.2,13.4 Z","M11.2,15 L12.8,15 L12.8,16.6 L11.2,16.6 Z"}, new int[]{1,2,2}));
        m.put("feedback_report", new IconGlyph(new String[]{"M12,12 m-8,0 a8,8 0 1,0 16,0 a8,8 0 1,0 -16,0 M12,12 m-6.2,0 a6.2,6.2 0 1,0 12.4,0 a6.2,6.2 0 1,0 -12.4,0","M11.2,7 L12.8,7 L12.8,13 L11.2,13 Z","M11.2,14.6 L12.8,14.6 L12.8,16.2 L11.2,16.2 Z"}, new int[]{1,2,2}));
        m.put("feedback_suggest", new IconGlyph(new String[]{"M12,3.4 a5.2,5.2 0 0,1 3.1,9.4 L15.1,15.2 L8.9,15.2 L8.9,12.8 a5.2,5.2 0 0,1 3.1,-9.4 Z","M9.4,16.4 L14.6,16.4 L14.6,18 L9.4,18 Z"}, new int[]{0,2}));
        m.put("home_nav_bank", new IconGlyph(new String[]{"M11,6.4 C9.4,5.2 7.3,4.5 4.9,4.5 L3.4,4.5 L3.4,19 L5,19 C7.4,19 9.5,19.6 11,20.7 Z","M13,6.4 C14.6,5.2 16.7,4.5 19.1,4.5 L20.6,4.5 L20.6,19 L19,19 C16.6,19 14.5,19.6 13,20.7 Z"}, new int[]{0,2}));
        // Uses absolute arcs (A). The outer circle, radius 9, is drawn with sweep flag 0, and the
        // inner one, radius 6.4, with sweep flag 1, so the two subpaths run in opposite
        // directions. Under either the nonzero or the even-odd fill rule, that leaves the inner
        // disc unfilled.
        m.put("home_nav_discover", new IconGlyph(new String[]{"M12,3 A9,9 0 1,0 12,21 A9,9 0 1,0 12,3 Z M12,5.6 A6.4,6.4 0 1,1 12,18.4 A6.4,6.4 0 1,1 12,5.6 Z","M12,7.4 L14.8,12 L12,16.6 L9.2,12 Z"}, new int[]{1,2}));
        m.put("home_nav_mine", new IconGlyph(new String[]{"M12,8 m-4,0 a4,4 0 1,0 8,0 a4,4 0 1,0 -8,0","M4,20.6 C4,16.7 7.6,14.6 12,14.6 C16.4,14.6 20,16.7 20,20.6 Z"}, new int[]{0,2}));
        m.put("home_nav_practice", new IconGlyph(new String[]{"M6.3,18.5 L16.6,8.2 L15.1,6.7 L4.8,17 Z","M4.8,17 L6.3,18.5 L3.2,20.1 L3.5,19.6 Z","M16.6,8.2 L15.1,6.7 L17.2,4.6 L18.7,6.1 Z","M18.9,6.3 L20.4,7.8 L21.4,6.8 L19.9,5.3 Z"}, new int[]{0,2,2,2}));
        m.put("home_nav_rhyme", new IconGlyph(new String[]{"M10.6,4.6 L12.8,4.6 L12.8,16.2 L10.6,16.2 Z","M12.8,4.6 L18.2,6 L18.2,8.6 L12.8,7.2 Z","M10.2,17.6 m-3,0 a3,3 0 1,0 6,0 a3,3 0 1,0 -6,0"}, new int[]{0,2,2}));
        // A rounded rectangle with corner radius 3.4, spanning (2.4,5.2) to (21.6,18.8), and the
        // triangle inside it share one string and therefore one value.
        m.put("home_nav_video", new IconGlyph(new String[]{"M2.4,8.6 A3.4,3.4 0 0,1 5.8,5.2 L18.2,5.2 A3.4,3.4 0 0,1 21.6,8.6 L21.6,15.4 A3.4,3.4 0 0,1 18.2,18.8 L5.8,18.8 A3.4,3.4 0 0,1 2.4,15.4 Z M10.2,8.8 L16.4,12 L10.2,15.2 Z"}, new int[]{1}));
        m.put("home_nav_vip", new IconGlyph(new String[]{"M4,8.6 L7.6,11.4 L12,5.6 L16.4,11.4 L20,8.6 L18.2,18 L5.8,18 Z"}, new int[]{0}));
        // Values are positional, not sorted: the last path, a 5.2 by 1.8 bar, takes 0 after two
        // 2s. Reordering the path strings without moving their values with them changes the
        // pairing.
        m.put("ic_case", new IconGlyph(new String[]{"M4.2,3.2 L19.8,3.2 L19.8,20.8 L4.2,20.8 Z M6.2,5.2 L17.8,5.2 L17.8,18.8 L6.2,18.8 Z","M6.2,18.8 L6.2,14.2 L10.8,18.8 Z","M8.2,8.0 L15.8,8.0 L15.8,9.8 L8.2,9.8 Z","M8.2,11.4 L13.4,11.4 L13.4,13.2 L8.2,13.2 Z"}, new int[]{1,2,2,0}));
        m.put("ic_choice", new IconGlyph(new String[]{"M9,3.2 A5.8,5.8 0 1,0 9,14.8 A5.8,5.8 0 1,0 9,3.2 Z M9,5.6 A3.4,3.4 0 1,1 9,12.4 A3.4,3.4 0 1,1 9,5.6 Z","M9,9.1 A1.9,1.9 0 1,0 9,12.9 A1.9,1.9 0 1,0 9,9.1 Z","M15.4,5.6 L20.8,5.6 L20.8,7.6 L15.4,7.6 Z","M15.4,10.4 L20.8,10.4 L20.8,12.4 L15.4,12.4 Z"}, new int[]{1,2,2,0}));
        m.put("ic_fill", new IconGlyph(new String[]{"M3.4,5.4 L20.6,5.4 L20.6,7.4 L3.4,7.4 Z","M3.4,9.8 L13.6,9.8 L13.6,11.8 L3.4,11.8 Z","M5.4,15.2 L18.6,15.2 L18.6,18.0 L5.4,18.0 Z"}, new int[]{0,0,2}));
        m.put("ic_judge", new IconGlyph(new String[]{"M4.6,12.9 L6.2,11.3 L10.9,16.0 L9.3,17.6 Z","M9.3,17.6 L10.9,16.0 L19.6,7.3 L18.0,5.7 Z","M4.4,19.4 L19.6,19.4 L19.6,21.0 L4.4,21.0 Z"}, new int[]{0,0,2}));
        // The check mark is split into two adjoining paths that share the edge from (8.0,10.5) to
        // (9.4,9.1). Each half takes the value 2, while the last bar takes 0.
        m.put("ic_multi", new IconGlyph(new String[]{"M3.2,3.2 L14.8,3.2 L14.8,14.8 L3.2,14.8 Z M5.4,5.4 L12.6,5.4 L12.6,12.6 L5.4,12.6 Z","M5.9,8.4 L7.3,7.0 L9.4,9.1 L8.0,10.5 Z","M8.0,10.5 L9.4,9.1 L13.1,5.4 L14.5,6.8 L10.8,10.5 Z","M15.4,5.6 L20.8,5.6 L20.8,7.6 L15.4,7.6 Z","M15.4,10.4 L20.8,10.4 L20.8,12.4 L15.4,12.4 Z"}, new int[]{1,2,2,2,0}));
        m.put("invite_poster", new IconGlyph(new String[]{"M5,4.6 L15,4.6 L19,8.6 L19,19.4 L5,19.4 Z","M12,10.6 L13.2,13.2 L15.8,13.6 L13.8,15.4 L14.4,18 L12,16.6 L9.6,18 L10.2,15.4 L8.2,13.6 L10.8,13.2 Z"}, new int[]{0,2}));
        m.put("invite_record", new IconGlyph(new String[]{"M4.6,6.2 L19.4,6.2 L19.4,8 L4.6,8 Z","M4.6,11.1 L19.4,11.1 L19.4,12.9 L4.6,12.9 Z","M4.6,16 L19.4,16 L19.4,17.8 L4.6,17.8 Z"}, new int[]{0,2,2}));
        m.put("invite_reward", new IconGlyph(new String[]{"M4.6,9.6 L19.4,9.6 L19.4,19.6 L4.6,19.6 Z","M3.6,6.4 L20.4,6.4 L20.4,9.4 L3.6,9.4 Z","M11.2,6.4 L12.8,6.4 L12.8,19.6 L11.2,19.6 Z"}, new int[]{0,2,2}));
        m.put("order_detail", new IconGlyph(new String[]{"M4.6,3.6 L15.4,3.6 L15.4,14.4 L4.6,14.4 Z","M6.8,6.6 L13.2,6.6 L13.2,8 L6.8,8 Z","M6.8,9.4 L13.2,9.4 L13.2,10.8 L6.8,10.8 Z","M12,12 m-4.6,0 a4.6,4.6 0 1,0 9.2,0 a4.6,4.6 0 1,0 -9.2,0 M12,12 m-3.1,0 a3.1,3.1 0 1,0 6.2,0 a3.1,3.1 0 1,0 -6.2,0"}, new int[]{0,2,2,3}));
        m.put("order_list", new IconGlyph(new String[]{"M6,3.6 L18,3.6 L18,20.4 L6,20.4 Z M7.6,5.2 L16.4,5.2 L16.4,18.8 L7.6,18.8 Z","M8.4,7.4 L15.6,7.4 L15.6,9 L8.4,9 Z","M8.4,10.6 L15.6,10.6 L15.6,12.2 L8.4,12.2 Z","M8.4,13.8 L12.8,13.8 L12.8,15.4 L8.4,15.4 Z"}, new int[]{1,2,2,2}));
        m.put("order_refund", new IconGlyph(new String[]{"M12,12 m-8,0 a8,8 0 1,0 16,0 a8,8 0 1,0 -16,0 M12,12 m-6.2,0 a6.2,6.2 0 1,0 12.4,0 a6.2,6.2 0 1,0 -12.4,0","M7.4,12 L11.4,8.4 L11.4,10.6 L15.6,10.6 L16.6,10.6 L16.6,16.6 L15,16.6 L15,12.2 L11.4,12.2 L11.4,14.4 Z"}, new int[]{1,2}));
        m.put("package_all", new IconGlyph(new String[]{"M4.4,7 L19.6,7 L19.6,10.2 L4.4,10.2 Z","M5.6,11 L18.4,11 L18.4,19.6 L5.6,19.6 Z","M11.2,7 L12.8,7 L12.8,19.6 L11.2,19.6 Z"}, new int[]{0,2,2}));
        m.put("package_expiring", new IconGlyph(new String[]{"M12,12 m-8,0 a8,8 0 1,0 16,0 a8,8 0 1,0 -16,0 M12,12 m-6.3,0 a6.3,6.3 0 1,0 12.6,0 a6.3,6.3 0 1,0 -12.6,0","M11.3,7.4 L12.7,7.4 L12.7,12.6 L16.4,12.6 L16.4,14 L11.3,14 Z"}, new int[]{1,2}));
        m.put("package_recommend", new IconGlyph(new String[]{"M12,3.8 L14.2,9.4 L20.2,9.8 L15.6,13.6 L17.1,19.4 L12,16.2 L6.9,19.4 L8.4,13.6 L3.8,9.8 L9.8,9.4 Z"}, new int[]{0}));
        // The value array starts with 2 and then 0; as everywhere, each value belongs to the path
        // at the same index.
        m.put("practice_scene_chapter", new IconGlyph(new String[]{"M6.4,3.8 L17.6,3.8 L17.6,20.4 L12,15.8 L6.4,20.4 Z","M8.6,6.4 L15.4,6.4 L15.4,14.8 L12,12.1 L8.6,14.8 Z"}, new int[]{2,0}));
        m.put("practice_scene_error", new IconGlyph(new String[]{"M12,12 m-7.8,0 a7.8,7.8 0 1,0 15.6,0 a7.8,7.8 0 1,0 -15.6,0 M12,12 m-6.1,0 a6.1,6.1 0 1,0 12.2,0 a6.1,6.1 0 1,0 -12.2,0","M8.5,9.7 L9.7,8.5 L15.5,14.3 L14.3,15.5 Z M14.3,8.5 L15.5,9.7 L9.7,15.5 L8.5,14.3 Z"}, new int[]{3,0}));
        // The inner diamond, from x 7.6 to 16.4, appears twice. It is a subpath of the first
        // string next to the outer diamond, and it is also the whole second string, which has its
        // own value.
        m.put("practice_scene_essence", new IconGlyph(new String[]{"M12,3.4 L20.6,12 L12,20.6 L3.4,12 Z M12,7.6 L16.4,12 L12,16.4 L7.6,12 Z","M12,7.6 L16.4,12 L12,16.4 L7.6,12 Z"}, new int[]{3,0}));
        m.put("practice_scene_koujue", new IconGlyph(new String[]{"M5.4,7.8 L10.2,7.8 L10.2,12.8 C10.2,15.6 8.6,17.6 6,18.4 L5.2,16.4 C6.8,15.9 7.7,14.8 7.9,13 L5.4,13 Z","M13.6,7.8 L18.4,7.8 L18.4,12.8 C18.4,15.6 16.8,17.6 14.2,18.4 L13.4,16.4 C15,15.9 15.9,14.8 16.1,13 L13.6,13 Z"}, new int[]{0,2}));
        m.put("practice_scene_mock", new IconGlyph(new String[]{"M10.4,3.2 L13.6,3.2 L13.6,5.2 L10.4,5.2 Z","M12,13 m-7.4,0 a7.4,7.4 0 1,0 14.8,0 a7.4,7.4 0 1,0 -14.8,0 M12,13 m-5.8,0 a5.8,5.8 0 1,0 11.6,0 a5.8,5.8 0 1,0 -11.6,0","M11.3,8.6 L12.7,8.6 L12.7,13.4 L11.3,13.4 Z"}, new int[]{0,3,0}));
        m.put("practice_scene_order", new IconGlyph(new String[]{"M4.6,14.6 L7.6,14.6 L7.6,19.4 L4.6,19.4 Z","M10.5,10.6 L13.5,10.6 L13.5,19.4 L10.5,19.4 Z","M16.4,6.6 L19.4,6.6 L19.4,19.4 L16.4,19.4 Z"}, new int[]{2,2,0}));
        m.put("practice_scene_random", new IconGlyph(new String[]{"M4.6,7.2 L14.8,7.2 L14.8,4.4 L19.8,8.6 L14.8,12.8 L14.8,10 L4.6,10 Z","M19.4,14.4 L9.2,14.4 L9.2,11.6 L4.2,15.8 L9.2,20 L9.2,17.2 L19.4,17.2 Z"}, new int[]{0,2}));
        m.put("practice_scene_real", new IconGlyph(new String[]{"M12,12 m-8,0 a8,8 0 1,0 16,0 a8,8 0 1,0 -16,0 M12,12 m-6.2,0 a6.2,6.2 0 1,0 12.4,0 a6.2,6.2 0 1,0 -12.4,0","M11.3,7 L12.7,7 L12.7,12.4 L11.3,12.4 Z M12.1,11.4 L16.2,11.4 L16.2,12.8 L12.1,12.8 Z"}, new int[]{3,0}));
        m.put("practice_scene_type", new IconGlyph(new String[]{"M4.6,4.6 L10.6,4.6 L10.6,10.6 L4.6,10.6 Z M13.4,4.6 L19.4,4.6 L19.4,10.6 L13.4,10.6 Z","M4.6,13.4 L10.6,13.4 L10.6,19.4 L4.6,19.4 Z M13.4,13.4 L19.4,13.4 L19.4,19.4 L13.4,19.4 Z"}, new int[]{0,2}));
        m.put("profile_avatar", new IconGlyph(new String[]{"M4.4,4.4 L19.6,4.4 L19.6,19.6 L4.4,19.6 Z M6,6 L18,6 L18,18 L6,18 Z","M12,12 m-3.6,0 a3.6,3.6 0 1,0 7.2,0 a3.6,3.6 0 1,0 -7.2,0 M12,12 m-2.2,0 a2.2,2.2 0 1,0 4.4,0 a2.2,2.2 0 1,0 -4.4,0","M6.6,18.4 a5.4,5.4 0 0,1 10.8,0 Z"}, new int[]{1,3,2}));
        m.put("profile_basic", new IconGlyph(new String[]{"M12,12 m-4,0 a4,4 0 1,0 8,0 a4,4 0 1,0 -8,0 M12,12 m-2.5,0 a2.5,2.5 0 1,0 5,0 a2.5,2.5 0 1,0 -5,0","M4.6,19.6 a7.4,7.4 0 0,1 14.8,0 Z"}, new int[]{1,2}));
        m.put("profile_education", new IconGlyph(new String[]{"M3.6,10 L12,6.6 L20.4,10 L12,13.4 Z","M7.4,11.4 L7.4,15 a4.6,2.4 0 0,0 9.2,0 L16.6,11.4 Z"}, new int[]{0,2}));
        m.put("profile_tag", new IconGlyph(new String[]{"M4.4,4.6 L12.6,4.6 L19.6,11.6 L12.3,18.8 L4.4,10.9 Z","M12,12 m-2.6,0 a2.6,2.6 0 1,0 5.2,0 a2.6,2.6 0 1,0 -5.2,0 M12,12 m-1.4,0 a1.4,1.4 0 1,0 2.8,0 a1.4,1.4 0 1,0 -2.8,0"}, new int[]{0,3}));
        // The qb_scene entries pack every subpath into one string with a single value, including
        // open strokes such as M5,7h14 that are never closed.
        m.put("qb_scene_chapter", new IconGlyph(new String[]{"M5,7h14 M5,12h14 M5,17h9"}, new int[]{0}));
        m.put("qb_scene_daily", new IconGlyph(new String[]{"M7,5h10a3,3 0 0 1 3,3v9a3,3 0 0 1 -3,3h-10a3,3 0 0 1 -3,-3v-9a3,3 0 0 1 3,-3Z M8,3v4 M16,3v4 M4,10h16"}, new int[]{0}));
        m.put("qb_scene_free", new IconGlyph(new String[]{"M3.5,6.5h17a1.5,1.5 0 0 1 1.5,1.5v8a1.5,1.5 0 0 1 -1.5,1.5h-17a1.5,1.5 0 0 1 -1.5,-1.5V8a1.5,1.5 0 0 1 1.5,-1.5Z M14.5,6.5v11 M6.6,12.1l1.8,1.8 3.9,-3.9"}, new int[]{0}));
        m.put("qb_scene_mock", new IconGlyph(new String[]{"M4,12a8,8 0 1 0 16,0a8,8 0 1 0 -16,0Z M12,8v5l3,2"}, new int[]{0}));
        // Each small dot is an arc of radius 1 to a point 0.01 units away, with the large-arc flag
        // set. By SVG arc rules this draws a nearly complete circle. An endpoint equal to the
        // start point would instead make the arc be skipped.
        m.put("qb_scene_random", new IconGlyph(new String[]{"M8,4h8a4,4 0 0 1 4,4v8a4,4 0 0 1 -4,4h-8a4,4 0 0 1 -4,-4v-8a4,4 0 0 1 4,-4Z M9.2,8.2a1,1 0 1 0 0.01,0Z M15.2,14.2a1,1 0 1 0 0.01,0Z M12.2,11.2a1,1 0 1 0 0.01,0Z"}, new int[]{0}));
        m.put("qb_scene_sequence", new IconGlyph(new String[]{"M12,4 L17,9 L14.6,9 L14.6,15 L9.4,15 L9.4,9 L7,9 Z M6.6,17.4h10.8v2.2H6.6Z"}, new int[]{0}));
        m.put("qb_scene_smart", new IconGlyph(new String[]{"M12,4l2,4.6L18,10l-4,1.4L12,16l-2,-4.6L6,10l4,-1.4Z M18.5,16.5l0.8,1.8 1.8,0.8 -1.8,0.8 -0.8,1.8 -0.8,-1.8 -1.8,-0.8 1.8,-0.8Z"}, new int[]{0}));
        m.put("qb_scene_special", new IconGlyph(new String[]{"M4,12a8,8 0 1 0 16,0a8,8 0 1 0 -16,0Z M8.5,12a3.5,3.5 0 1 0 7,0a3.5,3.5 0 1 0 -7,0Z"}, new int[]{0}));
        m.put("qb_scene_ucai", new IconGlyph(new String[]{"M13,3 L6.5,13 H11 l-1,8 l7,-10 h-4.5 Z"}, new int[]{0}));
        m.put("qb_scene_vip", new IconGlyph(new String[]{"M4,17h16l-1.5,-9 -4,3.5 L12,6 l-2.5,5.5 -4,-3.5Z"}, new int[]{0}));
        m.put("qb_scene_zhen", new IconGlyph(new String[]{"M7,3h7l4,4v14h-11Z M14,3v4h4"}, new int[]{0}));
        m.put("rank_module", new IconGlyph(new String[]{"M4.6,4.6 L10.6,4.6 L10.6,10.6 L4.6,10.6 Z","M13.4,4.6 L19.4,4.6 L19.4,10.6 L13.4,10.6 Z","M4.6,13.4 L10.6,13.4 L10.6,19.4 L4.6,19.4 Z","M13.4,13.4 L19.4,13.4 L19.4,19.4 L13.4,19.4 Z"}, new int[]{0,2,2,2}));
        m.put("rank_subject", new IconGlyph(new String[]{"M5,4.4 L10.4,4.4 L10.4,19.6 L5,19.6 Z","M13.6,4.4 L19,4.4 L19,19.6 L13.6,19.6 Z","M11.1,5.4 L12.9,5.4 L12.9,18.6 L11.1,18.6 Z"}, new int[]{0,2,2}));
        // Five paths, with five values to match. The strings mix relative (a) and absolute (A)
        // arcs and write numbers such as .8 without a leading zero.
        m.put("rank_total", new IconGlyph(new String[]{"M7.4,4.6 L16.6,4.6 L16.6,10 a4.6,4.6 0 0,1 -9.2,0 Z","M11.2,14.4 L12.8,14.4 L12.8,17.4 L11.2,17.4 Z","M8.4,17.4 L15.6,17.4 L15.6,19.6 L8.4,19.6 Z","M6,6 L7.4,6 L7.4,9 a3.4,3.4 0 0,0 .8,1.6 L6.5,11 a5,5 0 0,1 -0.5,-2 Z","M16.6,6 L18,6 L18,9 a5,5 0 0,1 -0.5,2 L16.2,10.6 A3.4,3.4 0 0,0 16.6,9 Z"}, new int[]{0,2,2,2,2}));
        m.put("rank_weekly", new IconGlyph(new String[]{"M4.6,6.4 L19.4,6.4 L19.4,19.4 L4.6,19.4 Z M6.2,8 L17.8,8 L17.8,17.8 L6.2,17.8 Z","M7.2,4.4 L8.8,4.4 L8.8,7.6 L7.2,7.6 Z","M15.2,4.4 L16.8,4.4 L16.8,7.6 L15.2,7.6 Z","M7.6,9.6 L16.4,9.6 L16.4,17 L7.6,17 Z"}, new int[]{1,2,2,2}));
        m.put("relate_drill", new IconGlyph(new String[]{"M4.4,5 L13.6,5 L13.6,18.6 L4.4,18.6 Z","M10.4,3 L19.6,3 L19.6,16.6 L16.6,16.6 L16.6,5.8 L10.4,5.8 Z"}, new int[]{0,2}));
        m.put("relate_point", new IconGlyph(new String[]{"M12,12 m-8,0 a8,8 0 1,0 16,0 a8,8 0 1,0 -16,0 M12,12 m-6.2,0 a6.2,6.2 0 1,0 12.4,0 a6.2,6.2 0 1,0 -12.4,0","M12,12 m-4.4,0 a4.4,4.4 0 1,0 8.8,0 a4.4,4.4 0 1,0 -8.8,0 M12,12 m-2.9,0 a2.9,2.9 0 1,0 5.8,0 a2.9,2.9 0 1,0 -5.8,0","M11.2,11.2 L12.8,11.2 L12.8,12.8 L11.2,12.8 Z"}, new int[]{1,3,2}));
        m.put("relate_rhyme", new IconGlyph(new String[]{"M10,5.2 L17.6,3.4 L17.6,13.4 a2.8,2.4 0 1,1 -2.4,-2.4 L15.2,7.4 L11.8,8.2 L11.8,15.4 a2.8,2.4 0 1,1 -2.4,-2.4 Z"}, new int[]{0}));
        m.put("relate_video", new IconGlyph(new String[]{"M4.6,6 L19.4,6 L19.4,18 L4.6,18 Z M6.2,7.6 L17.8,7.6 L17.8,16.4 L6.2,16.4 Z","M10.6,9 L15.4,12 L10.6,15 Z"}, new int[]{1,2}));
        m.put("report_answer", new IconGlyph(new String[]{"M5.6,3.6 L16.4,3.6 L16.4,20.4 L5.6,20.4 Z","M8.4,13.6 L10.6,16 L15.4,10.8 L16.6,12 L10.6,18.4 L7.2,14.8 Z"}, new int[]{0,2}));
        m.put("report_learn", new IconGlyph(new String[]{"M4.4,4.6 L19.6,4.6 L19.6,19.4 L4.4,19.4 Z M6,6.2 L18,6.2 L18,17.8 L6,17.8 Z","M7.4,13.4 L9.4,13.4 L9.4,17 L7.4,17 Z","M11.2,10.4 L13.2,10.4 L13.2,17 L11.2,17 Z","M15,7.6 L17,7.6 L17,17 L15,17 Z"}, new int[]{1,2,2,2}));
        m.put("report_practice", new IconGlyph(new String[]{"M4.6,19.4 L5.6,15.6 L15.4,5.8 L18.2,8.6 L8.4,18.4 Z","M16.4,4.8 L17.8,3.4 L20.6,6.2 L19.2,7.6 Z"}, new int[]{0,2}));
        m.put("report_radar", new IconGlyph(new String[]{"M12,12 m-8,0 a8,8 0 1,0 16,0 a8,8 0 1,0 -16,0 M12,12 m-6.6,0 a6.6,6.6 0 1,0 13.2,0 a6.6,6.6 0 1,0 -13.2,0","M12,4 L19.2,16.4 L4.8,16.4 Z"}, new int[]{1,2}));
        m.put("report_score", new IconGlyph(new String[]{"M12,12 m-8,0 a8,8 0 1,0 16,0 a8,8 0 1,0 -16,0 M12,12 m-6.2,0 a6.2,6.2 0 1,0 12.4,0 a6.2,6.2 0 1,0 -12.4,0","M11,11 L13,11 L13,13 L11,13 Z","M11,7.4 L13,7.4 L13,10.4 L11,10.4 Z"}, new int[]{1,2,2}));
        // The rhyme_module entries use space-separated tokens with up to four decimals. The outer
        // circle here is two half arcs between (11.8154, 2.9538) and (11.8154, 20.6769), giving a
        // radius of 8.8615.
        m.put("rhyme_module_checklist", new IconGlyph(new String[]{"M 11.8154 2.9538 a 8.8615 8.8615 0 1 0 0 17.7231 a 8.8615 8.8615 0 1 0 0 -17.7231 M 11.8154 6.8923 a 4.9231 4.9231 0 1 0 0 9.8462 a 4.9231 4.9231 0 1 0 0 -9.8462"}, new int[]{0}));
        m.put("rhyme_module_formula", new IconGlyph(new String[]{"M 2.56 3.4133 h 15.36 v 15.36 H 2.56 z M 2.56 8.5333 h 17.92 M 13.6533 1.7067 v 3.4133 M 6.8267 1.7067 v 3.4133"}, new int[]{0}));
        // The h 0.0098 segments are strokes only 0.0098 units long, starting at x 2.9538. They sit
        // beside three 12.8-unit lines, and all six form one path with one value.
        m.put("rhyme_module_mindmap", new IconGlyph(new String[]{"M 7.8769 5.9077 h 12.8 M 7.8769 11.8154 h 12.8 M 7.8769 17.7231 h 12.8 M 2.9538 5.9077 h 0.0098 M 2.9538 11.8154 h 0.0098 M 2.9538 17.7231 h 0.0098"}, new int[]{0}));
        m.put("rhyme_module_mnemo", new IconGlyph(new String[]{"M 10.7163 0.893 a 2.6791 2.6791 0 0 0 -2.6791 2.6791 v 6.2512 a 2.6791 2.6791 0 0 0 5.3581 0 V 3.5721 a 2.6791 2.6791 0 0 0 -2.6791 -2.6791 z M 16.9674 8.9302 v 0.893 a 6.2512 6.2512 0 0 1 -12.5023 0 v -0.893 M 10.7163 16.0744 v 2.6791 M 7.1442 18.7535 h 7.1442"}, new int[]{0}));
        // Unlike its neighbours, this rhyme_module entry splits into two strings, so it carries
        // two values.
        m.put("rhyme_module_notes", new IconGlyph(new String[]{"M 4.3585 21.7924 L 5.4481 17.4339 L 17.9788 4.9033 A 2.2882 2.2882 0 0 1 21.2476 8.1722 L 8.717 20.7028 Z","M 15.7995 7.0825 L 19.0684 10.3514"}, new int[]{0,2}));
        m.put("rhyme_module_picture", new IconGlyph(new String[]{"M 13.7846 2.9538 H 5.9077 a 0.9846 0.9846 0 0 0 -0.9846 0.9846 v 15.7538 a 0.9846 0.9846 0 0 0 0.9846 0.9846 h 11.8154 a 0.9846 0.9846 0 0 0 0.9846 -0.9846 V 7.8769 z M 13.7846 2.9538 v 4.9231 h 5.9077 M 15.7538 12.8 H 7.8769 M 15.7538 16.7385 H 7.8769"}, new int[]{0}));
        m.put("rhyme_module_pitfall", new IconGlyph(new String[]{"M 8.8216 3.3092 L 1.5603 15.4313 a 1.7146 1.7146 0 0 0 1.466 2.5719 h 14.5226 a 1.7146 1.7146 0 0 0 1.466 -2.5719 L 11.7535 3.3092 a 1.7146 1.7146 0 0 0 -2.932 0 z M 10.2876 7.7157 v 3.4292 M 10.2876 14.574 h 0.0086"}, new int[]{0}));
        m.put("rhyme_module_rule", new IconGlyph(new String[]{"M 11.8154 2.9538 l 2.6585 5.3858 6.2031 0.9058 -4.4898 4.3717 1.0634 6.1735 L 11.8154 17.2406 l -5.4351 2.5305 1.0634 -6.1735 L 2.9538 9.2455 l 6.2031 -0.9058 z"}, new int[]{0}));
        m.put("rhyme_module_template", new IconGlyph(new String[]{"M 11.8154 2.9538 a 8.8615 8.8615 0 1 0 0 17.7231 a 8.8615 8.8615 0 1 0 0 -17.7231 M 11.8154 6.8923 v 4.9231 l 2.9538 1.9692"}, new int[]{0}));
        m.put("task_exam", new IconGlyph(new String[]{"M5.6,3.6 L14.6,3.6 L18.4,7.4 L18.4,20.4 L5.6,20.4 Z M8.2,10.6 L15.4,10.6 L15.4,12 L8.2,12 Z M8.2,13.6 L15.4,13.6 L15.4,15 L8.2,15 Z M8.2,16.6 L12.8,16.6 L12.8,18 L8.2,18 Z"}, new int[]{1}));
        m.put("task_invite", new IconGlyph(new String[]{"M8.8,8 m-3.3,0 a3.3,3.3 0 1,0 6.6,0 a3.3,3.3 0 1,0 -6.6,0","M2.6,20.2 C2.6,16.5 5.5,14.4 8.8,14.4 C12.1,14.4 15,16.5 15,20.2 Z","M16.6,4.6 L18.8,4.6 L18.8,6.7 L20.9,6.7 L20.9,8.9 L18.8,8.9 L18.8,11 L16.6,11 L16.6,8.9 L14.5,8.9 L14.5,6.7 L16.6,6.7 Z"}, new int[]{0,2,2}));
        m.put("task_report", new IconGlyph(new String[]{"M4.6,13.6 L8,13.6 L8,19.6 L4.6,19.6 Z M10.3,9.6 L13.7,9.6 L13.7,19.6 L10.3,19.6 Z M16,5.6 L19.4,5.6 L19.4,19.6 L16,19.6 Z"}, new int[]{0}));
        m.put("task_sign", new IconGlyph(new String[]{"M12,12 m-8,0 a8,8 0 1,0 16,0 a8,8 0 1,0 -16,0 M12,12 m-6.2,0 a6.2,6.2 0 1,0 12.4,0 a6.2,6.2 0 1,0 -12.4,0","M10.5,15.7 L7.4,12.6 L8.8,11.2 L10.5,12.9 L15.2,7.6 L16.6,8.9 Z"}, new int[]{1,2}));
        m.put("task_wrong", new IconGlyph(new String[]{"M6.6,5.2 L18.8,17.4 L17.4,18.8 L5.2,6.6 Z M17.4,5.2 L18.8,6.6 L6.6,18.8 L5.2,17.4 Z"}, new int[]{0}));
        // The tool_ entries mix absolute H and V with L. Only the first subpath closes with Z; the
        // fold and the lines after it stay open.
        m.put("tool_doc2exam", new IconGlyph(new String[]{"M6,3.4 H14.2 L18.2,7.4 V20.6 H6 Z M14.2,3.4 V7.4 H18.2 M8.8,11.4 H15.2 M8.8,14.4 H12.6 M9,18.2 L10.6,19.8 L13.6,16.6"}, new int[]{0}));
        m.put("tool_doc_analyze", new IconGlyph(new String[]{"M4,5.2 V19.4 H20 M7.4,15.8 L10.8,11.6 L13.6,14 L18,7.6"}, new int[]{0}));
        m.put("tool_doc_download", new IconGlyph(new String[]{"M6,3.4 H14.2 L18.2,7.4 V20.6 H6 Z M14.2,3.4 V7.4 H18.2 M12,11 V16.4 M9.6,14 L12,16.4 L14.4,14"}, new int[]{0}));
        m.put("tool_erase_marks", new IconGlyph(new String[]{"M6.4,15.4 L13.2,8.6 A1.8,1.8 0 0 1 15.8,8.6 L18.2,11 A1.8,1.8 0 0 1 18.2,13.6 L12,19.8 H6.4 Z M5,20.8 H19"}, new int[]{0}));
        m.put("tool_offline_download", new IconGlyph(new String[]{"M12,4 V14 M7.8,9.8 L12,14 L16.2,9.8 M4.8,16.8 V20.4 H19.2 V16.8"}, new int[]{0}));
        m.put("tool_photo_search", new IconGlyph(new String[]{"M4.2,8.6 H19.8 A1.6,1.6 0 0 1 21.4,10.2 V17 A1.6,1.6 0 0 1 19.8,18.6 H4.2 A1.6,1.6 0 0 1 2.6,17 V10.2 A1.6,1.6 0 0 1 4.2,8.6 Z M8.8,8.6 L10,6.2 H14 L15.2,8.6 M12,16.2 m-3.1,0 a3.1,3.1 0 1,0 6.2,0 a3.1,3.1 0 1,0 -6.2,0 M18.4,11.2 m-0.75,0 a0.75,0.75 0 1,0 1.5,0 a0.75,0.75 0 1,0 -1.5,0"}, new int[]{0}));
        // The arc a7.8,7.8 0 1 1 -2.3,-5.5 goes from (19.8,12) to (17.5,6.5) and is left open. A
        // separate L-shaped stroke follows, starting at (20.4,4.2).
        m.put("tool_wrong_retry", new IconGlyph(new String[]{"M19.8,12 a7.8,7.8 0 1 1 -2.3,-5.5 M20.4,4.2 V8.6 H16"}, new int[]{0}));
        m.put("vip_asset_class", new IconGlyph(new String[]{"M4,6.5h16v13H4Z M4,10.5h16 M8,4v3 M16,4v3 M8.5,14.5h3"}, new int[]{0}));
        m.put("vip_asset_coin", new IconGlyph(new String[]{"M12,3.5a8.5,8.5 0 1 0 0,17 8.5,8.5 0 0 0 0,-17Z M9,9.5l3,3.5 3,-3.5 M12,13v4 M9.5,14.5h5"}, new int[]{0}));
        m.put("vip_asset_order", new IconGlyph(new String[]{"M6,3.5h9l3,3v14H6Z M15,3.5V7h3 M9,11h6 M9,14.5h6 M9,18h4"}, new int[]{0}));
        m.put("vip_asset_package", new IconGlyph(new String[]{"M4,8l8,-4 8,4v8l-8,4 -8,-4V8Z M4,8l8,4 8,-4 M12,12v8"}, new int[]{0}));
        m.put("vip_rights_ai_card", new IconGlyph(new String[]{"M4,7h16v12H4Z M4,11h16 M8,15h3"}, new int[]{0}));
        m.put("vip_rights_ai_explain", new IconGlyph(new String[]{"M4,5h16v11H9l-5,4V5Z M11,8.5l4,2 -4,2Z"}, new int[]{0}));
        m.put("vip_rights_ai_solve", new IconGlyph(new String[]{"M12,3.5l1.6,3.4 3.4,1.6 -3.4,1.6 -1.6,3.4 -1.6,-3.4L7,8.5l3.4,-1.6Z M12,14v6 M9,20h6"}, new int[]{0}));
        m.put("vip_rights_doc_exam", new IconGlyph(new String[]{"M6,3.5h8l4,4v13H6Z M14,3.5V8h4 M9,12h6 M9,15.5h6"}, new int[]{0}));
        m.put("vip_rights_fast_parse", new IconGlyph(new String[]{"M13,3.5L6,13h5l-1,7.5L18,11h-5Z"}, new int[]{0}));
        m.put("vip_rights_offline", new IconGlyph(new String[]{"M12,4v9 M8.5,9.5L12,13l3.5,-3.5 M5,17.5h14"}, new int[]{0}));
        m.put("vip_rights_points", new IconGlyph(new String[]{"M6.5,4h11v16.5l-5.5,-3.6 -5.5,3.6Z M9.5,8h5 M9.5,11.5h5"}, new int[]{0}));
        m.put("vip_rights_qbank", new IconGlyph(new String[]{"M5,5h10a2,2 0 0 1 2,2v13H7a2,2 0 0 1 -2,-2V5Z M9,9.5h6 M9,13h6"}, new int[]{0}));
        m.put("vip_rights_report", new IconGlyph(new String[]{"M4,19.5h16 M6.5,19.5v-6 M12,19.5V7 M17.5,19.5v-9"}, new int[]{0}));
        m.put("vip_rights_retry", new IconGlyph(new String[]{"M20,12a8,8 0 1 1 -2.3,-5.6 M20,4v4h-4"}, new int[]{0}));
        m.put("vip_rights_service", new IconGlyph(new String[]{"M5,12.5a7,7 0 0 1 14,0 M4.5,12.5h3v5h-3Z M16.5,12.5h3v5h-3Z M17,17.5v1a2,2 0 0 1 -2,2h-2"}, new int[]{0}));
        m.put("vip_rights_video", new IconGlyph(new String[]{"M4,6h16v12H4Z M10,9.5l4.5,2.5 -4.5,2.5Z"}, new int[]{0}));
        // A comma directly before a negative value, as in 0 1,-3,3, still reads as separate
        // numbers. New icons must be put before the map is wrapped below, because the view is
        // fixed after that.
        m.put("zone_unlock", new IconGlyph(new String[]{"M8,10.5V8a4,4 0 0 1 6.6,-2.9 M8,10.5h8a3,3 0 0 1 3,3v3.5a3,3 0 0 1,-3,3h-8a3,3 0 0 1,-3,-3v-3.5a3,3 0 0 1,3,-3z M12,13.8v3"}, new int[]{0}));
        // m is not used after this statement, so the view never changes. Calling put or remove on
        // ALL throws UnsupportedOperationException.
        ALL = Collections.unmodifiableMap(m);
    }
    /**
     * Returns null both for a null name and for any key not in the table, so callers must handle
     * null. The null check returns before the map is consulted. Keys match exactly and
     * case-sensitively: home_nav_mine finds its entry, but Home_nav_mine does not.
     */
    public static IconGlyph get(String name) { return name == null ? null : ALL.get(name); }
    /**
     * Counts the entries put in the static block, 133 for the current table. The count stays fixed
     * after class initialization.
     */
    public static int size() { return ALL.size(); }
}
