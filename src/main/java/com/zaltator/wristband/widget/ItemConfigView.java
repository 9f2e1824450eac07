/*
 * Shows one settings row: a title, a result text and one or two NumberPickers whose positions are
 * indices into arrays of string labels. A setFirstDisplaySrcs or setSecondDisplaySrcs call fills a
 * picker and records its start index. setValueNum or setValueStr then moves the pickers to
 * matching labels, and update rebuilds the result text from curIndex1 and curIndex2. User
 * scrolling reaches the same update through onValueChange, which also reports the text to the
 * registered listener. In two-picker number mode the two labels are parsed as floats and summed.
 */
package com.zaltator.wristband.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zaltator.wristband.R;

import java.text.DecimalFormat;

/**
 * 使用前需要调用setFirstDisplaySrcs
 * 和setSecondDisplaySrcs 
 *
 */
@SuppressLint("InflateParams")
public class ItemConfigView extends LinearLayout implements NumberPicker.OnValueChangeListener{
	/**
	 * 保留1位小数,两个numberPicker
	 * 的两个numberPicker的数据进行相加
	 */
	public static final String DECIFAORMAT_STR2="########0.0";
	/**
	 * 保留不要小数,两个numberPicker
	 * 的两个numberPicker的数据进行相加
	 */
	public static final String DECIFAORMAT_STR1="#########";
	/**
	 * Appended right after the value in the result text; when empty, the value shows without a
	 * unit.
	 */
	private CharSequence txt_unit="";
	/**
	 * Sum of both picker values; only the two-picker number branch of update assigns it, so it
	 * stays 0 until that branch runs.
	 */
	private float curNumValue;
	/**
	 * While this is null, update matches no branch and leaves the result text untouched, so set it
	 * before any value change.
	 */
	private ValueType type;
	/**
	 * Picker positions, i.e. indices into valuesStr1 and valuesStr2, kept in step with the pickers
	 * by the setters and by onValueChange.
	 */
	private int curIndex1;
	private int curIndex2;
	/**
	 * 是否有第二个numberPicker
	 */
	public boolean second=false;
	public View pickerParentView;
	public NumberPicker ui_numpicker1;
	/**
	 * 两个numberPicker的数据相加
	 */
	public NumberPicker ui_numpicker2;
	/**
	 * 显示值类型
	 *
	 */
	public enum ValueType{
		/**
		 * 单纯的字符串
		 */
		VALUE_TYPE_STR,
		/**
		 * number
		 */
		VALUE_TYPE_NUM
		
	}

	/**
	 * Last text built by update, without the unit; this is what the listener receives.
	 */
	private String curValueStr;
	private String[] valuesStr1;
	private String[] valuesStr2;
	/**
	 * Formats curNumValue. The (Context, int) constructor sets DECIFAORMAT_STR1, which drops
	 * decimals, and setDeciFormatPattern replaces it, for example with DECIFAORMAT_STR2 to keep
	 * one decimal.
	 */
	protected DecimalFormat mFormat;
//    第二个NumberPicker使用的格式
    protected DecimalFormat secondDeciFormat= new DecimalFormat(".0##");
	private TextView ui_textview_first;
	private TextView ui_textview_end;
	protected OnItemValueChangedListener onValueChangedListener;
	/**
	 * Inflates the row and sets placeholder texts only; no picker is looked up, so the picker
	 * setters need the (Context, int) constructor.
	 */
	public ItemConfigView(Context context, AttributeSet attrs) {
		super(context, attrs);

		View contentView=LayoutInflater.from(context).inflate(R.layout.listview_item_userconfig, null);
		ui_textview_first=(TextView) contentView.findViewById(R.id.ui_item_textview_left);
		ui_textview_first.setText("first");
		ui_textview_end=(TextView) contentView.findViewById(R.id.ui_item_textview_end);
		ui_textview_end.setText("end");

		LinearLayout.LayoutParams params_contentview = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(contentView, params_contentview);
	}
	
	/**
	 * A type of 2 shows and wires the second picker and sets second; any other value keeps a
	 * single picker.
	 */
	public ItemConfigView(Context context, int type) {
		super(context);
		View contentView=LayoutInflater.from(context).inflate(R.layout.listview_item_userconfig, null);
		ui_textview_first=(TextView) contentView.findViewById(R.id.ui_item_textview_left);
		ui_textview_end=(TextView) contentView.findViewById(R.id.ui_item_textview_end);
		pickerParentView=contentView.findViewById(R.id.ui_item_parent);
		ui_numpicker1=(NumberPicker) contentView.findViewById(R.id.ui_item_numpicker);
		 // Blocks focus into the picker's inner text field, so values change by scrolling rather
		 // than by typing.
		 ui_numpicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		ui_numpicker1.setOnValueChangedListener(this);
		// The picker is neither saved nor restored when the parent dispatches instance state, so a
		// restore leaves the values set here in place.
		ui_numpicker1.setSaveFromParentEnabled(false);  
		ui_numpicker1.setSaveEnabled(true);
		if(type==2){
			second=true;
			View ui_item_parent2=contentView.findViewById(R.id.ui_item_parent_numpicker2);
			ui_item_parent2.setVisibility(View.VISIBLE);
			ui_numpicker2=(NumberPicker) contentView.findViewById(R.id.ui_item_numpicker2);
	        ui_numpicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

			ui_numpicker2.setOnValueChangedListener(this);
			ui_numpicker2.setSaveFromParentEnabled(false);  
			ui_numpicker2.setSaveEnabled(true);
		}
		LinearLayout.LayoutParams params_contentview = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(contentView, params_contentview);
		mFormat=new DecimalFormat(DECIFAORMAT_STR1);
	}

