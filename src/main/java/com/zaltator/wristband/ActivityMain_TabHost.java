/*
 * Builds an alternative main screen on a tab host. Each tab pairs a name string, an icon and a
 * fragment class by index, and the tab's localized name serves as its tag. onCreate fills the
 * names, registers a back-stack listener, sets up the host with forward and back animations, adds
 * the tabs and starts an update check. The back key exits from home after a second press within
 * two seconds and returns from settings to tab 0. setTabVisibility animates the tab bar in and
 * out, and the listener shows the bar again whenever a tab's entry reaches the top of the stack.
 */
package com.zaltator.wristband;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;
import android.widget.Toast;

import com.zaltator.wristband.function.CheckForUpdates;
import com.zaltator.wristband.ui.Fragment_Base;
import com.zaltator.wristband.ui.Fragment_Main;
import com.zaltator.wristband.ui.Fragment_Setting;
import com.zaltator.wristband.widget.DW_FragmentTabHost;
import com.zaltator.wristband.widget.DW_TabView;

import java.util.Calendar;

public class ActivityMain_TabHost extends FragmentActivity {
	protected final static String TAG = ActivityMain_TabHost.class.getSimpleName();

	/**
	 * Parallel with tabIconIds and fragments; the setup loop indexes all three by
	 * tabNameIds.length, so they must stay the same length.
	 */
	private int[] tabNameIds = new int[] { R.string.tab_home, R.string.tab_setting, };
	private int[] tabIconIds = new int[] { R.drawable.selector_btn_home, R.drawable.selector_btn_user, };
	private Class<?>[] fragments = new Class<?>[] { Fragment_Main.class, Fragment_Setting.class, };
	private String[] tabNames;
	private DW_FragmentTabHost fragmentTabHost;
	private FragmentManager fragmentManager;
	
	private String getResString(int resid) {
		return getResources().getString(resid);
	}
	
	/**
	 * Must run before tabs are added and before the back-stack listener or isHome read tabNames.
	 */
	private void initTabNameById() {
		tabNames = new String[tabNameIds.length];
		for (int i = 0; i < tabNameIds.length; i++) {
			tabNames[i] = getResString(tabNameIds[i]);
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tabhost);
		Constants.FRAGMENT_CONTENT_LAYOUT = R.id.layout_fragment_content;
		
		initTabNameById();
		
		fragmentManager = getSupportFragmentManager();
		fragmentManager.addOnBackStackChangedListener(backStackChangedListener);
		
		fragmentTabHost = (DW_FragmentTabHost) findViewById(R.id.dw_tabhost);
		fragmentTabHost.setup(this, fragmentManager, R.id.layout_fragment_content);
		// 设置TabHost转场动画
		fragmentTabHost.setForwardAnim(R.anim.slide_in_right, R.anim.slide_out_left);
		fragmentTabHost.setBackAnim(R.anim.slide_in_left, R.anim.slide_out_right);

		// 添加tab
		final int tabCount = tabNameIds.length;
		final LayoutInflater inflat = LayoutInflater.from(this);
		String tag;
		for (int i = 0; i < tabCount; i++) {
			// The localized name is the tab tag, so isHome finds home by looking up tabNames[0].
			tag = tabNames[i];
			TabHost.TabSpec tabspec = fragmentTabHost.newTabSpec(tag);
			tabspec.setIndicator(DW_TabView.createTabView(inflat, tabIconIds[i], tag));
			fragmentTabHost.addTab(tabspec, fragments[i], null);
		}
		fragmentTabHost.getTabWidget().setDividerDrawable(null); //除去分割线
		
		// Called directly at the end of onCreate, passing the application context rather than the
		// activity.
		CheckForUpdates check = new CheckForUpdates(getApplicationContext());
		check.checkBothUpdates();
	}
	
	/**
	 * 设置Tab的可见性
	 * @param visibility
	 */
	public void setTabVisibility(int visibility) {
		// Hiding always plays the slide-out animation, while showing animates only if the bar is
		// not already visible. Other values such as INVISIBLE are applied without animation.
		if (visibility == View.GONE) {
			fragmentTabHost.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
		} else if (visibility == View.VISIBLE) {
			if (fragmentTabHost.getVisibility() != visibility) {
				fragmentTabHost.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
			}
		}
		fragmentTabHost.setVisibility(visibility);
	}

	private FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			int backStackEntryCount = fragmentManager.getBackStackEntryCount();
			// The bar is shown again only when the top entry's name equals a tab name; entries
			// under other names leave it unchanged, and an empty stack does nothing.
			if (backStackEntryCount > 0) {
				FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1);
				String name = backStackEntry.getName();
				for (String tName : tabNames) {
					if (name.equals(tName)) {
						setTabVisibility(View.VISIBLE);
						break;
					}
				}
			}
		}
	};
	
	// 判断是否是在显示home fragment
	public boolean isHome() {
		Fragment fragmentHome = fragmentManager.findFragmentByTag(tabNames[0]);
		if (fragmentHome != null && fragmentHome.isVisible()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 当KEYCODE_BACK被点击处理 DW_FragmentTabHost的tab切换,
	 * 在主页时两次点击退出；当前为设置页且backStackEntryCount == 2时切回主页tab，
	 * 其他情况由fragment自己处理
	 * 
	 * @param keyCode 按键编码
	 * @param event 事件
	 * @return true 表示已处理
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean consumedEvent = true;

		if (keyCode == KeyEvent.KEYCODE_BACK && fragmentManager != null) {
			int backStackEntryCount = fragmentManager.getBackStackEntryCount();
			Log.i(TAG, "getBackStackEntryCount = " + backStackEntryCount);
			if (isHome()) {
				toExitApp();
				return true;
			}
			FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1);
			Fragment_Base f = (Fragment_Base) fragmentManager.findFragmentByTag(backStackEntry.getName());
			if (f != null) {
				// Settings with exactly two entries switches the host back to tab 0. With deeper
				// entries the settings fragment's own onKeyUp decides.
				if (f instanceof Fragment_Setting && backStackEntryCount == 2) {
					fragmentTabHost.setCurrentTab(0);
				} else {
					consumedEvent = f.onKeyUp(null, keyCode, event);
				}
			} else {
				consumedEvent = super.onKeyUp(keyCode, event);
			}
		} else {
			consumedEvent = super.onKeyUp(keyCode, event);
		}
		return consumedEvent;
	}

	protected long backfristtime = 0; //记录back的首次点击时间
	/**
	 * 退出当前app，如果在2秒内且点击两次则退出，否则给出提示
	 */
	private void toExitApp() {
		long curtime = Calendar.getInstance().getTimeInMillis();
		// A second press 1500 ms after the first finishes the activity, while one 2500 ms later
		// only shows the toast and restarts the window.
		if (curtime - backfristtime > 2000) {
			backfristtime = curtime;
			Toast.makeText(ActivityMain_TabHost.this, R.string.str_exit_note, Toast.LENGTH_SHORT).show();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
