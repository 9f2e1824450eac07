/*
 * Feeds FakeWristband two days of hourly walking and a night's sleep, lets the app connect and
 * sync, then saves the main screen as a PNG and prints its visible texts.
 */
package com.zaltator.wristband;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: `mvn test -Dtest=RunApp`. Bluetooth on, the band stand-in remembered and in range,
 * the app started from its launcher; the screen it reaches goes to target/runapp.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
	@Test
	public void run() throws Exception {
		AppHost host = new AppHost(RuntimeEnvironment.getApplication());
		host.bluetooth(true);
		// the band's state: a day's walking today and yesterday, and last night's sleep
		for (int hour = 7; hour <= 21; hour++) {
			// Today's steps rise with the hour: 580 at hour 7 and 1140 at hour 21.
			host.band.setHourly(0, hour, 300 + 40 * hour, 15 + hour, 21 + hour);
			host.band.setHourly(1, hour, 500, 25, 35);
		}
		host.band.setSleep(1, 22, 30, 6, 45, null);
		host.rememberedBand();
		ActivityMain main = host.start();
		host.idle(15000);
		// basedir is set by Maven. Without it, the parent is null and the path resolves against
		// the working directory.
		System.out.println(AppHost.screenshot(main.getWindow().getDecorView(), new File(System.getProperty("basedir"), "target/runapp.png")));
	}
}
