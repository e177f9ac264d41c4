/*
 * A BaseFragment subclass whose four overridden methods (layout id, view setup, data loading and
 * data init) each throw AbstractMethodError as soon as they are called.
 */
package cn.pribetra.app.system.fragment.one;

import android.os.Bundle;

import base.BaseFragment;

public class ExerciseInfoFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        throw new AbstractMethodError();
    }

    @Override
    protected void initViews() {
        throw new AbstractMethodError();
    }

    @Override
    protected void loadData() {
        throw new AbstractMethodError();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        throw new AbstractMethodError();
    }
}
