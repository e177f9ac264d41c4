/*
 * Shows one line of text fetched from the IP service. onCreate wires the title and back button,
 * then requests the daily quote on the io scheduler and writes its content into the quote view on
 * the main thread. The subscription is kept in a CompositeDisposable that onDestroy clears, so a
 * reply that arrives after the screen closes is not delivered.
 */
package cn.pribetra.app.system.activity.info;

import android.os.Bundle;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.DailyQuoteBean;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * 每日一言：显示后台当天的一句话。
 */
public class DailyQuoteActivity extends ThemedAppCompatActivity {
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_quote);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.daily_quote_title);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        final TextView quote = findViewById(R.id.tv_daily_quote);
        ApiClients.getIpService().queryDailyQuote()
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<DailyQuoteBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(DailyQuoteBean bean) {
                        // A null bean or null content leaves the view as the layout set it, so an
                        // empty reply changes nothing on screen.
                        if (bean != null && bean.getContent() != null) quote.setText(bean.getContent());
                    }
                });
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }
}
