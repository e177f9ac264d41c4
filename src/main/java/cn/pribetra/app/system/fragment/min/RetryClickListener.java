/*
 * Click handler that asks the observer's fragment to open the coin records again for the
 * observer's activity, using references the observer already holds.
 */
package cn.pribetra.app.system.fragment.min;

import android.view.View;

// Reopens the coin records for the observer's activity.
class RetryClickListener implements View.OnClickListener {

    final CoinExchangeObserver observer;

    RetryClickListener(CoinExchangeObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onClick(View v) {
        observer.fragment.showCoinRecords(observer.activity);
    }
}
