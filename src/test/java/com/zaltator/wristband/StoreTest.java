/*
 * Checks what BH_Datas and BH_SqlHandler keep of each read, and the TimeStamp and MDateUtils date
 * helpers. ProtocolTest's feed passes a frame for a command id into BH_Datas as if it came from
 * the band, and querySportsDetail or querySportTotals read back what was stored. Ids 5 and 10
 * carry day 0 and replace their row on every read; ids 11 and 16 carry day 1 and replace it only
 * once, after which it stays; id 4 carries a brief that overwrites today's totals. The cursor test
 * counts every cursor the handler opens through a factory, and the stamp test saves stamps, clears
 * them and reloads them.
 */
package com.zaltator.wristband;

import static com.zaltator.wristband.ProtocolTest.bytes;
import static com.zaltator.wristband.ProtocolTest.detail;
import static com.zaltator.wristband.ProtocolTest.feed;
import static com.zaltator.wristband.ProtocolTest.totals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

import com.zaltator.wristband.function.BH_SqlHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** What the database keeps of each read (BH_SqlHandler's tags), the read stamps and the date rules. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void todayStaysOpenAndAPastDayIsKeptOnceReadAsPast() {
		BH_Datas datas = new BH_Datas(app);
		// details: day 0 is replaced by each read; the next day's read as day 1 replaces it once more, then it is kept
		feed(datas, 5, detail(2016, 3, 5, 9, 100));
		feed(datas, 5, detail(2016, 3, 5, 9, 200));
		assertEquals(200, datas.querySportsDetail(5, 2016, 3, 5).recordInts[9]);
		feed(datas, 11, detail(2016, 3, 5, 9, 300));
		feed(datas, 11, detail(2016, 3, 5, 9, 400));
		assertEquals(300, datas.querySportsDetail(5, 2016, 3, 5).recordInts[9]);
		// totals: the same for day 0 (10) and day 1 (16)
		feed(datas, 10, totals(2016, 3, 5, 5000, 0, 0));
		feed(datas, 16, totals(2016, 3, 5, 9000, 0, 0));
		feed(datas, 16, totals(2016, 3, 5, 9500, 0, 0));
		assertEquals(9000, datas.querySportTotals(2016, 3, 5).totalsteps);
		// today's row: the brief overwrites it, day-0 totals replace the brief
		int[] t = MDateUtils.getTodayDateInts();
		// The last writer wins on today's row: the brief gives 1000, day-0 totals then give 1500,
		// and a later brief gives 1600.
		feed(datas, 4, bytes(0xE8, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1));
		assertEquals(1000, datas.querySportTotals(t[0], t[1], t[2]).totalsteps);
		feed(datas, 10, totals(t[0], t[1], t[2], 1500, 0, 0));
		assertEquals(1500, datas.querySportTotals(t[0], t[1], t[2]).totalsteps);
		feed(datas, 4, bytes(0x40, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1));
		assertEquals(1600, datas.querySportTotals(t[0], t[1], t[2]).totalsteps);
	}

	@Test
	public void everySaveAndReadClosesItsCursors() {
		final List<Cursor> cursors = new ArrayList<Cursor>();
		// Every cursor the handler opens goes through this factory and is kept, so the test can
		// check afterwards that each one was closed.
		BH_SqlHandler sql = new BH_SqlHandler(app, "BH_SportsData.db", (db, driver, table, query) -> {
			Cursor c = new SQLiteCursor(driver, table, query);
			cursors.add(c);
			return c;
		}, 1);
		sql.insertDeviceInfo(new BH_Structs.BH_DeviceInfo(bytes(3, 0x80, 16, 1, 2, 3, 4, 5, 6, 'Z', '2', 0, 0, 0, 0, 0, 0, 0, 11)));
		BH_Structs.BH_UserInfos user = new BH_Structs.BH_UserInfos();
		sql.insertUserInfo(user);
		sql.insertUserInfo(user); // the second save updates and reads the row back
		BH_Structs.BH_SportBrief brief = new BH_Structs.BH_SportBrief();
		brief.year = 2016;
		brief.month = brief.day = 1;
		sql.insertSportsBrief(brief);
		BH_Structs.BH_SportTotals totals = new BH_Structs.BH_SportTotals();
		totals.year = 2016;
		totals.month = totals.day = 2;
		sql.insertSportsTotal(totals, false);
		sql.insertSportsTotal(totals, false); // a kept row: returns early
		BH_Structs.BH_SportDetails detail = new BH_Structs.BH_SportDetails();
		detail.year = 2016;
		detail.month = detail.day = 2;
		detail.recordBytes = new byte[48];
		sql.insertSportsDetail(5, detail, false);
		assertEquals(0, sql.queryUserInfos().steps_target);
		assertEquals(0, sql.querySportTotals(2016, 2, 2).totalsteps);
		assertEquals(0, sql.querySportsDetail(5, 2016, 2, 2).recordInts[0]);
		// The count pins how many queries the saves and reads above make; one more query in any of
		// them changes it.
		assertEquals(11, cursors.size());
		for (Cursor c : cursors) assertTrue(c.isClosed());
	}

	@Test
	public void readStampsSurviveARestartAndDaysTurnAtMidnight() {
		long midnight = MDateUtils.getTodayDate();
		// Both stamps are stored, then the static fields are zeroed to act like a restart, so
		// initAllStamp must read them back from storage.
		TimeStamp.setLasttimeReadOldDetail_Steps(app, midnight + 1);
		TimeStamp.setLasttimeReadTodayDetail_Steps(app, MDateUtils.getNowtime() - 10 * 60 * 1000);
		TimeStamp.lasttimeReadOldDetail_Steps = TimeStamp.lasttimeReadTodayDetail_Steps = 0;
		TimeStamp.initAllStamp(app);
		// A read one millisecond after today's midnight counts as today, so no new read of old
		// details is due.
		assertFalse(TimeStamp.compareDateStamp(TimeStamp.lasttimeReadOldDetail_Steps));
		assertFalse(TimeStamp.compareStamp(TimeStamp.lasttimeReadTodayDetail_Steps, TimeStamp.INTERVAL_READTODAYDETAIL));
		// A gap of 3600001 ms, just over an hour, is enough for a new read of today's details,
		// while ten minutes is not.
		assertTrue(TimeStamp.compareStamp(0, 3600001, TimeStamp.INTERVAL_READTODAYDETAIL));
		// One second before midnight is yesterday, so a new read is due.
		assertTrue(TimeStamp.compareDateStamp(midnight - 1000)); // read at 23:59:59 yesterday
		Calendar c = Calendar.getInstance();
		c.set(2016, Calendar.MARCH, 5, 0, 0, 0);
		// Calendar.set leaves the current milliseconds in place, so both values are compared in
		// whole seconds.
		assertEquals(c.getTimeInMillis() / 1000, MDateUtils.getDate(2016, 3, 5) / 1000);
		int[] t = MDateUtils.getTodayDateInts();
		int[] y = MDateUtils.afterDateInts(t[0], t[1], t[2], -1);
		assertTrue(MDateUtils.isToday(t[0], t[1], t[2]));
		assertFalse(MDateUtils.isToday(y[0], y[1], y[2]));
		// Across the year boundary and onto a leap day.
		assertArrayEquals(new int[] { 2015, 12, 31 }, MDateUtils.afterDateInts(2016, 1, 1, -1));
		assertArrayEquals(new int[] { 2016, 2, 29 }, MDateUtils.afterDateInts(2016, 2, 28, 1));
		// sleep across midnight
		assertArrayEquals(new int[] { 8, 15 }, MDateUtils.calcTimeDiff(22, 30, 6, 45));
		assertArrayEquals(new int[] { 0, 20 }, MDateUtils.calcTimeDiff(23, 50, 0, 10));
		// the 12-hour clock: noon is 12 PM, midnight 12 AM
		assertEquals("12:05 PM 12:05 AM 01:30 PM 11:59 AM", MDateUtils.getTime(12, 5, true) + " " + MDateUtils.getTime(0, 5, true) + " "
				+ MDateUtils.getTime(13, 30, true) + " " + MDateUtils.getTime(11, 59, true));
		// the clock written to the band: weekday 0 = Sunday .. 6 = Saturday
		int iso = Integer.parseInt(new SimpleDateFormat("u").format(new Date()));
		assertEquals(iso % 7, MDateUtils.getNowTimeBytes()[7]);
	}
}
