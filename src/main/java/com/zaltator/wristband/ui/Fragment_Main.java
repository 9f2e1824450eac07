/*
 * Drives the main screen of a wristband app. It shows the steps, calories and distance for the
 * selected date, the sleep for the day before it, and four alarm slots, and it starts a sync with
 * the device whenever a connection comes up. onResume either binds to the UART service or
 * re-registers for connection changes. A connected callback leads to doWhenConnected, which either
 * only refreshes the views or reads the device time through readHandler. readHandler's time
 * replies then either write the device time or go on to readDataFromDevice, and later replies
 * update the views and the TimeStamp records. syncTag and lastSyncTime decide whether the next
 * connection repeats the full read, and bh_datas holds the parsed values that every update method
 * reads.
 */
package com.zaltator.wristband.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltator.wristband.BH_Datas;
import com.zaltator.wristband.BH_Structs;
import com.zaltator.wristband.Constants;
import com.zaltator.wristband.ErrorMessages;
import com.zaltator.wristband.GlobalVariants;
import com.zaltator.wristband.MDateUtils;
import com.zaltator.wristband.R;
import com.zaltator.wristband.TimeStamp;
import com.zaltator.wristband.function.BH_Commands;
import com.zaltator.wristband.function.CommandQueue;
import com.zaltator.wristband.widget.DateSelectWidget;

/**
 * 说明：主界面，展示当天步数、距离、热量、睡眠信息；及最新闹钟设置状态
 * 1、连接成功后，同步设备系统时间，读取设置信息，当天记录数据，以及之前的数据。
 * 2、记录上次抄读数据的时间，超过1小时后重新抄读数据。
 *
 */
