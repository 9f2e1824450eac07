/*
 * Holds the wristband's in-memory state and turns incoming device packets into that state, saving
 * most of it through BH_SqlHandler. The constructor loads saved user info and today's totals, then
 * allocates fixed buffers for six daily totals and a 5 by 7 grid of sport details. Packets arrive
 * through readData or parseData, which route each packet id to one update method. Sport packets
 * may come in several chunks; these are gathered in those buffers and saved only when the last
 * chunk parses. The user's call and SMS notify switches are also sent out as in-process
 * broadcasts.
 */
package com.zaltator.wristband;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zaltator.wristband.function.BH_Commands;
import com.zaltator.wristband.function.BH_NotifyService;
import com.zaltator.wristband.function.BH_SqlHandler;

public class BH_Datas implements Interface_UpdateData {
    private final String TAG = "BHDatas";
    public BH_Structs.BH_UserInfos g_userinfos; // 用户信息

    /**
     * Stays null until init finds stored totals for today or the first broadcast packet arrives;
     * updateSportBrief then updates it in place.
     */
    public BH_Structs.BH_SportBrief g_sportbrief = null; // 今天的运动简介
    private BH_SqlHandler sqlhandler;

    /**
     * Null until the first device-info packet; later packets re-initialise the same instance.
     */
    public BH_Structs.BH_DeviceInfo g_deviceinfo; // 设备信息

    /**
     * Indexed by day: updateSportTotals receives (p_id - 10) / 6, which runs 0..5 for the summary
     * ids 10..40.
     */
    public BH_Structs.BH_SportTotals[] g_sportTotals; // 数组大小为6
    /**
     * The dispatch fills only sport types 0, 1, 2 and 4, for days 0..6.
     */
    public BH_Structs.BH_SportDetails[][] g_sportDetails; // [运动类型][天]
    /**
     * Null until the first alarm packet; updateAlarms then allocates four items and reuses them
     * afterwards.
     */
    public BH_Structs.BH_AlarmItem[] g_alarms; // 时钟活动:0 - 3
    /**
     * Null until the first device-time packet.
     */
    public BH_Structs.BH_DeviceTime g_devicetime; // 设备时间

    private Context context;
    /**
     * Written together with the timeformat preference in saveTimeFormatConfig; a new instance
     * starts at false.
     */
    public boolean use12Format = false;

    public BH_Datas(Context context) {
        // The application context is kept so the instance can outlive an Activity; it is used for
        // preferences and local broadcasts.
        this.context = context.getApplicationContext();
        sqlhandler = new BH_SqlHandler(context);
        // init must run after sqlhandler is assigned because it queries the database.
        init();
    }

