/*
 * Collects unrelated static helpers: device identifiers converted to bytes, access to the app's
 * shared preferences, simple alert dialogs and a check for a running service. They share no state.
 */
package com.zaltator.wristband;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

public class AppUtils {
	/**
	 * 获取IMEI
	 * @param context
	 * @return
	 */
	public static String getIMEI(Context context) {
		TelephonyManager telephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephoneManager.getDeviceId();
	}
	
	/**
	 * Parses the device id as a decimal long, so "12345" becomes 12345L before conversion. A null
	 * or non-numeric id leaves 0, and longToByte then receives 0.
	 */
	public static byte[] getIMEIBytes(Context context) {
		TelephonyManager telephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String tmp = telephoneManager.getDeviceId();
		Log.i("AppUtils", "getIMEI = " + tmp);
		long l = 0;
		try {
			if (tmp != null) {
				l = Long.valueOf(tmp);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		byte[] IMEI = NumberUtils.longToByte(l);
		return IMEI;
	}
	
	/**
	 * 获取蓝牙地址(MAC地址)
	 * @return
	 */
	public static byte[] getBluetoothMacAddr() {
		BluetoothAdapter blt = BluetoothAdapter.getDefaultAdapter();
		String tmp = blt.getAddress();
		Log.i("AppUtils", "bluetooth addres = " + tmp);
		tmp.replace(" ", "");
		// Splits the colon-separated address and parses each group as hex, so "0A" becomes 10. The
		// 0xff mask makes "FF" give byte -1, and six groups give six bytes.
		String[] MacAddressStr = tmp.split(":");
		byte[] MacAddress = new byte[MacAddressStr.length];
		for (int i = 0; i < MacAddressStr.length; i++) {
			MacAddress[i] = (byte) (0xff & Integer.decode("0x" + MacAddressStr[i]));
		}
		return MacAddress;
	}
	 
	// 获取SharedPreferences,
	public static SharedPreferences getSharedPreference(Context context) {
		// Every caller gets the same private file, so values written anywhere in the app are
		// visible to all of its components.
		SharedPreferences preference = context.getSharedPreferences("ZaltaTor", Context.MODE_PRIVATE);
		return preference;
	}

	/**
	 * 显示提示信息
	 * @param context
	 * @param message
	 */
	public static void showDialog(String message, Context context) {
		// OK only dismisses. This overload and the next differ only in taking message text or a
		// resource id.
		new AlertDialog.Builder(context).setTitle("提醒").setMessage(message).setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	public static void showDialog(int message, Context context) {
		new AlertDialog.Builder(context).setTitle("提醒").setMessage(message).setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument. The dialog is
	 * already showing when returned, so the caller can keep it to dismiss or show again later.
	 */
	public static AlertDialog showWarning(Context context, int messageid, int titleid, int positivebtn, int negativebtn,
			DialogInterface.OnClickListener listener, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(titleid)
				.setMessage(messageid)
				.setPositiveButton(positivebtn,	listener)
				.setNegativeButton(negativebtn, listener)
				.setCancelable(cancelable);
		AlertDialog dialog = builder.create();
		dialog.show();	
		return dialog;
	}
	
	/**
	 * 判断服务是否开启
	 * @return true is open
	 */
	public static boolean checkServiceRunning(Context context, String serviceName) {
		boolean isRunning = false;
		int maxNum = 100;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 running services are inspected, so a match further down the list
		// reports false.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(maxNum);
		
		if (serviceList.size() < 1) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo info : serviceList) {
			// Compares the full class name exactly, so a simple name without its package never
			// matches.
			if (info.service.getClassName().equals(serviceName)) {
				isRunning = true;
				break;
			}
		}
		
		return isRunning;
	}
}
