/*
 * An activity that shows a single fragment in fragmentContainer, taken from the subclass's
 * createFragment() only when none is there yet.
 */
package com.gartevo.fcc.utils.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.gartevo.fcc.R;

/**
 * 只承载一个Fragment的Activity，Fragment由子类的createFragment()给出
 */
public abstract class SingleFragmentActivity extends FragmentActivity {

	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_activity);
		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager has already restored the fragment, so this lookup
		// prevents adding a second copy.
		Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
		if (fragment == null) {
			fragment = createFragment();
			// 子类可能没有可显示的Fragment
			if (fragment != null) {
				fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
			}
		}
	}
}
