/*
 * Keeps one app-side link to the wristband. It starts and binds UartService, turns the service's
 * local GATT broadcasts into connection-state callbacks for registered listeners, remembers one
 * paired device in SharedPreferences, and builds the short command packets it queues on the
 * service through CommandQueue. Calls must follow the order construct, then bindToUartService,
 * then wait for onServiceConnected, because until then mUartService is null and every command
 * method dereferences it directly. mConnectState and the listener list are shared by the binding
 * callbacks, the broadcast receiver and the public methods, and destroy ends the object's use by
 * nulling the list.
 */
package com.zaltator.wristband.function;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zaltator.wristband.AppUtils;
import com.zaltator.wristband.ErrorMessages;
import com.zaltator.wristband.Interface_UpdateData;
import com.zaltator.wristband.MDateUtils;
import com.zaltator.wristband.R;

import java.util.ArrayList;
import java.util.List;

public class BH_Commands {

	private final String TAG = BH_Commands.class.getSimpleName();
	private List<OnConnectedStateListener> listenerList;
	private Context context;
	public UartService mUartService;
	/**
	 * Holds one of the UART_PROFILE_* values. It starts disconnected and becomes connected only
	 * through a GATT broadcast or checkGattConnection; it is never set to UART_PROFILE_CONNECTING,
	 * which is only sent to listeners.
	 */
	public int mConnectState = UART_PROFILE_DISCONNECTED;
	/**
	 * Copied from isRecorded by checkPairedDevice just before checkGattConnection decides whether
	 * to auto-connect.
	 */
	private boolean isPaired = false;
	/**
	 * True when a device address is stored; recordAddr and recordName hold the string "nodevice"
	 * when none is.
	 */
	public boolean isRecorded = false;
	public String recordAddr;
	public String recordName;
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(TAG, "failing to bind UartService");
			mUartService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder rawBinder) {
			// The binder is cast to UartService.LocalBinder, so this works only for the in-process
			// service bound in bindToUartService.
			mUartService = ((UartService.LocalBinder) rawBinder).getService();
			Log.d(TAG, "onServiceConnected mService= " + mUartService);
			// If initialize fails, the field is reset to null and no listener hears anything, so
			// isBondToUartService stays false and command methods must not be called.
			if (!mUartService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				mUartService = null;
			} else {
				// Listeners first receive BH_UARTSERVICE_CONNECTED (4), then checkGattConnection
				// may follow with CONNECTED, CONNECTING or DISCONNECTED.
				notifyConnectChanged(BH_UARTSERVICE_CONNECTED);
				checkGattConnection();
			}
		}
	};

	/**
	 * Receives the service's local broadcasts registered in bindToUartService. The connect and
	 * disconnect branches update state on the UI thread by casting the constructor's context to
	 * FragmentActivity, so that context must be a FragmentActivity or a ClassCastException is
	 * thrown when such a broadcast arrives.
	 */
	private final BroadcastReceiver UartStatusChangedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The checks are independent ifs rather than else-ifs, but an intent carries a single
			// action, so at most one branch runs.
			if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
				Log.w(TAG, "UART_CONNECT_MSG");
				((FragmentActivity) BH_Commands.this.context)
						.runOnUiThread(new Runnable() {
							public void run() {
								mConnectState = UART_PROFILE_CONNECTED;
								notifyConnectChanged(UART_PROFILE_CONNECTED);
							}
						});
			}

			if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
				Log.w(TAG, "UART_DISCONNECT_MSG");
				((FragmentActivity) BH_Commands.this.context)
						.runOnUiThread(new Runnable() {
							public void run() {
								mConnectState = UART_PROFILE_DISCONNECTED;
								notifyConnectChanged(UART_PROFILE_DISCONNECTED);
							}
						});
			}

			if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {

			}
			if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {

				Log.d(TAG, "UartService.ACTION_DATA_AVAILABLE");

			}
			// Unlike the two branches above, this notification is sent directly on the receiver's
			// thread rather than through runOnUiThread.
			if (action
					.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
				Log.i(TAG, "Device doesn't support UART. Disconnecting");
				notifyConnectChanged(UART_PROFILE_DISCONNECTED);
			}
		}
	};

	/**
	 * Reading the stored device here means isRecorded and recordAddr are ready before
	 * bindToUartService leads to the auto-connect in checkGattConnection.
	 */
	public BH_Commands(Context context) {
		this.context = context;
		listenerList = new ArrayList<OnConnectedStateListener>();
		initBondStatus();
	}

	/**
	 * Listener codes: 4 is sent once the service is bound and initialized, and 20, 21 and 22
	 * report connected, disconnected and connect request accepted.
	 */
	public static final int BH_UARTSERVICE_CONNECTED = 4;
    public static final int UART_PROFILE_CONNECTED = 20;
    public static final int UART_PROFILE_DISCONNECTED = 21;
    public static final int UART_PROFILE_CONNECTING = 22;
	
	// command masks
	public static final byte BH_CMD_MASK_RW = (byte) 0x80;// bit 7: 0 write , 1
															// read
	public static final byte BH_CMD_MASK_PACKET_LAST = (byte) 0x40;// bit6: 0 if
																	// mask,
																	// 1 if last
	public static final byte BH_CMD_MASK_PACKET_SEQ = (byte) 0x3f;// bit 0~bit
																	// 5 packet
																	// sequence

	public static final byte BH_ONE_PACKET_READ = (byte) 0xc0;// bit6: 1
																// last
																// recv, bit7:
																// 1 read
	public static final byte BH_ONE_PACKET_WRITE = (byte) 0x41;// bit6: 1
																// lastrecv,
																// bit7: 0 write

	public static final byte BH_BIT_RW_READ = BH_CMD_MASK_RW;
	/**
	 * Command headers combine these bits: 0xc0 is read plus last-packet with sequence 0, and 0x41
	 * is write plus last-packet with sequence field 1, so every packet built here is a single
	 * packet.
	 */
	public static final byte BH_BIT_RW_WRITE = 0x00;
	public static final byte BH_CMD_ID_NO_PRIORITY = 0;
	public static final byte BH_CMD_ID_TIME = 0;
	public static final byte BH_CMD_ID_USER_INFO = 1;
	public static final byte BH_CMD_ID_ALARM = 2;
	public static final byte BH_CMD_ID_DEVICE_INFO = 3;
	public static final byte BH_CMD_ID_BRIEF_SPORTS = 4;
	public static final int BH_DETAIL_SPORTS_ID_BASE = 5;
	public static final int BH_DETAIL_SPORTS_ID_COUNT = 5;
	public static final byte BH_DETAIL_SPORTS_ID_STEP = 5;
	public static final byte BH_DETAIL_SPORTS_ID_CALORIE = 6;
	public static final byte BH_DETAIL_SPORTS_ID_DISTANCE = 7;
	public static final byte BH_DETAIL_SPORTS_ID_USERDATA = 8;
	public static final byte BH_DETAIL_SPORTS_ID_SLEEP = 9;
	public static final byte BH_CMD_ID_TOTAL_SPORTS_BASE = 10;
	/**
	 * Evaluates to 5 - 1 = 4, the same value as BH_CMD_ID_BRIEF_SPORTS.
	 */
	public static final byte BH_CMD_ID_TOTAL_SPORTS = BH_DETAIL_SPORTS_ID_BASE - 1;
	public static final byte BH_CMD_ID_NOTIFICATION_CALL = 0x3e;
	public static final byte BH_CMD_ID_NOTIFICATION_SMS = 0x3f;
	public static final byte BH_CMD_ID_HIGHSPEED = 0x3d;
	public static final byte BH_CMD_ID_DONE = 0x00;

	public static final byte BH_NOTIFY_SWITCH_CALL = 0x01;
	public static final byte BH_NOTIFY_SWITCH_SMS = 0x02;

	public static final int PACKET_LEN_DETAIL = 56;
	/**
	 * Stride between days in the detail and total ids: each day further back adds 6 to the base
	 * id, as the read loops below show.
	 */
	public static final int BH_DETAIL_SPORTS_ID_INDEX_MAX = 6;
	/**
	 * Day offsets used as the multiplier i in the read loops, from 0 for today up to 6 days back.
	 */
	public static final byte TODAY = 0x00;
	public static final byte DAY1AGO = 0x01;
	public static final byte DAY2AGO = 0X02;
	public static final byte DAY3AGO = 0x03;
	public static final byte DAY4AGO = 0x04;
	public static final byte DAY5AGO = 0x05;
	public static final byte DAY6AGO = 0x06;
	/**
	 * readSportsTotal loops i from 0 to 5, so six total ids are requested.
	 */
	public static final int BH_SPORTSTOTAL_DAYMAX = 6;
	
	/**
	 * Third byte of every read packet, the payload length, which is zero for reads.
	 */
	public static final int BH_PACKET_LENGTH_NO_PAYLOAD = 0;

	/**
	 * 连接状态监听器
	 *
	 */
	public static interface OnConnectedStateListener {
	    public void onConnectedStateChanged(int connectState);
	}
	
	/**
	 * Duplicates are rejected by equals, so a listener added twice is notified once. A null
	 * listener can be added and is skipped in notifyConnectChanged.
	 */
	public void addConnectStateListener(OnConnectedStateListener listener) {
		if(!listenerList.contains(listener)) {
			listenerList.add(listener);
		}
	}
	
	public void removeConnectStateListener(OnConnectedStateListener listener) {
		if(listenerList.contains(listener)) {
			listenerList.remove(listener);
		}
	}
	
	/**
	 * Iterates the live ArrayList, so a listener must not add or remove listeners from inside its
	 * callback, or the for-each loop throws ConcurrentModificationException. After destroy the
	 * list is null and this throws NullPointerException.
	 */
	private void notifyConnectChanged(int connectState) {
		for(OnConnectedStateListener listener : listenerList) {
			if(listener != null) {
				listener.onConnectedStateChanged(connectState);
			}
		}
	}

	private static IntentFilter makeGattUpdateIntentFilter() {

		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
		intentFilter
				.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
		intentFilter.addAction("com.zaltator.ACTION_GATT_CONN_TIMEOUT");
		return intentFilter;
	}
 
	private void initBondStatus() {

		// Reads the preferences file named "ZaltaTor", with "nodevice" as the default for both
		// keys when nothing was stored.
		SharedPreferences shp = context.getSharedPreferences("ZaltaTor", Context.MODE_PRIVATE);
		this.recordAddr = shp.getString("deviceAddr", "nodevice");
		this.recordName = shp.getString("deviceName", "nodevice");
		this.isRecorded = this.recordAddr != "nodevice";
	}

	/**
	 * The given listener is registered before binding, so it is already in the list when
	 * onServiceConnected sends BH_UARTSERVICE_CONNECTED.
	 */
	public void bindToUartService(
			OnConnectedStateListener connectStateListener) {
		addConnectStateListener(connectStateListener);

		String serviceName = UartService.class.getPackage().getName() + "."
				+ UartService.class.getSimpleName();
		// The service is looked up by the fully qualified class name built just above.
		boolean result = AppUtils.checkServiceRunning(context, serviceName);

		if (result) {
			Log.w(TAG, "UartService服务正在运行，绑定到该服务");
			Intent intent = new Intent(context, UartService.class);
			context.bindService(intent, mServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			Log.w(TAG, "UartService服务没有运行，先启动服务，并且绑定到service");
			Intent intent = new Intent(context, UartService.class);
			// Starting the service before binding keeps it running after destroy unbinds it, since
			// a started Android service outlives its bindings until it is stopped.
			context.startService(intent);
			context.bindService(intent, mServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// The receiver is registered on every call, and destroy is the only place it is
		// unregistered.
		LocalBroadcastManager.getInstance(context).registerReceiver(
				UartStatusChangedReceiver, makeGattUpdateIntentFilter());
	}


	/**
	 * True only after onServiceConnected received a service that initialized; it becomes false
	 * again after destroy or onServiceDisconnected.
	 */
	public boolean isBondToUartService() {
		return this.mUartService != null;
	}

	/**
	 * Requires a bound service, because mUartService is dereferenced without a null check. Returns
	 * true only when GATT is already connected. A false result means either an auto-connect to the
	 * remembered address was requested or, with no remembered device, listeners got DISCONNECTED
	 * and the user a toast.
	 */
	public boolean checkGattConnection() {
		if (mUartService.isGattConnected()) {
			mConnectState = UART_PROFILE_CONNECTED;
			notifyConnectChanged(UART_PROFILE_CONNECTED);
			Log.w(TAG, "UartService 已经与设备连接");
			return true;
		} else {
			Log.w(TAG, "UartService 没有与设备连接");

			mConnectState = UART_PROFILE_DISCONNECTED;
			checkPairedDevice();
			if (isPaired) {
				Log.i(TAG,
						"Trying to connect bonded device which name = "
								+ recordName + " macaddr = " + recordAddr);
				// connect notifies CONNECTING only if the service accepts the request; CONNECTED
				// arrives later through the ACTION_GATT_CONNECTED broadcast.
				connect(this.recordAddr);		
			} else {
				notifyConnectChanged(UART_PROFILE_DISCONNECTED);	
				ErrorMessages.toastMsg(context, R.string.prompt_device_unpaired);		
			}
			return false;
		}
	}

	private void checkPairedDevice() {
		if(this.isRecorded) {
			isPaired = true;
		}else {
			isPaired = false;
		}
	}

	/**
	 * Skipped when mConnectState is already CONNECTED, and mConnectState itself is not changed
	 * here.
	 */
	public void connect(String address) {
		if(mConnectState != UART_PROFILE_CONNECTED) {
			boolean bRet = mUartService.connect(address);
			if(bRet) {
				notifyConnectChanged(UART_PROFILE_CONNECTING);
			}
		}
	}

	/**
	 * apply writes the preferences asynchronously, while the fields are set at once, so
	 * checkGattConnection sees the new device immediately.
	 */
	public void recordDevice(String name, String addr) {
		SharedPreferences.Editor editor = AppUtils.getSharedPreference(context).edit();

		// 保存已连接 的 设备地址。
		editor.putString("deviceName", name);
		editor.putString("deviceAddr", addr);
		editor.apply();
		this.isRecorded = true;
		recordName = name;
		recordAddr = addr;
	}

	/**
	 * Cancels any connection first, then clears the record and restores the "nodevice" value that
	 * initBondStatus uses as its default, so the next checkGattConnection will not auto-connect.
	 */
	public void unbondDevice() {
		cancelConnect();
		this.isRecorded = false;
		SharedPreferences.Editor editor = AppUtils.getSharedPreference(context).edit();

		editor.remove("deviceName");
		editor.remove("deviceAddr");
		editor.apply();
		recordName = "nodevice";
		recordAddr = "nodevice";
	}

	/**
	 * Unlike mConnectState, this asks the service directly, and it is false when no service is
	 * bound.
	 */
	public boolean isConnectedDevice() {
		return mUartService != null && mUartService.isGattConnected();
	}

	/**
	 * mConnectState is reset even when no service is bound, so a later connect call is not
	 * skipped.
	 */
	public void cancelConnect() {
		mConnectState = UART_PROFILE_DISCONNECTED;
		if(mUartService != null) {
			mUartService.cancelConnect();
		}
	}

	/**
	 * Unregisters the receiver and unbinds inside one try. If either call throws (unbindService
	 * throws IllegalArgumentException for a connection that was never bound), the rest of that
	 * block is skipped and mUartService may stay set. Afterwards the listener list is null, so
	 * this instance must not be reused.
	 */
	public void destroy() {
		Log.w(this.TAG, "Trying to destroy bh_commands !");
		try {
			LocalBroadcastManager.getInstance(this.context)
					.unregisterReceiver(this.UartStatusChangedReceiver);
			context.unbindService(mServiceConnection);
			mUartService = null;
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		listenerList.clear();
		listenerList = null;
	}

	/**
	 * Passes the handler on only when a service is bound; otherwise the call is logged and
	 * dropped.
	 */
	public void setNotifyHandler(Handler notifyHandler) {
		if (mUartService != null) {
			this.mUartService.setNotifyHandler(notifyHandler);
		} else {
			Log.w(TAG, "setNotifyHandler()#  mUartService is null!");
		}

	}

	/**
	 * The payload is one byte, declared by length 1, with value 0x01; closeHighSpeedMode sends
	 * 0x00 instead.
	 */
	public void openHighSpeedMode(Handler handler) {
		CommandQueue.CmdHolder cmdholder = CommandQueue.create(new byte[] {
				BH_CMD_ID_HIGHSPEED, BH_ONE_PACKET_WRITE, 0x01, 0x01 },
				handler);
		this.mUartService.addCommandHolder(cmdholder);
		Log.w(TAG, "Tring to open high-speed mode!");
	}

	public void closeHighSpeedMode(Handler handler) {
		CommandQueue.CmdHolder cmdholder = CommandQueue.create(new byte[] {
				BH_CMD_ID_HIGHSPEED, BH_ONE_PACKET_WRITE, 0x01, 0x00 },
				handler);
		// Marks this holder with CommandQueue.COMMANDRESPONSE_NONE, whereas the open command keeps
		// whatever type CommandQueue.create assigns.
		cmdholder.type = CommandQueue.COMMANDRESPONSE_NONE;
		this.mUartService.addCommandHolder(cmdholder);
		Log.w(TAG, "Tring to close high-speed mode!");
	}

	public static final int PACKET_LENGTH_MIN = 3;

	/**
	 * Ignored when no service is bound, so a registration made before onServiceConnected has no
	 * effect.
	 */
	public void registerDataParseInterface(Interface_UpdateData dataParseInterface) {
		if (mUartService != null) {
			mUartService.registerDataParseInterface(dataParseInterface);
		}
	}
	
	public void unRegisterDataParseInterface() {
		if(mUartService != null) {
			mUartService.unRegisterDataParseInterface();
		}
	}

	/**
	 * The caller supplies the whole packet. After queuing, the service's disconnect type is set to
	 * DISCONNECT_TYPE_UPGRADE.
	 */
	public void openFirmwareUpgrade(byte[] cmd, Handler handler) {
		CommandQueue.CmdHolder cmdholder = CommandQueue.create(cmd, handler);
		cmdholder.type = CommandQueue.COMMANDRESPONSE_NONE;
		this.mUartService.addCommandHolder(cmdholder);
		mUartService.setDisconnectType(UartService.DISCONNECT_TYPE_UPGRADE);
	}

	/**
	 * Read packets have the form id, 0xc0, 0; this one reads id 0.
	 */
	public static final byte[] CMD_READ_DEVICETIME = { BH_CMD_ID_TIME,
			BH_ONE_PACKET_READ, BH_PACKET_LENGTH_NO_PAYLOAD };

	public void readDeviceTime(Handler handler) {
		CommandQueue.CmdHolder cmdHolder = CommandQueue.create(CMD_READ_DEVICETIME, handler);
		this.mUartService.addCommandHolder(cmdHolder);
	}

	/**
	 * Builds id 0, 0x41, length, then the bytes from MDateUtils.getNowTimeBytes, so the device
	 * receives the phone's time at the moment of the call.
	 */
	public void writeDeviceTime(Handler handler) {
		byte[] dateBytes = MDateUtils.getNowTimeBytes();
		byte[] cmd = BH_Commands.getWritePacket(BH_CMD_ID_TIME, dateBytes);
		CommandQueue.CmdHolder cmdHolder = CommandQueue.create(cmd, handler);
		this.mUartService.addCommandHolder(cmdHolder);
	}

	/**
	 * Queues a caller-built packet as is; saveAlarm and the unbondDevice overload below work the
	 * same way.
	 */
	public void saveSetting(byte[] packet, Handler handler) {
		CommandQueue.CmdHolder cmdholder = CommandQueue.create(packet, handler);
		this.mUartService.addCommandHolder(cmdholder);
	}

	/**
	 * Unlike unbondDevice(), this only sends the packet and leaves the stored device record and
	 * the connection untouched.
	 */
	public void unbondDevice(byte[] packet, Handler handler) {
		CommandQueue.CmdHolder cmdholder = CommandQueue.create(packet, handler);
		this.mUartService.addCommandHolder(cmdholder);
	}

	//-------------------------获取用户信息-------------------------

    public static final byte[] CMD_READ_USERINFO = {
        BH_CMD_ID_USER_INFO,
        BH_ONE_PACKET_READ,
        BH_PACKET_LENGTH_NO_PAYLOAD
    };

    public void readUserInfo(Handler handler) {
        CommandQueue.CmdHolder cmdHolder = CommandQueue.create(CMD_READ_USERINFO, handler);
        this.mUartService.addCommandHolder(cmdHolder);
    }

    //--------------------------读取设备信息----------------------------
    public static final byte[] CMD_READ_DEVICEINFO = {
        BH_CMD_ID_DEVICE_INFO,
        BH_ONE_PACKET_READ,
        BH_PACKET_LENGTH_NO_PAYLOAD
    };

    public void readDeviceInfo(Handler handler) {
        CommandQueue.CmdHolder cmdHolder = CommandQueue.create(CMD_READ_DEVICEINFO, handler);
        this.mUartService.addCommandHolder(cmdHolder);
    }

    //----------------------闹钟设置相关--------------------------

    public static final byte[] CMD_READ_ALARM = {
    	BH_CMD_ID_ALARM,
        BH_ONE_PACKET_READ,
        BH_PACKET_LENGTH_NO_PAYLOAD
    };

    public void saveAlarm(byte[] packet, Handler handler) {
        CommandQueue.CmdHolder cmdholder = CommandQueue.create(packet, handler);
        this.mUartService.addCommandHolder(cmdholder);
    }

    public void readAlarms(Handler handler) {
        CommandQueue.CmdHolder cmdHolder = CommandQueue.create(CMD_READ_ALARM, handler);
        this.mUartService.addCommandHolder(cmdHolder);
    }

    //-------------------------获取手环运动信息-------------------------

    public static final byte[] CMD_READ_SPORTBRIEF = {
        BH_CMD_ID_BRIEF_SPORTS,
        BH_ONE_PACKET_READ,
        BH_PACKET_LENGTH_NO_PAYLOAD
    };

    /**
     * Same id as the packet from readTodayStepsDetail, 5, read with no payload.
     */
    public static final byte[] CMD_READ_HOURSSTEP = {
        BH_DETAIL_SPORTS_ID_STEP,
        BH_ONE_PACKET_READ,
        BH_PACKET_LENGTH_NO_PAYLOAD
    };

    public void readSportsBrief(Handler handler) {
        CommandQueue.CmdHolder cmdHolder = CommandQueue.create(CMD_READ_SPORTBRIEF, handler);
        this.mUartService.addCommandHolder(cmdHolder);
    }	

	//-------------------------获取手环运动信息细节-------------------------

	public static byte[] getReadPacket(byte id) {
		// Returns a new 3-byte array on each call: id, 0xc0 (read, last packet) and payload length
		// 0.
		byte[] cmd = { id, BH_ONE_PACKET_READ, BH_PACKET_LENGTH_NO_PAYLOAD };
		return cmd;
	}
	
	/**
	 * Packs id, 0x41, the payload length and the payload. For a 6-byte payload the result is 9
	 * bytes with byte 2 equal to 6. A null data array throws NullPointerException.
	 */
	public static byte[] getWritePacket(byte id, byte[] data) {
		int len = data.length;
		byte[] packet = new byte[len + 3];
		packet[0] = id;
		packet[1] = BH_ONE_PACKET_WRITE;
		// The length is cast to one byte, so payloads of 128 to 255 bytes appear negative and
		// longer ones wrap modulo 256.
		packet[2] = (byte)len;
		
		// Copies data[0..len-1] into packet[3..len+2]. With an empty payload the loop does not run
		// and a 3-byte packet is returned.
		for(int i = 3; i < packet.length; i++) {
			packet[i] = data[i - 3];
		}
		return packet;
	}

    public void readTodayStepsDetail(Handler handler) {
        byte[] cmd = getReadPacket(BH_DETAIL_SPORTS_ID_STEP);
        CommandQueue.CmdHolder cmdHolder = CommandQueue.create(cmd, handler);
        this.mUartService.addCommandHolder(cmdHolder);
    }

    /**
     * Queues six reads, one per earlier day: id = 5 + i*6 for i = 1..6 gives 11, 17, 23, 29, 35
     * and 41. Today's id 5 is read separately.
     */
    public void readStepsDetail(Handler handler) {
        byte id = 0;
        for(byte i = DAY1AGO; i <= DAY6AGO; i++) {
        	id = (byte) (BH_DETAIL_SPORTS_ID_STEP + i*BH_DETAIL_SPORTS_ID_INDEX_MAX);
        	byte[] cmd = getReadPacket(id);
        	CommandQueue.CmdHolder cmdHolder = CommandQueue.create(cmd, handler);
            this.mUartService.addCommandHolder(cmdHolder);
        }
    }

    public void readTodayCalories(Handler handler) {
        byte[] cmd = getReadPacket(BH_DETAIL_SPORTS_ID_CALORIE);
        CommandQueue.CmdHolder cmdHolder = CommandQueue.create(cmd, handler);
        this.mUartService.addCommandHolder(cmdHolder);
    }

    /**
     * Same pattern with base 6: ids 12, 18, 24, 30, 36 and 42.
     */
    public void readCalorieDetail(Handler handler) {
        byte id = 0;
        for(byte i = DAY1AGO; i <= DAY6AGO; i++) {
        	id = (byte) (BH_DETAIL_SPORTS_ID_CALORIE + i*BH_DETAIL_SPORTS_ID_INDEX_MAX);
        	byte[] cmd = getReadPacket(id);
        	CommandQueue.CmdHolder cmdHolder = CommandQueue.create(cmd, handler);
            this.mUartService.addCommandHolder(cmdHolder);
        }
    }

    public void readTodayDistanceDetail(Handler handler) {
        byte[] cmd = getReadPacket(BH_DETAIL_SPORTS_ID_DISTANCE);
        CommandQueue.CmdHolder cmdHolder = CommandQueue.create(cmd, handler);
        this.mUartService.addCommandHolder(cmdHolder);
    }

    /**
     * Same pattern with base 7: ids 13, 19, 25, 31, 37 and 43.
     */
    public void readDistanceDetail(Handler handler) {
        byte id = 0;
        for(byte i = DAY1AGO; i <= DAY6AGO; i++) {
        	id = (byte) (BH_DETAIL_SPORTS_ID_DISTANCE + i*BH_DETAIL_SPORTS_ID_INDEX_MAX);
        	byte[] cmd = getReadPacket(id);
        	CommandQueue.CmdHolder cmdHolder = CommandQueue.create(cmd, handler);
            this.mUartService.addCommandHolder(cmdHolder);
        }
    }

    public void readTodaySleepDetail(Handler handler) {
        // 9 + 6 = 15, the id for day offset 1 rather than the base id 9.
        byte id = (byte)(BH_DETAIL_SPORTS_ID_SLEEP + BH_DETAIL_SPORTS_ID_INDEX_MAX);
        byte[] cmd = getReadPacket(id);
        CommandQueue.CmdHolder cmdHolder = CommandQueue.create(cmd, handler);
        this.mUartService.addCommandHolder(cmdHolder);
    }

    /**
     * Starts at DAY2AGO: 9 + i*6 for i = 2..6 gives 21, 27, 33, 39 and 45, so with 15 from
     * readTodaySleepDetail the ids run from 15 to 45 in steps of 6.
     */
    public void readSleepDetail(Handler handler) {
        byte id = 0;
        for(byte i = DAY2AGO; i <= DAY6AGO; i++) {
        	id = (byte) (BH_DETAIL_SPORTS_ID_SLEEP + i*BH_DETAIL_SPORTS_ID_INDEX_MAX);
        	byte[] cmd = getReadPacket(id);
        	CommandQueue.CmdHolder cmdHolder = CommandQueue.create(cmd, handler);
            this.mUartService.addCommandHolder(cmdHolder);
        }
    }


	/**
	 * Starts at i = 0: 10 + i*6 for i = 0..5 gives 10, 16, 22, 28, 34 and 40, six packets queued
	 * in that order on the same handler.
	 */
	public void readSportsTotal(Handler handler) {
		byte id = 0;
        for(byte i = 0; i < BH_SPORTSTOTAL_DAYMAX; i++) {
        	id = (byte) (BH_CMD_ID_TOTAL_SPORTS_BASE + i*BH_DETAIL_SPORTS_ID_INDEX_MAX);
            byte[] cmd = getReadPacket(id);
        	CommandQueue.CmdHolder cmdHolder = CommandQueue.create(cmd, handler);
            this.mUartService.addCommandHolder(cmdHolder);
        }
	}

	/* 
	 * 	0	SWITCH_RESET=(byte)0x01;
	 *	1	SWITCH_MOTOR=(byte)0x02;
	 *	2	SWITCH_OLED=(byte)0x04;
	 *	3	SWITCH_BONDING=(byte)0x08;
	 *	4	SWITCH_UART=(byte)0x10;
	 *	5~7	reserved
	 *  
	 * */
	public static final byte CONTROL_SWITCH_BIT_OLED = (byte) 0x04;
	/**
	 * Bit values match the layout above and can be ORed into one switch byte; for example, OLED |
	 * MOTOR = 0x06.
	 */
	public static final byte CONTROL_SWITCH_BIT_MOTOR = (byte) 0x02;
	public static final byte CONTROL_SWITCH_BIT_BONDING = (byte) 0x08;
	public static final byte CONTROL_SWITCH_BIT_UART = (byte) 0x10;
	public static final byte CONTROL_SWITCH_BIT_RESET = (byte) 0x01;
	
}
