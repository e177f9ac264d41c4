/*
 * Builds a column of checkboxes, one per entry of DocScenePicks.SCENE_CODES, and ticks those whose
 * codes were saved before. The save button writes the ticked codes back through DocScenePicks and
 * finishes with RESULT_OK. The boxes list and SCENE_CODES share indices, so box i always stands
 * for code i.
 */
package cn.pribetra.app.system.activity.learn;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.study.DocScenePicks;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the scenes a document is turned into (mnemonics, checklist, mind map, template, notes);
 * saving stores the picked codes and returns RESULT_OK.
 */
public class DocScenePickActivity extends ThemedActivity {
    private final List<CheckBox> boxes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = ScreenViews.page(this, R.string.doc_scene_title);
        List<String> saved = DocScenePicks.getSceneCodes(this);
        String[] labels = getResources().getStringArray(R.array.doc_scene_labels);
        for (int i = 0; i < DocScenePicks.SCENE_CODES.length; i++) {
            CheckBox box = new CheckBox(this);
            // When the label array is shorter than SCENE_CODES, the extra boxes show the raw code
            // instead; with 5 codes and 4 labels, the fifth box shows its code as text.
            box.setText(i < labels.length ? labels[i] : DocScenePicks.SCENE_CODES[i]);
            // When nothing has been saved yet (a null list), every box starts unticked.
            box.setChecked(saved != null && saved.contains(DocScenePicks.SCENE_CODES[i]));
            column.addView(box);
            boxes.add(box);
        }
        ScreenViews.button(column, getString(R.string.doc_scene_save), v -> {
            List<String> picked = new ArrayList<>();
            for (int i = 0; i < boxes.size(); i++) {
                if (boxes.get(i).isChecked()) picked.add(DocScenePicks.SCENE_CODES[i]);
            }
            DocScenePicks.saveSceneCodes(this, picked);
            setResult(RESULT_OK);
            finish();
        });
    }
}
