/*
 * Turns a line-based outline into HTML and shows it in a WebView, re-rendering on every tab, chip,
 * preset or Generate tap. initUiAndListener reads all options from the intent extras, buildStates
 * creates one chip per state, and render marks the selected tab and chip before calling html. html
 * reads each line's depth from leading # marks or from bullet indentation, and masked hides cloze
 * words for every state except empty or glance.
 */
package cn.pribetra.app.system.activity.rhyme;

import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.view.CommonTitleBar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 口诀脑图：把大纲正文（"# 根"、"## 子"、"- 条目"，每行一节点）画成脑图或流程图，显示在网页视图里。
 * 带状态表（mmStates，如 glance / recite / dictation）时顶部一排状态标签：非 glance 状态把 mmCloze
 * 里的关键词遮成空格。mmBare 时不显示编辑区与示例；mmLock 时正文不可改。
 */
public class MindMapActivity extends BaseActivity {

    CommonTitleBar titleBar;
    TextView tvTabMindmap;
    TextView tvTabFlowchart;
    LinearLayout llCategory;
    TextView tvMmSampleLabel;
    Spinner spPreset;
    LinearLayout llTheme;
    LinearLayout llTools;
    LinearLayout panelSource;
    EditText etSource;
    Button btnGenerate;
    WebView webview;

    private boolean flowchart;
    /**
     * Empty means there is no state list, and masked then leaves text untouched.
     */
    private String state = "";
    private final List<String> cloze = new ArrayList<>();

    @Override
    public String getActivityTitle() {
        String t = getIntent().getStringExtra("mmTitle");
        return t == null ? "" : t;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mind_map;
    }

