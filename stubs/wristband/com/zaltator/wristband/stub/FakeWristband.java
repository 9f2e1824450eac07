package com.zaltator.wristband.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zaltator.wristband.BH_Structs;
import com.zaltator.wristband.dfu.DfuService;
import com.zaltator.wristband.function.UartService;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * A stand-in for the wristband, a device that is not here. It plays the band's side of the
 * protocol (the frames that BH_Commands writes and BH_Datas reads, the payloads of BH_Structs) over
 * Robolectric's Bluetooth shadows: while powered and in range it
 * shows up in every LE scan as a band named "Z2..." with its MAC address, offers the Nordic UART
 * service when the app connects, hears each write on RX and answers on TX. Every answer is built
 * from the state it holds: its clock, the profile, four alarms, name, MAC, firmware version,
 * battery, hourly steps, calories and distance (in 10 m) for today and six days back and a night's
 * sleep per day. It pushes a brief when today's step count changes. Control point 8 forgets the
 * pairing; control point 1 drops the link and brings it back as a DFU target named "DfuTarg" (at
 * the next address, last octet plus one) that offers the DFU service. There it answers Nordic's
 * legacy DFU protocol (the nRF5 SDK 11 bootloader's, the DFU library's LegacyDfuImpl speaks it) on
 * the control point 00001531-... and the packet characteristic 00001532-...: start with the image
 * sizes, the init packet, the image, validate, activate and reset; it keeps the image, checks its
 * length against the sizes and its CRC against the init packet, and after activate and reset it is
 * the band again, on the init packet's application version. The app's GATT clients share the
 * band's one link, as on a phone: each connects while the band is in range and in the mode it was
 * asked for, and it does not advertise while linked; a connection it cannot hear (out of range or
 * the wrong mode) waits for it up to 30 s, then fails with status 133. Everything runs on the main
 * looper (writes from other threads, like the DFU library's, are handed to it): tests move it on
 * with shadowOf(getMainLooper()).idleFor(...).
 */
public class FakeWristband {

	private static final String TAG = "FakeWristband";

	private static final UUID DFU_CONTROL_POINT_UUID = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
	private static final UUID DFU_PACKET_UUID = UUID.fromString("00001532-1212-efde-1523-785feabcd123");

	private static final int ADVERTISE_INTERVAL_MS = 500;
	// An attempt the band cannot hear fails like Android's own connection timeout.
	private static final int CONNECT_TIMEOUT_MS = 30000;
	// The band restarts as a DFU target this long after it acknowledged control point 1.
	private static final int DFU_RESTART_MS = 1000;
	private static final int GATT_ERROR = 133;
	private static final int MAX_PAYLOAD = 17;
	private static final int DAYS = 7;

	// legacy DFU: notifications on the control point, status codes, and what the packet bytes are
	private static final int DFU_RESPONSE = 0x10;
	private static final int DFU_RECEIPT = 0x11;
	private static final int DFU_SUCCESS = 1;
	private static final int DFU_INVALID_STATE = 2;
	private static final int DFU_NOT_SUPPORTED = 3;
	private static final int DFU_DATA_SIZE_EXCEEDS_LIMIT = 4;
	private static final int DFU_CRC_ERROR = 5;
	private static final int DFU_OPERATION_FAILED = 6;
	private static final int DFU_TYPE_APPLICATION = 4;
	private static final int EXPECT_NOTHING = 0;
	private static final int EXPECT_SIZES = 1;
	private static final int EXPECT_INIT = 2;
	private static final int EXPECT_IMAGE = 3;

	private final String address;
	private final String dfuAddress;
	private final String name;
	/**
	 * Every scan reports the same RSSI, -60, where a real band's signal strength changes with
	 * distance.
	 */
	private final int rssi = -60;

	private Handler handler;
	private boolean powered = false;
	private boolean inRange = true;
	private boolean dfuMode = false;
	private boolean paired = false;
	private boolean highSpeed = false;
	private final List<Link> links = new CopyOnWriteArrayList<Link>();
	private final List<Link> pending = new CopyOnWriteArrayList<Link>();

	private long clockOffset = 0;
	private int weight = 60;
	private int walkStride = 70;
	private int runStride = 90;
	private int sitLongAlarm = 0;
	private int stepsTarget = 10000;
	private int notifySwitch = 0;
	private int reachGoalDays = 0;
	private final int[][] alarms = new int[4][3];
	private int dfuType;
	private int expecting = EXPECT_NOTHING;
	private final int[] imageSizes = new int[3];
	private final ByteArrayOutputStream initPacket = new ByteArrayOutputStream();
	private final ByteArrayOutputStream image = new ByteArrayOutputStream();
	private boolean validated = false;
	private int packetsPerReceipt = 0;
	private int packetsSinceReceipt = 0;
	private int firmwareVersion = 10;
	private int battery = 4;

	private final int[][] steps = new int[DAYS][24];
	private final int[][] calories = new int[DAYS][24];
	private final int[][] distance = new int[DAYS][24];
	private final boolean[] recorded = new boolean[DAYS];
	private final int[][] sleep = new int[DAYS][24];
	private final int[][] sleepTimes = new int[DAYS][4];
	private final boolean[] slept = new boolean[DAYS];

	private String callText;
	private String messageText;

	public FakeWristband() {
		this("D0:5F:B8:21:4C:7E", "Z2-4C7E");
	}

	/**
	 * @param address upper-case MAC, as BluetoothAdapter.getRemoteDevice wants it
	 * @param name the advertised name (9 bytes at most go into device info)
	 */
	public FakeWristband(String address, String name) {
		this.address = address.toUpperCase();
		this.name = name;
		int last = Integer.parseInt(this.address.substring(15), 16);
		this.dfuAddress = this.address.substring(0, 15) + String.format("%02X", (last + 1) & 0xFF);
	}

	/** Registers with the default adapter and starts advertising on the main looper. */
	public void powerOn() {
		if (powered) {
			return;
		}
		powered = true;
		handler = new Handler(Looper.getMainLooper());
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Log.w(TAG, "no Bluetooth adapter: the band is never heard");
			return;
		}
		BluetoothDevice band = adapter.getRemoteDevice(address);
		shadowOf(band).setName(name);
		shadowOf(band).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt gatt) {
				attach(gatt, false);
			}
		});
		BluetoothDevice dfuTarget = adapter.getRemoteDevice(dfuAddress);
		shadowOf(dfuTarget).setName("DfuTarg");
		shadowOf(dfuTarget).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt gatt) {
				attach(gatt, true);
			}
		});
		handler.post(advertise);
	}

	/** Out of range drops the link and stops advertising; back in range advertises again. */
	public void setInRange(boolean inRange) {
		this.inRange = inRange;
		if (!inRange) {
			dropLinks();
		} else {
			retryPending();
		}
	}

	/** True while the app holds a UART link to the band. */
	public boolean isConnected() {
		for (Link l : current()) {
			if (!l.dfu) {
				return true;
			}
		}
		return false;
	}

	public String getAddress() {
		return address;
	}

	/** The address the band advertises from as a DFU target. */
	public String getDfuAddress() {
		return dfuAddress;
	}

	public boolean isInDfuMode() {
		return dfuMode;
	}

	/** Band clock minus phone clock, in milliseconds; a time write sets it. */
	public void setClockOffset(long offsetMillis) {
		clockOffset = offsetMillis;
	}

	public long getClockOffset() {
		return clockOffset;
	}

	/** Copies weight, strides, sit-long alarm, steps target, notify switch and reach-goal days. */
	public void setProfile(BH_Structs.BH_UserInfos profile) {
		weight = profile.weight & 0xFF;
		walkStride = profile.walk_stride & 0xFF;
		runStride = profile.run_stride & 0xFF;
		sitLongAlarm = profile.sit_long_alarm & 0xFF;
		stepsTarget = profile.steps_target;
		notifySwitch = profile.notifyswitch & 0xFF;
		reachGoalDays = profile.reachgoalday & 0xFFFF;
	}

	public BH_Structs.BH_UserInfos getProfile() {
		BH_Structs.BH_UserInfos profile = new BH_Structs.BH_UserInfos();
		profile.weight = weight;
		profile.walk_stride = walkStride;
		profile.run_stride = runStride;
		profile.sit_long_alarm = sitLongAlarm;
		profile.steps_target = stepsTarget;
		profile.notifyswitch = (byte) notifySwitch;
		profile.reachgoalday = reachGoalDays;
		return profile;
	}

	/**
	 * @param set bit 7 on, bits 0-6 Sunday..Saturday
	 */
	public void setAlarm(int index, int set, int hour, int minute) {
		alarms[index][0] = set & 0xFF;
		alarms[index][1] = hour & 0xFF;
		alarms[index][2] = minute & 0xFF;
	}

	/** Four rows of {set, hour, minute}. */
	public int[][] getAlarms() {
		int[][] copy = new int[4][];
		for (int i = 0; i < 4; i++) {
			copy[i] = alarms[i].clone();
		}
		return copy;
	}

	public void setFirmwareVersion(int version) {
		firmwareVersion = version & 0xFF;
	}

	/** 0 (empty) to 4 (full). */
	public void setBattery(int level) {
		battery = level;
	}

	/**
	 * One hour's record, daysAgo 0 (today, by the band's clock) to 6. Distance is in 10 m. A change
	 * of today's steps pushes a brief to a connected app.
	 */
	public void setHourly(int daysAgo, int hour, int steps, int calories, int distance) {
		int before = sum(this.steps[0]);
		this.steps[daysAgo][hour] = steps & 0xFFFF;
		this.calories[daysAgo][hour] = calories & 0xFFFF;
		this.distance[daysAgo][hour] = distance & 0xFFFF;
		recorded[daysAgo] = true;
		if (sum(this.steps[0]) != before && isConnected()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (Link to : current()) {
						if (!to.dfu) {
							send(to, readFrames(4, brief()));
						}
					}
				}
			});
		}
	}

	/**
	 * The night recorded under the date daysAgo days back (home shows today the record of daysAgo
	 * 1). hourly: 24 values, index = hour of day, or null for none.
	 */
	public void setSleep(int daysAgo, int startHour, int startMinute, int endHour, int endMinute, int[] hourly) {
		Arrays.fill(sleep[daysAgo], 0);
		if (hourly != null) {
			for (int i = 0; i < 24 && i < hourly.length; i++) {
				sleep[daysAgo][i] = hourly[i] & 0xFFFF;
			}
		}
		sleepTimes[daysAgo] = new int[] { startHour, startMinute, endHour, endMinute };
		slept[daysAgo] = true;
	}

	/** True from the first UART connection until control point 8. */
	public boolean isPaired() {
		return paired;
	}

	public boolean isHighSpeed() {
		return highSpeed;
	}

	/** The last call text received (command 0x3e), or null. */
	public String getReceivedCallText() {
		return callText;
	}

	/** The last message text received (command 0x3f), or null. */
	public String getReceivedMessageText() {
		return messageText;
	}

	/******************************** radio ********************************/

	private final Runnable advertise = new Runnable() {
		@Override
		public void run() {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (audible() && current().isEmpty()) {
				BluetoothDevice device = adapter.getRemoteDevice(dfuMode ? dfuAddress : address);
				byte[] record = scanRecord();
				// Only callbacks registered through BluetoothAdapter.startLeScan hear the band. A
				// BluetoothLeScanner scan never sees it, though it would see a real advertiser.
				for (BluetoothAdapter.LeScanCallback callback
						: new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
					callback.onLeScan(device, rssi, record);
				}
			}
			handler.postDelayed(this, ADVERTISE_INTERVAL_MS);
		}
	};

	private boolean audible() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return powered && inRange && adapter != null && adapter.isEnabled();
	}

	private boolean reachable(Link l) {
		return audible() && l.dfu == dfuMode && !shadowOf(l.gatt).isClosed();
	}

	/** The links, less those whose gatt the app closed (which drops them too). */
	private List<Link> current() {
		for (Link l : links) {
			if (shadowOf(l.gatt).isClosed()) {
				links.remove(l);
			}
		}
		return links;
	}

	/** Flags, complete local name, and the offered service when it still fits in 31 bytes. */
	private byte[] scanRecord() {
		byte[] nameBytes = utf8(dfuMode ? "DfuTarg" : name);
		UUID service = dfuMode ? DfuService.DFU_SERVICE_UUID : UartService.RX_SERVICE_UUID;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(2);
		out.write(0x01);
		out.write(0x06);
		out.write(nameBytes.length + 1);
		out.write(0x09);
		out.write(nameBytes, 0, nameBytes.length);
		if (out.size() + 18 <= 31) {
			out.write(17);
			out.write(0x07);
			long low = service.getLeastSignificantBits();
			long high = service.getMostSignificantBits();
			for (int i = 0; i < 8; i++) {
				out.write((int) (low >> (8 * i)) & 0xFF);
			}
			for (int i = 0; i < 8; i++) {
				out.write((int) (high >> (8 * i)) & 0xFF);
			}
		}
		return out.toByteArray();
	}

	/** A new BluetoothGatt from connectGatt: offer the services and connect when the band hears it. */
	private void attach(BluetoothGatt gatt, boolean dfu) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		Link l = new Link(gatt, dfu, shadow.getGattCallback());
		BluetoothGattService service;
		if (dfu) {
			service = new BluetoothGattService(DfuService.DFU_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(l.tx);
			service.addCharacteristic(new BluetoothGattCharacteristic(DFU_PACKET_UUID,
					BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
					BluetoothGattCharacteristic.PERMISSION_WRITE));
		} else {
			service = new BluetoothGattService(UartService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
					BluetoothGattCharacteristic.PERMISSION_WRITE));
			service.addCharacteristic(l.tx);
		}
		shadow.allowCharacteristicNotification(l.tx);
		shadow.addDiscoverableService(service);
		shadow.setGattCallback(l);
		handler.post(new Runnable() {
			@Override
			public void run() {
				request(l);
			}
		});
	}

	private void request(final Link l) {
		if (!reachable(l)) {
			waitFor(l);
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (reachable(l)) {
					shadowOf(l.gatt).notifyConnection(l.address());
				} else {
					waitFor(l);
				}
			}
		});
	}

	private void waitFor(final Link l) {
		if (pending.contains(l)) {
			return;
		}
		pending.add(l);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pending.remove(l) && !shadowOf(l.gatt).isClosed()) {
					Log.w(TAG, "connection attempt to " + l.address() + " timed out");
					l.app.onConnectionStateChange(l.gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
				}
			}
		}, CONNECT_TIMEOUT_MS);
	}

	private void retryPending() {
		for (Link l : pending) {
			if (reachable(l)) {
				pending.remove(l);
				request(l);
			}
		}
	}

	private void dropLinks() {
		for (Link l : links) {
			links.remove(l);
			Log.i(TAG, "dropping the link to " + l.address());
			shadowOf(l.gatt).notifyDisconnection(l.address());
		}
	}

	private void send(Link l, List<byte[]> frames) {
		if (!links.contains(l) || !l.notifying) {
			Log.w(TAG, "answer dropped: no link with TX notifications on");
			return;
		}
		for (byte[] frame : frames) {
			l.tx.setValue(frame);
			l.app.onCharacteristicChanged(l.gatt, l.tx, frame.clone());
		}
	}

	/**
	 * Stands between the shadow and the app's callback: forwards the callbacks the app uses, and tells the band
	 * about connection changes, the CCCD and each write. The answer to a write reaches the app later,
	 * from the main looper, as on a phone, where the DFU library looks for it only after its write returns.
	 */
	private class Link extends BluetoothGattCallback {
		/**
		 * Only the callbacks overridden below reach the app's callback. Others, such as
		 * onMtuChanged or onCharacteristicRead, end in BluetoothGattCallback's empty defaults,
		 * while a plain connection would deliver them to the app.
		 */
		final BluetoothGatt gatt;
		final boolean dfu;
		final BluetoothGattCallback app;
		final BluetoothGattCharacteristic tx;
		volatile boolean notifying = false;
		int writeId = -1;
		ByteArrayOutputStream written = new ByteArrayOutputStream();

		Link(BluetoothGatt gatt, boolean dfu, BluetoothGattCallback app) {
			this.gatt = gatt;
			this.dfu = dfu;
			this.app = app;
			// what the band notifies on: TX, or the DFU control point
			tx = dfu ? new BluetoothGattCharacteristic(DFU_CONTROL_POINT_UUID,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE)
					: new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID,
					BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
			tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		}

		String address() {
			return dfu ? dfuAddress : address;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (!reachable(this)) {
					// gatt.connect() on a band that is not there: no answer until it is.
					waitFor(this);
					return;
				}
				pending.remove(this);
				if (!links.contains(this)) {
					links.add(this);
				}
				if (!dfu) {
					paired = true;
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				pending.remove(this);
				links.remove(this);
				notifying = false;
				written.reset();
			}
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
			final byte[] packet = c.getValue() == null ? null : c.getValue().clone();
			final UUID uuid = c.getUuid();
			handler.post(new Runnable() {
				@Override
				public void run() {
					app.onCharacteristicWrite(g, c, status);
					if (packet == null || !links.contains(Link.this)) {
						return;
					}
					if (dfu) {
						dfuHear(Link.this, uuid, packet);
					} else if (UartService.RX_CHAR_UUID.equals(uuid)) {
						hear(Link.this, packet);
					}
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			app.onCharacteristicChanged(g, c);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
			app.onCharacteristicChanged(g, c, value);
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
			if (UartService.CCCD.equals(d.getUuid()) && d.getCharacteristic() == tx) {
				notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					app.onDescriptorWrite(g, d, status);
				}
			});
		}
	}

	/******************************** protocol ********************************/

	/** One packet written to RX: a read request, or a (part of a) write. */
	private void hear(Link l, byte[] packet) {
		if (packet.length < 3) {
			Log.w(TAG, "short packet ignored");
			return;
		}
		int id = packet[0] & 0xFF;
		int flags = packet[1] & 0xFF;
		int len = Math.min(packet[2] & 0xFF, packet.length - 3);
		if ((flags & 0x80) != 0) {
			send(l, readFrames(id, read(id)));
			return;
		}
		int seq = flags & 0x3F;
		if (seq <= 1 || id != l.writeId) {
			l.written.reset();
			l.writeId = id;
		}
		l.written.write(packet, 3, len);
		if ((flags & 0x40) == 0) {
			return;
		}
		byte[] payload = l.written.toByteArray();
		l.written.reset();
		l.writeId = -1;
		boolean ok = write(id, payload);
		send(l, Arrays.asList(ok ? new byte[] { (byte) id, 0x40, 0 } : new byte[] { (byte) id, 0x40, 1, 1 }));
	}

	/** The payload that answers a read; empty for an id the band does not know. */
	private byte[] read(int id) {
		switch (id) {
			case 0:
				return time();
			case 1:
				return profile();
			case 2:
				byte[] a = new byte[12];
				for (int i = 0; i < 4; i++) {
					a[3 * i] = (byte) alarms[i][0];
					a[3 * i + 1] = (byte) alarms[i][1];
					a[3 * i + 2] = (byte) alarms[i][2];
				}
				return a;
			case 3:
				return deviceInfo();
			case 4:
				return brief();
		}
		if (id >= 5) {
			int day = (id - 5) / 6;
			int kind = (id - 5) % 6;
			if (day < DAYS) {
				switch (kind) {
					case 0:
						return detail(day, steps[day], recorded[day], null);
					case 1:
						return detail(day, calories[day], recorded[day], null);
					case 2:
						return detail(day, distance[day], recorded[day], null);
					case 4:
						return detail(day, sleep[day], slept[day], sleepTimes[day]);
					case 5:
						return totals(day);
				}
			}
		}
		Log.w(TAG, "read of unknown id " + id);
		return new byte[0];
	}

	/** Applies a complete write; false when the band refuses it. */
	private boolean write(int id, byte[] p) {
		switch (id) {
			case 0:
				if (p.length < 6) {
					return false;
				}
				Calendar c = Calendar.getInstance();
				c.set(u16(p, 0), (p[2] & 0xFF) - 1, p[3] & 0xFF, p[4] & 0xFF, p[5] & 0xFF, p.length > 6 ? p[6] & 0xFF : 0);
				c.set(Calendar.MILLISECOND, 0);
				clockOffset = c.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
				return true;
			case 1:
				if (p.length < 11) {
					return false;
				}
				weight = p[0] & 0xFF;
				walkStride = p[1] & 0xFF;
				runStride = p[2] & 0xFF;
				sitLongAlarm = p[3] & 0xFF;
				stepsTarget = u32(p, 4);
				notifySwitch = p[8] & 0xFF;
				reachGoalDays = p.length > 11 ? u16(p, 10) : p[10] & 0xFF;
				int controlPoint = p[9] & 0xFF;
				if (controlPoint == 8) {
					Log.i(TAG, "unbind: pairing forgotten");
					paired = false;
				} else if (controlPoint == 1) {
					Log.i(TAG, "entering firmware upgrade");
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							expecting = EXPECT_NOTHING;
							validated = false;
							restart(true);
						}
					}, DFU_RESTART_MS);
				}
				return true;
			case 2:
				if (p.length < 12) {
					return false;
				}
				for (int i = 0; i < 4; i++) {
					setAlarm(i, p[3 * i], p[3 * i + 1], p[3 * i + 2]);
				}
				return true;
			case 0x3d:
				if (p.length < 1) {
					return false;
				}
				highSpeed = p[0] != 0;
				return true;
			case 0x3e:
				callText = text(p);
				Log.i(TAG, "call: " + callText);
				return true;
			case 0x3f:
				messageText = text(p);
				Log.i(TAG, "message: " + messageText);
				return true;
		}
		Log.w(TAG, "write to unknown id " + id);
		return false;
	}

	/** Drops every link and comes back in DFU mode or as the band. */
	private void restart(boolean inDfuMode) {
		dfuMode = inDfuMode;
		dropLinks();
		retryPending();
	}

	/******************************** legacy DFU ********************************/

	/** One write of the DFU library: an op code on the control point, or bytes on the packet characteristic. */
	private void dfuHear(Link l, UUID uuid, byte[] value) {
		if (DFU_PACKET_UUID.equals(uuid)) {
			dfuPacket(l, value);
			return;
		}
		if (!DFU_CONTROL_POINT_UUID.equals(uuid) || value.length == 0) {
			return;
		}
		int op = value[0] & 0xFF;
		switch (op) {
			case 1: // start DFU: the image type (application when absent), then the sizes on the packet characteristic
				dfuType = value.length > 1 ? value[1] & 0xFF : DFU_TYPE_APPLICATION;
				expecting = EXPECT_SIZES;
				validated = false;
				return;
			case 2: // init packet: start (0), its bytes on the packet characteristic, complete (1)
				if (value.length > 1 && value[1] == 0) {
					initPacket.reset();
					expecting = EXPECT_INIT;
				} else if (value.length > 1 && value[1] == 1 && expecting == EXPECT_INIT) {
					expecting = EXPECT_NOTHING;
					dfuRespond(l, op, initPacketValid() ? DFU_SUCCESS : DFU_OPERATION_FAILED);
				} else {
					dfuRespond(l, op, DFU_NOT_SUPPORTED);
				}
				return;
			case 3: // receive the image
				if (imageSizes[2] == 0) {
					dfuRespond(l, op, DFU_INVALID_STATE);
					return;
				}
				image.reset();
				packetsSinceReceipt = 0;
				expecting = EXPECT_IMAGE;
				return;
			case 4: // validate
				if (image.size() != imageSizes[2]) {
					dfuRespond(l, op, DFU_INVALID_STATE);
					return;
				}
				validated = initPacketValid() && crc16(image.toByteArray()) == u16(initPacket.toByteArray(), initPacket.size() - 2);
				dfuRespond(l, op, validated ? DFU_SUCCESS : DFU_CRC_ERROR);
				return;
			case 5: // activate and reset: the band again, on the new application
				if (validated) {
					firmwareVersion = initPacket.toByteArray()[4] & 0xFF;
					Log.i(TAG, "firmware " + firmwareVersion + " activated");
				}
				restart(false);
				return;
			case 6: // reset: the band again, on the old application
				restart(false);
				return;
			case 8: // a packet receipt every n packets, 0 for none
				packetsPerReceipt = value.length > 2 ? u16(value, 1) : 0;
				return;
		}
		// A legacy bootloader answers op code 7 with the number of image bytes it has received.
		// Here op 7, like any other unknown op, gets NOT_SUPPORTED.
		dfuRespond(l, op, DFU_NOT_SUPPORTED);
	}

	private void dfuPacket(Link l, byte[] value) {
		switch (expecting) {
			case EXPECT_SIZES: // soft device, bootloader and application sizes, or the application's alone
				expecting = EXPECT_NOTHING;
				Arrays.fill(imageSizes, 0);
				if (value.length == 12) {
					for (int i = 0; i < 3; i++) {
						imageSizes[i] = u32(value, 4 * i);
					}
				} else if (value.length == 4) {
					imageSizes[2] = u32(value, 0);
				}
				// A legacy bootloader also takes soft device and bootloader images. This one
				// accepts only an application image and answers anything else with NOT_SUPPORTED.
				// It also clears the application size, so a later op 3 gets INVALID_STATE.
				boolean applicationOnly = dfuType == DFU_TYPE_APPLICATION && imageSizes[0] == 0 && imageSizes[1] == 0
						&& imageSizes[2] > 0;
				if (!applicationOnly) {
					imageSizes[2] = 0;
				}
				dfuRespond(l, 1, applicationOnly ? DFU_SUCCESS : DFU_NOT_SUPPORTED);
				return;
			case EXPECT_INIT:
				initPacket.write(value, 0, value.length);
				return;
			case EXPECT_IMAGE:
				image.write(value, 0, value.length);
				if (image.size() >= imageSizes[2]) {
					expecting = EXPECT_NOTHING;
					dfuRespond(l, 3, image.size() == imageSizes[2] ? DFU_SUCCESS : DFU_DATA_SIZE_EXCEEDS_LIMIT);
				} else if (packetsPerReceipt > 0 && ++packetsSinceReceipt == packetsPerReceipt) {
					packetsSinceReceipt = 0;
					int n = image.size();
					send(l, Arrays.asList(new byte[] { DFU_RECEIPT, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) }));
				}
				return;
		}
		Log.w(TAG, "DFU packet out of turn ignored");
	}

	private void dfuRespond(Link l, int op, int status) {
		send(l, Arrays.asList(new byte[] { DFU_RESPONSE, (byte) op, (byte) status }));
	}

	/**
	 * The legacy init packet: device type(2) revision(2) application version(4) soft device count(2),
	 * that many soft device ids(2), then the image's CRC16(2).
	 */
	private boolean initPacketValid() {
		byte[] p = initPacket.toByteArray();
		return p.length >= 12 && p.length == 12 + 2 * u16(p, 8);
	}

	/** CRC-16/CCITT: polynomial 0x1021, initial value 0xFFFF. */
	private static int crc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}

	/** Read-flagged frames: one packet flagged last, or packets numbered from 1 with the last flagged. */
	private static List<byte[]> readFrames(int id, byte[] payload) {
		List<byte[]> frames = new ArrayList<byte[]>();
		int count = Math.max(1, (payload.length + MAX_PAYLOAD - 1) / MAX_PAYLOAD);
		for (int i = 0; i < count; i++) {
			int from = i * MAX_PAYLOAD;
			int len = Math.min(MAX_PAYLOAD, payload.length - from);
			byte[] frame = new byte[3 + len];
			frame[0] = (byte) id;
			frame[1] = (byte) (0x80 | (count > 1 ? i + 1 : 0) | (i == count - 1 ? 0x40 : 0));
			frame[2] = (byte) len;
			System.arraycopy(payload, from, frame, 3, len);
			frames.add(frame);
		}
		return frames;
	}

	private Calendar bandDay(int daysAgo) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(c.getTimeInMillis() + clockOffset);
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return c;
	}

	private byte[] time() {
		Calendar c = bandDay(0);
		int year = c.get(Calendar.YEAR);
		return new byte[] { (byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
				(byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
				(byte) c.get(Calendar.SECOND), (byte) (c.get(Calendar.DAY_OF_WEEK) - 1) };
	}

	private byte[] profile() {
		return new byte[] { (byte) weight, (byte) walkStride, (byte) runStride, (byte) sitLongAlarm,
				(byte) stepsTarget, (byte) (stepsTarget >> 8), (byte) (stepsTarget >> 16), (byte) (stepsTarget >> 24),
				(byte) notifySwitch, 0, (byte) reachGoalDays, (byte) (reachGoalDays >> 8) };
	}

	private byte[] deviceInfo() {
		byte[] p = new byte[16];
		String[] octets = address.split(":");
		for (int i = 0; i < 6; i++) {
			p[5 - i] = (byte) Integer.parseInt(octets[i], 16);
		}
		byte[] nameBytes = utf8(name);
		System.arraycopy(nameBytes, 0, p, 6, Math.min(9, nameBytes.length));
		p[15] = (byte) firmwareVersion;
		return p;
	}

	/** Today's totals; the band keeps no walk time or run records, so those fields are 0. */
	private byte[] brief() {
		int s = sum(steps[0]);
		int cal = sum(calories[0]);
		int dist = sum(distance[0]);
		int days = 0;
		for (int d = 0; d < DAYS; d++) {
			if (recorded[d] || slept[d]) {
				days++;
			}
		}
		return new byte[] { (byte) s, (byte) (s >> 8), (byte) cal, (byte) (cal >> 8), (byte) dist, (byte) (dist >> 8),
				0, 0, 0, 0, 0, 0, (byte) (s >> 16), 0, (byte) battery, (byte) days };
	}

	private byte[] totals(int day) {
		Calendar c = bandDay(day);
		int year = c.get(Calendar.YEAR);
		int s = sum(steps[day]);
		int cal = sum(calories[day]);
		int dist = sum(distance[day]);
		return new byte[] { (byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
				(byte) c.get(Calendar.DAY_OF_MONTH), (byte) s, (byte) (s >> 8), (byte) (s >> 16), (byte) (s >> 24),
				0, 0, 0, 0, (byte) cal, (byte) (cal >> 8), (byte) dist, (byte) (dist >> 8), 0, 0, 0, 0 };
	}

	/**
	 * 56 bytes: date, 24 hourly values, start and end time. Without times given they are the first
	 * and last hour that has a value. A day without records has year FFFF.
	 */
	private byte[] detail(int day, int[] hourly, boolean has, int[] times) {
		byte[] p = new byte[56];
		if (!has) {
			p[0] = (byte) 0xFF;
			p[1] = (byte) 0xFF;
			return p;
		}
		Calendar c = bandDay(day);
		int year = c.get(Calendar.YEAR);
		p[0] = (byte) year;
		p[1] = (byte) (year >> 8);
		p[2] = (byte) (c.get(Calendar.MONTH) + 1);
		p[3] = (byte) c.get(Calendar.DAY_OF_MONTH);
		int first = -1;
		int last = -1;
		for (int h = 0; h < 24; h++) {
			p[4 + 2 * h] = (byte) hourly[h];
			p[5 + 2 * h] = (byte) (hourly[h] >> 8);
			if (hourly[h] != 0) {
				if (first < 0) {
					first = h;
				}
				last = h;
			}
		}
		if (times == null) {
			times = first < 0 ? new int[4] : new int[] { first, 0, last, 59 };
		}
		for (int i = 0; i < 4; i++) {
			p[52 + i] = (byte) times[i];
		}
		return p;
	}

	/** Packets 1..n concatenated, as UTF-8, without trailing NUL padding. */
	private static String text(byte[] p) {
		int end = p.length;
		while (end > 0 && p[end - 1] == 0) {
			end--;
		}
		try {
			return new String(p, 0, end, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int u16(byte[] p, int at) {
		return (p[at] & 0xFF) | ((p[at + 1] & 0xFF) << 8);
	}

	private static int u32(byte[] p, int at) {
		return u16(p, at) | (u16(p, at + 2) << 16);
	}

	private static int sum(int[] values) {
		int total = 0;
		for (int v : values) {
			total += v;
		}
		return total;
	}
}
