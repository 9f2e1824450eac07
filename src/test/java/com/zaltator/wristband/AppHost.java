/*
 * The host owns the Application and a FakeWristband. Tests configure it first with bluetooth and
 * rememberedBand, then call start. start binds UartService and DfuService, then follow launches
 * the launcher activity and builds ActivityMain from whatever activity intent the launcher
 * started. idle advances the main looper in 100 ms steps, and after each step runServices creates
 * or destroys the services the app started or stopped. Those services are kept in started by class
 * name, where service() can find them.
 */
package com.zaltator.wristband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zaltator.wristband.dfu.DfuService;
import com.zaltator.wristband.function.UartService;
import com.zaltator.wristband.stub.FakeWristband;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Does Android's part for the start example and the tests, and no more: builds the services the
 * app binds and registers their binders, creates the services it starts, starts the launcher
 * activity and follows the started activity to the main screen.
 */
public final class AppHost {
	public final Application app;
	public final FakeWristband band = new FakeWristband();
	/**
	 * Set by start, and the same instance the app receives when it binds.
	 */
	public UartService uartService;
	/**
	 * Replaced on each follow. A main screen that is finishing is destroyed before its replacement
	 * is built.
	 */
	public ActivityController<ActivityMain> main;
	public android.app.Activity launcher;
	/**
	 * Keyed by the service's class name. Entries are added on the first start request and removed
	 * when the service stops.
	 */
	private final Map<String, ServiceController<? extends Service>> started = new HashMap<String, ServiceController<? extends Service>>();

	public AppHost(Application app) {
		this.app = app;
		// A new process: no receivers registered by an earlier test's app hear this one's broadcasts.
		try {
			for (Class<?> cls : new Class<?>[] { android.support.v4.content.LocalBroadcastManager.class,
					androidx.localbroadcastmanager.content.LocalBroadcastManager.class }) {
				// Clears the static mInstance of both LocalBroadcastManager classes, so the next
				// getInstance builds a fresh manager with no receivers from an earlier test.
				java.lang.reflect.Field instance = cls.getDeclaredField("mInstance");
				instance.setAccessible(true);
				instance.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Bluetooth on or off before the start. */
	public AppHost bluetooth(boolean enabled) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
		return this;
	}

	/** A band the app paired with earlier, powered and in range. */
	public AppHost rememberedBand() {
		// commit writes the preferences synchronously, so the address and name are already there
		// when the app reads them at start.
		GlobalVariants.getSharedPreference(app).edit()
				.putString("deviceAddr", band.getAddress())
				.putString("deviceName", "Z2").commit();
		band.powerOn();
		return this;
	}

	/** Starts the launcher activity named in the manifest and follows it to the main screen. */
	public ActivityMain start() throws Exception {
		// Built and bound before the launch, so the app's bindService gets this binder.
		// runServices skips start requests for this class for the same reason.
		uartService = bind(UartService.class, Robolectric.buildService(UartService.class).create().get());
		bind(DfuService.class, Robolectric.buildService(DfuService.class).create().get());
		// The launch intent comes from the manifest's launcher entry for this package.
		return follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * Starts the activity of a launch intent, the launcher's or the one the app restarts with, and
	 * follows it to the main screen; a main screen the app finished is destroyed first.
	 */
	public ActivityMain follow(Intent launch) throws Exception {
		// Covers the case where the app finished its main screen to restart itself: only one
		// ActivityMain is kept alive.
		if (main != null && main.get().isFinishing()) {
			main.pause().stop().destroy();
		}
		Class<?> launcher = Class.forName(launch.getComponent().getClassName());
		// setup drives the launcher through create, start and resume.
		this.launcher = Robolectric.buildActivity(launcher.asSubclass(android.app.Activity.class), launch).setup().get();
		// Two seconds of looper time let the launcher start its next activity before that intent
		// is read.
		idle(2000);
		Intent next = shadowOf(app).getNextStartedActivity();
		// Whatever activity the launcher started, its intent is used to build ActivityMain.
		main = Robolectric.buildActivity(ActivityMain.class, next).setup();
		idle(3000);
		return main.get();
	}

	private <T extends Service> T bind(Class<T> cls, T service) {
		ShadowApplication shadowApp = shadowOf(app);
		Intent intent = new Intent(app, cls);
		// Registers the binder from the service's own onBind, so a bindService for that component
		// connects to this instance.
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
				service.onBind(intent));
		return service;
	}

	/** Lets the main looper run for the given time, creating and stopping services as the app asks. */
	public void idle(long millis) {
		// Time runs in 100 ms steps, so a value that is not a multiple of 100 rounds up. For
		// example, idle(150) runs two steps, 200 ms in all.
		for (long done = 0; done < millis; done += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			runServices();
		}
	}

	/** As idle, in real time too, for work the app hands to a thread of its own (the DFU library's). */
	public void idleReal(long millis) throws InterruptedException {
		// The real sleep gives the other thread time to run, and each step then also processes 100
		// ms of looper work.
		for (long done = 0; done < millis; done += 100) {
			Thread.sleep(100);
			idle(100);
		}
	}

	@SuppressWarnings("unchecked")
	private void runServices() {
		ShadowApplication shadowApp = shadowOf(app);
		Intent intent;
		// Drains every start request the app made since the last step.
		while ((intent = shadowApp.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(UartService.class.getName())) continue; // built and bound above
			ServiceController<? extends Service> controller = started.get(name);
			try {
				if (controller == null) {
					// Only the first start of a class creates it. Later starts reuse the
					// controller and only deliver the new intent.
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
					started.put(name, controller);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Every delivery uses flags 0 and start id 1.
			controller.withIntent(intent).startCommand(0, 1);
		}
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			// Removing the controller means a later start request creates the service again. A
			// stop for a class never started here is ignored.
			ServiceController<? extends Service> controller = started.remove(intent.getComponent().getClassName());
			if (controller != null) controller.destroy();
		}
	}

	public Service service(Class<? extends Service> cls) {
		ServiceController<? extends Service> controller = started.get(cls.getName());
		// Returns null if the service was never started or has already stopped.
		return controller == null ? null : controller.get();
	}

	/** Turns a number picker to a value as a finger would: the picker's listener hears the change. */
	public static void turn(NumberPicker picker, int value) {
		int old = picker.getValue();
		// setValue alone does not call the change listener, so the listener is called next with
		// the old and new values.
		picker.setValue(value);
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
	}

	/** Saves what the screen shows as a PNG and returns the texts on it, one a line. */
	public static String screenshot(View decor, File png) throws Exception {
		// Uses the view's current size, so the view must already be laid out: a zero width or
		// height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		StringBuilder texts = new StringBuilder();
		collectTexts(decor, texts);
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// An invisible or gone view hides its whole subtree, so none of its texts are collected.
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty texts are skipped. Buttons are TextViews, so their labels are collected too.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
		}
	}
}
