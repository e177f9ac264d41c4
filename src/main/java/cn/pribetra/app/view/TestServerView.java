/*
 * A panel for picking one of four server choices, each identified by a tag string from "1" to "4"
 * and mapped to a base URL. The chosen tag is stored in Prefs under "test_server_tag" and restored
 * when the view is built, which also checks the matching radio button. Callers read the current
 * choice through getUrl and attach the confirm action themselves through getAgree.
 */
package cn.pribetra.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.uilts.Prefs;

public class TestServerView extends LinearLayout{

    private TextView cancelView;
    private TextView agreeView;
    private RadioGroup serverGroup;
    private String url;
    private String savedTag;
    /**
     * Default tag when nothing is stored, which selects the first choice.
     */
    private String selectedTag = "1";
    private RadioButton releaseButton;
    private RadioButton testButton;
    private RadioButton spfButton;
    private RadioButton tslButton;

    public TestServerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_test_address, this, true);

        cancelView = findViewById(R.id.txt_cancel);
        agreeView = findViewById(R.id.txt_agreement);
        releaseButton = findViewById(R.id.server_release);
        testButton = findViewById(R.id.server_test);
        spfButton = findViewById(R.id.server_spf);
        tslButton = findViewById(R.id.server_tsl);
        serverGroup = findViewById(R.id.server_group);

        cancelView.setOnClickListener(TestServerView::onCancelClick);

        // The stored tag sets the initial radio button and url. A tag outside "1" to "4" leaves
        // nothing checked and url null.
        savedTag = Prefs.getInstance().getStringOrDefault("test_server_tag", selectedTag);

        switch (savedTag) {
            case "1":
                releaseButton.setChecked(true);
                selectedTag = "1";
                url = "http://release-server.example";
                break;
            case "2":
                testButton.setChecked(true);
                selectedTag = "2";
                url = "http://staging-server.example";
                break;
            case "3":
                spfButton.setChecked(true);
                selectedTag = "3";
                url = "http://192.168.10.241:9485";
                break;
            case "4":
                tslButton.setChecked(true);
                selectedTag = "4";
                url = "http://192.168.10.232:9485";
                break;
        }

        // Registered after the initial setChecked call, so restoring the saved choice does not
        // write it back to Prefs.
        serverGroup.setOnCheckedChangeListener(this::onServerChanged);
    }

    private static void onCancelClick(View v) {
        // Cancel closes every activity through the application, not just this panel.
        HjApplication.finishAllActivities();
    }

    private void onServerChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.server_release:
                // Each change is stored at once, before any confirm, so the choice persists even
                // if the user leaves without confirming.
                Prefs.getInstance().putString("test_server_tag", "1");
                selectedTag = "1";
                url = "http://release-server.example";
                break;
            case R.id.server_test:
                Prefs.getInstance().putString("test_server_tag", "2");
                selectedTag = "2";
                url = "http://staging-server.example";
                break;
            case R.id.server_spf:
                Prefs.getInstance().putString("test_server_tag", "3");
                selectedTag = "3";
                url = "http://192.168.10.241:9485";
                break;
            case R.id.server_tsl:
                Prefs.getInstance().putString("test_server_tag", "4");
                selectedTag = "4";
                url = "http://192.168.10.232:9485";
                break;
        }
    }

    /**
     * No listener is attached here; the owner attaches the confirm handler to the returned view.
     */
    public TextView getAgree() {
        return agreeView;
    }

    public String getUrl() {
        return url;
    }
}
