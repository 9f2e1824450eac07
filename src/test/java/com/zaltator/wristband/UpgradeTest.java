/*
 * Carries a firmware upgrade from the settings page to the band. The upgrade dialog compares the
 * band's version with the stored newfm_build; confirming puts the band into DFU mode and opens the
 * upgrade page. There a file is chosen from a list and uploaded through the DFU library, whose
 * steps appear as percent texts, and the app then restarts from its splash and reads the new
 * version. The second test covers the refusals when there is no newer firmware, while a command is
 * running and while the band is away. openSettings starts the app connected and synced and opens
 * settings; upload clicks upload and asserts the refusal toast.
 */
package com.zaltator.wristband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The firmware upgrade from settings to the DFU library's upload. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	private final AppHost host = new AppHost(RuntimeEnvironment.getApplication());
	private ActivityMain main;

	/** The app started with the band connected and synced, on the settings page. */
	private void openSettings() throws Exception {
		host.bluetooth(true).rememberedBand();
		main = host.start();
		// Eight seconds for the connection and the start's sync.
		host.idle(8000);
		main.findViewById(R.id.ui_main_btn_user).performClick();
		host.idle(1000);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void upload(String refusal) {
		main.findViewById(R.id.ui_upgrade_btn_upload).performClick();
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upgradeUploadsTheChosenFirmwareToTheBandAndRestarts() throws Exception {
		host.band.setFirmwareVersion(11);
		openSettings();
		// no update server here: the app starts as before, with no update dialog
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("固件版本：v11", text(R.id.ui_user_tv_top));
		// a newer firmware downloaded, as the update check leaves it
		File fw = new File(Environment.getExternalStorageDirectory(), "ZaltaTor/firmware/z2_fw_12.zip");
		fw.getParentFile().mkdirs();
		Files.copy(Path.of(System.getProperty("basedir"), "stubs/updates/upgrade/z2_fw_12.zip"), fw.toPath());
		// commit writes at once, so the upgrade dialog reads these values on the next click.
		GlobalVariants.getSharedPreference(host.app).edit().putInt("newfm_build", 12).putString("newfm_version", "12").commit();

		main.findViewById(R.id.ui_usrconfig_btn_upgrade).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("当前固件版本： v11", ((TextView) dialog.findViewById(R.id.firmware_tv_nowversion)).getText().toString());
		assertEquals("最新固件版本： v12", ((TextView) dialog.findViewById(R.id.firmware_tv_newversion)).getText().toString());
		dialog.findViewById(R.id.firmware_btn_positive).performClick();
		host.idle(500);
		upload("升级设备未连接"); // the band has not come back as a DFU target yet
		host.idle(5000);
		assertTrue(host.band.isInDfuMode()); // control point 1 written
		TextView device = (TextView) main.findViewById(R.id.ui_itemdevice_tv_name);
		assertEquals("DfuTarg（已连接）", device.getText().toString());
		upload("请先选择升级文件");

		main.findViewById(R.id.ui_upgrade_btn_selectfile).performClick();
		// The picker dialog's list is the first child of its content view; it has one entry, the
		// zip copied above.
		ListView files = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, files.getCount());
		shadowOf(files).performItemClick(0);
		assertEquals(fw.getPath(), text(R.id.ui_upgrade_tv_filename));
		// Every text the percent label shows is recorded, since only the last one is still on
		// screen at the end.
		final List<String> shown = new ArrayList<String>();
		((TextView) main.findViewById(R.id.ui_upgrade_tv_percent)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		main.findViewById(R.id.ui_upgrade_btn_upload).performClick();
		// Real time, 100 ms a step and up to 60 s in total, because the upload runs outside the
		// main looper; it stops as soon as the restart activity has been started.
		for (int i = 0; i < 600 && shadowOf(host.app).peekNextStartedActivity() == null; i++) {
			host.idleReal(100);
		}
		// the library's steps on the upgrade page: starting, uploading, ..., done
		assertEquals(shown.toString(), "正在启动升级…", shown.get(0));
		assertTrue(shown.toString(), shown.contains("正在上传：0%"));
		assertEquals("升级完成", shown.get(shown.size() - 1));
		assertFalse(host.band.isInDfuMode());

		// the app restarts from its splash, connects to the band again and reads the new firmware
		Intent restart = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ActivitySplash.class.getName(), restart.getComponent().getClassName());
		// follow runs the restart intent as a fresh launch and returns the new main activity.
		main = host.follow(restart);
		host.idle(8000);
		main.findViewById(R.id.ui_main_btn_user).performClick();
		host.idle(1000);
		assertEquals("固件版本：v12", text(R.id.ui_user_tv_top));
	}

	@Test
	public void upgradeIsRefusedWithoutNewerFirmwareWhileBusyAndWhileDisconnected() throws Exception {
		openSettings();
		main.findViewById(R.id.ui_usrconfig_btn_upgrade).performClick();
		assertEquals("固件已是最新版本", ShadowToast.getTextOfLatestToast());
		// Saving starts a command, so the next upgrade click finds the queue busy and gets a
		// dialog rather than a toast.
		main.findViewById(R.id.ui_frag_user_btn_save).performClick(); // a command runs
		main.findViewById(R.id.ui_usrconfig_btn_upgrade).performClick();
		assertEquals("正在与手环通信，请稍后再试", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The command is given time to end, then the band is taken out of range.
		host.idle(3000);
		host.band.setInRange(false);
		host.idle(1000);
		main.findViewById(R.id.ui_usrconfig_btn_upgrade).performClick();
		assertEquals("手环未连接", ShadowToast.getTextOfLatestToast());
		// None of the refusals put the band into DFU mode.
		assertFalse(host.band.isInDfuMode());
	}
}
