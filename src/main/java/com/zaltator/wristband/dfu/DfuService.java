/*
 * Bound service that holds a GATT link to the band's DFU target and reports its progress as local
 * broadcasts. connect closes any earlier link and calls connectGatt. On connection the callback
 * broadcasts ACTION_GATT_CONNECTED and starts discovery. ACTION_GATT_SERVICES_DISCOVERED follows
 * only when DFU_SERVICE_UUID is present; otherwise DEVICE_DOES_NOT_SUPPORT_UART is sent. Notified
 * values are rebroadcast as ACTION_DATA_AVAILABLE with the bytes in EXTRA_DATA. initialize must
 * run before connect, and close or onDestroy releases the GATT.
 */
package com.zaltator.wristband.dfu;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * A GATT link to the band once it restarted as a DFU target, so the upgrade screen knows when the
 * target is ready. The upload itself is MyDfuBaseService's work.
 */
public class DfuService extends Service {
	private final static String TAG = DfuService.class.getSimpleName();

	public static final UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");

	// Fragment_Upgrade compares the actions with ==, so these literals are sent as they are.
	public final static String ACTION_GATT_CONNECTED = "com.zaltator.dfu.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.zaltator.dfu.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.zaltator.dfu.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.zaltator.dfu.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.zaltator.dfu.EXTRA_DATA";
	public final static String DEVICE_DOES_NOT_SUPPORT_UART = "com.zaltator.dfu.DEVICE_DOES_NOT_SUPPORT_UART";

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * volatile because GATT callbacks run on another thread while connect and close run on the
	 * caller's thread.
	 */
	private volatile BluetoothGatt mBluetoothGatt;

	private final IBinder mBinder = new MIBinder();

	public class MIBinder extends Binder {
		public DfuService getDfuService() {
			return DfuService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		close();
		super.onDestroy();
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "onConnectionStateChange status = " + status + " newState = " + newState);
			// Connected is broadcast before discovery starts, so the listener learns of the link
			// even when discovery then fails. A refused discoverServices call reports the same
			// action as a missing DFU service.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED);
				if (!gatt.discoverServices()) {
					Log.w(TAG, "discoverServices failed");
					broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Only connected and disconnected are acted on. A disconnect only broadcasts: the
				// GATT object is released only by close or connect.
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(DFU_SERVICE_UUID) != null) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				Log.w(TAG, "DFU service not found, status = " + status);
				broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
			}
		}

		// Android calls the first overload on older releases and the second, with the value passed
		// in, on newer ones. Both broadcast the same way.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastData(characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			broadcastData(value);
		}
	};

	private void broadcastUpdate(final String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	private void broadcastData(byte[] value) {
		final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		intent.putExtra(EXTRA_DATA, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * @return false when the device has no Bluetooth adapter.
	 */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// A missing BluetoothManager counts as no adapter, so initialize returns false.
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * A new GATT connection to the DFU target; an earlier one is closed first.
	 *
	 * @return true when the connection request was made.
	 */
	public boolean connect(final String address) {
		// A null adapter means initialize was not called or failed.
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		final BluetoothDevice device;
		try {
			// A malformed address makes getRemoteDevice throw. That becomes false, and the current
			// link is left untouched.
			device = mBluetoothAdapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "invalid address " + address);
			return false;
		}
		// Closing first keeps at most one GATT client in this service.
		close();
		Log.d(TAG, "Trying to create a new connection to " + address);
		// autoConnect false asks for a direct connection attempt to this device.
		BluetoothGatt gatt = device.connectGatt(this, false, mGattCallback);
		mBluetoothGatt = gatt;
		return gatt != null;
	}

	public void close() {
		// The field is read once and cleared before close is called, so a later close finds null
		// and does nothing.
		BluetoothGatt gatt = mBluetoothGatt;
		mBluetoothGatt = null;
		if (gatt != null) {
			gatt.close();
		}
	}
}
