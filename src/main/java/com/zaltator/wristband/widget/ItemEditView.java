package com.zaltator.wristband.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltator.wristband.R;

/**
 * 列表，用于编辑的列表（提示＋edittext）
 *
 */
@SuppressLint("InflateParams")
public class ItemEditView extends LinearLayout {
	private TextView ui_textview_first;
	private EditText ui_edt_username;
	public ItemEditView(Context context) {
		this(context, null, 0);
	}

	/**
	 * Every constructor comes here, so the tips text and the edit field exist however the view is
	 * built, in code or from a layout.
	 */
	public ItemEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		View contentView=LayoutInflater.from(context).inflate(R.layout.item_useredit, null,false);
		ui_textview_first=(TextView) contentView.findViewById(R.id.ui_item_tv_username);
		ui_edt_username=(EditText) contentView.findViewById(R.id.ui_item_edt_username);
		ui_edt_username.setSingleLine();
		// This limits the field's width to at most 24 ems, not the number of characters typed.
		ui_edt_username.setMaxEms(24);
		LinearLayout.LayoutParams params_contentview = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(contentView, params_contentview);
	}

	/**
	 * The constructor a layout inflater calls.
	 */
	public ItemEditView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	/**
	 * 设置标题的tipstext
	 * @param text
	 */
	public void  setTipsText(CharSequence text){
		if(ui_textview_first!=null){
			ui_textview_first.setText(text);
		}
	}
	/**
	 * 设置edit的默认值
	 * @param text
	 */
	public void setEdtDefault(CharSequence text){
		if(ui_edt_username!=null){
			ui_edt_username.setText(text);
		}
	}
	
	public String getEdtValue(){
		return ui_edt_username.getText().toString();
	}
}
