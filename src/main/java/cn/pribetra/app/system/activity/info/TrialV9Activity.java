/*
 * Filled from four string extras that start writes and onCreate reads back under the same keys.
 * Each extra is turned into an empty string when null, so later code can call isEmpty without null
 * checks.
 */
package cn.pribetra.app.system.activity.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.dialog.PaperTryLauncher;

/**
 * 体验入口页：第 1 套试卷行通过 {@link PaperTryLauncher#launchTryPaper} 开考，
 * 知识胶囊行进入 {@link MemberOpenV9Activity#start}。
 */
public class TrialV9Activity extends ThemedAppCompatActivity {

    /**
     * Never null after onCreate. An empty exam id makes the first paper row do nothing.
     */
    private String mExamId = "";
    private String mSceneName = "";
    private String mGridName = "";
    private String mGridCode = "";

    /**
     * Null arguments become empty strings, and a null activity makes the call a no-op.
     */
    public static void start(Activity activity, String examId, String sceneName, String gridName, String gridCode) {
        if (activity == null) return;
        Intent intent = new Intent(activity, TrialV9Activity.class);
        intent.putExtra("examId", examId == null ? "" : examId);
        intent.putExtra("sceneName", sceneName == null ? "" : sceneName);
        intent.putExtra("gridName", gridName == null ? "" : gridName);
        intent.putExtra("gridCode", gridCode == null ? "" : gridCode);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial_v9);
        Intent intent = getIntent();
        if (intent != null) {
            mExamId = orEmpty(intent.getStringExtra("examId"));
            mSceneName = orEmpty(intent.getStringExtra("sceneName"));
            mGridName = orEmpty(intent.getStringExtra("gridName"));
            mGridCode = orEmpty(intent.getStringExtra("gridCode"));
        }
        // An empty grid name falls back to a fixed label, which both paper rows and the capsule
        // subtitle use.
        String title = mGridName.isEmpty() ? "本格" : mGridName;

        View back = findViewById(R.id.btn_trial_back);
        if (back != null) back.setOnClickListener(v -> finish());

        TextView paper1 = findViewById(R.id.tv_trial_paper1);
        if (paper1 != null) paper1.setText(title + " · 第 1 套");
        TextView paper2 = findViewById(R.id.tv_trial_paper2);
        if (paper2 != null) paper2.setText(title + " · 第 2 套");

        TextView capsule = findViewById(R.id.tv_trial_capsule_sub);
        if (capsule != null) capsule.setText(getString(R.string.copy_v9_trial_capsule_sub_fmt, title));

        // Every view lookup is null-checked, so a layout without one of these rows simply skips
        // its wiring.
        View row1 = findViewById(R.id.row_trial_paper1);
        if (row1 != null) {
            row1.setOnClickListener(v -> onPaper1Clicked(v));
        }
        View row2 = findViewById(R.id.row_trial_capsule);
        if (row2 != null) {
            row2.setOnClickListener(v -> onCapsuleClicked(v));
        }
    }

    /**
     * "第 1 套"：有 examId 时开考，否则不做任何事。
     */
    private void onPaper1Clicked(View v) {
        if (mExamId.isEmpty()) return;
        PaperTryLauncher.launchTryPaper(this, mExamId, mSceneName);
    }

    /** 知识胶囊：进 MemberOpenV9。 */
    private void onCapsuleClicked(View v) {
        // The course code comes from preferences, defaulting to an empty string, and is passed
        // with this screen's grid code and name.
        MemberOpenV9Activity.start(this,
                AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", ""),
                mGridCode, mGridName);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
