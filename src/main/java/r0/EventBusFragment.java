/*
 * A base fragment whose lifecycle drives three things: EventBus registration from onCreate to
 * onDestroy, inflation of getLayoutId, and ButterKnife binding from onCreateView to onDestroyView.
 * Subclasses supply only a layout id and, optionally, subscriber methods. The title defaults to
 * null.
 */
package r0;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

/**
 * A page that inflates getLayoutId(), binds its views, and receives EventBus events while it
 * exists (from onCreate to onDestroy). A subclass with no @Subscribe method stays unregistered.
 */
public abstract class EventBusFragment extends Fragment {
    /**
     * Set in onAttach and never cleared here, so it still holds the last context after detach.
     */
    protected Context mContext;
    private Unbinder unbinder;

    @LayoutRes
    protected abstract int getLayoutId();

    /** The title the screen shows for this page. */
    public String getTitle() {
        return null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guards against registering the same instance twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            try {
                // EventBus throws when the class has no subscriber methods; swallowing that lets
                // such pages share this base.
                EventBus.getDefault().register(this);
            } catch (EventBusException noSubscriberMethods) {
                // Nothing to deliver to this page.
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, so the container adds the view itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        // Binding runs after inflation, and the unbinder is kept so the views can be released in
        // onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null-checked and then cleared, so an onDestroyView with nothing bound, or a second one,
        // does nothing.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Checked because a page without subscriber methods never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
