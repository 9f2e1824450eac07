/*
 * Shows one fragment per tab in a single container, driven by TabHost's tab-change callback. The
 * order of calls matters: setup must come before addTab, because addTab needs mContext and setup
 * registers this class as the tab-change listener. Each addTab appends a TabInfo, and onTabChanged
 * finds the chosen tab's index in that list. It then hides the last tab's fragment and shows the
 * chosen tab's fragment, or creates it on the first visit. The animation pair depends on whether
 * the new index is above or below mLastIndex.
 */
package com.zaltator.wristband.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * TabHost whose tabs are fragments shown in one container. Each switch is a back-stack entry named
 * after the tab's tag, animated forward toward a later tab and back toward an earlier one.
 */
public class DW_FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
	/**
	 * Holds the tabs in addTab order. The position in this list decides whether a switch counts as
	 * forward or back.
	 */
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	private Context mContext;
	private FragmentManager mFragmentManager;
	private int mContainerId;
	private int mForwardEnter, mForwardExit, mBackEnter, mBackExit;
	/**
	 * Stays -1 until the first tab is shown, so that first switch has no animation and no fragment
	 * to hide.
	 */
	private int mLastIndex = -1;

	private static final class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(String tag, Class<?> clss, Bundle args) {
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}

	/** The tab's content is the fragment, so TabHost gets an empty view. */
	private static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			// A zero-size placeholder, because the visible content is the fragment added to
			// mContainerId.
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public DW_FragmentTabHost(Context context) {
		super(context);
	}

	public DW_FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup();
		mContext = context;
		mFragmentManager = manager;
		mContainerId = containerId;
		// Routes every tab change through onTabChanged. TabHost keeps a single listener, so
		// another call to setOnTabChangedListener later would replace this one.
		super.setOnTabChangedListener(this);
	}

	public void setForwardAnim(int enter, int exit) {
		mForwardEnter = enter;
		mForwardExit = exit;
	}

	public void setBackAnim(int enter, int exit) {
		mBackEnter = enter;
		mBackExit = exit;
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new DummyTabFactory(mContext));
		// Listed before super.addTab(), which switches to the first tab at once.
		mTabs.add(new TabInfo(tabSpec.getTag(), clss, args));
		addTab(tabSpec);
	}

	@Override
	public void onTabChanged(String tabId) {
		int newIndex = -1;
		for (int i = 0; i < mTabs.size(); i++) {
			if (mTabs.get(i).tag.equals(tabId)) {
				newIndex = i;
				break;
			}
		}
		// A tag that is not in mTabs, or reselecting the current tab, leaves the fragments
		// untouched.
		if (newIndex < 0 || newIndex == mLastIndex) {
			return;
		}
		TabInfo newTab = mTabs.get(newIndex);
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		if (mLastIndex >= 0) {
			// For example, going from index 0 to 2 uses the forward pair, and going from 2 back to
			// 1 uses the back pair. Pairs that were never set stay 0.
			if (newIndex > mLastIndex) {
				ft.setCustomAnimations(mForwardEnter, mForwardExit);
			} else {
				ft.setCustomAnimations(mBackEnter, mBackExit);
			}
			// Fragments are added under their tab's tag, so the tag finds the one to hide.
			Fragment last = mFragmentManager.findFragmentByTag(mTabs.get(mLastIndex).tag);
			if (last != null) {
				ft.hide(last);
			}
		}
		// A fragment that already exists is shown again with its state kept. Fragment.instantiate
		// with the tab's args runs only on the first visit.
		Fragment fragment = mFragmentManager.findFragmentByTag(newTab.tag);
		if (fragment == null) {
			fragment = Fragment.instantiate(mContext, newTab.clss.getName(), newTab.args);
			ft.add(mContainerId, fragment, newTab.tag);
		} else {
			ft.show(fragment);
		}
		// Each switch becomes its own back-stack entry named after the new tab's tag, so popping
		// that entry undoes the hide and show.
		ft.addToBackStack(newTab.tag);
		ft.commit();
		mLastIndex = newIndex;
	}
}
