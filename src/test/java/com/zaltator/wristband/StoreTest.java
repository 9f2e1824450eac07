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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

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
		feed(datas, 4, bytes(0xE8, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1));
		assertEquals(1000, datas.querySportTotals(t[0], t[1], t[2]).totalsteps);
		feed(datas, 10, totals(t[0], t[1], t[2], 1500, 0, 0));
		assertEquals(1500, datas.querySportTotals(t[0], t[1], t[2]).totalsteps);
		feed(datas, 4, bytes(0x40, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1));
		assertEquals(1600, datas.querySportTotals(t[0], t[1], t[2]).totalsteps);
	}

	@Test
	public void readStampsSurviveARestartAndDaysTurnAtMidnight() {
		long midnight = MDateUtils.getTodayDate();
		TimeStamp.setLasttimeReadOldDetail_Steps(app, midnight + 1);
		TimeStamp.setLasttimeReadTodayDetail_Steps(app, MDateUtils.getNowtime() - 10 * 60 * 1000);
		TimeStamp.lasttimeReadOldDetail_Steps = TimeStamp.lasttimeReadTodayDetail_Steps = 0;
		TimeStamp.initAllStamp(app);
		assertFalse(TimeStamp.compareDateStamp(TimeStamp.lasttimeReadOldDetail_Steps));
		assertFalse(TimeStamp.compareStamp(TimeStamp.lasttimeReadTodayDetail_Steps, TimeStamp.INTERVAL_READTODAYDETAIL));
		assertTrue(TimeStamp.compareStamp(0, 3600001, TimeStamp.INTERVAL_READTODAYDETAIL));
		assertTrue(TimeStamp.compareDateStamp(midnight - 1000)); // read at 23:59:59 yesterday
		Calendar c = Calendar.getInstance();
		c.set(2016, Calendar.MARCH, 5, 0, 0, 0);
		assertEquals(c.getTimeInMillis() / 1000, MDateUtils.getDate(2016, 3, 5) / 1000);
		int[] t = MDateUtils.getTodayDateInts();
		int[] y = MDateUtils.afterDateInts(t[0], t[1], t[2], -1);
		assertTrue(MDateUtils.isToday(t[0], t[1], t[2]));
		assertFalse(MDateUtils.isToday(y[0], y[1], y[2]));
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
