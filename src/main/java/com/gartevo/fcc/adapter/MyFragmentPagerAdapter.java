/*
 * Feeds a ViewPager from a list of fragments supplied by the caller, one page per list entry; the
 * list is stored by reference, so the page count follows its size.
 */
package com.gartevo.fcc.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 主界面ViewPager的适配器，每页一个Fragment
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragmentsList;

	public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragmentsList = fragments;
	}

	public ArrayList<Fragment> getFragmentsList() {
		return fragmentsList;
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentsList.get(position);
	}

	@Override
	public int getCount() {
		// A null list gives zero pages instead of failing.
		return fragmentsList == null ? 0 : fragmentsList.size();
	}
}
