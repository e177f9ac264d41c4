package base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;

import cn.pribetra.app.view.mindownload.LoadDownService;

/**
 * A tab of the offline-video screen: binds the download service while attached and hands it to
 * the tab once connected; the tab reads its own arguments first.
 */
public abstract class DownloadTabFragment extends BaseFragment {
    /** Log tag of the tab. */
    protected final String tag = getClass().getSimpleName();
    private boolean bound;
    private LoadDownService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof LoadDownService.LocalBinder) {
                service = ((LoadDownService.LocalBinder) binder).getService();
                DownloadTabFragment.this.onServiceConnected(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    protected abstract void initArguments(Bundle arguments);

    protected abstract void onServiceConnected(LoadDownService service);

    /** The bound download service; null until connected. */
    protected LoadDownService getService() {
        return service;
    }

    /** After the service deletes a file the tab re-reads its list from the service. */
    protected LoadDownService.Callback getCallback() {
        return () -> {
            if (service != null && isAdded()) {
                onServiceConnected(service);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArguments(getArguments());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        bound = context.bindService(new Intent(context, LoadDownService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        if (bound && getContext() != null) {
            getContext().unbindService(connection);
            bound = false;
        }
        super.onDetach();
    }
}
