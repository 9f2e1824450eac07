/*
 * Runs the app's update check on start against an HTTPS server on the loopback interface that
 * serves files from stubs/updates or from a temporary copy. It covers the offer dialog,
 * downloading and refusing the app package, a mandatory update with failed and cancelled
 * downloads, bodies sent without a length, and a device type with no entry. serve builds the TLS
 * context from a PKCS12 keystore, records every requested path, and answers 404 for missing files
 * or for the first apkFailures package requests. until polls while moving the main looper because
 * the fetches run on other threads, and stopServer shuts the server down after each test.
 */
package com.zaltator.wristband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zaltator.wristband.widget.Dialog_AppUpdate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The update check on start, against stubs/updates served over TLS on 127.0.0.1 port 443. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final AppHost host = new AppHost(RuntimeEnvironment.getApplication());
	private final List<String> served = new CopyOnWriteArrayList<String>();
	/**
	 * The place the firmware download is expected to land; the tests compare its bytes and check
	 * whether its folder exists.
	 */
	private final File firmware = new File(Environment.getExternalStorageDirectory(), "ZaltaTor/firmware/z2_fw_12.zip");
	/**
	 * Stays null in a test that never calls serve, which is why stopServer checks it.
	 */
	private HttpsServer server;
	/** How many requests for the app package fail first, and whether files then come without a length. */
	private int apkFailures;
	private boolean withoutLength;
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void mountStorage() {
		// Marked as mounted so the app writes its downloads to external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void serve(final Path root) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// The basedir system property must point at the project root, or the keystore is not
		// found.
		keys.load(new FileInputStream(Path.of(System.getProperty("basedir"), "stubs/updates/tls.p12").toFile()), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		// Only the server's own key is needed, so trust managers and the random source are left
		// null.
		tls.init(kmf.getKeyManagers(), null, null);
		// A backlog of 0 lets the system pick its default.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			served.add(path);
			// substring(1) drops the leading slash so the path resolves under root. Because the
			// existence check comes first, a missing package never uses up a failure. With
			// apkFailures = 1, the first request sees 1 > 0 and fails, leaving 0; the next sees 0
			// and is served.
			if (!Files.exists(root.resolve(path.substring(1))) || (path.endsWith(".apk") && apkFailures-- > 0)) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(root.resolve(path.substring(1)));
			exchange.sendResponseHeaders(200, withoutLength ? 0 : body.length); // 0: chunked, no length
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	/** The fetches and downloads run on their own threads: move the main looper until done. */
	private void until(BooleanSupplier done) {
		// Moves the looper 100 ms at a time and fails after 20 s of wall-clock time.
		for (long deadline = System.currentTimeMillis() + 20000; !done.getAsBoolean(); host.idle(100)) {
			if (System.currentTimeMillis() > deadline) fail("timed out");
		}
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void startOffersTheNewAppRefusesAnUnsignedOneAndDownloadsTheFirmware() throws Exception {
		serve(Path.of(System.getProperty("basedir"), "stubs/updates"));
		ActivityMain main = host.bluetooth(true).rememberedBand().start();
		until(() -> ShadowDialog.getLatestDialog() instanceof Dialog_AppUpdate);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("当前版本：v1.0", text(dialog, R.id.appupdate_tv_nowversion));
		assertEquals("最新版本：v1.1", text(dialog, R.id.appupdate_tv_newversion));
		assertEquals("1. 修复闹钟保存问题\n2. 优化睡眠统计", text(dialog, R.id.appupdate_tv_message));

		final TextView positive = (TextView) dialog.findViewById(R.id.dialog_btn_positive);
		positive.performClick();
		// The button turns to the install label once the package download has finished.
		until(() -> positive.getText().toString().equals("安装"));
		assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.dialog_progressbar)).getProgress());
		assertEquals("已下载:0k/0k", text(dialog, R.id.dialog_tv_download));
		File apk = new File(Environment.getExternalStorageDirectory(), "ZaltaTor/wristband_1.1.apk");
		assertTrue(apk.exists());
		// not this app's signed package: refused, deleted, retry offered
		positive.performClick();
		host.idle(100);
		assertEquals("重试", positive.getText().toString());
		assertFalse(apk.exists());
		assertNull(shadowOf(host.app).getNextStartedActivity());

		// The firmware download runs apart from the dialog; it is done when the newfm_build
		// preference reaches 12.
		until(() -> GlobalVariants.getSharedPreference(host.app).getInt("newfm_build", 0) == 12);
		assertArrayEquals(Files.readAllBytes(Path.of(System.getProperty("basedir"), "stubs/updates/upgrade/z2_fw_12.zip")), Files.readAllBytes(firmware.toPath()));
		dialog.dismiss();
		// After the dialog is dismissed, the settings page's upgrade dialog shows the version
		// taken from the downloaded firmware info.
		main.findViewById(R.id.ui_main_btn_user).performClick();
		host.idle(1000);
		main.findViewById(R.id.ui_usrconfig_btn_upgrade).performClick();
		assertEquals("最新固件版本： v12", text(ShadowDialog.getLatestDialog(), R.id.firmware_tv_newversion));
	}

	/**
	 * A mandatory update can be neither dismissed nor ignored; its failed download is retried, a
	 * retry can be cancelled, and a package and a firmware sent without a length arrive whole.
	 */
	@Test
	public void aMandatoryUpdateIsRetriedUntilItsPackageArrives() throws Exception {
		Path stub = Path.of(System.getProperty("basedir"), "stubs/updates/upgrade");
		// The new folder's parent becomes the server root, so requests for /upgrade/... find the
		// copied files.
		Path root = tmp.newFolder("upgrade").toPath().getParent();
		String json = new String(Files.readAllBytes(stub.resolve("android_upgrade.json")), "UTF-8");
		// The flag is flipped by an exact text replace; if the stub's spelling differed, the file
		// would stay optional and the isCancelable assert would fail.
		Files.write(root.resolve("upgrade/android_upgrade.json"), json.replace("\"UpdateMandatory\":false", "\"UpdateMandatory\":true").getBytes("UTF-8"));
		for (String file : new String[] {"wristband_1.1.apk", "firmware_upgrade.json", "z2_fw_12.zip"}) {
			Files.copy(stub.resolve(file), root.resolve("upgrade").resolve(file));
		}
		// One failed package request, and every file then sent chunked.
		apkFailures = 1;
		withoutLength = true;
		serve(root);
		host.bluetooth(true).start();
		until(() -> ShadowDialog.getLatestDialog() instanceof Dialog_AppUpdate);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		final TextView positive = (TextView) dialog.findViewById(R.id.dialog_btn_positive);
		TextView negative = (TextView) dialog.findViewById(R.id.dialog_btn_negative);
		// A mandatory update offers no way to ignore it, so the negative button is hidden.
		assertFalse(negative.isShown());
		positive.performClick(); // the server fails the first download
		until(() -> positive.getText().toString().equals("重试"));
		assertEquals("退出", negative.getText().toString());
		positive.performClick(); // a retry runs and can be cancelled
		// This second request is served, since no failures remain, but it is cancelled before it
		// ends; only the third request arrives whole.
		assertEquals("取消", positive.getText().toString());
		positive.performClick();
		until(() -> positive.getText().toString().equals("重试"));
		positive.performClick(); // the package, sent without a length
		until(() -> positive.getText().toString().equals("安装"));
		assertArrayEquals(Files.readAllBytes(stub.resolve("wristband_1.1.apk")),
				Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "ZaltaTor/wristband_1.1.apk").toPath()));
		until(() -> GlobalVariants.getSharedPreference(host.app).getInt("newfm_build", 0) == 12);
		assertArrayEquals(Files.readAllBytes(stub.resolve("z2_fw_12.zip")), Files.readAllBytes(firmware.toPath()));
	}

	@Test
	public void noEntryForThisDeviceTypeOffersAndDownloadsNothing() throws Exception {
		Path root = tmp.newFolder("upgrade").toPath().getParent();
		// Renaming the device type in both files leaves no entry that matches the app's device.
		for (String json : new String[] {"android_upgrade.json", "firmware_upgrade.json"}) {
			String text = new String(Files.readAllBytes(Path.of(System.getProperty("basedir"), "stubs/updates/upgrade", json)), "UTF-8");
			Files.write(root.resolve("upgrade").resolve(json), text.replace("bh_z2", "bh_z9").getBytes("UTF-8"));
		}
		serve(root);
		host.bluetooth(true).start();
		// (other test runs on this machine may ask the server too: count nothing)
		until(() -> served.contains("/upgrade/firmware_upgrade.json"));
		host.idle(2000);
		assertNull(ShadowDialog.getLatestDialog());
		// The firmware folder is never created, so nothing was downloaded.
		assertFalse(firmware.getParentFile().exists());
	}
}
