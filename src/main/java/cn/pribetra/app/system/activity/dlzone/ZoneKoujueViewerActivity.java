/*
 * Shows one downloaded mnemonic, found by the "dlzone_id" extra, after the same missing-item,
 * other-account and expired-license checks used by the document viewer. Each blocked case is
 * reported in the content text. The content is JSON from DlZoneKoujue.loadContent. If its style
 * block asks for mind-map rendering and the body is not blank, openMindMap builds MindMapActivity
 * extras, starts it, and this page finishes. Otherwise the title, an optional highlight and the
 * body are shown as plain text, and any failure on the mind-map path also falls back to that text
 * view.
 */
package cn.pribetra.app.system.activity.dlzone;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.rhyme.MindMapActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.download.dlzone.DlZoneKoujue;
import cn.pribetra.app.view.download.dlzone.DlZoneStore;
import cn.pribetra.app.view.download.dlzone.DownloadItem;
import cn.pribetra.app.view.download.dlzone.LicenseStore;
import cn.pribetra.app.view.download.dlzone.OfflineVideoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 离线口诀查看页：读取解密后的口诀内容；样式声明为脑图时转交 MindMapActivity，
 * 否则按标题、重点、正文以文本显示。
 */
public class ZoneKoujueViewerActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_zone_koujue_viewer;
    }

    @Override
    protected void net() {
    }

    @Override
    public String getActivityTitle() {
        return "我的下载";
    }

    @Override
    protected void initUiAndListener() {
        ImageView back = findViewById(R.id.img_back);
        TextView titleView = findViewById(R.id.tv_k_title);
        TextView highlightView = findViewById(R.id.tv_k_highlight);
        TextView contentView = findViewById(R.id.tv_k_content);
        back.setOnClickListener(view -> finish());

        String dzId = getIntent() == null ? null : getIntent().getStringExtra("dlzone_id");
        DownloadItem item = DlZoneStore.findItemById(this, dzId);
        if (item == null) {
            contentView.setText("这条口诀的离线内容不在了，请回「我的下载」重新下载");
            return;
        }
        // 条目带归属账号且与当前登录账号不一致时拦截；无归属时放行。
        String accountId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        String ownerId = OfflineVideoHelper.getOwnerId(item);
        if (ownerId != null && !ownerId.isEmpty()
                && !ownerId.equals(accountId == null ? "" : accountId)) {
            contentView.setText(R.string.dlzone_license_other_account);
            return;
        }
        // 授权过期时拦截并提示。
        if (!LicenseStore.isLicensed(this)) {
            contentView.setText(R.string.dlzone_license_expired);
            return;
        }

        try {
            JSONObject data = DlZoneKoujue.loadContent(this, item);
            // The title falls back to the download item's title when the JSON has none.
            String titleText = data.optString("title", item.title);
            titleView.setText(titleText);

            String hl = data.optString("highlight", "");
            String body = data.optString("content", "");

            // data.style 声明 render 为 mindmap 时交给脑图页显示，本页关闭；否则回落下面的纯文本。
            if (openMindMap(data, titleText, body, hl)) {
                finish();
                return;
            }

            // 有重点才显示重点栏，没有时隐藏
            highlightView.setText(hl);
            // Only an exactly empty highlight hides the row. A highlight of only spaces still
            // shows it.
            highlightView.setVisibility(hl.isEmpty() ? View.GONE : View.VISIBLE);
            contentView.setText(body);
        } catch (Exception ex) {
            // Errors from loadContent or the view updates end up here, and their message, or a
            // fallback, replaces the body text.
            contentView.setText(ex.getMessage() == null ? "这条口诀打不开，请重新下载" : ex.getMessage());
        }
    }


    /** 把 data.style（render:"mindmap"）转成 extras 启动 MindMapActivity；启动成功返回 true。 */
    private boolean openMindMap(JSONObject data, String title, String content, String cloze) {
        // A blank body leaves nothing to draw, so the caller falls back to text.
        if (data == null || content == null || content.trim().isEmpty()) return false;
        try {
            JSONObject style = data.optJSONObject("style");
            if (style == null || !"mindmap".equals(style.optString("render", ""))) return false;
            String entryKey = style.optString("entryKey", "");
            // form may be null. Every later use either checks it or only falls back to it.
            JSONObject form = RenderConfigProvider.rhymeFormEntry(this, entryKey);
            Intent in = new Intent(this, MindMapActivity.class);
            // The mode prefers style over form. See pickString.
            in.putExtra("mmMode", pickString(style, form, "mode"));
            in.putExtra("mmLock", true);
            in.putExtra("mmBare", true);
            in.putExtra("mmTitle", title);
            in.putExtra("mmBody", content);
            if (!entryKey.isEmpty()) in.putExtra("mmEntryKey", entryKey);
            // The highlight is passed as the cloze only when it is not blank.
            if (!cloze.trim().isEmpty()) in.putExtra("mmCloze", cloze);
            // states 优先取 style 自带，缺省取 form 条目；defaultState 同理。
            String statesStr = "";
            JSONArray states = style.optJSONArray("states");
            // The style's own states win. A style without states and a form with ["a","b"] passes
            // the form's array.
            if (states == null && form != null) states = form.optJSONArray("states");
            if (states != null) {
                statesStr = states.toString();
                in.putExtra("mmStates", statesStr);
            }
            String defState = style.optString("defaultState", "");
            if (defState.isEmpty() && form != null) defState = form.optString("defaultState", "");
            if (!defState.isEmpty()) in.putExtra("mmState", defState);
            JSONObject labels = style.optJSONObject("labels");
            // If labels are still null after the fallback, toString throws and the catch returns
            // false, which leads to the text view.
            if (labels == null) labels = RenderConfigProvider.rhymeModeLabels(this);
            in.putExtra("mmLabels", labels.toString());
            // The logged state count is 0 when neither source had states.
            Log.i("ZoneKoujue", "offline-render entry=" + entryKey + " mode=" + in.getStringExtra("mmMode") + " states=" + (states == null ? 0 : states.length()));
            startActivity(in);
            return true;
        } catch (Throwable ex) {
            LogUtils.logIgnored(ex);
            return false;
        }
    }

    private static String pickString(JSONObject styleJson, JSONObject f, String key) {
        String v = styleJson == null ? "" : styleJson.optString(key, "");
        // style {"mode":""} with form {"mode":"tree"} gives "tree". With a null form and an empty
        // style value, the result is "".
        return v.isEmpty() && f != null ? f.optString(key, "") : v;
    }

}
