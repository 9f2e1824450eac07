/*
 * Edits the user page after a sync (name, height, weight, strides, step target, and the call and
 * SMS switches), then saves. It checks what reached host.band and the row that queryUserInfos
 * returns. The notify service is checked around the switch clicks, before the save, so turning a
 * switch on must start it by itself.
 */
package com.zaltator.wristband.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.NumberPicker;

import com.zaltator.wristband.ActivityMain;
import com.zaltator.wristband.AppHost;
import com.zaltator.wristband.BH_Structs;
import com.zaltator.wristband.R;
import com.zaltator.wristband.function.BH_NotifyService;
import com.zaltator.wristband.widget.ItemConfigView;
import com.zaltator.wristband.widget.ItemSwitchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The profile edited in settings goes to the band and the database; the switches start BH_NotifyService. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	ActivityMain main;

	/** Opens a row's pickers and turns them to the shown values. */
	private void set(int row, String... shown) {
		ItemConfigView item = (ItemConfigView) main.findViewById(row);
		item.performClick();
		NumberPicker[] pickers = { item.ui_numpicker1, item.ui_numpicker2 };
		for (int i = 0; i < shown.length; i++)
			AppHost.turn(pickers[i], Arrays.asList(pickers[i].getDisplayedValues()).indexOf(shown[i]));
	}

	@Test
	public void saveProfile() throws Exception {
		AppHost host = new AppHost(RuntimeEnvironment.getApplication()).bluetooth(true);
		main = host.rememberedBand().start();
		host.idle(15000);
		main.findViewById(R.id.ui_main_btn_user).performClick();
		host.idle(1000);
		((EditText) main.findViewById(R.id.ui_item_edt_username)).setText("Ann");
		set(R.id.ui_fragusr_item_height, "175");
		set(R.id.ui_fragusr_item_weight, "70", "2");
		set(R.id.ui_fragusr_item_walkstride, "60", "5");
		set(R.id.ui_fragusr_item_steptarget, "8000", "500");
		// Not running after the sync alone.
		assertNull(host.service(BH_NotifyService.class));
		((ItemSwitchView) main.findViewById(R.id.ui_fragusr_switch_callnotify)).ui_btn_switch.performClick();
		((ItemSwitchView) main.findViewById(R.id.ui_fragusr_switch_smsnotify)).ui_btn_switch.performClick();
		host.idle(1000);
		assertNotNull(host.service(BH_NotifyService.class));
		main.findViewById(R.id.ui_frag_user_btn_save).performClick();
		host.idle(2000);

		assertEquals(main.getString(R.string.prompt_setting_success), ShadowToast.getTextOfLatestToast());
		BH_Structs.BH_UserInfos band = host.band.getProfile();
		// Two-picker rows add up: weight 70 + 2 = 72, walk stride 60 + 5 = 65, target 8000 + 500 =
		// 8500. With both switches on, the switch value is 3.
		assertEquals("72 65 90 8500 3", band.weight + " " + band.walk_stride + " " + band.run_stride + " " + band.steps_target + " " + band.notifyswitch);
		BH_Structs.BH_UserInfos saved = main.getBh_datas().queryUserInfos();
		// The database row holds the same profile plus the name and height.
		assertEquals("Ann 175 72 65 8500 3", saved.usrname + " " + saved.height + " " + saved.weight + " " + saved.walk_stride + " "
				+ saved.steps_target + " " + saved.notifyswitch);
	}
}
