/*
 * Discards the success value and the subscription handle of the request it observes. Errors get
 * whatever handling DataObserver provides by default, since this class does not override onError.
 */
package cn.pribetra.app.system.activity.rhyme;

import network.DataObserver;

import io.reactivex.disposables.Disposable;

class RhymeNoopCallback extends DataObserver<Boolean> {
    RhymeNoopCallback(DoRhymeActivity activity) {
        this.activity = activity;
    }

    private final DoRhymeActivity activity;

    @Override
    public void onSuccess(Boolean success) {
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onFinal() {
    }
}//RhymeNoopCallback
