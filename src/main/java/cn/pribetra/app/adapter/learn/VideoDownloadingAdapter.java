/*
 * Binds each in-progress video download row: title, downloaded and total size, a percentage bar, a
 * play or pause icon, a status line and an optional selection checkbox. Each time convert binds a
 * row, it installs an UpdateProgressListener on the bean, so progress callbacks write straight
 * into that row's views. A tag on the item view holds the bean, which lets the not-done and error
 * callbacks of a bean whose view was reused skip their UI writes. A tap on the icon goes through
 * toggleLoading, which flips the bean's loading flag and reports to OnLoadDownStatusListener. A
 * finished download removes its bean from the list and reports completion to the same listener.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.uilts.FileSizeFormatter;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.mindownload.UpdateProgressListener;
import cn.pribetra.app.view.mindownload.VideoLoadDownBean;

import com.chad.library.adapter.base.BaseViewHolder;

import app.model2.IntBox;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VideoDownloadingAdapter extends ComRecyclerAdapter<VideoLoadDownBean> {

    private Map<String, Integer> positionMap = new ConcurrentHashMap<>();
    /**
     * One value shared by every row that is loading. setSpeedText only stores it, so rows show a
     * new value at their next bind or progress callback.
     */
    private String speedText = "0.00KB";
    private OnLoadDownStatusListener statusListener;
    /**
     * Highest percentage seen from any row's callbacks, one value for the whole adapter. In this
     * class it is only ever raised, and it is logged each time it grows.
     */
    private long maxProgress = 0;

    public VideoDownloadingAdapter(Context context, @Nullable List<VideoLoadDownBean> data) {
        super(context, R.layout.adapter_video_downloading, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, final VideoLoadDownBean homeBean) {
        Log.e(TAG, "convert: " + homeBean);
        TextView courseDes = holder.getView(R.id.tv_down_des);// 名称
        TextView downSpeed = holder.getView(R.id.tv_down_speed);//进度
        final TextView downState = holder.getView(R.id.tv_down_state);// 下载状态
        final ImageView imgDown = holder.getView(R.id.img_do_down);// 下载按钮
        ProgressBar pbBar = holder.getView(R.id.pb_bar);// 下载进度

        CheckBox checkBox = holder.getView(R.id.down_over_choose);

        courseDes.setText(homeBean.getTitle());
        downSpeed.setText(String.format(context.getString(R.string.copy_java_video_downloading_adapter_007), FileSizeFormatter.format(homeBean.getPosition()), FileSizeFormatter.format(homeBean.getTotality())));

        // The percentage uses getTotalityTwo as the denominator, while the size texts use
        // getTotality. A zero denominator leaves the bar at 0 and keeps the raw position text set
        // above.
        if (homeBean.getTotalityTwo() == 0) {
            pbBar.setProgress(0);
        } else {
            // 100L keeps the multiplication in long. For example, position 512 of totalityTwo 2048
            // gives 25; with totality 4000 the text then shows 1000 of 4000 (formatted), because
            // the done size is rebuilt from the truncated percentage, not from the raw position.
            int value = (int) (homeBean.getPosition() * 100L / homeBean.getTotalityTwo());
            pbBar.setProgress(value);
            long currentProgress = homeBean.getTotality() * value / 100;

            Log.e(TAG, "进度: " + value + "    " + value / 100.0 * 100.00 + "   " + currentProgress);

            downSpeed.setText(String.format(context.getString(R.string.copy_java_video_downloading_adapter_007), FileSizeFormatter.format(homeBean.getTotality() * value / 100), FileSizeFormatter.format(homeBean.getTotality())));
        }

        // The pause icon shows only when the bean is loading and not waiting; a waiting bean shows
        // play even if its loading flag is set.
        if (homeBean.isWaiting() || !homeBean.isLoadingNow()) {
            imgDown.setImageResource(R.drawable.ic_play_v2);
        } else {
            imgDown.setImageResource(R.drawable.ic_pause_v2);
        }

        if (homeBean.isLoadingNow()) {
            downState.setText(speedText);
            downState.setTextColor(context.getResources().getColor(R.color.color_text_aux));
        } else if (homeBean.isWaiting()) {
            downState.setText(downState.getContext().getString(R.string.copy_java_video_downloading_adapter_001));
        } else {
            downState.setText(downState.getContext().getString(R.string.copy_java_video_downloading_adapter_002));
            downState.setTextColor(context.getResources().getColor(R.color.color_text_sub));
        }

        imgDown.setOnClickListener((View view) -> {
            toggleLoading(holder, homeBean, imgDown, downState, view);

        });

        // 完成回调只处理一次
        int[] flag = {0};
        // The tag is set before the listener, so the error and not-done callbacks can compare the
        // view's current bean with their own and skip UI writes once the view shows another bean.
        holder.itemView.setTag(R.id.pb_bar, homeBean);
        homeBean.setUpdateListener(new UpdateProgressListener() {
            @Override
            public void onError() {
                if (holder.itemView.getTag(R.id.pb_bar) != homeBean) {
                    return;
                }
                imgDown.setImageResource(R.drawable.ic_play_v2);
            }

            @Override
            public void update(String url, long bytesRead, boolean done) {

                Log.e(TAG, "update: " + done + "  doneBytes:" + bytesRead + "    " + flag[0]);

                if (!done) {

                    // The percentage is computed as in convert. The shared maximum is updated
                    // before the tag check, so it still tracks beans whose view now shows another
                    // bean.
                    int value = homeBean.getTotalityTwo() == 0 ? 0 : (int) (bytesRead * 100L / homeBean.getTotalityTwo());
                    // 记录最大下载进度
                    if (value > maxProgress) {
                        maxProgress = value;
                        LogUtils.logDebug("当前下载进度 ==> " + maxProgress);
                    }

                    if (holder.itemView.getTag(R.id.pb_bar) != homeBean) {
                        return;
                    }

                    pbBar.setProgress(value);

                    downState.setText(speedText);
                    downState.setTextColor(context.getResources().getColor(R.color.color_text_aux));
                    downSpeed.setText(String.format(context.getString(R.string.copy_java_video_downloading_adapter_007), FileSizeFormatter.format(homeBean.getTotality() * value / 100), FileSizeFormatter.format(homeBean.getTotality())));


                    // A bean that is neither loading nor waiting overwrites the speed text just
                    // written with a separate status resource.
                    if (!(homeBean.isLoadingNow() || homeBean.isWaiting())) {
                        downState.setText(downState.getContext().getString(R.string.copy_java_video_downloading_adapter_006));
                        downState.setTextColor(context.getResources().getColor(R.color.color_text_sub));
                    }
                } else {
                    // flag belongs to this one listener instance, so a second done callback to it
                    // returns early. Removal and completion do not depend on the tag check.
                    if (flag[0] == 1) {
                        return;
                    }

                    getData().remove(homeBean);
                    notifyDataSetChanged();
                    if (statusListener != null) {
                        statusListener.onCompleted(homeBean);
                    }
                    flag[0]++;
                }
            }
        });

        // The checkbox shows only when the bean is open for selection. Hiding it unchecks it, and
        // the next line then sets it from isChoose in both cases.
        if (homeBean.isOpen()) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
            checkBox.setChecked(false);
        }
        checkBox.setChecked(homeBean.isChoose()); // 设置选中状态
    }

    public void setStatusListener(OnLoadDownStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Appends "/S" to the given value, so "1.2MB" becomes "1.2MB/S". No row is redrawn.
     */
    public void setSpeedText(String netSpeed) {
        this.speedText = netSpeed + "/S";
    }

    private void toggleLoading(BaseViewHolder holder, VideoLoadDownBean homeBean, ImageView imgDown, TextView downState, View view) {
        final IntBox nowPosition = new IntBox();
        nowPosition.value = holder.getAdapterPosition();
        // The flag is flipped first, so loadingNow, the icon and the status reflect the new state.
        // The listener receives that new state together with the unchanged waiting flag.
        homeBean.setLoadingNow(!homeBean.isLoadingNow());
        final boolean loadingNow = homeBean.isLoadingNow();
        final boolean waiting = homeBean.isWaiting();
        imgDown.setImageResource(homeBean.isLoadingNow() ? R.drawable.ic_pause_v2 : R.drawable.ic_play_v2);

        if (homeBean.isLoadingNow()) {
            downState.setText(speedText);
            downState.setTextColor(context.getResources().getColor(R.color.color_text_aux));
        } else {
            downState.setText(downState.getContext().getString(R.string.copy_java_video_downloading_adapter_005));
            downState.setTextColor(context.getResources().getColor(R.color.color_text_sub));
        }

        // Each tap clears the bean's error flag before the listener is told.
        homeBean.setError(false);
        if (statusListener != null) {
            statusListener.onStatusChange(homeBean, loadingNow, waiting);
        }
    }

    /**
     * Callbacks for the hosting screen. onCompleted fires after a finished bean has been removed
     * and the list refreshed, and onStatusChange fires after each icon tap.
     */
    public interface OnLoadDownStatusListener {
        void onCompleted(VideoLoadDownBean bean);

        void onStatusChange(VideoLoadDownBean bean, boolean loadingNow, boolean waiting);

        void onDelete(String key);


    }
}
