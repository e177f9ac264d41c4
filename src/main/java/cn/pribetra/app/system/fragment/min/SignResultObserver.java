/*
 * Reacts to a sign-in request by showing a short toast and then asking the fragment to reload the
 * coin balance. The message is the server's own text whenever a result arrives, whether it
 * succeeded or not. A string resource is used only when the result is null.
 */
package cn.pribetra.app.system.fragment.min;

import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.SignResultBean;

import network.DataObserver;

import io.reactivex.disposables.Disposable;

// Shows the sign-in result as a toast and refreshes the coin balance afterwards.
class SignResultObserver extends DataObserver<SignResultBean> {

    final MinFragment fragment;

    SignResultObserver(MinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(SignResultBean result) {
        String msg;
        if (result != null && result.isSuccess()) {
            msg = result.getMsg();
        } else {
            msg = result == null
                    ? fragment.context.getString(R.string.copy_java_min_fragment_074)
                    : result.getMsg();
        }
        Toast.makeText(fragment.context, msg, Toast.LENGTH_SHORT).show();
        // Runs after every result, including failures and null, so the balance is reloaded after
        // each sign-in attempt.
        fragment.refreshCoinBalance();
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onFinal() {
    }
}
