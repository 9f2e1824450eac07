/*
 * Lets the user pick the time and week days of one alarm row of Fragment_Alarm. onCreate reads the
 * row id, hour, minute and week byte from the arguments, which must be set. The hour and minute
 * pickers keep hour and minute current, and the week button opens Fragment_Alarm_WeekSelec, which
 * reports the new byte through onWeekSelectedCallBack. Leaving by the back button or the back key
 * calls back(), which hands all four values to the listener set by setAlarmTimeSelectedListener
 * and then pops the back stack.
 */
package com.zaltator.wristband.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.zaltator.wristband.Constants;
import com.zaltator.wristband.R;

/** select the Time for the item clicked of the {@link Fragment_Alarm} **/
public class Fragment_Alarm_TimeSelec extends Fragment_Base implements View.OnClickListener, NumberPicker.OnValueChangeListener,
		Fragment_Alarm_WeekSelec.OnAlarmWeekSelectedCallBack {
	
	private Button						btn_week;
	
	private int							curId;
	private int							hour;
	private int							minute;
	/**
	 * Day bits plus the activation mask bit, as in Fragment_Alarm; it passes through unchanged
	 * unless the week selection replaces it.
	 */
	private byte						weekSet		= 0;
	
	private String[]					weeksArray;
	
	private AlarmTimeSelectedCallBack	alarmTimeSelectedListener;
	
	
	public void setAlarmTimeSelectedListener(AlarmTimeSelectedCallBack l) {
		this.alarmTimeSelectedListener = l;
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		curId = getArguments().getInt(Fragment_Alarm.KEY_ALARM_ID);
		hour = getArguments().getInt(Fragment_Alarm.KEY_ALARM_HOUR);
		minute = getArguments().getInt(Fragment_Alarm.KEY_ALARM_MINUTE);
		weekSet = getArguments().getByte(Fragment_Alarm.KEY_ALARM_WEEK);
		
		// Day names for getSelectedWeekTxt, one per entry of Constants.weekFlags.
		weeksArray = getResources().getStringArray(R.array.array_week2);
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_alarm_timeselec);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		
		btn_week = (Button) contentView.findViewById(R.id.ui_frag_alarmset_btn_week);
		btn_week.setOnClickListener(this);
		
		
		
		contentView.findViewById(R.id.alarm_timeselect_btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Fragment_Alarm_TimeSelec.this.back();
			}
		});
		
		
		
		NumberPicker hourPicker = (NumberPicker) contentView.findViewById(R.id.ui_frag_alarmset_hour);
		NumberPicker minutePicker = (NumberPicker) contentView.findViewById(R.id.ui_frag_alarmset_minute);
		
		// Keeps the pickers' inner text fields from taking focus, so values change by scrolling
		// only.
		hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		// The range is set before the value because NumberPicker keeps its value within its range;
		// a value set first would be clamped to the default range.
		hourPicker.setMaxValue(23);
		hourPicker.setMinValue(0);
		hourPicker.setValue(hour);
		
		minutePicker.setMaxValue(59);
		minutePicker.setMinValue(0);
		minutePicker.setValue(minute);
		
		hourPicker.setOnValueChangedListener(this);
		minutePicker.setOnValueChangedListener(this);
		
		btn_week.setText(getSelectedWeekTxt(weekSet));
		
	}
	
	
	/**
	 * Everyday is all of 0x7F; workday is 0x3E with neither weekend day (Sunday 0x01, Saturday
	 * 0x40). No day means 0, or the activation mask alone. Otherwise the selected day names are
	 * listed with commas between them. weeksArray must follow the order of weekFlags.
	 */
	private String getSelectedWeekTxt(byte set) {
		StringBuffer sb = new StringBuffer();
		if ((set & 0x7F) == 0x7F) {
			sb.append(getTextById(R.string.alarm_everyday));
		} else if ((set & 0x7F) == 0x3E) {
			sb.append(getTextById(R.string.alarm_workday));
		} else if (set == 0 || set == Constants.MASK_ALARM_ACTIVITED) {
			sb.append(getTextById(R.string.alarm_noday));
		} else {
			boolean isFirst = true;
			int len = Constants.weekFlags.length;
			for (int i = 0; i < len; i++) {
				// A day is listed only when all bits of its flag are set in the byte.
				if ((Constants.weekFlags[i] & set) == Constants.weekFlags[i]) {
					if (!isFirst) {
						sb.append(",");
					} else {
						isFirst = false;
					}
					sb.append(weeksArray[i]);
				}
			}
		}
		
		
		
		return sb.toString();
		
		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ui_frag_alarmset_btn_week: {
			Fragment_Alarm_WeekSelec frag = new Fragment_Alarm_WeekSelec();
			frag.setAlarmWeekSelectedCallBack(this);
			Bundle args = new Bundle();
			
			// The week picker starts from the current byte.
			args.putByte(Fragment_Alarm.KEY_ALARM_WEEK, weekSet);
			frag.setArguments(args);
			replaceWithAddToBack(frag, Fragment_Alarm_WeekSelec.class.getSimpleName());
		}
			break;
		
		default:
			break;
		}
	}
	
	
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		switch (picker.getId()) {
		case R.id.ui_frag_alarmset_hour:
			hour = newVal;
			break;
		case R.id.ui_frag_alarmset_minute:
			minute = newVal;
			break;
		
		default:
			break;
		}
	}
	
	
	private void back() {
		if (alarmTimeSelectedListener != null) {
			// The listener is told before the pop, so Fragment_Alarm already holds the new values
			// when it shows again; with no listener the choice is dropped.
			alarmTimeSelectedListener.onTimeSelectedCallBack(curId, hour, minute, weekSet);
		}
		fragmentManager.popBackStack();
	}
	
	
	@Override
	public boolean onKeyUp(View v, int keyCode, KeyEvent event) {
		boolean isDone = false;
		// Only the release of the back key is handled, and true tells the caller the key was used.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				back();
				isDone = true;
				break;
			}
		}
		return isDone;
	}
	
	
	@Override
	public void onWeekSelectedCallBack(byte weekSet) {
		// Only the stored byte changes here; btn_week takes its text from it in onActivityCreated.
		this.weekSet = weekSet;
	}
	
	
	/**
	 * Implemented by Fragment_Alarm; curId is the row view id passed in as KEY_ALARM_ID.
	 */
	public static interface AlarmTimeSelectedCallBack {
		/**
		 * @param curId
		 *            the view id
		 * @param hour
		 *            the selected hour
		 * @param minute
		 *            the selected minute
		 */
		public void onTimeSelectedCallBack(int curId, int hour, int minute, byte week);
	}
	
	
}