public class Fragment_Main extends Fragment_Base implements
		View.OnClickListener, DateSelectWidget.OnTimeSelectedListener,
		BH_Commands.OnConnectedStateListener {
	private static final String TAG = "Fragment_Main";

	/**
	 * These are the only values that updateConnectedUi acts on. Any other value leaves both the
	 * progress bar and the state text unchanged.
	 */
	private static final int FLAG_UI_CONNECTING = 0;
	private static final int FLAG_UI_CONNECTED = 1;
	private static final int FLAG_UI_DISCONNECTED = -1;
	/**
	 * In milliseconds, compared with the absolute skew in syncDateTime. For example, if the app
	 * clock reads 12:00:00 and the device reads 12:01:30, the skew is 90000 ms, which is over
	 * 60000, so the device time is rewritten.
	 */
	public static final int SYNCTIME_DIFF = 60 * 1000;// 设备时间与APP时间偏差超过60秒时，才去自动同步设备时间；

	private TextView ui_tv_stepnum, ui_tv_calorienum, ui_tv_distancenum,
			ui_tv_sleepnum, ui_tv_sleepmiute;
	/**
	 * This holds four slots, filled in initView. The loops in updateAlarm index exactly 0 to 3 of
	 * this array and of bh_datas.g_alarms.
	 */
	protected CheckBox[] ui_btn_alarms;
	private DateSelectWidget mTimeBtn;
	private ProgressBar progressbar;
	private TextView ui_tv_connectstate;

	private BH_Datas bh_datas;
	/**
	 * Set to true only in readHandler, on the first successful reply. It is cleared in onCreate,
	 * on disconnect, and in onResume once an hour has passed. doWhenConnected reads it to choose
	 * between a refresh and a full read.
	 */
	private boolean syncTag;// 是否已从设备读取过数据
	/**
	 * Kept in MDateUtils.getNowtime() milliseconds. It starts at 0, so the first onResume check
	 * always finds more than an hour has passed.
	 */
	protected long lastSyncTime = 0;// 记录上次抄读数据的时间
	protected BluetoothAdapter bltAdapter;// 当前蓝牙适配器
	private BH_Commands bh_commands;
	private GlobalVariants global;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		syncTag = false;// 记录是否读取过设备数据了
		// The cast needs the app's Application class to be GlobalVariants, or it throws
		// ClassCastException. Its use12Format later decides how updateAlarm prints alarm times.
		global = (GlobalVariants) getActivity().getApplication();
		global.init();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState,
				R.layout.fragment_home);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "<<----onActivityCreated()---->>");
		// Both objects are fetched before initView and the three update calls, because those calls
		// read bh_datas and onResume later calls bh_commands.
		bh_commands = getBH_Commands();
		bh_datas = getBh_datas();

		// This must run before the update calls, since they write into the views and read the date
		// fields of the widget it looks up.
		initView();
		updateSportBriefs();// 更新当天的基础活动数据；
		updateAlarm();// 更新闹钟；
		updateSleepTime();// 更新昨晚睡眠时间
	}

	/**
	 * 初始化UI布局
	 */
	private void initView() {
		// 1. 初始化当天的运动简要
		ui_tv_stepnum = (TextView) contentView
				.findViewById(R.id.ui_mainitem_step_tv_num);
		ui_tv_calorienum = (TextView) contentView
				.findViewById(R.id.ui_mainitem_calorie_tv_num);
		ui_tv_distancenum = (TextView) contentView
				.findViewById(R.id.ui_mainitem_distance_tv_num);
		ui_tv_sleepnum = (TextView) contentView
				.findViewById(R.id.ui_mainitem_sleep_tv_num);
		ui_tv_sleepmiute = (TextView) contentView
				.findViewById(R.id.ui_mainitem_sleep_tv_minute);

		// 2. 获取闹钟UI对象
		this.ui_btn_alarms = new CheckBox[4];
		ui_btn_alarms[0] = (CheckBox) contentView
				.findViewById(R.id.ui_home_btn_alarm1);
		ui_btn_alarms[1] = (CheckBox) contentView
				.findViewById(R.id.ui_home_btn_alarm2);
		ui_btn_alarms[2] = (CheckBox) contentView
				.findViewById(R.id.ui_home_btn_alarm3);
		ui_btn_alarms[3] = (CheckBox) contentView
				.findViewById(R.id.ui_home_btn_alarm4);

		// 3. 获取日期选择组件，及设置监听器OnTimeSelectedListener
		mTimeBtn = (DateSelectWidget) contentView
				.findViewById(R.id.ui_fragmain_timebtn);
		// The widget's mNowYear, mNowMonth and mNowDay fields are the selected date that every
		// update method and onClick read.
		mTimeBtn.initSets();
		mTimeBtn.setTimeSelectedListener(this);

		// 4. 添加各项按钮的点击监听事件
		contentView.findViewById(R.id.home_btn_more_step).setOnClickListener(
				this);
		contentView.findViewById(R.id.home_btn_more_calorie)
				.setOnClickListener(this);
		contentView.findViewById(R.id.home_btn_more_distance)
				.setOnClickListener(this);
		contentView
				.findViewById(R.id.home_btn_more_sleep)
				.setOnClickListener(this);
		contentView
				.findViewById(R.id.home_btn_more_alarm)
				.setOnClickListener(this);

		// 5. 连接状态
		progressbar = (ProgressBar) contentView
				.findViewById(R.id.ui_home_progressbar);
		// The progress bar and the state text stay hidden until the first connection-state
		// callback calls updateConnectedUi.
		progressbar.setVisibility(View.GONE);
		ui_tv_connectstate = (TextView) contentView
				.findViewById(R.id.ui_home_tv_connectstate);
		ui_tv_connectstate.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The hour is 60 * 60 * 1000 = 3,600,000 ms; clearing syncTag makes the next connected
		// callback run the time check and full read again instead of only refreshing the views.
		Log.d(TAG, "onResume()");
		// <<1>> 判断上次同步数据是否超过一个小时了，如果超过了，则将同步标识置为false，以便重新读取数据
		if (MDateUtils.getNowtime() - lastSyncTime > 60 * 60 * 1000)
			syncTag = false;

		// <<2>> 判断是否已连接服务；如果没有，先连服务；
		// 如果已经连上服务了 ，那么，就立即去添加连接状态变化监听，并手动检查一次连接状态，因为不可见时监听已被移除，
		// 接收不到连接状态变化通知，在此要手动检查下；
		if (bh_commands.isBondToUartService() == false) {
			// The fragment is passed here as the listener. The else branch covers the case where
			// binding already happened on an earlier resume.
			bh_commands.bindToUartService(this);

		} else {
			bh_commands.addConnectStateListener(this);
			bh_commands.checkGattConnection();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.w(TAG, "onPause()");
		// This pairs with addConnectStateListener in onResume, so the fragment listens only while
		// it is visible.
		bh_commands.removeConnectStateListener(this);// 不可见时，无需再监听连接变化；
	}

	@Override
	public void onConnectedStateChanged(int new_connectstate) {
		switch (new_connectstate) {
		// The service-bound event only wires the parser and the notify handler. It neither updates
		// the UI nor starts reading, which waits for UART_PROFILE_CONNECTED.
		case BH_Commands.BH_UARTSERVICE_CONNECTED:
			
			// 1.注册数据解析接口；
			bh_commands.registerDataParseInterface(bh_datas);
			// 2.注册notify消息监听器；
			bh_commands.setNotifyHandler(notifyHandler);
			break;
		// Connected: runs either a view refresh or the time check and full read, depending on
		// syncTag.
		case BH_Commands.UART_PROFILE_CONNECTED:
			doWhenConnected();
			break;
		case BH_Commands.UART_PROFILE_DISCONNECTED:
			updateConnectedUi(FLAG_UI_DISCONNECTED);
			// Clearing the flag makes the next connection repeat the time check and the full read,
			// even if the last read was recent.
			syncTag = false;// 重置同步标识
			break;
		case BH_Commands.UART_PROFILE_CONNECTING:
			updateConnectedUi(FLAG_UI_CONNECTING);
			break;
		default:
			break;
		}
	}

	/**
	 * 连接成功后执行: 1.更新连接状态提示；
	 * 2.如果已经同步过数据，则直接刷新界面；否则先读取设备时间，再抄读数据；
	 */
	private void doWhenConnected() {
		// 1.更新连接状态提示；
		updateConnectedUi(FLAG_UI_CONNECTED);

		// 2.如果需要读，则读出数据；
		if (syncTag) {// 已同步过数据，仅刷新界面；
			Log.d(TAG, "syncTag = true!");
			updateSportBriefs();// 更新当天的基础活动数据；
			updateAlarm();// 更新闹钟；
			updateSleepTime();// 更新昨晚睡眠时间
		} else
			checkDeviceTimeFirst();// 读取设备时间；
	}

	/**
	 * Each flag shows at most one of the progress bar and the state text, and hides the other.
	 */
	private synchronized void updateConnectedUi(int ui_connectstate) {
		if (ui_connectstate == FLAG_UI_CONNECTED) {
			ui_tv_connectstate.setVisibility(View.VISIBLE);
			ui_tv_connectstate.setText(R.string.txt_connected);
			progressbar.setVisibility(View.GONE);
		}
		if (ui_connectstate == FLAG_UI_CONNECTING) {
			progressbar.setVisibility(View.VISIBLE);
			ui_tv_connectstate.setVisibility(View.GONE);
		}
		if (ui_connectstate == FLAG_UI_DISCONNECTED) {
			ui_tv_connectstate.setVisibility(View.VISIBLE);
			ui_tv_connectstate.setText(R.string.txt_disconnected);
			progressbar.setVisibility(View.GONE);
		}
	}

	/**
	 * 启动 读取设备时间 任务；
	 */
	private void checkDeviceTimeFirst() {
		// The reply reaches readHandler with arg1 equal to BH_CMD_ID_TIME. That case continues the
		// chain into syncDateTime and readDataFromDevice.
		bh_commands.readDeviceTime(readHandler);
	};

	/**
	 * 读取手表时间成功后，判断设备时间与APP时间差值，如果超过
	 * SYNCTIME_DIFF 毫秒(60秒)，则写入设备时间；否则不校时。
	 * <p>
	 * 对应了 checkDeviceTimeFirst() 的动作。<br>
	 * 
	 * @return:是否设备时间与APP差距过大需要去同步时间；true --偏差超标；false --不超过60秒，不校时；
	 */
	private boolean syncDateTime() {
		boolean result = false;
		// If no device time has been parsed yet, the method returns false and the caller goes
		// straight to reading data without correcting the clock.
		if (bh_datas.g_devicetime != null) {
			long cur_nowtime = MDateUtils.getNowtime();
			long now_devicetime = MDateUtils
					.deviceTimeToLong(bh_datas.g_devicetime);
			// Math.abs makes a device that runs ahead count the same as one that runs behind.
			long deviation = Math.abs(cur_nowtime - now_devicetime);
			if (deviation > SYNCTIME_DIFF) {
				Log.i(TAG, "---yes设备时间与APP时间差值: " + deviation + "毫秒");
				// The write reply comes back to readHandler as BH_CMD_ID_TIME with a non-read
				// arg2, and that branch then calls readDataFromDevice. Returning true keeps the
				// caller from reading now, so reading starts only after the time is written.
				bh_commands.writeDeviceTime(readHandler);// 同步日期信息到手表中；
				result = true;
			} else {
				Log.i(TAG, "not设备时间与APP时间差值: " + deviation + "毫秒");
			}
		}
		return result;
	}

	/**
	 * 加载并同步数据：
	 * <p>
	 * 1. 更新当天的实时运动数据 <br>
	 * 2. 更新闹钟 <br>
	 * 3. 更新设备信息、用户信息 <p>
	 * <p>
	 * > 如果任务的时间间隔达到了，则同步历史汇总数据、详细数据（步数、时间）
	 * <p>
	 * 1. 更新历史汇总数据 <br>
	 * <p>
	 * 2.更新 今天 及 之前的详细数据（每小时的步数，卡路里，距离；睡眠详情）
	 */
	private void readDataFromDevice() {
		// 执行通用数据：总汇总信息、闹钟、设备信息、用户信息；
		bh_commands.readSportsBrief(notifyHandler);
		// The brief reply goes to notifyHandler, while the alarm, device info and user info
		// replies go to readHandler, where only the alarm reply changes the UI.
		bh_commands.readAlarms(readHandler);
		bh_commands.readDeviceInfo(readHandler);
		bh_commands.readUserInfo(readHandler);

		// 执行间隔读取数据：历史汇总、今天详情、历史详情；
		// 判断上次读取历史汇总的时间是否隔了一天；
		TimeStamp.compareDateStamp(TimeStamp.lasttimeReadOldTotal);
		// The stamps compared here are written back in readHandler: case 15 writes the
		// today-detail time and case 45 writes the old-detail time.
		boolean needToReadTodayDetail = TimeStamp.compareStamp(
				TimeStamp.lasttimeReadTodayDetail_Steps,
				TimeStamp.INTERVAL_READTODAYDETAIL);
		boolean needToReadOldDetail = TimeStamp.compareDateStamp(
				TimeStamp.lasttimeReadOldDetail_Steps);
		// 历史汇总数据总是读取；
		boolean needToReadOldTotal = true;
		// 只要以上判断满足其一，则开启读取数据高速模式；进行最终的读取数据操作；
		boolean needToHighSpeed = (needToReadOldTotal || needToReadTodayDetail
				|| needToReadOldDetail);
		// needToReadOldTotal is fixed at true, so needToHighSpeed is always true here. Every read
		// pass therefore opens high-speed mode before its reads and closes it after them.
		if (needToHighSpeed)
			bh_commands.openHighSpeedMode(readHandler);
		// --------------
		// 历史汇总数据抄读;
		if (needToReadOldTotal)
			bh_commands.readSportsTotal(readHandler);
		else
			Log.w(TAG, "距离上次读取历史总数据还没有隔一天");
		// --------------
		// 判断是否隔了1个小时了，如果隔了，则重新去读取当天的最新数据；
		if (needToReadTodayDetail) {
			// These four today-detail reads run again only after INTERVAL_READTODAYDETAIL has
			// passed, measured against the stamp that case 15 records.
			bh_commands.readTodayStepsDetail(readHandler);
			bh_commands.readTodayCalories(readHandler);
			bh_commands.readTodayDistanceDetail(readHandler);
			bh_commands.readTodaySleepDetail(readHandler);
		} else
			Log.w(TAG, "距离上次读取当天详细数据还不足1小时");
		// --------------
		// 历史详细数据：跨天的时候再抄读;
		if (needToReadOldDetail) {
			// These history-detail reads run only when compareDateStamp reports that the day has
			// changed since the stamp written in case 45.
			bh_commands.readStepsDetail(readHandler);
			bh_commands.readCalorieDetail(readHandler);
			bh_commands.readDistanceDetail(readHandler);
			bh_commands.readSleepDetail(readHandler);
		} else
			Log.w(TAG, "距离上次读取历史详细数据还没有隔一天");
		// --------------
		if (needToHighSpeed)
			bh_commands.closeHighSpeedMode(readHandler);// 关闭高速模式
	}

	/**
	 * 当选择的日期为今天时，更新当天的运动简要数据；
	 */
	private void updateSportBriefs() {
		// For any day other than today the views are left as they are. onTimeSelected covers other
		// days through updateOldData.
		if (MDateUtils.isToday(mTimeBtn.mNowYear, mTimeBtn.mNowMonth,
				mTimeBtn.mNowDay)) {
			if (bh_datas.g_sportbrief != null) {
				ui_tv_stepnum.setText("" + bh_datas.g_sportbrief.todaysteps);
				ui_tv_calorienum.setText(""
						+ bh_datas.g_sportbrief.todaycalories);
				// The raw distance is divided by 100 and shown with two decimals. For example,
				// 1234 becomes "12.34".
				ui_tv_distancenum.setText(String.format("%.2f",
						(double) bh_datas.g_sportbrief.todaydistance / 100));
			} else {
				ui_tv_stepnum.setText("0");
				ui_tv_calorienum.setText("0");
				ui_tv_distancenum.setText(String.format("%.2f", 0.0));
			}
		} 
	}

	private void updateAlarm() {
		// g_alarms stays null until alarms have been parsed. Until then all four slots show as
		// off.
		if (bh_datas.g_alarms != null) {
			BH_Structs.BH_AlarmItem[] bh_alarms = bh_datas.g_alarms;
			for (int i = 0; i < 4; i++) {
				// A slot counts as on only when every bit of MASK_ALARM_ACTIVITED is set in
				// alarmset. The time text then follows the global 12-hour setting.
				if ((bh_alarms[i].alarmset & Constants.MASK_ALARM_ACTIVITED) == Constants.MASK_ALARM_ACTIVITED) {
					ui_btn_alarms[i].setChecked(true);
					ui_btn_alarms[i]
							.setText(MDateUtils
									.getTime(bh_alarms[i].alarmhour,
											bh_alarms[i].alarmminute,
											global.use12Format));
				} else {
					ui_btn_alarms[i].setChecked(false);
					ui_btn_alarms[i].setText(R.string.unit_off);
				}
			}
		} else {
			for (int i = 0; i < 4; i++) {
				ui_btn_alarms[i].setChecked(false);
				ui_btn_alarms[i].setText(R.string.unit_off);
			}
		}
	}

	/**
	 * 更新历史总数据；
	 */
	private void updateOldData() {
		// If no stored totals exist for the selected date, the three values show zero and a short
		// "no record" toast appears.
		BH_Structs.BH_SportTotals sport_totals = bh_datas.querySportTotals(
				mTimeBtn.mNowYear, mTimeBtn.mNowMonth, mTimeBtn.mNowDay);
		if (sport_totals != null) {
			ui_tv_stepnum.setText("" + sport_totals.totalsteps);
			ui_tv_calorienum.setText("" + sport_totals.totalcalories);
			// This uses the same scale as the brief, where 2500 shows as "25.00".
			ui_tv_distancenum.setText(String.format("%.2f", sport_totals.totaldistance * 0.01f));
		} else {
			ui_tv_stepnum.setText("0");
			ui_tv_calorienum.setText("0");
			ui_tv_distancenum.setText(String.format("%.2f", 0f));
			Toast.makeText(mFragActivity, R.string.prompt_norecord,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 计算 并 更新睡眠时长；
	 */
	private void updateSleepTime() {
		// The sleep record is looked up for the date that afterDateInts returns for an offset of
		// -1 from the selected date, which gives the night before.
		int[] afterDay = MDateUtils.afterDateInts(mTimeBtn.mNowYear,
				mTimeBtn.mNowMonth, mTimeBtn.mNowDay, -1);
		BH_Structs.BH_SportDetails sleep_detail = bh_datas
				.querySportsDetail(BH_Commands.BH_DETAIL_SPORTS_ID_SLEEP, afterDay[0], afterDay[1], afterDay[2]);
		if (sleep_detail == null) {
			ui_tv_sleepnum.setText("0");
			ui_tv_sleepmiute.setText("0");
		} else {
			// calcTimeDiff returns the hours in index 0 and the minutes in index 1, which go into
			// the two sleep views.
			int[] sleeptime = MDateUtils.calcTimeDiff(
					sleep_detail.starthour, sleep_detail.startminute,
					sleep_detail.endhour, sleep_detail.endminute);

			ui_tv_sleepnum.setText(String.format("%d", sleeptime[0]));
			ui_tv_sleepmiute.setText(String.format("%d", sleeptime[1]));
		}
	}

	/**
	 * This gives {0, 0, 0} when the widget has not been looked up yet, so onClick always has a
	 * three-element array to pass.
	 */
	private int[] getSelectedDate() {
		return mTimeBtn != null ? new int[] {
				mTimeBtn.mNowYear, mTimeBtn.mNowMonth , mTimeBtn.mNowDay
		} : new int[3];
	}

	/**
	 * 当选择了时间后，如果是今天，则显示当天数据；否则显示历史汇总数据。<br>
	 * --同时更新睡眠时间
	 */
	@Override
	public void onTimeSelected(int now_year, int now_month, int now_day) {
		// The choice reads the widget's current date fields rather than the callback's arguments.
		if (MDateUtils.isToday(mTimeBtn.mNowYear, mTimeBtn.mNowMonth,
				mTimeBtn.mNowDay))
			updateSportBriefs();
		else
			updateOldData();

		updateSleepTime();
	}

	@SuppressLint("HandlerLeak")
	private Handler notifyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only brief notifications refresh the view; the rest are ignored.
			if (msg.arg1 == BH_Commands.BH_CMD_ID_BRIEF_SPORTS)
				updateSportBriefs();
		}
	};

	/**
	 * 处理设备读写命令的返回结果；
	 */
	@SuppressLint("HandlerLeak")
	private Handler readHandler = new Handler() {
		/** 读取数据处理器 */
		public void handleMessage(Message msg) {
			// Failure replies only show an error toast. They never set syncTag and never reach the
			// command switch below.
			if (msg.what == CommandQueue.BH_COMMAND_FAIL) {
				// A reply with arg2 of ERR_NONE shows no error toast.
				if (msg.arg2 != CommandQueue.ERR_NONE) {
					ErrorMessages.toastErrMsg(mFragActivity, msg.arg2);
				}
			} else {
				// lastSyncTime is written only here, when the flag first turns true, so onResume
				// measures the one-hour window from the first reply after a reset and not from the
				// latest reply.
				if (!syncTag && msg.what == CommandQueue.BH_COMMAND_SUCCESS) {// 首次读取成功时，记录同步标识及同步时间
					syncTag = true;
					lastSyncTime = MDateUtils.getNowtime();
				}
				// On a successful reply, arg1 carries the command id and arg2 carries the read or
				// write bit used by the time case.
				int p_id = msg.arg1;
				int c_rw = msg.arg2;
				switch (p_id) {
				case BH_Commands.BH_CMD_ID_TIME:
					// A time read that needs no correction goes on to read data straight away. A
					// correction defers the read until the write reply arrives, which lands in the
					// else branch.
					if(c_rw==BH_Commands.BH_BIT_RW_READ){
						if(!syncDateTime())// 先校正时间，再去读取其他数据；
							readDataFromDevice();
					}else{
						readDataFromDevice();
					}
					break;
				case BH_Commands.BH_CMD_ID_ALARM:
					updateAlarm();
					break;
				case BH_Commands.BH_CMD_ID_BRIEF_SPORTS:
					updateSportBriefs();
					break;
				// Each of these literal reply ids records today's date as the last old-total read
				// through TimeStamp.
				case 10:
				case 16:
				case 22:
				case 28:
				case 34:
				case 40:
					TimeStamp.setLasttimeReadOldTotal(
							mFragActivity,
							MDateUtils.getTodayDate());
					break;
				// The time stored here is the stamp that compareStamp checks in readDataFromDevice
				// to decide whether today's details are read again.
				case 15:
					// 选择的是今天时，更新睡眠时长；并记录读取当天详情的时间；
					if (MDateUtils.isToday(mTimeBtn.mNowYear,
							mTimeBtn.mNowMonth, mTimeBtn.mNowDay))
						updateSleepTime();// 更新睡眠数；
					TimeStamp.setLasttimeReadTodayDetail_Steps(mFragActivity,
							MDateUtils.getNowtime());
					break;
				// This stamp is the one that compareDateStamp checks before the history-detail
				// reads.
				case 45:
					TimeStamp.setLasttimeReadOldDetail_Steps(mFragActivity,
							MDateUtils.getNowtime());
					break;
				// The result is only logged here. The fail branch never reaches this switch, so
				// "fail!" is logged only when what matches neither code.
				case BH_Commands.BH_CMD_ID_HIGHSPEED:// 开启高速模式的结果
					if (msg.what == CommandQueue.BH_COMMAND_SUCCESS) 
						Log.i(TAG, "openHighSpeedModeHandler() success!");
					else
						Log.i(TAG, "openHighSpeedModeHandler() fail!");
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		// Every chart gets the selected date under "frag_time". The alarm fragment is opened
		// without these arguments.
		bundle.putIntArray("frag_time", getSelectedDate());

		int id = v.getId();
		switch (id) {
		case R.id.home_btn_more_step:
			// The steps chart also gets steps_target, taken from the user info held in bh_datas.
			bundle.putInt("steps_target", bh_datas.g_userinfos.steps_target);
			Fragment_ChartSteps frag_stepchart = new Fragment_ChartSteps();
			frag_stepchart.setArguments(bundle);
			// The class's simple name is used as the tag when the fragment replaces the current
			// one on the back stack.
			replaceWithAddToBack(frag_stepchart,
					Fragment_ChartSteps.class.getSimpleName());
			break;
		case R.id.home_btn_more_calorie:
			Fragment_ChartCalorie frag_calchart = new Fragment_ChartCalorie();
			frag_calchart.setArguments(bundle);
			replaceWithAddToBack(frag_calchart,
					Fragment_ChartCalorie.class.getSimpleName());
			break;
		case R.id.home_btn_more_distance:
			Fragment_ChartDistance frag_dischart = new Fragment_ChartDistance();
			frag_dischart.setArguments(bundle);
			replaceWithAddToBack(frag_dischart,
					Fragment_ChartDistance.class.getSimpleName());
			break;
		case R.id.home_btn_more_sleep:
			Fragment_ChartSleep frag_sleepchart = new Fragment_ChartSleep();
			frag_sleepchart.setArguments(bundle);
			replaceWithAddToBack(frag_sleepchart,
					Fragment_ChartSleep.class.getSimpleName());
			break;
		case R.id.home_btn_more_alarm:
			Fragment_Alarm frag_alarm = new Fragment_Alarm();
			replaceWithAddToBack(frag_alarm,
					Fragment_Alarm.class.getSimpleName());
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "onDestroy()");
		// Pending messages are removed before the handlers are nulled, so replies already queued
		// are not delivered to a destroyed fragment.
		notifyHandler.removeCallbacksAndMessages(null);
		readHandler.removeCallbacksAndMessages(null);
		notifyHandler = null;
		readHandler = null;
		// This undoes the registerDataParseInterface call made on BH_UARTSERVICE_CONNECTED.
		bh_commands.unRegisterDataParseInterface();
	}
}
