/*
 * Shows one line built by filling the pay floor format with the priceCoin and subjectCode extras,
 * set once in onCreate. A missing priceCoin shows 0, and a missing subjectCode shows the word
 * null, because String.valueOf turns a null reference into that text.
 */
package cn.pribetra.app.system.activity.info;

import android.os.Bundle;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;

/**
 * 支付门槛说明：本科目会员的金币价格（"priceCoin"）与科目（"subjectCode"），支付页的门槛提示打开。
 */
public class PayFloorActivity extends ThemedAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_floor);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.pay_floor_title);
        ((TextView) findViewById(R.id.tv_pay_floor)).setText(getString(R.string.pay_floor_fmt,
                getIntent().getIntExtra("priceCoin", 0), String.valueOf(getIntent().getStringExtra("subjectCode"))));
    }
}
