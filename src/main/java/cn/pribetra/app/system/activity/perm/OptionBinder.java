/*
 * Builds one row per SKU in the sheet's option strip, in list order, as a Runnable that the sheet
 * runs once when it opens. Each row shows the duration name, the day count, a tag for 365-day
 * options and the price. A row is styled as selected when its index equals selected[0]; that
 * one-element array is shared with the sheet's buy button and with every OptionClickListener.
 */
package cn.pribetra.app.system.activity.perm;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.MemberCatalogBean;

import java.util.List;

/** 绑定时长选项条：每个 SKU 一项，选中项高亮。 */
class OptionBinder implements Runnable {
    final ExchangeStoreActivity activity;
    final LinearLayout container;
    final List skus;
    final int[] selected;
    final TextView balanceView;

    OptionBinder(ExchangeStoreActivity activity, LinearLayout container, List skus, int[] selected, TextView balanceView) {
        this.activity = activity;
        this.container = container;
        this.skus = skus;
        this.selected = selected;
        this.balanceView = balanceView;
    }

    @Override
    public void run() {
        // Existing rows are removed first, so running again rebuilds the strip instead of
        // appending to it.
        this.container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        for (int i = 0; i < this.skus.size(); i++) {
            MemberCatalogBean.Sku sku = (MemberCatalogBean.Sku) this.skus.get(i);
            View opt = inflater.inflate(R.layout.item_es_mall_opt, this.container, false);
            View dot = opt.findViewById(R.id.es_opt_dot);
            TextView optName = (TextView) opt.findViewById(R.id.es_opt_name);
            TextView optDays = (TextView) opt.findViewById(R.id.es_opt_days);
            TextView optTag = (TextView) opt.findViewById(R.id.es_opt_tag);
            TextView optPrice = (TextView) opt.findViewById(R.id.es_opt_price);
            optName.setText(this.activity.durationLabel(sku.getDurationDays()));
            optDays.setText(this.activity.getString(R.string.copy_coinmall_sheet_days_fmt, Integer.valueOf(sku.getDurationDays())));
            // 0 and 8 are View.VISIBLE and View.GONE, so only 365-day options show the tag.
            optTag.setVisibility(sku.getDurationDays() == 365 ? 0 : 8);
            optPrice.setText(this.activity.getString(R.string.copy_coinmall_price_fmt, ExchangeStoreActivity.formatCoin(sku.getPriceCoin())));
            boolean sel = i == this.selected[0];
            dot.setBackgroundResource(sel ? R.drawable.bg_coinmall_dot_on : R.drawable.bg_coinmall_dot);
            optPrice.setTextColor(this.activity.getResources().getColor(sel ? R.color.color_brand_deep : R.color.color_text_strong));
            // Each listener holds this binder and its own row index.
            opt.setOnClickListener(new OptionClickListener(this, i));
            this.container.addView(opt);
        }
    }
}
