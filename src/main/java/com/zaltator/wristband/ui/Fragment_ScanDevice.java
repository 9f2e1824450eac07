/*
 * Scans for nearby Bluetooth LE devices, lists only those whose name starts with "Z2", and
 * connects to the one the user taps. A scan starts 200 ms after the activity is created or when
 * refresh is pressed, and mHandler stops it after SCAN_PERIOD. Scan results are moved to the UI
 * thread and merged into deviceList, which ItemDeviceAdapter renders. A tap asks bh_commands to
 * connect and shows progressDialog. The state listener, registered between onResume and onPause,
 * then saves the device and returns to the Fragment_Main back-stack entry.
 */
package com.zaltator.wristband.ui;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltator.wristband.R;
import com.zaltator.wristband.function.BH_Commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fragment_ScanDevice extends Fragment_Base implements AdapterView.OnItemClickListener, View.OnClickListener, BH_Commands.OnConnectedStateListener {

	private static final String TAG = "Fragment_ScanDevice";
	
	private static final long SCAN_PERIOD = 10 * 1000;
	/**
	 * Message codes read by mHandler's callback; a message with any other what value is consumed
	 * with no action.
	 */
	private static final int MSG_STARTSCAN = 0x3001;
	private static final int MSG_STOPSCAN = 0x3002;
	private static final int MSG_GOTOMAIN = 0x3003;
	
	private ListView ui_listview_device;
	private ItemDeviceAdapter itemDeviceAdapter;
	private BluetoothAdapter bluetoothAdapter;
	
	private ImageButton btn_refresh;
	
	private boolean scanning = false;
	/**
	 * Holds each matching device once, in the order first seen, and is the data behind the list
	 * view, so a tapped position indexes it directly.
	 */
	private List<BluetoothDevice> deviceList;
	/**
	 * Keyed by device address; each new advertisement overwrites the previous RSSI for that
	 * address.
	 */
	private Map<String, Integer> devRssiValues;
	
	protected ProgressDialog progressDialog;	// 连接等待
	BluetoothDevice selectedDevice;
	/**
	 * Set on a tap and read again once the connection succeeds, to record which device was
	 * connected.
	 */
	protected String connectToDeviceAddr, connectToDeviceName;	// 连接到设备的地址和名称
	private BH_Commands bh_commands;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_scandevice);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ui_listview_device = (ListView)contentView.findViewById(R.id.ui_scandevice_lv_device);
		ui_listview_device.setOnItemClickListener(this);
		contentView.findViewById(R.id.ui_scandevice_btn_back).setOnClickListener(this);
		
		btn_refresh = (ImageButton)contentView.findViewById(R.id.frag_scandevice_btn_refresh);
		btn_refresh.setOnClickListener(this);
		
		bh_commands = getBH_Commands();
		// Use this check to determine whether BLE is supported on the device.  Then you can
	    // selectively disable BLE-related features.
	    if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
	        Toast.makeText(mFragActivity, "该设备不支持BLE", Toast.LENGTH_SHORT).show();
	    }
	    init();
	    
	    // Posted through mHandler rather than called directly, so onDestroy can still cancel it.
	    mHandler.sendEmptyMessageDelayed(MSG_STARTSCAN, 200);
	}
	
	/**
	 * Must run after ui_listview_device is found, because it attaches the adapter. deviceList is
	 * created before the adapter, since getCount reads it.
	 */
	private void init() {
		progressDialog = new ProgressDialog(mFragActivity);
		progressDialog.setCancelable(false);
		
		deviceList = new ArrayList<BluetoothDevice>();
		devRssiValues = new HashMap<String, Integer>();
		itemDeviceAdapter = new ItemDeviceAdapter();
		ui_listview_device.setAdapter(itemDeviceAdapter);
		// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) mFragActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
	}
	
	/* 重写 Handler.CallBack */
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MSG_STARTSCAN) {
				scanDevice(true);
			} else if (msg.what == MSG_STOPSCAN) {
				scanDevice(false);
			} else if (msg.what == MSG_GOTOMAIN) {
				gotoMain();
			}
			// Returning true marks every message as handled by this callback.
			return true;
		}
	});
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ui_scandevice_btn_back:
			fragmentManager.popBackStack();
			break;
		case R.id.frag_scandevice_btn_refresh:
			// If a scan is already running, this only logs a warning and leaves the existing stop
			// timer in place.
			scanDevice(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * start or stop scanning for BLE devices
	 * @param enable true to start scanning, false to stop
	 */
	private void scanDevice(final boolean enable) {
		if (enable) {
	    	if (scanning) {
				Log.w(TAG, "scan has started!");
			} else {
		        bluetoothAdapter.startLeScan(mLeScanCallback);
				scanning = true;
				// 搜索动画
				Animation anim_refresh = AnimationUtils.loadAnimation(mFragActivity, R.anim.anim_refresh);
				btn_refresh.startAnimation(anim_refresh);
		        // Each scan stops itself after SCAN_PERIOD, which is 10 * 1000 ms, so 10 seconds.
		        // The stop goes through mHandler, so onDestroy can cancel it; one left by an
		        // earlier scan is dropped, or it would end this one early.
		        mHandler.removeMessages(MSG_STOPSCAN);
		        mHandler.sendEmptyMessageDelayed(MSG_STOPSCAN, SCAN_PERIOD);
			}
	    } else {
	        // The flag is cleared even when no scan was running, because onPause and a late
	        // MSG_STOPSCAN can both call this.
	        scanning = false;
	        bluetoothAdapter.stopLeScan(mLeScanCallback);
	        // 清除搜索动画
			btn_refresh.clearAnimation();
	    }
	}
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback = 
			new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			// deviceList and the adapter are changed only on the UI thread, so each result is
			// posted there before addDevice runs.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					addDevice(device, rssi);
				}
			});
		}
	};
	
	/**
	 * Deduplicates by address. For example, two advertisements from one address at -60 and then
	 * -55 add the device once and leave -55 in devRssiValues; the second one does not refresh the
	 * list. Devices without a name are dropped before any check.
	 */
	private void addDevice(BluetoothDevice device, int rssi) {
		// 只保留名称以 Z2 开头的设备
		if (device.getName() == null) {
			Log.w(TAG, "device name is null!");
			return;
		} else if (!device.getName().startsWith("Z2")) {
			return;
		}
		boolean deviceFound = false;
		 
	    for (BluetoothDevice listDev : deviceList) {
	        if (listDev.getAddress().equals(device.getAddress())) {
	            deviceFound = true;
	            break;
	        }
	    }
	    devRssiValues.put(device.getAddress(), rssi);
	    if (!deviceFound) {
	        deviceList.add(device);
	        itemDeviceAdapter.notifyDataSetChanged();
	    }
		 
	}
	
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With Bluetooth off, the tap only asks the user to enable it; the device is not
		// connected, and the user must tap again afterwards.
		if (!bluetoothAdapter.isEnabled()) {
            Log.i(TAG, "onClick - BT not enabled yet");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 4097);
        } else {
            selectedDevice = deviceList.get(position);
            // 保存连接的地址和设备名称
            this.connectToDeviceAddr = selectedDevice.getAddress();
            this.connectToDeviceName = selectedDevice.getName();
            
            // Looks the device up again by its saved address on the default adapter before
            // connecting.
            final BluetoothDevice mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(connectToDeviceAddr);
            
            // A connect is attempted only when both the UART service and the device exist;
            // otherwise the tap is logged and no dialog appears.
            if (bh_commands.mUartService != null && mDevice != null) {
            	Log.d(TAG, "... onItemClick.address== " + mDevice 
            			+ " mserviceValue" + bh_commands.mUartService
            			+ "   name = " + connectToDeviceName);
				bh_commands.connect(connectToDeviceAddr);
				// The dialog is non-cancelable (set in init), so it stays up until
				// onConnectedStateChanged dismisses it. Repeated taps do not show it again.
				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.setMessage("正在连接 ... ");
					progressDialog.show();
				} 
            } else {
            	Log.w(TAG, "bh_commands.mService == null || mDevice == null");
            }
        }
	}
	
	@Override
	public void onConnectedStateChanged(int state) {
		// Each branch posts its work to the UI thread, because it touches the dialog and shows
		// toasts. Any state other than connected or disconnected is ignored.
		switch (state) {
			case BH_Commands.UART_PROFILE_CONNECTED:
				mFragActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (progressDialog != null && progressDialog.isShowing()) {
			                progressDialog.dismiss();
			            }
						Toast.makeText(mFragActivity, "连接成功", Toast.LENGTH_LONG).show();
						bh_commands.recordDevice(connectToDeviceName, connectToDeviceAddr);
						// The 500 ms delay lets the toast appear before leaving. It goes through
						// mHandler, so onDestroy can drop it.
						mHandler.sendEmptyMessageDelayed(MSG_GOTOMAIN, 500);
					}
				});
				
			
				break;
			case BH_Commands.UART_PROFILE_DISCONNECTED:
				mFragActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (progressDialog != null && progressDialog.isShowing()) {
			                progressDialog.dismiss();
			            }
						 // On disconnect the fragment stays on the device list, so the user can
						 // pick again.
						 Toast.makeText(mFragActivity, R.string.err_txt_connection_break, Toast.LENGTH_SHORT).show();
					}
				});
				break;
			default:
				break;
		}
	}
	
	private void gotoMain() {
		// With a name and flags 0, entries above the one named after Fragment_Main are popped,
		// leaving that entry on top.
		fragmentManager.popBackStack(Fragment_Main.class.getSimpleName(), 0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered only between onResume and onPause. State changes while paused
		// are not seen here, so a connect that completed meanwhile is taken up now.
		bh_commands.addConnectStateListener(this);
		if (progressDialog != null && progressDialog.isShowing() && bh_commands.mConnectState == BH_Commands.UART_PROFILE_CONNECTED) {
			onConnectedStateChanged(BH_Commands.UART_PROFILE_CONNECTED);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops scan callbacks while paused. A pending MSG_STOPSCAN may still arrive later and
		// call stop a second time.
		scanDevice(false);
		bh_commands.removeConnectStateListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		// Drops any pending start, stop or go-to-main message, so none runs after the fragment is
		// destroyed.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
	}
	
	
	/**
	 * Reads deviceList directly rather than a copy, so every change to it must be followed by
	 * notifyDataSetChanged.
	 */
	public class ItemDeviceAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public ItemDeviceAdapter() {
			inflater = LayoutInflater.from(mFragActivity);
		}

		@Override
		public int getCount() {
			return deviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return deviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, matching how onItemClick indexes deviceList.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			BluetoothDevice device = deviceList.get(position);
			ItemHolder holder = null;
			// A new row is inflated only when there is no recycled view; a recycled row keeps its
			// ItemHolder in the tag, which avoids repeating findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_device, parent, false);
				holder = new ItemHolder();
				holder.tv_name = (TextView)convertView.findViewById(R.id.ui_itemdevice_tv_name);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder)convertView.getTag();
			}
			// Names shown here were non-null when addDevice accepted the device.
			holder.tv_name.setText(device.getName());

			return convertView;
		}
	}
	
	private class ItemHolder {
		public TextView tv_name;
	}
	
}
