/*
 * Bottom sheet for picking a course spec and confirming a purchase. The constructor takes the spec
 * list; onCreate applies window settings, binds views, shows spec 0 through bindSpec, then builds
 * the flow-layout list with position 0 selected. Tapping a spec with stock above zero makes it
 * selectedIndex, rebinds image, stock, prices and rule text, and moves the adapter highlight; taps
 * on specs without stock are ignored. Confirm reports selectedIndex to the listener, and close
 * dismisses.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.home.FlowLayoutAdapter;
import cn.pribetra.app.entity.course.CourseSpecBean;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.TextViewStyles;
import cn.pribetra.app.view.FlowLayoutManager;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;

import com.bumptech.glide.request.RequestOptions;

import app.ui.widget.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ShoppingDialog extends Dialog implements View.OnClickListener {

    private ImageView imageView;
    private ImageView closeView;
    private TextView buyPriceView;
    private TextView oldPriceView;
    private TextView stockView;
    private TextView ruleView;
    private RecyclerView recyclerView;
    private List<CourseSpecBean> specs = new ArrayList<>();
    /**
     * Index into specs of the spec on screen; starts at 0 to match the first bindSpec and the
     * adapter's initial selection.
     */
    private int selectedIndex = 0;
    private Context context;
    private FlowLayoutAdapter adapter;
    private TextView buyOkView;

    public ShoppingDialog(@NonNull Context context, List<CourseSpecBean> list) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.specs = list;
    }

    /**
     * Parses a decimal price and multiplies by 100 with rounding: "12.5" becomes "1250" and
     * "3.456" becomes "346". Null, blank or unparsable input gives "0".
     */
    private String formatPrice(String price) {
        try {
            if (price == null || price.trim().isEmpty()) return "0";
            double v = Double.parseDouble(price.trim());
            return String.valueOf(Math.round(v * 100));
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * set value
     */
    private void bindSpec(int index) {
        // Returns early for a null or empty list; otherwise index must lie within the list.
        if (specs == null || specs.size() <= 0) return;
        Glide.with(context)
                .load(specs.get(index).getImg())
                .apply(new RequestOptions().placeholder(R.drawable.img_default).error(R.drawable.img_default))
                .into(imageView);
        // Stock is shown as a prefix string followed by the spec's stock value.
        stockView.setText(context.getString(R.string.copy_java_shopping_dialog_001) + specs.get(index).getStock());
        buyPriceView.setText(formatPrice(specs.get(index).getCutoffPrice()) + " " + context.getString(R.string.copy_coin_unit));
        oldPriceView.setText(formatPrice(specs.get(index).getPrice()) + " " + context.getString(R.string.copy_coin_unit));
        // A null name gives just the prefix and the closing quote.
        ruleView.setText(context.getString(R.string.copy_java_shopping_dialog_002) + (specs.get(index).getName() == null ? "" : specs.get(index).getName()) + "”");
    }

    private void setUpList() {
        adapter = new FlowLayoutAdapter(context, specs);
        recyclerView.setAdapter(adapter);
        // Matches selectedIndex 0 and the initial bindSpec(0).
        adapter.setSelectedPosition(0);

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                CourseSpecBean item = (CourseSpecBean) adapter.getItem(position);
                // Only specs with stock above zero can be selected; otherwise the highlight and
                // bound details stay on the previous spec.
                if (item.getStock() > 0) {
                    selectedIndex = position;
                    bindSpec(selectedIndex);
                    // Uses the dialog's adapter field, since the callback parameter of the same
                    // name shadows it.
                    ShoppingDialog.this.adapter.setSelectedPosition(position);
                    // A full rebind redraws both the old and the new highlighted item.
                    ShoppingDialog.this.adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void bindViews() {
        imageView = (ImageView) findViewById(R.id.img_shopping);
        closeView = (ImageView) findViewById(R.id.img_close);
        buyPriceView = (TextView) findViewById(R.id.tv_goods_buy_price);
        oldPriceView = (TextView) findViewById(R.id.tv_goods_old_price);
        stockView = (TextView) findViewById(R.id.tv_stock_num);
        ruleView = (TextView) findViewById(R.id.tv_choose_rule);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        buyOkView = (TextView) findViewById(R.id.tv_buy_ok);

        // The original price is struck through to contrast with the buying price.
        TextViewStyles.applyStrikeThrough(oldPriceView);

        buyOkView.setOnClickListener(this);
        closeView.setOnClickListener(this);

        recyclerView.addItemDecoration(new SpacingItemDecoration(AppUtils.dpToPx(5.0F)));
        recyclerView.setLayoutManager(new FlowLayoutManager(context, false));
    }

    public void setOnYesClickListener(onYesOnclickListener listener) {
        this.yesListener = listener;
    }

    public interface onYesOnclickListener {
        void onYesClick(int state);
    }

    private onYesOnclickListener yesListener;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_close:
                dismiss();
                break;
            case R.id.tv_buy_ok:
                if (yesListener != null) {
                    // Passes the index, not the bean, and the dialog stays open; the caller
                    // resolves the spec and closes it.
                    yesListener.onYesClick(selectedIndex);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_shopping);
        // 按当前主题设置窗口。
        ThemeApplier.applyToWindow(getWindow());
        // Outside taps do not close the sheet; the close icon dismisses it.
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // Views must be bound before bindSpec and setUpList use them.
        bindViews();
        bindSpec(0);
        setUpList();
    }
}
