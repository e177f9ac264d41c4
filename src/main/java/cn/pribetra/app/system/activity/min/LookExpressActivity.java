/*
 * Shows shipment tracking for an order: a top card with carrier logo, name and tracking number, an
 * address header, and a list of tracking entries. start() packs six strings into the Intent,
 * initUiAndListener reads them back, builds the adapter with its header and fills the top card,
 * and net() queries tracking by post id and express number, switching between the list and the
 * empty layout. When the Intent has no extras, an empty-state page with a back action is shown and
 * argsMissing turns net() into a no-op. net() uses the adapter and address view created in
 * initUiAndListener, so it must run after it.
 */
package cn.pribetra.app.system.activity.min;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.min.ExpressInfoAdapter;
import cn.pribetra.app.entity.course.LogsisticInfo;
import cn.pribetra.app.system.activity.base.BaseActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import com.bumptech.glide.request.RequestOptions;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import app.ui.widget.EmptyStateHelper;

public class LookExpressActivity extends BaseActivity {

    @BindView(R.id.img_logistics)
    ImageView mExpressLogo;
    @BindView(R.id.tv_logistics_name)
    TextView mExpressName;
    @BindView(R.id.tv_logistics_num)
    TextView mExpressNum;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.rl_order_empty)
    LinearLayout rlOrderEmpty;
    @BindView(R.id.rl_logistics)
    LinearLayout rlLogistics;
    @BindView(R.id.img_back)
    ImageView imgBack;
    private ExpressInfoAdapter adapter;
    /**
     * 物流编号
     */
    private String expressNo;
    /**
     * 物流Id
     */
    private String expressId;
    /**
     * 物流图片
     */
    private String expressUrl;
    /**
     * 物流名称
     */
    private String expressName;
    /**
     * 物流地址
     */
    private String expressAddress;
    /**
     * 物流订单
     */
    private String expressPostId;
    /**
     * 收货地址
     */
    private TextView addressView;
    /**
     * The list handed to the adapter at construction; results later replace it through setNewData.
     */
    private List<LogsisticInfo.DataBean> logisticsItems;
    private View headerView;
    /**
     * Set when the Intent has no extras, so that net() skips the request for fields that were
     * never read.
     */
    private boolean argsMissing = false;

    /**
     * The extra keys here must match those read in initUiAndListener exactly; orderId goes under
     * "express_psot_id" and comes back as expressPostId.
     */
    public static void start(Context context, String orderId, String expressNo, String expressId, String expressName, String expressUrl, String expressAddress) {
        Intent intent = new Intent(context, LookExpressActivity.class);
        intent.putExtra("express_psot_id", orderId);
        intent.putExtra("express_no", expressNo);
        intent.putExtra("express_id", expressId);
        intent.putExtra("express_name", expressName);
        intent.putExtra("express_url", expressUrl);
        intent.putExtra("express_address", expressAddress);
        context.startActivity(intent);
    }

    @Override
    public String getActivityTitle() {
        return "查看物流";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_look_logistics;
    }

    @Override
    protected void initUiAndListener() {
        // getExtras() returns null when no extras were put, which is the only case that marks
        // arguments as missing.
        BaseBundle parameter = getIntent() == null ? null : getIntent().getExtras();
        if (parameter == null) {
            argsMissing = true;
            EmptyStateHelper.showEmptyState(this, R.string.copy_page_args_missing, 0,
                    R.string.copy_state_back, v -> finish());
            return;
        }
        // Each extra defaults to "", so a single missing value shows empty text instead of null.
        expressNo = parameter.getString("express_no", "");
        expressId = parameter.getString("express_id", "");
        expressName = parameter.getString("express_name", "");
        expressUrl = parameter.getString("express_url", "");
        expressAddress = parameter.getString("express_address", "");
        expressPostId = parameter.getString("express_psot_id", "");
        logisticsItems = new ArrayList<>();
        // Inflated without a parent and added as the adapter's header, so the address line scrolls
        // above the tracking entries.
        headerView = LayoutInflater.from(mContext).inflate(R.layout.adapter_header_express, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new ExpressInfoAdapter(mContext, logisticsItems);
        addressView = headerView.findViewById(R.id.tv_user_address);
        adapter.addHeaderView(headerView);
        recyclerView.setAdapter(adapter);
        imgBack.setOnClickListener(v -> finish());
        // The empty layout's action button, when present, re-runs the query.
        View ivEmptyAction = findViewById(R.id.btn_ll_empty_action);
        if (ivEmptyAction != null) {
            ivEmptyAction.setOnClickListener(v -> net());
        }
        mExpressName.setText(expressName);
        // The number label is a resource prefix followed by expressPostId, the order id given to
        // start(), not expressNo.
        mExpressNum.setText(getString(R.string.jtb_lookexpressactivity_01) + expressPostId);
        // Center-crops the carrier logo with 12-pixel rounded corners; the default image is shown
        // while loading and when the URL is empty or fails.
        Glide.with(mContext)
                .load(expressUrl)
                .apply(new RequestOptions()
                        .transform(new CenterCrop(), new RoundedCorners(12))
                        .placeholder(R.drawable.img_default)
                        .error(R.drawable.img_default))
                .into(mExpressLogo);
    }

    @Override
    protected void net() {
        if (argsMissing) return;
        // The subscription is handed to addDisposables so the base activity can track it.
        ApiClients.getIpService().queryLogsistic(expressPostId, expressNo)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<LogsisticInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(LogsisticInfo logsisticInfo) {
                        // With no response body the empty layout is shown, the top card stays
                        // visible and the list is hidden.
                        if (logsisticInfo == null || logsisticInfo.equals("")) {
                            rlOrderEmpty.setVisibility(View.VISIBLE);
                            rlLogistics.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            return;
                        }
                        rlOrderEmpty.setVisibility(View.GONE);
                        rlLogistics.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // The address is filled only when there are entries; an empty or null
                        // entry list falls back to the same empty layout as a null response.
                        if (logsisticInfo.getData()!=null && logsisticInfo.getData().size()>0) {
                            addressView.setText(getString(R.string.jtb_lookexpressactivity_02) + expressAddress);
                            adapter.setNewData(logsisticInfo.getData());
                        }else {
                            rlOrderEmpty.setVisibility(View.VISIBLE);
                            rlLogistics.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    }


                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Error paths only reveal the empty layout; the list and top card keep
                        // whatever visibility they had.
                        rlOrderEmpty.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNetError(int code, String message) {
                        super.onNetError(code, message);
                        rlOrderEmpty.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                    }
                });
    }
}
