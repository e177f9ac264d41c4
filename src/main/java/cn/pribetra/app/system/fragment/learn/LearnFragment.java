/*
 * Every lifecycle hook here, including the layout id, throws AbstractMethodError, so no call to
 * them returns normally.
 */
package cn.pribetra.app.system.fragment.learn;

import android.os.Bundle;

import base.BaseFragment;

public class LearnFragment extends BaseFragment {

	@Override
	protected int getLayoutId() {
		throw new AbstractMethodError();
	}

	@Override
	protected void initView() {
		throw new AbstractMethodError();
	}

	@Override
	protected void initBundle(Bundle bundle) {
		throw new AbstractMethodError();
	}
	@Override
	protected void initData() {
		throw new AbstractMethodError();
	}
}
