/*
 * Each BaseFragment hook here throws AbstractMethodError, so a call to get the layout, set up
 * views or listeners, or handle creation ends in that error.
 */
package cn.pribetra.app.system.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;

import base.BaseFragment;

@SuppressLint("ValidFragment")
public class EmojiFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        throw new AbstractMethodError();
    }

    @Override
    protected void initViews() {
        throw new AbstractMethodError();
    }

    @Override
    protected void initListeners() {
        throw new AbstractMethodError();
    }

    @Override
    protected void onFragmentCreated(Bundle savedInstanceState) {
        throw new AbstractMethodError();
    }
}
