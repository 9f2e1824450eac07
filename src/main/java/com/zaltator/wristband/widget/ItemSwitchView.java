/*
 * Shows one settings row with a title and a Switch, and passes each change of the switch to one
 * listener together with this row's view id, so one listener can serve many rows told apart by id.
 */
package com.zaltator.wristband.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltator.wristband.R;

/**
 * 列表，用于开关点击事件
 *
 */
public class ItemSwitchView extends LinearLayout implements CompoundButton.OnCheckedChangeListener{
	private TextView ui_textview_key;
	public android.widget.Switch ui_btn_switch;
	/**
	 * Null until set; while it is null, switch changes are dropped.
	 */
	private OnSwitchChangedListener onSwitchChangedListener;
	public void setOnSwitchChangedListener(OnSwitchChangedListener onSwitchChangedListener){
		this.onSwitchChangedListener=onSwitchChangedListener;
	}
	/**
	 * Inflates and attaches the row, then looks up its children; the switch reports its changes to
	 * this view.
	 */
	@SuppressLint("InflateParams")
	public ItemSwitchView(Context context) {
		super(context);
		View contentView=LayoutInflater.from(context).inflate(R.layout.listview_item_userswitch, null,false);
		LinearLayout.LayoutParams params_contentview = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(contentView, params_contentview);
		ui_textview_key=(TextView) contentView.findViewById(R.id.ui_textview_switchkey);
		ui_btn_switch=(android.widget.Switch) contentView.findViewById(R.id.ui_item_switch);
		ui_btn_switch.setOnCheckedChangeListener(this);
		
	}
	
	/**
	 * 设置标题的tipstext
	 * @param text
	 */
	public void  setTipsText(CharSequence text){
		if(ui_textview_key!=null){
			ui_textview_key.setText(text);
		}
	}
	
	public interface OnSwitchChangedListener {
		/** @param id item控件的id
		 *  @param isChecked 当前的状态
		 */
		void onSwitchChanged(int id, boolean isChecked);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(onSwitchChangedListener!=null){
			onSwitchChangedListener.onSwitchChanged(this.getId(), isChecked);
		}
	}

}
