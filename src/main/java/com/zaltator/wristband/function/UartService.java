/*
 * Owns one GATT link to the band and the CommandQueue fed by it. connect calls connectGatt, and
 * the callback discovers services, checks for the UART service and writes the TX CCCD. Only when
 * that write succeeds does onReady set CONNECTED and broadcast ACTION_GATT_CONNECTED. Each TX
 * notification is copied, given to CommandQueue.dealReply on the main thread and rebroadcast. An
 * unexpected drop cancels queued commands and starts MyBleScanService for the saved address, whose
 * found broadcast reconnects unless the app cancelled or set an upgrade drop. initialize must run
 * before connect.
 */
package com.zaltator.wristband.function;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zaltator.wristband.Interface_UpdateData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The link to the band over the Nordic UART service: the app writes commands to RX and the band
 * notifies its replies on TX, which go to the owned CommandQueue.
 */
public class UartService extends Service {
	private final static String TAG = UartService.class.getSimpleName();

	public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final static String ACTION_GATT_CONNECTED = "com.zaltator.uart.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.zaltator.uart.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.zaltator.uart.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.zaltator.uart.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.zaltator.uart.EXTRA_DATA";
	public final static String DEVICE_DOES_NOT_SUPPORT_UART = "com.zaltator.uart.DEVICE_DOES_NOT_SUPPORT_UART";

	/** The expected drop after control point 1: the band restarts as a DFU target. */
	public static final int DISCONNECT_TYPE_UPGRADE = 769;

	/**
	 * CONNECTING covers everything from the connect call through discovery and the CCCD write.
	 * Only CONNECTED makes isGattConnected true.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	/** BLE writes carry at most 20 bytes: 3 header bytes and up to 17 payload bytes. */
	private static final int PACKET_PAYLOAD_MAX = 17;
	/**
	 * The sequence number has 6 bits, so a text is capped at 63 packets, that is 63 * 17 = 1071
	 * payload bytes.
	 */
	private static final int PACKET_COUNT_MAX = 0x3f;

	private BluetoothAdapter mBluetoothAdapter;
	private volatile BluetoothGatt mBluetoothGatt;
	private String mBluetoothDeviceAddress;
	/**
	 * Written both from GATT callbacks and from the main or caller thread, hence volatile.
	 */
	private volatile int mConnectionState = STATE_DISCONNECTED;
	/**
	 * Set whenever the app ends a link itself. The connected callback, onLinkLost and
	 * bandFoundReceiver all check it. connect clears it only after dropping the old link.
	 */
	private volatile boolean mCancelledByApp = false;
	/**
	 * connect resets this to 0, so an upgrade mark only covers the link it was set on.
	 */
	private volatile int mDisconnectType = 0;

