/*
 * Callback for a coin balance request. On a non-null result it writes the balance into the given
 * TextView and also into slot 0 of a one-element array shared with the caller, so other code can
 * read the last shown balance. Exceptions while updating are logged and swallowed.
 */
package cn.pribetra.app.system.fragment.min;

import android.widget.TextView;

import cn.pribetra.app.entity.learn.CoinBalanceBean;
import cn.pribetra.app.uilts.LogUtils;

import network.DataObserver;

import io.reactivex.disposables.Disposable;

// Shows the fetched coin balance and stores it in the shared holder.
class CoinBalanceObserver extends DataObserver<CoinBalanceBean> {

    final CoinExchangeObserver observer;
    final TextView balanceView;
    final long[] balanceHolder;

    CoinBalanceObserver(CoinExchangeObserver observer, TextView balanceView, long[] balanceHolder) {
        this.observer = observer;
        this.balanceView = balanceView;
        this.balanceHolder = balanceHolder;
    }

    @Override
    public void onFinal() {
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onSuccess(CoinBalanceBean result) {
        if (result == null) {
            return;
        }

        try {
            if (balanceView != null) {
                balanceView.setText(String.valueOf(result.getBalance()));
                // Written only when balanceView is non-null, so a missing view also leaves the
                // holder unchanged.
                balanceHolder[0] = result.getBalance();
            }
        } catch (Exception ignored) {
            LogUtils.logIgnored(ignored);
        }
    }
}
