/*
 * Hosts a page built from configuration: start puts a trimmed pageCode into the Intent, and
 * initUiAndListener reads it, applies an optional title override and asks PageShell to assemble
 * the page's blocks into the body. Chip taps go through chipClick, which resolves the chip's jump
 * key to a JSON jump via RenderConfigProvider and hands it to ActionRouter. The activity closes
 * itself when the pageCode is missing or nothing renders.
 */
package cn.pribetra.app.container;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.page.PageShell;
import cn.pribetra.app.container.route.ActionRouter;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.LogUtils;

import org.json.JSONObject;

/**
 * 通用页面宿主：按 pageCode 用 PageShell 把配置里的区块渲染进页面；
 * chip 点击按 key 经 RenderConfigProvider 查跳转，交给 ActionRouter 执行。
 * 启动：start(ctx, pageCode)。
 */
public class GenericPageActivity extends BaseActivity {

    private static final String TAG = "GenericPage";
    /** Intent 参数名：页面码。 */
    public static final String EXTRA_PAGE_CODE = "generic_page_code";

    /** chip 点击：按 key 查跳转并分发；没执行成功时提示 open_fail 文案（若有）。 */
    private PageShell.OnChipClick chipClick(final String pageCode) {
        return new PageShell.OnChipClick() {
            @Override
            public void onChip(PageRenderParser.Block block, String jumpKey, String label, int slotIndex) {
                // An empty jump key does nothing at all, not even the failure toast.
                if (jumpKey == null || jumpKey.isEmpty()) return;
                // Stays false when no jump is configured, when dispatch reports failure or when
                // either call throws; each of those shows the open_fail text if one is configured.
                boolean ran = false;
                try {
                    JSONObject jump = RenderConfigProvider.keyedJump(
                            GenericPageActivity.this, pageCode, jumpKey);
                    if (jump != null) {
                        ran = ActionRouter.dispatch(GenericPageActivity.this, jump);
                    }
                } catch (Throwable e) {
                    LogUtils.logIgnored(e);
                }
                if (!ran) {
                    String fail = RenderConfigProvider.copyOverride(GenericPageActivity.this, pageCode, "open_fail");
                    if (fail != null && !fail.isEmpty()) Toast.makeText(GenericPageActivity.this, fail, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /** 打开通用页；pageCode 为空时不打开。 */
    public static void start(Context ctx, String pageCode) {
        // A null context or blank pageCode opens nothing; codes passed through here arrive
        // trimmed.
        if (ctx == null || pageCode == null || pageCode.trim().isEmpty()) return;
        Intent i = new Intent(ctx, GenericPageActivity.class);
        i.putExtra(EXTRA_PAGE_CODE, pageCode.trim());
        ctx.startActivity(i);
    }

    @Override public String getActivityTitle() { return "GenericPage"; }

    @Override protected int getLayoutId() {
        return R.layout.activity_generic_page;
    }

    @Override protected void initUiAndListener() {
        String pageCode = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_PAGE_CODE);

        View back = findViewById(R.id.generic_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        if (pageCode == null || pageCode.isEmpty()) {
            Log.w(TAG, "缺少 pageCode，不渲染");
            finish();
            return;
        }

        // 页面标题：配置里有 title 文案才覆盖
        try {
            // Failures in the title lookup are logged and ignored so the page still renders with
            // the layout's own title.
            String title = RenderConfigProvider.copyOverride(this, pageCode, "title");
            if (title != null && !title.isEmpty()) {
                TextView tv = findViewById(R.id.generic_title);
                tv.setText(title);
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }

        LinearLayout body = findViewById(R.id.generic_body);
        PageShell.Result res = PageShell.assembleEx(
                this, findViewById(android.R.id.content), body, pageCode, null, null, chipClick(pageCode));

        // When PageShell handled nothing the activity finishes rather than showing an empty body;
        // otherwise the slot count and unrendered count are logged.
        if (!res.handled()) {
            Log.w(TAG, "配置里没有可渲染的区块，退出 page=" + pageCode);
            finish();
            return;
        }
        Log.i(TAG, "通用宿主渲染完成 page=" + pageCode + " 块=" + res.slots.size()
                + " 未渲染=" + res.unrendered);
    }

    @Override protected void net() {
    }
}
