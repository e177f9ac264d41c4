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
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof LoadDownService.LocalBinder) {
                DownloadTabFragment.this.onServiceConnected(((LoadDownService.LocalBinder) binder).getService());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    protected abstract void initArguments(Bundle arguments);

    protected abstract void onServiceConnected(LoadDownService service);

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
