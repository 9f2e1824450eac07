/*
 * Edits the wristband's four alarms and writes them to the device. Each alarm lives in three
 * parallel per-slot arrays: hour and minute in timeHourMinutes, on or off in alarmStates, and the
 * week byte in weekSets. initData seeds them once from the shared BH_Datas alarms, and initView
 * builds one row per slot from them. Switches change the on state and its mask bit; tapping a row
 * whose switch is on opens Fragment_Alarm_TimeSelec, whose callback writes the chosen time and
 * week back into the arrays. Save packs the arrays into one alarm write packet, and saveHandler
 * takes the reply and, on success, copies the sent bytes into BH_Datas.
 */
package com.zaltator.wristband.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltator.wristband.BH_Datas;
import com.zaltator.wristband.BH_Structs;
import com.zaltator.wristband.Constants;
import com.zaltator.wristband.ErrorMessages;
import com.zaltator.wristband.MDateUtils;
import com.zaltator.wristband.R;
import com.zaltator.wristband.function.BH_Commands;
import com.zaltator.wristband.function.CommandQueue;
import com.zaltator.wristband.widget.DivideLineImgview;

@SuppressLint("InflateParams")
public class Fragment_Alarm extends Fragment_Base implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		Fragment_Alarm_TimeSelec.AlarmTimeSelectedCallBack {
	/**
	 * Argument keys shared with Fragment_Alarm_TimeSelec, which reads them back and passes the
	 * week key on to Fragment_Alarm_WeekSelec.
	 */
	public static final String			KEY_ALARM_ID			= "AlarmId";
	public static final String			KEY_ALARM_HOUR			= "AlarmHour";
	public static final String			KEY_ALARM_MINUTE		= "AlarmMinute";
	public static final String			KEY_ALARM_WEEK			= "AlarmWeek";
	
	private final String				TAG						= "Fragment_Alarm";
	private ProgressDialog				progressDialog;
	
	
	private BH_Datas					bh_datas;
	private BH_Structs.BH_AlarmItem[]	bh_alarms;
	
	/**
	 * Set once initData has loaded the device alarms, so later calls keep the values edited here
	 * instead of reloading them from BH_Datas.
	 */
	private boolean						isInited;
	/**
	 * Four slots of {hour, minute}; after initData, a slot whose alarm is off holds 0:00.
	 */
	private int[][]						timeHourMinutes;
	private boolean[]					alarmStates;
	/**
	 * One week byte per slot, holding the day bits plus the activation mask bit, sent unchanged to
	 * the device.
	 */
	private byte[]						weekSets;
	
	
	protected int[]						alarmIconIds			= { R.drawable.icon_alarm, R.drawable.icon_alarm, R.drawable.icon_alarm, R.drawable.icon_alarm, };
	/**
	 * View ids given to the built rows, so onClick and onTimeSelectedCallBack can map a row id
	 * back to its slot index.
	 */
	protected int[]						itemIds					= { R.id.ui_fraga_alarmset_item1, R.id.ui_fraga_alarmset_item2, R.id.ui_fraga_alarmset_item3, R.id.ui_fraga_alarmset_item4, };
	private ItemHolder[]				holders;
	
