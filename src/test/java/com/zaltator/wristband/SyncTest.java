/*
 * Starts the app against host.band loaded with hourly steps, nights of sleep, an alarm and a
 * firmware version. It then checks that the start's sync sets the band's clock, stores totals,
 * details, the user row and the device row, and fills home's counters. It also checks that a brief
 * pushed later refreshes home and that the date stepper pages through stored days. startSynced
 * loads the data, makes start connect to the remembered band, and idles 15 s so the whole sync can
 * finish.
 */
package com.zaltator.wristband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltator.wristband.function.BH_SqlHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The start's sync fills the database and home; live briefs; the date stepper. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private final AppHost host = new AppHost(RuntimeEnvironment.getApplication()).bluetooth(true);
	private ActivityMain main;

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Today 6000 steps, 120 kcal, 1.80 km; yesterday 4321 steps; last night 23:20-06:45. */
	private void startSynced() throws Exception {
		// Hours 8 to 10 give 1000 + 2000 + 3000 = 6000 steps, 3 × 40 = 120 kcal and 3 × 60 = 180,
		// shown as "1.80", just as yesterday's 123 is shown as "1.23".
		for (int h = 8; h <= 10; h++) host.band.setHourly(0, h, 1000 * (h - 7), 40, 60);
		host.band.setHourly(1, 12, 4321, 77, 123);
		// 23:20 to 06:45 is 7 h 25 min, which home shows as 7 and 25.
		host.band.setSleep(1, 23, 20, 6, 45, null);
		main = host.rememberedBand().start();
		host.idle(15000);
	}

	@Test
	public void startConnectsSetsClockStoresAndShowsTheBandsData() throws Exception {
		// The band's clock starts two hours off; after the sync it must be within 2 s.
		host.band.setClockOffset(-2 * 3600 * 1000L);
		host.band.setAlarm(0, 0xFF, 6, 45);
		host.band.setFirmwareVersion(23);
		startSynced();
		assertTrue(Math.abs(host.band.getClockOffset()) < 2000);
		assertEquals("已连接", text(R.id.ui_home_tv_connectstate));
		assertEquals("6000", text(R.id.ui_mainitem_step_tv_num));
		assertEquals("120", text(R.id.ui_mainitem_calorie_tv_num));
		assertEquals("1.80", text(R.id.ui_mainitem_distance_tv_num));
		assertEquals("7", text(R.id.ui_mainitem_sleep_tv_num));
		assertEquals("25", text(R.id.ui_mainitem_sleep_tv_minute));
		assertEquals("06:45", text(R.id.ui_home_btn_alarm1));
		BH_SqlHandler db = new BH_SqlHandler(host.app);
		int[] t = MDateUtils.getTodayDateInts(), y = MDateUtils.afterDateInts(t[0], t[1], t[2], -1);
		assertEquals(4321, db.querySportTotals(y[0], y[1], y[2]).totalsteps);
		// Index 10 of today's hourly record is hour 10, which was loaded with 3000 steps.
		assertEquals(3000, db.querySportsDetail(5, t[0], t[1], t[2]).recordInts[10]);
		assertEquals(10000, db.queryUserInfos().steps_target);
		// The version is read from the table directly, since the handler is not used to query it
		// here.
		Cursor c = db.getReadableDatabase().rawQuery("select version from BH_DeviceInfo", null);
		assertTrue(c.moveToFirst());
		assertEquals(23, c.getInt(0));
	}

	@Test
	public void aBriefPushedByTheBandRefreshesHomesSteps() throws Exception {
		startSynced();
		host.band.setHourly(0, 11, 500, 20, 30);
		host.idle(500);
		assertEquals("6500", text(R.id.ui_mainitem_step_tv_num));
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void theDateStepperShowsPastDaysFromTheDatabaseAndStopsAtToday() throws Exception {
		// This night ends yesterday morning, 7 h 30 min, and it is what home shows for yesterday;
		// today shows the night that ended this morning.
		host.band.setSleep(2, 22, 0, 5, 30, null);
		startSynced();
		ViewGroup stepper = (ViewGroup) main.findViewById(R.id.ui_fragmain_timebtn);
		View left = stepper.getChildAt(1), right = stepper.getChildAt(2);
		String today = ((TextView) stepper.getChildAt(0)).getText().toString();
		// the style's 18sp, at three pixels a dp
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, main.getResources().getDisplayMetrics()),
				((TextView) stepper.getChildAt(0)).getTextSize(), 0.5f);
		left.performClick();
		assertEquals("4321", text(R.id.ui_mainitem_step_tv_num));
		assertEquals("77", text(R.id.ui_mainitem_calorie_tv_num));
		assertEquals("1.23", text(R.id.ui_mainitem_distance_tv_num));
		assertEquals("7", text(R.id.ui_mainitem_sleep_tv_num));
		assertEquals("30", text(R.id.ui_mainitem_sleep_tv_minute));
		// Six days back lies past the days the band sends, so nothing is stored: every counter
		// shows zero and a no-record toast appears.
		for (int i = 0; i < 5; i++) left.performClick(); // six days back: the band sends totals for 0-5
		assertEquals("0", text(R.id.ui_mainitem_step_tv_num));
		assertEquals("0.00", text(R.id.ui_mainitem_distance_tv_num));
		assertEquals("0", text(R.id.ui_mainitem_sleep_tv_num));
		assertEquals("没有当天的记录", ShadowToast.getTextOfLatestToast());
		// Seven clicks from six days back include one past today; the stepper stays on today and
		// hides its right arrow.
		for (int i = 0; i < 7; i++) right.performClick();
		assertEquals(today, ((TextView) stepper.getChildAt(0)).getText().toString());
		assertEquals(View.GONE, right.getVisibility());
		assertEquals("6000", text(R.id.ui_mainitem_step_tv_num));
	}
}
