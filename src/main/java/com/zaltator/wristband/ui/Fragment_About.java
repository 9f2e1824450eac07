/*
 * Shows the app name, the app version and, only once device info is present in the shared
 * BH_Datas, the firmware version; its back button pops the fragment back stack. The views are
 * looked up in onActivityCreated, after the base class has inflated fragment_about into
 * contentView.
 */
package com.zaltator.wristband.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltator.wristband.BH_Datas;
import com.zaltator.wristband.GlobalVariants;
import com.zaltator.wristband.R;

public class Fragment_About extends Fragment_Base {
	private String TAG = "Fragment_About";
	
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_about);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		TextView tv_appname= (TextView) contentView.findViewById(R.id.about_appname);
		TextView tv_appversion= (TextView) contentView.findViewById(R.id.about_appversion);
		TextView tv_fmversion= (TextView) contentView.findViewById(R.id.about_fmversion);
		
		tv_appname.setText(R.string.app_name);
		tv_appversion.setText(getTextById(R.string.about_app_version_txt) + GlobalVariants.appVersionName);
		
		BH_Datas bh_datas= getBh_datas();
		
		// With no device info read yet there is no firmware version to show, so the row is removed
		// from the layout instead of being left empty.
		if(bh_datas.g_deviceinfo==null){
			tv_fmversion.setVisibility(View.GONE);

		}else{
			tv_fmversion.setVisibility(View.VISIBLE);

			tv_fmversion.setText(getStrById(R.string.about_firmware_version_txt) +  bh_datas.g_deviceinfo.version );
		}
		
		contentView.findViewById(R.id.about_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns to whatever screen added this fragment to the back stack.
				fragmentManager.popBackStack();
			}
		});
		
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "onDestroy");
	}

}