	/**
	 * The last 12 bytes sent by writeToDevice, kept so saveHandler can store exactly those bytes
	 * in BH_Datas once the device accepts them.
	 */
	byte[]								savedBytes;
	
	
	@SuppressLint("HandlerLeak")
	private Handler						saveHandler				= new Handler() {
																	// Every reply closes the progress dialog. Only a
																	// success with the alarm id in arg1 and arg2 0 counts
																	// as a saved alarm. A failure shows the error for
																	// code arg2, except when arg2 is ERR_NONE.
																	public void handleMessage(Message msg) {
																		if (progressDialog != null && progressDialog.isShowing()) {
																			progressDialog.dismiss();
																		}
																		
																		if (msg.what == CommandQueue.BH_COMMAND_SUCCESS) {
																			
																			if (msg.arg1 == BH_Commands.BH_CMD_ID_ALARM && msg.arg2 == 0) {
																				Toast.makeText(mFragActivity, R.string.prompt_alarm_setting_success, Toast.LENGTH_SHORT).show();
																				bh_datas.updateAlarms(savedBytes, 0);
																			}
																			
																		} else if (msg.what == CommandQueue.BH_COMMAND_FAIL && msg.arg2 != CommandQueue.ERR_NONE) {
																			ErrorMessages.toastErrMsg(mFragActivity, msg.arg2);
																		}
																		
																	};
																};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		
		// All four slots start at 0:00, and weekSets and alarmStates start at 0 and false, until
		// initData copies the device alarms in.
		timeHourMinutes = new int[4][2];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 2; j++) {
				timeHourMinutes[i][j] = 0;
			}
		}
		
		weekSets = new byte[4];
		alarmStates = new boolean[alarmIconIds.length];
		
		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_alarm);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		contentView.findViewById(R.id.ui_frag_alarm_btn_back).setOnClickListener(this);
		contentView.findViewById(R.id.ui_frag_alarm_btn_save).setOnClickListener(this);
		
		// bh_datas must be set before initData and initView, which both read it; initData runs
		// first because the rows take their time and switch state from the arrays it fills.
		bh_datas = getBh_datas();
		
		initData();
		initView();
		
	}
	
	
	private void initData() {
		if (!isInited) {
			bh_alarms = bh_datas.g_alarms;
			// No alarms have been read from the device yet, so the slots keep their defaults and
			// isInited stays false; a later call can still load them.
			if (bh_alarms == null) {
				return;
			}
			
			
			if (bh_alarms != null) {
				for (int i = 0; i < weekSets.length; i++) {
					weekSets[i] = bh_alarms[i].alarmset;
				}
			}
			
			
			// Only an alarm array no longer than the four slots is copied; an inactive alarm shows
			// 0:00 rather than its stored time.
			if (bh_alarms.length <= alarmStates.length) {
				for (int i = 0; i < bh_alarms.length; i++) {
					if (bh_alarms[i].isActivated) {
						alarmStates[i] = true;
						timeHourMinutes[i][0] = bh_alarms[i].alarmhour;
						timeHourMinutes[i][1] = bh_alarms[i].alarmminute;
					} else {
						alarmStates[i] = false;
						timeHourMinutes[i][0] = 0;
						timeHourMinutes[i][1] = 0;
					}
				}
			} else {
				Log.w(TAG, "the alarm data is wrong!");
				return;
			}
			
			isInited = true;
		}
		
		
	}
	
	
	
	private void initView() {
		holders = new ItemHolder[alarmIconIds.length];
		
		for (int i = 0; i < holders.length; i++) {
			holders[i] = new ItemHolder(mFragActivity);
			// A divider goes before every row but the first, and each row is appended to
			// contentView, which is cast to a LinearLayout.
			if (i > 0) {
				((LinearLayout) contentView).addView(DivideLineImgview.getDivideLine(mFragActivity));
			}
			((LinearLayout) contentView).addView(holders[i].convertView);
			holders[i].convertView.setId(itemIds[i]);
			holders[i].setClickListener(this);
			holders[i].img.setImageResource(alarmIconIds[i]);
			holders[i].tv_time.setText(getTimeStr(timeHourMinutes[i]));
			// The tag carries the slot index for onCheckedChanged. The checked state is set before
			// the listener, so the initial state does not trigger it.
			holders[i].switchBtn.setTag(i);
			holders[i].switchBtn.setChecked(alarmStates[i]);
			holders[i].switchBtn.setOnCheckedChangeListener(this);

		}
		
	}
	
	
	private String getTimeStr(int[] time) {
		int hour = time[0];
		int minute = time[1];
		
		
		// Formatting follows the 12- or 24-hour setting held in BH_Datas.
		return MDateUtils.getTime(hour, minute, bh_datas.use12Format);
	}
	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int index = (Integer) buttonView.getTag();
		alarmStates[index] = isChecked;
		
		// Sets or clears only the activation mask bit and keeps the day bits; the byte cast is
		// needed because | and & yield an int.
		weekSets[index] = (byte) (isChecked ? (weekSets[index] | Constants.MASK_ALARM_ACTIVITED) : (weekSets[index] & (~Constants.MASK_ALARM_ACTIVITED)));
		
	}
	
	
	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.ui_frag_alarm_btn_back) {
			fragmentManager.popBackStack();
		} else if (v.getId() == R.id.ui_frag_alarm_btn_save) {
			// The dialog is made once and reused by later saves. It cannot be cancelled, so it
			// stays until saveHandler or onDestroy dismisses it.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(mFragActivity);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getTextById(R.string.prompt_alarm_setting));
			}
			progressDialog.show();
			writeToDevice();
		} else {
			// Any other click is a row: its id picks the slot, and an unknown id leaves index at
			// -1, so nothing opens.
			boolean isAlarmActivited = false;
			int[] time = null;
			int index = -1;
			
			switch (v.getId()) {
			case R.id.ui_fraga_alarmset_item1:
				isAlarmActivited = holders[0].switchBtn.isChecked();
				time = timeHourMinutes[0];
				index = 0;
				break;
			case R.id.ui_fraga_alarmset_item2:
				isAlarmActivited = holders[1].switchBtn.isChecked();
				time = timeHourMinutes[1];
				index = 1;
				break;
			case R.id.ui_fraga_alarmset_item3:
				isAlarmActivited = holders[2].switchBtn.isChecked();
				time = timeHourMinutes[2];
				index = 2;
				break;
			case R.id.ui_fraga_alarmset_item4:
				isAlarmActivited = holders[3].switchBtn.isChecked();
				time = timeHourMinutes[3];
				index = 3;
				break;
			default:
				break;
			}
			
			// Only a row whose alarm is switched on opens the time picker; the row's view id goes
			// along as KEY_ALARM_ID and comes back as the id of onTimeSelectedCallBack.
			if (isAlarmActivited && index > -1) {
				Fragment_Alarm_TimeSelec frag_timeselect = new Fragment_Alarm_TimeSelec();
				frag_timeselect.setAlarmTimeSelectedListener(this);
				Bundle args = new Bundle();
				args.putInt(KEY_ALARM_ID, v.getId());
				
				args.putInt(KEY_ALARM_HOUR, time[0]);
				args.putInt(KEY_ALARM_MINUTE, time[1]);
				args.putByte(KEY_ALARM_WEEK, weekSets[index]);
				
				frag_timeselect.setArguments(args);
				replaceWithAddToBack(frag_timeselect, Fragment_Alarm_WeekSelec.class.getSimpleName());
			}
		}
		
		
		
	}
	
	
	/**
	 * @param id
	 *            the view id
	 * @param hour
	 *            the selected hour
	 * @param minute
	 *            the selected minute
	 */
	@Override
	public void onTimeSelectedCallBack(int id, int hour, int minute, byte set) {
		Log.i(TAG, "the selected hour = " + hour + " minute = " + minute);
		
		// The id is the row view id sent in onClick. It updates the slot's time and week byte but
		// leaves its on state alone, and an unknown id changes nothing.
		switch (id) {
		case R.id.ui_fraga_alarmset_item1: {
			timeHourMinutes[0][0] = hour;
			timeHourMinutes[0][1] = minute;
			weekSets[0] = set;
		}
			break;
		case R.id.ui_fraga_alarmset_item2: {
			timeHourMinutes[1][0] = hour;
			timeHourMinutes[1][1] = minute;
			weekSets[1] = set;
		}
			break;
		case R.id.ui_fraga_alarmset_item3: {
			timeHourMinutes[2][0] = hour;
			timeHourMinutes[2][1] = minute;
			weekSets[2] = set;
		}
			break;
		case R.id.ui_fraga_alarmset_item4: {
			timeHourMinutes[3][0] = hour;
			timeHourMinutes[3][1] = minute;
			weekSets[3] = set;
		}
			break;
		
		default:
			break;
		}
		
		
	}
	
	
	/** write alarm datas to device **/
	private void writeToDevice() {
		// Three bytes per slot, in slot order: week byte, hour, minute, with 0:00 for a slot that
		// is off. For example, slot 1 on at 7:30 fills bytes 3, 4 and 5 with weekSets[1], 7 and
		// 30.
		savedBytes = new byte[4 * 3];
		int offset = 0;
		
		savedBytes[0 + offset] = weekSets[0];
		if (alarmStates[0]) {
			// Hours 0 to 23 and minutes 0 to 59, the ranges the time picker offers, fit in a byte
			// unchanged.
			savedBytes[1 + offset] = (byte) timeHourMinutes[0][0];
			savedBytes[2 + offset] = (byte) timeHourMinutes[0][1];
		} else {
			savedBytes[1 + offset] = 0;
			savedBytes[2 + offset] = 0;
		}
		
		savedBytes[3 + offset] = weekSets[1];
		if (alarmStates[1]) {
			savedBytes[4 + offset] = (byte) timeHourMinutes[1][0];
			savedBytes[5 + offset] = (byte) timeHourMinutes[1][1];
		} else {
			savedBytes[4 + offset] = 0;
			savedBytes[5 + offset] = 0;
		}
		
		savedBytes[6 + offset] = weekSets[2];
		if (alarmStates[2]) {
			savedBytes[7 + offset] = (byte) timeHourMinutes[2][0];
			savedBytes[8 + offset] = (byte) timeHourMinutes[2][1];
		} else {
			savedBytes[7 + offset] = 0;
			savedBytes[8 + offset] = 0;
		}
		
		savedBytes[9 + offset] = weekSets[3];
		if (alarmStates[3]) {
			savedBytes[10 + offset] = (byte) timeHourMinutes[3][0];
			savedBytes[11 + offset] = (byte) timeHourMinutes[3][1];
		} else {
			savedBytes[10 + offset] = 0;
			savedBytes[11 + offset] = 0;
		}
		
		// The packet goes out through BH_Commands with saveHandler as the reply target, which
		// dismisses the dialog shown in onClick.
		byte[] cmd = BH_Commands.getWritePacket(BH_Commands.BH_CMD_ID_ALARM, savedBytes);
		
		Constants.printHexString(TAG, cmd);
		
		getBH_Commands().saveAlarm(cmd, saveHandler);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// A save still under way loses its reply below, so its dialog goes now.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		
		// Pending replies are dropped, so none reaches this fragment after it is destroyed.
		saveHandler.removeCallbacksAndMessages(null);
		saveHandler = null;
		
	}
	
	
	/**
	 * One alarm row: the inflated item_alarmset view with its icon, time text and switch.
	 */
	public class ItemHolder {
		public View		convertView;
		public ImageView	img;
		public TextView	tv_time;
		public Switch		switchBtn;
		
		
		public ItemHolder(Context context) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_alarmset, null, false);
			img = (ImageView) convertView.findViewById(R.id.ui_alarmset_img);
			tv_time = (TextView) convertView.findViewById(R.id.ui_alarmset_tv_time);
			
			// the layout's switch is swapped for a new one with the same layout params
			Switch switchBtn_temp = (Switch) convertView.findViewById(R.id.ui_alarmset_switch);
			
			switchBtn_temp.setVisibility(View.GONE);
			switchBtn=new Switch(context);
			
			((ViewGroup) convertView).addView(switchBtn, switchBtn_temp.getLayoutParams());
			((ViewGroup) convertView).removeView(switchBtn_temp);
			
			
		}
		
		
		/**
		 * The whole row is the click target, so the id set on it in initView is what onClick
		 * receives.
		 */
		public void setClickListener(View.OnClickListener cl) {
			convertView.setOnClickListener(cl);
		}
	}
	
	
}
