/*
 * Lets the user rate a course from 1 to 5 stars, write a text review and submit it for a given
 * order. start packs the course object and order number into the Intent. initUiAndListener unpacks
 * them, fills the course header, sets the stars to 5 and wires the publish button. submitComment
 * sends course id, order number, rating, the stored user id and the trimmed text through
 * ApiClients, shows a loading dialog during the call and toasts the server's message. It closes
 * the screen when the response code is 0.
 */
package cn.pribetra.app.system.activity.min;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.course.CourseInfosBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.view.StarRatingView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import com.bumptech.glide.request.RequestOptions;

import network.ApiClients;
import network.RxSchedulers;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ReleaseEvaluationActivity extends BaseActivity {
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.tv_publish)
    TextView tvPublish;
    @BindView(R.id.img_goods)
    ImageView imgGoods;
    @BindView(R.id.tv_goods_name_evaluation)
    TextView tvGoodsNameEvaluation;
    @BindView(R.id.tv_goods_num_evaluation)
    TextView tvGoodsNumEvaluation;
    @BindView(R.id.tv_goods_free)
    TextView tvGoodsFree;
    @BindView(R.id.star_release)
    StarRatingView starRelease;
    @BindView(R.id.tv_fraction)
    TextView tvFraction;
    @BindView(R.id.ed_input_evaluation)
    EditText edInputEvaluation;

    /**
     * Null when the screen was opened without extras or without course_order_infos; courseId then
     * keeps its default null.
     */
    private CourseInfosBean courseInfo;
    /**
     * Kept in step with the star view by the change listener; starts at 5 and is never below 1
     * after the listener runs.
     */
    private int rating;
    private String courseId;
    /**
     * Read from AppPreferences under user_id, empty string when absent.
     */
    private String userId;
    private String userOrderNo;

    /**
     * Parses the price as a decimal and returns it times 100, rounded to a whole number, e.g. 12.5
     * gives 1250 and 3.456 gives 346. Null, blank or unparsable input gives 0 instead of an
     * exception.
     */
    private String formatPrice(String priceStr) {
        try {
            if (priceStr != null && !priceStr.trim().isEmpty()) {
                double price = Double.parseDouble(priceStr.trim());
                return String.valueOf(Math.round(price * 100));
            }
        } catch (Exception e) {
            // ignore
        }
        return "0";
    }

    /**
     * The extra keys written here must match the ones read back in initUiAndListener.
     */
    public static void start(Context context, CourseInfosBean courseInfo, String userOrderNo) {
        Intent intent = new Intent(context, ReleaseEvaluationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("course_order_infos", courseInfo);
        bundle.putString("user_order_no", userOrderNo);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public String getActivityTitle() {
        return "评价课程";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_release_evaluation;
    }

    @Override
    protected void initUiAndListener() {
        imgBack.setOnClickListener(this::onBackClick);

        tvPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitComment();
            }
        });
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // Extras are checked for each field; without extras the course is null and userOrderNo is
        // empty, but extras lacking user_order_no make getString return null rather than empty.
        courseInfo = getIntent().getExtras() == null ? null :
                (CourseInfosBean) getIntent().getExtras().getSerializable("course_order_infos");
        userOrderNo = getIntent().getExtras() == null ? "" :
                (String) getIntent().getExtras().getString("user_order_no");
        if (courseInfo != null) {
            courseId = courseInfo.getCourseId();
            Glide.with(mContext).load(courseInfo.getImgUrl())
                    .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(12))
                            .placeholder(R.drawable.img_default))
                    .into(imgGoods);

            tvGoodsNameEvaluation.setText(courseInfo.getCourseName());
            // Only these two exact strings count as free; another zero spelling such as 0.0 takes
            // the priced branch and shows 0 through formatPrice.
            if ("0".equals(courseInfo.getPrice())  || "0.00".equals(courseInfo.getPrice())) {
                tvGoodsNumEvaluation.setVisibility(View.GONE);
                tvGoodsFree.setVisibility(View.VISIBLE);

            } else {
                tvGoodsFree.setVisibility(View.GONE);
                tvGoodsNumEvaluation.setVisibility(View.VISIBLE);
                tvGoodsNumEvaluation.setText(formatPrice(courseInfo.getPrice()) + getString(R.string.jtb_releaseevaluationactivity_01));
            }


        } else {

            // Without course data both header lines show dashes in the auxiliary text color and
            // the free label is hidden.
            tvGoodsNameEvaluation.setText("--");
            tvGoodsNameEvaluation.setTextColor(mContext.getResources().getColor(R.color.color_text_aux));
            tvGoodsFree.setVisibility(View.GONE);
            tvGoodsNumEvaluation.setVisibility(View.VISIBLE);
            tvGoodsNumEvaluation.setText("--");
            tvGoodsNumEvaluation.setTextColor(mContext.getResources().getColor(R.color.color_text_aux));
        }


        starRelease.setEditable(true);
        starRelease.setStarSize(24);
        // The field is set along with the view because submitComment reads only the field, so an
        // untouched rating still submits as 5.
        starRelease.setRating(5);
        rating = 5;
        starRelease.setOnRatingChangeListener(new StarRatingView.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(StarRatingView view, float rating) {
                // The float rating is truncated and floored at 1, e.g. 3.7 becomes 3 and 0.4
                // becomes 1; the snapped value is shown in tvFraction, stored in the field and
                // written back to the view.
                int r = Math.max(1, (int) rating);
                tvFraction.setText(r + getString(R.string.jtb_releaseevaluationactivity_02));
                ReleaseEvaluationActivity.this.rating = r;
                view.setRating(r);
            }
        });
    }

    @Override
    protected void net() {
    }

    private void submitComment() {
        // The dialog shown here is closed in onComplete or onError, whichever ends the stream.
        LoadingDialogs.show(loadDialog);
        ApiClients.getIpService().courseAddComment(
                courseId,
                userOrderNo,
                rating,
                userId,
                edInputEvaluation.getText().toString().trim()
        ).compose(RxSchedulers.ioToMain())
                .subscribe(new Observer<Data>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onNext(Data data) {
                        // Every response toasts its message; only code 0 counts as success and
                        // closes the screen, while other codes leave the input in place for
                        // another attempt.
                        int code = data.getCode();
                        AppUtils.postToast(data.getMsg().toString());
                        if (code == 0) {
                            finish();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // onComplete is not called after an error, so the dialog is closed here too
                        LoadingDialogs.dismiss(loadDialog);
                        AppUtils.postToast(e.getMessage() != null ? e.getMessage() : e.toString());
                    }

                    @Override
                    public void onComplete() {
                        LoadingDialogs.dismiss(loadDialog);
                    }
                });
    }

    private void onBackClick(View view) {
        finish();
    }
}
