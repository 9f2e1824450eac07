/*
 * Runs the main screen: a bottom radio group switches a single content container between the home
 * fragment and the settings fragment, and the fragment back stack records which one is on top.
 * onCreate publishes the container id, adds home as the first back-stack entry, creates the
 * command and data objects that the getters expose, registers a Bluetooth state receiver and
 * schedules an update check one second later. Every resume and every adapter STATE_OFF broadcast
 * shows one reused enable-Bluetooth dialog, and STATE_ON dismisses it. The back key exits from
 * home after a second press within two seconds, and from settings it pops back to home.
 */
package com.zaltator.wristband;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zaltator.wristband.function.BH_Commands;
import com.zaltator.wristband.function.CheckForUpdates;
import com.zaltator.wristband.ui.Fragment_Base;
import com.zaltator.wristband.ui.Fragment_Main;
import com.zaltator.wristband.ui.Fragment_Setting;
import com.zaltator.wristband.widget.CustomRadioGroup;

import java.util.Calendar;

public class ActivityMain extends FragmentActivity {
	private final String TAG = ActivityMain.class.getSimpleName();
	/**
	 * Starts at 0, so the first back press on home always shows the exit toast, because any real
	 * clock value minus 0 is above 2000.
	 */
	protected long backfristtime = 0;// 记录back的首次点击时间

	/** Fragment管理器 */
	private FragmentManager fragmentManager;
	/** 当前的 fragment */
	private Fragment currentFrag;
	/** radioGroup */
	private CustomRadioGroup ui_RadioGroup_bottom;
	/** tag */
	String tagMainFragment;
	/**
	 * Replaced by a new instance each time the user tab builds the settings fragment.
	 */
	Fragment_Setting mSettingFragment;

	private BH_Commands bh_commands = null;
	private BH_Datas bh_datas = null;

