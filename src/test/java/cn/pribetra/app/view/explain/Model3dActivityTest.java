/*
 * Builds Model3dActivity from an Intent carrying scene "mol_menthol" and step "s2", and runs it
 * through the full lifecycle. It then checks that the title and description views show the
 * molecule strings and that the WebView was given the scene's bundled page.
 */
package cn.pribetra.app.view.explain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import cn.pribetra.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The 3D scene page opened with a scene name, as Model3dActivity.launch opens it. */
@RunWith(RobolectricTestRunner.class)
public class Model3dActivityTest {

    @Test
    public void moleculeSceneShowsItsTextsAndLoadsItsPageAtTheStep() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, Model3dActivity.class)
                .putExtra("scene", "mol_menthol")
                .putExtra("step", "s2");
        Model3dActivity page = Robolectric.buildActivity(Model3dActivity.class, intent).setup().get();

        assertEquals(app.getString(R.string.copy_3d_title_mol),
                ((TextView) page.findViewById(R.id.tv_model_3d_title)).getText().toString());
        assertEquals(app.getString(R.string.copy_mol_desc),
                ((TextView) page.findViewById(R.id.tv_kcard_desc)).getText().toString());
        WebView web = page.findViewById(R.id.wb_model_3d);
        assertEquals("file:///android_asset/3d/mol_menthol.html#s2", shadowOf(web).getLastLoadedUrl());
    }
}
