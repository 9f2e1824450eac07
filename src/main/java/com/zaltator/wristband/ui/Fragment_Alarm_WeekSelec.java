/*
 * Lets the user choose the weekdays on which an alarm repeats, kept as one bit per day in the byte
 * weekSet. The starting mask comes from the fragment arguments, and each row of the week-name list
 * gets a switch that shows whether its flag bit is set. Toggling a switch sets or clears that bit
 * in the shared field. Leaving by the on-screen back button or the back key hands the final mask
 * to the registered callback, if there is one, and then pops the back stack.
 */
package com.zaltator.wristband.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zaltator.wristband.Constants;
import com.zaltator.wristband.R;

public class Fragment_Alarm_WeekSelec extends Fragment_Base {
	private String[] weekArrays;
	/**
	 * Optional receiver of the final mask; while it is null, back() just closes the screen.
	 */
	private OnAlarmWeekSelectedCallBack alarmWeekSelectedCallBack;
	/** 选择的星期 **/
	public byte weekSet = 0;
	
	public void setAlarmWeekSelectedCallBack(OnAlarmWeekSelectedCallBack alarmWeekSelectedCallBack) {
		this.alarmWeekSelectedCallBack = alarmWeekSelectedCallBack;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_alarm_weekselec);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The names must be loaded before the adapter is attached below, because getCount and
		// getView read this array.
		weekArrays = getResources().getStringArray(R.array.array_week);

		contentView.findViewById(R.id.alarm_weekselec_btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		// The arguments must be set and carry the mask under KEY_ALARM_WEEK. A missing key yields 0,
		// so every switch starts off.
		weekSet = getArguments().getByte(Fragment_Alarm.KEY_ALARM_WEEK);
		Constants.printHexString(weekSet);
		ListView lv = (ListView) contentView.findViewById(R.id.ui_frag_weekselec_listv);
		lv.setAdapter(new ItemWeekAdapter());
	}

	/**
	 * One row per week name; row position i maps to Constants.weekFlags[i], so weekFlags needs at
	 * least as many entries as the name array.
	 */
	private class ItemWeekAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public ItemWeekAdapter() {
			inflater = LayoutInflater.from(mFragActivity);
		}

		@Override
		public int getCount() {
			return weekArrays.length;
		}

		@Override
		public Object getItem(int position) {
			return weekArrays[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_weekselec, parent, false);
				holder = new Holder();
				holder.tv_weekname = (TextView) convertView.findViewById(R.id.ui_weekselec_tv_week);
				holder.mswitch = (Switch) convertView.findViewById(R.id.ui_weekselec_switch);
				// The shared listener is attached only when a row is first inflated; recycled rows
				// keep it.
				holder.mswitch.setOnCheckedChangeListener(onCheckedChangedListener);
				convertView.setTag(holder);
			}else {
				holder = (Holder) convertView.getTag();
			}
			holder.tv_weekname.setText(weekArrays[position]);
			// The tag must be updated before setChecked, because a recycled switch whose state
			// changes fires the listener, which reads this tag to decide which bit to write. Set
			// in this order, that write repeats the bit just read and leaves the mask unchanged.
			holder.mswitch.setTag(Integer.valueOf(position));
			// A row is on only when every bit of its flag is set; for example weekSet 0x05 with
			// flag 0x04 gives 0x04, so the switch is checked.
			if ((weekSet & Constants.weekFlags[position]) == Constants.weekFlags[position]) {
				holder.mswitch.setChecked(true);
			} else {
				holder.mswitch.setChecked(false);
			}
			return convertView;
		}

	}

	private CompoundButton.OnCheckedChangeListener onCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int index = (Integer) buttonView.getTag();
			if (isChecked) {
				// The compound operators narrow the int result back to a byte; for example 0x07
				// with flag 0x02 cleared gives 0x07 & ~0x02 = 0x05.
				weekSet |= Constants.weekFlags[index];
			}else {
				weekSet &= ~Constants.weekFlags[index];
			}
		}
	};
	
	private class Holder {
		public TextView tv_weekname;
		public Switch mswitch;
	}
	/** 选择星期弹窗返回回调接口 */
	public interface OnAlarmWeekSelectedCallBack {
		void onWeekSelectedCallBack(byte weekset);
	}
	
	/**
	 * The mask is passed out before popping, so the callback sees the last state of the switches;
	 * with no callback the edits are dropped.
	 */
	private void back() {
		if (alarmWeekSelectedCallBack != null) {
			alarmWeekSelectedCallBack.onWeekSelectedCallBack(weekSet);
			Constants.printHexString(weekSet);
		}
		fragmentManager.popBackStack();
	}

	@Override
	public boolean onKeyUp(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the release of the back key is handled; returning true marks the event as consumed.
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			result = true;
		}
		return result;
	}
}
