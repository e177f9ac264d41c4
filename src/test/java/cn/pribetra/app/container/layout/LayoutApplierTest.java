/*
 * Checks under Robolectric that a full-width-row layout, applied to a vertical container holding
 * one rendered scene card, wraps that card in a frame and moves the card's bottom margin onto the
 * frame.
 */
package cn.pribetra.app.container.layout;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.pribetra.app.container.SceneConfig;
import cn.pribetra.app.container.SceneListRenderer;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A page block's packaging with a density wraps each rendered child in a card frame. */
@RunWith(RobolectricTestRunner.class)
public class LayoutApplierTest {

    /** As a page block renders: its scene list card (12dp below it), then the block's packaging. */
    @Test
    public void aPackedCardsMarginMovesToItsFrame() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout target = new LinearLayout(act);
        target.setOrientation(LinearLayout.VERTICAL);
        // The renderer gets one daily scene config and a null final argument, and it adds the
        // single card that the layout will wrap.
        SceneListRenderer.render(act, target,
                Collections.singletonList(new SceneConfig("daily", "每日一练", "", 0, false)), null);

        assertEquals(LayoutApplier.APPLIED,
                LayoutApplier.apply(act, target, new JSONObject("{\"layout\":\"full_width_row\"}")).status);
        // Once wrapped, the container's first child is the frame, and the card is the frame's own
        // first child.
        ViewGroup frame = (ViewGroup) target.getChildAt(0);
        View card = frame.getChildAt(0);
        // Converts 12dp to pixels the same way a margin would be: at density 1.0 this gives 12,
        // and at 2.75 it gives round(33.0) = 33.
        int twelveDp = Math.round(12 * act.getResources().getDisplayMetrics().density);
        assertEquals(twelveDp, ((ViewGroup.MarginLayoutParams) frame.getLayoutParams()).bottomMargin);
        // A zero margin on the card shows that the margin was moved rather than copied; a copy
        // would leave both a 12dp frame gap and a 12dp card gap.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) card.getLayoutParams()).bottomMargin);
    }
}
