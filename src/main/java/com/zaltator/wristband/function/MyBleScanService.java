/*
 * Repeatedly scans for one Bluetooth LE device address and sends an in-app broadcast when that
 * device is seen. onStartCommand reads the address from the intent, resolves the adapter through
 * initialize, cancels any running cycle, and starts a new one. In each cycle, startScan schedules
 * a stop after SCAN_PERIOD and sends FIRSTSCAN, which makes the handler begin scanning. When the
 * stop runs it sends NEXTSCAN, and the handler then schedules ScanRun after SCAN_INTERVAL to start
 * the next cycle. All timing passes through mHandler, so stopScan, a match in the callback, or
 * onDestroy ends the loop by clearing its queue.
 */
package com.zaltator.wristband.function;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Android4.3以上支持BLE，所以检测手环不一定需要连接设备
 * 只需要周期性的扫描特定设备地址即可，当扫描到设备时广播通知
 * 
 */
public class MyBleScanService extends Service
{
	protected final String TAG = MyBleScanService.class.getSimpleName();
	
	/* Broadcast Action description */
	public static final String ACTION_MYBLESCANSERVICE_FOUND = 
			"com.zaltator.wristband.MYBLESCANSERVICE_FOUND";
	
	/* BLE scan state */
	private BluetoothAdapter bleAdapter;
	/**
	 * Milliseconds: a 15 s scan followed by a 60 s pause, so a full cycle takes about 75 s.
	 */
	protected final int SCAN_PERIOD = 15000;
	protected final int SCAN_INTERVAL = 60000;
	private final int MSG_WHAT_NEXTSCAN = 16;
	private final int MSG_WHAT_FIRSTSCAN = 17;
	
	/* To scan device addr */
	private String toScanAddr;
	
	/* Runnable & Handler */
	private Runnable ScanRun = new Runnable() 
	{
		@Override
		public void run() 
		{
			try {
				startScan(true);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if (msg.what == MSG_WHAT_NEXTSCAN) 
			{
				Log.w(TAG, "trying to wait 1 minute");
				// Posted on this same handler, so removeCallbacksAndMessages(null) also cancels
				// the pending restart.
				postDelayed(ScanRun, SCAN_INTERVAL);
			}
			
			if (msg.what == MSG_WHAT_FIRSTSCAN) 
			{
				Log.w(TAG, "trying to scan device");
				bleAdapter.startLeScan(mScanCallback);
			}
		}
	};
	
	/* BleScanBinder to interact with various component */
	private BleScanBinder mybinder = new BleScanBinder();
	public class BleScanBinder extends Binder 
	{
		public MyBleScanService getService()
		{
			return MyBleScanService.this;
		}
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		Log.w(TAG, "onCreate()");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.w(TAG, "onStartCommand()");
		int result = super.onStartCommand(intent, flags, startId);
		//get address from intent
		if (intent != null) 
		{
			// Reads the "scanAddress" extra. If it is missing, initialize logs and returns false,
			// but the stop and start below still run with whatever adapter and address were set
			// before.
			String address = intent.getStringExtra("scanAddress");
			initialize(address);
			// Clears any pending stop or restart first, so repeated start commands never leave two
			// cycles running side by side.
			stopScan();
			startScan(true);
		}
		return result;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return mybinder;
	}
	
	/**
	 * For a given BLE device, this method only looks for device MAC addr
	 */
	public boolean initialize(String address) 
	{
		// True only when an address was given and the system returned an adapter; onStartCommand
		// ignores this result.
		boolean isOK = false;
		BluetoothManager bleManager = null;
	    if (address == null) 
	    {
			Log.w(TAG, "trying to look for device address is null!");
		}
	    else 
	    {
		    toScanAddr = address;
		    // For API level 18 and above, get a reference to BluetoothAdapter through
		    // BluetoothManager.
			bleManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
	        bleAdapter = bleManager.getAdapter();
	        
	        if (bleAdapter != null) 
	        {
		        isOK = true;
	        }
	    }
		return isOK;
	}
	
	/**
	 * Scan certain device by using startLeScan and NOT stop util the find the device
	 */
	public void startScan(boolean enable) 
	{
		if (bleAdapter == null) 
		{
			Log.w(TAG, "bleAdapter is null");
		}
        else 
	    {
		    // Passing false behaves exactly like stopScan.
		    if (enable) 
		    {
		        // Stops scanning after a pre-defined scan period and wait for a while
    	    	mHandler.postDelayed(new Runnable() 
	            {
                    @Override
                    public void run() 
                    {
                    	try {
                    		bleAdapter.stopLeScan(mScanCallback);
                    		mHandler.sendEmptyMessage(MSG_WHAT_NEXTSCAN);
						} catch (Exception e) 
						{
							e.printStackTrace();
						}
                    }
                }, SCAN_PERIOD);
    	    	
    	    	//开始扫描设备，可能耗时很长
    	    	mHandler.sendEmptyMessage(MSG_WHAT_FIRSTSCAN);
		    }
		    else 
		    {
		        stopScan();
		    }
	    }
	}
	
	public void stopScan()
	{
		if (bleAdapter == null) 
		{
			Log.w(TAG, "bleAdapter is null ");
		}
        else 
	    {
        	// Ends the current scan and drops every pending runnable and message, including the
        	// timed stop, NEXTSCAN and ScanRun, which ends the cycle.
        	bleAdapter.stopLeScan(mScanCallback);
        	try {
    			mHandler.removeCallbacksAndMessages(null);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
	    }
	}
	
	private BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() 
	{
	    @Override
	    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) 
	    {
        	Log.i(TAG, "scan device address = " + device.getAddress());
	    	// Compares addresses without regard to case. A match stops scanning and clears the
	    	// cycle before broadcasting, so no further scans are scheduled.
	    	if (toScanAddr.equalsIgnoreCase(device.getAddress())) 
	    	{
	    		stopScan();
	    		broadFound(ACTION_MYBLESCANSERVICE_FOUND);
			}
	    }
	};
	
	/**
	 * Broadcast the device has been found to a specific component
	 */
	private void broadFound(String action)
	{
	    // The intent carries no extras; receivers learn only that the device was seen.
	    Intent intent = new Intent(action);
	    
	    // LocalBroadcastManager delivers only to receivers registered within this app's process.
	    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		stopScan();
		// stopScan skips clearing the handler when bleAdapter is null, so this call still removes
		// pending work in that case.
		mHandler.removeCallbacksAndMessages(null);
		Log.w(TAG, "onDestroy()");
	}
}
