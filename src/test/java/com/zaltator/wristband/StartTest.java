/*
 * Drives the app from launch through AppHost: the splash hands over to ActivityMain, which checks
 * Bluetooth support and state, warns while the adapter is off, answers the enable request with
 * toasts, and moves between home and settings by the bottom bar and the back key. Each test sets
 * the adapter through host.bluetooth before start, because those checks run while the activity
 * comes up. The helpers state, shown and back first post an event or read a fragment, then idle
 * the main looper so the app's handlers have run before the asserts.
 */
package com.zaltator.wristband;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.RadioButton;

import com.zaltator.wristband.ui.Fragment_Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** The start and the back key, with the bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * JUnit builds a new instance for each test method, so every test gets its own host.
	 */
	private final AppHost host = new AppHost(RuntimeEnvironment.getApplication());

	@Test
	public void startShowsSplashThenHomeWithBottomBarAndDateStepper() throws Exception {
		ActivityMain main = host.bluetooth(true).start();
		assertNotNull(host.launcher.findViewById(R.id.ui_splash_img));
		assertTrue(host.launcher.isFinishing());
		assertTrue(main.isHome());
		assertTrue(((RadioButton) main.findViewById(R.id.main_rdoBtn_home)).isChecked());
		assertTrue(main.findViewById(R.id.ui_main_btn_user).isShown());
		assertTrue(main.findViewById(R.id.ui_fragmain_timebtn).isShown());
		// With the adapter on, no warning dialog was ever created.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void bluetoothOffShowsWarningUntilTurnedOn() throws Exception {
		ActivityMain main = host.bluetooth(false).start();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.bltclosed_warning_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The idle lets the click's handler post the enable request before it is read back.
		host.idle(100);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// the system's answer comes back to the request the app made
		shadowOf(main).receiveResult(request, android.app.Activity.RESULT_OK, null);
		assertEquals(main.getString(R.string.prompt_bluetooth_on), ShadowToast.getTextOfLatestToast());
		// The same request answered a second time, now cancelled, gives the other toast, so each
		// result is handled on its own.
		shadowOf(main).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
		assertEquals(main.getString(R.string.prompt_bluetooth_off), ShadowToast.getTextOfLatestToast());
		// turned off again: the warning is back; turned on: it goes
		state(main, BluetoothAdapter.STATE_OFF);
		// It is the same dialog object from the start, shown again rather than rebuilt.
		assertTrue(dialog.isShowing());
		// The adapter is switched on first so that it agrees with the broadcast that follows.
		host.bluetooth(true);
		state(main, BluetoothAdapter.STATE_ON);
		assertFalse(dialog.isShowing());
		// off once more, and the user declines: the app closes
		state(main, BluetoothAdapter.STATE_OFF);
		// The dialog is fetched again here because the app may have built a new one.
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.idle(100);
		assertTrue(main.isFinishing());
	}

	@Test
	public void noBluetoothClosesTheApp() throws Exception {
		// The shadow then reports no adapter, and the app must close as it starts.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ActivityMain main = host.start();
		assertTrue(main.isFinishing());
		assertEquals(main.getString(R.string.err_txt_blt_notsurpported), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Sends ACTION_STATE_CHANGED with EXTRA_STATE as the system would; the 200 ms idle lets the
	 * registered receiver run.
	 */
	private void state(ActivityMain main, int state) {
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		host.idle(200);
	}

	@Test
	public void backKeyAndBottomBar() throws Exception {
		ActivityMain main = host.bluetooth(true).start();
		RadioButton home = (RadioButton) main.findViewById(R.id.main_rdoBtn_home);
		RadioButton user = (RadioButton) main.findViewById(R.id.ui_main_btn_user);
		// the bottom bar: home -> settings -> home
		user.performClick();
		host.idle(500);
		assertTrue(shown(main, Fragment_Setting.class.getSimpleName()));
		assertFalse(main.isHome());
		home.performClick();
		host.idle(500);
		assertTrue(main.isHome());
		// from settings the back key returns home and the bar follows
		user.performClick();
		host.idle(500);
		back(main);
		assertTrue(main.isHome());
		assertTrue(home.isChecked());
		assertFalse(user.isChecked());
		// on home: once is a toast, a second press after 2 s is a first press again, then twice exits
		back(main);
		assertEquals(main.getString(R.string.str_exit_note), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// A real 2.1 s sleep, just over the 2 s window, so the next press counts as a first press
		// again.
		Thread.sleep(2100);
		back(main);
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	/**
	 * Returns false both when no fragment has that tag and when it exists but is hidden.
	 */
	private boolean shown(ActivityMain main, String tag) {
		android.support.v4.app.Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
		return f != null && f.isVisible();
	}

	/**
	 * Sends both the down and the up event, the way a key press arrives, then idles so the
	 * fragment switch and any toast are done.
	 */
	private void back(ActivityMain main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.idle(500);
	}
}