    @Override
    protected void initUiAndListener() {
        String title = getActivityTitle();
        titleBar.setmTitle(title.isEmpty() ? getString(R.string.mind_map_title) : title);
        titleBar.setOnBackClickListener(v -> finish());
        flowchart = "flowchart".equals(getIntent().getStringExtra("mmMode"));
        boolean bare = getIntent().getBooleanExtra("mmBare", false);
        boolean lock = getIntent().getBooleanExtra("mmLock", false);
        String body = getIntent().getStringExtra("mmBody");
        String csv = getIntent().getStringExtra("mmCloze");
        if (csv != null) {
            // Comma-separated, with blanks dropped and spaces trimmed: "a, b,,c" gives a, b and c.
            for (String w : csv.split(",")) if (!w.trim().isEmpty()) cloze.add(w.trim());
        }
        String[] presets = getResources().getStringArray(R.array.mind_map_presets);
        // A missing or blank body falls back to the first preset.
        etSource.setText(body != null && !body.trim().isEmpty() ? body : presets[0]);
        // Locking also blocks presets, because the spinner handler checks etSource.isEnabled.
        etSource.setEnabled(!lock);
        btnGenerate.setEnabled(!lock);
        panelSource.setVisibility(bare ? View.GONE : View.VISIBLE);
        tvMmSampleLabel.setVisibility(bare ? View.GONE : View.VISIBLE);
        spPreset.setVisibility(bare ? View.GONE : View.VISIBLE);
        spPreset.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.mind_map_preset_names)));
        spPreset.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) {
                // Position 0 never loads a preset, and a position past the presets array is
                // ignored, so the name and text arrays may differ in length without crashing.
                if (etSource.isEnabled() && pos > 0 && pos < presets.length) {
                    etSource.setText(presets[pos]);
                    render();
                }
            }

            @Override public void onNothingSelected(android.widget.AdapterView<?> p) {}
        });
        llTheme.setVisibility(View.GONE);
        llTools.setVisibility(View.GONE);
        tvTabMindmap.setOnClickListener(v -> { flowchart = false; render(); });
        tvTabFlowchart.setOnClickListener(v -> { flowchart = true; render(); });
        btnGenerate.setOnClickListener(v -> render());
        // buildStates must run before render so that state is set when the first render masks
        // words.
        buildStates();
        render();
    }

    @Override
    protected void net() {
    }

    /** 状态标签：文案取 mmLabels，默认状态取 mmState，否则第一个。 */
    private void buildStates() {
        llCategory.removeAllViews();
        JSONArray states = null;
        JSONObject labels = null;
        try {
            String s = getIntent().getStringExtra("mmStates");
            if (s != null) states = new JSONArray(s);
            String l = getIntent().getStringExtra("mmLabels");
            if (l != null) labels = new JSONObject(l);
        } catch (Exception ignore) {
            states = null;
        }
        if (states == null || states.length() == 0) {
            llCategory.setVisibility(View.GONE);
            return;
        }
        String def = getIntent().getStringExtra("mmState");
        // mmState is not checked against the list; an unknown value highlights no chip but still
        // masks.
        state = def != null && !def.isEmpty() ? def : states.optString(0, "");
        for (int i = 0; i < states.length(); i++) {
            final String key = states.optString(i, "");
            if (key.isEmpty()) continue;
            TextView chip = new TextView(this);
            // A key without a non-empty label shows the key itself.
            chip.setText(labels != null && labels.optString(key, "").length() > 0 ? labels.optString(key) : key);
            chip.setTag(key);
            // 8 dp in pixels: at density 2 this gives 16 px of vertical and 32 px of horizontal
            // padding.
            int p = (int) (8 * getResources().getDisplayMetrics().density);
            chip.setPadding(2 * p, p, 2 * p, p);
            chip.setOnClickListener(v -> { state = key; render(); });
            llCategory.addView(chip);
        }
        llCategory.setVisibility(View.VISIBLE);
    }

    private void render() {
        tvTabMindmap.setSelected(!flowchart);
        tvTabFlowchart.setSelected(flowchart);
        for (int i = 0; i < llCategory.getChildCount(); i++) {
            View c = llCategory.getChildAt(i);
            c.setSelected(state.equals(c.getTag()));
            // Each chip's tag holds its state key, which is compared with state to pick the
            // background.
            c.setBackgroundResource(state.equals(c.getTag()) ? R.drawable.chip_on_v2 : R.drawable.bg_chip_pill_line);
        }
        webview.loadDataWithBaseURL(null, html(etSource.getText().toString()), "text/html", "UTF-8", null);
    }

    /** 大纲 → HTML：脑图为缩进的树，流程图为自上而下的方框链。 */
    String html(String outline) {
        StringBuilder sb = new StringBuilder("<html><body style=\"font-family:sans-serif\">");
        String[] lines = outline == null ? new String[0] : outline.split("\n");
        boolean first = true;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            int depth = 0;
            while (depth < line.length() && line.charAt(depth) == '#') depth++;
            String text = line.substring(depth).trim();
            if (depth == 0 && (text.startsWith("- ") || text.startsWith("* "))) {
                text = text.substring(2).trim();
                // Bullets get depth 3 plus half their leading whitespace in the raw line: an
                // unindented "- x" is 3, and four spaces of indent make it 5.
                depth = 3 + (raw.length() - raw.replaceAll("^\\s+", "").length()) / 2;
            }
            // Masking runs before escaping so cloze words match the raw text, and the underscores
            // need no escaping.
            text = escape(masked(text));
            if (flowchart) {
                // Flowchart mode ignores depth and puts an arrow between consecutive boxes.
                if (!first) sb.append("<div style=\"text-align:center\">&darr;</div>");
                sb.append("<div class=\"node\" style=\"border:1px solid #3F7FE0;border-radius:8px;padding:6px;text-align:center\">")
                        .append(text).append("</div>");
            } else {
                // The indent is (depth - 1) × 20 px: depth 1 gives 0 px and bold, depth 2 gives 20
                // px, and a depth-5 bullet gives 80 px; plain lines have depth 0 and are bold too.
                sb.append("<div class=\"node\" style=\"margin-left:").append(Math.max(0, depth - 1) * 20).append("px\">")
                        .append(depth <= 1 ? "<b>" + text + "</b>" : text).append("</div>");
            }
            first = false;
        }
        return sb.append("</body></html>").toString();
    }

    /** 非 glance 状态把关键词遮成等长的下划线。 */
    private String masked(String text) {
        if (state.isEmpty() || "glance".equals(state)) return text;
        String out = text;
        // Each word becomes underscores of equal length, for example a 4-letter word turns into
        // ____; words are applied in list order.
        for (String w : cloze) out = out.replace(w, new String(new char[w.length()]).replace('\0', '_'));
        return out;
    }

    private static String escape(String s) {
        // & is replaced first; otherwise the &lt; produced later would become &amp;lt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
