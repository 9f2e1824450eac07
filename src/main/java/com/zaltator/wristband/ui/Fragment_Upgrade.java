/*
 * Lets the user flash a firmware file onto a nearby wristband over Bluetooth LE, using the Nordic
 * DFU library. On start it binds DfuService, listens for its local broadcasts and scans for a
 * device advertising as a DFU target. The first match becomes a row in the screen and is connected
 * through the bound service. When its GATT services are discovered, isReady is set. The user then
 * picks a file from a dialog listing a firmware folder on external storage, and the upload button
 * starts MyDfuBaseService with that file. The progress listener mirrors each DFU phase in the
 * progress bar, and on completion it clears the notification and restarts the app from the splash
 * screen.
 */
package com.zaltator.wristband.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltator.wristband.ActivitySplash;
import com.zaltator.wristband.R;
import com.zaltator.wristband.dfu.DfuService;
import com.zaltator.wristband.dfu.MyDfuBaseService;

import java.io.File;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class Fragment_Upgrade extends Fragment_Base implements
View.OnClickListener{

	private final static String TAG = "Fragment_Upgrade";
	/**
	 * Container that receives the single row inflated for the DFU target found by the scan.
	 */
	private LinearLayout deviceLayout;	
	private TextView tv_devicename;
	private BluetoothAdapter blAdapter;
	/**
	 * Set by the scan callback on the first matching device; once non-null, later scan results are
	 * ignored.
	 */
	private BluetoothDevice mSelectedDevice=null;
	private static final int  MSG_ADDDEVICE = 1;
	private static final int MSG_DFU_CONNECTED = 2;
	/**
	 * 15 * 1000 = 15000 ms, the time each started scan runs before its posted stop fires.
	 */
	private static final int SCAN_DFUTARG_TIME = 15*1000;
	private ProgressBar mProgressBar;
	private TextView mTextPercentage;
	private TextView tv_selectedfile;
	/**
	 * Reset to null in onUpload, so setZip works from the file path alone.
	 */
	private Uri mFileStreamUri;
	private String mSelectedFilePath;
	private FileSelectedDialog fileSelecDialog;
	private DfuService mDfuService;
	/**
	 * True only after the device's services are discovered; cleared on GATT disconnect or an
	 * unsupported-device broadcast. The upload button and the row tap both check it.
	 */
	private boolean isReady = false;
	/**
	 * Blocks a second DFU start; the progress listener clears it on disconnecting, completion,
	 * abort and error.
	 */
	private boolean uploading = false;
	
	@SuppressLint({ "HandlerLeak", "InflateParams" })
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			int msgId = msg.what;
			if(msgId == MSG_ADDDEVICE){
				View view = LayoutInflater.from(mFragActivity).inflate(
						R.layout.listview_item_device, null, false);
				// Kept in a field so later connect and disconnect events can rewrite the same
				// label.
				tv_devicename = (TextView) view.findViewById(R.id.ui_itemdevice_tv_name);
				tv_devicename.setText(mSelectedDevice.getName()+getTextById(R.string.fmupgrade_disconnected));
				deviceLayout.addView(view);
				view.setOnClickListener(deviceClickedListener);
				// If the service is not bound yet, nothing connects here and the user has to tap
				// the row.
				if(mDfuService!=null)
					mDfuService.connect(mSelectedDevice.getAddress());
			}
			if(msgId == MSG_DFU_CONNECTED){
				isReady = true;
				tv_devicename.setText(mSelectedDevice.getName()+getTextById(R.string.fmupgrade_connected));
			}
		};
	};
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_upgrade);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		mProgressBar = (ProgressBar) contentView.findViewById(R.id.ui_upgrade_pbar);
		deviceLayout = (LinearLayout) contentView.findViewById(R.id.ui_upgrade_devicelayout);
		mTextPercentage = (TextView) contentView.findViewById(R.id.ui_upgrade_tv_percent);
		tv_selectedfile = (TextView) contentView.findViewById(R.id.ui_upgrade_tv_filename);		
		contentView.findViewById(R.id.ui_upgrade_btn_selectfile).setOnClickListener(this);
		contentView.findViewById(R.id.ui_upgrade_btn_upload).setOnClickListener(this);
		contentView.findViewById(R.id.ui_upgrade_btn_back).setOnClickListener(this);
		// Runs after the views are looked up, because the callbacks it sets up write to them.
		init();
	}
	
	private void init(){
		BluetoothManager blManager = (BluetoothManager) mFragActivity.getSystemService(Context.BLUETOOTH_SERVICE);
		blAdapter = blManager.getAdapter();	
		Intent gattServiceIntent = new Intent(mFragActivity, DfuService.class);
		// Binding is asynchronous; mDfuService stays null until onServiceConnected runs.
		mFragActivity.bindService(gattServiceIntent, mDfuServiceConnection, Context.BIND_AUTO_CREATE);		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DfuService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(DfuService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(DfuService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(DfuService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(DfuService.DEVICE_DOES_NOT_SUPPORT_UART);
		// Registered on the local manager, so only broadcasts sent within this app arrive; it is
		// unregistered in onDestroy.
		LocalBroadcastManager.getInstance(mFragActivity).registerReceiver(dfuStatusChangedReceiver, intentFilter);
		
		// The first scan starts 1000 ms later. If the bind has finished by then, the handler can
		// connect as soon as a target is found.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scanDfuTarg(true);
			}
		},1000);
	}
	
	private ServiceConnection mDfuServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Null makes both the handler and the row tap skip connecting.
			mDfuService = null;
			Log.d(TAG,"mDfuServiceConnection.onServiceDisconnected()");
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mDfuService = ((DfuService.MIBinder) service).getDfuService();
			Log.d(TAG,"mDfuServiceConnection.onServiceConnected()");
            // A failed initialize is only logged; mDfuService stays assigned.
            if (!mDfuService.initialize()) {
                Log.d(TAG, "Unable to initialize Bluetooth");
            }
		}
	};
	
	
	private BroadcastReceiver dfuStatusChangedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(action == DfuService.ACTION_GATT_CONNECTED){
				Log.d(TAG,"action = DfuService.ACTION_DFU_CONNECTED");
			}else if(action==DfuService.ACTION_GATT_DISCONNECTED){
				Log.d(TAG,"action == DfuService.ACTION_DFU_DISCONNECTED");	
				// After a disconnect the upload is refused until services are discovered again,
				// which a tap on the row can start.
				isReady = false;
				tv_devicename.setText(mSelectedDevice.getName()+getText(R.string.fmupgrade_disconnected));
			}else if(action==DfuService.ACTION_GATT_SERVICES_DISCOVERED){
				Log.d(TAG,"action == DfuService.ACTION_DFU_SERVICES_DISCOVERED");
				// Passed to the handler, which sets isReady and relabels the row as connected.
				mHandler.sendEmptyMessage(MSG_DFU_CONNECTED);
			}else if(action==DfuService.ACTION_DATA_AVAILABLE){
				Log.d(TAG,"action == DfuService.ACTION_DFU_AVAILABLE");
			}else if(action==DfuService.DEVICE_DOES_NOT_SUPPORT_UART){
				Log.d(TAG,"action == DfuService.ACTION_DEVICE_DOES_NOT_SUPPORT_DFU");
				isReady = false;
			}
		}
	};
	
	/**
	 * With true, a stop is posted 15 s ahead and the scan starts; with false, the scan stops at
	 * once. A null adapter turns both into no-ops.
	 */
	private void scanDfuTarg(final boolean enable){
		if(blAdapter!=null){
			if(enable){
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						blAdapter.stopLeScan(myScanCallback);
					}
				}, SCAN_DFUTARG_TIME);
				blAdapter.startLeScan(myScanCallback);
			}else{
				blAdapter.stopLeScan(myScanCallback);
			}
		}		
	}
	
	private BluetoothAdapter.LeScanCallback myScanCallback = new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			String deviceName = device.getName();			
			Log.i(TAG, ".myScanCallback().onLeScan()-->device name = "+deviceName+" device addr is "+device.getAddress());
			// Devices without an advertised name can't match and are skipped.
			if(device.getName()==null){
				Log.w(TAG, "device name is null!");
				return;
			}
			if(mSelectedDevice!=null)
				return;
			// only devices advertising as a DFU target are taken
			if(deviceName.equals("DfuTarg") || deviceName.startsWith("Dfu_Z2")){
				mSelectedDevice = device;
				// The row is inflated in the handler rather than in this scan callback.
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_ADDDEVICE;
				mHandler.sendMessage(msg);
			}
		}
	};
	
	private View.OnClickListener deviceClickedListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Taps are ignored while the service is unbound or the link is already ready.
			if(mDfuService==null||isReady)
				return;
			mDfuService.connect(mSelectedDevice.getAddress());
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(fileSelecDialog!=null&&fileSelecDialog.isShowing()){
				fileSelecDialog.dismiss();				
				// The position indexes fileList in the same order the adapter shows it.
				mSelectedFilePath = fileSelecDialog.getSelectedFilePath(position);
				tv_selectedfile.setText(mSelectedFilePath);
				Log.i(TAG,"selected file is "+mSelectedFilePath);
			}
		}
	};
	
	/**
	 * 选择固件升级文件对话窗
	 */	
	public class FileSelectedDialog extends Dialog{		
		/**
		 * Read once in the constructor; onClick reuses the dialog, so files added later are not
		 * listed.
		 */
		protected File[] fileList;	
		protected ListView listview;
		public FileSelectedDialog(Context context) {
			super(context);
			listview = new ListView(context);
			setContentView(listview);
			setTitle(R.string.btn_selectfile);
			initFile();
		}		
		public void initFile(){
			// The folder is created when missing, so a first run shows an empty list.
			String fullPath =  Environment.getExternalStorageDirectory()+"/ZaltaTor/firmware/";					
			File rootFile = new File(fullPath);
			if(!rootFile.exists())
				rootFile.mkdirs();
			// listFiles returns null if the path is not a readable directory; then no adapter is
			// set and the list stays empty. Subfolders are listed too, since nothing filters them.
			fileList = rootFile.listFiles();
			if(fileList!=null)
				listview.setAdapter(new ListFileItemAdapter());
		}		
		public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
			if(listview!=null&&listener!=null)
				listview.setOnItemClickListener(listener);
		}
		public String getSelectedFilePath(int position){
			String path = fileList[position].getPath();
			return path;
		}

		private class ListFileItemAdapter extends BaseAdapter{
			@Override
			public int getCount() {
				return fileList.length;
			}
			@Override
			public Object getItem(int position) {
				return fileList[position];
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// View-holder pattern: a recycled row reuses its cached TextView instead of
				// looking it up again.
				Holder holder = null;
				if(convertView == null){
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_filelist, null);
					holder = new Holder();
					holder.tv_filename = (TextView) convertView.findViewById(R.id.filelist_tv_filename);
					convertView.setTag(holder);
				}else{
					holder = (Holder) convertView.getTag();
				}
				holder.tv_filename.setText(fileList[position].getName());
				return convertView;
			}
			class Holder{
				TextView tv_filename;
			}
		}
	}
		
	public void onUpload(){
		 mFileStreamUri = null;
		 Log.d(TAG,".onUpload()-->mFilePath = "+mSelectedFilePath);
         // With keepBond set to false, the library is not asked to keep bond information.
         final boolean keepBond = false;
         final DfuServiceInitiator starter = new DfuServiceInitiator(mSelectedDevice.getAddress())
                 .setDeviceName(mSelectedDevice.getName())
                 .setKeepBond(keepBond);
         // The URI is null, so the library opens the zip from mSelectedFilePath.
         starter.setZip(mFileStreamUri, mSelectedFilePath);
         // Progress reaches mDfuProgressListener only while it is registered, between onResume and
         // onPause.
         starter.start(mFragActivity, MyDfuBaseService.class);
	}
	
	private void complete(){				
		// After 200 ms, removes the DFU notification, then restarts the app.
		new Handler().postDelayed(new Runnable() {
			@Override 
			public void run() {

				final NotificationManager manager = (NotificationManager) mFragActivity.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(MyDfuBaseService.NOTIFICATION_ID);
				
				restartApp();
								
			}
		}, 200);
	}
	
	private void restartApp(){
		Intent parentIntent = new Intent(mFragActivity, ActivitySplash.class);
		// NEW_TASK starts the splash screen in a new task, and the current activity is then
		// finished.
		parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(parentIntent);
		mFragActivity.finish();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// While paused, both scanning and the progress listener stop, so DFU events in that window
		// are not shown.
		scanDfuTarg(false);
		DfuServiceListenerHelper.unregisterProgressListener(mFragActivity, mDfuProgressListener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume starts another 15 s scan with its own posted stop.
		scanDfuTarg(true);
		DfuServiceListenerHelper.registerProgressListener(mFragActivity, mDfuProgressListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops pending scan-stop runnables and messages before the handler is nulled.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		// unbindService throws IllegalArgumentException if the service is not bound; any such
		// exception here is only printed.
		try{
			LocalBroadcastManager.getInstance(mFragActivity).unregisterReceiver(dfuStatusChangedReceiver);
			mFragActivity.unbindService(mDfuServiceConnection);
			if(mDfuService !=null){				
				// The GATT link is closed first, then the service is stopped.
				mDfuService.close();
				mDfuService.stopSelf();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
		@Override
		public void onDeviceConnecting(final String deviceAddress) {
			Log.d(TAG,".mDfuProgressListener.onDeviceConnecting()-->deviceAddress = "+deviceAddress);
			// Phases without a percentage show an indeterminate bar.
			mProgressBar.setIndeterminate(true);
			mTextPercentage.setText(R.string.dfu_status_connecting);
		}

		@Override
		public void onDfuProcessStarting(final String deviceAddress) {
			mProgressBar.setIndeterminate(true); 
			mTextPercentage.setText(R.string.dfu_status_starting);
			// uploading is also set on the tap, so a second tap before the process starts is refused.
			uploading = true;
		}

		@Override
		public void onEnablingDfuMode(final String deviceAddress) {
			mProgressBar.setIndeterminate(true);
			mTextPercentage.setText(R.string.dfu_status_switching_to_dfu);
		}

		@Override
		public void onProgressChanged(final String deviceAddress, final int percent, 
				final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
			// The percent maps straight onto the bar's default 0–100 range; for example, 42 fills
			// the bar 42% and is formatted into the label.
			mProgressBar.setIndeterminate(false);
			mProgressBar.setProgress(percent);
			mTextPercentage.setText(getString(R.string.dfu_uploading_percentage, percent));
		}

		@Override
		public void onFirmwareValidating(final String deviceAddress) {
			mProgressBar.setIndeterminate(true); 
			mTextPercentage.setText(R.string.dfu_status_validating);
		}

		@Override
		public void onDeviceDisconnecting(final String deviceAddress) {
			mProgressBar.setIndeterminate(true);
			mTextPercentage.setText(R.string.dfu_status_disconnecting);
			// The flag is cleared as soon as the device starts disconnecting, before completion or
			// abort is reported.
			uploading = false;
		}

		@Override
		public void onDfuCompleted(final String deviceAddress) {
			mTextPercentage.setText(R.string.dfu_status_completed);
			uploading = false;
			
			// Completion leads to the delayed notification cleanup and a full app restart.
			complete();
		}

		@Override
		public void onDfuAborted(final String deviceAddress) {
			uploading = false;
			mTextPercentage.setText(R.string.dfu_status_aborted);
			// cancel the DFU notification after a short delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					final NotificationManager manager = (NotificationManager) mFragActivity.getSystemService(Context.NOTIFICATION_SERVICE);
					manager.cancel(MyDfuBaseService.NOTIFICATION_ID);
				}
			}, 200);
		}
		
		@Override
		public void onError(String deviceAddress, int error, int errorType,
				String message) {
			// On error only the flag and the notification are cleared; the label keeps its last
			// status.
			uploading = false;
			// cancel the DFU notification after a short delay
			new Handler().postDelayed(new Runnable() {					
				@Override
				public void run() {
					final NotificationManager manager = (NotificationManager) mFragActivity.getSystemService(Context.NOTIFICATION_SERVICE);
					manager.cancel(MyDfuBaseService.NOTIFICATION_ID);
				}
			}, 200);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ui_upgrade_btn_back:
			fragmentManager.popBackStack();
			break;
		case R.id.ui_upgrade_btn_selectfile:
			// The dialog is built lazily on the first tap and reused afterwards.
			if(fileSelecDialog==null){
				fileSelecDialog = new FileSelectedDialog(mFragActivity);
				fileSelecDialog.setOnItemClickListener(itemClickListener);
			}
			fileSelecDialog.show();
			break;
		case R.id.ui_upgrade_btn_upload:			
 			// Checked in order: link ready, file chosen, no upload running. The first failing
 			// check shows its toast and returns.
 			if(!isReady){
				Toast.makeText(mFragActivity, R.string.fmupgrade_dfu_disconnected, Toast.LENGTH_SHORT).show();
				return;
			}
 			if(mSelectedFilePath==null){
				Toast.makeText(mFragActivity, R.string.fmupgrade_file_unselected, Toast.LENGTH_SHORT).show();
				return;
			}
 			if(uploading){
 				Toast.makeText(mFragActivity, R.string.fmupgrade_uploading, Toast.LENGTH_SHORT).show();
 				return;
 			}
 			// Set before onUpload so a second tap is refused right away.
 			uploading = true;
 			onUpload();
			break;
		default:
			break;
		}
	}	
}
