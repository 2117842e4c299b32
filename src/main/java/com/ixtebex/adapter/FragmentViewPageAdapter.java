/*
 * Supplies the main panel's three pages in a fixed order: car check, accident handling,
 * maintenance. The constructor creates each fragment once. When the host is MainPanleActivity, the
 * adapter also registers itself as that activity's page-change listener. On selection,
 * onPageSelected calls init on the fragment at that index, so the switch cases must follow the
 * order in which fragments are added to m_FragmentList.
 */
package com.ixtebex.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.base.activity.CActivity;
import com.base.activity.CFragment;
import com.ixtebex.activity.MainPanleActivity;
import com.ixtebex.fragment.AccidentHandleFragment;
import com.ixtebex.fragment.CheckCarFragment;
import com.ixtebex.fragment.MatainFragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentViewPageAdapter extends FragmentPagerAdapter implements
		MainPanleActivity.OnViewPagerChangeListener {

	private List<CFragment> m_FragmentList;
	private CFragment checkCarFragment;
	private CFragment accidentFragment;
	private CFragment matainFragment;

	public FragmentViewPageAdapter(CActivity activity, FragmentManager fm) {
		super(fm);
		if(activity instanceof MainPanleActivity){
			MainPanleActivity act = (MainPanleActivity) activity;
			act.setM_pageChangedListener(this);
		}
		
		m_FragmentList = new ArrayList<CFragment>();
		accidentFragment = new AccidentHandleFragment();
		checkCarFragment = new CheckCarFragment();
		matainFragment = new MatainFragment();
		m_FragmentList.add(checkCarFragment);// 车检
		m_FragmentList.add(accidentFragment);// 代办
		m_FragmentList.add(matainFragment);// 保养
	}

	@Override
	public Fragment getItem(int index) {
		// Each index returns the instance made in the constructor, the same object that
		// onPageSelected initialises.
		return m_FragmentList.get(index);
	}

	@Override
	public int getCount() {
		return m_FragmentList.size();
	}

	@Override
	public void onPageSelected(int index) {
		switch (index) {
		case 0:
			((CheckCarFragment) checkCarFragment).init();
			break;
		case 1:
			((AccidentHandleFragment) accidentFragment).init();
			break;
		case 2:
			((MatainFragment) matainFragment).init();
			break;
		default:
			// Any index beyond the three pages does nothing.
			break;
		}
	}
}
