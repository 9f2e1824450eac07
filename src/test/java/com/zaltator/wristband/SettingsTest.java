/*
 * Runs the settings flows end to end through AppHost: pairing from a scan list that keeps only the
 * band's name family, a pairing that completes after the activity was stopped, the band's info in
 * settings and About, and removing the band successfully and unsuccessfully. The helpers share
 * state. startConnected sets main, and settings, text and prefs all read through it or through the
 * host's application preferences. Each test builds on a connected or freshly started main screen.
 */
package com.zaltator.wristband;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Pairing, the band's info in settings and About, removing the band. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Bluetooth is not turned on here, because each test enables it itself.
	 */
	private final AppHost host = new AppHost(RuntimeEnvironment.getApplication());
	private ActivityMain main;

	private void startConnected() throws Exception {
		main = host.bluetooth(true).rememberedBand().start();
		// Ten seconds to connect. The assertion that follows makes a failed connection show up
		// here rather than in the flow being tested.
		host.idle(10000);
		assertTrue(host.band.isConnected());
	}

	private void settings() {
		main.findViewById(R.id.ui_main_btn_user).performClick();
		// Half a second lets the settings fragment appear.
		host.idle(500);
	}

	private TextView text(int id) {
		return (TextView) main.findViewById(id);
	}

	private SharedPreferences prefs() {
		return GlobalVariants.getSharedPreference(host.app);
	}

	@Test
	public void pairListsOnlyZ2BandsConnectsAndRemembersIt() throws Exception {
		// Powered but not remembered, so the app starts unpaired and stays disconnected.
		host.band.powerOn();
		main = host.bluetooth(true).start();
		settings();
		// not connected: the scan row, no name or battery
		assertEquals(main.getString(R.string.btn_scandevice), text(R.id.ui_user_tv_top).getText().toString());
		assertFalse(main.findViewById(R.id.frag_setting_tv_devicename).isShown());
		assertFalse(main.findViewById(R.id.ui_user_img_batvolume).isShown());
		main.findViewById(R.id.ui_userconfig_btn_scan).performClick();
		host.idle(1500);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).setName("Other");
		// Feeds two scan results to every LE callback the app registered: one named Other and one
		// with no name set.
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
			cb.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -50, new byte[0]);
			cb.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:66"), -50, new byte[0]);
		}
		host.idle(1000);
		ListView list = (ListView) main.findViewById(R.id.ui_scandevice_lv_device);
		// Only one row passes the filter, and it carries the band's name.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Z2-4C7E", ((TextView) row.findViewById(R.id.ui_itemdevice_tv_name)).getText().toString());
		// Tapping the row starts the connection. Five seconds let it finish and let the app store
		// the band.
		list.performItemClick(row, 0, 0);
		host.idle(5000);
		assertTrue(host.band.isConnected());
		assertEquals(host.band.getAddress(), prefs().getString("deviceAddr", null));
		assertEquals("Z2-4C7E", prefs().getString("deviceName", null));
		assertTrue(main.isHome());
	}

	/** The band connects while the user is away from the app: back on the scan page, the pairing completes. */
	@Test
	public void aPairingThatConnectsWhileTheAppIsAwayCompletesOnReturn() throws Exception {
		host.band.powerOn();
		main = host.bluetooth(true).start();
		settings();
		main.findViewById(R.id.ui_userconfig_btn_scan).performClick();
		host.idle(2500);
		ListView list = (ListView) main.findViewById(R.id.ui_scandevice_lv_device);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Leaves the app the way a user would, saving state before the stop, while the connection
		// completes in the background.
		host.main.pause().saveInstanceState(new Bundle()).stop();
		host.idle(5000);
		assertTrue(host.band.isConnected());
		host.main.restart().resume();
		host.idle(1000);
		// On return, no dialog from the pairing is left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(host.band.getAddress(), prefs().getString("deviceAddr", null));
		assertTrue(main.isHome());
	}

	@Test
	public void settingsShowsBandInfoAndAboutShowsVersions() throws Exception {
		host.band.setFirmwareVersion(12);
		// Both values are set before the start, so the first sync carries them.
		host.band.setBattery(2);
		startConnected();
		settings();
		assertEquals("Z2", text(R.id.frag_setting_tv_devicename).getText().toString());
		// Once connected, the top row shows the firmware version where the scan entry was.
		assertEquals(main.getString(R.string.setting_fm_version_txt) + 12, text(R.id.ui_user_tv_top).getText().toString());
		ImageView bat = (ImageView) main.findViewById(R.id.ui_user_img_batvolume);
		assertTrue(bat.isShown());
		// Battery level 2 selects the matching icon resource.
		assertEquals(R.drawable.icon_bat_2, shadowOf(bat.getDrawable()).getCreatedFromResId());
		main.findViewById(R.id.setting_btn_about).performClick();
		host.idle(500);
		assertEquals(main.getString(R.string.about_app_version_txt) + "1.0", text(R.id.about_appversion).getText().toString());
		assertEquals(main.getString(R.string.about_firmware_version_txt) + 12, text(R.id.about_fmversion).getText().toString());
	}

	@Test
	public void removeBandUnbindsForgetsItAndNextStartStaysDisconnected() throws Exception {
		startConnected();
		settings();
		main.findViewById(R.id.ui_usrconfig_btn_remove).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.alert_txt_removedevice), shadowOf(dialog).getMessage().toString());
		// Confirms the removal dialog, which unbinds the band and clears the stored address.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(3000);
		assertFalse(host.band.isPaired());
		assertFalse(host.band.isConnected());
		assertTrue(ShadowToast.showedToast(main.getString(R.string.prompt_unbind_success)));
		assertFalse(prefs().contains("deviceAddr"));
		assertTrue(main.isHome());
		// the next start does not reconnect
		host.main.pause().stop().destroy();
		host.start();
		host.idle(10000);
		assertFalse(host.band.isConnected());
	}

	/** A removal the band never hears fails; the next save is a plain save, not another removal. */
	@Test
	public void aFailedRemovalLeavesTheNextSaveAPlainOne() throws Exception {
		startConnected();
		settings();
		main.findViewById(R.id.ui_usrconfig_btn_remove).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The band leaves range right after the confirmation, so the removal never reaches it and
		// the stored address stays.
		host.band.setInRange(false);
		host.idle(1000);
		assertTrue(prefs().contains("deviceAddr"));
		host.band.setInRange(true);
		host.idle(15000);
		assertTrue(host.band.isConnected());
		// After the reconnect, save acts as an ordinary settings save: its toast is the success
		// one, and the band stays paired.
		main.findViewById(R.id.ui_frag_user_btn_save).performClick();
		host.idle(2000);
		assertEquals(main.getString(R.string.prompt_setting_success), ShadowToast.getTextOfLatestToast());
		assertTrue(host.band.isPaired());
	}
}
