/*
 * Only getNotificationTarget is overridden, so every upload step comes unchanged from the
 * library's DfuBaseService. The library asks for this activity when it builds its notification
 * intent.
 */
package com.zaltator.wristband.dfu;

import android.app.Activity;

import com.zaltator.wristband.ActivityMain;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The firmware upload, done by the DFU library; its notification opens the app's main screen.
 */
public class MyDfuBaseService extends DfuBaseService {

	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return ActivityMain.class;
	}
}
