/*
 * Builds a CourseSpecBean from JSON with Gson, starts OrderCourseActivity through startWithSource
 * and builds the page from the recorded intent, with no backend. It checks three things: the shown
 * price is the spec's cutoffPrice in coins, a spec with isDelivery 0 is labelled as needing no
 * delivery, and the two payment boxes act as a single choice.
 */
package cn.pribetra.app.system.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.course.CourseSpecBean;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The order page of a course spec: its price in coins, and one way to pay at a time. */
@RunWith(RobolectricTestRunner.class)
public class OrderCourseActivityTest {

    @Test
    public void anOnlineSpecIsPricedInCoinsAndPaysOneWay() {
        // Only cutoffPrice is shown: 19.9 becomes 1990 coins (19.9 × 100), while price 99.00
        // appears nowhere on the page.
        CourseSpecBean spec = new Gson().fromJson("{\"id\":\"201\",\"courseId\":\"101\",\"name\":\"标准版\","
                + "\"price\":\"99.00\",\"cutoffPrice\":\"19.9\",\"isDelivery\":0,\"displayType\":1}", CourseSpecBean.class);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        OrderCourseActivity.startWithSource(caller, spec, "101", "护士资格 基础精讲", "course_details");
        Intent started = shadowOf(caller).getNextStartedActivity();
        OrderCourseActivity activity = Robolectric.buildActivity(OrderCourseActivity.class, started).setup().get();

        assertEquals("确认订单", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("护士资格 基础精讲", ((TextView) activity.findViewById(R.id.tv_order_course_name)).getText().toString());
        assertEquals("1990", ((TextView) activity.findViewById(R.id.tv_order_course_price)).getText().toString());
        assertEquals("电子版课程，无需配送", ((TextView) activity.findViewById(R.id.tv_order_spec)).getText().toString());
        // The payable amount equals the item price, since nothing is added for an undelivered
        // spec.
        assertEquals("1990", ((TextView) activity.findViewById(R.id.tv_amount_payable)).getText().toString());

        CheckBox wx = activity.findViewById(R.id.cb_wx);
        CheckBox ali = activity.findViewById(R.id.cb_al);
        // The first box starts checked; clicking the other moves the single check to it, leaving
        // exactly one checked.
        assertTrue(wx.isChecked());
        ali.performClick();
        assertTrue(ali.isChecked());
        assertFalse(wx.isChecked());
    }
}
