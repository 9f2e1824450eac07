/*
 * Drives the alarm pages under Robolectric against host.band, whose alarms are set before the sync
 * and read back after a save. Every click is followed by host.idle, so queued work and band
 * replies run before the next view is read.
 */
package com.zaltator.wristband.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.zaltator.wristband.ActivityMain;
import com.zaltator.wristband.AppHost;
import com.zaltator.wristband.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Home's alarm "more" button, an alarm's switch, time and week days, saved to the band. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // all seven week days in view
public class AlarmTest {
	AppHost host;
	ActivityMain main;

	/** Syncs with the band, whose alarm 1 has the given set byte at 06:00, and opens the alarms. */
	private void start(int set) throws Exception {
		host = new AppHost(RuntimeEnvironment.getApplication()).bluetooth(true);
		host.band.setAlarm(0, set, 6, 0);
		main = host.rememberedBand().start();
		// The long idle lets the start-up sync read the band's alarms before the alarm page is
		// opened.
		host.idle(15000);
		tap(R.id.home_btn_more_alarm);
	}

	private void tap(int id) {
		main.findViewById(id).performClick();
		// Each tap idles one second so the page change and any band exchange finish before the
		// next view is read.
		host.idle(1000);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Searches depth first and returns the first Switch found, the view itself included, or null.
	 * Callers click the result directly, so a row with no Switch ends in a NullPointerException.
	 */
	private static Switch switchIn(View view) {
		if (view instanceof Switch) return (Switch) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Switch s = switchIn(((ViewGroup) view).getChildAt(i));
				if (s != null) return s;
			}
		return null;
	}

	private void pick(int id, int value) {
		AppHost.turn((NumberPicker) main.findViewById(id), value);
	}

	/** On the time page: opens the week days, flips the given ones (0 = Sunday), comes back. */
	private String flipDays(int... days) {
		tap(R.id.ui_frag_alarmset_btn_week);
		ListView list = (ListView) main.findViewById(R.id.ui_frag_weekselec_listv);
		// getChildAt counts laid-out rows, so index d is week day d only while all seven rows are
		// on screen.
		for (int d : days) switchIn(list.getChildAt(d)).performClick();
		tap(R.id.alarm_weekselec_btn_back);
		return text(R.id.ui_frag_alarmset_btn_week);
	}

	private String string(int id) {
		return main.getString(id);
	}

	@Test
	public void saveAlarm() throws Exception {
		start(0);
		switchIn(main.findViewById(R.id.ui_fraga_alarmset_item1)).performClick();
		tap(R.id.ui_fraga_alarmset_item1);
		pick(R.id.ui_frag_alarmset_hour, 7);
		pick(R.id.ui_frag_alarmset_minute, 30);
		flipDays(1, 2, 3, 4, 5);
		tap(R.id.alarm_timeselect_btn_back);
		tap(R.id.ui_frag_alarm_btn_save);
		// Start byte 0, plus the switch bit 0x80, plus Monday to Friday (bits 1 to 5: 0x02 + 0x04
		// + 0x08 + 0x10 + 0x20 = 0x3E) gives 0xBE at 07:30. The other three slots stay zero.
		assertArrayEquals(new int[][] { { 0x80 | 0x3E, 7, 30 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } }, host.band.getAlarms());
		assertEquals(string(R.string.prompt_alarm_setting_success), ShadowToast.getTextOfLatestToast());
		tap(R.id.ui_frag_alarm_btn_back);
		CheckBox alarm1 = (CheckBox) main.findViewById(R.id.ui_home_btn_alarm1);
		CheckBox alarm2 = (CheckBox) main.findViewById(R.id.ui_home_btn_alarm2);
		assertTrue(alarm1.isChecked() && !alarm2.isChecked());
		assertEquals("07:30 关", alarm1.getText() + " " + alarm2.getText());

		tap(R.id.home_btn_more_alarm);
		// Clicked without tap's idle, so the band can go out of range before the save's exchange
		// runs.
		main.findViewById(R.id.ui_frag_alarm_btn_save).performClick();
		host.band.setInRange(false); // the link drops before the band answers: the save fails with the reason
		host.idle(1000);
		assertEquals(string(R.string.err_txt_connection_break), ShadowToast.getTextOfLatestToast());
	}

	/** The time page names the week days of bits 0 (Sunday) to 6, with the switch bit 0x80 set. */
	@Test
	public void weekTexts() throws Exception {
		start(0x80 | 0x7F);
		tap(R.id.ui_fraga_alarmset_item1);
		assertEquals(string(R.string.alarm_everyday), text(R.id.ui_frag_alarmset_btn_week));
		// The flips build on each other. Every day (0xFF) minus Sunday and Saturday leaves the
		// workdays. Minus Monday to Friday then leaves none. Monday and Wednesday are added next,
		// and finally Tuesday, Thursday, Friday and Saturday.
		assertEquals(string(R.string.alarm_workday), flipDays(0, 6));
		assertEquals(string(R.string.alarm_noday), flipDays(1, 2, 3, 4, 5));
		assertEquals("周一,周三", flipDays(1, 3));
		assertEquals("周一,周二,周三,周四,周五,周六", flipDays(2, 4, 5, 6)); // the workdays and Saturday
	}
}
