/*
 * Shows the stem of one question, passed as JSON in the "question_json" extra. A tap on the
 * explain button parses the same JSON into ExamJsonBean and opens an ExplainDialog, and the
 * question's "id" is handed to PendingPage. When the extra is empty, a hint replaces the stem, and
 * neither the button nor the id step is set up. Hint texts come from a RenderConfigProvider
 * override when one is returned and from string resources otherwise.
 */
package cn.pribetra.app.system.activity.learn;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.share.ShareCenter;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.explain.ExplainDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.layer.PendingPage;

public class ExplainActivity extends BaseActivity {


    @BindView(R.id.tv_explain_stem)
    TextView tvStem;

    /**
     * One Gson instance, shared by all instances of this activity.
     */
    private static final Gson gson = new Gson();
    private String questionJson;


    private void backPage(View view) {
        finish();
    }

    private void share(View view) {
        ShareCenter.shareWithDefaults(
                this,
                getString(R.string.share_chooser_question),
                getString(R.string.share_timeline_title),
                getString(R.string.share_copy_question_body),
                "explain_page",
                "explain_page",
                ""
        );
    }

    private void onExplainClick(View view) {
        explain();
    }

    /**
     * A null parse result and a parse exception show different toasts; neither one opens the
     * dialog.
     */
    private void explain() {
        try {
            ExamJsonBean examData = gson.fromJson(this.questionJson, ExamJsonBean.class);
            if (examData == null) {
                Toast.makeText(this,
                        getString(R.string.copy_java_explain_activity_003),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            ExplainDialog explainDialog = new ExplainDialog(ExplainActivity.this, examData);
            explainDialog.show2();
        } catch (Exception e) {
            Toast.makeText(this,
                    getString(R.string.copy_java_explain_activity_004),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads "id" only when the key is present and not JSON null; a parse failure is logged and
     * otherwise ignored.
     */
    private void logQuestionId() {
        try {
            JsonObject obj = new JsonParser().parse(questionJson).getAsJsonObject();
            if (obj.has("id") && !obj.get("id").isJsonNull()) {
                PendingPage.setPending(obj.get("id").getAsString());
            }
        } catch (Exception ignored) {
            LogUtils.logIgnored(ignored);
        }
    }

    @Override
    public String getActivityTitle() {
        return "讲解";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ai_explain;
    }

    @Override
    protected void initUiAndListener() {
        findViewById(R.id.img_explain_back).setOnClickListener(this::backPage);
        findViewById(R.id.img_explain_share).setOnClickListener(this::share);
        questionJson = getIntent().getStringExtra("question_json");
        if (TextUtils.isEmpty(questionJson)) {
            // The override text wins whenever it is non-null.
            String over = RenderConfigProvider.copyOverride(this, "ai_explain_page", "empty_hint");
            tvStem.setText(over != null ? over : tvStem.getContext().getString(R.string.copy_java_explain_activity_001));
        } else {
            try {
                JsonObject obj = new JsonParser().parse(questionJson).getAsJsonObject();
                // A missing or empty "content" value shows a default stem text instead.
                String name = obj.has("content") ? obj.get("content").getAsString() : "";
                tvStem.setText(TextUtils.isEmpty(name) ? getString(R.string.copy_java_explain_activity_005) : name);
            } catch (Exception e) {
                String over = RenderConfigProvider.copyOverride(this, "ai_explain_page", "parse_fail_hint");
                tvStem.setText(over != null ? over : tvStem.getContext().getString(R.string.copy_java_explain_activity_002));
            }
            // The explain button is wired only when there is JSON to explain.
            findViewById(R.id.tv_explain_btn).setOnClickListener(this::onExplainClick);
            logQuestionId();
        }
    }

    @Override
    protected void net() {
    }

}
