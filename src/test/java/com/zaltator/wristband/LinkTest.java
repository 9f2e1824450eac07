/*
 * Drives the whole app through AppHost and its FakeWristband, with Bluetooth on. The tests cover a
 * link lost and regained through the background scan, MyBleScanService reporting the band once,
 * and call notifications that reach the band only while the call switch is on. A local
 * ContentProvider answers contact lookups so the call text can carry a name.
 */
package com.zaltator.wristband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.zaltator.wristband.function.BH_Commands;
import com.zaltator.wristband.function.MyBleScanService;
import com.zaltator.wristband.widget.ItemSwitchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The link comes back after the band drops; calls reach the band. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	/**
	 * JUnit creates a new instance for each test, so every test gets a fresh host, band and set of
	 * local broadcast receivers.
	 */
	private final AppHost host = new AppHost(RuntimeEnvironment.getApplication()).bluetooth(true);
	private ActivityMain main;

	/**
	 * Reads from the main screen, so main must be set before this is called.
	 */
	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void aDroppedLinkComesBackThroughTheBackgroundScanAndSyncsAgain() throws Exception {
		main = host.rememberedBand().start();
		// Gives the app time to connect and finish its first sync before the band drops.
		host.idle(15000);
		host.band.setInRange(false);
		host.idle(2000);
		assertEquals("未连接", text(R.id.ui_home_tv_connectstate));
		// While the link is down, the app has started the background scan service.
		assertNotNull(host.service(MyBleScanService.class));
		host.band.setHourly(0, 9, 1234, 50, 60); // walked while away: no link, no push
		host.band.setClockOffset(30000); // within 60 s: left alone
		host.band.setInRange(true);
		// Time for the scan to find the band again, reconnect and sync.
		host.idle(15000);
		assertTrue(host.band.isConnected());
		assertEquals("已连接", text(R.id.ui_home_tv_connectstate));
		// The home screen shows the step count recorded while the band was away, so a sync ran
		// after the reconnect.
		assertEquals("1234", text(R.id.ui_mainitem_step_tv_num));
		// The band's clock offset is unchanged, so the app did not rewrite the band's time.
		assertEquals(30000, host.band.getClockOffset());
	}

	@Test
	public void theBackgroundScanReportsTheBandOnceAndStops() {
		// An array, so the anonymous receiver can change the count.
		final int[] found = {0};
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				found[0]++;
			}
		}, new IntentFilter(MyBleScanService.ACTION_MYBLESCANSERVICE_FOUND));
		host.band.powerOn();
		Intent scan = new Intent(host.app, MyBleScanService.class).putExtra("scanAddress", host.band.getAddress());
		// Built directly rather than through AppHost, so this service is not one of the host's
		// tracked started services.
		Robolectric.buildService(MyBleScanService.class, scan).create().startCommand(0, 1);
		host.idle(90000); // past the scan window and the minute's pause
		// Exactly one report, although the band stays powered and in range for the whole 90
		// seconds.
		assertEquals(1, found[0]);
	}

	/** The host's Contacts: PhoneLookup knows one number. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A single display_name column. Only a lookup whose last path segment is the known
			// number gets a row, and any other number gets an empty cursor.
			MatrixCursor cursor = new MatrixCursor(new String[] { "display_name" });
			if (uri.getLastPathSegment().equals("13800138000")) cursor.addRow(new Object[] { "张三" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// The remaining operations do nothing, since the app only reads from this provider.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aRingingCallReachesTheBandWithTheContactNameOnlyWhileTheCallSwitchIsOn() throws Exception {
		// Registered under the contacts authority, so the app's lookup URIs under that authority
		// reach this provider.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		BH_Structs.BH_UserInfos profile = host.band.getProfile();
		// The band's stored profile has the call switch on before the start, so the app reads the
		// switch as on when it syncs.
		profile.notifyswitch = BH_Commands.BH_NOTIFY_SWITCH_CALL;
		host.band.setProfile(profile);
		main = host.rememberedBand().start();
		host.idle(15000);
		main.findViewById(R.id.ui_main_btn_user).performClick(); // settings: the call switch is on and starts BH_NotifyService
		host.idle(1000);
		TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// Rings with the number that Contacts knows.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800138000");
		host.idle(2000);
		// The band receives the contact's name followed by the call suffix.
		assertEquals("张三来电", host.band.getReceivedCallText());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		((ItemSwitchView) main.findViewById(R.id.ui_fragusr_switch_callnotify)).ui_btn_switch.performClick();
		main.findViewById(R.id.ui_frag_user_btn_save).performClick();
		host.idle(2000);
		// The band's stored switch is now 0.
		assertEquals(0, host.band.getProfile().notifyswitch);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
		host.idle(2000);
		// The text is still the first call's text, so nothing was sent for the second ring.
		assertEquals("张三来电", host.band.getReceivedCallText());
	}
}
