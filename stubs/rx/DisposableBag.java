// Stand-in (part:container): the RxJava disposable container the renderers hold, named DisposableBag by its
// callers. No registry serves it; it hands the work to RxJava 2's CompositeDisposable.
package rx;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public final class DisposableBag {

    private final CompositeDisposable inner = new CompositeDisposable();

    /** Keeps d until clear/dispose; once disposed, d is disposed at once. */
    public boolean add(Disposable d) {
        return inner.add(d);
    }

    public boolean remove(Disposable d) {
        return inner.remove(d);
    }

    /** Disposes what it holds and stays usable. */
    public void clear() {
        inner.clear();
    }

    /** Disposes what it holds; later adds are disposed at once. */
    public void dispose() {
        inner.dispose();
    }

    /** Same as {@link #clear()}: the owner may load again afterwards. */
    public void disposeAll() {
        inner.clear();
    }
}
