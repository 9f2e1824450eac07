/*
 * Remembers when each kind of data (steps, calories, distance, sleep, plus an overall total) was
 * last read, keeping the times in static fields and mirroring each into the app's
 * SharedPreferences under its own key. The fields hold 0 until initAllStamp loads them from those
 * preferences, with 0 as the default for a missing key. Each setter updates the field and then the
 * stored copy; the today-detail setters always write, while the old-detail and total setters write
 * only when the value changes. compareStamp and compareDateStamp decide from these times whether
 * to read again, against an interval such as the two below or against today's midnight.
 */
package com.zaltator.wristband;

import android.content.Context;
import android.content.SharedPreferences;

public class TimeStamp {
    //Data Lasttimes
    public static long INTERVAL_READTODAYDETAIL = 1000 * 60 * 60;
    protected static long INTERVAL_READOLDDETAIL = 1000 * 60 * 60*24;
    /**
     * Epoch milliseconds of the last read for each today-detail kind; 0 means none recorded, and
     * compareStamp then treats the interval as long past.
     */
    public static long lasttimeReadTodayDetail_Steps = 0,lasttimeReadTodayDetail_Calories=0,lasttimeReadTodayDetail_Distance=0,lasttimeReadTodayDetail_Sleep=0;
    /**
     * These strings are the preference keys; renaming one makes initAllStamp find nothing under
     * the new key and fall back to 0 for that field.
     */
    public static String EXTRA_LASTTIME_READTODAYDETAIL_STEPS = "com.zaltator.extra.LASTTIME_READTODAYDETAIL_STEPS";
    public static String EXTRA_LASTTIME_READTODAYDETAIL_CALORIES = "com.zaltator.extra.LASTTIME_READTODAYDETAIL_CALORIES";
    public static String EXTRA_LASTTIME_READTODAYDETAIL_DISTANCE = "com.zaltator.extra.LASTTIME_READTODAYDETAIL_DISTANCE";
    public static String EXTRA_LASTTIME_READTODAYDETAIL_SLEEP = "com.zaltator.extra.LASTTIME_READTODAYDETAIL_SLEEP";

    /**
     * Same meaning as the today-detail times, for the older-day detail kinds and for the overall
     * total.
     */
    public static long lasttimeReadOldDetail_Steps = 0,lasttimeReadOldDetail_Calories=0,lasttimeReadOldDetail_Distance=0,lasttimeReadOldDetail_Sleep=0;
    public static long lasttimeReadOldTotal = 0;
    public static String EXTRA_LASTTIME_READOLDDETAIL_STEPS = "com.zaltator.extra.LASTTIME_READOLDDETAIL_STEPS";
    public static String EXTRA_LASTTIME_READOLDDETAIL_CALORIES = "com.zaltator.extra.LASTTIME_READOLDDETAIL_CALORIES";
    public static String EXTRA_LASTTIME_READOLDDETAIL_DISTANCE = "com.zaltator.extra.LASTTIME_READOLDDETAIL_DISTANCE";
    public static String EXTRA_LASTTIME_READOLDDETAIL_SLEEP = "com.zaltator.extra.LASTTIME_READOLDDETAIL_SLEEP";
    public static String EXTRA_LASTTIME_READOLDTOTAL = "com.zaltator.extra.LASTTIME_READOLDTOTAL";

    public static void setLasttimeReadTodayDetail_Steps(Context context,long lasttimeReadTodayDetail_Steps) {
        TimeStamp.lasttimeReadTodayDetail_Steps = lasttimeReadTodayDetail_Steps;
        SharedPreferences shp = AppUtils.getSharedPreference(context);
        SharedPreferences.Editor editor = shp.edit();
        editor.putLong(EXTRA_LASTTIME_READTODAYDETAIL_STEPS,lasttimeReadTodayDetail_Steps);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later initAllStamp in the same process already sees the new value.
        editor.apply();
    }

    public static void setLasttimeReadTodayDetail_Calories(Context context,long lasttimeReadTodayDetail_Calories) {
        TimeStamp.lasttimeReadTodayDetail_Calories = lasttimeReadTodayDetail_Calories;
        SharedPreferences shp = AppUtils.getSharedPreference(context);
        SharedPreferences.Editor editor = shp.edit();
        editor.putLong(EXTRA_LASTTIME_READTODAYDETAIL_CALORIES,lasttimeReadTodayDetail_Calories);
        editor.apply();
    }

    public static void setLasttimeReadTodayDetail_Distance(Context context,long lasttimeReadTodayDetail_Distance) {
        TimeStamp.lasttimeReadTodayDetail_Distance = lasttimeReadTodayDetail_Distance;
        SharedPreferences shp = AppUtils.getSharedPreference(context);
        SharedPreferences.Editor editor = shp.edit();
        editor.putLong(EXTRA_LASTTIME_READTODAYDETAIL_DISTANCE,lasttimeReadTodayDetail_Distance);
        editor.apply();
    }

    public static void setLasttimeReadTodayDetail_Sleep(Context context,long lasttimeReadTodayDetail_Sleep) {
        TimeStamp.lasttimeReadTodayDetail_Sleep = lasttimeReadTodayDetail_Sleep;
        SharedPreferences shp = AppUtils.getSharedPreference(context);
        SharedPreferences.Editor editor = shp.edit();
        editor.putLong(EXTRA_LASTTIME_READTODAYDETAIL_SLEEP,lasttimeReadTodayDetail_Sleep);
        editor.apply();
    }