	private CommandQueue mCommandQueue;
	private Handler mMainHandler;

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public UartService getService() {
			return UartService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Bound to the main looper, so work from GATT callbacks that touches the queue is posted
		// here and the queue is only used on the main thread.
		mMainHandler = new Handler(Looper.getMainLooper());
		mCommandQueue = new CommandQueue(CommandQueue.BH_CMD_IDLE, this);

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		// Registered in onCreate and unregistered in onDestroy, so both receivers live exactly as
		// long as the service, bound or not.
		lbm.registerReceiver(bandFoundReceiver, new IntentFilter(MyBleScanService.ACTION_MYBLESCANSERVICE_FOUND));
		IntentFilter notifyFilter = new IntentFilter();
		notifyFilter.addAction(BH_NotifyService.ACTION_NOTIFYCATION_CALL);
		notifyFilter.addAction(BH_NotifyService.ACTION_NOTIFYCATION_SMS);
		lbm.registerReceiver(notificationReceiver, notifyFilter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(bandFoundReceiver);
		lbm.unregisterReceiver(notificationReceiver);
		// Marked cancelled first, so a connected callback that arrives later closes its GATT.
		// Because the field is already null, onLinkLost only closes and never reconnects.
		mCancelledByApp = true;
		BluetoothGatt gatt = mBluetoothGatt;
		mBluetoothGatt = null;
		mConnectionState = STATE_DISCONNECTED;
		if (gatt != null) {
			gatt.close();
		}
		// The queue is destroyed last, after the link is gone, so no new reply can reach it.
		mCommandQueue.destroy();
		super.onDestroy();
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "onConnectionStateChange status = " + status + " newState = " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// A connection that completes after the app cancelled, through cancelConnect,
				// onDestroy or uartNotSupported, is torn down at once.
				if (mCancelledByApp) {
					gatt.disconnect();
					gatt.close();
					return;
				}
				// May come before connectGatt returns, so the field is set here as well.
				mBluetoothGatt = gatt;
				// The state stays CONNECTING until onReady; a failure on the way goes through
				// uartNotSupported.
				mConnectionState = STATE_CONNECTING;
				if (!gatt.discoverServices()) {
					Log.e(TAG, "discoverServices failed");
					uartNotSupported(gatt);
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Other states, connecting and disconnecting, are ignored.
				onLinkLost(gatt);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.i(TAG, "onServicesDiscovered status = " + status);
			// A failed discovery or a missing UART service ends the link through uartNotSupported,
			// which also blocks any reconnect.
			if (status != BluetoothGatt.GATT_SUCCESS || gatt.getService(RX_SERVICE_UUID) == null) {
				uartNotSupported(gatt);
				return;
			}
			// This is broadcast before notifications are on; senders must wait for
			// ACTION_GATT_CONNECTED.
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			enableTXNotification(gatt);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Only the TX CCCD write drives readiness; results of other descriptor writes are
			// ignored.
			if (!CCCD.equals(descriptor.getUuid())
					|| !TX_CHAR_UUID.equals(descriptor.getCharacteristic().getUuid())) {
				return;
			}
			if (status == BluetoothGatt.GATT_SUCCESS) {
				onReady();
			} else {
				Log.e(TAG, "enabling TX notification failed, status = " + status);
				uartNotSupported(gatt);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Write results are only logged; nothing here tells the queue whether a write
			// succeeded.
			Log.d(TAG, "onCharacteristicWrite status = " + status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			deliverNotification(characteristic, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			// The value is stored in the characteristic, so it holds the same data the older
			// overload would read from getValue.
			characteristic.setValue(value);
			deliverNotification(characteristic, value);
		}
	};

	private void enableTXNotification(BluetoothGatt gatt) {
		// getService cannot be null here, because onServicesDiscovered checked it just before
		// calling.
		BluetoothGattCharacteristic txChar = gatt.getService(RX_SERVICE_UUID).getCharacteristic(TX_CHAR_UUID);
		if (txChar == null) {
			uartNotSupported(gatt);
			return;
		}
		// A false return is only logged; the CCCD write is still tried.
		if (!gatt.setCharacteristicNotification(txChar, true)) {
			Log.w(TAG, "setCharacteristicNotification returned false");
		}
		BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
		if (descriptor == null) {
			Log.w(TAG, "TX has no CCCD, notifications assumed on");
			onReady();
			return;
		}
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// On success onDescriptorWrite reports the link ready.
		if (!gatt.writeDescriptor(descriptor)) {
			Log.w(TAG, "writeDescriptor returned false, notifications assumed on");
			onReady();
		}
	}

	/** Services found and TX notifications on: commands can flow. */
	private void onReady() {
		// After this, isGattConnected is true and notificationReceiver forwards call and SMS
		// texts.
		mConnectionState = STATE_CONNECTED;
		Log.i(TAG, "UART ready");
		broadcastUpdate(ACTION_GATT_CONNECTED);
	}

	private void uartNotSupported(BluetoothGatt gatt) {
		Log.w(TAG, "device does not support UART, disconnecting");
		broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
		// Set before the link is dropped, so neither onLinkLost nor bandFoundReceiver starts a
		// reconnect.
		mCancelledByApp = true;
		// The current link goes through dropLink, which clears the fields, broadcasts and cancels
		// commands. Any other GATT is a stray one and is only closed.
		if (gatt == mBluetoothGatt) {
			dropLink();
		} else {
			gatt.disconnect();
			gatt.close();
		}
	}

	/**
	 * Copies the value, since the characteristic may change again before the main thread reads
	 * it, and hands it to the queue there.
	 */
	private void deliverNotification(BluetoothGattCharacteristic characteristic, byte[] value) {
		// A notification without a value is dropped.
		if (value == null) {
			return;
		}
		final BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(characteristic.getUuid(),
				characteristic.getProperties(), characteristic.getPermissions());
		copy.setValue(value.clone());
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mCommandQueue.dealReply(ACTION_DATA_AVAILABLE, copy);
			}
		});
		// The broadcast goes out at once on the callback thread, while dealReply waits for the
		// main thread, so listeners can see a reply before the queue handles it.
		final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		intent.putExtra(EXTRA_DATA, value.clone());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void onLinkLost(BluetoothGatt gatt) {
		if (gatt != mBluetoothGatt) {
			// A link already dropped by the app (cancelConnect) or replaced by a newer one.
			gatt.close();
			return;
		}
		// The field and state are cleared before the broadcast, so listeners already see
		// isGattConnected false.
		mBluetoothGatt = null;
		mConnectionState = STATE_DISCONNECTED;
		gatt.close();
		Log.w(TAG, "link lost");
		broadcastUpdate(ACTION_GATT_DISCONNECTED);
		// Posted, so the queue is touched on the main thread and a disconnect type set right
		// after the last command was queued (openFirmwareUpgrade) is already seen.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mCommandQueue.cancelAllCmd();
				// An upgrade drop is checked first, so it never reconnects.
				if (mDisconnectType == DISCONNECT_TYPE_UPGRADE) {
					Log.i(TAG, "expected drop for firmware upgrade, no reconnect");
				} else if (!mCancelledByApp && mConnectionState == STATE_DISCONNECTED) {
					startReconnectScan();
				}
			}
		});
	}

	/** The app drops the link itself: no callback is awaited and no reconnect follows. */
	private void dropLink() {
		// Takes and clears the field before closing, the same pattern as onDestroy.
		BluetoothGatt gatt = mBluetoothGatt;
		mBluetoothGatt = null;
		int oldState = mConnectionState;
		mConnectionState = STATE_DISCONNECTED;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
		// Broadcast and cancel happen only when a link was up or pending, so dropLink called twice
		// announces the drop once.
		if (oldState != STATE_DISCONNECTED) {
			broadcastUpdate(ACTION_GATT_DISCONNECTED);
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					mCommandQueue.cancelAllCmd();
				}
			});
		}
	}

	private void startReconnectScan() {
		// Without a saved address, connect never got far enough to start a link, and there is
		// nothing to scan for.
		if (mBluetoothDeviceAddress == null) {
			return;
		}
		Log.i(TAG, "starting background scan for " + mBluetoothDeviceAddress);
		Intent intent = new Intent(this, MyBleScanService.class);
		intent.putExtra("scanAddress", mBluetoothDeviceAddress);
		startService(intent);
	}

	private final BroadcastReceiver bandFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The scan is stopped on every found broadcast, even when no reconnect follows.
			stopService(new Intent(UartService.this, MyBleScanService.class));
			// A reconnect needs all three: the app did not cancel, no link is up or pending, and
			// an address is known.
			if (mCancelledByApp || mConnectionState != STATE_DISCONNECTED || mBluetoothDeviceAddress == null) {
				return;
			}
			Log.i(TAG, "band found again, reconnecting");
			connect(mBluetoothDeviceAddress);
		}
	};

	private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String text = intent.getStringExtra(BH_NotifyService.EXTRA_TOSEND);
			// A text that can't be sent now is dropped, not kept for later.
			if (text == null || text.length() == 0 || !isGattConnected()) {
				Log.w(TAG, "notification not forwarded: " + text);
				return;
			}
			// Only the call and SMS actions are registered, so anything that isn't a call is an
			// SMS.
			byte id = BH_NotifyService.ACTION_NOTIFYCATION_CALL.equals(intent.getAction())
					? BH_Commands.BH_CMD_ID_NOTIFICATION_CALL : BH_Commands.BH_CMD_ID_NOTIFICATION_SMS;
			addCommandHolder(CommandQueue.create(getTextPackets(id, text), null));
		}
	};

	// Text as UTF-8 in packets of id, flags (write, number from 1 in bits 0-5, 0x40 on the last), len, payload (<= 17 bytes); the band concatenates payloads 1..n.
	private static List<byte[]> getTextPackets(byte id, String text) {
		// 40 ASCII bytes give count = (40 + 16) / 17 = 2 + 1 = 3 packets carrying 17, 17 and 6
		// bytes; only the third has the last flag, with sequence 3.
		byte[] data;
		try {
			data = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this default-charset fallback is only there to
			// satisfy the checked exception.
			data = text.getBytes();
		}
		// At most 1071 bytes; longer texts lose their tail.
		int total = Math.min(data.length, PACKET_COUNT_MAX * PACKET_PAYLOAD_MAX);
		// Never cut inside a UTF-8 character.
		while (total < data.length && total > 0 && (data[total] & 0xC0) == 0x80) {
			total--;
		}
		List<byte[]> packets = new ArrayList<byte[]>();
		// Ceiling division: 17 bytes give one packet, 18 give two, and 0 bytes give none.
		int count = (total + PACKET_PAYLOAD_MAX - 1) / PACKET_PAYLOAD_MAX;
		for (int i = 0; i < count; i++) {
			int start = i * PACKET_PAYLOAD_MAX;
			int len = Math.min(PACKET_PAYLOAD_MAX, total - start);
			byte[] packet = new byte[len + 3];
			packet[0] = id;
			packet[1] = (byte) (BH_Commands.BH_BIT_RW_WRITE | ((i + 1) & BH_Commands.BH_CMD_MASK_PACKET_SEQ)
					| (i == count - 1 ? BH_Commands.BH_CMD_MASK_PACKET_LAST : 0));
			// len is never above 17, so it fits the byte.
			packet[2] = (byte) len;
			System.arraycopy(data, start, packet, 3, len);
			packets.add(packet);
		}
		return packets;
	}

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Gets the Bluetooth adapter.
	 *
	 * @return false when the device has none.
	 */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Starts a GATT connection to the band.
	 *
	 * @return true when the connection request was made, or one to that address is already up
	 *         or under way.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// Same address, a GATT held and not disconnected: true without a new request, so repeated
		// connect calls are harmless.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null
				&& mConnectionState != STATE_DISCONNECTED) {
			Log.d(TAG, "already connected or connecting to " + address);
			return true;
		}
		final BluetoothDevice device;
		try {
			device = mBluetoothAdapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "invalid address " + address);
			return false;
		}
		// The old link is dropped as cancelled, so neither its late callbacks nor onLinkLost
		// reconnect it. The flag is then cleared for the new link.
		if (mBluetoothGatt != null) {
			mCancelledByApp = true;
			dropLink();
		}
		mCancelledByApp = false;
		mDisconnectType = 0;
		mBluetoothDeviceAddress = address;
		// Set before connectGatt, because the callback may run before connectGatt returns. The
		// check after it and the same-address guard both depend on this state.
		mConnectionState = STATE_CONNECTING;
		Log.d(TAG, "Trying to create a new connection to " + address);
		BluetoothGatt gatt = device.connectGatt(this, false, mGattCallback);
		if (gatt == null) {
			mConnectionState = STATE_DISCONNECTED;
			return false;
		}
		// The callback may have run already and set the field, or dropped the link again.
		if (mBluetoothGatt == null && mConnectionState != STATE_DISCONNECTED) {
			mBluetoothGatt = gatt;
		}
		return true;
	}

	/** True while the link is up with TX notifications on. */
	public boolean isGattConnected() {
		return mBluetoothGatt != null && mConnectionState == STATE_CONNECTED;
	}

	/** The app drops the link: disconnect and close, no reconnect. */
	public void cancelConnect() {
		mCancelledByApp = true;
		// Also stops a reconnect scan that is already running, so bandFoundReceiver won't
		// reconnect.
		stopService(new Intent(this, MyBleScanService.class));
		dropLink();
	}

	public boolean writeRXCharacteristic(byte[] value) {
		// Read once into a local, because another thread may clear the field during the write.
		BluetoothGatt gatt = mBluetoothGatt;
		if (gatt == null) {
			Log.w(TAG, "writeRXCharacteristic: no link");
			return false;
		}
		// Only a GATT with the RX characteristic is needed, not the CONNECTED state, so writes can
		// go out while the link is still CONNECTING.
		BluetoothGattService rxService = gatt.getService(RX_SERVICE_UUID);
		BluetoothGattCharacteristic rxChar = rxService == null ? null : rxService.getCharacteristic(RX_CHAR_UUID);
		if (rxChar == null) {
			Log.e(TAG, "Rx characteristic not found");
			return false;
		}
		rxChar.setValue(value);
		// true only means the write was started; its result arrives in onCharacteristicWrite,
		// which logs it.
		boolean status = gatt.writeCharacteristic(rxChar);
		Log.d(TAG, "write RX status = " + status);
		return status;
	}

	/** 769 (DISCONNECT_TYPE_UPGRADE): the next drop is expected and not followed by a reconnect. */
	public void setDisconnectType(int type) {
		mDisconnectType = type;
	}

	public void addCommandHolder(CommandQueue.CmdHolder cmdHolder) {
		// The queue decides when the packets are written.
		mCommandQueue.addcmd(cmdHolder);
	}

	public void setNotifyHandler(Handler notifyHandler) {
		mCommandQueue.setNotifyHandler(notifyHandler);
	}

	public void registerDataParseInterface(Interface_UpdateData dataParseInterface) {
		mCommandQueue.registerDataParseInterface(dataParseInterface);
	}

	public void unRegisterDataParseInterface() {
		mCommandQueue.unRegisterDataParseInterface();
	}

	/** The queue's state: CommandQueue.BH_CMD_BUSY (2) or BH_CMD_IDLE (3). */
	public int getCommandQueueState() {
		return mCommandQueue.nowQueueState;
	}
}
