/*
 * Looks up the nine views of the course review screen in the source hierarchy and stores each one,
 * checked against its expected type, in the matching @BindView field of ReleaseEvaluationActivity;
 * unbind nulls those fields again. No click listeners are set here, because the activity wires its
 * own in initUiAndListener, so the binding tracks nothing but its target.
 */
package cn.pribetra.app.system.activity.min;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.pribetra.app.R;
import cn.pribetra.app.view.StarRatingView;

public class ReleaseEvaluationActivity_ViewBinding implements Unbinder {
    private ReleaseEvaluationActivity target;

    /**
     * Each lookup throws with the quoted field name if the id is missing or the view is not the
     * requested class, for example if star_release stops being a StarRatingView.
     */
    @UiThread
    public ReleaseEvaluationActivity_ViewBinding(ReleaseEvaluationActivity target, View source) {
        this.target = target;

        target.imgBack = Utils.findRequiredViewAsType(source, R.id.img_back, "field 'imgBack'", ImageView.class);
        target.tvPublish = Utils.findRequiredViewAsType(source, R.id.tv_publish, "field 'tvPublish'", TextView.class);
        target.imgGoods = Utils.findRequiredViewAsType(source, R.id.img_goods, "field 'imgGoods'", ImageView.class);
        target.tvGoodsNameEvaluation = Utils.findRequiredViewAsType(source, R.id.tv_goods_name_evaluation, "field 'tvGoodsNameEvaluation'", TextView.class);
        target.tvGoodsNumEvaluation = Utils.findRequiredViewAsType(source, R.id.tv_goods_num_evaluation, "field 'tvGoodsNumEvaluation'", TextView.class);
        target.tvGoodsFree = Utils.findRequiredViewAsType(source, R.id.tv_goods_free, "field 'tvGoodsFree'", TextView.class);
        target.starRelease = Utils.findRequiredViewAsType(source, R.id.star_release, "field 'starRelease'", StarRatingView.class);
        target.tvFraction = Utils.findRequiredViewAsType(source, R.id.tv_fraction, "field 'tvFraction'", TextView.class);
        target.edInputEvaluation = Utils.findRequiredViewAsType(source, R.id.ed_input_evaluation, "field 'edInputEvaluation'", EditText.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // The local copy lets the field be cleared first, so a repeated unbind throws before it
        // touches the activity.
        ReleaseEvaluationActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imgBack = null;
        target.tvPublish = null;
        target.imgGoods = null;
        target.tvGoodsNameEvaluation = null;
        target.tvGoodsNumEvaluation = null;
        target.tvGoodsFree = null;
        target.starRelease = null;
        target.tvFraction = null;
        target.edInputEvaluation = null;
    }
}
