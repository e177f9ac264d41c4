package base;

import android.app.Activity;
import android.app.Dialog;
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

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base of the app's fragments: inflates getLayoutId(), binds its views, then runs the
 * subclass's hooks (arguments, views, data) once the view exists. Paging fields and the
 * requests it holds are shared by the subclasses; requests are cancelled with the view.
 */
public abstract class BaseFragment extends Fragment {
    protected String TAG = getClass().getSimpleName();
    public Activity activity;
    public Context context;
    protected int pageNum = 1;
    protected int pageSize = 10;
    protected Dialog loadingDialog;
    /** True once the views were set up at least one time. */
    protected boolean initialized;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private Unbinder unbinder;

    @LayoutRes
    protected abstract int getLayoutId();

    public String getTitle() { return null; }
    public String getPageTitle() { return getTitle(); }
    public String getTabTitle() { return getTitle(); }

    /** Arguments hooks: each gets getArguments() (may be null). */
    protected void initArgs(Bundle bundle) { }
    protected void initBundle(Bundle bundle) { }
    protected void handleArguments(Bundle b) { }
    /** Saved-state hooks: each gets the saved instance state (may be null). */
    protected void handleBundle(Bundle savedInstanceState) { }
    /** Runs with the saved state when the fragment comes back from it. */
    protected void onRestoreState(Bundle savedState) { }
    protected void initData(Bundle savedInstanceState) { }
    protected void onFragmentCreated(Bundle savedInstanceState) { }
    /** View hooks, run after the views are bound. */
    protected void initView() { }
    protected void initViews() { }
    protected void setupViews() { }
    protected void initListeners() { }
    /** Data hooks, run after the view hooks. */
    protected void initData() { }
    protected void loadData() { }
    protected void loadShareInfo() { }
    protected void loadCustomerService() { }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        initArgs(args);
        initBundle(args);
        handleArguments(args);
        handleBundle(savedInstanceState);
        if (savedInstanceState != null) {
            onRestoreState(savedInstanceState);
        }
        initData(savedInstanceState);
        initView();
        initViews();
        setupViews();
        initListeners();
        onFragmentCreated(savedInstanceState);
        initialized = true;
        initData();
        loadData();
        loadShareInfo();
        loadCustomerService();
    }

    /** A view of this fragment's layout, by id. */
    protected View findView(int id) {
        return getView() == null ? null : getView().findViewById(id);
    }

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposables.clear();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }
}
