/*
 * Collects a presenter's Disposables in one CompositeDisposable so that unSubscribe cancels them
 * together.
 */
package presenter;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Holds a presenter's requests so the screen can cancel them all when it goes away.
 */
public class BasePresenter {
    private final CompositeDisposable disposables = new CompositeDisposable();

    protected void addSubscribe(Disposable disposable) {
        disposables.add(disposable);
    }

    public void unSubscribe() {
        // clear disposes everything but keeps the container open, so requests can still be added
        // after unSubscribe.
        disposables.clear();
    }
}