	/**
	 * The one Bluetooth-off dialog shared by bluetoothNotEnabledWarning and the state receiver;
	 * null means none has been built yet, or it was dismissed when Bluetooth came on.
	 */
	private AlertDialog bltWarningDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Publishes the content container id through the shared static field before any fragment
		// is created.
		Constants.FRAGMENT_CONTENT_LAYOUT = R.id.ui_main_layout_content;
		fragmentManager = getSupportFragmentManager();
		// Registered before initView commits the home entry, so that first change also reaches the
		// listener.
		fragmentManager.addOnBackStackChangedListener(backStackChangedListener);
		initView();
		bh_datas = new BH_Datas(getApplicationContext());
		bh_commands = new BH_Commands(this);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bltStateChangedReceiver, intentFilter);
		
		// The no-argument Handler binds to the thread running onCreate, which is the main thread,
		// so the update check runs there one second later.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// 延迟1秒检查更新
				CheckForUpdates check = new CheckForUpdates(ActivityMain.this);
				check.checkBothUpdates();
			}
		}, 1000);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState()");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "onRestoreInstanceState()");
	}

	private void initView() {
		ui_RadioGroup_bottom = (CustomRadioGroup) findViewById(R.id.main_radiogroup);
		ui_RadioGroup_bottom.setOnCheckedChangeListener(RgListener);
		ui_RadioGroup_bottom.measure(0, 0);// 计算大小，如果没有这个方法getMeasuredHeight只能得到0；

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Home is added rather than replaced and is pushed as the first back-stack entry, with its
		// class name as both tag and entry name. The count is therefore 1 whenever only home
		// remains, which backStackChangedListener and popBackStack(tagMainFragment, 0) rely on.
		currentFrag = new Fragment_Main();
		tagMainFragment = Fragment_Main.class.getSimpleName();
		transaction.add(R.id.ui_main_layout_content, currentFrag, tagMainFragment);
		transaction.addToBackStack(Fragment_Main.class.getSimpleName());
		transaction.commit();
		// Records home as already selected, so a later check of the home button does nothing until
		// another button has been chosen.
		lastCheckedId = R.id.main_rdoBtn_home;
	}

	private int lastCheckedId;// 记住上一次选中的

	/**
	 * 底部Bar选中监听RgListener**
	 */
	private CustomRadioGroup.OnCheckedChangeListener RgListener = new CustomRadioGroup.OnCheckedChangeListener() {
		@Override
		public synchronized void onCheckedChanged(CustomRadioGroup view, int checkedId) {
			// Acts only on a real change. The check(home) call from backStackChangedListener is
			// ignored when lastCheckedId is already home.
			if (lastCheckedId != checkedId) {
				lastCheckedId = checkedId;
				switch (checkedId) {
					case R.id.main_rdoBtn_home: {
						Log.e(TAG, "rb_main checked");
						String tag = tagMainFragment;
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						currentFrag = fragmentManager.findFragmentByTag(tag);
						if (currentFrag != null) {
							// With flags 0 this pops every entry above the named one but keeps it,
							// leaving home on top; the pop runs asynchronously.
							fragmentManager.popBackStack(tag, 0);
							transaction.commit();
						}
						break;
					}
					case R.id.ui_main_btn_user: {
						Log.e(TAG, "rb_user checked");
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
						String tag = Fragment_Setting.class.getSimpleName();
						currentFrag = fragmentManager.findFragmentByTag(tag);
						currentFrag = null;
						if (currentFrag != null) {
							fragmentManager.popBackStack(tag, 0);
							transaction.commit();
						} else {
							// A fresh settings fragment replaces whatever is in the container and
							// is pushed under its class-name tag. The four animations set above
							// apply on enter and exit and again, reversed, when it is popped.
							mSettingFragment = new Fragment_Setting();
							transaction.replace(R.id.ui_main_layout_content, mSettingFragment, tag);
							transaction.addToBackStack(tag);
							transaction.commit();
						}
						break;
					}
					default:
						break;
				}
			}
		}
	};

	private FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			Log.d(TAG, "backStackChangedListener::" + fragmentManager.getBackStackEntryCount());
			// Count 1 means only the home entry from initView remains, for example after back pops
			// settings, so the bar is reset to home. The RgListener call this triggers pops to
			// home, which is already on top.
			if (fragmentManager.getBackStackEntryCount() == 1) {
				ui_RadioGroup_bottom.check(R.id.main_rdoBtn_home);
			}
		}
	};

	// 判断是否是在显示home fragment
	public boolean isHome() {
		// Returns false while settings has replaced home in the container, because the home
		// fragment is then not visible even though its tag can still be found.
		Fragment fragmentHome = fragmentManager.findFragmentByTag(Fragment_Main.class.getSimpleName());
		if (fragmentHome != null && fragmentHome.isVisible()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeats on every resume, so coming back from the enable request or from the background
		// checks the adapter again.
		checkBluetoothStatus();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Returns true only when an adapter exists and is enabled. With no adapter it shows a toast
	 * and closes the activity; with the adapter off it shows a toast and the warning dialog.
	 */
	private boolean checkBluetoothStatus() {
		boolean isOpen = false;
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bltAdapter = bluetoothManager.getAdapter();
		if (bltAdapter == null) {
			ErrorMessages.toastMsg(this, R.string.err_txt_blt_notsurpported);
			finish();
		} else if (!bltAdapter.isEnabled()) {
			ErrorMessages.toastMsg(this, R.string.err_txt_blt_notenabled);
			bluetoothNotEnabledWarning();
		} else {
			isOpen = true;
		}
		return isOpen;
	}

	// 当蓝牙关闭时提示蓝牙未开启
	private void bluetoothNotEnabledWarning() {
		// Posted to the UI thread so the dialog is always created and shown there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A dialog that exists but is hidden is shown again, one that is showing stays;
				// without one a new non-cancelable one is built.
				if ((bltWarningDialog != null) && !bltWarningDialog.isShowing()) {
					bltWarningDialog.show();
				} else if (bltWarningDialog == null) {
					// The reference is kept so the STATE_ON broadcast can dismiss the dialog
					// later; both buttons are handled by btnsListener.
					bltWarningDialog = AppUtils.showWarning(ActivityMain.this, R.string.bltclosed_warning_msg, R.string.bltclosed_warning_title,
							R.string.bltclosed_warning_positive, R.string.bltclosed_warning_negative, btnsListener, false);
				}
			}
		});
		
	}

	private DialogInterface.OnClickListener btnsListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Positive starts the system enable-Bluetooth request with request code 4097, which
			// onActivityResult matches; negative closes the activity.
			if (which == AlertDialog.BUTTON_POSITIVE) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				enableBtIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 4097);
				startActivityForResult(enableBtIntent, 4097);
			} else if (which == AlertDialog.BUTTON_NEGATIVE) {
				finish();
			}
		}
	};
	
	/**
	 * Registered in onCreate and unregistered in onDestroy. The transitional turning-on and
	 * turning-off states, and a missing extra that defaults to 0, all fall to the default branch.
	 */
	private BroadcastReceiver bltStateChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				switch (blueState) {
					case BluetoothAdapter.STATE_OFF:
						bluetoothNotEnabledWarning();
						break;
					case BluetoothAdapter.STATE_ON:
						if ((bltWarningDialog != null) && bltWarningDialog.isShowing()) {
							bltWarningDialog.dismiss();
							// Cleared after dismissal, so the next STATE_OFF builds a new dialog
							// instead of showing this one again.
							bltWarningDialog = null;
						}
						// 如果当前在主页则刷新
						if ((currentFrag != null) && (currentFrag instanceof Fragment_Main) && isHome()) {
							currentFrag.onResume();
						}
						break;
					default:
						break;
				}
			}
		}
	};
	
	// 当用户点击响应按钮时触发。在 onActivityResult() 中，第一个参数 requestCode
	// 即 4097，第二个参数 resultCode 是 setResult() 传下来的 RESULT_OK
	// 或 RESULT_CANCELED, 如果蓝牙被成功打开，则会是 RESULT_OK.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4097) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(ActivityMain.this, R.string.prompt_bluetooth_on, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ActivityMain.this, R.string.prompt_bluetooth_off, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 当KEYCODE_BACK被点击时处理：在主页时两次点击退出，
	 * 当前为设置页时回退到主页，其他情况由fragment自己处理
	 * 
	 * @param keyCode
	 *            按键编码
	 * @param event
	 *            事件
	 * @return true 表示已处理
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean consumedEvent = true;

		if (keyCode == KeyEvent.KEYCODE_BACK && fragmentManager != null) {
			int backStackEntryCount = fragmentManager.getBackStackEntryCount();
			Log.i(TAG, "getBackStackEntryCount = " + backStackEntryCount);
			// Home is checked first, so while home is visible the back stack is never inspected.
			if (isHome()) {
				long curtime = Calendar.getInstance().getTimeInMillis();
				// Example: presses at 10000 and 11500 ms differ by 1500, which is not above 2000,
				// so the activity finishes. A press at 12500 after one at 10000 differs by 2500,
				// so it only resets the timestamp and shows the toast again.
				if (curtime - backfristtime > 2000) {
					backfristtime = curtime;
					Toast.makeText(ActivityMain.this, R.string.str_exit_note, Toast.LENGTH_SHORT).show();
				} else {
					finish();
				}
				return true;
			}
			// The top entry's name matches its fragment's tag, because initView and the settings
			// branch use the same string for both; the fragment found is cast to Fragment_Base.
			FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1);
			Fragment_Base f = (Fragment_Base) fragmentManager.findFragmentByTag(backStackEntry.getName());
			if (f != null) {
				if (f instanceof Fragment_Setting) {
					Log.e(TAG, "f instanceof Fragment_Setting");
					// Pops back to the home entry; backStackChangedListener then sees a count of 1
					// and re-checks the home button.
					fragmentManager.popBackStack(tagMainFragment, 0);
				} else {
					// Any other fragment decides for itself whether it consumed back, and its
					// result is returned to the framework.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Wrapped in try so an exception from unregistering or from destroy is printed instead of
		// leaving onDestroy.
		try {
			unregisterReceiver(bltStateChangedReceiver);
			if (bh_commands != null) {
				bh_commands.destroy();
				bh_commands = null;
			}
			if (bh_datas != null) {
				bh_datas = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	public BH_Commands getBh_Commands() {
		return bh_commands;
	}

	public void setBh_Commands(BH_Commands bh_commands) {
		this.bh_commands = bh_commands;
	}

	public BH_Datas getBh_datas() {
		return bh_datas;
	}

	public void setBh_datas(BH_Datas bh_datas) {
		this.bh_datas = bh_datas;
	}
}
