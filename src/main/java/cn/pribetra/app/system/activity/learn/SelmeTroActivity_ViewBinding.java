/*
 * Wires a SelmeTroActivity to its layout. The constructor looks up each required view by id under
 * the given root and stores it in the matching activity field. unbind() later nulls those same
 * fields and drops its own activity reference. Each lookup throws if the id is absent or the view
 * has another type. When that happens, fields assigned earlier in the constructor stay set.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

/**
 * Copies the views of a SelmeTroActivity layout into the activity's fields. unbind() reverses this,
 * and may be called only once.
 */
public class SelmeTroActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; null marks the binding as cleared, which unbind
     * checks.
     */
    private SelmeTroActivity activity;

    @UiThread
    public SelmeTroActivity_ViewBinding(SelmeTroActivity activity, View view) {
        this.activity = activity;
        activity.ivNavBack = Utils.findRequiredViewAsType(view, R.id.iv_nav_back, "field 'ivNavBack'", ImageView.class);
        activity.tvNavTypeTag = Utils.findRequiredViewAsType(view, R.id.tv_nav_type_tag, "field 'tvNavTypeTag'", TextView.class);
        activity.ivNavMore = Utils.findRequiredViewAsType(view, R.id.iv_nav_more, "field 'ivNavMore'", ImageView.class);
        // Several ids differ from their field names: viewPager comes from viewPagerSelmeTro, and
        // the desc title and content come from tvExamTypeName and tvExamTypeDesc. Renaming a field
        // therefore needs no layout change, only a new description string.
        activity.viewPager = Utils.findRequiredViewAsType(view, R.id.viewPagerSelmeTro, "field 'viewPager'", ViewPager.class);
        activity.layoutTypeDesc = Utils.findRequiredViewAsType(view, R.id.layoutSelmeTroTypeDesc, "field 'layoutTypeDesc'", LinearLayout.class);
        activity.tvBeginAnswer = Utils.findRequiredViewAsType(view, R.id.tvBeginAnswer, "field 'tvBeginAnswer'", TextView.class);
        activity.tvTypeDescTitle = Utils.findRequiredViewAsType(view, R.id.tvExamTypeName, "field 'tvTypeDescTitle'", TextView.class);
        activity.tvTypeDescContent = Utils.findRequiredViewAsType(view, R.id.tvExamTypeDesc, "field 'tvTypeDescContent'", TextView.class);
        activity.imgCollect = Utils.findRequiredViewAsType(view, R.id.img_collect, "field 'imgCollect'", ImageView.class);
        activity.tvCollectState = Utils.findRequiredViewAsType(view, R.id.tv_collect_state, "field 'tvCollectState'", TextView.class);
        activity.tvAnswerCard = Utils.findRequiredViewAsType(view, R.id.tv_answer_card, "field 'tvAnswerCard'", TextView.class);
        activity.tvDownTime = Utils.findRequiredViewAsType(view, R.id.tv_down_time, "field 'tvDownTime'", TextView.class);
        activity.layoutDownTime = Utils.findRequiredViewAsType(view, R.id.ll_down_time, "field 'layoutDownTime'", LinearLayout.class);
        activity.imgDownTime = Utils.findRequiredViewAsType(view, R.id.img_down_time, "field 'imgDownTime'", ImageView.class);
        activity.llAnswerCard = Utils.findRequiredViewAsType(view, R.id.ll_answer_card, "field 'llAnswerCard'", LinearLayout.class);
        activity.imgBack = Utils.findRequiredViewAsType(view, R.id.img_back, "field 'imgBack'", ImageView.class);
        activity.tvAcTitle = Utils.findRequiredViewAsType(view, R.id.tv_ac_title, "field 'tvAcTitle'", TextView.class);
        activity.tvAnswerName = Utils.findRequiredViewAsType(view, R.id.tv_answer_name, "field 'tvAnswerName'", TextView.class);
        activity.recyclerCard = Utils.findRequiredViewAsType(view, R.id.recycler_card, "field 'recyclerCard'", RecyclerView.class);
        activity.tvSubmit = Utils.findRequiredViewAsType(view, R.id.tv_submit, "field 'tvSubmit'", TextView.class);
        // tvPage is bound to tvExamPage.
        activity.tvPage = Utils.findRequiredViewAsType(view, R.id.tvExamPage, "field 'tvPage'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // The local copy stays usable after the member is nulled below.
        SelmeTroActivity activity = this.activity;
        if (activity == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Nulling the member first makes a second call throw instead of clearing again.
        this.activity = null;
        // This list must mirror the constructor: any view bound there but not cleared here stays
        // referenced by the activity after unbind.
        activity.ivNavBack = null;
        activity.tvNavTypeTag = null;
        activity.ivNavMore = null;
        activity.viewPager = null;
        activity.layoutTypeDesc = null;
        activity.tvBeginAnswer = null;
        activity.tvTypeDescTitle = null;
        activity.tvTypeDescContent = null;
        activity.imgCollect = null;
        activity.tvCollectState = null;
        activity.tvAnswerCard = null;
        activity.tvDownTime = null;
        activity.layoutDownTime = null;
        activity.imgDownTime = null;
        activity.llAnswerCard = null;
        activity.imgBack = null;
        activity.tvAcTitle = null;
        activity.tvAnswerName = null;
        activity.recyclerCard = null;
        activity.tvSubmit = null;
        activity.tvPage = null;
    }
}