    public void init() {
        g_userinfos = sqlhandler.queryUserInfos();
        // Falls back to an empty object so g_userinfos is never null afterwards; updateUserInfo
        // and updateUserInfos depend on that.
        if (g_userinfos == null) {
            Log.d(TAG, "g_userinfos query is null");
            g_userinfos = new BH_Structs.BH_UserInfos();
        } else {
            Log.i(TAG, "usrname is " + g_userinfos.usrname
                    + g_userinfos.gender + g_userinfos.height);
        }

        // 设置今天的运动情况
        int[] ints = MDateUtils.getTodayDateInts();
        // ints holds year, month and day in that order, matching the querySportTotals(year, month,
        // day) parameters.
        BH_Structs.BH_SportTotals todaytotals = sqlhandler.querySportTotals(ints[0], ints[1], ints[2]);
        if (todaytotals != null)
            g_sportbrief = new BH_Structs.BH_SportBrief(todaytotals);

        // Six buffers, one per day-summary packet (ids 10, 16, ..., 40); calling init again
        // discards any partly received data.
        g_sportTotals = new BH_Structs.BH_SportTotals[6];
        int len = g_sportTotals.length;
        for (int i = 0; i < len; i++) {
            g_sportTotals[i] = new BH_Structs.BH_SportTotals();
        }

        // 5 sport types by 7 days matches the largest indices the dispatch can produce: type 4,
        // day 6 (p_id 45).
        g_sportDetails = new BH_Structs.BH_SportDetails[5][7];
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 7; y++) {
                g_sportDetails[x][y] = new BH_Structs.BH_SportDetails();
            }
        }
    }

    /**
     * The field changes at once, while apply() writes the preference asynchronously, so the stored
     * value may briefly lag behind.
     */
    public void saveTimeFormatConfig(boolean use12Format) {
        this.use12Format = use12Format;
        SharedPreferences mpref = GlobalVariants.getSharedPreference(context);
        SharedPreferences.Editor editor = mpref.edit();
        editor.putBoolean("timeformat", use12Format);
        editor.apply();
    }

    /**********************************************************************************************/
    // 数据存储
    public synchronized BH_Structs.BH_UserInfos queryUserInfos() {
        // These three query methods are synchronized on this instance, so they never run at the
        // same time as each other; the update methods below do not take this lock.
        return sqlhandler.queryUserInfos();
    }

    public synchronized BH_Structs.BH_SportTotals querySportTotals(int year, int month, int day) {
        return sqlhandler.querySportTotals(year, month, day);
    }

    public synchronized BH_Structs.BH_SportDetails querySportsDetail(int sport_id, int year, int month, int day) {
        return sqlhandler.querySportsDetail(sport_id, year, month, day);
    }

    /**********************************************************************************************/
    // 解析并存储数据

    @Override
    public void readData(int p_id, int c_no, boolean c_last, byte[] data) {
        // c_no == 1 resets the target buffer and c_last marks the final chunk; only the sport
        // handlers use them.
        int sports_index, sports_day;
        switch (p_id) {
            case 0: // 设备时间
                updateDeviceTime(data);
                break;
            case 1: // 用户信息
                updateUserInfo(data);
                break;
            case 2: // 时钟活动
                updateAlarms(data, 3);
                break;
            case 3: // 设备信息
                updateDeviceInfo(data);
                break;
            case 4: // 广播信息
                updateSportBrief(data);
                break;
            /*========== 以下是运动数据：从5开始每6个一组，余数为运动类型，商为天数 ===============*/
            case 5:
            case 6:
            case 7:
            case 9:
            case 11:
            case 12:
            case 13:
            case 15:
            case 17:
            case 18:
            case 19:
            case 21:
            case 23:
            case 24:
            case 25:
            case 27:
            case 29:
            case 30:
            case 31:
            case 33:
            case 35:
            case 36:
            case 37:
            case 39:
            case 41:
            case 42:
            case 43:
            case 45:
                // Example: p_id 23 gives (23 - 5) % 6 = 0 and 18 / 6 = 3, so type 0 of day 3. Ids
                // such as 8 or 44, which would give type 3, are not listed and fall through to
                // default, as does anything above 45.
                sports_index = (p_id - 5) % 6;
                sports_day = (p_id - 5) / 6;
                updateSportDetails(p_id, c_no, sports_index, sports_day, data, c_last);
                break;
            // 每组的最后一项为当天的运动汇总
            case 10:
            case 16:
            case 22:
            case 28:
            case 34:
            case 40:
                // Example: p_id 28 gives (28 - 10) / 6 = 3. These ids are the type-5 slot of each
                // group, so the day equals (p_id - 5) / 6.
                sports_day = (p_id - 10) / 6;
                updateSportTotals(p_id, c_no, sports_day, data, c_last);
                break;
            default:
                break;
        }
    }

    /**
     * 该方法用于对设备返回来的数据进行解析，方便归类并使用。
     */
    public void parseData(int p_id, int c_no, byte[] data, boolean c_last) {
        // Same routing as readData with data and c_last swapped in the parameter list; a change to
        // one switch is not reflected in the other.
        int sports_index, sports_day;
        switch (p_id) {
            case 0: // 设备时间
                updateDeviceTime(data);
                break;
            case 1: // 用户信息
                updateUserInfo(data);
                break;
            case 2: // 时钟活动
                updateAlarms(data, 3);
                break;
            case 3: // 设备信息
                updateDeviceInfo(data);
                break;
            case 4: // 广播信息
                updateSportBrief(data);
                break;
            /*========== 以下是运动数据：从5开始每6个一组，余数为运动类型，商为天数 ===============*/
            case 5:
            case 6:
            case 7:
            case 9:
            case 11:
            case 12:
            case 13:
            case 15:
            case 17:
            case 18:
            case 19:
            case 21:
            case 23:
            case 24:
            case 25:
            case 27:
            case 29:
            case 30:
            case 31:
            case 33:
            case 35:
            case 36:
            case 37:
            case 39:
            case 41:
            case 42:
            case 43:
            case 45:
                sports_index = (p_id - 5) % 6;
                sports_day = (p_id - 5) / 6;
                updateSportDetails(p_id, c_no, sports_index, sports_day, data, c_last);
                break;
            // 每组的最后一项为当天的运动汇总
            case 10:
            case 16:
            case 22:
            case 28:
            case 34:
            case 40:
                sports_day = (p_id - 10) / 6;
                updateSportTotals(p_id, c_no, sports_day, data, c_last);
                break;
            default:
                break;
        }
    }

    // 解析时，初始化设备时间
    @Override
    public void updateDeviceTime(byte[] data) {
        // The first packet allocates; later packets parse into the same object, so references held
        // elsewhere see the new time.
        if (g_devicetime == null) {
            g_devicetime = new BH_Structs.BH_DeviceTime(data);
        } else {
            g_devicetime.parseFromByte(data);
        }
        Log.i(TAG, "device time is " + g_devicetime.getDateStr());
    }

    // 解析时，初始化设备信息
    @Override
    public void updateDeviceInfo(byte[] data) {
        if (g_deviceinfo == null) {
            g_deviceinfo = new BH_Structs.BH_DeviceInfo(data);
        } else {
            g_deviceinfo.init(data);
        }

        Log.i(TAG, "macdress = "
                + g_deviceinfo.macaddress
                + " devicename = "
                + g_deviceinfo.deviceName
                + " version = " + g_deviceinfo.version
        );

        // Saved on every device-info packet, after the in-memory copy is updated.
        sqlhandler.insertDeviceInfo(g_deviceinfo);
    }

    // 解析时，初始化用户信息
    @Override
    public void updateUserInfo(byte[] data) {
        // g_userinfos is non-null here because init always assigns it.
        g_userinfos.init(data);
        // Call and SMS states are re-broadcast on every user-info packet, whether or not the bits
        // changed.
        updateNotificationEnableState(g_userinfos);

        // save to sqlite
        sqlhandler.insertUserInfo(g_userinfos);

        Log.i(TAG, "userinfo is  weight = "
                + g_userinfos.weight
                + " walk_stride = "
                + g_userinfos.walk_stride
                + " run_stride = "
                + g_userinfos.run_stride
                + " sit_long_alarm = "
                + g_userinfos.sit_long_alarm
                + " steps_target = "
                + g_userinfos.steps_target
                + " notifyswitch = "
                + g_userinfos.notifyswitch
                + " controlPoint = "
                + g_userinfos.controlPoint
                + " reachgoalday = "
                + g_userinfos.reachgoalday
        );
    }

    @Override
    public void updateUserInfos(BH_Structs.BH_UserInfos usrInfos) {
        // A null argument is ignored. reset is applied to the existing object instead of replacing
        // the field, then the same broadcast and save steps as updateUserInfo follow.
        if (usrInfos != null) {
            g_userinfos.reset(usrInfos);
            updateNotificationEnableState(g_userinfos);
            sqlhandler.insertUserInfo(g_userinfos);
        }
    }

    private void updateNotificationEnableState(BH_Structs.BH_UserInfos usrInfos) {
        // Bit test: if the constant were 0b10 and notifyswitch 0b110, the AND gives 0b10, equal to
        // the constant, so call is sent as enabled. A call and an SMS broadcast are both sent on
        // every call.
        if ((usrInfos.notifyswitch & BH_Commands.BH_NOTIFY_SWITCH_CALL) == BH_Commands.BH_NOTIFY_SWITCH_CALL) {
            broadNotifyStatusChanged(BH_NotifyService.ACTION_NOTIFY_STATUS_CHANGE_CALL, true);
        } else {
            broadNotifyStatusChanged(BH_NotifyService.ACTION_NOTIFY_STATUS_CHANGE_CALL, false);
        }

        if ((usrInfos.notifyswitch & BH_Commands.BH_NOTIFY_SWITCH_SMS) == BH_Commands.BH_NOTIFY_SWITCH_SMS) {
            broadNotifyStatusChanged(BH_NotifyService.ACTION_NOTIFY_STATUS_CHANGE_SMS, true);
        } else {
            broadNotifyStatusChanged(BH_NotifyService.ACTION_NOTIFY_STATUS_CHANGE_SMS, false);
        }
    }

    private void broadNotifyStatusChanged(String action, boolean enabled) {
        // LocalBroadcastManager delivers only to receivers registered in this process; the flag
        // travels under EXTRA_NOTIFY_STATUS.
        Intent intent = new Intent(action);
        intent.putExtra(BH_NotifyService.EXTRA_NOTIFY_STATUS, enabled);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // 解析时，初始化时钟活动
    @Override
    public void updateAlarms(byte[] alarmBytes, int startptr) {
        // Four alarms of three bytes each, starting at startptr: with startptr 3, alarm x uses
        // bytes 3x+3 to 3x+5, so alarmBytes needs at least 15 bytes or an
        // ArrayIndexOutOfBoundsException is thrown.
        if (g_alarms == null) {
            g_alarms = new BH_Structs.BH_AlarmItem[4];
            for (int x = 0; x < g_alarms.length; x++) {
                g_alarms[x] = new BH_Structs.BH_AlarmItem();

                int index = x * 3 + startptr;
                g_alarms[x].setAlarm(alarmBytes[index], alarmBytes[index + 1], alarmBytes[index + 2]);
            }
        } else {
            for (int x = 0; x < g_alarms.length; x++) {
                int index = x * 3 + startptr;
                g_alarms[x].setAlarm(alarmBytes[index], alarmBytes[index + 1], alarmBytes[index + 2]);
            }
        }
    }

    // 解析时，初始化运动简介
    @Override
    public void updateSportBrief(byte[] data) {
        // init may already have built this from today's stored totals; the packet then updates
        // that object instead.
        if (g_sportbrief == null) {
            g_sportbrief = new BH_Structs.BH_SportBrief(data);
        } else {
            g_sportbrief.update(data);
        }
        Log.i(TAG, "steps = "
                + g_sportbrief.todaysteps
                + " todaycalories = "
                + g_sportbrief.todaycalories
                + " todaydistance = "
                + g_sportbrief.todaydistance
                + " todaywalktimes = "
                + g_sportbrief.todaywalktimes
                + " todayrunsteps = "
                + g_sportbrief.todayrunsteps
                + " todayruntimes = "
                + g_sportbrief.todayruntimes
                + " batvolume = "
                + g_sportbrief.batvolume
        );

        // 落数据到本地
        sqlhandler.insertSportsBrief(g_sportbrief);
    }

    // 接收运动数据
    @Override
    public void updateSportTotals(int p_id, int c_no, int sports_id, byte[] data, boolean c_last) {
        // sports_id here is the day index from the dispatch (0..5), not a sport type.
        BH_Structs.BH_SportTotals sports_total = g_sportTotals[sports_id];
        // Chunk 1 clears leftovers and later chunks append, so chunks must arrive in order; a
        // record begun without chunk 1 keeps stale bytes.
        if (c_no == 1) sports_total.clear();
        // The first three bytes of each chunk are skipped; only the rest is appended.
        for (int i = 3; i < data.length; i++) {
            sports_total.append(data[i]);
        }
        // Saved only on the final chunk and only if commitParse returns true; the second argument
        // is true only for day 0.
        if (c_last && sports_total.commitParse()) {
            sqlhandler.insertSportsTotal(sports_total, sports_id == 0);
        }
    }

    // 记录运动数据
    @Override
    public void updateSportDetails(int p_id, int c_no, int sports_id, int sports_day, byte[] data, boolean c_last) {
        // Buffers are reused per type and day, so a new record for a slot overwrites the previous
        // one.
        BH_Structs.BH_SportDetails sport_details = getSportHours(sports_id, sports_day);
        if (c_no == 1) sport_details.clear();
        // As in updateSportTotals, bytes from index 3 onward are gathered, and chunk 1 clears the
        // buffer first.
        for (int i = 3; i < data.length; i++) {
            sport_details.append(data[i]);
        }
        if (c_last && sport_details.commitParse()) {
            // sports_id + BH_DETAIL_SPORTS_ID_BASE equals the original p_id only for day 0. The last
            // argument is true only for day 0.
            sqlhandler.insertSportsDetail(sports_id + BH_Commands.BH_DETAIL_SPORTS_ID_BASE, sport_details, sports_day == 0);
        }
    }

    /**
     * No bounds check: sports_id must be 0..4 and day 0..6, or the array access throws.
     */
    public BH_Structs.BH_SportDetails getSportHours(int sports_id, int day) {
        return g_sportDetails[sports_id][day];
    }

}
