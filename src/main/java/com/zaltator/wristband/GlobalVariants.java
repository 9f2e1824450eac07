/*
 * An Application subclass that keeps app-wide values in static fields: device type, version name
 * and build code. onCreate does not fill them; init() must be called, and until then they stay
 * null and 0. use12Format belongs to the instance and changes only through updateTimeFormat.
 */
package com.zaltator.wristband;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class GlobalVariants extends Application {
	private final String TAG = GlobalVariants.class.getSimpleName();

	public static String deviceType;
	public static String appVersionName;
	public static int appBuildCode;
	
	/**
	 * Every caller gets the same private preferences file, named "ZaltaTor".
	 */
	public static SharedPreferences getSharedPreference(Context context)

	{
		return context.getSharedPreferences("ZaltaTor", Context.MODE_PRIVATE);
	}
	
	public boolean use12Format = false;
	
	@Override
    public void onCreate() {
        super.onCreate();
    }
	
	/**
	 * Needs a ready application context, since it calls getApplicationContext and the package
	 * manager.
	 */
	public void init() {
		Log.d(TAG, "GlobalVariants.onCreat()");
		TimeStamp.initAllStamp(getApplicationContext());
		try {
			PackageInfo packageInfo = this.getPackageManager()
					.getPackageInfo(getPackageName(), 0);
			appBuildCode = packageInfo.versionCode;
			appVersionName = packageInfo.versionName;
			ApplicationInfo appInfo = this.getPackageManager()
				.getApplicationInfo(getPackageName(), 
						PackageManager.GET_META_DATA);
			   // Falls back to "bh_z2" when the manifest meta-data has no value for this key.
			   deviceType =  appInfo.metaData.getString("com.zaltator.wristband.devicetype", "bh_z2");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package is not found, the version fields get fixed fallback values and
			// deviceType is left unset.
			appBuildCode = 1;
			appVersionName  = "1.0.1";
		}
	}
	
	public void updateTimeFormat(boolean is12) {
		use12Format = is12;
	}
	
    public void destroy() {
        System.gc();
    }
}
