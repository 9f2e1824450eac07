/*
 * Puts yesterday's hourly activity and two recorded nights on host.band, syncs, and opens one
 * detail chart, stepping home's date back a day first when asked. The checks read the chart's
 * first data set entry by entry and the total beside it, save a screenshot, then step the chart
 * page's own date back to a day without records. Expected totals are sums over DAY1, so changing
 * DAY1 means recomputing the strings in the tests.
 */
package com.zaltator.wristband.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.zaltator.wristband.ActivityMain;
import com.zaltator.wristband.AppHost;
import com.zaltator.wristband.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * After a sync, home's "more" buttons open the hourly charts of the chosen day; the day
 * before it has no records on the band. Screenshots go to target/chart_*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTest {
	/** Yesterday's steps, calories and distance (10 m) on the band, by hour. */
	static final int[][] DAY1 = new int[3][24];
	static {
		// Only hours 6 to 21 get values; the other eight hours stay 0.
		for (int h = 6; h < 22; h++) {
			DAY1[0][h] = 100 + 37 * h;
			DAY1[1][h] = 5 + h;
			DAY1[2][h] = 8 + 2 * h;
		}
	}

	AppHost host;
	ActivityMain main;

	/** Syncs with the band, steps home back to yesterday when asked, then taps a "more" button. */
	private void open(int more, boolean yesterday) throws Exception {
		host = new AppHost(RuntimeEnvironment.getApplication()).bluetooth(true);
		// Writes all 24 hours of DAY1 under day 1, yesterday, the zero hours included.
		for (int h = 0; h < 24; h++) host.band.setHourly(1, h, DAY1[0][h], DAY1[1][h], DAY1[2][h]);
		int[] night = new int[24]; // deep up to 50, light above; 0 inside the night counts as deep
		night[23] = 50; night[1] = 51; night[3] = night[4] = night[5] = 80; night[6] = 1; night[10] = 60;
		// Night 1, 22:30 to 06:45 with values, is shown for today. Night 2, 23:10 to 07:20 without
		// values, is shown for yesterday.
		host.band.setSleep(1, 22, 30, 6, 45, night);
		host.band.setSleep(2, 23, 10, 7, 20, null);
		main = host.rememberedBand().start();
		host.idle(15000);
		// Home's date widget steps back once, so the chart opens on yesterday's records.
		if (yesterday) back(R.id.ui_fragmain_timebtn);
		main.findViewById(more).performClick();
		host.idle(1000);
	}

	/** The date stepper's left arrow. */
	private void back(int dateWidget) {
		((ViewGroup) main.findViewById(dateWidget)).getChildAt(1).performClick();
		host.idle(500);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private IBarDataSet set(int chart) {
		return ((BarChart) main.findViewById(chart)).getData().getDataSets().get(0);
	}

	private float[] bars(int chart) {
		IBarDataSet set = set(chart);
		float[] vals = new float[set.getEntryCount()];
		// Values come in entry order, not by x index, so the comparison also fixes the order of
		// the 24 entries.
		for (int i = 0; i < vals.length; i++) vals[i] = set.getEntryForIndex(i).getVal();
		return vals;
	}

	private static float[] floats(int[] ints) {
		float[] f = new float[ints.length];
		for (int i = 0; i < f.length; i++) f[i] = ints[i];
		return f;
	}

	/**
	 * Robolectric ends the slide animations without the frame that drops the page slid out, so
	 * that is done here before the screen is saved.
	 */
	private void screenshot(String name) throws Exception {
		((ViewGroup) main.findViewById(R.id.ui_main_layout_content)).clearDisappearingChildren();
		AppHost.screenshot(main.getWindow().getDecorView(), new File("target/chart_" + name + ".png"));
	}

	/** The bars and total of the chosen day, and a screenshot. */
	private void shows(int chart, int[] hours, int total, String sum, String name) throws Exception {
		// Delta 0 means exact equality; the ints involved are small enough to be exact as floats.
		assertArrayEquals(floats(hours), bars(chart), 0);
		assertEquals(sum, text(total));
		screenshot(name);
	}

	/** The day before has no records on the band: zero bars, a zero total and the toast. */
	private void dayBefore(int date, int chart, int total, String zero) {
		back(date);
		assertArrayEquals(new float[24], bars(chart), 0);
		assertEquals(zero, text(total));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.prompt_norecord_detail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void steps() throws Exception {
		open(R.id.home_btn_more_step, true);
		// Steps are 100 + 37h over hours 6 to 21: 16 × 100 + 37 × 216 = 9592.
		shows(R.id.ui_barchart_steps, DAY1[0], R.id.ui_chartsteps_tv_steps, " 9592 ", "steps");
		// 9592 / 10000 = 95.92%, shown rounded to 96.
		assertEquals(" 96% ", text(R.id.ui_chartsteps_tv_goal)); // of the band's 10000
		dayBefore(R.id.ui_fragchart_steps_timebtn, R.id.ui_barchart_steps, R.id.ui_chartsteps_tv_steps, " 0 ");
		assertEquals(" 0% ", text(R.id.ui_chartsteps_tv_goal));
	}

	@Test
	public void calories() throws Exception {
		open(R.id.home_btn_more_calorie, true);
		// Calories are 5 + h: 16 × 5 + 216 = 296.
		shows(R.id.ui_barchart_calorie, DAY1[1], R.id.ui_chart_tv_calorie, " 296 ", "calories");
		dayBefore(R.id.ui_fragchart_calorie_timebtn, R.id.ui_barchart_calorie, R.id.ui_chart_tv_calorie, " 0 ");
	}

	@Test
	public void distance() throws Exception {
		open(R.id.home_btn_more_distance, true);
		// Distance is 8 + 2h in units of 10 m: 128 + 432 = 560, so 5600 m, shown as 5.60.
		shows(R.id.ui_barchart_distance, DAY1[2], R.id.ui_chartdistance_tv_dis, " 5.60 ", "distance");
		dayBefore(R.id.ui_fragchart_distance_timebtn, R.id.ui_barchart_distance, R.id.ui_chartdistance_tv_dis, " 0.00 ");
	}

	/** Sleep shows the night before the chosen day: yesterday shows the night of 23:10 to 07:20. */
	@Test
	public void sleep() throws Exception {
		open(R.id.home_btn_more_sleep, true);
		int[] flags = new int[24];
		for (int i = 2; i <= 10; i++) flags[i] = 4; // no values: the night from 23 to 7 is all deep
		shows(R.id.ui_barchart_sleep, flags, R.id.ui_chartsleep_tv_time, "08", "sleep");
		// 23:10 to 07:20 is 8 h 10 min. The deep time 09 is the count of deep bars: nine, from
		// hour 23 to hour 7.
		assertEquals("10 09 23 : 10 07 : 20", text(R.id.ui_chartsleep_tv_minute) + " " + text(R.id.ui_chartsleep_tv_deeptime) + " "
				+ text(R.id.ui_chartsleep_tv_starttime) + " " + text(R.id.ui_chartsleep_tv_endtime));
		back(R.id.ui_fragchart_sleep_timebtn); // no night recorded
		assertArrayEquals(new float[24], bars(R.id.ui_barchart_sleep), 0);
		assertEquals("-- -- --", text(R.id.ui_chartsleep_tv_time) + " " + text(R.id.ui_chartsleep_tv_deeptime) + " " + text(R.id.ui_chartsleep_tv_starttime));
	}

	/**
	 * Bar i is hour (21 + i) % 24 of the night before: 0 none, 4 deep (1 to 50, or no value between
	 * start and end hour), 8 light (over 50); deep bars take the first colour.
	 */
	@Test
	public void sleepDeepAndLight() throws Exception {
		open(R.id.home_btn_more_sleep, false);
		//              21 22 23 0  1  2  3  4  5  6  7  8  9 10
		int[] flags = { 0, 4, 4, 4, 8, 4, 8, 8, 8, 4, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		assertArrayEquals(floats(flags), bars(R.id.ui_barchart_sleep), 0);
		// Five bars are deep: hours 22, 23, 0, 2 and 6.
		assertEquals("05", text(R.id.ui_chartsleep_tv_deeptime));
		int deep = main.getResources().getColor(R.color.blue_chart_sleep), light = main.getResources().getColor(R.color.green_chart_sleep);
		IBarDataSet set = set(R.id.ui_barchart_sleep);
		// Every bar that is not deep, the empty ones included, must carry the light colour.
		for (int i = 0; i < 24; i++) assertEquals("bar " + i, flags[i] == 4 ? deep : light, set.getColor(i));
		screenshot("sleep_rule");
	}
}