	/**
	 * Calls only the superclass; no layout is inflated and every view field stays null.
	 */
	public ItemConfigView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 设置显示item的数据类型 
	 * @param type
	 */
	public void setValueType(ValueType type){
		this.type=type;
	}
	
	public void setOnValueChangedListener(OnItemValueChangedListener onValueChangedListener){
		this.onValueChangedListener=onValueChangedListener;
	}
	/**
	 * 修改显示格式（默认的格式为#########）
	 * @param patternStr
	 */
	public void setDeciFormatPattern(String patternStr){
		mFormat=new DecimalFormat(patternStr);
	}
	/**
	 * 设置尾部的单位
	 * @param txt_unit
	 */
	public void setUnitTxt(CharSequence txt_unit){
		this.txt_unit=txt_unit;
	}
	/**
	 * 设置标题的tipstext
	 * @param text
	 */
	public void setInfoName(CharSequence text){
		if(ui_textview_first!=null){
			ui_textview_first.setText(text);
		}
	}
	/**
	 * 第一个numberPicker显示的Src,及其对应的范围
	 * @param src1
	 * @param curIndex 为-1时显示数组的中间位置
	 */
	public void setFirstDisplaySrcs(String[] src1,int curIndex){
		// Picker values are the indices 0..length-1 and the strings are only their labels; a
		// curIndex of -1 picks the middle, so 5 labels give index 2. update is not called here, so
		// the result text changes only on a later value change or set call.
		valuesStr1=src1;
		ui_numpicker1.setDisplayedValues(valuesStr1);
		ui_numpicker1.setMaxValue(valuesStr1.length - 1);
		ui_numpicker1.setMinValue(0);
		curIndex=(curIndex==-1)?(valuesStr1.length/2):curIndex;
		ui_numpicker1.setValue(curIndex);
		this.curIndex1=curIndex;
	}
	/**
	 * 第二个numberPicker显示的range
	 * 如果只要一个numberPicker则不用调用此方法
	 * @param src2
	 * @param curIndex 为-1时显示数组的中间位置
	 */
	public void setSecondDisplaySrcs(String[] src2,int curIndex){
		// Does nothing unless the (Context, int) constructor got type 2.
		if(second){
			valuesStr2=src2;
			ui_numpicker2.setDisplayedValues(valuesStr2);
			ui_numpicker2.setMaxValue(valuesStr2.length - 1);
			ui_numpicker2.setMinValue(0);
			curIndex=(curIndex==-1)?(valuesStr2.length/2):curIndex;
			ui_numpicker2.setValue(curIndex);
			this.curIndex2=curIndex;
		}
	}
	/**
	 * 第一个numberPicker显示的Src,及其对应的范围
	 * @param min 最小值
	 * @param max 最大值
	 * @param curIndex 为-1时显示数组的中间位置
	 */
	public void setFirstDisplaySrcs(int min,int max,int curIndex){
		// Builds the labels min..max: min 100 and max 200 give 101 labels, with label i at index
		// i-min, and a curIndex of -1 selects index 50, which is "150".
		valuesStr1=new String[max-min+1];
		for(int i=min;i<max+1;i++){
			valuesStr1[i-min]=Integer.toString(i);
		}
		ui_numpicker1.setDisplayedValues(valuesStr1);
		ui_numpicker1.setMaxValue(valuesStr1.length - 1);
		ui_numpicker1.setMinValue(0);
		curIndex=(curIndex==-1)?(valuesStr1.length/2):curIndex;
		ui_numpicker1.setValue(curIndex);
		this.curIndex1=curIndex;
	}

