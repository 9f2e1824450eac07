/*
 * Fetches two upgrade manifests on a background thread and acts on the results through
 * checkUpdateHandler. A newer app build for this device type opens an update dialog, and a newer
 * firmware build starts a download. Both requests share the one handler: arg1 tells them apart
 * (CHECK_APP_UPDATE or CHECK_FIRMWARE_UPDATE), and what carries the HTTP result.
 */
package com.zaltator.wristband.function;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zaltator.wristband.BH_Structs;
import com.zaltator.wristband.GlobalVariants;
import com.zaltator.wristband.widget.Dialog_AppUpdate;

import java.util.Iterator;

public class CheckForUpdates {
	protected static final String TAG = CheckForUpdates.class.getSimpleName();
	
	private static final int CHECK_APP_UPDATE              = 23;
	private static final int CHECK_FIRMWARE_UPDATE         = 24;
	
	private Context context;
	private NetUrlConnection netServer;
	
	/**
	 * context is kept for building the dialog and for the firmware helpers. checkUpdateHandler
	 * runs on the looper of the thread that calls this constructor, and that is also where the
	 * dialog gets shown.
	 */
	public CheckForUpdates(Context context){
		this.context = context;
		this.netServer = new NetUrlConnection();
	}

	// msg.what: 1 = 检测成功, 2 = 检测失败
	@SuppressLint("HandlerLeak")
	private Handler checkUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == CHECK_APP_UPDATE) {

				if (msg.what == NetUrlConnection.HTTP_GET_FAIL) {
					// APP版本检测失败
					Log.w(TAG,"APP版本检测失败");
				}else if(msg.what == NetUrlConnection.HTTP_GET_SUCCESS){
					// APP版本检测成功
					Log.i(TAG,"APP版本检测成功");
					BH_Structs.BH_Upgrade app_upgrade = (BH_Structs.BH_Upgrade) msg.obj;
					if(app_upgrade != null) {
						// This return leaves handleMessage, so an empty or missing table ends all
						// work for the message.
						if (app_upgrade.UpgradeTable == null || app_upgrade.UpgradeTable.size() < 1) return;
						Iterator<BH_Structs.BH_UpgradeItem> it = app_upgrade.UpgradeTable.iterator();
						BH_Structs.BH_UpgradeItem item;
						while(it.hasNext()) {
							item = it.next();
							// Only the first entry for this device type is examined, because the
							// break below runs whether or not it is newer. Example: with
							// appBuildCode 12, a first matching Build of "15" shows the dialog,
							// while "10" shows nothing and later entries are never checked.
							if(! item.DeviceType.equals(GlobalVariants.deviceType)) continue;
							// Integer.valueOf throws NumberFormatException if Build is not
							// numeric.
							if (GlobalVariants.appBuildCode < Integer.valueOf(item.Build)) {
								Log.i(TAG, "发现新版本：" + item.Version);
								Dialog_AppUpdate updateDialog = new Dialog_AppUpdate(context, item);
								updateDialog.show();
							}
							break;
						}
					}
				}
			}
			
			if(msg.arg1 == CHECK_FIRMWARE_UPDATE){
				if(msg.what == NetUrlConnection.HTTP_GET_FAIL){
					// FirmWare版本检测失败
					Log.w(TAG,"FirmWare版本检测失败");
				}else if(msg.what == NetUrlConnection.HTTP_GET_SUCCESS){
					// FirmWare版本检测成功
					Log.i(TAG,"FirmWare版本检测成功");
					BH_Structs.BH_Upgrade fm_upgrade = (BH_Structs.BH_Upgrade) msg.obj;
					if (fm_upgrade == null || fm_upgrade.UpgradeTable == null || fm_upgrade.UpgradeTable.size() < 1) return;
					int lastVersion = FirmWareUtil.getLastFMVersion(context);

					// Unlike the app path, this loop skips matching entries that are not newer and
					// stops at the first one whose Build exceeds the stored version. Example: with
					// lastVersion 5 and matching entries 4 then 7, the download is for 7.
					for (BH_Structs.BH_UpgradeItem item : fm_upgrade.UpgradeTable) {
						if (!item.DeviceType.equals(GlobalVariants.deviceType)) continue;
						if (lastVersion < Integer.valueOf(item.Build)) {
							Log.i(TAG, "发现新的固件版本：" + item.Version);
							FirmWareUtil.downLoadFile(context,item);
							break;
						}
					}
				}
			}
		}
	};
	
	/**
	 * Both requests run one after the other on a single new thread; results come back through the
	 * handler.
	 */
	public void checkBothUpdates(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				netServer.checkAppUpdate(CHECK_APP_UPDATE, "https://updates.example/upgrade/android_upgrade.json", checkUpdateHandler);
				netServer.checkAppUpdate(CHECK_FIRMWARE_UPDATE, "https://updates.example/upgrade/firmware_upgrade.json", checkUpdateHandler);
			}
		}).start();
	}

}
