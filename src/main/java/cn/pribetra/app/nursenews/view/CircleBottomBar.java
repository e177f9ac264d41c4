/*
 * Custom bottom bar view that inflates its own layout into itself, wires its children through
 * ButterKnife, shows up, comment and share numbers, and forwards taps to one registered
 * OnMyclickListener. Setters only change text, check state or background. A tap changes nothing
 * here by itself; the listener decides what it does. The child view fields stay null until the
 * constructor's bind has run, so setters and isUpChecked depend on it.
 */
package cn.pribetra.app.nursenews.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import cn.pribetra.app.R;

public class CircleBottomBar extends FrameLayout {
    @BindView(R.id.tv)
    TextView mTv;
    @BindView(R.id.comment_tv)
    TextView mCommentTv;
    @BindView(R.id.up_cb)
    CheckBox mUpCb;
    @BindView(R.id.collected_tv)
    TextView mCollectedTv;
    @BindView(R.id.tv_comment_all)
    TextView mAllComment;
    @BindView(R.id.tv_up_all)
    TextView mAllUp;
    private Unbinder unbinder;
    private final Context context;
    /**
     * Single receiver for all four taps; while it is null, taps are dropped.
     */
    OnMyclickListener listener;
    private boolean collected;

    public CircleBottomBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initView(attributeSet);
    }

    private void initView(AttributeSet attributeSet) {
        // Attaches the inflated layout to this view (attachToRoot true), so the child ids exist
        // when bind looks them up on the next line.
        LayoutInflater.from(context).inflate(R.layout.circle_bottom_bar, this, true);
        unbinder = ButterKnife.bind(this);
    }

    public void setCounts(int ups, int comments) {
        // Counts above 10000 are shown in whole units of ten thousand, truncated by integer
        // division, followed by a suffix string: 25999 gives "2" plus the suffix, while exactly
        // 10000 stays "10000".
        mAllUp.setText(ups > 10000 ? ups / 10000 + getContext().getString(R.string.copy_java_circle_bottom_bar_001) : ups + "");
        mAllComment.setText(comments > 10000 ? comments / 10000 + getContext().getString(R.string.copy_java_circle_bottom_bar_001) : comments + "");
    }

    public boolean isUpChecked() {
        return mUpCb.isChecked();
    }

    @OnClick({R.id.tv, R.id.comment_tv, R.id.up_cb,R.id.collected_tv})
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Each branch hands the listener that child view, so
        // the receiver can read or change it, such as the check state of the up box.
        switch (view.getId()) {
            case R.id.tv:
                if (listener != null)
                    listener.editClick(mTv);//去评论
                break;
            case R.id.up_cb:
                if (listener != null)
                    listener.upClick(mUpCb);//点赞
                break;
            case R.id.comment_tv:
                if (listener != null)
                    listener.commentClick(mCommentTv);//去查看评论详情
                break;
            case R.id.collected_tv:
                if (listener != null)
                    listener.collectedClick(mCollectedTv);//收藏
                break;
        }
    }

    public void setCollection(boolean isCollection) {
        collected = isCollection;
        // Only the background image reflects the state; the text that setShareNum puts on this
        // same view is left as is.
        mCollectedTv.setBackgroundResource(isCollection ? R.mipmap.collected : R.mipmap.collect);
    }

    public void setCommentNum(int num) {
        mCommentTv.setText(String.valueOf(num));
    }

    public void setOnMyClickListener(OnMyclickListener listener) {
        this.listener = listener;
    }

    public void setShareNum(int num) {
        mCollectedTv.setText(String.valueOf(num));
    }


    public void setUpChecked(boolean isChecked) {
        mUpCb.setChecked(isChecked);
    }

    public void setUpNum(int num) {
        mUpCb.setText(String.valueOf(num));
    }

    public interface OnMyclickListener {
        void upClick(CheckBox upCb);

        void editClick(TextView tv);

        void commentClick(TextView tv);

        void collectedClick(TextView tv);
    }
}
