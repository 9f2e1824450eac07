/*
 * Shared base for the app's screens, holding the fragment manager, the inflated root view and the
 * host activity for subclasses. The manager is cached in onCreate, the root view in the layout-id
 * overload of onCreateView, and the activity in onActivityCreated, so helpers that use the
 * activity work only after that point. Those helpers cast the host to ActivityMain to reach its
 * command and data objects. It also provides an animated replace-and-push helper and simple key
 * hooks whose default back handling pops the back stack.
 */
package com.zaltator.wristband.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltator.wristband.ActivityMain;
import com.zaltator.wristband.BH_Datas;
import com.zaltator.wristband.Constants;
import com.zaltator.wristband.R;
import com.zaltator.wristband.function.BH_Commands;

public class Fragment_Base extends Fragment {

	protected FragmentActivity mFragActivity;
	protected View contentView;
	protected FragmentManager fragmentManager;
	/**
	 * Set to false on every inflation of the root view.
	 */
	protected boolean initedFromCache = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentManager = getActivity().getSupportFragmentManager();
	}
	
	/**
	 * An overload taking the layout id, not an override: subclasses call it from their own
	 * onCreateView so that contentView is stored here.
	 */
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState,int layoutid) {
		contentView = inflater.inflate(layoutid, container, false);
		initedFromCache = false;
		return contentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mFragActivity = getActivity();
	}
	
	/**
	 * Throws a ClassCastException if the host is not ActivityMain; mFragActivity is still null
	 * before onActivityCreated runs.
	 */
	protected BH_Commands getBH_Commands(){
		ActivityMain activityMain = (ActivityMain) mFragActivity;
		return activityMain.getBh_Commands();
	}
	
	protected void setBh_Commands(BH_Commands commands){
		((ActivityMain)mFragActivity).setBh_Commands(commands);
	}
	
	
	protected BH_Datas getBh_datas(){
		ActivityMain activityMain = (ActivityMain) mFragActivity;
		return activityMain.getBh_datas();
	}
	
    public void replaceWithAddToBack(Fragment des,String tag) {
    	FragmentTransaction transaction = fragmentManager.beginTransaction();
    	// The four animations are enter, exit, pop-enter and pop-exit, so going back slides the
    	// screens the opposite way.
    	transaction.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
    	transaction.replace(Constants.FRAGMENT_CONTENT_LAYOUT, des,tag);
    	// The back-stack entry uses the same tag as the fragment, so popping restores the replaced
    	// screen.
    	transaction.addToBackStack(tag);
    	transaction.commit();
    }
    
    protected int getColorById(int resid){
    	return getResources().getColor(resid);
    }
    
    protected String getStrById(int resid){
    	return getResources().getString(resid);
    }
    
    protected CharSequence getTextById(int resid){
    	return getResources().getText(resid);
    }
    /**
     * Consumes every key-down regardless of the key.
     */
    public boolean onKeyDown(View v, int keyCode, KeyEvent event){
    	return true;
    }
    
    public boolean onKeyUp(View v, int keyCode, KeyEvent event){
    	boolean result = false;
    	// Handles only the release of the back key, consuming it after popping; any other key
    	// returns false.
    	if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
    		fragmentManager.popBackStack();
			return  true;
		}
    	return result;
    }
}
