/*
 * Finds the item by scanning the whole stored list for the matching id. It then shows one of four
 * outcomes: not found, the failure reason, the decrypted image, or a type-and-size hint. Any
 * exception while decrypting or reading becomes an open-failed message instead of a crash.
 * Decrypted copies are cleared when the page is destroyed, so plain files written for viewing do
 * not outlive it.
 */
package cn.pribetra.app.system.activity.upzone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.document.DocExporter;
import app.document.DocItem;
import app.document.DocStorage;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.BaseActivity;

import java.io.File;

/**
 * 「我的资料」阅读页：按 upzone_id 找到条目，失败的条目显示失败原因；
 * 有原件时解密到暂存目录，图片直接显示，其它类型提示用「导出」在手机里打开。
 */
public class UpZoneViewerActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_upzone_viewer;
    }

    @Override
    protected void net() {
    }

    @Override
    public String getActivityTitle() {
        return "我的资料";
    }

    @Override
    protected void initUiAndListener() {
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        TextView titleView = findViewById(R.id.tv_title);
        TextView stateView = findViewById(R.id.tv_state);
        ImageView imageView = findViewById(R.id.iv_page);
        // A missing intent or extra gives a null id, which never equals a stored id, so the
        // not-found message shows.
        String id = getIntent() == null ? null : getIntent().getStringExtra("upzone_id");
        DocItem item = null;
        for (DocItem it : DocStorage.listItems(this, null)) {
            // The loop does not stop at a match, so if ids repeat, the last matching item is
            // shown.
            if (it.id.equals(id)) item = it;
        }
        if (item == null) {
            stateView.setText(R.string.upzone_viewer_missing);
            return;
        }
        titleView.setText(item.title);
        if (item.isFailed()) {
            // A failed item with no message falls back to its status text.
            stateView.setText(item.errorMsg == null || item.errorMsg.isEmpty() ? item.statusText() : item.errorMsg);
            return;
        }
        try {
            File plain = DocExporter.decryptForView(this, item);
            // decodeFile returns null for data that is not an image, which picks the hint branch
            // rather than the error branch.
            Bitmap bmp = BitmapFactory.decodeFile(plain.getAbsolutePath());
            if (bmp != null) {
                imageView.setImageBitmap(bmp);
                imageView.setVisibility(View.VISIBLE);
                stateView.setText("");
            } else {
                stateView.setText(item.typeLabel() + " · " + DocStorage.formatSize(plain.length())
                        + "\n这类文件请回列表用「导出」在手机里打开");
            }
        } catch (Exception e) {
            // An exception without a message is shown as 打不开.
            stateView.setText(getString(R.string.upzone_open_failed, e.getMessage() == null ? "打不开" : e.getMessage()));
        }
    }

    @Override
    protected void onDestroy() {
        // Uses the application context because the activity is being torn down.
        DocExporter.clearExports(getApplicationContext());
        super.onDestroy();
    }
}