	/**
	 * 第二个numberPicker显示的Src,及其对应的范围
	 * @param min 最小值
	 * @param max 最大值
	 * @param curIndex
	 */
	public void setSecondDisplaySrcs(int min,int max,int curIndex){
		// Here curIndex goes to the picker as given, so it must be a valid index, and
		// ui_numpicker2 must exist, which means type 2 was given.
		valuesStr2=new String[max-min+1];
		for(int i=min;i<max+1;i++){
			valuesStr2[i-min]=Integer.toString(i);
		}
		ui_numpicker2.setDisplayedValues(valuesStr2);
		ui_numpicker2.setMaxValue(valuesStr2.length - 1);
		ui_numpicker2.setMinValue(0);
		ui_numpicker2.setValue(curIndex);
		this.curIndex2=curIndex;
	}
	/**
	 * 需要在之前设置数据源
	 * @param value1
	 * @param value2
	 */
	public void setValueNum(int value1,int value2){
		 
		// The first equal label wins; a value with no equal label leaves that picker and its index
		// unchanged.
		for(int i=0;i<valuesStr1.length;i++){
			if(Integer.toString(value1).equalsIgnoreCase(valuesStr1[i])){
				 ui_numpicker1.setValue(i);
				 curIndex1=i;
				 break;
			}
		}

		// valuesStr2 is read unconditionally, so both sources must be set before this overload is
		// called.
		for(int i=0;i<valuesStr2.length;i++){
			if(Integer.toString(value2).equalsIgnoreCase(valuesStr2[i])){
				 ui_numpicker2.setValue(i);
				 curIndex2=i;
				 break;
			}
		}
		// NumberPicker.setValue does not fire onValueChange, so update is called here to refresh
		// the text, and the listener is not told.
		update();
	}
	public void setValueNum(int value1,float value2){
		 
		for(int i=0;i<valuesStr1.length;i++){
			if(Integer.toString(value1).equalsIgnoreCase(valuesStr1[i])){
				 ui_numpicker1.setValue(i);
				 curIndex1=i;
				 break;
			}
		}
		// The second value is matched as text: ".0##" prints 0.5 as ".5" and 1.25 as "1.25", so
		// the second picker's labels must be written that way to match.
		String vStr=this.secondDeciFormat.format(value2);
		for(int i=0;i<valuesStr2.length;i++){
			if(vStr.equalsIgnoreCase(valuesStr2[i])){
				 ui_numpicker2.setValue(i);
				 curIndex2=i;
				 break;
			}
		}
		update();
	}
	/**
	 * 需要在之前设置数据源
	 * @param value
	 */
	public void setValueStr(String value){
		// Only the first picker is searched; with no match the index stays and update redraws the
		// current label.
		for(int i=0;i<valuesStr1.length;i++){
			if(value.equalsIgnoreCase(valuesStr1[i])){
				 ui_numpicker1.setValue(i);
				 curIndex1=i;
				 break;
			}
		}
		update();
	}
	private void update(){
		// Both single-picker branches show the label as is; with two pickers only the number type
		// produces output, so a string type with two pickers leaves the text unchanged.
		if(!second&&type==ValueType.VALUE_TYPE_STR){
			int index=curIndex1;
			curValueStr=valuesStr1[index];
			ui_textview_end.setText(new StringBuilder(String.valueOf(curValueStr)).append(txt_unit).toString());
		}
		if(!second&&type==ValueType.VALUE_TYPE_NUM){
			int index=curIndex1;
			curValueStr=valuesStr1[index];
			ui_textview_end.setText(new StringBuilder(String.valueOf(curValueStr)).append(txt_unit).toString());
		}
		if(second&&type==ValueType.VALUE_TYPE_NUM){
			int index1=curIndex1;
			int index2=curIndex2;
			// Labels must parse as floats or Float.valueOf throws. For example, "170" and ".5"
			// give 170.5, shown as "170.5" plus the unit under DECIFAORMAT_STR2, or rounded to a
			// whole number under the default pattern.
			float value1=Float.valueOf(valuesStr1[index1]);
			float value2=Float.valueOf(valuesStr2[index2]);
			curNumValue=value1+value2;
			curValueStr=mFormat.format(curNumValue);
			ui_textview_end.setText(new StringBuilder(String.valueOf(curValueStr)).append(txt_unit).toString());
		}
	}
	public void setEndText(CharSequence text){
		ui_textview_end.setText(text);
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// The picker's layout id tells which index to update.
		if(picker.getId()==R.id.ui_item_numpicker){
            curIndex1=newVal;
		}else if(picker.getId()==R.id.ui_item_numpicker2){
			curIndex2=newVal;
		}
		// Runs only for user changes, since setValue does not notify; the listener gets this
		// view's id and the text without the unit.
		update();
		if(onValueChangedListener!=null){
			onValueChangedListener.onItemValueChanged(this.getId(), curValueStr);
		}
	}
	/**
	 * Holds the last two-picker sum; in the other modes it stays 0.
	 */
	public float getNumValue(){
		return curNumValue;
	}
	/**
	 * Receiver of user-made picker changes.
	 */
	public interface OnItemValueChangedListener {
		/**
		 * @param id item控件的id
		 * @param valueStr 当前的数据
		 */
		void onItemValueChanged(int id, String valueStr);
	}
}