    public static void setLasttimeReadOldDetail_Steps(Context context,long lasttimeReadOldDetail_Steps) {
        // The change check compares with the static field, not the stored value, so before
        // initAllStamp has run a call with 0 matches the default and writes nothing.
        if(TimeStamp.lasttimeReadOldDetail_Steps!=lasttimeReadOldDetail_Steps) {
            TimeStamp.lasttimeReadOldDetail_Steps = lasttimeReadOldDetail_Steps;
            SharedPreferences shp = AppUtils.getSharedPreference(context);
            SharedPreferences.Editor editor = shp.edit();
            editor.putLong(EXTRA_LASTTIME_READOLDDETAIL_STEPS, lasttimeReadOldDetail_Steps);
            editor.apply();
        }
    }

    public static void setLasttimeReadOldDetail_Calories(Context context,long lasttimeReadOldDetail_Calories) {
        if(TimeStamp.lasttimeReadOldDetail_Calories!=lasttimeReadOldDetail_Calories) {
            TimeStamp.lasttimeReadOldDetail_Calories = lasttimeReadOldDetail_Calories;
            SharedPreferences shp = AppUtils.getSharedPreference(context);
            SharedPreferences.Editor editor = shp.edit();
            editor.putLong(EXTRA_LASTTIME_READOLDDETAIL_CALORIES, lasttimeReadOldDetail_Calories);
            editor.apply();
        }
    }

    public static void setLasttimeReadOldDetail_Distance(Context context,long lasttimeReadOldDetail_Distance) {
        if(TimeStamp.lasttimeReadOldDetail_Distance!=lasttimeReadOldDetail_Distance) {
            TimeStamp.lasttimeReadOldDetail_Distance = lasttimeReadOldDetail_Distance;
            SharedPreferences shp = AppUtils.getSharedPreference(context);
            SharedPreferences.Editor editor = shp.edit();
            editor.putLong(EXTRA_LASTTIME_READOLDDETAIL_DISTANCE, lasttimeReadOldDetail_Distance);
            editor.apply();
        }
    }

    public static void setLasttimeReadOldDetail_Sleep(Context context,long lasttimeReadOldDetail_Sleep) {
        if(TimeStamp.lasttimeReadOldDetail_Sleep!=lasttimeReadOldDetail_Sleep) {
            TimeStamp.lasttimeReadOldDetail_Sleep = lasttimeReadOldDetail_Sleep;
            SharedPreferences shp = AppUtils.getSharedPreference(context);
            SharedPreferences.Editor editor = shp.edit();
            editor.putLong(EXTRA_LASTTIME_READOLDDETAIL_SLEEP, lasttimeReadOldDetail_Sleep);
            editor.apply();
        }
    }
    /**
     * Same skip-if-unchanged rule as the old-detail setters, for the total read time.
     */
    public static void setLasttimeReadOldTotal(Context context,long lasttimes) {
        if(TimeStamp.lasttimeReadOldTotal!=lasttimes) {
            TimeStamp.lasttimeReadOldTotal = lasttimes;
            SharedPreferences shp = AppUtils.getSharedPreference(context);
            SharedPreferences.Editor editor = shp.edit();
            editor.putLong(EXTRA_LASTTIME_READOLDTOTAL, lasttimes);
            editor.apply();
        }
    }

    public static boolean compareStamp(long lasttime,long interval){
        long nowtime = MDateUtils.getNowtime();
        return compareStamp(lasttime,nowtime,interval);
    }

    /**
     * True only when strictly more than interval has passed: with one hour, a read exactly
     * 3,600,000 ms ago gives false and one a millisecond earlier gives true; a lasttime after
     * nowtime makes diff negative and gives false.
     */
    public static boolean compareStamp(long lasttime,long nowtime,long interval){
        long diff = nowtime - lasttime;
        if(diff>interval){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Compares with today's local midnight, so the answer changes once per calendar day rather
     * than 24 hours after lastdate.
     */
    public static boolean compareDateStamp(long lastdate){
        long nowdate = MDateUtils.getTodayDate();
        return compareDateStamp(lastdate,nowdate);
    }

    /**
     * True when nowdate is strictly later, so a lastdate stored as today's midnight gives false
     * while any earlier instant, including 0 for never, gives true.
     */
    public static boolean compareDateStamp(long lastdate,long nowdate){
        if(nowdate>lastdate){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Overwrites every cached time with the stored one, 0 for any missing key, replacing whatever
     * the static fields held before.
     */
    public static void initAllStamp(Context context) {
        SharedPreferences shp = AppUtils.getSharedPreference(context);
        TimeStamp.lasttimeReadTodayDetail_Steps = shp.getLong(EXTRA_LASTTIME_READTODAYDETAIL_STEPS,0);
        TimeStamp.lasttimeReadTodayDetail_Calories = shp.getLong(EXTRA_LASTTIME_READTODAYDETAIL_CALORIES,0);
        TimeStamp.lasttimeReadTodayDetail_Distance = shp.getLong(EXTRA_LASTTIME_READTODAYDETAIL_DISTANCE,0);
        TimeStamp.lasttimeReadTodayDetail_Sleep = shp.getLong(EXTRA_LASTTIME_READTODAYDETAIL_SLEEP,0);


        TimeStamp.lasttimeReadOldDetail_Steps = shp.getLong(EXTRA_LASTTIME_READOLDDETAIL_STEPS,0);
        TimeStamp.lasttimeReadOldDetail_Calories = shp.getLong(EXTRA_LASTTIME_READOLDDETAIL_CALORIES,0);
        TimeStamp.lasttimeReadOldDetail_Distance = shp.getLong(EXTRA_LASTTIME_READOLDDETAIL_DISTANCE,0);
        TimeStamp.lasttimeReadOldDetail_Sleep = shp.getLong(EXTRA_LASTTIME_READOLDDETAIL_SLEEP,0);
        TimeStamp.lasttimeReadOldTotal = shp.getLong(EXTRA_LASTTIME_READOLDTOTAL, 0);
    }
}
